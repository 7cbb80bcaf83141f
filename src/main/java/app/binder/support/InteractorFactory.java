package app.binder.support;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.ArrayMap;

import app.ApplicationDelegate;
import account2.AccountManager;
import app.branding.OrgBranding;
import app.feed.CoreManager;
import org.apache.commons.io.IOUtils;
import app.terms.TermsStore;

import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractor;
import com.belrazo.binder.model.interactor.CallLogInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.TermsInteractor;
import com.belrazo.binder.model.interactor.TermsInteractorImpl;
import com.belrazo.binder.model.interactor.TodoInteractor;
import com.belrazo.binder.model.interactor.TodoListInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserCallLogInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton factory. Most methods build a new interactor on every call. getTermsInteractor and
 * getUserInteractor create theirs on first use and return that same instance afterwards.
 */
public class InteractorFactory {

    private UserCallLogInteractorImpl userInteractor;
    private TermsInteractorImpl termsInteractor;

    public static InteractorFactory getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private InteractorFactory() {
        // Private constructor to prevent external usage
    }

    public EntityListInteractor createBinderInteractor() {
        return new ChannelListInteractorImpl();
    }

    public BinderContentInteractor2 createAccountInteractor() {
        return new BinderFileFolderInteractor();
    }

    public BinderInteractor createMemberInteractor() {
        return new BinderInteractor2();
    }

    public TodoInteractor createChatInteractor() {
        return new TodoListInteractorImpl();
    }

    public FileImportInteractor createFileInteractor() {
        return new FileImportInteractorImpl();
    }

    /**
     * The work runs on an AsyncTask. The callback is told onSuccess(null) when the task finishes,
     * whether or not any term file was fetched.
     */
    public void replaceTerms(boolean isOffline, final Callback<Void> callback) {
        new TermReplacementTask(isOffline, callback).execute();
    }

    public TermsInteractor getTermsInteractor() {
        if (termsInteractor == null) {
            // Each success reported by the terms interactor starts a new non-offline replacement
            // task, which forwards the callback it was given.
            termsInteractor = new TermsInteractorImpl(new Callback<Callback<Void>>() {
                @Override
                public void onError2(int i, String s) {
                    Log.e("InteractorFactory", "errorCode={}, message={}", i, s);
                }

                @Override
                public void onSuccess(Callback<Void> voidCallback) {
                    new TermReplacementTask(false, voidCallback).execute();
                }
            });
        }
        return termsInteractor;
    }

    /**
     * Returns the shared MyProfileInteractorImpl instance, not a new one.
     */
    public BinderSettingsInteractor getMeetInteractor() {
        return MyProfileInteractorImpl.getInstance();
    }

    public TodoProfileInteractor createPageInteractor() {
        return new TodoProfileInteractorImpl();
    }

    public UserBinderInteractor getBinderInteractor() {
        return new UserBindersInteractorImpl();
    }

    public CallLogInteractor getUserInteractor() {
        if (userInteractor == null) {
            userInteractor = new UserCallLogInteractorImpl();
        }
        return userInteractor;
    }

    public BinderInteractor4 createSyncInteractor() {
        return new UserMeetsInteractor();
    }

    private static class SingletonHolder {
        private static final InteractorFactory INSTANCE = new InteractorFactory();
    }

    /**
     * Downloads term JSON files matching the current custom terms into filesDir/terms. TermsStore
     * is rebuilt only when the set of files changed or one of them is newer than the recorded
     * timestamps.
     */
    public static class TermReplacementTask extends AsyncTask<Void, Void, Void> {

        private Callback<Void> callback;
        private final boolean offline;

        public TermReplacementTask(boolean isOffline, Callback<Void> callback) {
            this.callback = callback;
            this.offline = isOffline;
        }

        /**
         * Reads the stored array of {name, last_modified} objects; nothing stored means "[]".
         * Missing fields become "" and 0. If parsing fails partway, the entries read before the
         * failure are kept.
         */
        private Map<String, Long> loadLastTermInfo() {
            Map<String, Long> map = new ArrayMap<>();
            String jsonString = ConfigPrefs.getString("last_term_info", "[]");
            try {
                JSONArray jsonArray = new JSONArray(jsonString);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject obj = jsonArray.optJSONObject(i);
                    map.put(obj.optString("name", ""), obj.optLong("last_modified", 0));
                }
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "malformed last term info [" + jsonString + "]", e);
            }
            return map;
        }

        /**
         * Null timestamps are written as 0. If composing the JSON fails, an empty string is
         * stored, and the next load reads that as malformed and returns no entries.
         */
        private void saveLastTermInfo(Map<String, Long> map) {
            String jsonString = "";
            try {
                JSONArray jsonArray = new JSONArray();
                for (String name : map.keySet()) {
                    Long lastModified = map.get(name);
                    if (lastModified == null) {
                        lastModified = 0L;
                    }
                    JSONObject obj = new JSONObject();
                    obj.put("name", name);
                    obj.put("last_modified", lastModified.longValue());
                    jsonArray.put(obj);
                }
                jsonString = jsonArray.toString();
            } catch (JSONException e) {
                Log.e("TermReplacementTask", "compose last term info failed", e);
            }
            ConfigPrefs.putString("last_term_info", jsonString);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("TermReplacementTask", "doInBackground: begin, mIsOffline={}", this.offline);
            OrgBranding.getInstance().start();
            Context context = ApplicationDelegate.getInstance().getApplication();
            // Without the application there is no files directory. The stored terms stay
            // untouched, and onPostExecute still notifies the callback.
            if (context == null) {
                return null;
            }

            final String TAG = "TermReplacementTask";

            final String internal = OrgBranding.getInstance().getInternalTerm();
            final String client = OrgBranding.getInstance().getClientTerm();
            final String workspace = CoreManager.getInstance().getUserManager().getSyncManager().getName();
            Log.d(TAG, "internal={}, client={}, workspace={}", internal, client, workspace);

            final Map<String, String> paramMap = new ArrayMap<>(3);
            // An empty value or exactly "Client"/"Internal" (case-sensitive) counts as default and
            // needs no file. The workspace check below ignores case.
            boolean isClientDefault = TextUtils.isEmpty(client) || client.equals("Client");
            boolean isInternalDefault = TextUtils.isEmpty(internal) || internal.equals("Internal");
            String domain = AccountManager.getInstance().getEmail();
            // Example: workspace "Deal" with client "Customer" and the default internal term gives
            // one file, deal_customer.json, under client/conversation. When all three are default,
            // no file is requested.
            if (TextUtils.isEmpty(workspace) || workspace.equalsIgnoreCase("Workspace")) {
                if (!isClientDefault) {
                    String filename = client.toLowerCase() + ".json";
                    paramMap.put(filename, String.format("https://%s/web/assets/terms/android/client/%s", domain, filename));
                }
                if (!isInternalDefault) {
                    String filename = internal.toLowerCase() + ".json";
                    paramMap.put(filename, String.format("https://%s/web/assets/terms/android/internal/%s", domain, filename));
                }
            } else {
                if (isClientDefault && isInternalDefault) {
                    String filename = workspace.toLowerCase() + ".json";
                    paramMap.put(filename, String.format("https://%s/web/assets/terms/android/conversation/%s", domain, filename));
                } else {
                    if (!isClientDefault) {
                        String filename = workspace.toLowerCase() + "_" + client.toLowerCase() + ".json";
                        paramMap.put(filename, String.format("https://%s/web/assets/terms/android/client/conversation/%s", domain, filename));
                    }
                    if (!isInternalDefault) {
                        String filename = workspace.toLowerCase() + "_" + internal.toLowerCase() + ".json";
                        paramMap.put(filename, String.format("https://%s/web/assets/terms/android/internal/conversation/%s", domain, filename));
                    }
                }
            }

            Map<String, Long> lastModifiedMap = new ArrayMap<>(paramMap.size());

            File termDir = new File(context.getFilesDir(), "terms");
            termDir.mkdirs();
            // A file that does not exist yet has lastModified 0, so the first request is
            // effectively unconditional. The body is saved only on a 200 whose Last-Modified is
            // newer than the local copy. getLastModified returns 0 when the header is absent, so
            // no body is saved then.
            for (String filename : paramMap.keySet()) {
                File term = new File(termDir, filename);
                long lastModified = term.lastModified();
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(paramMap.get(filename)).openConnection();
                    connection.setIfModifiedSince(lastModified);
                    if (connection.getLastModified() > lastModified && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream inputStream = connection.getInputStream()) {
                            try (FileOutputStream outputStream = new FileOutputStream(term)) {
                                byte[] buffer = new byte[1024];
                                int bytesRead;
                                while ((bytesRead = inputStream.read(buffer)) != -1) {
                                    outputStream.write(buffer, 0, bytesRead);
                                }
                            }
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "process " + paramMap.get(filename) + " failed", e);
                }
                // Recorded even when the request failed, so every expected filename gets an entry.
                // A file that is still missing records 0.
                lastModifiedMap.put(filename, term.lastModified());
            }

            Map<String, Long> lastTermMap = loadLastTermInfo();
            // A different entry count always forces a reload. A name with no recorded entry
            // compares against 0, so any existing file for it counts as changed.
            if (lastTermMap.size() == lastModifiedMap.size()) {
                boolean isChanged = false;
                for (String filename : lastModifiedMap.keySet()) {
                    Long lastModified = lastModifiedMap.get(filename);
                    if (lastModified == null) {
                        lastModified = 0L;
                    }

                    Long lastTerm = lastTermMap.get(filename);
                    if (lastTerm == null) {
                        lastTerm = 0L;
                    }

                    if (lastModified > lastTerm) {
                        isChanged = true;
                        break;
                    }
                }

                if (!isChanged) {
                    Log.d(TAG, "doInBackground: end");
                    return null;
                }
            }

            // parse the terms and replace the old ones
            Map<String, Map<String, String>> deltaTermsMap = new LinkedHashMap<>();
            // Files are merged in the map's iteration order. When a category and key repeat, the
            // later file wins.
            for (String filename : lastModifiedMap.keySet()) {
                File term = new File(termDir, filename);
                replaceFromFile(term, deltaTermsMap);
            }

            // The whole store is replaced. If no term file exists, it ends up empty.
            TermsStore.clear();
            for (String category : deltaTermsMap.keySet()) {
                TermsStore.put(category, deltaTermsMap.get(category));
            }

            // Saved only after a reload, so an early return keeps the previous record.
            saveLastTermInfo(lastModifiedMap);

            Log.d(TAG, "doInBackground: end");
            return null;
        }

        /**
         * Each top-level key is a category whose object maps keys to strings; these are merged
         * into termMap. A missing file is skipped. A parse error is printed and not rethrown, and
         * entries merged before the error remain.
         */
        private void replaceFromFile(File term, Map<String, Map<String, String>> termMap) {
            if (!term.exists())
                return;

            Log.d("TermReplacementTask", "replaceFromFile: {} - {}B", term.getName(), term.length());
            try {
                try (FileReader reader = new FileReader(term)) {
                    String content = IOUtils.toString(reader);
                    JSONObject json = new JSONObject(content);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Map<String, String> subMap = termMap.get(key);
                        if (subMap == null) {
                            subMap = new LinkedHashMap<>();
                        }

                        JSONObject sub = json.getJSONObject(key);
                        Iterator<String> subKeys = sub.keys();
                        while (subKeys.hasNext()) {
                            String subKey = subKeys.next();
                            String subValue = sub.getString(subKey);
                            subMap.put(subKey, subValue);
                        }
                        termMap.put(key, subMap);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("TermReplacementTask", "onPostExecute: ");
            // The callback may be null.
            if (callback != null) {
                callback.onSuccess(null);
            }
        }
    }
}
