/*
 * Opens a help page in the device browser and loads a logo image into an ImageView. openInBrowser
 * asks resolveHelpUrl for the address, then fires a view intent with it. resolveHelpUrl prefers
 * the organization's help url for protected resources and falls back to a string resource.
 * loadLogo reads the secondary url from app settings; when that url is set, it hands it to
 * loadImageInto, which loads it through Glide with an error image chosen by dark mode.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;

import app.ApplicationDelegate;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;
import app.feed.CoreManager;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.settings.AppSettings;
import app.util2.StringUtils;

public class BrowserHelper {
    public static final String TAG = "D";

    /**
     * The org config help url is used only when protectedResource is true and
     * StringUtils.isNullOrEmpty rejects it not. In every other case the StringRes.XA string is
     * returned.
     */
    private static String resolveHelpUrl(final Context ctx, boolean protectedResource) {

        String resUrl = "";

        if (protectedResource) {
            resUrl = CoreManager.getInstance().getUserManager().getOrgConfig().getHelpUrl();
        }

        if (StringUtils.isNullOrEmpty(resUrl)) {
            resUrl = ApplicationDelegate.getStringById(StringRes.XA);
        }

        return resUrl;
    }

    public static void loadLogo(ImageView logoView, Context ctx) {
        String url = AppSettings.getInstance().getSecondaryUrl();

        if (TextUtils.isEmpty(url)) {

            AppSettings.getInstance().unregisterListener(new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String key, String val) {
                    loadImageInto(logoView, ctx, val);
                }

                @Override
                public void onLongProperty(String key, long oldv, long newv) {

                }

                @Override
                public void onIntProperty(String key, int oldv, String val) {
                    loadImageInto(logoView, ctx, "");
                }
            });
        } else {
            // A non-empty secondary url is loaded straight away.
            loadImageInto(logoView, ctx, url);
        }
    }

    public static void openInBrowser(Context ctx, boolean protectedResource) {

        try {
            final Intent iaction = new Intent();
            iaction.setAction(Intent.ACTION_VIEW);

            // An empty resolved url starts no activity, so the call does nothing.
            final String url = resolveHelpUrl(ctx, protectedResource);

            if (!TextUtils.isEmpty(url)) {
                iaction.setData(Uri.parse(url));
                ctx.startActivity(iaction);
            }
        } catch (Exception e) {
            // Any exception is logged here and not passed to the caller, for example when no
            // activity handles the intent or the url fails to parse.
            Log.e(TAG, "browser not found or url error");
        }
    }

    private static void loadImageInto(ImageView into, Context ctx, String url) {
        // The error image is ResourceIdsMain.A5 on API 29 (Q) or later with dark mode on, and
        // ResourceIdsMain.z5 otherwise. The SDK check runs first, so isDarkMode is not consulted
        // on older releases.
        int resId = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ctx)) ? ResourceIdsMain.A5 : ResourceIdsMain.z5;
        // Glide shows the error image when the load fails, uses its automatic disk cache strategy,
        // and scales the result to fit inside the view without cropping.
        Glide.with(ctx).load(url).apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.AUTOMATIC).error(resId).centerInside()).into(into);
    }
}
