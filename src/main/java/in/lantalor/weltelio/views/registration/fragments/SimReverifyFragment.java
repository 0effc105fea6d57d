package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

/** A registered user on this phone again: verify the SIM by OTP or by a silent call. */
public class SimReverifyFragment extends BaseRegistrationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration_message, container, false);
        ((TextView) root.findViewById(R.id.message)).setText(R.string.reverify_sim_message);
        root.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                if (args != null && "juno".equals(args.getString("verify_method"))) {
                    host.setFlag(true);
                } else {
                    host.showOtpScreen();
                }
            }
        });
        return root;
    }
}
