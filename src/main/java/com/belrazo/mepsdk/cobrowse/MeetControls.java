/*
 * Declares the operations a meeting screen can ask of its presenter: logging, toasts and status
 * text, audio, video, recording, screen and file sharing, roster and participant display, meeting
 * locking and ending, and queries of session state. It extends Presenter with MeetView as the view
 * type and Void as the second type argument, so an implementation is paired with a MeetView.
 * Actions that finish later, such as ending the meeting, starting a screen share or force-ending a
 * share, take a MeetCallback<Void> to report completion instead of returning a value.
 */
package com.belrazo.mepsdk.cobrowse;

import android.net.Uri;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.MeetView;
import com.belrazo.meetsdk.MeetCallback;

import java.util.List;

import app.contact.vcard.AsyncMessageTask;
import app.ui.Presenter;

public interface MeetControls<T> extends Presenter<MeetView, Void> {

    public void logTrace(String trackedEvent, String details);

    public void logEvent(String trackedEvent, String details);


    public void showToast(String str);

    public void showStatus(String str);


    public void setTitle(String title);

    public void updateHeader();

    void dismiss();


    /**
     * Overloaded by startScreenShare(Object). A call with a null argument resolves to this
     * overload, because MeetCallback<Void> is more specific than Object.
     */
    public void startScreenShare(final MeetCallback<Void> callback);

    public void pauseVideo();

    public void resumeVideo();

    public void handleEvent(Object event);

    public void refreshControls();


    /**
     * Returns nothing directly, so callers learn that the meeting has ended only through the
     * callback.
     */
    public void endMeet(final MeetCallback<Void> callback);

    public void onPagesImported(String id, List<Document2> entities);

    public boolean isSharing();

    public void refreshParticipants();

    public void onFilePicked(Uri file);

    public void pauseRecording(MeetCallback<Void> callback);

    /**
     * The result arrives through the AsyncMessageTask listener rather than as a return value.
     */
    public void exportContact(AsyncMessageTask.Listener listener);

    public void executeTask(AsyncMessageTask.Request request, String param);

    public void showParticipants();

    public void setHandRaised(boolean hand);

    public void toggleAudio();

    public void setAudioMuted(boolean mute);

    public void startRecord();

    public void reconnect();

    public void setSpeakerOn(boolean on);

    public void stopScreenShare();

    public UserBinder getBinder();

    public boolean isJoined();

    public String getTitle();

    public boolean isSessionActive();

    /**
     * The return type is written fully qualified because SessionApi is not imported here.
     */
    public com.belrazo.meetsdk.internal.SessionApi.RecordingState getRecordingState();

    public boolean isRecording();

    public boolean isPresenting();

    public void setViewMode(int viewMode);

    public boolean isSpeakerOn();

    /**
     * whether audio is on.
     *
     * @return audio on status.
     */
    public boolean isAudioOn();

    /**
     * whether has hand raised.
     *
     * @return if has hand raised.
     */
    public boolean isHandRaised();

    /**
     * whether has audio muted.
     *
     * @return if has audio muted.
     */
    public boolean isMuted();

    public boolean isVideoOn();

    public void showRoster();

    public void hideRoster();

    public void showEntity(final DefaultEntity entity, final EntityTree entities);

    public void hideLoading();

    void onRecordingStarted();

    public SessionRoster getSelfRoster();

    /**
     * Returns the same element type as getTeams, so callers can handle both lists the same way.
     */
    public List<BoardUser> getBoardUsers();

    public boolean isNotOfficialMeeting();

    /* The meeting actions the live meet presenter offers its screens. */

    void muteAll();

    void togglePause();

    /**
     * Receives any object. A typed MeetCallback<Void> argument binds to the callback overload
     * instead.
     */
    void startScreenShare(Object object);

    void unlockMeet();

    boolean isPresenter();

    void shareFile(String path);

    void sendDtmf(String digit);

    void shareWebNote(String fileID, String tableID);

    boolean hasActiveState();

    void lockMeet();

    void resetChatBadge();

    void startShareFile(Uri content);

    /**
     * Like endMeet, completion is reported only through the callback, and the same holds for
     * endTalvaVia and forceEndCoBrowse.
     */
    void forceEndShareByHost(MeetCallback<Void> callback);

    void leaveAudio();

    boolean isTalvaVia();

    void endTalvaVia(MeetCallback<Void> callback);

    boolean isVideoSupported();

    boolean hasFilesToSave();

    void selectTab(int tab);

    boolean isCoBrowsing();

    boolean isRecordingActive();

    boolean canShowMeetControls();

    String getBinderId();

    boolean isScreenSharing();

    void pauseMeet();

    boolean hasTelephonyOrVoip();

    void startWhiteBoard(String url);

    void leaveMeet();

    void muteMyself();

    void unmuteMyself();

    void toggleCamera();

    void forceEndCoBrowse(MeetCallback<Void> callback);

    boolean isHost();

    void shareExistingFiles();

    void shareUrlFile(String url, String title);

    void stopCoBrowse();

    void stopSharing(boolean isScreenShare);

    void endCall();

    void joinAudioConf(boolean mute);

    void shareBinderFiles(String name, List<Document2> files);

    List<BoardUser> getTeams();

    void shareVideoFile(AsyncMessageTask.VideoInfo item);

    void shareAgentFiles(DefaultEntity agentFile, EntityTree entityTree);

    void shareGeoLocation(AsyncMessageTask.ImageInfo params, String mapUrl);
}
