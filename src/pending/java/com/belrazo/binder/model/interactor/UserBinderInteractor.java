package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Operations on user binders. Results arrive through the trailing ResultCallback, and Void
 * callbacks signal only success or error.
 */
public interface UserBinderInteractor {

    void removeBinderById(String objId, ResultCallback<Void> callback);

    void deleteUserBinder(UserBinder binder, ResultCallback<Void> callback);

    void inviteMembers2(UserBinder binder, InviteesVO emails, int color, String id, boolean attrs, boolean content, ResultCallback<Void> callback);

    void fetchBinderById(String objId, ResultCallback<UserBinder> callback);

    void reset();

    /**
     * Returns a Collection rather than a List, so callers should not rely on index access.
     */
    void listBinders(boolean reverse, ResultCallback<Collection<UserBinder>> callback);

    void renameBinder(UserBinder binder, String boardName, ResultCallback<UserBinder> callback);

    void refresh(ResultCallback<Void> callback);

    void searchBinders(String orgId, String query, boolean options, boolean email, ResultCallback<List<BinderEntity>> callback);

    void fetchCurrentBinder(ResultCallback<UserBinder> callback);

    /**
     * Declares no methods.
     */
    public interface UserBinderListener {
    }

    /**
     * Registered through addListener. Each callback receives a list of UserBinder for load, change
     * or addition.
     */
    public interface BinderObserver {
        void onBindersLoaded(List<UserBinder> responseList);

        void onBindersChanged(List<UserBinder> responseList);

        void onBindersAdded(List<UserBinder> responseList);
    }

    void addListener(BinderObserver observer);

    void fetchBinder(String boardId, ResultCallback<UserBinder> callback);

    void createBinder2(InviteesVO info, boolean allowExternal, ResultCallback<UserBinder> callback);

    void setRole(UserBinder binder, int role, ResultCallback<Void> callback);

    void leaveBinder(UserBinder binder, ResultCallback<Void> callback);

    void createBinderFrom(String binderId, String boardName, String ownerId, ResultCallback<UserBinder> callback);

    void fetchBinderDetail(String id, ResultCallback<UserBinder> callback);

    void listInvitees(InviteesVO binderId, ResultCallback<List<UserBinder>> callback);

    void archiveBinder(UserBinder binder, ResultCallback<Void> callback);

    void setFavorite(UserBinder binder, boolean mark, ResultCallback<Void> callback);

    void updateBinder(String binderId, String attrName, String attrValue, ResultCallback<UserBinder> callback);

    void fetchDefaultBinder(ResultCallback<UserBinder> callback);

    /**
     * The callback stays last after the attribute map and the Variable options list.
     */
    void createBinderWithOptions(String organizationId, String firstUserName, String lastUserName, long templateId, boolean workflowEnabled, boolean notifyEnabled, String color, String email, Map<String, String> attrs, List<Variable> options, ResultCallback<UserBinder> callback);

    void updateBinderInfo(String binderId, String firstName, String lastName, String timezone, boolean rsvpEnabled, ResultCallback<UserBinder> callback);

    void deleteBinder2(UserBinder binder, ResultCallback<Void> callback);

    /**
     * Checks a list of emails and reports back a list of strings.
     */
    void checkEmails(List<String> emails, boolean showFavorites, boolean showRecent, ResultCallback<List<String>> callback);

    void setExpiry(UserBinder binder, long time, ResultCallback<Void> callback);

    void setLocked(UserBinder binder, boolean locked, ResultCallback<Void> callback);

    void findBinder(String orgId, String query, ResultCallback<UserBinder> callback);
}
