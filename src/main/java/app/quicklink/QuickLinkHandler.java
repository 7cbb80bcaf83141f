/*
 * Contract for turning a quick link into a string, such as a URL or token, through a callback.
 */
package app.quicklink;

import com.belrazo.mepsdk.binderlist.WebApp;

import app.callback.ResultCallback;

/**
 * Interface for quicklink handler.
 */
public interface QuickLinkHandler {

    void generateLink(WebApp resource, ResultCallback<String> callback);

}
