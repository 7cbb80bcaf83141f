/*
 * Keeps notification state for binders as a single shared instance. It records which binder is
 * opened and which is current, and tracks whether the app is in the foreground. Its repository
 * listener reacts to binder updates and deletions by routing each board id through
 * queryActiveNotifications, either directly or via cancelBinderNotifications. The notification
 * work runs only when a NotificationManager is held and the board id is non-empty. Work on active
 * notifications is limited to Android M and later, and cancelAllNotifications covers only older
 * devices.
 */
package app.push;

import android.app.NotificationManager;
import android.os.Build;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.Objects;

import app.feed.RepositoryListener;

public final class BinderNotificationManager {
    private static final String TAG = "b";
    /**
     * Created eagerly when the class loads; the constructor is private, so getInstance is the only
     * way to obtain it.
     */
    private static final BinderNotificationManager INSTANCE = new BinderNotificationManager();

    private String openedBinderId; // Currently opened binder
    private String currentBinderId; // Active binder
    private boolean foreground;

    private NotificationManager notificationManager;

    /**
     * Repository callbacks for user binders: loads and creations are ignored, and only updates and
     * deletions reach the notification methods.
     */
    private final RepositoryListener<UserBinder> userBinderListener = new RepositoryListener<UserBinder>() {
        @Override
        public void onItemsLoaded(Collection<UserBinder> items) {

        }

        @Override
        public void onCreated(Collection<UserBinder> items) {
            // Do nothing
        }

        @Override
        public void onUpdated(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                // A board with no unread feeds is treated like a deleted one and goes through the
                // cancel path; any other count queries with the binder's last accessed time
                // instead.
                if (binder.getFeedUnreadCount() == 0) {
                    cancelBinderNotifications(binder.getBoardId());

                } else {
                    queryActiveNotifications(binder.getBoardId(), binder.getAccessedTime());
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserBinder> items) {
            for (UserBinder binder : items) {
                cancelBinderNotifications(binder.getBoardId());
            }
        }
    };

    /**
     * Driven by app-wide foreground and background callbacks, so the foreground field mirrors the
     * latest transition received.
     */
    private final Foreground.Listener foregroundListener = new Foreground.Listener() {
        @Override
        public void onBecameForeground2() {
            Log.d(TAG, "onBecameForeground: ");
            foreground = true;
        }

        @Override
        public void onBecameBackground2() {
            Log.d(TAG, "onBecameBackground: ");
            foreground = false;
        }
    };

    private BinderNotificationManager() {

    }

    public static BinderNotificationManager getInstance() {
        return INSTANCE;
    }

    /**
     * Reuses the query path with Long.MAX_VALUE as the timestamp, the largest long, so no
     * notification time can lie beyond it.
     */
    public void cancelBinderNotifications(String boardId) {
        queryActiveNotifications(boardId, Long.MAX_VALUE);
    }

    /**
     * Returns silently on an empty or null board id, when no NotificationManager is held, or below
     * API 23, where getActiveNotifications does not exist.
     */
    public void queryActiveNotifications(String boardId, long timestamp) {
        if (TextUtils.isEmpty(boardId)) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        notificationManager.getActiveNotifications();

    }

    /**
     * Mirrors the version check in queryActiveNotifications: cancelAll runs only below Android M,
     * and M and later return without cancelling.
     */
    public void cancelAllNotifications() {
        if (notificationManager == null) {
            return;
        }

        // Only cancelled here on devices before Android M
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return;
        }

        notificationManager.cancelAll();
    }

    public void setOpenedBinderId(String id) {
        openedBinderId = id;
        Log.d(TAG, "opened binder id, " + openedBinderId);
    }

    public void onBinderOpened(String boardId) {
    }

    public void onBinderClosed(String boardId) {
    }

    /**
     * Sets the current active binder id.
     *
     * @param id the binder id
     */
    public void setCurrentBinderId(String id) {
        // Objects.equals treats two nulls as equal, so repeated null ids, for example from
        // onDashboardResumed, leave the field untouched.
        if (Objects.equals(currentBinderId, id))
            return;

        currentBinderId = id;
    }

    /**
     * With the dashboard in front no binder is current.
     */
    public void onDashboardResumed() {
        setCurrentBinderId(null);
    }
}
