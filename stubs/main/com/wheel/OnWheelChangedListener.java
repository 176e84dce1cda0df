// Stand-in for the wheel widget library's OnWheelChangedListener: hears every change of a
// WheelView's current item.
package com.wheel;

public interface OnWheelChangedListener {

    void onChanged(WheelView wheel, int oldValue, int newValue);
}
