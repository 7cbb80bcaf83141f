package app.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

/**
 * Board checks used by the model's interactors.
 */
public class BinderUtil {

    /**
     * True when the signed-in user has set a default notification level (the
     * "default_notification_settings" tag, read through MyProfileInteractorImpl.getTagCount(),
     * where a missing tag reads as 0), so a newly joined board should get it.
     */
    public static boolean shouldApplyDefaultSettings(UserBinder binder) {
        return binder != null && MyProfileInteractorImpl.getInstance().getTagCount() != 0;
    }

    /**
     * A list item names a board only when it has a board id.
     */
    public static boolean isValidBinder(UserBinder binder) {
        return binder != null && !TextUtils.isEmpty(binder.getBoardId());
    }

    public static boolean shouldIgnore(UserBinder binder) {
        return !isValidBinder(binder);
    }

    public static boolean isHiddenBinder(UserBinder binder) {
        return binder.isInactive();
    }

    public static boolean isRestrictedBinder(UserBinder binder) {
        return binder.isPrivate();
    }

    public static boolean isWorkBoard(UserBinder binder) {
        return binder.isWorkspace();
    }

    /**
     * The signed-in user's own personal room.
     */
    public static boolean isMyProfile(UserBinder binder) {
        return binder.getEntity().isPersonalRoom();
    }
}
