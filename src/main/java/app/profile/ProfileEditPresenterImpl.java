/*
 * Holds the member loaded once at construction and turns a save into up to two interactor calls, a
 * details update and an avatar update, that share one callback. attachView pushes the member into
 * the view at once. saveProfile counts the calls it will issue, and the callback reports success
 * to the view only when that count reaches zero, while each error is reported as it arrives.
 */
package app.profile;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

public final class ProfileEditPresenterImpl implements ProfileEditPresenter {
    private static final String TAG = "h";
    private final Member user;
    private ProfileEditView view;
    private final BinderSettingsInteractor profileService;

    /**
     * Shared by both requests, and each success decrements pendingSaveCount. With the name and
     * avatar both changed, the count goes from 2 to 1 with no view update, then from 1 to 0, which
     * hides progress and calls onProfileSaved.
     */
    private final Callback<Void> saveCallback = new Callback<Void>() {
        @Override
        public void onError3(int errorCode, String reason) {
            Log.e(TAG, "save failed, code={}, msg={}", errorCode, reason);
            if (view != null) {
                view.hideProgress();
                view.showError(errorCode);
            }
        }

        @Override
        public void onSuccess(Void var) {
            --pendingSaveCount;
            if (pendingSaveCount <= 0 && view != null) {
                view.hideProgress();
                view.onProfileSaved();
            }
        }
    };
    private int pendingSaveCount = 0;

    public ProfileEditPresenterImpl() {
        profileService = MyProfileInteractorImpl.getInstance();
        user = profileService.getSettings();
    }

    @Override
    public void attachView(ProfileEditView view) {
        this.view = view;
        view.showProfile(user);
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }

    @Override
    public Member getUser() {
        return user;
    }

    @Override
    public void saveProfile(final String name,
        final String title,
        final String originalAvatarPath,
        final String mediumAvatarPath,
        final String thumbnailAvatarPath) {
        String firstName = null;
        String lastName = null;
        String binderName = null;
        String cachedTitle;

        // Reset on every save so the count reflects only this save's requests.
        pendingSaveCount = 0;
        boolean hasProfileChange = false;
        boolean hasAvatarChange = false;

        cachedTitle = title;
        // The name is split and sent only when it differs, so binderName, firstName and lastName
        // stay null otherwise. Likewise, cachedTitle is nulled when the title is unchanged.
        if (name != null && !name.equals(user.getDisplayName())) {
            hasProfileChange = true;
            binderName = name;
            firstName = ActorNames.getFirstName(name);
            lastName = ActorNames.getLastName(name);
        }
        if (title.equals(user.getTitle())) {
            cachedTitle = null;
        } else {
            hasProfileChange = true;
        }
        hasAvatarChange = !TextUtils.isEmpty(originalAvatarPath) || !TextUtils.isEmpty(mediumAvatarPath) || !TextUtils.isEmpty(thumbnailAvatarPath);
 
        // Both increments happen before any request starts, so a success that arrives while the
        // second request is still being issued cannot reach zero early.
        if (hasProfileChange) {
           ++pendingSaveCount;
        }
 
        if (hasAvatarChange) {
            ++pendingSaveCount;
        }
 
        // With nothing changed, the view is told the save is done without contacting the service.
        if (pendingSaveCount == 0) {
            view.onProfileSaved();
        } else {
            if (hasProfileChange) {
                profileService.updateBinderDetails(binderName,
                        firstName, lastName, cachedTitle, null, null,
                        saveCallback);
            }
            if (hasAvatarChange) {
                profileService.updateProfileField(originalAvatarPath, mediumAvatarPath, thumbnailAvatarPath,
                        saveCallback);
            }
        }

    }
}
