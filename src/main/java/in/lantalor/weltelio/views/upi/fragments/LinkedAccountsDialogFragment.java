/*
 * Shows a list of bank accounts in a pop-up dialog, with an address string read from the session
 * store above the list. The accounts travel as a serializable list in the arguments bundle that
 * newInstance builds. onCreateDialog inflates the layout, reads the list back, binds it to the
 * adapter and wires the proceed button, which only closes the dialog. The context saved in
 * onAttach feeds both the adapter and the session lookup, so the dialog has to be created while
 * the fragment is attached.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.adapters.BankListAdapter;
import in.lantalor.weltelio.views.core.SessionManager;

import java.util.ArrayList;

public class LinkedAccountsDialogFragment extends DialogFragment {

    TextView addressText;
    ListView accountList;
    TextView proceedButton;


    private BankListAdapter adapter;
    private View dialogView;
    private ArrayList<BankAccount> accounts;
    private Context context;

    /**
     * Starts with an empty list so the field is never null before onCreateDialog replaces it with
     * the list from the arguments.
     */
    public LinkedAccountsDialogFragment() {
        accounts = new ArrayList<>();
    }

    /**
     * ArrayList is Serializable, so the whole list can be stored under the "accounts" key that
     * onCreateDialog reads back.
     */
    public static LinkedAccountsDialogFragment newInstance(ArrayList<BankAccount> accounts) {
        Bundle args = new Bundle();
        args.putSerializable("accounts", accounts);
        LinkedAccountsDialogFragment fragment = new LinkedAccountsDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The root is null because a dialog view has no parent at inflation time, so any layout
        // params on the layout's root are ignored.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_upi_linked_accounts, null);
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        // Zero spacing on all four sides lets the inflated layout reach the dialog's edges.
        dialog.setView(dialogView, 0, 0, 0, 0);
        // Requires the fragment to have been built through newInstance, since getArguments() must
        // hold the "accounts" entry.
        accounts = (ArrayList<BankAccount>) getArguments().getSerializable("accounts");
        bindViews(dialogView);
        setupProceedButton();
        return dialog;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void bindViews(View view) {
        addressText = (TextView) view.findViewById(R.id.vpa_address_text);
        proceedButton = (TextView) view.findViewById(R.id.proceed_vpa_button);
        accountList = (ListView) view.findViewById(R.id.vpa_linked_account_list);
        adapter = new BankListAdapter(context, R.layout.upi_account_list_item, accounts);
        accountList.setAdapter(adapter);
        // Reads the value stored under this fixed session key, the same key LinkedAccountsFragment
        // uses.
        addressText.setText(SessionManager.getInstance(context).getString("al%^s4uHsG7csKar!"));
    }

    private void setupProceedButton() {
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is handed back to the caller; the button only closes the dialog.
                dismiss();
            }
        });
    }

}
