/*
 * Shows a horizontal row of three tab buttons and animates the chosen one as selected. changeAnim
 * marks the clicked button open and the rest closed, starting a vertical scale on each.
 * onAnimationEnd then sets the final heights, swaps the bottom indicator drawable, sets background
 * alpha and runs a short fade. The animation objects are shared by all buttons, so onAnimationEnd
 * tells open from close by instance and then checks each button's isopen flag.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Vector;

public class ButtonHorosChange extends LinearLayout implements
		Animation.AnimationListener {

	private Vector<ButtonHoros> button;
	private Context context;
	/**
	 * Height is the closed button height in scaled pixels; open buttons get 1.3 times that.
	 */
	private static int ToDay = 0, ToMorowDay = 1, ToWeek = 0, Height = 50;

	class ButtonHoros {
		Button button;
		boolean isopen;
	}

	ScaleAnimation scaleanimopen, scaleanimclose;
	AlphaAnimation alphaanimopen, alphaanimclose;
	Drawable im, imselect;
	Resources res;
	float scale;

	public ButtonHorosChange(Context context) {
		super(context);
		res = context.getResources();
		scale = context.getResources().getDisplayMetrics().scaledDensity;
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				(int) (300 * scale), LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		setLayoutParams(param);
		setOrientation(LinearLayout.HORIZONTAL);
		this.context = context;
		// Scales only the Y axis, 1 to 1.3 for open and 1 to 0.7 for close; the listener lets
		// onAnimationEnd apply the matching layout.
		scaleanimopen = new ScaleAnimation(1, 1, 1, 1.3f);
		scaleanimopen.setDuration(400);
		scaleanimopen.setAnimationListener(this);
		scaleanimclose = new ScaleAnimation(1, 1, 1, 0.7f);
		scaleanimclose.setDuration(400);
		scaleanimclose.setAnimationListener(this);
		alphaanimopen = new AlphaAnimation(0.8f, 1f);
		alphaanimopen.setDuration(500);
		alphaanimopen.setAnimationListener(this);
		alphaanimclose = new AlphaAnimation(1f, 0.98f);
		alphaanimclose.setDuration(500);
		alphaanimclose.setAnimationListener(this);

		im = res.getDrawable(R.drawable.buttonimg);
		imselect = res.getDrawable(R.drawable.buttonimgselect);
		// setCompoundDrawables draws with a drawable's bounds rather than its intrinsic size, so
		// both indicators get a 60 by 15 box here.
		im.setBounds(0, 0, 60, 15);
		imselect.setBounds(0, 0, 60, 15);

		button = new Vector<ButtonHoros>();
		button.add(SettingButton("ToDay", res.getText(R.string.re_tabl_horos_seg) .toString()));
		button.add(SettingButton("ToMorow", res.getText(R.string.re_tabl_horos_zav).toString()));
		button.add(SettingButton("thisWeek", res.getText(R.string.re_tabl_horos_thisweek).toString()));

		for (int i = 0; i < button.size(); i++) {
			addView(button.get(i).button);
		}

	}

	private ButtonHoros SettingButton(String Name, String text) {
		ButtonHoros tmp = new ButtonHoros();
		tmp.button = new Button(context);
		tmp.button.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, (int) (Height * scale), 1f));
		tmp.button.setText(text);
		tmp.button.setTag(Name);
		tmp.button.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		tmp.button.setBackgroundResource(R.drawable.buttontab);
		tmp.button.setTextColor(res.getColor(R.color.youdate));
		tmp.isopen = false;
		return tmp;
	}

	public void setListButton(OnClickListener i) {
		for (ButtonHoros tmp : button) {
			tmp.button.setOnClickListener(i);
		}
	}

	/**
	 * The matching button becomes open and unclickable, so clicking it again does nothing; every
	 * other button becomes clickable and closed.
	 */
	public void changeAnim(View v) {
		for (ButtonHoros tmp : button) {
			if (v == tmp.button) {
				tmp.button.setClickable(false);
				tmp.button.startAnimation(scaleanimopen);
				// Concatenation keeps only the plain text, which is then wrapped in bold HTML.
				tmp.button.setText(Html.fromHtml("<b>" + tmp.button.getText()
						+ "</b>"));
				tmp.isopen = true;
			} else {
				tmp.button.setClickable(true);
				tmp.button.startAnimation(scaleanimclose);
				// Drops every '<', '>', '/' and lowercase 'b' character from the plain label text.
				tmp.button.setText(tmp.button.getText().toString()
						.replaceAll("([<>b//])", ""));
				tmp.isopen = false;
			}
		}
	}

	/**
	 * buttonid is a zero-based index, 0 to 2, in the order the buttons were added; the click
	 * reaches the listener set by setListButton.
	 */
	public void performClickId(int buttonid) {
		button.get(buttonid).button.performClick();
	}

	public void changeTham(int BackgrDraw, int color) {
		for (ButtonHoros tmp : button) {
			tmp.button.setBackgroundResource(BackgrDraw);
			tmp.button.setTextColor(color);
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		if (animation == scaleanimopen) {
			for (ButtonHoros tmp : button) {
				if (tmp.isopen) {
					// Example: with Height 50 and scale 2, an open button becomes 130 px tall and
					// a closed one 100 px.
					tmp.button.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (Height * scale
									* 1.3), 1f));
					tmp.button.setCompoundDrawables(null, null, null, imselect);
					tmp.button.getBackground().setAlpha(255);
					tmp.button.startAnimation(alphaanimopen);
				}
			}
		}
		if (animation == scaleanimclose) {
			for (ButtonHoros tmp : button) {
				if (!tmp.isopen) {
					tmp.button.setLayoutParams(new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, (int) (Height * scale), 1f));
					tmp.button.setCompoundDrawables(null, null, null, im);
					tmp.button.getBackground().setAlpha(200);
					tmp.button.startAnimation(alphaanimclose);
				}
			}
		}
	}

	/**
	 * fon is added in pixels to each current size, e.g. 30 px plus 4 gives 34 px. The row then
	 * wraps its content instead of keeping the fixed 300 scaled pixels.
	 */
	public void setTextSizeUp(int fon) {
		for (ButtonHoros tmp : button) {
			tmp.button.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					tmp.button.getTextSize() + fon);
		}
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.gravity = Gravity.CENTER;
		setLayoutParams(param);
	}
}
