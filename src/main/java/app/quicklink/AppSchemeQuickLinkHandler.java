/*
 * Opens an external app from a quick link whose URL is an app scheme, but only when the link lists
 * "android" among its platforms. It launches the target directly with a view intent instead of
 * producing a string.
 */
package app.quicklink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.ApplicationDelegate;

import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

import java.util.List;

/**
 * Handler for app scheme quicklink.
 */
public class AppSchemeQuickLinkHandler implements QuickLinkHandler {


    /**
     * Does nothing for a null or empty URL; the BROWSABLE category limits the match to activities
     * that accept links from a browser.
     */
    private void openAppScheme(WebApp quickLink) {
        String url = quickLink.getUrl();
        Log.d("QuickLink", "showAppScheme: url=" + url);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
            viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets startActivity run from a context that is not an Activity, which
            // ApplicationDelegate.getContext may supply.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
                Context context = ApplicationDelegate.getContext();
                context.startActivity(viewIntent);
            } catch (ActivityNotFoundException ignore) {
                ignore.printStackTrace();
            }
        }
    }

    @Override
    public void generateLink(WebApp resource, ResultCallback<String> callback) {
        if (resource != null) {
            List<String> platforms = resource.getPlatforms();
            Log.d("QuickLink", "generateLink: platform=" + platforms);
            if (platforms != null) {
                // A null resource or a null platform list does nothing; the test is an exact,
                // case-sensitive match on "android".
                if (platforms.contains("android")) openAppScheme(resource);
            }
        }
    }

}
