package ua.peltano.timeofbirth;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size is the largest that lets the whole text fit its bounds, wrapped into
 * lines and with no word broken, but never larger than the size set with setTextSize.
 */
public class AutoResizeTextView extends TextView {
    private float maxTextSize;
    private final float minTextSize;

    public AutoResizeTextView(Context context) {
        super(context);
        maxTextSize = getTextSize();
        minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 6,
                context.getResources().getDisplayMetrics());
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        maxTextSize = getTextSize();
        fitText(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitText(w, h);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitText(getWidth(), getHeight());
    }

    private void fitText(int width, int height) {
        int w = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int h = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (w <= 0 || h <= 0 || text == null || text.length() == 0) return;

        TextPaint paint = new TextPaint(getPaint());
        float size = maxTextSize;
        if (!fits(paint, text, size, w, h)) {
            // Halves the range between a size that fits and one that does not, down to half a pixel.
            float low = minTextSize, high = maxTextSize;
            while (high - low > 0.5f) {
                float mid = (low + high) / 2;
                if (fits(paint, text, mid, w, h)) low = mid;
                else high = mid;
            }
            size = low;
        }
        if (size != getTextSize()) super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    private boolean fits(TextPaint paint, CharSequence text, float size, int w, int h) {
        paint.setTextSize(size);
        for (String word : text.toString().split("\\s+")) {
            if (paint.measureText(word) > w) return false;
        }
        StaticLayout layout = new StaticLayout(text, paint, w, Layout.Alignment.ALIGN_NORMAL,
                getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
        return layout.getHeight() <= h;
    }
}
