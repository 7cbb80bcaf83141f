// Stand-in for React Native's com.facebook.react.ReactRootView (react-android). The real view is
// filled by the JS app; with no JS engine on a JVM this one shows the app key it runs and the
// initial props (the activity's launch options) it was given, one line each.
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ReactRootView extends FrameLayout {
    private ReactInstanceManager mReactInstanceManager;
    private String mJSModuleName;
    private Bundle mAppProperties;

    public ReactRootView(Context context) {
        super(context);
    }

    public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName,
            Bundle initialProperties) {
        mReactInstanceManager = reactInstanceManager;
        mJSModuleName = moduleName;
        mAppProperties = initialProperties;
        if (!reactInstanceManager.hasStartedCreatingInitialContext()) {
            reactInstanceManager.createReactContextInBackground();
        }
        reactInstanceManager.attachRootView(this);
    }

    void runApplication() {
        removeAllViews();
        LinearLayout lines = new LinearLayout(getContext());
        lines.setOrientation(LinearLayout.VERTICAL);
        lines.addView(line(mJSModuleName));
        if (mAppProperties != null) {
            for (String key : mAppProperties.keySet()) {
                lines.addView(line(key + ": " + mAppProperties.get(key)));
            }
        }
        addView(lines);
    }

    private TextView line(String text) {
        TextView view = new TextView(getContext());
        view.setText(text);
        return view;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return mReactInstanceManager;
    }

    public String getJSModuleName() {
        return mJSModuleName;
    }

    public Bundle getAppProperties() {
        return mAppProperties;
    }
}
