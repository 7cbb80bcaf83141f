/*
 * Holds an immutable presence or out-of-office message with a status code, title, content,
 * optional type and list index. Entries come from presence templates, from Bundles carried through
 * dialogs, or from fixed presets and default out-of-office texts built from string resources. Null
 * texts become empty strings and negative indexes become -1, so matches and the fragment's
 * comparisons never see null text.
 */
package app.ooo.ui;

import android.os.Bundle;
import android.text.TextUtils;

import app.ApplicationDelegate;
import app.feed.PresenceManager;
import app.resources.StringRes;

public final class PresenceMessage {
    private static PresenceMessage[] PRESETS;

    final int status;
    final String title;
    final String content;
    final String type;
    final int index;

    private PresenceMessage(int status, String title, String content, String type, int index) {
        this.status = status;
        this.title = title != null ? title : "";
        this.content = content != null ? content : "";
        this.type = type;
        this.index = index >= 0 ? index : -1;
    }

    static PresenceMessage fromEntry(PresenceManager.PresenceTemplate entry) {
        // Template entries get no index, so matches can compare them with other unindexed
        // messages.
        return new PresenceMessage(entry.status, entry.title, entry.description, null, -1);
    }

    static PresenceMessage fromBundle(Bundle bundle) {
        // Returns null unless both the status and title keys are present; missing content or index
        // falls back to "" and -1, and a missing type stays null.
        return bundle != null && bundle.containsKey("status") && bundle.containsKey("title") ? new PresenceMessage(bundle.getInt("status", 300), bundle.getString("title", ""), bundle.getString("content", ""), bundle.getString("type"), bundle.getInt("index", -1)) : null;
    }

    static PresenceMessage createBadRequest(int type) {
        // Status is 400; type 1 uses its own title and content and every other type uses the
        // defaults. The type also becomes the index, so a negative type yields -1.
        if (type == 1) {
            return new PresenceMessage(400, ApplicationDelegate.getStringById(StringRes.oooTitleType1), ApplicationDelegate.getStringById(StringRes.oooContentType1), null, type);
        }
        return new PresenceMessage(400, ApplicationDelegate.getStringById(StringRes.oooTitleDefault), ApplicationDelegate.getStringById(StringRes.oooContentDefault), null, type);
    }

    static PresenceMessage createPreset(int type) {
        int status;
        String title;
        String content;
        String statusType = null;
        // Types 0 to 2 map to statuses 100, 200 and 200 with type "away", and any other value
        // gives 300. All presets have empty content and use the type as their index.
        switch (type) {
            case 0:
                title = ApplicationDelegate.getStringById(StringRes.presetTitleStatus100);
                status = 100;
                content = "";
                break;
            case 1:
                title = ApplicationDelegate.getStringById(StringRes.presetTitleStatus200);
                status = 200;
                content = "";
                break;
            case 2:
                title = ApplicationDelegate.getStringById(StringRes.presetTitleAway);
                status = 200;
                statusType = "away";
                content = "";
                break;
            default:
                title = ApplicationDelegate.getStringById(StringRes.presetTitleStatus300);
                status = 300;
                content = "";
                break;
        }
        return new PresenceMessage(status, title, content, statusType, type);
    }

    public static PresenceMessage[] getPresets() {
        // Built on first use and cached, so the strings come from the resources in effect at that
        // moment.
        if (PRESETS == null) {
            PRESETS = new PresenceMessage[]{createPreset(0), createPreset(1), createPreset(2), createPreset(3)};
        }
        return PRESETS;
    }

    public static String getTitle(int index) {
        // Only index 1 has a title; every other index gives an empty string.
        if (index == 1) {
            return ApplicationDelegate.getStringById(StringRes.oooTitleType1);
        }
        return "";
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt("status", this.status);
        bundle.putString("title", this.title);
        bundle.putString("content", this.content);
        // An empty type is left out, so fromBundle reads it back as null.
        if (!TextUtils.isEmpty(this.type)) {
            bundle.putString("type", this.type);
        }
        bundle.putInt("index", this.index);
        return bundle;
    }

    boolean hasIndex() {
        return this.index >= 0;
    }

    boolean matches(PresenceManager.PresenceTemplate entry) {
        // Only unindexed messages can match, and only when status, title and content all equal the
        // template's.
        return !hasIndex() && this.status == entry.status && this.title.equals(entry.title) && this.content.equals(entry.description);
    }

    @Override
    public String toString() {
        return "PresenceMessage{mStatus=" + this.status + ", mTitle='" + this.title + '\'' + ", mContent='" + this.content + '\'' + ", type='" + this.type + '\'' + ", mIndex=" + this.index + '}';
    }
}
