/*
 * Collects a new MPIN twice, on a two-page pager that cannot be swiped. If both entries match, it
 * encrypts the PIN for the account's bank and passes it, with the card's last six digits and
 * expiry month and year from the arguments, to the hosting activity. One digit listener is
 * attached to every leaf of the pin pad; it edits enteredPins[currentPage] and redraws the dots in
 * pinDisplays, which PinPagerAdapter fills as it builds each page. The done button moves from page
 * 0 to page 1 and submits on page 1, and handleBack steps back. The keys write at currentPage
 * while the done button checks the pager's current item, so the two must stay in step.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.TransactionActivity;
import in.lantalor.weltelio.views.widgets.FloatingActionButton;
import in.lantalor.weltelio.views.widgets.NonSwipeableViewPager;

import org.json.JSONObject;

public class MpinChangeFragment extends Fragment {

    FloatingActionButton doneButton;
    /**
     * Set in onAttach and cleared in onDetach. It is used to reach the session when registering
     * through MultipleAccountActivity.
     */
    Context context;

    private NonSwipeableViewPager pager;


    /**
     * Fixed at 4 in onCreateView. It sets both how many dots are visible and the exact length the
     * done button accepts.
     */
    private int pinLength;

    /**
     * The page the keypad writes to. Only the done button and handleBack change it, each together
     * with the pager.
     */
    private int currentPage = 0;


    /**
     * Entry i holds the digits typed on page i. Each entry starts empty.
     */
    private String[] enteredPins = {"", "", ""};


    /**
     * onCreateView replaces each row with a six-slot array, because instantiateItem stores dots at
     * indexes 0 to 5.
     */
    private ImageView[][] pinDisplays = new ImageView[3][4];

    private BankAccount account;
    private String lastSixDigits;
    private String month;
    private String year;


    /**
     * Storing the values in the arguments keeps them across recreation. Month and year go in
     * through putSerializable, and onCreateView reads all three strings back with getSerializable
     * and a cast.
     */
    public static MpinChangeFragment newInstance(String lastSixDigits, String month, String year, BankAccount account) {
        Bundle args = new Bundle();
        args.putSerializable("account_info", account);
        args.putString("last_six_digits", lastSixDigits);
        args.putSerializable("month", month);
        args.putSerializable("year", year);

        MpinChangeFragment fragment = new MpinChangeFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_change_mpin, container, false);
        // The host must be an AppCompatActivity, or this cast throws.
        if(((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setHasOptionsMenu(false);
        // The migration event is logged with this empty JSON object.
        JSONObject jsonObject = new JSONObject();
        // Without arguments, account and the three strings stay null. submitNewPin then takes the
        // bank symbol from the account saved in the session.
        if (getArguments() != null) {
            account = (BankAccount) getArguments().getSerializable("account_info");
            lastSixDigits = (String) getArguments().getSerializable("last_six_digits");
            month = (String) getArguments().getSerializable("month");
            year = (String) getArguments().getSerializable("year");
        }
        in.lantalor.weltelio.EventLogger.getInstance(getActivity()).logEventWithJson("migration_change_mpin", jsonObject);
        pinLength = 4;

        pager = (NonSwipeableViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(new PinPagerAdapter());

        doneButton = (FloatingActionButton) v.findViewById(R.id.button_done);

        // Done before the pager's first layout pass instantiates pages, so each row has room for
        // six dots.
        pinDisplays[0] = new ImageView[6];
        pinDisplays[1] = new ImageView[6];
        pinDisplays[2] = new ImageView[6];

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentItem = pager.getCurrentItem();
                // The visible page must hold exactly pinLength (4) digits. Otherwise a toast is
                // shown and nothing else happens.
                if (enteredPins[currentItem].length() != pinLength) {
                    Toast.makeText(getActivity(), "Please enter a valid PIN", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Page 1, the confirm page, submits. Page 0 advances the pager and moves
                // currentPage with it, so later keys fill entry 1.
                switch (currentItem) {

                    case 1: {
                        submitNewPin();
                        break;
                    }
                    default: {
                        pager.setCurrentItem(currentItem + 1);
                        currentPage = currentItem + 1;
                    }
                }
            }
        });





        View.OnClickListener digitListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v instanceof TextView) {
                    TextView digitView = ((TextView) v);
                    // "C" clears the current entry. Any other TextView key appends its text only
                    // while the entry is shorter than pinLength, so a fifth digit is ignored.
                    if (digitView.getText().equals("C")) {
                        enteredPins[currentPage] = "";
                    } else if (enteredPins[currentPage].length() < pinLength) {
                        enteredPins[currentPage] = enteredPins[currentPage] + digitView.getText();
                    }
                }

                // Backspace is matched by view id rather than text, and it removes the last
                // character if there is one.
                if (v.getId() == R.id.key_bspace) {
                    if (enteredPins[currentPage].length() > 0) {
                        enteredPins[currentPage] = enteredPins[currentPage].substring(0, enteredPins[currentPage].length() - 1);
                    }
                }

                // Redraws the dots for the current page. For example, an entry "12" lights dots 0
                // and 1 and dims dots 2 and 3.
                for (int i = 0; i < pinLength; i++) {
                    if (i < enteredPins[currentPage].length()) {
                        pinDisplays[currentPage][i].setImageResource(R.drawable.ic_password_active);
                    } else {
                        pinDisplays[currentPage][i].setImageResource(R.drawable.ic_password_inactive);
                    }
                }

                if (enteredPins[currentPage].length() < pinLength) {
                    pinDisplays[currentPage][enteredPins[currentPage].length()].setImageResource(R.drawable.ic_password_inactive);
                }
            }
        };

        // Only non-ViewGroup descendants of the pad receive the listener; see
        // setKeyListenerRecursive.
        setKeyListenerRecursive(v.findViewById(R.id.pin_pad), digitListener);
        return v;
    }

    @Override
    public void onAttach(Context context) {
        this.context=context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context=null;
        super.onDetach();
    }

    /**
     * Returns true on the first page, so the host handles back itself. Otherwise it steps the
     * pager and currentPage back one page and returns false, keeping the digits already typed.
     */
    public boolean handleBack() {
        if (currentPage == 0) {
            return true;
        } else {
            pager.setCurrentItem(--currentPage);
            return false;
        }
    }

    private void submitNewPin(){

        String pinOne = enteredPins[0];
        String pinTwo = enteredPins[1];
        String bankSymbol;
        if(account != null){
            bankSymbol = account.getBankSymbol();
        }else{
            // Reached when the fragment got no account argument.
            bankSymbol = SessionManager.getInstance(getActivity()).loadAccountDetails().getBankSymbol();
        }
        // On a mismatch an error dialog is shown, and both entries stay as typed.
        if (!pinOne.equals(pinTwo)) {
            CoreUtils.showErrorDialog(getActivity(), "The entered new PINs do not match.");

        } else {
            // Only the encrypted PIN is passed on to the host.
            String mpin = EncryptionRouter.getInstance().encryptForBank(pinOne, bankSymbol);
            // Dispatches on the host type. TransactionActivity starts MPIN setup.
            // MultipleAccountActivity first stores the account's bank id in the session and then
            // registers. Any other host does nothing.
            if(getActivity() instanceof TransactionActivity){
                ((TransactionActivity)getActivity()).startMpinSetup(mpin,lastSixDigits,month,year);
            }else if(getActivity() instanceof MultipleAccountActivity){
                SessionManager session = SessionManager.getInstance(context);
                // This path needs a non-null account argument, since getBankId is called on it
                // directly.
                session.putString("^8wgp80$192gtrw!", account.getBankId());
                ((MultipleAccountActivity)getActivity()).registerHdfcAccount(mpin,lastSixDigits,month,year,account);
            }
        }
    }

    /**
     * Descends through every ViewGroup and sets the listener only on leaves, so the groups
     * themselves get no click handler.
     */
    private void setKeyListenerRecursive(View root, View.OnClickListener listener) {
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                setKeyListenerRecursive(group.getChildAt(i), listener);
            }
        } else {
            root.setOnClickListener(listener);
        }
    }

    /**
     * Each page is inflated once and cached in pageViews. Revisiting a page reuses the same View
     * along with the dot references stored for it.
     */
    public class PinPagerAdapter extends PagerAdapter {

        SparseArray<View> pageViews = new SparseArray<>(3);

        @Override
        public int getCount() {
            return 2; //Enter new PIN page and confirm PIN page
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView;
            // On first use of a position, the page is inflated, its header hidden and all six dots
            // looked up. Only the first pinLength dots are shown, so with 4, dots 0 to 3 are
            // visible and 4 and 5 are GONE.
            if (pageViews.get(position) == null) {
                // Inflated with no parent and then added to the container below, so the same View
                // can be added again later.
                pageView = LayoutInflater.from(getActivity()).inflate(R.layout.view_pin_entry_stub, null);
                TextView pinInstruction = (TextView) pageView.findViewById(R.id.pin_instruction);
                TextView newMpinHeader = (TextView) pageView.findViewById(R.id.new_mpin);
                newMpinHeader.setVisibility(View.GONE);
                pinDisplays[position][0] = (ImageView) pageView.findViewById(R.id.pin_display_1);
                pinDisplays[position][1] = (ImageView) pageView.findViewById(R.id.pin_display_2);
                pinDisplays[position][2] = (ImageView) pageView.findViewById(R.id.pin_display_3);
                pinDisplays[position][3] = (ImageView) pageView.findViewById(R.id.pin_display_4);
                pinDisplays[position][4] = (ImageView) pageView.findViewById(R.id.pin_display_5);
                pinDisplays[position][5] = (ImageView) pageView.findViewById(R.id.pin_display_6);
                for(int i = 0; i < 6; i++) {
                    if(i > pinLength - 1)
                        pinDisplays[position][i].setVisibility(View.GONE);
                    else
                        pinDisplays[position][i].setVisibility(View.VISIBLE);
                }
                switch (position) {

                    case 0: {
                        pinInstruction.setText(Html.fromHtml("Enter new MPIN"));
                        break;
                    }
                    case 1: {
                        pinInstruction.setText(Html.fromHtml("Confirm new MPIN"));
                        break;
                    }
                }
                container.addView(pageView);
                pageViews.put(position, pageView);
            } else {
                // A cached page was removed by destroyItem, so adding it back to the container is
                // allowed.
                pageView = pageViews.get(position);
                container.addView(pageView);
            }
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view from the container but keeps it in pageViews for reuse.
            container.removeView((View) object);
        }
    }
}
