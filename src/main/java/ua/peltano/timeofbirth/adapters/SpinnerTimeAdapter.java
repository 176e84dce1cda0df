/*
 * Supplies a spinner's closed view and its drop-down rows from two parallel sources: a resource
 * array of titles and a caller-given list of date strings, shown as a title and a subtitle. The
 * title array sets the row count, so the date list needs at least as many entries. getView and
 * getDropDownView both go through getCustomView, which reuses views through a holder kept in the
 * view's tag and highlights the spinner's current selection.
 */
package ua.peltano.timeofbirth.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import ua.peltano.timeofbirth.R;

public class SpinnerTimeAdapter extends BaseAdapter {
    private Context context;
    private String[] title;
    private ArrayList<String> date;
    /**
     * Kept to read the current selection while binding; its context also loads the layout and the
     * titles.
     */
    private AppCompatSpinner appCompatSpinner;

    public SpinnerTimeAdapter(AppCompatSpinner appCompatSpinner, ArrayList<String> date) {
        this.context = appCompatSpinner.getContext();
        this.appCompatSpinner = appCompatSpinner;
        this.date = date;
        this.title = context.getResources().getStringArray(2130903040);
    }

    @Override
    public int getCount() {
        return title.length;
    }

    @Override
    public Object getItem(int i) {
        // No item objects are exposed; the date strings are reached through getDate instead.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the same list object given to the constructor, so changes made through it show on
     * the next bind.
     */
    public ArrayList<String> getDate() {
        return date;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewgroup) {
        return getCustomView(i, view, viewgroup);
    }

    @Override
    public View getView(int i, View view, ViewGroup view_group) {
        return getCustomView(i, view, view_group);
    }


    private View getCustomView(int i, View view, ViewGroup parent) {
        DropDownViewHolder holder = null;

        // A null view means there is nothing to recycle: a new view is inflated and its two text
        // views are cached in a holder set as its tag. Otherwise the holder is read back from the
        // tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(2131427419, parent, false);
            holder = new DropDownViewHolder();
            holder.text = view.findViewById(R.id.txtTitleDate);
            holder.subText = view.findViewById(R.id.txtDate);
            holder.main = view;
            view.setTag(holder);
        } else {
            holder = (DropDownViewHolder) view.getTag();
        }

        holder.text.setText(title[i]);
        // Position i reads both sources, so a date list shorter than the title array throws here.
        holder.subText.setText(date.get(i));

        // #20ffffff is ARGB: alpha 0x20 is 32 of 255, about 12.5% opaque white over the selected
        // row. A reused row of another item is cleared.
        if (i == appCompatSpinner.getSelectedItemPosition())
            holder.main.setBackgroundColor(Color.parseColor("#20ffffff"));
        else
            holder.main.setBackgroundColor(Color.TRANSPARENT);

        return view;
    }

    private class DropDownViewHolder {
        TextView text;
        TextView subText;
        View main;
    }
}
