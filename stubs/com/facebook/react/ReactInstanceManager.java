// Stand-in for React Native's com.facebook.react.ReactInstanceManager (react-android). The real
// one starts the JS engine (JNI) and loads the bundle; neither runs on a JVM. This one does the
// Java side: it creates the ReactApplicationContext and every package's native modules, which
// are then found by name through getCurrentReactContext().getCatalystInstance(), and it runs the
// root views attached to it.
package com.facebook.react;

import android.content.Context;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;

    public ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext.getApplicationContext();
        mPackages = new ArrayList<>(packages);
    }

    public boolean hasStartedCreatingInitialContext() {
        return mCurrentReactContext != null;
    }

    /** Creates the context and the packages' native modules (here at once, on the caller's thread). */
    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(mApplicationContext);
        List<NativeModule> modules = new ArrayList<>();
        for (ReactPackage reactPackage : mPackages) {
            modules.addAll(reactPackage.createNativeModules(reactContext));
        }
        reactContext.initializeWithInstance(new CatalystInstance(modules));
        mCurrentReactContext = reactContext;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    /** Runs the root view's app: there is no JS to render it, so the root view shows its app key and props. */
    public void attachRootView(ReactRootView rootView) {
        rootView.runApplication();
    }
}
