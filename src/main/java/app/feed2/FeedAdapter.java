/*
 * RecyclerView adapter over a list of DecoratedFeed items with an optional header at position 0.
 * headerCount is 0 or 1 and offsets every adapter position: data index i appears at position i +
 * headerCount, and getItem, indexOf, addAll, remove and update all apply that offset.
 * getItemViewType maps each feed's type to a view type through getDataViewType. onCreateViewHolder
 * inflates the matching layout and wraps it in a FeedItemViewHolder that reports clicks back here,
 * and the adapter passes them to the OnItemActionListener as ATTACHMENT or AUDIO actions. addAll
 * filters incoming feeds before it wraps and inserts them.
 */
package app.feed2;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.pdf.form.DecoratedFeed;
import app.resources.LayoutRes;
import app.ui2.BaseViewHolder;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<BaseViewHolder> implements FeedItemViewHolder.FeedItemClickListener {
    protected final static String TAG = "g";

    public enum ActionType { AUDIO, MXBUTTON, ATTACHMENT, DECLINE_SIGN, SIGN}

    public interface OnItemActionListener {
        void onItemAction(ActionType actionType, DecoratedFeed item, View view, Object data);
    }

    private boolean hasHeader = false;
    private BaseViewHolder headerHolder;
    /**
     * Kept in step with hasHeader by setHeader; it is added to data indices to get adapter
     * positions.
     */
    private int headerCount = 0;
    /**
     * When false, holders are created with a header offset of 0 even if a header is present.
     */
    private boolean useHeaderOffset = true;

    private List<DecoratedFeed> items;
    /**
     * Handed to the listener as the data argument of each item action.
     */
    private Object payload;
    private OnItemActionListener listener;
    private int maxLines;
    private TextUtils.TruncateAt ellipsize;
    private final boolean compact;

    public FeedAdapter(OnItemActionListener listener) {
        this(listener, false);
    }

    public FeedAdapter(OnItemActionListener listener, boolean compact) {
        // Item ids are not stable, so RecyclerView matches rows by position only.
        super.setHasStableIds(false);
        this.listener = listener;
        this.compact = compact;
    }

    // maps the feed type to the view type of its item layout
    public static int getDataViewType(BinderFeed feed) {
        int feedType = feed.getType();
        Log.i(TAG, "getDataViewType: feedType = " + feedType);
        switch (feedType) {
            case 1222:
            case 1223:
                return 107;

            case 102:
                return hasMedia(feed.getBoardComment()) ? 103 : 102;

            case 104:
            case 230:
            case 240:
            case 250:
            case 262:
            case 270:
            case 271:
            case 272:
            case 611:
            case 800:
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
                return 105;

            case 260:
                return hasMedia(feed.getPageComment()) ? 103 : 102;

            case 1220:
            case 1225:
            case 1227:
            case 1234:
            case 1229:
            case 1230:
            case 1232:
                return 107;

            case 1302:
            case 1331:
            case 1400:
                return 110;

            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 607:
            case 608:
            case 609:
            case 610:
                return 108;

            case 605:
                return hasMedia(feed.getTodoComment()) ? 103 : 102;
            case 606:
                return feed.isTodoAttachmentDeleted() ? 105 : 104;

            case 1200:
            case 1201:
            case 1202:
            case 1204:
            case 1205:
            case 1207:
            case 1208:
            case 1209:
                return 109;
            case 1206:
                return feed.isTransactionAttachmentDeleted() ? 105 : 104;

            case 1231:
                return feed.isSignatureAttachmentDeleted() ? 105 : 104;

            default:
                return 102;
        }
    }

    /**
     * Null-tolerant: a missing comment counts as having no media.
     */
    private static boolean hasMedia(Post post) {
        return post != null && post.hasMedia();
    }

    @Override
    public void onContentClick(View v, DecoratedFeed item) {
        if (listener != null) {
            listener.onItemAction(ActionType.ATTACHMENT, item, v, payload);
        }
    }

    @Override
    public void onActionClick(View v, DecoratedFeed item) {
        if (listener != null) {
            listener.onItemAction(ActionType.AUDIO, item, v, payload);
        }
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    @Override
    public int getItemViewType(int position) {
        // When present, the header always sits at position 0 with view type 101, and
        // onCreateViewHolder answers that type with the stored header holder.
        if(hasHeader && position == 0) {
            return 101;
        }

        // getItem is null for out-of-range positions, which then fall back to view type 102.
        if(getItem(position) != null)
            return getDataViewType(getItem(position).getFeed());

        return 102;
    }

    protected int getDataCount() {
        // The header slot is counted too. With a header, 3 items give a count of 4, and no items
        // give a count of 1.
        return items != null ? items.size() + headerCount : headerCount;
    }

    protected DecoratedFeed getItem(int index) {
        // Rejects the header slot and anything past the end. With a header and 3 items, indices 1
        // to 3 map to items 0 to 2, and index 0 or 4 gives null.
        if(items == null || items.isEmpty() || index < headerCount || index >= items.size() + headerCount)
            return null;

        return items.get(index - headerCount);
    }

    /**
     * Matches by reference, not by feed id. Returns null for the last item and for an item not in
     * the list.
     */
    public DecoratedFeed getItemAfter(DecoratedFeed item){
        if(items == null || items.size() == 0 || item == null)
            return  null;

        int size = items.size();

        //the last item of adapter?
        for(int i = 0; i < size; ++i){
            if(item == items.get(i)){
                if(i == (size  - 1))
                    return null;

                return items.get( i + 1);
            }
        }

        return null;
    }

    // append the supported feeds to the list
    public void addAll(List<BinderFeed> binderFeedList) {
        if (this.items == null) {
            items = new ArrayList<>();
        }
        if (binderFeedList != null) {
            // Finds the first feed of type 1200 in this batch and passes it to
            // isPendingForCurrentUser for every feed; a batch without one passes null.
            BinderFeed myPermissionRequestFeed = null;
            for (BinderFeed feed : binderFeedList) {
                if (feed.getType() == 1200) {
                    myPermissionRequestFeed = feed;
                    break;
                }
            }

            for(BinderFeed feed : binderFeedList) {
                // A feed failing either ItemStatusText check is logged and left out.
                if (!ItemStatusText.isStatusActionable(feed)) {
                    Log.w(TAG, "addAll: not supported feed type: {}", feed.getType());
                    continue;
                }

                if (ItemStatusText.isPendingForCurrentUser(myPermissionRequestFeed, feed)) {
                    Log.w(TAG, "addAll: signature created feed is not supported!");
                    continue;
                }

                // Each accepted feed is appended and announced on its own, at its data index
                // shifted by headerCount.
                int index = items.size();
                items.add(index, DecoratedFeed.wrap(feed));
                notifyItemInserted(index + headerCount);
            }
        }
    }

    public void setHeader(BaseFeedViewHolder header) {
        // Passing null removes the header. No change notification is sent here.
        hasHeader = header != null;
        headerCount = hasHeader?1 : 0;
        this.headerHolder = header;
    }

    public void setUseHeaderOffset(boolean use) {
        this.useHeaderOffset = use;
    }

    public int indexOf(DecoratedFeed item) {
        int pos = -1;
        if (item != null && items != null ) {
            for (int i = 0; i < items.size(); ++i) {
                // Matches either the same object or an equal feed id. Returns the adapter position
                // including the header offset, or -1 when nothing matches.
                if (items.get(i) == item
                        || TextUtils.equals(items.get(i).getFeed().getId(), item.getFeed().getId())) {
                    pos = i + headerCount;
                    break;
                }
            }
        }

        return pos;
    }

    public void remove(BinderFeed feed) {
        if (this.items == null) {
            items = new ArrayList<>();
        }

        // Removes only the first item with the same feed id and notifies its offset position; a
        // null feed or no match changes nothing.
        if (feed != null) {
            for (int i = 0; i < items.size(); ++i) {
                DecoratedFeed fullFeed = items.get(i);

                if (fullFeed.getFeed().getId().equals(feed.getId())) {
                    items.remove(fullFeed);
                    notifyItemRemoved(i + headerCount);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the list reference without notifying the RecyclerView; later addAll and remove
     * calls change this same list.
     */
    public void setItems(List<DecoratedFeed> items){
        this.items = items;
    }

    public void update(BinderFeed feed) {
        if (this.items == null) {
            items = new ArrayList<>();
        }

        if (feed != null) {
            for (int i = 0; i < items.size(); ++i) {
              DecoratedFeed item = items.get(i);

                // Only notifies a change at the matching position; the stored DecoratedFeed is not
                // replaced, so rebinding uses the existing wrapper.
                if (item.getFeed().getId().equals(feed.getId())) {
                    notifyItemChanged(i + headerCount);
                    break;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {

        // These casts hold only when the holder is a FeedItemViewHolder.
        if (maxLines != 0) {
            ((FeedItemViewHolder)holder).setMaxLines(maxLines);
        }
        if (ellipsize != null) {
            ((FeedItemViewHolder)holder).setEllipsize(ellipsize);
        }

        holder.bind(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = null;
        BaseViewHolder holder;

        if (viewType == 101) {
            // The header holder is returned as it is and is never inflated here.
            return headerHolder;
        }

        switch (viewType) {
            case 102:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_102, parent, false);
                break;
            case 103:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_103, parent, false);
                break;
            case 104:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_104, parent, false);
                break;
            case 105:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_105, parent, false);
                break;
            case 106:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_106, parent, false);
                break;
            // These four types share the file layout, but the view type itself is still passed to
            // the holder.
            case 107:
            case 108:
            case 109:
            case 110:
                view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.FEED_ITEM_FILE, parent, false);
                break;
            default:
                break;
        }

        // This adapter is passed twice, as adapter and as click listener. The header offset is
        // passed only when useHeaderOffset is set.
        holder = new FeedItemViewHolder(view, this, this,
                viewType, useHeaderOffset ? headerCount : 0, compact);

        return holder;
    }
}
