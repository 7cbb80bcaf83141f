/*
 * Declares access to presence: querying the presence of contacts or of chosen users, updating
 * one's own status or an out-of-office period, and listeners for presence changes. PresenceData is
 * a read-only snapshot for one user. Its title, index, message and type are unpacked from a JSON
 * string by MessageData.parse. MessageData.getMessage writes those fields back as JSON, so the two
 * form a round trip.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The interaction between the app's data model and their backend service for retrieving and
 * managing the user's presence.
 *
 */
public interface PresenceInteractor {
    /**
     * Fetches the presence data.
     *
     * @param callback The callback with the presence data.
     */
    void queryContacts(Callback<List<PresenceData>> callback);

    /**
     * Fetches the presence of some users.
     *
     * @param userIds  The users whose presence data you want to fetch.
     * @param callback The callback with the presence data.
     */
    void queryPresence(Collection<String> userIds, Callback<List<PresenceData>> callback);

    void updateStatus(int status, String title, String message,
                        String payload, Callback<Void> callback);

    void updateOoo(long sendAt, long expiration, int index,
                        String title, String message, Callback<Void> callback);

    void addListener(PresenceListener listener);

    void removeListener(PresenceListener listener);

    void cleanup();

    /**
     * A callback interface for presence updates.
     */
    interface PresenceListener {

        /**
         * Tells the callback listener that presence data has changed.
         *
         * @param datas The presence data.
         */
        void onPresenceChanged(List<PresenceData> datas);
    }

    final class PresenceData {
        public final String userId;
        public final int status;
        public final String title;
        public final String message;
        public final String type;
        public final int index;
        public final long startTime;
        public final long endTime;
        public final boolean customized;
        public final long accessedTime;
        public final boolean hasPushNotification;
        public final long modifiedTime;

        public final User2 contact;

        /**
         * start and end become startTime and endTime. msgData is parsed rather than stored, so a
         * null, empty or malformed string yields an empty title, message and type, and index -1.
         */
        public PresenceData(String userId, int status, long start, long end, String msgData,
                            boolean isCustomized, long accessedTime,
                            boolean hasPushNtf, long modifiedTime, User2 contact) {
            this.userId = userId;
            this.status = status;
            this.startTime = start;
            this.endTime = end;

            MessageData msg = MessageData.parse(msgData);
            this.title = msg.title;
            this.index = msg.index;
            this.message = msg.message;
            this.type = msg.type;

            this.customized = isCustomized;
            this.accessedTime = accessedTime;
            this.hasPushNotification = hasPushNtf;
            this.modifiedTime = modifiedTime;
            this.contact = contact;
        }

        /**
         * Only the exact status value 400 counts as busy.
         */
        public boolean isBusy() {
            return status == 400;
        }

        /**
         * All four conditions must hold; e.g. status 300 with accessedTime 0, or a customized
         * entry, is not accessible.
         */
        public boolean isAccessible() {
            return status == 300 && !customized &&
                    hasPushNotification && accessedTime > 0;
        }

        @Override
        public String toString() {
            return "PresenceData{" +
                    "userId='" + userId + '\'' +
                    ", status=" + status +
                    ", title='" + title + '\'' +
                    ", message='" + message + '\'' +
                    ", type='" + type + '\'' +
                    ", index=" + index +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", isCustomized=" + customized +
                    ", accessedTime=" + accessedTime +
                    ", hasPushNtf=" + hasPushNotification +
                    '}';
        }
    }

    final class MessageData {
        public final String title;
        public final int index;
        public final String message;
        public final String type;

        /**
         * Normalizes the fields: a null title becomes empty, and message is kept only when index
         * is negative and message is non-null. E.g. index 2 with message "Out" stores "", while
         * index -1 keeps "Out". type is stored as given.
         */
        MessageData(String title, int index, String message, String type) {
            this.title = title != null ? title : "";
            this.index = index;
            this.message = index >= 0 || message == null ? "" : message;
            this.type = type;
        }

        public static MessageData parse(String msgData) {
            // Missing or empty input skips parsing and falls through to the empty default.
            if (!TextUtils.isEmpty(msgData)) {
                try {
                    JSONObject json = new JSONObject(msgData);

                    // optString yields an empty string for absent keys, so a parsed title, message
                    // and type are never null.
                    String title = json.optString("title");

                    // Index -1 means there is no DefaultIndex. A present but non-integer value
                    // throws JSONException, and the whole string then falls back to the default.
                    int index = json.has("DefaultIndex") ?
                            json.getInt("DefaultIndex") : -1;

                    String message = json.optString("msg");

                    String type = json.optString("type");

                    return new MessageData(title, index, message, type);
                } catch (JSONException e) {
                    Log.w(MessageData.class.getSimpleName(), "", e);
                }
            }

            // Reached for empty input and for any JSON error, so parse never returns null.
            return new MessageData("", -1, "", "");
        }

        /**
         * Builds the JSON that parse reads, leaving out empty strings and a negative index. E.g.
         * title "Away", index -1 and message "Back soon" give {"title":"Away","msg":"Back soon"},
         * which parses back to the same values.
         */
        String getMessage() {
            JSONObject json = new JSONObject();
            try {
                if (!TextUtils.isEmpty(title)) {
                    json.put("title", title);
                }

                //  save the index only if it is set (value >= 0)
                if (index >= 0) {
                    json.put("DefaultIndex", index);
                }

                if (!TextUtils.isEmpty(message)) {
                    json.put("msg", message);
                }

                if (!TextUtils.isEmpty(type)) {
                    json.put("type", type);
                }
            } catch (JSONException e) {
                // A put failure is only logged; the JSON built so far is still returned.
                Log.w(MessageData.class.getSimpleName(), "", e);
            }

            return json.toString();
        }
    }

}
