/*
 * Turns the meet presenter's callbacks into fragment state and a few views. Most callbacks only
 * set the protected flags, some route to the status line, toasts or the progress indicator, and
 * the paths that end the meeting lead into onMeetFinished, whose default closes the activity.
 * Views are looked up in onCreateViewLazy, and the view-touching methods null-check them, so
 * callbacks that arrive before or after the layout exists leave the screen alone. A delayed finish
 * and the ringtone live on a main-thread handler and a MediaPlayer, which onDestroy clears and
 * releases. A shared file page is nested two fragments deep: a page view fragment in the share
 * container holds the provider's sharing fragment.
 */
package app.meet;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.binder.ui.meet.participant.ParticipantFragment;
import android.app.Activity;
import android.content.Context;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.mepsdk.util2.FragmentDialogHelper;

import annotation.ElementType2;

import app.binder.controller.ChatController;
import app.callstate.CallStatus;
import app.resources.LayoutRes;
import app.resources.RawRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.call.KeypadView;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.binder.ui.meet.MeetView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import app.talvavia.TalvaViaProviderImpl;
import chat.ChatFragment;
import com.belrazo.binder.ui.meet.PageViewFragment;
import com.belrazo.mepsdk.cobrowse.MeetBaseFragment;

/**
 * Base of the meeting screens (call2/call3 CallFragment, MeetHostFragment): holds the meet
 * presenter, the call status views and the connection time, the ringtone and the keypad panel, and
 * closes the host activity when the meeting ends. It is the MeetView the meet presenter reports to:
 * errors and notices show as toasts and in the status line, busy states as the progress indicator,
 * call states go to updateConnectionState, and the meeting's flags are kept for the subclasses.
 */
public abstract class AbsMeetFragment extends BaseFragment2 implements KeypadView.KeypadListener, MeetView {
    private static final String TAG = "AbsMeetFragment";
    /**
     * Menu item ids for showShareOptions; any item other than MENU_END_FOR_ALL leaves the meeting.
     */
    private static final int MENU_LEAVE = 1;
    private static final int MENU_END_FOR_ALL = 2;
    /**
     * Bound to the main looper so delayed finishes run on the UI thread; onDestroy drops whatever
     * is still queued on it.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    /** The meet presenter, under the names the subclasses use. */
    protected LiveMeetPresenter presenter;
    protected LiveMeetPresenter meetPresenter;
    protected LiveMeetPresenter meetSession;
    protected TextView connectingText;
    protected TextView elapsedText;
    protected TextView statusText;
    /**
     * Holds the meet_controls view, which hideControls, setControlsVisible and setControlsEnabled
     * hide, show or disable.
     */
    protected View callButton;
    /**
     * Holds the leave button: it starts the finish check, anchors the end menu, and its selected
     * state follows screenSharing.
     */
    protected View shareButton;
    /** Call time at connection, 0 while not connected. */
    protected long connectedAt;
    /**
     * Stays true after the first CONNECTED report, so a later CONNECTED keeps the original
     * connectedAt instead of restarting the clock.
     */
    protected boolean wasConnected;
    /** The user on the other end of a call, when there is one. */
    protected User currentUser;
    /** The meeting's state as the presenter last reported it. */
    protected boolean isHost;
    protected boolean audioJoined;
    protected boolean micOn;
    protected boolean cameraOn;
    protected boolean muted;
    protected boolean recording;
    protected boolean handRaised;
    protected boolean chatEnabled;
    protected boolean controlsEnabled = true;
    protected boolean controlsVisible = true;
    protected boolean screenSharing;
    protected int pageIndex;
    protected int layoutType;
    protected int chatBadge;
    protected String orgId;
    protected String meetName;
    protected String peerAvatar;
    protected String peerName;
    /**
     * Kept in step with recording by setRecording and setRecordingState.
     */
    protected MeetSession2.RecordingState recordingState = MeetSession2.RecordingState.None;
    protected ChatController chatController;
    /**
     * The roster the screen follows: onRosterUpdated refreshes it only with a roster of the same
     * id, updatePrimaryRoster replaces it outright, and onBinderRemoved clears it only for the
     * very same object.
     */
    protected SessionRoster primaryRoster;
    /**
     * Created lazily by playRingtone and released and nulled by stopRingtone, so null means no
     * ringtone is playing.
     */
    private MediaPlayer ringtonePlayer;
    private KeypadView keypadView;
    private TextView muteButton;

    /** The meet presenter under whichever name the subclass set. */
    protected LiveMeetPresenter controls() {
        // Checks meetPresenter first, then presenter, then meetSession; returns null when none is
        // set.
        return meetPresenter != null ? meetPresenter : presenter != null ? presenter : meetSession;
    }

    /**
     * The meeting screen: status lines, the participants (or the shared page) and the chat panel,
     * and the controls (participants, mute, chat, leave) that work through the meet presenter.
     */
    @Override
    protected void onCreateViewLazy(Bundle savedInstanceState) {
        // The view fields are set only here, so callbacks that run earlier see nulls, which the
        // view-touching methods check.
        setContentView(LayoutRes.fragment_live_meet);
        connectingText = (TextView) findViewById(ViewIds.meet_connecting);
        elapsedText = (TextView) findViewById(ViewIds.meet_elapsed);
        statusText = (TextView) findViewById(ViewIds.meet_status);
        callButton = findViewById(ViewIds.meet_controls);
        shareButton = findViewById(ViewIds.leave_button);
        muteButton = (TextView) findViewById(ViewIds.mute_button);
        findViewById(ViewIds.btn_participants).setOnClickListener(v -> controls().showParticipants());
        // After toggling, the label is read back from the presenter's isMuted rather than flipped
        // locally, so it follows the presenter's actual state.
        muteButton.setOnClickListener(v -> {
            controls().toggleAudio();
            showMuteState();
        });
        findViewById(ViewIds.btn_chat).setOnClickListener(v -> toggleChat());
        // Stops what this user still shares, then offers leave (and end for all to the host).
        shareButton.setOnClickListener(v -> new FinishCheckCallback(this).onSuccess(null));
    }

    /**
     * The label names the action, so it reads unmute while muted; does nothing before the button
     * exists or without a presenter.
     */
    private void showMuteState() {
        if (muteButton != null && controls() != null) {
            muteButton.setText(controls().isMuted() ? StringRes.unmute : StringRes.mute);
        }
    }

    /** Opens the meeting's chat panel (closes it when shown). */
    protected void toggleChat() {
        View panel = findViewById(ViewIds.chat_container);
        // The chat fragment is added once, on the first open, with the presenter's binder id;
        // later calls reuse it and only flip the panel.
        if (FragmentDialogHelper.findFragment(getChildManager(), ViewIds.chat_container) == null) {
            Bundle args = new Bundle();
            args.putString("binder_id", controls().getBinderId());
            FragmentDialogHelper.addFragment(getChildManager(), new ChatFragment(), args, ViewIds.chat_container);
        }
        // Visibility flips on each call: a GONE panel becomes VISIBLE and its badge is reset,
        // while a VISIBLE one becomes GONE and the badge is left as it is.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        if (panel.getVisibility() == View.VISIBLE) {
            controls().resetChatBadge();
        }
    }

    /** Called when the meeting is over; subclasses decide whether the screen closes. */
    protected void onMeetFinished() {
        finishMeetActivity();
    }

    protected void finishMeetActivity() {
        Activity activity = getActivity();
        // Skips an activity that is already finishing, so several end paths firing together finish
        // it only once.
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Sets the activity's result and closes it after delayMs (at once for 0). */
    protected void finishWithResult(int resultCode, long delayMs) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The result is set at once even when the finish is delayed; for example, a delay of 1500
        // sets the result now and finishes 1.5 s later, unless onDestroy clears the handler first,
        // while 0 or a negative delay finishes now.
        activity.setResult(resultCode);
        if (delayMs <= 0) {
            finishMeetActivity();
        } else {
            uiHandler.postDelayed(this::finishMeetActivity, delayMs);
        }
    }

    /**
     * Shared end path for onSessionEnded, onLeft and onMeetEnded: the ringtone stops before the
     * screen closes.
     */
    public void onMeetingEnded() {
        stopRingtone();
        onMeetFinished();
    }

    protected void leaveMeetSession() {
        // Leaves through LiveMeetManager with no callback, so the screen closes without waiting
        // for the leave to finish.
        LiveMeetManager.getInstance().leaveMeetSafely(null);
        onMeetFinished();
    }

    /** Shows the state in the status line; a connected call starts the duration display. */
    protected void updateConnectionState(CallStatus state) {
        // Only CONNECTED does anything here; other states, null included, change nothing. Example:
        // CONNECTED at time T sets connectedAt to T, and a second CONNECTED after a drop keeps T,
        // so the duration counts from the first connection.
        if (state == CallStatus.CONNECTED) {
            if (!wasConnected) {
                connectedAt = System.currentTimeMillis();
            }
            wasConnected = true;
            stopRingtone();
            onConnected();
        }
    }

    protected void onConnected() {
        // Hook for subclasses; by default it refreshes the duration display, which is empty in
        // this class.
        updateCallDuration();
    }

    protected void updateCallDuration() {
    }

    /** Loops the ringtone until stopRingtone. */
    protected void playRingtone() {
        if (ringtonePlayer == null && getContext() != null) {
            // MediaPlayer.create returns null when the sound cannot be loaded; then nothing plays
            // and the next call tries again.
            ringtonePlayer = MediaPlayer.create(getContext(), RawRes.ringtone);
            if (ringtonePlayer == null) {
                return;
            }
            ringtonePlayer.setLooping(true);
        }
        // The isPlaying check keeps repeated calls from restarting the loop.
        if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
            ringtonePlayer.start();
        }
    }

    protected void stopRingtone() {
        if (ringtonePlayer != null) {
            // The player is released and nulled, not only stopped, because a stopped MediaPlayer
            // cannot start again without being prepared; the next playRingtone makes a new one.
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /** Hides the call controls once the call is connected. */
    @Override
    public void hideControls() {
        if (callButton != null) {
            callButton.setVisibility(View.GONE);
        }
    }

    protected FragmentManager getPanelFragmentManager() {
        // Subclasses may return another manager for their panels; here it is the child fragment
        // manager.
        return getChildManager();
    }

    /** Puts a keypad into the keypad container, with this fragment taking its keys. */
    protected void inflateKeypadPanel() {
        View root = getView();
        ViewGroup container = root == null ? null : root.findViewById(ViewIds.keypad_container);
        // Reads as: the container is missing, or a keypad already sits in this container. A held
        // keypad that sits elsewhere is replaced by a new one added here.
        if (container == null || keypadView != null && keypadView.getParent() == container) {
            return;
        }
        keypadView = new KeypadView(container.getContext(), null);
        keypadView.setOnKeypadListener(this);
        container.addView(keypadView);
    }

    protected boolean isKeypadAttached() {
        // True for a keypad in any parent, not only in the keypad container.
        return keypadView != null && keypadView.getParent() != null;
    }

    /** Sharing files through the meet's file share. */
    protected boolean isFileSharing() {
        return LiveMeetManager.getInstance().isTalvaVia();
    }

    protected void stopFileSharing(MeetCallback<Void> callback) {
        // Without a presenter nothing is stopped and the callback is never called.
        LiveMeetPresenter p = controls();
        if (p != null) {
            p.endTalvaVia(callback);
        }
    }

    /**
     * The ways out of the meeting, in a menu at anchor: leave it, or (for the host) end it for
     * everyone.
     */
    protected void showShareOptions(View anchor) {
        Context context = getContext();
        // Without a context or anchor no menu can show, so the user leaves directly instead of
        // being left with no way out.
        if (context == null || anchor == null) {
            leaveMeetSession();
            return;
        }
        PopupMenu menu = new PopupMenu(context, anchor);
        menu.getMenu().add(0, MENU_LEAVE, 0, StringRes.leave);
        // Host status comes from LiveMeetManager here, not from the isHost field.
        if (LiveMeetManager.getInstance().isHost()) {
            menu.getMenu().add(0, MENU_END_FOR_ALL, 1, StringRes.end_meet_for_all);
        }
        menu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == MENU_END_FOR_ALL) {
                endSession();
            } else {
                leaveMeetSession();
            }
            return true;
        });
        menu.show();
    }

    /** Stops what this user shares (screen and files) before the meeting's files are saved. */
    protected void stopSharing2() {
        setScreenShare(false);
        // File sharing ends with no callback, so the caller does not wait for it.
        if (isFileSharing()) {
            stopFileSharing(null);
        }
    }

    /** Ends the meet for everyone and closes the screen. */
    protected void endSession() {
        LiveMeetManager.getInstance().leaveOrEndMeet(true, null);
        onMeetFinished();
    }

    /* MeetView */

    private void showStatus(String text) {
        if (statusText != null) {
            statusText.setText(text);
            // A null text hides the status line; any other text, even an empty one, shows it.
            statusText.setVisibility(text == null ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onSessionStarted(MeetError e) {
        // Only a non-null error is reported; a clean start changes nothing on screen.
        if (e != null) {
            showError(e.getCode(), e.getMessage());
        }
    }

    @Override
    public void onSessionUpdate(MeetError e) {
        if (e != null) {
            showError(e.getCode(), e.getMessage());
        }
    }

    @Override
    public void onSessionEnded(MeetError e) {
        // The error is ignored, so every end report closes the meeting the same way.
        onMeetingEnded();
    }

    @Override
    public void onUserJoined(int uid, String msg) {
        // Join and leave notices only replace the status text; uid is not used.
        showStatus(msg);
    }

    @Override
    public void onUserLeft(int uid, String msg) {
        showStatus(msg);
    }

    @Override
    public void onError(int errCode, String errMsg) {
        showError(errCode, errMsg);
    }

    @Override
    public void onWarning(int warCode, String errMsg) {
        // Warnings are only logged, never shown.
        Log.w(TAG, "onWarning: code={}, message={}", warCode, errMsg);
    }

    @Override
    public void onRecordingStarted() {
        setRecording(true);
    }

    @Override
    public void onRecordingStopped() {
        setRecording(false);
    }

    @Override
    public void onBinderUpdated(SessionRoster binder) {
        onRosterUpdated(binder);
    }

    @Override
    public void onBinderRemoved(SessionRoster binder) {
        // Compared by identity, so an equal roster held as a different object does not clear the
        // primary one.
        if (binder != null && binder == primaryRoster) {
            primaryRoster = null;
        }
    }

    @Override
    public void onLeft() {
        onMeetingEnded();
    }

    @Override
    public void onReady() {
        hideProgress();
    }

    @Override
    public void setChatController(ChatController controller) {
        chatController = controller;
    }

    @Override
    public void onStatusChanged(int status, String reason) {
        showStatus(reason);
    }

    @Override
    public void setAudioVideoState(boolean audioEnabled, boolean cameraEnabled, boolean shareEnabled) {
        micOn = audioEnabled;
        cameraOn = cameraEnabled;
        // The share flag goes through setScreenShare so that the leave button's selected state
        // follows it.
        setScreenShare(shareEnabled);
    }

    @Override
    public void setMicOn(boolean enabled) {
        micOn = enabled;
    }

    @Override
    public void setCameraOn(boolean enabled) {
        cameraOn = enabled;
    }

    @Override
    public void setRecording(boolean enabled) {
        recording = enabled;
        // Maps true to Started and false to None, keeping both fields in step; setRecordingState
        // does the reverse mapping.
        recordingState = enabled ? MeetSession2.RecordingState.Started : MeetSession2.RecordingState.None;
    }

    @Override
    public void showMessage(String title, String message) {
        // The message wins; the title shows only when the message is null.
        showToast(message != null ? message : title);
    }

    @Override
    public void showMessage(int errorCode, String message) {
        // The code becomes the title, so it shows only when the message is null; for example,
        // (404, null) shows the toast 404.
        showMessage(String.valueOf(errorCode), message);
    }

    @Override
    public void showToast(int messageRes) {
        showToast(getString(messageRes));
    }

    @Override
    public void refreshUi() {
        View root = getView();
        if (root != null) {
            // Only redraws the root view; no state is read again.
            root.invalidate();
        }
    }

    @Override
    public void showSpinner() {
        showProgress();
    }

    @Override
    public void hideSpinner() {
        hideProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void hideRecording() {
        setRecording(false);
    }

    @Override
    public void updateLocalVideo(boolean b, RectF rect) {
        // Only the on/off flag is kept; rect is not used.
        cameraOn = b;
    }

    @Override
    public void clearChat() {
        chatBadge = 0;
    }

    @Override
    public void showWaiting() {
        showProgress();
    }

    @Override
    public void showRecordingBanner() {
        setRecording(true);
    }

    @Override
    public void enableVideo() {
        cameraOn = true;
    }

    @Override
    public void disableVideo() {
        cameraOn = false;
    }

    @Override
    public void showMenu() {
        // Forces the controls visible, whatever their current state.
        setControlsVisible(true, false);
    }

    @Override
    public void clearVideo() {
        cameraOn = false;
    }

    @Override
    public void hideInfo() {
        showStatus(null);
    }

    @Override
    public void dismissDialog() {
        hideProgress();
    }

    @Override
    public void setTitle(String title) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public void finishMeeting() {
        onMeetFinished();
    }

    @Override
    public void stopSharing() {
        setScreenShare(false);
    }

    @Override
    public void startSharing() {
        setScreenShare(true);
    }

    @Override
    public void setScreenShare(boolean enabled) {
        // The share callbacks in this class all set the flag through here, so the button follows;
        // resetState alone sets the flag directly without touching the button.
        screenSharing = enabled;
        if (shareButton != null) {
            shareButton.setSelected(enabled);
        }
    }

    @Override
    public void showMember(UserBinder member, Folder folder) {
    }

    /** The participant list opens in the stack screen. */
    @Override
    public void showParticipants() {
        UiUtils.startStackActivity(getActivity(), Navigator.getActivityClass(8), ParticipantFragment.class.getName(), null);
    }

    @Override
    public void showRoster() {
        showParticipants();
    }

    @Override
    public void showInvite(String orgId, PresenceInteractor.PresenceData data) {
        this.orgId = orgId;
    }

    @Override
    public void setMuted(boolean isMuted) {
        muted = isMuted;
        // After this call micOn is always the inverse of muted, and the mute label is refreshed
        // from the presenter.
        micOn = !isMuted;
        showMuteState();
    }

    @Override
    public void dismissKeyboard() {
        View root = getView();
        Context context = getContext();
        if (root != null && context != null) {
            // Hides the keyboard of the window that holds this view; does nothing before the view
            // exists.
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(root.getWindowToken(), 0);
            }
        }
    }

    @Override
    public void showNetworkError() {
        showError(getString(StringRes.network_error_message));
    }

    @Override
    public void showEndDialog() {
        // The end dialog is the leave menu, anchored on the leave button.
        showShareOptions(shareButton);
    }

    @Override
    public void setHandRaised(boolean b) {
        handRaised = b;
    }

    @Override
    public void setChatEnabled(boolean b) {
        chatEnabled = b;
    }

    @Override
    public void closeView() {
        finishMeetActivity();
    }

    @Override
    public void updateVideoRect(RectF rect, ElementType2 elementType, boolean isLocalVideo) {
    }

    @Override
    public void showSettings() {
        showMeetSettings();
    }

    @Override
    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    @Override
    public void setControlsVisible(boolean visible, boolean toggle) {
        // With toggle set, visible is ignored and the flag flips: with the controls shown,
        // setControlsVisible(true, true) hides them.
        controlsVisible = toggle ? !controlsVisible : visible;
        if (callButton != null) {
            callButton.setVisibility(controlsVisible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    @Override
    public void resetState() {
        // Clears only the per-meeting flags; isHost, micOn, cameraOn, muted, audioJoined,
        // chatEnabled and layoutType are kept.
        recording = false;
        recordingState = MeetSession2.RecordingState.None;
        handRaised = false;
        screenSharing = false;
        pageIndex = 0;
        chatBadge = 0;
    }

    @Override
    public void setRecordingState(MeetSession2.RecordingState state) {
        recordingState = state;
        // Any state other than Started, None included, clears recording.
        recording = state == MeetSession2.RecordingState.Started;
    }

    @Override
    public void showNotice(String message) {
        showStatus(message);
    }

    @Override
    public void showHint() {
    }

    @Override
    public void setLayout(int layoutTypeId) {
        layoutType = layoutTypeId;
    }

    @Override
    public void setChatBadge(int i) throws MeetView.ChatBadgeException {
        // A negative count throws and leaves the badge as it was; zero is accepted.
        if (i < 0) {
            throw new MeetView.ChatBadgeException("negative chat badge: " + i);
        }
        chatBadge = i;
    }

    @Override
    public void onTick(long hours, long minutes, long seconds) {
        if (elapsedText != null) {
            // Hours appear only when non-zero: (1, 2, 3) shows 1:02:03, and (0, 2, 3) shows 02:03.
            elapsedText.setText(hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                    : String.format("%02d:%02d", minutes, seconds));
        }
    }

    @Override
    public void showError(String message) {
        // A null message shows nothing.
        if (message != null) {
            showToast(message);
        }
    }

    @Override
    public void showError(int code, String message) {
        Log.w(TAG, "showError: code={}, message={}", code, message);
        // Logs first, then falls back to the code as text: (500, null) shows 500, and (500,
        // "Busy") shows Busy.
        showError(message != null ? message : String.valueOf(code));
    }

    @Override
    public void showAudioLoading() {
        showProgress();
    }

    @Override
    public void hideAudioLoading() {
        hideProgress();
    }

    @Override
    public void setAudioJoined(boolean joined) {
        audioJoined = joined;
    }

    @Override
    public void onAudioJoinFailed(MeetError error) {
        // The loading state is cleared before any error shows, and audioJoined drops to false even
        // when there is no error.
        hideAudioLoading();
        audioJoined = false;
        if (error != null) {
            showError(error.getCode(), error.getMessage());
        }
    }

    @Override
    public void onAudioLeft(MeetError error) {
        hideAudioLoading();
        audioJoined = false;
    }

    @Override
    public void showHandRaised() {
        setHandRaised(true);
    }

    @Override
    public void hideHandRaised() {
        setHandRaised(false);
    }

    @Override
    public void showMeetSettings() {
    }

    @Override
    public void hideMeetSettings() {
    }

    @Override
    public void showRemoteControl() {
    }

    @Override
    public void hideRemoteControl() {
    }

    @Override
    public void setHost(boolean host) {
        isHost = host;
    }

    @Override
    public void onHostChanged(boolean host) {
        // Same as setHost; showShareOptions still asks LiveMeetManager rather than this field.
        setHost(host);
    }

    @Override
    public void setMeetName(String name) {
        meetName = name;
        // The name also becomes the activity's title.
        setTitle(name);
    }

    @Override
    public void setControlsEnabled(boolean enabled) {
        controlsEnabled = enabled;
        if (callButton != null) {
            callButton.setEnabled(enabled);
        }
    }

    @Override
    public void showPeerInfo(String avatarPath, String name) {
        peerAvatar = avatarPath;
        peerName = name;
        // The peer fields take null values too, but a null name leaves the title as it was.
        if (name != null) {
            setTitle(name);
        }
    }

    @Override
    public void showPendingNotice() {
        updateConnectionState(null);
    }

    @Override
    public void onPeerJoined() {
        // A peer joining or a group call starting only silences the ringtone; the connection clock
        // starts only through updateCallState.
        stopRingtone();
    }

    @Override
    public void onGroupCallStarted() {
        stopRingtone();
    }

    @Override
    public void updateCallState(CallStatus state) {
        updateConnectionState(state);
    }

    @Override
    public void onRosterUpdated(SessionRoster roster) {
        showMuteState();
        // Only a roster with the same non-null id as the current primary replaces it, so an update
        // for another roster never switches the primary, and with no primary yet nothing is set.
        if (roster != null && primaryRoster != null && roster.getRosterId() != null && roster.getRosterId().equals(primaryRoster.getRosterId())) {
            primaryRoster = roster;
        }
    }

    @Override
    public void updatePrimaryRoster(SessionRoster roster) {
        primaryRoster = roster;
    }

    @Override
    public void onInviteSent() {
        hideProgress();
    }

    @Override
    public void onInviteFailed(int code, String message) {
        hideProgress();
        showError(code, message);
    }

    @Override
    public void onLeaveMeetFailed(int code, String message) {
        showError(code, message);
    }

    @Override
    public void onMeetEnded() {
        onMeetingEnded();
    }

    @Override
    public void onMeetNotInProgress() {
        // These two go straight to onMeetFinished and skip the ringtone stop in onMeetingEnded;
        // onDestroy still releases the player.
        onMeetFinished();
    }

    @Override
    public void onBinderUnavailable() {
        onMeetFinished();
    }

    @Override
    public void onSaveStarted() {
        // Save and copy reports only drive the progress indicator; the binder and folder passed in
        // are not used.
        showProgress();
    }

    @Override
    public void onSaveFailed() {
        hideProgress();
    }

    @Override
    public void onSavedToBinder(UserBinder binder, Folder folder) {
        hideProgress();
    }

    @Override
    public void onFileCopied() {
        hideProgress();
    }

    @Override
    public void onUploadLimitReached() {
        hideProgress();
    }

    /** A page is shared in the meet: joined to the share, the shared page shows over the participants. */
    @Override
    public void showFileShare() {
        setScreenShare(false);
        // With a provider already present the page shows at once; otherwise it shows only after
        // the file share join succeeds, since only onSuccess is handled here. The screen share
        // flag is cleared first in both cases.
        if (LiveMeetManager.getInstance().getFileShareProvider() != null) {
            showSharedPage();
        } else {
            LiveMeetManager.getInstance().joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    showSharedPage();
                }
            });
        }
    }

    /** The page view (its annotation panel) holding the share's page fragment. */
    private void showSharedPage() {
        View container = findViewById(ViewIds.meet_share_container);
        TalvaViaProviderImpl share = LiveMeetManager.getInstance().getFileShareProvider();
        // Returns when the layout has no container, the share is gone, or state is saved, since a
        // fragment transaction after saved state throws; the join callback can arrive late enough
        // for this to matter.
        if (container == null || share == null || isStateSaved()) {
            return;
        }
        // Whatever sits in the container is cast to PageViewFragment; a new MeetBaseFragment is
        // added when the container is empty.
        PageViewFragment page = (PageViewFragment) getChildManager().findFragmentById(ViewIds.meet_share_container);
        if (page == null) {
            page = new MeetBaseFragment();
            // commitNow rather than commit, so the page's child fragment manager is ready on the
            // following lines.
            getChildManager().beginTransaction().add(ViewIds.meet_share_container, page).commitNow();
        }
        // The provider's fragment replaces the page's inner fragment_container; when it returns
        // null, the container still shows whatever that slot held.
        Fragment pages = share.createSharingFragment();
        if (pages != null) {
            page.getChildFragmentManager().beginTransaction().replace(ViewIds.fragment_container, pages).commitNow();
        }
        container.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFileShareEnded() {
        View container = findViewById(ViewIds.meet_share_container);
        Fragment page = getChildManager().findFragmentById(ViewIds.meet_share_container);
        // The removal is skipped after state is saved, but the container is hidden either way.
        if (page != null && !isStateSaved()) {
            getChildManager().beginTransaction().remove(page).commitNow();
        }
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void showScreenShare() {
        setScreenShare(true);
    }

    @Override
    public void onScreenShareStarted() {
        setScreenShare(true);
    }

    @Override
    public void onScreenShareFailed() {
        setScreenShare(false);
    }

    @Override
    public void onScreenShareEnded() {
        setScreenShare(false);
    }

    @Override
    public void showCoBrowse() {
    }

    @Override
    public void onCoBrowseEnded() {
    }

    @Override
    public void onShareRequested() {
    }

    @Override
    public void onShareUpdated() {
    }

    @Override
    public void onShareStopped() {
        setScreenShare(false);
    }

    @Override
    public void onShareHidden() {
    }

    @Override
    public void onShareRestored() {
    }

    @Override
    public void onShareResized(Boolean fullScreen, RectF rect) {
        // A full-screen share hides the controls, and null or false shows them: (true, r) hides
        // and (null, r) shows.
        setControlsVisible(fullScreen == null || !fullScreen, false);
    }

    @Override
    public void onShareError(MeetError error) {
        if (error != null) {
            showError(error.getCode(), error.getMessage());
        }
    }

    @Override
    public void onSessionFlagChanged(Boolean on) {
    }

    @Override
    public void onVideoDisconnected(int code, String message) {
        // The camera flag drops before the error shows.
        cameraOn = false;
        showError(code, message);
    }

    @Override
    public void onTextKey(String keyCode) {
    }

    @Override
    public void onDigitKey(int digit, int length) {
    }

    @Override
    public void onKeysReleased() {
    }

    @Override
    public void onDestroy() {
        // Pending delayed finishes are dropped and the player released before the base tears down.
        uiHandler.removeCallbacksAndMessages(null);
        stopRingtone();
        super.onDestroy();
    }
}
