package in.lantalor.weltelio.views.flow;

/**
 * One spending category a request can be tagged with (RequestEntryFragment's category row).
 */
public class CategoryItem {

    private String name;
    int icon;
    boolean selected;

    public CategoryItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
