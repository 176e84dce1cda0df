/*
 * Fills a RecyclerView with one card per string of a resource array, each paired with a fixed
 * icon, and reports the tapped row through the onSelectedPosition callback. The strings are loaded
 * once in the constructor, and their count sets the row count. Each bind attaches a fresh click
 * listener that captures the position being bound.
 */
package ua.peltano.timeofbirth.adapters;

import android.content.Context;
import android.support.design.R;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per entry of a string array, each with an icon from tmpListSignImg at the same index.
 * The icon array holds 12 entries, so the string array may not be longer.
 */
public class SettingsDialogSelHorsAdapter extends RecyclerView.Adapter<SettingsDialogSelHorsAdapter.ViewHolder> {
    private String[] tmpListSign;
    private int[] tmpListSignImg = new int[]{2131230891, 2131230892, 2131230895,
            2131230896, 2131230897, 2131230898, 2131230899,
            2131230900, 2131230901, 2131230902, 2131230893,
            2131230894};
    private Context context;
    /**
     * Set through setOnSelectedPosition. onClick calls it without a null check, so it must be set
     * before any row can be tapped.
     */
    private onSelectedPosition mOnSelectedPosition;

    public SettingsDialogSelHorsAdapter(Context context) {
        this.context = context;
        tmpListSign = context.getResources().getStringArray(2130903043);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(2131427416, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, final int position) {
        vh.mName.setText(tmpListSign[position]);
        vh.img.setImageResource(tmpListSignImg[position]);
        // Click listener
        vh.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports the bound position, which is also the index into both arrays; for
                // example, tapping the third card reports 2.
                mOnSelectedPosition.SelectedPosition(position);
            }
        });
    }

    public void setOnSelectedPosition(onSelectedPosition onSelectedPosition) {
        mOnSelectedPosition = onSelectedPosition;
    }

    @Override
    public int getItemCount() {
        return tmpListSign.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView mName;
        public ImageView img;
        public CardView main;

        public ViewHolder(View v) {
            super(v);
            // text and image are looked up through the support design library's R class imported
            // above, not the app's own R.
            mName = v.findViewById(R.id.text);
            img = v.findViewById(R.id.image);
            // The cast needs the inflated row's root view to be a CardView; any other root throws
            // ClassCastException here.
            main = (CardView) v;

            // Keeps the text from taking the tap, so a touch on it still reaches the card's click
            // listener.
            mName.setClickable(false);
        }
    }

    public interface onSelectedPosition {
        void SelectedPosition(int position);
    }
}
