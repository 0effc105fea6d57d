/**
 * Stands in for the Android support library's android.support.v7.widget.RecyclerView: it shows
 * every item of its adapter through the adapter's view holders, in the scrolling row or column its
 * layout manager sets, and binds them again (reusing holders of the same type) when the adapter
 * reports a change.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private LinearLayout items;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        removeAllViews();
        holders.clear();
        items = new LinearLayout(getContext());
        items.setOrientation(layout.orientation);
        ViewGroup scroller = layout.orientation == LinearLayout.HORIZONTAL
                ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        scroller.addView(items);
        addView(scroller, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        bindItems();
    }

    /** Only a layout optimisation in the library; here every change binds all items anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.host = null;
        this.adapter = adapter;
        if (adapter != null) adapter.host = this;
        holders.clear();
        if (items != null) items.removeAllViews();
        bindItems();
    }

    public void scrollToPosition(final int position) {
        post(new Runnable() {
            @Override
            public void run() {
                if (items == null || position < 0 || position >= items.getChildCount()) return;
                View child = items.getChildAt(layoutManager.reverseLayout ? items.getChildCount() - 1 - position : position);
                ((View) items.getParent()).scrollTo(child.getLeft(), child.getTop());
            }
        });
    }

    @SuppressWarnings("unchecked")
    void bindItems() {
        if (items == null || adapter == null) return;
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != type) {
                holder = adapter.onCreateViewHolder(items, type);
                holder.viewType = type;
                if (i < holders.size()) holders.set(i, holder); else holders.add(holder);
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        while (holders.size() > count) holders.remove(holders.size() - 1).position = NO_POSITION;
        items.removeAllViews();
        for (ViewHolder holder : holders) items.addView(holder.itemView, layoutManager.reverseLayout ? 0 : items.getChildCount());
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView host;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public final void notifyDataSetChanged() {
            if (host != null) host.bindItems();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int viewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
        int orientation = LinearLayout.VERTICAL;
        boolean reverseLayout;
    }
}
