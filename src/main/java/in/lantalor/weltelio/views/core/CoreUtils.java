package in.lantalor.weltelio.views.core;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.views.bitmap.ContactPhotoLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * Small UI helpers shared by the app's screens: dialogs, keyboard, bitmaps, clipboard.
 */
public class CoreUtils {

    public static void showErrorDialog(Context context, String message) {
        showDialog(context, context.getString(R.string.error_title), message);
    }

    public static void showInfoDialog(Context context, String message) {
        showDialog(context, null, message);
    }

    private static void showDialog(Context context, String title, String message) {
        new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme))
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /** Decodes a picture at the smallest power-of-two sample that still covers reqWidth x reqHeight. */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static void hideKeyboard(Context context, EditText[] fields) {
        for (EditText field : fields) {
            hideKeyboard(context, field);
        }
    }

    public static void hideKeyboard(Context context, ArrayList<EditText> fields) {
        hideKeyboard(context, fields.toArray(new EditText[fields.size()]));
    }

    public static void hideKeyboard(Context context, EditText field) {
        if (field != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    public static void toggleKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /** Keeps the field's text starting with prefix: typing can't remove it. */
    public static TextWatcher lockTextPrefix(final EditText field, final String prefix) {
        TextWatcher watcher = new TextWatcher() {
            private String oldText = "";
            private int editStart, editCount, editAfter;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                oldText = s.toString();
                editStart = start;
                editCount = count;
                editAfter = after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!s.toString().startsWith(prefix)) {
                    String text = s.toString();
                    String rest;
                    if (!text.contains(prefix.trim()) && oldText.startsWith(prefix) && editStart < prefix.length()) {
                        rest = text.substring(editStart, editStart + editAfter)
                                + oldText.substring(Math.max(prefix.length(), editStart + editCount));
                    } else {
                        rest = text.replace(prefix.trim(), "").trim();
                    }
                    field.removeTextChangedListener(this);
                    field.setText(prefix + rest);
                    field.setSelection(field.getText().length());
                    field.addTextChangedListener(this);
                }
            }
        };
        if (!field.getText().toString().startsWith(prefix)) {
            field.setText(prefix + field.getText());
        }
        field.addTextChangedListener(watcher);
        return watcher;
    }

    /** A round avatar with the name's initials, for people without a photo. */
    public static Bitmap createInitialsBitmap(String name) {
        int size = 96;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(63, 81, 181));
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            for (String part : name.trim().split("\\s+")) {
                if (part.length() > 0 && initials.length() < 2) {
                    initials.append(Character.toUpperCase(part.charAt(0)));
                }
            }
        }
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.4f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(initials.toString(), size / 2f, size / 2f - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }

    /** Shows the contact's photo for the number, or the name's initials while there is none. */
    public static void loadProfileImage(Context context, String phone, String name, ContactPhotoLoader loader, ImageView imageView) {
        Bitmap initials = createInitialsBitmap(name);
        imageView.setImageBitmap(initials);
        if (!TextUtils.isEmpty(phone)) {
            loader.setDefaultBitmap(initials);
            loader.loadBitmap(phone, imageView);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
        Toast.makeText(context, context.getString(R.string.copied_to_clipboard), Toast.LENGTH_SHORT).show();
    }
}
