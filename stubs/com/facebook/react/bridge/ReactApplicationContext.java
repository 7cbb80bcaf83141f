// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext (react-android):
// the ReactContext made on the application context, handed to packages and native modules.
package com.facebook.react.bridge;

import android.content.Context;

public class ReactApplicationContext extends ReactContext {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
