/*
 * Fills a single-choice list in which each row shows a label with an icon to its left. drawables
 * is a parallel array and must be at least as long as values, since getView indexes both by
 * position.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class LangAdapter extends ArrayAdapter<String> {
	  private final Context context;
	  private final String[] values;
	private Drawable[] drawables;
	private float dimens;

	  public LangAdapter(Context context, String[] values, Drawable[] drawables) {
	    super(context, android.R.layout.simple_list_item_single_choice, values);
	    this.context = context;
	    this.values = values;
	    this.drawables = drawables;
	    // scaledDensity converts the scaled-pixel sizes used in getView to pixels.
	    dimens = this.context.getResources().getDisplayMetrics().scaledDensity;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    View rowView = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent,
	        false);
	    TextView textView = rowView.findViewById(android.R.id.text1);
	    textView.setCompoundDrawablePadding((int)(40*dimens));
	    textView.setText(values[position]);
	    // Icon box is 38 scaled pixels square, centred on the text line; with scaledDensity 2 the
	    // bounds are (0, -38, 76, 38). They are set first, as the TextView takes the icon's size
	    // from them.
	    drawables[position].setBounds(0, (int)(dimens*-19), (int)(dimens*38), (int)(dimens*19));
	    textView.setCompoundDrawables(drawables[position], null, null, null);
	    return rowView;
	  }
}
