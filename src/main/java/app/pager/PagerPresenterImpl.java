/*
 * Presents a binder's pages and files to a PagerView and drives the signing of a signature file on
 * those pages, along with sharing, copying, moving, renaming, pinning and to-do creation. The
 * lifecycle starts with initialize, which builds the interactors and registers for bus events,
 * then attachView, which starts loading the binder. The load callbacks onOfflineChanged and
 * onSyncStarted fetch privileges, members, tags and bots; once a signature file is set, they load
 * its pages and collect the current signee's elements in startMySign. Most operations create a
 * short-lived interactor, issue one request and report the result to the view, which can be null
 * at any time, so callbacks test it before use. State shared across calls includes the open
 * signatureFile, the collected signElements and elementPages, the submitting flag, and the email
 * fields whose content a later share-by-email bus event sends.
 */
package app.pager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;

import app.ApplicationDelegate;
import draft.ChatMessageDraft;
import app.common.SelectionState;
import core.AppContext;
import app.feature.FeatureConfigHolder;
import app.feed.PinManager;
import app.feed.model.ActionResult;
import app.feed2.ActionObjectSubscriber;
import app.files.AttachmentProvider;
import app.files.FileItem;
import app.flags.FlagManager;
import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;
import app.thirdparty.ThirdPartyCallback;
import app.resources.ChatFeature;
import signature.SignatureHelper;
import util.FileNames;
import app.ui.BaseView;
import app.util.LocalBoardUtils;
import richtext.EmojiReplacer;

import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderFlowInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageViewInteractor;
import com.belrazo.binder.model.interactor.ParticipantInteractor;
import com.belrazo.binder.model.interactor.RecordingUrlRequest;
import com.belrazo.binder.model.interactor.SignatureInteractor;
import com.belrazo.binder.model.interactor.TodoProfileInteractor;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

/**
 * Besides presenting, the class listens for binder, comment, content and signature-file events;
 * initialize and attachView register it with the interactors that deliver them.
 */
public class PagerPresenterImpl implements PagerPresenter, BinderContentInteractor2.BinderListener, AttachmentProvider, BinderContentInteractor2.SignatureFilesListener, BinderInteractor.BinderListener, BinderInteractor.CommentListener {
    /**
     * The page types accepted by isPageSelected. The same values are sent as the page type
     * white list in finishSigning.
     */
    private static final Integer[] stampIds = {0, 10, 20, 50, 60};
    /**
     * The view that receives results. It is null before attachView and after detachView, so
     * callbacks that may arrive late test it before use.
     */
    PagerView view;
    /**
     * Element interactor bound to the page of the last onPageCreated or onPageZoomed call;
     * detachView clears its listeners and drops it.
     */
    private BinderInteractor5 elementInteractor;
    BinderInteractor binderInteractor;
    /**
     * Taken from the has_board_owner_delegate key of fetchOwnerCap in onSyncStarted; it stays
     * false until that reply arrives.
     */
    private boolean hasBoardOwnerDelegate;
    private BinderContentInteractor2 fileInteractor;
    /**
     * Flow of the item passed to subscribeFlow most recently; each subscribeFlow call replaces it,
     * and toggleFlag sets the bookmark through it.
     */
    private ParticipantInteractor flowInteractor;
    /**
     * Subscription to the open signature file, replaced in onSignatureCreated and cleaned up in
     * cleanup.
     */
    private ActionObjectSubscriber pageSubscription;
    private String binderId;
    BinderEntity binder;
    SignatureFile signatureFile;
    /**
     * The signature file this presenter is deleting, so that onSignatureFilesDeleted can tell this
     * deletion apart from one made elsewhere; a successful delete clears it.
     */
    private SignatureFile deletingSignatureFile;
    /**
     * False while onSignatureCreated loads pages; the binder load callbacks reload pages only
     * while it is false.
     */
    private boolean pagesLoaded;
    private SignatureInteractor pageInteractor;
    /**
     * Binder tags from fetchOwnerCap. While it is null, isSaving answers true, and so does
     * isReadOnly unless the binder is a group conversation.
     */
    private Map<String, String> binderTags;
    private PinManager pinInteractor;
    /**
     * The current signee's signature elements, in the order the page callbacks of startMySign add
     * them; findNextSignatureElement walks this list.
     */
    private List<SignatureElement> signElements = new ArrayList<>();
    /**
     * Maps each collected element to the page it sits on. startMySign creates it lazily, so
     * findPage needs a run of startMySign first.
     */
    private Map<SignatureElement, Page> elementPages;
    /**
     * Compared in onBinderRemoved; shouldOpenAfterCreate is true while it is set.
     */
    private Document2 pendingFile;
    /**
     * Privilege sets per access level, read by getPermissions. They stay null until
     * fetchBinderPrivileges gets a reply or falls back to its fixed defaults on error.
     */
    private SelectionState ownerPrivileges;
    private SelectionState editorPrivileges;
    private SelectionState viewerPrivileges;
    /**
     * Resource sent when a bus event asks for link type 2. onBinderOpened sets it for a signature
     * file, and it is cleared once the email request ends.
     */
    private Resource emailFile = null;
    /**
     * Pages sent for link type 1. onPageRenamed sets them once a public URL is known, and they are
     * cleared once the email request ends.
     */
    private List<Page> emailPages = null;
    /**
     * Files sent for link type 3. onBinderOpened replaces its contents with the one opened file;
     * sending does not clear it.
     */
    private List<Document2> emailFiles = new ArrayList<>();
    /**
     * Scratch flags for the mode-4 branch of isAllSigned; each call of that branch resets them
     * before scanning.
     */
    private boolean hasSignedAll = false;
    private boolean hasSignedAllElements = false;
    /**
     * True while a submitSignatureFile request is in flight. onSignatureFilesUpdated also sets it
     * after it shows a result, so its first branch does not fire twice.
     */
    private boolean submitting = false;
    /**
     * Set by the first binder load callback. Before that, startMySign refuses to run unless the
     * board is anonymous, and onSignatureCreated ignores load errors.
     */
    private boolean binderLoaded = false;
    /**
     * Callback given to saveSignature; it is invoked with null at the end of each startMySign run
     * that gets past the load check.
     */
    private Callback<Void> onSignedCallback;
    boolean withAnnotation;
    /**
     * Members plus teams from the last retrieveMembers reply; onPageCreated passes them to
     * showSelection.
     */
    private List<BoardUser> teams = new ArrayList<>();
    /**
     * Palettes cycled over the signees in onSignatureSaved; onFilesMoved sets them, and mode 3 of
     * onSignatureFilesUpdated uses them.
     */
    private String[] penColors;
    private String[] highlightColors;
    /**
     * Set by handleTags from the social-suspended tag; while it is true, isOffline returns true.
     */
    private boolean socialSuspended;

    /**
     * Replaces the shared elementInteractor with a fresh one bound to binderPage. It clears the
     * previous interactor's listeners first so the old page stops reporting. onPageCreated and
     * onPageZoomed call it before each element request.
     */
    private void initElementInteractor(Page binderPage) {
        if (elementInteractor != null) {
            elementInteractor.clearListeners();
        }
        elementInteractor = new PageProfileInteractorImpl();
        // The action listener is registered with empty callbacks, so element changes are not
        // relayed to the view from here.
        elementInteractor.registerListener(binderPage, new BinderInteractor5.ActionListener() {
            @Override
            public void onLoadStart() {}

            @Override
            public void onItemsLoaded(List<Element2> items) {}

            @Override
            public void onEventsLoaded(List<Position> binderEvents) {}

            @Override
            public void onEmpty() {}

            @Override
            public void onMembersUpdated(List<Element2> positions) {}

            @Override
            public void onEventsUpdated(List<Position> binderEvents) {}

            @Override
            public void onItemsChanged(List<Element2> items) {}

            @Override
            public void onComplete() {}

            @Override
            public void onEventsChanged(List<Position> binderEvents) {}
        });
        elementInteractor.setListener(MEPClientDelegate.getChatContentHandler());
        ThirdPartyCallback mentionViewModel = MEPClientDelegate.getThirdPartyCallback();
        // The observer opens a draft and its attachment through the third-party callback only when
        // one is set; otherwise null is passed.
        if (mentionViewModel != null) {
            elementInteractor.observe((item, attachable) -> openMeetFile(mentionViewModel, item, attachable));
        } else {
            elementInteractor.observe(null);
        }
    }

    /**
     * Finds a name for path that is unique among the files of parentFolder in binder binderId and
     * passes it to callback. On a listing error the callback still gets onSuccess, with null, so
     * callers must accept a null name.
     */
    private void fetchSubFilePath(String binderId, Folder parentFolder, String path, final Callback<String> callback) {
        BinderFileFolderInteractor interactor = new BinderFileFolderInteractor();
        // A throwaway interactor for the target binder; clearState releases it after either
        // outcome.
        interactor.initializeWithDefaults(new BinderEntity(binderId), null, null);
        interactor.subscribeFiles(parentFolder, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> object) {
                callback.onSuccess(BinderFileUtil.makeUniqueNameAmong(path, object));
                interactor.clearState();
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "subscribeSubFiles(), errorCode={}, message={}",
                        code, message);
                callback.onSuccess(null);
                interactor.clearState();
            }
        });
    }

    /**
     * Replaces any earlier flow subscription with one for item, so only one item's activity is
     * watched at a time. Added or updated activity makes the view redraw that item's comment
     * count; deletions are not reported.
     */
    private void subscribeFlow(final BoardItem item) {
        if (flowInteractor != null) {
            flowInteractor.unsubscribe();
            flowInteractor = null;
        }
        flowInteractor = new BinderFlowInteractor();
        flowInteractor.init(item, null, new ParticipantInteractor.ParticipantListener() {
            @Override
            public void onActivitiesAdded(List<BinderFeed> addedParticipants) {
                if (view != null)
                    view.showPageCount(item.getCommentCount());
            }

            @Override
            public void onActivitiesUpdated(List<BinderFeed> addedParticipants) {
                if (view != null)
                    view.showPageCount(item.getCommentCount());
            }

            @Override
            public void onActivitiesDeleted(List<BinderFeed> removedParticipants) {

            }
        });
        flowInteractor.subscribeActivities(null);
    }

    /**
     * Handles the bus result of a move request. It acts only when extras exist, action_module is 0
     * and the entity unwraps to a BinderFileVO; any other case returns without a message.
     */
    private void handleMoveFiles(ActionResult actionResult) {
        Bundle extras = actionResult.getExtras();
        if (extras == null) {
            return;
        }
        int action = extras.getInt("action_module");
        if (action != 0) {
            return;
        }
        Object object = Parcels.unwrap(extras.getParcelable("entity"));
        if (!(object instanceof BinderFileVO)) {
            return;
        }

        // The moved file is described only by the item id and object id carried in the VO.
        Document2 targetFile = new Document2();
        BinderFileVO fileVO = (BinderFileVO) object;
        targetFile.setId(fileVO.getItemId());
        targetFile.setObjectId(fileVO.getObjectId());
        List<Document2> fileList = new ArrayList<>();
        fileList.add(targetFile);
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(actionResult.getExtras().getParcelable("BinderFolderVO"));
        // Without a folder VO, moveFiles receives a null folder.
        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
        UserBinder binder = (UserBinder) actionResult.getPayload();
        final UserBinder ub = binder;
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        // Unlike handleCopyFile, the source binder here is the one binderInteractor reports.
        interactor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        // Target names are made unique against the names listed in arg_file_list before the move.
        List<String> fileNames = BinderFileUtil.makeUniqueNames(fileList, extras.getStringArrayList("arg_file_list"));
        interactor.moveFiles(fileList, ub, folder, fileNames, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                if(view != null){
                    // On success the view is shown the destination binder taken from the result's
                    // payload.
                    view.showUserBinder(ub);
                }
            }

            @Override
            public void onError3(int code, String message) {
                if(view != null){
                    view.showErrorCode(code, message);
                }
                Log.e("PagerPresenter", "Error when moveFiles: errorCode = {}, message = {}", code, message);
            }
        });
    }

    /**
     * Tells the view that the entity carried in the result's tag was removed; the tag is cast to
     * EntityBase without a check.
     */
    private void handleFileEvent(ActionResult actionResult) {
        EntityBase ebTarget = (EntityBase) actionResult.getTag();
        if (view != null) {
            view.showFileRemoved(ebTarget);
        }
    }

    /**
     * Passes callback a signature name that does not clash with an existing signature file.
     * Without a file interactor, or when the listing fails, fileName comes back unchanged.
     */
    private void appendSignatures(String fileName, final Callback<String> callback) {
        if (fileInteractor == null) {
            callback.onSuccess(fileName);
            return;
        }

        /*
         * Makes the name unique among the names of the existing signature files.
         */
        final String name = fileName;
        fileInteractor.subscribeSignatureFiles(new Callback<List<SignatureFile>>() {
            @Override
            public void onSuccess(List<SignatureFile> object) {
                List<String> names = new ArrayList<>(object.size());
                for (SignatureFile sf : object) {
                    names.add(sf.getName());
                }
                callback.onSuccess(BinderFileUtil.makeUniqueFileName(name, names));
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // A failed listing does not block signing; the original name is used as it is.
                callback.onSuccess(name);
            }
        });
    }

    /**
     * Scans the tags for the social-suspended key, and only the first match counts. A value of "1"
     * marks the binder suspended and any other value clears the mark; the view is asked to show
     * its no-binder state in both cases. A null list, or a list without the key, changes nothing.
     */
    private void handleTags(List<KeyValue> tags) {
        if (tags != null) {
            for (KeyValue t : tags) {
                if (t.getKey().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(t.getValue());
                    if (view != null) {
                        view.showNoBinder();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Starts signing for a Document2, or for a Page by way of its file; any other entity is
     * ignored. A view must be attached, because it shows a busy indicator first. The file's base
     * name goes through appendSignatures before SignatureNameCallback receives it.
     */
    private void startSign(EntityBase binder, boolean withAnnotation) {
        Document2 binderFile = null;
        if (binder instanceof Document2) {
            binderFile = (Document2) binder;
        } else if (binder instanceof Page) {
            Page page = (Page) binder;
            binderFile = page.getFile();
        } else {
            return;
        }

        if (view == null) {
            return;
        }
        view.showBusyIndicator();

        final Document2 filex = binderFile;
        final boolean withAnnotationx = withAnnotation;
        String name = FileNames.getBaseName(binderFile.getName());
        appendSignatures(name, new SignatureNameCallback(this, filex, withAnnotationx));
    }

    /**
     * Creates a signee on the first page of signatureFile, using the user's profile settings.
     * Success hides the busy indicator and reports the file as created; failure hides it and
     * dismisses the dialog.
     */
    final void requestSignature(SignatureFile signatureFile) {
        BinderInteractor5 pageProfileInteractor = new PageProfileInteractorImpl();
        final SignatureFile fileX = signatureFile;
        pageProfileInteractor.registerListener(signatureFile.getFirstPage(), null);
        pageProfileInteractor.createSignee(MyProfileInteractorImpl.getInstance().getSettings(), new Callback<Signature>() {
            @Override
            public void onSuccess(Signature object) {
                if (view != null) {
                    view.hideBusyIndicator();
                    view.showSignatureCreated(fileX);
                }
            }

            @Override
            public void onError3(int code, String message) {
                if (view != null) {
                    view.hideBusyIndicator();
                    view.dismissDialog();
                }
            }
        });
    }

    /**
     * Handles the bus result of a copy request under the same gate as handleMoveFiles: extras
     * present, action_module 0 and a BinderFileVO entity. The copy goes to the payload's binder,
     * into the chosen folder when one is given.
     */
    private void handleCopyFile(ActionResult actionResult) {
        Bundle extras = actionResult.getExtras();
        if (extras == null) {
            return;
        }
        int action = extras.getInt("action_module");
        if (action != 0) {
            return;
        }
        Object object = Parcels.unwrap(extras.getParcelable("entity"));
        if (!(object instanceof BinderFileVO)) {
            return;
        }

        Document2 targetFile = new Document2();
        BinderFileVO fileVO = (BinderFileVO) object;
        targetFile.setId(fileVO.getItemId());
        targetFile.setObjectId(fileVO.getObjectId());
        BinderFolderVO folderVO = (BinderFolderVO) Parcels.unwrap(actionResult.getExtras().getParcelable("BinderFolderVO"));
        Folder folder = folderVO != null ? folderVO.toBinderFolder() : null;
        final UserBinder currentBinder = (UserBinder) actionResult.getPayload();
        final UserBinder ub = currentBinder;
        // Annotations are copied along only when the signature feature flag is on.
        final boolean withAnnotation = FlagManager.getInstance().isEnabled(ChatFeature.FEATURE_SIGNATURE);
        final BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(binder, null, null);
        interactor.setCopier(MEPClientDelegate.getChatContentHandler());
        // The name is made unique against the names in arg_file_list before the copy.
        String fileName = BinderFileUtil.makeUniqueFileName(targetFile.getName(), extras.getStringArrayList("arg_file_list"));
        List<String> fileNames = Collections.singletonList(fileName);
        interactor.copyFiles(Collections.singletonList(targetFile), currentBinder.getBoardId(), folder, fileNames, withAnnotation, false, null, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> object) {
                if (view != null) {
                    view.showUserBinderUpdated(ub);
                }
            }

            @Override
            public void onError3(int code, String message) {
                if (view != null) {
                    view.showWarning(code, message);
                }
            }
        });
    }

    /**
     * Collects the signature elements on every page that belong to the current signee and maps
     * each one to its page. findNextSignatureElement, findPage and onSignatureFilesUpdated rely on this.
     */
    private void startMySign() {
        Log.i("PagerPresenter", "startMySign: mIsBinderLoaded={}", binderLoaded);

        // An unloaded binder cannot be scanned for elements; an anonymous board skips that wait.
        if (!binderLoaded && !binder.isAnonymousBoard()) {
            Log.w("PagerPresenter", "startMySign: the binder is not loaded!");
            return;
        }

        // With a dirty profile the signature image is refreshed. An empty upgrade message asks the
        // server, and a message containing base64 is decoded to mysignature.png in the binder data
        // folder, the same path getMySignaturePath returns for that case.
        if (MyProfileInteractorImpl.getInstance().isDirty()) {
            if (TextUtils.isEmpty(MyProfileInteractorImpl.getInstance().getUpgradeMessage())) {
                requestSignatureFromServer();
            } else if (MyProfileInteractorImpl.getInstance().getUpgradeMessage().contains("base64")) {
                Bitmap bitmap = AndroidUtils.decodeBase64Image(MyProfileInteractorImpl.getInstance().getUpgradeMessage());
                AndroidUtils.saveBitmapToPath(bitmap,
                        ApplicationDelegate.getBinderDataPath() + "/mysignature.png");
            }

        }
        // A fresh initials image is written on every run, and AppContext keeps its path.
        createInitialsImage();

        // Both collections are reused and cleared, so elements from an earlier run or file do not
        // linger.
        if (signElements == null) {
            signElements = new ArrayList<>();
        } else {
            signElements.clear();
        }

        if (elementPages == null) {
            elementPages = new HashMap<>();
        } else {
            elementPages.clear();
        }
        // One element subscription per page; each page's callback adds to the shared list and map.
        List<Page> pages = signatureFile.getPages();
        for (final Page p : pages) {
            BinderInteractor5 pageProfileInteractor = new PageProfileInteractorImpl();
            pageProfileInteractor.registerListener(p, null);
            pageProfileInteractor.subscribeElements(new Callback<List<Element2>>() {
                @Override
                public void onSuccess(List<Element2> object) {
                    // The signee is read inside each callback, so the signee current when a page's
                    // elements arrive decides which of them are kept.
                    final EntityBase oldSignee = signatureFile.getCurrentSignee();
                    for (int i = 0; i < object.size(); i++) {
                        Element2 object2 = object.get(i);
                        // Only signature-tagged elements count; an element that does not convert,
                        // or that names no signee, is skipped with a warning.
                        if (SignatureHelper.isSignatureTag(object2.getSvgTagType())) {
                            SignatureElement signElement = object2.toSignatureElement();
                            if (signElement == null) {
                                Log.w("PagerPresenter", "startMySign: cannot convert to signature element!");
                                continue;
                            }
                            EntityBase eb = signElement.getSignee();
                            if (eb == null) {
                                Log.w("PagerPresenter", "startMySign: cannot get signee from element!");
                                continue;
                            }

                            // An element is kept only when its signee id equals the current
                            // signee's id, and nothing is kept with no current signee. For
                            // example, with signee s1 and elements for s1 and s2, only the s1
                            // element is added.
                            if (oldSignee == null || !Objects.equals(eb.getId(), oldSignee.getId())) {
                                continue;
                            }

                            signElements.add(signElement);
                            elementPages.put(signElement, p);
                        }
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "subscribeElements - onError() called with: errorCode = {}, message = {}", code, message);
                }
            });
        }

        // Runs after all page subscriptions are issued, with null as the value.
        if (onSignedCallback != null) {
            onSignedCallback.onSuccess(null);
        }
    }

    /**
     * Relays a draft's message and an attachment to the third-party callback as a chat feed item.
     */
    private static void openMeetFile(ThirdPartyCallback model, ChatMessageDraft draft, Attachable attachable) {
        model.onAction(null, new MEPChatFeed(draft.getMessage()), new ModelHolder(attachable));
    }

    /**
     * Bumps the use count of ebContext and reports file as removed to the view whether the bump
     * succeeds or fails.
     */
    final void removeFile(EntityBase ebContext, final Document2 file) {
        BinderUtil.increaseContentUseCount(ebContext, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                if (view != null) {
                    view.showBinderRemoved(file);
                }
            }

            @Override
            public void onError3(int code, String message) {
                if (view != null) {
                    view.showBinderRemoved(file);
                }
            }
        });
    }

    /**
     * Reads the file at xmlPath as UTF-8 and joins its lines. readLine drops line breaks, so
     * "a\nb" comes back as "ab". An empty path gives null; a read error is logged, and the text
     * read before it, possibly empty, is returned.
     */
    private String readWebContent(String xmlPath) {
        if (TextUtils.isEmpty(xmlPath)) {
            Log.w("PagerPresenter", "readWebContent(), <vectorPath> is empty!");
            return null;
        }
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(xmlPath), StandardCharsets.UTF_8))) {
            String next = null;
            while ((next = reader.readLine()) != null) {
                builder.append(next);
            }
        } catch (IOException ex) {
            Log.e("PagerPresenter", "readWebContent()", ex);
        }
        return builder.toString();
    }

    /**
     * Only the element interactor and the view are dropped here. The other interactors and the
     * event bus registration stay until cleanup.
     */
    @Override
    public void detachView() {
        // Clearing the listeners stops page callbacks that would otherwise reach a presenter
        // without a view.
        if (elementInteractor != null) {
            elementInteractor.clearListeners();
            elementInteractor = null;
        }
        view = null;
    }

    /**
     * When the member list loads, the view shows its no-binder state and members and teams are
     * fetched again.
     */
    @Override
    public void onItemsLoaded(List<BoardUser> users) {
        if (view != null) {
            view.showNoBinder();
        }
        retrieveMembers();
    }

    /**
     * Builds a download name from the first page and asks for a public view URL of the pages. The
     * name is the file name, or else the page sequence; page type 70 adds ".mp4" and page type 20
     * adds ".html". Without hires, the text from the first dot on is replaced by ".pdf". For
     * example, "report.docx" on a type 20 page becomes "report.docx.html", then "report.pdf" when
     * hires is false. Null or empty pages do nothing.
     */
    @Override
    public void showFileList(final String name, final List<Page> pages, boolean hires) {
        if (pages == null || pages.isEmpty()) {
            return;
        }
        Page page = pages.get(0);
        final Document2 document = page.getFile();
        String fileName = "";
        if (document != null) {
            fileName = document.getName();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(page.getSequence());
        }
        if (page.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (page.getPageType() == 20) {
            fileName += ".html";
        }
        if (!hires) {
            int idx = fileName.indexOf('.');
            if (idx >= 0) {
                fileName = fileName.substring(0, idx);
            }
            fileName += ".pdf";
        }
        final String finalName = fileName;
        if (view != null) {
            view.showBusyIndicator();
        }
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
        interactor.getPublicViewUrl(null, pages, new RecordingUrlRequest() {
            @Override
            public void onSuccess(String publicViewUrl, String publicViewUrlForGif, String publicViewUrlForPicture) {
                Log.d("PagerPresenter", "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}",
                        publicViewUrl, publicViewUrlForGif, publicViewUrlForPicture);
                // The shown URL is the domain, "/board/", the binder object id and name, followed
                // by the tail of the picture URL from its last "&t=". A picture URL ending in
                // "?a=1&t=xyz" contributes "&t=xyz".
                String baseUrl = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getObjectId() + name;
                baseUrl += publicViewUrlForPicture.substring(
                        publicViewUrlForPicture.lastIndexOf("&t="), publicViewUrlForPicture.length());
                if (view != null) {
                    view.hideBusyIndicator();
                    view.showBinderInfo(baseUrl, finalName, document);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("PagerPresenter", "requestPublicViewUrl(), code={}, message={}",
                        errorCode, errorMessage);
                if (view != null) {
                    view.hideBusyIndicator();
                    view.showError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Fetches public view URLs to show page details. A GIF page is looked up through its file, and
     * any other page by itself. On success the page is kept in emailPages so that a later link
     * type 1 bus event can email it.
     */
    @Override
    public void onPageRenamed(final Page page) {
        if (view != null) {
            view.showBusyIndicator();
        }
        if (page.isGifImage()) {
            BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
            interactor.initializeWithDefaults(binder, null, null);
            final Document2 binderFile = page.getFile();
            interactor.getPublicViewUrl(Arrays.asList(binderFile), null, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String publicViewUrl, String publicViewUrlForGif, String publicViewUrlForPicture) {
                    if (view != null) {
                        view.hideBusyIndicator();
                        view.showPageDetails(page, publicViewUrl, publicViewUrlForGif, publicViewUrlForPicture);
                    }
                    emailPages = Arrays.asList(page);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideBusyIndicator();
                        view.showNetworkError(errorCode, errorMessage);
                    }
                }
            });
        } else {
            BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
            interactor.initializeWithDefaults(binder, null, null);
            interactor.getPublicViewUrl(null, Arrays.asList(page), new RecordingUrlRequest() {
                @Override
                public void onSuccess(String publicViewUrl, String publicViewUrlForGif, String publicViewUrlForPicture) {
                    if (view != null) {
                        view.hideBusyIndicator();
                        view.showPageDetails(page, publicViewUrl, publicViewUrlForGif, publicViewUrlForPicture);
                    }
                    emailPages = Arrays.asList(page);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideBusyIndicator();
                        view.showNetworkError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Reports to the server that the current signee viewed the open signature file; the result is
     * only logged. It needs signatureFile to be set.
     */
    @Override
    public void showProgress() {
        BinderInteractor5 interactor = new PageProfileInteractorImpl();
        interactor.registerListener(signatureFile.getFirstPage(), null);
        interactor.submitSigneeViewTime(signatureFile.getCurrentSignee(), new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "sumbitSigneeViewTime success");

            }

            @Override
            public void onError3(int code, String message) {
                Log.i("PagerPresenter", "sumbitSigneeViewTime failed");
            }
        });
    }

    /**
     * Keeps withAnnotation in the field and starts signing; startSign receives asFile as its own
     * withAnnotation argument.
     */
    @Override
    public void onFileOpened(EntityBase eb, boolean withAnnotation, boolean asFile) {
        Log.i("PagerPresenter", "startSignWithAnnotation() called with: file = {}, withAnnotation = {}", eb, withAnnotation);
        this.withAnnotation = withAnnotation;
        startSign(eb, asFile);
    }

    /**
     * A local board is synced first and handled by BinderQueryCallback. For any other board, a
     * unique file name in folder is found first, and BinderCreateCallback continues with it; that
     * name is null if the listing failed.
     */
    @Override
    public void createBinder(final String boardId, Folder folder, Document2 file) {
        BinderEntity binder = new BinderEntity(boardId);
        if (binder.isLocal()) {
            LocalBoardUtils.syncLocalBoard(boardId, new BinderQueryCallback(this, boardId, folder, file));
        } else {
            fetchSubFilePath(boardId, folder, file.getName(),
                    new BinderCreateCallback(this, file, boardId, folder));
        }
    }

    /**
     * Fetches the members, then the teams, and appends the teams to the member list; that combined
     * list becomes teams and the view's page list. A failure at either step is logged and leaves
     * teams as it was. Nothing happens without binderInteractor.
     */
    public void retrieveMembers() {
        if (binderInteractor != null) {
            binderInteractor.subscribeMembers(false, new Callback<List<BoardUser>>() {
                @Override
                public void onSuccess(List<BoardUser> object) {
                    binderInteractor.subscribeTeams(new Callback<List<BoardUser>>() {
                        @Override
                        public void onSuccess(List<BoardUser> object1) {
                            object.addAll(object1);
                            teams = object;
                            if (view != null) {
                                view.showPageList(object);
                            }
                        }

                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "subscribeTeams errorCode={},message={}", code, message);
                        }
                    });
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "retrieveMembers errorCode={},message={}", code, message);
                }
            });
        }
    }

    /**
     * Turns auto-sign on or off through the page interactor, and the result is only logged. It
     * relies on pageInteractor from initialize, which cleanup sets to null.
     */
    @Override
    public void setLoading(boolean enabled) {
        pageInteractor.setAutoSign(enabled, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "setLocalMode(), completed!");
            }

            @Override
            public void onError3(int code, String message) {
                Log.i("PagerPresenter", "setLocalMode(), errorCode={}, message={}", code, message);
            }
        });
    }

    /**
     * Group conversations are skipped. A Position with an empty id opens an empty BoardItem at
     * once; otherwise the item is fetched and shown only when the reply is non-null.
     */
    @Override
    public void openFile(EntityBase ebContext, final Bundle payload, final boolean asRoot) {
        if (BinderUtil.isGroupConversation(binder)) {
            return;
        }
        if (binderInteractor != null) {
            if (ebContext instanceof Position && TextUtils.isEmpty(ebContext.getId())) {
                if(view != null){
                    view.showPage(new BoardItem(), payload, asRoot);
                }
                return;
            }
            binderInteractor.fetchItemInfo(ebContext, new Callback<BoardItem>() {
                @Override
                public void onSuccess(BoardItem object) {
                    if (view != null && object != null) {
                        view.showPage(object, payload, asRoot);
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "fetchFlow errorCode={},message={}", code, message);
                }
            });
        }
    }

    /**
     * Opens a page's vector content for renaming. Pages with no original resource name, or whose
     * name ends in ".eml" or ".html", are skipped. The vector path is downloaded, its text is read
     * with readWebContent, and both go to showRename.
     */
    @Override
    public void onPageDeleted(final Page page) {
        if (page == null) {
            return;
        }
        String resourceName = page.getOriginalResourceName();
        if (resourceName == null || resourceName.endsWith(".eml") || resourceName.endsWith(".html")) {
            return;
        }
        if (view != null) {
            view.showBusyIndicator();
        }
        page.createVectorPath(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String name, String path) {
                Log.i("PagerPresenter", "downloadVectorPath(), result={}", path);
                if (view != null) {
                    view.hideBusyIndicator();
                    // The file is read inside the callback, and only while a view is attached.
                    String content = readWebContent(path);
                    view.showRename(page, content, path);
                }
            }

            @Override
            public void onIntProperty(String name, int code, String message) {
                Log.e("PagerPresenter", "downloadVectorPath(), errorCode={}, errorMessage={}", code, message);
                if (view != null) {
                    view.hideBusyIndicator();
                }
            }

            @Override
            public void onLongProperty(String name, long value, long count) {

            }
        });
    }

    /**
     * Submits the signature file without first checking that its elements are signed, unlike
     * confirmSign. submitting stays true until the reply, so onSignatureFilesUpdated skips its
     * first branch meanwhile. Errors 60100, 409 and 400 pick the retry, menu and invalid-request
     * views; any other code dismisses the dialog.
     */
    @Override
    public void onBinderAdded(final Document2 file, final String email) {
        Log.i("PagerPresenter", "onSelfSignSubmit() called with: file = {}", file);
        submitting = true;
        binderInteractor.submitSignatureFile(file, email, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("PagerPresenter", "submitSignatureFile - onCompleted() called with: response = {}", v);
                submitting = false;
                if (view != null) {
                    view.showPermissionDenied();
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.i("PagerPresenter", "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.showRetry();
                    } else if (errorCode == 409) {
                        view.showMenu();
                    } else if (errorCode == 400) {
                        view.showInvalidRequestDialog();
                    } else {
                        view.dismissDialog();
                    }
                }
            }
        });
    }

    /**
     * Submits only when isAllSigned(null) holds, and a null id excludes no element from that
     * check. Success shows signing done and the result, and error handling matches onBinderAdded.
     */
    @Override
    public void confirmSign(final Document2 file, final String email) {
        Log.i("PagerPresenter", "onSignConfirm() called with: file = {}", file);
        if (!isAllSigned(null)) {
            Log.e("PagerPresenter", "onSignConfirm: not all elements signed");
            if (view != null) {
                view.dismissDialog();
            }
            return;
        }
        submitting = true;
        binderInteractor.submitSignatureFile(file, email, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                Log.i("PagerPresenter", "submitSignatureFile - onCompleted() called with: response = {}", v);
                submitting = false;
                if (view != null) {
                    view.showSigningDone();
                    view.showSignatureResult(signatureFile, false);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.i("PagerPresenter", "submitSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                submitting = false;
                if (view != null) {
                    if (errorCode == 60100) {
                        view.showRetry();
                    } else if (errorCode == 409) {
                        view.showMenu();
                    } else if (errorCode == 400) {
                        view.showInvalidRequestDialog();
                    } else {
                        view.dismissDialog();
                    }
                }
            }
        });
    }

    /**
     * Looks up the item for eb and makes the view editable exactly when the item is bookmarked; a
     * null item counts as not bookmarked.
     */
    @Override
    public void onFileDeleted(EntityBase eb) {
        Log.i("PagerPresenter", "checkBookmarkFlag: page={}", eb);
        if (binderInteractor != null && eb != null) {

            binderInteractor.fetchItemInfo(eb, new Callback<BoardItem>() {
                @Override
                public void onSuccess(BoardItem object) {
                    Log.i("PagerPresenter", "checkBookmarkFlag: completed");
                    if (view != null) {
                        view.setEditable(object != null && object.isBookmarked());
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "checkBookmarkFlag: errorCode={}, message={}", code, message);
                }
            });
        }

    }

    /**
     * Shows the item's comment count, then keeps it current through subscribeFlow. Group
     * conversations and a missing binderInteractor do nothing.
     */
    @Override
    public void subscribePageFlow(EntityBase page) {
        if (BinderUtil.isGroupConversation(binder)) {
            return;
        }
        if (binderInteractor != null) {
            binderInteractor.fetchItemInfo(page, new Callback<BoardItem>() {
                @Override
                public void onSuccess(BoardItem object) {
                    if (view != null && object != null) {
                        view.showPageCount(object.getCommentCount());
                    }
                    subscribeFlow(object);
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "errorCode={},message={}", code, message);
                }
            });
        }
    }

    /**
     * Creates a to-do titled with email and attaches the page's file to it; a page without a file
     * does nothing.
     */
    @Override
    public void addPages(String email, List<String> message, Page page) {
        Log.i("PagerPresenter", "createTodo: title={}, page={}", email, page);

        if (page != null) {
            Document2 binderFile = page.getFile();
            Log.i("PagerPresenter", "createTodo: file={}", binderFile);
            if (null != binderFile) {
                onPagesImported(email, message, binderFile);
            }
        }
    }

    /**
     * Reacts only when the update includes the open signature file and a view is attached. Mode 2
     * checks the signing state, and mode 3 restyles the signees and shows the sign dialog; other
     * modes do nothing.
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> fileList) {
        if (AppContext.getInstance().getMode() == 2) {
            if (signatureFile != null && fileList.contains(signatureFile) && view != null) {
                // Outside a submit, and with a status other than 20 or 40, the result is shown
                // once; setting submitting makes later updates skip this branch.
                if (!submitting && signatureFile.getStatus2() != 20 && signatureFile.getStatus2() != 40) {
                    Log.w("PagerPresenter", "onSignatureFilesUpdated: Signed on another client.");
                    submitting = true;
                    view.showSignatureResult(signatureFile, false);
                    return;
                }
                Signature mySignature = signatureFile.getMySignee();
                if (signatureFile.getCurrentSignee() != null && !signatureFile.getCurrentSignee().getActor().isMyself()) {
                    if (signatureFile.getMySignee() != null && mySignature != null && !mySignature.isSubmitted()) {
                        view.showMenu();
                        return;
                    }
                } else if (mySignature != null && mySignature.getElementsCount() != signElements.size() && !signElements.isEmpty()) {
                    EntityBase eb = signElements.get(0).getSignee();
                    if (eb != null && mySignature.getId().equals(eb.getId())) {
                        view.showMenu();
                        return;
                    }
                }
                // Counts my elements that AppContext records as signed, and signing is enabled
                // once that count reaches the total. With 3 elements, 3 signed enables it and 2
                // signed keeps it off.
                if (mySignature != null) {
                    int total = mySignature.getElementsCount();
                    int completed = 0;
                    for (SignatureElement e : mySignature.getElements()) {
                        if (AppContext.getInstance().isSignedByUser(e.getId())) {
                            completed += 1;
                        }
                    }
                    view.setSigningEnabled(total <= completed);
                }
            }
        } else if (AppContext.getInstance().getMode() == 3) {
            if (signatureFile != null && fileList.contains(signatureFile) && view != null) {
                // Mode 3 reapplies the palettes from onFilesMoved to the signees before the sign
                // dialog opens.
                onSignatureSaved(signatureFile, penColors, highlightColors);
                view.showSignDialog();
            }
        }
    }

    /**
     * Shows the file, fetches the content of its original resource, and passes the local path and
     * email to showBinderRenamed. A file without an original resource does nothing, and a null
     * file is only logged.
     */
    @Override
    public void onBinderRenamed(final Document2 file, final String email) {
        Log.i("PagerPresenter", "validatePassword");
        if (file != null) {
            Resource rsc = file.getOriginalResource();
            Log.i("PagerPresenter", "validatePassword: rsc={}", rsc);
            if (rsc != null) {
                if (view != null) {
                    view.showBinder(file);
                }
                rsc.fetchContent(new EntityBase.PropertyListener() {
                    @Override
                    public void onStringProperty(String name, String path) {
                        Log.i("PagerPresenter", "validatePassword: file path={}", path);
                        if (view != null) {
                            view.hideBusyIndicator();
                            view.showBinderRenamed(file, path, email);
                        }
                    }

                    @Override
                    public void onIntProperty(String name, int code, String message) {
                        Log.e("PagerPresenter", "validatePassword: errorCode={}, errorMessage={}", code, message);
                        if (view != null) {
                            view.hideBusyIndicator();
                        }
                    }

                    @Override
                    public void onLongProperty(String propertyName, long progress, long timeRemaining) {

                    }
                });
            }
        } else {
            Log.w("PagerPresenter", "validatePassword: no file object!");
        }
    }

    /**
     * Stores the pen and highlight palettes used by mode 3 of onSignatureFilesUpdated.
     */
    @Override
    public void onFilesMoved(String[] pencolors, String[] highlightColors) {
        penColors = pencolors;
        this.highlightColors = highlightColors;
    }

    /**
     * Colors each signee by cycling the palettes with i modulo their lengths: with 2 pen colors,
     * signees 0, 1 and 2 get pen colors 0, 1 and 0. The parsed pen color goes to setElementsCount,
     * the highlight color to setSubmittedCount and the initials to setOrderNumber, and AppContext
     * stores each signature. Both palettes must be non-empty and hold strings Color.parseColor
     * accepts, or it throws.
     */
    @Override
    public void onSignatureSaved(SignatureFile file, String[] pencolors, String[] highlightColors) {
        if (file != null) {
            List<Signature> siglist = file.fetchSignees();
            if (siglist != null && !siglist.isEmpty()) {
                for (int i = 0; i < siglist.size(); i++) {
                    int j = i % pencolors.length;
                    int k = i % highlightColors.length;
                    Signature signature = siglist.get(i);
                    if (signature != null) {
                        signature.setElementsCount(Color.parseColor(pencolors[j]));
                        signature.setSubmittedCount(Color.parseColor(highlightColors[k]));
                        signature.setOrderNumber(ActorNames.getInitialsOnly(signature.getActor()));
                        signature.setAnonymous(siglist.get(i).isAnonymous());
                        AppContext.getInstance().updateSignature(signature);
                    }
                }
            }
        }

    }

    @Override
    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    /**
     * Reads the owner-delegate flag and the tags from fetchOwnerCap. The first call after a load
     * marks the binder loaded and, with a signature file set, reloads its pages if they are not
     * loaded, tells the view and collects my elements; later calls skip that part.
     */
    @Override
    public void onSyncStarted() {
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    // Only keys present in the reply overwrite the fields; absent keys keep
                    // earlier values.
                    if (map.containsKey("has_board_owner_delegate")) {
                        hasBoardOwnerDelegate = (boolean) map.get("has_board_owner_delegate");
                    }
                    if (map.containsKey("tags")) {
                        binderTags = (Map<String, String>) map.get("tags");
                    }

                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "fetchOwnerCap errorCode={},message={}", code, message);
                }
            });
        }

        if (!binderLoaded) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    onSignatureCreated(signatureFile);
                }
                if (view != null) {
                    view.onSignatureFileUpdated(signatureFile);
                }

                startMySign();
            }
        }

    }

    /**
     * Each load refreshes privileges, signature files, members, tags and bots. Only an up-to-date
     * load marks the binder loaded and runs the signature setup; unlike onSyncStarted, it repeats
     * that setup on every up-to-date load.
     */
    @Override
    public void onOfflineChanged(boolean upToDate) {
        Log.i("PagerPresenter", "onBinderLoadSuccess: upToDate={}", upToDate);
        fetchBinderPrivileges();
        if (fileInteractor != null) {
            // A null callback subscribes for the listener updates alone; results arrive through
            // onSignatureFilesUpdated and the related callbacks.
            fileInteractor.subscribeSignatureFiles(null);
        }
        if (binderInteractor != null) {
            retrieveMembers();
            binderInteractor.subscribeTags(new Callback<List<KeyValue>>() {
                @Override
                public void onSuccess(List<KeyValue> object) {
                    handleTags(object);
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "subscribeTags errorCode={},message={}", code, message);
                }
            });

            binderInteractor.fetchBots(new Callback<List<Bot>>() {
                @Override
                public void onSuccess(List<Bot> bots) {
                    if (view != null) {
                        view.showTemplates(bots);
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "fetchBots errorCode={},message={}", code, message);
                }
            });
        }

        if (upToDate) {
            binderLoaded = true;
            if (signatureFile != null) {
                if (!pagesLoaded) {
                    onSignatureCreated(signatureFile);
                }

                if (view != null) {
                    view.onSignatureFileUpdated(signatureFile);
                }

                startMySign();
            }
        }
    }

    /**
     * Declines file through binderInteractor, sending email as the second argument. Error 60100
     * offers a retry; error 400 with the message "item object not found" is shown as saved with a
     * null file; other errors dismiss the dialog. Success shows the no-permission state.
     */
    @Override
    public void showSignature(SignatureFile file, String email) {
        Log.i("PagerPresenter", "declineSign() called with: signatureFile = {}, reason = {}", file, email);
        BaseView baseView = view;
        if (baseView != null) {
            baseView.showBusyIndicator();
        }
        binderInteractor.declineSignatureFile(file, email, new Callback<Void>() {
            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("PagerPresenter", "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);

                if (view != null) {
                    view.hideBusyIndicator();
                }

                if (view != null) {
                    if (errorCode == 60100) {
                        view.showRetry();
                    } else if (errorCode == 400 && "item object not found".equals(errorMessage)) {
                        view.showSignatureSaved(null);
                    } else {
                        view.dismissDialog();
                    }
                }
            }

            @Override
            public void onSuccess(Void aVoid) {
                Log.i("PagerPresenter", "declineSignatureFile - onCompleted() called with: response = {}", aVoid);
                if (view != null) {
                    view.hideBusyIndicator();
                    view.showNoPermission();
                }
            }
        });
    }

    /**
     * Shows a share URL for item. file is input when input is a SignatureFile, or else item's
     * resource file. A temp binder's URL is built locally from the domain, entity id and host;
     * otherwise a public URL is fetched. On a fetch error, item's own URL is used when it has one.
     * A pending signature file is named by the base of its display name plus ".pdf", and anything
     * else by item's full file name.
     */
    @Override
    public void onTemplateSelected(final String host, final Resource item, final EntityBase input) {
        if (item == null) {
            return;
        }
        if (binderInteractor != null) {
            if (view != null) {
                view.showBusyIndicator();
            }
            final Document2 file = input instanceof SignatureFile ? (SignatureFile) input : item.getResourceFile();
            if (binder.isTemp()) {
                String url = ApplicationDelegate.getInstance().getDomainUrl() + "/board/" + binder.getEntityId() + host;
                if (view != null) {
                    String name = item.getFullFileName();
                    if (file instanceof SignatureFile) {
                        SignatureFile so = (SignatureFile) file;
                        if (so.isPending()) {
                            name = FileNames.getBaseName(so.getDisplayName());
                            name += ".pdf";
                        }
                    }

                    view.showBinderInfo(url, name, file);
                    view.hideBusyIndicator();
                }
            } else {
                binderInteractor.fetchPublicViewUrl(item, new RecordingUrlRequest() {
                    @Override
                    public void onSuccess(String publicViewUrl, String publicViewUrlForGif, String publicViewUrlForPicture) {
                        Log.d("PagerPresenter", "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}",
                                publicViewUrl, publicViewUrlForGif, publicViewUrlForPicture);
                        if (view != null) {
                            String name = item.getFullFileName();
                            if (file instanceof SignatureFile) {
                                SignatureFile so = (SignatureFile) file;
                                if (so.isPending()) {
                                    name = FileNames.getBaseName(so.getDisplayName());
                                    name += ".pdf";
                                }
                            }
                            // The picture URL is the one shared on a successful fetch.
                            view.showBinderInfo(publicViewUrlForPicture, name, file);
                            view.hideBusyIndicator();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e("PagerPresenter", "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                        if (view != null) {
                            String url = item.getUrl();
                            if (TextUtils.isEmpty(url)) {
                                view.showError(errorCode, errorMessage);
                            } else {
                                String name = item.getFullFileName();

                                if (file instanceof SignatureFile) {
                                    SignatureFile so = (SignatureFile) file;
                                    if (so.isPending()) {
                                        name = FileNames.getBaseName(so.getDisplayName());
                                        name += ".pdf";
                                    }
                                }
                                view.showBinderInfo(url, name, file);
                            }
                            view.hideBusyIndicator();
                        }
                    }
                });
            }
        }
    }

    /**
     * A signature file is deleted through binderInteractor and held in deletingSignatureFile while
     * the request runs. Other files go through a new file interactor, and the result is only
     * logged.
     */
    @Override
    public void deleteFile(Document2 file) {
        if (file == null) {
            Log.w("PagerPresenter", "< file> cannot be null!");
            return;
        }
        if (file instanceof SignatureFile) {
            deletingSignatureFile = (SignatureFile) file;
            binderInteractor.deleteSignatureFile(file, new Callback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    deletingSignatureFile = null;
                    if (view != null) {
                        view.hideMenu();
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", code, message);
                }
            });
            return;
        }
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(binder, null, null);
        interactor.deleteFiles(Arrays.asList(file), new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.e("PagerPresenter", "deleteFile(), success!");
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "deleteFile(), errorCode={}, message={}", code, message);
            }
        });
    }

    /**
     * In mode 2 or 3, a deletion of the open file that this presenter did not start is shown as
     * saved.
     */
    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> fileList) {
        if (signatureFile != null && (AppContext.getInstance().getMode() == 2 || AppContext.getInstance().getMode() == 3)
                && fileList != null && fileList.contains(signatureFile) && !signatureFile.equals(deletingSignatureFile)) {
            if (view != null) {
                view.showSignatureSaved(signatureFile);
            }
        }
    }

    /**
     * With flag true, requests the page editor and on success shows the rename with content and
     * note. With flag false, removes the page editor and only logs the result.
     */
    @Override
    public void onPageUpdated(Page page, String content, boolean flag, String note) {
        if (page == null) {
            Log.w("PagerPresenter", "lockWebEditor(), <page> cannot be null!");
            return;
        }
        BinderInteractor5 songInteractor = new PageProfileInteractorImpl();
        songInteractor.registerListener(page, null);
        if (flag) {
            songInteractor.requestPageEditor(new Callback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    Log.i("PagerPresenter", "requestPageEditor(), completed!");
                    if (view != null) {
                        view.showPageRenamed(page, content, note);
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "requestPageEditor(), errorCode={}, message={}", code, message);
                    if (view != null) {
                        view.showFailure(code, message);
                    }
                }
            });
        } else {
            songInteractor.removePageEditor(new Callback<Void>() {
                @Override
                public void onSuccess(Void object) {
                    Log.i("PagerPresenter", "removePageEditor(), completed!");
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "removePageEditor(), errorCode={}, message={}", code, message);
                }
            });
        }
    }

    /**
     * Pins (flag true) or unpins fileId with name, and on success sets the view's refreshing state
     * to match flag. Without a pin manager nothing happens.
     */
    @Override
    public void onNameChanged(String fileId, String name, boolean flag) {
        if (pinInteractor == null) {
            return;
        }
        if (flag) {
            pinInteractor.createPin(fileId, name, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.setRefreshing(true);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e("PagerPresenter", "create pin errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        } else {
            pinInteractor.deletePin(fileId, name, new Callback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    if (view != null) {
                        view.setRefreshing(false);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.e("PagerPresenter", "delete pin errorCode=" + errorCode + " ,message=" + errorMessage);
                }
            });
        }
    }

    /**
     * Passes a listener that only logs its results to the profile interactor's
     * removeEntityListener.
     */
    public void requestSignatureFromServer() {
        MyProfileInteractorImpl.getInstance().removeEntityListener(new EntityBase.PropertyListener() {
            @Override
            public void onStringProperty(String requestId, String result) {
                Log.i("PagerPresenter", "onComplete() called with: requestId = {}, result = {}", requestId, result);
            }

            @Override
            public void onIntProperty(String requestId, int errorCode, String errorMessage) {
                Log.e("PagerPresenter", "onError() called with: requestId = {}, errorCode = {}, errorMessage = {}", requestId, errorCode, errorMessage);
            }

            @Override
            public void onLongProperty(String requestId, long progress, long total) {
            }
        });
    }

    @Override
    public void onConnected() {
        if (view != null) {
            view.hideMenu();
        }
    }

    /**
     * Must run before attachView, which uses binderInteractor, binderId and binder. It registers
     * for bus events, and cleanup undoes that.
     */
    @Override
    public void initialize(BinderEntity binder) {
        // Registers this as the listener on both the page interactor and the file interactor, so
        // signature and file events reach this class.
        this.binder = binder;
        pageInteractor = new PageViewInteractor();
        pageInteractor.addSignatureListener(binder, this);
        binderInteractor = new BinderInteractor2();
        fileInteractor = new BinderFileFolderInteractor();
        fileInteractor.initializeWithDefaults(this.binder, null, this);
        binderId = binder.getObjectId();
        pinInteractor = new PinManager(SdkManager.getSdk(), binder.getObjectId());
        // EventBus throws when the same subscriber registers twice, so each initialize needs a
        // cleanup before the next one.
        EventBus.getDefault().register(this);
    }

    /**
     * Draws the user's local id, or the default name when that id is empty or the board is
     * anonymous, in black at text size 100. The bitmap is as wide as the text plus 20 and 150
     * high. It is saved as a PNG named by the current time in the binder data folder, and that
     * path goes to AppContext. No text means no image.
     */
    public void createInitialsImage() {

        String text = MyProfileInteractorImpl.getInstance().getLocalId();
        if (TextUtils.isEmpty(text) || binder.isAnonymousBoard()) {
            text = AppContext.getInstance().getDefaultName();
        }


        if (!TextUtils.isEmpty(text)) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.BLACK);
            paint.setTextSize(100);
            int width = (int) paint.measureText(text) + 20;//paint text width
            int height = 150;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The baseline is the middle minus half of ascent plus descent, which centers the
            // glyphs vertically: an ascent of -90 and a descent of 20 give 75 + 35 = 110.
            canvas.drawText(text, 0, height / 2f - (paint.ascent() + paint.descent()) / 2, paint);
            String filetest = ApplicationDelegate.getBinderDataPath() + "/" + System.currentTimeMillis() + ".png";
            File file = new File(filetest);
            try {
                if (!file.exists()) {
                    boolean success = file.createNewFile();
                    Log.d("PagerPresenter", "downloadMyInitials is success ={}", success);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The initials path is stored only after compress has written into the stream without
            // an exception.
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                AppContext.getInstance().setInitialsPath(filetest);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The bitmap is recycled after writing to free its pixel memory, since only the file
            // is kept.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

    }

    /**
     * Needs initialize to have run. It registers this for binder and comment events, then loads
     * the binder, and the load callbacks continue from there. An anonymous board subscribes to
     * signature files at once; other boards do so in onOfflineChanged.
     */
    @Override
    public void attachView(PagerView view) {
        this.view = view;
        binderInteractor.addListeners(this, this);
        binderInteractor.loadAccount(binderId, null);
        if (binder.isAnonymousBoard()) {
            if (fileInteractor != null) {
                fileInteractor.subscribeSignatureFiles(null);
            }
        }
    }

    /**
     * Stores the three privilege sets from fetchOwnerCap, keeping old ones for missing keys, and
     * asks the view to refresh its permissions. On error, fixed default sets are used so that
     * getPermissions still has values.
     */
    public void fetchBinderPrivileges() {
        if (binderInteractor != null) {
            binderInteractor.fetchOwnerCap(new Callback<Map<String, Object>>() {
                @Override
                public void onSuccess(Map<String, Object> map) {
                    if (map.containsKey("board_owner_privileges")) {
                        ownerPrivileges = (SelectionState) map.get("board_owner_privileges");
                    }
                    if (map.containsKey("board_editor_privileges")) {
                        editorPrivileges = (SelectionState) map.get("board_editor_privileges");
                    }
                    if (map.containsKey("board_viewer_privileges")) {
                        viewerPrivileges = (SelectionState) map.get("board_viewer_privileges");
                    }
                    if (view != null) {
                        view.updatePermissions();
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "fetchBinderMemberPrivileges errorCode = {}, message = {}", code, message);
                    ownerPrivileges = new SelectionState(16380L);
                    editorPrivileges = new SelectionState(16364L);
                    viewerPrivileges = new SelectionState(12288L);
                    if (view != null) {
                        view.updatePermissions();
                    }
                }
            });
        }
    }

    /**
     * True unless the tags are loaded, contain Allow_CopyMove_AnotherBinder and hold a value other
     * than "1". A value of "0" gives false, and tags that are not loaded give true.
     */
    @Override
    public boolean isSaving() {
        return binderTags == null || !binderTags.containsKey("Allow_CopyMove_AnotherBinder") || binderTags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    /**
     * True while social use is suspended. In a group conversation the user does not own, any bot
     * among the users gives true; otherwise the first bot among the members decides through its
     * disabled flag. All other cases give false.
     */
    @Override
    public boolean isOffline() {
        if (socialSuspended) {
            return true;
        }
        if (BinderUtil.isGroupConversation(binder) && !binder.getOwner().isMyself()) {
            List<BoardUser> ul = binder.getUsers();
            for (BoardUser u : ul) {
                if (u.isBot()) {
                    return true;
                }
            }

            for (BoardUser u : binder.getMembers()) {
                if (u.isBot()) {
                    return u.isDisabled();
                }
            }
        }
        return false;
    }

    /**
     * When the pending file comes back, the view shows its details if its convert status is 80.
     * The pending mark is cleared either way, but only while a view is attached.
     */
    @Override
    public void onBinderRemoved(Document2 document) {
        if (view != null) {
            if (pendingFile != null && pendingFile.equals(document)) {
                if (document.getFileConvertStatus() == 80) {
                    view.showBinderDetails(document);
                }
                pendingFile = null;
            }
        }
    }

    /**
     * A signature file is shared through its converted PDF resource, or through its original
     * resource when there is none; that resource becomes emailFile, and its URL fills all three
     * URL slots. Any other document has a public URL requested first and becomes the sole entry of
     * emailFiles.
     */
    @Override
    public void onBinderOpened(Document2 document) {
        if (document instanceof SignatureFile) {
            SignatureFile sf = (SignatureFile) document;
            emailFile = sf.getConvertedPdfResource();
            if (emailFile == null) {
                emailFile = document.getOriginalResource();
            }
            view.showBinderCreated(document, emailFile.getUrl(), emailFile.getUrl(), emailFile.getUrl());
        } else {
            final Document2 f = document;
            if (view != null) {
                view.showBusyIndicator();
            }
            BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
            interactor.initializeWithDefaults(binderInteractor.getBinderInfo(), null, null);
            interactor.requestFilePublicUrl(f, new RecordingUrlRequest() {
                @Override
                public void onSuccess(String publicViewUrl, String publicViewUrlForGif, String publicViewUrlForPicture) {
                    if (view != null) {
                        view.hideBusyIndicator();
                        emailFiles.clear();
                        emailFiles.add(f);
                        view.showBinderCreated(f, publicViewUrl, publicViewUrlForGif, publicViewUrlForPicture);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("PagerPresenter", "requestPublicViewUrl(), code={}, message={}",
                            errorCode, errorMessage);
                    if (view != null) {
                        view.hideBusyIndicator();
                        view.showErrorCode(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    /**
     * Creates a to-do, attaches binderFile to it as a reference and releases that interactor after
     * either result. On success the view shows its signing state without waiting for the
     * reference, even when no task came back.
     */
    @Override
    public void onPagesImported(String email, List<String> msg, final Document2 binderFile) {
        if (pageInteractor != null) {
            pageInteractor.createTodo(email, msg, new Callback<Task>() {
                @Override
                public void onSuccess(Task object) {
                    if (object != null) {
                        final BinderInteractor3 interactor = new TodoProfileInteractor();
                        interactor.bindTodo(object, null);
                        List<EntityBase> refer = new ArrayList<>();
                        refer.add(binderFile);
                        interactor.createReferences(refer, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void object) {
                                Log.i("PagerPresenter", "addTodoAttachments: success");
                                interactor.release();
                            }

                            @Override
                            public void onError3(int code, String message) {
                                Log.e("PagerPresenter", "createReferences(), errorCode={}, message={}", code, message);
                                interactor.release();
                            }
                        });
                    }
                    if (view != null) {
                        view.showSigning();
                    }
                }

                @Override
                public void onError3(int code, String message) {
                    Log.e("PagerPresenter", "createTodo(), errorCode={}, message={}", code, message);
                    if (view != null) {
                        view.showSaveError(code, message);
                    }
                }
            });
        }
    }

    /**
     * True only when the open file has at least one signee and every signee has a positive element
     * count; the first signee without elements gives false.
     */
    @Override
    public boolean isSigning() {
        if (signatureFile != null) {
            List<Signature> signatureLists = signatureFile.fetchSignees();
            if (signatureLists != null && !signatureLists.isEmpty()) {
                boolean allHaveElements = true;
                for (Signature s : signatureLists) {
                    if (s.getElementsCount() <= 0) {
                        allHaveElements = false;
                        break;
                    }
                }
                return allHaveElements;
            }
        }
        return false;
    }

    /**
     * Asks the view to restore a state for the binder's user board with action id 1100, upload
     * selection on and the stampIds page types allowed. onSubscribeEvent handles results that
     * carry code 1100.
     */
    @Override
    public void finishSigning() {
        if (view != null) {
            Bundle bundle = new Bundle();
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(binder.getUserBoard());
            bundle.putInt("action_id", 1100);
            bundle.putParcelable("UserBinderVO", Parcels.wrap(vo));
            bundle.putString("binder_id", binder.getUserBoard().getBoardId());
            bundle.putBoolean("uploading_select", true);
            bundle.putIntegerArrayList("page_type_white_list", new ArrayList<Integer>(Arrays.asList(stampIds)));
            view.restoreState(bundle);
        }
    }

    @Override
    public void onItemsDeleted(List<BoardUser> users) {
        retrieveMembers();
    }

    @Override
    public void onItemsUpdated(List<BoardUser> users) {
        retrieveMembers();
    }

    /**
     * Rotates the page by 90 through a page interactor; the outcome is only logged.
     */
    @Override
    public void onPageMoved(Page page) {
        if (page == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        BinderInteractor5 songInteractor = new PageProfileInteractorImpl();
        songInteractor.registerListener(page, null);
        songInteractor.rotate(90L, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "rotate() success!");
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "rotate(), errorCode={}, message={}", code, message);
            }
        });
    }

    /**
     * Renames the page to email and shows loading on success.
     */
    @Override
    public void onPageRotated(Page binderPage, final String email) {
        if (binderPage == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        BinderInteractor5 songInteractor = new PageProfileInteractorImpl();
        songInteractor.registerListener(binderPage, null);
        songInteractor.rename(email, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "rename(), success!");
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "rename(), errorCode={}, message={}", code, message);
            }
        });
    }

    /**
     * False for a group conversation. Otherwise it is true unless the tags are loaded, contain
     * Show_Share and hold a value other than "1".
     */
    @Override
    public boolean isReadOnly() {
        if (BinderUtil.isGroupConversation(binder)) {
            return false;
        }
        else if(binderTags == null || !binderTags.containsKey("Show_Share") || binderTags.get("Show_Share").equals("1")){
            return true;
        }
        return false;
    }

    /**
     * Needs the map that startMySign creates; an element it did not collect gives null.
     */
    @Override
    public Page findPage(SignatureElement element) {
        return elementPages.containsKey(element) ? elementPages.get(element) : null;
    }

    /**
     * Renames file to email, keeping file.getFileName() as a suffix when that is non-empty and
     * does not end in digits. "pdf" with "Contract" gives "Contract.pdf", while "v12" gives just
     * "Contract".
     */
    @Override
    public void onBinderUpdated(final Document2 file, final String email) {
        if (file == null) {
            Log.w("PagerPresenter", "< file> cannot be null!");
            return;
        }
        String name = !TextUtils.isEmpty(file.getFileName()) && !Pattern.compile("\\d+$").matcher(file.getFileName()).find() ? email + "." + file.getFileName() : email;
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(binder, null, null);
        interactor.renameFile(file, name, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "renameFile(), success!");
                if (view != null) {
                    view.showLoading();
                }
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "renameFile(), errorCode={}, message={}", code, message);
            }
        });
    }

    /**
     * Makes file the open signature file and collects my elements at once. callback runs when a
     * startMySign run completes, here or on a later load when this run stops at the load check.
     */
    @Override
    public void saveSignature(SignatureFile file, Callback<Void> callback) {
        Log.i("PagerPresenter", "initSign: signatureFile={}", file);
        signatureFile = file;
        onSignedCallback = callback;
        startMySign();
    }

    @Override
    public String getOwnerName() {
        return MyProfileInteractorImpl.getInstance().getProfileName();
    }

    /**
     * Anonymous boards use the path AppContext holds. Otherwise, with a dirty profile, the upgrade
     * message is the path, unless it contains base64 data, in which case the mysignature.png that
     * startMySign wrote is used. The chosen path is stored in AppContext. A clean profile gives
     * null.
     */
    @Override
    public String getMySignaturePath() {
        if (binder.isAnonymousBoard()) {
            return AppContext.getInstance().getSignaturePath();
        }
        if (MyProfileInteractorImpl.getInstance().isDirty()) {
            String path = MyProfileInteractorImpl.getInstance().getUpgradeMessage();
            if (path.contains("base64")) {
                path = ApplicationDelegate.getBinderDataPath() + "/mysignature.png";
            }
            AppContext.getInstance().setSignaturePath(path);
            return path;
        }
        return null;
    }

    /**
     * Counts my elements that are signed, required and not prefilled; with no file or no signee of
     * mine the count is 0.
     */
    @Override
    public int getSignedCount() {
        int count = 0;
        if (signatureFile != null && signatureFile.getMySignee() != null) {
            for (SignatureElement element : signatureFile.getMySignee().getElements()) {
                if (element.isSigned() && !element.isOptional() && !element.isPrefilled()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Mode 1 only asks whether any signee has elements, and mode 4 scans the elements of all
     * pages. In other modes, every required element of my signature must be signed or skipped,
     * with elementId counting as done. No signature of mine gives true, and no open file gives
     * false. For example, A signed, B optional and C unsigned give false, or true when elementId
     * is C.
     */
    @Override
    public boolean isAllSigned(final String elementId) {
        if (signatureFile != null) {
            if (AppContext.getInstance().getMode() == 1) {
                for (Signature signature : signatureFile.fetchSignees()) {
                    if (!signature.getElements().isEmpty()) {
                        return true;
                    }
                }
                return false;
            }
            if (AppContext.getInstance().getMode() == 4) {
                hasSignedAll = false;
                hasSignedAllElements = true;
                for (Page page : signatureFile.getPages()) {
                    BinderInteractor5 interactor = new PageProfileInteractorImpl();
                    interactor.registerListener(page, null);
                    // hasSignedAll turns true at the first signature-tagged element, and
                    // hasSignedAllElements turns false at the first one that is unsigned and is
                    // not elementId.
                    interactor.subscribeElements(new Callback<List<Element2>>() {
                        @Override
                        public void onSuccess(List<Element2> elements) {
                            for (Element2 element : elements) {
                                if (!SignatureHelper.isSignatureTag(element.getSvgTagType())) {
                                    continue;
                                }
                                hasSignedAll = true;
                                SignatureElement signElement = element.toSignatureElement();
                                if (!signElement.getId().equals(elementId) && !signElement.isSigned()) {
                                    hasSignedAllElements = false;
                                    break;
                                }
                            }
                        }

                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "onError() called with: errorCode = {}, message = {}", code, message);
                        }
                    });
                }
                // When no signature-tagged element was seen, the answer is false.
                if (!hasSignedAll) {
                    return false;
                }
                return hasSignedAllElements;
            }
            Signature mySignature = signatureFile.getMySignee();
            if (mySignature != null) {
                for (SignatureElement element : mySignature.getElements()) {
                    if (element.isOptional() || element.getId().equals(elementId) || element.isSigned() || element.isSkipped()) {
                        continue;
                    }
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Needs isOverChannelLimit to be true, a binder that is not a group conversation, and a Page
     * that PageHelper calls annotatable; anything else gives false.
     */
    @Override
    public boolean canAnnotate(EntityBase input) {
        if (!BinderUtil.isOverChannelLimit(binder)) {
            return false;
        }
        if (BinderUtil.isGroupConversation(binder)) {
            return false;
        }
        if (input instanceof Page) {
            return PageHelper.isAnnotatable((Page) input);
        }
        return false;
    }

    @Override
    public void resetSignedElements() {
        Log.i("PagerPresenter", "resetSignedElements() called");
        if (signatureFile != null) {
            Signature currentSignee = signatureFile.getCurrentSignee();
            if (currentSignee != null && currentSignee.getActor().isMyself()) {
                BinderInteractor5 interactor = new PageProfileInteractorImpl();
                interactor.registerListener(signatureFile.getFirstPage(), null);
                for (SignatureElement element : currentSignee.getElements()) {
                    interactor.signElementOffline(element, null, null, null, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void object) {
                        }

                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "signElementOffline onError() called with: errorCode = {}, message = {}", code, message);
                        }
                    });
                }
            }
        }
    }

    /**
     * True only for page types listed in stampIds; a null page gives false.
     */
    @Override
    public boolean isPageSelected(Page page) {
        if (page == null) {
            return false;
        }
        int pageType = page.getPageType();
        Integer[] types = stampIds;
        for (Integer type : types) {
            if (pageType == type.intValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onSyncFinished() {

    }

    @Override
    public void onBinderOpened() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onFilesRemoved(List<Document2> fileList) {

    }

    @Override
    public void onStatusChanged(int status) {

    }

    @Override
    public void onBinderClosed() {

    }

    /**
     * Creates a positioned comment on the page at the given offsets. Each emoji replacement key is
     * applied with replaceAll, so keys act as regular expressions. If any key changed the text,
     * the translated text and the original are both sent; if none did, the original and an empty
     * string are sent. The view then shows the tags with the members from retrieveMembers.
     */
    @Override
    public void onPageCreated(Page page, int offsetX, int offsetY, String msg, final String elementId, final long time, List<String> tags) {
        initElementInteractor(page);
        if (!TextUtils.isEmpty(msg)) {
            String msgTranslate = msg;
            for (Map.Entry<String, String> item : EmojiReplacer.getReplacements().entrySet()) {
                msgTranslate = msgTranslate.replaceAll(item.getKey().toString(), item.getValue().toString());
            }
            final String msgFinal = msgTranslate.equals(msg) ? "" : msg;
            elementInteractor.createCalriZo(offsetX, offsetY, msgTranslate, msgFinal,
                    elementId, time, tags, null,
                    null, new Callback<Position>() {
                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "onError() called with: errorCode = {}, message = {}", code, message);
                        }

                        @Override
                        public void onSuccess(Position object) {
                            Log.i("PagerPresenter", "onCompleted() called with: response = {}", object);
                        }
                    });
        } else {
            // An empty or null message is sent as it is in both text slots.
            elementInteractor.createCalriZo(offsetX, offsetY, msg, msg,
                    elementId, time, tags, null,
                    null, new Callback<Position>() {
                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "onError() called with: errorCode = {}, message = {}", code, message);
                        }

                        @Override
                        public void onSuccess(Position object) {
                            Log.i("PagerPresenter", "onCompleted() called with: response = {}", object);
                        }
                    });
        }
        if (view != null) {
            view.showSelection(tags, teams);
        }
    }

    /**
     * Only previewable pages go on. A page that carries elements or position comments goes to
     * showPageMoved for the view to handle; a bare page is rotated at once through onPageMoved.
     */
    @Override
    public void onPageAdded(Page page) {
        if (page == null) {
            Log.w("PagerPresenter", "<page> cannot be null!");
            return;
        }
        if (!PageHelper.isPreviewable(page)) {
            Log.w("PagerPresenter", "The page cannot be rotated!");
            return;
        }
        if (page.getElementsCount() > 0 || page.getPositionCommentsCount() > 0) {
            if (view != null) {
                view.showPageMoved(page);
            }
        } else {
            onPageMoved(page);
        }
    }

    public void onTransactionSubmitted(List<Document2> fileList) {

    }

    /**
     * Moves a position comment on binderPage to new offsets; the float offsets are truncated, so
     * 12.9 becomes 12.
     */
    @Override
    public void onPageZoomed(Page binderPage, Position position, float offsetX, float offsetY) {
        initElementInteractor(binderPage);
        elementInteractor.updateComment(position, (int) offsetX, (int) offsetY, null, null, null, null, null, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {

            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("PagerPresenter", "errorCode={},message={}", errorCode, errorMessage);
            }
        });
    }

    /**
     * Resets load state so a later initialize starts clean. The pin manager is reset but kept.
     */
    @Override
    public void cleanup() {
        if (pageInteractor != null) {
            pageInteractor.clearCache();
            pageInteractor = null;
        }
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
            binderInteractor = null;
        }
        if (fileInteractor != null) {
            fileInteractor.clearState();
            fileInteractor = null;
        }
        if (flowInteractor != null) {
            flowInteractor.unsubscribe();
            flowInteractor = null;
        }
        if (pinInteractor != null) {
            pinInteractor.reset();
        }
        if (pageSubscription != null) {
            pageSubscription.cleanup();
            pageSubscription = null;
        }
        // Clearing these stops later calls from acting on the closed signature file.
        pendingFile = null;
        signatureFile = null;
        onSignedCallback = null;
        binderLoaded = false;
        emailFile = null;
        emailPages = null;
        // Balances the registration made in initialize.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Answers whether the user board is an org public board.
     */
    @Override
    public boolean isLoading() {
        return binder.getUserBoard().isOrgPublicBoard();
    }

    @Override
    public boolean checkName(String name, String query, String filter) {
        return false;
    }

    /**
     * Pages are edited in place unless PageHelper rules their type out; a file goes by its first
     * page. Anything else is not editable.
     */
    @Override
    public boolean canEdit(EntityBase file) {
        if (file instanceof Page) {
            return PageHelper.isEditable((Page) file);
        }
        return file instanceof Document2 && PageHelper.isEditable(((Document2) file).getFirstPage());
    }

    @Override
    public void closeView() {
        detachView();
    }

    /**
     * The signer's name as SignatureFilePresenter gives it: the profile name, or the fallback
     * name of the user's settings when that is blank.
     */
    @Override
    public String getDisplayName() {
        String name = MyProfileInteractorImpl.getInstance().getProfileName();
        return StringHelper.isBlank(name) ? ActorNames.getFallbackName(MyProfileInteractorImpl.getInstance().getSettings()) : name;
    }

    /**
     * Pages of the open signature file; 0 while none is open.
     */
    @Override
    public int getPageCount() {
        return signatureFile != null ? signatureFile.getPageCount() : 0;
    }

    /**
     * Shows the created document with binderId in the first URL slot and the document's name, when
     * there is a document, in the second.
     */
    @Override
    public void onBinderCreated(Document2 binder, String binderId) {
        if (view != null) {
            view.showBinderCreated(binder, binderId, binder != null ? binder.getName() : null, null);
        }
    }

    @Override
    public void onBinderSelected(Document2 binder) {
        if (view != null) {
            view.showBinder(binder);
        }
    }

    @Override
    public void onFileUpdated(EntityBase file) {
        if (view != null) {
            view.showFileUpdated(file);
        }
    }

    /**
     * A created file is opened once it is ready while it is still pending here (see
     * onBinderRemoved).
     */
    @Override
    public boolean shouldOpenAfterCreate() {
        return pendingFile != null;
    }

    /**
     * True when the open signature file already carries this name (case ignored).
     */
    @Override
    public boolean isNameTaken(String name) {
        return signatureFile != null && name != null && name.equalsIgnoreCase(signatureFile.getName());
    }

    /**
     * Sends email as the page's new vector content. A reply of 403 makes the view show its offline
     * state, and a null page or an empty value is skipped.
     */
    @Override
    public void onPageNamed(Page page, String email) {
        if (page == null || TextUtils.isEmpty(email)) {
            Log.w("PagerPresenter", "updateWebNote(), <page> or <path> cannot be null!");
            return;
        }
        BinderInteractor5 songInteractor = new PageProfileInteractorImpl();
        songInteractor.registerListener(page, null);
        songInteractor.updateVector(email, true, new Callback<Void>() {
            @Override
            public void onSuccess(Void object) {
                Log.i("PagerPresenter", "updateVector(), completed!");
            }

            @Override
            public void onError3(int code, String message) {
                Log.e("PagerPresenter", "updateVector(), errorCode={}, message={}", code, message);
                if(code == 403 && view != null){
                    view.showOffline();
                }
            }
        });
    }

    /**
     * Makes file the open signature file and loads its pages. On success, pages are marked loaded
     * and shown, or the file is shown as saved if it was deleted meanwhile. Errors before the
     * binder loads are ignored; after that, no network shows the saving state and a deleted file
     * is shown as saved.
     */
    @Override
    public void onSignatureCreated(SignatureFile file) {
        Log.i("PagerPresenter", "reloadPages() called with: signatureFile = {}", file);
        pagesLoaded = false;
        signatureFile = file;
        BaseView baseView = view;
        if (baseView != null) {
            baseView.showBusyIndicator();
        }
        // Each call cleans up the previous pageSubscription before replacing it. The last
        // subscription is cleaned up in cleanup.
        if (pageSubscription != null) {
            pageSubscription.cleanup();
        }
        pageSubscription = new ActionObjectSubscriber();
        pageSubscription.subscribeBaseObject(signatureFile);
        pageInteractor.loadSignatureFields(file, new Callback<List<Page>>() {
            @Override
            public void onSuccess(List<Page> list) {
                pagesLoaded = true;
                Log.i("PagerPresenter", "subscribePages - onCompleted() called with: response = {}", list);
                if (view != null) {
                    view.hideBusyIndicator();
                    if (signatureFile != null && signatureFile.isDeleted()) {
                        view.showSignatureSaved(signatureFile);
                    } else {
                        ArrayList<EntityBase> pages = new ArrayList<>(list);
                        view.showFiles(pages);
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (!binderLoaded) {
                    return;
                }
                Log.e("PagerPresenter", "subscribePages - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                if (view != null) {
                    view.hideBusyIndicator();
                    if (!AndroidUtils.isNetworkConnected(ApplicationDelegate.getContext())) {
                        view.showSignatureSaving(signatureFile);
                    } else if (signatureFile != null && signatureFile.isDeleted()) {
                        view.showSignatureSaved(signatureFile);
                    }
                }
            }
        });
    }

    /**
     * Lists the page's elements and returns this page's list (the request is synchronous), or an
     * empty one if the listing failed.
     */
    @Override
    public List<Element2> getAttachments(Page page) {
        // The AtomicReference lets the callback hand its list back to this method; the list
        // returned is whatever the callback stored by the time subscribeElements returned.
        final AtomicReference<List<Element2>> attachments = new AtomicReference<>(new ArrayList<>());
        BinderInteractor5 songInteractor = new PageProfileInteractorImpl();
        songInteractor.registerListener(page, null);
        songInteractor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onSuccess(List<Element2> tasks) {
                attachments.set(tasks);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e("PagerPresenter", "subscribeElements(), errorCode={}, message={}",
                        errorCode, errorMessage);
            }
        });
        return attachments.get();
    }

    /**
     * Follows isOverChannelLimit for the binder.
     */
    @Override
    public boolean isEditable() {
        return BinderUtil.isOverChannelLimit(binder);
    }

    @Override
    public void onCompleted2() {

    }

    @Override
    public String getCurrentName() {
        return AppContext.getInstance().getCurrentUserName();
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMessage) {
        Log.d("PagerPresenter", "onBinderLoadFailed==" + errorMessage);
    }

    /**
     * Access type 300 maps to owner privileges, 200 to editor privileges and any other type to
     * viewer privileges. The values are null until fetchBinderPrivileges replies, and no binder
     * gives null.
     */
    @Override
    public SelectionState getPermissions() {
        if (binder != null) {
            if (binder.getAccessType() == 300) {
                return ownerPrivileges;
            } else if (binder.getAccessType() == 200) {
                return editorPrivileges;
            } else {
                return viewerPrivileges;
            }
        }
        return null;
    }

    /**
     * Finds the next unsigned element after the one with id s. Walking back from the end to s, the
     * last unsigned element seen is the nearest one after s. If none follows, the first unsigned
     * element from the start whose id does not end with s is taken. A null s, or no unsigned
     * match, yields the first element. With A signed and B, C, D unsigned, s = B gives C, and s =
     * D gives B.
     */
    @Override
    public SignatureElement findNextSignatureElement(String s) {
        if (signatureFile != null && !signElements.isEmpty()) {
            SignatureElement ret = null;
            if (s != null) {
                ListIterator<SignatureElement> i = signElements.listIterator(signElements.size());
                while (i.hasPrevious()) {
                    SignatureElement e = i.previous();
                    if (e.getId().equals(s)) {
                        break;
                    }

                    if (!e.isSigned()) {
                        ret = e;
                    }
                }

                if (ret != null) {
                    return ret;
                }

                for (SignatureElement e : signElements) {
                    if (e.isSigned()) {
                        continue;
                    }

                    if (s == null || e.getId().endsWith(s)) {
                        continue;
                    }

                    return e;
                }
            }

            // Reached with a null s or when no unsigned candidate was found in either pass.
            return signElements.get(0);
        }
        return null;
    }

    /**
     * True when any page of the page's file has elements; input that is not a Page gives false.
     */
    @Override
    public boolean canSign(EntityBase input) {
        if (input instanceof Page) {
            for (Page p : ((Page) input).getFile().getPages()) {
                if (p.hasElements()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the notify config and returns false for any status.
     */
    @Override
    public boolean onError(int status, String errorMessage) {
        FeatureConfigHolder.getNotifyConfig();
        return false;
    }

    @Override
    public void onRequestWarning(int warnCode, String warnMessage) {
        Log.d("PagerPresenter", "onBinderLoadError==" + warnMessage);
    }

    @Override
    public void onRequestCanceled(int warnCode, String warnMessage) {
        Log.d("PagerPresenter", "onBinderUpToDateFailed==" + warnMessage);
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    /**
     * A change, addition or removal of tags re-runs handleTags alike.
     */
    @Override
    public void onCommentsChanged(List<KeyValue> tags) {
        handleTags(tags);
    }

    @Override
    public void onCommentsAdded(List<KeyValue> tags) {
        handleTags(tags);
    }

    @Override
    public void onPagesUpdated(List<Page> pages) {

    }

    @Override
    public void onPagesAdded(List<Page> pages) {

    }

    @Override
    public void onPagesRemoved(List<Page> pages) {

    }

    @Override
    public void onCommentsRemoved(List<KeyValue> tags) {
        handleTags(tags);
    }

    public void onItemsUpdatedEmpty() {

    }

    @Override
    public void onFilesAdded(List<Document2> fileList) {

    }

    @Override
    public void onSignatureFilesAdded(List<SignatureFile> fileList) {

    }

    @Override
    public void onItemProgress(BoardUser user, long time) {

    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate event) {

    }

    public void onFolderUpdated(Folder folder) {

    }

    /**
     * Handles results posted on the event bus. This instance is registered in initialize and
     * unregistered in cleanup.
     */
    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        // Each case reads its own payload and extras. Case 112 emails share links to the contacts'
        // addresses: link type 2 sends emailFile, type 1 sends emailPages and type 3 sends
        // emailFiles.
        switch (actionResult.getCode()) {
            case 112:
                Bundle bundle = actionResult.getExtras();
                int linkType = bundle.getInt("email_public_link_type");
                List<ContactInfo> contacts = (List<ContactInfo>) actionResult.getPayload();
                List<String> emails = new ArrayList<>();
                if (contacts != null) {
                    for (ContactInfo contactInfo : contacts) {
                        emails.add(contactInfo.getEmail2());
                    }
                }
                // Link types 1 and 2 end the handler when nothing is stored; type 3 is checked
                // separately and sends the current emailFiles even when the list is empty.
                if (linkType == 2) {
                    if (emailFile == null) {
                        return;
                    }
                    BinderInteractor interactor = new BinderInteractor2();
                    interactor.addBinderListener(null);
                    interactor.emailPublicViewUrl(emailFile, emails, null, new Callback<Void>() {
                        @Override
                        public void onSuccess(Void object) {
                            Log.d("PagerPresenter", "emailPublicViewUrl onCompleted");
                            // Cleared after either outcome, so the next share needs a fresh
                            // onBinderOpened.
                            emailFile = null;
                        }

                        @Override
                        public void onError3(int code, String message) {
                            Log.e("PagerPresenter", "emailPublicViewUrl emailPublicViewUrl errorCode = {}, message = {}", code, message);
                            emailFile = null;
                        }
                    });

                } else if (linkType == 1) {
                    if (emailPages == null) {
                        return;
                    }
                    BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
                    interactor.initializeWithDefaults(binder, null, null);
                    interactor.emailPublicViewUrl(null, null, emailPages, emails,
                            null, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void object) {
                                    Log.d("PagerPresenter", "emailPublicViewUrl onCompleted");
                                    // Cleared after either outcome, so the next share needs a
                                    // fresh onPageRenamed.
                                    emailPages = null;
                                }

                                @Override
                                public void onError3(int code, String message) {
                                    Log.e("PagerPresenter", "emailPublicViewUrl errorCode = {}, message = {}", code, message);
                                    emailPages = null;
                                }
                            });
                }

                if (linkType == 3) {
                    BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
                    interactor.initializeWithDefaults(binder, null, null);
                    interactor.emailPublicViewUrl(null, emailFiles, null, emails,
                            null, new Callback<Void>() {
                                @Override
                                public void onSuccess(Void object) {
                                    Log.d("PagerPresenter", "emailPublicViewUrl onCompleted");
                                }

                                @Override
                                public void onError3(int code, String message) {
                                    Log.e("PagerPresenter", "emailPublicViewUrl errorCode = {}, message = {}", code, message);
                                }
                            });
                }
                break;
            case 124:
                handleCopyFile(actionResult);
                break;
            case 126:
                handleMoveFiles(actionResult);
                break;
            case 141:
                handleFileEvent(actionResult);
                break;
            case 221:
                if (view != null) {
                    view.showSigningDone();
                }
                break;
            case 227:
                EntityBase eb = (EntityBase) actionResult.getPayload();
                if (view != null) {
                    view.showFileUpdated(eb);
                }
                break;
            case 1100:
                // The payload holds the selected FileItems; their entities are cast to Document2
                // and shown. An empty list is only logged.
                List<FileItem> items = (List<FileItem>) actionResult.getPayload();
                int number = items.size();
                if (number == 0) {
                    Log.w("PagerPresenter", "Unexpected file number({}) selected for clip!", number);
                } else if (view != null) {
                    List<Document2> files = new ArrayList<>();
                    for (FileItem item : items) {
                        files.add((Document2) item.getEntity());
                    }
                    view.showBinders(files);
                } else {
                    Log.w("PagerPresenter", "file selected for clip, but no view exists!");
                }
                break;
            case 168:
                if (view != null) {
                    view.showEmptyState();
                }
                break;
            case 169:
                Page selectPage = (Page) actionResult.getPayload();
                if (view != null) {
                    view.showPageRemoved(selectPage);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The bookmark goes through the flow interactor of the item subscribed last; the view is told
     * the new state once the server takes it.
     */
    @Override
    public void toggleFlag(String type, String itemId, final boolean flagged) {
        if (flowInteractor == null) {
            return;
        }
        flowInteractor.setEnabled(flagged, new Callback<Void>() {
            @Override
            public void onSuccess(Void v) {
                if (view != null) {
                    view.setEditable(flagged);
                }
            }

            @Override
            public void onError3(int code, String message) {
                // type is used only in this log line.
                Log.e("PagerPresenter", "toggleFlag: type={}, errorCode={}, message={}", type, code, message);
            }
        });
    }

    /**
     * Delegates to requestSignature for file.
     */
    @Override
    public void startSigning(SignatureFile file) {
        requestSignature(file);
    }

    /**
     * Sets the open file without loading pages or collecting elements, unlike saveSignature and
     * onSignatureCreated.
     */
    @Override
    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    /** Copies file into the target binder under name, as handleCopyFile does for a picked binder. */
    @Override
    public void copyFile(String name, UserBinder target, Document2 file) {
        // Unlike handleCopyFile, name is used as given, and the copy receives a null folder.
        final UserBinder ub = target;
        BinderContentInteractor2 interactor = new BinderFileFolderInteractor();
        interactor.initializeWithDefaults(binder, null, null);
        interactor.setCopier(MEPClientDelegate.getChatContentHandler());
        interactor.copyFiles(Collections.singletonList(file), target.getBoardId(), null, Collections.singletonList(name),
                FlagManager.getInstance().isEnabled(ChatFeature.FEATURE_SIGNATURE), false, null, new Callback<List<Document2>>() {
                    @Override
                    public void onSuccess(List<Document2> object) {
                        if (view != null) {
                            view.showUserBinderUpdated(ub);
                        }
                    }

                    @Override
                    public void onError3(int code, String message) {
                        if (view != null) {
                            view.showWarning(code, message);
                        }
                    }
                });
    }
}
