/*
 * Base for loan-flow fragments: keeps a reference to the hosting LoanView and provides helpers to
 * hide the soft keyboard and to lock an input field.
 */
package in.lantalor.weltelio.views.loan.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import in.lantalor.weltelio.views.loan.LoanView;

public class BaseLoanFragment extends Fragment {


  protected LoanView loanActivity;

  /**
   * Needs an attached activity for the input service. Each field loses focus before the keyboard
   * for its window is hidden.
   */
  public void hideKeyboard(EditText[] editTexts) {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    for (EditText editText : editTexts) {
      editText.clearFocus();
      imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }
  }

  public void disableEditText(EditText editText) {
    editText.setEnabled(false);
    editText.setClickable(false);
    editText.setFocusable(false);

  }

  @Override public void onAttach(Context context) {

    if (context instanceof LoanView){
      // Only the first LoanView attached is kept. A later attach to a different host leaves the
      // old reference in place.
      if (loanActivity == null) {
        loanActivity = (LoanView) context;
      }
    }
    super.onAttach(context);
  }

}
