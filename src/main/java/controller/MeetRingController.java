package controller;

import app.binder.support.SharedCache;
import join.MeetJoinListener;

/**
 * Lets the host app take over the ring screen's join button. On construction it registers itself
 * in SharedCache with a null id under the key "MeetRingController"; clear() removes that entry.
 */
public class MeetRingController {
    private MeetJoinListener joinListener;

    public MeetRingController() {
        SharedCache.getInstance().put(null, "MeetRingController", this);
    }

    public MeetJoinListener getJoinListener() {
        return joinListener;
    }

    public void setJoinListener(MeetJoinListener joinListener) {
        this.joinListener = joinListener;
    }

    public void clear() {
        setJoinListener(null);
        SharedCache.getInstance().remove(null, "MeetRingController");
    }
}
