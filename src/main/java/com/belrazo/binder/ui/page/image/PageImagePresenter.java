/*
 * Presenter for one page's image and the annotation elements drawn on it. It loads the page
 * background as a blank page, a GIF original or a regular background image. It caches elements and
 * their svg tags by id, and turns the view's create, update and delete requests into interactor
 * calls. setPage must run first, because it creates the interactor that attachView, the element
 * methods and destroy rely on. attachView subscribes to elements and comments, detachView drops
 * the cache and the view, and destroy releases the interactor. The listener callbacks keep both
 * caches in step with server-side creations, updates and deletions.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.ApplicationDelegate;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.util.Log;

import app.util.CollectionUtils;
import core.AppContext;
import signature.SignatureHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class PageImagePresenter implements PageImageContract, BinderInteractor5.ActionListener {

    /**
     * Shared log tag, also used by the callback classes in this package.
     */
    static final String TAG = PageImageContract.class.getSimpleName();
    /**
     * Package-visible so the callback classes can reach it. It is null after detachView, so most
     * uses check it first.
     */
    ImagePageView2 view;
    /**
     * Created in setPage, cleared in destroy, and also used directly by the callback classes.
     */
    BinderInteractor5 interactor;
    private Page page;

    private Context context;

    /**
     * Element cache keyed by id. Update, delete, edit checks and resource lookups read from it,
     * and destroy sets it to null.
     */
    private Map<String, Element2> elements = new HashMap<>();
    /**
     * Last known svg tag per element id. onItemsLoaded compares against it to skip updates that
     * change nothing.
     */
    private Map<String, String> svgTags = new HashMap<>();
    /**
     * Local path of the last image shown, from either download, reused by onComplete.
     */
    private String backgroundPath;
    /**
     * Non-null only while view.onElementsUpdated runs. During that call isElementEditable treats
     * the listed ids as editable.
     */
    private List<Element2> updatingElements = null;
    /**
     * True once the original image has been shown. It blocks repeat original downloads and is
     * reset when the background image loads.
     */
    private boolean originalRequested = false;

    /**
     * The interactor takes a list, so the single element is wrapped in a one-item list. On success
     * the signature is marked changed, the view refreshes the element, and then the caller is
     * told.
     */
    private void deleteSignatureElement(final Element2 element, final Callback<Void> callback) {

        List<Element2> elements = new ArrayList<>(1);
        elements.add(element);

        interactor.deleteSignatureElements(elements, new Callback<Void>() {

            @Override
            public void onSuccess(Void response) {
                AppContext.getInstance().setSignatureChanged(true);
                Log.i(TAG, "deleteSignatureElements() - onCompleted called with: response = {}", response);
                if (view != null) {
                    view.refreshElement(element);
                }
                if (callback != null) {
                    callback.onSuccess(null);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteSignatureElements() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                handleError(errorCode, errorMessage, callback);
            }
        });
    }

    /**
     * 3000 maps to the edit-not-allowed message and any other code to a generic error. The caller
     * callback is notified only while a view is attached; with no view nothing happens at all.
     */
    final void handleError(int errorCode, String errorMessage, final Callback<Void> callback){
        if (view != null) {
            if (errorCode ==3000){
                view.showEditNotAllowed();
            }else {
                view.showError();
            }
            if (callback != null) {
                callback.onError3(errorCode, errorMessage);
            }
        }
    }

    @Override
    public void detachView() {
        // Only the element cache is cleared. svgTags keeps its entries, so later onItemsLoaded
        // calls still compare against tags seen before detaching.
        elements.clear();
        view = null;
    }

    /**
     * Each comment result goes straight to the view. Errors are only logged, and the subscription
     * is made again by every position event callback below.
     */
    private void subscribeComments() {
        interactor.subscribePositionComments(new Callback<List<Position>>() {

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "subscribeComments - onError() called with: errorCode = {}, message = {}", errorCode, message);
            }

            @Override
            public void onSuccess(List<Position> events) {
                Log.d(TAG, "onCompleted() called with: response = {}", events);
                if (view != null) {
                    view.showComments(events);
                }
            }
        });
    }

    @Override
    public void setPage(Page page) {
        // A null page is replaced by an empty Page, so loadImage and onComplete can read it
        // without a null check.
        this.page = page;
        if (this.page == null) {
            this.page = new Page();
        }

        // Each call builds a new interactor, registers this presenter as its ActionListener and
        // subscribes it. attachView therefore has to come after this.
        interactor = new PageProfileInteractorImpl();
        interactor.registerListener(page, this);
        interactor.subscribe();
    }

    @Override
    public void destroy() {
        // The interactor's listeners are cleared so no more callbacks reach this presenter.
        // Afterwards elements and interactor are both null, and only setPage creates a new
        // interactor.
        if (interactor != null) {
            interactor.clearListeners();
            interactor = null;
        }
        elements = null;
        context = null;
    }

    /**
     * Needs setContext to have been called. Returns false when the system reports no Wi-Fi network
     * info.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWiFi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWiFi != null) {
            return mWiFi.isConnected();
        }

        return false;
    }

    @Override
    public void loadImage() {
        // Page type 0 is shown as a blank page with no download.
        if (page.getPageType() == 0) {
            if (view != null) {
                view.showBlankPage();
            }
        } else if (page.isGifImage()) {
            // Large GIFs off Wi-Fi wait for the user to confirm the download
            if (!isWifiConnected() && !page.isOriginalImageExist() && page.getOriginalResource() != null && page.getOriginalResource().getContentLength() > 2097152) {
                if (view != null) {
                    view.setDownloadPromptVisible(true);
                }
            } else {
                if (view != null) {
                    view.setDownloadPromptVisible(false);
                }
                // GIFs are always shown from the original image, never from the background
                // rendition.
                downloadOriginalImage(true);
            }
        } else {
            // Show progress while the background image is downloaded
            if (view != null) {
                view.showProgress();
            }
            // Byte progress is ignored. A string property delivers the local path, and an int
            // property reports a failure that only hides the progress.
            page.createBackgroundPath(new ObjectRef.UpdateListener() {
                @Override
                public void onLongProperty(String field, long bytesRead, long contentLength) {
                }

                @Override
                public void onStringProperty(String field, String value) {
                    Log.d(TAG, "downloadBackgroundPath {}", value);
                    backgroundPath = value;
                    if (view != null) {
                        // Showing the background version clears the flag, so a later
                        // downloadOriginalImage call can fetch the original. This happens only
                        // while a view is attached.
                        originalRequested = false;
                        // Rotation is reduced modulo 360, so 450 becomes 90. The false argument
                        // marks this as the non-original image.
                        view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGifImage(), false, page.getMimeType());
                        view.hideProgress();
                    }
                }

                @Override
                public void onIntProperty(String field, int errorCode, String err) {
                    Log.e(TAG, "onError() called with: errorCode = [" + errorCode + "], errorMessage = [" + err + "]");
                    if (view != null) {
                        view.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void attachView(ImagePageView2 view) {
        // Needs setPage first, since the element and comment subscriptions go through the
        // interactor it created.
        this.view = view;

        interactor.subscribeElements(new Callback<List<Element2>>() {

            @Override
            public void onSuccess(List<Element2> elements) {
                Log.i(TAG, "onCompleted called with: response = {}", elements);

                // An explicit iterator allows removal during the loop without a
                // ConcurrentModificationException. Signature elements with no signee are dropped
                // from the list and never cached, so the view never receives them.
                for (Iterator<Element2> iterator = elements.iterator(); iterator.hasNext();) {
                    Element2 element = iterator.next();
                    if (SignatureHelper.isSignatureType(element.getSvgTagType())) {
                        if (element.toSignatureElement().getSignee() != null) {
                            PageImagePresenter.this.elements.put(element.getId(), element);
                            PageImagePresenter.this.svgTags.put(element.getId(), element.getSvgTag());
                        } else {
                            // Remove the current element
                            iterator.remove();
                        }
                    } else {
                        PageImagePresenter.this.elements.put(element.getId(), element);
                        PageImagePresenter.this.svgTags.put(element.getId(), element.getSvgTag());
                    }
                }

                // The view is told only when at least one element is left after signee-less
                // signatures are removed.
                if (PageImagePresenter.this.view != null && !elements.isEmpty()) {
                    PageImagePresenter.this.view.onElementsLoaded(elements);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                // Subscription errors are only logged, and the view keeps whatever elements it
                // already has.
                Log.e(TAG, "subscribeElements - onError called with: errorCode = {}, message = {}", errorCode, message);
            }
        });

        subscribeComments();
    }

    @Override
    public void downloadOriginalImage(boolean showProgressDialog) {
        // Returns without a callback when there is no page or the original has already been shown.
        if (page == null) {
            return;
        }
        if (originalRequested) {
            return;
        }
        // The flag below is set only on success, so two calls made before the path arrives both
        // start a download.
        if (view != null && showProgressDialog) {
            view.showProgress();
        }

        page.createOriginalImagePath(new ObjectRef.UpdateListener() {
            @Override
            public void onLongProperty(String field, long bytesRead, long contentLength) {

            }

            @Override
            public void onStringProperty(String field, String value) {
                Log.d(TAG, "downloadOriginalImage {}", value);
                backgroundPath = value;
                if (view != null) {
                    // Marks the original as shown, which blocks further downloads and lets
                    // onComplete redisplay the original.
                    originalRequested = true;
                    view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGifImage(), true, page.getMimeType());
                    view.hideProgress();
                }
            }

            @Override
            public void onIntProperty(String field, int errorCode, String errorMessage) {
                Log.e(TAG, "downloadOriginalImage errorCode={}, errorMessage={}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /************************* elements callback *********************************/
    @Override
    public void onItemsLoaded(List<Element2> elements) {
        Log.i(TAG, "onPageElementsUpdated called with: elements = {}", elements);

        List<Element2> updateList = new ArrayList<>();
        for (Element2 element : elements) {
            if (svgTags.containsKey(element.getId()) && svgTags.get(element.getId()).equals(element.getSvgTag())) {
                Log.w(TAG, "onPageElementsUpdated: the element svg tag was not updated {}", element.getId());
            } else {
                updateList.add(element);
                svgTags.put(element.getId(), element.getSvgTag());
            }
        }
        if (view != null && !updateList.isEmpty()) {
            // The list is published only for the duration of the view call, so isElementEditable
            // can recognise elements currently being redrawn.
            updatingElements = updateList;
            view.onElementsUpdated(updateList);
            updatingElements = null;
        }
    }

    @Override
    public void onEventsLoaded(List<Position> positions) {
        subscribeComments();
    }

    @Override
    public void onMembersUpdated(List<Element2> elements) {
        Log.i(TAG, "onPageElementsDeleted called with: elements = {}", elements);

        for (Element2 element : elements) {
            PageImagePresenter.this.elements.remove(element.getId());
            PageImagePresenter.this.svgTags.remove(element.getId());
        }

        if (view != null) {
            view.onElementsDeleted(elements);
        }

    }

    @Override
    public void onEmpty() {

    }

    @Override
    public void onLoadStart() {

    }

    @Override
    public void onEventsUpdated(List<Position> positions) {
        subscribeComments();
    }

    @Override
    public void onEventsChanged(List<Position> positions) {
        subscribeComments();
    }

    @Override
    public void onItemsChanged(List<Element2> elements) {
        Log.i(TAG, "onPageElementsCreated called with: elements = {}", elements);

        for (Element2 element : elements) {
            PageImagePresenter.this.elements.put(element.getId(), element);
            PageImagePresenter.this.svgTags.put(element.getId(), element.getSvgTag());
        }

        if (view != null) {
            view.onElementsCreated(elements);
        }
    }

    @Override
    public boolean isElementEditable(String elementId) {
        if (!view.canEdit()) {
            return false;
        }

        if (!CollectionUtils.isEmpty(updatingElements)) {
            for (Element2 element : updatingElements) {
                // Ids are compared ignoring case here, while the cache lookup below is
                // case-sensitive.
                if (elementId.equalsIgnoreCase(element.getId())) {
                    return true;
                }
            }
        }

        Element2 element4 = elements.get(elementId);
        if (element4 == null) {
            return true;
        }

        if (SignatureHelper.isSignatureType(element4.getSvgTagType())) {
            return true;
        }
        User2 user = element4.getCreator();
        return user == null || user.isMyself();
    }

    @Override
    public void onComplete() {
        if (view != null && page.getPageType() != 0) {
            if ((AppContext.getInstance().getSigningMode() == 0)) {
                // The original flag is passed only when the original was shown and the page is not
                // a TIFF; otherwise the image is shown as the non-original.
                if (originalRequested && !page.isTiffImage()) {
                    view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGifImage(), true, page.getMimeType());
                } else {
                    view.showImage(backgroundPath, (int) (page.getRotate() % 360), page.isGifImage(), false, page.getMimeType());
                }

            }
        }
    }

    /************************* elements callback *****************************************/

    @Override
    public void createElement2(final String elementId, final String binderSvgContent, final int elementType,
        List<String> names, List<String> paths, final Callback<Void> callback) {

        // Signature elements first pass a view edit check, then go through fetchPage and the
        // CreateElementCallback chain. Other elements go through searchItems, and success swaps
        // the temporary id for the server id and reports success.
        Log.d(TAG, "createElement() called with: " + "id = [" + elementId + "], svgTag = [" + binderSvgContent + "], elementType = [" + elementType + "]," + " names = [" + names + "], paths = [" + paths + "]");

        // 1. check if it is an e-signature element
        if (SignatureHelper.isSignatureType(elementType)) {
            // Only signature elements get an edit check before creation.
            if(!this.view.canEdit()){
                handleError(3000,null,callback);
                return;
            }

            // The assignee is read from AppContext now and kept by CreateElementCallback for the
            // whole chain.
            Signature assignee = AppContext.getInstance().getAssignee();
            interactor.createSignatureElement(binderSvgContent, elementType, new CreateElementCallback(this,elementId, assignee, names, binderSvgContent, paths, callback));
        } else {
            interactor.createElement(binderSvgContent, elementType, names, paths, new Callback<Element2>() {
                @Override
                public void onSuccess(Element2 element) {
                    Log.i(TAG, "createElement() - onCompleted called with: response = {}", element);
                    if (view != null) {
                        // On success the view's temporary id is replaced with the server id before
                        // the caller is told.
                        view.replaceElementId(elementId, element.getId());
                    }
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "createElement() - onError called with: errorCode = {}, message = {}", errorCode, message);
                    handleError(errorCode,message,callback);
                }
            }, false);
        }
    }

    @Override
    public void updateElement2(final String elementId, final String binderSvgContent, final int elementType,
                               List<String> names, List<String> paths, final Callback<Void> callback) {
        Log.i(TAG, "updateElement() called with: id = {}, svgTag = {}, elementType = {}, names = {}, paths = {}", elementId, binderSvgContent, elementType, names, paths);
        // Every update first needs edit permission. Error 3000 makes handleError show the
        // edit-not-allowed message.
        if(!this.view.canEdit()){
            handleError(3000,null,callback);
            return;
        }
        // Drop "binder.data" resources that are outside the current data path
        List<String> tempNames = new ArrayList<>();
        List<String> tempPaths = new ArrayList<>();
        // Filtering runs only when both lists are non-empty, and the name at each kept path's
        // index is kept with it. A path containing "binder.data" but not the current data path is
        // dropped together with its name; a path without "binder.data" is always kept. If either
        // list is null or empty, both filtered lists stay empty.
        if (paths !=null && !paths.isEmpty() && names != null && !names.isEmpty()) {
            ListIterator<String> iter = paths.listIterator();
            while (iter.hasNext()) {
                int pos = iter.nextIndex();
                String path = iter.next();
                if (path.contains("binder.data")){
                    if (path.contains(ApplicationDelegate.getBinderDataPath())) {
                        tempPaths.add(path);
                        tempNames.add(names.get(pos));
                    }else {
                        continue;
                    }
                }else {
                    tempPaths.add(path);
                    tempNames.add(names.get(pos));
                }
            }
        }
        Log.i(TAG, "After remove unnecessary resources: updateElement called with: id = {}, svgTag = {}, names = {}, paths = {}", elementId, binderSvgContent, tempNames, tempPaths);
        // Signature updates depend on the signing mode: mode 1 sends a server update, while modes
        // 2 and 4 sign offline. Any other mode does nothing and never calls the caller callback.
        if (SignatureHelper.isSignatureType(elementType)) {
            if (AppContext.getInstance().getSigningMode() == 1) {
                // Marked changed before the request, so the flag is set even if the update fails.
                AppContext.getInstance().setSignatureChanged(true);
                // Only this branch and the non-signature branch use the filtered lists; offline
                // signing below uses the names and paths as given.
                interactor.updateSignatureElement( elements.get(elementId), binderSvgContent, tempNames, tempPaths, new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "updateSignatureElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        handleError(errorCode,errorMessage,callback);
                    }

                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "updateSignatureElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }
                });
            } else if (AppContext.getInstance().getSigningMode() == 2 || AppContext.getInstance().getSigningMode() == 4) {
                SignatureElement element;
                // An element missing from the cache is logged and the request ends without calling
                // the caller callback.
                if(elements.get(elementId) == null) {
                    element= null;
                }else {
                    element = elements.get(elementId).toSignatureElement();
                }
                if (element == null) {
                    Log.e(TAG, "binderSignatureElement is null");
                    return;
                }

                // Tag type 100 is always flagged as signed; other types take their signed state
                // from AppContext by element id.
                if(element.getSvgTagType() == 100){
                    element.setSignedFlag(true);
                }else{
                    element.setSignedFlag(AppContext.getInstance().isSigned(elementId));
                }

                if (names != null && names.size() > 0) {
                    final SignatureElement element1 = element;
                    // The first name is sent, and the first path or an empty string when there are
                    // no paths. Only this branch tells the view the element is signed.
                    interactor.signElementOffline(element, binderSvgContent, names.get(0), paths == null || paths.isEmpty() ? "" : paths.get(0), new Callback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (view != null) {
                                view.onElementSigned(element1.getId());
                            }
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode,errorMessage,callback);
                        }
                    });
                } else {
                    // Without names nothing is attached to the signature, and the view is not told
                    // the element is signed.
                    interactor.signElementOffline(element, binderSvgContent, null, null, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "signElementOffline - onCompleted() called with: response = {}", response);
                            if (callback != null) {
                                callback.onSuccess(null);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TAG, "signElementOffline - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode,errorMessage,callback);
                        }
                    });
                }
            }
        } else {
            // Non-signature elements are updated from the cached element with the filtered
            // resource lists.
            interactor.updateElement( elements.get(elementId), binderSvgContent, tempNames, tempPaths, new Callback<Element2>() {
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e(TAG, "updateElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                    handleError(errorCode,errorMessage,callback);
                }

                @Override
                public void onSuccess(Element2 response) {
                    Log.i(TAG, "updateElement() - onCompleted called with: response = {}", response);
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                }
            });
        }
    }

    @Override
    public void deleteElement2(final String elementId, final int elementType, final Callback<Void> callback) {
        Log.i(TAG, "deleteElement() called with: id = {}, elementType = {}", elementId, elementType);
        // Deletion needs edit permission, the same check as updates.
        if(!this.view.canEdit()){
            handleError(3000,null,callback);
            return;
        }
        // 1. if it is e-signature item, we need to unassign current user first.
        if (elements.containsKey(elementId)) {
            if (SignatureHelper.isSignatureType(elementType)) {
                // In signing mode 1 the element is unassigned through unassignSignatureElement first, and deleted
                // only after that succeeds. It is looked up again when the unassign completes.
                if (AppContext.getInstance().getSigningMode() == 1) {

                    interactor.unassignSignatureElement(elements.get(elementId), new Callback<Void>() {
                        @Override
                        public void onSuccess(Void response) {
                            Log.i(TAG, "unassignSignatureElement - onCompleted() called with: response = {}", response);
                            deleteSignatureElement(elements.get(elementId), callback);
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                            Log.e(TAG, "unassignSignatureElement - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                            handleError(errorCode,errorMessage,callback);
                        }
                    });
                } else {
                    // Outside signing mode 1 the signature element is deleted without unassigning
                    // it first.
                    deleteSignatureElement(elements.get(elementId), callback);
                }
            } else {
                interactor.deleteElement(elements.get(elementId), new Callback<Void>() {

                    @Override
                    public void onSuccess(Void response) {
                        Log.i(TAG, "deleteElement() - onCompleted called with: response = {}", response);
                        if (callback != null) {
                            callback.onSuccess(null);
                        }
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteElement() - onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        // 404 is silently ignored: no error is shown and the caller callback is
                        // not called.
                        if (errorCode != 404) {
                            handleError(errorCode,errorMessage,callback);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void fetchResourcePath2(String id, String resourceId, final Callback<String> callback) {
        Log.d(TAG, "fetchResourcePath() called with: id = [" + id + "], name = [" + resourceId + "]");

        // Unknown ids return without calling the callback. The callback must be non-null, since
        // both results are passed to it without a check.
        final Element2 element = elements.get(id);
        if (element == null) {
            return;
        }

        element.fetchResourcePath(resourceId, new Callback<String>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchResourcePath: onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                callback.onError3(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(String path) {
                callback.onSuccess(path);
            }
        });
    }

    @Override
    public void setContext(Context context) {
        // Needed before loadImage reaches the GIF branch, because isWifiConnected reads the
        // connectivity service from it.
        this.context = context;
    }

}
