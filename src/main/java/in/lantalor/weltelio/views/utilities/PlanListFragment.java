/*
 * Shows one tab's list of top-up plans and reports the plan the user taps. newInstance stores the
 * tab's PlanSelection and its topups list, and onCreateView wraps that list in PlanAdapter, which
 * renders each plan map into a recycled row. The click handler builds a fresh PlanSelection from
 * the tapped map, logs a plan_selected event, hands the selection to the callback and then backs
 * out of the screen. The plan maps are expected to carry price, validity, description and
 * recharge_mode keys, with talktime optional, as PlansOffersFragment builds them.
 */
package in.lantalor.weltelio.views.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import in.weltelio.R;
import in.lantalor.weltelio.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class PlanListFragment extends Fragment {

    /**
     * Receives the outcome of plan browsing: onPlanSelected with the chosen plan, or onNoPlans
     * when PlansOffersFragment finds no plans or its request fails. The type parameter T is used
     * by neither method.
     */
    public interface PlanCallback<T> {
        void onPlanSelected(PlanSelection selection);

        void onNoPlans();
    }

    private PlanCallback callback;
    private PlanAdapter adapter;
    private ArrayList<HashMap<String, Object>> plans;
    /**
     * The tab's own selection; its name, operator and circle are copied into the log event and
     * into each selection handed back on a click.
     */
    private PlanSelection selection;
    private ListView listView;
    private TextView emptyView;

    /**
     * Sets the fields directly on the new instance, so selection.getTopups() is read once here; a
     * null list is handled later in onCreateView.
     */
    public static PlanListFragment newInstance(PlanSelection selection, PlanCallback callback) {
        PlanListFragment fragment = new PlanListFragment();
        fragment.selection = selection;
        fragment.plans = selection.getTopups();
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_plans, container, false);
        listView = (ListView) rootView.findViewById(R.id.plans_list);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        // A null topups list becomes an empty adapter, so the list shows the empty view instead of
        // failing.
        adapter = new PlanAdapter(getActivity(),
                plans != null ? plans : new ArrayList<HashMap<String, Object>>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Builds a new selection instead of changing this tab's, holding only the tapped
                // plan's price and recharge mode as strings; for example, a price stored as Long
                // 199 becomes the amount "199".
                HashMap<String, Object> entry = (HashMap<String, Object>) adapter.getItem(i);
                PlanSelection selection = new PlanSelection();
                selection.setAmount(entry.get("price").toString());
                selection.setRechargeMode(entry.get("recharge_mode").toString());
                // Logging errors are caught and printed, so they do not stop the selection from
                // reaching the callback.
                try {
                    JSONObject params = new JSONObject();
                    params.put("type", PlanListFragment.this.selection.getName());
                    params.put("amount", selection.getAmount());
                    params.put("operator", PlanListFragment.this.selection.getOperator().getName());
                    params.put("circle", PlanListFragment.this.selection.getCircle().getName());
                    EventLogger.getInstance(getActivity()).logEventWithJson("plan_selected", params);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // The tab name is copied over so that the caller learns which tab the plan came
                // from.
                selection.setName(PlanListFragment.this.selection.getName());
                callback.onPlanSelected(selection);
                // The callback runs before backing out, so the caller already has the selection
                // when the screen changes.
                getActivity().onBackPressed();
            }
        });
        listView.setEmptyView(emptyView);
        return rootView;
    }

    public class PlanAdapter extends BaseAdapter {

        Context context;
        ArrayList<HashMap<String, Object>> plans;

        public PlanAdapter(Context context, ArrayList<HashMap<String, Object>> plans) {
            this.context = context;
            this.plans = plans;
        }

        @Override
        public int getCount() {
            return plans.size();
        }

        @Override
        public Object getItem(int i) {
            return plans.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            PlanViewHolder planViewHolder;
            // Only new rows inflate and cache their child views in a PlanViewHolder tag; recycled
            // rows reuse the tag, so every branch below sets visibility explicitly to undo the
            // previous plan's state.
            if (convertView == null) {
                convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.list_item_plan, viewGroup, false);
                planViewHolder = new PlanViewHolder();
                planViewHolder.talktimeContainer = (LinearLayout)
                        convertView.findViewById(R.id.talktime_container);
                planViewHolder.amountView = (TextView) convertView.findViewById(R.id.amount_view);
                planViewHolder.talktimeView = (TextView) convertView.findViewById(R.id.talktime_view);
                planViewHolder.validityView = (TextView) convertView.findViewById(R.id.validity_view);
                planViewHolder.descriptionLabel = (TextView) convertView.findViewById(R.id.description_label);
                planViewHolder.longDescriptionView = (TextView) convertView.findViewById(R.id.long_description_view);
                convertView.setTag(planViewHolder);
            } else {
                planViewHolder = (PlanViewHolder) convertView.getTag();
            }
            HashMap<String, Object> plan = plans.get(i);
            // Prefixes the currency sign to the price, so a price of 199 is shown as that sign
            // followed by 199.
            planViewHolder.amountView.setText("\u20B9" + plan.get("price").toString());
            planViewHolder.validityView.setText(plan.get("validity").toString());
            // Talktime is optional in the map, so its whole container is hidden when the key is
            // absent.
            if (plan.containsKey("talktime")) {
                planViewHolder.talktimeContainer.setVisibility(View.VISIBLE);
                planViewHolder.talktimeView.setText("\u20B9" + plan.get("talktime").toString());
            } else {
                planViewHolder.talktimeContainer.setVisibility(View.GONE);
            }
            // Maps built by PlansOffersFragment always hold a description, possibly empty, because
            // optString returns an empty string for missing keys; an empty description hides both
            // the label and the text.
            if (!TextUtils.isEmpty(plan.get("description").toString())) {
                planViewHolder.longDescriptionView.setVisibility(View.VISIBLE);
                planViewHolder.descriptionLabel.setVisibility(View.VISIBLE);
                planViewHolder.longDescriptionView.setText(plan.get("description").toString());
            } else {
                planViewHolder.longDescriptionView.setVisibility(View.GONE);
                planViewHolder.descriptionLabel.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches the row's child views so that getView skips repeated findViewById calls on
         * recycled rows.
         */
        class PlanViewHolder {
            LinearLayout talktimeContainer;
            TextView amountView;
            TextView talktimeView;
            TextView validityView;
            TextView descriptionLabel;
            TextView longDescriptionView;
        }
    }
}
