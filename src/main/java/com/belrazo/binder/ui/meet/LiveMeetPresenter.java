/*
 * Drives the live meeting screen: user actions become LiveMeetManager requests whose callbacks
 * update a MeetView, and events from MeetEventBus, the call managers and action results become
 * view calls, most of them chosen by switching on a numeric code. A presenter may wrap a call
 * (callSession). The call's type picks peer-to-peer or PBX peer display, and leaveMeet ends that
 * call instead of leaving the meet. Saving meet files to another binder runs from action result
 * 139, through a binder fetch, to saveMeetToBinder, which may first create a folder and then hands
 * the pages to FileCopier. initialize registers on the bus and builds binderInteractor, attachView
 * and detachView set and clear view, and cleanup unregisters and discards the interactor; teams is
 * kept current by member callbacks and by subscribeTeams.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Pair;

import com.belrazo.binder.model.SyncState;
import app.contact.vcard.AsyncMessageTask;
import com.belrazo.binder.model.entity.Comment;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.LocalContact;
import com.belrazo.meetsdk.AudioComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.internal.SessionApi;
import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.cobrowse.MeetControls;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.UserCapUtil;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetParticipant;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.feed.model.ActionResult;
import app.feed.model.ResultFlags;

import app.ApplicationDelegate;

import app.files.AttachmentProvider;

import audio.AudioController;

import app.call2.CallManager2;

import app.call.PeerCallController;
import app.call.MeetCall;

import app.call.Call;

import app.callstate.CallStatus;


import binder.members.ContactRepository;

import app.feed.AclManager;
import app.feed.CoreManager;

import call.session.CallManager;

import app.feature.MeetFeatureConfig;

import app.resources.FeatureFlags;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.parceler.Parcels;

import annotation.ElementType2;

import app.resources.StringRes;

import app.callback.ResultCallback;


import app.util2.StringUtils;

import voip.VoipCallManager;

/**
 * Presenter for the live meet screen: it forwards user actions to LiveMeetManager and turns meet,
 * call and action events into view updates. The view is set in attachView and cleared in
 * detachView, and callbacks can arrive after that, so every callback checks view for null
 * before using it. initialize must run before attachView, because attachView uses
 * binderInteractor and membersObserved, which onCreate sets up.
 */
public class LiveMeetPresenter implements MeetControls<MeetView>, AttachmentProvider, BinderInteractor.ItemListener {
    private static final String TAG = "LiveMeetPresenter";
    /**
     * The call this screen belongs to, or null when the no-argument constructor is used. When it
     * is null, peer info, DTMF, endCall, invite notification and group-call detection all skip
     * their call-specific steps, and leaveMeet goes through endMeet instead.
     */
    private final Call callSession;
    private MeetView view;
    /**
     * Set in initialize and read by roster event 1030, so initialize must run before roster events
     * are delivered.
     */
    private Foreground foreground;
    private FileImportInteractor fileInteractor;
    /**
     * Created in initialize and set to null in cleanup; attachView and subscribeTeams dereference
     * it, so they need initialize to have run and cleanup not to have run yet.
     */
    private BinderInteractor2 binderInteractor;

    /**
     * Builds a presenter with no call, for a meeting joined outside a call session.
     */
    public LiveMeetPresenter() {
        this(null);
    }

    /**
     * callSession is fixed for the presenter's lifetime; its runtime type (PeerCallController or
     * MeetCall) later picks how the peer is shown.
     */
    public LiveMeetPresenter(Call callSession) {
        this.callSession = callSession;
    }

    /**
     * Drops the view and detaches the shared audio listener so audio state stops reaching the
     * screen. The event-bus registration stays until cleanup, so handlers keep running and simply
     * find view null.
     */
    @Override
    public void detachView() {
        Log.i(TAG, "detachView()");
        view = null;
        AudioController audioController = LiveMeetManager.getInstance().getAudioHelper();
        if (audioController != null) {
            audioController.removeListener(audioListener);
        }
    }

    /**
     * Copies the meet binder's pages into userBinder. It returns without telling the view when no
     * meet is in progress, there are no pages or there is no binder object. With folder-edit
     * permission it first creates a folder named by getGenFolderName under parentFolder in the
     * target binder and copies into that; otherwise it copies straight into parentFolder. The view
     * gets onSaveStarted before, then onSavedToBinder or onSaveFailed.
     */
    private void saveMeetToBinder(UserBinder userBinder, Folder parentFolder) {
        List<Document2> files = null;
        BinderEntity binderObject = null;
        // Both lookups happen only while a meet is in progress; otherwise files stays null and the
        // check below returns.
        if (LiveMeetManager.isMeetInProgress()) {
            files = LiveMeetManager.getInstance().getBinderPageList();
            binderObject = LiveMeetManager.getInstance().getBinderObject();
        }

        if (files == null || files.isEmpty() || binderObject == null) {
            return;
        }

        if (view != null) {
            view.onSaveStarted();
        }

        // The copier's interactor is bound to the source (meet) binder, while the folder below is
        // created through a second interactor bound to the target binder.
        final FileCopier copier = new FileCopier(binderObject, files, userBinder);

        // The ACL decides whether a new folder is made; both branches end in the same copy,
        // differing only in the destination folder.
        if (CoreManager.getInstance().getAclManager().canEditFile()) {
            Log.d(TAG, "saveMeetToBinder: #can_create_folder enabled.");
            final BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
            BinderEntity entity = new BinderEntity();
            // The folder is created in the target binder, so this interactor is bound to a bare
            // BinderEntity that carries only the target board id.
            entity.setObjectId(userBinder.getBoardId());
            interactor.initializeWithDefaults(entity, null, null);
            // parentFolder may be null here; a folder-creation error ends the save with
            // onSaveFailed and nothing is copied.
            interactor.createFolder(LiveMeetManager.getInstance().getGenFolderName(), parentFolder, new Callback<Folder>() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "createFolder: errorCode={}, message={}", code, message);
                    if (view != null) {
                        view.onSaveFailed();
                    }
                }

                @Override
                public void onSuccess(Folder folder) {
                    copier.copyFiles(folder, new Callback<List<Document2>>() {
                        @Override
                        public void onError(int code, String message) {
                            Log.e(TAG, "copyFiles: errorCode = {}, message = {}", code, message);
                            if (view != null) {
                                view.onSaveFailed();
                            }
                        }

                        @Override
                        public void onSuccess(List<Document2> list) {
                            Log.i(TAG, "copyFiles: success");
                            if (view != null) {
                                // Reports the new folder's parent rather than the new folder, so
                                // the view is pointed at the folder level the user picked, as in
                                // the other branch.
                                view.onSavedToBinder(userBinder, folder != null ? folder.getParent() : null);
                            }
                        }
                    });
                }
            });
        } else {
            Log.d(TAG, "saveMeetToBinder: #can_create_folder disabled.");
            // Without folder rights the pages land directly in parentFolder, which may be null
            // when the result carried no folder.
            copier.copyFiles(parentFolder, new Callback<List<Document2>>() {
                @Override
                public void onError(int code, String message) {
                    Log.e(TAG, "copyFiles: errorCode = {}, message = {}", code, message);
                    if (view != null) {
                        view.onSaveFailed();
                    }
                }

                @Override
                public void onSuccess(List<Document2> list) {
                    Log.i(TAG, "copyFiles: success");
                    if (view != null) {
                        view.onSavedToBinder(userBinder, parentFolder);
                    }
                }
            });
        }
    }

    /**
     * Imports a captured screen bitmap as an image file into the binder carried in the result's
     * payload. It runs only when extras hold action_module 1, and the payload must then be a
     * UserBinder. Image path, thumbnail path and an optional target folder come from extras, and
     * loading stays visible until the import callback answers.
     */
    private void saveScreenshotToBinder(ActionResult result) {
        Bundle extras = result.getExtras();
        if (extras != null && extras.getInt("action_module") == 1) {
            UserBinder userBinder = (UserBinder) result.getPayload();
            BinderEntity entity = new BinderEntity();
            entity.setObjectId(userBinder.getBoardId());

            String path = result.getExtras().getString("screen_bmp_path");
            String thumbPath = result.getExtras().getString("screen_bmp_thumb_path");
            BinderFolderVO folderVO = Parcels.unwrap(result.getExtras().getParcelable("BinderFolderVO"));
            Folder folder = null;
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            }

            if (view != null) {
                view.showLoading();
            }
            // Width and height are read from the image file before the import; both Pair elements
            // are unboxed as Integer, so getImageSize must return non-null Integers.
            Pair size = BitmapUtils.getImageSize(path);
            FileImportInteractor importInteractor = new FileImportInteractorImpl();
            importInteractor.setBinder(entity);
            importInteractor.createImageFile2(null, folder, path, null, ((Integer) size.first).intValue(),
                    ((Integer) size.second).intValue(), thumbPath, path, false,
                    null, new Callback<Document2>() {
                        @Override
                        public void onError(int code, String message) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", code, message);
                            if (view != null) {
                                view.showError(code, message);
                                view.hideLoading();
                            }
                        }

                        @Override
                        public void onSuccess(Document2 instance) {
                            if (view != null) {
                                view.onFileCopied();
                                view.hideLoading();
                            }
                        }
                    });
        }

    }

    /**
     * Holds the pages to copy and an interactor bound to the source binder; copyFiles filters the
     * pages and sends them in a single copy request.
     */
    private class FileCopier {
        private final BinderFileFolderInteractor interactor;
        private final List<Document2> files;
        private final UserBinder binder;


        /**
         * initializeWithDefaults binds the interactor to binderObject, the binder the pages are
         * copied from.
         */
        FileCopier(BinderEntity binderObject, List<Document2> files, UserBinder binder) {
            this.interactor = new BinderFileFolderInteractorImpl();
            this.files = files;
            this.binder = binder;

            interactor.initializeWithDefaults(binderObject, null, null);
        }

        /**
         * Keeps only files with a non-empty name that are not attachments; the list named skipped
         * collects the files that are copied. Example: pages [A, unnamed, B (attachment)] send
         * only A. If every page is filtered out, copyFilesToBinder is still called with an empty
         * list.
         */
        public void copyFiles(Folder folder, Callback<List<Document2>> callback) {
            Log.d(TAG, "run: copying meeting files to another binder.");
            List<Document2> skipped = new ArrayList<>();
            for (Document2 file : files) {
                boolean shouldSkip = false;

                if (file.getName() == null || file.getName().isEmpty()) {
                    shouldSkip = true;
                } else if (file.isAttachment()) {
                    shouldSkip = true;
                }

                if (shouldSkip) continue;
                skipped.add(file);
            }

            // The destination is resolved through binder.getEntity().getUserBinder(), not
            // through the UserBinder passed to the constructor.
            interactor.copyFilesToBinder(skipped, binder.getEntity().getUserBinder(), folder, callback);
        }
    }

    /**
     * Looks up group members by the dialed number and adds as a contact the first member whose
     * work, personal or display number matches by PhoneNumberUtils.compare, which compares numbers
     * loosely. A null or empty number returns at once. Errors are only logged and the view is
     * never touched.
     */
    private void searchOnlineMembers(final String number) {
        if (StringUtils.isNullOrEmpty(number)) return;
        Log.i(TAG, "searchOnline(), search from server.");
        ContactRepository.getInstance().loadGroupMembers(number, new Callback<List<BizGroupMember>>() {
            @Override
            public void onError(final int code, final String message) {
                Log.e(TAG, "searchOnline(), errorCode={}, message={}", code, message);
            }

            @Override
            public void onSuccess(List<BizGroupMember> members) {
                Log.i(TAG, "searchOnline(), completed.");
                if (members != null) {
                    // Iterates BizGroupMember items through the User2 type, which compiles only
                    // because BizGroupMember is a User2.
                    for (User2 r : members) {
                        if (PhoneNumberUtils.compare(r.getWorkPhoneNumber(), number)
                                || PhoneNumberUtils.compare(r.getPhoneNumber(), number)
                                || PhoneNumberUtils.compare(r.getDisplayPhoneNumber(), number)) {
                            CallManager.getInstance().addContact(r.getUserId(), new ResultCallback<User>() {
                                @Override
                                public void onSuccess(User user) {
                                }

                                @Override
                                public void onError(int errorCode, String errorMsg) {
                                    Log.e(TAG, "searchOnline: errorCode={}, errorMsg={}", errorCode, errorMsg);
                                }
                            });

                            // Stops at the first match, so at most one contact is added per
                            // lookup.
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Counts session participants that are SessionRoster instances with invite response JOINED;
     * with includeHost false the host is left out. Participants of other types are never counted.
     * Example: a joined host, one joined guest and one waiting guest give 2 with includeHost true
     * and 1 with false.
     */
    private int countJoinedParticipants(boolean includeHost) {
        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        int count = 0;
        if (participants != null) {
            for (MeetParticipant2 participant : participants) {
                if (participant instanceof SessionRoster
                        && (includeHost || !((SessionRoster) participant).isHost())
                        && ((SessionRoster) participant).getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Size of the call's meet-session participant list, with no invite-response check, so invited
     * but not yet joined entries count too; returns 0 when there is no call, session or list.
     */
    private int getParticipantCount() {
        if (callSession != null) {
            MeetSession session = callSession.getMeetSession();
            if (session != null) {
                List<MeetParticipant> participants = session.getParticipants();
                if (participants != null) {
                    return participants.size();
                }
            }
        }
        return 0;
    }

    @Override
    public void muteAll() {
        Log.i(TAG, "muteAll()");
        LiveMeetManager.getInstance().muteAll(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.showToast(StringRes.mute_all_failed);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.showToast(StringRes.mute_all_success);
                }
            }
        });
    }

    @Override
    public void togglePause() {
        SessionApi.RecordingState status = getRecordingState();
        if (status == SessionApi.RecordingState.PAUSED) {
            LiveMeetManager.getInstance().setRecordingStatus(SessionApi.RecordingState.RESUMED);
        } else if (status != SessionApi.RecordingState.STARTED) {
            LiveMeetManager.getInstance().setRecordingStatus(SessionApi.RecordingState.STARTED);
        }
    }

    /**
     * Starts the screen share without a capture permission result: the session answers through
     * callback (it refuses a share that has none).
     */
    @Override
    public void startScreenShare(final MeetCallback<Void> callback) {
        LiveMeetManager.getInstance().startScreenShare(null, callback);
    }

    @Override
    public void startScreenShare(Object object) {
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startScreenShare(object, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                }
                if (518 == error.getCode() || 514 == error.getCode()) {
                    if (view != null) {
                        view.onScreenShareFailed();
                    }
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i(TAG, "onCompleted");
                if (view != null) {
                    view.hideLoading();
                    view.onScreenShareStarted();
                }
            }
        });
    }

    @Override
    public void unlockMeet() {
        LiveMeetManager.getInstance().unlockMeet(new Callback<Void>() {
            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "unLock Meet(), code={}, message={}", code, message);
            }

            @Override
            public void onSuccess(Void ret) {
                Log.i(TAG, "unlock meet success");
            }
        });
    }

    @Override
    public boolean isPresenter() {
        return LiveMeetManager.getInstance().isPresenter();
    }

    @Override
    public void shareFile(String path) {
        if (StringUtils.isNullOrEmpty(path)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareWithFile(path, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.onUploadLimitReached();
                    }
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void sendDtmf(String digit) {
        if (callSession != null && !StringUtils.isNullOrEmpty(digit)) {
            callSession.sendDtmf(digit.charAt(0));
        }
    }

    @Override
    public void attachView(MeetView v) {
        this.view = v;
        Log.i(TAG, "onViewCreate()");
        boolean isMXAudioCall = isMXAudioCall();
        boolean isPBXCall = isPBXCall();
        // MX audio is checked before PBX, so a session matching both is shown as MX. The helpers
        // write to view directly, which is safe because it was set just above.
        if (isMXAudioCall || isPBXCall) {
            if (isMXAudioCall) {
                showPeerInfoForMXAudio();
            } else if (isPBXCall) {
                showPeerInfoForPBX();
            }
            // callSession is non-null here, because instanceof is false for null.
            view.updateCallState(callSession.getState());
        }
        LiveMeetManager.getInstance();
        if (!LiveMeetManager.isMeetInProgress()) {
            view.onMeetNotInProgress();
        } else {
            String meetName = LiveMeetManager.getInstance().getMeetName();
            view.setMeetName(meetName);
            MeetSession2.RecordingState status = LiveMeetManager.getInstance().getRecordingStatus();
            view.setRecordingState(status);
            view.setHost(isHost());
            SessionRoster roster = getSelfRoster();
            view.onRosterUpdated(roster);
            // A ChatBadgeException from the view is only printed; the rest of the setup still
            // runs.
            try {
                view.setChatBadge(LiveMeetManager.getInstance().getUnreadChatCount());
            } catch (MeetView.ChatBadgeException e) {
                e.printStackTrace();
            }
            BinderEntity binderObject = LiveMeetManager.getInstance().getBinderObject();
            // The org id is set only when both the binder and its owner exist.
            if (binderObject != null && binderObject.getOwner() != null) {
                view.setOrgId(binderObject.getOwner().getUserGroupId());
            }
            view.setTitle(LiveMeetManager.getInstance().getMeetUrl());
            view.setControlsEnabled(canShowMeetControls());
            // Presenter mode is first reset to off and turned back on below only for the presenter
            // of an active screen share.
            view.setScreenShare(false);
            // Screen share takes priority over file share, which takes priority over co-browse, so
            // at most one of them is joined here.
            if (isScreenSharing()) {
                // A viewer sees the share unless it is hidden: shown at once when a provider
                // already exists, otherwise joined. Only join failure 520 produces a message.
                if (!isPresenter()) {
                    if (!LiveMeetManager.getInstance().isScreenShareHidden()) {
                        if (LiveMeetManager.getInstance().getScreenShareProvider() != null) {
                            view.showScreenShare();
                        } else {
                            LiveMeetManager.getInstance().joinScreenShare(new MeetCallback<Void>() {
                                @Override
                                public void onFailed(MeetError error) {
                                    if (view == null) {
                                        return;
                                    }
                                    if (520 == error.getCode()) { // Only this error code can pop up a error message
                                        view.showError(ApplicationDelegate.getString(StringRes.screen_share_join_failed));
                                    }
                                }

                                @Override
                                public void onSuccess(Void aVoid) {

                                }
                            });
                        }
                    }
                } else {
                    view.setScreenShare(true);
                }
            } else if (isTalvaVia()) {
                Log.d(TAG, "onViewCreate fileSharing is started, join it");
                LiveMeetManager.getInstance().joinFileShare(new MeetCallback<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (view != null) {
                            view.showFileShare();
                            view.setScreenShare(isPresenter());
                        }
                    }

                    @Override
                    public void onFailed(MeetError error) {

                    }
                });
            } else if (isCoBrowsing()) {
                // Co-browse is shown at once when a provider exists; otherwise it is joined with a
                // null callback, so nothing here reports the outcome.
                if (LiveMeetManager.getInstance().getCoBrowseProvider() != null) {
                    view.showCoBrowse();
                } else {
                    LiveMeetManager.getInstance().joinCoBrowse(null);
                }
            }
            // Only when own audio is already joined. Removing the listener first undoes any
            // earlier registration of it before it is added back, and refreshState pushes the
            // current audio state to it.
            if (LiveMeetManager.getInstance().getMyRoster() != null && LiveMeetManager.getInstance().getMyRoster().isAudioJoined()) {
                AudioController audioController = LiveMeetManager.getInstance().getAudioHelper();
                if (audioController != null) {
                    audioController.removeListener(audioListener);
                    audioController.addListener(audioListener);
                    audioController.refreshState();
                }
            }
        }
        // A new adapter is added on every attach. Only onOfflineChanged acts, refetching teams
        // when members are observed; the other callbacks only log.
        binderInteractor.addBinderListener(new BinderInteractor.BinderListenerAdapter() {
            @Override
            public void onItemsLoaded(List<BoardUser> items) {
                Log.d(TAG, "onBinderMembersUpdated");
            }

            @Override
            public void onBinderClosed() {
                Log.d(TAG, "onBinderRSVPUpdated");
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                if (membersObserved) {
                    subscribeTeams();
                }
            }

            @Override
            public void onItemsUpdated(List<BoardUser> items) {
                Log.d(TAG, "onBinderMembersDeleted");
            }

            @Override
            public void onConnected() {
                Log.d(TAG, "onBinderDeleted");
            }

            @Override
            public void onItemsDeleted(List<BoardUser> items) {
                Log.d(TAG, "onBinderMembersCreated");
            }
        });
        // Member add/remove callbacks keep teams current only for internal users, as decided in
        // initialize.
        if (membersObserved) {
            binderInteractor.addItemListener(this);
        }

        // Loads the meet binder by object id; both results are ignored, and without a binder
        // object only an error is logged.
        EntityBase binderEntity = LiveMeetManager.getInstance().getBinderObject();
        if (binderEntity != null) {
            binderInteractor.loadAccount(binderEntity.getObjectId(), new Callback<SyncState>() {
                @Override
                public void onError(int errorCode, String message) {

                }

                @Override
                public void onSuccess(SyncState instance) {

                }
            });
        } else {
            Log.e(TAG, "onViewCreate binder object is null");
        }
    }

    @Override
    public void shareWebNote(String fileID, String tableID) {
        if (TextUtils.isEmpty(fileID)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareWebNote(fileID, tableID, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public boolean hasActiveState() {
        MeetParticipant2 self = LiveMeetManager.getInstance().getMyRoster();
        return self != null && (self.getShareStatus() != MeetParticipant2.ShareStatus.None || self.getAudioStatus() != MeetParticipant2.AudioStatus.None);
    }

    @Override
    public void lockMeet() {
        LiveMeetManager.getInstance().lockMeet(new Callback<Void>() {
            @Override
            public void onSuccess(Void ret) {
                Log.i(TAG, "lock meet success");
            }

            @Override
            public void onError(int code, String message) {
                Log.e(TAG, "Lock Meet(), code={}, message={}", code, message);
            }
        });
    }

    @Override
    public void resetChatBadge() {
        LiveMeetManager.getInstance().resetUnreadChatCount();
        try {
            if (view != null) {
                view.setChatBadge(0);
            }
        } catch (MeetView.ChatBadgeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public UserBinder getBinder() {
        BinderEntity entity = LiveMeetManager.getInstance().getBinderObject();
        return entity != null ? entity.getUserBinder() : null;
    }

    @Override
    public void startShareFile(Uri content) {
        Log.d(TAG, "startShareFile() uri={}", content);
        if (content == null) {
            if (view != null) {
                view.showError("The file uri is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareWithUri(content, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startShareFile() onFailed: error={}", error);
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.onUploadLimitReached();
                    }
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.d(TAG, "startShareFile() onCompleted");
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void forceEndShareByHost(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().forceEndScreenShare(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                    view.onScreenShareEnded();
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void leaveAudio() {
        if (view != null) {
            view.showAudioLoading();
        }
        LiveMeetManager.getInstance().leaveAudio(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }
        });
    }

    /**
     * A peer-to-peer call; false when callSession is null.
     */
    private boolean isMXAudioCall() {
        return callSession instanceof PeerCallController;
    }

    /**
     * A PBX call; false when callSession is null.
     */
    private boolean isPBXCall() {
        return callSession instanceof MeetCall;
    }

    /**
     * Shows the peer's name at once, then updates the avatar asynchronously. The avatar fetch
     * falls back to a null avatar with the same display name. The cast to UserContactAdapter requires the
     * session user to be that type.
     */
    private void showPeerInfoForMXAudio() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForMXAudio: no call session!");
            return;
        }
        User user = callSession.getUser();
        if (user != null) {
            final User2 contact = ((UserContactAdapter) user).getBinder();
            final String name = contact.getName();
            // An empty or null name is shown as a null notice.
            if (!StringUtils.isNullOrEmpty(name)) {
                view.showNotice(name);
            } else {
                view.showNotice(null);
            }
            // The avatar arrives asynchronously and may come after detach, hence the view check in
            // both branches.
            user.fetchAvatar(new ResultCallback<String>() {
                @Override
                public void onSuccess(String avatar) {
                    if (view != null) {
                        view.showPeerInfo(avatar, ActorNames.getDisplayNameOfEntity(contact));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (view != null) {
                        view.showPeerInfo(null, ActorNames.getDisplayNameOfEntity(contact));
                    }
                }
            });
            // Only the host of a call that is not yet connected checks the peer's presence.
            if (callSession.getState() != CallStatus.CONNECTED && LiveMeetManager.getInstance().isHost()) {
                CoreManager.getInstance().getTeamManager().queryPresence(contact, new Callback<PresenceInteractor.PresenceData>() {
                    @Override
                    public void onSuccess(PresenceInteractor.PresenceData presence) {
                        List<MeetParticipant2> rosters = LiveMeetManager.getInstance().getSessionParticipants();
                        // The invite prompt needs presence status other than 100, a peer that is
                        // not busy, a live view, a ready session and at most two participants.
                        // Example: with three participants the prompt is skipped.
                        if (presence.status != 100 && !presence.isBusy() && view != null && LiveMeetManager.getInstance().isSessionReady() && rosters != null && rosters.size() <= 2) {
                            view.showInvite(name, presence);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                    }
                });
            }
        } else {
            // Without a session user, both the notice and the peer info are cleared.
            view.showNotice(null);
            view.showPeerInfo(null, null);
        }
    }

    /**
     * Shows the call's display label or, when it is empty, a blank notice and an online lookup of
     * the peer number. The avatar fetch then shows peer info with the label passed through
     * formatPersonName, and a fetch error falls back to a null avatar.
     */
    private void showPeerInfoForPBX() {
        if (callSession == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call session!");
            return;
        }
        // The cast holds because this runs only when isPBXCall is true.
        CallRecord call = ((MeetCall) callSession).getCall();
        if (call == null) {
            Log.w(TAG, "showPeerInfoForPBX: no call object!");
            return;
        }
        final String rawAddress = call.getDisplayLabel();
        if (!StringUtils.isNullOrEmpty(rawAddress)) {
            view.showNotice(rawAddress);
        } else {
            view.showNotice(null);
            // search the phone number in user-side contact list
            String number = call.getPeerNumber();
            searchOnlineMembers(number);
        }
        call.fetchPeerAvatar(new ResultCallback<String>() {
            @Override
            public void onSuccess(String s) {
                if (view != null) {
                    view.showPeerInfo(s, ActorNames.formatPersonName(rawAddress, ""));
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.showPeerInfo(null, ActorNames.formatPersonName(rawAddress, ""));
                }
            }
        });
    }

    @Override
    public boolean isTalvaVia() {
        return LiveMeetManager.getInstance().isTalvaVia();
    }

    @Override
    public void endTalvaVia(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().forceEndFileShare(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                if (view != null) {
                    view.hideLoading();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                    view.onFileShareEnded();
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public void shareBinderFiles(String name, List<Document2> files) {
        if (files == null || files.isEmpty()) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareBinderFiles(name, files, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    if (error.getCode() == 775) {
                        view.onUploadLimitReached();
                    } else {
                        view.showMessage(error.getCode(), error.getMessage());
                    }
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public boolean isVideoSupported() {
        AclManager aclManager = CoreManager.getInstance().getAclManager();
        boolean canChangeRole = (aclManager != null) ? CoreManager.getInstance().getAclManager().canChangeRole() : true;
        boolean disableVideoTagValue = false;
        BinderEntity binderObject = LiveMeetManager.getInstance().getBinderObject();
        if (binderObject != null) {
            List<KeyValue> binderTags = binderObject.getTags();
            if (binderTags != null) {
                // Every tag is scanned, so one matching tag anywhere sets the flag; the same key
                // with any other value leaves it false.
                for (KeyValue tag : binderTags) {
                    if (tag != null && "API_disable_video".equals(tag.getKey()) && tag.getValue().equals("1")) {
                        disableVideoTagValue = true;
                    }
                }
            }
        }
        Log.d(TAG, "isVideoSupported: disableVideoTagValue={}", disableVideoTagValue);
        return MeetFeatureConfig.isMeetVoiceEnabled()
                && canChangeRole
                && !disableVideoTagValue
                &&
                (
                        isHost() || MeetFeatureConfig.isParticipantListAllowed()
                );
    }

    @Override
    public void initialize(Void v) {
        MeetEventBus.register(this);
        foreground = Foreground.getOrCreateInstance();
        fileInteractor = new FileImportInteractorImpl();
        if (LiveMeetManager.getInstance().getBinderObject() != null) {
            fileInteractor.setBinder(LiveMeetManager.getInstance().getBinderObject());
        } else {
            Log.e(TAG, "binderObject is null!");
        }
        membersObserved = MyProfileInteractorImpl.getInstance().getSettings().isInternalUser();

        binderInteractor = new BinderInteractor2();
    }

    @Override
    public boolean hasFilesToSave() {
        return LiveMeetManager.getInstance().hasFilesToSave();
    }

    @Override
    public void selectTab(int tab) {
        LiveMeetManager.getInstance().turnOnVideoWithCameraId(tab, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (1283 == error.getCode()) {
                    if (view != null) {
                        view.showError(ApplicationDelegate.getString(StringRes.camera_switch_failed));
                    }
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
            }
        });
    }

    /**
     * Records each contact's non-empty user id in inviteeIds, then sends one invite built by
     * buildInvitees with a message containing the meet URL. A null list does nothing. On success
     * the view and the call, if there is one, are told; on failure UserCapUtil handles the code
     * before the view shows it.
     */
    public void inviteParticipants(List<ContactInfo> contacts) {

        if (contacts != null) {
            for (ContactInfo contact : contacts) {
                if (!TextUtils.isEmpty(contact.getUserId())) {
                    // Ids are added before the invite is sent, so they stay even if it fails, and
                    // duplicates are kept.
                    inviteeIds.add(contact.getUserId());
                }
            }
            InviteesVO vo = buildInvitees(contacts);
            String message = ApplicationDelegate.formatString(StringRes.meet_invite_message, LiveMeetManager.getInstance().getMeetUrl());
            LiveMeetManager.getInstance().inviteToMeet(vo, message, new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void ret) {
                    if (view != null) {
                        view.onInviteSent();
                    }
                    if (callSession != null) {
                        callSession.notifyInvitesSent();

                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    UserCapUtil.handleMeetError(error.getCode());
                    if (view != null) {
                        view.onInviteFailed(error.getCode(), error.getMessage());
                    }
                }
            });
        }

    }

    @Override
    public void cleanup() {
        Log.i(TAG, "cleanup: ");
        EventBus.getDefault().removeStickyEvent(ResultFlags.class);
        MeetEventBus.unregister(this);
        AudioController audioController = LiveMeetManager.getInstance().getAudioHelper();
        if (audioController != null) {
            audioController.removeListener(audioListener);
        }

        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
    }


    @Override
    public boolean isCoBrowsing() {
        return LiveMeetManager.getInstance().isCoBrowsing();
    }

    @Override
    public boolean isRecordingActive() {
        return LiveMeetManager.getInstance().isRecordingActive();
    }

    @Override
    public List<Element2> getAttachments(final Page page) {
        final AtomicReference<List<Element2>> attachments = new AtomicReference<>(new ArrayList<>());
        final PageProfileInteractor interactor = new PageProfileInteractorImpl();
        interactor.registerListener(page, null);
        interactor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> instance) {
                attachments.set(instance);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }
        });

        return attachments.get();
    }

    @Override
    public void shareVideoFile(AsyncMessageTask.VideoInfo item) {
        // Both the item and its uri must be present; the item's name is passed along as the share
        // name.
        if (item == null || item.uri == null) {
            if (view != null) {
                view.showError("The file uri is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareVideoFile(item.uri, item.name, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public boolean canShowMeetControls() {
        CoreManager manager = CoreManager.getInstance();
        boolean shareFile = manager.getAclManager().canExport() && MeetFeatureConfig.isDocumentShareAllowed();
        boolean shareScreen = manager.getAclManager().canManageLinks() && MeetFeatureConfig.isScreenShareAllowed();
        boolean videoAllowed = MeetFeatureConfig.isVideoPermitted();
        boolean showControls = shareFile || shareScreen || videoAllowed;
        return showControls && (LiveMeetManager.getInstance().isRecordingAllowed() || isPresenter());
    }

    @Override
    public void shareAgentFiles(DefaultEntity agentFile, EntityTree entityTree) {
        if (agentFile == null || entityTree == null) {
            if (view != null) {
                view.showError("Share Agent Files Failed!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareAgentFiles(agentFile, entityTree, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public String getBinderId() {
        EntityBase binder = LiveMeetManager.getInstance().getBinderObject();
        return binder != null ? binder.getObjectId() : null;
    }

    @Override
    public boolean isScreenSharing() {
        return LiveMeetManager.getInstance().isScreenSharing();
    }

    @Override
    public void setHandRaised(boolean handRaised) {
        AudioComponent audioComponent = LiveMeetManager.getInstance().getAudioComponent();
        if (audioComponent != null) {
            audioComponent.setMuted(handRaised);
        }
    }

    @Override
    public void pauseMeet() {
        LiveMeetManager.getInstance().setRecordingStatus(SessionApi.RecordingState.PAUSED);
    }

    @Override
    public boolean hasTelephonyOrVoip() {
        return MeetFeatureConfig.hasTelephony() || MeetFeatureConfig.hasVOIP();
    }

    @Override
    public void startWhiteBoard(String url) {
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareUrlFile(url, null, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "startWhiteBoard failed, error code = {}", error.getCode());
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public SessionApi.RecordingState getRecordingState() {
        return LiveMeetManager.getInstance().getRecordingState();
    }

    @Override
    public void leaveMeet() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "leaveMeet(), no meet in progress!");
            return;
        }
        if (view != null) {
            view.showLoading();
        }

        if (callSession != null) {
            endCall();
        } else {
            endMeet();
        }
    }

    private void endMeet() {
        // The meet id is captured before the leave call and used in the callback, after release()
        // has run.
        final String meetSessionKey = LiveMeetManager.getInstance().getMeetId();
        LiveMeetManager.getInstance().leaveMeetSafely(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                }
                // The manager is released on both outcomes, so a failed leave still drops local
                // meet state before the failure is shown.
                LiveMeetManager.getInstance().release();
                if (view != null) {
                    view.onLeaveMeetFailed(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
                LiveMeetManager.getInstance().release();
                // When the profile's user binder belongs to this meet, the profile reloads that
                // binder's info by the meet key; a load error is ignored.
                if (MyProfileInteractorImpl.getInstance().getUserBinder() != null && MyProfileInteractorImpl.getInstance().getUserBinder().getMeetSessionKey().equals(meetSessionKey)) {
                    MyProfileInteractorImpl.getInstance().setLocale(meetSessionKey);
                    MyProfileInteractorImpl.getInstance().loadBinderInfo(meetSessionKey, new Callback<BinderEntity>() {
                        @Override
                        public void onSuccess(BinderEntity binderObject) {
                            MyProfileInteractorImpl.getInstance().setBinderInfo(binderObject);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                        }
                    });
                }
            }
        });
    }

    @Override
    public void muteMyself() {
        Log.i(TAG, "muteMyself()");
        if (LiveMeetManager.getInstance().getAudioComponent() != null) {
            LiveMeetManager.getInstance().getAudioComponent().mute(null);
        } else {
            Log.i(TAG, "muteMyself: send mute request to biz.");
            if (view != null) {
                view.showLoading();
            }
            List<MeetParticipant2> rosters = new ArrayList<MeetParticipant2>();
            rosters.add(getSelfRoster());
            LiveMeetManager.getInstance().mutePeers(rosters, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public SessionRoster getSelfRoster() {
        return LiveMeetManager.getInstance().getMyRoster();
    }

    @Override
    public void unmuteMyself() {
        Log.i(TAG, "unmuteMyself()");
        if (LiveMeetManager.getInstance().getAudioComponent() != null) {
            LiveMeetManager.getInstance().getAudioComponent().unmute(null);
        } else {
            Log.i(TAG, "unmuteMyself: send unmute request to biz.");
            if (view != null) {
                view.showLoading();
            }
            List<MeetParticipant2> rosters = new ArrayList<MeetParticipant2>();
            rosters.add(getSelfRoster());
            LiveMeetManager.getInstance().unmutePeers(rosters, new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideLoading();
                    }
                }
            });
        }
    }

    @Override
    public void toggleCamera() {
        if (LiveMeetManager.getInstance().isVideoMode()) {
            LiveMeetManager.getInstance().turnOffMyVideo(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnoffCamera failed and errorCode={} errorMsg={}", error.getCode(), error.getMessage());
                }

                @Override
                public void onSuccess(Void aVoid) {
                }
            });
        } else {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    @Override
    public void forceEndCoBrowse(final MeetCallback<Void> callback) {
        if (view != null) {
            view.showLoading();
        }

        LiveMeetManager.getInstance().forceEndCoBrowse(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "forceEndCoBrowse error=" + error);
                if (view != null) {
                    view.hideLoading();
                }
                if (callback != null) {
                    callback.onFailed(error);
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }
        });
    }

    @Override
    public boolean isHost() {
        return LiveMeetManager.getInstance().isHost();
    }

    @Override
    public void shareExistingFiles() {
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareExistedFiles(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                    view.setLayout(2);
                }
            }
        });
    }


    @Override
    public void resumeVideo() {
        if (LiveMeetManager.getInstance().isVideoMode()) {
            if (!LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "Join video in onResume failed, errorCode={}, errorMessage={}",
                                error.getCode(), error.getMessage());
                        if (1285 == error.getCode() && view != null) {
                            view.onVideoDisconnected(error.getCode(), ApplicationDelegate.getString(StringRes.video_unavailable));
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {
                    }
                });
            }

        } else if (!LiveMeetManager.getInstance().isVideoOn()) {
            if (LiveMeetManager.getInstance().isVideoJoined()) {
                LiveMeetManager.getInstance().quitVideo();
            }
        }
    }

    @Override
    public void shareGeoLocation(AsyncMessageTask.ImageInfo params, String mapUrl) {
        if (params == null) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareGeoLocation(params.name, mapUrl, params.width, params.height, params.thumbnail, params.extras, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void shareUrlFile(String url, String title) {
        if (TextUtils.isEmpty(url)) {
            if (view != null) {
                view.showError("The file Path is empty!");
            }
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().startShareUrlFile(url, title, new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                if (view != null) {
                    view.hideLoading();
                    view.showMessage(error.getCode(), error.getMessage());
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void stopCoBrowse() {
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stop co-browse canceled, meet not in progress!");
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        LiveMeetManager.getInstance().quitCoBrowse(new MeetCallback<Void>() {
            @Override
            public void onFailed(MeetError error) {
                Log.d(TAG, "stop co-browse failed, code={}, msg={}", error.getCode(), error.getMessage());
                if (view != null) {
                    view.hideLoading();
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                if (view != null) {
                    view.hideLoading();
                }
            }
        });
    }

    @Override
    public void stopSharing(boolean isScreenShare) {
        LiveMeetManager.getInstance();
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "stopSharing(), meet not in progress!");
            return;
        }
        if (view != null) {
            view.showLoading();
        }
        if (isScreenShare) {
            LiveMeetManager.getInstance().quitScreenShare(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "stopFileShare(), code={}, message={}", error.getCode(), error.getMessage());
                    if (view != null) {
                        view.hideLoading();
                        if (519 == error.getCode()) {
                            view.showError(ApplicationDelegate.getString(StringRes.stop_screen_share_failed));
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideLoading();
                        view.onScreenShareEnded();
                    }
                }
            });
        } else {
            LiveMeetManager.getInstance().quitFileShare(new MeetCallback<Void>() {
                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetPresenterImpl", "onFailed error=" + error);
                    if (view != null) {
                        view.hideLoading();
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.hideLoading();
                        view.onFileShareEnded();
                    }
                }
            });
        }
    }

    @Override
    public void endCall() {
        Log.i(TAG, "endCall: begin");
        if (callSession != null) {
            callSession.endCall(new ResultCallback<String>() {
                @Override
                public void onSuccess(String s) {
                    Log.i(TAG, "onCompleted: result={}", s);
                }

                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "onError: errorCode={}, errorMsg={}", i, s);
                }
            });
        }
        Log.i(TAG, "endCall: end");
    }

    @Override
    public void joinAudioConf(boolean mute) {
        Log.i(TAG, "joinAudioConf: mIsMuteAtFirstTime = {}", LiveMeetManager.getInstance().meetActive);
        if (LiveMeetManager.getInstance().isCoBrowseFlagSet()) {
            joinAudio(true);
        } else if (!LiveMeetManager.getInstance().meetActive && !LiveMeetManager.getInstance().getMyRoster().isHost()) {
            // meetActive is set before the fetch, so a second call during the fetch takes the last
            // branch and joins at once.
            LiveMeetManager.getInstance().meetActive = true;
            // The feature flag picks queryMeet, which returns a UserBinder wrapped in a MeetItem,
            // or getMeetObj, whose Meet must itself be a MeetItem for the cast below.
            if (FeatureFlags.isEnabled()) {
                LiveMeetManager.getInstance().queryMeet(LiveMeetManager.getInstance().getMeetId(), true, new Callback<UserBinder>() {
                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, "queryMeet: errorCode={}, message={}", code, message);
                        joinAudio(mute);
                    }

                    @Override
                    public void onSuccess(UserBinder userBinder) {
                        Log.i(TAG, "queryMeet: onCompleted");
                        MeetItem item = new MeetItem(userBinder);
                        boolean muted = item.isMuteOnEntry() ? true : mute;
                        joinAudio(muted);
                    }
                });
            } else {
                LiveMeetManager.getInstance().getMeetObj(new Callback<Meet>() {
                    @Override
                    public void onError(int code, String message) {
                        Log.e(TAG, "getMeetObj: errorCode={}, message={}", code, message);
                        joinAudio(mute);
                    }

                    @Override
                    public void onSuccess(Meet meet) {
                        Log.i(TAG, "getMeetObj: onCompleted");
                        MeetItem item = (MeetItem) meet;
                        boolean muted = item.isMuteOnEntry() ? true : mute;
                        joinAudio(muted);
                    }
                });
            }
        } else {
            joinAudio(mute);
        }
    }

    /**
     * Registered with the audio controller in attachView and on audio event 1794, removed on
     * detach, cleanup and event 1795; it forwards state to the current view or drops it when there
     * is none.
     */
    private final AudioController.Listener audioListener = new AudioController.Listener() {
        @Override
        public void setAudioVideoState(boolean isMuted, boolean isOnVideo, boolean isTTS) {
            if (view != null) {
                view.setAudioVideoState(isMuted, isOnVideo, isTTS);
            }
        }
    };

    /**
     * Joins audio over VoIP with the given mute flag; the second argument is always true here. The
     * audio spinner is hidden on both outcomes and a failure is passed to the view.
     */
    private void joinAudio(boolean mute) {
        Log.i(TAG, "joinAudio: isMuted = {}", mute);
        if (view != null) {
            view.showAudioLoading();
        }
        LiveMeetManager.getInstance().joinAudioWithVoip(mute, true, new LiveMeetManager.AudioJoinCallback() {
            @Override
            public void onAudioJoinFailed(MeetError error) {
                if (view != null) {
                    view.hideAudioLoading();
                    view.onAudioJoinFailed(error);
                }
            }

            @Override
            public void onAudioJoined() {
                if (view != null) {
                    view.hideAudioLoading();
                }
            }
        });
    }

    /**
     * Added members are appended to teams.
     */
    @Override
    public void onItemsAdded(List<BoardUser> users) {
        teams.addAll(users);
    }

    @Override
    public void onItemsChanged(List<BoardUser> items) {

    }

    /**
     * Removed members are removed from teams.
     */
    @Override
    public void onItemsRemoved(List<BoardUser> items) {
        teams.removeAll(items);
    }

    /**
     * Clears teams at once, then replaces the list reference with the fetched one on success; on
     * error teams stays empty. Because the reference is replaced, a caller holding an earlier
     * getTeams result keeps the old list.
     */
    private void subscribeTeams() {
        teams.clear();
        binderInteractor.retrieveTeams(new Callback<List<BoardUser>>() {

            @Override
            public void onError(int code, String message) {

            }

            @Override
            public void onSuccess(List<BoardUser> objects) {
                Log.d(TAG, "subscribeTeams teams = {}", objects);
                teams = objects;
            }
        });
    }

    /**
     * User ids gathered by inviteParticipants across calls.
     */
    private List<String> inviteeIds = new ArrayList<>();
    /**
     * Returned by getTeams; appended to and removed from by the item callbacks, and replaced by
     * subscribeTeams.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Set in initialize from the internal-user setting; gates the item listener and team
     * refetches.
     */
    private boolean membersObserved = false;

    @Override
    public List<BoardUser> getTeams() {
        return teams;
    }

    /**
     * Puts each contact into exactly one list by the type of its object, checked in order User2,
     * UserTeam, LocalContact, then e-mail. Contacts matching none of these and without an e-mail
     * are dropped. Example: a User2 contact that also has an e-mail is invited by user id only. A
     * null input returns a VO with no lists set.
     */
    private InviteesVO buildInvitees(List<ContactInfo> inviteeContacts) {
        InviteesVO inviteesVo = new InviteesVO();
        if (inviteeContacts == null) {
            return inviteesVo;
        }
        List<String> emails = new ArrayList<>();
        List<String> userIds = new ArrayList<>();
        List<String> teamIds = new ArrayList<>();
        List<String> phoneNumbers = new ArrayList<>();
        inviteesVo.setEmails(emails);
        inviteesVo.setUserIds(userIds);
        inviteesVo.setTeamIds(teamIds);
        inviteesVo.setPhoneNumbers(phoneNumbers);

        for (ContactInfo vo : inviteeContacts) {
            Object userObj = vo.getObject();
            if (userObj instanceof User2) {
                userIds.add(((User2) userObj).getUserId());
            } else if (userObj instanceof UserTeam) {
                teamIds.add(((UserTeam) userObj).getTeamId());
            } else if (userObj instanceof LocalContact) {
                phoneNumbers.add(((LocalContact) userObj).getPhoneNum());
            } else if (!StringUtils.isNullOrEmpty(vo.getEmail())) {
                emails.add(vo.getEmail());
            }
        }
        return inviteesVo;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(VoipCallManager.StateEvent callEvent) {
        throw null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(VoipCallManager.ConnectionEvent callEvent) {
        VoipCallManager.ConnectionEventType eventType = callEvent.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == VoipCallManager.ConnectionEventType.RECONNECT_FAILED) {
            Log.i(TAG, "onCallEvent: RECONNECT_FAILED");
            if (view != null) {
                view.updateCallState(CallStatus.ENDED);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(CallManager2.CallEvent event) {
        CallManager2.CallEventType eventType = event.getType();
        Log.i(TAG, "onCallEvent: eventType={}", eventType);
        if (eventType == CallManager2.CallEventType.CALL_STATE_CHANGED) {
            CallStatus state = (CallStatus) event.getData();
            Log.i(TAG, "onCallEvent: state={}", state);
            if (view != null) {
                view.updateCallState(state);
                if (state == CallStatus.CONNECTED) {
                    if (callSession != null) {
                        Meet meet = callSession.getMeet();
                        if (meet != null) {
                            view.setMeetName(meet.getTopic());
                        }
                    }
                    MeetSession2.RecordingState status = LiveMeetManager.getInstance().getRecordingStatus();
                    view.setRecordingState(status);
                    view.setHost(isHost());
                    SessionRoster roster = getSelfRoster();
                    view.onRosterUpdated(roster);
                    view.setControlsEnabled(canShowMeetControls());
                }
            }
        } else if (eventType == CallManager2.CallEventType.PEER_UPDATED) {
            if (view != null) {
                showPeerInfoForMXAudio();
            }
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(ActionResult result) {
        if (result.getCode() == 139) {
            BinderFolderVO folderVO = Parcels.unwrap(result.getExtras().getParcelable("BinderFolderVO"));
            Folder folder = null;
            if (folderVO != null) {
                folder = folderVO.toBinderFolder();
            }
            UserBinder userBinder = (UserBinder) result.getPayload();
            if (userBinder == null) {
                return;
            }
            final Folder finalFolder = folder;
            BinderUtil.fetchBinder(userBinder.getBoardId(), new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder instance) {
                    saveMeetToBinder(userBinder, finalFolder);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "errorCode {} message {}", errorCode, message);
                    if (view != null) {
                        view.onBinderUnavailable();
                    }
                }
            });
        }
    }

    /**
     * Copies a single binder file, rebuilt from its VO's item id and object id, from the meet
     * binder into the payload's binder and optional folder. It runs only for action_module 1 with
     * a meet binder and a BinderFileVO entity; other entities are ignored.
     */
    private void shareBinderFile(ActionResult result) {
        Bundle bunld = result.getExtras();
        if (bunld != null && bunld.getInt("action_module") == 1) {
            BinderEntity binderObject = LiveMeetManager.getInstance().getBinderObject();
            if (binderObject == null) {
                return;
            }
            Object entity = Parcels.unwrap(bunld.getParcelable("entity"));
            if (entity instanceof BinderFileVO) {
                Document2 file = new Document2();
                EntityVO vo = (BinderFileVO) entity;
                file.setId(vo.getItemId());
                file.setObjectId(vo.getObjectId());
                BinderFolderVO folderVO = Parcels.unwrap(result.getExtras().getParcelable("BinderFolderVO"));
                Folder folder = null;
                if (folderVO != null) {
                    folder = folderVO.toBinderFolder();
                }
                if (view != null) {
                    view.showLoading();
                }
                UserBinder userBinder = (UserBinder) result.getPayload();
                final BinderFileFolderInteractor interactor = new BinderFileFolderInteractorImpl();
                interactor.initializeWithDefaults(binderObject, null, null);
                interactor.copyFilesToBinder(Arrays.asList(new Document2[]{file}), userBinder, folder, new Callback<List<Document2>>() {
                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.showError(errorCode, message);
                            view.hideLoading();
                        }
                    }

                    @Override
                    public void onSuccess(List<Document2> instance) {
                        if (view != null) {
                            view.onFileCopied();
                            view.hideLoading();
                        }
                    }
                });
            }
        }
    }

    @Subscribe
    public void onAudioEvent(MeetEventBus.AudioEvent event) {
        switch (event.getCode()) {
            case 1794: {
                AudioController audioController = LiveMeetManager.getInstance().getAudioHelper();
                if (audioController != null) {
                    audioController.addListener(audioListener);
                    audioController.refreshState();
                }
                if (view != null) {
                    view.hideAudioLoading();
                    view.setAudioJoined(true);
                }
            }
            break;
            case 1795: {
                AudioController audioController = LiveMeetManager.getInstance().getAudioHelper();
                if (audioController != null) {
                    audioController.removeListener(audioListener);
                    // Called directly after removal, so the view is reset to unmuted, no video and
                    // no TTS even though the controller no longer reports to this listener.
                    audioListener.setAudioVideoState(false, false, false);
                }
                if (view != null) {
                    view.hideAudioLoading();
                    view.onAudioLeft((MeetError) event.data);
                    view.setAudioJoined(false);
                }
            }
            break;
            case 1798: {
                if (view != null) {
                    view.setCameraOn(true);
                }
            }
            break;
            case 1799: {
                if (view != null) {
                    view.setCameraOn(false);
                }
            }
            break;
            case 1800: {
                if (view != null) {
                    view.showAudioLoading();
                }
            }
            break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.SessionEvent event) {
        switch (event.getCode()) {
            case 257:
                LiveMeetManager.getInstance().release();
                if (view != null) {
                    view.onMeetEnded();
                }
                break;
            case 265:
                if (view != null) {
                    view.hideLoading();
                }
                break;
            case 267:
                if (view != null) {
                    view.onSessionFlagChanged((Boolean) event.data);
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.RosterEvent event) {
        switch (event.getCode()) {
            case 1025: {
                // Counts joined participants including the host; the count is also used by the
                // automatic recording check below.
                int count = countJoinedParticipants(true);
                if (callSession != null) {
                    boolean waitingForResponse = !event.roster.isMyself()
                            && event.roster.getInviteResponse() == SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
                    // A call becomes a group call when more than two have joined, or when the
                    // event is about someone else still waiting and the session lists more than
                    // two. Example: two joined and a third waiting, with three in the session,
                    // starts the group view.
                    if (view != null && (count > 2 || (waitingForResponse && getParticipantCount() > 2))) {
                        view.onGroupCallStarted();
                    }
                    // Any joined roster other than the signed-in user counts as a peer joining.
                    if (view != null && event.roster.getInviteResponse() == SessionRoster.InviteResponse.JOINED && !MyProfileInteractorImpl.getInstance().getSettings().getUserId().equals(event.roster.getUserId())) {
                        view.onPeerJoined();
                    }
                }
                // When the server host equals a fixed string, no recording exists, annotation is
                // allowed and at least two have joined, recording is started automatically.
                if ("Belrazo SDK".equals(ApplicationDelegate.getInstance().getBizServerFactory().getServerInfo().getHost()) &&
                        LiveMeetManager.getInstance().getRecordingStatus() == MeetSession2.RecordingState.None && MeetFeatureConfig.isAnnotationAllowed() && count >= 2) {
                    LiveMeetManager.getInstance().setRecordingStatus(SessionApi.RecordingState.STARTED);
                }
            }
            break;
            case 1026: {
                // Only the user's own roster updates the host flag and the roster shown.
                SessionRoster roster = event.roster;
                if (roster.isMyself()) {
                    if (view != null) {
                        view.setHost(roster.isHost());
                        view.onRosterUpdated(roster);
                    }
                }
            }
            break;
            case 1028: {
                if (view != null) {
                    LiveMeetManager.getInstance();
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.updatePrimaryRoster(LiveMeetManager.getInstance().getPrimaryRoster());
                    }
                }
            }
            break;
            case 1030: {
                // Video is joined only while the app is in the foreground; returning here ends the
                // handler just as break would.
                if (foreground.isBackground()) {
                    return;
                }
                LiveMeetManager.getInstance().joinVideo(new MeetCallback<Void>() {
                    @Override
                    public void onFailed(MeetError error) {
                        Log.e(TAG, "joinVideo(), errorCode={}, message={}", error.getCode(), error.getMessage());
                        if (1285 == error.getCode() && view != null) {
                            view.onVideoDisconnected(error.getCode(), ApplicationDelegate.getString(StringRes.video_unavailable));
                        }
                    }

                    @Override
                    public void onSuccess(Void aVoid) {

                    }
                });
            }
            break;
            case 1031: {
                LiveMeetManager.getInstance().quitVideo();
            }
            break;
            case 1032: {
                if (view != null) {
                    // A value other than Boolean.TRUE, including null, hides the hand; the inner
                    // break leaves the switch after showing it.
                    if (Boolean.TRUE.equals(event.value)) {
                        view.showHandRaised();
                        break;
                    }
                    view.hideHandRaised();
                }
            }
            break;
            case 1033: {
                if (view != null) {
                    if (Boolean.TRUE.equals(event.value)) {
                        view.showRemoteControl();
                        // The remote control hooks are called after the view changes, mirroring
                        // the hand-raise branch.
                        onRemoteControlShown();
                        break;
                    }
                    view.hideRemoteControl();
                    onRemoteControlHidden();
                }
            }
            break;
            case 1034: {
                if (view != null) {
                    LiveMeetManager.getInstance();
                    if (LiveMeetManager.isMeetInProgress()) {
                        view.onHostChanged(LiveMeetManager.getInstance().isHost());
                    }
                }
            }
            break;
            case 1035: {
                if (view != null) {
                    view.clearVideo();
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Only code 1281 updates the recording state. The event value must be a MeetSession2.RecordingState.
     */
    @Subscribe
    public void onSubscribeEvent(MeetEventBus.RecordingEvent event) {
        if (event.getCode() == 1281) {
            if (view != null) {
                view.setRecordingState((MeetSession2.RecordingState) event.getValue());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ShareEvent event) {
        switch (event.getCode()) {
            case 514:
                if (view != null) {
                    view.onShareRequested();
                }
                break;
            case 517:
                if (view != null) {
                    view.showFileShare();
                }
                break;
            case 518:
                if (view != null) {
                    view.onFileShareEnded();
                }
                break;
            case 519:
                if (view != null) {
                    LiveMeetManager.getInstance();
                    // Screen share is shown only to viewers; the presenter's own screen is not
                    // shown back to them.
                    if (LiveMeetManager.isMeetInProgress() && !LiveMeetManager.getInstance().isPresenter()) {
                        view.showScreenShare();
                    }
                }
                break;
            case 520:
                if (view != null) {
                    view.onScreenShareEnded();
                }
                break;
            case 521:
                if (view != null) {
                    view.onShareUpdated();
                }
                break;
            case 522:
                if (view != null) {
                    view.onShareStopped();
                }
                break;
            case 523:
                if (view != null) {
                    // This event carries the video rect, element type and a flag in second, third
                    // and fourth, cast to the types shown.
                    view.updateVideoRect((RectF) event.second, (ElementType2) event.third, (Boolean) event.fourth);
                }
                break;
            case 524:
                if (view != null) {
                    view.onShareHidden();
                }
                break;
            case 527:
                if (view != null) {
                    // Here second holds the flag and third the rect, the reverse order of event
                    // 523.
                    view.onShareResized((Boolean) event.second, (RectF) event.third);
                }
                break;
            case 528:
                if (view != null) {
                    view.showCoBrowse();
                }
                break;
            case 529:
                if (view != null) {
                    view.onShareError((MeetError) event.first);
                }
                break;
            case 530:
                if (view != null) {
                    view.hideLoading();
                    view.onCoBrowseEnded();
                }
                break;
            case 531:
                if (view != null) {
                    view.onShareRestored();
                }
                break;
            default:
                break;
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        switch (result.getCode()) {
            case 124:
                shareBinderFile(result);
                break;
            case 137:
                inviteParticipants((List<ContactInfo>) result.getPayload());
                break;
            case 142:
                saveScreenshotToBinder(result);
                break;
            case 213: {
                Document2 file = (Document2) result.getPayload();
                // Shares only files that belong to the meet binder. TextUtils.equals treats two
                // nulls as equal, so a file with no object id also matches when there is no meet
                // binder.
                if (TextUtils.equals(getBinderId(), file.getObjectId())) {
                    LiveMeetManager.getInstance().startShareBinderFiles(file.getName(), Arrays.asList(file), new MeetCallback<Void>() {
                        @Override
                        public void onFailed(MeetError error) {
                            if (view != null) {
                                view.showMessage(error.getCode(), error.getMessage());
                            }
                        }

                        @Override
                        public void onSuccess(Void aVoid) {

                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(ResultFlags resultFlags) {
        if (resultFlags.code == 5001) {
            if (view != null) {
                view.showPendingNotice();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ChatEvent event) {
        // When the view rejects the badge, the unread count is reset in the manager instead of
        // being shown.
        if (event.getCode() == 2058) {
            try {
                if (view != null) {
                    view.setChatBadge(LiveMeetManager.getInstance().getUnreadChatCount());
                }
            } catch (MeetView.ChatBadgeException e) {
                LiveMeetManager.getInstance().resetUnreadChatCount();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ChatMessageEvent event) {
        // The payload must be a Comment; a message without a roster is shown with a null sender
        // name.
        if (event.getCode() == 2306) {
            Comment message = (Comment) event.data;
            if (view != null && message != null) {
                MeetParticipant2 sender = message.getRoster();
                view.showMessage(sender != null ? sender.getName() : null, message.getText());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ControlEvent event) {
        // 4097 shows and 4098 hides the meet settings; other codes are ignored.
        int code = event.getCode();
        if (code == 4097) {
            if (view != null) {
                view.showMeetSettings();
            }
        } else if (code == 4098) {
            if (view != null) {
                view.hideMeetSettings();
            }
        }
    }

    private void onRemoteControlShown() {
    }

    private void onRemoteControlHidden() {
    }

    /* The rest of MeetControls: the meeting screen's own controls. */

    private boolean speakerOn = true;
    /**
     * Stored by setViewMode; attachView does not apply it again.
     */
    private int viewMode;
    /**
     * Set by exportContact and read when a task started by executeTask finishes, so whichever
     * listener is set at that moment gets the result.
     */
    private AsyncMessageTask.Listener taskListener;

    @Override
    public void logTrace(String trackedEvent, String details) {
        LiveMeetManager.logMeetEvent(trackedEvent, details);
    }

    @Override
    public void logEvent(String trackedEvent, String details) {
        LiveMeetManager.logEvent(trackedEvent, details);
    }

    @Override
    public void showToast(String str) {
        if (view != null) {
            view.showToast(str);
        }
    }

    @Override
    public void showStatus(String str) {
        if (view != null) {
            view.showNotice(str);
        }
    }

    @Override
    public void setTitle(String title) {
        if (view != null) {
            view.setTitle(title);
        }
    }

    @Override
    public String getTitle() {
        return LiveMeetManager.getInstance().getMeetName();
    }

    @Override
    public void updateHeader() {
        if (view != null) {
            view.setMeetName(getTitle());
        }
    }

    @Override
    public void dismiss() {
        if (view != null) {
            view.closeView();
        }
    }

    @Override
    public void pauseVideo() {
        if (LiveMeetManager.getInstance().isVideoJoined()) {
            LiveMeetManager.getInstance().quitVideo();
        }
    }

    /** Hands an event to the handler of its type. */
    @Override
    public void handleEvent(Object event) {
        // Audio, chat, control and call-manager events are not routed here and are dropped.
        // ActionResult goes to onSubscribeEvent, so code 139 is not handled through this path.
        if (event instanceof ActionResult) {
            onSubscribeEvent((ActionResult) event);
        } else if (event instanceof ResultFlags) {
            onSubscribeEvent((ResultFlags) event);
        } else if (event instanceof MeetEventBus.SessionEvent) {
            onSubscribeEvent((MeetEventBus.SessionEvent) event);
        } else if (event instanceof MeetEventBus.RosterEvent) {
            onSubscribeEvent((MeetEventBus.RosterEvent) event);
        } else if (event instanceof MeetEventBus.RecordingEvent) {
            onSubscribeEvent((MeetEventBus.RecordingEvent) event);
        } else if (event instanceof MeetEventBus.ShareEvent) {
            onSubscribeEvent((MeetEventBus.ShareEvent) event);
        }
    }

    @Override
    public void refreshControls() {
        if (view != null) {
            view.setControlsEnabled(canShowMeetControls());
        }
    }

    @Override
    public void endMeet(final MeetCallback<Void> callback) {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, callback);
    }

    /** Pages imported into the meet's binder are files copied for the meeting. */
    @Override
    public void onPagesImported(String id, List<Document2> entities) {
        if (view != null) {
            view.onFileCopied();
        }
    }

    @Override
    public boolean isSharing() {
        return isScreenSharing() || isTalvaVia() || isCoBrowsing();
    }

    @Override
    public boolean isPresenting() {
        return isSharing() && (isPresenter() || isHost());
    }

    @Override
    public void refreshParticipants() {
        if (view != null) {
            view.onRosterUpdated(getSelfRoster());
        }
    }

    @Override
    public void onFilePicked(Uri file) {
        startShareFile(file);
    }

    @Override
    public void startRecord() {
        // Starts recording with no callback, so the view learns of it only through recording
        // events or onRecordingStarted.
        LiveMeetManager.getInstance().startRecording(null);
    }

    @Override
    public void pauseRecording(MeetCallback<Void> callback) {
        LiveMeetManager.getInstance().pauseRecording(callback);
    }

    @Override
    public void onRecordingStarted() {
        if (view != null) {
            view.setRecordingState(LiveMeetManager.getInstance().getRecordingStatus());
        }
    }

    @Override
    public boolean isRecording() {
        return isRecordingActive();
    }

    /** The listener that hears the results of the tasks run by executeTask. */
    @Override
    public void exportContact(AsyncMessageTask.Listener listener) {
        taskListener = listener;
    }

    /** Runs the message task on param, a file path, and hands its result to the task listener. */
    @Override
    public void executeTask(AsyncMessageTask.Request request, String param) {
        // The message comes from Android's message pool and carries only a payload whose file path
        // is param.
        android.os.Message msg = android.os.Message.obtain();
        AsyncMessageTask.Payload payload = new AsyncMessageTask.Payload();
        payload.filePath = param;
        msg.obj = payload;
        new AsyncMessageTask(ApplicationDelegate.getContext()) {
            @Override
            protected void onPostExecute(android.os.Message result) {
                if (taskListener != null) {
                    taskListener.onResult(result);
                }
            }
        }.execute(msg);
    }

    @Override
    public void showParticipants() {
        if (view != null) {
            view.showParticipants();
        }
    }

    @Override
    public void showRoster() {
        if (view != null) {
            view.showRoster();
        }
    }

    @Override
    public void hideRoster() {
        LiveMeetManager.getInstance().setParticipantsShown(false);
    }

    @Override
    public boolean isMuted() {
        MeetParticipant2 self = LiveMeetManager.getInstance().getMyRoster();
        return self == null || self.getShareStatus() != MeetParticipant2.ShareStatus.Unmute
                && self.getAudioStatus() != MeetParticipant2.AudioStatus.Unmute;
    }

    @Override
    public boolean isAudioOn() {
        return !isMuted();
    }

    @Override
    public void toggleAudio() {
        setAudioMuted(!isMuted());
    }

    @Override
    public void setAudioMuted(boolean mute) {
        if (mute) {
            muteMyself();
        } else {
            unmuteMyself();
        }
    }

    @Override
    public boolean isHandRaised() {
        AudioComponent audioComponent = LiveMeetManager.getInstance().getAudioComponent();
        return audioComponent != null && isMuted();
    }

    @Override
    public void reconnect() {
        LiveMeetManager.getInstance().cancelReconnect();
    }

    @Override
    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        android.media.AudioManager am = (android.media.AudioManager) ApplicationDelegate.getContext()
                .getSystemService(android.content.Context.AUDIO_SERVICE);
        if (am != null) {
            am.setSpeakerphoneOn(on);
        }
    }

    @Override
    public boolean isSpeakerOn() {
        return speakerOn;
    }

    @Override
    public void stopScreenShare() {
        stopSharing(true);
    }

    @Override
    public boolean isJoined() {
        return LiveMeetManager.isMeetInProgress();
    }

    @Override
    public boolean isSessionActive() {
        return LiveMeetManager.getInstance().isMeetActive();
    }

    @Override
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        if (view != null) {
            view.setLayout(viewMode);
        }
    }

    @Override
    public boolean isVideoOn() {
        return LiveMeetManager.getInstance().isVideoOn();
    }

    @Override
    public void showEntity(final DefaultEntity entity, final EntityTree entities) {
        if (view != null) {
            view.refreshUi();
        }
    }

    @Override
    public void hideLoading() {
        if (view != null) {
            view.hideLoading();
        }
    }

    @Override
    public List<BoardUser> getBoardUsers() {
        BinderEntity binder = LiveMeetManager.getInstance().getBinderObject();
        return binder != null ? binder.getMembers() : new ArrayList<BoardUser>();
    }

    /** A meeting started on the fly (no scheduled meet binder) rather than a scheduled one. */
    @Override
    public boolean isNotOfficialMeeting() {
        return LiveMeetManager.getInstance().getUserBinder() == null;
    }
}
