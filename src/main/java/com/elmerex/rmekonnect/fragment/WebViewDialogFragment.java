/*
 * Full-screen web page layered over the current activity's content. show adds it to
 * android.R.id.content with the URL in its arguments; onViewCreated then configures the WebView
 * and loads that URL, sending an I_frame_opened CleverTap event. Links tapped in the page never
 * load in the WebView and are handed to an external app instead. The close button finishes the
 * activity that ActivityTracker reports as current and sends I_frame_closed.
 */
package com.elmerex.rmekonnect.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.clevertap.android.sdk.CleverTapAPI;
import com.elmerex.rmekonnect.R;

import core.ActivityTracker;

public class WebViewDialogFragment extends Fragment {

    View rootView;
    WebView webView;


    private void onCloseClicked(View v){
        // The activity comes from ActivityTracker, not getActivity(); if its reference is empty,
        // nothing is finished and no event is sent.
        Activity activity = (Activity) ActivityTracker.getInstance().getCurrentActivity().get();
        if(activity!=null){
            trackFrameClosed();
            activity.finish();
        }
    }

    public static void show(String url, FragmentActivity context) {
        Fragment dialog = new WebViewDialogFragment();
        Bundle args = new Bundle();
        args.putString("arg_web_url", url);
        dialog.setArguments(args);
        // No back stack entry is added, so the back key does not remove the fragment by itself.
        context.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialog).commit();
    }

    private void trackFrameClosed(){
        CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(getContext());
        if (clevertap != null) {
            clevertap.pushEvent("I_frame_closed");
        }
    }

    private void trackFrameOpened(){
        CleverTapAPI clevertap = CleverTapAPI.getDefaultInstance(getContext());
        if (clevertap != null) {
            clevertap.pushEvent("I_frame_opened");
        }
    }

    void setupWebView() {
        // This changes the background of the whole host window, not only this fragment's area.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        webView = (WebView) rootView.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Overview mode and wide viewport scale the page to fit the screen width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(url !=null){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // CATEGORY_BROWSABLE limits the target to apps that accept links from a
                    // browser, and clearing component and selector leaves the URL alone to choose
                    // the handler.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; stay on the current page.
                    }
                }
                // Returning true keeps the WebView from loading the link even when no app takes
                // it, so the current page stays shown.
                return  true;
            }
        });
        rootView.findViewById(R.id.button_close).setOnClickListener((v) ->onCloseClicked(v));
    }

    void loadUrl() {
        // Without a URL argument nothing loads and no open event is sent; webView must already
        // have been set by setupWebView.
        if (getArguments() != null && getArguments().getString("arg_web_url") != null) {
            String url = getArguments().getString("arg_web_url");
            if (url != null) {
                trackFrameOpened();
                webView.loadUrl(url);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (getActivity() != null) {
            // ADJUST_RESIZE shrinks the window for the keyboard and STATE_VISIBLE asks for the
            // keyboard to show on entry; this replaces the host activity's mode and is not
            // restored afterwards.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview_dialog, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // setupWebView must run first because loadUrl uses the webView field it assigns.
        setupWebView();
        loadUrl();
    }
}
