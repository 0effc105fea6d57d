/*
 * Runs a two-draw pattern setup. The first completed pattern is kept, the user presses continue
 * and draws again, and when both strings match the continue button becomes a confirm that passes
 * the pattern to the host AppLockSettingsActivity through savePattern. The drawing listener, the
 * continue button and the reset button share firstPattern and secondPattern. The drawing view is
 * disabled after each completed pattern until continue, reset or the mismatch timer enables it
 * again.
 */
package in.lantalor.weltelio.views.lock;

import android.animation.LayoutTransition;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import in.weltelio.R;

public class AppLockPatternFragment extends Fragment {

    private PatternLockView patternLockView;
    private TextView infoLabel;
    private TextView continueButton;
    private TextView resetButton;

    /**
     * Empty or null means not yet drawn. TextUtils.isEmpty treats both the same way, which is why
     * reset can store empty strings instead of null.
     */
    private String firstPattern;
    private String secondPattern;

    public AppLockPatternFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_applock_pattern, container, false);

        patternLockView = (PatternLockView) v.findViewById(R.id.pattern_lock_view);
        infoLabel = (TextView) v.findViewById(R.id.info_label);
        continueButton = (TextView) v.findViewById(R.id.button_continue);
        resetButton = (TextView) v.findViewById(R.id.button_reset);

        // Stays disabled until the first pattern is completed, so continue cannot be pressed
        // before anything has been drawn.
        continueButton.setEnabled(false);

        // LayoutTransition needs API 11, so older devices get the same container changes without
        // animation.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
            ((ViewGroup) v.findViewById(R.id.main_container)).setLayoutTransition(new LayoutTransition());


        patternLockView.setPatternListener(new PatternLockView.PatternListener() {
            @Override
            public void onPatternComplete(String pattern) {

                infoLabel.setText(R.string.press_continue);
                patternLockView.setEnabled(false);

                // The first completion fills firstPattern. Every later completion overwrites
                // secondPattern, while firstPattern is kept until reset.
                if (TextUtils.isEmpty(firstPattern)) {
                    firstPattern = pattern;
                } else {
                    secondPattern = pattern;
                    if (TextUtils.equals(firstPattern, secondPattern)) {
                        infoLabel.setText(R.string.press_confirm_to_set_this_pattern);
                        continueButton.setText(R.string.confirm_small);
                    } else {
                        infoLabel.setText(R.string.patterns_do_not_match_pease_try_again);

                        // After a mismatch, the drawing shows as an error for 1000 ms and is then
                        // cleared and re-enabled. secondPattern keeps the mismatched value, so a
                        // continue press in that window reports the mismatch.
                        patternLockView.setIsError(true);
                        patternLockView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                patternLockView.clearPattern();
                                patternLockView.setEnabled(true);
                            }
                        }, 1000);


                    }
                }

                // Enabled in every branch, including a mismatch, so the user can always move on
                // after a completed draw.
                continueButton.setEnabled(true);
            }

            @Override
            public void onPatternStart() {
                // Starting a new draw drops the error look left over from a mismatch.
                patternLockView.setIsError(false);
                infoLabel.setText(R.string.release_yoyr_finger_to_end_pattern);
            }

            @Override
            public void onPatternError(int error) {
                Toast.makeText(getActivity(), R.string.pattern_error, Toast.LENGTH_SHORT).show();
            }
        });

        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no first pattern the click does nothing. Otherwise, after the message the
                // drawing is cleared and re-enabled, so the next draw becomes, or replaces, the
                // second pattern.
                if (!TextUtils.isEmpty(firstPattern)) {
                    if (TextUtils.isEmpty(secondPattern)) {
                        infoLabel.setText(R.string.re_enter_pattern);
                    } else if (TextUtils.equals(firstPattern, secondPattern)) {
                        // This cast requires the host activity to be an AppLockSettingsActivity.
                        Toast.makeText(getActivity(), R.string.pattern_is_set, Toast.LENGTH_SHORT).show();
                        ((AppLockSettingsActivity) getActivity()).savePattern(firstPattern);
                    } else {
                        Toast.makeText(getActivity(), R.string.the_entered_patterns_do_not_match, Toast.LENGTH_SHORT).show();
                    }

                    patternLockView.clearPattern();
                    patternLockView.setEnabled(true);
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                patternLockView.clearPattern();
                patternLockView.setEnabled(true);
                infoLabel.setText(R.string.draw_pattern_with_your_finge);
                continueButton.setText(R.string.label_continue);

                // Empty strings put the flow back to its first step, since the completion listener
                // tests firstPattern with TextUtils.isEmpty.
                firstPattern = "";
                secondPattern = "";
            }
        });

        return v;

    }


}
