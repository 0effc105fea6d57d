/*
 * Describes one input field of a utility service: its label, hint, optional choices, default
 * value, validation pattern and error text. It is Serializable, so it can travel inside a
 * serialized UtilityService.
 */
package in.lantalor.weltelio.views.utilities;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class UtilityField implements Serializable {
    String fieldLabel;
    String hint;
    ArrayList<String> options;
    String defaultValue;
    String errorMessage;
    String pattern;

    public ArrayList<String> getOptions() {
        return options;
    }

    public void setOptions(ArrayList<String> options) {
        this.options = options;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String label) {
        fieldLabel = label;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public String getErrorMessage() {
        // A null or empty message is replaced by a default built from the label, and that default
        // is stored; for example, the label "Mobile Number" gives "Please enter a valid Mobile
        // Number", and a later change of label does not update it.
        if(TextUtils.isEmpty(errorMessage)){
            errorMessage = "Please enter a valid " + fieldLabel;
        }
        return errorMessage;
    }

    public void setErrorMessage(String message) {
        errorMessage = message;
    }
}
