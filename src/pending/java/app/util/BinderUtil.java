package app.util;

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
}
