/*
 * Declares a listener told which axis line was selected, which also receives deselection
 * callbacks.
 */
package lecho.lib.hellocharts.listener;

import lecho.lib.hellocharts.model.AxisValue;

public interface LineChartOnAxisLineSelect extends OnValueDeselectListener {
	public void onAxisLineSelected(int axis, int firstIndex, AxisValue value);
}
