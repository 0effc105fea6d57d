/*
 * Holds the display strings for a loan step (title, subtitle, hint, footer and a code), each a
 * package-private field with a plain getter and setter. Nothing is checked or defaulted, so each
 * value stays null until its setter is called.
 */
package in.lantalor.weltelio.views.loan.models;

public class LoanText {
    String title;
    String subtitle;
    String hint;
    String footer;

    String code;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
