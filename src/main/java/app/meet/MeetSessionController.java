package app.meet;

import android.app.Activity;
import android.view.View;

import com.belrazo.meetsdk.MeetSession2;
import com.belrazo.meetsdk.internal.MeetSessionManager;
import com.belrazo.sdk.meet.model.Meet;

import app.binder.support.SharedCache;
import app.session.MeetSessionConfig;

/**
 * Holds, for one meeting, the host app's config and its handlers for the meeting screens' actions
 * (invite, share files, back from the floating view). It registers itself in SharedCache under the
 * meet id and the key "MeetSessionController", where the meeting screens and feature checks look
 * it up; release() removes that entry.
 */
public class MeetSessionController {
    public static final String CACHE_KEY = "MeetSessionController";

    /** Invites people to the meeting; the screens call it as onInvite or invite. */
    public interface InviteListener {
        void onInvite(Activity activity, Meet meet);

        default void invite(Activity activity, Meet meet) {
            onInvite(activity, meet);
        }
    }

    /** Shares files into the meeting instead of the built-in file picker. */
    public interface FileShareHandler {
        void shareFiles(Activity activity, Meet meet);
    }

    /** Leaves the floating meeting view for the full meeting screen. */
    public interface SwitchToNormalViewActionListener {
        void onSwitchToNormalView(View floatView, Meet meet);
    }

    private final String meetId;
    private MeetSessionConfig config = new MeetSessionConfig();
    private InviteListener inviteListener;
    private FileShareHandler fileShareHandler;
    private SwitchToNormalViewActionListener switchToNormalViewActionListener;

    public MeetSessionController(String meetId) {
        this.meetId = meetId;
        SharedCache.getInstance().put(meetId, CACHE_KEY, this);
    }

    public String getMeetId() {
        return meetId;
    }

    public MeetSessionConfig getConfig() {
        return config;
    }

    public MeetSessionConfig getMeetConfig() {
        return config;
    }

    public void setConfig(MeetSessionConfig config) {
        this.config = config;
    }

    /** The running session of this meeting, or null when no session is running. */
    public MeetSession2 getMeetState() {
        return MeetSessionManager.getInstance().getSession();
    }

    public InviteListener getInviteListener() {
        return inviteListener;
    }

    public InviteListener getInviteHandler() {
        return inviteListener;
    }

    public void setInviteListener(InviteListener listener) {
        this.inviteListener = listener;
    }

    public FileShareHandler getFileShareHandler() {
        return fileShareHandler;
    }

    public void setFileShareHandler(FileShareHandler handler) {
        this.fileShareHandler = handler;
    }

    public SwitchToNormalViewActionListener getSwitchToNormalViewActionListener() {
        return switchToNormalViewActionListener;
    }

    public void setSwitchToNormalViewActionListener(SwitchToNormalViewActionListener listener) {
        this.switchToNormalViewActionListener = listener;
    }

    public void release() {
        SharedCache.getInstance().remove(meetId, CACHE_KEY);
    }
}
