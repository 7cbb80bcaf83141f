/*
 * Reads single sign-on options. parseSsoOptions turns a JSON array of typed entries into an
 * SsoOption with two title and url slots plus a sync time. hasSsoOptions reports whether a stored
 * option has a non-empty ssoUrl, reading it from the user manager on tablets and from the local
 * data store otherwise.
 */
package com.belrazo.mepsdk.helpers;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.mepsdk.datastore.MXDataStoreImpl;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import com.belrazo.binder.ui.util.AndroidUtils;
import app.feed.CoreManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SsoHelper {
    /**
     * Empty input, invalid JSON or a non-object element returns a default SsoOption. Entries are
     * applied in order, so a later entry overwrites slots set by an earlier one. Example: a type 2
     * entry followed by a type 3 entry leaves both slots holding the type 3 title and url. A
     * missing title or url gives null, and types other than 1, 2 and 3, including a missing type
     * read as 0, are ignored.
     */
    public static SsoOption parseSsoOptions(String opts, long lastSyncTime) {
        if (!TextUtils.isEmpty(opts)) {
            try {
                JSONArray ssoOptions = new JSONArray(opts);
                String ssoTitle1 = null;
                String ssoUrl1 = null;
                String ssoTitle2 = null;
                String ssoUrl2 = null;
                int ssoType;
                for (int i = 0; i < ssoOptions.length(); i++) {
                    JSONObject item = ssoOptions.getJSONObject(i);
                    String title = item.optString("title", null);
                    String url = item.optString("url", null);
                    ssoType = item.optInt("type",0);
                    // type 2 fills the first option, type 1 the second, type 3 both
                    switch (ssoType) {
                        case 2:
                            ssoTitle1 = title;
                            ssoUrl1 = url;
                            break;
                        case 1:
                            ssoTitle2 = title;
                            ssoUrl2 = url;
                            break;
                        case 3:
                            ssoTitle1 = title;
                            ssoTitle2 = title;
                            ssoUrl1 = url;
                            ssoUrl2 = url;
                            break;
                    }
                }
                return new SsoOption(ssoTitle1, ssoUrl1, ssoTitle2, ssoUrl2,lastSyncTime);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return new SsoOption();
    }

    public static boolean hasSsoOptions() {
        boolean result;
        if (AndroidUtils.isTablet(ApplicationDelegate.getContext())) {
            SsoOption ssoOption = CoreManager.getInstance().getUserManager().getSsoOption();
            result = TextUtils.isEmpty(ssoOption.ssoUrl);
        } else {
            SsoOption ssoOption = MXDataStoreImpl.readSSOOptionSync();
            Log.i("SSOHelper", "readLocalSsoOptions(), {}", ssoOption);
            result = TextUtils.isEmpty(ssoOption.ssoUrl);
        }
        // result is true for an empty url, so the method returns true only when ssoUrl is
        // non-empty.
        return !result;
    }
}
