/*
 * Holds the arguments of one web-note creation while the file-allowed check answers, then resumes
 * that creation through the interactor. onToggled either calls back into createWebNote2 with the
 * stored chat info, or first hands that info to the interactor's content processor together with a
 * BinderUpdateCallback built from a copy of it. Because the stored info is non-null, the resumed
 * createWebNote2 passes over both of its gates and sends the request. A refusal is reported to the
 * stored callback as error 403.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.util.Log;

import app.chat.settings.ToggleListener;
import chat.ChatInfo;
import chat.CommentBuilder;

/*package*/ class FileCreateCallback implements ToggleListener {

    /**
     * Supplies the content processor, the binder for custom content and the createWebNote2 entry
     * point that this object calls back into.
     */
    final FileImportInteractorImpl interactor;

    /*package*/ Folder folder;
    /*package*/ String path;
    /*package*/ String name;
    /*package*/ int width;
    /*package*/ int height;
    /*package*/ String extra;
    /*package*/ boolean suppressFeed;
    /*package*/ ChatInfo chatInfo;
    /*package*/ int revisionId;
    /*package*/ Callback callback;


    /*package*/ FileCreateCallback(FileImportInteractorImpl interactor, Folder folder, String path, String name, int width, int height,
                                   String extra, boolean suppressFeed, ChatInfo chatInfo, int revisionId, Callback callback) {
        this.interactor = interactor;
        this.folder = folder;
        this.path = path;
        this.name = name;
        this.width = width;
        this.height = height;
        this.extra = extra;
        this.suppressFeed = suppressFeed;
        this.chatInfo = chatInfo;
        this.revisionId = revisionId;
        this.callback = callback;
    }

    @Override
    public void onToggled(boolean result) {
        Log.i(FileImportInteractorImpl.TAG, "createWebNote(), result={}", result);
        if (result) {
            // Built up front but run only on the branch with no content processor; the other
            // branch continues through BinderUpdateCallback instead.
            Runnable startUpload = () -> retryCreateWebNote(folder, path, name, width, height, extra, suppressFeed, chatInfo, revisionId, callback);
            if (interactor.contentProcessor != null) {
                try {
                    // The cast needs the stored info to be a CommentBuilder, which createWebNote2
                    // supplies. Any exception from the cast, the copy or dispatch is logged, and
                    // then nothing is sent and the callback is not called.
                    CommentBuilder wrapper = (CommentBuilder) chatInfo;
                    ChatInfo infoCopy = wrapper.copy();
                    interactor.contentProcessor.dispatch(interactor.getCustomContentBinder(), chatInfo,
                            new BinderUpdateCallback(this, infoCopy, folder, path, name, width, height, extra, suppressFeed, revisionId, callback));
                } catch (Exception e) {
                    Log.w(FileImportInteractorImpl.TAG, "", e);
                }
            } else {
                startUpload.run();
            }
        } else {
            if (callback != null) {
                callback.onError3(403, "file not allowed");
            }
        }
    }

    private void retryCreateWebNote(Folder folder, String path, String name, int width, int height, String extra, boolean suppressFeed, ChatInfo info, int revisionId, Callback<Document2> callback) {
        interactor.createWebNote2(folder, path, name, width, height, extra, suppressFeed, info, revisionId, callback);
    }

    /**
     * Writes customInfo into chatInfo and turns it on, then resumes through self, so a non-empty
     * text is sent as "custom_info".
     */
    static void dispatchApplyInfoAndRetryWebNote(FileCreateCallback self, ChatInfo chatInfo, Folder folder, String path, String name, int width, int height, String extra, boolean suppressFeed, int revisionId, Callback callback, String customInfo) {
        Log.i("Geotagging", "createWebFile(), customInfo={}", customInfo);
        CommentBuilder wrapper = (CommentBuilder) chatInfo;
        wrapper.setCustomInfo(customInfo);
        wrapper.setCustomInfoEnabled(true);
        self.retryCreateWebNote(folder, path, name, width, height, extra, suppressFeed, chatInfo, revisionId, callback);
    }
}
