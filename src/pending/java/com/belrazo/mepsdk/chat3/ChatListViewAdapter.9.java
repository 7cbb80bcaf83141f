package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import androidx.core.content.res.ResourcesCompat;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.widget.RoundImageView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import app.branding.OrgBranding;
import app.pdf.form.DecoratedFeed;
import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.ViewIds;
import app.ui.BaseListAdapter;
import java.util.HashMap;
import java.util.List;
import org.parceler.Parcels;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {

    private ObjectRef binder2;
    private int defaultTextSize = OrgBranding.getInstance().getOutgoingBackgroundColor2();
    private int defaultColor = OrgBranding.getInstance().getIncomingBackgroundColor2();

    private int lastIndex = 0;
    private int dividerColor = 0;

    public
    interface ItemActionListener {
        public
        void onItemAction(ItemAction action, DecoratedFeed feed, View v, Object data);
    }

    HashMap<String, AsyncTask> asyncTasks = new HashMap<>();
    private int accentColor = 0;

    private Context context2;
    private Handler uiHandler = new Handler();
    private ItemActionListener listener;
    private List<Boolean> expandedStates;

    protected ItemFormatter textFormatter;

    /**
     * After this call every dispatch is skipped, because each listener call checks for null first.
     */
    public void clearListener() {
        this.listener = null;
    }

    /**
     * Must stay greater than the largest value getItemViewType can return, which is 35 * 2 + 1 =
     * 71.
     */
    @Override
    public int getViewTypeCount() {
        return 72;
    }

    /**
     * Ids equal positions, so they are not stable when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Walks from the second-to-last item back to the first, inserting each result at the front.
     * Then one more true is put at index 0, so the list holds a leading true followed by one entry
     * per visited item. The last item adds no entry from the loop. Null items are skipped without
     * adding an entry.
     */
    public void computeAvatarVisibility() {

        expandedStates.clear();

        if (getCount() <= 0) {
            return;
        }
        long prevTimeStamp = Long.MAX_VALUE;

        BinderFeed prevFeed = getItem(getCount() - 1).getFeed();
        if (prevFeed != null) {
            prevTimeStamp = prevFeed.getTimestamp();
        }

        for (int i = getCount() - 2; i >= 0; i--) {
            DecoratedFeed vo = getItem(i);
            if (vo == null) {
                continue;
            }
            BinderFeed feed = vo.getFeed();
            if (feed == null) {
                expandedStates.add(0, false);
                continue;
            }
            // Types 16 and 14 always start a new group. Type 14 is bound as the unread divider.
            // The group's reference timestamp is left unchanged.
            if (vo.getType() == 16) {
                expandedStates.add(0, true);
                continue;
            }
            if (vo.getType() == 14) {
                expandedStates.add(0, true);
                continue;

            }

            // prevTimeStamp moves only when a new group starts. Each item is therefore compared
            // with the first item of its group, not with the item just before it.
            long ts = feed.getTimestamp();
            if (!CountFormatter.isSameTimeGroup(prevTimeStamp, ts)) {
                expandedStates.add(0, true);
                prevTimeStamp = ts;
            } else {
                expandedStates.add(0, false);
            }
        }

        expandedStates.add(0, true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (v.getTag() instanceof DecoratedFeed) {
            final DecoratedFeed item = (DecoratedFeed) v.getTag();
            // Cancelling an upload is dispatched before the availability check, so it works for
            // every item.
            if (id == ViewIds.CANCEL_UPLOAD){
                 if(listener!=null) {
                     listener.onItemAction(ItemAction.CANCEL_UPLOADING, item, v,v.getTag());
                 }
                return;
            }
            if (item != null && item.isUnavailable()) {
                ItemAction action = null;
                BinderFeed feed = item.getFeed();
                if (id == ViewIds.AUDIO_ICON) {
                    action = ItemAction.AUDIO;
                } else if (id == ViewIds.FLOW_CONTAINER || id == ViewIds.ATTACHMENT_CONTAINER || id == ViewIds.ACTION_ROW) {
                    // Feeds of type 250 never open anything from these rows.
                    if (feed.getType() == 250) {
                        return;
                    }

                    if (item.getType() != 22 && item.getType() != 35) {
                        if (item.getType() == 7) {
                            action = ItemAction.PAGE;
                        } else {
                            action = ItemAction.PAGE;
                        }
                    } else {
                        action = ItemAction.SIGN;
                    }
                } else if (id == ViewIds.TODO_ROW || id == ViewIds.REPLY_ROW ) {
                    if (item.isInvalid()) return;
                    if (feed.getType() == 250) {
                        return;
                    }

                    if(feed.isTodoFeed()){
                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ItemAction.TODO, item, v,todo);
                        }
                    }else {

                        if (item.getType() == 33) {
                            if (item.getFeedCode() == 1200) {
                                action = ItemAction.SIGN;
                            } else if (item.getFeedCode() == 1220) {
                                action = ItemAction.FLOW;
                            } else if (item.getFeedCode() == 600) {
                                Task todo = feed.getTodo();
                                if (listener != null && todo != null) {
                                    listener.onItemAction(ItemAction.TODO, item, v,todo);
                                }
                                return;
                            } else if (item.getFeedCode() == 1331
                                    && (TextUtils.equals(feed.getWorkflowUpdateAction(), "ADD_STEP")
                                    || TextUtils.equals(feed.getWorkflowUpdateAction(), "UPDATE_STEP"))
                                    && feed.getWorkflowStep() != null) {
                                action = ItemAction.WORKFLOW_STEP;
                            }

                        } else if (item.getType() == 7) {
                            action = ItemAction.PAGE;

                        } else if (item.getType() == 28) {
                            action = ItemAction.SHOW_CONTACT_DETAILS;

                        } else if (item.getType() == 29
                                || item.getType() == 15
                                || item.getType() == 2
                                || item.getType() == 31
                                || item.getType() == 24
                                || item.getType() == 32) {
                            action = ItemAction.FLOW;

                        } else if (item.getType() == 22
                                || item.getType() == 35) {
                            action = ItemAction.SIGN;

                        } else if (item.getType() == 9) {

                            if (feed.isMeetDeleted()) {
                                return;
                            }
                            action = ItemAction.FLOW;
                        } else if (item.getType() != 0 && item.getType() != 1) {
                            action = ItemAction.PAGE;
                        } else if (!BinderUtil.isGroupConversation(feed.getCurrentUser())) {
                            action = ItemAction.FLOW_SHOW_KEYBOARD;
                        }
                    }
                } else if (id == ViewIds.AVATAR) {
                    action = ItemAction.AVATAR;
                }  else if (id == ViewIds.ADD_MEMBERS) {
                    if (listener != null) {
                        listener.onItemAction(ItemAction.BEGINNING_ADD_MEMBERS, null, v, null);
                    }
                    return;
                } else if (id == ViewIds.JOIN_MEET) {
                    if (listener != null) {
                        listener.onItemAction(ItemAction.JOIN_MEET, item, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds.PLAY_RECORDING) {
                    if (listener != null) {
                        listener.onItemAction(ItemAction.PLAY_MEET_RECORDING, item, v, v.getTag());
                    }
                    return;
                } else if (id == ViewIds.VIDEO_PREVIEW) {
                    // For GIF pages, the thumbnail is shown in the holder's image and this preview
                    // view is hidden. Nothing is dispatched. All other pages dispatch VIDEO.
                    Page page = (Page) v.getTag(ViewIds.TAG_DATA);
                    ImageView iv = (ImageView) v.getTag(ViewIds.TAG_HOLDER);
                    if (page != null && page.isGifImage()) {
                        PageHelper.showThumbnail(page, iv);
                        v.setVisibility(View.GONE);
                        return;
                    }
                    action = ItemAction.VIDEO;
                } else if (id == ViewIds.SIGN_ROW || id == ViewIds.PAGE_ROW || id == ViewIds.PAGE_CONTAINER || id == ViewIds.PAGE_CARD) {
                    if(feed.isTodoFeed()){
                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ItemAction.TODO, item, v,todo);
                        }
                    }else {
                        action = ItemAction.FLOW;
                    }

                } else if (id == ViewIds.ATTACHMENT_ICON) {
                    if(feed.getType()==606) {
                        if (!feed.getTodoReference().isDeleted()) {
                            action = ItemAction.TODO_ATTACHMENT;
                        }
                    }else if( feed.getType()== 1206){
                        if (!feed.getSignatureReference().isDeleted()) {
                            action = ItemAction.ESIGN_ATTACHMENT;
                        }

                    }else if(feed.getType()== 1231 && !feed.getTransactionReference().isDeleted()){
                        action = ItemAction.TRANSACTION_ATTACHMENT;
                    }

                } else if (id == ViewIds.FLOW_ICON) {

                    if (item.getType() == 31) {
                        action = ItemAction.FLOW;
                    } else {
                        action = ItemAction.FLOW_BASE_OBJECT_PAGE;
                    }

                }else if (id == ViewIds.FEED_DETAIL) {

                    // Opens the feed detail screen directly with a BinderFeedVO copy wrapped by
                    // Parceler. No listener action is sent.
                    DecoratedFeed showFee = (DecoratedFeed) v.getTag();

                    BinderFeedVO vo = new BinderFeedVO();
                    vo.copyFrom(showFee.getFeed());
                    Bundle args = new Bundle();
                    args.putParcelable("BinderFeedVO", Parcels.wrap(vo));

                    UiUtils.
                            startStackActivity(getContext(), Navigator.getActivityClass(8),
                                    BinderFeedFragment.class.getName(), args);
                } else if (id == ViewIds.SAVE_CONTACT_BUTTON) {
                    action = ItemAction.SAVE_CONTACT;
                } else if (id == ViewIds.CALL_BUTTON) {
                    action = ItemAction.INITIATE_AUDIO_CALL;
                } else if (id == ViewIds.TODO_BUTTON) {
                    if (!feed.isTodoFeed()) {
                        action = ItemAction.FLOW;
                    } else {

                        Task todo = feed.getTodo();
                        if (listener != null && todo != null) {
                            listener.onItemAction(ItemAction.TODO, item, v,todo);
                        }
                    }

                }

                // Single dispatch point for branches that only chose an action. The data argument
                // is always null here.
                if (listener != null && action != null)
                    listener.onItemAction(action, item, v, null);
            }
        }
    }

    /**
     * Always returns true, which consumes every long press, including ids not listed below, so no
     * click follows it.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        final DecoratedFeed item = (DecoratedFeed)v.getTag();
        if (id == ViewIds.AVATAR) {
            if (listener != null)
                listener.onItemAction(ItemAction.AVATAR_LONG, item, v, null);
        } else if(id == ViewIds.TODO_ROW
                || id== ViewIds.ROW_LONG
                || id== ViewIds.SIGN_ROW
                || id== ViewIds.FLOW_ICON
                || id== ViewIds.PAGE_CONTAINER
                || id== ViewIds.FLOW_CONTAINER
                || id== ViewIds.ATTACHMENT_ICON
                || id== ViewIds.PAGE_CARD
                || id== ViewIds.REPLY_ROW
                || id== ViewIds.MEET_ROW){

            if (listener != null)
                listener.onItemAction(ItemAction.CONTAINER_LONG, item, v, null);
        }

        return true;
    }

    /**
     * Each feed type gets two view types, without and with a header: type * 2 + (hasHeader ? 1 :
     * 0). For example, type 33 with a header is 67. Types 0 to 35 give values 0 to 71, which is
     * why getViewTypeCount returns 72; a new type above 35 needs that count raised. A null item
     * returns -1, the value ListView treats as a view type to ignore.
     */
    @Override
    public int getItemViewType(int position) {

        DecoratedFeed item = getItem(position);
        if (item == null) return -1;

        int type = item.getType();
        int col = 0;
        boolean hasHeader = true;

        if(type == 16){  //never have header
            hasHeader = false;
        }else if (item.getType() == 30) {
                hasHeader = !isDirectChat(item);
        } else {
            hasHeader = !item.isSharedFeed();
        }

        if(!hasHeader){
            col = 0;
        }else {
           col = 1;
        }
        return  item.getType() * 2 + col;
    }

    /**
     * Pending callbacks on uiHandler are dropped before rebinding so they cannot run against
     * replaced data.
     */
    @Override
    public void notifyDataSetChanged() {

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        super.notifyDataSetChanged();
        // lastIndex and dividerColor override the two branding colors only when non-zero; 0 means
        // "keep the current value". defaultTextSize is used as the shared-feed bubble color in
        // bindView.
        if (lastIndex != 0) {
            defaultTextSize = lastIndex;
        }
        if (dividerColor != 0) {
            defaultColor = dividerColor;
        }
    }

    @Override
    protected
    void bindView(View view, Context context, int position) {

        // The holder and the bubble background drawable are read from view tags. holder is assumed
        // non-null for every view this adapter binds.
        ViewHolder holder = (ViewHolder) view.getTag(ViewIds.TAG_HOLDER);
        GradientDrawable background = (GradientDrawable) view.getTag(ViewIds.TAG_DATA);

        final DecoratedFeed item = getItem(position);
        if (item == null) return;

        // The item is stored on each child view so onClick and onLongClick can read it back with
        // getTag().
        if (holder.iconView != null)
            holder.iconView.setTag(item);
        if (holder.badgeIcon != null) {
            holder.badgeIcon.setTag(item);
        }
        if (holder.attachmentContainer != null) {
            holder.attachmentContainer.setTag(item);
        }
        if (holder.previewImage != null) {
            holder.previewImage.setTag(item);
        }
        if (holder.timeText != null) {
            holder.timeText.setTag(item);
        }
        if (holder.rowContainer != null) {
            holder.rowContainer.setTag(item);
        }
        if (holder.errorText != null)
            holder.errorText.setTag(item);

        if (holder.bodyText != null)
            holder.bodyText.setTag(item);

        if (holder.actionContainer != null)
            holder.actionContainer.setTag(item);

        if (holder.lockIcon != null)
            holder.lockIcon.setTag(item);

        if (holder.extraText != null)
            holder.extraText.setTag(item);

        if (holder.downloadProgress != null)
            holder.downloadProgress.setTag(item);

        if (holder.pinIcon != null)
            holder.pinIcon.setTag(item);

        if (holder.selectionOverlay != null)
            holder.selectionOverlay.setTag(item);

        if (holder.contentText != null)
            holder.contentText.setTag(item);


        bindTime(holder, position, item.getFeed());
        bindAvatar(holder, item);
        bindSenderLabel(holder, item);
        bindTimeAndName(holder, item);
        bindShareIcon(holder, item);
        bindStatusBadge(holder, item);
        // media items also get rounded top corners on their progress container and image
        boolean fileItem = false;

        switch (item.getType()) {
            case 0:
                bindChatText(holder, item);
                break;
            case 1:
                bindRichText(holder, item);
                break;
            case 2:
                bindFlowFeed(holder, item);
                break;
            case 3:
            case 20:
            case 21:
            case 23:
                bindMessageText(holder, item, context);
                break;
            case 5:
                bindMessageImage(holder, item, context);
                fileItem = true;
                break;
            case 6:
                bindAttachmentFeed(holder, item, context);
                break;
            case 7:
                bindPageItem(holder, item);
                fileItem = true;
                break;
            case 8:
            case 12:
                bindMediaItem(holder, item, context);
                fileItem = true;
                break;
            case 9:
                bindMeetItem(holder, item, context);
                break;
            case 10:
                bindPreviewItem(holder, item, context);
                fileItem = true;
                break;
            case 11:
                bindLinkItem(holder, item);
                break;
            case 14:
                bindUnreadDivider(holder, item);
                break;
            case 15:
                bindTodoItem(holder, item);
                break;
            case 18:
                bindFeedDetails(holder, item, context);
                break;
            case 19:
                setCallInfo(holder, item);
                break;
            case 22:
                setSignInfo(holder, item);
                break;
            case 24:
            case 25:
                bindCardItem(holder, item, context);
                break;
            case 26:
                bindStatusAndAction(holder, item);
                break;
            case 28:
                bindContactCard(holder, item, context);
                fileItem = true;
                break;
            case 29:
                bindTransactionInfo(holder, item, context);
                break;
            case 30:
                bindMeetStarted(holder, item);
                break;
            case 31:
                bindFormShared(holder, item);
                break;
            case 32:
                bindTransactionView(holder, item, context);
                break;
            case 33:
                setWorkflowInfo(holder, item, context);
                break;
            case 34:
                bindStatusText(holder, item, context);
                break;
            case 35:
                bindSignStatus(holder, item);
                break;
            default:
                break;
        }

        // radius and subRadius first shape the bubble. They are then reused as the top-left and
        // top-right corners of the media container and image, so media corners match the bubble's
        // top edge.
        float radius = context2.getResources().getDimension(DimenRes.BUBBLE_CORNER_RADIUS);
        float subRadius;

        if (background != null) {
            // corner pairs: top left, top right, bottom right, bottom left
            float[] radii;
            // Shared feeds keep the right-hand corners square; other feeds keep the left-hand
            // corners square. The four cases are: no header and not last; header and last; no
            // header and last; header and not last (the outer else).
            if (item.isSharedFeed()) {
                background.setColor(defaultTextSize);
                if (!shouldShowHeader(position) || isLastOfGroup(position)) {
                    if (!shouldShowHeader(position) && !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, 0, 0, 0, 0, radius, radius};
                        subRadius = 0;
                    } else if (shouldShowHeader(position) || !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, radius, radius, 0, 0, radius, radius};
                        subRadius = radius;
                    } else {
                        radii = new float[]{radius, radius, 0, 0, radius, radius, radius, radius};
                        subRadius = 0;
                    }
                } else {
                    radii = new float[]{radius, radius, radius, radius, 0, 0, radius, radius};
                    subRadius = radius;
                }
            } else {
                if (defaultColor != 0) {
                    background.setColor(defaultColor);
                }
                if (!shouldShowHeader(position) || isLastOfGroup(position)) {
                    if (!shouldShowHeader(position) && !isLastOfGroup(position)) {
                        radii = new float[]{0, 0, radius, radius, radius, radius, 0, 0};
                        subRadius = radius;
                        // Without a header the top-left bubble corner is square. radius is zeroed
                        // so the media's top-left corner is square as well.
                        radius = 0;
                    } else if (shouldShowHeader(position) || !isLastOfGroup(position)) {
                        radii = new float[]{radius, radius, radius, radius, radius, radius, 0, 0};
                        subRadius = radius;
                    } else {
                        radii = new float[]{0, 0, radius, radius, radius, radius, radius, radius};
                        subRadius = radius;
                        radius = 0;
                    }
                } else {
                    radii = new float[]{radius, radius, radius, radius, radius, radius, 0, 0};
                    subRadius = radius;
                }
            }
            background.setCornerRadii(radii);
        } else {
            radius = 0;
            subRadius = 0;
        }

        if (fileItem) {
            if (holder.progressContainer != null && holder.progressContainer.getBackground() != null) {
                GradientDrawable progressBackground = (GradientDrawable) holder.progressContainer.getBackground();
                progressBackground.setCornerRadii(new float[]{
                        radius,
                        radius,
                        subRadius,
                        subRadius,
                        0,
                        0,
                        0,
                        0,
                });
            }

            if (holder.iconView != null) {

                // Media view types are assumed to inflate a RoundImageView as iconView; any other
                // view here throws ClassCastException.
                RoundImageView imageView = (RoundImageView) holder.iconView;
                imageView.setCornerRadii(radius, subRadius, 0, 0);
            }
        }
        // A new GradientDrawable is built on each bind for type 29, filled with accentColor. Its
        // top corners match the bubble.
        if (item.getType() == 29) {
            if (holder.dateText != null) {
                if (holder.dateText.getBackground() != null) {
                    GradientDrawable bg = new GradientDrawable();
                    bg.setColor(accentColor);
                    bg.setCornerRadii(new float[]{
                            radius,
                            radius,
                            subRadius,
                            subRadius,
                            0,
                            0,
                            0,
                            0,
                    });
                    holder.dateText.setBackground(bg);
                }
            }
        }

        // Rows are recycled, so every row not matching binder2 must have its background reset to 0
        // (transparent). Otherwise a highlight would stay on a reused view. The match compares
        // binder2's id with the item's feed id.
        if (binder2 != null && binder2 instanceof BinderFeed && binder2.getId().equals(item.getFeed().getId())) {
            // The dark highlight color is used only on Android Q and later when dark mode is on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(context)) {
                view.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), ColorRes.HIGHLIGHT_DARK, null));
            } else {
                view.setBackgroundColor(context.getResources().getColor(ColorRes.HIGHLIGHT_LIGHT));
            }
        } else {
            view.setBackgroundColor(0);
        }
    }

    /**
     * Only the "chat" filter narrows the list; any other string matches every item. filter must be
     * non-null, since equals is called on it.
     */
    @Override
    public boolean matchesFilter(DecoratedFeed item, String filter) {
        if (filter.equals("chat")) {
            return item.isChatItem();
        }
        return true;
    }

    /**
     * Finds the item by reference, not by equals, in linear time. Returns null when the item is
     * last or not in the adapter.
     */
    public DecoratedFeed getNextItem(DecoratedFeed item) {
        for (int i = 0; i < getCount(); i++) {
            if (item == getItem(i)) {
                if (i == getCount() - 1) {
                    return null;
                }
                return getItem(i + 1);
            }
        }
        return null;
    }

    private static boolean acceptTouch(View v, MotionEvent event) {

        return true;
    }

}
