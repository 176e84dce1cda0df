/*
 * Lists purchase options as tinted cards and hands the tapped item and its position to a listener.
 * Each row's colour saturation is its position divided by the item count, so the first row is
 * unsaturated and later rows are stronger. Items are appended with addItem.
 */
package ua.peltano.timeofbirth.adapters;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.model.ItemModelPurchase;

public class DonateAdapter extends RecyclerView.Adapter<DonateAdapter.ViewHolder> {

    /**
     * Backing list read by position; addItem appends to it without a notify call.
     */
    private ArrayList<ItemModelPurchase> itemModels = new ArrayList<>();
    private OnItemClickListener listener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(int id, ItemModelPurchase itemmodel);
    }

    @Override
    public DonateAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.donate_item, parent, false);

        DonateAdapter.ViewHolder vh = new DonateAdapter.ViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final DonateAdapter.ViewHolder holder, final int position) {
        final ItemModelPurchase model = itemModels.get(position);

        // Simplifies to 100·position/size, e.g. with 4 items positions 0–3 give 0, 25, 50, 75,
        // then 0, 0.25, 0.5, 0.75 after dividing by 100.
        float off = (100.0f / itemModels.size() * (position + 1)) - (100.0f / itemModels.size());

        off = off / 100.0f;
        holder.name.setText(model.name);
        holder.name_sub.setText(model.name_sub);
        Drawable drawable = ContextCompat.getDrawable(holder.img.getContext(), R.drawable.select_users).getConstantState().newDrawable();
        // Multiplies the icon by a red hue whose saturation is off; at 0 the tint is white, so the
        // icon is unchanged.
        drawable.setColorFilter(Color.HSVToColor(new float[]{0, off, 1}), PorterDuff.Mode.MULTIPLY);
        holder.img.setImageDrawable(drawable.mutate());
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(5);
        // Background and subtitle share a green hue at value 0.89 with the same row saturation.
        border.setColor(Color.HSVToColor(new float[]{140, off, 0.89f}));
        ViewCompat.setBackground(holder.main, border);
        holder.name_sub.setTextColor(Color.HSVToColor(new float[]{140, off, 0.89f}));

        holder.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs setOnItemClickListener to have been called before any tap; position is the
                // one captured when the row was bound.
                listener.onItemClick(position, model);
            }
        });
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        public ImageView img;
        public View main;
        public TextView name_sub;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.text);
            img = v.findViewById(R.id.image);
            // The image's parent container gets the background and the click, not the whole item
            // view.
            main = (View) img.getParent();
            name_sub = v.findViewById(R.id.text2);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return itemModels.size();
    }

    public void addItem(ItemModelPurchase itemModelPurchase) {
        // Items show in the order added.
        itemModels.add(itemModelPurchase);
    }
}
