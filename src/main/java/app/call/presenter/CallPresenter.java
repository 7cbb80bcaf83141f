package app.call.presenter;

import com.belrazo.binder.model.entity.User2;

import app.ui.Presenter;

/**
 * Drives an incoming call screen: the caller's detail lines it shows, and the answer the user
 * gives (decline with a quick-reply message, or dismiss the invitation).
 */
public interface CallPresenter extends Presenter<CallView, Void> {

    boolean isDetailEnabled();

    String getCallerDetail(User2 caller);

    String getCallerExtraDetail(User2 caller);

    void sendDismissRsvp(String message, boolean cancelInvite);

    void dismissAndApply(boolean apply);

    void onViewDetached();
}
