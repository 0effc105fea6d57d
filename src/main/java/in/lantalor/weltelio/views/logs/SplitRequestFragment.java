/*
 * Shows the split requests of one transaction passed in the arguments under "contact_object". The
 * transaction itself is listed first, followed by each split parsed from its split-requests JSON,
 * and the whole list goes to a SplitLogAdapter. Tapping the background closes the screen through
 * the host activity's back handling, but only while the fragment is attached.
 */
package in.lantalor.weltelio.views.logs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.CoreActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitRequestFragment extends Fragment {
    private ArrayList<Transaction> splits;
    ListView splitList;
    String splitRequestsJson;
    private Transaction contact;
    private SplitLogAdapter adapter;
    RelativeLayout background;
    View rootView;
    private Context context;

    public SplitRequestFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_split_request, container, false);
        splitList = (ListView) rootView.findViewById(R.id.split_list);
        background = (RelativeLayout) rootView.findViewById(R.id.split_bg_layout);
        // The arguments and the serialized Transaction must be present; otherwise the calls below
        // throw.
        Bundle extra = getArguments();
        contact = (Transaction) extra.getSerializable("contact_object");
        splitRequestsJson = contact.getSplitRequests();
        splits = new ArrayList<>();
        splits.add(contact);
        try {
            // Wraps the raw array text in an object so it can be read with getJSONArray; for
            // example "[{...}]" becomes {"split_requests":[{...}]}. On a parse error, the list
            // keeps the original transaction and any splits parsed before the failure.
            String splitValue = "{\"split_requests\":" + splitRequestsJson + "}";
            JSONObject splitResponse = new JSONObject(splitValue);
            JSONArray splitArray = splitResponse.getJSONArray("split_requests");
            Transaction split;
            for (int i = 0; i < splitArray.length(); i++) {
                split = Transaction.fromJson(splitArray.getJSONObject(i));
                splits.add(split);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        background.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // context is only set between onAttach and onDetach, so taps after detach do
                // nothing. The host must be a CoreActivity for the cast to work.
                if (context != null) {
                    splits = null;
                    ((CoreActivity) context).onBackPressed();
                }
            }
        });
        adapter = new SplitLogAdapter(getActivity(), R.layout.list_item_txn_split_log, splits);
        splitList.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        context = null;
        super.onDetach();
    }
}
