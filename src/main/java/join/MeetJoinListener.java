package join;

import android.view.View;

import com.belrazo.mepsdk.meet.MeetItem;

/**
 * Handed in by the host app (cached in SharedCache under "MeetJoinListener", or held by a
 * MeetRingController) to take over joining a ringing meet: the ring screen calls onJoin with the
 * join button (or null) and the meet instead of joining itself.
 */
public interface MeetJoinListener {
    void onJoin(View anchor, MeetItem meet);
}
