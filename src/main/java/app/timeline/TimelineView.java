/*
 * View contract for the timeline tab, adding unread badge, message, error, empty-state and
 * item-list display, plus a meet-started callback, to the base view types.
 */
package app.timeline;

import android.os.Bundle;

import app.ui.BaseView;

import com.belrazo.mepsdk.timeline.BaseTimelineView;
import com.belrazo.mepsdk.timeline.MeetWrapper;
import com.belrazo.sdk.meet.model.Meet;

import java.util.ArrayList;

/**
 * <p/>
 * The view interface of Tab Timeline screen
 * </p>
 */
public interface TimelineView extends BaseView, BaseTimelineView {

    void setUnreadBadge(int unreadCount);

    void showMessage(String message);

    void showError(String message);

    void showEmptyState();

    void showItems(ArrayList<MeetWrapper> meetRecords);

    void onMeetStarted(Meet meet, Bundle extras);
}
