/*
 * Receives the fetched binder for ClientInternal.openChat and decides whether it can be opened,
 * and where. Meets, transaction, subscription and type-200 binders, and service-request binders
 * for internal users, are refused as not found. ACD binders are refused for internal users and
 * when their routing channel is unknown. Accepted binders open either in a stack activity or in
 * the chat activity, and callback gets exactly one result.
 */
package app.resources;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.util.Log;

import app.binder.support.ErrorMapper;
import app.callback.ResultCallback;
import com.belrazo.mepsdk.util2.ActivityStack;
import app.meet.error.MeetErrorCode;
import app.servicerequest.BinderChatFragment;
import app.ApplicationDelegate;

import org.parceler.Parcels;

class OpenChatCallback implements Callback<UserBinder> {
    final long feedSequence;

    final ResultCallback callback;

    final Bundle bundle;

    OpenChatCallback(ResultCallback callback, long seq, Bundle info) {
        this.callback = callback;
        this.feedSequence = seq;
        this.bundle = info;
    }

    @Override
    public void onError3(int errorCode, String message) {
        if (callback != null) {
            // Errors pass through ErrorMapper and then ClientInternal.mapErrorCode, like the other
            // binder failures in ClientInternal.
            callback.onError(ClientInternal.mapErrorCode(ErrorMapper.mapErrorCode(errorCode)), message);
        }
    }

    @Override
    public void onSuccess(UserBinder ub) {
        if (ub != null && !ub.isMeet() &&
                (!ub.isSr() || !MyProfileInteractorImpl.getInstance().getSettings().isInternal()) &&
                !ub.isTransaction() && !ub.isSubscription() &&
                !ub.isBoardType200()) {
            // Falls back to the application when ActivityStack tracks no top activity.
            Context context = ActivityStack.getInstance().getTopActivity();
            if (context == null) {
                context = MepClient.application;
            }

            // Validate if current user allowed to access the board
            if (ub.isAcd() && MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
                if (callback != null) {
                    MeetErrorCode error = MeetErrorCode.MEPPermissionError;
                    callback.onError(error.getCode(), error.getMessage());
                }
                return;
            }

            // Check if current user assigned in the relation
            if (ub.isAcd() && ChannelUtil.getChannelById(ub.getRoutingChannel()) == null) {
                if (callback != null) {
                    MeetErrorCode error = MeetErrorCode.MEPPermissionError;
                    callback.onError(error.getCode(), error.getMessage());
                }
                return;
            }

            // Open the chat in a stack activity
            if (ub.isSr() && !ub.isBoardType100()) {
                // Passes the binder as a Parceler-wrapped value object, plus its routing channel
                // sequence. This path starts from ApplicationDelegate's context, not the context
                // chosen above.
                final Bundle args = new Bundle();
                UserBinderVO uvo = new UserBinderVO();
                uvo.copyFrom(ub);
                args.putParcelable("UserBinderVO", Parcels.wrap(uvo));
                args.putLong("type_channel_sequence", ub.getRoutingChannel());
                UiUtils.startStackActivityWithArg(ApplicationDelegate.getContext(), Navigator.getActivityClass(8),
                        BinderChatFragment.class.getName(), args, BinderChatFragment.TAG);
                if (callback != null) {
                    callback.onSuccess(null);
                }
            } else {
                // All other binders open the chat activity, with feedSequence passed as a string
                // and the caller's bundle attached.
                context.startActivity(OpenChat.ChatActivity.getChatIntent(context, ub, String.valueOf(feedSequence), bundle));
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        } else {
            // Covers a null binder as well as each refused type; both report object not found.
            Log.w("MEPClientInternal", "openChat: chat not exists or type not supported.");
            if (callback != null) {
                MeetErrorCode error = MeetErrorCode.MEPObjectNotFoundError;
                callback.onError(error.getCode(), error.getMessage());
            }
        }
    }
}
