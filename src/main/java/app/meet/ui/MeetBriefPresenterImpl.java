/*
 * Presenter that fills a compact meet summary view from the LiveMeetManager singleton and keeps it
 * current through MeetEventBus events. attachView stores the view and fills it at once. initialize
 * registers on the bus and cleanup unregisters. The subscribed handlers either refresh a single
 * field or rerun the full update. detachView nulls the view, and every handler checks for a view
 * before touching it, so events that arrive after detach are ignored.
 */
package app.meet.ui;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.MeetEventBus;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import app.resources.StringRes;
import app.feature.FeatureConfigHolder;

public class MeetBriefPresenterImpl implements MeetBriefPresenter {
    private final static String TAG = "b";

    /**
     * Null until attachView and again after detachView.
     */
    private MeetBriefView view;

    /**
     * Sets the header first: a screen-sharing message, the meet name or the peer info, chosen by
     * sharing state, participant count and role. It then sets org ID, chat badge, own roster and
     * recording state. It returns without touching the view when no meet is in progress or no view
     * is attached.
     */
    private void updateBriefView() {
        LiveMeetManager.getInstance();
        if (!LiveMeetManager.isMeetInProgress()) {
            Log.w(TAG, "updateBriefView(), <mSessionProvider> cannot be null!");
            return;
        }
        if (view == null) {
            Log.w(TAG, "updateBriefView(), <mView> cannot be null!");
            return;
        }

        List<MeetParticipant2> participants = LiveMeetManager.getInstance().getSessionParticipants();
        // Screen sharing takes precedence over the participant count for the header.
        if (LiveMeetManager.getInstance().isScreenSharing()) {
            view.showMessage(StringRes.screen_sharing_in_progress);
        } else {
            // Any count other than exactly two, including null, shows the meet name; the ID is
            // passed only when hideMeetID is off, otherwise null.
            if (participants == null || participants.size() != 2) {
                view.setMeetName(!FeatureConfigHolder.getMeetConfig().getFlags().hideMeetID ? LiveMeetManager.getInstance().getMeetId() : null);

                // Non-presenters get the host flag and shared page only while screen sharing or
                // isTalvaVia reports true; otherwise nothing more is set in this branch.
                if (!LiveMeetManager.getInstance().isPresenter()) {
                    if (LiveMeetManager.getInstance().isScreenSharing()
                            || LiveMeetManager.getInstance().isTalvaVia()) {
                        view.setHostJoined(LiveMeetManager.getInstance().isPresenter());
                        Page sharedPage = LiveMeetManager.getInstance().getSharingPage();
                        view.setHost(sharedPage);
                    }
                } else {
                    // Presenters get a status message instead, with screen sharing checked before
                    // file presenting.
                    if (LiveMeetManager.getInstance().isScreenSharing()) {
                        if (view != null) {
                            view.showMessage(StringRes.screen_sharing_in_progress);
                        }
                    } else if (LiveMeetManager.getInstance().isTalvaVia()) {
                        if (view != null) {
                            view.showMessage(StringRes.file_presenting_in_progress);
                        }
                    }
                }
            } else {
                // With exactly two participants, show the one who is not the current user
                SessionRoster peer = null;
                Iterator<MeetParticipant2> it = participants.iterator();
                while (it.hasNext()) {
                    MeetParticipant2 meetParticipant = it.next();
                    if (!meetParticipant.isMyself()) {
                        // The cast requires each non-self participant to be a SessionRoster; any
                        // other type throws ClassCastException.
                        peer = (SessionRoster) meetParticipant;
                        break;
                    }
                }
                // Falls back to the meet name when both participants report isMyself.
                if (peer != null) {
                    view.showPeerInfo(peer);
                } else {
                    view.setMeetName(!FeatureConfigHolder.getMeetConfig().getFlags().hideMeetID ? LiveMeetManager.getInstance().getMeetId() : null);
                }
            }
        }

        // The fields from here on are set after every header branch except the early returns.
        BinderEntity binderEntity = LiveMeetManager.getInstance().getBinderObject();
        // Org ID is left unchanged when there is no binder or owner.
        if (binderEntity != null && binderEntity.getOwner() != null) {
            view.setOrgId(binderEntity.getOwner().getUserGroupId());
        }
        view.setChatBadge(LiveMeetManager.getInstance().getUnreadChatCount());
        view.setHostInfo(LiveMeetManager.getInstance().getMyRoster());
        view.setRecordingState(LiveMeetManager.getInstance().getRecordingStatus());
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        // Bus registration is dropped in cleanup and added in initialize, so the handlers below
        // receive events only between initialize and the next cleanup.
        MeetEventBus.unregister(this);
    }

    @Override
    public void initialize(Void v) {
        MeetEventBus.register(this);
    }

    @Override
    public void attachView(MeetBriefView view) {
        // Fills the view immediately, so a freshly attached view needs no event to be populated.
        this.view = view;
        updateBriefView();
    }

    @Subscribe
    public void onProcessMeetSelfEvent(MeetEventBus.DualEvent event) {
        // 257 is the only DualEvent code handled; any other code is ignored.
        if (event.getCode() == 257) {
            if (view != null) {
                view.refreshControls();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.ValueEvent event) {
        // Only code 2058 refreshes the badge, and it reads the manager's current count, not a
        // value from the event.
        if (event.getCode() == 2058) {
            if (view != null) {
                view.setChatBadge(LiveMeetManager.getInstance().getUnreadChatCount());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.CodeEvent event) {
        if (event.getCode() == 1281) {
            if (view != null) {
                // The payload is cast without a type check, so code 1281 must carry a
                // RecordingState.
                view.setRecordingState((MeetSession2.RecordingState) event.getPayload());
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(MeetEventBus.QuadEvent event) {
        // These five QuadEvent codes rerun the full update; any other code is ignored.
        switch (event.getCode()) {
            case 514:
            case 517:
            case 518:
            case 519:
            case 520:
                updateBriefView();
                break;
            default:
                break;
        }
    }
}
