package binder.members;

import app.callback.ResultCallback;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

import app.call.Call;

/**
 * Declares how a member is invited to a binder or joins a meet, each reporting the resulting Call
 * through a ResultCallback, with InviteOptions as a mutable set of flags for the invite.
 */
public interface MemberInviter {
    class InviteOptions {
        public UserBinder binder;

        public boolean emailEnabled;

        public boolean smsEnabled;

        /**
         * Written out although false is already the default, as it is for every other boolean
         * here.
         */
        public boolean silent = false;

        public boolean canEdit;

        /** A meet started now (not scheduled), audio only or not, with the meet settings it uses. */
        public boolean instantMeet;

        public boolean audioOnly;

        public app.settings.AppSettings meetConfig;
    }

    void inviteMember(UserBinder binder, User user, String token, InviteOptions options,
            ResultCallback<Call> callback);

    void joinCall(Meet meet, ResultCallback<Call> callback);
}
