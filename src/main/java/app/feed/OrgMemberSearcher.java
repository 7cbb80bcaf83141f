/*
 * Runs organization member searches against a remote service and keeps a local, keyed cache of the
 * pages that refreshCache fetches. Every paged query goes through sendSearchRequest, which builds
 * a SEARCH_ORG_MEMBER request from the caller's flags and the profile's permissions, sends it
 * asynchronously, and routes the reply to onGroupMembersSearched. That handler turns the
 * group_users list into BizGroupMember objects plus a next-page sequence for a SearchCallback.
 * retrieveAllClients and search forward each page to their MemberCallback, while refreshCache also
 * merges it into CachedMembers, which queryCache reads synchronously. searchByIds looks members up
 * by id without paging.
 */
package app.feed;

import android.text.TextUtils;

import app.util.CollectionUtils;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;
import rpc.BinderService;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

final class OrgMemberSearcher {
    private static final String TAG = "c";

    private final BinderService apiClient;
    private final CoreManager orgManager;
    /**
     * Held in a field so that release passes removeConnectionListener the same listener object the
     * constructor registered.
     */
    private final CoreManager.ConnectionListener readyListener = this::onOrgReady;
    /**
     * Filled only by refreshCache; read by queryCache and by onOrgReady to decide whether a load
     * is still needed.
     */
    private final CachedMembers cache = new CachedMembers();

    OrgMemberSearcher(BinderService apiClient, RelationCache relationCache) {
        this.apiClient = apiClient;
        this.orgManager = CoreManager.getInstance();
        // When already connected the first cache page loads at once, with no filter and no
        // callback; otherwise the load waits for onOrgReady.
        if (orgManager.isConnected()) {
            refreshCache(null, 0L, true, true, null);
        } else {
            orgManager.addConnectionListener(readyListener);
        }
    }

    /**
     * A failed response goes to onFailure. A missing data object or an empty group_users list both
     * report success with an empty list, a null nextSequence and a count of 0. Otherwise every
     * entry becomes a BizGroupMember keyed by orgId and its id string.
     */
    private static void onGroupMembersSearched(long beginTime, SearchCallback callback, String orgId, int pageSize, ApiResponse resp, String requestId) {
        long timeCost = System.currentTimeMillis() - beginTime;
        Log.d(TAG, "request takes {}ms", timeCost);
        if (!resp.isSuccess()) {
            Log.i(TAG, "searchGroupMembers failed: code={}, msg={}", resp.getCode(), resp.getMessage());
            callback.onFailure(resp.getCode(), resp.getMessage());
            return;
        }
        ResponseData data = resp.getData();
        if (data == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }
        List<ResponseData> members = data.getList("group_users");
        if (CollectionUtils.isEmpty(members)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", resp);
            callback.onSuccess(Collections.emptyList(), null, 0);
            return;
        }
        // This is the number of entries in this one response, not a server-wide total.
        final int totalCount = members.size();
        List<User2> contacts = new ArrayList<>(members.size());
        Long nextSequence = null;
        int i = 0;
        for (ResponseData member : members) {
            String userId = member.getString("id");
            BizGroupMember contact = new BizGroupMember(orgId, userId);
            contacts.add(contact);
            // The next sequence is set only when the counter reaches exactly pageSize, taken from
            // that member. With pageSize 100, a 100-entry reply sets it from the 100th member,
            // while a 99-entry reply leaves it null and signals the last page.
            if (++i == pageSize) {
                nextSequence = contact.getSequence();
            }
        }
        callback.onSuccess(contacts, nextSequence, totalCount);
    }

    /**
     * Same mapping as the paged handler but with no sequence or count, and failures go to
     * onError3.
     */
    private static void onSearchByIdsResponse(Callback<List<BizGroupMember>> callback, String orgId, ApiResponse response, String requestId) {
        Log.i(TAG, "search: resp={}", response);
        if (!response.isSuccess()) {
            callback.onError3(response.getCode(), response.getMessage());
            return;
        }
        ResponseData data = response.getData();
        if (data == null) {
            Log.i(TAG, "searchGroupMembers successfully but data absent", response);
            callback.onSuccess(Collections.emptyList());
            return;
        }
        List<ResponseData> members = data.getList("group_users");
        if (CollectionUtils.isEmpty(members)) {
            Log.i(TAG, "searchGroupMembers successfully: empty data", response);
            callback.onSuccess(Collections.emptyList());
            return;
        }
        List<BizGroupMember> contacts = new ArrayList<>(members.size());
        for (ResponseData member : members) {
            String userId = member.getString("id");
            BizGroupMember contact = new BizGroupMember(orgId, userId);
            contacts.add(contact);
        }
        callback.onSuccess(contacts);
    }

    private void sendSearchRequest(String keyword, long startSequence, int pageSize, boolean filterClient, boolean filterInternal, boolean includeRelation, boolean includeSuggested, SearchCallback callback) {
        // The org id is read from the profile on every call, and the response handler receives
        // that same value to build each member.
        final String orgId = MyProfileInteractorImpl.getInstance().getBinderDescription();
        final boolean canViewAllClients = orgManager.getBinderManager().canViewAllClients();
        final boolean canAccessBusinessDirectory = orgManager.getBinderManager().canAccessBusinessDirectory();
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrgId(orgId);
        request.put("keyword", keyword);
        request.put("start", startSequence);
        request.put("limit", pageSize);
        // With both permissions only filter_client can be sent, and the relation and suggested
        // flags are omitted. For example, filterClient false with filterInternal true sends no
        // filter at all. Without both permissions filter_client takes precedence over
        // filter_internal, and both include flags are always sent.
        if (canViewAllClients && canAccessBusinessDirectory) {
            if (filterClient) {
                request.put("filter_client", Boolean.TRUE);
            }
        } else {
            if (filterClient) {
                request.put("filter_client", Boolean.TRUE);
            } else if (filterInternal) {
                request.put("filter_internal", Boolean.TRUE);
            }
            request.put("include_relation_user", includeRelation);
            request.put("include_suggested_user", includeSuggested);
        }
        Log.d(TAG, "searchGroupMembers: canViewAllClients={} canAccessBusinessDirectory={}, req={}", canViewAllClients, canAccessBusinessDirectory, request);
        // Captured before the asynchronous call so the handler can log the round-trip time.
        long beginTime = System.currentTimeMillis();
        this.apiClient.startRequestAsync(request, (response, id) -> onGroupMembersSearched(beginTime, callback, orgId, pageSize, response, id));
    }

    /**
     * Reloads only on a ready signal while the cache is still empty, so a reconnect after data
     * exists does not trigger a refetch.
     */
    private void onOrgReady(boolean ready) {
        if (ready && cache.users.isEmpty()) {
            refreshCache(null, 0L, true, true, null);
        }
    }

    /**
     * Uses the first non-empty value among user id, email and unique id. Two members that share
     * the resulting key collapse into one cache entry.
     */
    private static String getMemberKey(User2 member) {
        String userId = member.getUserId();
        if (!TextUtils.isEmpty(userId)) {
            return userId;
        }
        String email = member.getEmail();
        if (!TextUtils.isEmpty(email)) {
            return email;
        }
        return member.getUniqueId();
    }

    void retrieveAllClients(long startSequence, boolean includeRelation, boolean includeSuggested, MemberManager.MemberCallback callback) {
        final int pageSize;
        // A startSequence of zero or less means the first page, which is fetched 1000 at a time;
        // later pages use 100.
        if (startSequence <= 0L) {
            pageSize = 1000;
        } else {
            pageSize = 100;
            Log.d(TAG, "retrieve next page...");
        }

        SearchCallback cb = new SearchCallback() {
            @Override
            public void onSuccess(List<User2> list, Long nextSequence, int totalCount) {
                Log.d(TAG, "retrieveAllClients(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence,
                        pageSize,
                        nextSequence,
                        list.size(),
                        list.size(),
                        totalCount);
                // The callback may be null here and in refreshCache, but search and queryCache
                // call theirs unchecked.
                if (callback != null) {
                    // hasMore follows from whether a next sequence came back, and 0 stands in as
                    // the sequence when there is none.
                    callback.onMembers(list, nextSequence != null, nextSequence != null ? nextSequence : 0L);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        };

        // An empty keyword with filterClient set lists clients rather than matching text.
        sendSearchRequest("", startSequence, pageSize, true /*filterClient*/, false /*filterInternal*/, includeRelation, includeSuggested, cb);
    }

    /**
     * includeClient and includeTeam become the filterClient and filterInternal flags, which
     * sendSearchRequest resolves by permission.
     */
    void search(String text, MemberManager.MemberFilter filter, long startSequence, boolean includeClient, boolean includeTeam, boolean includeRelation, boolean includeSuggested, MemberManager.MemberCallback callback) {
        final int pageSize = 100;

        Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={})...", text, startSequence, pageSize);

        SearchCallback cb = new SearchCallback() {
            @Override
            public void onSuccess(List<User2> list, Long nextSequence, int totalCount) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) success, count={}, nextSequence={}, totalCount={}",
                        text,
                        startSequence,
                        pageSize,
                        list.size(),
                        nextSequence,
                        totalCount);

                final List<User2> filteredList;
                // The filter runs on the client after the page arrives, so a page may hold fewer
                // than 100 members even while more remain.
                if (filter == null) {
                    filteredList = list;
                } else {
                    filteredList = new ArrayList<>(list.size());
                    for (User2 c : list) {
                        if (filter.accept(c)) {
                            filteredList.add(c);
                        }
                    }
                }
                // hasMore and the next sequence come from the unfiltered page, so an empty
                // filtered list can still report more.
                callback.onMembers(filteredList, nextSequence != null, nextSequence != null ? nextSequence : 0L);
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "search(keyword={}, startSequence={}, pageSize={}) failure, code={}, msg={}", text, startSequence, pageSize, code, msg);
                callback.onError(code, msg);
            }
        };

        sendSearchRequest(text, startSequence, pageSize, includeClient, includeTeam, includeRelation, includeSuggested, cb);
    }

    void searchByIds(List<String> userIds, Callback<List<BizGroupMember>> callback) {
        // A null callback skips the request entirely. An empty or null id list succeeds at once
        // without a request.
        if (callback == null) {
            return;
        }
        if (CollectionUtils.isEmpty(userIds)) {
            callback.onSuccess(Collections.emptyList());
            return;
        }
        final String orgId = MyProfileInteractorImpl.getInstance().getBinderDescription();
        ApiRequest request = new ApiRequest("SEARCH_ORG_MEMBER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOrgId(orgId);
        request.put("user_ids", userIds);
        Log.d(TAG, "search: req={}", request);
        this.apiClient.startRequestAsync(request, (response, id) -> onSearchByIdsResponse(callback, orgId, response, id));
    }

    void refreshCache(MemberManager.MemberFilter filter, long startSequence, boolean includeRelation, boolean includeSuggested, MemberManager.MemberCallback callback) {
        final boolean isFirstPage = startSequence <= 0L;
        final int pageSize;
        if (isFirstPage) {
            if (cache.users.isEmpty()) {
                Log.d(TAG, "retrieve pages for cache at first time...");
                pageSize = 1000;
            } else {
                // A refresh of an existing cache asks for at least one more than the members
                // counted so far. A totalCount of 1500 gives 1501, while 300 gives 1000. Because
                // the next sequence appears only when a reply fills the page, a refresh reports
                // more only if the server now returns more than the counted total.
                pageSize = Math.max(cache.totalCount + 1, 1000);
                Log.d(TAG, "refresh existing pages...");
            }
        } else {
            Log.d(TAG, "retrieve next page...");
            pageSize = 100;
        }
        SearchCallback cb = new SearchCallback() {
            @Override
            public void onSuccess(List<User2> list, Long nextSequence, int totalCount) {
                // The output list holds the filtered members, while allMembers receives every
                // member of the page.
                final List<User2> filteredList = new ArrayList<>(list.size());
                final AbstractMap<String, User2> allMembers;
                if (isFirstPage) {
                    allMembers = new LinkedHashMap<>(list.size());
                } else {
                    allMembers = cache.users;
                }
                for (User2 c : list) {
                    final String key = getMemberKey(c);
                    // Removing first lets an already cached User2 instance be reused under its
                    // key. On later pages allMembers is cache.users itself, so the remove-then-put
                    // moves the entry to the end of insertion order.
                    User2 cached = cache.users.remove(key);
                    if (cached == null) {
                        cached = c;
                    }

                    User2 old = allMembers.put(key, cached);
                    if (old != null) {
                        Log.d(TAG, "duplicated user(key={}, old={}, new={})", key, old, cached);
                    }

                    // The filter is tested on the freshly built member, but the list receives the
                    // instance that ends up in the cache.
                    if (filter == null || filter.accept(c)) {
                        filteredList.add(cached);
                    }
                }
                // A first page replaces the whole cache, so members cached earlier but absent from
                // this page are dropped. clear also resets totalCount to 0 before this page's
                // count is added.
                if (isFirstPage) {
                    cache.clear();
                    cache.users.putAll(allMembers);
                }
                cache.hasMore = nextSequence != null;
                cache.nextSequence = nextSequence != null ? nextSequence : 0L;
                // Counts accumulate across pages, including duplicates. A first page of 1000
                // followed by a page of 100 gives 1100.
                cache.totalCount += totalCount;
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) success, nextSequence={}, count={}, rawCount={}, totalCount={}",
                        startSequence,
                        pageSize,
                        nextSequence,
                        filteredList.size(),
                        list.size(),
                        totalCount);
                if (callback != null) {
                    // The filtered list is paired with cache-wide paging state rather than state
                    // derived from the filtered size.
                    callback.onMembers(filteredList, cache.hasMore, cache.nextSequence);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                Log.d(TAG, "retrieve(startSequence={}, pageSize={}) failure, code={}, msg={}", startSequence, pageSize, code, msg);
                if (callback != null) {
                    callback.onError(code, msg);
                }
            }
        };

        // Cache pages always use an empty keyword with filterInternal set.
        sendSearchRequest("", startSequence, pageSize, false /*filterClient*/, true /*filterInternal*/, includeRelation, includeSuggested, cb);
    }

    /**
     * Answers synchronously from the cache in insertion order without any request. Before any load
     * it returns an empty list with hasMore true.
     */
    void queryCache(MemberManager.MemberFilter filter, MemberManager.MemberCallback callback) {
        Collection<User2> all = cache.users.values();
        List<User2> found = new ArrayList<>(all.size());
        if (filter == null) {
            found.addAll(all);
        } else {
            for (User2 user : all) {
                if (filter.accept(user)) {
                    found.add(user);
                }
            }
        }
        callback.onMembers(found, cache.hasMore, cache.nextSequence);
    }

    /**
     * Stops reacting to readiness changes and empties the cache. A request still in flight can
     * refill the cache after this.
     */
    void release() {
        orgManager.removeConnectionListener(readyListener);
        cache.clear();
    }

    /**
     * A null nextSequence means the reply held fewer members than the page size.
     */
    private interface SearchCallback {
        void onSuccess(List<User2> members, Long nextSequence, int totalCount);

        void onFailure(int code, String msg);
    }

    /**
     * users keeps insertion order, which queryCache preserves. hasMore starts as true so callers
     * see further data as available before the first page arrives.
     */
    private final class CachedMembers {
        final LinkedHashMap<String, User2> users = new LinkedHashMap<>();
        long nextSequence = 0L;
        boolean hasMore = true;
        int totalCount = 0;

        void clear() {
            users.clear();
            nextSequence = 0L;
            hasMore = true;
            totalCount = 0;
        }
    }
}
