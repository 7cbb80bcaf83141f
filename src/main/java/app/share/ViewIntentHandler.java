package app.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.ApplicationDelegate;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;

import java.util.Arrays;

/**
 * Helper class to handle view intents
 */
public class ViewIntentHandler {

    /**
     * Handle VIEW intent and process it
     *
     * @param activity    - calling activity
     * @param requestCode - code passed to startStackActivityForResult
     * @param intent      - received intent
     */
    public static void handleViewIntent(Activity activity, int requestCode, Intent intent) {

        // Only VIEW intents carrying a data Uri start the picker; otherwise no activity starts and
        // no result arrives for requestCode.
        if (isViewIntent(intent)) {
            Uri uri = intent.getData();
            if (uri != null) {
                // save Uri
                ApplicationDelegate.getInstance().setSharedUris(Arrays.asList(uri));
                // go to binder picker activity
                UiUtils.startStackActivityForResult(
                        activity,
                        requestCode,
                        Navigator.getActivityClass(8),
                        BinderPickerFragment.class.getName(),
                        null);
            }
        }
    }

    /**
     * The intent must be non-null. URIs with the "belrazo" or "belrazo-sso-login" scheme are never
     * treated as shared files, even with ACTION_VIEW.
     */
    private static boolean isViewIntent(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null) {
            String scheme = uri.getScheme();
            if (scheme != null &&
                    ("belrazo".equals(scheme) || scheme.equals("belrazo-sso-login"))) {
                return false;
            }
        }
        return Intent.ACTION_VIEW.equals(intent.getAction());
    }
}
