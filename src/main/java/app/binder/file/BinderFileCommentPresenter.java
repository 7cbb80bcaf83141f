/*
 * Presents the comment thread for one binder page on the file detail screen. It subscribes to file
 * changes in the folder that holds the page's file, and when the page or its file is updated or
 * deleted it resets or updates the view. It sends, edits and deletes page comments through a
 * PageProfileInteractor that onOfflineChanged rebuilds and cleanup releases. Text passes through
 * EmojiReplacer first, and the raw text goes along only when the replacement changed it. It also
 * answers delete and share questions from a ChatController config cached per binder, and runs the
 * copy to another binder when the selector posts its ActionResult.
 */
package app.binder.file;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.Attachable;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.meet.ModelHolder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import draft.ChatMessageDraft;

import app.thirdparty.ThirdPartyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import app.feed2.FileSharePresenter;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.chat.settings.ChatConfig;

import app.livechat.MEPChatFeed;
import app.livechat.MEPClientDelegate;

import app.feed.model.ActionResult;

import app.flags.FlagManager;

import app.resources.ChatFeature;

import richtext.EmojiReplacer;

import org.greenrobot.eventbus.Subscribe;

import binder.file.BinderFileView;

public class BinderFileCommentPresenter extends FileSharePresenter<Page> {
    public static final String TAG = "b";
    /**
     * Bound to baseObject; null until the first onOfflineChanged and again after cleanup, and
     * while null the two send methods do nothing.
     */
    private PageProfileInteractor commentInteractor;

    @Override
    public void initInteractor() {
        // The base setup runs first, then this subscribes to the parent folder of the page's file
        // so the onFiles callbacks below fire for that folder; a page without a file passes a null
        // folder.
        super.initInteractor();
        if(baseObject != null) {
            Document2 file = baseObject.getFile();
            Folder folder = file != null ? file.getParent() : null;
            fileInteractor3.subscribeFiles(folder, null);
        }
        else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    /**
     * Hands an observed message and attachment to the host's router: the draft's text is wrapped
     * in an MEPChatFeed and the attachment in a ModelHolder, and the first onAction argument is
     * always null.
     */
    private static void openBinderRoute(ThirdPartyCallback router, ChatMessageDraft message, Attachable clip) {
        router.onAction(null, new MEPChatFeed(message.getMessage()), new ModelHolder(clip));
    }

    @Override
    public void onFilesDeleted(List<Document2> files) {
        Log.i(TAG, "onBinderFilesDeleted");
        // Looks for the file that backs this page by id; the first match resets the view and ends
        // the loop, and other ids are skipped.
        for(EntityBase file : files) {
            EntityBase commentFile = baseObject.getFile();
            // A page without a file ends the method at the first entry, so nothing in the list can
            // match.
            if(commentFile == null) {
                return;
            }
            String fileId = file.getId();
            String compId = commentFile.getId();
            if(!TextUtils.equals(fileId, compId)) {
                continue;
            }
            else {
                if(view!=null) {
                    ((BinderFileView)view).onDataReset();
                }
                break;
            }
        }
    }

    @Override
    public void onFilesAdded(List<Document2> files) {
        Log.i(TAG, "onBinderFilesCreated");
    }

    @Override
    public void onFilesUpdated(List<Document2> files) {
        Log.i(TAG, "onBinderFilesUpdated");
        // Same id scan as onFilesDeleted, but a match calls showEmptyState instead of onDataReset.
        for(EntityBase file : files) {
            EntityBase commentFile = baseObject.getFile();
            if(commentFile == null) {
                return;
            }
            String fileId = file.getId();
            String compId = commentFile.getId();
            if(!TextUtils.equals(fileId, compId)) {
                continue;
            }
            else {
                if(view!=null) {
                    ((BinderFileView)view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFileOrderUpdated(Folder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onPagesAdded(List<Page> boundEntities) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onPagesDeleted(List<Page> entities) {
        Log.i(TAG, "onBinderPagesDeleted");
        // Matches deleted pages against this page's own id rather than its file's id; the first
        // match resets the view.
        for(Page ent : entities) {
            String pageId = ent.getId();
            String compId = baseObject.getId();
            if(!TextUtils.equals(pageId, compId)) {
                continue;
            }
            else {
                if(view!=null) {
                    ((BinderFileView)view).onDataReset();
                }
                break;
            }
        }
    }

    @Override
    public void onPagesUpdated(List<Page> entities) {
        // This page was modified
        Log.i(TAG, "onBinderPagesUpdated");
        // Same id scan as onPagesDeleted; a match calls showEmptyState.
        for(Page ent : entities) {
            String pageId = ent.getId();
            String compId = baseObject.getId();
            if(!TextUtils.equals(pageId, compId)) {
                continue;
            }
            else {
                if(view!=null) {
                    ((BinderFileView)view).showEmptyState();
                }
                break;
            }
        }
    }

    @Override
    public void onFoldersAdded(List<Folder> folders) {
        //ignore
    }

    @Override
    public void onFoldersDeleted(List<Folder> folders) {
        //ignore
    }

    @Override
    public void onFoldersUpdated(List<Folder> folders) {
        //ignore
    }

    @Override
    public void onFilesCleared() {
        //ignore
    }

    @Override
    public void onStatusChanged(int status) {
        //ignore
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        // Each call discards the old interactor and builds a new one. The new one registers on
        // baseObject, sends content to the chat content handler and is observed with the router
        // present right now.
        super.onOfflineChanged(offline);
        if(commentInteractor != null) {
            // Clearing the old listeners first stops the replaced interactor from still delivering
            // events.
            commentInteractor.clearListeners();
        }
        commentInteractor = new PageProfileInteractorImpl();
        commentInteractor.registerListener(baseObject, null);
        commentInteractor.setListener(MEPClientDelegate.getChatContentHandler());
        // The callback is read once here, so a router the host sets later is picked up only on the
        // next onOfflineChanged.
        ThirdPartyCallback cb = MEPClientDelegate.getThirdPartyCallback();
        if(cb != null) {
            commentInteractor.observe((msg, clip) -> openBinderRoute(cb, msg, clip));
        }
        else {
            commentInteractor.observe(null);
        }
    }

    @Override
    public void onRefresh() {
    }

    /**
     * Each EmojiReplacer pattern is applied as a regex in map order, so later patterns see the
     * output of earlier ones.
     */
    @Override
    public void sendTextMessage(String text, List<String> names) {
        // Before onOfflineChanged or after cleanup nothing is sent and the view is not told.
        if(commentInteractor != null) {
            String newText;
            String oldText;
            if(!TextUtils.isEmpty(text)) {
                newText = text;
                for(Map.Entry<String, String> entry: EmojiReplacer.getReplacements().entrySet()) {
                    Object key = entry.getKey();
                    Object value = entry.getValue();
                    // replaceAll reads each key as a regular expression and each value as a
                    // replacement string, so '$' and '\' in a value are special.
                    newText = newText.replaceAll(key.toString(), value.toString());
                }
                // Example: if a pattern rewrites 'A' to 'B', the text 'A!' is sent as 'B!' with
                // oldText 'A!', while '!' is sent as '!' with oldText ''.
                oldText = newText.equals(text) ? "" : text;
            }
            else {
                newText = text;
                // Empty or null text is sent as is, with oldText equal to it.
                oldText = newText;
            }
            Callback<Post> cb = new Callback<Post>() {
                @Override
                public void onError(int errorCode,  String errorMessage) {
                    Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Post comment) {
                    Log.i(TAG, "PAGE createComment(), completed.");
                }
            };
            // The null and 0 fill the audio file and duration slots that sendPendingMessage uses.
            // The result is only logged, and the view shows the share result at once without
            // waiting for it.
            commentInteractor.createComment(newText, oldText, names, null, 0, cb);
            if(view != null) {
                BinderFileView fileDetailView = (BinderFileView)view;
                fileDetailView.showShareResult(names, members);
            }
        }
    }

    @Override
    public void sendPendingMessage(String audioFile, long duration, String waveformUrl) {
        if(commentInteractor != null) {
            Callback<Post> cb = new Callback<Post>() {
                @Override
                public void onError(int errorCode,  String errorMessage) {
                    Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMessage);
                }

                @Override
                public void onSuccess(Post comment) {
                    Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
                }
            };
            // Voice comments reuse createComment: the waveform URL goes in the text slot, with no
            // old text or mentions, plus the audio file and its duration.
            commentInteractor.createComment(waveformUrl, null, null, audioFile, duration, cb);
            if(view != null) {
                BinderFileView fileDetailView = (BinderFileView)view;
                // No mention names go with a voice comment, so null is passed with the members
                // list.
                fileDetailView.showShareResult(null, members);
            }
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Listeners are cleared before the reference is dropped so the interactor stops delivering
        // events. From then on updateCommentText and deleteComment must not be called.
        if(commentInteractor != null) {
            commentInteractor.clearListeners();
            commentInteractor = null;
        }
    }

    @Override
    public void bindItem(Page p) {
        // Reached from the fragment's add-to-binder menu item; it opens the page's public view
        // through the base presenter.
        openPublicView(p);
    }

    /**
     * A chat controller's config, when the host set one for this binder, decides file deletion.
     */
    public boolean usesCustomDeletePolicy() {
        return getChatConfig() != null;
    }

    public boolean canDeleteFile() {
        ChatConfig config = getChatConfig();
        // With no config this returns false. The fragment asks usesCustomDeletePolicy first and
        // falls back to its creator check in that case.
        return config != null && config.isDeleteEnabled();
    }

    /**
     * Without a chat controller config, public view links are allowed.
     */
    public boolean isPublicViewEnabled() {
        ChatConfig config = getChatConfig();
        return config == null || config.isShareFileEnabled();
    }

    private ChatConfig getChatConfig() {
        // The controller is cached in SharedCache under the binder's object id and the key
        // "ChatController". A null binderObject, no cached controller or a controller without
        // config all give null.
        ChatController controller = binderObject != null
                ? (ChatController) SharedCache.getInstance().get(binderObject.getObjectId(), "ChatController") : null;
        return controller != null ? controller.getConfig() : null;
    }

    public void updateCommentText(BinderFeed feed, String displayText, List<String> mentionNames) {
        // Edits the comment attached to the feed; a null feed or a feed without a page comment
        // does nothing.
        if(feed == null)
            return;
        Post comment = feed.getPageComment();
        if(comment == null)
            return;

        String newText;
        String oldText;
        if(!TextUtils.isEmpty(displayText)) {
            newText = displayText;
            // Same emoji rewrite and oldText rule as sendTextMessage, so an edited comment is
            // stored the same way as a new one.
            for(Map.Entry<String, String> entry: EmojiReplacer.getReplacements().entrySet()) {
                Object key = entry.getKey();
                Object value = entry.getValue();
                newText = newText.replaceAll(key.toString(), value.toString());
            }
            oldText = newText.equals(displayText) ? "" : displayText;
        }
        else {
            oldText = displayText;
            newText = displayText;
        }
        Callback<Void> cb = new Callback<Void>() {
            @Override
            public void onError(int errorCode,  String errorMessage) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void r) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }
        };
        // Uses commentInteractor without checking it, so it expects onOfflineChanged to have run
        // and cleanup not yet.
        commentInteractor.updateComment(comment, newText, oldText, mentionNames, cb);
    }

    @Override
    public void deleteComment(BinderFeed feed) {
        if(feed == null)
            return;
        Post comment = feed.getPageComment();
        if(comment == null)
            return;

        Callback<Void> cb = new Callback<Void>() {
            @Override
            public void onError(int errorCode,  String errorMessage) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
            }

            @Override
            public void onSuccess(Void r) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }
        };
        // Like updateCommentText, this needs a live commentInteractor; the outcome is only logged.
        commentInteractor.deleteComment(comment, cb);
    }

    @Subscribe
    @Override
    public void onSubscribeEvent(ActionResult result) {
        // The copy runs only for result code 119 with extra action_module 3, the pair
        // BinderFileFragment.openCopyFeedResourceSelector puts in its selector bundle. Any other
        // result goes straight to the base handler.
        if (!(result.getCode() != 119 || result.getExtras().getInt("action_module") != 3)) {
            Bundle extras = result.getExtras();
            Folder toFolder = null;
            // The destination folder comes from an optional BinderFolderVO; without one toFolder
            // stays null.
            BinderFolderVO binderFolderVoFolder = Parcels.unwrap(result.getExtras().getParcelable("BinderFolderVO"));
            if (binderFolderVoFolder != null) {
                toFolder = binderFolderVoFolder.toBinderFolder();
            }
            UserBinder binder = (UserBinder) result.getPayload();
            // Without a chosen binder the method returns here, before super.onSubscribeEvent is
            // called.
            if (binder == null) {
                return;
            }
            List<Document2> files = new ArrayList<>();
            // Only the file behind this page is copied.
            files.add(baseObject.getFile());
            showProgress();
            // Whether replies are copied with the file follows the COPY_REPLIES feature flag.
            boolean reply = FlagManager.getInstance().isEnabled(ChatFeature.COPY_REPLIES);
            // The copy's names are made unique against the names passed in arg_file_list.
            List<String> uniqueNames = BinderFileUtil.makeUniqueNames(files, extras.getStringArrayList("arg_file_list"));
            String boardId = binder.getBoardId();
            Callback<List<Document2>> cb = new Callback<List<Document2>>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", errorCode, errorMessage);
                    // Both callback branches call hideProgress, so the progress shown above is
                    // always closed.
                    hideProgress();
                }

                @Override
                public void onSuccess(List<Document2> pages) {
                    hideProgress();
                }
            };
            fileInteractor3.copyFiles(files, boardId, toFolder, uniqueNames, reply, false, null, cb);
        }
        // Reached for every result except the copy branch's early return.
        super.onSubscribeEvent(result);
    }
}
