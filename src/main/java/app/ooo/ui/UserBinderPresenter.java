/*
 * Loads the binders of one user or one team and hands them, sorted, to the attached UserListView.
 * onMessageReady picks the source: a user gets a profile loader attached to the SDK, and a team
 * gets a group loader. initialize registers this object with a UserBinderInteractor. Every loaded,
 * changed or added event, and attachView too, then triggers a fresh fetch from the chosen loader
 * instead of using the list passed in. Results that arrive after detachView are dropped, and
 * cleanup releases each loader.
 */
package app.ooo.ui;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderLoader;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MemberProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBinderInteractorImpl;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UserBinderPresenter implements OooEditView, UserBinderInteractor.BinderObserver {
    private static final String TAG = "v";

    private UserListView view;
    private BinderLoader relationLoader;
    private UserBinderInteractor presenceInteractor;
    private BizGroupMemberInteractor teamLoader;
    private User2 relation;
    private UserTeam team;

    /**
     * Field form of compareBinders, used by both sorts below.
     */
    Comparator<UserBinder> binderComparator = (b1, b2) -> compareBinders(b1, b2);

    /**
     * Orders four groups: conversations, then relations with a non-zero social type, then
     * relations with social type 0, then all others. Within a group, newer last-feed timestamps
     * come first because the arguments to Long.compare are swapped. For example, two conversations
     * stamped 100 and 200 give compare(200, 100) = 1, so the one at 200 sorts ahead; a
     * conversation compared with any relation returns -1.
     */
    public static int compareBinders(UserBinder binder1, UserBinder binder2) {
        if (binder1.isConversation() && binder2.isConversation()) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isConversation()) {
            return -1;
        } else if (binder2.isConversation()) {
            return 1;
        }
        // sort relation.
        if (binder1.isRelation() && binder1.getSocialType() != 0 && binder2.isRelation() && binder2.getSocialType() != 0) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isRelation() && binder1.getSocialType() != 0) {
            return -1;
        } else if (binder2.isRelation() && binder2.getSocialType() != 0) {
            return 1;
        }

        if (binder1.isRelation() && binder1.getSocialType() == 0 && binder2.isRelation() && binder2.getSocialType() == 0) {
            return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
        } else if (binder1.isRelation() && binder1.getSocialType() == 0) {
            return -1;
        } else if (binder2.isRelation() && binder2.getSocialType() == 0) {
            return 1;
        }

        return Long.compare(binder2.getLastFeedTimestamp(), binder1.getLastFeedTimestamp());
    }

    @Override
    public void detachView() {
        // Fetches still in flight check view for null, so their results are discarded after this.
        this.view = null;
    }

    @Override
    public void onBindersLoaded(List<UserBinder> binders) {
        // The list passed in is ignored; loaded, changed and added events all run the same reload.
        loadBinders();
    }

    @Override
    public void onBindersChanged(List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void initialize(Void input) {
        // The listener is added before listBinders is called, so events from that first listing
        // reach this presenter.
        presenceInteractor = new UserBinderInteractorImpl();
        presenceInteractor.addListener(this);
        presenceInteractor.listBinders(true, null);
    }

    @Override
    public void attachView(UserListView output) {
        this.view = output;
        // Fetching on attach picks up results that arrived while no view was attached.
        loadBinders();
    }

    @Override
    public void onBindersAdded(List<UserBinder> binders) {
        loadBinders();
    }

    @Override
    public void cleanup() {
        // Each loader is released and then nulled, so a second cleanup does nothing and a later
        // loadBinders finds no source.
        if (relationLoader != null) {
            relationLoader.clear();
            relationLoader = null;
        }
        if (presenceInteractor != null) {
            presenceInteractor.reset();
            presenceInteractor = null;
        }
        if (teamLoader != null) {
            teamLoader.cleanup();
            teamLoader = null;
        }
    }

    public void loadBinders() {
        // The user loader wins when both are set. With no source, or with a team loader but no
        // team, nothing is fetched and the view is not updated.
        if (relationLoader != null) {
            relationLoader.fetchUserBinders(new Callback<List<UserBinder>>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        // A failure reaches the view as null, not as an empty list.
                        view.showUsers(null);
                    }
                }

                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    if (view != null) {
                        // Sorts the delivered list in place, and on this path only when a view is
                        // attached.
                        Collections.sort(binders, binderComparator);
                        view.showUsers(binders);
                    }
                }
            });
        } else if (teamLoader != null && team != null) {
            teamLoader.getGroupBinders(team, new Callback<List<UserBinder>>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.w(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.showUsers(null);
                    }
                }

                @Override
                public void onSuccess(List<UserBinder> binders) {
                    Log.i(TAG, "onCompleted()");
                    // On the team path the list is sorted even when no view is attached.
                    Collections.sort(binders, binderComparator);
                    if (view != null) {
                        view.showUsers(binders);
                    }
                }
            });
        }
    }

    /**
     * A User2 binds its loader to the SDK right away. The team loader receives the team only
     * at fetch time. Any other entity type is ignored.
     */
    @Override
    public void onMessageReady(EntityBase message) {
        if (message instanceof User2) {
            relation = (User2) message;
            relationLoader = new MemberProfileInteractorImpl();
            relationLoader.attach(SdkManager.getSdk(), relation);
        } else if (message instanceof UserTeam) {
            team = (UserTeam) message;
            teamLoader = new BizGroupInteractorImpl();
        }
    }
}
