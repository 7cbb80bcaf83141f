/*
 * Maps time zone ids onto a fixed list of zones read from the time_zone_data.json asset, and
 * formats instants shifted between zones. findZoneId lazily loads that list into two static
 * parallel lists and resolves an id by exact name, by last path segment or by identical rules.
 * getDefaultTimeZoneId and resolveZoneIdAsync build on it; the latter runs the lookup on the disk
 * IO executor and answers on the main handler. The format helpers move an instant by the
 * raw-offset difference of two zones, correct for daylight time, and hand the result to DateUtils.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.schedule.TimeZoneItem;
import com.belrazo.util.AppExecutors;

import app.ApplicationDelegate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * Filled together by loadZoneData, so index i in both lists refers to the same zone; zoneIds
     * serves the name checks and zoneInfos the rules check.
     */
    private static ArrayList<String> zoneIds = new ArrayList<>();
    private static ArrayList<TimeZoneItem> zoneInfos = new ArrayList<>();

    /**
     * The first lookup may read and parse the asset, so it runs off the main thread. The callback
     * is posted to the main handler and receives "" when nothing matched.
     */
    public static void resolveZoneIdAsync(String tz, Callback<String> callback) {
        AppExecutors.diskIO().execute(() -> resolveZoneAndDeliver(tz, callback));
    }

    private static void resolveZoneAndDeliver(String tz, Callback<String> callback) {
        String zoneId = findZoneId(tz);
        AppExecutors.mainHandler().post(() -> deliverResult(callback, zoneId));
    }

    private static void deliverResult(Callback<String> callback, String zoneId) {
        callback.onSuccess(zoneId);
    }

    /**
     * Tries the device zone first, then the timezone stored in the user settings, and falls back
     * to America/Los_Angeles when neither resolves to a listed zone.
     */
    public static String getDefaultTimeZoneId() {
        TimeZone timeZone = TimeZone.getDefault();
        String zoneId = timeZone.getID();
        zoneId = findZoneId(zoneId);
        if (TextUtils.isEmpty(zoneId)) {
            BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
            User2 settings = impl.getSettings();
            String tz = settings.getTimezone();
            if (tz != null && !TextUtils.isEmpty(tz)) {
                zoneId = findZoneId(tz);
            }
        }
        return TextUtils.isEmpty(zoneId) ? "America/Los_Angeles" : zoneId;
    }

    /**
     * Subtracts the target raw offset minus the platform raw offset; a target of +9 h and a
     * platform of 0 h moves the instant back 9 h. It then adds an hour when only the platform zone
     * is in daylight time at the shifted instant, or removes one when only the target is. With
     * either zone null, the instant is formatted unchanged.
     */
    private static String formatShiftedTime(Context context, long timeMillis, TimeZone targetTimeZone, TimeZone platformTimeZone) {
        if (targetTimeZone != null && platformTimeZone != null) {
            timeMillis -= (long)(targetTimeZone.getRawOffset() - platformTimeZone.getRawOffset());
            if (!targetTimeZone.inDaylightTime(new Date(timeMillis)) && platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (targetTimeZone.inDaylightTime(new Date(timeMillis)) && !platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, timeMillis, 65556);
    }

    /**
     * Applies the same shift and DateUtils flags as formatShiftedTime, but is callable from
     * outside the class.
     */
    public static String formatDateTimeShiftedPlain(Context context, long timeMillis, TimeZone targetTimeZone, TimeZone platformTimeZone) {
        if (targetTimeZone != null && platformTimeZone != null) {
            timeMillis -= (long)(targetTimeZone.getRawOffset() - platformTimeZone.getRawOffset());
            if (!targetTimeZone.inDaylightTime(new Date(timeMillis)) && platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (targetTimeZone.inDaylightTime(new Date(timeMillis)) && !platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, timeMillis, 65556);
    }

    /**
     * Applies the same shift, but the DateUtils flags are a different constant OR-ed with
     * AndroidUtils.getTimeFormatFlag for the given context.
     */
    public static String formatDateTimeShifted(Context context, long timeMillis, TimeZone targetTimeZone, TimeZone platformTimeZone) {
        if (targetTimeZone != null && platformTimeZone != null) {
            timeMillis -= (long)(targetTimeZone.getRawOffset() - platformTimeZone.getRawOffset());
            if (!targetTimeZone.inDaylightTime(new Date(timeMillis)) && platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis += 3600000L;
            } else if (targetTimeZone.inDaylightTime(new Date(timeMillis)) && !platformTimeZone.inDaylightTime(new Date(timeMillis))) {
                timeMillis -= 3600000L;
            }
        }

        return DateUtils.formatDateTime(context, timeMillis, AndroidUtils.getTimeFormatFlag(context) | 65557);
    }

    /**
     * Shifts the same instant from srcTz against dstTz and against platformTz, then compares the
     * two formatted strings. Differences finer than what the format prints count as the same.
     */
    public static boolean isSameDisplayTime(Context context, long timeMillis, TimeZone srcTz, TimeZone dstTz, TimeZone platformTz) {
        return TextUtils.equals(formatShiftedTime(context, timeMillis, srcTz, dstTz), formatShiftedTime(context, timeMillis, srcTz, platformTz));
    }

    public static TimeZoneItem createZoneInfo(String zoneId) {
        TimeZoneItem zone = new TimeZoneItem();
        zone.setName(zoneId);
        fillZoneDetails(zone);
        return zone;
    }

    /**
     * Rebuilds the TimeZone from the item's name, replacing any zone already set on the item. The
     * English name uses the daylight variant when the zone is in daylight time right now.
     */
    public static void fillZoneDetails(TimeZoneItem zone) {
        String zoneId = zone.getName();
        TimeZone timeZone = TimeZone.getTimeZone(zoneId);
        zone.setTimeZone(timeZone);
        Calendar calendar = Calendar.getInstance();
        if (timeZone.inDaylightTime(calendar.getTime())) {
            zone.setDisplayName(timeZone.getDisplayName(true, 1, Locale.ENGLISH));
        } else {
            zone.setDisplayName(timeZone.getDisplayName(Locale.ENGLISH));
        }

        zone.setCode(CountFormatter.getTimeZoneCode(timeZone));
    }

    /**
     * The emptiness check sits inside the synchronized method, so concurrent first callers parse
     * the asset once. An asset with no entries leaves the lists empty, and it is parsed again on
     * the next call.
     */
    private static synchronized void loadZoneData() {
        if (zoneIds.isEmpty()) {
            Context context = ApplicationDelegate.getContext();
            String json = AssetReader.readAssetAsString(context, "time_zone_data.json");
            JsonArray jsonArray = new JsonParser().parse(json).getAsJsonArray();
            Gson gson = new Gson();
            for (JsonElement element : jsonArray) {
                TimeZoneItem zone = gson.fromJson(element, TimeZoneItem.class);
                fillZoneDetails(zone);
                zoneIds.add(zone.getName());
                zoneInfos.add(zone);
            }
        }

    }

    /**
     * The lookup runs in order. First, an exact listed id. Next, the first listed id containing
     * the input's last '/' segment; for example, "Asia/Calcutta" matches any listed id containing
     * "Calcutta". Then the first zone whose rules equal TimeZone.getTimeZone(input), which is GMT
     * for an unrecognized id. Otherwise it returns "". An empty input reaches the second step with
     * segment "" and returns the first listed id.
     */
    public static String findZoneId(String zoneId) {
        loadZoneData();
        if (zoneIds.contains(zoneId)) {
            return zoneId;
        }
        for (String id : zoneIds) {
            String[] parts = zoneId.split("/");
            if (parts.length > 0 && id.contains(parts[parts.length - 1])) {
                return id;
            }
        }
        TimeZone target = TimeZone.getTimeZone(zoneId);
        for (TimeZoneItem zone : zoneInfos) {
            if (target.hasSameRules(zone.getTimeZone())) {
                return zone.getName();
            }
        }
        return "";
    }
}
