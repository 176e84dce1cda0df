package ua.peltano.timeofbirth.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import ua.peltano.timeofbirth.R;

/**
 * Four fixed rows. title, avg_coff and imgs are parallel arrays indexed by position, so they must
 * stay the same length.
 */
public class AvengListAdapter extends RecyclerView.Adapter<AvengListAdapter.ViewHolder> {

    private double daysRemain;
    private long tosec;
    private int[] title = {R.string.sec1, R.string.sec, R.string.sec6, R.string.sec2};
    /**
     * Row 2 multiplies whole days remaining; the other rows multiply tosec.
     */
    private double[] avg_coff = {2.4, 3.3, 6.0, 0.8};

    private int[] imgs = {R.drawable.ic_lips2, R.drawable.ic_flash, R.drawable.ic_heart_beat, R.drawable.ic_growth};
    private int font_size;

    public AvengListAdapter(int font_size) {
        this.font_size = font_size;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView text;
        public ImageView img;

        public ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
            text = v.findViewById(R.id.text);
            img = v.findViewById(R.id.img);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public AvengListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.savings_avg_item, parent, false);
        AvengListAdapter.ViewHolder vh = new AvengListAdapter.ViewHolder(v);
        // font_size is added in pixels to the inflated size; 0 keeps the layout size and a
        // negative value shrinks it.
        if (font_size != 0) {
            vh.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size + vh.title.getTextSize());
            vh.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, font_size + vh.text.getTextSize());
        }
        return vh;
    }

    public void updateData(long tosec, double daysRemain) {
        this.tosec = tosec;
        this.daysRemain = daysRemain;
        notifyDataSetChanged();
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // For example, tosec 1000 with coefficient 2.4 shows 2400; products are truncated to long.
        if (position != 2)
            holder.text.setText(String.format(Locale.getDefault(), "%d " + holder.text.getResources().getString(R.string.unit_sec),
                    (long) (tosec * avg_coff[position])));
        else
            holder.text.setText(String.format(Locale.getDefault(), "%d " + holder.text.getResources().getString(R.string.unit_sec_s),
                    (long) (((long) daysRemain) * avg_coff[position])));

        holder.title.setText(title[position]);
        holder.img.setImageResource(imgs[position]);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return title.length;
    }
}
