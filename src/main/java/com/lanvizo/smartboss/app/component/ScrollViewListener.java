/*
 * A callback that receives an ObservableScrollView's new and old scroll offsets.
 */
package com.lanvizo.smartboss.app.component;

public interface ScrollViewListener {

    void onScrollChanged(ObservableScrollView scrollView, 
            int x, int y, int oldx, int oldy);
}
