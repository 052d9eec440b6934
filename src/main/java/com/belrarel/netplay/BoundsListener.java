/*
 * Declares one callback that receives a rectangle as x, y, width and height.
 */
package com.belrarel.netplay;

public interface BoundsListener {
    void onBoundsChanged(int x, int y, int width, int height);
}
