/*
 * Shows a single-choice list of radio-button rows built from a resource string array and an icon
 * per row, and tracks the checked row in lastCheckedPosition. A row tap or a call to setChecked
 * stores the new choice and rebinds every row. The rebind checks only the row whose id matches.
 * getLastCheckedPosition reads the choice back, and -1 means nothing is checked.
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

public class SettingsLangAdapter extends RecyclerView.Adapter<SettingsLangAdapter.ViewHolder> {
    private ArrayList<ItemModelRadioButton> itemModels;
    private Context context;
    /**
     * Holds a model id, which equals the row index because the constructor numbers the ids 0, 1,
     * 2. The initial -1 matches no row.
     */
    private int lastCheckedPosition = -1;

    public SettingsLangAdapter(Context context) {
        this.context = context;

        itemModels = new ArrayList<>();
        String[] name = context.getResources().getStringArray(2130903042);

        int[] img_id = {2131230885, 2131230887, 2131230886};

        // Pairs name i with img_id[i]. The icon array has three entries, so the names array may
        // hold at most three, or this loop throws.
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

        // Sets the state both ways because rows are recycled: a view that last showed the checked
        // item must be cleared when it is bound to another item.
        if (model.id == lastCheckedPosition)
            vh.mName.setChecked(true);
        else
            vh.mName.setChecked(false);


        vh.main.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastCheckedPosition = model.id;
                // A full refresh is needed so the previously checked row gets unchecked wherever
                // it sits, not only the tapped one.
                notifyDataSetChanged();
            }
        });
    }

    /**
     * There is no range check. A value outside 0 to size minus 1 leaves every row unchecked, yet
     * getLastCheckedPosition still returns it.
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

            // The button ignores taps so that only the row listener changes the choice. Otherwise
            // it could toggle itself without updating lastCheckedPosition.
            mName.setClickable(false);
        }
    }
}
