/*
 * Two static board-level checks, each combining a feature flag with member or binder state.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import app.flags.FlagManager;
import app.resources.ChatFeature;

import java.util.Objects;

/**
 * Utility for board level permission.
 */
public class MemberPermissionUtil {
    /**
     * Sharing needs the SHARE_WITH flag, a non-null member and an editable profile, and the
     * member's group id must differ from the profile's binder description.
     */
    public static boolean canShareWith(BoardUser member) {
        return FlagManager.getInstance().isEnabled(ChatFeature.SHARE_WITH)
                && member != null
                && MyProfileInteractorImpl.getInstance().isEditable()
                && !Objects.equals(member.getUserGroupId(),
                MyProfileInteractorImpl.getInstance().getBinderDescription());
    }

    public static boolean isLocked(BinderEntity entity) {
        // The result is false when EXTERNAL_LOCK is off, when the entity is null, or when the
        // entity has no user board.
        if (FlagManager.getInstance().isEnabled(ChatFeature.EXTERNAL_LOCK) && entity != null) {
            UserBinder binder = entity.getUserBoard();
            if (binder != null) {
                return binder.isExternal();
            }
        }
        return false;
    }
}
