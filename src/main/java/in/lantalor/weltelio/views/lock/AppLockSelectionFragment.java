/*
 * Shows three radio buttons for the lock type and checks the one matching the type stored in
 * SessionManager. Clicks go to the host AppLockSettingsActivity or to a confirmation dialog. The
 * no-lock choice opens the dialog only when AppLockUtils reports a lock as enabled. Confirming
 * removes the stored lock settings through AppLockUtils.clearLockSettings.
 */
package in.lantalor.weltelio.views.lock;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import in.weltelio.R;
import in.lantalor.weltelio.views.core.SessionManager;

public class AppLockSelectionFragment extends Fragment {


    RadioButton passwordButton;
    RadioButton patternButton;
    RadioButton noLockButton;

    public AppLockSelectionFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applock_selection, container, false);
        patternButton = (RadioButton) v.findViewById(R.id.button_pattern_lock);
        passwordButton = (RadioButton) v.findViewById(R.id.button_password_lock);
        noLockButton = (RadioButton) v.findViewById(R.id.button_no_lock);

        // Runs before the listeners are attached. setChecked does not fire OnClickListeners in any
        // case, since they react only to clicks.
        updateSelection();

        // These click handlers cast the host to AppLockSettingsActivity, so the fragment must be
        // hosted by one.
        patternButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppLockSettingsActivity) getActivity()).openPasswordSetup();
            }
        });

        passwordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppLockSettingsActivity) getActivity()).openPatternSetup();
            }
        });

        noLockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLockEnabled may also rewrite its stored flag as a side effect, as AppLockUtils
                // shows.
                if (AppLockUtils.isLockEnabled(getActivity())) showRemoveLockDialog();
            }
        });



        return v;
    }

    private void showRemoveLockDialog() {

        // ContextThemeWrapper applies the popup_theme style to this dialog alone, leaving the
        // activity theme unchanged.
        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.popup_theme));
        dialog.setTitle(R.string.remove_app_lock);
        dialog.setMessage(R.string.are_you_sure_you_want_to_remove_the_app_lock);

        dialog.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Only the stored settings change here. updateSelection is not run again after
                // removal.
                AppLockUtils.clearLockSettings(getActivity());
            }
        });

        dialog.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        dialog.create().show();

    }


    private void updateSelection() {
        // The stored value is compared with the literals "password" and "pattern". A missing key
        // or any other value checks the no-lock button.
        String type = SessionManager.getInstance(getActivity()).getString("mcbw4glxcgkj*0(^");

        if (TextUtils.equals(type, "password")) {
            passwordButton.setChecked(true);
        } else if (TextUtils.equals(type, "pattern")) {
            patternButton.setChecked(true);
        } else {
            noLockButton.setChecked(true);
        }

    }

}
