/*
 * Lets the user choose who a money request goes to and, when several people are chosen, how the
 * bill is split, then passes the filled TransactionRecord to RequestActivity.sendRequest.
 * setRequestData must run before the view is created, because onCreateView reads the bill amount
 * from that record. When the default bank account has a VPA, the list gets a header of saved UPI
 * contacts and an add-VPA row, and each tap replaces the selection with one contact. Otherwise
 * taps toggle phone contacts, and picking a second one prepends a "You" entry and shows the split
 * spinner. selectedContacts and splitShares stay aligned by index: distributeShares or the split
 * dialog give one share to each selected entry, and the proceed button removes the "You" entry and
 * its share before sending.
 */
package in.lantalor.weltelio.views.flow;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.makeramen.roundedimageview.RoundedImageView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.BeneficiaryAccountDb;
import in.lantalor.weltelio.db.ContactModel;
import in.lantalor.weltelio.db.ContactStore;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.utils.LocationUtils;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.upi.adapters.ContactAdapter;
import in.lantalor.weltelio.views.upi.fragments.CollectDialogFragment;
import in.lantalor.weltelio.views.widgets.WeltelioSpinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements both selection interfaces itself: isPhoneSelected and isSelected answer from the
 * in-memory selectedContacts list, and this fragment is registered on both adapters in
 * onCreateView.
 */
public class RequestPickContactFragment extends AbstractTransactionFragment implements ContactsCursorAdapter.SelectionChecker, FlowCallback, ContactAdapter.ContactSelectionListener {

    RelativeLayout selectedContactsHeader;
    RelativeLayout emptyView;
    TextView totalAmountText;
    TextView amountLeftText;
    WeltelioSpinner splitSpinner;
    TextView contactName;
    LinearLayout selectedContactsLayout;
    RoundedImageView profilePic;
    TextView labelTo;
    private TextView emptyHeaderText;
    in.lantalor.weltelio.views.bitmap.ContactPhotoLoader imageLoader;
    /**
     * Filled by collectContactIds with one amount per recipient and handed to setBeneficiaryIds on
     * proceed.
     */
    List<Long> contactIds;
    private float density;
    private BankAccount accountInfo;
    /**
     * Set from the location callback; stays null if location is off or no non-empty result has
     * arrived, and is then passed to setHolderCode as it is.
     */
    private String referenceId;
    /**
     * Total to be requested, read from the record's getRecordId in onCreateView; the split math
     * and every tally check compare against it.
     */
    private long billAmount;
    TransactionRecord requestData;
    private ContactStore contactsDatabase;
    private BeneficiaryAccountDb upiContactsDatabase;
    private ContactsCursorAdapter contactsAdapter;
    private ContactAdapter upiAdapter;
    /**
     * Current recipients in tap order; in multi-select mode index 0 may hold the synthetic "You"
     * entry.
     */
    private List<ContactModel> selectedContacts;
    private ArrayList<ContactModel> upiContacts;
    /**
     * One share per entry of selectedContacts at the same index; a size mismatch is how callers
     * detect that the selection changed since the last split.
     */
    private ArrayList<Integer> splitShares;
    /**
     * Last query from applySearch, reused when pull-to-refresh re-queries; null means no filter.
     */
    private String searchQuery;
    private SwipeRefreshLayout swipeRefresh;
    private ScrollView noContactsView;
    /**
     * Spinner positions compared against the selected index for the equal and unequal split.
     */
    private int equalSplitPosition = 0, unequalSplitPosition = 1;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_request_pick_contact, container, false);

        density = getResources().getDisplayMetrics().density;
        contactsDatabase = new ContactStore(getActivity());
        contactsDatabase.open();
        upiContactsDatabase = new BeneficiaryAccountDb(getActivity());
        selectedContacts = new ArrayList<>();
        splitShares = new ArrayList<>();
        contactIds = new ArrayList<>();

        // The null query is the same one clearSearch uses to list contacts without a filter; the
        // store was opened just above, before this first query.
        Cursor contactCursor = contactsDatabase.searchContacts(null);
        contactsAdapter = new ContactsCursorAdapter(getActivity(), contactCursor, false, true);
        contactsAdapter.setSelectionChecker(this);

        upiContacts = loadUpiContacts();
        upiAdapter = new ContactAdapter(getActivity(), upiContacts);
        upiAdapter.setSelectionListener(this);

        // Inflated without a parent because it only becomes a header of the main list in the VPA
        // branch below.
        View upiHeaderView = inflater.inflate(R.layout.list_collect_upi_header_template, null);

        ListView contactList = (ListView) view.findViewById(R.id.friend_list);
        ListView upiContactList = (ListView) upiHeaderView.findViewById(R.id.other_account_upi);
        upiContactList.setAdapter(upiAdapter);
        // Runs after setAdapter because it sizes the nested UPI list from the rows its adapter
        // produces.
        fitListViewHeight(upiContactList);
        RelativeLayout addVpaHeaderView = (RelativeLayout) upiHeaderView.findViewById(R.id.add_vpa_layout);

        noContactsView = (ScrollView) view.findViewById(R.id.no_contacts_empty_view);
        contactName = (TextView) view.findViewById(R.id.contact_name);
        labelTo = (TextView) view.findViewById(R.id.label_to);

        splitSpinner = (WeltelioSpinner) view.findViewById(R.id.request_split_spinner);
        // Stays hidden until two or more contacts are picked in the non-VPA mode.
        splitSpinner.setVisibility(View.GONE);

        profilePic = (RoundedImageView) view.findViewById(R.id.profile_pic);
        selectedContactsHeader = (RelativeLayout) view.findViewById(R.id.selected_contacts_header);
        emptyView = (RelativeLayout) view.findViewById(R.id.empty_view);
        emptyHeaderText = (TextView) view.findViewById(R.id.empty_header_text_msg);
        selectedContactsLayout = (LinearLayout) view.findViewById(R.id.selected_contacts_layout);
        imageLoader = new in.lantalor.weltelio.views.bitmap.ContactPhotoLoader(getActivity());

        setHasOptionsMenu(false);
        ((RequestActivity) getActivity()).getAttachmentIcon().setVisibility(View.GONE);

        accountInfo = BankUtils.getDefaultAccount(getActivity());
        // When there are no phone contacts but saved UPI contacts exist and the default account
        // has a VPA, the main list gets an empty ContactAdapter, so only the UPI header rows carry
        // content. Otherwise the phone contacts are shown, with noContactsView as the empty view.
        if (contactCursor.getCount() == 0 && !upiContacts.isEmpty() && accountInfo != null && accountInfo.isVpaAvailable()) {
            contactList.setAdapter(new ContactAdapter(getActivity(), new ArrayList<ContactModel>()));
        } else {
            noContactsView.setVisibility(View.VISIBLE);
            contactList.setEmptyView(noContactsView);
            contactList.setAdapter(contactsAdapter);
        }
        // Throws NullPointerException if setRequestData was not called first. The amount is kept
        // in billAmount so the VPA branch of proceed can write it back onto the record.
        billAmount = requestData.getRecordId();
        fetchReferenceId();

        if (accountInfo != null && accountInfo.isVpaAvailable()) {
            emptyHeaderText.setText(R.string.select_contact_or_add_contact_using_upi_id);
            requestData.setAccount(accountInfo);

            // The header takes position 0, shifting every row by one, which selectContact undoes
            // with i - 1.
            contactList.addHeaderView(upiHeaderView);
            addVpaHeaderView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAddVpaDialog();
                }
            });
            upiContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                    selectUpiContact(position);
                }
            });
            contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectContact(i);
                }
            });
        } else {
            contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Toggle with no header: a contact whose sanitized number is already selected
                    // is removed, otherwise it is appended.
                    ContactModel contact = contactFromCursor((Cursor) contactsAdapter.getItem(position));
                    if (!isPhoneSelected(contact.getSanitizedPhoneNumber())) {
                        // The label is chosen before the add, so "to" is used for the first pick
                        // and "between" once something is already selected.
                        if (selectedContacts.size() != 0) {
                            labelTo.setText(R.string.between_);
                        } else {
                            labelTo.setText(R.string.to_);
                        }
                        selectedContacts.add(contact);
                    } else {
                        // List.remove matches by equals, so removing this freshly built model
                        // relies on how ContactModel defines equality.
                        selectedContacts.remove(contact);
                        //Making the label 'to' from 'between : when the selected contacts less than two
                        if (selectedContacts.size() == 2) {
                            // Example: You, A, B minus B leaves You, A; the synthetic You is then
                            // dropped so A remains alone and the spinner hides below.
                            if (TextUtils.equals(selectedContacts.get(0).getName(), "You")) {
                                selectedContacts.remove(0);
                            }
                            labelTo.setText("To :");
                        }
                    }
                    // With two or more entries, the synthetic You goes to index 0 once, so the
                    // requester takes part in the split; it carries the phone number stored in the
                    // session.
                    if (selectedContacts.size() > 1) {
                        splitSpinner.setVisibility(View.VISIBLE);
                        if (!TextUtils.equals(selectedContacts.get(0).getName(), "You")) {
                            ContactModel mySelf = new ContactModel();
                            mySelf.setName(getString(R.string.you));
                            mySelf.setPhoneNumber(SessionManager.getInstance(getActivity()).getString("pQbybbQ7ss"));
                            mySelf.setSanitizedPhoneNumber(SessionManager.getInstance(getActivity()).getString("pQbybbQ7ss"));
                            selectedContacts.add(0, mySelf);
                        }
                    } else {
                        splitSpinner.setVisibility(View.GONE);
                    }

                    // Rebuilds the header chips and refreshes the list so row marks follow
                    // selectedContacts.
                    showMediaChooser(contact);
                    contactsAdapter.notifyDataSetChanged();
                }
            });
        }
        splitSpinner.setItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                if (unequalSplitPosition == index) {
                    EventLogger.getInstance(getActivity()).logEvent("request_split_bill_unequally");
                    if (selectedContacts.size() > 1) {
                        // Shares are only recomputed when the selection size changed, so edits
                        // from an earlier dialog survive reopening it.
                        if (splitShares.size() != selectedContacts.size()) {
                            distributeShares();
                        }
                        showSplitDialog();
                    } else {
                        Toast.makeText(getActivity(), R.string.please_select_two_or_more_cantact, Toast.LENGTH_SHORT).show();
                        // Falls back to the equal position when fewer than two entries are
                        // selected.
                        splitSpinner.setSelection(0);
                    }
                } else {
                    EventLogger.getInstance(getActivity()).logEvent("request_split_bill_equally");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        TextView proceedButton = (TextView) view.findViewById(R.id.proceed_request);

        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (selectedContacts.size() > 0) {
                    // Equal mode recomputes shares on every tap; unequal mode keeps the dialog's
                    // values but refuses them if the selection size changed since.
                    if (equalSplitPosition == splitSpinner.getSelectedItemPosition()) {
                        distributeShares();
                    } else {
                        if (splitShares.size() != selectedContacts.size()) {
                            Toast.makeText(getActivity(), R.string.please_update_individual_shares, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Rejects a bill smaller than the number of entries, where some share would be
                    // zero; for example 2 among You, A, B gives 2 < 3 and shows the toast.
                    if (requestData.getRecordId() < selectedContacts.size()) {
                        Toast.makeText(getActivity(), R.string.please_update_amount_to_tally_split, Toast.LENGTH_SHORT).show();
                    } else {
                        // Must run before You is removed, because collectContactIds checks index 0
                        // to drop that entry's share.
                        collectContactIds();
                        if (TextUtils.equals(selectedContacts.get(0).getName(), "You")) {
                            selectedContacts.remove(0);
                        }
                        requestData.setHolderCode(referenceId);
                        requestData.setBeneficiaryIds(contactIds);
                        requestData.setBeneficiaries(selectedContacts);
                        // VPA mode holds a single contact, which also becomes the beneficiary, and
                        // the record id is restored from billAmount.
                        if (accountInfo != null && accountInfo.isVpaAvailable()) {
                            requestData.setBeneficiary(selectedContacts.get(0));
                            requestData.setRecordId(billAmount);
                        }
                        // The code passes 103 for one recipient and 104 for several, counted after
                        // You has been removed.
                        if (selectedContacts.size() == 1) {
                            ((RequestActivity) getActivity()).sendRequest(requestData, 103);
                        } else {
                            ((RequestActivity) getActivity()).sendRequest(requestData, 104);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.please_select_one_or_more_contacts, Toast.LENGTH_SHORT).show();
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((RequestActivity) getActivity()).loadContacts(new RequestActivity.CompletionListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onComplete() {
                        swipeRefresh.setRefreshing(false);
                        contactsDatabase.open();
                        Cursor cursor = contactsDatabase.searchContacts(searchQuery);
                        // swapCursor leaves the previous cursor open, unlike changeCursor used in
                        // applySearch and clearSearch.
                        contactsAdapter.swapCursor(cursor);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }, true);
            }
        });
        return view;
    }

    /**
     * Single-select toggle for VPA mode: tapping an unselected contact replaces any current one,
     * and tapping the selected one clears it. The position is reduced by one for the UPI header,
     * so list position 1 maps to cursor row 0.
     */
    private void selectContact(int i) {
        ContactModel contact = contactFromCursor((Cursor) contactsAdapter.getItem(i - 1));
        if (!isPhoneSelected(contact.getSanitizedPhoneNumber())) {
            selectedContacts.clear();
            selectedContacts.add(contact);
        } else {
            selectedContacts.remove(contact);
        }
        showMediaChooser(contact);
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Same single-select toggle for the saved UPI rows, matched by own account uuid through
     * isSelected rather than by phone. Positions come from the nested list, which has no header,
     * so no offset is applied.
     */
    private void selectUpiContact(int position) {
        ContactModel contact = (ContactModel) upiAdapter.getItem(position);
        if (!isSelected(contact.getOwnAccountUuid())) {
            selectedContacts.clear();
            selectedContacts.add(contact);
        } else {
            selectedContacts.remove(contact);
        }
        showMediaChooser(contact);
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a non-cancelable dialog; when it reports a VPA and name through onRequestSent, that
     * pair becomes the only selected contact.
     */
    private void showAddVpaDialog() {
        CollectDialogFragment dialog = new CollectDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getActivity().getSupportFragmentManager(), "ADD_VPA_DIALOG");
        dialog.setResultListener(new CollectDialogFragment.CollectResultListener() {
            @Override
            public void onRequestSent(String vpa, String name) {
                addVpaContact(vpa, name);
            }
        });
    }

    /**
     * The VPA fills the uuid, sanitized number and phone fields, so both isSelected and
     * isPhoneSelected recognise this contact.
     */
    private void addVpaContact(String vpa, String name) {
        ContactModel newContact = new ContactModel();
        newContact.setName(name);
        newContact.setOwnAccountUuid(vpa);
        newContact.setSanitizedPhoneNumber(vpa);
        newContact.setPhoneNumber(vpa);
        newContact.setBankRegisteredName(name);
        newContact.setFavourite(true);
        // Replaces the whole selection, matching the single-select behaviour of the other VPA-mode
        // taps.
        selectedContacts.clear();
        selectedContacts.add(newContact);
        showMediaChooser(newContact);
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a location lookup only when location is enabled; an empty result leaves referenceId
     * as it was.
     */
    private void fetchReferenceId() {
        if (LocationUtils.isLocationEnabled(getActivity())) {
            startLocation(getActivity(), new AddressCallback<String>() {
                @Override
                public void onResult(String result) {
                    if (!TextUtils.isEmpty(result)) {
                        referenceId = result;
                    }
                }
            });
        }
    }

    /**
     * Must be called before the fragment creates its view; onCreateView reads the bill amount from
     * this record, and proceed later writes the recipients onto it.
     */
    public void setRequestData(TransactionRecord data) {
        requestData = data;
    }

    private void collectContactIds() {
        // A single share means the whole bill amount goes in as the only entry. Otherwise the
        // first share is dropped when it belongs to a "You" entry at index 0. For example, shares
        // 34,33,33 add 33 and 33.
        contactIds.clear();
        if (splitShares.size() == 1) {
            contactIds.add(billAmount);
        } else {
            ArrayList<Long> amounts = new ArrayList<>();
            for (int value : splitShares) {
                amounts.add((long) value);
            }
            // With no shares nothing is added, so contactIds stays empty.
            if (amounts.size() != 0) {
                if (TextUtils.equals(selectedContacts.get(0).getName(), "You")) {
                    amounts.remove(0);
                }
                for (long val : amounts) {
                    contactIds.add(val);
                }
            }
        }
    }

    /**
     * Builds a dialog that lists each selected entry with an editable share; edits go straight
     * into splitShares and refresh the total line. totalAmountText and amountLeftText are bound
     * here before updateTotalText runs, since that method writes to them.
     */
    private void showSplitDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_split_bill);
        totalAmountText = (TextView) dialog.findViewById(R.id.total_amount);
        amountLeftText = (TextView) dialog.findViewById(R.id.amount_left);
        TextView doneButton = (TextView) dialog.findViewById(R.id.button_popup_done);
        TextView resetButton = (TextView) dialog.findViewById(R.id.button_popup_reset);
        ListView contactList = (ListView) dialog.findViewById(R.id.split_bill_contacts);
        final SplitAmountAdapter adapter = new SplitAmountAdapter(selectedContacts);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Done keeps the dialog open unless every share is non-zero and they add up to
                // billAmount; for example a bill of 100 with shares 50, 30, 10 totals 90 and shows
                // the mismatch toast.
                int total = 0;
                for (int sum : splitShares) {
                    if (sum == 0) {
                        Toast.makeText(getActivity(), R.string.individual_share_should_be_greater_than_zero, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    total += sum;
                }
                if (total == billAmount) {
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.oops_amounts_dont_tally, Toast.LENGTH_SHORT).show();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restores the equal split, then redraws the totals and the rows.
                distributeShares();
                updateTotalText();
                adapter.notifyDataSetChanged();
            }
        });

        updateTotalText();
        contactList.setAdapter(adapter);
        dialog.show();
    }

    private void showMediaChooser(ContactModel contact) {
        // Shows the header first; renderSelectedContacts then corrects visibility from the list
        // and rebuilds the chips.
        emptyView.setVisibility(View.GONE);
        selectedContactsHeader.setVisibility(View.VISIBLE);
        selectedContactsLayout.removeAllViews();
        renderSelectedContacts();
    }

    /**
     * An empty selection brings back the empty view; otherwise there is one chip per entry in list
     * order, so You appears first.
     */
    private void renderSelectedContacts() {
        selectedContactsLayout.removeAllViews();
        if (selectedContacts.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            selectedContactsHeader.setVisibility(View.GONE);
        } else {
            if (selectedContacts.size() == 1) {
                emptyView.setVisibility(View.GONE);
                selectedContactsHeader.setVisibility(View.VISIBLE);
            }
            for (int i = 0; i < selectedContacts.size(); i++) {
                addSelectedContactView(selectedContacts.get(i));
            }
        }
    }

    private void addSelectedContactView(ContactModel contact) {
        View chosenContactView = LayoutInflater.from(getActivity()).inflate(R.layout.selected_contact_header_item, null);
        RoundedImageView profileImage = (RoundedImageView) chosenContactView.findViewById(R.id.profile_pic);
        TextView name = (TextView) chosenContactView.findViewById(R.id.contact_name);
        name.setText(GeneralUtils.toTitleCase(contact.getName()));

        // The synthetic You entry, recognised by its name and the session phone number, gets an
        // initials bitmap instead of a photo lookup.
        if (TextUtils.equals(contact.getPhoneNumber(), SessionManager.getInstance(getActivity()).getString("pQbybbQ7ss")) && TextUtils.equals(contact.getName(), "You")) {
            profileImage.setImageBitmap(CoreUtils.createInitialsBitmap(contact.getName()));
        } else {
            // Other entries look up a photo by phone number with initials as the placeholder; for
            // a VPA contact the phone field holds the VPA.
            new in.lantalor.weltelio.views.ContactPhotoLoader(getActivity())
                    .setImageView(profileImage)
                    .setPhoneNumber(contact.getPhoneNumber())
                    .setPlaceholder(CoreUtils.createInitialsBitmap(contact.getName()))
                    .showPhoto();
        }
        selectedContactsLayout.addView(chosenContactView);
    }

    /**
     * Reads columns by fixed index, so it depends on the column order of the searchContacts
     * cursor: 2 name, 3 bank name, 4 phone, 5 sanitized number. The own account uuid is left
     * unset, so isSelected skips contacts built here.
     */
    private ContactModel contactFromCursor(Cursor contactCursor) {
        ContactModel contact = new ContactModel();
        contact.setName(contactCursor.getString(2));
        contact.setBankRegisteredName(contactCursor.getString(3));
        contact.setSanitizedPhoneNumber(contactCursor.getString(5));
        contact.setPhoneNumber(contactCursor.getString(4));
        return contact;
    }

    @Override
    public boolean isPhoneSelected(String id) {
        boolean selected = false;
        for (ContactModel contact : selectedContacts) {
            if (contact.getSanitizedPhoneNumber() != null && contact.getSanitizedPhoneNumber().equals(id)) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    @Override
    public boolean isSelected(String id) {
        boolean selected = false;
        for (ContactModel contact : selectedContacts) {
            if (contact.getOwnAccountUuid() != null && contact.getOwnAccountUuid().equals(id)) {
                selected = true;
                break;
            }
        }
        return selected;
    }

    /**
     * Gives each entry billAmount / n and adds one to the first billAmount % n entries; for
     * example 100 among 3 gives 34, 33, 33, so the extra unit lands on index 0. The round trip
     * through Integer.parseInt throws NumberFormatException above Integer.MAX_VALUE. Each caller
     * in this class reaches it only with at least one selected entry, which keeps n above zero.
     */
    private void distributeShares() {
        splitShares.clear();
        String amount = String.valueOf(billAmount);
        if (!TextUtils.isEmpty(amount)) {
            billAmount = Integer.parseInt(amount);
            for (int i = 0; i < selectedContacts.size(); i++) {
                int share = ((int) billAmount / selectedContacts.size());
                splitShares.add(i, share);
            }
            int leftOver = ((int) billAmount % selectedContacts.size());
            for (int i = 0; i < leftOver; i++) {
                splitShares.set(i, splitShares.get(i) + 1);
            }
        }
    }

    /**
     * Shows "₹total/bill" with the symbol and total coloured red when over, dark red when under
     * and dark green when equal. For example, shares 50 and 40 on a bill of 100 give "₹90/100" in
     * dark red with "₹10" left; over the bill the left figure turns negative.
     */
    private void updateTotalText() {
        int total = 0;
        for (int sum : splitShares) {
            total += sum;
        }
        String amount = String.valueOf(total);
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("\u20b9").append(amount).append("/").append(String.valueOf(billAmount));
        int color;
        if (total > billAmount) {
            color = Color.RED;
        } else if (total < billAmount) {
            color = 0xFF8F0000;
        } else {
            color = 0xFF008F00;
        }
        // The span starts at 0 (symbol length 1 minus 1) and ends right after the total's digits.
        builder.setSpan(new ForegroundColorSpan(color), "\u20b9".length() - 1, "\u20b9".length() + amount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        totalAmountText.setText(builder);
        amountLeftText.setText("\u20b9" + (billAmount - total) + " " + getString(R.string.left));
    }

    @Override
    public void applySearch(String query) {
        searchQuery = query;
        contactsAdapter.changeCursor(contactsDatabase.searchContacts(query));
    }

    @Override
    public void clearSearch() {
        // Clears the filter both for the list now and for later pull-to-refresh queries.
        searchQuery = null;
        Cursor cursor = contactsDatabase.searchContacts(null);
        contactsAdapter.changeCursor(cursor);
    }

    /**
     * Measures every row unconstrained and sets the list height to their sum plus the dividers
     * between them; for example three 60 px rows with 1 px dividers give 182 px.
     */
    public void fitListViewHeight(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter != null) {
            int finalHeight = 0;
            for (int size = 0; size < adapter.getCount(); size++) {
                View view = adapter.getView(size, null, list);
                view.measure(0, 0);
                finalHeight += view.getMeasuredHeight();
            }
            ViewGroup.LayoutParams newHeight = list.getLayoutParams();
            newHeight.height = finalHeight + (list.getDividerHeight() * (adapter.getCount() - 1));
            list.setLayoutParams(newHeight);
            list.requestLayout();
        }
    }

    /**
     * Saved VPA accounts for the UPI header, read once when the view is created.
     */
    private ArrayList<ContactModel> loadUpiContacts() {
        return upiContactsDatabase.getVirtualAddressAccounts();
    }

    /**
     * Rows over the same list object as selectedContacts, so a row's position is also its index
     * into splitShares.
     */
    private class SplitAmountAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        List<ContactModel> items;

        public SplitAmountAdapter(List<ContactModel> contacts) {
            this.items = contacts;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SplitRowHolder rowHolder;
            if (convertView == null) {
                rowHolder = new SplitRowHolder();
                convertView = inflater.inflate(R.layout.list_item_splitter, parent, false);

                rowHolder.nameView = (TextView) convertView.findViewById(R.id.contact_name);

                rowHolder.profilePicView = (ImageView) convertView.findViewById(R.id.image_profile_pic);

                rowHolder.amountEdit = (EditText) convertView.findViewById(R.id.split_amount);
                convertView.setTag(rowHolder);
            } else {
                rowHolder = (SplitRowHolder) convertView.getTag();
            }
            rowHolder.position = position;

            ContactModel contactModel = items.get(position);

            // Fills the field from splitShares before the watcher for this bind is added.
            rowHolder.amountEdit.setText(Integer.toString(splitShares.get(position)));

            final SplitRowHolder rowHolders = rowHolder;
            rowHolder.amountEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Empty or non-digit text counts as 0, which Done then rejects; a minus sign
                    // fails isDigitsOnly, so shares cannot go negative from here.
                    if (!TextUtils.isEmpty(editable) && TextUtils.isDigitsOnly(editable)) {
                        splitShares.set(rowHolders.position, Integer.parseInt(editable.toString()));
                    } else {
                        splitShares.set(rowHolders.position, 0);
                    }
                    updateTotalText();
                }
            });

            rowHolder.nameView.setText(contactModel.getName().toString());

            // The shared loader's default bitmap is reset for each row so the placeholder shows
            // that row's initials.
            imageLoader.setDefaultBitmap(CoreUtils.createInitialsBitmap(contactModel.getName().toString()));
            imageLoader.loadBitmap(contactModel.getPhoneNumber().toString(), rowHolder.profilePicView);

            return convertView;
        }

        /**
         * position is rewritten on every bind, because the same holder moves between rows when
         * views are recycled.
         */
        private class SplitRowHolder {
            int position;
            TextView nameView;
            ImageView profilePicView;
            EditText amountEdit;
        }
    }
}
