/*
 * Full-screen form of the linked-accounts screen inside the registration flow. It uses the same
 * layout, argument key, adapter binding and session key as the dialog version, but its proceed
 * button passes control to the inherited host through onFinish2. Attaching also recolours the
 * status bar and sets the RegistrationActivity toolbar. The call order is onAttach (context and
 * styling), then onCreateView, then onViewCreated, which reads the arguments and binds the views
 * using the stored context.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.adapters.BankListAdapter;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.registration.RegistrationActivity;
import in.lantalor.weltelio.views.registration.fragments.BaseRegistrationFragment;

import java.util.ArrayList;

public class LinkedAccountsFragment extends BaseRegistrationFragment {

    TextView addressText;
    ListView accountList;
    TextView proceedButton;


    private BankListAdapter adapter;
    private ArrayList<BankAccount> accounts;
    private Context context;

    /**
     * The list starts empty so the field is never null before onViewCreated loads the argument
     * list.
     */
    public LinkedAccountsFragment() {
        accounts = new ArrayList<>();
    }

    /**
     * Stores the list under the "accounts" key that onViewCreated reads; ArrayList is
     * Serializable, so it fits in a Bundle.
     */
    public static LinkedAccountsFragment newInstance(ArrayList<BankAccount> accounts) {
        Bundle args = new Bundle();
        args.putSerializable("accounts", accounts);
        LinkedAccountsFragment fragment = new LinkedAccountsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_upi_linked_accounts, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here rather than in the constructor because the arguments only exist after
        // newInstance, and bindViews needs the context set in onAttach.
        accounts = (ArrayList<BankAccount>) getArguments().getSerializable("accounts");
        bindViews(view);
        setupProceedButton();
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
        // Status bar and toolbar setup run on every attach, after super.onAttach, so they happen
        // before the view is created.
        setStatusBar();
        configureRegistrationActivity();
    }

    @Override
    public void onDetach() {
        this.context = null;
        super.onDetach();
    }

    private void bindViews(View view) {
        addressText = (TextView) view.findViewById(R.id.vpa_address_text);
        proceedButton = (TextView) view.findViewById(R.id.proceed_vpa_button);
        accountList = (ListView) view.findViewById(R.id.vpa_linked_account_list);
        adapter = new BankListAdapter(context, R.layout.upi_account_list_item, accounts);
        accountList.setAdapter(adapter);
        // Shows the value stored under this fixed session key; the dialog version reads the same
        // key.
        addressText.setText(SessionManager.getInstance(context).getString("al%^s4uHsG7csKar!"));
    }

    private void setupProceedButton() {
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // host is inherited from BaseRegistrationFragment; this screen only hands control
                // on to it and does no work of its own.
                host.onFinish2();
            }
        });
    }

    private void setStatusBar() {
        // setStatusBarColor exists only from Lollipop (API 21), so on older versions the status
        // bar is left unchanged.
        if (getActivity() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getActivity().getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // The colour only appears because the two flag changes above let the window draw its
            // own status bar background.
            window.setStatusBarColor(getActivity().getResources().getColor(R.color.reg_screen_statusbar_one));
        }
    }

    private void configureRegistrationActivity() {
        // Toolbar and menu settings apply only when the host is a RegistrationActivity; any other
        // host is left untouched.
        if (context instanceof RegistrationActivity){
            ((RegistrationActivity) context).setSearchVisible(true);
            ((RegistrationActivity) context).setHelpVisible(true);
            ((RegistrationActivity) context).setRetryVisible(true);
            ((RegistrationActivity) context).setToolbarColor(R.color.reg_screen_one_bg);
            ((RegistrationActivity) context).configureActionBar(false, false, false, false);
        }
    }
}
