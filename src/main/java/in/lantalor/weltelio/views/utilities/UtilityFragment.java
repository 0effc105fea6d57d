/*
 * Builds a utility payment form at runtime from the field list of the UtilityService passed in the
 * fragment arguments. Each field is placed into a row or fieldset according to its hint, and every
 * input view is registered in fieldViews with its UtilityField as the tag. User actions fill in
 * other fields, load operator-specific fields into the extended fieldset, or look up the operator
 * and circle over the network: choosing an operator, picking a contact, tapping a saved-recharge
 * suggestion, typing a full number, or browsing plans. The action button runs validateForm, which
 * writes each answer into formValues keyed by field pattern. It then wraps those values, with the
 * selected operator and circle, into a PaymentDetails that it hands to the host, which must be a
 * UtilityActivity because several paths cast getActivity() to that type.
 */
package in.lantalor.weltelio.views.utilities;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;
import com.rengwuxian.materialedittext.MaterialEditText;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.db.PaymentDetails;
import in.lantalor.weltelio.db.RechargeDataDb;
import in.lantalor.weltelio.db.TransactionRecord;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.widgets.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that builds the utility payment form.
 */
public class UtilityFragment extends Fragment {

  /**
   * Fields declared by the service. In buildFormRows, any field whose hint matches no branch is
   * moved to extraFields instead of being drawn.
   */
  ArrayList<UtilityField> primaryFields;
  /**
   * Deferred fields. They are appended after the operator-specific fields each time
   * loadDynamicFields succeeds, so they only appear once an operator is chosen. They stay empty
   * for services that are not enabled, because buildFormRows turns every remaining hint into a
   * text field for those services.
   */
  ArrayList<UtilityField> extraFields;

  /**
   * Kept from onCreateView so the spinner adapters built later in addSpinner can inflate their
   * rows.
   */
  LayoutInflater inflater;
  /**
   * Converts 16dp margins to pixels as (int)(16 * density + 0.5). For example, a density of 2.0
   * gives 32 px and a density of 1.5 gives 24 px.
   */
  float density;

  /**
   * Created in buildFormRows only when the service has at least one field, so it stays null for a
   * service without fields.
   */
  UtilityCache fieldFetcher;

  LinearLayout mainLayout;
  LinearLayout extendedFieldset;
  LinearLayout regularFieldset;
  TextView actionButton;

  /**
   * Read from the arguments in onCreateView before the form is built, and read again in onResume.
   * Almost every builder and validator depends on its subtitle, type and field lists.
   */
  private UtilityService utilityType;

  /**
   * Number from the arguments, with a 13-character "+91" form reduced to its last ten digits.
   * prefillPhone sets it to null after the first field it fills, so at most one phone or msisdn
   * field gets it. Landline fields read it without clearing it.
   */
  private String msisdn;
  /**
   * Initial amount from the arguments. The first amount field shows it and then resets it to 0, so
   * later amount fields start empty.
   */
  private long amount;
  /**
   * When present, the operator spinner is preselected from it, and parseOperatorResponse leaves
   * the operator spinner untouched.
   */
  private String operatorSymbol;
  private String landlineStd;
  private String dob;
  /**
   * Updated by the spinner listener and copied into the PaymentDetails on submit. It is set to
   * null whenever a non-Operator item is selected or a dynamic-field load fails for an enabled
   * service.
   */
  private Operator selectedOperator;
  private OperatorCircle selectedCircle;
  /**
   * "1" after a plan is picked and "0" again each time plans are browsed. It is sent as the biller
   * id.
   */
  private String planSelectedFlag="0";
  /**
   * Becomes the chosen plan's name, reverting to "topup" when plans are browsed again. It is sent
   * as the subscriber id only for the "prepaid" subtitle.
   */
  private String transactionType="topup";

  /**
   * Views that the validators, prefill code and keyboard hiding walk, in insertion order. An entry
   * can have no tag (the dash after an STD field), so every loop checks the view type before using
   * the tag.
   */
  ArrayList<View> fieldViews = new ArrayList<>();
  /**
   * Answers keyed by field pattern. If two fields share a pattern, the one later in fieldViews
   * overwrites the earlier one.
   */
  HashMap<String, Object> formValues = new HashMap<>();
  /**
   * Set just before a suggestion fills the phone field, so that the resulting 13-character text
   * does not start a lookup. The text watcher clears it after the next full-length change.
   */
  private boolean suppressPhoneLookup = false;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Arguments are read before bindViews because building the form needs utilityType.
    // setupPhoneAutoComplete comes after bindViews because it looks for the phone field in
    // fieldViews.
    final View view = inflater.inflate(R.layout.fragment_utilities_new, container, false);
    this.inflater = inflater;
    final Bundle args = getArguments();
    if (args != null) {
      this.utilityType = (UtilityService) args.getSerializable("utility_type");
      this.msisdn = args.getString("msisdn");
      // For example, "+91" followed by ten digits becomes just the ten digits. Any other length or
      // prefix is kept as given.
      if (this.msisdn != null && this.msisdn.length() == 13 && this.msisdn.startsWith("+91")) {
        msisdn = msisdn.substring(3, msisdn.length());
      }
      this.amount = args.getLong("amount");
      this.operatorSymbol = args.getString("operator_symbol");
      this.landlineStd = args.getString("landline_std");
      this.dob = args.getString("dob");
    }
    // Must be set before bindViews, since the row builders compute their margins from it.
    density = getResources().getDisplayMetrics().density;
    bindViews(view);
    setupPhoneAutoComplete();
    return view;
  }

  @Override
  public void onResume(){
    // Only the service reference is refreshed here. The form built in onCreateView is not rebuilt,
    // so a changed argument does not change the fields on screen.
    super.onResume();
    if(getArguments() != null){
      this.utilityType = (UtilityService) getArguments().getSerializable("utility_type");
    }
  }
  public UtilityService getUtilityType(){
    return this.utilityType;
  }

  /**
   * Finds the containers, wires the submit button, then builds the fields. The listener only reads
   * the fields when it is clicked, so attaching it before buildFormRows is fine.
   */
  private void bindViews(View view) {
    mainLayout = (LinearLayout) view.findViewById(R.id.main_util_layout);
    extendedFieldset = (LinearLayout) view.findViewById(R.id.details_extended_fieldset);
    regularFieldset = (LinearLayout) view.findViewById(R.id.details_regular_fieldset);
    actionButton = (TextView) view.findViewById(R.id.button_action);

    actionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // validateForm also fills formValues, so it must finish before setParams copies that map.
        final boolean isValid = validateForm();
        if (isValid) {

          CoreUtils.hideKeyboard(getActivity(), collectEditTexts());
          PaymentDetails paymentDetails = new PaymentDetails();
          paymentDetails.setParams(formValues);
          paymentDetails.setOperator(selectedOperator);
          paymentDetails.setCircle(selectedCircle);
          // The same service object also supplies the transaction id and reference id below: its
          // name and its type.
          paymentDetails.setRechargeType(utilityType.getSubtitle());
          paymentDetails.setTransactionId(utilityType.getName()); //Sending transactionId as utility types.
          paymentDetails.setReferenceId(utilityType.getType());
          // The plan flag is sent in the biller id slot.
          paymentDetails.setBillerId(planSelectedFlag);


          // The "prepaid" check is case-sensitive, while the "wallet" check is not. A "Prepaid"
          // subtitle therefore falls to the last branch and sends the subtitle itself.
          if(utilityType.getSubtitle().equals("prepaid")){
            paymentDetails.setSubscriberId(transactionType);
          }
          else if(utilityType.getSubtitle().equalsIgnoreCase("wallet")){

            paymentDetails.setSubscriberId(utilityType.getType());

          }
          else{
            paymentDetails.setSubscriberId(utilityType.getSubtitle());
          }
          // Only present when a field with the credit_account pattern took part in a validation.
          // Its answer becomes the description.
          if(paymentDetails.getParams().containsKey("credit_account"))
          {
            paymentDetails.setDescription(paymentDetails.getParams().get("credit_account").toString());
          }
          TransactionRecord record = new TransactionRecord();
          // The host activity continues the flow with the assembled record and the service.
          record.setPaymentDetails(paymentDetails);
          ((UtilityActivity) getActivity()).validateAndContinue(record, utilityType);
        }
      }
    });

    buildFormRows();
  }

  /**
   * A non-empty planAmount wins; otherwise the selection's amount is shown. The selection is only
   * read when planAmount is empty, so a caller that passes null must supply an amount. The "₹"
   * prefix matches the locked prefix that validateForm strips.
   */
  private void showAmount(PlanSelection selection, View subView, String planAmount) {
    if (TextUtils.isEmpty(planAmount)) {
      ((MaterialEditText) subView).setText("₹"+ selection.getAmount());
    } else {
      ((MaterialEditText) subView).setText("₹"+ planAmount);
    }
  }

  /**
   * Applies to fields whose hint is "phone" or whose pattern is "msisdn". Phone fields get "+91"
   * put in front to fit their locked prefix and 13-character limit. For example, ten digits become
   * "+91" plus those ten digits, while msisdn fields keep the bare number.
   */
  private void prefillPhone(UtilityField field, EditText editText) {
    if(this.msisdn == null){
      return;
    }
    boolean shouldPrefill = false;
    if("phone".equals(field.getHint())){
      shouldPrefill = true;
    }else if("msisdn".equals(field.getPattern())){
      shouldPrefill = true;
    }
    if(shouldPrefill){
      String prefillNumber = this.msisdn;
      if("phone".equals(field.getHint())){
        if(!prefillNumber.startsWith("+91")){
          prefillNumber = "+91" + prefillNumber;
        }
      }
      editText.setText(prefillNumber);
      // Consuming the number here stops a second matching field from receiving the same prefill.
      this.msisdn = null;
    }
  }

  /**
   * Rows are created up front but attached only after the loop. Fields added straight to
   * regularFieldset therefore appear above them, and the rows follow in the order landline,
   * operator/location, radio, amount.
   */
  private void buildFormRows() {

    final TableRow locationRow = new TableRow(getActivity());
    final TableRow amountRow = new TableRow(getActivity());
    final TableRow landlineRow = new TableRow(getActivity());
    final LinearLayout radioButtonRow = new LinearLayout(getActivity());

    // Shared by all three table rows, with gravity set just below. The radio row needs
    // LinearLayout params because it is a LinearLayout.
    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,10.0f);
    LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,10.0f);

    linearLayoutParams.gravity = Gravity.CENTER_VERTICAL;
    params.gravity = Gravity.CENTER_VERTICAL;
    landlineRow.setLayoutParams(params);
    locationRow.setLayoutParams(params);
    amountRow.setLayoutParams(params);
    radioButtonRow.setLayoutParams(linearLayoutParams);

    primaryFields = utilityType.getFields();
    // With no fields, the method leaves the form without rows and leaves fieldFetcher unset.
    if (null == primaryFields || primaryFields.isEmpty()) {
      return;
    }
    fieldFetcher = new UtilityCache(getActivity());

    extraFields = new ArrayList<>();
    for (UtilityField field : primaryFields) {

      // Operator and location both go into locationRow, so they sit side by side. Preselecting
      // from the argument symbol runs the spinner's selection listener, as any user choice would.
      if ("operator".equals(field.getHint())) {
        Spinner spinner = addSpinner(locationRow, field);
        if(!TextUtils.isEmpty(operatorSymbol)){
          selectSpinnerItem(operatorSymbol, spinner, true);
        }

      } else if ("location".equals(field.getHint())) {
        addSpinner(locationRow, field);

      } else if (field.getHint().equals("radio_select")) {
        addRadioGroup(radioButtonRow, field);

      } else if (field.getHint().equals("phone")) {
        EditText editText = addAutoCompleteField(regularFieldset, field);
        prefillPhone(field, editText);

      } else if (field.getHint().equals("amount")) {

        EditText editText = addTextField(amountRow, field);
        if(this.amount > 0){
          editText.setText("₹" + String.valueOf(amount));
          this.amount = 0;
        }
      } else if (!utilityType.getEnabled()) {

        EditText editText = addTextField(regularFieldset, field);
        prefillPhone(field, editText);

      }else if (field.getHint().equals("date")) {

        addTextField(regularFieldset, field);

      } else if (field.getHint().equals("text")) {
        // STD and landline parts go into landlineRow, where addLandlineFields lays them out on one
        // line.
        if (field.getPattern().equals("landline") || field.getPattern().equals("std")) {
          addLandlineFields(landlineRow, field);

        } else {
          EditText editText = addTextField(regularFieldset, field);
          prefillPhone(field, editText);

        }
      } else {
        // Unmatched hints wait for an operator choice. loadDynamicFields then draws them below the
        // fetched fields.
        extraFields.add(field);
      }
    }
    regularFieldset.addView(landlineRow);
    regularFieldset.addView(locationRow);
    regularFieldset.addView(radioButtonRow);
    regularFieldset.addView(amountRow);

  }

  /**
   * Phone input with a locked "+91" prefix and a 13-character limit, which leaves room for exactly
   * ten digits. It is wrapped in a RelativeLayout so the contact icon can overlay its right end.
   */
  private EditText addAutoCompleteField(ViewGroup container, final UtilityField field){
    final MaterialAutoCompleteTextView editText = new MaterialAutoCompleteTextView(getActivity());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.setMargins(0, 10, 0, 0);
    editText.setLayoutParams(params);
    // A real id is required because the contact icon's ALIGN_TOP and ALIGN_BOTTOM rules refer to
    // it.
    editText.setId(UtilityCache.nextRequestId());
    editText.setFloatingLabel(1);
    editText.setFloatingLabelTextColor(getResources().getColor(R.color.colorPrimaryDark));
    editText.setTextColor(getResources().getColor(R.color.black));
    editText.setHintTextColor(getResources().getColor(R.color.light_black));
    editText.setFloatingLabelText(field.getFieldLabel());
    editText.setHint(field.getFieldLabel());
    CoreUtils.lockTextPrefix(editText, "+91");
    editText.setPaddings(20, 0, 10, 0);
    editText.setTag(field);
    fieldViews.add(editText);
    RelativeLayout relativeLayout = new RelativeLayout(getActivity());
    relativeLayout.addView(editText);
    container.addView(relativeLayout);
    editText.setFilters(new InputFilter[]{
        new InputFilter.LengthFilter(13)
    });
    editText.setInputType(InputType.TYPE_CLASS_PHONE);
    // Wallet services, compared case-insensitively, get no automatic operator lookup while typing.
    if (!TextUtils.equals(utilityType.getSubtitle().toLowerCase(), "wallet")) {

      editText.addTextChangedListener(new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
          if ("phone".equals(field.getHint())) {
            // Thirteen characters means "+91" plus ten digits. The last ten characters are sent to
            // the lookup, but only if they are all digits.
            if (editable.length() == 13) {

              final String phone = editable.toString();
              final String phoneNumber = phone.substring(phone.length() - 10);
              if (!suppressPhoneLookup && TextUtils.isDigitsOnly(phoneNumber)) {
                fetchOperatorInfo(phoneNumber, utilityType);
              }
              // Cleared on every full-length change, so a suggestion suppresses exactly one
              // lookup.
              suppressPhoneLookup = false;
            }
          }
        }
      });
    }
    // Picking a saved recharge copies its number, amount, circle and operator into the form.
    editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Set before setText, because setText runs the text watcher at once, and the flag must
        // already be up to block the lookup.
        suppressPhoneLookup = true;
        PaymentDetails details = (PaymentDetails) parent.getItemAtPosition(position);

        editText.setText(details.getAccountNumber());
        // Amount fields are filled in a first pass and spinners in a second. MaterialEditText
        // excludes the autocomplete field itself, as it is a different widget class.
        for (View subView : fieldViews) {
          UtilityField subfield = (UtilityField) subView.getTag();

          if (subView instanceof MaterialEditText) {
            if ("amount".equals(subfield.getHint())) {
              showAmount(null, subView,details.getAmount());
            }
          }
        }

        for (View subView : fieldViews) {
          UtilityField subfield = (UtilityField) subView.getTag();

          if (subView instanceof MaterialSpinner) {
            MaterialSpinner spinner = (MaterialSpinner) subView;
            if ("location".equals(subfield.getHint())) {
              // A circle or operator with a null name or symbol leaves that spinner unchanged.
              if(details.getCircle().getName()!= null)
                selectSpinnerItem(details.getCircle().getName(), spinner, false);
            } else if ("operator".equals(subfield.getHint())) {
              if(details.getOperator().getSymbol()!= null)
                selectSpinnerItem(details.getOperator().getSymbol(), spinner, true);
            }
          }
        }
      }
    });
    addContactPickerIcon(editText, relativeLayout);
    return editText;
  }
  /**
   * Amount fields go into a table row with a "₹" prefix and an optional browse-plans button. All
   * other hints get a full-width field whose input type comes from the hint.
   */
  private EditText addTextField(ViewGroup container, UtilityField field) {
    MaterialEditText editText = new MaterialEditText(getActivity());
    editText.setId(UtilityCache.nextRequestId());
    editText.setFloatingLabel(1);
    editText.setFloatingLabelTextColor(getResources().getColor(R.color.colorPrimaryDark));
    editText.setTextColor(getResources().getColor(R.color.black));
    editText.setHintTextColor(getResources().getColor(R.color.light_black));
    editText.setFloatingLabelText(field.getFieldLabel());
    editText.setHint(field.getFieldLabel());
    editText.setPaddings(20, 0, 10, 0);
    editText.setTag(field);
    fieldViews.add(editText);
    if (field.getHint().equals("amount")) {
      // A 16dp gap. For example, a density of 3.0 gives (int)(48.5) = 48 px.
      int offset = (int) (16f * density + 0.5f);
      // Zero width with weight 5, so when browse plans is present, the amount field and the button
      // each take half of the row.
      TableRow.LayoutParams params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,5f);
      params.gravity = Gravity.CENTER_VERTICAL;

      if (utilityType.required) {
        params.setMargins(0, 0, offset, 0);
      }
      editText.setLayoutParams(params);
      // The locked "₹" counts toward the 6-character limit, so at most five digits fit. That
      // allows amounts up to 99999.
      editText.setFilters(new InputFilter[] {
          new InputFilter.LengthFilter(6)
      });
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      CoreUtils.lockTextPrefix(editText, "₹");
      container.addView(editText);

      if (utilityType.required) {
        TextView browsePlans = new TextView(getActivity());
        params = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,5f);
        params.gravity = Gravity.CENTER_VERTICAL;

        params.setMargins(offset, 0, 0, 0);
        browsePlans.setPadding(offset, offset, offset, offset);
        browsePlans.setLayoutParams(params);
        browsePlans.setText(R.string.browse_plans);
        browsePlans.setGravity(Gravity.CENTER);
        browsePlans.setBackgroundResource(R.drawable.ic_grey_unfilled);
        browsePlans.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        browsePlans.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The browse validator skips the amount pattern, because a chosen plan will fill the
            // amount.
            final boolean isValid = validateBrowseForm();
            if (isValid) {
              // The event is only logged after the browse validation has passed.
              EventLogger.getInstance(getActivity()).logEventWithValue("click_browse_plans", "utility");

              CoreUtils.hideKeyboard(getActivity(), collectEditTexts());

              final PlanSelection selection = new PlanSelection();
              selection.setDeviceType(utilityType.getSubtitle());
              selection.setCircle(selectedCircle);
              selection.setOperator(selectedOperator);
              selection.setExtras(utilityType.getExtras());
              // Starts as "R". applyPlanToFields later maps the returned plan's mode onto the
              // recharge-type radio.
              selection.setRechargeMode("R");
              // Reset before showing plans, so leaving without a choice submits "0" and "topup".
              planSelectedFlag = "0";
              transactionType = "topup";
              ((UtilityActivity) getActivity()).showPlansAndOffers(selection, new PlanListFragment.PlanCallback() {
                @Override
                public void onPlanSelected(PlanSelection plan) {
                  // Fills the amount and radio before the flags record that a plan was chosen.
                  applyPlanToFields(plan);
                  planSelectedFlag= "1";
                  transactionType = plan.getName();
                }

                @Override
                public void onNoPlans() {
                  new AlertDialog.Builder(getActivity())
                      .setTitle(R.string.oops_)
                      .setMessage(R.string.we_couldnt_find_any_plans)
                      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          dialog.dismiss();
                        }
                      })
                      .show();

                }
              });

            }
          }
        });
        container.addView(browsePlans);
      }

    } else {
      // Each non-amount field sits alone in a RelativeLayout. clearExtendedFields relies on this
      // wrapping when it removes the input at child 0.
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, 10, 0, 0);
      editText.setLayoutParams(params);
      RelativeLayout relativeLayout = new RelativeLayout(getActivity());
      relativeLayout.addView(editText);
      container.addView(relativeLayout);

     // A "password" hint uses the numeric keypad, with its text masked.
     if (field.getHint().toString().equals("text")) {
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
      } else if (field.getHint().toString().equals("number")) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else if (field.getHint().toString().equals("password")) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
      } else if (field.getHint().toString().equals("date")) {
        // Date fields raise no keyboard and take no focus. Tapping one opens the picker, and the
        // dob argument prefills it.
        editText.setInputType(InputType.TYPE_NULL);
        editText.setTextIsSelectable(true);
        editText.setFocusable(false);
        editText.setClickable(true);
       
        if (!TextUtils.isEmpty(dob)) {
          editText.setText(dob);
        }
        editText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showDatePicker();
          }
        });
      }
    }
    return editText;
  }

  /**
   * Opens a picker whose selectable range ends ten years before now. The listener checks the limit
   * again and writes the result into every date field.
   */
  @TargetApi(11)
  public void showDatePicker() {

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
        // A date later than ten years before now gets a toast and no change. An accepted date is
        // formatted dd-MM-yyyy and written into every field with the "date" hint.
        if(isDateValid(calendar.getTime())){

          for (View subView : fieldViews) {
            UtilityField subfield = (UtilityField) subView.getTag();

            if (subView instanceof EditText) {
              if ("date".equals(subfield.getHint())) {
                ((EditText) subView).setText(simpleDateFormat.format(calendar.getTime()));
              }
            }
          }
        }
        else{
          Toast.makeText(getActivity(), R.string.please_enter_valid_date, Toast.LENGTH_SHORT).show();
        }
      }
    };
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
    Calendar calendar = Calendar.getInstance();

    DatePickerDialog datePickerDialog;

      // The year, month and day are read from today's calendar before tenYearsBefore moves that
      // same calendar back. The picker therefore opens on today's date, and the maximum date is
      // set just after.
      datePickerDialog = new DatePickerDialog(getActivity(), listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
      datePickerDialog.getDatePicker().setMaxDate(tenYearsBefore(calendar).getTime());

    datePickerDialog.show();

  }

  /**
   * Resets the given calendar to now, subtracts ten years, and returns that moment. It changes the
   * caller's calendar as a side effect.
   */
  private Date tenYearsBefore(Calendar calendar){
    calendar.setTime(new Date());
    calendar.add(Calendar.YEAR, -10);
    return calendar.getTime();
  }
  /**
   * A date on the limit day passes: the picked calendar took its time of day at an earlier moment
   * than the limit computed here, so it is not after the limit.
   */
  private boolean isDateValid(Date dateEntered) {
    Calendar calendar = Calendar.getInstance();
    Date tenYearsBefore = tenYearsBefore(calendar);
    return !dateEntered.after(tenYearsBefore);
  }


  /**
   * The amount always comes from the plan. The recharge-type radio becomes "Regular Recharge" for
   * mode "R" or an empty mode, and "Special Recharge" for any other mode. Connection-type groups
   * are left as they are.
   */
  private void applyPlanToFields(PlanSelection plan) {
    for (View subView : fieldViews) {
      UtilityField subfield = (UtilityField) subView.getTag();
      if (subView instanceof MaterialEditText) {
        if ("amount".equals(subfield.getHint())) {
          showAmount(plan, subView, "");
        }
      }else if (subView instanceof RadioGroup && !subfield.getPattern().equals("connection_type")) {
        if(plan.getRechargeMode().equals("R")  || plan.getRechargeMode().equals("") ) {
          checkRadioOption((RadioGroup) subView, subfield, "Regular Recharge");
        }
        else
        {
          checkRadioOption((RadioGroup) subView, subfield, "Special Recharge");
        }
      }
    }
  }

  /**
   * Matches buttons by their visible text. Checking one button in a RadioGroup unchecks the
   * others, and nothing happens when no button matches.
   */
  private void checkRadioOption(RadioGroup radioGroup,UtilityField subfield, String option){
    if ("radio_select".equals(subfield.getHint())) {
      final int count = radioGroup.getChildCount();
      for (int counter = 0; counter < count; counter++) {
        RadioButton radioButton = (RadioButton) radioGroup.getChildAt(counter);
        if (TextUtils.equals(option, radioButton.getText())) {
          radioButton.setChecked(true);
        }
      }
    }
  }

  /**
   * The icon lines up with the edit text's top and bottom through the text's id, and with the
   * parent's right edge, so it sits inside the field's right end.
   */
  private void addContactPickerIcon(final EditText editText, ViewGroup container) {
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.addRule(RelativeLayout.ALIGN_TOP, editText.getId());
    layoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, editText.getId());
    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    ImageView contactIcon = new ImageView(getActivity());
    contactIcon.setClickable(true);
    contactIcon.setLayoutParams(layoutParams);
    contactIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    contactIcon.setImageResource(R.drawable.ic_phonebook_grey);
    contactIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        pickContact(editText);
      }
    });
    container.addView(contactIcon);
  }

  /**
   * Reads the NUMBER column of the first row for the picked contact, converts it with
   * toE164Number, and puts it in the field. Any exception, including one from a null cursor, is
   * logged, and the cursor is closed in all cases.
   */
  private void pickContact(final EditText editText) {

    ((UtilityActivity) getActivity()).pickContact(new UtilityActivity.ContactPickCallback() {
      @Override
      public void onContactPicked(Uri contactUri) {
        Cursor cursor = null;
        try {
          cursor = getActivity().getContentResolver().query(contactUri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
          String phone = "";

          if (cursor.moveToFirst()) {
            phone = cursor.getString(0);
          }
          editText.setText(GeneralUtils.toE164Number(phone));
          // Here the converted number is passed to the lookup as it is, while the text watcher
          // passes only the last ten digits. This call is also not skipped for wallet services.
          if(utilityType.required) {
            fetchOperatorInfo(GeneralUtils.toE164Number(phone), utilityType);
          }
        } catch (Exception e) {
          Log.e("WELTELIO", "Exception while using contact picker", e);
        } finally {
          if (cursor != null && !cursor.isClosed()) {
            cursor.close();
          }
        }
      }
    });
  }

  /**
   * Builds a two-button horizontal group whose first button is checked. Recharge-type groups start
   * hidden until updateRadioVisibility shows them. Connection-type groups stay visible.
   */
  private void addRadioGroup(ViewGroup container, UtilityField field) {

    RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT,10.0f);
    params.setMargins(0, 8, 0, 8);
    params.gravity = Gravity.CENTER;

    RadioGroup radioGroup = new RadioGroup(getActivity());
    radioGroup.setOrientation(LinearLayout.HORIZONTAL);
    radioGroup.setLayoutParams(params);
    radioGroup.setTag(field);

    int size = 2;
    for (int i = 0; i < size; i++) {
      if(!field.getPattern().equals("connection_type")){
        if(i==0)
        {
          addRadioButton(radioGroup, "Regular Recharge", i + 1, true);
        }
        else
        {
          addRadioButton(radioGroup, "Special Recharge", i + 1, false);
        }
        // Runs once per button; the group stays hidden either way.
        radioGroup.setVisibility(View.GONE);
      } else {
        if(i==0)
        {
          addRadioButton(radioGroup, "Prepaid", i + 1, true);
        }
        else
        {
          addRadioButton(radioGroup, "Postpaid", i + 1, false);
        }
      }
    }
    fieldViews.add(radioGroup);
    container.addView(radioGroup);
  }

  /**
   * The button id is its 1-based position, so the ids repeat across groups but are unique within
   * one group.
   */
  private void addRadioButton(ViewGroup container, String title, int position, boolean checked) {
    RadioButton customiseProductRadio = new RadioButton(getActivity());
    customiseProductRadio.setText(title);
    customiseProductRadio.setId(position);
    customiseProductRadio.setPadding(0,0,40,10);
    if (checked) {
      customiseProductRadio.setChecked(true);
    }
    container.addView(customiseProductRadio);
  }

  /**
   * An STD field gets weight 5, a single line, at most five characters, and a dash label, and is
   * prefilled from landlineStd. A landline field gets a left margin and is prefilled from msisdn.
   * Other patterns build a field but never attach it.
   */
  private void addLandlineFields(ViewGroup container, UtilityField field) {
    MaterialEditText editText = new MaterialEditText(getActivity());
    editText.setId(UtilityCache.nextRequestId());
    editText.setFloatingLabel(1);
    editText.setFloatingLabelTextColor(getResources().getColor(R.color.colorPrimaryDark));
    editText.setTextColor(getResources().getColor(R.color.black));
    editText.setHintTextColor(getResources().getColor(R.color.light_black));
    editText.setFloatingLabelText(field.getFieldLabel());
    editText.setHint(field.getFieldLabel());
    editText.setPaddings(20, 0, 10, 0);

    int offset = (int) (16f * density + 0.5f);
    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
    if (field.getPattern().equals("std")) {
      final TableRow.LayoutParams editTextLayoutParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT,5.0f);
      editText.setMaxLines(1);
      editText.setSingleLine();
      editText.setLayoutParams(editTextLayoutParams);
      // The margins are changed on the params object already attached to the view, so they still
      // apply at layout time.
      editTextLayoutParams.setMargins(0,0,0,0);

      editText.setTag(field);
      editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});
      fieldViews.add(editText);
      container.addView(editText);

      TextView dash = new TextView(getActivity());
      dash.setText("-");
      dash.setPadding(20,0,0,0);
      dash.setTextColor(getResources().getColor(R.color.black));
      // The dash reuses the STD field's params object, so both views take weight 5.
      dash.setLayoutParams(editTextLayoutParams);
      if (!TextUtils.isEmpty(landlineStd)) {
        editText.setText(landlineStd);
      }

      // The dash enters fieldViews with no tag. Each loop over fieldViews checks the view type
      // first, so no loop reads this missing field.
      fieldViews.add(dash);
      container.addView(dash);
    } else if (field.getPattern().equals("landline")) {

      TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT,5.0f);
      editText.setLayoutParams(layoutParams);

      // Changing the attached params object after setLayoutParams still takes effect at the next
      // layout.
      layoutParams.setMargins(offset, 0, 0, 0);
      editText.setTag(field);
      if (!TextUtils.isEmpty(msisdn)) {
        editText.setText(msisdn);
      }
      fieldViews.add(editText);
      container.addView(editText);

    }
  }

  /**
   * The adapter depends on the pattern: circles for location, operators for operator, and the
   * field's own options for account. Other patterns get no adapter. The listener reads the field
   * from the spinner's tag rather than from the captured parameter.
   */
  private Spinner addSpinner(ViewGroup container, final UtilityField field) {
    MaterialSpinner spinner = new MaterialSpinner(getActivity());
    spinner.setBaseColor(getResources().getColor(R.color.colorLightGray));
    spinner.setHighlightColor(getResources().getColor(R.color.colorPrimaryDark));
    spinner.setHintColor(getResources().getColor(R.color.light_black));
    int offset = (int) (16f * density + 0.5f);
    TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,TableRow.LayoutParams.WRAP_CONTENT,5.0f);
    spinner.setLayoutParams(params);
    if (field.getPattern().equals("location")) {
      // The location spinner gets a left margin and the operator spinner a right margin, leaving a
      // 16dp gap between them in the shared row.
      params.setMargins(offset, 0, 0, 0);
      ArrayList<OperatorCircle> optionsList = utilityType.getCircles();
      spinner.setAdapter(new CircleAdapter(optionsList, inflater, getActivity()));
    } else if (field.getPattern().equals("operator")) {
      params.setMargins(0, 0, offset, 0);
      ArrayList<Operator> optionsList = utilityType.getOperators();
      spinner.setAdapter(new OperatorAdapter(optionsList, inflater, getActivity()));
    } else if (field.getPattern().equals("account")) {
      params.setMargins(0, 0, offset, 0);
      ArrayList<String> optionsList = field.getOptions();
      spinner.setAdapter(new UtilityItemAdapter(optionsList, inflater, getActivity()));
    }
    spinner.setFloatingLabelText(field.getFieldLabel());
    spinner.setHint(field.getFieldLabel());
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The tag is set further down, before the spinner is attached, so it is in place before
        // any selection event arrives.
        final UtilityField field = (UtilityField) parent.getTag();
        final Object item = parent.getSelectedItem();
        // Choosing an Operator stores it and drops the old extended fields. For enabled services
        // it also shows progress and fetches that operator's fields. Any other item, such as a
        // placeholder, clears the operator.
        if (field.getPattern().equals("operator")) {
          if (item instanceof Operator) {
            selectedOperator = (Operator) item;
            clearExtendedFields();
            if (utilityType.getEnabled()) {
              ((UtilityActivity) getActivity()).showProgress(getString(R.string.loading));
              loadDynamicFields();
              CoreUtils.hideKeyboard(getActivity(), collectEditTexts());
            }
            updateRadioVisibility();
          } else {
            selectedOperator = null;
            clearExtendedFields();
            updateRadioVisibility();
          }
        } else if (field.getPattern().equals("location")) {
          if (item instanceof OperatorCircle) {
            selectedCircle = (OperatorCircle) item;
          } else {
            selectedCircle = null;
          }
        }
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        final UtilityField field = (UtilityField) parent.getTag();
        if (field.getPattern().equals("operator")) {
          selectedOperator = null;
        } else if (field.getPattern().equals("location")) {
          selectedCircle = null;
        }
        // Drops the extended fields whichever spinner lost its selection.
        clearExtendedFields();
      }
    });
    spinner.setTag(field);
    fieldViews.add(spinner);
    container.addView(spinner);

    return spinner;
  }

  /**
   * Acts only for the "prepaid" subtitle, compared case-insensitively. Listed operator names show
   * every RadioGroup in the form, and other names or no operator hide them all. Hidden groups are
   * skipped by validateForm.
   */
  private void updateRadioVisibility(){
    if(utilityType.getSubtitle().toLowerCase().equals("prepaid"))
    {
      if(selectedOperator!= null){
        switch (selectedOperator.getName().toLowerCase())
        {

          case "bsnl":
          case"mtnl mumbai":
          case "mtnl delhi":
          case "t24":
          case "tata docomo":
          case "indicom":
          case "telenor":
          case "videocon":
            for (View subView : fieldViews){
              if(subView instanceof RadioGroup){
                subView.setVisibility(View.VISIBLE);

              }
            }
            break;
          default:
            for (View subView : fieldViews){
              if(subView instanceof RadioGroup){
                subView.setVisibility(View.GONE);

              }
            }
            break;
        }
      }
      else{
        for (View subView : fieldViews){
          if(subView instanceof RadioGroup){
            subView.setVisibility(View.GONE);

          }
        }
      }
    }
  }

  /**
   * Does nothing without an operator or a subtitle. On success the fetched fields and then
   * extraFields fill the extended fieldset: a "dropdown" hint becomes a spinner and any other hint
   * a text field.
   */
  private void loadDynamicFields() {
    if (selectedOperator == null || utilityType.getSubtitle()== null) {
      return;
    }

    fieldFetcher.loadMandatoryFields(selectedOperator, utilityType.getSubtitle(), new UtilityCache.Callback<ArrayList<UtilityField>>() {
      @Override
      public void onResult(ArrayList<UtilityField> result) {

        ArrayList<UtilityField> allFields = new ArrayList<>();
        allFields.addAll(result);
        allFields.addAll(extraFields);

        // Cleared again just before the new fields are added, so the fieldset ends up holding only
        // this result's fields.
        clearExtendedFields();
        for (UtilityField field : allFields) {
          if (field.getHint().equals("dropdown")) {
            addSpinner(extendedFieldset, field);
          } else {
            addTextField(extendedFieldset, field);
          }
        }

        ((UtilityActivity) getActivity()).hideProgress();
      }

      @Override
      public void onFailure() {
        // A detached fragment has a null activity, which fails the instanceof test. The failure is
        // then ignored.
        if (getActivity() instanceof UtilityActivity) {
          ((UtilityActivity) getActivity()).hideProgress();
          if (utilityType.getEnabled()) {
            // For enabled services, the failed operator is dropped, so the submit step sends no
            // operator until a new choice is made.
            selectedOperator = null;
          }
        }
      }
    });
  }

  /**
   * Opens the recharge store, counts its rows, and loads the saved recharges for this service type
   * only when the count is positive. The store is closed before the list is used.
   */
  private void setupPhoneAutoComplete() {
    RechargeDataDb db = new RechargeDataDb(getActivity());
    db.open();
    long rechargeCount = db.countRechargeData();
    List<PaymentDetails> rechargeDataList = null;

    if (rechargeCount > 0) {
      rechargeDataList = db.loadRecharges(3,utilityType.getType().toLowerCase());
    }
    db.close();
    // The suggestions go to phone autocomplete fields, and the list drops down once three
    // characters are typed.
    if (rechargeCount> 0) {

      for (View subView : fieldViews) {
        UtilityField subfield = (UtilityField) subView.getTag();
        if (subView instanceof MaterialAutoCompleteTextView) {
          if ("phone".equals(subfield.getHint())) {
            ContactSuggestionAdapter paymentDetailsAdapter = new ContactSuggestionAdapter(getActivity(),rechargeDataList);
            ((MaterialAutoCompleteTextView) subView).setThreshold(3);
            ((MaterialAutoCompleteTextView) subView).setAdapter(paymentDetailsAdapter);
          }
        }
      }
    }
  }

  private void clearExtendedFields() {
    // The removed fields leave fieldViews too, or the form would keep validating them.
    for (int i = 0; i < extendedFieldset.getChildCount(); i++) {
      View child = extendedFieldset.getChildAt(i);
      fieldViews.remove(child instanceof RelativeLayout ? ((RelativeLayout) child).getChildAt(0) : child);
    }
    extendedFieldset.removeAllViews();
  }

  /**
   * Walks fieldViews in insertion order and sets each field's error. Every answer is stored in
   * formValues under the field's pattern, even an answer that fails. It returns false if any field
   * failed.
   */
  private boolean validateForm() {
    boolean success = true;
    for (View subView : fieldViews) {

      UtilityField subfield = (UtilityField) subView.getTag();

      if (subView instanceof EditText) {
        EditText editText = (EditText) subView;
        String answer = editText.getText().toString();
        if ("phone".equals(subfield.getHint())) {
          // Keeps the last ten characters. For example, "+91" plus ten digits is checked as the
          // ten digits.
          if (answer.length() > 10) {
            answer = answer.substring(answer.length() - 10);
          }
        }
        if ("amount".equals(subfield.getHint())) {
          // Drops the leading "₹", so "₹199" is checked as "199". A field holding only "₹" is
          // checked as "₹" itself.
          if (answer.length() > 1) {
            answer = answer.substring(1, answer.length());             //remove the rupee sign before validating the value
          }
        }

        // The field's default value serves as the regex. An empty default accepts any answer.
        if (!matchesPattern(subfield.getDefaultValue(), answer)) {
          editText.setError(subfield.getErrorMessage());
          success = false;
        }

        formValues.put(subfield.getPattern(), answer);
      }

      if (subView instanceof Spinner) {
        MaterialSpinner spinner = (MaterialSpinner) subView;

        // The else near the end of this block pairs with this null check, so a spinner with
        // nothing selected is an error.
        if (spinner.getSelectedItem() != null)

          if (spinner.getSelectedItem().equals("Operator")) {
            ((MaterialSpinner) subView).setError(getString(R.string.please_enter_valid_operator));
            success = false;
          } else if (spinner.getSelectedItem().equals("Location")) {
            ((MaterialSpinner) subView).setError(getString(R.string.please_enter_valid_location));
            success = false;
          } else {

            if (spinner.getSelectedItem() instanceof Operator) {
              if (TextUtils.equals("Operator", ((Operator) spinner.getSelectedItem()).getName())) {
                ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
                success = false;
              } else {
                formValues.put(subfield.getPattern(), spinner.getSelectedItem());
              }
            }
            if (spinner.getSelectedItem() instanceof OperatorCircle) {
              if (TextUtils.equals("Location", ((OperatorCircle) spinner.getSelectedItem()).getName())) {
                ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
                success = false;
              } else {
                formValues.put(subfield.getPattern(), spinner.getSelectedItem());
              }
            }
            // A String option equal to the spinner's hint counts as the placeholder and fails
            // validation.
            if (spinner.getSelectedItem() instanceof String) {
              String option = (String) spinner.getSelectedItem();
              if (TextUtils.equals(spinner.getHint(), option)) {
                ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
                success = false;
              } else {
                formValues.put(subfield.getPattern(), spinner.getSelectedItem());
              }
            }
          }else {
          ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
          success = false;
        }
      }


      // Only visible groups count. For a recharge group, each button overwrites the value in turn,
      // so the last button, "Special Recharge", decides: true if it is checked, false if "Regular
      // Recharge" is.
      if (subView instanceof RadioGroup && subView.getVisibility() == View.VISIBLE) {
        RadioGroup radioGroup = (RadioGroup) subView;

        if ("radio_select".equals(subfield.getHint())) {
          final int count = radioGroup.getChildCount();
          for (int counter = 0; counter < count; counter++) {
            RadioButton radioButton = (RadioButton) radioGroup.getChildAt(counter);
            if(!subfield.getPattern().equals("connection_type")) {
              if (radioButton.isChecked() && TextUtils.equals("Special Recharge", radioButton.getText())) {
                formValues.put(subfield.getPattern(), new Boolean(true));
              } else {
                formValues.put(subfield.getPattern(), new Boolean(false));
              }
            }
            else
            {
              // A connection-type group stores "prepaid" or "postpaid" for whichever button is
              // checked.
              if (radioButton.isChecked() && TextUtils.equals("Prepaid", radioButton.getText())) {
                formValues.put(subfield.getPattern(), "prepaid");
              }
              if (radioButton.isChecked() && TextUtils.equals("Postpaid", radioButton.getText())) {
                formValues.put(subfield.getPattern(), "postpaid");
              }
            }
          }
        }
      }
    }
    return success;
  }
  /**
   * Mirrors validateForm with some differences. The amount pattern is not checked and the amount
   * is stored with its "₹" prefix. Radio groups are skipped. A String spinner selection is neither
   * checked nor stored.
   */
  private boolean validateBrowseForm() {
    boolean success = true;
    for (View subView : fieldViews) {

      UtilityField subfield = (UtilityField) subView.getTag();

      if (subView instanceof EditText) {
        EditText editText = (EditText) subView;
        String answer = editText.getText().toString();
        if ("phone".equals(subfield.getHint())) {
          if (answer.length() > 10) {
            answer = answer.substring(answer.length() - 10);
          }
        }

        if (!"amount".equals(subfield.getHint())) {
          if (!matchesPattern(subfield.getDefaultValue(), answer)) {
            editText.setError(subfield.getErrorMessage());
            success = false;
          }
        }
        formValues.put(subfield.getPattern(), answer);
      }

      if (subView instanceof Spinner) {
        Spinner spinner = (MaterialSpinner) subView;

        // A null selection falls through to the null check further down.
        if ("Operator".equals(spinner.getSelectedItem())) {
          ((MaterialSpinner) subView).setError(getString(R.string.please_enter_valid_operator));
          success = false;
        } else if ("Location".equals(spinner.getSelectedItem())) {
          ((MaterialSpinner) subView).setError(getString(R.string.please_enter_valid_location));
          success = false;
        } else {
          // A null selection is reported with the field's own error message.
          if(spinner.getSelectedItem() != null)
            {
              if (spinner.getSelectedItem() instanceof Operator) {
                if (TextUtils.equals("Operator", ((Operator) spinner.getSelectedItem()).getName())) {
                  ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
                  success = false;
                } else {
                  formValues.put(subfield.getPattern(), spinner.getSelectedItem());
                }
              }
              if (spinner.getSelectedItem() instanceof OperatorCircle) {
                if (TextUtils.equals("Location", ((OperatorCircle) spinner.getSelectedItem()).getName())) {
                  ((MaterialSpinner) subView).setError(subfield.getErrorMessage());
                  success = false;
                } else {
                  formValues.put(subfield.getPattern(), spinner.getSelectedItem());
                }
              }
            }
          else{
              ((MaterialSpinner)subView).setError(subfield.getErrorMessage());
              success = false;
            }
        }
      }
    }
    return success;
  }

  /**
   * Empty or null patterns accept anything. matches() requires the whole text to fit the pattern:
   * "[0-9]{10}" accepts ten digits but not "+91" followed by ten digits.
   */
  private boolean matchesPattern(String pattern, String text) {
    boolean success = true;
    if (!TextUtils.isEmpty(pattern)) {
      try {
        success = Pattern.compile(pattern).matcher(text).matches();
      } catch (PatternSyntaxException exception) {
        // an invalid pattern is treated as a match
      }
    }
    return success;
  }


  /**
   * Gathers the text inputs so the keyboard can be hidden from whichever one holds focus.
   */
  private ArrayList<EditText> collectEditTexts() {
    ArrayList<EditText> inputViews = new ArrayList<>();
    for (View subView : fieldViews) {
      if (subView instanceof EditText) {
        inputViews.add((EditText) subView);
      }
    }
    return inputViews;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides the keyboard whenever the fragment leaves the foreground.
    CoreUtils.hideKeyboard(getActivity(), collectEditTexts());
  }
  /**
   * Shows progress, then asks the API for the number's operator using the session token and the
   * service subtitle. On an ApiException, the result is the initial empty string. Progress is
   * hidden afterwards, and the response is parsed only if the fragment is still attached.
   */
  public void fetchOperatorInfo(final String phoneNumber, final UtilityService utilityType) {
    // Captured before the task starts, so that onPostExecute can hide progress even after the
    // fragment detaches.
    final UtilityActivity activity = (UtilityActivity) getActivity();

    new AsyncTask<Void, Void, String>() {

      String operatorResponse = "";
      @Override
      protected void onPreExecute() {
        ((UtilityActivity) getActivity()).showProgress(getString(R.string.fetching_operators));
      }

      @Override
      protected String doInBackground(Void... params) {
        try {
          operatorResponse = UserApi.fetchOperator(activity, SessionManager.getInstance(activity).getSessionToken(),phoneNumber,utilityType.getSubtitle());

        } catch (ApiException e) {
          Log.e("1", "1", e);
        }
        return operatorResponse;
      }

      @Override
      protected void onPostExecute(String result) {
        activity.hideProgress();
        if (getActivity() == null) {
          return;
        }
        // An empty result makes the JSONObject constructor throw, and parseOperatorResponse
        // catches that exception.
        parseOperatorResponse(result);
      }
    }.execute();
  }

  /**
   * Acts only when status is "success". A missing "data" object throws a JSONException, which is
   * printed, and nothing is selected.
   */
  private void parseOperatorResponse(String result) {
    try {
      JSONObject operatorResponse = new JSONObject(result);
      String statusString = operatorResponse.optString("status", "error");

      if (TextUtils.equals("success", statusString)) {
        JSONObject responseData = operatorResponse.getJSONObject("data");

        // The weltelio_* keys are preferred, with "Operator" and "Telecom circle" as fallbacks.
        // Nothing is selected unless both the operator and the circle are found.
        String weltelioOperator = responseData.optString("weltelio_operator", "");
        if(TextUtils.isEmpty(weltelioOperator)){
          weltelioOperator = responseData.optString("Operator", "");
        }
        String weltelioCircle = responseData.optString("weltelio_circle", "");
        if(TextUtils.isEmpty(weltelioCircle)){
          weltelioCircle = responseData.optString("Telecom circle", "");
        }
        if (!TextUtils.isEmpty(weltelioOperator) && !TextUtils.isEmpty(weltelioCircle)) {
          for (View subView : fieldViews) {
            UtilityField subfield = (UtilityField) subView.getTag();

            if (subView instanceof Spinner) {
              Spinner spinner = (MaterialSpinner) subView;
              if ("operator".equals(subfield.getHint())) {
                // An operator that came in through the arguments is kept, and only the circle
                // follows the lookup.
                if(TextUtils.isEmpty(operatorSymbol)) {
                  selectSpinnerItem(weltelioOperator, spinner, true);

                }
              } else if ("location".equals(subfield.getHint())) {
                selectSpinnerItem(weltelioCircle, spinner, false);

              }
            }
          }
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Scans from position 1, so position 0 is never selected. Operators match their symbol exactly,
   * after "VODAFONPRE" is rewritten to "VODAFONEPRE". Circles match their name ignoring case. The
   * loop does not break, so the last match wins, and each setSelection goes through the spinner's
   * selection listener.
   */
  private void selectSpinnerItem(String matchCriteria, Spinner spinner, boolean isOperator) {

    for (int counter = 1; counter < spinner.getAdapter().getCount(); counter++) {
      if (isOperator) {
          if (((Operator) spinner.getAdapter().getItem(counter)).getSymbol() != null) {
            if (matchCriteria.equals("VODAFONPRE")) {
              matchCriteria = "VODAFONEPRE";
            }
            if (((Operator)spinner.getAdapter().getItem(counter)).getSymbol().equals(matchCriteria)) {
              spinner.setSelection(counter);
            }
          }
        } else {
          if (((OperatorCircle) spinner.getAdapter().getItem(counter)).getName() != null) {
            if(((OperatorCircle) spinner.getAdapter().getItem(counter)).getName().toLowerCase().equals(matchCriteria.toLowerCase())) {
              spinner.setSelection(counter);
            }
          }
        }
    }

  }

}
