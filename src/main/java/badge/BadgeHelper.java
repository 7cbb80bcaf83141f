package badge;

import android.content.Context;

import app.resources.R;

/**
 * Whether the app keeps an unread count for its launcher badge (bool resource badge_enabled,
 * which a host app can override).
 */
public class BadgeHelper {
    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.badge_enabled);
    }
}
