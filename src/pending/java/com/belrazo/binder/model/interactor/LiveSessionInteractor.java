package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.internal.SessionApi;

import java.util.List;
import java.util.Map;

import rpc.BinderService;

/**
 * Contract for one live meeting: lifecycle, roster, pages, presenter and host, recording, audio
 * and video. Most actions report their result through Callback instead of returning it.
 */
public interface LiveSessionInteractor {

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

    public interface PageListener {
        void onPagesCreated(List<Page> pages);

        void onPagesDeleted(List<Page> pages);

        void onFileAdded(Document2 file);

        void onFileUpdated(Document2 file);

        void onFileDeleted(Document2 file);

        void onFileConvertFailed(Document2 file);
    }

    public interface PresenterListener {
        void onComponentStarted(MeetSession2.ComponentType type);

        void onComponentStopped(MeetSession2.ComponentType type);
    }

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
     * Both addPageListener and setPageListener exist, so a page listener can be supplied in either
     * way.
     */
    void addPageListener(PageListener pageListener);

    void deleteFiles(List<Document2> list, Callback<Void> callback);

    void joinMeet(String sessionKey, String sessionId, String sessionTopic, String creatorId, Callback<String> callback);

    void startMeet(SessionApi.MxSessionConfig config, Callback<String> callback);

    void endSession(Callback<Void> callback);

    Page findPage(String pageId);

    /**
     * Looks a participant up by numeric roster id. findParticipantById looks one up by string id
     * instead.
     */
    MeetParticipant2 findParticipant(long rosterId);

    MeetParticipant2 findParticipantById(String participantId);

    List<Document2> getAttachments();

    BinderEntity getBinder();

    Page getCurrentPage();

    MeetParticipant2 getHost();

    String getMeetTopic();

    int getParticipantCount();

    List<MeetParticipant2> getParticipants();

    MeetParticipant2 getPresenter();

    Page getPreviousPage();

    void getRecordingUrl(Callback<String> callback);

    String getRoomId();

    MeetParticipant2 getSelfParticipant();

    String getSessionId();

    String getSessionKey();

    UserBinder getUserBinder();

    /**
     * Takes the service along with the session and roster listeners; the page and presenter
     * listeners have their own setters.
     */
    void init(BinderService service, LiveSessionListener liveSessionListener, RosterListener rosterListener);

    boolean isAudioEnabled();

    boolean isConnected();

    boolean isHost();

    boolean isHostVideoOn();

    boolean isInSession();

    boolean isInitialized();

    boolean isMeetSessionReady();

    boolean isMuted();

    boolean isPersonal();

    boolean isPresenter();

    boolean isRecording();

    boolean isSaving();

    boolean isVideoOn();

    void leaveSession(Callback<Void> callback);

    void lockMeet(Callback<Void> callback);

    void unlockMeet(Callback<Void> callback);

    void loadObjectRefs(Callback<List<ObjectRef>> callback);

    void release();

    void setAudioMuted(boolean muted);

    void setHostParticipant(MeetParticipant2 meetParticipant2, Callback<Boolean> callback);

    void removePageListener(PageListener pageListener);

    void setPresenter(MeetParticipant2 meetParticipant2, Callback<Boolean> callback);

    void setPresenterListener(PresenterListener presenterListener);

    void requestRecordingUrl(RecordingUrlRequest recordingUrlRequest);

    void setSaveMeetFilesListener(SaveMeetFilesListener saveMeetFilesListener);

    void setPresenterToSelf(boolean videoEnabled, Callback<Boolean> callback);

    void startSession(Callback<Void> callback);

    void stopRecording(Callback<Void> callback);

    void toggleAudio(Callback<Boolean> callback);

    void toggleRecording(Callback<Boolean> callback);

    void toggleVideo(Callback<Boolean> callback);

    /**
     * Reports a page status together with a position for the given page id.
     */
    void setVideoStatus(String pageId, int status, long position, Callback<Void> callback);

    void updateRoster(SessionRoster roster, Callback<Void> callback);

    /**
     * Each list configures one permission-style setting. linkingConfig maps a key to its own list,
     * and userVideoStream is a single value.
     */
    void inviteToMeet(List<String> recordingPic, List<String> telephony, List<String> userScreenshot, List<String> userDesktopShare, List<String> documentShare, Map<String, List<String>> linkingConfig, String userVideoStream, Callback<Void> callback);

    void switchToPage(String topic, Callback<Void> callback);

    void postServerLog(String userId, String username);

    List<ObjectRef> getObjectRefs();

}
