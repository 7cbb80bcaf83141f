/*
 * Tracks live chat channels and a status record for each one, and pushes name and status changes
 * to the live chats observer held by the client delegate. subscribe() fetches the channel
 * templates through a channel list interactor and registers with the chat repository. It then
 * attaches each repository binder to the channel whose binder id matches the binder's board id,
 * and seeds one record per channel. Binder updates change a record's status, template updates
 * change its name, and a main-looper poll every five seconds re-reads office hour status.
 * cleanup() unsubscribes, stops the poll and clears both maps, after which subscribe() can run
 * again.
 */
package app.livechat;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.EntityListInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import app.chatmodel.LiveChatInfo;
import app.chatmodel.LiveChatStatus;
import listeners.Observer;
import app.feed.AcdManager;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.resources.ClientInternal;
import app.resources.MepClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveChatManager implements ListListener<UserBinder>, EntityListInteractor.EntityListListener {
    private static final String TAG = "LiveChatManager";

    /**
     * Channel templates keyed by template id; a template carries the binder matched to it through
     * setBinder.
     */
    private Map<String, BinderTemplate> channels = new HashMap<>();
    /**
     * Status records keyed by the same template id as channels, so a channel's record is always
     * looked up with channel.getId(); every record stored here is an MEPLiveChatImpl, which is
     * what lets the casts below succeed.
     */
    private Map<String, LiveChatInfo> liveChats = new HashMap<>();
    /**
     * Chat repository taken in subscribe's success callback; this manager is its listener from
     * then until cleanup removes it.
     */
    private AcdManager acdBoard;
    /**
     * Created on the first subscribe and reused until cleanup unsubscribes and drops it.
     */
    private EntityListInteractor interactor;
    /**
     * Set by subscribe and cleared only by cleanup, so a second subscribe without cleanup logs a
     * warning and does nothing.
     */
    private boolean subscribed;
    /**
     * Handler delays are in milliseconds, so this is five seconds between polls.
     */
    private static final int POLL_LIVE_CHAT_DELAY = 5 * 1000;
    private static final int POLL_LIVE_CHAT = 100;
    /**
     * Bound to the main looper, so polls run on the main thread; each handled poll posts the next
     * one, and only cleanup's removeCallbacksAndMessages ends the loop.
     */
    private Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case POLL_LIVE_CHAT: {
                    // With no observer registered the status read is skipped, yet the next poll is
                    // still scheduled below.
                    Observer<List<LiveChatInfo>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatsListener();
                    if (listener != null) {
                        Log.v(TAG, "handleMessage: read office hour status");
                        CoreManager.getInstance().getUserManager().readOfficeHourStatus(new com.belrazo.binder.model.interactor.Callback<Integer>() {

                            @Override
                            public void onSuccess(Integer officeHourStatus) {
                                if (liveChats == null) {
                                    return;
                                }
                                List<LiveChatInfo> changedLiveChat = new ArrayList<>();
                                // Walks channels rather than records; a channel without a record
                                // is passed over at the status comparison.
                                Iterator<BinderTemplate> channelIter = channels.values().iterator();
                                while (channelIter.hasNext()) {
                                    BinderTemplate channel = channelIter.next();
                                    UserBinder binder = channel.getBinder();
                                    if (binder != null) {
                                        int acdSrStatus = (int) binder.getAcdSrStatus();
                                        // Channels whose binder status this check accepts keep
                                        // their status through office hour changes; channels with
                                        // no binder are not filtered and fall back to routing
                                        // status 0.
                                        if (ClientInternal.shouldIgnoreOfficeStatus(acdSrStatus)) {
                                            continue;
                                        }
                                    }
                                    LiveChatInfo liveChat = liveChats.get(channel.getId());
                                    // 60 is the office-offline routing status
                                    int routingStatus = officeHourStatus == 60 ? 60 :
                                            binder != null ? (int) binder.getAcdSrStatus() : 0;
                                    // Example: office hour status 60 gives every remaining channel
                                    // status 60; any other value takes the binder's own status, so
                                    // a binder at 10 maps to the constant with code 10, or to
                                    // closed if no constant has that code.
                                    LiveChatStatus status = toLiveChatStatus(routingStatus);
                                    // Only real transitions are collected, so a poll that changes
                                    // nothing sends nothing.
                                    if (liveChat == null || liveChat.getStatus() == status) {
                                        continue;
                                    }
                                    ((MEPLiveChatImpl) liveChat).setStatus(status);
                                    changedLiveChat.add(liveChat);
                                }
                                if (!changedLiveChat.isEmpty()) {
                                    Log.d(TAG, "Notify callbacks due to office hours changed: liveChats={}", changedLiveChat);
                                    // One batched call per poll carries every changed record.
                                    listener.onChanged(changedLiveChat);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "readOfficeHourStatus errorCode={},message={}", errorCode, message);
                            }
                        });
                    }
                    // Scheduled before the asynchronous read returns, so polling goes on whether
                    // that read succeeds, fails or is still pending.
                    super.sendEmptyMessageDelayed(POLL_LIVE_CHAT, POLL_LIVE_CHAT_DELAY);
                    break;
                }
            }
        }
    };

    /**
     * The holder class is initialized on the first call here, so the single instance is built
     * lazily and only once.
     */
    public static LiveChatManager getInstance() {
        return LiveChatManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final LiveChatManager INSTANCE = new LiveChatManager();
    }

    private LiveChatManager() {
    }

    @Override
    public void onCreated(Collection<UserBinder> list) {
        Log.d(TAG, "onCreated: ");
        if (list == null) return;
        for (UserBinder b : list) {
            BinderTemplate channel = findChannel(b.getBoardId());
            if (channel != null) {
                channel.setBinder(b);
            }
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> list) {
        Log.d(TAG, "onUpdated: ");
        Observer<List<LiveChatInfo>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatsListener();
        // Returning here also skips setBinder, so without an observer, channels keep the binders
        // they had.
        if (listener == null) return;
        List<LiveChatInfo> changedLiveChat = new ArrayList<>(3);
        if (list != null) {
            for (UserBinder b : list) {
                BinderTemplate channel = findChannel(b.getBoardId());
                // Binders that match no known channel are ignored.
                if (channel == null) continue;
                channel.setBinder(b);
                LiveChatInfo liveChat = liveChats.get(channel.getId());
                boolean changed = false;
                // The else-if parses as null || (code != 60 && status != mapped new status). A record holding 60
                // is therefore never changed here; only the office hour poll changes it. Example:
                // stored 60, binder 10, no change.
                if (liveChat == null) {
                    // A channel first seen here gets a record named after the channel, with the
                    // binder's mapped status.
                    MEPLiveChatImpl mepLiveChat = new MEPLiveChatImpl();
                    mepLiveChat.setName(channel.getName());
                    mepLiveChat.setStatus(toLiveChatStatus((int) b.getAcdSrStatus()));
                    changed = true;
                    liveChat = mepLiveChat;
                    liveChats.put(channel.getId(), liveChat);
                } else if (liveChat.getStatus() == null || liveChat.getStatus().getCode()
                        != 60 && liveChat.getStatus() != toLiveChatStatus((int) b.getAcdSrStatus())) {
                    ((MEPLiveChatImpl) liveChat).setStatus(toLiveChatStatus((int) b.getAcdSrStatus()));
                    changed = true;
                }
                if (changed) {
                    Log.d(TAG, "onUpdated: status changed");
                    changedLiveChat.add(liveChat);
                }
            }
        }
        if (!changedLiveChat.isEmpty()) {
            Log.d(TAG, "Notify callbacks due to routing status changed, liveChats={}", changedLiveChat);
            listener.onChanged(changedLiveChat);
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> list) {

    }

    /**
     * Detects channel name changes.
     */
    @Override
    public void onItemsUpdated(List<BinderTemplate> list) {
        // Records created here get a name but no status, which a later binder update or poll may
        // set; with no observer the method returns before creating any.
        Log.d(TAG, "onACDChannelUpdated: ");
        Observer<List<LiveChatInfo>> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getLiveChatsListener();
        if (listener == null) return;
        List<LiveChatInfo> changedLiveChat = new ArrayList<>(3);
        if (list != null) {
            for (BinderTemplate channel : list) {
                LiveChatInfo liveChat = liveChats.get(channel.getId());
                boolean changed = false;
                // A missing record is created; otherwise only a name that differs under
                // TextUtils.equals, which counts two nulls as equal, marks the record changed.
                if (liveChat == null) {
                    MEPLiveChatImpl mepLiveChat = new MEPLiveChatImpl();
                    mepLiveChat.setName(channel.getName());
                    changed = true;
                    liveChat = mepLiveChat;
                    liveChats.put(channel.getId(), liveChat);
                } else if (!TextUtils.equals(liveChat.getName(), channel.getName())) {
                    ((MEPLiveChatImpl) liveChat).setName(channel.getName());
                    changed = true;
                }
                if (changed) {
                    Log.d(TAG, "onACDChannelUpdated: name changed");
                    changedLiveChat.add(liveChat);
                }
            }
        }
        if (!changedLiveChat.isEmpty()) {
            Log.d(TAG, "Notify callbacks due to name changed, liveChats={}", changedLiveChat);
            listener.onChanged(changedLiveChat);
        }
    }

    @Override
    public void onItemsDeleted(List<BinderTemplate> list) {
        Log.d(TAG, "onACDChannelDeleted: ");
        if (list != null) {
            for (BinderTemplate channelItem : list) {
                channels.remove(channelItem.getId());
            }
        }
    }

    @Override
    public void onItemsAdded(List<BinderTemplate> list) {
        Log.d(TAG, "onACDChannelCreated: ");
        if (list != null) {
            for (BinderTemplate channelItem : list) {
                channels.put(channelItem.getId(), channelItem);
            }
        }
    }

    /**
     * Linear scan for the template whose binder id equals boardId; with several matches the
     * HashMap's iteration order decides which is returned, and null comes back when none match.
     */
    private BinderTemplate findChannel(String boardId) {
        if (channels == null) return null;
        for (BinderTemplate t : channels.values()) {
            if (TextUtils.equals(t.getBinderId(), boardId)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Linear search by code over the enum constants; a code with no constant, such as an unknown
     * routing status, yields MEPLiveChatClosed.
     */
    private static LiveChatStatus toLiveChatStatus(int routingStatus) {
        Log.v(TAG, "toLiveChatStatus: routingStatus={}", routingStatus);
        for (LiveChatStatus liveChatStatus : LiveChatStatus.values()) {
            if (liveChatStatus.getCode() == routingStatus) {
                return liveChatStatus;
            }
        }
        return LiveChatStatus.MEPLiveChatClosed;
    }

    /**
     * Undoes subscribe in order: unsubscribe the interactor, detach from the repository, drop
     * pending polls, then clear state and the flag so subscribe can run afresh.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup: ");
        if (interactor != null) {
            interactor.unsubscribe();
            interactor = null;
        }
        if (acdBoard != null) {
            acdBoard.removeListener(this);
            acdBoard = null;
        }
        // A null token removes every pending callback and message of this handler, including the
        // next poll.
        pollHandler.removeCallbacksAndMessages(null);
        channels.clear();
        liveChats.clear();
        subscribed = false;
    }

    public void subscribe() {
        if (subscribed) {
            Log.w(TAG, "subscribe: already subscribed!");
            return;
        }
        Log.d(TAG, "subscribe: ");
        subscribed = true;
        // Clears state left from an earlier session before the new fetch fills it.
        channels.clear();
        liveChats.clear();
        if (interactor == null) {
            interactor = new ChannelListInteractorImpl();
            // Passing this as the entity list listener routes template add, update and delete
            // events to the onItems methods here.
            interactor.init(MyProfileInteractorImpl.getInstance().getBinderDescription(), this);
        }
        interactor.subscribe(new Callback<List<BinderTemplate>>() {
            @Override
            public void onSuccess(List<BinderTemplate> templates) {
                // A null result leaves the maps empty and the repository unregistered.
                if (templates == null) return;
                for (BinderTemplate channel : templates) {
                    channels.put(channel.getId(), channel);
                }
                if (acdBoard == null) {
                    acdBoard = CoreManager.getInstance().getChatRepository();
                }
                acdBoard.addListener(LiveChatManager.this);
                Log.d(TAG, "subscribe: associated ACD board with channel");
                // Binders already in the repository are matched now; ones arriving later come
                // through onCreated and onUpdated.
                List<UserBinder> binders = acdBoard.retrieve();
                if (binders != null) {
                    for (UserBinder b : binders) {
                        BinderTemplate channel = findChannel(b.getBoardId());
                        if (channel != null) {
                            channel.setBinder(b);
                        }
                    }
                }
                // Seeds a record for every channel without notifying the observer; a channel with
                // no binder starts as MEPLiveChatClosed.
                for (BinderTemplate channel : channels.values()) {
                    MEPLiveChatImpl liveChat = new MEPLiveChatImpl();
                    liveChat.setName(channel.getName());
                    UserBinder b = channel.getBinder();
                    if (b != null) {
                        liveChat.setStatus(toLiveChatStatus((int) b.getAcdSrStatus()));
                    } else {
                        liveChat.setStatus(LiveChatStatus.MEPLiveChatClosed);
                    }
                    liveChats.put(channel.getId(), liveChat);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribe errorCode={},message={}", errorCode, message);
            }
        });
        // The poll starts at once, whether or not the fetch above has succeeded; its first run is
        // five seconds later.
        pollHandler.sendEmptyMessageDelayed(POLL_LIVE_CHAT, POLL_LIVE_CHAT_DELAY);
    }
}
