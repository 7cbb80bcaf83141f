/*
 * React Native module registered under the name ABC. JavaScript calls show with a JSON string,
 * which is parsed into BridgeAuthInfo and handed to RMEKDashboardActivity, started in a new task
 * that replaces the current one.
 */
package com.elmerex.rmekonnect.bridge;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;

public class AndroidBridge extends ReactContextBaseJavaModule {

    public AndroidBridge(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void show(String data) {
        try {
              Intent intent = new Intent(getReactApplicationContext(), RMEKDashboardActivity.class);
              // Gson parses the JSON into BridgeAuthInfo. Malformed JSON throws, the catch
              // logs it, and no activity starts.
              intent.putExtra("bridge_auth_data", convertBridgeAuthInfo(data));
              // NEW_TASK is required because the start comes from the application context rather
              // than an activity; CLEAR_TASK then removes the existing task's activities.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
              getReactApplicationContext().startActivity(intent);
        } catch (Exception e){
            Log.e("AndroidBridge", "Unable to open dashboard", e);
        }
    }

    private BridgeAuthInfo convertBridgeAuthInfo(String data) {
        return new Gson().fromJson(data, BridgeAuthInfo.class);
    }

    @NonNull
    @Override
    public String getName() {
        // JavaScript looks the module up by exactly this name.
        return "ABC";
    }
}
