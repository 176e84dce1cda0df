/*
 * Holds one background band: a numeric boundary value, an optional label and a fill color that
 * starts as white. Setters return the object so calls can be chained. Equality and hashing use
 * only value and label and ignore color.
 */
package lecho.lib.hellocharts.model;

import android.graphics.Color;

import java.util.Arrays;

public class BackgroundValue {
	private String label;
	private float value;
	private int color;

	public BackgroundValue(float value) {
		this.color = Color.WHITE;
		setValue(value);
	}

	public float getValue() {
		return value;
	}

	public BackgroundValue setValue(float value) {

		this.value = value;
		return this;
	}

	public BackgroundValue setLabel(String label) {

		this.label = label;
		return this;
	}
	
	public BackgroundValue setColor(int color)
	{
		this.color = color;
		return this;
	}
	public int getColor()
	{
		return color;
	}
	public String getLabel() {
		return label;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		BackgroundValue that = (BackgroundValue) o;

		// Float.compare counts NaN equal to NaN but +0.0 and -0.0 as different.
		if (Float.compare(that.value, value) != 0)
			return false;
		// Two null labels are equal, but a null label never equals a non-null one.
		if (label == null || that.label == null) {
			if (label != that.label)
				return false;
		} else if (!Arrays.equals(label.toCharArray(), that.label.toCharArray()))
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Both zeros hash to 0, so +0.0 and -0.0 share a hash code.
		int result = (value != +0.0f ? Float.floatToIntBits(value) : 0);
		result = 31 * result + (label != null ? Arrays.hashCode(label.toCharArray()) : 0);
		return result;
	}
}
