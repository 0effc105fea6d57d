package in.lantalor.weltelio.views.flow;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;

/**
 * Tells the user that the bank now asks for a new MPIN set with the debit card, and lets them
 * continue to set it or skip. The host (TransactionActivity, MultipleAccountActivity) listens.
 */
public class MigrationFragment extends Fragment {

    public interface MigrationListener {
        void onContinueToPay();

        void onAccountMigrate(BankAccount account);

        void onSkipMigration();
    }

    public static MigrationFragment newInstance() {
        return new MigrationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_migration, container, false);
        view.findViewById(R.id.migration_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MigrationListener) getActivity()).onContinueToPay();
            }
        });
        view.findViewById(R.id.migration_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MigrationListener) getActivity()).onSkipMigration();
                getActivity().finish();
            }
        });
        return view;
    }
}
