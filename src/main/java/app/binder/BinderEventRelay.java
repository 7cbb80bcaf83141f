/*
 * Relays ActionResult events posted on the default greenrobot EventBus to the binder presenter,
 * and handles one file-copy code itself. A single lazily created instance is subscribed by
 * register() and removed by unregister(), and setListener names the presenter that receives
 * forwarded results. Results whose extras set REQUEST_FROM to "MEET" are ignored. Code 121 turns
 * the payload into Document2 items and copies them into a binder through a
 * BinderFileFolderInteractor. Ten other codes each go to the matching BinderEventListener method,
 * and any other code is ignored.
 */
package app.binder;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import app.feed.model.ActionResult;
import app.files.FileItem;
import app.flags.FlagManager;
import app.livechat.MEPClientDelegate;
import app.resources.ChatFeature;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import com.belrazo.binder.model.entity.Folder;

public class BinderEventRelay {
    private static final String TAG = "a";

    /**
     * Created on the first register() call and kept afterwards; unregister() leaves it in place,
     * so a later register() reuses the same subscriber.
     */
    private static BinderEventRelay instance;
    /**
     * Weak, so the relay does not keep the presenter alive; once the presenter is collected, get()
     * yields null and forwarded codes are dropped without notice.
     */
    private static WeakReference<BinderPresenterImpl> listenerRef;

    private BinderEventRelay() {
    }

    /**
     * Safe to call repeatedly: register(this) runs only while isRegistered(this) reports false, so
     * the instance is added once.
     */
    public static void register() {
        if (instance == null) {
            instance = new BinderEventRelay();
        }
        instance.registerEventBus();
    }

    public static void unregister() {
        if (instance != null) {
            instance.unregisterEventBus();
        }
    }

    /**
     * Replaces any earlier presenter, so only the most recent one receives forwarded results.
     */
    public static void setListener(BinderPresenterImpl listener) {
        listenerRef = new WeakReference<>(listener);
    }

    /**
     * Returns null both before any setListener call and after the presenter is collected.
     */
    public static BinderPresenterImpl getListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    private void registerEventBus() {
        Log.d(TAG, "register()");
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * unregister(this) runs only when isRegistered(this) is true, so unregistering twice is
     * harmless.
     */
    private void unregisterEventBus() {
        Log.d(TAG, "unregister()");
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * No thread mode is given, so EventBus calls this on whichever thread posted the event.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        // Results tagged REQUEST_FROM "MEET" fall to the else branch and are ignored; results with
        // no extras at all pass this check.
        if (actionResult.getExtras() == null || !"MEET".equals(actionResult.getExtras().getString("REQUEST_FROM"))) {
            switch (actionResult.getCode()) {
                case 121:
                    // The payload must be a list of FileItem and the tag a Bundle carrying
                    // binder_id, and optionally a parceled BinderFolderVO and a sourceBoardId.
                    List<FileItem> files = (List) actionResult.getPayload();
                    Bundle tag = (Bundle) actionResult.getTag();
                    String binderIdString = tag.getString("binder_id", null);
                    // Nothing is copied when either the file list or binder_id is missing; only an
                    // error is logged.
                    if (files == null || binderIdString == null) {
                        Log.e(TAG, "Error, files or binder is null when import pages from binder.");
                        return;
                    }
                    List<Document2> documents = new ArrayList<>();
                    // Each FileItem's entity must be a Document2 for this cast to succeed.
                    for (FileItem fileItem : files) {
                        documents.add((Document2) fileItem.getEntity());
                    }
                    BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
                    // A bare BinderEntity with only its object id set identifies the target
                    // binder.
                    BinderEntity binderEntity = new BinderEntity();
                    binderEntity.setObjectId(binderIdString);
                    BinderFolderVO binderFolderVO = Parcels.unwrap(tag.getParcelable("BinderFolderVO"));
                    // With no BinderFolderVO in the tag, folder stays null, and null is what
                    // copyFiles receives.
                    Folder folder = null;
                    if (binderFolderVO != null) {
                        folder = binderFolderVO.toBinderFolder();
                    }
                    String sourceBoardId = tag.getString("sourceBoardId", null);
                    boolean isAsyncUploadEnabled = FlagManager.getInstance().isEnabled(ChatFeature.c0);
                    // The interactor is initialized with the target binder and given the chat
                    // content copier before copyFiles is called.
                    interactor.initializeWithDefaults(binderEntity, null, null);
                    interactor.setCopier(MEPClientDelegate.getChatContentHandler());
                    // Target names come from BinderFileUtil.makeUniqueNames applied to the
                    // documents and the extras' arg_file_list, the async flag comes from
                    // FlagManager, and the last two flag and value arguments are fixed at false
                    // and null.
                    interactor.copyFiles(documents, sourceBoardId, folder, BinderFileUtil.makeUniqueNames(documents, actionResult.getExtras().getStringArrayList("arg_file_list")), isAsyncUploadEnabled, false, null, new Callback<List<Document2>>() {
                        // Neither outcome uses its data beyond logging: error and success both
                        // clear the interactor's state, and the copied list is discarded.
                        @Override
                        public void onError3(int errorCode, String message) {
                            Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                            if (interactor != null) {
                                interactor.clearState();
                                return;
                            }
                        }

                        @Override
                        public void onSuccess(List<Document2> result) {
                            if (interactor != null) {
                                interactor.clearState();
                                return;
                            }
                        }
                    });
                    return;
                // Code 123 also requires non-null extras, so a result with no extras that passed
                // the outer check is dropped here, unlike every other forwarded code.
                case 123:
                    if (actionResult.getExtras() != null && !"MEET".equals(actionResult.getExtras().getString("REQUEST_FROM"))) {
                        if (listenerRef != null) {
                            // The stored presenter is cast to BinderEventListener before dispatch;
                            // each case below repeats this pattern for its own method.
                            BinderEventListener listener = (BinderEventListener) listenerRef.get();
                            if (listener != null) {
                                listener.onEvent123(actionResult);
                                return;
                            }
                            return;
                        }
                    }
                    return;
                case 128:
                    if (listenerRef != null) {
                        BinderEventListener listener2 = (BinderEventListener) listenerRef.get();
                        if (listener2 != null) {
                            listener2.onEvent128(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 129:
                    if (listenerRef != null) {
                        BinderEventListener listener3 = (BinderEventListener) listenerRef.get();
                        if (listener3 != null) {
                            listener3.onEvent129(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 132:
                    if (listenerRef != null) {
                        BinderEventListener listener4 = (BinderEventListener) listenerRef.get();
                        if (listener4 != null) {
                            listener4.onEvent132(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 136:
                    if (listenerRef != null) {
                        BinderEventListener listener5 = (BinderEventListener) listenerRef.get();
                        if (listener5 != null) {
                            listener5.onEvent136(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 145:
                    if (listenerRef != null) {
                        BinderEventListener listener6 = (BinderEventListener) listenerRef.get();
                        if (listener6 != null) {
                            listener6.onEvent145(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 162:
                    if (listenerRef != null) {
                        BinderEventListener listener7 = (BinderEventListener) listenerRef.get();
                        if (listener7 != null) {
                            listener7.onEvent162(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 165:
                    if (listenerRef != null) {
                        BinderEventListener listener8 = (BinderEventListener) listenerRef.get();
                        if (listener8 != null) {
                            listener8.onEvent165(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 198:
                    if (listenerRef != null) {
                        BinderEventListener listener9 = (BinderEventListener) listenerRef.get();
                        if (listener9 != null) {
                            listener9.onEvent198(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                case 215:
                    if (listenerRef != null) {
                        BinderEventListener listener10 = (BinderEventListener) listenerRef.get();
                        if (listener10 != null) {
                            listener10.onEvent215(actionResult);
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        } else {
            return;
        }
    }
}
