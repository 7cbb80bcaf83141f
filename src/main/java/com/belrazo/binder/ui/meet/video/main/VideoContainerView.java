/*
 * Routes meeting video events into a full-size active video view and a strip of thumbnail views,
 * deciding which participant fills the active view. SDK callbacks keep two maps keyed by roster
 * id: joinedRosters for participants whose invite response is JOINED, and videoRosters for those
 * with a video track. The field layoutState picks what the active view shows: 0 keeps a
 * user-selected roster, 1 follows the active speaker, 2 holds a spotlighted roster. Every change
 * of the active roster goes through setActiveRoster2, which detaches the old HD render view before
 * attaching a new one. Thumbnails request low-quality video when displayed and release it when
 * hidden, and videoWindowMode decides whether the active view is shown or the whole view shrinks
 * to the thumbs.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;

import app.branding.OrgBranding;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.RenderViewGroup;
import com.belrazo.meetsdk.VideoComponent;
import com.belrazo.meetsdk.VideoTrack;
import com.belrazo.util.Log;
import meet.video.state.ParticipantState;
import meet.video.state.VideoWindowMode;

import java.util.Collection;
import java.util.HashMap;

/**
 * Contains the active video view and the thumbs view.
 */
public class VideoContainerView extends FrameLayout implements MXVideoThumbsContainerView.OnItemChangedListener,
        MXVideoActiveView.SwitchBackListener, VideoComponent.VideoOptions {
    private static final String logTag = "a";

    /**
     * Parent this view has added itself to through setOwnerView; it is replaced or cleared there,
     * and the view is removed from any earlier parent.
     */
    private ViewGroup ownerView;
    private MXVideoActiveView activeView;
    private MXVideoThumbsContainerView thumbsView;
    private int deviceRotation;
    /**
     * Gap in pixels between the bottom edge and the thumbs strip in onLayout; the centered layout
     * in presenting mode uses 0 instead.
     */
    private int thumbsBottomMargin = 20;

    /**
     * Normal shows the active view on a black background, while Presenting hides it, turns the
     * background transparent and sizes this view to the thumbs strip in onMeasure.
     */
    private VideoWindowMode videoWindowMode = VideoWindowMode.kAVVideoWindowModeNormal;
    private int pendingState;
    // 0: active video locked by selection, 1: follows the active speaker, 2: spotlight
    private int layoutState = 1;
    /**
     * Last speaker who was not a host; switchToPreferredRoster falls back to it when a lock or
     * spotlight ends, and removeVideoRoster clears it when that participant leaves.
     */
    private ParticipantState lastActiveSpeaker = null;
    /**
     * Holds only participants with a video track, filled in onVideoTrackAdded and emptied in
     * onVideoTrackRemoved; the dimension, block and spotlight callbacks ignore ids missing from
     * it.
     */
    private HashMap<String, ParticipantState> videoRosters = new HashMap<>();
    /**
     * Its size decides thumbs visibility in addJoinedParticipant and whether a host gives up the
     * active view in refreshActiveRoster.
     */
    private HashMap<String, ParticipantState> joinedRosters = new HashMap<>();

    public VideoContainerView(Context context) {
        super(context);

        initView(context);
    }

    /**
     * Runs after a video track is added. Outside presenting mode the active view is made visible;
     * in presenting mode the thumbs are the only video shown, so they are made visible at once.
     */
    private void addVideoRoster(ParticipantState roster) {
        Log.d(logTag, "addVideoRoster roster=" + roster);
        if (activeView.getVisibility() == View.GONE &&
                videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            activeView.setVisibility(View.VISIBLE);
        }

        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }

        // Setting the roster again on the active view runs setActiveRoster2, which requests HD
        // video now that this roster's video has started.
        if (activeView.isActiveRoster(roster)) {
            setActiveRoster2(roster);
        }
        refreshActiveRoster();

        // Joined participants already have a thumb from addJoinedParticipant, so it is updated in
        // place; any other roster gets a new thumb.
        if (joinedRosters.containsKey(roster.getParticipantId())) {
            thumbsView.updateRoster(roster);
        } else {
            Log.d(logTag, "addVideoRoster: how did a non-participant start video?");
            thumbsView.addRoster(roster);
        }

        // In normal mode a single roster is shown by the active view alone, so the thumbs appear
        // only once two or more are listed.
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting
                && thumbsView.getRosterCount() > 1) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Looks through the video provider's tracks one by one for the track whose participant roster
     * id equals this roster's id. Returns null when there is no provider, no track list or no
     * match, and callers then attach or detach nothing on the track.
     */
    private VideoTrack getVideoTrack(ParticipantState roster) {
        Collection<VideoTrack> videoTracks;
        if (LiveMeetManager.getInstance().getVideoProvider() == null) {
            Log.e(logTag, "Video not joined, get video track failed!");
            return null;
        }
        if (LiveMeetManager.getInstance().getVideoProvider() != null) {
            videoTracks = LiveMeetManager.getInstance().getVideoProvider().getVideoTracks();
            if (videoTracks == null) {
                return null;
            }
            for (VideoTrack track : videoTracks) {
                if (track.getParticipant().getRosterId().equals(roster.getParticipantId())) {
                    return track;
                }
            }
        }

        Log.w(logTag, "getVideoTrack, can not get the video track!");

        return null;
    }

    /**
     * Keeps the active view consistent with the roster lists, in three cases. An empty active view
     * takes the thumbs' active roster. A host in the active view gives way while the speaker is
     * followed and more than one participant has joined. Otherwise the roster is set again only
     * when the render state and the video-started flag disagree.
     */
    private void refreshActiveRoster() {
        ParticipantState lastActiveRoster =
                activeView.getActiveRoster();
        if (lastActiveRoster == null) {
            setActiveRoster2(thumbsView.getActiveRoster());
            return;
        }

        // while following the active speaker, a host in the active view gives way
        // to the thumbs' active roster once others have joined
        if (lastActiveRoster.isHost() && joinedRosters.size() > 1 &&
                layoutState == 1) {
            setActiveRoster2(thumbsView.getActiveRoster());
            return;
        }

        // check if the video is running for activeView
        boolean videoRunning = (activeView.getSurfaceContainer().getRenderView() != null);
        // Example: a roster whose video just started has no render view yet, so videoRunning is
        // false and isVideoStarted() is true; setting it again makes requestActiveVideo attach an
        // HD render view. In the reverse case the stale render view is detached.
        if (videoRunning != lastActiveRoster.isVideoStarted()) {
            setActiveRoster2(activeView.getActiveRoster());
        }
    }

    /**
     * Called from initView before thumbsView is assigned, so isOneOnOneMode() returns false here;
     * addJoinedParticipant and onParticipantLeft set the real value later. The view stays GONE
     * until a video roster or the window mode shows it.
     */
    private void initActiveView() {
        activeView = findViewById(ViewIds.videoActiveView);
        activeView.setSwitchBackToActiveSpeakerListener(this);
        activeView.setVisibility(View.GONE);
        activeView.set1On1Mode(isOneOnOneMode());
        requestLayout();
    }

    /**
     * Receives either a copy marked as video stopped from onVideoTrackRemoved or a new state from
     * onParticipantLeft. lastActiveSpeaker is cleared only when the participant has left the
     * meeting, not when they just stopped their video.
     */
    private void removeVideoRoster(ParticipantState roster) {
        Log.d(logTag, "removeVideoRoster roster=" + roster.toString());
        if (lastActiveSpeaker != null && lastActiveSpeaker.equals(roster) &&
                !joinedRosters.containsKey(roster.getParticipantId())) {
            lastActiveSpeaker = null;
        }
        // Passing the new state to the active view lets it show that this roster's video has
        // stopped.
        if (activeView.isActiveRoster(roster)) {
            activeView.setActiveRoster(roster);
        }
        thumbsView.updateRoster(roster);
        ParticipantState activeRoster = activeView.getActiveRoster();

        // A lock ends as soon as the locked roster's video goes away. A spotlight is kept while
        // the participant is still joined and only ends, with the switch-back control turned off,
        // once they have left; in both cases the active video then falls back to following the
        // speaker.
        if (activeRoster == null || activeRoster.equals(roster)) {
            if (layoutState == 0) {
                activeView.unlockActiveVideo();
            }
            if (layoutState == 2) {
                if (!joinedRosters.containsKey(roster.getParticipantId())) {
                    activeView.disableSwitchBack();
                    switchToPreferredRoster();
                    layoutState = 1;
                }
            } else {
                switchToPreferredRoster();
                layoutState = 1;
            }
        }

        // Visibility thresholds differ by mode: normal mode hides the thumbs at one roster or
        // fewer, because the active view covers a single roster, while presenting mode hides them
        // only when none are left.
        if (thumbsView.getRosterCount() <= 1
                && videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        if (thumbsView.getRosterCount() < 1
                && videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            thumbsView.setVisibility(View.GONE);
        }
        refreshActiveRoster();
    }

    /**
     * Returns false until the thumbs container exists, since the thumbs decide whether the meeting
     * counts as one-on-one.
     */
    private boolean isOneOnOneMode() {
        if (thumbsView == null) {
            return false;
        }
        return thumbsView.is1On1Mode();
    }

    /**
     * Prefers the last non-host speaker and otherwise takes the thumbs' active roster.
     */
    private void switchToPreferredRoster() {
        if (lastActiveSpeaker != null) {
            switchActiveVideo(lastActiveSpeaker);
        } else {
            switchActiveVideo(thumbsView.getActiveRoster());
        }
    }

    /**
     * Does nothing for null, and skips a roster that is already active so its render view is not
     * detached and attached again.
     */
    private void switchActiveVideo(ParticipantState roster) {
        if (roster == null) {
            return;
        }
        Log.d(logTag, "switchActiveVideo tap roster=" + roster.toString() + " mVideoWindowMode=" + videoWindowMode);

        if (!activeView.isActiveRoster(roster)) {
            setActiveRoster2(roster);
        } else {
            Log.d(logTag, "switchActiveVideo Same roster, skip");
        }
    }

    /**
     * Attaches HD video only when there is an active roster, no render view is attached yet and
     * that roster's video has started. Because of this check, calls from setOwnerView and
     * setVideoWindowMode do not attach a second render view. The horizontal flip is set to true
     * when a request is made and false otherwise.
     */
    private void requestActiveVideo() {
        MXVideoSurfaceContainerView activatedContainer = activeView.getSurfaceContainer();
        ParticipantState roster = activeView.getActiveRoster();
        if (roster != null) {
            if (activatedContainer.getRenderView() == null) {
                if (roster.isVideoStarted()) {
                    activeView.setHorizontalFlip2(true);
                    Log.d(logTag, "requestActiveVideo, request new active view");
                    requestSourceVideo(roster, VideoTrack.VideoQuality.HD, activatedContainer);

                    Log.d(logTag, "Request HD video");
                } else {
                    activeView.setHorizontalFlip2(false);
                    Log.d(logTag, "requestActiveVideo, video isn't start for new active");
                }
            }
        }
    }

    /**
     * The order matters: unrequestActiveVideo must run while the old roster is still active,
     * because it reads the active roster to find the track to detach from. The old roster's audio
     * flag is turned off, both thumbs are updated, and only then is HD video requested for the new
     * roster.
     */
    private void setActiveRoster2(ParticipantState rosterState) {
        unrequestActiveVideo();
        ParticipantState oldRoster = activeView.getActiveRoster();
        activeView.setActiveRoster(rosterState);
        if (oldRoster != null) {
            oldRoster.setAudioOn(false);
        }
        thumbsView.updateRoster(oldRoster);
        thumbsView.updateRoster(rosterState);
        activeView.setHorizontalFlip2(false);
        requestActiveVideo();
    }

    /**
     * Detaches the active view's render view from the active roster's track; nothing happens when
     * there is no active roster or nothing is rendered.
     */
    private void unrequestActiveVideo() {
        ParticipantState activeRoster =
                activeView.getActiveRoster();
        if (activeRoster == null) {
            return;
        }
        MXVideoSurfaceContainerView activatedContainer = activeView.getSurfaceContainer();
        if (activatedContainer.getRenderView() != null) {
            Log.d(logTag, "unrequestActiveVideo already have render, unrquest it");
            unrequestSourceVideo(activeRoster, activatedContainer);
        }
    }
    /**
     * Pushes refreshed state to the active view if it shows this roster, lets refreshActiveRoster
     * start or stop rendering, then updates the thumb.
     */
    private void updateVideoRoster(ParticipantState roster) {
        Log.d(logTag, "updateVideoRoster roster=" + roster);
        if (activeView.isActiveRoster(roster)) {
            activeView.setActiveRoster(roster);
        }
        refreshActiveRoster();
        thumbsView.updateRoster(roster);
    }

    /**
     * Wraps the context in the branding theme before inflating the layout into this view, so the
     * inflated children take that theme.
     */
    private void initView(Context context) {
        // create the view container for active video
        int themeRes = OrgBranding.getInstance().getThemeRes(context);

        Context _context = context;
        Log.d(logTag, "onCreateView: themeRes={}, running in embeddable mode." , themeRes);
        _context = new ContextThemeWrapper(_context, themeRes);

        LayoutInflater.from(_context).inflate(
                LayoutRes.videoContainer, this);

        setBackgroundColor(Color.BLACK);

        // The active view is set up before the thumbs because the thumbs container is given a
        // reference to it.
        initActiveView();

        // create the view container for thumbs view
        thumbsView = findViewById(ViewIds.videoThumbsContainer);
        thumbsView.setVideoWindowMode(videoWindowMode);
        thumbsView.setOnItemChangedListener(this); // registered the callback to update the roster in the
        // Active video view , and start/stop the video
        thumbsView.setVisibility(View.GONE);
        thumbsView.setActiveView(activeView);

        // Seeds joinedRosters and the thumbs from the participants already in the session; each
        // one is cast to SessionRoster, and only those whose invite response is JOINED are added.
        for (MeetParticipant2 participant : LiveMeetManager.getInstance().getSessionParticipants()) {
            SessionRoster sessionRoster = (SessionRoster) participant;
            if (sessionRoster.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
                addJoinedParticipant(sessionRoster);
            }
        }

        pendingState = 0;
    }

    /**
     * The container's render view is detached even when no track is found, so the container is
     * left empty in every case.
     */
    private void unrequestSourceVideo(ParticipantState roster, MXVideoSurfaceContainerView container) {
        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            videoTrack.removeRenderView(container.getRenderView());
            Log.d(logTag, "unRequestSourceVideo, rosterID=" + roster.getParticipantId() + " name=" + roster.getDisplayName());
        }

        container.detachRenderView();
    }

    /**
     * Creates a new RenderViewGroup for each request, attaches it to the container first and then
     * to the track at the given quality, and relays it out. With no track nothing is attached, so
     * a later requestActiveVideo can try again.
     */
    private void requestSourceVideo(ParticipantState roster, VideoTrack.VideoQuality videoQuality, MXVideoSurfaceContainerView container) {
        VideoTrack videoTrack = getVideoTrack(roster);
        if (videoTrack != null) {
            RenderViewGroup renderView = new RenderViewGroup(getContext());
            container.attachRenderView(renderView);

            videoTrack.attachRenderView(renderView, videoQuality);
            container.relayoutRenderView();

            Log.d(logTag, "requestSourceVideo, rosterID=" + roster.getParticipantId() + " name=" + roster.getDisplayName());
        }
    }

    /**
     * For a joined participant the stored state is replaced; the thumb is updated only for
     * participants without video, whose thumbs the video callbacks do not update. A change
     * involving a host refreshes the active view's switch-back control. Any other response removes
     * the thumb, but only if the participant was in joinedRosters.
     */
    public void onParticipantChanged(SessionRoster participant) {
        ParticipantState participantState = new ParticipantState(participant);
        if (participant.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
            joinedRosters.put(participant.getRosterId(), participantState);
            if (!videoRosters.containsKey(participant.getRosterId())) {
                thumbsView.updateRoster(participantState);
            }
            if (participantState.isHost()) {
                activeView.refreshSwitchBackView();
            }
        } else {
            if (joinedRosters.remove(participant.getRosterId()) != null) {
                thumbsView.removeRoster(participantState);
            }
        }
    }

    /**
     * Only participants with video are handled. Their state is refreshed in place, so videoRosters
     * and the views keep the same object.
     */
    public void updateParticipant(SessionRoster participant) {
        String rosterId = participant.getRosterId();
        if (!videoRosters.containsKey(rosterId)) {
            Log.w(logTag, "updateParticipant, does not contain this video roster(id={})", rosterId);
            return;
        }

        ParticipantState roster = videoRosters.get(rosterId);
        if (roster != null) {
            roster.refresh(participant);
            updateVideoRoster(roster);
        }
    }

    /**
     * A non-host speaker is recorded as lastActiveSpeaker even while locked or spotlighted, so it
     * is ready when the layout falls back. The active video switches only in state 1, and a host
     * speaker never takes it over this way.
     */
    public void onActiveSpeaker(ParticipantState roster) {
        if (roster == null) {
            Log.d(logTag, "onActiveSpeaker roster=null");
            return;
        }
        Log.d(logTag, "onActiveSpeaker roster=" + roster.toString());
        if (!roster.isHost()) {
            lastActiveSpeaker = roster;
        }
        if (layoutState != 1) {
            return;
        }
        if (!roster.isHost()) {
            switchActiveVideo(roster);
        }
        thumbsView.refreshItems();
    }

    /**
     * Only a presenter can clear the spotlight. The request goes to the SDK, and the local state
     * changes only once setSpotlightRoster's callback reports success.
     */
    @Override
    public void onSwitchBackRequested() {
        // do it only if the current roster can turn on the spotlight
        if (layoutState == 2 &&
                LiveMeetManager.getInstance().getMyRoster().isPresenter()) {
            setSpotlightRoster(null, false);
        }
    }

    /**
     * With null the layout returns to following the speaker, but the active video stays until the
     * next switch. With a roster, a user lock is released, the switch-back control is turned on,
     * the state becomes 2 and the roster is shown.
     */
    private void onSpotlightRosterChanged(ParticipantState roster) {
        if (roster == null) {
            if (layoutState == 2) {
                activeView.disableSwitchBack();
                layoutState = 1;
                Log.d(logTag, "OnSetSpotlightRoster unlock spotlightroster");
            }
        } else {
            if (layoutState == 0) {
                activeView.unlockActiveVideo();
            }
            activeView.enableSwitchBack();
            layoutState = 2;
            switchActiveVideo(roster);
            Log.d(logTag, "OnSetSpotlightRoster spotlightroster and roster is " + roster.toString());
        }
    }

    /**
     * An unchanged block flag returns early. Otherwise the stored state is updated, and the active
     * view's flip is set to the block flag when it shows this roster.
     */
    private void setRosterVideo(ParticipantState roster, boolean isBlocked) {
        Log.d(logTag, "setRosterVideo roster=" + roster.toString() + " isBlocked=" + isBlocked);
        if (roster.isBlocked() == isBlocked) {
            Log.w(logTag, "setRosterVideo nothging changed!");
            return;
        }

        roster.setBlocked(isBlocked);

        if (activeView != null && activeView.isActiveRoster(roster)) {
            activeView.setHorizontalFlip2(isBlocked);
        }

        thumbsView.updateRoster(roster);
    }

    /**
     * With spotlight set, the roster's video track is sent; with it cleared, null is sent. Local
     * state and the thumbs' spotlight marker change only in onSuccess, so after an error, which is
     * only logged, layoutState stays as it was.
     */
    @Override
    public void setSpotlightRoster(final ParticipantState roster, final boolean spotlight) {
        VideoTrack spotlightVideoTrack;
        if (spotlight) {
            spotlightVideoTrack = getVideoTrack(roster);
        } else {
            spotlightVideoTrack = null;
        }
        LiveMeetManager.getInstance().getVideoProvider().setSpotlightVideoTrack(spotlightVideoTrack, new MeetCallback<Void>() {
            @Override
            public void onError(MeetError meetError) {
                Log.e(logTag, "setSpotlightVideoTrack errorCode={}", meetError.getErrorCode());
            }

            @Override
            public void onSuccess(Void aVoid) {
                onSpotlightRosterChanged(spotlight ? roster : null);
                if (thumbsView != null) {
                    thumbsView.setSpotlight(spotlight ? roster : null);
                }
            }
        });
    }

    /**
     * A thumb can be rebound to a new roster while still rendering the previous one. If the
     * current roster has video, the old render view is released first, and low-quality video is
     * then requested for the current roster and kept on top.
     */
    @Override
    public void onItemDisplayed(VideoThumbView item) {
        if (item == null)
            return;
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();

        ParticipantState roster = item.getRoster();
        ParticipantState lastRoster = item.getLastRoster();

        Log.d(logTag, "onItemDisplay renderView=" + renderView);

        if (roster != null) {
            if (roster.isVideoStarted()) {
                if (renderView != null && lastRoster != null) {
                    Log.d(logTag, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    // release the render view of the previous roster
                    unrequestSourceVideo(lastRoster, item.getSurfaceContainer());
                    item.clearLastRoster();
                }

                if (item.getSurfaceContainer().getRenderView() == null) {
                    Log.d(logTag, "onItemDisplay, need request video,rosterId=" + roster.getParticipantId());
                    requestSourceVideo(roster, VideoTrack.VideoQuality.Low, item.getSurfaceContainer());
                    item.getSurfaceContainer().setZOrderOnTop(true);
                }

                // The progress bar is shown only while this roster's video is blocked.
                item.showProgressBar(roster.isBlocked());
            }
            // stop the video for thumb view
            else {
                // The roster's video has stopped, so any render view still attached to this thumb
                // is released.
                if (renderView != null) {
                    Log.d(logTag, "onItemDisplay, need unrequest video,roster=" + lastRoster);
                    unrequestSourceVideo(roster, item.getSurfaceContainer());
                }

                item.showProgressBar(false);
            }
        }
    }

    /**
     * Releases the render view of a thumb leaving the screen; nothing happens when no render view
     * is attached or the roster has no id.
     */
    @Override
    public void onItemHidden(VideoThumbView item) {

        Log.d(logTag, "onItemHidden item=" + item);

        if (item == null)
            return;
        RenderViewGroup renderView = item.getSurfaceContainer().getRenderView();
        if (renderView == null) {
            Log.w(logTag, "onItemHidden No render");
            return;
        }

        ParticipantState roster = item.getRoster();

        Log.d(logTag, "onItemHidden renderHandle=" + renderView + " roster=" + roster);

        if (roster != null && roster.getParticipantId() != null) {
            Log.d(logTag, "onItemHidden unrequest sourceVideo");
            unrequestSourceVideo(roster, item.getSurfaceContainer());
        }
        Log.d(logTag, "onItemHidden end");
    }

    @Override
    public void onStopped(VideoComponent videoComponent) {

    }

    /**
     * Duplicate track events for a known roster id are ignored. The new state takes its role from
     * the track and is marked as video started before it is stored and shown.
     */
    @Override
    public void onVideoTrackAdded(VideoComponent videoComponent, VideoTrack videoTrack) {
        SessionRoster participant = (SessionRoster) videoTrack.getParticipant();
        String rosterId = participant.getRosterId();
        Log.d(logTag, "onVideoTrackAdded, rosterID=" + rosterId + " name=" + participant.getDisplayName());
        if (videoRosters.containsKey(rosterId)) {
            Log.w(logTag, "onVideoTrackAdded, already has this video roster");
            return;
        }
        // Create new roster
        ParticipantState roster = new ParticipantState(participant);
        roster.setRole(videoTrack.getRole());
        roster.setVideoStarted(true);
        // Add to video roster map
        videoRosters.put(rosterId, roster);
        addVideoRoster(roster);
    }

    /**
     * removeVideoRoster gets a copy marked as video stopped, so the stored instance is not
     * changed. The map entry is removed only after the views have been cleaned up.
     */
    @Override
    public void onVideoTrackRemoved(VideoComponent videoComponent, VideoTrack videoTrack) {
        SessionRoster participant = (SessionRoster) videoTrack.getParticipant();
        String rosterId = participant.getRosterId();

        Log.d(logTag, "onVideoTrackRemoved, rosterID=" + rosterId + " name=" + participant.getDisplayName());
        if (!videoRosters.containsKey(participant.getRosterId())) {
            Log.w(logTag, "onVideoTrackRemoved, does not contain this video roster");
            return;
        }

        ParticipantState roster = videoRosters.get(rosterId);
        if (roster != null) {
            ParticipantState copyRoster = new ParticipantState(roster);
            copyRoster.setVideoStarted(false);
            removeVideoRoster(copyRoster);
            videoRosters.remove(rosterId);
        }
    }

    /**
     * A null track clears the spotlight. A track whose roster has no video entry is ignored
     * completely, so neither the layout state nor the thumbs change.
     */
    @Override
    public void onSpotlightTrackChanged(VideoComponent videoComponent, VideoTrack videoTrack) {
        SessionRoster participant = null;
        if (videoTrack != null) {
            participant = (SessionRoster) videoTrack.getParticipant();
        }

        Log.d(logTag, "onSpotlightTrackChanged, rosterID="
                + (participant == null ? "null" : participant.getRosterId())
                + " name=" + (participant != null ? participant.getDisplayName() : "null"));
        ParticipantState roster = null;
        if (participant != null) {
            if (!videoRosters.containsKey(participant.getRosterId())) {
                Log.w(logTag, "onSpotlightTrackChanged, does not contain this video roster");
                return;
            }
            roster = videoRosters.get(participant.getRosterId());
        }

        onSpotlightRosterChanged(roster);
        if (thumbsView != null) {
            thumbsView.setSpotlight(roster);
        }
    }

    /**
     * Looks up the speaker in this order: the video rosters, then a new state built from the given
     * track, then the joined rosters for a speaker without a track. An id found in none of them is
     * ignored.
     */
    @Override
    public void onActiveSpeakerTrackChanged(VideoComponent videoComponent, VideoTrack videoTrack, String rosterId) {
        Log.d(logTag, "onActiveSpeakerTrackChanged, rosterID=" + rosterId);

        ParticipantState roster;

        if (!videoRosters.containsKey(rosterId)) {
            if (videoTrack != null) {
                roster = new ParticipantState((SessionRoster) videoTrack.getParticipant());
            } else {
                if (!joinedRosters.containsKey(rosterId)) {
                    Log.w(logTag, "onActiveSpeakerTrackChanged, does not contain this video roster");
                    return;
                }
                roster = joinedRosters.get(rosterId);
            }
        } else {
            roster = videoRosters.get(rosterId);
        }
        onActiveSpeaker(roster);
    }

    @Override
    public void onVideoError(VideoComponent videoComponent, MeetError e) {
        LiveMeetManager.getInstance().onVideoDisconnected(e);
    }

    @Override
    public void onVideoBlockStatusChanged(VideoComponent videoComponent, VideoTrack videoTrack, boolean isBlocked) {
        SessionRoster participant = (SessionRoster) videoTrack.getParticipant();
        Log.d(logTag, "onVideoBlockStatusChanged, rosterID=" + participant.getRosterId()
                + " isBlocked=" + isBlocked + " name=" + participant.getDisplayName());

        if (!videoRosters.containsKey(participant.getRosterId())) {
            Log.w(logTag, "onVideoBlockStatusChanged, does not contain this video roster");
            return;
        }

        ParticipantState roster = videoRosters.get(participant.getRosterId());
        if (roster != null) {
            setRosterVideo(roster, isBlocked);
        }
    }

    @Override
    public void onVideoStarted(VideoComponent videoComponent) {
        LiveMeetManager.getInstance().showCoBrowseToast();
    }

    /**
     * Leaving a user lock makes the layout follow the speaker again, starting with the last
     * non-host speaker.
     */
    @Override
    public void onActiveVideoUnlocked() {
        if (layoutState == 0) {
            switchToPreferredRoster();
            layoutState = 1;
        }
    }

    /**
     * The role is refreshed from the track because it can change with the stream, and the new size
     * goes to the active view only if it shows this roster.
     */
    @Override
    public void onVideoDimensionChanged(VideoComponent videoComponent, VideoTrack videoTrack, VideoTrack.VideoSize videoSize) {
        SessionRoster participant = (SessionRoster) videoTrack.getParticipant();
        Log.d(logTag, "onVideoDimensionChanged, rosterID=" + participant.getRosterId()
                + " width=" + videoSize.width + " height=" + videoSize.height
                + " name=" + participant.getDisplayName());

        if (!videoRosters.containsKey(participant.getRosterId())) {
            Log.w(logTag, "onVideoDimensionChanged, does not contain this video roster");
            return;
        }
        ParticipantState roster = videoRosters.get(participant.getRosterId());
        if (roster != null) {
            roster.setRole(videoTrack.getRole());
            if (activeView.isActiveRoster(roster)) {
                activeView.onVideoSizeChanged(videoSize.width, videoSize.height);
            }
            thumbsView.updateVideoSize(roster, videoSize.width, videoSize.height);
        }
    }

    /**
     * Called when a thumb is tapped. The tap is ignored for a roster without video unless the
     * meeting is one-on-one, during a spotlight, and in presenting mode. Otherwise the roster is
     * shown and locked, and the state becomes 0.
     */
    @Override
    public void onRosterSelected(ParticipantState roster) {

        // if the roster hasn't join the video and not in 1-on-1 mode, then do nothing
        if (!roster.isVideoStarted() && !isOneOnOneMode()) {
            return;
        }
        if (layoutState == 2) {
            return;
        }
        if (videoWindowMode != VideoWindowMode.kAVVideoWindowModePresenting) {
            switchActiveVideo(roster);
            if (activeView != null) {
                activeView.lockActiveVideo();
            }
            layoutState = 0;
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        Log.d(logTag, "onLayout changed=" + changed + " left=" + left + " top=" + top
                + " right=" + right + " bottom=" + bottom);

        // The parent's coordinates are turned into this view's local box. Example: left 0, top
        // 100, right 1080, bottom 2020 becomes 0, 0, 1080, 1920.
        int viewWidth = right - left;
        // Children are laid out in this view's own coordinates.
        bottom = bottom - top;
        right = viewWidth;
        left = 0;
        top = 0;
        int thumbsWidth = thumbsView.calculateThumbsWidth(viewWidth);

        if (activeView != null) {
            activeView.layout(left, top, right, bottom);
        }

        //thumbView size
        int thumbsHeight = thumbsView.getExpectedHeight();

        // In expand mode with a non-zero width, or in presenting mode, the strip is centered at
        // the bottom. Example: width 1080, thumbs 600 by 200, margin 20 gives left 240, top 1700,
        // right 840, bottom 1900; in presenting mode the padding is 0, so top is 1720 and bottom
        // 1920.
        if ((thumbsWidth != 0 && thumbsView.getViewMode() == MXVideoThumbsContainerView.ViewMode.EXPAND_MODE)
                || videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
            int thumbsLeft = (viewWidth - thumbsWidth) / 2;
            int thumbsBtmPadding = thumbsBottomMargin;
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                thumbsBtmPadding = 0;
            }
            int thumbsTop = bottom - thumbsHeight - thumbsBtmPadding;
            int thumbsRight = thumbsLeft + thumbsWidth;
            int thumbsBottom = bottom - thumbsBtmPadding;
            thumbsView.layout(
                    thumbsLeft,
                    thumbsTop,
                    thumbsRight,
                    thumbsBottom);
        } else {
            // Otherwise the strip is aligned to the right edge: with the same numbers it spans
            // left 480 to right 1080, and top 1700 to bottom 1900.
            int thumbsLeft = right - thumbsWidth;
            int thumbsTop = bottom - thumbsBottomMargin - thumbsHeight;
            int thumbsRight = right;
            int thumbsBottom = bottom - thumbsBottomMargin;
            thumbsView.layout(
                    thumbsLeft,
                    thumbsTop,
                    thumbsRight,
                    thumbsBottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // In any mode other than normal, this view measures itself to the thumbs strip's width and
        // expected height, and the thumbs are measured with the parent's specs.
        if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            int width = thumbsView.calculateThumbsWidth(maxWidth);
            int height = thumbsView.getExpectedHeight();
            setMeasuredDimension(width, height);
            thumbsView.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets the bottom margin of the thumbs view and lays it out again.
     */
    public void setThumbsBottomMargin(int thumbsBottomMargin) {
        Log.d(logTag, "onUIContainerChanged thumbsBottomMargin=" + thumbsBottomMargin);
        this.thumbsBottomMargin = thumbsBottomMargin;
        thumbsView.requestLayout();
    }

    /**
     * Each joined participant gets a thumb and a refresh of the one-on-one mode and the active
     * roster. The visibility check runs even when the participant is not JOINED, and shows the
     * thumbs once more than one participant has joined.
     */
    public void addJoinedParticipant(SessionRoster participant) {
        if (participant.getInviteResponse() == SessionRoster.InviteResponse.JOINED) {
            ParticipantState roster = new ParticipantState(participant);

            joinedRosters.put(participant.getRosterId(), roster);

            thumbsView.addRoster(roster);
            thumbsView.notifyDataChanged();

            activeView.set1On1Mode(isOneOnOneMode());
            refreshActiveRoster();
        }

        if (joinedRosters.size() > 1) {
            if (thumbsView.getVisibility() != View.VISIBLE) {
                thumbsView.setVisibility(View.VISIBLE);
            }
        }
    }


    public void setDeviceRotation(int deviceRotation) {
        this.deviceRotation = deviceRotation;
    }

    /**
     * Detaches this view from its previous owner, but only if it is still a child there, then
     * attaches it to the new one. The argument is cast to ViewGroup, so any other type throws
     * ClassCastException.
     */
    public void setOwnerView(Object ownerView) {
        Log.d(logTag, "setOwnerView ownerView=" + ownerView + " mywidth=" + getWidth()
                + " mOwnerView=" + this.ownerView);
        if (this.ownerView != null) {
            if (this.ownerView.indexOfChild(this) != -1) {
                this.ownerView.removeView(this);
                Log.d(logTag, "setOwnerView, remove from OwnerView, mOwnerView childCnt="
                        + this.ownerView.getChildCount());
            }
            this.ownerView = null;
        }

        this.ownerView = (ViewGroup) ownerView;
        if (this.ownerView != null) {
            this.ownerView.addView(this);
            Log.d(logTag, "setOwnerView, is attached to ownerView this. thisVisibity=" + this.getVisibility()
                    + " thumbsViewVisibility=" + thumbsView.getVisibility());

            // On attach, active video is requested again; requestActiveVideo skips it when a
            // render view already exists.
            if (activeView != null) {
                requestActiveVideo();
            }

            // The thumbs thresholds match removeVideoRoster: at least one roster in presenting
            // mode, at least two in normal mode.
            if (videoWindowMode == VideoWindowMode.kAVVideoWindowModePresenting) {
                if (thumbsView.getRosterCount() > 0) {
                    if (thumbsView.getVisibility() != View.VISIBLE) {
                        thumbsView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (videoWindowMode == VideoWindowMode.kAVVideoWindowModeNormal) {
                if (thumbsView.getRosterCount() > 1) {
                    if (thumbsView.getVisibility() != View.VISIBLE) {
                        thumbsView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else {
            // With no owner, the active HD render view is released and both child views are
            // hidden.
            Log.w(logTag, "setOwnerView ownerView is null now!");

            if (activeView != null) {
                unrequestActiveVideo();
                activeView.setVisibility(View.GONE);
            }

            if (thumbsView != null) {
                thumbsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Presenting mode hides the active view, makes the background transparent and releases the
     * active HD render view, and the thumbs are visible only when at least one roster exists.
     * Normal mode shows the active view once there is a roster, shows the thumbs only from two
     * rosters up, requests HD video again and restores the black background.
     */
    public void setVideoWindowMode(VideoWindowMode videoWindowMode) {
        this.videoWindowMode = videoWindowMode;
        thumbsView.setVideoWindowMode(this.videoWindowMode);
        switch (this.videoWindowMode) {
            case kAVVideoWindowModePresenting:
                activeView.setVisibility(View.GONE);
                setBackgroundColor(Color.TRANSPARENT);
                unrequestActiveVideo();

                if (thumbsView.getRosterCount() > 0) {
                    if (thumbsView.getVisibility() != View.VISIBLE) {
                        thumbsView.setVisibility(View.VISIBLE);
                    }
                }

                if (thumbsView.getRosterCount() == 0) {
                    if (thumbsView.getVisibility() == View.VISIBLE) {
                        thumbsView.setVisibility(View.GONE);
                    }
                }

                break;
            case kAVVideoWindowModeNormal:
                if (thumbsView.getRosterCount() > 0) {
                    activeView.setVisibility(View.VISIBLE);
                }

                if (thumbsView.getRosterCount() > 1) {
                    if (thumbsView.getVisibility() != View.VISIBLE) {
                        thumbsView.setVisibility(View.VISIBLE);
                    }
                }

                if (thumbsView.getRosterCount() < 2) {
                    if (thumbsView.getVisibility() == View.VISIBLE) {
                        thumbsView.setVisibility(View.GONE);
                    }
                }

                requestActiveVideo();
                setBackgroundColor(Color.BLACK);
                break;
            default:
                break;
        }
    }

    /**
     * Returns null while the thumbs container is missing.
     */
    public MXVideoThumbsContainerView.ViewMode getViewMode() {
        if (thumbsView != null) {
            return thumbsView.getViewMode();
        } else {
            return null;
        }
    }

    public void setViewMode(MXVideoThumbsContainerView.ViewMode mode) {
        if (thumbsView != null) {
            thumbsView.setViewMode(mode);
        }
    }

    /**
     * The participant is removed from joinedRosters first, so removeVideoRoster treats them as
     * gone: it clears lastActiveSpeaker if it was them and ends a spotlight on them.
     */
    public void onParticipantLeft(SessionRoster participant) {
        joinedRosters.remove(participant.getRosterId());
        ParticipantState roster = new ParticipantState(participant);
        thumbsView.removeRoster(roster);
        removeVideoRoster(roster);
        thumbsView.notifyDataChanged();
        activeView.set1On1Mode(isOneOnOneMode());
    }

}
