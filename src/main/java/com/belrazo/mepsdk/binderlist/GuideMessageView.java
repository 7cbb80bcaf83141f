/*
 * Presenter over a MemberSearchView that shows messages, titles and a loading state.
 */
package com.belrazo.mepsdk.binderlist;

import app.ui.Presenter;

public interface GuideMessageView extends Presenter<MemberSearchView, Void> {
    void showMessage(String message, Boolean typed);

    void showTitle(String title);

    void setLoading(boolean loading);
}
