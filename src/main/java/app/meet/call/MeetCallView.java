/*
 * Callbacks driven by the meet ring presenter: join and meet progress, a ready board or relation
 * channel, join permission for a locked board, the current user's ID, and dismissal.
 */
package app.meet.call;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

public interface MeetCallView extends BaseView {
    void onJoinSuccess();

    void onBinderReady(UserBinder binder);

    void onChannelReady(UserRelation relation);

    void dismiss();

    void onUserJoined();

    void onMeetJoined();

    void onMeetEnded();

    void onJoinAllowed(BinderEntity binder);

    void setUserId(String userId);
}
