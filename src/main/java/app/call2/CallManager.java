/*
 * Starts and joins audio calls for the MemberInviter interface. inviteMember builds a session
 * config, finds the original binder either from the options or from a private-chat lookup, and
 * then calls startMeeting. When LiveMeetManager reports the start, queryMeet loads the binder,
 * wraps it in a PeerCallController and starts it before handing the Call to the caller. joinCall
 * joins by session key instead. Each asynchronous step checks canceledCallbacks, which holds flags
 * keyed by callback hash code, and drops the flow when its callback is flagged.
 */
package app.call2;

import android.util.SparseBooleanArray;

import app.ApplicationDelegate;
import app.call.MeetCall;
import app.call.PeerCallController;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.internal.SessionApi.MxSessionConfig;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.meet.MeetSessionImpl;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.util.Log;

import binder.members.MemberInviter;

import app.call.Call;
import app.callback.ResultCallback;
import app.binder.support.InteractorFactory;

public class CallManager implements MemberInviter {
  private static final String TAG = "b";

  /**
   * Keyed by callback.hashCode(), so only a callback with the same hash matches. A hash with no
   * entry reads as false.
   */
  private SparseBooleanArray canceledCallbacks = new SparseBooleanArray();

  /**
   * The binder for meetId is looked up. On error the caller is told and the meet is left. On
   * success, once the cancel check passes, the binder becomes a MeetItem and a session for a
   * PeerCallController. The caller gets the Call only after call.start completes; a start error is
   * reported and the meet is left.
   */
  private void queryMeet(final User user, String meetId, final ResultCallback<Call> callback) {
    InteractorFactory.getInstance().getBinderInteractor().findBinder(meetId, null, new Callback<UserBinder>() {
      @Override
      public void onError3(int errorCode, String errorMessage) {
        Log.i(TAG, "queryMeet: error with errorCode = {}, errorMessage = {}.", errorCode, errorMessage);
        if (callback != null) {
          callback.onError(errorCode, errorMessage);
        }
        LiveMeetManager.getInstance().leaveMeetSafely(null);
      }

      @Override
      public void onSuccess(final UserBinder userBinder) {
        Log.d(TAG, "queryMeet: success.");

        if (tryCancelCall(callback)) {
          return;
        }

        MeetItem meet = new MeetItem(userBinder);
        MeetSessionImpl meetSession = new MeetSessionImpl(userBinder);
        final Call call = new PeerCallController(user, meet, meetSession);
        call.start(new ResultCallback<Void>() {
          @Override
          public void onError(int errorCode, String errorMessage) {
            if (callback != null) {
              callback.onError(errorCode, errorMessage);
            }
            LiveMeetManager.getInstance().leaveMeetSafely(null);
          }

          @Override
          public void onCompleted(Void aVoid) {
            if (callback != null) {
              callback.onCompleted(call);
            }
          }
        });
      }
    });
  }

  /**
   * A null binder starts the meet through startMeetAfterPrecheck; otherwise the meet is started
   * for that binder. On success, after the cancel check, the SMS and email flags from options are
   * applied, and then queryMeet runs with the meet id now held by LiveMeetManager.
   */
  private void startMeeting(final InviteOptions options, final MxSessionConfig config,
                            final User user, final UserBinder binder,
                            final ResultCallback<Call> callback) {
    LiveMeetManager.StartCallback startCallback = new LiveMeetManager.StartCallback() {
      @Override
      public void onStartSuccess(String binderId) {
        Log.d(TAG, "onMeetStarted: completed");

        if (tryCancelCall(callback)) {
          return;
        }

        if (options != null) {
          LiveMeetManager.getInstance().applyMeetFlags(options.smsEnabled, options.emailEnabled);
        }
        queryMeet(user, LiveMeetManager.getInstance().getMeetId(), callback);
      }

      @Override
      public void onStartFailed(int errCode, String errMsg) {
        Log.e(TAG, "onMeetStartFailed: errCode={}, errMsg={}", errCode, errMsg);
        if (callback != null) {
          callback.onError(errCode, errMsg);
        }

        // On a start failure the meet is left for every error code except 258.
        if (errCode != 258) {
          LiveMeetManager.getInstance().leaveMeetSafely(null);
        }
      }
    };

    // autoRecordEnabled follows options.canEdit and is set before either start call reads the
    // config.
    if (config != null && options != null) {
      config.autoRecordEnabled = options.canEdit;
    }

    if (binder == null) {
      LiveMeetManager.getInstance().startMeetAfterPrecheck(config, null, true, startCallback);
    } else {
      LiveMeetManager.getInstance().startMeetForBinder(binder, config, startCallback);
    }
  }

  /**
   * A null callback is never treated as canceled.
   */
  private boolean isCanceled(ResultCallback<Call> callback) {
    if (callback != null) {
      return canceledCallbacks.get(callback.hashCode());
    }
    return false;
  }

  private void removeCanceled(ResultCallback<Call> callback) {
    if (callback != null) {
      Log.d(TAG, "removeCanceledCallback: apiCallback={}", callback);
      canceledCallbacks.delete(callback.hashCode());
    }
  }

  /**
   * A canceled callback leaves the meet and has its flag removed, so a later check with the same
   * callback returns false. Callers return right after a true result, so a canceled caller gets
   * neither completion nor error.
   */
  private boolean tryCancelCall(ResultCallback<Call> callback) {
    if (isCanceled(callback)) {
      LiveMeetManager.getInstance().leaveMeetSafely(null);
      Log.d(TAG, "tryCancelCall: cancel -> apiCallback={}", callback);
      removeCanceled(callback);
      return true;
    }
    return false;
  }

  @Override
  public void joinCall(final Meet meet, final ResultCallback<Call> callback) {
    LiveMeetManager.JoinCallback joinCallback = new LiveMeetManager.JoinCallback() {
      @Override
      public void onJoinSuccess(String meetId) {
        Log.d(TAG, "joinCall() success.");
        if (tryCancelCall(callback)) {
          return;
        }

        // The cast requires meet to be a MeetItem; any other Meet throws ClassCastException here.
        // The controller gets a null user, unlike the one built in queryMeet.
        MeetSessionImpl meetSession = new MeetSessionImpl(((MeetItem) meet).getBinder());
        Call call = new PeerCallController(null, meet, meetSession);
        if (callback != null) {
          callback.onCompleted(call);
        }
      }

      @Override
      public void onJoinFailed(int errCode, String errMsg) {
        Log.e(TAG, "joinCall: errCode={}, errMsg={}", errCode, errMsg);

        if (callback != null) {
          callback.onError(errCode, errMsg);
        }

        // As with start failures, error code 258 keeps the meet instead of leaving it.
        if (errCode != 258) {
          LiveMeetManager.getInstance().leaveMeetSafely(null);
        }
      }

      @Override
      public void onJoinStateChanged(LiveMeetManager.JoinWaitState state) {

      }
    };

    LiveMeetManager.getInstance().joinMeetWithKey(meet.getSessionKey(), true, joinCallback, null);
  }

  /**
   * options must be non-null, because its fields are read directly below.
   */
  @Override
  public void inviteMember(final UserBinder binder, final User user, String topic,
                           final InviteOptions options, final ResultCallback<Call> callback) {
    Log.d(TAG, "startCall() called with: user = {}, apiCallback = {}", user, callback);
    final MxSessionConfig config = new MxSessionConfig();

    // A blank topic is replaced with the call_topic string formatted with the primary name from
    // the user's own profile settings.
    if (LinkUtil.isBlank(topic)) {
      String name = ActorNames.getPrimaryName(MyProfileInteractorImpl.getInstance().getSettings());
      config.topic = ApplicationDelegate.getStringWithArgs(StringRes.call_topic, name);
    } else {
      config.topic = topic;
    }
    config.isAudioCall = true;
    config.allVideoOn = options.emailEnabled;

    Log.d(TAG, "startCall: check existing 1 on 1 binder, user={}", user);
    // When options carries a binder, its board id becomes originalBinderId and the meeting starts
    // at once. The binder argument, not options.binder, is what goes to startMeeting. Otherwise
    // the private chat with user is looked up first, honouring options.silent.
    if (options.binder != null) {
      config.originalBinderId = options.binder.getBoardId();
      startMeeting(options, config, user, binder, callback);
    } else {
      MeetCall.findPrivateChat(user, options.silent, new Callback<UserBinder>() {
        @Override
        public void onError3(int errorCode, String errorMessage) {
          Log.w(TAG, "checkPrivateChatExisting: error, errorCode={}, message={}",
              errorCode, errorMessage);
          // No meet has started yet, so a lookup error is only reported and nothing is left.
          if (callback != null) {
            callback.onError(errorCode, errorMessage);
          }
        }

        @Override
        public void onSuccess(final UserBinder chatBinder) {
          Log.d(TAG, "checkPrivateChatExisting: completed");

          // A cancel at this stage only clears the flag, because no meet exists to leave.
          if (isCanceled(callback)) {
            Log.w(TAG, "checkPrivateChatExisting: canceled");
            removeCanceled(callback);
            return;
          }

          // A null chat binder leaves originalBinderId unset, but the meeting still starts.
          if (chatBinder != null) {
            config.originalBinderId = chatBinder.getBoardId();
          }

          startMeeting(options, config, user, binder, callback);
        }
      });
    }
  }
}
