/*
 * Receives the adapter position of a tapped menu button; the receiver maps it back to its own item
 * list.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

public interface MenuButtonListener {
    void onMenuButtonClick(int pos);
}
