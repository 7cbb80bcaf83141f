/*
 * Backs a RecyclerView timeline with a list of BinderInfo entries: an entry with a binder becomes
 * a binder row (view type 100) and one without becomes an empty placeholder row (101). Callers
 * change the list through the add, insert, remove and update methods, then call sortAndRefresh or
 * notifyDataSetChanged. Every onChanged notification rebuilds the set of restartable meet binders,
 * posts it on the EventBus, and that set is consulted when binding rows. setEntries, insertEntries
 * and calls with refresh=false leave both the view and that set stale until the next notification.
 */
package com.belrazo.mepsdk.schedule;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.calendar.BinderViewHolder;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.feed.model.ActionResult;
import org.greenrobot.eventbus.EventBus;
import app.resources.LayoutRes;
import app.pdf.form.BinderInfo;

/**
 *
* A RecyclerView adapter that shows either Binder items or placeholder.
 *
*/
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * TAG.
     */
    private static final String TAG = "com.belrazo.mepsdk.s1.l";

    private Context context;
    private List<BinderInfo> entries = new ArrayList<>();
    /**
     * Groups meet binders by meet session key, and is rebuilt from scratch on each data change.
     */
    private Map<String/*sessionId*/, List<UserBinder>> binderSessionMap = new HashMap<>();
    /**
     * Holds the meet binders that BinderUtil.canRestartMeet accepts; this same instance is posted
     * on the EventBus and is cleared and refilled on each rebuild.
     */
    private List<UserBinder> restartList = new ArrayList<>();
    private View.OnClickListener clickListener;

    private Comparator<BinderInfo> entryOrder = new Comparator<BinderInfo>() {
        @Override
        public int compare(BinderInfo lhs, BinderInfo rhs) {

            UserBinder lhb = lhs.getBinder();
            UserBinder rhb = rhs.getBinder();

            // Binder entries compare by BinderUtil.getSortKey and placeholders by their date in
            // milliseconds, so both kinds are ordered together by one long key, and equal keys
            // return 0.
            long lks = lhb != null ? BinderUtil.getSortKey(lhb) : lhs.getDate().getTime();
            long rks = rhb != null ? BinderUtil.getSortKey(rhb) : rhs.getDate().getTime();
            if (lks == rks) {
                return 0;
            }
            return lks - rks > 0 ? 1 : -1;
        }
    };

    public TimelineAdapter(Context context, View.OnClickListener l) {
        this.context = context;
        this.clickListener = l;

        // 观察数据以重新统计会议恢复列表。
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                rebuildRestartList();
            }
        });

    }

    private void rebuildRestartList() {
        // Two passes are needed, because the first must collect every binder of a session before
        // the second asks canRestartMeet about any of them; for a session with binders A and B,
        // both A and B are checked against the full list [A, B].
        binderSessionMap.clear();

        for (BinderInfo entry : entries) {
            UserBinder binder = entry.getBinder();
            if (binder == null) {
                continue;
            }

            if (binder.isMeet()) {
                // 作为每个会议的key
                String sessionKey = binder.getMeetSessionKey();
                // 用于存储每个会议以及其恢复的binder，
                // key => MEET
                // value => MEET 生命周期内的Binder
                List<UserBinder> binderList = binderSessionMap.get(sessionKey);
                if (binderList == null) {
                    binderList = new ArrayList<>();
                }
                binderList.add(binder);
                binderSessionMap.put(sessionKey, binderList);
            }
        }

        restartList.clear();
        for (BinderInfo entry : entries) {
            UserBinder binder = entry.getBinder();
            if (binder == null) {
                continue;
            }

            if (binder.isMeet()) {
                // 作为每个会议的key
                String sessionKey = binder.getMeetSessionKey();
                if (BinderUtil.canRestartMeet(binder, binderSessionMap.get(sessionKey))) {
                    restartList.add(binder);
                }
            }
        }
        // The list is posted with the code 212 after every rebuild, even when it is empty.
        EventBus.getDefault().post(new ActionResult(restartList, 212));
        Log.d(TAG, "handlerItemsMap mRestartList = {}", restartList);
    }

    @Override
    public int getItemCount() {
        return entries != null ? entries.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes when entries are inserted, removed or
        // re-sorted.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Out-of-range positions get null from getEntry and so also count as placeholders.
        if (getEntry(position) == null || getEntry(position).getBinder() == null) {
            return 101;
        }

        return 100;
    }

    public int indexOfDate(Date date) {
        // Returns the first index whose formatted day matches the date, else the first entry later
        // than it, else the last index; with entries on days 3, 5 and 8, day 6 gives 2 and day 9
        // also gives 2, while an empty or null list gives -1.
        int index = -1;
        if (entries != null) {
            for (int i = 0; i < entries.size(); i++) {
                BinderInfo entry = entries.get(i);
                if (TextUtils.equals(DateFormatUtils.formatDate(date
                        .getTime()), DateFormatUtils.formatDate(entry.getDate().getTime()))) {
                    index = i;
                    break;
                } else if (entry.getDate().getTime() > date.getTime()) {
                    index = i;
                    break;
                }
            }

            if (index == -1) {
                index = entries.size() - 1;
            }
        }

        return index;
    }

    /**
     * 删除指定的Binder，并返回指定Binder的日期（以便于日期是否需要删除）
     *
     * @param binder
     */
    public String removeBinder(UserBinder binder, boolean refresh) {
        if (binder == null) {
            return "";
        }
        String dayToRemove = "";
        if (entries != null) {
            // Counts every entry per formatted day, placeholders included, so the count tells
            // whether the target is its day's only entry.
            Map<String, Integer> dateCountMap = new HashMap<>();
            BinderInfo targetEntry = null;
            for (BinderInfo entry : entries) {
                UserBinder b = entry.getBinder();
                String dayStr = DateFormatUtils.formatDate(entry.getDate().getTime());
                int count = dateCountMap.containsKey(dayStr) ? dateCountMap.get
                        (dayStr) : 0;
                count++;
                dateCountMap.put(dayStr, count);

                if (b == null) {
                    continue;
                }
                // If equal binders appear more than once, the last one found is the one removed.
                if (b.equals(binder)) {
                    targetEntry = entry;
                }
            }

            if (targetEntry != null) {
                String day = DateFormatUtils.formatDate(targetEntry.getDate().getTime());
                // For example, a day holding a placeholder and the target counts 2, so an empty
                // string comes back, while a day holding only the target counts 1 and its day
                // string is returned.
                if (dateCountMap.get(day) <= 1) { // 如果只剩一个Header的时候，返回该Header
                    dayToRemove = day;
                }
                entries.remove(targetEntry);
            }
        }
        if (refresh) {
            // Only notifies, since removing an entry keeps the remaining order.
            notifyDataSetChanged();
        }
        return dayToRemove;
    }

    public BinderInfo getEntry(int position) {
        if (entries != null) {
            // Any index outside the list gives null rather than an exception.
            if (position > -1 && position < entries.size()) {
                return entries.get(position);
            }
        }
        return null;
    }

    /**
     * 确保我们List中只有一个TODAY标题。
     */
    public void ensureTodayHeader() {
        if (entries != null) {
            int headerCount = 0;
            boolean removed = false;
            Iterator<BinderInfo> iterator = entries.iterator();
            while (iterator.hasNext()) {
                BinderInfo entry = iterator.next();
                String strToday = DateFormatUtils.formatDate(new Date().getTime());
                // Only entries whose formatted day equals today's are touched: placeholders among
                // them are removed and binders are counted.
                if (!TextUtils.equals(strToday, DateFormatUtils.formatDate(entry.getDate().getTime()))) {
                    continue;
                }

                if (entry.getBinder() == null) {
                    iterator.remove();
                    removed = true;
                } else {
                    headerCount += 1;
                    // 如果已经产生了一次Remove那么剩下的就可以不遍历了。
                    if (removed) {
                        break;
                    }
                }
            }

            // 如果今天没有Binder，则自己增加一个TODAY标题。
            if (headerCount == 0 && !entries.isEmpty()) {
                Date date = new Date();
                String strToday = DateFormatUtils.formatDate(date.getTime());

                BinderInfo entry = new BinderInfo(date, strToday, null);
                entries.add(entry);
                sortAndRefresh();
            }
        }
    }

    public void setEntries(List<BinderInfo> entries) {
        // Keeps the caller's list object itself, without copying, sorting or notifying.
        this.entries = entries;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 100:
                BinderInfo entry = entries.get(position);
                BinderViewHolder binderViewHolder = (BinderViewHolder) holder;
                // Placeholder rows carry no data, so only binder rows are bound, each flagged by
                // whether its binder is in the last rebuilt restart list.
                binderViewHolder.bind(entry, restartList.contains(entry.getBinder()));

                break;
            default:
                break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        switch (viewType) {
            case 100:
                v = LayoutInflater.from(context).inflate(LayoutRes.timeline_binder_item, parent, false);
                return new BinderViewHolder(context, v, clickListener);
            // Any view type other than 100 falls through to the placeholder layout.
            default:
                v = LayoutInflater.from(context).inflate(LayoutRes.timeline_placeholder_item, parent, false);
                return new PlaceholderHolder(v);
        }
    }

    public void insertEntries(List<BinderInfo> entries, int position) {
        if (this.entries == null) {
            this.entries = new ArrayList<>();
        }
        // position must be between 0 and the current size or addAll throws
        // IndexOutOfBoundsException, and nothing is sorted or notified.
        this.entries.addAll(position, entries);
    }

    public void addEntry(BinderInfo entry, boolean refresh) {
        if (entries == null) {
            entries = new ArrayList<>();
        }
        // Appends at the end, and even with refresh the list is not sorted.
        entries.add(entry);

        if (refresh) {
            notifyDataSetChanged();
        }
    }

    public boolean containsBinder(UserBinder binder) {
        if (entries == null || binder == null) {
            return false;
        }
        for (BinderInfo info : entries) {
            UserBinder bdr = info.getBinder();
            if (bdr == null) {
                continue;
            }
            if (binder.equals(bdr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 更新一个指定的Binder Entry。
     *
     * @param binder Binder
     */
    public String updateBinderEntry(UserBinder binder, boolean refresh) {
        if (binder == null) {
            return "";
        }
        String dayToRemove = "";
        if (entries != null) {
            Map<String, Integer> dateCountMap = new HashMap<>();
            BinderInfo targetEntry = null;
            for (BinderInfo entry : entries) {
                UserBinder b = entry.getBinder();
                String dayStr = DateFormatUtils.formatDate(entry.getDate().getTime());
                int count = dateCountMap.containsKey(dayStr) ? dateCountMap.get
                        (dayStr) : 0;
                count++;
                dateCountMap.put(dayStr, count);

                if (b == null) {
                    continue;
                }

                if (b.equals(binder)) {
                    targetEntry = entry;
                }
            }

            if (targetEntry != null) {
                // dayToRemove refers to the entry's old day, measured before its date is replaced
                // below.
                String day = DateFormatUtils.formatDate(targetEntry.getDate().getTime());
                if (dateCountMap.get(day) <= 1) {
                    dayToRemove = day;
                }

                // The new date comes from the binder's sort key passed through formatDate and
                // parseDate, so it keeps only what that format holds, and the title becomes the
                // same string.
                String dateStr = DateFormatUtils.formatDate(BinderUtil.getSortKey(binder));
                Date date = DateFormatUtils.parseDate(dateStr);
                targetEntry.setDate(date);
                targetEntry.setTitle(dateStr);
            }
        }
        if (refresh) {
            // Re-sorting moves the entry to the place its new date gives.
            sortAndRefresh();
        }
        return dayToRemove;
    }

    public boolean isRestart(UserBinder binder) {
        // Reflects the restart list from the last onChanged rebuild.
        return restartList.contains(binder);
    }

    class PlaceholderHolder extends RecyclerView.ViewHolder {
        public PlaceholderHolder(View itemView) {
            super(itemView);
        }
    }

    public boolean hasNoBinders() {
        // Returns true for an empty adapter as well as one holding only placeholders.
        for (int i = 0; i < getItemCount(); i++) {
            if (getItemViewType(i) == 100) {
                return false;
            }
        }
        return true;
    }

    public void sortAndRefresh() {
        // entries must be non-null here, and the notification also triggers the restart-list
        // rebuild through the observer.
        Collections.sort(entries, entryOrder);
        notifyDataSetChanged();
    }
}
