/*
 * Presenter contract for the timeline tab. It takes page size and filter settings, reloads the
 * list, and reacts to binder selection, removal and online-state changes. Item actions such as
 * detail, share, mark read, remove and time update take MeetWrapper items.
 */
package app.timeline;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.filter.NotificationFilter;
import com.belrazo.mepsdk.timeline.ChatWrapper;
import com.belrazo.mepsdk.timeline.MeetWrapper;

/**
 * <p/>
 * The presenter interface of Tab Timeline screen
 * </p>
 */
public interface TimelinePresenter extends Presenter<TimelineView, Void> {
    void setPageSize(int pageSize);

    void applyFilter(NotificationFilter filter);

    NotificationFilter getFilter();

    void clearFilter();

    void refreshTimeline();

    void onBinderSelected(UserBinder binder);

    void onBinderRemoved(UserBinder binder);

    void setVisible(boolean isVisible);

    void showItemDetail(MeetWrapper item);

    void shareItem(MeetWrapper item);

    /**
     * final on an interface method parameter places no requirement on implementers.
     */
    void markItemRead(final MeetWrapper item);

    void removeTimelineItem(final MeetWrapper item);

    void onBackPressed();

    int getUnreadCount();

    void addTimelineEntry(ChatWrapper binderEpisode);

    void updateBinderState(String binderId, boolean isOnline);

    void updateItemTime(MeetWrapper oldItem, long time);

}
