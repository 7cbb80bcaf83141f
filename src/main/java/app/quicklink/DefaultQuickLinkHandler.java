/*
 * Passes the quick link's stored URL to the callback unchanged; with a null callback nothing
 * happens.
 */
package app.quicklink;

import com.belrazo.mepsdk.binderlist.WebApp;

import app.callback.ResultCallback;

/**
 * Handler for the normal quicklink.
 */
public class DefaultQuickLinkHandler implements QuickLinkHandler {

    @Override
    public void generateLink(WebApp resource, ResultCallback<String> callback) {
        if (callback != null) {
            callback.onCompleted(resource.getUrl());
        }
    }

}
