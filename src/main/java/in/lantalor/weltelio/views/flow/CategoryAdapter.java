package in.lantalor.weltelio.views.flow;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import in.weltelio.R;

import java.util.ArrayList;

/**
 * Horizontal row of request categories; the selected one is shown highlighted, and a tap is
 * reported to the listener with its position.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryHolder> {

    public interface OnCategoryClickListener {
        void onCategoryClick(View v, int position);
    }

    private Context context;
    private ArrayList<CategoryItem> items;
    private boolean animateItems;
    private OnCategoryClickListener listener;

    public CategoryAdapter(Context context, ArrayList<CategoryItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setAnimateItems(boolean animateItems) {
        this.animateItems = animateItems;
    }

    public void setOnCategoryClickListener(OnCategoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryHolder(LayoutInflater.from(context).inflate(R.layout.list_item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, final int position) {
        CategoryItem item = items.get(position);
        holder.name.setText(item.getName());
        holder.icon.setImageResource(item.icon);
        holder.itemView.setSelected(item.selected);
        holder.itemView.setAlpha(item.selected ? 1f : 0.5f);
        if (animateItems) {
            holder.itemView.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCategoryClick(v, position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView name;

        CategoryHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.category_icon);
            name = (TextView) view.findViewById(R.id.category_name);
        }
    }
}
