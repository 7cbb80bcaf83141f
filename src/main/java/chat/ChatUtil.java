package chat;

import com.belrazo.binder.model.entity.UserBinder;
import app.util.BinderUtil;

/**
 * Chat checks the timeline makes before marking a chat as read.
 */
public final class ChatUtil {

    private ChatUtil() {
    }

    /**
     * A board chat whose push notification level was never set still needs the default
     * notification settings; any other binder, or a missing one, does not.
     */
    public static boolean needsDefaultNotificationSettings(UserBinder binder) {
        return binder != null && BinderUtil.shouldApplyDefaultSettings(binder) && !binder.hasPushNotificationLevel();
    }
}
