/*
 * Lets list headers and homework rows report a view type and build their views.
 */
package com.pelnevan.ioliteschoolerp_studentend.homework;

import android.view.LayoutInflater;
import android.view.View;

public interface HomeworkItem {
    int getViewType();
    View getView(LayoutInflater inflater, View convertView);
}
