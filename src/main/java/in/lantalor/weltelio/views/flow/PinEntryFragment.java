package in.lantalor.weltelio.views.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.db.TransactionRecord;

/**
 * Bank MPIN entry for a payment from a non-UPI account. Arguments: "contact_object" (the record)
 * and "LX8Ge0qIqD" (the PIN length). The typed MPIN goes in the record's title, which
 * PaymentRequestBuilder encrypts and sends, and TransactionActivity.startBankPayment goes on.
 */
public class PinEntryFragment extends Fragment {

    private EditText pinField;
    private TextView errorText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_flow_pin_entry, container, false);
        final TransactionRecord record = (TransactionRecord) getArguments().getSerializable("contact_object");
        final int pinLength = getArguments().getInt("LX8Ge0qIqD") == 0 ? 4 : getArguments().getInt("LX8Ge0qIqD");
        pinField = (EditText) view.findViewById(R.id.pin_field);
        errorText = (TextView) view.findViewById(R.id.pin_error);
        ((TextView) view.findViewById(R.id.pin_instruction)).setText(getString(R.string.enter_bank_mpin, pinLength));
        view.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pin = pinField.getText().toString();
                if (pin.length() != pinLength) {
                    errorText.setText(getString(R.string.enter_bank_mpin, pinLength));
                    return;
                }
                record.setTitle(pin);
                ((TransactionActivity) getActivity()).startBankPayment(record);
            }
        });
        return view;
    }
}
