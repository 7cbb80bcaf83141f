/*
 * Callbacks the page settings presenter uses to report failures to its UI.
 */
package com.belrazo.mepsdk.pagesettings;

import app.ui.BaseView;

public interface PageSettingsView extends BaseView {

    void showError(int errorCode, String errorMessage);

    void onAutoSaveError();

    void onEditorTypeError();

}
