/*
 * Shows a blocking screen while the profile data upgrade runs. It polls the upgrade state once a
 * second on the main thread. When the upgrade ends, it runs a term replacement task, then opens
 * the main window and closes itself. onCreate starts the polling, and onDestroy drops any pending
 * poll so the handler cannot act on a destroyed activity. Back presses are ignored, so the user
 * cannot leave this screen.
 */
package com.belrazo.mepsdk.common;

import app.ui.BaseActivity;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.binder.support.InteractorFactory;
import app.resources.ClientInternal;
import app.resources.LayoutRes;

import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

public class DataUpgradingActivity extends BaseActivity {

    // Checks once a second until the data upgrade is no longer running
    private Handler upgradeHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message code 100 is the only one handled. Each poll that still sees UPGRADING queues
            // another 100 one second later, so at most one poll is pending at a time.
            if (msg.what == 100) {
                if (MyProfileInteractorImpl.getInstance().getUpgradeState()
                        == BinderSettingsInteractor.UpgradeState.UPGRADING) {
                    super.sendEmptyMessageDelayed(100, 1000);
                    return;
                }
                Log.i("DataUpgradingActivity", "handleMessage: upgrading done");
                // Runs once, on the first poll that finds the upgrade finished. The screen closes
                // only on success; on error the failure is logged and the screen stays open.
                new InteractorFactory.TermReplacementTask(false, new com.belrazo.binder.model.interactor.Callback<Void>() {

                    @Override
                    public void onSuccess(Void result) {
                        Handler handler = new Handler();
                        handler.post(() -> finishUpgrade());
                    }

                    @Override
                    public void onError3(int errorCode, String msg) {
                        Log.e("DataUpgradingActivity", "TermReplacementTask errorCode={},message={}", errorCode, msg);
                    }

                    private void finishUpgrade() {
                        ClientInternal.showMainWindow(DataUpgradingActivity.this, true);
                        finish();
                    }
                }).execute();
            }
        }
    };

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, DataUpgradingActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activity_data_upgrading);
        // The first check is delayed by one second rather than run at once.
        upgradeHandler.sendEmptyMessageDelayed(100, 1000);
    }

    @Override
    protected void onDestroy() {
        upgradeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
    }
}
