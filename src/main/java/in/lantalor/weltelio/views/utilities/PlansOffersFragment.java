/*
 * Fetches the plans available for an operator and circle and shows them as swipeable tabs, one per
 * plan category. newInstance stores the incoming selection and callback, and onCreateView fills
 * the header and disclaimer, then starts loadPlans. The background request's JSON response is
 * parsed into one PlanSelection per category, each with its topup maps. A non-empty result goes to
 * showPlanTabs, which wires PlansPagerAdapter to the pager and tab strip; an empty list or a
 * request error goes to callback.onNoPlans. The same callback is passed down to every
 * PlanListFragment, so a tap on any tab reaches the caller.
 */
package in.lantalor.weltelio.views.utilities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;
import in.lantalor.weltelio.api.ApiException;
import in.lantalor.weltelio.api.UserApi;
import in.lantalor.weltelio.views.core.SessionManager;
import in.lantalor.weltelio.views.flow.SlidingTabLayout;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlansOffersFragment extends Fragment {

    private PlansPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private PlanSelection selection;
    private PlanListFragment.PlanCallback callback;
    private SlidingTabLayout tabLayout;
    private View rootView;
    private TextView operatorNameView;
    private TextView circleNameView;
    private TextView disclaimerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_plans_offers, container, false);

        PlanSelection newSelection = new PlanSelection();
        newSelection.setCircle(selection.getCircle());
        newSelection.setOperator(selection.getOperator());
        newSelection.setDeviceType(selection.getDeviceType());

        operatorNameView = (TextView) rootView.findViewById(R.id.operator_name_view);
        circleNameView = (TextView) rootView.findViewById(R.id.circle_name_view);
        disclaimerView = (TextView) rootView.findViewById(R.id.disclaimer_view);

        // The operator must be set on the incoming selection; the circle may be null, in which
        // case it is left blank here and left out of the request and the log event.
        operatorNameView.setText(selection.getOperator().getName());
        if (selection.getCircle() != null) {
            circleNameView.setText(selection.getCircle().getName());
        }

        // The disclaimer is built from two spans so the prefix and the string resource get
        // different colours in one TextView: setText places the black prefix, and append adds the
        // lighter body after it.
        Spannable disclaimer = new SpannableString("Disclaimer: ");
        disclaimer.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.black)),
                0, disclaimer.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimerView.setText(disclaimer);

        Spannable disclaimerLine = new SpannableString(getString(R.string.plans_offers_disclaimer));
        disclaimerLine.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_black)),
                0, disclaimerLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        disclaimerView.append(disclaimerLine);

        // Starts the request while the view is still being built; rootView is already assigned,
        // which showPlanTabs relies on when the results arrive.
        loadPlans();

        try {
            JSONObject params = new JSONObject();
            params.put("operator", selection.getOperator().getName());
            if (selection.getCircle() != null) {
                params.put("circle", selection.getCircle().getName());
            }
            EventLogger.getInstance(getActivity()).logEventWithJson("browse_plans_opened", params);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }

        return rootView;
    }

    private void showPlanTabs(ArrayList<PlanSelection> selections) {
        // Uses the child fragment manager, so the tab pages belong to this fragment rather
        // than to the activity.
        pagerAdapter = new PlansPagerAdapter(getChildFragmentManager(), selections, callback);
        viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.tabs);
        // Tabs size to their titles instead of sharing the width equally.
        tabLayout.setDistributeEvenly(false);
        tabLayout.setViewPager(viewPager);
        // Every tab uses the same indicator colour, whatever its position.
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.colorPrimaryDark);
            }
        });
    }

    /**
     * Stores the selection and callback as fields; onCreateView reads selection at once, so it
     * must not be null.
     */
    public static PlansOffersFragment newInstance(PlanSelection selection, PlanListFragment.PlanCallback callback) {
        PlansOffersFragment fragment = new PlansOffersFragment();
        fragment.selection = selection;
        fragment.callback = callback;
        return fragment;
    }

    private void loadPlans() {
        // Captured once so the progress can be hidden even after the fragment detaches; the cast
        // requires the host to be a UtilityActivity.
        final UtilityActivity activity = (UtilityActivity) getActivity();
        new AsyncTask<Void, Void, String>() {

            // The results are kept on the task instance because doInBackground can return only the
            // body; exception stays null on success and decides the branch taken in onPostExecute.
            String response;
            ApiException exception;
            JSONObject params;

            // Runs off the main thread using the params prepared in onPreExecute, which AsyncTask
            // runs first, on the main thread.
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    response = UserApi.browsePlans(activity,
                            SessionManager.getInstance(activity).getSessionToken(), params);
                } catch (ApiException error) {
                    exception = error;
                }
                return response;
            }

            @Override
            protected void onPostExecute(String response) {
                activity.hideProgress();
                // If the fragment has been detached, it stops after hiding the progress, so no
                // views or callbacks are touched.
                if (getActivity() == null) {
                    return;
                }
                if (exception == null) {
                    try {
                        ArrayList<PlanSelection> selections = new ArrayList<>();
                        JSONObject json = new JSONObject(response);
                        // Only a status of "success" is parsed; any other status leaves the screen
                        // without tabs and without a call to onNoPlans.
                        if (TextUtils.equals("success", json.optString("status"))) {
                            // Each element of data becomes one tab: it gets the caller's operator
                            // and circle, its own name, and its topups array converted into maps.
                            JSONArray planArray = json.getJSONArray("data");
                            for (int i = 0; i < planArray.length(); i++) {
                                PlanSelection selection = new PlanSelection();
                                selection.setCircle(PlansOffersFragment.this.selection.getCircle());
                                selection.setOperator(PlansOffersFragment.this.selection.getOperator());
                                JSONObject jsonObject = planArray.getJSONObject(i);
                                selection.setName(jsonObject.optString("name"));
                                ArrayList<HashMap<String, Object>> topups = new ArrayList<>();
                                JSONArray topupArray = jsonObject.getJSONArray("topups");
                                for (int j = 0; j < topupArray.length(); j++) {
                                    JSONObject topupJson = topupArray.getJSONObject(j);
                                    HashMap<String, Object> topup = new HashMap<>();
                                    // optLong and optString give 0 or an empty string for missing
                                    // keys, so every plan map has id, validity, description, price
                                    // and recharge_mode; talktime is added only when present,
                                    // which PlanListFragment uses to show or hide it.
                                    topup.put("id", topupJson.optLong("id"));
                                    topup.put("validity", topupJson.optString("validity_string"));
                                    if (topupJson.has("talktime")) {
                                        topup.put("talktime", topupJson.optString("talktime"));
                                    }
                                    topup.put("description", topupJson.optString("description"));
                                    topup.put("price", topupJson.optLong("price"));
                                    topup.put("recharge_mode", topupJson.optString("recharge_mode"));
                                    topups.add(topup);
                                }
                                selection.setTopups(topups);
                                selections.add(selection);
                            }
                            // For example, a data array of [] yields no selections and reports
                            // onNoPlans instead of showing an empty pager.
                            if (selections.isEmpty()) {
                                callback.onNoPlans();
                            } else {
                                showPlanTabs(selections);
                            }
                        }
                    } catch (JSONException exception) {
                        // A malformed body or a missing data or topups array is only printed; like
                        // a non-success status, it neither shows tabs nor calls onNoPlans.
                        exception.printStackTrace();
                    }
                } else {
                    // Any ApiException from the request is reported as having no plans.
                    callback.onNoPlans();
                }
            }

            // Shows the progress message and builds the request body on the main thread before
            // doInBackground reads params.
            @Override
            protected void onPreExecute() {
                ((UtilityActivity) getActivity()).showProgress(getString(R.string.fetching_plans));
                params = new JSONObject();
                try {
                    params.put("device_type", selection.getDeviceType());
                    // The request sends the operator's symbol and the circle's id, while the log
                    // events use their names.
                    params.put("operator", selection.getOperator().getSymbol());
                    if (selection.getCircle() != null) {
                        params.put("circle", selection.getCircle().getId());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }
}
