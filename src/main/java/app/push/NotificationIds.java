/*
 * Maps push event ids to notification ids, caching in a static map each id found in the private
 * "notifications" preferences.
 */
package app.push;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationIds {
    static Map<String, Integer> ids = new HashMap<>();
    static Map<Integer, List<String>> groups = new HashMap<>();

    public static int getNotificationId(Context context, String eventId) {
        if (ids.containsKey(eventId)) {
            return ids.get(eventId);
        }
        int value = readStoredId(context, eventId);
        // -1 means no stored id; it is not cached, so a later call reads preferences again.
        if (value != -1) {
            ids.put(eventId, value);
            return value;
        }
        return -1;
    }

    private static int readStoredId(Context context, String eventId) {
        return context.getSharedPreferences("notifications", Context.MODE_PRIVATE).getInt(eventId, -1);
    }
}
