/*
 * Drives the global search screen: building the controller registers it in SharedCache under a
 * null chat id and the "GlobalSearchController" key. getFragment hands back a fresh
 * GlobalSearchFragment on every call. clear drops the inherited callbacks, the query observer and
 * that cache entry, so it should run once the screen is finished with.
 */
package app.binder.controller;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.search.global.GlobalSearchFragment;
import com.belrazo.util.Log;

import listeners.Observer;
import app.binder.support.SharedCache;
import app.chat.settings.FragmentChatListener;

public class GlobalSearchController extends BinderListenerBase implements FragmentChatListener {
    private static final String logTag = "p";
    private Observer<String[]> queryObserver;

    public GlobalSearchController() {
        // Because the key has no chat id, a second instance registered under the same key would
        // take the place of the first.
        SharedCache.getInstance().put(null, "GlobalSearchController", this);
    }

    @Override
    public Fragment getFragment() {
        Log.i(logTag, "createGlobalSearchFragment() called");
        GlobalSearchFragment globalSearchFragment = GlobalSearchFragment.newInstance();
        Log.i(logTag, "createGlobalSearchFragment() returned: " + globalSearchFragment);
        return globalSearchFragment;
    }

    @Override
    public void clear() {
        // The base clear runs first so every inherited callback slot is nulled before this
        // controller's own state and cache entry.
        super.clear();
        setQueryObserver(null);
        SharedCache.getInstance().remove(null, "GlobalSearchController");
    }

    public void setQueryObserver(Observer<String[]> queryObserver) {
        this.queryObserver = queryObserver;
    }
}
