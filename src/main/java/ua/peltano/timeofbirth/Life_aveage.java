/*
 * A horizontal panel 300 scaled pixels wide: a label with an icon above it, an arrow image, and a
 * value text that setText changes. setThems recolours both texts and swaps the panel background.
 * All sizes are scaled by scaledDensity.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Life_aveage extends LinearLayout{
	private float dimens;
	private Context context;
	private TextView name;
	private TextView text;

	public Life_aveage(Context context, String name_aveage, int Img_ID) {
		super(context);
		dimens = context.getResources().getDisplayMetrics().scaledDensity;
		this.context = context;
		// The width is 300 times scaledDensity, for example 600 px at 2; the height follows the
		// content.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams((int)(300*dimens),
				LinearLayout.LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		setLayoutParams(param);
		setBackgroundResource(R.drawable.life_averg);
		setOrientation(HORIZONTAL);

		name = new TextView(context);
		name.setText(name_aveage);
		name.setTextColor(context.getResources().getColor(R.color.youdate));
		addView(name);
		
		Drawable icon = context.getResources().getDrawable(Img_ID);
		// The bounds must be set explicitly, because setCompoundDrawables uses them to size the
		// 40-scaled-pixel icon.
		icon.setBounds(0,0,(int)(dimens*40), (int)(dimens*40));
		name.setCompoundDrawables(null, icon, null, null);
		name.setBackgroundColor(Color.parseColor("#10ffffff"));
		// Negative padding pulls the label 3 scaled pixels up toward the icon.
		name.setCompoundDrawablePadding((int)(dimens*-3));
		// This padding is in raw pixels, not scaled.
		name.setPadding(5, 2, 5, 2);
		
		ImageView img = new ImageView(context);
		// The arrow is 45 scaled pixels square and pushed down 7 scaled pixels.
		LinearLayout.LayoutParams img_l = new LinearLayout.LayoutParams((int)(45*dimens), (int)(45*dimens));
		img_l.topMargin = (int)(dimens*7);
		img.setLayoutParams(img_l);
		img.setImageResource(R.drawable.aveage_arrow);
		addView(img);
		
		LinearLayout text_l  = new LinearLayout(context);
		// The wrapper fills the panel's height and centres the value text vertically beside the
		// arrow.
		LinearLayout.LayoutParams text_lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		text_l.setLayoutParams(text_lp);
		text_l.setOrientation(HORIZONTAL);
		text_l.setGravity(Gravity.CENTER);
		text = new TextView(context);
		addView(text_l);
		text_l.addView(text);
		text.setTextColor(context.getResources().getColor(R.color.youdate));
		// A black shadow with no offset and a radius of 2 scaled pixels outlines the text evenly.
		text.setShadowLayer(2*dimens, 0, 0, Color.BLACK);
		text.setPadding(0, 0, (int)(dimens*4), 0);
		
	}

	public void setText(String text) {
		this.text.setText(text);	
	}

	/**
	 * color is a colour int applied to both texts; background is a drawable resource id.
	 */
	public void setThems(int color, int background) {
		text.setTextColor(color);
		name.setTextColor(color);
		setBackgroundResource(background);
	}
}
