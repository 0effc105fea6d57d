/*
 * Shared base for the registration steps. It holds the registration session taken from the hosting
 * activity, a default validate() that accepts everything unless a step overrides it, and helpers
 * that show or hide the soft keyboard through the activity's input method service.
 */
package in.lantalor.weltelio.views.registration.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import in.lantalor.weltelio.views.registration.RegistrationSession;

public abstract class BaseRegistrationFragment extends Fragment {
    protected RegistrationSession host;

    public boolean validate(){
        return true;
    }

    public RegistrationSession getSession(){
        return host;
    }

    public void showKeyboard(EditText field) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Both keyboard helpers need an attached activity, since getActivity() supplies the input
     * method service; each field loses focus before its window's keyboard is hidden.
     */
    public void hideKeyboard(EditText[] fields) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        for (EditText f : fields) {
            f.clearFocus();
            imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The first attached activity implementing RegistrationSession is kept and a later attach
        // does not replace it; any other activity leaves host null.
        if (activity instanceof RegistrationSession && host == null) {
            host = (RegistrationSession) activity;
        }

        super.onAttach(activity);
    }
}
