/*
 * Wraps one UserBinder, set at construction and read back through getBinder.
 */
package app.feed.model;

import com.belrazo.binder.model.entity.UserBinder;

public class BinderHolder {
    private UserBinder binder;

    public BinderHolder(UserBinder binder) {
        this.binder = binder;
    }

    public UserBinder getBinder() {
        return binder;
    }
}
