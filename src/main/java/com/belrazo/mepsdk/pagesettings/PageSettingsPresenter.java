/*
 * Declares what a page settings presenter offers its view: watching a page, creating a web note in
 * a folder, and changing a page's web note, auto-save and editor-type settings.
 */
package com.belrazo.mepsdk.pagesettings;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;

public interface PageSettingsPresenter extends Presenter<PageSettingsView, UserBinder> {

    void observePage(Page page);

    void createPage(Folder folder, String orgName, String newName, int width, int height, String fid, int pid, boolean status);

    void updateWebNote(Page page, String fid, boolean status);

    void updateAutoSaveSettings(Page page, boolean status);
    void updateEditorType(Page page, int type);

}
