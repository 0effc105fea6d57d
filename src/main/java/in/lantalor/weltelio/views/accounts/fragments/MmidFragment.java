/*
 * Collects an MMID for a chosen bank. The input is prefilled with the bank's MMID prefix, which
 * CoreUtils.lockTextPrefix keeps in place, and the user completes it to seven characters. A
 * WebView loads a page of generation steps for the bank's symbol, and the host's progress
 * indicator is shown until that page finishes. Continue with exactly seven characters passes the
 * bank and the whole MMID to the host's reportBankError. loadBankData casts the host to
 * AccountCallbacks without a check, so the host must implement it.
 */
package in.lantalor.weltelio.views.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.db.BankModel;
import in.lantalor.weltelio.views.accounts.AccountCallbacks;
import in.lantalor.weltelio.views.core.CoreUtils;

public class MmidFragment extends Fragment {
    private Context context;
    private MaterialEditText mmidInput;
    private WebView webView;
    private TextView bankNameView, instructionLabel, generationStepsLabel, continueButton;
    private BankModel bank;
    /**
     * Holds the prefix-locking watcher so that a later loadBankData can remove it before attaching
     * a new one, leaving only one lock on the field.
     */
    private TextWatcher mmidWatcher;

    public static MmidFragment newInstance(BankModel bank) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("bank_model", bank);
        MmidFragment f = new MmidFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_account_mmid, container, false);
        // The bank and every view are bound before loadBankData runs at the end of this method,
        // because it writes to them.
        bank = (BankModel) getArguments().getSerializable("bank_model");
        mmidInput = (MaterialEditText) rootView.findViewById(R.id.mmid_view);
        webView = (WebView) rootView.findViewById(R.id.web_view);
        bankNameView = (TextView) rootView.findViewById(R.id.bank_name_view);
        instructionLabel = (TextView) rootView.findViewById(R.id.instruction_label_2);
        generationStepsLabel = (TextView) rootView.findViewById(R.id.mmid_generation_steps);
        continueButton = (TextView) rootView.findViewById(R.id.button_continue);
        // Tapping the steps label makes the web view visible and drops the keyboard so the page is
        // not covered.
        generationStepsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.setVisibility(View.VISIBLE);
                hideKeyboard(new EditText[]{mmidInput});
            }
        });

        mmidInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The button colour tracks whether the length, prefix included, is exactly 7. For
                // example, a four-character prefix plus three typed digits gives 7 and the primary
                // colour; 6 or 8 gives the light colour.
                if(charSequence.length() == 7)
                    continueButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                else
                    continueButton.setBackgroundColor(getResources().getColor(R.color.textColorLight));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the same length-7 rule as the colour, so a button that looks enabled
                // accepts the input and any other length shows an error on the field.
                if(mmidInput.getText().length() == 7){
                    hideKeyboard(new EditText[]{mmidInput});
                    // Reports only when the host implements AccountCallbacks; otherwise the tap
                    // just hides the keyboard.
                    if(context instanceof AccountCallbacks)
                        ((AccountCallbacks) context).reportBankError(bank, mmidInput.getText().toString());
                } else {
                    mmidInput.setError(getString(R.string.please_enter_valid_mmid));
                }
            }
        });

        // JavaScript is enabled for the steps page, and scroll bars are drawn inside the content.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        loadBankData();
        return rootView;
    }

    private void loadBankData() {
        Log.i("PAYAPP", "Started loading data.");
        if (bank != null) {

            ((AccountCallbacks) context).showProgress("");

            String bankSymbol = bank.getBankSymbol();
            if (!TextUtils.isEmpty(bankSymbol)) {
                Log.i("PAYAPP", "Loading https://m.payapp.example/appviews/get-mmid/#" + bankSymbol);
                // The bank symbol is passed both as a query parameter and as the URL fragment. The
                // client set next hides the progress once the page finishes.
                webView.loadUrl("https://m.payapp.example/appviews/get-mmid/?bank="+bankSymbol+"#" + bankSymbol);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        if(context instanceof AccountCallbacks)
                            ((AccountCallbacks) context).hideProgress();
                    }
                });
            }
            String mmidPrefix = bank.getMmidPrefix();
            // Partner banks get one instruction text and non-partner banks a different one.
            if(bank.isPartner())
                instructionLabel.setText(R.string.add_last_three_digits_of_your_mmid);
            else
                instructionLabel.setText(R.string.add_last_three_digits_of_your_mmid_you_are_only);
            bankNameView.setText(bank.getName());
            // The prefix is written before the new lock watcher is attached, and focus and the
            // keyboard move to the field so the user can type the remaining characters.
            mmidInput.setText(mmidPrefix);
            mmidInput.requestFocus();
            showKeyboard(mmidInput);
            if(mmidWatcher != null)
                mmidInput.removeTextChangedListener(mmidWatcher);
            mmidWatcher =  CoreUtils.lockTextPrefix(mmidInput, mmidPrefix);
        }
    }

    public void showKeyboard(EditText editText){
        InputMethodManager inputMethodManager= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
    }
    /**
     * For each field, clears focus and hides the soft keyboard for that field's window.
     */
    public void hideKeyboard(EditText[] editTexts) {
        InputMethodManager imm =(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        for(EditText text : editTexts) {
            // Hide keyboard and clear focus
            text.clearFocus();
            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored so loadBankData and the click and page callbacks can reach the host; onDetach
        // clears it.
        this.context = context;
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }
}
