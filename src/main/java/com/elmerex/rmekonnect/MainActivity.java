package com.elmerex.rmekonnect;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

import core.ClassificationLogger;

/**
 * Hosts the React Native app. The delegate below passes intent extras to JavaScript as launch
 * props and can forward a navUrl extra to an external handler.
 */
public class MainActivity extends ReactActivity {

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
    @Override
    protected String getMainComponentName() {
    return "kotakCoffee";
  }

  /**
   * Returns the instance of the {@link ReactActivityDelegate} that passes the launch extras to the
   * JavaScript app.
   */
  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new MainActivityDelegate(this, getMainComponentName());
  }

  /**
   * The delegate is an inner class so it can reach the host activity's window, intent and task
   * state through MainActivity.this.
   */
  public class MainActivityDelegate extends ReactActivityDelegate {
    Bundle launchExtras; // set in onCreate
    ReactActivity hostActivity;

    public MainActivityDelegate(ReactActivity activity, String mainComponentName) {
      super(activity, mainComponentName);
      hostActivity = activity;

    }

    @Override
    protected Bundle getLaunchOptions() {
      return launchExtras;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      // FLAG_SECURE is applied before the React root view exists, so the window content is never
      // captured in screenshots or shown on non-secure displays.
      getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_SECURE,
          WindowManager.LayoutParams.FLAG_SECURE
      );
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
      String crnNumber = hostActivity.getIntent().getStringExtra("CRN");
      String userName = hostActivity.getIntent().getStringExtra("Name");
      String classification = hostActivity.getIntent().getStringExtra("classification");
      // Bundle properties to pass to your React Native app
      ClassificationLogger.setClassification(this.hostActivity, classification);
      // launchExtras must be filled before super.onCreate. That call reads getLaunchOptions() when
      // it starts the JS app, so filling it later would pass null props. A missing extra is stored
      // as a null string.
      launchExtras = new Bundle();
      launchExtras.putString("CRN", crnNumber);
      launchExtras.putString("Name", userName);
      launchExtras.putString("classification", classification);

      super.onCreate(savedInstanceState);

      String navUrl = MainActivity.this.getIntent().getStringExtra("navUrl");
      if (navUrl != null) {
        // The URL opens as a browsable VIEW intent. Component and selector are cleared, so only
        // the URI decides which app handles it.
        Intent navIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(navUrl));
        navIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        navIntent.setComponent(null);
        navIntent.setSelector(null);
        try {
          MainActivity.this.startActivity(navIntent);
        } catch (ActivityNotFoundException e) {
          // No installed app handles this URL; the launch continues without it.
        }
      }
      // When this activity is not the root of its task, it finishes right after launching.
      if (!isTaskRoot()) {
        finish();
      }

    }
  }
}
