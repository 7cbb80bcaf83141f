/*
 * Drives a fragment's file-import selector and turns each chosen item into a permission request,
 * followed by a picker, camera, document scan or document chooser launch. Results come back along
 * three paths: the host must forward onActivityResult here, the document chooser reports through a
 * launcher registered in the constructor, and binder files arrive as EventBus ActionResult events.
 * Every path ends in a ShareFileCallback method, and most steps first check that the fragment
 * still has an activity. The constructor registers with EventBus, and release unregisters it and
 * drops the callback, so the two must be paired.
 */
package app.servicerequest;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.contact.vcard.AsyncMessageTask;
import app.dialog.PermissionHelper;
import app.feed.model.ActionResult;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.util2.CameraIntents;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.MediaPicker;
import com.belrazo.mepsdk.util2.MediaPickerLauncher;
import com.belrazo.util.Log;


import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SrShareFileHelper {

    private static final String TAG = "SRShareFileHelper";
    /**
     * The selector dialog last found or created; showFileSelector and restoreFileSelector refresh
     * it from the fragment manager.
     */
    private FileImportFragment mFileSelector;
    private String mPendingBinderId;
    /**
     * The document chooser, registered in the constructor. AndroidX requires
     * registerForActivityResult before the fragment is started, so it cannot be created at click
     * time.
     */
    private ActivityResultLauncher<String[]> getContent;
    private FileImportFragment.FileImportListener mFileSelectorCallback = null;
    private final Fragment mFragment;
    /**
     * Runs the permission requests; each request method hands it a request code and the follow-up
     * to run.
     */
    private final PermissionHelper<BaseFragment2> mBinderPresenter;
    /**
     * Set to null by release, so every delivery checks it first.
     */
    private ShareFileCallback mCallback;
    private FileSelectorListener mFileSelectorListener;

    /**
     * Tells the host when the selector dialog is shown or dismissed.
     */
    public interface FileSelectorListener {
        void onSelectorShown();

        void onSelectorDismissed();
    }

    public interface ShareFileCallback {
        void onBinderFilesSelected(Folder binder, List<String> bookmarks);

        void onDocScanned(Folder binder, List<String> paths, boolean fromNewPage);

        void onVideoReady(AsyncMessageTask.VideoInfo video);

        void onPhotosReady(List<AsyncMessageTask.ImageInfo> pics);

        void onFilesReady(Folder binder, List<Uri> fileList, boolean internalAction);
    }

    public SrShareFileHelper(final Fragment fragment, PermissionHelper<BaseFragment2> photoSelection, ShareFileCallback callback, FileSelectorListener fileSelectorListener) {
        mFragment = fragment;
        this.mBinderPresenter = photoSelection;
        this.mCallback = callback;
        this.mFileSelectorListener = fileSelectorListener;
        // Registers for ActionResult events delivered to onSubscribeEvent; release must undo this.
        EventBus.getDefault().register(this);

        // Both must run here: the launcher has to exist before the fragment starts, and the
        // selector listener must exist before showFileSelector passes it to a new dialog.
        registerFilePicker();
        createSelectorListener();
    }

    private void createSelectorListener() {
        mFileSelectorCallback = new FileImportFragment.FileImportListener() {
            @Override
            public void onItemClick(View.OnClickListener addItemListener, int selectedItemId, View view, Bundle args) {
                // ids of the file selector items
                switch (selectedItemId) {
                    // Each known item id starts its request, any other id falls through, and the
                    // selector is dismissed either way.
                    case 40:
                        requestLocalStorage();
                        break;
                    case 300:
                        requestPickPhotos();
                        break;
                    case 310:
                        requestPickVideos();
                        break;
                    case 320:
                        requestTakePhoto();
                        break;
                    case 330:
                        requestTakeVideo();
                        break;
                    case 11:
                        requestScanDoc();
                        break;
                }
                dismissFileSelector();
            }

            @Override
            public void setAddButtonVisible(String addItemTitle, boolean visible) {
                // do nothing
            }
        };
    }

    /**
     * True when the fragment is gone or no longer attached. Follow-ups that run after a permission
     * prompt or an activity result check this first.
     */
    private boolean isFragmentDetached() {
        return mFragment == null || mFragment.getActivity() == null;
    }

    /**
     * Clears the callback and unregisters from EventBus; anything delivered later is dropped by
     * the null checks on mCallback.
     */
    public void release() {
        mCallback = null;
        EventBus.getDefault().unregister(this);
    }

    /**
     * An event counts as coming from a meet only when its extras hold REQUEST_FROM equal to MEET;
     * without extras the result is false.
     */
    private boolean isFromMeet(final ActionResult event) {
        if (event.getExtras() != null)
            return "MEET".equals(event.getExtras().getString("REQUEST_FROM"));
        else
            return false;
    }

    private void requestLocalStorage() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        // openLocalStorageRequest is the follow-up handed to the permission helper together with
        // this action's request code; the other request methods follow the same pattern.
        mBinderPresenter.requestPermissionsForCode(activity, 20150, this::openLocalStorageRequest);
    }

    private void requestPickPhotos() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        mBinderPresenter.requestPermissionsForCode(activity, 20151, this::pickPhotos);
    }

    private void pickPhotos(int requestCode) {
        if (isFragmentDetached()) {
            Log.w(TAG, "pickPhotos: original fragment is destroyed!!");
            return;
        }
        // Launches the photo picker for the fragment; the result returns through onActivityResult
        // and MediaPicker as case 2 of dispatchMessage.
        MediaPickerLauncher.launchPhotoPicker(mFragment, 12, true);
    }

    private void requestPickVideos() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        mBinderPresenter.requestPermissionsForCode(activity, 20152, this::pickVideos);
    }

    private void pickVideos(int requestCode) {
        if (isFragmentDetached()) {
            Log.w(TAG, "pickVideos: original fragment is destroyed!!");
            return;
        }

        Log.d(TAG, "pickVideos()");
        // The chosen video comes back through MediaPicker as case 4 of dispatchMessage.
        MediaPickerLauncher.launchVideoPicker(mFragment, 5, false);
    }

    private void requestTakePhoto() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        mBinderPresenter.requestPermissionsForCode(activity, 20170, this::takePhoto);
    }

    private void takePhoto(int requestCode) {
        if (isFragmentDetached()) {
            Log.w(TAG, "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takePhoto()");

        // Locks orientation for the capture; onPhotoTaken unlocks it when the result is
        // dispatched.
        AndroidUtils.lockOrientation(true, mFragment.getActivity());
        CameraIntents.startCaptureActivity(mFragment, 3);
    }

    private void requestTakeVideo() {
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        mBinderPresenter.requestPermissionsForCode(activity, 20171, this::takeVideo);
    }

    private void takeVideo(int requestCode) {
        if (isFragmentDetached()) {
            Log.w(TAG, "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "takeVideo()");

        // Locked here and unlocked in onVideoTaken, which handles case 5 of dispatchMessage.
        AndroidUtils.lockOrientation(true, mFragment.getActivity());
        CameraIntents.startVideoCapture(mFragment, 6);
    }

    /**
     * Scanning starts DocScanActivity for a result rather than going through MediaPicker;
     * onActivityResult handles its code 140 before the MediaPicker hand-off.
     */
    private void requestScanDoc() {
        Log.d(TAG, "scanDoc()");
        FragmentActivity activity = mFragment.getActivity();
        if (activity == null) {
            return;
        }
        mBinderPresenter.requestPermissionsForCode(activity, 20290, requestCode -> startDocScan(activity, requestCode));
    }

    private void startDocScan(Context context, int requestCode) {
        Intent intent = new Intent(context, DocScanActivity.class);
        // Started from the fragment, so the result returns to the fragment's onActivityResult,
        // which the host forwards here.
        mFragment.startActivityForResult(intent, 140);
    }

    /**
     * Handles the scan result itself, then passes every result, the scan included, to MediaPicker,
     * which reports picked or captured media through onMessage.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isFragmentDetached()) {
            Log.w(TAG, "onActivityResult: original fragment is destroyed!!");
            return;
        }
        if (requestCode == 140) {
            // A missing intent or file_name extra means no file was created, and the callback is
            // skipped.
            String createdFileName = data != null ? data.getStringExtra("file_name") : null;
            Log.d(TAG, "Doc Scan file created: " + createdFileName);
            if (!TextUtils.isEmpty(createdFileName) && mCallback != null) {
                File file = new File(createdFileName);
                // The scan is reported with a null folder, the file's absolute path and
                // fromNewPage set to true.
                mCallback.onDocScanned(null, Collections.singletonList(file.getAbsolutePath()), true);
            }
        }
        MediaPicker.onActivityResult(mFragment.getContext(), this::onMessage, requestCode, resultCode, data);
    }

    private void dispatchMessage(Message msg) {
        // Only what 1012 with a data bundle is handled. arg1 chooses the handler and obj is cast
        // to the matching type: 2 is picked photos, 4 a picked video, 5 a taken video and 1 a
        // taken photo. Other values are ignored.
        if (msg.what == 1012) {
            if (msg.getData() != null) {
                switch (msg.arg1) {
                    case 2:
                        onPhotosPicked((List<AsyncMessageTask.ImageInfo>) msg.obj);
                        break;
                    case 4:
                        onVideosPicked((AsyncMessageTask.VideoInfo) msg.obj);
                        break;
                    case 5:
                        onVideoTaken((AsyncMessageTask.VideoInfo) msg.obj);
                        break;
                    case 1:
                        onPhotoTaken((AsyncMessageTask.ImageInfo) msg.obj);
                        break;
                }
            }
        }
    }

    private void registerFilePicker() {
        // The result is the list of chosen document URIs, which is passed on unchanged.
        getContent = mFragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> {
                    onFilesPicked(uris);
                });
    }

    private void onFilesPicked(List<Uri> fileList) {
        Log.d(TAG, "pick files ={}", fileList);
        if (mCallback != null) {
            // Reports the URIs with a null folder and internalAction set to false. A cancelled
            // chooser yields an empty list, which is still forwarded.
            mCallback.onFilesReady(null, fileList, false);
        }
    }

    private void openLocalStorageRequest(int requestCode) {
        if (isFragmentDetached()) {
            Log.w(TAG, "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (getContent != null) {
            getContent.launch(new String[] { "*/*"});
        }
    }

    private void onPhotoTaken(AsyncMessageTask.ImageInfo pic) {
        if (isFragmentDetached()) {
            Log.w(TAG, "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Unlocks before the null check, so a cancelled capture still restores rotation.
        AndroidUtils.lockOrientation(false, mFragment.getActivity());
        if (pic == null) {
            return;
        }

        if (mCallback != null) {
            mCallback.onPhotosReady(Arrays.asList(pic));
        }
    }

    private void onPhotosPicked(List<AsyncMessageTask.ImageInfo> pics) {
        if (isFragmentDetached()) {
            Log.w(TAG, "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickPhotos()");
        // A null list is logged and dropped.
        if (pics == null) {
            Log.e(TAG, "Invalid parameters pics=" + pics);
            return;
        }
        if (mCallback != null) {
            mCallback.onPhotosReady(pics);
        }
    }

    private void onVideosPicked(AsyncMessageTask.VideoInfo video) {
        // Picking never locked orientation, so, unlike onVideoTaken, there is nothing to undo and
        // a null video returns at once.
        if (video == null) {
            return;
        }
        if (isFragmentDetached()) {
            Log.w(TAG, "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d(TAG, "onPickVideos() - succeed");
        if (mCallback != null) {
            mCallback.onVideoReady(video);
        }
    }

    private void onVideoTaken(AsyncMessageTask.VideoInfo video) {
        if (isFragmentDetached()) {
            Log.w(TAG, "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, mFragment.getActivity());
        if (video == null) {
            return;
        }

        if (mCallback != null) {
            mCallback.onVideoReady(video);
        }
    }

    private void onMessage(Message msg) {
        dispatchMessage(msg);
    }

    /**
     * Toggles the selector. A visible one is dismissed. If none is in the container, a new one is
     * created and shown, with REQUEST_FROM and, when non-empty, the binder id. One that exists but
     * is hidden is shown again. The listener hears each transition.
     */
    public void showFileSelector(FragmentManager fragmentManager, String binderId, String requestFrom) {
        if (isFragmentDetached()) {
            Log.w(TAG, "showFileSelector: original fragment is destroyed!!");
            return;
        }

        mFileSelector = (FileImportFragment) FragmentDialogHelper.findFragment(fragmentManager, ViewIds.file_selector_container);
        // File import and show
        if (mFileSelector != null && mFileSelector.isVisible()) {
            mFileSelector.dismiss();
            if (mFileSelectorListener != null) {
                mFileSelectorListener.onSelectorDismissed();
            }
        } else if (mFileSelector == null) {
            Bundle requestFromBundle = new Bundle();
            requestFromBundle.putString("REQUEST_FROM", requestFrom);
            if(!TextUtils.isEmpty(binderId)) {
                requestFromBundle.putString("current_binder_id", binderId);
            }
            mFileSelector = FileImportFragment.newInstance(mFileSelectorCallback, binderId, false, requestFromBundle);
            FragmentDialogHelper.showFragment(fragmentManager, mFileSelector, null, ViewIds.file_selector_container);
            if (mFileSelectorListener != null) {
                mFileSelectorListener.onSelectorShown();
            }
        } else {
            mFileSelector.show(fragmentManager, null);
            if (mFileSelectorListener != null) {
                mFileSelectorListener.onSelectorShown();
            }
        }
    }

    /**
     * Does nothing unless the selector exists and is visible, so the listener is never told of a
     * dismissal that did not happen.
     */
    public void dismissFileSelector() {
        if (mFileSelector != null && mFileSelector.isVisible()) {
            mFileSelector.dismiss();
            if (mFileSelectorListener != null) {
                mFileSelectorListener.onSelectorDismissed();
            }
        }
    }

    /**
     * Receives files selected from a binder when the request came from a meet.
     */
    @Subscribe
    public void onSubscribeEvent(final ActionResult event) {
        // Code 123 carries the folder as payload and the selected bookmarks as tag; both casts are
        // unchecked.
        if (event.getCode() == 123 && isFromMeet(event)) {
            Folder binder = (Folder) event.getPayload();
            List<String> bookmarks = (List<String>) event.getTag();
            if (mCallback != null) {
                mCallback.onBinderFilesSelected(binder, bookmarks);
            }
        }
    }

    /**
     * To restore the state of binder_file_selector after device rotated.
     */
    public void restoreFileSelector(final FragmentManager fragmentManager) {
        // After recreation the old reference is stale, so the dialog is looked up again; the
        // listener is told it is shown only if it is still added.
        mFileSelector = (FileImportFragment) FragmentDialogHelper.findFragment(fragmentManager, ViewIds.file_selector_container);
        if (mFileSelector != null && mFileSelector.isAdded()) {
            if (mFileSelectorListener != null) {
                mFileSelectorListener.onSelectorShown();
            }
        }
    }

    public void setPendingBinderId(String binderId) {
        mPendingBinderId = binderId;
    }

}
