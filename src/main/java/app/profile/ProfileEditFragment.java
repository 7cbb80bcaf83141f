/*
 * Lets the signed-in member edit their display name, title and avatar, as the view half of a
 * presenter pair. The constructor creates the presenter, and onViewCreated binds the widgets and
 * attaches it, which fills the form through showProfile. Text edits and avatar changes re-run
 * canSave to enable the toolbar save action. Clicking save runs submitProfile, which hands the
 * fields and the saved avatar file paths to the presenter; the presenter answers with
 * onProfileSaved or showError. Avatar edits go from camera or gallery, through a crop, via
 * onActivityResult into applyPickedBitmap, with photoOrientation carrying the rotation between
 * those result steps.
 */
package app.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.dialog.PermissionHelper;
import app.ApplicationDelegate;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.action.ActionCommitState;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.mepsdk.util2.CameraIntents;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.PhotoPicker;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;
import com.soundcloud.android.crop.Crop;

import dialog.AlertDialogBuilder;

import app.feed.CoreManager;

import files.FileInfo;

import java.io.File;
import java.io.IOException;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.ResourceIdsC;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.ui.BaseFragment3;

import app.ui2.ActionTextView;

public class ProfileEditFragment extends BaseFragment3<ProfileEditPresenter> implements ProfileEditView {
    private static final String TAG = "g";

    /**
     * Set only by applyPickedBitmap; it lets canSave enable saving when the picture is the only
     * change.
     */
    private boolean avatarChanged = false;
    /**
     * The three avatar paths stay null until a cropped bitmap is applied, so the presenter sees no
     * avatar change unless one was picked.
     */
    private String originalAvatarPath;
    private String mediumAvatarPath;
    private String thumbnailAvatarPath;
    private TextWatcher textWatcher;
    private NavigationListener navigationListener;
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    private MXAvatarImageView avatarView;
    private EditText extraInfoView;
    private View photoButton;
    private View actionContainer;
    private View subtitleView;
    /**
     * Rotation applied to the decoded crop result. It is reset on each avatar click, then filled
     * from the camera file's EXIF data or from the crop output.
     */
    private int photoOrientation = 0;

    /**
     * The presenter exists from construction but receives this view only in onViewCreated.
     */
    public ProfileEditFragment() {
        this.presenter = new ProfileEditPresenterImpl();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_profile_edit, container, false);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_profile_edit, menu);
        saveMenuItem = menu.findItem(ViewIds.menu_save);
        // The save item uses a custom action view so the enabled state and click handling live on
        // that view. applyState later swaps it for a progress layout, and rebuilding the menu
        // restores it.
        final ActionTextView actionText = new ActionTextView(requireContext());
        actionText.setText(getString(StringRes.save));
        actionText.setOnClickListener(this::onSaveClicked);
        saveMenuItem.setActionView(actionText);
        // Sets the initial enabled state, since the watcher fires only on later edits.
        updateSaveMenuItem();
        super.onCreateOptionsMenu(menu, inflater);
    }

    private MenuItem saveMenuItem;

    @Override
    public void onDestroyView() {
        if (nameInput != null) {
            // Detaches the shared watcher, whose callback runs canSave and so reads the input
            // fields and the presenter.
            nameInput.removeTextChangedListener(textWatcher);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.setHasOptionsMenu(true);
        final Toolbar toolbar = (MaterialToolbar) view.findViewById(ViewIds.toolbar);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            final ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
            toolbar.setNavigationOnClickListener(this::onBackClicked);
        }
        avatarView = view.findViewById(ViewIds.avatar);
        // setForceDarkAllowed exists from API 29 (Q); it keeps force-dark from recoloring the
        // avatar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            avatarView.setForceDarkAllowed(false);
        }
        avatarView.setOnClickListener(this::onAvatarClicked);
        nameInput = view.findViewById(ViewIds.name_input);
        emailInput = view.findViewById(ViewIds.title_input);
        extraInfoView = view.findViewById(ViewIds.org_name);
        photoButton = view.findViewById(ViewIds.photo_button);
        actionContainer = view.findViewById(ViewIds.action_container);
        subtitleView = view.findViewById(ViewIds.subtitle);
        // Must follow the lookups above, because attachView immediately calls showProfile, which
        // writes to these fields.
        presenter.attachView(this);
        // The watchers are added after showProfile has set the initial text, so filling the form
        // does not count as an edit.
        addTextWatchers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult(), requestCode={}, resultCode={}", requestCode, resultCode);
        // Canceled results leave the avatar and the save state untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Request code 3 is the one takePhotoWithCamera passes. The capture is read from a fixed
        // file in the temp directory, and its EXIF rotation is taken before cropping because the
        // crop result is decoded later.
        if (requestCode == 3) {
            // crop from camera
            final File f = new File(ApplicationDelegate.getTempDirectory(), "taken_picture.jpg");
            if (f.exists()) {
                photoOrientation = AndroidUtils.getExifRotationFromPath(f.getAbsolutePath());
                CameraIntents.cropImageFromPath(getActivity(), this, f.getAbsolutePath());
            }
        } else if (requestCode == 2) {
            // need to crop from photo picker
            if (getActivity() == null) {
                return;
            }
            // Only the suffix of the name reported for the picked URI is checked below; the
            // content itself is not inspected.
            final String fileName = FileInfo.from(getActivity(), data.getData()).getFileName();
            Log.d(TAG, "onActivityResult(), pick \"{}\"", fileName);
            // The suffix match ignores case, so "IMG.JPG" is accepted.
            if (fileName == null ||
                    !(fileName.toLowerCase(java.util.Locale.ROOT).endsWith("jpg") ||
                            fileName.toLowerCase(java.util.Locale.ROOT).endsWith("jpeg") ||
                            fileName.toLowerCase(java.util.Locale.ROOT).endsWith("png"))) {
                SnackbarUtils.showSnackbarFromResId(this.avatarView, StringRes.unsupported_image_type,
                        Snackbar.LENGTH_SHORT);
                return;
            }
            // The picked image must exceed 400 by 400 before it is cropped; these are the same
            // figures the too-small dialog reports.
            if (BitmapUtils.isImageLargerThan(getActivity(), data.getData(), 400,
                    400)) {
                CameraIntents.cropImage(getActivity(), this,
                        data.getData());
            } else {
                showImageTooSmallDialog();
            }
        } else if (requestCode == Crop.REQUEST_CROP) {
            Log.d(TAG, "crop completed");
            try {
                // On N and later, the orientation read from the cropped output replaces any value
                // taken from the camera file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    photoOrientation = AndroidUtils.getImageOrientation(getContext(), Crop.getOutput(data));
                }
                Bitmap sourceBitmap =
                        MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(),
                                Crop.getOutput(data));
                if (photoOrientation != 0) {
                    // Rotate the photo by its orientation
                    sourceBitmap =
                            AndroidUtils.rotateBitmap(photoOrientation, sourceBitmap);
                }
                applyPickedBitmap(sourceBitmap);
            } catch (IOException e) {
                Log.e(TAG, "Error when get bitmap from data.", e);
            }
        }
    }

    /**----------------------------------------------------------
     * private methods
     *-----------------------------------------------------------
     */

    private boolean isChanged(String origin, String current) {
        // A null or empty origin counts as changed only when current is non-empty; otherwise any
        // difference counts. For example, (null, "") is false, ("Ann", "") is true and ("", "Bo")
        // is true.
        return !TextUtils.isEmpty(origin) ? !origin.equals(current) : !TextUtils.isEmpty(current);
    }

    /**
     * A blank trimmed name disables saving even when the title or avatar changed. Otherwise any
     * change to the name, title or avatar enables it. Both fields are trimmed before comparing, so
     * added spaces alone never enable saving.
     */
    private boolean canSave() {
        String name = nameInput.getText().toString().trim();
        Member user = presenter.getUser();
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        if (isChanged(user.getDisplayName(), name)) {
            return true;
        }
        final String title = emailInput.getText().toString().trim();
        if (isChanged(user.getTitle(), title)) {
            return true;
        }
        return avatarChanged;
    }


    private void addTextWatchers() {
        // One watcher serves both fields. Only onTextChanged acts, re-running canSave on every
        // edit.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateSaveMenuItem();
            }

            @Override
            public void afterTextChanged(Editable s) {}
        };
        nameInput.addTextChangedListener(textWatcher);
        emailInput.addTextChangedListener(textWatcher);
    }

    private void submitProfile() {
        final CharSequence nameSequence = nameInput.getText();
        // The length is measured before trimming. If the limit were 64, a 60-letter name with 5
        // trailing spaces would be rejected. The dialog sends focus back to the name field on
        // confirm.
        if (nameSequence != null && nameSequence.length() > getResources().getInteger(ResourceIdsC.max_name_length)) {
            showNameTooLongDialog();
            return;
        }
        final String name = nameInput.getText().toString().trim();

        // The save action is replaced by a progress view until showError rebuilds the menu or the
        // listener closes the screen.
        applyState(ActionCommitState.COMMITTING);
        // The title goes untrimmed; the presenter compares it with the stored title itself and
        // skips unchanged values.
        presenter.saveProfile(name, emailInput.getText().toString(), originalAvatarPath,
                mediumAvatarPath, thumbnailAvatarPath);
    }


    private void showImageTooSmallDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.titleRes(StringRes.image_too_small_title).messageText(ApplicationDelegate.formatString(StringRes.image_too_small_message,
                400, 400)).setPositiveButton(StringRes.ok, null);
        builder.display();
    }

    private void showNameTooLongDialog() {
        AlertDialogBuilder builder = new AlertDialogBuilder(getContext());
        builder.titleRes(StringRes.invalid_name_title).messageRes(StringRes.invalid_name_message)
                .setPositiveButton(StringRes.confirm, this::onNameErrorConfirmed).cancelable(false);
        builder.display();
    }

    private void onNameErrorConfirmed(DialogInterface dialog, int which) {
        nameInput.requestFocusFromTouch();
    }

    /**
     * COMMITTING puts a progress layout in place of the save action view. Every other state
     * invalidates the options menu, which re-runs onCreateOptionsMenu and brings back the
     * clickable save text with a freshly computed enabled state.
     */
    private void applyState(final ActionCommitState state) {
        switch (state) {
            case COMMITTING:
                if (saveMenuItem != null) {
                    saveMenuItem.setActionView(LayoutRes.action_progress);
                }
                break;
            case FAILED:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
            default:
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
                break;
        }
    }

    private void updateSaveMenuItem() {
        if (saveMenuItem != null) {
            // The click listener sits on the action view, so enabling or disabling that view is
            // what gates saving.
            saveMenuItem.getActionView().setEnabled(canSave());
        }
    }

    /*-----------------------------------------------------------
     * Photo picker
     *-----------------------------------------------------------
     */

    private void onPickPhotoClicked() {
        Log.d(TAG, "clickOnPickPhoto");
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // PermissionHelper runs pickPhotoFromGallery as its callback, and that opens the picker
        // with request code 2, which onActivityResult handles.
        PermissionHelper.requestPermission(activity, 20151, this::pickPhotoFromGallery);
    }

    private void pickPhotoFromGallery(int permissionRequestCode) {
        PhotoPicker.open(this, 2, false);
    }

    private void onTakePhotoClicked() {
        Log.d(TAG, "clickOnTakePhoto()");

        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Same flow as the gallery, with takePhotoWithCamera launching capture under request code
        // 3.
        PermissionHelper.requestPermission(activity, 20170, this::takePhotoWithCamera);
    }

    private void takePhotoWithCamera(int permissionRequestCode) {
        CameraIntents.startCaptureActivity(this, 3);
    }

    /**
     * Returns true for every item, so the click is consumed even for ids not handled here.
     */
    private boolean onAvatarMenuSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == ViewIds.menu_take_photo) {
            onTakePhotoClicked();
        } else if (id == ViewIds.menu_pick_photo) {
            onPickPhotoClicked();
        }
        return true;
    }

    /**
     * Initials are built once from the first and last names and serve as the fallback in both
     * callbacks. An int update shows initials only; a string update shows the given picture value
     * with initials behind it.
     */
    private void loadAvatar(final Member user) {
        final String firstName = user.getFirstName();
        final String lastName = user.getLastName();
        if (avatarView != null) {
            AvatarHelper.loadAvatarThumbnail(user, new ObjectRef.UpdateListener() {

                @Override
                public void onLongProperty(final String propName, final long newValue, final long oldValue) {

                }

                @Override
                public void onIntProperty(final String propName, final int newValue, final String uid) {
                    avatarView.setAvatarPictureOrInitials(null, ActorNames.buildInitials(firstName, lastName));
                }
                @Override
                public void onStringProperty(final String propName, final String newValue) {
                    avatarView.setAvatarPictureOrInitials(newValue, ActorNames.buildInitials(firstName, lastName));
                }
            });
        }
    }

    @Override
    public void showProfile(Member user) {
        loadAvatar(user);

        boolean isBot = user.isBot();
        final GroupObject org = CoreManager.getInstance().getUserManager().getCurrentGroup();

        // The filter allows the larger of the stored name's length and the configured maximum, so
        // setText below does not cut a stored name that is already too long. With a maximum of 64
        // and a 70-character name, the field accepts 70 and submitProfile then asks for a shorter
        // one.
        int maxLength = Math.max(user.getDisplayName().length(), getResources().getInteger(ResourceIdsC.max_name_length));

        nameInput.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(maxLength) });

        nameInput.setText(user.getDisplayName());
        // For bots, the name stays editable unless the current group disables it, the photo button
        // is off and the action container is hidden. For others, the group permission gates the
        // avatar, the container and the photo button, and a stored SSO login flag also turns the
        // photo button off.
        if (isBot) {
            nameInput.setEnabled(!org.isEditingClientNameDisabled());
            photoButton.setEnabled(false);
        } else {
            boolean isSSOLogin = (Boolean) PreferenceUtil.getPreference(getContext(),
                    "tag_sso_login",
                    Boolean.FALSE);
            boolean isEditable = org.isAllowEditInternalPersonalInfo();
            avatarView.setEnabled(isEditable);
            photoButton.setEnabled(isEditable && !isSSOLogin);
            actionContainer.setEnabled(isEditable);
        }
        emailInput.setText(user.getTitle());
        actionContainer.setVisibility(isBot ? View.GONE : View.VISIBLE);
        String tenantName = user.getOrgName();
        extraInfoView.setText(tenantName);
        // The subtitle appears only for non-bots with a non-empty org name.
        subtitleView.setVisibility(TextUtils.isEmpty(tenantName) || isBot ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showError(int errorCode) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Restores the save action before the dialog appears, so the user can retry.
        applyState(ActionCommitState.FAILED);
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        // Codes 3000 and 400 get their own texts, with 400 reusing the invalid-name texts of the
        // local length check. Every other code gets the generic error.
        if (errorCode == 3000) {
            builder.setTitle(StringRes.error_3000_title).setMessage(StringRes.error_3000_message).setPositiveButton(StringRes.confirm, this);
        } else if (errorCode == 400) {
            builder.setTitle(StringRes.invalid_name_title).setMessage(StringRes.invalid_name_message).setPositiveButton(StringRes.confirm, this);
        } else {
            builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message).setPositiveButton(StringRes.confirm, this);
        }
        super.showDialogFragment(builder.build(), "error");
    }

    @Override
    public void onProfileSaved() {
        // onClose runs before onProfileUpdated; with no listener set, nothing happens here.
        if (navigationListener != null) {
            navigationListener.onClose();
            navigationListener.onProfileUpdated();
        }
    }

    public void setNavigationListener(NavigationListener listener) {
        navigationListener = listener;
    }

    private void onSaveClicked(View v) {
        submitProfile();
    }

    /**
     * Back only closes through the listener, so unsaved edits are dropped.
     */
    private void onBackClicked(View v) {
        if (navigationListener != null) {
            navigationListener.onClose();
        }
    }

    public interface NavigationListener {
        void onProfileUpdated();
        void onClose();
    }

    private void onAvatarClicked(View v) {
        // Reset so that a rotation from an earlier pick is not applied to the next image, for
        // example a gallery pick below N that never reads an orientation.
        photoOrientation = 0;
        showAvatarMenu();
    }

    private void showAvatarMenu() {
        final PopupMenu popupMenu = new PopupMenu(getContext(), avatarView);
        popupMenu.setOnMenuItemClickListener(this::onAvatarMenuSelected);
        popupMenu.inflate(MenuRes.menu_avatar_options);
        popupMenu.show();
    }

    private void applyPickedBitmap(Bitmap bmp) {
        if (bmp == null) {
            Log.e(TAG,"onSelectPhoto(), REQUEST_CODE_CROP_FROM_CAMERA does not work");
            return;
        }

        final int width = bmp.getWidth();
        final int height = bmp.getHeight();
        // Both sides must be strictly greater than the threshold, so 400x400 lands in the second
        // tier. Below each tier, saveToTempFile is used for the sizes the image can't fill. At 100 or
        // less, all three paths come from saveToTempFile.
        if (width > 400 && height > 400) {
            originalAvatarPath = BitmapUtils.saveThumbnail400(bmp);
            mediumAvatarPath = BitmapUtils.saveThumbnail200(bmp);
            thumbnailAvatarPath = BitmapUtils.saveDefaultThumbnail(bmp);
        } else if (width > 200 && height > 200) {
            originalAvatarPath = BitmapUtils.saveThumbnail400(bmp);
            mediumAvatarPath = BitmapUtils.saveThumbnail200(bmp);
            thumbnailAvatarPath = BitmapUtils.saveToTempFile(bmp, true);
        } else if (width > 100 && height > 100) {
            originalAvatarPath = BitmapUtils.saveThumbnail400(bmp);
            mediumAvatarPath = BitmapUtils.saveToTempFile(bmp, true);
            thumbnailAvatarPath = BitmapUtils.saveToTempFile(bmp, true);
        } else {
            originalAvatarPath = BitmapUtils
                .saveToTempFile(bmp, true);
            mediumAvatarPath = BitmapUtils
                .saveToTempFile(bmp, true);
            thumbnailAvatarPath = BitmapUtils
                .saveToTempFile(bmp, true);
        }
        // The preview prefers the medium file, then the thumbnail, then the original, skipping any
        // empty path.
        if (!TextUtils.isEmpty(mediumAvatarPath)) {
            avatarView.setAvatarPicture(mediumAvatarPath);
        } else if (!TextUtils.isEmpty(thumbnailAvatarPath)) {
            avatarView.setAvatarPicture(thumbnailAvatarPath);
        } else if (!TextUtils.isEmpty(originalAvatarPath)) {
            avatarView.setAvatarPicture(originalAvatarPath);
        }
        // The bitmap is recycled after all saves, so it must not be used past this point.
        ImageRecycler.recycleBitmap(bmp);
        avatarChanged = true;
        updateSaveMenuItem();
    }
}
