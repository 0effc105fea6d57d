/*
 * Plain holder pairing a label string with a detail string, both null until their setters are
 * called.
 */
package in.lantalor.weltelio.views.logs;

public class LogTextHolder {
    private String label;
    private String detail;
    public LogTextHolder(){}

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
