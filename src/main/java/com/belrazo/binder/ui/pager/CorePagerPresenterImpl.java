/*
 * Drives a page pager over a binder's documents. initialize copies the launch parameters and
 * creates the interactors, and attachView binds the view and starts an account load. reload then
 * picks one source to fetch pages from, in priority order: transaction, signature file, task
 * attachments, or the plain folder. Results reach the view through the Callback passed to reload
 * or through the listener methods; many of these are empty and the rest ask the view to refresh or
 * reset its items. initialize has to run before attachView and onOfflineChanged, because both use
 * objects it creates.
 */
package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import app.payload.TaggedPayload;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.ParticipantInteractor;
import com.belrazo.binder.model.interactor.SignatureInteractor;
import com.belrazo.binder.model.interactor.SignatureInteractor2;
import com.belrazo.binder.model.interactor.SignatureInteractorImpl;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Presenter for the core pager.
 */
public class CorePagerPresenterImpl
        implements PagerPresenter,
                BinderInteractor.BinderListener,
                BinderContentInteractor2.BinderListener,
                BinderContentInteractor2.BinderFilesListener,
                ParticipantInteractor.ParticipantActionListener,
                ParticipantInteractor.ParticipantListener,
                BinderTransactionInteractor.BinderTransactionListener,
                SignatureInteractor2.SignatureListener {

    private static final String TAG = CorePagerPresenterImpl.class.getSimpleName();
    /**
     * Null until attachView and again after release; listener and callback methods check it for
     * null, so they skip view updates once release has run.
     */
    protected PagerView view;
    protected BinderEntity binder;
    /**
     * Created lazily by whichever reload branch first needs it, then reused; detach clears its
     * cache and drops it.
     */
    protected SignatureInteractor pageLoader;
    /**
     * Created in initialize with this presenter registered as listener; attachView uses it to load
     * the account.
     */
    protected BinderInteractor binderInteractor;
    protected Folder folder;
    /**
     * The page to select. useParentPage swaps a document stored here for its first page, and
     * reload uses it to find which reference holds the open document.
     */
    protected EntityBase currentPage;
    private BinderTransaction transaction;
    /**
     * Copied from isFromTransaction; when true, the reload result handled in onOfflineChanged is
     * narrowed to pages of the current page's document.
     */
    private boolean loadAllPages;
    private Task todo;
    /**
     * Used only by the transaction branch of reload; detach cancels it.
     */
    private BinderTransactionInteractor folderLoader;
    /**
     * Created in initialize; onOfflineChanged re-subscribes folders through it, so it must exist
     * before that call.
     */
    private BinderContentInteractor2 subFolderSubscriber;
    private SignatureFile signatureFile;
    /**
     * Used only by the signature-file branch of reload.
     */
    private SignatureInteractor2 extraLoader;
    /**
     * Used only by the task-attachment branch of reload.
     */
    private BinderInteractor3 attachmentLoader;
    // Reload Off/On switch
    private boolean reloadEnabled =  true;

    /**
     * Checks the task, signature and transaction references in that order, and the first non-null
     * one decides through its original-file-deleted flag, even if a later one would answer
     * differently. A feed with none of these references gives false.
     */
    private boolean isRestricted(BinderFeed feed) {
        BinderEntity binder = feed.getTodoReference();
        if (binder != null) {
            return binder.isOriginalFileDeleted();
        }
        binder = feed.getSignatureReference();
        if (binder != null) {
            return binder.isOriginalFileDeleted();
        }
        binder = feed.getTransactionReference();
        if (binder != null) {
            return binder.isOriginalFileDeleted();
        }
        return false;
    }

    /**
     * If the current page is a Document2, swaps it for that document's first page so the view
     * selects a concrete page. A document without a first page is kept as it is, and any other
     * type is left untouched.
     */
    private void useParentPage() {
        EntityBase page = currentPage;
        if (page instanceof Document2) {
            page = ((Document2) page).getFirstPage();
            if (page != null) {
                currentPage = page;
            }
        }
    }

    /**
     * Builds pager items from only the binder's first reference file. A document with loaded pages
     * contributes all of them, a document without pages contributes itself, a lone page
     * contributes itself, and anything else adds nothing. For example, a first file that is a
     * 3-page document yields those 3 pages even if the binder holds more files. A null or deleted
     * binder, or one without files, yields an empty list, never null.
     */
    private List<EntityBase> collectPages(final BinderEntity binder) {
        List<EntityBase> pages = new ArrayList<>();
        if (null == binder || binder.isDeleted()) {
            return pages;
        }
        List<EntityBase> files = binder.getReferenceFiles();
        if (files == null || files.isEmpty()) {
            return pages;
        }
        EntityBase entity = files.get(0);
        if (entity instanceof Document2) {
            List<Page> loadedPages = ((Document2)entity).getPages();
            if (loadedPages != null && !loadedPages.isEmpty()) {
                pages.addAll(loadedPages);
            } else {
                pages.add(entity);
            }
        } else if (entity instanceof Page) {
            pages.add(entity);
        }
        return pages;
    }

    /**
     * Only drops the view reference; the loaders stay alive until detach, and later callbacks find
     * a null view and skip their updates.
     */
    @Override
    public void release() {
        this.view = null;
    }

    @Override
    public void onLoaded(List<BinderEntity> binders) {
        if (view != null) {
            view.setItems(null);
        }
    }

    @Override
    public void onFilesAdded(List<Document2> files) {
        if (view != null) {
            view.showItems(files);
        }
    }

    /**
     * Acts only on feed types 606, 1206 and 1231. For each, it resets the view's items when that
     * type's attachment-deleted flag is set or isRestricted finds the referenced original deleted.
     * Each matching event resets the view again, so a list with three matches resets it three
     * times.
     */
    @Override
    public void onActivitiesUpdated(List<BinderFeed> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        for (BinderFeed event : events) {
            int type = event.getType();
            if (type == 606) {
                if (view != null && (event.isTodoAttachmentDeleted() || isRestricted(event))) {
                    view.setItems(null);
                }
            } else if (type == 1206) {
                if (view != null && (event.isSignatureAttachmentDeleted() || isRestricted(event))) {
                    view.setItems(null);
                }
            } else if (type == 1231) {
                if (view != null && (event.isTransactionAttachmentDeleted() || isRestricted(event))) {
                    view.setItems(null);
                }
            }
        }
    }

    @Override
    public void onFlowUpdated() {
        if (view != null) {
            view.refresh();
        }
    }

    @Override
    public void onTodoUpdated() {
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Re-subscribes folders and then reloads, turning the reload result into a flat list for the
     * view. Both requests start back to back without waiting on each other, and the folder
     * callback only logs.
     */
    @Override
    public void onOfflineChanged(boolean offline) {
        // if not allowed to reload, get out
        if(!reloadEnabled) { return; }
        subFolderSubscriber.subscribeFolders(null, new Callback<List<Folder>>() {
            @Override
            public void onSuccess(List<Folder> folders) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
        reload(new Callback<List<EntityBase>>() {
            @Override
            public void onSuccess(List<EntityBase> response) {
                // Checked again because refresh may have turned reloading off while the request
                // was pending; in that case the result is dropped without touching the view.
                if(!reloadEnabled) { return; }
                Log.i(TAG, "reload - onCompleted called with: response = {}", response);
                // Flattens the result: each Document2 with pages is replaced by those pages, while
                // a Document2 without pages and any other entity are kept as they are.
                List<EntityBase> items = new ArrayList<>();
                for (EntityBase entity : response) {
                    Log.d(TAG, "reload is file : " + entity);
                    if (entity instanceof Document2) {
                        List<Page> pages = ((Document2) entity).getPages();
                        if (pages != null && !pages.isEmpty()) {
                            Log.d(TAG, "reload is file : pages = " + pages);
                            items.addAll(pages);
                        } else {
                            items.add(entity);
                        }
                    } else {
                        Log.d(TAG, "reload 2 is page : " + entity);
                        items.add(entity);
                    }
                }
                Log.d(TAG, "reload 2 is page size : " + items.size());
                // Handle current page filtering
                if(currentPage != null && loadAllPages) {
                    // Keeps only items whose owning document equals the current page's document.
                    // An item that is neither Page nor Document2 gets a null document and is
                    // removed. A current page of another type removes every item. For example,
                    // items [page 1 of A, page 2 of A, page 1 of B] with the current page in A
                    // leave the two pages of A.
                    Iterator<EntityBase> itor = items.iterator();
                    while (itor.hasNext()) {
                        EntityBase item = itor.next();
                        Document2 document1 = null;
                        if(currentPage instanceof Page) {
                            Page parentPage = (Page)currentPage;
                            document1 = parentPage.getFile();
                        } else if (currentPage instanceof Document2) {
                            document1 = (Document2)currentPage;
                        }
                        Document2 document2 = null;
                        if(item instanceof Page) {
                            Page parentPage = (Page)item;
                            document2 = parentPage.getFile();
                        } else if (item instanceof Document2) {
                            document2 = (Document2)item;
                        }
                        // if same, safe to continue
                        if(document1 != null && document2 != null && document1.equals(document2)) {
                            continue;
                        }
                        itor.remove();
                    }
                }
                // The list is set before selectPage, and useParentPage runs first so that a
                // document is selected as its first page.
                if(view != null) {
                    view.hideProgress();
                    view.setListItems(items);
                    useParentPage();
                    if (currentPage != null) {
                        view.selectPage(currentPage);
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, errorMsg);
                if(view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void onFilesUpdated(List<Document2> files) {
        if(view != null) {
            view.showTodoItems(files);
        }
    }

    /**
     * Only type 606 events whose attachment is not flagged deleted prompt the view, once per such
     * event.
     */
    @Override
    public void onActivitiesDeleted(List<BinderFeed> events) {
        if (events == null || events.isEmpty()) {
            return;
        }
        for (BinderFeed event : events) {
            int type = event.getType();
            if (type == 606) {
                if (view != null && !event.isTodoAttachmentDeleted() ) {
                    view.showTodoItems(null);
                }
            }
        }
    }

    /**
     * Besides updating the view, posts TaggedPayload.of(null, 507) on the default EventBus, but
     * only when the pager was opened for a task's attachments.
     */
    @Override
    public void onFilesRemoved(List<Document2> files) {
        if (view != null) {
            view.setItems(files);
        }
        if (todo!=null) {
            TaggedPayload evt = TaggedPayload.of(null, 507);
            org.greenrobot.eventbus.EventBus.getDefault().post(evt);
        }
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {
        if (view != null) {
            view.setItems(pages);
        }
    }

    @Override
    public void onPagesRemoved(List<Page> pages) {
        if (view != null) {
            view.showItems(pages);
        }
    }

    @Override
    public void onAdded(List<BinderEntity> binders) {
        if (view != null) {
            view.showTodoItems(null);
        }
    }

    @Override
    public void onRemoved(List<BinderEntity> binders) {
        if (view != null) {
            view.showTodoItems(null);
        }
    }

    @Override
    public void onFileOrderUpdated(Folder folder) {
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Updates the view only when the changed folders include one whose object id equals the
     * presenter's folder. The loop stops at the first match, so the view is set at most once.
     * Nothing happens if either the list or the presenter's folder is null.
     */
    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        if (folders != null && folder != null) {
            for (Folder item : folders) {
                if (item.getObjectId().equals(folder.getObjectId())) {
                    if (view != null) {
                        view.setItems(folders);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onPagesAdded(List<Page> pages) {
        if (view != null) {
            view.showTodoItems(pages);
        }
    }

    /**
     * The callbacks from here down to onRefresh are empty; the pager reacts only to the events
     * handled above.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> users) {}

    @Override
    public void onStatusChanged(int status) {}

    @Override
    public void onRequestCanceled(int code, String error) {}

    @Override
    public void onRequestFailed(int code, String error) {}

    @Override
    public void onRequestWarning(int code, String error) {}

    @Override
    public void onCompleted2() {}

    @Override
    public void onItemsUpdated(List<BoardUser> items) {}

    @Override
    public void onItemsDeleted(List<BoardUser> items) {}

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate item) {}

    @Override
    public void onFoldersAdded(List<Folder> list) {}

    @Override
    public void onFoldersDeleted(List<Folder> list) {}

    @Override
    public void onActivitiesAdded(List<BinderFeed> feeds) {}

    @Override
    public void onReferencesAdded(List<BinderEntity> binders) {}

    @Override
    public void onReferencesUpdated(List<BinderEntity> binders) {}

    @Override
    public void onReferencesDeleted(List<BinderEntity> binders) {}

    @Override
    public void onStepsAdded(List<BinderTransaction.Step> list) {}

    @Override
    public void onStepsUpdated(List<BinderTransaction.Step> list) {}

    @Override
    public void onStepsDeleted(List<BinderTransaction.Step> list) {}

    @Override
    public void onSyncStarted() {}

    @Override
    public void onSyncFinished() {}

    @Override
    public void onItemProgress(BoardUser user, long progress) {}

    @Override
    public void onConnected() {}

    @Override
    public void onPageOrderUpdated() {}

    @Override
    public void onBinderOpened() {}

    @Override
    public void onBinderClosed() {}

    @Override
    public void onRefresh() {}

    /**
     * Copies the launch parameters, normalizes the current page with useParentPage, and creates
     * the binder interactor and the folder subscriber with this presenter as listener. Which of
     * transaction, signature file, attachments and page are non-null here decides the branch
     * reload takes later.
     */
    @Override
    public void initialize(PagerParams params) {
        Log.w(TAG, "initialize value=" + params);
        binder = params.getBinder();
        folder = params.getFolder();
        currentPage = params.getPage();
        useParentPage();
        transaction = params.getTransaction();
        loadAllPages = params.isFromTransaction();
        todo = params.getAttachments();
        signatureFile = params.getSignatureFile();
        binderInteractor = new BinderInteractor2();
        binderInteractor.addBinderListener(this);
        subFolderSubscriber = new BinderFileFolderInteractor();
        subFolderSubscriber.initializeWithDefaults(binder, this, null);
    }

    /**
     * Releases each loader that was created and nulls its field, so a later reload would build
     * fresh loaders. The view reference is left for release to clear.
     */
    @Override
    public void detach() {
        Log.w(TAG, "cleanup");
        if (pageLoader != null) {
            pageLoader.clearCache();
            pageLoader = null;
        }
        if (folderLoader != null) {
            folderLoader.cancel();
            folderLoader = null;
        }
        if (subFolderSubscriber != null) {
            subFolderSubscriber.cleanup();
            subFolderSubscriber = null;
        }
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
            binderInteractor = null;
        }
        if (attachmentLoader != null) {
            attachmentLoader.release();
            attachmentLoader = null;
        }
        if (extraLoader != null) {
            extraLoader.cancel();
            extraLoader = null;
        }
    }

    /**
     * Tells the view it is ready before any data is requested. It then loads the account only when
     * the binder's object id is non-empty; TextUtils.isEmpty also treats a null id as empty.
     * binder and binderInteractor come from initialize, which must have run.
     */
    @Override
    public void attachView(PagerView view) {
        this.view = view;
        this.view.onViewReady();
        if (!TextUtils.isEmpty(binder.getObjectId())) {
            binderInteractor.loadAccount(binder.getObjectId(), null);
        }
    }

    /**
     * Uses exactly one source: transaction, then signature file, then task attachments, then the
     * plain folder when a current page exists. When none applies, only a warning is logged and
     * callback is never called. Callback is also never called when reloading is disabled.
     */
    @Override
    public void reload(final Callback<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}", reloadEnabled);
        if(!reloadEnabled) { return; }
        if (transaction != null) {
            if (folderLoader == null) {
                folderLoader = new BinderTransactionInteractor2();
            }
            // Set on every call, including when the existing loader is reused, so it follows the
            // current transaction field.
            folderLoader.setTransaction(transaction, this);
            folderLoader.subscribeReferences3(true, new Callback<List<BinderEntity>>() {
                @Override
                public void onSuccess(List<BinderEntity> binders) {
                    // Resolves the document behind the current page so the reference holding it
                    // can be found in the loop below.
                    EntityBase fileOrPage = null;
                    EntityBase page = currentPage;
                    if (page != null) {
                        if (page instanceof Page) {
                            fileOrPage = ((Page) page).getFile();
                        } else if (page instanceof Document2) {
                            fileOrPage = (Document2) page;
                        }
                    }

                    List<EntityBase> pages = new ArrayList<>();
                    List<EntityBase> latest = new ArrayList<>();
                    // type of the reference holding the current file
                    int type = 0;
                    // Splits references by type: types 0 and 5 add to pages, type 10 adds to
                    // latest, and others add nothing. Each reference whose first file resolves to
                    // the current document records its type, and a later match overwrites an
                    // earlier one.
                    if (binders != null && !binders.isEmpty()) {
                        for (final BinderEntity binder : binders) {
                            if (binder.isOriginalFileDeleted()) {
                                continue;
                            }
                            int binderType = binder.getBinderType();
                            if (binderType == 0 ||
                                    binderType == 5) {
                                pages.addAll(collectPages(binder));
                            } else if (binderType == 10) {
                                latest.addAll(collectPages(binder));
                            }
                            List<EntityBase> files = binder.getReferenceFiles();
                            Document2 currentFile = null;
                            if (files != null && !files.isEmpty()) {
                                EntityBase entity = files.get(0);
                                if (entity instanceof Document2) {
                                    currentFile = (Document2) entity;
                                } else if (entity instanceof Page) {
                                    currentFile = ((Page) entity).getFile();
                                }
                            }
                            if (fileOrPage != null && currentFile != null) {
                                if (fileOrPage.equals(currentFile)) {
                                    type = binder.getBinderType();
                                }
                            }
                        }
                    }
                    // When the current document sits in a reference of any type other than 0 or 5,
                    // the delivered list becomes latest. Example: with references A (type 0, file
                    // F1) and B (type 10, file F2) and the current page in F2, type is 10, so only
                    // B's pages are delivered. With the current page in F1, or in no reference,
                    // type stays 0 and A's pages are delivered.
                    if (type != 0 && type != 5) {
                        pages = latest;
                    }
                    // The caller receives the list before the page loader starts; an empty list
                    // skips the loader entirely.
                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                    // Loads signed items for the folder owning the first delivered item, passing
                    // no callback, so results arrive only through the listener registered here.
                    if (!pages.isEmpty()) {
                        EntityBase entity = pages.get(0);
                        Folder parent = null;
                        if (entity instanceof Document2) {
                            parent = ((Document2)entity).getParent();
                        } else if (entity instanceof Page) {
                            Document2 file = ((Page)entity).getFile();
                            parent = file.getParent();
                        }
                        // The loop variable above hid the binder field only inside the loop; here
                        // binder is the field again, and that is what the listener is registered
                        // for.
                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractor();
                            pageLoader.addSignatureListener(binder, CorePagerPresenterImpl.this);
                        }
                        pageLoader.loadSignedItems(parent, null);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError3(errorCode, errorMsg);
                    }
                }
            });
        } else if (signatureFile != null) {
            // The signature file is handed over with this presenter as listener before the list of
            // signature references is requested.
            if (extraLoader == null) {
                extraLoader = new SignatureInteractorImpl();
            }

            extraLoader.uploadSignature(signatureFile, this);
            extraLoader.loadSignatures(new Callback<List<BinderEntity>>() {
                @Override
                public void onError3(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError3(errorCode, errorMsg);
                    }
                }

                @Override
                public void onSuccess(List<BinderEntity> transaction) {
                    // Each reference whose original is not deleted adds its items through
                    // collectPages, and the references' types play no part here.
                    List<EntityBase> pages = new ArrayList<>();
                    if (transaction != null && !transaction.isEmpty()) {
                        for (final BinderEntity binder : transaction) {
                            if (binder.isOriginalFileDeleted()) {   // skip items whose
                                continue;                           // original document is deleted
                            }
                            pages.addAll(collectPages(binder));
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                    // As in the transaction branch, the folder of the first item feeds the page
                    // loader, and an empty list skips it.
                    if (!pages.isEmpty()) {
                        EntityBase entity = pages.get(0);
                        Folder parent = null;
                        if (entity instanceof Document2) {
                            parent = ((Document2)entity).getParent();
                        } else if (entity instanceof Page) {
                            Document2 file = ((Page)entity).getFile();
                            parent = file.getParent();
                        }
                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractor();
                            pageLoader.addSignatureListener(binder, CorePagerPresenterImpl.this);
                        }
                        pageLoader.loadSignedItems(parent, null);
                    }
                }
            });
        } else if (todo != null) {
            Log.i(TAG, "reload: show todo attachments");
            // Created once and reused across reloads; detach releases it.
            if (attachmentLoader == null) {
                attachmentLoader = new TodoProfileInteractor();
            }
            // These listener callbacks only prompt the view; the item list comes from
            // subscribeReferences. Feed events go through onActivitiesUpdated so the same deletion
            // rules apply.
            attachmentLoader.bindTodo(todo, new BinderInteractor3.BinderListener() {
                @Override
                public void onReferencesAdded(List<BinderEntity> binders) {
                    if(view != null) {
                        view.showTodoItems(null);
                    }
                }

                @Override
                public void onActivitiesAdded(List<BinderFeed> events) { }

                @Override
                public void onActivitiesDeleted(List<BinderFeed> events) { }

                @Override
                public void onTodoUpdated() { }

                @Override
                public void onReferencesUpdated(List<BinderEntity> binders) {
                    if(view != null) {
                        view.setItems(null);
                    }
                }

                @Override
                public void onReferencesDeleted(List<BinderEntity> binders) {
                    if(view != null) {
                        view.showTodoItems(null);
                    }
                }

                @Override
                public void onTodoDeleted() { }

                @Override
                public void onTodoReminderUpdated() { }

                @Override
                public void onActivitiesUpdated(List<BinderFeed> events) {
                    CorePagerPresenterImpl.this.onActivitiesUpdated(events);
                }
            });
            // Starts the feed subscription with no callback; its events reach the listener bound
            // just above.
            attachmentLoader.subscribeActivities(null);
            attachmentLoader.subscribeReferences(new Callback<List<BinderEntity>>() {
                @Override
                public void onSuccess(List<BinderEntity> transaction) {
                    List<EntityBase> pages = new ArrayList<>();
                    if (transaction != null && !transaction.isEmpty()) {
                        for (final BinderEntity binder : transaction) {
                            if (binder.isOriginalFileDeleted()) {   // skip items whose
                                continue;                           // original document is deleted
                            }
                            pages.addAll(collectPages(binder));
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(pages);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMsg) {
                    if (callback != null) {
                        callback.onError3(errorCode, errorMsg);
                    }
                }
            });
            // Unlike the plain-page branch, callback is not passed to the page loader here, so
            // only subscribeReferences completes it.
            if (currentPage != null) {
                Log.i(TAG, "reload: show normal pages");
                if (pageLoader == null) {
                    pageLoader = new PageViewInteractor();
                    pageLoader.addSignatureListener(binder, this);
                }
                pageLoader.loadSignedItems(folder, null);
            }
        } else if (currentPage != null) {
            Log.i(TAG, "reload: show normal pages");
            // Only this branch hands callback to the page loader, so the caller's list comes from
            // loadSignedItems on the presenter's folder rather than from collectPages.
            if (pageLoader == null) {
                pageLoader = new PageViewInteractor();
                pageLoader.addSignatureListener(binder, this);
            }
            pageLoader.loadSignedItems(folder, callback);
        } else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    /**
     * Turns reloading off instead of reloading. Afterwards reload and onOfflineChanged return at
     * once and a result still in flight is dropped. Nothing in this class turns it back on.
     */
    @Override
    public void refresh() {
        reloadEnabled = false;
    }

}
