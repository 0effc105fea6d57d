package in.lantalor.weltelio.views.upi.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

/**
 * Last screen of a UPI registration: tells whether the MPIN was set, and "done" hands the
 * registration back to the host with that pin status.
 */
public class UpiStatusFragment extends UpiBaseFragment {

    public static UpiStatusFragment newInstance(boolean success) {
        Bundle args = new Bundle();
        args.putBoolean("success", success);
        UpiStatusFragment fragment = new UpiStatusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_upi_status, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final boolean success = getArguments().getBoolean("success");
        ((TextView) view.findViewById(R.id.upi_status_text)).setText(success ? R.string.upi_mpin_set : R.string.upi_mpin_not_set);
        view.findViewById(R.id.upi_status_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUpiHost() != null)
                    getUpiHost().setButtonEnabled(success, getUpiHost().getRegistrationInfo().accountNumber);
            }
        });
    }
}
