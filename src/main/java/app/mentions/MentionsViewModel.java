/*
 * Holds the mentions screen state: it fetches pages of mention feeds, keeps those whose comment
 * text names the user or one of their teams, and publishes results through several LiveData
 * streams. fetchMentionsList hands a MentionsFetchCallback to the interactor, and that callback
 * and MentionsFetchTask update latestTimestamp, hasMore and the mentions cache. removeAllMentions
 * later reads that cache to pick its cut-off. The constructor builds the mention patterns and
 * subscribes to live feed changes, and onCleared unsubscribes.
 */
package app.mentions;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.databinding.ObservableBoolean;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderContentInteractor;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import app.util.CommonConfig;

import app.chatmodel.AsyncResult;

import app.feed.ConversationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MentionsViewModel extends AndroidViewModel {
    /**
     * Also posted to by MentionsFetchCallback (FAILED) and MentionsFetchTask (COMPLETED,
     * LOAD_MORE_COMPLETED, FAILED).
     */
    final MutableLiveData<AsyncResult<List<MentionItem>>> mentionsResult = new MutableLiveData<>();
    /**
     * Carries raw feed lists from the live subscription; added, updated and removed batches are
     * all posted as COMPLETED, so the state alone does not tell them apart.
     */
    private final MutableLiveData<AsyncResult<List<BinderFeed>>> feedsResult = new MutableLiveData<>();
    private final MutableLiveData<AsyncResult<Long>> latestUpdatedTimeResult = new MutableLiveData<>();
    private final MutableLiveData<AsyncResult<MentionItem>> removeMentionResult = new MutableLiveData<>();
    private final MutableLiveData<AsyncResult<Boolean>> removeAllResult = new MutableLiveData<>();
    // Whether the last fetched page was full, so another page may be loaded.
    final ObservableBoolean hasMore = new ObservableBoolean();

    /**
     * Cache of mention items loaded so far. A fresh fetch replaces it and load-more appends to it.
     * removeAllMentions reads it to find the cut-off time.
     */
    final List<MentionItem> mentions = new CopyOnWriteArrayList<>();
    /**
     * Paging cursor for fetchMentions. It is -1 until the first successful fetch, then the key of
     * the last map entry MentionsFetchCallback iterated.
     */
    long latestTimestamp = -1;
    /**
     * Regex strings tested by containsMention: the user's own name first, then team names appended
     * by the teams callback. A CopyOnWriteArrayList lets containsMention iterate on a worker
     * thread while entries are added.
     */
    private List<String> mentionPatterns = new CopyOnWriteArrayList<>();
    private final Comparator<MentionItem> byTimeComparator = (item1, item2) -> compareByTime(item1, item2);
    private final ConversationManager binderLookup;
    private final BinderContentInteractor mentionInteractor;
    private final BinderSettingsInteractor mentionRepository;

    public MentionsViewModel(Application application, BinderContentInteractor mentionInteractor, BinderSettingsInteractor mentionRepository, ConversationManager binderLookup) {
        super(application);
        this.mentionInteractor = mentionInteractor;
        this.mentionRepository = mentionRepository;
        this.binderLookup = binderLookup;

        // The current user's display name becomes the first pattern, and the same user is passed
        // to subscribeMentions.
        User2 me = mentionRepository.getSettings();
        // Matches "@name" at the start of the text or after whitespace.
        final String myName = Pattern.quote("@" + me.getDisplayName());
        // Example: display name Ann gives a pattern that matches "hi @Ann" or "@Ann hi" but not
        // "x@Ann"; quoting keeps characters such as '.' in the name literal.
        mentionPatterns.add(String.format("(?:^%s|\\s%s)", myName, myName));

        UserTeamsInteractorImpl userTeamsInteractor = new UserTeamsInteractorImpl();
        userTeamsInteractor.retrieveTeams(new Callback<Collection<UserTeam>>() {
            @Override
            public void onSuccess(Collection<UserTeam> userTeams) {
                // A null or empty team list leaves only the user's own pattern.
                if (userTeams == null || userTeams.isEmpty()) {
                    return;
                }
                for (UserTeam userTeam : userTeams) {
                    final String teamName = Pattern.quote("@" + userTeam.getGroupName());
                    mentionPatterns.add(String.format("(?:^%s|\\s%s)", teamName, teamName));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {

            }
        });
        // Live changes go to feedsResult as they arrive, without filtering through
        // containsMention.
        mentionInteractor.subscribeMentions(me, new BinderContentInteractor.ContentActionListener() {
            @Override
            public void onAdded(List<BinderFeed> list) {
                feedsResult.postValue(new AsyncResult<>(list, AsyncResult.RequestState.COMPLETED));
            }

            @Override
            public void onUpdated(List<BinderFeed> list) {
                feedsResult.postValue(new AsyncResult<>(list, AsyncResult.RequestState.COMPLETED));
            }

            @Override
            public void onRemoved(List<BinderFeed> list) {
                feedsResult.postValue(new AsyncResult<>(list, AsyncResult.RequestState.COMPLETED));
            }
        });
    }

    /**
     * Orders by position, newest first: positions 5 and 9 compare as 1, so 9 sorts ahead of 5.
     * Plain comparisons are used rather than subtraction, so large long values cannot overflow the
     * int result.
     */
    private static int compareByTime(MentionItem item1, MentionItem item2) {
        long time1 = item1.getPosition();
        long time2 = item2.getPosition();
        if (time1 < time2) {
            return 1;
        } else if (time1 > time2) {
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        mentionInteractor.unsubscribe();
    }

    public MutableLiveData<AsyncResult<List<MentionItem>>> getMentionsResult() {
        return mentionsResult;
    }

    public MutableLiveData<AsyncResult<List<BinderFeed>>> getFeedsResult() {
        return feedsResult;
    }

    public ObservableBoolean getHasMore() {
        return hasMore;
    }

    public MutableLiveData<AsyncResult<Long>> getLatestUpdatedTimeResult() {
        return latestUpdatedTimeResult;
    }

    public MutableLiveData<AsyncResult<MentionItem>> getRemoveMentionResult() {
        return removeMentionResult;
    }

    public MutableLiveData<AsyncResult<Boolean>> getRemoveAllResult() {
        return removeAllResult;
    }

    /**
     * Asks the interactor to remove mentions before the newest cached position. It posts
     * REQUESTING first and computes the cut-off on a worker thread.
     */
    public void removeAllMentions() {
        removeAllResult.postValue(new AsyncResult<>(AsyncResult.RequestState.REQUESTING));
        ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
            @WorkerThread
            @Override
            public Long doInBackground() throws Throwable {
                if (!mentions.isEmpty()) {
                    // Sorts a copy, so the shared cache is not reordered. With the descending
                    // comparator, index 0 holds the largest position; for example, positions 3, 8
                    // and 5 give 8.
                    List<MentionItem> sortMentions = new ArrayList<>(mentions);
                    Collections.sort(sortMentions, byTimeComparator);
                    MentionItem mentionItem = sortMentions.get(0);
                    return mentionItem.getPosition();
                }
                // -1 marks an empty cache, and onSuccess then posts FAILED without calling the
                // interactor.
                return -1L;
            }

            @MainThread
            @Override
            public void onSuccess(Long beforeTime) {
                Log.d("MentionsViewModel", "removeAllMentions(), beforeTime={}", beforeTime);
                if (beforeTime != -1) {
                    mentionInteractor.removeMentionsBefore(beforeTime, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.d("MentionsViewModel", "removeAllMentions() omCompleted");
                            removeAllResult.postValue(new AsyncResult<>(AsyncResult.RequestState.COMPLETED));
                            // The cache is emptied only after the server call succeeds; on error
                            // it keeps its items.
                            mentions.clear();
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e("MentionsViewModel", "removeAllMentions() onError, errorCode={}, message={}", errorCode, message);
                            removeAllResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, errorCode, message));
                        }
                    });
                } else {
                    removeAllResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED));
                }
            }

            @MainThread
            @Override
            public void onFail(Throwable error) {
                removeAllResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, error));
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Calls loadMentions with null and false and posts nothing to the LiveData streams itself.
     */
    public void reloadMentions() {
        mentionInteractor.loadMentions(null, false);
    }

    /**
     * Stores the current time in the Mention_List_Last_Timestamp tag once the common config fetch
     * calls back; the loaded config itself is not read.
     */
    public void saveLastTimestamp() {
        CommonConfig.getInstance().fetch(new CommonConfig.ConfigCallback(null) {
            @Override
            public void onConfigLoaded(@Nullable Map<String, String> config) {
                long timestamp = System.currentTimeMillis();
                Tag tag = MyProfileInteractorImpl.getInstance().getTag("Mention_List_Last_Timestamp");
                // Without an existing tag, renameTag is called with the tag name and the time;
                // otherwise the found tag goes to attachTag with the time.
                if (tag == null) {
                    MyProfileInteractorImpl.getInstance().renameTag("Mention_List_Last_Timestamp", String.valueOf(timestamp), null);
                } else {
                    MyProfileInteractorImpl.getInstance().attachTag(tag, String.valueOf(timestamp), null);
                }
            }
        });
    }

    /**
     * Fetches from -1 with limit 200 and reports the latest timestamp among feeds that contain a
     * mention, or 0 if there is none.
     */
    public void fetchLatestUpdatedTime() {
        Log.d("MentionsViewModel", "fetchLatestUpdatedTime()");
        latestUpdatedTimeResult.postValue(new AsyncResult<>(AsyncResult.RequestState.REQUESTING));
        // The arguments -1 and 200 request the first page whatever latestTimestamp holds, and this
        // method neither reads nor updates that cursor.
        mentionInteractor.fetchMentions(new Callback<HashMap<Long, List<BinderFeed>>>() {
            @Override
            public void onSuccess(HashMap<Long, List<BinderFeed>> map) {
                Log.d("MentionsViewModel", "fetchLatestUpdatedTime() onCompleted");
                ThreadHelper.executeByCpu(new ThreadHelper.Task<Long>() {
                    @WorkerThread
                    @Override
                    public Long doInBackground() {
                        List<BinderFeed> binderFeedList = new ArrayList<>();
                        // The combined list follows HashMap iteration order, and findLatestTime
                        // returns the latest timestamp regardless of that order.
                        for (Map.Entry<Long, List<BinderFeed>> entry : map.entrySet()) {
                            binderFeedList.addAll(entry.getValue());
                        }
                        return findLatestTime(binderFeedList);
                    }

                    @MainThread
                    @Override
                    public void onSuccess(Long time) {
                        latestUpdatedTimeResult.postValue(new AsyncResult<>(time, AsyncResult.RequestState.COMPLETED));
                    }

                    @MainThread
                    @Override
                    public void onFail(Throwable error) {
                        latestUpdatedTimeResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, error));
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }

            @Override
            public void onError3(int errorCode, String message) {
                latestUpdatedTimeResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, errorCode, message));
            }
        }, -1, 200L);
    }

    /**
     * Returns the latest timestamp among feeds that contain a mention. Returns 0 for
     * a null or empty list and when nothing matches.
     */
    private long findLatestTime(List<BinderFeed> binderFeeds) {
        // Example: mention feeds with timestamps 100 and 200 and a non-mention feed at 300 give
        // 200. Because latest starts at 0, a list where nothing matches also yields 0.
        if (binderFeeds == null || binderFeeds.isEmpty()) {
            return 0;
        }
        long latest = 0;
        for (BinderFeed feed : binderFeeds) {
            if (TextUtils.isEmpty(feed.getId())) {
                // A feed without an id gets one from the SDK's last_feed property of its object,
                // changing the feed in place before the mention check.
                feed.setId(SdkManager.getSdk().getProperty(feed.getObjectId(), "", "last_feed"));
            }
            if (containsMention(feed)) {
                latest = Math.max(latest, feed.getTimestamp());
            }
        }
        return latest;
    }

    /**
     * Posts REQUESTING, then asks the interactor to delete by the item's mention id.
     */
    public void removeMention(MentionItem mention) {
        Log.d("MentionsViewModel", "removeMention(), feedWrapper={}", mention);
        removeMentionResult.postValue(new AsyncResult<>(AsyncResult.RequestState.REQUESTING));
        mentionInteractor.removeMention(mention.getMentionId(), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Log.d("MentionsViewModel", "removeMention() omCompleted");
                removeMentionResult.postValue(new AsyncResult<>(mention, AsyncResult.RequestState.COMPLETED));
                // List.remove relies on MentionItem.equals to find the cache entry, and runs after
                // COMPLETED is posted.
                mentions.remove(mention);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.e("MentionsViewModel", "removeMention() onError, errorCode={}, message={}", errorCode, message);
                // Codes 404 and 406 are reported as COMPLETED with the mention, so observers see
                // it as removed; this path leaves the cache as it is.
                if (errorCode == 404 || errorCode == 406) {
                    removeMentionResult.postValue(new AsyncResult<>(mention, AsyncResult.RequestState.COMPLETED));
                } else {
                    removeMentionResult.postValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, errorCode, message));
                }
            }
        });
    }

    /**
     * loadMore only chooses which requesting state is posted and, in MentionsFetchTask, whether
     * the cache is replaced or appended. The request itself always sends latestTimestamp and a
     * limit of 200.
     */
    public void fetchMentionsList(boolean loadMore) {
        Log.d("MentionsViewModel", "fetchMentionsList()");
        if (!loadMore) {
            mentionsResult.postValue(new AsyncResult<>(AsyncResult.RequestState.REQUESTING));
        } else {
            mentionsResult.postValue(new AsyncResult<>(AsyncResult.RequestState.LOAD_MORE_REQUESTING));
        }
        mentionInteractor.fetchMentions(new MentionsFetchCallback(this, loadMore), latestTimestamp, 200L);
    }

    /**
     * Runs on a worker thread from MentionsFetchTask. It keeps only the feeds containsMention
     * accepts and maps each to a MentionItem. It returns null for null or empty input, but an
     * empty list when no feed matches.
     */
    final List<MentionItem> buildMentions(List<BinderFeed> binderFeeds) {
        if (binderFeeds == null || binderFeeds.isEmpty()) {
            return null;
        }
        List<MentionItem> items = new ArrayList<>();
        Post item1;
        MentionItem item;
        for (BinderFeed feed : binderFeeds) {
            if (containsMention(feed)) {
                // ItemStatusText.getExpiryFor supplies the Post stored as the item's binder;
                // containsMention makes the same call to get the comment text.
                item1 = ItemStatusText.getExpiryFor(feed);
                item = new MentionItem();
                item.setMentionId(feed.getObjectId());
                item.setItemId(feed.getFeedSequence());
                item.setSequence(feed.getCreatedTime());
                item.setTimestamp(feed.getUpdatedTime());
                // The position comes from the feed's timestamp. compareByTime and
                // removeAllMentions rely on this value.
                item.setPosition(feed.getTimestamp());
                item.setUser(feed.getActor2());
                item.setSenderName(BinderUtil.getDisplayTitle(feed.getCurrentUser()));
                item.setBinderId(feed.getBoardId());
                item.setBinder(item1);
                items.add(item);
            }
        }
        return items;
    }

    /**
     * A null feed, or one whose binder record reports isAcd or isSr, never counts. Otherwise the
     * feed's Post, if there is one, becomes display text and is tested against each pattern, and
     * the first match returns true.
     */
    private boolean containsMention(BinderFeed feed) {
        if (feed == null) {
            return false;
        }
        UserBinder binder = binderLookup.getRecord(feed.getBoardId());
        if (binder != null && (binder.isAcd() || binder.isSr())) {
            return false;
        }
        Post item1 = ItemStatusText.getExpiryFor(feed);
        if (item1 != null) {
            String comment = BinderCommentUtil.getDisplayName(item1);
            for (String regx : mentionPatterns) {
                // CASE_INSENSITIVE lets "@ann" in the text match the display name Ann.
                Pattern pattern = Pattern.compile(regx, Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(comment);
                if (matcher.find()) {
                    return true;
                }
            }
        }
        return false;
    }
}
