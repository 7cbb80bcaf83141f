/*
 * Base activity for the app's screens. On creation it finishes when ApplicationDelegate is not
 * initialized, marks the window secure unless the screen-capture flag is on, and picks an
 * orientation. It sends a local broadcast on creation, on resume, on each touch release and from a
 * delayed background check. The isPaused flag, set in onPause and cleared in onResume, gates
 * dialogs and back-stack pops: calls made while paused are stored in pendingDialogs or
 * hasPendingPop and replayed by onResume. Resources come from the locale wrapper installed in
 * attachBaseContext.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ApplicationDelegate;
import app.BroadcastActions;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.dialog.PermissionHelper;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ViewIds;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.LocaleManager;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends BaseCompatActivity implements BaseView, AlertDialogFragment.DialogCallback {
    private static final String TAG = "MXActivity";
    static {
        // Runs once, when the class is first initialized, so the SDK defaults are in place before
        // any subclass instance is created.
        ApplicationDelegate.getInstance().initInternalSdkDefault();
    }

    protected View contentView;
    protected ViewStub contentStub;
    /**
     * Set before super.onPause() and cleared before super.onResume(), so code running inside those
     * callbacks already sees the new state.
     */
    protected boolean isPaused;
    /**
     * Set by popBackStackOnResume while paused and consumed once by onResume, so several calls
     * while paused still cause a single pop.
     */
    protected boolean hasPendingPop;


    private class PendingDialog {
        DialogFragment fragment;
        boolean addToBackStack;
        String tag;
    }

    /**
     * Bound to the thread that creates the activity, so the delayed check posted in onPause runs
     * there; onDestroy drops every queued callback.
     */
    private Handler handler = new Handler();
    private List<PendingDialog> pendingDialogs = new ArrayList<PendingDialog>(3);
    protected final PermissionHelper<BaseActivity> helper = PermissionHelper.forActivity(this);

    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            onBackStackUpdated();
        }
    };

    public interface BackStackListener {
        void onBackStackChanged();
    }

    @Override
    public void showToast(String strMsg) {
        Toast.makeText(this, strMsg, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDialogCancel(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        // Matches by prefix, so any cancelled dialog whose tag starts with this text opens the app
        // settings page; a null or empty tag is ignored.
        if (!TextUtils.isEmpty(tag) && tag.startsWith("permission_rationale_dialog")) {
            helper.openAppSettings();
        }
    }

    @Override
    public void onDialogShow(AlertDialogFragment dialog) {

    }

    @Override
    public void onDialogDismiss(AlertDialogFragment dialog) {

    }

    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}", tag, isPaused);
        showDialogSafe(dialog, tag, false);
    }

    public void showFragment(Fragment fragment,String tag){
        // Goes through addFragment, so the fragment sits on the back stack under its own tag and
        // popping the stack removes it.
        addFragment(fragment,tag,ViewIds.fragment_container);
    }

    @Override
    public void showProgress() {
        ProgressHelper.showSimple(this);
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss2();
    }

    protected Fragment findFragmentById(int fragmentId) {
        return getSupportFragmentManager().findFragmentById(fragmentId);
    }

    public void showDialogSafe(DialogFragment dialog, String tag, boolean addToBackStack) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}, addToBackStack={}", tag, isPaused, addToBackStack);
        // While paused the activity state may already be saved, and FragmentManager rejects a
        // show() committed after that with an exception, so the request waits in pendingDialogs
        // for onResume.
        if (isPaused) {
            // Queue the dialog until the activity resumes
            PendingDialog p = new PendingDialog();
            p.fragment = dialog;
            p.addToBackStack = addToBackStack;
            p.tag = tag;
            pendingDialogs.add(p);
        } else {
            showDialogNow(dialog, tag, addToBackStack);
        }
    }

    private void showDialogNow(DialogFragment dialog, String tag, boolean addToBackStack) {
        // With addToBackStack the show is committed in a transaction with an unnamed back-stack
        // entry, so popping the stack dismisses the dialog; otherwise show(fm, tag) commits a
        // plain add.
        if (addToBackStack) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // Save the fragment transaction on back stack
            ft.addToBackStack(null);

            dialog.show(ft, tag);
        } else {
            FragmentManager fm = getSupportFragmentManager();
            dialog.show(fm, tag);
        }
    }

    /**
     * A null fragment is ignored; the tag names both the fragment and its back-stack entry, so
     * findFragmentByTag can find it later.
     */
    private void addFragment(Fragment fragment, String tag, int id) {
        if (fragment == null) return;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(id, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(tag);
        ft.commit();
    }

    private void broadcastAction() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTIVITY_ACTION);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied to the base context first, then LocaleContextWrapper
        // routes the activity's resource lookups through its localized resources.
        super.attachBaseContext(LocaleContextWrapper.wrap(LocaleManager.applySavedLanguage(newBase), this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            broadcastAction();
        }
        return super.dispatchTouchEvent(ev);
    }

    protected Fragment findFragmentByTag(String tag) {
        return getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void popBackStackOnResume() {
        if (!isPaused) {
            hasPendingPop = false;
            getSupportFragmentManager().popBackStack();
        } else {
            // Deferred until onResume
            hasPendingPop = true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returning right after finish() skips the secure flag, listener registration and
        // broadcast; an activity that is already finishing continues setup normally.
        if (!ApplicationDelegate.isInitialized()) {
            if (!isFinishing()) {
                finish();
                return;
            }
        }
        if (!FlagManager.getInstance().isEnabled(ChatFeature.SCREEN_CAPTURE)) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
        // Phones are forced to portrait unless isLandscapeLocked returns true, tablets get
        // unspecified, and any other case keeps the orientation already requested.
        if (AndroidUtils.isPhone(this) && !isLandscapeLocked()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            if (AndroidUtils.isTablet(this)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
        broadcastAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AndroidUtils.recycleView(contentView);
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener);
        ProgressHelper.dismissFor(this);
        // A null token removes every pending callback, including the background checks posted by
        // onPause.
        handler.removeCallbacksAndMessages(null);
        Log.i(TAG,"startMonitor mHandler.removeCallbacks(mRunnable)");
    }

    protected void onBackStackUpdated() {
        // OVERRIDE ME
    }

    @Override
    protected void onPause() {
        isPaused = true;
        super.onPause();
        ApplicationDelegate.setCurrentActivity(null);
        // Each pause posts a check 5000 ms later, and it broadcasts only if AndroidUtils then
        // reports the app in background; if the app is back in front by then, nothing is sent.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AndroidUtils.isAppInBackground()) {
                    Log.i(TAG,"isAppInBackground == true");
                    broadcastAction();
                }
            }
        }, 5000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        helper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    protected boolean isLandscapeLocked() {
        return false;
    }

    @Override
    protected void onResume() {
        isPaused = false;
        super.onResume();
        // Queued dialogs are shown in the order they were requested, then the queue is emptied so
        // none is shown twice.
        if (pendingDialogs != null) {
            for (PendingDialog p : pendingDialogs) {
                showDialogNow(p.fragment, p.tag, p.addToBackStack);
            }
            pendingDialogs.clear();
        }
        // Pop backstack if needed
        if (hasPendingPop) {
            hasPendingPop = false;
            getSupportFragmentManager().popBackStack();
        }
        ApplicationDelegate.setCurrentActivity(this);

        broadcastAction();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public interface BackPressHandler {
        boolean consumeBackPress();
    }
}
