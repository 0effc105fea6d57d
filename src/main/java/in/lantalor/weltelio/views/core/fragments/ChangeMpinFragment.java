/*
 * Takes the user through changing their MPIN on three pages of one pager: the current PIN, the new
 * PIN, and the new PIN again. A shared keypad listener appends key labels to pins[currentPage] and
 * redraws that page's dots. The done button checks the length, then either advances the page or,
 * on the last page, calls changeMpin. changeMpin checks that the second and third entries match,
 * then encrypts the old and new PINs for the bank of the given account, or of the session's stored
 * account when there is none. It sends them to UserApi.changePin in an AsyncTask. The result shows
 * a success or error dialog, both of which finish the activity, or opens MpinMigrationFragment
 * when the server asks for a migration.
 */
package in.lantalor.weltelio.views.core.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.core.security.EncryptionRouter;
import in.lantalor.weltelio.b.AnalyticsTracker;
import in.lantalor.weltelio.utils.GeneralUtils;
import in.lantalor.weltelio.views.flashcard.FlashCardManager;
import in.lantalor.weltelio.views.accounts.BankAccount;
import in.lantalor.weltelio.views.accounts.BankUtils;
import in.lantalor.weltelio.views.accounts.MultipleAccountActivity;
import in.lantalor.weltelio.views.core.BaseActivity;
import in.lantalor.weltelio.views.core.CoreUtils;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.widgets.FloatingActionButton;
import in.lantalor.weltelio.views.widgets.NonSwipeableViewPager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeMpinFragment extends Fragment {

	private BankAccount account;
	/**
	 * One row of dot images per page. Each row is replaced in onCreateView by a six-slot array,
	 * matching the six dot views the adapter looks up for a page.
	 */
	private ImageView[][] pinDots = new ImageView[3][4];
	/**
	 * Number of digits each PIN must have, read from the account's MPIN digit setting; a value of
	 * zero is turned into 4.
	 */
	private int pinLength;
	FloatingActionButton doneButton;
	/**
	 * Index of the page the keypad writes to. The done button and goToPreviousPage keep it in step
	 * with the pager.
	 */
	private int currentPage = 0;
	/**
	 * Text entered per page: index 0 is the current PIN, 1 the new PIN, 2 its repeat.
	 */
	private String pins[] = {"", "", ""};
	private NonSwipeableViewPager pager;

	/**
	 * Set in onAttach and cleared in onDetach; the migration branch uses it to log its event.
	 */
	private Context context;

	public ChangeMpinFragment() {
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ChangeMpinFragment.
	 */
	public static ChangeMpinFragment newInstance(BankAccount account) {
		Bundle args = new Bundle();
		args.putSerializable("account_info", account);
		ChangeMpinFragment fragment = new ChangeMpinFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_change_mpin, container, false);
		if (((AppCompatActivity)getActivity()).getSupportActionBar() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.change_mpin);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setHasOptionsMenu(true);

		JSONObject data = new JSONObject();
		// Without arguments, account stays null and the event is logged with empty data; later
		// steps then fall back to the session's stored account.
		if(getArguments() != null) {
			account = (BankAccount) getArguments().getSerializable("account_info");
			try {
				data.put("bank_name", account.getBankName());
				data.put("total_banks", BankUtils.getActiveCount(getActivity()));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		EventLogger.getInstance(getActivity()).logEventWithJson("change_mpin", data);


		// The digit setting must be a decimal integer, because parseInt throws otherwise. For
		// example, "6" gives six dots per page, and "0" becomes 4 on the next line.
		if (account != null) pinLength = Integer.parseInt(account.getMpinDigits());
		else pinLength = Integer.parseInt(SessionManager.getInstance(getActivity()).loadAccountDetails().getMpinDigits());
		if(pinLength == 0) pinLength = 4;

		pager = view.findViewById(R.id.pager);
		pager.setAdapter(new PinPagerAdapter());

		doneButton = view.findViewById(R.id.button_done);
		pinDots[0] = new ImageView[6];
		pinDots[1] = new ImageView[6];
		pinDots[2] = new ImageView[6];
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the pager's own current item, so the length check applies to the page
				// actually shown. A PIN of the wrong length shows a toast. A full PIN on the third
				// page submits. Otherwise the pager moves forward and currentPage follows it.
				int page = pager.getCurrentItem();
				if (pins[page].length() != pinLength) {
					Toast.makeText(ChangeMpinFragment.this.getActivity(), R.string.please_enter_a_valid_pin, Toast.LENGTH_SHORT).show();
				} else if (page == 2) {
					changeMpin();
				} else {
					pager.setCurrentItem(page + 1);
					currentPage = page + 1;
				}
			}
		});

		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text keys are handled by label. "C" clears the page's PIN; any other label is
				// appended only while the PIN is shorter than pinLength, so extra presses are
				// dropped. Example: with pinLength 4 and "123" entered, pressing 4 gives "1234",
				// and a further 5 is ignored.
				if (v instanceof TextView) {
					final TextView tv = (TextView) v;
					if (tv.getText().equals("C")) {
						pins[currentPage] = "";
					} else if (pins[currentPage].length() < pinLength) {
						pins[currentPage] += tv.getText();
					}
				}
				// Backspace drops the last character and leaves an empty PIN as it is.
				if (v.getId() == R.id.key_bspace) {
					if (pins[currentPage].length() > 0) {
						pins[currentPage] = pins[currentPage].substring(0, pins[currentPage].length() - 1);
					}
				}
				// Redraws the first pinLength dots: active for each entered character, inactive
				// for the rest. Example: two characters with pinLength 4 gives two active dots,
				// then two inactive ones.
				for (int i = 0; i < pinLength; i++) {
					if(i < pins[currentPage].length()) {
						pinDots[currentPage][i].setImageResource(R.drawable.ic_password_active);
					} else {
						pinDots[currentPage][i].setImageResource(R.drawable.ic_password_inactive);
					}
				}
				if(pins[currentPage].length() < pinLength) {
					pinDots[currentPage][pins[currentPage].length()].setImageResource(R.drawable.ic_password_inactive);
				}
			}
		};

		/** add onclicklistener for all the buttons at once **/
		setClickListenerRecursively(view.findViewById(R.id.pin_pad), buttonClickListener);
		return view;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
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

	/**
	 * On a later page, steps the pager back one page and returns false. On the first page, it
	 * returns true without moving. The entered PINs are kept either way.
	 */
	public boolean goToPreviousPage() {
		boolean handled = false;
		if (currentPage == 0) {
			handled = true;
		} else {
			pager.setCurrentItem(--currentPage);
		}
		return handled;
	}

	/**
	 * The old PIN comes from page 0 and the new one from page 1. If page 2 does not match the new
	 * PIN, an error dialog is shown and nothing is sent.
	 */
	private void changeMpin() {
		final String oldMpin = pins[0];
		final String newMpin = pins[1];
		if(!newMpin.equals(pins[2])) {
			CoreUtils.showErrorDialog(getActivity(), getString(R.string.the_entered_new_pins_do_not_match));
			return;
		}

		final String oldMpinEnc, newMpinEnc;
		// Both PINs are encrypted with the bank symbol of the passed account, or with that of the
		// session's stored account when none was passed, before any network work starts.
		if (account != null) {
			oldMpinEnc = EncryptionRouter.getInstance().encryptForBank(oldMpin, account.getBankSymbol());
			newMpinEnc = EncryptionRouter.getInstance().encryptForBank(newMpin, account.getBankSymbol());
		} else {
			String key = SessionManager.getInstance(getActivity()).loadDbAccount().getBankSymbol();
			oldMpinEnc = EncryptionRouter.getInstance().encryptForBank(oldMpin, key);
			newMpinEnc = EncryptionRouter.getInstance().encryptForBank(newMpin, key);
		}

		// params[0] is the encrypted old PIN and params[1] the new one, in the order passed to
		// execute. An ApiException is kept in a field so the result handler, which runs on the UI
		// thread, can report it.
		new AsyncTask<String, Void, String>() {
			private ProgressDialog progressDialog;
			private ApiException apiException;
			@Override
			protected String doInBackground(String... params) {
				String response = null;
				try {
					// Without an account the session's account is changed, as the key above.
					response = UserApi.changePin(getActivity(), SessionManager.getInstance(getActivity()).getSessionToken(), account != null ? account.getBankId() : SessionManager.getInstance(getActivity()).loadAccountDetails().getBankId(), params[0], params[1]);
				} catch (ApiException ex) {
					this.apiException = ex;
				}
				return response;
			}

			@Override
			protected void onPostExecute(String result) {
				handleResult(result);
			}

			@Override
			protected void onPreExecute() {
				// A non-cancelable, indeterminate progress dialog stays up until handleResult
				// dismisses it.
				progressDialog = new ProgressDialog(new ContextThemeWrapper(getActivity(), R.style.popup_theme));
				progressDialog.setTitle(getString(R.string.please_wait));
				progressDialog.setMessage(getString(R.string.changing_mpin, BankUtils.getPinLabel(getActivity())));
				progressDialog.setCancelable(false);
				progressDialog.setIndeterminate(true);
				progressDialog.show();
			}

			// Picks the outcome from the response. Status "success" shows the success dialog, and
			// a missing status counts as failure. A non-empty action_data of type migrate_mpin
			// opens MpinMigrationFragment through whichever of the two activity types hosts this
			// fragment; an action_data of any other type shows nothing. Any other response shows
			// the server message, or a default one. A JSONException is only printed, so no dialog
			// appears.
			private void handleResult(String result) {
				if (progressDialog != null) progressDialog.dismiss();

				if (apiException == null) {
					try {
						JSONObject response = new JSONObject(result);
						String responseStatus = response.optString("status", "failure");
						if ("success".equals(responseStatus)) {
							EventLogger.getInstance(getActivity()).logEvent("mpin_change_success");
							showSuccessDialog(getActivity(), BankUtils.getPinLabel(getActivity()) + " changed successfully", "Change " + BankUtils.getPinLabel(getActivity()));
						} else if (response.has("action_data") && !GeneralUtils.isNullOrEmptyString(response.getString("action_data"))){
							JSONObject actionDetails = (JSONObject) response.get("action_data");

							if("action.page.migrate_mpin".equals(actionDetails.optString("type", ""))) {
								EventLogger.getInstance(context).logEvent("hdfc_setpin_change_pin_migration_started");
								MpinMigrationFragment fragment = MpinMigrationFragment.newInstance(account);
								if(getActivity() instanceof MultipleAccountActivity) {
									((MultipleAccountActivity) getActivity()).showFragment(fragment, true, null);
								} else {
									((BaseActivity) getActivity()).showFragment(fragment, null, true);
								}
							}
						} else {
							showFailure(response.optString("message", "A technical error occurred."));
						}
					} catch (JSONException ex) {
						ex.printStackTrace();
					}

				} else {
					// The exception is sent to AnalyticsTracker and logged before its error
					// message is shown.
					AnalyticsTracker.getInstance(getActivity()).sendException(apiException);
					Log.e("WELTELIO", "Exception at change MPIN API call", apiException);
					showFailure(apiException.getErrorMessage());
				}
			}

			// Logs the failure event, then shows the error dialog.
			private void showFailure(String message) {
				EventLogger.getInstance(getActivity()).logEvent("mpin_change_fail");
				showErrorDialog(getActivity(), message);

			}
		}.execute(oldMpinEnc, newMpinEnc);
	}

	private void showSuccessDialog(Context context, String message, String title) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
		alertDialogBuilder.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.ic_action_action_info_outline)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						getActivity().finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Like the success dialog, the OK button here cancels the dialog and finishes the host
	 * activity, so the flow ends whatever the result.
	 */
	private void showErrorDialog(Context context, String message) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.popup_theme));
		alertDialogBuilder.setTitle(R.string.error)
				.setMessage(message)
				.setIcon(R.drawable.ic_action_alert_warning)
				.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						getActivity().finish();
					}
				});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/** recursively adds onclicklisteners for a view and sub views **/
	private void setClickListenerRecursively(View view, View.OnClickListener clickListener) {
		// Only leaf views receive the listener, so every key inside pin_pad, at any depth, shares
		// the keypad listener; containers get none.
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View innerView = ((ViewGroup) view).getChildAt(i);
				setClickListenerRecursively(innerView, clickListener);
			}
		} else {
			view.setOnClickListener(clickListener);
		}
	}

	/**
	 * Builds each of the three PIN pages once and caches it in views by position, so returning to
	 * a page reuses its view and dot references instead of inflating it again.
	 */
	public class PinPagerAdapter extends PagerAdapter {

		SparseArray<View> views = new SparseArray<>(3);

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final View view;
			// First visit to a position: inflate the page, wire the help link, collect its six dot
			// images and set the texts for that position.
			if (views.get(position) == null) {
				view = LayoutInflater.from(getActivity()).inflate(R.layout.view_pin_entry_stub, null);

				final TextView pinInstructionLabel = view.findViewById(R.id.pin_instruction);
				final TextView infoLabel = view.findViewById(R.id.info_label);
				TextView nomPIN = view.findViewById(R.id.new_mpin);
				pinInstructionLabel.setText(getResources().getString(R.string.mpin_instruction, BankUtils.getPinLabel(getActivity())));
				nomPIN.setText(String.format("%s %s", getString(R.string.i_dont_have_my), BankUtils.getPinLabel(getActivity())));
				nomPIN.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The help link hands this fragment's account to FlashCardManager, shows
						// it, and logs the click.
						FlashCardManager.getInstance((Context) getActivity()).setAccount(account);
						FlashCardManager.getInstance((Context) getActivity()).show(getActivity(), true, false, true);
						EventLogger.getInstance(getActivity()).logEvent("clicked_mpin_help");
					}
				});

				pinDots[position][0] = view.findViewById(R.id.pin_display_1);
				pinDots[position][1] = view.findViewById(R.id.pin_display_2);
				pinDots[position][2] = view.findViewById(R.id.pin_display_3);
				pinDots[position][3] = view.findViewById(R.id.pin_display_4);
				pinDots[position][4] = view.findViewById(R.id.pin_display_5);
				pinDots[position][5] = view.findViewById(R.id.pin_display_6);

				// Dots beyond pinLength are hidden. Example: with pinLength 4, pin_display_1 to 4
				// are visible and 5 and 6 are gone.
				for (int j = 0; j < 6; j++) {
					if (j > pinLength - 1) pinDots[position][j].setVisibility(View.GONE);
					else pinDots[position][j].setVisibility(View.VISIBLE);
				}
				// The help link shows only on the current-PIN page; each of the other two pages
				// gets its own instruction and info text.
				switch (position) {
					case 0: /** Old Pin entry **/
						nomPIN.setVisibility(View.VISIBLE);
						pinInstructionLabel.setText(Html.fromHtml(getString(R.string.enter_your_current) + BankUtils.getPinLabel(getActivity())));
						break;
					case 1: /** New M-pin entry **/
						nomPIN.setVisibility(View.GONE);
						pinInstructionLabel.setText(Html.fromHtml(getString(R.string.enter_new)+BankUtils.getPinLabel(getActivity())+getString(R.string.put)));
						infoLabel.setText(getString(R.string.please_note_that_last_three)+BankUtils.getPinLabel(getActivity())+getString(R.string.cannot_be_used));
						break;
					case 2: /** Repeat New Mpin **/
						nomPIN.setVisibility(View.GONE);
						pinInstructionLabel.setText(Html.fromHtml(getString(R.string.re_enter_new)+BankUtils.getPinLabel(getActivity())+getString(R.string.put_new)));
						infoLabel.setText(BankUtils.getPinLabel(getActivity())+getString(R.string.highly_confidential));
						break;
				}
				container.addView(view);
				views.put(position, view);
			} else {
				// A cached view is added back to the container; destroyItem removed it earlier, so
				// it has no parent here.
				view = views.get(position);
				container.addView(view);
			}

			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Only detaches the view; it stays in views for reuse.
			container.removeView((View) object);
		}
	}

}
