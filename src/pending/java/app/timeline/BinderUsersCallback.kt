package app.timeline

import com.belrazo.binder.model.entity.UserBinder

public interface BinderUsersCallback {

    /**
     * Elements of the loaded collection may be null.
     */
    public fun onUsersLoaded(users: Collection<UserBinder?>)
    public fun onComplete()
    public fun onError(errorCode: Int, errorMsg: String?)
}
