/*
 * Callback for loading binder users: the loaded users, a completion signal, or an error code with
 * optional message.
 */
package app.timeline

import com.belrazo.binder.model.entity.UserBinder

public interface BinderUsersCallback {

    public fun onUsersLoaded(users: Collection<UserBinder>)
    public fun onComplete()
    public fun onError(errorCode: Int, errorMsg: String?)
}
