/*
 * Carries one plan-browsing context between the fragments: the operator, circle and device type
 * used to query plans, a tab's name and topups list, and, once a plan is tapped, its amount and
 * recharge mode. It is a plain holder with no checks, and its fields stay null until set, except
 * extras, which starts empty.
 */
package in.lantalor.weltelio.views.utilities;

import java.util.ArrayList;
import java.util.HashMap;

public class PlanSelection {
    private Operator operator;
    private OperatorCircle circle;
    private String deviceType;
    /**
     * Held as a string; PlanListFragment fills it from the tapped plan's price via toString.
     */
    private String amount;
    private String name;
    private String rechargeMode;
    ArrayList<Object> extras = new ArrayList<>();
    /**
     * Each map is one plan, with keys id, validity, description, price, recharge_mode and an
     * optional talktime, as PlansOffersFragment fills them.
     */
    private ArrayList<HashMap<String, Object>> topups;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public Operator getOperator() {
        return operator;
    }

    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    public OperatorCircle getCircle() {
        return circle;
    }

    public void setCircle(OperatorCircle circle) {
        this.circle = circle;
    }

    public void setExtras(ArrayList<Object> extras) {
        this.extras = extras;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<HashMap<String, Object>> getTopups() {
        return topups;
    }

    public void setTopups(ArrayList<HashMap<String, Object>> topups) {
        this.topups = topups;
    }

    public String getRechargeMode() {
        return rechargeMode;
    }

    public void setRechargeMode(String rechargeMode) {
        this.rechargeMode = rechargeMode;
    }
}
