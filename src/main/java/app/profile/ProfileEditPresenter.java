/*
 * Presenter contract for saving the name, title and three avatar paths, and for exposing the
 * loaded member.
 */
package app.profile;

import com.belrazo.binder.model.entity.Member;

import app.ui.Presenter;

public interface ProfileEditPresenter extends Presenter<ProfileEditView, Void> {
    void saveProfile(String name, String title, String originPath, String mediumPath, String thumbnailPath);
    Member getUser();
}
