/*
 * Declares the calls a meeting presenter can make on the meeting screen, covering session and
 * participant changes, audio, recording, chat, sharing, saving and call state. Through the
 * extended interfaces, implementations also take on the BaseView contract and receive Stopwatch
 * ticks. Methods return nothing and take plain values or model entities. Only setChatBadge can
 * throw, with the checked ChatBadgeException declared inside.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.mepsdk.util2.Stopwatch;

import annotation.ElementType2;

import app.binder.controller.ChatController;
import app.callstate.CallStatus;

public interface MeetView extends BaseView, Stopwatch.TickListener{
    /**
     * The three session callbacks each carry a MeetError, for the start, the update or the end.
     */
    void onSessionStarted(MeetError e);
    void onSessionUpdate(MeetError e);
    void onSessionEnded(MeetError e);

    /**
     * Joins and leaves name the participant by an int uid plus a text, unlike onRosterUpdated,
     * which passes a whole SessionRoster.
     */
    void onUserJoined(int uid, String msg);
    void onUserLeft(int uid, String msg);

    /**
     * Errors and warnings arrive as a numeric code plus text; showError below has both a text-only
     * form and a coded form.
     */
    void onError(int errCode, String errMsg);
    void onWarning(int warCode, String errMsg);

    void onRecordingStarted();
    void onRecordingStopped();

    void onBinderUpdated(SessionRoster binder);

    void onBinderRemoved(SessionRoster binder);

    void onLeft();

    void onReady();

    void setChatController(ChatController controller);

    void onStatusChanged(int status, String reason);

    void setAudioVideoState(boolean audioEnabled, boolean cameraEnabled, boolean shareEnabled);

    void showProgress();

    void setMicOn(boolean enabled);

    void setCameraOn(boolean enabled);

    void setRecording(boolean enabled);

    void showMessage(String title, String message);

    /**
     * Overloaded: the form above takes a title and a message, this one a numeric code with the
     * message.
     */
    void showMessage(int errorCode, String message);

    void refreshUi();

    void showSpinner();

    void hideSpinner();

    void hideRecording();

    void updateLocalVideo(boolean b, RectF rect);

    void clearChat();

    void showToast(String message);

    /**
     * This overload takes a string resource id instead of the text itself.
     */
    void showToast(int messageRes);

    void showWaiting();

    void showRecordingBanner();

    void enableVideo();

    void disableVideo();

    void showMenu();

    void clearVideo();

    void hideInfo();

    void dismissDialog();

    void setTitle(String title);

    void finishMeeting();

    void stopSharing();
    void startSharing();

    void setScreenShare(boolean enabled);

    void showMember(UserBinder member, Folder folder);

    void showParticipants();

    void showRoster();

    void showInvite(String orgId, PresenceInteractor.PresenceData data);

    void setMuted(boolean isMuted);
    void dismissKeyboard();

    void showNetworkError();

    void showEndDialog();

    void setHandRaised(boolean b);

    void setChatEnabled(boolean b);

    void closeView();

    void updateVideoRect(RectF rect, ElementType2 elementType, boolean isLocalVideo);

    void onMeetingEnded();

    void showSettings();

    void setPageIndex(int pageIndex);

    void setControlsVisible(boolean visible, boolean toggle);

    void hideControls();

    void setOrgId(String orgId);

    void resetState();

    /**
     * Takes the same MeetSession2.RecordingState type that RecordingEvent's doc gives as its
     * value.
     */
    void setRecordingState(MeetSession2.RecordingState state);

    void showNotice(String message);

    void showHint();

    void setLayout(int layoutTypeId);


    /* What LiveMeetPresenter reports to the meeting screen. */

    void showError(String message);

    void showError(int code, String message);

    void showAudioLoading();

    void hideAudioLoading();

    void setAudioJoined(boolean joined);

    void onAudioJoinFailed(MeetError error);

    void onAudioLeft(MeetError error);

    void showHandRaised();

    void hideHandRaised();

    void showMeetSettings();

    void hideMeetSettings();

    void showRemoteControl();

    void hideRemoteControl();

    void setHost(boolean host);

    void onHostChanged(boolean host);

    void setMeetName(String name);

    void setControlsEnabled(boolean enabled);

    void showPeerInfo(String avatarPath, String name);

    void showPendingNotice();

    void onPeerJoined();

    void onGroupCallStarted();

    void updateCallState(CallStatus state);

    void onRosterUpdated(SessionRoster roster);

    void updatePrimaryRoster(SessionRoster roster);

    void onInviteSent();

    void onInviteFailed(int code, String message);

    void onLeaveMeetFailed(int code, String message);

    void onMeetEnded();

    void onMeetNotInProgress();

    void onBinderUnavailable();

    void onSaveStarted();

    void onSaveFailed();

    void onSavedToBinder(UserBinder binder, Folder folder);

    void onFileCopied();

    void onUploadLimitReached();

    void showFileShare();

    void onFileShareEnded();

    void showScreenShare();

    void onScreenShareStarted();

    void onScreenShareFailed();

    void onScreenShareEnded();

    void showCoBrowse();

    void onCoBrowseEnded();

    void onShareRequested();

    void onShareUpdated();

    void onShareStopped();

    void onShareHidden();

    void onShareRestored();

    /**
     * fullScreen is boxed, so by the language it can be null as well as true or false.
     */
    void onShareResized(Boolean fullScreen, RectF rect);

    void onShareError(MeetError error);

    /**
     * Also takes a boxed Boolean, matching the Boolean data that SessionEvent's doc gives for a
     * changed session flag.
     */
    void onSessionFlagChanged(Boolean on);

    void onVideoDisconnected(int code, String message);

    /**
     * A checked throw: every caller must catch ChatBadgeException or declare it.
     */
    void setChatBadge(int i) throws MeetView.ChatBadgeException;
    void hideLoading();


    /**
     * Declared inside an interface, so it is implicitly public and static and needs no MeetView
     * instance to be created.
     */
    class ChatBadgeException extends Exception {
        public ChatBadgeException(String message) {
            super(message);
        }
    }
}
