/*
 * Presenter contract the web-clip screen calls to store a bookmarked URL, or a saved clip image
 * with its pixel size and thumbnail path, in a binder folder.
 */
package com.belrazo.mepsdk.files;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

public interface WebClipPresenter extends Presenter<Object, UserBinder> {
    void addBookmark(String url, Folder folder, String description);

    void saveWebClip(Folder targetFolder,
                     String filePath,
                     String filename,
                     long width,
                     long height,
                     String tnPath,
                     String altPath);
}
