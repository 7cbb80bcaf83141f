/*
 * Process-wide singleton that remembers the last ring call and opens the ring screen.
 * setLastRingCall stores the meet or chat and gives its meet key to the notification manager, or
 * clears that key for any other type. Both start paths return early when the ring call flag is
 * off: startRing needs a chat and a known account, while startRingWithUser needs a meet the
 * current user does not own. The call type is UC for call-tagged chats or call-flagged meets and
 * NORMAL otherwise.
 */
package app.meet.call;

import app.ApplicationDelegate;

import com.belrazo.binder.model.entity.Chat2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.util.Log;

import app.feature.MeetFeatureFlags;

import app.push.BinderNotificationManager;

public class RingCallManager {
    private static final String TAG = "d";
    /**
     * Marked volatile so that a call stored on one thread is seen by readers on another.
     */
    private volatile EntityBase lastRingCall;
    private static volatile RingCallManager instance = null;

    private RingCallManager() {
    }

    /**
     * Double-checked locking: the volatile field plus the second null check inside the lock stop
     * two threads from each creating an instance.
     */
    public static RingCallManager getInstance() {
        if (null == instance) {
            synchronized (RingCallManager.class) {
                if (null == instance) {
                    instance = new RingCallManager();
                }
            }
        }

        return instance;
    }

    public void setLastRingCall(EntityBase meet) {
        Log.i(TAG, "setLastRingCall: meet={}", meet);
        this.lastRingCall = meet;
        String binderId = null;
        // A UserBinder provides its meet session key and a Chat2 provides its meet key. Null or
        // any other type clears the notification manager's current binder ID.
        if (meet instanceof UserBinder) {
            binderId = ((UserBinder) meet).getMeetSessionKey();
            BinderNotificationManager.getInstance().setCurrentBinderId(binderId);
        } else if (meet instanceof Chat2) {
            binderId = ((Chat2) meet).getMeetKey();
            BinderNotificationManager.getInstance().setCurrentBinderId(binderId);
        }else{
            BinderNotificationManager.getInstance().setCurrentBinderId(null);
        }
    }

    public EntityBase getLastRingCall() {
        return this.lastRingCall;
    }

    public void startRing(final Chat2 chat, final String userId, final boolean jointMeet, final boolean jointFromMiA) {
        Log.d(TAG, "startRing: userId={}, autoAccept={}, isFromNormalMIA={}", userId, jointMeet, jointFromMiA);
        if (!MeetFeatureFlags.getInstance().getFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        if (chat == null) {
            Log.w(TAG, "startRing: invalid meet object");
            return;
        }
        // The userId is resolved to an account, and that account's object ID is what the ring
        // screen receives. An unknown ID logs a warning and nothing is shown.
        EntityBase user = new AccountInteractorImpl().findAccountById(userId);
        if (user != null) {
            Navigator.navigateToRing(ApplicationDelegate.getContext(), chat, null, user.getObjectId(), chat.hasCallTag() ? CallType.UC : CallType.NORMAL, jointMeet, jointFromMiA);
        } else {
            Log.w(TAG, "startRing: invalid account!");
        }
    }

    public void startRingForMeet(UserBinder meet) {
        // Ringing for a meet alone passes no user and false for jointChat.
        startRingWithUser(meet, null, false);
    }

    public void startRingWithUser(UserBinder meet, String userId, boolean jointChat) {
        if (!MeetFeatureFlags.getInstance().getFlags().ringCallEnabled) {
            Log.w(TAG, "startRing: ring call is disabled!");
            return;
        }

        if (meet != null && meet.isMeet()) {
            // The host of a meet is never rung for their own meet.
            if (meet.isOwner()) {
                Log.w(TAG, "startRing: you are meet host");
                return;
            }

            Navigator.navigateToRingWithType(ApplicationDelegate.getContext(), meet, userId, meet.isCallFlagged() ? CallType.UC : CallType.NORMAL, jointChat);
        } else {
            Log.w(TAG, "startRing: not a meet");
        }
    }

    /**
     * UC marks rings for call-flagged meets or call-tagged chats, and NORMAL covers all the rest.
     */
    public enum CallType {
        NORMAL, UC
    }

}
