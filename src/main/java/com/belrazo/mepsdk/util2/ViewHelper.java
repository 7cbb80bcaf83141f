package com.belrazo.mepsdk.util2;

import android.graphics.Paint;
import android.util.TypedValue;
import android.widget.TextView;

import app.ApplicationDelegate;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class ViewHelper {

    private static Map<String, Long> lastCallTimes = new HashMap<>();
    private static int throttleMillis = 600;

    /**
     * Up to 10s the bar has the minimal length; above 10s, each second adds a fixed length.
     *
     * @param millis ms
     */
    public static int computeBarWidth(long millis) {
        // The cast binds before the division. For example, 25,000 ms is 25 s, giving 30dp in px
        // plus 15 times (120dp in px / 50), with the division done in integers.
        int seconds = (int) millis / 1000;
        if (seconds > 10) {
            return UiUtils.dpToPx(ApplicationDelegate.getContext(), 30)
                    + UiUtils.dpToPx(ApplicationDelegate.getContext(), 120) / 50 * (seconds - 10)
                    ;
        }

        return UiUtils.dpToPx(ApplicationDelegate.getContext(), 30);
    }

    /**
     * Does nothing before layout, while the width is 0. Text that fits stays at maxTextSize.
     * Otherwise it shrinks in proportion to the overflow, never below minTextSize.
     */
    public static void fitTextSize(TextView view, int maxTextSize, int minTextSize) {
        Paint paint = view.getPaint();
        int width = view.getWidth();
        if (width == 0) {
            return;
        }
        // The size must be set before measuring, because the paint measures at its current size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxTextSize);
        float desiredWidth = paint.measureText(view.getText().toString());
        float scale = width / desiredWidth;
        if (scale <= 1f) {
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(minTextSize, maxTextSize * scale));
        }
    }

    /**
     * Check if the calling line is throttled or not.
     * HOW TO USE:
     * - Add at the beginning of a view method.
     * - If the condition is TRUE, stop the rest of the current method; if FALSE,
     * continue with the rest of it.
     * <p>
     * IMPORTANT NOTES:
     * 1. Each call reads the stack trace, please avoid putting it in a method which is
     * executed frequently.
     * 2. Calls from the same line inside the throttle time (600ms) are reported as throttled.
     */
    public static boolean isThrottled() {
        // Clearing at over 1000 call sites also resets every throttle window.
        if (lastCallTimes.size() > 1000) {
            lastCallTimes.clear();
        }

        // Index 1 is the direct caller. The key is its file name plus line number.
        final StackTraceElement element = new Throwable().getStackTrace()[1];
        String identity = element.getFileName() + element.getLineNumber();
        Long lastTime = lastCallTimes.get(identity);
        long newTime = System.currentTimeMillis();
        // The time is stored even when the call is throttled, so calls repeated every 500 ms stay
        // throttled indefinitely.
        lastCallTimes.put(identity, newTime);

        // A first call has no stored time, so diff equals the current time and the call is not
        // throttled.
        long diff = newTime - (lastTime == null ? 0 : lastTime);

        // diff > 0 lets a second call within the same millisecond pass, and a clock moved
        // backwards passes too.
        if (diff > 0 && diff < throttleMillis) {
            // Called again too shortly, ignore it
            return true;
        }
        return false;
    }
}
