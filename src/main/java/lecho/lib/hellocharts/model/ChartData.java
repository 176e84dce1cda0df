package lecho.lib.hellocharts.model;

import android.graphics.Typeface;

/**
 * Base interface for all chart data models. The fork adds the background bands, which only line
 * chart data holds.
 */
public interface ChartData {

    public void update(float scale);

    public void finish();

    public Axis getAxisXBottom();

    public void setAxisXBottom(Axis axisX);

    public Axis getAxisYLeft();

    public void setAxisYLeft(Axis axisY);

    public Axis getAxisXTop();

    public void setAxisXTop(Axis axisX);

    public Axis getAxisYRight();

    public void setAxisYRight(Axis axisY);

    public int getValueLabelTextColor();

    public void setValueLabelsTextColor(int color);

    public int getValueLabelTextSize();

    public void setValueLabelTextSize(int size);

    public Typeface getValueLabelTypeface();

    public void setValueLabelTypeface(Typeface typeface);

    public boolean isValueLabelBackgroundEnabled();

    public void setValueLabelBackgroundEnabled(boolean isValueLabelBackgroundEnabled);

    public boolean isValueLabelBackgroundAuto();

    public void setValueLabelBackgroundAuto(boolean isValueLabelBackgrountAuto);

    public int getValueLabelBackgroundColor();

    public void setValueLabelBackgroundColor(int valueLabelBackgroundColor);

    /**
     * Background bands drawn beneath the chart, or null for none.
     */
    public default Background getBackgroundLine() {
        return null;
    }
}
