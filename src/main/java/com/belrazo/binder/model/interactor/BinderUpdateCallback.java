/*
 * Captures the arguments of one file-creation step and, once a string result arrives through
 * StringCallback.onResult, forwards all of them with that string to
 * FileCreateCallback.dispatchApplyInfoAndRetryWebNote. Every field is final and set only in the
 * constructor, so each instance is a fixed record of one call's arguments.
 */
package com.belrazo.binder.model.interactor;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import com.belrazo.binder.model.entity.Folder;

public final class BinderUpdateCallback implements StringCallback {
   public final FileCreateCallback callback;
   public final ChatInfo chatInfo;
   public final Folder folder;
   public final String path;
   public final String name;
   public final int width;
   public final int height;
   public final String extra;
   public final boolean suppressFeed;
   public final int revisionId;
   /**
    * A raw Callback, so no result type is checked here; it is passed on unchanged.
    */
   public final Callback resultCallback;

   public BinderUpdateCallback(FileCreateCallback callback, ChatInfo chatInfo, Folder folder, String path, String name, int width, int height, String extra, boolean suppressFeed, int revisionId, Callback resultCallback) {
      this.callback = callback;
      this.chatInfo = chatInfo;
      this.folder = folder;
      this.path = path;
      this.name = name;
      this.width = width;
      this.height = height;
      this.extra = extra;
      this.suppressFeed = suppressFeed;
      this.revisionId = revisionId;
      this.resultCallback = resultCallback;
   }

   /**
    * Arguments keep the constructor's order, with the received customInfo appended last.
    */
   @Override
   public final void onResult(String customInfo) {
      FileCreateCallback.dispatchApplyInfoAndRetryWebNote(this.callback, this.chatInfo, this.folder, this.path, this.name, this.width, this.height, this.extra, this.suppressFeed, this.revisionId, this.resultCallback, customInfo);
   }
}
