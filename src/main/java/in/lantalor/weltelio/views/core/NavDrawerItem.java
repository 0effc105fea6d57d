/*
 * Holds one drawer entry: its label, icon resource, id and divider flag, all of them readable but
 * not changeable after construction.
 */
package in.lantalor.weltelio.views.core;

public class NavDrawerItem {
    private String label;
    private int iconRes;
    /**
     * -1 means no counter; the adapter appends a counter only when it is above zero.
     */
    private int counter = -1;
    private int itemId;
    private boolean enabled = false;
    private boolean divider = false;

    public NavDrawerItem(String label, int iconRes, int itemId) {
        this.label = label;
        this.iconRes = iconRes;
        this.itemId = itemId;
    }

    public NavDrawerItem(String label, int iconRes, boolean divider) {
        // Divider entries always get item id 0.
        this(label, iconRes, 0);
        this.divider = divider;
    }

    public int getItemId() {
        return itemId;
    }

    public String getLabel() {
        return label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getCounter() {
        return counter;
    }

    public boolean isDivider() {
        return divider;
    }
}
