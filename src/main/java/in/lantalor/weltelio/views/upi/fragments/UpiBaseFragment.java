/*
 * Base for the UPI screens: on attach it keeps the hosting activity as a UpiCallback if it is one
 * of the two registration activities, and getUpiHost exposes it to subclasses.
 */
package in.lantalor.weltelio.views.upi.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;

import in.lantalor.weltelio.views.upi.HdfcRegistrationActivity;
import in.lantalor.weltelio.views.upi.IndusRegistrationActivity;
import in.lantalor.weltelio.views.upi.UpiCallback;

public abstract class UpiBaseFragment extends Fragment {

    protected UpiCallback host;

    public UpiCallback getUpiHost() {
        return host;
    }

    @Override
    public void onAttach(Context context) {
        if (context instanceof IndusRegistrationActivity || context instanceof HdfcRegistrationActivity) {
            // Only the first qualifying attach sets host; under any other activity host stays
            // null, so getUpiHost returns null.
            if (host == null) {
                host = (UpiCallback) context;
            }
        }
        super.onAttach(context);
    }
}
