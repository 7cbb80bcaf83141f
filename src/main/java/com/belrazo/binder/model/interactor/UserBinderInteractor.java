/*
 * Declares binder operations that return nothing directly and report their result through a
 * Callback, which is always the last parameter. reset and addListener are the only methods without
 * one. BinderObserver lets a caller be told about binder lists once it is registered through
 * addListener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Operations on user binders. Results arrive through the trailing Callback, and Void
 * callbacks signal only success or error.
 */
public interface UserBinderInteractor {

    void removeBinderById(String objId, Callback<Void> callback);

    void acceptBinder(UserBinder binder, Callback<Void> callback);

    void inviteMembers2(UserBinder binder, InviteesVO emails, int color, String id, boolean attrs, boolean content, Callback<Void> callback);

    void fetchBinderById(String objId, Callback<UserBinder> callback);

    void reset();

    void listBinders(boolean reverse, Callback<Collection<UserBinder>> callback);

    void renameBinder(UserBinder binder, String boardName, Callback<UserBinder> callback);

    void deleteTempBinder(Callback<Void> callback);

    /**
     * Unlike the single-binder lookups here, results come back as BinderEntity rather than
     * UserBinder.
     */
    void searchBinders(String orgId, String query, boolean options, boolean email, Callback<List<BinderEntity>> callback);

    void createTempBinder(Callback<UserBinder> callback);

    /**
     * Declares no methods.
     */
    public interface UserBinderListener {
    }

    /**
     * Each of its three methods receives a single list of UserBinder.
     */
    public interface BinderObserver {
        void onBindersLoaded(List<UserBinder> responseList);

        void onBindersChanged(List<UserBinder> responseList);

        void onBindersAdded(List<UserBinder> responseList);
    }

    void addListener(BinderObserver observer);

    void fetchBinder(String boardId, Callback<UserBinder> callback);

    void createBinder2(InviteesVO info, boolean allowExternal, Callback<UserBinder> callback);

    void setRole(UserBinder binder, int role, Callback<Void> callback);

    void leaveBinder(UserBinder binder, Callback<Void> callback);

    /**
     * There are two findBinder overloads: this one takes binder id, board name and owner id, while
     * the other takes org id and query. A call with two strings and a callback therefore uses the
     * other one.
     */
    void findBinder(String binderId, String boardName, String ownerId, Callback<UserBinder> callback);

    void fetchBinderDetail(String id, Callback<UserBinder> callback);

    /** Looks a meet up by its key for a guest (name, optional email) who isn't signed in. */
    void queryMeetAnonymous(String meetKey, String name, String email, Callback<UserBinder> callback);

    /**
     * The parameter named binderId is an InviteesVO, not a String.
     */
    void listInvitees(InviteesVO binderId, Callback<List<UserBinder>> callback);

    void archiveBinder(UserBinder binder, Callback<Void> callback);

    void setFavorite(UserBinder binder, boolean mark, Callback<Void> callback);

    void updateBinder(String binderId, String attrName, String attrValue, Callback<UserBinder> callback);

    void fetchDefaultBinder(Callback<UserBinder> callback);

    /**
     * ownerID is a long here, while the other ids in this interface are Strings.
     */
    void createBinderWithOptions(String binderName, String description, long ownerID, boolean isRestricted, boolean isSr, String fid, String accessToken, Map<String, String> gcsIdEmailMap, List<Variable> participantsVariables, Callback<UserBinder> callback);

    void createBinderFromTemplate(String binderName, String workflowName, Callback<UserBinder> callback);

    void updateBinderInfo(String binderId, String firstName, String lastName, String timezone, boolean rsvpEnabled, Callback<UserBinder> callback);

    void deleteBinder2(UserBinder binder, Callback<Void> callback);

    void checkEmails(List<String> emails, boolean showFavorites, boolean showRecent, Callback<List<String>> callback);

    void setExpiry(UserBinder binder, long time, Callback<Void> callback);

    void setLocked(UserBinder binder, boolean locked, Callback<Void> callback);

    /**
     * Two-string overload of findBinder: org id and query.
     */
    void findBinder(String orgId, String query, Callback<UserBinder> callback);

    /**
     * Keeps a temp binder (one made by createTempBinder): sends UPDATE_BOARD with is_temp false.
     */
    void updateUserBinder(String boardId, Callback<Void> callback);
}
