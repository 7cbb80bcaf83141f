/*
 * Lazily created singleton that shows and hides a floating meet view and moves between it and the
 * full-screen meet UI. switchToFloating shows the view only when a meet is in progress, the meet
 * UI is not ready and overlay permission is granted; it then picks the activity's exit animation
 * from the stored orientation. switchToFullScreen stores the view's orientation, hands off to a
 * cached controller's listener or opens a meet screen through Navigator, then drops the view. The
 * reconnecting dialog uses one callback that cancels the reconnect, and is shown again after a
 * delay if reconnecting continues past the switch.
 */
package app.meet.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.util.Log;

import app.call.Call;
import app.call3.CallManager;
import app.call2.CallManager2;
import app.binder.support.SharedCache;
import app.ApplicationDelegate;
import app.meet.MeetSessionController;
import app.resources.AnimRes;
import app.resources.LayoutRes;
import app.resources.StringRes;

public class MeetFloatingManager {

    private static final String TAG = "d";

    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile MeetFloatingManager INSTANCE = null;

    /**
     * Stored on each non-null-activity switchToFloating call and passed to Navigator when
     * reopening full screen; may be null.
     */
    private Bundle mSaveInstanceState;
    /**
     * Null until first shown and again after removeViews.
     */
    private MeetFloatViewImpl mFloatView;

    /**
     * Indicate the meet floating view has shown
     */
    private boolean mIsFloatingVisible;

    /**
     * Last orientation reported by the floating view; selects the exit animation
     * and is passed on when returning to full screen. The default is 0.
     */
    private int mFloatingOrientation = 0;

    private MeetFloatingManager() {
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * from both constructing one.
     */
    public static MeetFloatingManager getInstance() {
        if (INSTANCE == null) {
            synchronized (MeetFloatingManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MeetFloatingManager();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * Inflated from the application context with no parent; inflated again after removeViews()
     * drops the view.
     */
    private void ensureViewCreated() {
        if (mFloatView == null) {
            LayoutInflater inflater = LayoutInflater.from(ApplicationDelegate.getContext());
            mFloatView = (MeetFloatViewImpl) inflater.inflate(LayoutRes.meet_float_view, null);
        }
    }

    /**
     * Returns 0 when there is no view, the same value as mFloatingOrientation's default.
     */
    private int currentOrientation() {
        if (mFloatView == null) {
            return 0;
        }
        return mFloatView.getOrientation();
    }

    /**
     * dismiss and hideFloating both end in removeViews.
     */
    public void dismiss() {
        hideFloating();
    }

    public void hideFloating() {
        removeViews();
    }

    /**
     * Dismisses the alert registered with mReconnectingViewListener, so showing and hiding must
     * use that same field instance.
     */
    public void hideReconnectingView() {
        Log.d(TAG, "hideReconnectingView");
        MXAlertDialog.dismissAlertByListener(mReconnectingViewListener);
    }

    public boolean isFloating() {
        return mIsFloatingVisible;
    }

    /**
     * Clears the flag even when no view exists; the view is hidden and stripped of its page and
     * avatar views before the reference is dropped, so the next show inflates a new one.
     */
    public void removeViews() {
        Log.d(TAG, "removeViews()");
        mIsFloatingVisible = false;
        if (mFloatView != null) {
            mFloatView.setVisibility(View.GONE);
            mFloatView.removePageView();
            mFloatView.removeAvatarView();
            mFloatView = null;
        }
    }

    public void showFloating() {
        showFloatingView();
    }

    /**
     * Requires overlay permission and returns early while the full meet UI reports isSessionReady;
     * otherwise it flags visible, creates the view if needed, attaches its presenter and shows it.
     */
    private void showFloatingView() {
        // show the floating view
        if (AndroidUtils.canDrawOverlays(ApplicationDelegate.getContext())) {
            if (LiveMeetManager.getInstance().isSessionReady()) {
                Log.w(TAG, "show: ignore, meet ui is active.");
                return;
            }
            Log.i(TAG, "show");

            mIsFloatingVisible = true;
            ensureViewCreated();
            mFloatView.attachPresenter();
            mFloatView.setVisibility(View.VISIBLE);
        } else {
            Log.w(TAG, "switchToFloating(), no permission to perform SYSTEM_ALERT_WINDOW");
        }
    }

    /**
     * Shows the reconnecting text with a cancel button; the shared listener then calls
     * cancelReconnect.
     */
    public void showReconnectingView() {
        Log.d(TAG, "showReconnectingView");
        MXAlertDialog.showMessageDialog(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(StringRes.reconnecting),
                StringRes.dialog_cancel,
                mReconnectingViewListener);
    }

    /**
     * The saved state is stored before the checks, so even a switch that shows nothing replaces
     * the state a later switchToFullScreen passes on.
     */
    public void switchToFloating(Bundle savedInstanceState, Activity context) {
        if (context == null) {
            Log.w(TAG, "switchToFloating(), <activity> cannot be null!");
            return;
        }

        mSaveInstanceState = savedInstanceState;

        // This check uses the passed activity, while showFloatingView checks permission again
        // against the application context.
        if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isSessionReady()
                && AndroidUtils.canDrawOverlays(context)) {
            Log.i(TAG, "switchToFloating(), mFloatingOrientation={}", mFloatingOrientation);
            showFloatingView();

            // Values 0 to 7 each get their own exit animation; any other value leaves the
            // activity's transition unchanged.
            switch (mFloatingOrientation) {
                case 0:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_0);
                    break;
                case 1:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_1);
                    break;
                case 2:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_2);
                    break;
                case 3:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_3);
                    break;
                case 4:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_4);
                    break;
                case 5:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_5);
                    break;
                case 6:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_6);
                    break;
                case 7:
                    context.overridePendingTransition(0, AnimRes.float_exit_orientation_7);
                    break;
            }
        } else {
            Log.i(TAG, "switchToFloating: meet in-progress={}", LiveMeetManager.isMeetInProgress());
            Log.i(TAG, "switchToFloating: meet ui active={}", LiveMeetManager.getInstance().isSessionReady());
            Log.w(TAG, "switchToFloating(), the meet is ended.");
        }
    }

    public void switchToFullScreen() {
        Log.d(TAG, "switchToFullScreen()");
        // An open reconnecting dialog is closed before leaving floating mode and is shown again
        // later if the reconnect is still running.
        if (LiveMeetManager.getInstance().isReconnecting()) {
            hideReconnectingView();
        }

        mIsFloatingVisible = false;

        // Must be read before removeViews() below nulls the view, or currentOrientation() would
        // return 0.
        mFloatingOrientation = currentOrientation();

        // A controller cached under the meet ID takes over the switch; without one, the target
        // screen depends on which call manager holds a call or session.
        MeetSessionController controller = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        if (controller != null) {
            if (controller.getSwitchToNormalViewActionListener() != null) {
                // Receives mFloatView before removeViews() clears it.
                controller.getSwitchToNormalViewActionListener().onSwitchToNormalView(mFloatView, null);
            } else {
                Log.w(TAG, "MeetSessionController.setSwitchToNormalViewActionListener() must be not null!");
            }
        } else {
            // Precedence: a CallManager2 call opens mode 0, else a CallManager session opens mode
            // 1, else mode 2; each gets the stored state and orientation.
            Call call = CallManager2.getInstance().getCall();
            Context context = ApplicationDelegate.getContext();
            if (call != null) {
                Navigator.openLiveMeetMode0(context, mSaveInstanceState,
                        mFloatingOrientation);
            } else {
                if (CallManager.getInstance().getSession() != null) {
                    Navigator.openLiveMeetMode1(context, mSaveInstanceState,
                            mFloatingOrientation);
                } else {
                    Navigator.openLiveMeetMode2(context, mSaveInstanceState,
                            mFloatingOrientation);
                }
            }
        }

        // Runs on every path, including when the controller has no listener.
        removeViews();

        if (LiveMeetManager.getInstance().isReconnecting()) {
            // A Handler built with no arguments binds to the calling thread's Looper, so this
            // method must run on a thread that has one.
            Handler handler = new Handler();
            // After 2300 ms, onFloatingResumed checks isReconnecting again and shows the dialog
            // only if the reconnect is still running.
            handler.postDelayed(() -> {
                onFloatingResumed();
            }, 2300);

        }
    }

    /**
     * Callback of the reconnecting dialog; cancels the reconnect
     */
    private final MXAlertDialog.AlertCallback mReconnectingViewListener = () -> endMeet();

    /**
     * Only cancels the reconnect; the floating flag and the view are left as they are.
     */
    private static void endMeet() {
        LiveMeetManager.getInstance().cancelReconnect();
    }

    private void onFloatingResumed() {
        if (LiveMeetManager.getInstance().isReconnecting()) {
            showReconnectingView();
        }
    }
}
