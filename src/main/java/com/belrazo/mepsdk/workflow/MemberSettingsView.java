/*
 * A presenter over a MemberListView that also reports ownership and loading, and shows result
 * dialogs.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.Presenter;

public interface MemberSettingsView extends Presenter<MemberListView, Object> {

    boolean isOwner();

    boolean isLoading();

    void showResultDialog(boolean isSuccess, String title, String message);
}
