/*
 * Receives the token requested for a quick link and opens the link's WebApp with it. When the
 * current group enables browser opening, the URL gets a "jwt" query parameter and goes to an
 * external handler; otherwise QuickLinkBrowser starts with the token as a "jwt" extra. Errors are
 * only logged.
 */
package com.belrazo.mepsdk.profile;

import android.content.Intent;
import android.net.Uri;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;
import com.belrazo.util.Log;

import app.callback.ResultCallback;
import app.feed.CoreManager;

class JwtTokenCallback implements ResultCallback<String> {
    final UserProfileFragment fragment;
    final WebApp webApp;

    JwtTokenCallback(UserProfileFragment fragment, WebApp webApp) {
        this.fragment = fragment;
        this.webApp = webApp;
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(UserProfileFragment.TAG, "createJwtToken errorCode={}, message={}", errorCode, message);
    }

    @Override
    public void onSuccess(String jwt) {
        // requireContext and requireActivity throw once the fragment is detached, so a token that
        // arrives after the fragment has left is dropped.
        if (!fragment.isAdded()) {
            return;
        }
        boolean openBrowser = CoreManager.getInstance().getUserManager().getCurrentGroup().isUseBrowserOpenJwt();
        if (openBrowser) {
            Uri.Builder builder = Uri.parse(webApp.getUrl()).buildUpon();
            builder.appendQueryParameter("jwt", jwt);
            UiUtils.openUri(fragment.requireContext(), builder.build());
        } else {
            Intent intent = QuickLinkBrowser.newIntent(fragment.requireActivity(), webApp);
            intent.putExtra("jwt", jwt);
            fragment.startActivity(intent);
        }
    }
}
