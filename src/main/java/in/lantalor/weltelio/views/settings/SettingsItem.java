package in.lantalor.weltelio.views.settings;

/**
 * One row of the settings list. Type 0 is a section header, 1 a tappable row, 2 a spacer and 3
 * the version line; the code tells the list's click handler which row was tapped.
 */
public class SettingsItem {

    private String title;
    private String subtitle;
    private int type;
    private int iconRes;
    private int code;
    private boolean showStatus;
    private String statusText;

    public SettingsItem(String title, String subtitle, int type, int iconRes, int code,
                        boolean showStatus, String statusText) {
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
        this.iconRes = iconRes;
        this.code = code;
        this.showStatus = showStatus;
        this.statusText = statusText;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getType() {
        return type;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getCode() {
        return code;
    }

    public boolean isShowStatus() {
        return showStatus;
    }

    public String getStatusText() {
        return statusText;
    }
}
