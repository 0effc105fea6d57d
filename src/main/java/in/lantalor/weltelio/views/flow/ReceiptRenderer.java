package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import in.weltelio.R;
import in.lantalor.weltelio.db.TransactionRecord;

/**
 * Draws a payment receipt as an image to share: status, amount, payee and transaction id, in the
 * record slots TransactionSubmitter fills (status in mobileNumber, transaction id in txnMode).
 */
public class ReceiptRenderer {

    private final Context context;
    private final TransactionRecord record;

    public ReceiptRenderer(Context context, TransactionRecord record) {
        this.context = context;
        this.record = record;
    }

    public Bitmap renderReceipt() {
        Bitmap bitmap = Bitmap.createBitmap(720, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(36);
        String payee = record.getBeneficiary() == null ? "" : record.getBeneficiary().getName();
        String[] lines = {
                context.getString(R.string.app_name),
                String.valueOf(record.getMobileNumber()),
                "\u20B9" + record.getRecordId(),
                payee == null ? "" : payee,
                String.valueOf(record.getTxnMode())
        };
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], 40, 80 + i * 80, paint);
        }
        return bitmap;
    }
}
