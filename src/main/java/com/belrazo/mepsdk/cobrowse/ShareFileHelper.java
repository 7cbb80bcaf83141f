/*
 * Collects content to share into a live meet, such as local files, photos, videos, camera
 * captures, locations, web notes, web clips and binder pages, and reports each pick to a
 * ShareFileListener. showShareFilesDialog builds or reuses a FileImportFragment; its item clicks
 * either start screens directly or go through PermissionHelper, whose callback launches a picker,
 * the camera or the place picker. Results come back four ways: the file-picker launcher,
 * onActivityResult (which the owning fragment must forward), MediaPicker messages into
 * onPickResult, and EventBus ActionResult events. The fragment field is the shared state;
 * release() clears it, after which the guarded entry points log and return.
 */
package com.belrazo.mepsdk.cobrowse;

import app.DataListener;
import app.ApplicationDelegate;
import app.ui.BaseView;

import app.contact.vcard.AsyncMessageTask;

import app.dialog.PermissionHelper;

import app.feed.model.ActionResult;

import app.binder.list2.SelectBinderFragment;

import app.binder.support.SharedCache;

import app.feature.FeatureConfigHolder;

import app.meet.MeetSessionController;

import app.resources.StringRes;

import app.files.FileItem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.CameraIntents;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.MediaPicker;
import com.belrazo.mepsdk.util2.MediaPickerLauncher;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.files.WebClipFragment;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.addfile.AddFileFragment;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

import place.picker.PlacePickerFragment;

public class ShareFileHelper {
    /**
     * Created or found by showShareFilesDialog; showFileSelector does nothing while this is null,
     * so that method has to run first.
     */
    private FileImportFragment fileImportDialog;
    /**
     * Registered in the constructor; each list of picked document URIs it returns goes to
     * onPickedUris.
     */
    private ActivityResultLauncher<String[]> filePicker;

    /**
     * Package-private so PlaceCallback can read it; it is null after release(), which is what
     * isFragmentGone checks.
     */
    Fragment fragment;
    private final PermissionHelper host;
    private ShareFileHelper.ShareFileListener listener;

    public ShareFileHelper(Fragment fragment, PermissionHelper host, ShareFileListener listener) {
        this.fragment = fragment;
        this.host = host;
        // AndroidX requires registerForActivityResult to be called before the fragment is started,
        // so the helper must be built early in the fragment's lifecycle.
        registerFilePicker();
        this.listener = listener;
        // From here until release() the helper receives ActionResult events in onSubscribeEvent;
        // EventBus rejects a second registration of the same instance.
        EventBus.getDefault().register(this);
    }

    /**
     * Orientation is unlocked before the null check, so the lock set in takePhoto is lifted even
     * when no photo comes back.
     */
    private void onTakePhotoResult(AsyncMessageTask.ImageInfo photoResult) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, this.fragment.getActivity());
        if (photoResult == null) {
            return;
        }
        if (this.listener != null) {
            this.listener.onFilePathPicked(photoResult.path);
        }
    }

    /**
     * Mirrors onTakePhotoResult: the lock from takeVideo is lifted first, and only then does a
     * non-null video result go to onVideosPicked.
     */
    private void onTakeVideoResult(AsyncMessageTask.VideoInfo videoResult) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        AndroidUtils.lockOrientation(false, this.fragment.getActivity());
        if (videoResult == null) {
            return;
        }
        if (this.listener != null) {
            this.listener.onVideosPicked(videoResult);
        }
    }

    private void openLocation(int requestCode) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "openLocation: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "openLocation()");
        // The place picker starts with the fixed code 10, the same code PlaceCallback replays into
        // onActivityResult. That code has no case in the switch there, so it reaches only
        // MediaPicker.
        UiUtils.startFragmentForResult(this.fragment.getContext(), this.fragment, 10, Navigator.getActivityClass(8), PlacePickerFragment.class.getName(), null, null);
    }

    private void registerFilePicker() {
        this.filePicker = this.fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), list -> onPickedUris(list));
    }

    private void pickVideos(int requestCode) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "pickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "pickVideos()");
        MediaPickerLauncher.launchVideoPicker(this.fragment, 5, false);
    }

    private void importBinderPages() {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        // The action id 140 is the same code onSubscribeEvent treats as pages picked from a
        // binder; that handler reads the file list from the payload and binder_id from a Bundle
        // tag.
        bundle.putInt("action_id", 140);
        UiUtils.startStackActivityWithArg(this.fragment.getContext(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }

    private void takePhoto(int requestCode) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "takePhoto()");
        // The lock set here is released in onTakePhotoResult, which onPickResult calls for result
        // kinds 1 and 6.
        AndroidUtils.lockOrientation(true, this.fragment.getActivity());
        CameraIntents.startCaptureActivity(this.fragment, 3);
    }

    private void takeVideo(int requestCode) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "takeVideo()");
        AndroidUtils.lockOrientation(true, this.fragment.getActivity());
        // Same lock as in takePhoto; onTakeVideoResult, reached for result kind 5, releases it.
        CameraIntents.startVideoCapture(this.fragment, 6);
    }

    private boolean isFragmentGone() {
        // True after release() has nulled the field, or while the fragment is detached from its
        // activity.
        return this.fragment == null || this.fragment.getActivity() == null;
    }

    private void requestLocalFiles() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Each request method pairs its own permission code with the launcher to run: 20150 local
        // files, 20151 photos, 20152 videos, 20170 photo capture, 20171 video capture and 20180
        // location.
        host.requestPermissionsForCode(activity, 20150, requestCode -> openLocalStorage(requestCode));
    }

    private void requestLocation() {
        // The board returned here is not used; the call then clears FeatureConfigHolder's entity
        // pair, which startMeetSession sets.
        BinderEntity binderObject = LiveMeetManager.getInstance().getBinderObject();
        binderObject.getUserBoard();
        FeatureConfigHolder.clearEntityPair();
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        // Code 20180 is also used by shareCurrentLocation, which runs fetchPlaceAndSend instead of
        // the place picker.
        host.requestPermissionsForCode(activity, 20180, requestCode -> openLocation(requestCode));
    }

    private void requestPickVideos() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        host.requestPermissionsForCode(activity, 20152, requestCode -> pickVideos(requestCode));
    }

    private void requestTakePhoto() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        host.requestPermissionsForCode(activity, 20170, requestCode -> takePhoto(requestCode));
    }

    private void requestTakeVideo() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        host.requestPermissionsForCode(activity, 20171, requestCode -> takeVideo(requestCode));
    }

    private void pickPhotos(int requestCode) {
        // Launches with the fixed code 12 and flag true; selected photos are handled in
        // onPickPhotos when they arrive as result kind 2.
        MediaPickerLauncher.launchPhotoPicker(this.fragment, 12, true);
    }

    private void fetchPlaceAndSend(Context context, int requestCode) {
        // With no data listener this returns early, before progress is shown, because PlaceCallback
        // is never created.
        DataListener dataListener = ApplicationDelegate.getInstance().getDataListener();
        if (dataListener == null) {
            return;
        }
        if (this.fragment instanceof BaseView) {
            ((BaseView) this.fragment).showProgress();
        }
        // PlaceCallback keeps this helper and reads its fragment only on return. If release()
        // happens in between, the progress stays shown and onActivityResult drops the replayed
        // result.
        dataListener.getLocationService().fetchCurrentPlace(context, new PlaceCallback(this));
    }

    private void onPickResult(Message message) {
        // Only messages with what 1012 and a data Bundle are handled; arg1 chooses the handler,
        // and obj must have the type that handler casts to. Example: arg1 4 sends obj as a
        // VideoInfo to onPickVideos, arg1 6 is treated like 1 as a taken photo, and arg1 3 is
        // ignored.
        if (message.what == 1012 && message.getData() != null) {
            int resultKind = message.arg1;
            if (resultKind == 2) {
                onPickPhotos((List) message.obj);
            } else if (resultKind == 4) {
                onPickVideos((AsyncMessageTask.VideoInfo) message.obj);
            } else if (resultKind == 5) {
                onTakeVideoResult((AsyncMessageTask.VideoInfo) message.obj);
            } else if (resultKind == 1 || resultKind == 6) {
                onTakePhotoResult((AsyncMessageTask.ImageInfo) message.obj);
            } else if (resultKind == 8) {
                onGeoLocation((AsyncMessageTask.ImageInfo) message.obj);
            }
        }
    }

    private void onPickedUris(List<Uri> list) {
        // Each URI is forwarded on its own, in the order returned; AndroidX's
        // OpenMultipleDocuments gives an empty list on cancel, so nothing is reported then.
        for (int i = 0; i < list.size(); i++) {
            Uri uri = list.get(i);
            Log.d("ShareFileHelper", "pick file, uri=" + uri);
            if (this.listener != null) {
                this.listener.onFilePicked(uri);
            }
        }
    }

    private void onGeoLocation(AsyncMessageTask.ImageInfo photoResult) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "onGeoLocation()");
        if (photoResult == null) {
            Log.e("ShareFileHelper", "Invalid parameters info=" + photoResult);
            return;
        }
        // The address is resolved from the image info, with the activity as context, before the
        // listener receives both.
        String locationAddress = PageHelper.getLocationAddress(photoResult, this.fragment.getActivity());
        if (this.listener != null) {
            this.listener.onGeoLocationPicked(photoResult, locationAddress);
        }
    }

    private void onPickVideos(AsyncMessageTask.VideoInfo videoResult) {
        // The null check comes before the fragment check, so a null result returns without
        // logging; unlike onTakeVideoResult, no orientation lock is released here.
        if (videoResult == null) {
            return;
        }
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "onPickVideos() - succeed");
        if (this.listener != null) {
            this.listener.onVideosPicked(videoResult);
        }
    }

    public void release() {
        // Callbacks and events after this reach no listener, and the dialog reference is dropped
        // without being dismissed.
        this.listener = null;
        this.fileImportDialog = null;
        this.fragment = null;
        EventBus.getDefault().unregister(this);
    }

    public void shareCurrentLocation() {
        // The context is captured before the permission request, so fetchPlaceAndSend uses it even
        // if the helper is released before the callback runs.
        Context context = this.fragment.getContext();
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        host.requestPermissionsForCode(activity, 20180, requestCode -> fetchPlaceAndSend(context, requestCode));
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the fragment is gone the method returns before the switch and before MediaPicker,
        // so the result is lost.
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            case 300:
                // Code 300 is the web-note screen started from dialog item 50. data.getAction() is
                // read only when the result is OK, but data and its extras must then be non-null.
                if (resultCode == Activity.RESULT_OK && "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET".equals(data.getAction())) {
                    Uri uri = data.getData();
                    String fileName = data.getExtras().getString("file_name");
                    if (this.listener != null) {
                        this.listener.onWebNoteCreated(FileUris.getPath(ApplicationDelegate.getAppContext(), uri), fileName);
                    }
                }
                break;
            case 301:
                // Code 301 comes from the web-clip screen of dialog item 80. web_url takes
                // precedence: with both keys present only onWebClipPicked runs, and the break
                // leaves the switch while still reaching MediaPicker below.
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String webUrl = data.getExtras().getString("web_url");
                        if (this.listener != null) {
                            this.listener.onWebClipPicked(webUrl, ApplicationDelegate.getString(StringRes.web_link));
                        }
                        break;
                    }
                    if (data.getExtras().containsKey("web_clip_path")) {
                        String webClipPath = data.getExtras().getString("web_clip_path");
                        if (this.listener != null) {
                            this.listener.onFilePathPicked(webClipPath);
                        }
                    }
                }
                break;
            // Code 302: when data is present, page editing is ended whatever the result code, with
            // a null page if the extra is not a BinderPageVO. The web note is updated only for an
            // OK UPDATE_WEB_NOTE result that carries a URI.
            case 302: {
                Page binderPage = null;
                if (data != null) {
                    Object unwrapped = Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                    if (unwrapped instanceof BinderPageVO) {
                        binderPage = new Page();
                        EntityVO vo = (BinderPageVO) unwrapped;
                        binderPage.setItemId(vo.getItemId());
                        binderPage.setObjectId(vo.getObjectId());
                    }
                    LiveMeetManager.getInstance().setPageEditing(binderPage, false);
                    if (resultCode == Activity.RESULT_OK && "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                        Uri uri = data.getData();
                        if (uri != null) {
                            LiveMeetManager.getInstance().updateWebNote(binderPage, FileUris.getPath(ApplicationDelegate.getAppContext(), uri));
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Every result, including codes 300 to 302, is also offered to MediaPicker, which
        // posts picks back to onPickResult.
        MediaPicker.onActivityResult(this.fragment.getContext(), message -> onPickResult(message), requestCode, resultCode, data);
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult actionResult) {
        // Three event codes are handled: 123 (file paths, only when the extras mark the request as
        // from MEET), 140 (binder pages) and 160 (an entity and its tree); every other code is
        // ignored.
        int d = actionResult.getCode();
        if (d != 123) {
            if (d != 140) {
                if (d == 160) {
                    DefaultEntity defaultEntity = (DefaultEntity) actionResult.getPayload();
                    EntityTree entityTree = (EntityTree) actionResult.getTag();
                    if (this.listener != null) {
                        this.listener.onEntityPicked(defaultEntity, entityTree);
                    }
                }
            } else {
                List<FileItem> list = (List) actionResult.getPayload();
                // Data must be a List of FileItem and extra must be a Bundle. Each entity is cast
                // to Document2, so a non-Document2 entity throws ClassCastException.
                String binderId = ((Bundle) actionResult.getTag()).getString("binder_id", null);
                // An empty list passes this check and reports an empty page list for the binder.
                if (list == null || binderId == null) {
                    Log.e("ShareFileHelper", "Error, files or binder is null when import pages from binder.");
                    return;
                }
                ArrayList pages = new ArrayList();
                for (FileItem fileItem : list) {
                    pages.add((Document2) fileItem.getEntity());
                }
                if (this.listener != null) {
                    this.listener.onPagesImported(binderId, pages);
                }
            }
        } else if (isFromMeet(actionResult)) {
            // The tag must be a List of String paths; each path is reported separately through
            // onFilePathPicked.
            List filePaths = (List) actionResult.getTag();
            for (int i = 0; i < filePaths.size(); i++) {
                if (this.listener != null) {
                    this.listener.onFilePathPicked((String) filePaths.get(i));
                }
            }
        }
    }

    public interface ShareFileListener {
        /**
         * onActionFirst and onActionSixth are fired for dialog item types 8 and 60.
         */
        void onActionFirst();
        void onActionSixth();
        void onEntityPicked(DefaultEntity defaultEntity, EntityTree entityTree);

        void onFilePathPicked(String path);
        void onFilePicked(Uri uri);

        void onGeoLocationPicked(AsyncMessageTask.ImageInfo photoResult, String address);

        void onModuleVisibilityChanged(String module, boolean show);

        void onPagesImported(String binderId, List<Document2> pages);

        void onVideosPicked(AsyncMessageTask.VideoInfo videoResult);
        void onWebClipPicked(String webUrl, String name);

        void onWebNoteCreated(String path, String fileName);
    }

    private boolean isFromMeet(ActionResult actionResult) {
        // Missing extras count as not from the meet. The same REQUEST_FROM=MEET pair is put into
        // the dialog bundle and into the AddFileFragment arguments.
        if (actionResult.getExtras() != null) {
            return "MEET".equals(actionResult.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    private void requestPickPhotos() {
        FragmentActivity activity = this.fragment.getActivity();
        if (activity == null) {
            return;
        }
        host.requestPermissionsForCode(activity, 20151, requestCode -> pickPhotos(requestCode));
    }

    private void openLocalStorage(int requestCode) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        ActivityResultLauncher<String[]> launcher = this.filePicker;
        if (launcher != null) {
            launcher.launch(new String[]{"*/*"});
        }
    }

    private void onPickPhotos(List<AsyncMessageTask.ImageInfo> list) {
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d("ShareFileHelper", "onPickPhotos()");
        if (list == null) {
            Log.e("ShareFileHelper", "Invalid parameters pics=" + list);
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            AsyncMessageTask.ImageInfo photoResult = list.get(i);
            if (this.listener != null) {
                // Picked photos go through onFilePicked by URI, the same callback used for
                // document picks, not through onFilePathPicked.
                this.listener.onFilePicked(photoResult.uri);
            }
        }
    }

    public void showFileSelector(FragmentManager fragmentManager) {
        // Reuses the dialog built by showShareFilesDialog; if none exists, nothing is shown and
        // nothing is logged.
        if (isFragmentGone()) {
            Log.w("ShareFileHelper", "showFileSelector: original fragment is destroyed!!");
        } else if (this.fileImportDialog != null) {
            this.fileImportDialog.show(fragmentManager, "share_files_dialog");
        }
    }

    public void showShareFilesDialog(FragmentManager fragmentmanager)
    {
        // Looks up the dialog by the same tag showFileSelector uses, so an instance already held
        // by the manager is kept rather than replaced.
        fileImportDialog = (FileImportFragment)fragmentmanager.findFragmentByTag("share_files_dialog");
        Log.d("ShareFileHelper", "createFileImportFragment: mFileImportFragment={}", fileImportDialog);
        if(fileImportDialog == null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("REQUEST_FROM", "MEET");
            BinderEntity binder = LiveMeetManager.getInstance().getBinderObject();
            // Without a meet binder no dialog is created and fileImportDialog stays null, so
            // showFileSelector shows nothing.
            if(binder != null)
                fileImportDialog = FileImportFragment.newInstance(new FileImportFragment.FileImportListener() {

                    @Override
                    public void onItemClick(View.OnClickListener onclicklistener, int type, View view, Bundle args)
                    {
                        // Each type starts one flow. The permission-based types (40, 110 and 300
                        // to 330) continue in the PermissionHelper callbacks, and their results
                        // come back through onActivityResult, onPickResult or onPickedUris.
                        switch (type) {
                            case 8:
                                if (ShareFileHelper.this.listener != null) {
                                    ShareFileHelper.this.listener.onActionFirst();
                                }
                                break;
                            case 9:
                                importBinderPages();
                                break;
                            case 40:
                                requestLocalFiles();
                                break;
                            case 50:
                                WebNoteFragment.startLiveMeetWebNote(ShareFileHelper.this.fragment.getContext(), ShareFileHelper.this.fragment, 300, null, null);
                                break;
                            case 60:
                                if (ShareFileHelper.this.listener != null) {
                                    ShareFileHelper.this.listener.onActionSixth();
                                }
                                break;
                            case 80:
                                WebClipFragment.startForResult(ShareFileHelper.this.fragment, 301, "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET");
                                break;
                            case 110:
                                requestLocation();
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
                            case 500:
                                // If the meet session controller shares the files, nothing else
                                // happens. Otherwise AddFileFragment opens with the caller's args
                                // plus REQUEST_FROM=MEET, the marker that isFromMeet checks.
                                if (!ShareFileHelper.this.startMeetSession(ShareFileHelper.this.fragment.getContext(), null)) {
                                    Bundle addFileArgs = new Bundle();
                                    if (args != null) {
                                        addFileArgs.putAll(args);
                                    }
                                    addFileArgs.putString("REQUEST_FROM", "MEET");
                                    UiUtils.startStackActivity(ShareFileHelper.this.fragment.getContext(), Navigator.getActivityClass(8), AddFileFragment.class.getName(), addFileArgs);
                                }
                                break;
                            default:
                                ApplicationDelegate.getInstance().getNetworkHelper();
                                break;
                        }
                        // The dialog is dismissed after every item, including items whose work
                        // continues after a permission request.
                        if (ShareFileHelper.this.fileImportDialog != null) {
                            ShareFileHelper.this.fileImportDialog.dismiss();
                        }
                    }

                    @Override
                    public void setAddButtonVisible(String module, boolean show) {
                        Log.d("ShareFileHelper", "showAddButton: module={}, show={}", module, Boolean.valueOf(show));
                        if (ShareFileHelper.this.listener != null) {
                            ShareFileHelper.this.listener.onModuleVisibilityChanged(module, show);
                        }
                    }
                }, binder.getUserBoard().getBoardId(), true, bundle);
        }
        // Preloading uses requireContext, which throws if the fragment is not attached; it runs
        // for both a found dialog and a new one.
        if(fileImportDialog != null)
            fileImportDialog.preloadEntries(fragment.requireContext());
    }

    public boolean startMeetSession(Context context, Folder folder) {
        // The entity pair is set even when the method goes on to return false.
        FeatureConfigHolder.setEntityPair(LiveMeetManager.getInstance().getBinderObject(), folder);
        MeetSessionController meetSessionController = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
        // Returns true only when a controller is cached for the current meet id and has a file
        // share handler, after calling shareFiles on it with null arguments; false tells the
        // caller to fall back.
        if (meetSessionController != null && meetSessionController.getFileShareHandler() != null) {
            meetSessionController.getFileShareHandler().shareFiles(null, null);
            return true;
        }
        return false;
    }
}
