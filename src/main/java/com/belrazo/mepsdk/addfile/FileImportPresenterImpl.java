/*
 * Builds the list of import entries the picker shows, passing every candidate id through a chain
 * of configuration checks. refreshEntries recomputes both the full supported list that getEntries
 * returns and the enabled subset. It delivers the subset to the attached view or, when no view is
 * attached, to the callback given to preloadEntries. The list is rebuilt when the "ids-v2"
 * preference changes (once initialize has registered the listener), when offline state changes,
 * and when the org configuration is reloaded. With a binder id, a BinderInteractor2 loads that
 * binder so its info can feed the visibility check.
 */
package com.belrazo.mepsdk.addfile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.feed.CoreManager;

import app.pdf.form.SortOrder;

public class FileImportPresenterImpl implements FileImportPresenter,
        SharedPreferences.OnSharedPreferenceChangeListener, BinderInteractor.BinderListener {

    private BinderInteractor interactor;
    private FileImportView view;
    private EntriesCallback callback;
    private final SharedPreferences preferences;
    /**
     * Holds every supported id from the stored type map with its enabled flag, whether enabled or
     * not; entries holds only what is shown.
     */
    private final List<SortOrder> allEntries;
    private final List<SortOrder> entries = new ArrayList();
    /**
     * Starts with a null group; reloadOrgConfig replaces it on each preloadEntries.
     */
    private AddFileManager.AddFileOptions orgConfig = new AddFileManager.AddFileOptions(null);
    private AddFileManager.AclConfig aclConfig;
    private AddFileManager.EntryFilter pageConfig;
    private final String binderId;

    public FileImportPresenterImpl(Context context, String binderId, String uploadFrom) {
        allEntries = new ArrayList(20);
        Log.d("FileImportPresenter", "FileImportPresenterImpl: currentBinderId={}, uploadFrom={}", binderId, uploadFrom);
        this.binderId = binderId;
        setRequestFrom(uploadFrom);
        preferences = context.getSharedPreferences("apps", Context.MODE_PRIVATE);
    }

    /**
     * The entry and ACL checks follow the screen the picker was opened from.
     */
    @Override
    public void setRequestFrom(String uploadFrom) {
        pageConfig = new AddFileManager.EntryFilter(uploadFrom);
        aclConfig = new AddFileManager.AclConfig(uploadFrom);
    }

    /**
     * Checks run in order and stop at the first failure, logging which one rejected the id. The
     * binder check is skipped while no interactor exists.
     */
    private boolean isEntrySupported(int id) {
        if (!pageConfig.isEnabled(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by PageConfig", id);
            return false;
        } else if (!this.orgConfig.isFlagSet(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by OrgConfig", id);
            return false;
        } else if (!this.aclConfig.isAllowed(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by ACLConfig", id);
            return false;
        } else if (!AddFileManager.FeatureGate.isFeatureEnabled(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by ProductConfig", id);
            return false;
        } else if (!AddFileManager.AllowAllFilter.allow(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by DeviceConfig", id);
            return false;
        } else if (interactor != null && !AddFileManager.EntryVisibilityChecker.isVisibleFor(interactor.getBinderInfo(), id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by BinderConfig", id);
            return false;
        } else if (!AddFileManager.PermissionChecker.isEnabledForType(id)) {
            Log.d("FileImportPresenter", "entry(id={}) is not supported by OthersConfig", id);
            return false;
        } else {
            return true;
        }
    }

    private void refreshEntries() {
        // The stored map is read once per refresh and passed to isIdEnabled for each candidate.
        SparseBooleanArray allowedIds = AddFileManager.EntryIdStore.loadIds(this.preferences);
        entries.clear();
        allEntries.clear();
        // Id 10 is added ahead of the stored ids, always with changed false. It is not put in
        // allEntries, so getEntries never returns it.
        if (isEntrySupported(10)) {
            entries.add(new SortOrder(10, false));
        }

        // Candidates are the keys of AddFileManager.EntryIdStore.typeToCode, in index order.
        int count = AddFileManager.EntryIdStore.typeToCode.size();
        for (int i = 0; i < count; ++i) {
            int id = AddFileManager.EntryIdStore.typeToCode.keyAt(i);
            if (isEntrySupported(id)) {
                boolean isEnabled = AddFileManager.EntryIdStore.isIdEnabled(id, allowedIds);
                SortOrder item = new SortOrder(id, isEnabled);
                allEntries.add(item);
                if (isEnabled) {
                    // Only enabled items are shown, and those that shouldShowEntry rejects are
                    // marked ascending false. The same object sits in allEntries, so the flag
                    // shows there too.
                    if (!AddFileManager.shouldShowEntry(id)) {
                        item.setAscending(false);
                    }
                    entries.add(item);
                }
            }
        }

        // SortOrder.TOP_SORT is appended last, after all stored ids.
        if (isEntrySupported(500)) {
            entries.add(SortOrder.TOP_SORT);
        }
        // The view takes precedence; the callback is used only when no view is attached.
        if (view != null) {
            view.setListItems(entries);
        }
        else if (callback != null) {
            callback.onEntriesLoaded(entries);
        }
    }

    private void reloadOrgConfig() {
        // Reads the current group from CoreManager, then rebuilds the list with the new options.
        orgConfig = new AddFileManager.AddFileOptions(CoreManager.getInstance().getUserManager().getCurrentGroup());
        refreshEntries();
    }


    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        refreshEntries();
    }

    @Override
    public List<SortOrder> getEntries() {
        // Returns the live list, which is cleared and refilled on every refresh.
        return allEntries;
    }

    @Override
    public void cleanup() {
        // Clearing the interactor's listeners stops further binder callbacks; dropping the
        // callback and unregistering from preferences stops later rebuilds from reaching anyone.
        if (interactor != null) {
            interactor.clearListeners();
            interactor = null;
        }
        callback = null;
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void initialize(String data) {
        // SharedPreferences keeps only a weak reference to registered listeners, so this presenter
        // must stay referenced elsewhere for changes to arrive.
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d("FileImportPresenter", "onSharedPreferenceChanged(), key={}", key);
        // Only the "ids-v2" key triggers a rebuild; other keys in the same file are ignored.
        if ("ids-v2".equals(key)) {
            refreshEntries();
        }
    }

    @Override
    public void preloadEntries(EntriesCallback entryCallback) {
        Log.d("FileImportPresenter", "preloadEntries: ");
        this.callback = entryCallback;
        this.entries.clear();
        // With no binder id the list is built straight away. With one, a fresh BinderInteractor2
        // replaces any earlier interactor, whose listeners are cleared first so it stops calling
        // back.
        if (TextUtils.isEmpty(binderId)) {
            refreshEntries();
        } else {
            // load entries for importing to binder
            if (interactor != null) {
                interactor.clearListeners();
            }
            interactor = new BinderInteractor2();
            interactor.addBinderListener(this);
            interactor.loadAccount(this.binderId, null);
        }
        // Runs in both branches and rebuilds the list with the current group's options.
        reloadOrgConfig();
    }

    @Override
    public void attachView(FileImportView fileImportView) {
        this.view = fileImportView;
        // Attaching triggers a full reload with a null callback, so results go only to the view.
        preloadEntries(null);

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onCompleted2() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {

    }

    @Override
    public void onRequestCanceled(int errorCode, String errorMessage) {

    }

    @Override
    public void onRequestWarning(int errorCode, String errorMessage) {

    }

    /**
     * None of these binder events rebuilds the list; the loaded binder info is read only during
     * the next refreshEntries, through isEntrySupported.
     */
    @Override
    public void onBinderOpened() {

    }

    @Override
    public void onBinderClosed() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onItemsLoaded(List<BoardUser> list) {

    }

    @Override
    public void onItemsUpdated(List<BoardUser> list) {

    }



    @Override
    public void onItemsDeleted(List<BoardUser> list) {

    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate itemUpdate) {

    }

    @Override
    public void onItemProgress(BoardUser boardUser, long prog) {

    }

    @Override
    public void onStatusChanged(int status) {

    }
}
