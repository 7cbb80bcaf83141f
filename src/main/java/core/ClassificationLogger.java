package core;

import android.content.Context;

import com.clevertap.android.sdk.CleverTapAPI;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the user's classification (the bank code the app was launched with) on the analytics
 * profile, so later events are grouped by it. Nothing is recorded when analytics is not set up.
 */
public class ClassificationLogger {
    public static void setClassification(Context context, String classification) {
        CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(context);
        if (clevertap != null) {
            Map<String, Object> profile = new HashMap<>();
            profile.put("classification", classification);
            clevertap.pushProfile(profile);
        }
    }
}
