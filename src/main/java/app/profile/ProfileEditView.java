/*
 * Callbacks the profile presenter uses to fill, fail or finish the form.
 */
package app.profile;

import com.belrazo.binder.model.entity.Member;

import app.ui.BaseView;

public interface ProfileEditView extends BaseView {
    void showProfile(Member member);
    void showError(int errorCode);
    void onProfileSaved();
}
