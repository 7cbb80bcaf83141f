/*
 * Splits service-request binders from an SrBoardSync store into open and closed lists by status,
 * and sends the current tab's list plus both counts to the BinderListView. initialize creates the
 * store and registers this presenter once; attachView sets the view and rebuilds both lists from
 * the store; later store events patch the lists one binder at a time. onFileChosen only switches
 * which list is shown.
 */
package app.servicerequest;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.feed.ListListener;
import app.feed.SrBoardSync;

public class SearchPresenterImpl implements ShareView, ListListener<UserBinder> {
    private BinderListView view;
    private SrBoardSync searchStore;
    /**
     * Any tab value other than the open tag shows the closed list.
     */
    private String currentTab = "sr_status_open_tag";
    private List<UserBinder> openBinders = new ArrayList<>();
    private List<UserBinder> closedBinders = new ArrayList<>();

    /**
     * Removing before categorize lets a status change move a binder from one list to the other;
     * contains and remove match by UserBinder equality.
     */
    @Override
    public void onUpdated(Collection<UserBinder> userBinders) {
        Iterator iterator = userBinders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = (UserBinder) iterator.next();
            if (openBinders.contains(binder)) {
                openBinders.remove(binder);
            } else if (closedBinders.contains(binder)) {
                closedBinders.remove(binder);
            }
            categorize(binder);
        }
        BinderListView v = view;
        if (v != null) {
            v.showBinders(currentTab.equals("sr_status_open_tag") ? openBinders : closedBinders, openBinders.size(), closedBinders.size());
        }
    }

    /**
     * New binders are appended to whichever list their status picks.
     */
    @Override
    public void onCreated(Collection<UserBinder> userBinders) {
        Iterator iterator = userBinders.iterator();

        while (iterator.hasNext()) {
            UserBinder item = (UserBinder) iterator.next();
            categorize(item);
        }
        BinderListView v = view;
        if (v != null) {
            v.showBinders(currentTab.equals("sr_status_open_tag") ? openBinders : closedBinders, openBinders.size(), closedBinders.size());
        }
    }

    /**
     * A deleted binder leaves at most one list, and the view is told even if neither list held it.
     */
    @Override
    public void onDeleted(Collection<UserBinder> userBinders) {
        Iterator iterator = userBinders.iterator();

        while (iterator.hasNext()) {
            UserBinder binder = (UserBinder) iterator.next();
            if (openBinders.contains(binder)) {
                openBinders.remove(binder);
            } else if (closedBinders.contains(binder)) {
                closedBinders.remove(binder);
            }
        }
        BinderListView v = view;
        if (v != null) {
            v.showBinders(currentTab.equals("sr_status_open_tag") ? openBinders : closedBinders, openBinders.size(), closedBinders.size());
        }
    }

    // Statuses 10 and 20 count as open, 30 and 40 as closed.
    private void categorize(UserBinder binder) {
        // Example: status 20 goes to the open list, 30 to the closed list, and 50 to neither, so
        // it is not counted in either tab.
        if (binder.getAcdSrStatus() != 10L && binder.getAcdSrStatus() != 20L) {
            if (binder.getAcdSrStatus() == 30L || binder.getAcdSrStatus() == 40L) {
                closedBinders.add(binder);
            }
        } else {
            openBinders.add(binder);
        }

    }

    /**
     * Does nothing once cleanup has cleared the store; a null result still shows two empty lists.
     */
    private void reload() {
        if (searchStore != null) {
            List<UserBinder> binders = searchStore.retrieve();
            openBinders.clear();
            closedBinders.clear();
            if (binders != null) {
                Iterator iterator = binders.iterator();
                while (iterator.hasNext()) {
                    UserBinder binder = (UserBinder) iterator.next();
                    categorize(binder);
                }
            }
            if (view != null) {
                view.showBinders(currentTab.equals("sr_status_open_tag") ? openBinders : closedBinders, openBinders.size(), closedBinders.size());
            }
        }
    }

    @Override
    public void initialize(final Void data) {
        // The store is created and this presenter registered once; attachView and detachView only swap
        // the view.
        searchStore = new SrBoardSync(SdkManager.getSdk());
        searchStore.addListener(this);
    }

    /**
     * Unregisters and drops the store, so later reloads do nothing.
     */
    @Override
    public void cleanup() {
        if (searchStore != null) {
            searchStore.removeListener(this);
            searchStore = null;
        }
    }

    @Override
    public void attachView(BinderListView view) {
        this.view = view;
        reload();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Uses the lists already held, without reading the store again.
     */
    @Override
    public void onFileChosen(String tab) {
        currentTab = tab;
        if (view != null) {
            view.showBinders(tab.equals("sr_status_open_tag") ? openBinders : closedBinders, openBinders.size(), closedBinders.size());
        }
    }
}
