package app.call.presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.mepsdk.call.CallRecord;

import app.ui.BaseView;

/**
 * The incoming call screen as its call presenter drives it: join or leave the call, show the
 * caller's brand and topic, and open the chat or binder the caller picked for a quick reply.
 */
public interface CallView extends BaseView {

    void dismiss();

    void joinMeet();

    void onUserJoined();

    void onCallCanceled();

    void onLeaveMessage();

    void setBrandName(String name);

    void updateTopic(String topic);

    void openBinder(UserBinder binder);

    void navigateToChat(UserRelation chat);

    void onCallUpdated(CallRecord call);
}
