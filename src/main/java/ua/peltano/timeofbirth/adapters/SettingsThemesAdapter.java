/*
 * Lists themes as single-choice radio-button rows, each built from one entry of a resource string
 * array and a preview icon, and keeps the selected model id in lastCheckedPosition. A selection
 * from a row tap or from setChecked is stored first, and then every row is rebound, so exactly the
 * matching row shows as checked. It shares its row layout with the language list and behaves the
 * same way. The value starts at -1, with no row checked.
 */
package ua.peltano.timeofbirth.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import java.util.ArrayList;

import ua.peltano.timeofbirth.R;
import ua.peltano.timeofbirth.model.ItemModelRadioButton;

public class SettingsThemesAdapter extends RecyclerView.Adapter<SettingsThemesAdapter.ViewHolder> {
    private ArrayList<ItemModelRadioButton> itemModels;
    private Context context;
    /**
     * Stores a model id, and ids equal row indexes, from 0 up to the number of names minus 1.
     */
    private int lastCheckedPosition = -1;

    public SettingsThemesAdapter(Context context) {
        this.context = context;

        itemModels = new ArrayList<>();
        String[] name = this.context.getResources().getStringArray(2130903044);

        // There are six icons, indexed by name position, so the theme names array must not be
        // longer than six entries.
        int[] img_id = {2131230939, 2131230938, 2131230936,
                2131230934, 2131230937, 2131230935};

        for (int i = 0; i < name.length; i++) {
            itemModels.add(new ItemModelRadioButton(i, name[i], img_id[i]));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(2131427417, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder vh, final int position) {
        final ItemModelRadioButton model = itemModels.get(position);
        vh.mName.setText(model.name);
        vh.img.setImageResource(model.imgId);

        // Both branches are needed because a recycled view may still carry the checked state from
        // the item it showed before.
        if (model.id == lastCheckedPosition)
            vh.mName.setChecked(true);
        else
            vh.mName.setChecked(false);


        vh.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastCheckedPosition = model.id;
                // Rebinding all rows is what clears the old check; only the tapped row's state
                // would change without it.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Callers use this to show a saved choice. Any int is accepted, and one outside the rows
     * checks nothing while still being returned by getLastCheckedPosition.
     */
    public void setChecked(int position) {
        lastCheckedPosition = position;
        notifyDataSetChanged();
    }

    public int getLastCheckedPosition() {
        return lastCheckedPosition;
    }

    @Override
    public int getItemCount() {
        return itemModels.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public RadioButton mName;
        public ImageView img;
        public View main;

        public ViewHolder(View v) {
            super(v);
            mName = v.findViewById(R.id.text1);
            img = v.findViewById(R.id.image);
            main = v;

            // Touches go to the row's listener instead of the button, so the button never changes
            // state apart from lastCheckedPosition.
            mName.setClickable(false);
        }
    }
}
