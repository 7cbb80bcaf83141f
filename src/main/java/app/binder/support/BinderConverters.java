package app.binder.support;

import app.binder.controller.CategoryInfo;
import chatmodel.CategoryItem;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.NamedSequencedEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.common.model.User;

public class BinderConverters {
    /**
     * Returns null when the binder has no category.
     */
    public static CategoryItem getBinderModel(UserBinder binder) {
        NamedSequencedEntity category = binder.getCategory();
        return category == null ? null : new CategoryInfo(category);
    }

    /**
     * Returns null when the board has no user. The binder and every step of the board chain must
     * be non-null.
     */
    public static User getUser(UserBinder binder) {
        BoardUser user = binder.getBoardItem();
        return user != null ? new UserContactAdapter(user) : null;
    }
}
