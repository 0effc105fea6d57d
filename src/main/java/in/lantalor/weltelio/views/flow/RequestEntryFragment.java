/*
 * Collects the amount, an optional message and a category for a money request inside
 * RequestActivity, then hands the filled TransactionRecord to a RequestQrFragment. The amount
 * watcher gates the proceed button and, on its first change, builds the category strip. The
 * proceed handler validates again before writing into the record. The options menu holds an attach
 * action that picks a bill photo, whose path is kept on the record until the user removes it
 * through a dialog on the preview. When location is on, an address is also fetched and kept in
 * billSource.
 */
package in.lantalor.weltelio.views.flow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.utils.LocationUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.widgets.WeltelioSpinner;

import java.io.File;
import java.util.ArrayList;

public class RequestEntryFragment extends AbstractTransactionFragment {

    private EditText amountField;
    private EditText messageField;
    private ImageButton emojiButton;
    private TextView proceedButton;
    /**
     * Kept in step with the text by the amount watcher; validateAmount refuses to pass while it is
     * true.
     */
    private boolean amountInvalid = false;
    /**
     * Set to the Miscellaneous string when the strip is built, changed only by a category tap, and
     * written as the record's holder name on proceed.
     */
    private String category;
    private RecyclerView categoryList;
    private ArrayList<CategoryItem> categories;
    private CategoryAdapter categoryAdapter;
    private WeltelioSpinner splitSpinner;
    private boolean ready = true;
    /**
     * True until the first amount edit, which builds the category strip; later edits only switch
     * off item animation.
     */
    private boolean firstTextChange = true;
    private File billFile;
    private String sourceId;
    /**
     * Null until onCreateOptionsMenu runs, which is why every use of it is guarded by a null
     * check.
     */
    private Menu menu;
    private ImageView billImage;
    private String billSource;
    /**
     * The record being filled; created by loadTransaction and handed to RequestQrFragment on
     * proceed.
     */
    TransactionRecord transaction;

    @Override
    @SuppressWarnings({"unused", "ConstantConditions"})
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_transaction_detail_entry, container, false);
        bindViews(contentView);
        setupAmountWatcher(contentView);
        // This only loads the record passed in as "contact_object", or creates an empty one.
        loadTransaction();
        loadAttachment();
        setupProceedButton();
        setupFocusColors();

        return contentView;
    }

    private void loadTransaction() {
        // Requires the fragment to have arguments; a missing "contact_object" entry yields a fresh
        // empty record.
        transaction = (TransactionRecord) getArguments().getSerializable("contact_object");
        if (transaction == null) {
            transaction = new TransactionRecord();
        }
    }

    private void bindViews(View view) {
        amountField = (EditText) view.findViewById(R.id.amount);
        messageField = (EditText) view.findViewById(R.id.message);
        emojiButton = (ImageButton) view.findViewById(R.id.show_emoji);
        proceedButton = (TextView) view.findViewById(R.id.proceed_request);
        // The bill preview lives in the hosting activity, not in this layout, so the fragment must
        // be hosted by RequestActivity for this cast to succeed.
        billImage = ((RequestActivity) getActivity()).getBillImageView();
        splitSpinner = (WeltelioSpinner) view.findViewById(R.id.request_split_spinner);
        splitSpinner.setVisibility(View.GONE);
    }

    private void setupAmountWatcher(final View view) {
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The strip is built lazily on the first keystroke so it appears with its entry
                // animation; categoryAdapter exists only after this branch has run once.
                if (firstTextChange) {
                    setupCategories(view);
                    firstTextChange = false;
                } else {
                    categoryAdapter.setAnimateItems(false);
                }
                // Enables proceed only for a non-empty, non-zero amount: "250" turns the button
                // orange, while "", "0" or "00" greys it and sets amountInvalid.
                if (!TextUtils.isEmpty(amountField.getText()) && Integer.parseInt(amountField.getText().toString()) != 0) {
                    amountInvalid = false;
                    setProceedBackground(R.drawable.orange_button_bg);
                } else {
                    amountInvalid = true;
                    setProceedBackground(R.drawable.disabled_button_bg);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        amountField.requestFocus();
    }

    /**
     * Both fields show the light hint color while focused and the normal hint color otherwise.
     */
    private void setupFocusColors() {
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    amountField.setHintTextColor(getResources().getColor(R.color.edit_hint_light));
                } else {
                    amountField.setHintTextColor(getResources().getColor(R.color.textColorLight));
                }
            }
        });

        messageField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    messageField.setHintTextColor(getResources().getColor(R.color.edit_hint_light));
                } else {
                    messageField.setHintTextColor(getResources().getColor(R.color.textColorLight));
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for the menu on each resume; the framework then calls onCreateOptionsMenu, which
        // stores the menu used by the attach toggles.
        setHasOptionsMenu(true);

    }

    private void setupCategories(View contentView) {

        categories = ((RequestActivity) getActivity()).getCategories();
        // Default category for a request where the user never taps one.
        category = this.getString(R.string.miscellaneous);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        categoryAdapter = new CategoryAdapter(getActivity(), categories);

        categoryList = (RecyclerView) contentView.findViewById(R.id.category_list);
        categoryList.setLayoutManager(layoutManager);
        categoryList.setHasFixedSize(true);
        categoryList.setAdapter(categoryAdapter);
        categoryAdapter.setAnimateItems(true);
        categoryAdapter.setOnCategoryClickListener(new CategoryAdapter.OnCategoryClickListener() {
            @Override
            public void onCategoryClick(View v, int position) {
                categoryAdapter.setAnimateItems(false);
                // Clears every selection before marking the tapped item so at most one stays
                // selected, then refreshes the whole strip.
                for (CategoryItem item : categories) {
                    item.setSelected(false);
                }
                categories.get(position).selected = true;
                category = categories.get(position).getName();
                categoryAdapter.notifyDataSetChanged();
                EventLogger.getInstance(getActivity()).logEvent("request_select_category");
            }
        });
        categoryList.scrollToPosition(9);
    }

    @SuppressWarnings("deprecation")
    private void setProceedBackground(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            proceedButton.setBackgroundResource(id);
        } else {
            proceedButton.setBackgroundResource(id);
        }
    }

    private void setupProceedButton() {
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks the amount again on click, because the watcher only tracks empty and zero
                // amounts, not the 50000 ceiling.
                if (validateAmount()) {
                    String amount = amountField.getText().toString();
                    EventLogger.getInstance(getActivity()).logEvent("request_enter_amount");
                    // The message stays empty unless one is typed; a typed message is logged as
                    // its own event.
                    String message = "";
                    if (!TextUtils.isEmpty(messageField.getText().toString())) {
                        EventLogger.getInstance(getActivity()).logEvent("request_enter_message");
                        message = messageField.getText().toString();
                    }

                    SessionManager.getInstance(getActivity()).putString("eppemef_yner_litti", sourceId);
                    // Maps the form onto the record: amount as record id, message as from-account
                    // and category as holder name, so "250" becomes record id 250.
                    transaction.setRecordId(Long.parseLong(amount));
                    transaction.setFromAccount(message);
                    transaction.setHolderName(category);
                    // Hides the attach action once the flow moves on to the QR screen.
                    if (menu != null) {
                        menu.findItem(R.id.action_attach).setVisible(false);
                    }
                    RequestQrFragment fragment = new RequestQrFragment();
                    fragment.setRequest(transaction);
                    ((RequestActivity) getActivity()).addFragment(fragment, null, true, null, true);
                    CoreUtils.hideKeyboard(getActivity(), new EditText[]{amountField, messageField});
                }
            }
        });

        // Tapping the bill preview offers to remove the attached bill.
        billImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmRemoveBill();
            }
        });
    }

    /**
     * On yes, clears and hides the preview, drops the stored bill path from the record's holder
     * phone and shows the attach action again; on no, nothing changes.
     */
    private void confirmRemoveBill() {
        new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme))
                .setTitle(R.string.remove_bill)
                .setMessage(R.string.are_you_sure_you_want_to_remove_bill)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        billImage.setImageURI(null);
                        billImage.setVisibility(View.GONE);
                        transaction.setHolderPhone(null);
                        if (menu != null) {
                            menu.findItem(R.id.action_attach).setVisible(true);
                        }
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                }).setIcon(android.R.drawable.ic_delete)
                .show();
    }

    /**
     * Returns true only when amountInvalid is false and the text is a non-zero number no greater
     * than 50000: "500" passes, while "60000" sets the maximum-amount error. While amountInvalid
     * is true, or when parsing throws NumberFormatException, it returns false without setting any
     * error.
     */
    private boolean validateAmount() {
        boolean valid = false;
        if (!amountInvalid) {
            String amount = amountField.getText().toString();
            try {
                if (!TextUtils.isEmpty(amountField.getText()) && Integer.parseInt(amount) != 0) {
                    if (Long.valueOf(amount) > 50000) {
                        amountField.setError(getString(R.string.the_max_amount_you_can_request_is));
                    } else {
                        valid = true;
                    }
                } else {
                    amountField.setError(getString(R.string.please_enter_a_valid_amount));
                }
            } catch (NumberFormatException ex) {
            }
        }
        return valid;
    }

    /**
     * A null path only shows a toast. Otherwise the attach action is hidden, the preview shows the
     * picked file, and its absolute path is stored as the record's holder phone, which
     * confirmRemoveBill later clears.
     */
    private void pickBillImage() {
        showMediaChooser(new PathCallback<String>() {
            @Override
            public void onResult(String path) {
                if (path != null) {
                    if (menu != null) {
                        menu.findItem(R.id.action_attach).setVisible(false);
                    }
                    billImage.setVisibility(View.VISIBLE);
                    billFile = new File(path);
                    // Decodes a downsampled bitmap bounded by the given size, so a large photo is
                    // not loaded at full resolution just for the preview.
                    Bitmap bitmap = CoreUtils.decodeSampledBitmap(billFile, 600, 600);
                    billImage.setImageBitmap(bitmap);
                    transaction.setHolderPhone(billFile.getAbsolutePath());
                    EventLogger.getInstance(getActivity()).logEvent("request_attach_photo");
                } else {
                    GeneralUtils.showToast(getActivity(), getString(R.string.sorry_image_couldnt_be_attached), Toast.LENGTH_SHORT);
                }

            }
        });
    }

    /**
     * When location services are on, asks for the current address and keeps any non-empty result
     * in billSource; nothing is fetched when they are off.
     */
    private void loadAttachment() {
        if (LocationUtils.isLocationEnabled(getActivity())) {
            startLocation(getActivity(), new AddressCallback<String>() {
                @Override
                public void onResult(String address) {
                    if (!TextUtils.isEmpty(address)) {
                        billSource = address;
                    }
                }
            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_attach, menu);
        // Kept so click handlers can later hide or show the attach item.
        this.menu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result;
        int itemId = item.getItemId();
        switch (itemId) {
            // Home is reported as handled here without any further action.
            case android.R.id.home:
                result = true;
                break;

            // The attach item starts the bill image picker.
            case R.id.action_attach:
                pickBillImage();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }
}
