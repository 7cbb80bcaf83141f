/*
 * Detects the soft keyboard opening and closing by watching the visible window height of an
 * activity's decor view on every global layout pass. attach builds the listener, which registers
 * itself on the view tree observer, and then stores the callback; detach must be called to
 * unregister it.
 */
package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrazo.util.Log;

public class SoftKeyboardListener {

    public interface Callback {
        void onKeyboardShown(int height);
        void onKeyboardHidden(int height);
    }

    /**
     * keyboardShown and visibleHeight change only inside the layout callback; visibleHeight is the
     * height at which the last transition was reported.
     */
    private boolean keyboardShown = false;
    private int visibleHeight;
    private View rootView;
    private Callback listener;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener;


    public static SoftKeyboardListener attach(Activity activity, Callback callback) {
        Log.d("SoftKeyboardListener", "setListener()");
        SoftKeyboardListener listener = new SoftKeyboardListener(activity);
        listener.setListener2(callback);
        return listener;
    }


    private SoftKeyboardListener(Activity activity) {

        rootView = activity.getWindow().getDecorView();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);

                int heightDiff = r.height();
                // The first layout only records a baseline; zero means no baseline yet.
                if (visibleHeight == 0) {
                    visibleHeight = heightDiff;
                    return;
                }

                if (visibleHeight == heightDiff) {
                    return;
                }

                // A change of the visible height by more than 200 px counts as the keyboard opening or closing.
                if (visibleHeight - heightDiff > 200 && !keyboardShown) {
                    // Without a callback the state flag stays unchanged but the baseline still
                    // moves.
                    if (listener != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardShow()");
                        keyboardShown = true;
                        listener.onKeyboardShown(visibleHeight);
                    }
                    visibleHeight = heightDiff;
                }

                if (heightDiff - visibleHeight > 200 && keyboardShown) {
                    if (listener != null) {
                        Log.d("SoftKeyboardListener", "onKeyboardHide()");
                        keyboardShown = false;
                        listener.onKeyboardHidden(heightDiff);
                    }
                    visibleHeight = heightDiff;
                }
            }
        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

    }


    private void setListener2(Callback listener) {
        this.listener = listener;
    }


    public void detach() {
        Log.d("SoftKeyboardListener", "removeGlobalLayoutListener()");
        if (rootView != null && layoutListener != null) {
            ViewTreeObserver observer = this.rootView.getViewTreeObserver();
            observer.removeOnGlobalLayoutListener(layoutListener);
        }
    }

}
