/*
 * Tracks presence for the signed-in user and others through a PresenceInteractorImpl, and keeps
 * presence templates stored as a JSON array in the settings tag keyed "MXPRESENCE_TEMPLATES".
 * Pushed presence updates copy the own user's status into the settings rank. The own entry goes to
 * status listeners and the whole list to batch listeners, while template tag changes go to
 * template listeners. A connected flag, set at construction and by setNetworkConnected, decides
 * whether some queries about the own user are answered locally with a fixed offline record.
 * dispose unregisters both handlers and drops every listener.
 */
package app.feed;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rpc.BinderService;

public final class PresenceManager {
    private static final String TAG = PresenceManager.class.getSimpleName();
    private final Set<StatusListener> statusListeners = new LinkedHashSet<>();
    private final Set<BatchStatusListener> batchListeners = new LinkedHashSet<>();
    private final Set<TemplatesListener> templateListeners = new LinkedHashSet<>();
    private final BinderSettingsInteractor binderService;
    /**
     * Starts from the connection state at construction and is changed afterwards only by
     * setNetworkConnected.
     */
    private boolean connected;
    /**
     * Fixed record for the own user with status 300 and every other value zero, empty, false or
     * null, used in place of server data while not connected.
     */
    private final PresenceInteractor.PresenceData offlinePresence;
    /**
     * Receives pushed presence lists from the interactor; the constructor registers it and dispose
     * removes it.
     */
    private final PresenceInteractor.PresenceListener presenceUpdateHandler = new PresenceInteractor.PresenceListener() {
        @Override
        public void onPresenceChanged(List<PresenceInteractor.PresenceData> presenceList) {
            for (PresenceInteractor.PresenceData presence : presenceList) {
                // Only the first entry for the own user is applied, because break ends the scan
                // after it.
                if (presence.userId.equals(PresenceManager.this.selfId)) {
                    Log.d(PresenceManager.TAG, "Self presence status updated: " + presence);
                    // The settings rank is updated before listeners run, so a listener that reads
                    // the settings sees the new status.
                    PresenceManager.this.binderService.getSettings().setRank(presence.status);
                    for (StatusListener listener : PresenceManager.this.statusListeners) {
                        listener.onStatusChanged(presence);
                    }
                    break;
                }
            }
            // Batch listeners get the whole list, own entry included, even when no own entry was
            // present.
            for (BatchStatusListener listener : PresenceManager.this.batchListeners) {
                listener.onBatchStatusChanged(presenceList);
            }
        }
    };
    private final PresenceInteractor presenceService;
    /**
     * Reacts only to the templates tag and ignores other keys; added and changed tags are parsed
     * again from their value, and removal reports an empty list.
     */
    private final BinderSettingsInteractor.TagListener templateUpdateHandler = new BinderSettingsInteractor.TagListener() {
        private void notifyListeners(List<PresenceTemplate> list) {
            for (TemplatesListener listener : PresenceManager.this.templateListeners) {
                listener.onTemplatesChanged(list);
            }
        }

        @Override // com.belrazo.binder.model.interactor.BinderSettingsInteractor.TagListener
        public void onTagAdded(Tag tag) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                notifyListeners(PresenceTemplate.parseTemplates(tag.getValue()));
            }
        }

        @Override // com.belrazo.binder.model.interactor.BinderSettingsInteractor.TagListener
        public void onTagChanged(Tag tag) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                notifyListeners(PresenceTemplate.parseTemplates(tag.getValue()));
            }
        }

        @Override // com.belrazo.binder.model.interactor.BinderSettingsInteractor.TagListener
        public void onTagRemoved(Tag tag) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                notifyListeners(Collections.emptyList());
            }
        }
    };
    private final String selfId;

    public interface BatchStatusListener {
        void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> collection);
    }

    public interface StatusListener {
        void onStatusChanged(PresenceInteractor.PresenceData data);
    }

    public interface TemplatesListener {
        void onTemplatesChanged(List<PresenceTemplate> list);
    }

    /**
     * selfId is read first because the offline record is built from it; both handlers are
     * registered here, so pushed changes reach listeners from construction until dispose.
     */
    PresenceManager(BinderService connection, BinderSettingsInteractor service) {
        this.selfId = connection.getUserId();
        this.connected = connection.getConnectionState() == BinderService.ConnectionState.CONNECTED;
        PresenceInteractor.PresenceData presenceData = new PresenceInteractor.PresenceData(this.selfId, 300, 0, 0, "", false, 0, false, 0, null);
        this.offlinePresence = presenceData;
        this.presenceService = new PresenceInteractorImpl(connection);
        this.presenceService.addListener(this.presenceUpdateHandler);
        this.binderService = service;
        service.addTagListener(this.templateUpdateHandler);
    }

    /**
     * After this, pushed presence and tag changes no longer reach any listener, and the
     * interactor's cleanup has been called.
     */
    void dispose() {
        this.presenceService.removeListener(this.presenceUpdateHandler);
        this.presenceService.cleanup();
        this.binderService.removeTagListener(this.templateUpdateHandler);
        this.statusListeners.clear();
        this.batchListeners.clear();
        this.templateListeners.clear();
    }

    /**
     * Returns the first tag with the templates key, or null when the settings hold none.
     */
    private Tag findTemplate() {
        for (Tag tag : this.binderService.getTags()) {
            if ("MXPRESENCE_TEMPLATES".equals(tag.getKey())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Returns a new empty list when no templates tag exists; malformed JSON yields whatever
     * entries were parsed before the error.
     */
    public List<PresenceTemplate> getTemplates() {
        Tag tag = findTemplate();
        return tag != null ? PresenceTemplate.parseTemplates(tag.getValue()) : new ArrayList<>();
    }

    /**
     * The flag is always stored, but nothing is sent or notified when there are no status
     * listeners. Going online queries the own presence and, on success, updates the rank and the
     * status listeners, ignoring errors. Going offline gives listeners the offline record and
     * leaves the rank unchanged.
     */
    void setNetworkConnected(boolean isConnected) {
        Log.d(TAG, "onNetworkStateUpdated: " + isConnected);
        this.connected = isConnected;
        if (!this.statusListeners.isEmpty()) {
            if (isConnected) {
                queryPresence(new User2(this.selfId, null), new Callback<PresenceInteractor.PresenceData>() {
                    @Override // com.belrazo.binder.model.interactor.Callback
                    public void onSuccess(PresenceInteractor.PresenceData result) {
                        PresenceManager.this.binderService.getSettings().setRank(result.status);
                        for (StatusListener listener : PresenceManager.this.statusListeners) {
                            listener.onStatusChanged(result);
                        }
                    }

                    @Override // com.belrazo.binder.model.interactor.Callback
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
                return;
            }
            for (StatusListener listener : this.statusListeners) {
                listener.onStatusChanged(this.offlinePresence);
            }
        }
    }

    /**
     * With a callback, a query about the own user while disconnected is answered at once with the
     * offline record and nothing is sent. Otherwise only the first result is passed on, and an
     * empty result is logged without calling the callback. With a null callback the query is still
     * sent, with null passed to the interactor.
     */
    public void queryPresence(final User2 user, final Callback<PresenceInteractor.PresenceData> callback) {
        Callback<List<PresenceInteractor.PresenceData>> temp = null;
        if (callback != null) {
            if (this.connected || !TextUtils.equals(this.selfId, user.getUserId())) {
                temp = new Callback<List<PresenceInteractor.PresenceData>>() {
                    @Override
                    public void onSuccess(List<PresenceInteractor.PresenceData> result) {
                        if (result.isEmpty()) {
                            Log.w(PresenceManager.TAG, "User({}) presence status query result empty!", user.getUserId());
                            return;
                        }
                        PresenceInteractor.PresenceData presence = result.get(0);
                        Log.d(PresenceManager.TAG, "User({}) presence status query result: {}", user.getUserId(), presence);
                        callback.onSuccess(result.get(0));
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                };
            } else {
                callback.onSuccess(this.offlinePresence);
                return;
            }
        }
        this.presenceService.queryPresence(Collections.singletonList(user.getUserId()), temp);
    }

    /**
     * Users are indexed by id, skipping null users and empty ids; of two users sharing an id only
     * the later one is kept and updated. Each result matching an indexed user sets its rank to the
     * status and its viewer to the whole record, except the own user while disconnected, who gets
     * the offline record. Results for unknown ids are skipped, then the callback, if any, gets
     * null.
     */
    public <T extends User2> void fetchPresence(final List<T> people, final Callback<Void> callback) {
        Log.d(TAG, "query, users size = {}", people.size());
        final Map<String, T> usersById = new HashMap<>();
        for (T user : people) {
            if (!(user == null || TextUtils.isEmpty(user.getUserId()))) {
                usersById.put(user.getUserId(), user);
            }
        }
        this.presenceService.queryPresence(usersById.keySet(), new Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceInteractor.PresenceData> result) {
                for (PresenceInteractor.PresenceData presence : result) {
                    User2 user = (User2) usersById.get(presence.userId);
                    if (user != null) {
                        if (PresenceManager.this.connected || !TextUtils.equals(PresenceManager.this.selfId, user.getUserId())) {
                            user.setRank(presence.status);
                            user.setViewer(presence);
                        } else {
                            user.setRank(PresenceManager.this.offlinePresence.status);
                            user.setViewer(PresenceManager.this.offlinePresence);
                        }
                    }
                }
                usersById.clear();
                Callback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(null);
                }
            }

            @Override // com.belrazo.binder.model.interactor.Callback
            public void onError(int errorCode, String errorMessage) {
                Callback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * The id map only drops null users, empty ids and duplicates before the query. Results are
     * passed on unchanged, without the offline substitution that fetchPresence applies, and an
     * empty result is logged without calling the callback.
     */
    public <T extends User2> void queryPresenceList(final List<T> people, final Callback<List<PresenceInteractor.PresenceData>> callback) {
        Log.d(TAG, "query, users size = {}", people.size());
        final Map<String, T> usersById = new HashMap<>();
        for (T user : people) {
            if (!(user == null || TextUtils.isEmpty(user.getUserId()))) {
                usersById.put(user.getUserId(), user);
            }
        }
        this.presenceService.queryPresence(usersById.keySet(), new Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceInteractor.PresenceData> result) {
                usersById.clear();
                if (result.isEmpty()) {
                    Log.w(PresenceManager.TAG, "Users({}) presence status query result empty!", people);
                    return;
                }
                Callback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onSuccess(result);
                }
            }

            @Override // com.belrazo.binder.model.interactor.Callback
            public void onError(int errorCode, String errorMessage) {
                Callback resultCallback = callback;
                if (resultCallback != null) {
                    resultCallback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Goes straight to queryContacts; neither the connected flag nor the offline record is
     * applied.
     */
    public void queryAllPresence(Callback<List<PresenceInteractor.PresenceData>> callback) {
        this.presenceService.queryContacts(callback);
    }

    public void setSelfPresence(long oooFrom, long oooTo, int status, String title, String description, Callback<Void> callback) {
        this.presenceService.updateOoo(oooFrom, oooTo, status, title, description, callback);
    }

    public void resetSelfPresence(Callback<Void> callback) {
        this.presenceService.updateOoo(0, 0, -1, "", "", callback);
    }

    public void addStatusListener(StatusListener listener) {
        this.statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        this.statusListeners.remove(listener);
    }

    public void addBatchStatusListener(BatchStatusListener listener) {
        this.batchListeners.add(listener);
    }

    public void removeBatchStatusListener(BatchStatusListener listener) {
        this.batchListeners.remove(listener);
    }

    public void addTemplatesListener(TemplatesListener listener) {
        this.templateListeners.add(listener);
    }

    public void removeTemplatesListener(TemplatesListener listener) {
        this.templateListeners.remove(listener);
    }

    /**
     * The templates are serialized first. When the tag exists, its value is set through attachTag;
     * otherwise renameTag is called with the templates key and the value. This method does not
     * call template listeners itself.
     */
    public void updateTemplates(List<PresenceTemplate> templates, Callback<Void> callback) {
        Tag tag = findTemplate();
        String value = PresenceTemplate.toJsonArray(templates);
        if (tag != null) {
            this.binderService.attachTag(tag, value, callback);
        } else {
            this.binderService.renameTag("MXPRESENCE_TEMPLATES", value, callback);
        }
    }

    public void setSelfPresenceStatus(int status, String title, String description, String oooExpireDate, Callback<Void> callback) {
        this.presenceService.updateStatus(status, title, description, oooExpireDate, callback);
    }

    /**
     * Immutable record of one template; equality and hash both use status, title and description.
     */
    public static final class PresenceTemplate {
        public final String description;
        public final int status;
        public final String title;

        public PresenceTemplate(int status, String title, String description) {
            this.status = status;
            this.title = title;
            this.description = description;
        }

        /**
         * description is written only when non-empty, so a null and an empty description give the
         * same JSON. A JSONException is logged and the array built so far is returned.
         */
        private static String toJsonArray(List<PresenceTemplate> list) {
            JSONArray result = new JSONArray();
            try {
                for (PresenceTemplate item : list) {
                    JSONObject entry = new JSONObject();
                    entry.put("status", item.status);
                    entry.put("title", item.title);
                    if (!TextUtils.isEmpty(item.description)) {
                        entry.put("description", item.description);
                    }
                    result.put(entry);
                }
            } catch (JSONException e) {
                Log.w(PresenceManager.TAG, "", e);
            }
            return result.toString();
        }

        /**
         * Entries lacking status or title are skipped. A missing description comes back from
         * optString as an empty string, so a template saved with a null description reads back
         * unequal to the original. Invalid JSON or a non-object element stops parsing; the error
         * is logged and the entries read before it are returned.
         */
        private static List<PresenceTemplate> parseTemplates(String tagValue) {
            List<PresenceTemplate> list = new ArrayList<>();
            try {
                JSONArray array = new JSONArray(tagValue);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj.has("status") && obj.has("title")) {
                        list.add(new PresenceTemplate(obj.getInt("status"), obj.getString("title"), obj.optString("description")));
                    }
                }
            } catch (JSONException e) {
                Log.w(PresenceManager.TAG, "", e);
            }
            return list;
        }

        /**
         * True only for status 400.
         */
        public boolean isBusy() {
            return this.status == 400;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (other == null || PresenceTemplate.class != other.getClass()) {
                return false;
            }
            PresenceTemplate that = (PresenceTemplate) other;
            if (this.status != that.status || !Objects.equals(this.title, that.title) || !Objects.equals(this.description, that.description)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            return Objects.hash(Integer.valueOf(this.status), this.title, this.description);
        }
    }
}
