/*
 * Each helper fetches the SDK's stored context from SdkManager on every call and reads one
 * resource through it, so SdkManager.setContext must have run before any of them is used.
 */
package core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.belrazo.binder.model.SdkManager;

/**
 * Reads the app's resources through the context that the SDK was given at start-up
 * (SdkManager.setContext).
 */
public final class ResourceUtil {
    private ResourceUtil() {
    }

    public static Context getAppContext() {
        return SdkManager.getContext();
    }

    public static String getString(int resId, Object... formatArgs) {
        // Fills the string's format specifiers from formatArgs through Context.getString(int,
        // Object...).
        return getAppContext().getString(resId, formatArgs);
    }

    public static String getStringById(int resId) {
        return getAppContext().getString(resId);
    }

    public static String getQuantityString(int resId, int quantity, Object... formatArgs) {
        // The quantity picks the plural form under the locale's rules and formatArgs fill its
        // placeholders, so the count is usually passed in both.
        return getAppContext().getResources().getQuantityString(resId, quantity, formatArgs);
    }

    public static int getDimensionPixelSize(int resId) {
        return getAppContext().getResources().getDimensionPixelSize(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    public static Drawable getDrawable(int resId) {
        return ContextCompat.getDrawable(getAppContext(), resId);
    }
}
