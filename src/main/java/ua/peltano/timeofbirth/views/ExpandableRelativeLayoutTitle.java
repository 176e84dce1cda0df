package ua.peltano.timeofbirth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Title bar of a card. The layout declares its children (title text, icon and share button) inside
 * it; the fragments look them up through findViewById on this view.
 */
public class ExpandableRelativeLayoutTitle extends RelativeLayout {

    public ExpandableRelativeLayoutTitle(Context context) {
        super(context);
    }

    public ExpandableRelativeLayoutTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableRelativeLayoutTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
