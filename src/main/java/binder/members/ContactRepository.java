/*
 * Gives one shared point for finding contacts by id or by phone and for loading binder and group
 * members, over three SDK interactors. For lookups the contacts interactor is asked first and the
 * teams interactor only when it finds nothing. The instance is created lazily on the first
 * getInstance call through the holder class, and JVM class initialisation makes that creation
 * happen once even across threads.
 */
package binder.members;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.interactor.BinderAgentInteractor;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import java.util.List;

public class ContactRepository implements BinderAgentInteractor.BinderAgentListener {

    private BinderAgentInteractor primaryRepo;
    private BinderQueryInteractor2 secondaryRepo;
    private BizGroupMemberInteractor groupRepo;

    private ContactRepository() {
        primaryRepo = new UserContactsInteractorImpl();
        // Attached to the SDK with this repository as its listener as soon as the instance is
        // built.
        primaryRepo.attach(SdkManager.getSdk(), this);
        secondaryRepo = new UserTeamsInteractorImpl();
        groupRepo = new BizGroupInteractorImpl();
    }

    private static class Holder {
        private static final ContactRepository INSTANCE = new ContactRepository();
    }

    public static ContactRepository getInstance() {
        return Holder.INSTANCE;
    }

    public User2 findMember(String binderId) {
        User2 contact = primaryRepo != null ? primaryRepo.findMember(binderId) : null;
        if (contact == null && secondaryRepo != null) {
            contact = secondaryRepo.findMemberById(binderId);
        }
        return contact;
    }

    public void loadMembers(String binderId, Callback<ResourceEntry> callback) {
        if (primaryRepo == null) {
            // With no primary interactor the callback is never invoked.
            return;
        }
        primaryRepo.loadMembers(binderId, callback);
    }

    public User2 lookupMember(String binderId) {
        User2 contact = primaryRepo != null ? primaryRepo.lookupMember(binderId) : null;
        if (contact == null && secondaryRepo != null) {
            // lookupMember falls back to a phone search, while findMember falls back to an id
            // search.
            contact = secondaryRepo.findMemberByPhone(binderId);
        }
        return contact;
    }

    public void loadGroupMembers(String orgId, Callback<List<BizGroupMember>> callback) {
        if (groupRepo != null) {
            groupRepo.fetchMembers(null, orgId, 0, 100, callback);
        }
    }
}
