package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

/** The silent call failed: verify by OTP instead. */
public class SimVerifyFailFragment extends BaseRegistrationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration_message, container, false);
        ((TextView) root.findViewById(R.id.message)).setText(R.string.sim_verify_failed);
        root.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showOtpScreen();
            }
        });
        return root;
    }
}
