/*
 * Shows a forced-upgrade prompt when the application reports it is force upgrading, either on
 * demand through checkUpgrade or when a local broadcast asks for an update check. If the client
 * delegate supplies an upgrade request listener, that listener is told and no dialog is shown. At
 * most one dialog is kept in upgradeDialog, tied to its owner activity, and the activity lifecycle
 * callbacks dismiss it when that activity is destroyed. registerUpdateReceiver must be called for
 * the broadcast and the lifecycle handling to take effect.
 */
package app.ui3;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.ApplicationDelegate;
import app.flags.FlagManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatFeature;
import app.resources.MepClient;
import app.resources.StringRes;
import app.settings.AppSettings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

public class UpgradeDialogHelper implements Application.ActivityLifecycleCallbacks {

  /**
   * The last dialog shown; onActivityDestroyed matches its owner activity to decide when to
   * dismiss and clear it.
   */
  private AlertDialog upgradeDialog;
  /**
   * The holder class defers creating the instance until getInstance first loads it, and JVM class
   * initialisation makes that creation happen once.
   */
  private static class SingletonHolder {
    public static final UpgradeDialogHelper INSTANCE = new UpgradeDialogHelper();
  }

  public static UpgradeDialogHelper getInstance() {
    return SingletonHolder.INSTANCE;
  }

  private void onUpdateClicked(DialogInterface dialog, int which) {
    openMarket(AppSettings.getInstance().getDownloadLink(), "");
  }

  private void openMarket(String appShareURL, String appId) {
    try {
      // An empty link falls back to a market URI for this app's own package.
      Uri marketUri = Uri.parse(TextUtils.isEmpty(appShareURL)
          ? "market://details?id=" + ApplicationDelegate.getContext().getPackageName()
          : appShareURL);
      Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
      // A non-empty appId would pin the intent to that package; both callers here pass an empty
      // string.
      if (!TextUtils.isEmpty(appId)) {
        marketIntent.setPackage(appId);
      }
      // NEW_TASK is required because the activity is started from the application context rather
      // than from an Activity.
      marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Context context = ApplicationDelegate.getContext();
      context.startActivity(marketIntent);
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
  }

  private void showUpgrade(Activity activity) {
    // The delegate is cast to MEPClientDelegate; when its listener is set, it takes over the
    // upgrade flow.
    if (((MEPClientDelegate) MepClient.getClientDelegate()).getUpgradeRequestListener() !=null) {
      Log.i("UpgradeDialogHelper", "third part handle upgrade");
      ((MEPClientDelegate) MepClient.getClientDelegate()).getUpgradeRequestListener().onCompleted();
    } else {
      showUpgradeDialog(activity);
    }
  }
  private static void dismissDialog(DialogInterface dialog, int which) {
    dialog.dismiss();
  }

  private void showUpgradeDialog(Activity activity) {

    if (null == activity) {
      Log.e("UpgradeDialogHelper", "showUpgradeDialog: invalid context!");
      return;
    }

    Log.d("UpgradeDialogHelper", "showUpgradeDialog: activity={}, dialog={}, showing={}",
        activity, upgradeDialog, (null != upgradeDialog && upgradeDialog.isShowing()));

    // Skips when a dialog is already showing, so repeated broadcasts do not stack dialogs.
    if (null == upgradeDialog || !upgradeDialog.isShowing()) {

      String url = AppSettings.getInstance().getDownloadLink();
      // Without a download link, no dialog is shown at all.
      if (TextUtils.isEmpty(url)) {
        return;
      }
      AlertDialogBuilder builder = new AlertDialogBuilder(activity);
      boolean wifiConnected = AndroidUtils.isWifiConnected();
      // The no-wifi variant applies only when the flag is enabled, and it offers cancel alongside
      // update.
      if(!wifiConnected && FlagManager.getInstance().isEnabled(ChatFeature.check_wifi_before_upgrade)) { //no wifi connected, please check it before upgrade.
        builder.setTitle(StringRes.upgrade_no_wifi_title)
            .setMessage(StringRes.upgrade_no_wifi_message)
            .setNegativeButton(StringRes.cancel, UpgradeDialogHelper::dismissDialog)
            .setPositiveButton(StringRes.update, this::onForceUpdateClicked);
        upgradeDialog = builder.show();
        // The owner is recorded so onActivityDestroyed can tell which activity's destruction
        // should close this dialog.
        upgradeDialog.setOwnerActivity(activity);
      } else {
        // This variant has only the update action and setCancelable(false), so back presses and
        // outside taps cannot close it.
        builder.setTitle(StringRes.upgrade_required_title)
            .setMessage(StringRes.upgrade_required_message)
            .setNegativeButton(StringRes.update, this::onUpdateClicked)
            .setCancelable(false);
        upgradeDialog = builder.show();
        upgradeDialog.setOwnerActivity(activity);
      }
    }
  }

  private void onForceUpdateClicked(DialogInterface dialog, int which) {
    openMarket(AppSettings.getInstance().getDownloadLink(), "");
  }

  public void checkUpgrade(Activity activity) {
    if(ApplicationDelegate.getInstance().isForceUpgrading()) {
      showUpgrade(activity);
    }
  }

  private UpdateReceiver updateReceiver;

  public void registerUpdateReceiver() {
    updateReceiver = new UpdateReceiver();
    IntentFilter updateIntentFilter = new IntentFilter();
    updateIntentFilter.addAction("com.belrazo.action.ACTION_CHECK_UPDATE");
    LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).registerReceiver(updateReceiver, updateIntentFilter);
    // Lifecycle callbacks are registered here so the dialog is dismissed together with its
    // activity.
    ApplicationDelegate.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
  }

  public void unregisterUpdateReceiver() {
    if(updateReceiver != null) {
      LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).unregisterReceiver(updateReceiver);
    }
  }

  class UpdateReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent.getAction().equals("com.belrazo.action.ACTION_CHECK_UPDATE")) {
        boolean forceUpgrading = ApplicationDelegate.getInstance().isForceUpgrading();
        if (forceUpgrading) {
          // The current activity may be null; without a listener, showUpgradeDialog then logs and
          // returns.
          showUpgrade(ApplicationDelegate.getCurrentActivity());
        }
      }
    }
  }

  @Override
  public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

  }

  @Override
  public void onActivityStarted(Activity activity) {

  }

  @Override
  public void onActivityResumed(Activity activity) {

  }

  @Override
  public void onActivityPaused(Activity activity) {

  }

  @Override
  public void onActivityStopped(Activity activity) {

  }

  @Override
  public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

  }

  @Override
  public void onActivityDestroyed(Activity activity) {
    // dismiss the dialog owned by the destroyed activity
    if (null != upgradeDialog && upgradeDialog.getOwnerActivity() == activity) {
      Log.d("UpgradeDialogHelper", "onActivityDestroyed: dismiss force upgrading dialog");
      upgradeDialog.dismiss();
      upgradeDialog = null;
    }
  }
}
