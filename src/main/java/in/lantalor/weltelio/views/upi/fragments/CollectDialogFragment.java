/*
 * Dialog that takes a UPI address from the user and sets up a money request to it. Done first
 * checks the text against vpaRegex, then verifyVpa asks UpiLauncher to check the address. On a
 * valid reply, requestMoney adds a new ContactModel for the address through AccountSyncManager,
 * stores the added accounts in BeneficiaryAccountDb, reports the address and name to the
 * CollectResultListener and closes the dialog. While the check or the add is running, the progress
 * wheel is shown and both buttons are disabled; every failure path hides the wheel and enables the
 * buttons again.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pnikosis.materialishprogress.ProgressWheel;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.ResultCallback;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.db.BeneficiaryAccountDb;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.flow.AccountSyncManager;
import in.lantalor.weltelio.views.upi.UpiLauncher;

import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectDialogFragment extends DialogFragment {

    private MaterialEditText vpaInput;
    private MaterialEditText nameInput;
    private ProgressWheel progressWheel;
    private TextView doneButton;
    private TextView cancelButton;
    private BeneficiaryAccountDb dataStore;
    private View rootView;
    private CollectResultListener resultListener;
    private String nameRegex = "^[\\p{L} .'-]+$";
    /**
     * An address needs one '@' with a run of letters, digits and the allowed symbols on each side,
     * and each side may be followed by dot-separated segments. For example "ravi.k@okbank"
     * matches, while "ravi" and "ravi@" do not.
     */
    private String vpaRegex = "^[A-Za-z0-9-\\+]+(\\.[A-Za-z0-9-]+)*@[A-Za-z0-9-\\+]+(\\.[A-Za-z0-9]+)*$";


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //initialise views
        rootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_upi_collect, null);
        dataStore = new BeneficiaryAccountDb(getActivity());


        // LayoutTransition exists only from Honeycomb on, so older versions go without the
        // animated layout changes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            RelativeLayout mContainer = (RelativeLayout)
                    rootView.findViewById(R.id.main_container);
            LayoutTransition transition = new LayoutTransition();
            mContainer.setLayoutTransition(transition);
        }

        vpaInput = (MaterialEditText) rootView.findViewById(R.id.vpa_address_text);
        nameInput = (MaterialEditText) rootView.findViewById(R.id.name_text);
        doneButton = (TextView) rootView.findViewById(R.id.doneText);
        cancelButton = (TextView) rootView.findViewById(R.id.cancelText);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when the pattern fails, because validateVpa has already put the
                // error on the field.
                if (validateVpa()) {
                    hideKeyboard(nameInput);
                    verifyVpa(vpaInput.getText().toString());
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(nameInput);
                dismiss();
            }
        });

        return createDialog();
    }

    private void verifyVpa(final String vpa) {
        //call api to check if vpa is valid

        final ContactModel contact = new ContactModel();
        // The contact gets a fresh random account number and uses the address itself as its own
        // account id, which is the value ContactAdapter displays and passes to its selection
        // listener. Both phone fields are left empty.
        contact.setAccountNumber(UUID.randomUUID().toString());
        contact.setOwnAccountUuid(vpa);
        contact.setPhoneNumber("");
        contact.setSanitizedPhoneNumber("");

        progressWheel.setVisibility(View.VISIBLE);
        // Both buttons stay disabled while the check runs so the request cannot be sent twice or
        // cancelled mid-flight; back still closes the dialog.
        cancelButton.setEnabled(false);
        doneButton.setEnabled(false);

        UpiLauncher.getInstance(getActivity()).checkVpaWithCallback(vpa, "T",
                new ResultCallback<String>() {
                    @Override
                    public void onResult(String result) {
                        // A reply after the dialog was closed with back is dropped.
                        if (!isAdded()) return;

                        // The reply is a pipe-separated string with the status in field 3 and the
                        // name in field 2. For "a|b|RAVI|VE" the split gives four parts, the
                        // status matches VE, and RAVI, title-cased, becomes the contact's name and
                        // bank-registered name.
                        String parts[] = result.split("\\|");

                        if (parts.length > 3 && "VE".equalsIgnoreCase(parts[3])) {

                            // An empty name or the literal NA leaves the contact unnamed and shows
                            // no toast, but the request still goes ahead below.
                            if (!TextUtils.isEmpty(parts[2]) &&
                                    !TextUtils.equals(parts[2], "NA")) {

                                //set the name
                                contact.setName(GeneralUtils.toTitleCase(parts[2]));
                                contact.setBankRegisteredName(GeneralUtils.toTitleCase(parts[2]));
                                Toast.makeText(getActivity(), getString(R.string.you_are_requesting_money_from)
                                        + GeneralUtils.toTitleCase(parts[2]), Toast.LENGTH_LONG).show();

                            }

                            requestMoney(vpa, GeneralUtils.toTitleCase(parts[2]), contact);

                        } else {
                            // Any other reply, including one with fewer than four fields, is
                            // treated as an unavailable address, and the form is unlocked so the
                            // user can try again.
                            vpaInput.setError(getString(R.string.upi_id_not_available));
                            progressWheel.setVisibility(View.GONE);
                            cancelButton.setEnabled(true);
                            doneButton.setEnabled(true);
                        }
                    }
                });


    }

    private void requestMoney(final String vpa, final String name, ContactModel contact) {


        // A new sync manager is built for each request, and its callback drives the rest of the
        // flow once addAccount reports back.
        AccountSyncManager syncManager = new AccountSyncManager(getActivity());

        syncManager.setCallback(new AccountSyncManager.SyncCallback() {
            @Override
            public void onAccountsAdded(ArrayList<ContactModel> added) {
                // Stores the accounts reported as added before telling the listener.
                // resultListener is used here without a null check, so setResultListener must be
                // called before any request can finish.
                dataStore.insertAll(added);
                progressWheel.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                doneButton.setEnabled(true);
                resultListener.onRequestSent(vpa, name);
                dismiss();

            }

            @Override
            public void onAccountsDeleted(ArrayList<ContactModel> deleted) {

            }

            // An error is shown under the address, and both buttons are enabled again.
            @Override
            public void onError(ApiException exception) {
                vpaInput.setError(exception.getErrorMessage());
                progressWheel.setVisibility(View.GONE);
                cancelButton.setEnabled(true);
                doneButton.setEnabled(true);
            }
        });

        syncManager.addAccount(contact, getActivity());
    }

    /**
     * Wraps the inflated layout in an AlertDialog themed with popup_theme, with no padding around
     * the view.
     */
    private Dialog createDialog() {

        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme)).create();
        dialog.setView(rootView, 0, 0, 0, 0);
        // The back key closes the dialog even while a check is running. The isAdded test in
        // verifyVpa exists for that case.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismiss();
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    /**
     * Matches the whole field text against vpaRegex, ignoring case, and sets the not-valid error
     * on failure. The text is not trimmed, so a trailing space makes the match fail.
     */
    private boolean validateVpa() {

        boolean isValid = true;
        Pattern pattern;
        Matcher matcher;
        pattern = Pattern.compile(vpaRegex, Pattern.CASE_INSENSITIVE);
        matcher = pattern.matcher(vpaInput.getText().toString());
        if (!matcher.matches()) {
            isValid = false;
            vpaInput.setError(getString(R.string.upi_id_not_valid));
        }

        return isValid;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    public void setResultListener(CollectResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Clears the field's focus, then hides the soft keyboard using that field's window token.
     */
    public void hideKeyboard(EditText editText) {
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        editText.clearFocus();
        mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Called once for each successful request, with the address and the title-cased name taken
     * from the check reply.
     */
    public interface CollectResultListener {
        public void onRequestSent(String vpa, String name);
    }
}
