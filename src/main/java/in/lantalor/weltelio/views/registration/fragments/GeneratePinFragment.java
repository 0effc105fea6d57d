package in.lantalor.weltelio.views.registration.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;

/** Before the bank's own PIN-generation pages (IndusInd). */
public class GeneratePinFragment extends BaseRegistrationFragment {
    public static GeneratePinFragment newInstance(String bankName) {
        GeneratePinFragment fragment = new GeneratePinFragment();
        Bundle args = new Bundle();
        args.putString("bank_name", bankName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_registration_message, container, false);
        ((TextView) root.findViewById(R.id.message)).setText(getString(R.string.generate_bank_pin, getArguments() == null ? "" : getArguments().getString("bank_name")));
        root.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.showPinGenerationWalkthrough();
            }
        });
        return root;
    }
}
