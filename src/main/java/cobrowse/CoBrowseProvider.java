/*
 * Keeps a co-browse session's state for the meeting screens and reports its changes. A session
 * opens through start (as owner) or join, which succeed only when a live session interactor was
 * given; until then openUrl fails and startRecording leaves recording off. Tabs, the active tab
 * index and each tab's selected flag are kept in step by addTab, removeTab and selectTab, and the
 * one listener set through setListener hears tab and controller changes. leave ends the session
 * and tells the stop listener once; cleanup resets the state without telling anyone.
 */
package cobrowse;

/*
 * Stand-in for the meeting engine's co-browse transport (the native channel that mirrored a shared
 * web browser between participants, which cannot be had here). It keeps the co-browse's state in
 * memory: started or joined, recorded or not, its tabs, the tab everyone sees and who controls it;
 * it reports changes and its stop to the listeners as the engine did; a page opened (or the
 * starter's first page) becomes a new tab everyone sees. No page is mirrored: the content view is
 * an empty frame.
 */

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belrazo.binder.model.interactor.LiveSessionInteractor;
import com.belrazo.meetsdk.CoBrowseComponent;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.internal.SessionComponent;
import com.belrazo.mxcb.TabItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rpc.BinderService;
import sdk.errors.SdkError;

public class CoBrowseProvider implements CoBrowseComponent, SessionComponent {
    private final Context context;
    private final BinderService client;
    private final LiveSessionInteractor liveSession;
    private CoBrowseStopListener stopListener;
    private boolean active;
    private boolean owner;
    private boolean recording;
    private final List<TabItem> tabs = new ArrayList<>();
    private int activeTab = -1;
    private String controller;
    private Listener listener;
    private View contentView;

    public CoBrowseProvider(Context context, BinderService client, LiveSessionInteractor liveSession) {
        this.context = context;
        this.client = client;
        this.liveSession = liveSession;
    }

    public void start(CoBrowseOptions options, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        open(true, stopListener, callback);
        // With no live session, open reports the error and active stays false, so the options' url
        // is not opened; otherwise the url is opened after the start callback has already
        // completed.
        if (active && options != null && options.getUrl() != null) {
            openUrl(options.getUrl(), null);
        }
    }

    /** Opens url in the shared browser as a new tab that everyone sees. */
    public void openUrl(String url, MeetCallback<Void> callback) {
        if (!active) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(261));
            }
            return;
        }
        // The url fills the first three TabItem fields; addTab makes it active only when no tab
        // was, and selectTab then selects it either way and reports onActiveTabChanged.
        TabItem tab = new TabItem(url, url, url, null);
        addTab(tab);
        selectTab(tabs.indexOf(tab), callback);
    }

    public void join(CoBrowseOptions options, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        open(false, stopListener, callback);
    }

    private void open(boolean owner, CoBrowseStopListener stopListener, MeetCallback<Void> callback) {
        if (liveSession == null) {
            // The callback is used here without a null check, so start and join need a non-null
            // one.
            callback.onError(SdkError.fromCode(261));
            return;
        }
        this.stopListener = stopListener;
        this.owner = owner;
        active = true;
        callback.onCompleted(null);
    }

    /** Whether this client started the co-browse (rather than joined it). */
    public boolean isOwner() {
        return owner;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    public void startRecording(MeetCallback<Void> callback) {
        // Recording follows active, so outside a session it stays false while the callback still
        // completes.
        recording = active;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void stopRecording(MeetCallback<Void> callback) {
        recording = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public void leave(MeetCallback<Void> callback) {
        // The stop listener hears only a leave that ends an active session, and only after the
        // callback; tabs and controller stay until cleanup.
        boolean wasActive = active;
        active = false;
        recording = false;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (wasActive && stopListener != null) {
            stopListener.onStopped(null);
        }
    }

    @Override
    public void onReconnectingTimeout() {
        leave(null);
    }

    @Override
    public List<TabItem> getTabs() {
        // A snapshot: later tab changes do not show in the returned list, and the list cannot be
        // changed.
        return Collections.unmodifiableList(new ArrayList<>(tabs));
    }

    @Override
    public void addTab(TabItem tab) {
        if (tab != null && !tabs.contains(tab)) {
            tabs.add(tab);
            if (activeTab < 0) {
                activeTab = tabs.size() - 1;
                tab.setSelected(true);
            }
            if (listener != null) {
                listener.onTabsUpdated();
            }
        }
    }

    @Override
    public void removeTab(TabItem tab) {
        int index = tabs.indexOf(tab);
        if (index < 0) {
            return;
        }
        tabs.remove(index);
        // Example: tabs A, B, C with C active at 2; removing A shifts active to 1, still C.
        // Removing the active tab makes the first remaining one active and selected, and only
        // onTabsUpdated is reported, not onActiveTabChanged.
        if (index == activeTab) {
            activeTab = tabs.isEmpty() ? -1 : 0;
            if (activeTab >= 0) {
                tabs.get(0).setSelected(true);
            }
        } else if (index < activeTab) {
            activeTab--;
        }
        if (listener != null) {
            listener.onTabsUpdated();
        }
    }

    @Override
    public void selectTab(int position, MeetCallback<Void> callback) {
        if (position < 0 || position >= tabs.size()) {
            if (callback != null) {
                callback.onError(SdkError.fromCode(2));
            }
            return;
        }
        // Out-of-range positions above fail with error 2 and change nothing; here each tab's flag
        // is rewritten so only the chosen one stays selected, and the callback completes before
        // the listener hears the change.
        for (int i = 0; i < tabs.size(); i++) {
            tabs.get(i).setSelected(i == position);
        }
        activeTab = position;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (listener != null) {
            listener.onActiveTabChanged(position);
        }
    }

    @Override
    public void fetchActiveTab(MeetCallback<Integer> callback) {
        if (callback != null) {
            callback.onCompleted(activeTab);
        }
    }

    @Override
    public String getController() {
        return controller;
    }

    @Override
    public void changeController(String rosterId, MeetCallback<Void> callback) {
        controller = rosterId;
        if (callback != null) {
            callback.onCompleted(null);
        }
        if (listener != null) {
            // A null roster id clears control and is reported as onSelectionCleared instead of a
            // controller change.
            if (rosterId == null) {
                listener.onSelectionCleared();
            } else {
                listener.onControllerChanged(rosterId);
            }
        }
    }

    @Override
    public View getContentView() {
        // Created on the first call and reused after; stays null when no context was given.
        if (contentView == null && context != null) {
            contentView = new FrameLayout(context);
        }
        return contentView;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void cleanup() {
        // Drops both listeners and the session state without calling either listener; owner and
        // the content view are left as they were.
        listener = null;
        tabs.clear();
        activeTab = -1;
        controller = null;
        stopListener = null;
        active = false;
        recording = false;
    }
}
