// Stand-in for the wheel widget library's adapter type: what a WheelView asks of the list it shows.
package com.wheel;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {

    int getItemsCount();

    /** The view showing item index, reusing convertView when it is not null; parent may be null. */
    View getItem(int index, View convertView, ViewGroup parent);
}
