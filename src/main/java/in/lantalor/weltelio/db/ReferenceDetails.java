/*
 * Holds a label, detail, code and note as plain strings set through setters. Only label and detail
 * have getters in this class.
 */
package in.lantalor.weltelio.db;

public class ReferenceDetails {

    private String label;
    private String detail;
    private String code;
    private String note;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String details) {
        this.detail = details;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
