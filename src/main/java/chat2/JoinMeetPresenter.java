/*
 * Joins a meeting by one of two routes, chosen by whether the client is already linked. A linked
 * client hands the meet id, access token and resultCallback straight to ClientInternal. Otherwise
 * it joins anonymously with id, password, display name and token. On success it clears branding,
 * loads the profile group and opens the live meet screen. Join failures are turned into meeting
 * error codes, with a general two-step mapping for any code that is not singled out.
 */
package chat2;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import app.binder.support.ErrorMapper;
import app.branding.OrgBranding;
import app.meet.error.MeetErrorCode;
import app.resources.ClientInternal;
import app.resources.MepClient;

import app.callback.ResultCallback;

import sdk.errors.SdkError;

/**
 * Results go through resultCallback. The inherited callback is always null here.
 */
public class JoinMeetPresenter extends ChatTask<JoinMeetPresenter.JoinParams, Void> {
    /**
     * Null-checked before each call in this class; the linked branch passes it on without a check.
     */
    private ResultCallback<Void> resultCallback;

    public JoinMeetPresenter(ResultCallback<Void> callback) {
        super(null);
        this.resultCallback = callback;
    }

    @Override
    public void execute(JoinParams param) {
        if (MepClient.isLinked()) {
            // Password and display name are not used on this route; only the meet id and access
            // token are passed.
            ClientInternal.joinMeetWithPassword(param.meetId, param.accessToken, resultCallback);
        } else {
            LiveMeetManager.getInstance().joinSessionAsAnonymousForApp2(param.meetId, param.password, param.displayName, param.accessToken, new LiveMeetManager.JoinCallback() {
                @Override
                public void onJoinSuccess(String meetId) {
                    Log.i("LinkWithAccessToken", "onMeetJoined: meetId={}", meetId);
                    OrgBranding.getInstance().clearCache();
                    // The group load does not change the result: both branches open the live meet
                    // screen and report success, so a failed load is only logged.
                    MyProfileInteractorImpl.getInstance().loadGroup(null, new Callback<GroupObject>() {
                        @Override
                        public void onSuccess(GroupObject group) {
                            Navigator.openLiveMeetMode2Default(ApplicationDelegate.getContext(), null);
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e("LinkWithAccessToken", "fetchMockOrgId: errorCode={}, message={}", errorCode, message);
                            Navigator.openLiveMeetMode2Default(ApplicationDelegate.getContext(), null);
                            if (resultCallback != null) {
                                resultCallback.onSuccess(null);
                            }
                        }
                    });
                }

                @Override
                public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {
                }

                @Override
                public void onJoinFailed(int errorCode, String message) {
                    // Specific codes are matched first: 60020, 60030 and 60050 become the ended,
                    // wrong-password and locked errors with the enum's own message. 2082, 2083 and
                    // 2085 become a permission error but keep the message from the join.
                    if (errorCode == 60020) {
                        if (resultCallback != null) {
                            MeetErrorCode error = MeetErrorCode.MEPMeetEndedError;
                            resultCallback.onError(error.getCode(), error.getMessage());
                        }
                    } else if (errorCode == 60030) {
                        // MEPIncorrectMeetPasswordError
                        if (resultCallback != null) {
                            MeetErrorCode error = MeetErrorCode.MEPIncorrectMeetPasswordError;
                            resultCallback.onError(error.getCode(), error.getMessage());
                        }
                    } else if (errorCode == 60050) {
                        if (resultCallback != null) {
                            // MEPMeetLockedError
                            resultCallback.onError(MeetErrorCode.MEPMeetLockedError.getCode(), MeetErrorCode.MEPMeetLockedError.getMessage());
                        }
                    } else if (errorCode == 2085 || errorCode == 2082 || errorCode == 2083) {
                        // MEPPermissionError
                        if (resultCallback != null) {
                            resultCallback.onError(MeetErrorCode.MEPPermissionError.getCode(), message);
                        }
                    } else {
                        if (resultCallback != null) {
                            // Any code not listed above is wrapped as an SdkError, mapped to a
                            // status code, then mapped again by ClientInternal; the original
                            // message is kept.
                            resultCallback.onError(ClientInternal.mapErrorCode(ErrorMapper.mapStatusCode(SdkError.fromCode(errorCode))), message);
                        }
                    }
                }
            });
        }
    }

    /**
     * Plain holder filled by the caller before execute; its fields are read directly without null
     * checks, and password and display name matter only on the anonymous route.
     */
    public static class JoinParams {
        public String meetId;
        public String password;
        public String displayName;
        public String accessToken;
    }
}
