/*
 * Declares the live-meeting operations a caller drives: joining, starting, ending and leaving a
 * meet, host and presenter changes, page sharing, locking, recording and invitations, plus
 * synchronous getters and state checks over participants, pages and files. Actions report through
 * a Callback typed by their result, while queries return directly. Events come back through
 * listener interfaces: LiveSessionListener and RosterListener are given only to init, PageListener
 * can be added, removed or set, and PresenterListener has its own setter; save results travel
 * through SaveMeetFilesListener and its handler.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.internal.SessionApi;

import java.util.List;
import java.util.Map;

import apimodel.ApiRequest;
import rpc.BinderService;

public interface LiveSessionInteractor {

    /**
     * Session-wide events; onElapsedTime carries a long, and onRecordStateChanged an int status of
     * the same type getRecordingState returns.
     */
    public interface LiveSessionListener {
        void onSessionReady(String sessionId);

        void onSessionEnded();

        void onSessionUpdated();

        void onLockStatusChanged();

        void onExpired();

        void onElapsedTime(long elapsedTime);

        void onDisconnected();

        void onReconnectingTimeout();

        void onReconnected();

        void onRecordStateChanged(int status);
    }

    /**
     * The page events carry lists, so several pages can arrive in one call; file events carry one
     * Document2 each.
     */
    public interface PageListener {
        void onPagesCreated(List<Page> pages);

        void onPagesDeleted(List<Page> pages);

        void onFileAdded(Document2 file);

        void onFileUpdated(Document2 file);

        void onFileDeleted(Document2 file);

        void onFileConvertFailed(Document2 file);
    }

    /**
     * Told which MeetSession2 component type started or stopped.
     */
    public interface PresenterListener {
        void onComponentStarted(MeetSession2.ComponentType type);

        void onComponentStopped(MeetSession2.ComponentType type);
    }

    /**
     * Participant changes carry the MeetParticipant2 concerned; host and presenter changes carry
     * no argument, and the current holders are available from getHostRoster and
     * getPresenterRoster.
     */
    public interface RosterListener {
        void onRosterEntered(MeetParticipant2 participant);

        void onRosterUpdated(MeetParticipant2 participant);

        void onRosterLeft(MeetParticipant2 participant);

        void onHostChanged();

        void onPresenterChanged();
    }

    public interface SaveMeetFilesHandler {
        void onResult(boolean success);
    }

    /**
     * Gets the file name together with a handler. The outcome of the save is passed back through
     * that handler's onResult.
     */
    public interface SaveMeetFilesListener {
        void saveMeetFiles(String sessionId, SaveMeetFilesHandler saveMeetFilesHandler);
    }

    /**
     * Page listeners can be added and removed one at a time here, while setPageListener takes one
     * directly.
     */
    void addPageListener(PageListener pageListener);

    void deleteFiles(List<Document2> list, Callback<Void> callback);

    /**
     * Both joinMeet and startMeet deliver a String to their callback; joinMeetRequest does the
     * same starting from a prebuilt ApiRequest.
     */
    void joinMeet(String sessionKey, String sessionId, String sessionTopic, String creatorId, Callback<String> callback);

    void startMeet(SessionApi.MxSessionConfig config, Callback<String> callback);

    void endMeet(Callback<Boolean> callback);

    Page getPageById(String pageId);

    /**
     * Two participant lookups: by the numeric ssrc as a long, or by roster id string.
     */
    MeetParticipant2 getRosterBySsrc(long ssrc);

    MeetParticipant2 getRosterById(String rosterId);

    List<Document2> getFiles();

    BinderEntity getBinderEntity();

    Page getCurrentPage();

    MeetParticipant2 getHostRoster();

    String getTopic();

    int getRecordingState();

    List<MeetParticipant2> getParticipants();

    MeetParticipant2 getPresenterRoster();

    Page getSharedPage();

    /**
     * Unlike the neighbouring getters, the recording URL comes back asynchronously.
     */
    void getRecordingUrl(Callback<String> callback);

    String getBinderId();

    MeetParticipant2 getMyself();

    String getSessionId();

    String getActionRosterId();

    UserBinder getUserBinder();

    /**
     * The only method that takes the BinderService and the session and roster listeners.
     */
    void init(BinderService service, LiveSessionListener liveSessionListener, RosterListener rosterListener);

    boolean isMeetEndPassively();

    boolean isFlexibleMeet();

    boolean isHost();

    boolean isDocumentSharing();

    boolean isScreenShareStarted();

    boolean isCoBrowseStarted();

    boolean isOtherVideoStarted();

    boolean hasVideoRoster();

    boolean hasAnyMediaActive();

    boolean isPresenter();

    boolean isChatStarted();

    boolean isCallFlagTagged();

    boolean isMeetLocked();

    void leaveMeet(Callback<Boolean> callback);

    void lockMeet(Callback<Void> callback);

    void unlockMeet(Callback<Void> callback);

    void retrievePages(Callback<List<EntityBase>> callback);

    void cleanup();

    void notifySaveMeetFilesHandler(boolean result);

    void setHost(MeetParticipant2 participant, Callback<Boolean> callback);

    void removePageListener(PageListener pageListener);

    void setPresenter(MeetParticipant2 meetParticipant2, Callback<Boolean> callback);

    void setPresenterListener(PresenterListener presenterListener);

    void updateSettings(RecordingUrlRequest recordingUrlRequest);

    void setOnSaveMeetFilesListener(SaveMeetFilesListener saveMeetFilesListener);

    /**
     * isGrabToken is passed on as given; the Boolean result comes through the callback.
     */
    void becomePresenter(boolean isGrabToken, Callback<Boolean> callback);

    void switchToMeet(Callback<Void> callback);

    void stopPageSharing(Callback<Void> callback);

    void reclaimHost(Callback<Boolean> callback);

    void updateVideoStatus(String pageId, int status, long position, Callback<Void> callback);

    void updateRoster(SessionRoster roster, Callback<Void> callback);

    /**
     * The lists, the map and the string are passed as given; the call reports only completion.
     */
    void inviteToMeet(List<String> recordingPic, List<String> telephony, List<String> userScreenshot, List<String> userDesktopShare, List<String> documentShare, Map<String, List<String>> linkingConfig, String userVideoStream, Callback<Void> callback);

    void switchToPage(String topic, Callback<Void> callback);

    void postServerLog(String userId, String username);

    /**
     * Pages are offered three ways: as ObjectRef references here, as EntityBase objects from
     * getPageEntities, and asynchronously through retrievePages.
     */
    List<ObjectRef> getPages();

    List<EntityBase> getPageEntities();

    void setPageListener(PageListener pageListener);

    void joinMeetRequest(ApiRequest request, Callback<String> callback);

    void log(String tag, String msg);

    void writeLog(String tag, String msg);


    boolean isSessionReady();

    boolean isMeetingLive();

    boolean isAudioStarted();

    boolean isVideoStarted();
}
