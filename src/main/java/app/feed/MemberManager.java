/*
 * Front for member lookups that splits the work among collaborators built in the constructor:
 * RelationCache holds members and ContactCache holds business members, CollaboratorRepository
 * combines the two, OrgMemberSearcher runs remote queries, and UserTeamRepository answers
 * hasMember. In mock mode, loadAllMembers and filterMembers read and filter the local stores only;
 * otherwise they delegate to OrgMemberSearcher. Listeners attach to the stores so callers see
 * changes.
 */
package app.feed;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.util.CollectionUtils;
import rpc.BinderService;
import util.StringUtils2;

public final class MemberManager {

    public interface MemberFilter {
        boolean accept(User2 member);
    }

    public interface MemberCallback {
        /**
         * append says whether members extend the list a previous call delivered; lastRequestTime
         * comes from the searcher, and the local mock paths pass 0.
         */
        void onMembers(List<User2> members, boolean append, long lastRequestTime);

        void onError(int errorCode, String errorMessage);
    }

    private final BinderQueryInteractor2 memberInteractor;

    private final UserTeamRepository lookupStore;
    private final OrgMemberSearcher memberRemote;

    private final RelationCache memberStore;
    private final RelationManager groupSync;

    private final ContactCache bizMemberStore;
    private final CollaboratorRepository bizMemberRepo;

    /**
     * memberStore and bizMemberStore are created first because the repository, sync manager and
     * searcher are all built on memberStore.
     */
    MemberManager(BinderService client, ConversationManager conversationManager) {
        memberInteractor = new UserTeamsInteractorImpl();

        memberStore = new RelationCache(client);
        bizMemberStore = new ContactCache(client);
        bizMemberRepo = new CollaboratorRepository(memberStore, bizMemberStore);

        groupSync = new RelationManager(conversationManager, memberStore);
        memberRemote = new OrgMemberSearcher(client, memberStore);
        lookupStore = new UserTeamRepository(client);
    }

    /**
     * Releases the searcher, sync and repository before disposing memberStore, which they were
     * built on; the interactor is unsubscribed last.
     */
    void close() {
        memberRemote.release();
        groupSync.reset();

        bizMemberRepo.release();
        memberStore.dispose();

        memberInteractor.unsubscribe();
    }

    RelationManager getGroupSync() {
        return groupSync;
    }

    public ResourceEntry findBizMember(String userId) {
        return bizMemberRepo.getCollaborator(userId);
    }

    public ResourceEntry findBizMemberByKey(String userKey) {
        return bizMemberStore.findByUserId(userKey);
    }

    public UserRelation getMember(String userId) {
        return memberStore.findByUserId(userId);
    }

    public boolean isBizMember(User2 contact) {
        return bizMemberRepo.isCollaborator(contact);
    }

    /**
     * Answers from the team lookup store, not from memberStore.
     */
    public boolean hasMember(String userId) {
        return lookupStore.hasTeam(userId);
    }

    public void loadMembers(MemberFilter filter, long userLastRequestTime, boolean forceRefresh, boolean append, MemberCallback callback) {
        memberRemote.refreshCache(filter, userLastRequestTime, forceRefresh, append, callback);
    }

    public void loadAllMembers(long userLastRequestTime, boolean forceRefresh, boolean append, final MemberCallback callback) {
        // mock 模式，不需要查询 RPC，全部本地进行。
        if (MyProfileInteractorImpl.getInstance().getSettings().isMock()) {
            // In mock mode, append adds the business members after the regular ones, and the
            // callback always gets append false and time 0L.
            List<UserRelation> result = getMemberList();
            List<User2> members = new ArrayList<>(result);
            if (append) {
                List<ResourceEntry> bizResult = getBizMemberList();
                members.addAll(bizResult);
            }
            if (callback != null) {
                callback.onMembers(members, false, 0L);
            }
        } else {
            memberRemote.retrieveAllClients(userLastRequestTime, forceRefresh, append, callback);
        }
    }

    /**
     * 根据参数过滤已存在的员工信息。
     */
    public void queryMembers(MemberFilter filter, MemberCallback callback) {
        memberRemote.queryCache(filter, callback);
    }

    /**
     * 获取全部 UserRelation 列表的副本。
     */
    public List<UserRelation> getMemberList() {
        Collection<UserRelation> members = memberStore.getItems();
        return new ArrayList<>(members);
    }

    /**
     * 获取全部 ResourceEntry 列表的副本。
     */
    public List<ResourceEntry> getBizMemberList() {
        List<ResourceEntry> members = bizMemberRepo.getAll();
        return new ArrayList<>(members);
    }

    /**
     * 根据 userId 查询单个成员。
     */
    public void getMember(String userId, final Callback<BizGroupMember> callback) {
        // The single-id query returns the first match or null when none is found; the callback
        // must not be null, since it is called without a check.
        fetchMembersByIds(Collections.singletonList(userId), new Callback<List<BizGroupMember>>() {
            @Override
            public void onSuccess(List<BizGroupMember> members) {
                if (CollectionUtils.isEmpty(members)) {
                    callback.onSuccess(null);
                } else {
                    callback.onSuccess(members.get(0));
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                callback.onError3(errorCode, message);
            }
        });
    }

    /**
     * 过滤员工信息。
     */
    public void filterMembers(String queryString, MemberFilter queryFilter, long userLastRequestTime, boolean forceRefresh, boolean addBot, boolean addSelf, boolean append, final MemberCallback callback) {

        // mock 模式，不需要查询 RPC，全部本地进行。
        if (MyProfileInteractorImpl.getInstance().getSettings().isMock()) {
            // Text matching runs first, over members and, with append, business members;
            // queryFilter then narrows the combined list. addBot, addSelf, forceRefresh and
            // userLastRequestTime affect only the remote path.
            List<UserRelation> result = filterMemberList(queryString);
            List<User2> members = new ArrayList<>(result);
            if (append) {
                List<ResourceEntry> bizResult = filterBizMemberList(queryString);
                members.addAll(bizResult);
            }
            if (queryFilter != null) {
                List<User2> results = new ArrayList<>(members.size());
                for (User2 user : members) {
                    if (queryFilter.accept(user)) {
                        results.add(user);
                    }
                }
                members = results;
            }
            if (callback != null) {
                callback.onMembers(members, false, 0L);
            }
        } else {
            memberRemote.search(queryString, queryFilter, userLastRequestTime, forceRefresh, addBot, addSelf, append, callback);
        }
    }

    /**
     * 根据员工 userId 列表查询员工信息。
     */
    public void fetchMembersByIds(List<String> userIds, Callback<List<BizGroupMember>> callback) {
        memberRemote.searchByIds(userIds, callback);
    }

    /**
     * Filters a snapshot of the business members, so later store changes do not affect the
     * returned list.
     */
    public List<ResourceEntry> filterBizMemberList(String queryString) {
        List<ResourceEntry> snapshot = bizMemberRepo.getAll();
        List<ResourceEntry> filtered = new ArrayList<>(snapshot.size());
        for (ResourceEntry snapshotMember : snapshot) {
            if (matchesMember(queryString, snapshotMember)) {
                filtered.add(snapshotMember);
            }
        }
        return filtered;
    }

    /**
     * 根据 queryString 检索已加载的员工信息。
     */
    public List<UserRelation> filterMemberList(String queryString) {
        // getMemberList already returns a copy, so filtering never iterates the live store.
        List<UserRelation> snapshot = getMemberList();

        List<UserRelation> result = new ArrayList<>(snapshot.size());
        for (UserRelation member : snapshot) {
            if (matchesMember(queryString, member)) {
                result.add(member);
            }
        }
        return result;
    }

    public void addMemberListener(RepositoryListener<UserRelation> listener) {
        memberStore.addListener(listener);
    }

    public void addBizMemberListener(RepositoryListener<ResourceEntry> listener) {
        bizMemberRepo.addListener(listener);
    }

    /**
     * A member matches if any of nine fields (names, display name and id, email, title or one of
     * the phone numbers) matches according to StringUtils2.matches.
     */
    private static boolean matchesMember(String queryString, User2 member) {
        return (StringUtils2.matches(member.getFirstName(), queryString) ||
                StringUtils2.matches(member.getLastName(), queryString) ||
                StringUtils2.matches(member.getDisplayName(), queryString) ||
                StringUtils2.matches(member.getDisplayId(), queryString) ||
                StringUtils2.matches(member.getEmail(), queryString) ||
                StringUtils2.matches(member.getTitle(), queryString) ||
                StringUtils2.matches(member.getPhoneNumber(), queryString)) ||
                StringUtils2.matches(member.getExtensionPhoneNumber(), queryString) ||
                StringUtils2.matches(member.getWorkPhoneNumber(), queryString);
    }

    public void removeMemberListener(RepositoryListener<UserRelation> listener) {
        memberStore.removeListener(listener);
    }

    public void removeBizMemberListener(RepositoryListener<ResourceEntry> listener) {
        bizMemberRepo.removeListener(listener);
    }
}
