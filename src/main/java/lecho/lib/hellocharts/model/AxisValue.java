package lecho.lib.hellocharts.model;

import java.util.Arrays;

/**
 * Single axis value, its label, and the fork's extras: a selected flag (its axis line is drawn
 * highlighted), caller's tags and the stroke width of its axis line.
 */
public class AxisValue {
    private float value;
    private char[] label;
    private boolean isSelect;
    private Object[] tags;
    /**
     * Width of this value's axis line in dp; 0 keeps the axis' own hairline.
     */
    private int strokeWidth;

    public AxisValue(float value) {
        setValue(value);
    }

    public AxisValue(float value, char[] label) {
        this.value = value;
        this.label = label;
    }

    public AxisValue(AxisValue axisValue) {
        this.value = axisValue.value;
        this.label = axisValue.label;
        this.isSelect = axisValue.isSelect;
        this.tags = axisValue.tags;
        this.strokeWidth = axisValue.strokeWidth;
    }

    public float getValue() {
        return value;
    }

    public AxisValue setValue(float value) {
        this.value = value;
        return this;
    }

    public char[] getLabel() {
        return label;
    }

    public AxisValue setLabel(String label) {
        this.label = label.toCharArray();
        return this;
    }

    public char[] getLabelAsChars() {
        return label;
    }

    public AxisValue setLabel(char[] label) {
        this.label = label;
        return this;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public AxisValue setSelect(boolean isSelect) {
        this.isSelect = isSelect;
        return this;
    }

    public Object[] getTags() {
        return tags;
    }

    public AxisValue setTags(Object[] tags) {
        this.tags = tags;
        return this;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public AxisValue setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }

    /**
     * Only the value and the label count, as for the plain axis value.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AxisValue that = (AxisValue) o;
        return Float.compare(that.value, value) == 0 && Arrays.equals(label, that.label);
    }

    @Override
    public int hashCode() {
        return 31 * Float.floatToIntBits(value) + Arrays.hashCode(label);
    }
}
