/*
 * An image that slides horizontally back and forth without end inside its own vertical container.
 * Callers add getView() to their layout, call startAnim, and later call cancel, which stops the
 * motion and empties the container.
 */
package ua.peltano.timeofbirth;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class LoadingBar extends ImageView {
LinearLayout cout;
TranslateAnimation LodingAnim;
public	LoadingBar(Context context,Drawable img,int width,int height) {
	super(context);
	cout = new LinearLayout(context);
	float dist = context.getResources().getDimension(R.dimen.lodingDist);
	// Moves from -dist to +dist on x; with REVERSE and INFINITE it sweeps there and back again and
	// again.
	LodingAnim = new TranslateAnimation(-dist,dist, 0f, 0f);
	setImageDrawable(img);
	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
	params.gravity=Gravity.CENTER;
	setLayoutParams(params);
	LodingAnim.setRepeatMode(Animation.REVERSE);
	LodingAnim.setRepeatCount(Animation.INFINITE);
	cout.setOrientation(LinearLayout.VERTICAL);
	// The bar now has this container as its parent, so callers must add getView() rather than the
	// bar itself.
	cout.addView(this);
	
}
/**
 * duration is one sweep in milliseconds, so a full round trip takes twice as long.
 */
public void startAnim(int duration){
	LodingAnim.setDuration(duration);
	startAnimation(LodingAnim);
}
public void cancel (){
	LodingAnim.cancel();;
	clearAnimation();
	// The container stays wherever its parent placed it, now empty.
	cout.removeAllViews();
}
public View getView() {
	return cout;
}
}
