package app.meet.call;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Presenter of a meet's ring screen: binds the ringing meet, answers the ring (joins, rings the
 * caller back with a message, or dismisses it) and tells the screen which invitees it may call.
 */
public interface MeetRingPresenter extends Presenter<MeetCallView, UserBinder> {

    void bindMeet(UserBinder meetBinder);

    void release();

    void ringUser(String message, boolean joinMeet);

    void checkJoinMeet(String path);

    boolean isJoinAllowed();

    boolean canShowMeet(User2 user);

    boolean isInviteeCallable(User2 user);

    void dismissMeet(boolean close);
}
