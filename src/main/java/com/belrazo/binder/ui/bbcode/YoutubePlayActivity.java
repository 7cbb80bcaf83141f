/*
 * Shows one YouTube video in a web view that fills the whole activity. start passes the video id
 * in the intent, and onCreate loads that id's embed page with autoplay on.
 */
package com.belrazo.binder.ui.bbcode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

/**
 * Plays a YouTube video of a [video] tag full screen: the video's embed page in a web view.
 */
public class YoutubePlayActivity extends Activity {
    private static final String EXTRA_VIDEO_ID = "video_id";

    private WebView webView;

    public static void start(Context context, String videoId) {
        Intent intent = new Intent(context, YoutubePlayActivity.class);
        intent.putExtra(EXTRA_VIDEO_ID, videoId);
        // Only an activity context can start an activity into its own task. Any other context,
        // such as the application or a service, needs the new-task flag, or Android refuses the
        // start.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String videoId = getIntent().getStringExtra(EXTRA_VIDEO_ID);
        if (TextUtils.isEmpty(videoId)) {
            finish();
            return;
        }
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets the embed page's autoplay start without the user tapping first.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        setContentView(webView);
        // Uri.encode keeps any reserved characters in the id inside the path, so they cannot end
        // the path or add query parameters.
        webView.loadUrl("https://www.youtube.com/embed/" + Uri.encode(videoId) + "?autoplay=1");
    }

    @Override
    protected void onDestroy() {
        // webView is still null when onCreate finished early because the id was missing.
        if (webView != null) {
            webView.destroy();
        }
        super.onDestroy();
    }
}
