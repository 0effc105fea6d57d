/*
 * Offers two ways into MultipleAccountActivity, one to add a bank account and one to manage
 * existing ones, told apart by the intent action. The views are looked up in onViewCreated, once
 * the layout from onCreateView exists, and their listeners are attached right away.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;

public class BankManageFragment extends Fragment {
    private TextView addAccountView;
    private TextView manageAccountView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_bank_mange, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        addAccountView = (TextView) view.findViewById(R.id.add_account);
        manageAccountView = (TextView) view.findViewById(R.id.manage_account);
        setupClickListeners();
        super.onViewCreated(view, savedInstanceState);
    }

    private void setupClickListeners() {
        addAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new account is allowed only while fewer than 30 are active; at 30 or more, a
                // toast is shown instead of starting the activity. The click is logged either way.
                if (BankUtils.getActiveCount(getActivity()) < 30) {
                    Intent i = new Intent(getActivity(), MultipleAccountActivity.class);
                    i.setAction("add_account");
                    startActivity(i);
                } else {
                    Toast.makeText(getActivity(), R.string.you_cannot_add_more_than_thirty_banks, Toast.LENGTH_LONG).show();
                }
                EventLogger.getInstance(getActivity()).logEvent("clicked_add_account");
            }
        });

        manageAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), MultipleAccountActivity.class);
                i.setAction("manage_account");
                // Marks this screen as the origin of the request, with the fixed value "bank
                // cards", alongside the manage_account action.
                i.putExtra("source", "bank cards");
                startActivity(i);
            }
        });
    }
}
