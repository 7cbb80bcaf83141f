/*
 * Static helper that detaches a global-layout listener from the given view tree observer.
 */
package ui.layout;

import android.view.ViewTreeObserver;

public class LayoutListenerUtils {
    public static void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        observer.removeOnGlobalLayoutListener(listener);
    }
}
