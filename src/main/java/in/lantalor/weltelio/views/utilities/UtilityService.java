/*
 * Describes one utility service offered in the menu: its type, display name and code, the input
 * fields to collect, the operators and circles to choose from, plus tags, extras and enabled and
 * required flags. The lists start empty, so callers can iterate them before any setter runs. It is
 * Serializable, so it can be stored or passed as a single object.
 */
package in.lantalor.weltelio.views.utilities;

import java.io.Serializable;
import java.util.ArrayList;

public class UtilityService implements Serializable {
    /**
     * UtilityMenuFragment matches this type exactly when picking an icon, and ignoring case when
     * finding the service for a pending flow.
     */
    String type;
    String name;
    String code;
    ArrayList<UtilityField> fields = new ArrayList<>();
    ArrayList<Operator> operators = new ArrayList<>();
    ArrayList<OperatorCircle> circles = new ArrayList<>();
    ArrayList<Object> extras = new ArrayList<>();
    private ArrayList<String> tags = new ArrayList<>();
    boolean enabled;
    boolean required;
    String subtitle;

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public ArrayList<Object> getExtras() {
        return extras;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCode(String fieldCode) {
        code = fieldCode;
    }

    public ArrayList<UtilityField> getFields() {
        return fields;
    }

    public void setFields(ArrayList<UtilityField> fields) {
        this.fields = fields;
    }

    public ArrayList<Operator> getOperators() {
        return operators;
    }

    public void setOperators(ArrayList<Operator> operators) {
        this.operators = operators;
    }

    public ArrayList<OperatorCircle> getCircles() {
        return circles;
    }

    public void setCircles(ArrayList<OperatorCircle> circles) {
        this.circles = circles;
    }
}
