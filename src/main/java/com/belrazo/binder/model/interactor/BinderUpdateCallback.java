package com.belrazo.binder.model.interactor;

import chat.ChatInfo;
import app.chat.settings.StringCallback;
import com.belrazo.binder.model.entity.Folder;

/**
 * Holds the arguments captured when it is created. They are final, so every result uses the same
 * values.
 */
public final class BinderUpdateCallback implements StringCallback {
   public final FileCreateCallback callback;
   public final ChatInfo chatInfo;
   public final Folder folder;
   public final String url;
   public final String title;
   public final int width;
   public final int height;
   public final String password;
   public final boolean useLocal;
   public final int retryCount;
   public final Callback resultCallback;

   public BinderUpdateCallback(FileCreateCallback callback, ChatInfo chatInfo, Folder folder, String url, String title, int width, int height, String password, boolean useLocal, int retryCount, Callback resultCallback) {
      this.callback = callback;
      this.chatInfo = chatInfo;
      this.folder = folder;
      this.url = url;
      this.title = title;
      this.width = width;
      this.height = height;
      this.password = password;
      this.useLocal = useLocal;
      this.retryCount = retryCount;
      this.resultCallback = resultCallback;
   }

   @Override
   public final void onResult(String s) {
      FileCreateCallback.dispatchApplyInfoAndRetryWebNote(this.callback, this.chatInfo, this.folder, this.url, this.title, this.width, this.height, this.password, this.useLocal, this.retryCount, this.resultCallback, s);
   }
}
