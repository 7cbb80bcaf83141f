/*
 * Backs a RecyclerView of service-request binders, with an optional dismissible tip row at the
 * top. setBinders copies the binders into allBinders, queries the routing channels into srChannels
 * and calls sortBinders. sortBinders orders allBinders by a per-user stored sort type and then
 * calls reloadList. reloadList rebuilds shownBinders as either the whole list plus the tip or the
 * search matches, reports the count through OnCountChangedListener and refreshes the view. Each
 * binder row takes its badge colour and name from srChannels, and a tap opens either a chat or a
 * service-request screen carrying that colour and channel sequence.
 */
package app.servicerequest;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util2.StringUtils;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.SRChannelListInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.DisplayConstants;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.widget.ExUnreadBadgeTextView;
import com.belrazo.mepsdk.widget.MXSRTypeBadgeView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.parceler.Parcels;

import kotlin.Unit;

public class SrListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Every binder given to setBinders, kept in the current sort order; shownBinders is rebuilt
     * from it on each reload.
     */
    private List<UserBinder> allBinders = new ArrayList<>();

    /**
     * The rows being displayed: either all binders with the tip placeholder possibly at index 0,
     * or the search matches. getItemCount and every bind read this list.
     */
    private List<UserBinder> shownBinders = new ArrayList<>();

    /**
     * filtering and searchQuery hold the arguments of the last reloadList call, so sortBinders can
     * rebuild the same view after re-sorting.
     */
    private boolean filtering;

    /**
     * Dims rows to half opacity when false and is passed to the count listener. setActive alone
     * does not rebind, so the change shows on the next reload or notify.
     */
    private boolean active;

    private String searchQuery;

    private Context context;

    private OnCountChangedListener listener;

    /**
     * Routing channels fetched in setBinders and sorted by BinderContract.timeComparator. A
     * channel's position in this list picks its palette colour, so the sort order decides the
     * colours.
     */
    private List<BinderTemplate> srChannels = new ArrayList<>();

    public SrListAdapter(Context context){
        this.context = context;
    }

    /**
     * The four comparators map to stored sort types in sortBinders: 1 uses sortDesc, 3 uses
     * sortAsc, 2 uses timeDesc and any other value uses timeAsc.
     */
    private final Comparator<UserBinder> sortDescComparator = (binder1, binder2) -> compareByTimeDesc(binder1, binder2);

    private final Comparator<UserBinder> sortAscComparator = (binder1, binder2) -> compareByTimeAsc(binder1, binder2);

    private final Comparator<UserBinder> timeDescComparator = (binder1, binder2) -> compareByActivityDesc(binder1, binder2);

    private final Comparator<UserBinder> timeAscComparator = (binder1, binder2) -> compareByActivityAsc(binder1, binder2);

    /**
     * Orders by last feed timestamp, oldest first. Comparing with < and == rather than subtracting
     * avoids narrowing a long difference to int.
     */
    private static int compareByTimeAsc(UserBinder binder1, UserBinder binder2) {
        long time1 = binder1.getLastFeedTimestamp();
        long time2 = binder2.getLastFeedTimestamp();
        if (time1 < time2)
            return -1;
        if (time1 == time2)
            return 0;
        return 1;
    }

    /**
     * Orders by activity time, newest first, where activity time is the reopen time or, when that
     * is 0, the created time. Example: a binder created at 100 and never reopened, against one
     * reopened at 50, compares 100 with 50 and returns -1, so the first binder sorts first.
     */
    private static int compareByActivityDesc(UserBinder binder1, UserBinder binder2) {
        long time1 = binder1.getReopenTime() == 0 ? binder1.getCreatedTime() : binder1.getReopenTime();
        long time2 = binder2.getReopenTime() == 0 ? binder2.getCreatedTime() : binder2.getReopenTime();
        if (time1 > time2) {
            return -1;
        }
        if (time1 == time2) {
            return 0;
        }
        return 1;
    }

    /**
     * Uses the same activity time as compareByActivityDesc with the order reversed, so the example
     * there returns 1 here.
     */
    private static int compareByActivityAsc(UserBinder binder1, UserBinder binder2) {
        long time1 = binder1.getReopenTime() == 0 ? binder1.getCreatedTime() : binder1.getReopenTime();
        long time2 = binder2.getReopenTime() == 0 ? binder2.getCreatedTime() : binder2.getReopenTime();
        if (time1 < time2) {
            return -1;
        }
        if (time1 == time2) {
            return 0;
        }
        return 1;
    }

    /**
     * Orders by last feed timestamp, newest first. Equal timestamps return 0, and because
     * Collections.sort is stable they keep their previous relative order.
     */
    private static int compareByTimeDesc(UserBinder binder1, UserBinder binder2) {
        long time1 = binder1.getLastFeedTimestamp();
        long time2 = binder2.getLastFeedTimestamp();
        if (time1 > time2)
            return -1;
        if (time1 == time2)
            return 0;
        return 1;
    }

    @Override
    public int getItemCount() {
        // Counts displayed rows, including the tip placeholder when it is shown, unlike the count
        // sent to the listener.
        return shownBinders.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Rows with a null or empty id get type 1, which onCreateViewHolder inflates as the tip
        // layout; the tip placeholder added by buildUnfilteredList is a bare UserBinder. Every
        // other row gets type 2, the binder card.
        if (StringUtils.isNullOrEmpty(shownBinders.get(position).getId())) {
            return 1;
        }
        return 2;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof BinderViewHolder) {
            UserBinder binder = shownBinders.get(position);

            BinderViewHolder binderHolder = (BinderViewHolder) holder;
            // Half opacity marks the list as inactive.
            binderHolder.rootLayout.setAlpha(active ? 1.0f : 0.5f);
            binderHolder.titleView.setText(BinderUtil.getBinderTitle(binder));

            // unread count.
            int unreadCount = binder.getFeedUnreadCount();
            // A bold title flags unread items. Setting it on every bind also clears it on recycled
            // views.
            binderHolder.titleView.getPaint().setFakeBoldText(unreadCount > 0);
            boolean hasActiveMembers = !BinderUtil.hasNoActiveMembers(binder.getInnerBoard());
            // The avatar shows only when the inner board still has active members.
            binderHolder.avatarView.setVisibility(hasActiveMembers ? View.VISIBLE : View.GONE);

            bindTimeText(binderHolder, binder);

            long lastFeedTime = binder.getLastFeedTimestamp();
            // Overdue or tomorrow timestamps use the relative-wording string and all others use
            // the date-wording string; both receive the same formatRelative text.
            if (CountFormatter.isOverdue(lastFeedTime) || DateFormatter.isTomorrow(lastFeedTime)) {
                binderHolder.subtitleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_updated_relative, DateFormatter.formatRelative(lastFeedTime, false, true)));
            } else {
                binderHolder.subtitleView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_updated_date, DateFormatter.formatRelative(lastFeedTime, false, true)));
            }

            binderHolder.unreadBadge.setUnreadCount(unreadCount);

            // This template is only a lookup key: it carries the profile's binder description as
            // object id and a channel-derived id, and indexOf below compares it against srChannels
            // through BinderTemplate's equals.
            BinderTemplate binderTemplate = new BinderTemplate();
            binderTemplate.setObjectId(MyProfileInteractorImpl.getInstance().getBinderDescription());
            // A binder with no routing channel (0) falls back to the first entry of srChannels, if any.
            long channelSequence = binder.getRoutingChannel() != 0 || srChannels.isEmpty() ? binder.getRoutingChannel() : srChannels.get(0).getSequence();
            // The channel sequence is zero-padded to 12 digits after a fixed prefix, so sequence
            // 42 gives 00000000-0000-0000-0000-000000000042.
            binderTemplate.setId(String.format("00000000-0000-0000-0000-%012d", channelSequence));
            // The colour comes from the channel's position in srChannels and wraps round the
            // palette. For example, position 7 with a 5-colour palette picks entry 2. A channel
            // not in srChannels uses the first colour.
            int channelIndex = srChannels.indexOf(binderTemplate);
            String typeBadgeColor = DisplayConstants.colorHexPalette[Math.max(channelIndex, 0) % DisplayConstants.colorHexPalette.length];
            binderHolder.typeBadge.setTypeColor(Color.parseColor(typeBadgeColor));
            // Without a matching channel, the badge text falls back to the template's own name.
            binderHolder.typeBadge.setText(channelIndex >= 0 ? srChannels.get(channelIndex).getName() : binderTemplate.getName());

            // The listener captures this row's badge colour and channel sequence so that the
            // opened screen matches the row. It is set again on every bind because views are
            // recycled.
            holder.itemView.setOnClickListener(view -> onItemClicked(binder, typeBadgeColor, channelSequence, view));
        } else if (holder instanceof TipViewHolder) {
            bindTipHolder((TipViewHolder) holder);
        }
    }

    private void bindTipHolder(TipViewHolder holder) {
        // Tapping the tip image dismisses the tip through onTipDismissed, which also stops it from
        // returning.
        holder.tipImage.setOnClickListener(view -> onTipDismissed(view));
    }

    private void onItemClicked(UserBinder binder, String typeBadgeColor, long channelSequence, View view) {
        openBinder(binder, typeBadgeColor, channelSequence);
    }

    @NonNull
    @SuppressLint("ObsoleteSdkInt")
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates the tip layout; every other type inflates the binder card.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_sr_tip, parent, false);
            return new TipViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_sr_binder, parent, false);
            // On Android Q and later in dark mode, the card background gets an elevation of 12
            // when the layout has that view.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                View mCardBackgroudView = view.findViewById(ViewIds.sr_card_background);
                if (mCardBackgroudView != null) {
                    mCardBackgroudView.setElevation(12.0F);
                }
            }
            return new BinderViewHolder(view);
        }
    }

    /**
     * Always clears shownBinders first and then rebuilds it from allBinders, so the rows reflect
     * the latest sort. The query and flag are stored for later reloads from sortBinders.
     */
    public void reloadList(String query, boolean filtering) {
        this.filtering = filtering;
        searchQuery = query;
        shownBinders.clear();
        if (!filtering) {
            buildUnfilteredList();
        } else {
            filterBinders(query);
        }
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; the rows and the listener pick it up on the next reloadList or adapter
     * notify.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public void setListener(OnCountChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The incoming list is copied, so later changes to the caller's list do not affect the
     * adapter. While srChannels is empty, rows bind with no channel match and use the first
     * palette colour; onSuccess fills and sorts it and rebinds every row. A null response leaves
     * srChannels empty, and errors are only logged.
     */
    public void setBinders(List<UserBinder> allBinders) {
        this.allBinders.clear();
        this.allBinders.addAll(allBinders);
        srChannels.clear();
        SRChannelListInteractorImpl srChannelListInteractor = new SRChannelListInteractorImpl();
        srChannelListInteractor.queryItems(MyProfileInteractorImpl.getInstance().getBinderDescription(), new Callback<List<BinderTemplate>>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(SearchFragment.logTag,"retrieveSRChannels: errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(List<BinderTemplate> response) {
                Log.d(SearchFragment.logTag, "retrieveSRChannels: ");
                if (response != null) {
                    srChannels.addAll(response);
                    Collections.sort(srChannels, BinderContract.timeComparator);
                    notifyDataSetChanged();
                }
            }
        });
        sortBinders();
    }

    public void sortBinders() {
        // The sort type is stored per user under the user id followed by _sr_sort_type, and it
        // defaults to 1, newest feed first.
        int sortType = (int) PreferenceUtil.getPreference(context, MyProfileInteractorImpl.getInstance().getSettings().getUserId() + "_sr_sort_type", 1);
        // Sort the full binder list
        if (sortType == 1) {
            Collections.sort(allBinders, sortDescComparator);
        } else if (sortType == 3) {
            Collections.sort(allBinders, sortAscComparator);
        } else if (sortType == 2) {
            Collections.sort(allBinders, timeDescComparator);
        } else {
            Collections.sort(allBinders, timeAscComparator);
        }
        // Rebuilding with the saved query and filtering flag keeps a search result or the tip row
        // in place after the reorder.
        reloadList(searchQuery, filtering);
    }

    /**
     * Reopened binders show the reopened icon and the reopen time. Others clear the icon, which
     * matters for recycled views, and show the created time. In both cases, overdue or due-soon
     * times use the relative string and other times use the date string.
     */
    private void bindTimeText(BinderViewHolder holder, UserBinder binder) {
        long reopenTime = binder.getReopenTime();
        if (reopenTime != 0) {
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(ApplicationDelegate.getDrawable3(ResourceIdsMain.ic_sr_reopened), null, null, null);
            if (CountFormatter.isOverdue(reopenTime) || CountFormatter.isDueSoon(reopenTime)) {
                holder.timeView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_reopened_relative, DateFormatter.formatRelativeShort(reopenTime), false, true));
            } else {
                holder.timeView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_reopened_date, DateFormatter.formatRelativeShort(reopenTime), false, true));
            }
        } else {
            long createdTime = binder.getCreatedTime();
            holder.timeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            if (CountFormatter.isOverdue(createdTime) || CountFormatter.isDueSoon(createdTime)) {
                holder.timeView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_created_relative, DateFormatter.formatRelative(createdTime, false, true)));
            } else {
                holder.timeView.setText(ApplicationDelegate.getStringWithArgs(StringRes.sr_created_date, DateFormatter.formatRelative(createdTime, false, true)));
            }
        }
    }

    /**
     * Adds the tip placeholder at index 0 while the per-user first-time flag is unset or true. The
     * listener gets allBinders.size(), not the row count: with 3 binders and the tip shown there
     * are 4 rows, but the count is 3.
     */
    private void buildUnfilteredList() {
        shownBinders.addAll(allBinders);

        if ((boolean) PreferenceUtil.getPreference(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true)) {
            shownBinders.add(0, new UserBinder());
        }

        if (listener != null) {
            listener.onCountChanged(allBinders.size(), active);
        }
    }

    private void onTipDismissed(View view) {
        // Storing false keeps buildUnfilteredList from adding the tip again. The placeholder is
        // then removed from index 0, the only place it is ever inserted.
        PreferenceUtil.putPreference(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserId() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);
        shownBinders.remove(0);
        notifyDataSetChanged();
    }

    /**
     * Matching is a case-insensitive substring test on the title, then on the description.
     * The else-if adds each binder at most once. A null or empty query adds no rows but reports
     * the full binder count.
     */
    private void filterBinders(String query) {
        if (!StringUtils.isNullOrEmpty(query)) {
            for (UserBinder binder : allBinders) {
                if (BinderUtil.getBinderTitle(binder).toLowerCase().contains(query.toLowerCase())) {
                    shownBinders.add(binder);
                } else if (binder.getInnerBoard().getDescription().toLowerCase().contains(query.toLowerCase())) {
                    shownBinders.add(binder);
                }
            }

            if (listener != null) {
                // The listener gets the number of matches, which never includes a tip row because
                // filtering never adds one.
                listener.onCountChanged(shownBinders.size(), active);
            }
        } else {
            if (listener != null) {
                listener.onCountChanged(allBinders.size(), active);
            }
        }
    }

    private void openBinder(UserBinder binder, String typeBadgeColor, long channelSequence) {
        // Board type 100 opens directly as a chat. Any other binder opens its service-request
        // screen only from inside the checkPermission callback, which passes its result on to
        // openServiceRequest.
        if (binder.isBoardType100()) {
            // flow conversation
            Log.d(SearchFragment.logTag, "onBindViewHolder: open flow conversation.");
            OpenChat openChat = new OpenChat(context, null);
            openChat.openChat(binder);
        } else {
            Log.d(SearchFragment.logTag, "onBindViewHolder: open service request.");
            MyProfileInteractorImpl.getInstance().checkPermission(retStr -> openServiceRequest(binder, typeBadgeColor, channelSequence, retStr));
        }
    }

    /**
     * The binder is copied into a UserBinderVO and wrapped with Parceler so it can travel in the
     * Bundle. The null return only satisfies the Unit callback type.
     */
    private static Unit openServiceRequest(UserBinder binder, String typeBadgeColor, long channelSequence, Boolean result) {
        Bundle bundle = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        // These three keys carry the row's binder, badge colour and channel sequence to
        // BinderChatFragment, which is started in a stack activity chosen through Navigator.
        bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        bundle.putString("type_badge_color", typeBadgeColor);
        bundle.putLong("type_channel_sequence", channelSequence);
        UiUtils.startStackActivityWithArg(ApplicationDelegate.getContext(), Navigator.getActivityClass(8), BinderChatFragment.class.getName(), bundle, BinderChatFragment.TAG);
        return null;
    }

    /**
     * Holds a row's views, looked up once at creation so that each bind only sets values.
     */
    class BinderViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;

        private TextView subtitleView;

        private TextView timeView;

        private ImageView avatarView;

        private ExUnreadBadgeTextView unreadBadge;

        private ConstraintLayout rootLayout;

        private MXSRTypeBadgeView typeBadge;

        public BinderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.sr_title);
            subtitleView = itemView.findViewById(ViewIds.sr_last_activity);
            timeView = itemView.findViewById(ViewIds.sr_time);
            avatarView = itemView.findViewById(ViewIds.sr_avatar);
            unreadBadge = itemView.findViewById(ViewIds.sr_unread_badge);
            rootLayout = itemView.findViewById(ViewIds.sr_root_layout);
            typeBadge = itemView.findViewById(ViewIds.sr_type_badge);
        }
    }

    /**
     * Holder for the tip row; only its image reacts to taps.
     */
    class TipViewHolder extends RecyclerView.ViewHolder {
        private ImageView tipImage;

        public TipViewHolder(@NonNull View itemView) {
            super(itemView);
            tipImage = itemView.findViewById(ViewIds.sr_tip_image);
        }
    }

    /**
     * Notified on each list rebuild with the count to show and the adapter's active flag.
     */
    interface OnCountChangedListener {
        void onCountChanged(int count, boolean active);
    }
}
