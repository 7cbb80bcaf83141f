/*
 * Lets a host fragment add content to a flow. A selector fragment lists sources, and each tap goes
 * through a permission check before it opens a picker, the camera, the contact picker, the
 * document scanner, the place picker, a web note or web clip screen, or a binder page selector.
 * Results come back three ways and all end at the FileShareListener: through onActivityResult,
 * which the host must forward here and which also passes every result to MediaPicker; through the
 * OpenMultipleDocuments launcher; and through EventBus ActionResult events. The constructor calls
 * registerForActivityResult, which AndroidX only accepts before the fragment is started, so the
 * helper must be built early. createFileImportFragment must run before showFileSelector, and
 * release ends the EventBus subscription.
 */
package app.feed2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ApplicationDelegate;
import app.binder.list2.SelectBinderFragment;
import app.contact.vcard.AsyncMessageTask;
import app.dialog.PermissionHelper;
import app.feature.FeatureConfigHolder;
import app.feed.model.ActionResult;
import app.files.FileItem;
import place.picker.PlacePickerFragment;
import app.resources.ViewIds;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.DefaultEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityTree;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.scan.DocScanActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.addfile.FileImportFragment2;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.files.WebClipFragment;
import com.belrazo.mepsdk.pagesettings.WebNoteFragment;
import com.belrazo.mepsdk.util2.CameraIntents;
import com.belrazo.mepsdk.util2.ContactVCardUtils;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.mepsdk.util2.MediaPicker;
import com.belrazo.mepsdk.util2.MediaPickerLauncher;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ezvcard.Ezvcard;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class FlowShareFileHelper {
    /**
     * Default requestFrom tag used by the constructor that takes no requestFrom argument.
     */
    private interface PACKAGE {
        String FLOW = "FLOW";
    }
    /**
     * Request codes in three groups: codes given to the permission helper (OPEN_CONTACT,
     * PICK_PHOTOS and the like), codes given to launched screens (the ...2 names, DOC_SCAN_FILE,
     * the web note codes), and values compared with msg.arg1 in handleActivityMessage (the ...3
     * names and GEO_LOCATION). Values only need to be distinct within the channel where they are
     * compared.
     */
    private static interface RC {
        static final int OPEN_CONTACT = 20130;
        static final int PICK_PHOTOS = 20151;
        static final int PICK_VIDEOS = 20152;;
        static final int TAKE_PHOTO = 20170;
        static final int TAKE_VIDEO = 20171;
        static final int OPEN_LOCATION = 20180;
        static final int OPEN_LOCAL_STORAGE = 20150;
        static final int PICK_VIDEOS2 = 5;
        static final int TAKE_PHOTO2 = 3;
        static final int TAKE_VIDEO2 = 6;
        static final int OPEN_LOCATION2 = 10;
        static final int PICK_PHOTOS2 = 12;
        static final int PICK_PHOTOS3 = 2;
        static final int PICK_VIDEOS3 = 4;
        static final int TAKE_VIDEO3 = 5;
        static final int TAKE_PHOTO3 = 1;
        static final int OPEN_LOCAL_CONTACT = 135;
        static final int GEO_LOCATION = 8;
        static final int SCAN_DOC = 20290;
        static final int DOC_SCAN_FILE = 140;
        static final int IMPORT_PAGES_FROM_BINDER = 184;
        static final int CREATE_WEB_NOTE = 301;
        static final int UPDATE_WEB_NOTE = 302;
        static int CREATE_WEB_NOTE2 = 300;
    }

    /**
     * Host fragment. Every screen is launched from it, and every null check on its activity goes
     * through isFragmentDestroyed.
     */
    private final Fragment fragment;
    /**
     * Permission gate: each request method passes it an RC code and a callback, and the callback
     * does the actual launch.
     */
    private final PermissionHelper eventHost;
    /**
     * Selector dialog. It is null until createFileImportFragment runs and again after release, so
     * every use of it checks for null.
     */
    private FileImportFragment fileImportFragment;
    private FileShareListener listener;
    /**
     * Built once in the constructor and given to the selector fragment, whether that fragment is
     * new or was found in the FragmentManager.
     */
    private FileImportFragment.FileImportListener pageActionListener = null;
    private FileSelectorCallback selectorCallback;
    /**
     * System document picker that allows several files; it takes an array of MIME types.
     */
    private androidx.activity.result.ActivityResultLauncher<String[]> fileLauncher;
    /**
     * Bundle key under which requestUuid goes out to the binder selector and is expected back in
     * ActionResult extras.
     */
    private final String STR_TAG_randomUUID = "TAG_randomUUID";
    /**
     * Random for each helper instance, so an IMPORT_PAGES_FROM_BINDER event started by another
     * instance can be told apart and ignored.
     */
    private String requestUuid = UUID.randomUUID().toString();
    /**
     * Tag sent to the selector as REQUEST_FROM and matched by isFlowRequest. It is also reported
     * as the module to onAddButtonVisibilityChanged.
     */
    private String requestFrom;
    private String currentBinderId;


    /**
     * Receives every picked, captured or imported result. Callbacks pass a null Folder when the
     * source gives no target.
     */
    public interface FileShareListener {
        void onPhotosPicked(List<AsyncMessageTask.ImageInfo> picked);
        void onVideoPicked(AsyncMessageTask.VideoInfo item);
        void onUrisPicked(Folder target, List<Uri> uris, boolean sendMsg);
        void onFilesAttached(Folder target, List<String> attached);
        void onEntityChanged(DefaultEntity targetBinder, EntityTree requestId);
        void onLocationPicked(AsyncMessageTask.ImageInfo item, final String address);
        void onDocScanned(Folder target, List<String> uris, boolean sendMsg);
        void onPagesImported(String binderId, List<Document2> attached);
        void onAddButtonVisibilityChanged(String module, boolean show);
        void onDismissRequested();
        void onWebNoteCreated(String filePath, String fileName);
        void onWebUrlAdded(String url, String imgUrl);
    }

    /**
     * Told when this helper shows or hides the selector.
     */
    public interface FileSelectorCallback {
        void onSelectorShown();
        void onSelectorHidden();
    }

    /**
     * Uses "FLOW" as requestFrom.
     */
    public FlowShareFileHelper(Fragment fragment, PermissionHelper permissionHelper, FileShareListener listener, FileSelectorCallback callback, String binderId) {
        this(fragment, permissionHelper, listener, callback, PACKAGE.FLOW, binderId);
    }

    /**
     * The EventBus and launcher registrations here stay in place until release or the host's
     * lifecycle ends. pageActionListener is built before createFileImportFragment can need it.
     */
    public FlowShareFileHelper(Fragment fragment, PermissionHelper permissionHelper, FileShareListener listener, FileSelectorCallback callback, String requestFrom, String binderId) {
        this.fragment = fragment;
        this.eventHost = permissionHelper;
        this.listener = listener;
        this.selectorCallback = callback;
        EventBus.getDefault().register(this);
        registerFileLauncher();
        initPageActionListener();
        this.requestFrom = requestFrom;
        this.currentBinderId = binderId;
    }

    /**
     * Sends onSelectorShown again while the selector is attached, so a caller can bring its state
     * back in line. It never sends onSelectorHidden.
     */
    public void checkFileSelector() {
        Log.d("FlowShareFileHelper", "checkFileSelector: ");
        if (fileImportFragment != null && fileImportFragment.isAdded()) {
            if (selectorCallback != null) {
                selectorCallback.onSelectorShown();
            }
        }
    }

    /**
     * The host must forward its onActivityResult here. The switch handles web note, web clip, scan
     * and contact results itself, and afterwards every request code, handled or not, also goes to
     * MediaPicker. If the host has lost its activity, the method returns early and MediaPicker is
     * not called either.
     */
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onActivityResult: original fragment is destroyed!!");
            return;
        }
        switch (requestCode) {
            // Accepted only when the result is OK and the action matches. The returned URI is
            // turned into a cache file path before it is reported.
            case RC.CREATE_WEB_NOTE2:
                if( resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW".equals(data.getAction())) {
                    Uri imageUri = data.getData();
                    String fileName = data.getExtras().getString("file_name");
                    if (listener != null) {
                        listener.onWebNoteCreated(FileUris.getCachePath(ApplicationDelegate.getContext(), imageUri), fileName);
                    }
                }
                break;
            // Used by the web clip screen opened for item 80. web_url is checked before
            // web_clip_path, so a result carrying both is reported only as a URL, and a result
            // carrying neither reports nothing.
            case RC.CREATE_WEB_NOTE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data.getExtras().containsKey("web_url")) {
                        String weblink = data.getExtras().getString("web_url");
                        if (listener != null) {
                            listener.onWebUrlAdded(weblink, null);
                        }
                    } else if (data.getExtras().containsKey("web_clip_path")) {
                        String webClipPath = data.getExtras().getString("web_clip_path");
                        if (listener != null) {
                            listener.onFilesAttached(null, Arrays.<String>asList(webClipPath));
                        }
                    }
                }
                break;
            // A missing Intent ends this case before anything else. Otherwise the page editor is
            // reset for any result code, including a cancel.
            case RC.UPDATE_WEB_NOTE:
                if (data == null) break;

                Page page = null;
                // Unwraps a Parceler wrapper. page stays null unless the value is a BinderPageVO.
                Object value = org.parceler.Parcels.unwrap(data.getParcelableExtra("BinderPageVO"));
                if (value instanceof BinderPageVO) {
                    page = new Page();
                    EntityVO pageVo = (BinderPageVO) value;
                    page.setId(pageVo.getItemId());
                    page.setObjectId(pageVo.getObjectId());
                }

                LiveMeetManager.getInstance().setPageEditor(page, false);
                if (resultCode == Activity.RESULT_OK &&
                        "com.belrazo.action.UPDATE_WEB_NOTE".equals(data.getAction())) {
                    Uri imageUri = data.getData();
                    if(imageUri != null) {
                        // Passes the URI path directly, with no cache copy as in the create case.
                        LiveMeetManager.getInstance().updateWebNote2(page, imageUri.getPath());
                    }
                }
                break;
            // DocScanActivity returns the created file name as an extra. A null Intent, or a null
            // or empty name, reports nothing. Otherwise the path is made absolute and reported
            // with sendMsg true.
            case RC.DOC_SCAN_FILE:
                String fileName = null;
                if (data != null) {
                    fileName = data.getStringExtra("file_name");
                }
                Log.d("FlowShareFileHelper", "Doc Scan file created: " + fileName);
                if (!TextUtils.isEmpty(fileName)) {
                    if (listener != null) {
                        File fileDoc = new File(fileName);
                        listener.onDocScanned(null, Collections.singletonList(fileDoc.getAbsolutePath()), true);
                    }
                    break;
                }
                break;
            // Queries the picked contact, takes its LOOKUP_KEY and reads the contact's vCard
            // through the Contacts vCard URI.
            case RC.OPEN_LOCAL_CONTACT:
                if (data != null) {
                    Uri contactData = data.getData();
                    if (contactData != null) {
                        // try-with-resources closes the cursor on every exit, including the break
                        // below and the fallback path.
                        try (Cursor cursor = fragment.getActivity().getContentResolver().query(contactData, null, null, null, null)) {
                        if (cursor.moveToFirst()) {
                            int id = cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                            // If the lookup key column is missing, this leaves the switch at once;
                            // the cursor is still closed and MediaPicker still runs.
                            if (id == -1) break;

                            String lookupKey = cursor.getString(id);
                            Uri vcardUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
                            try (AssetFileDescriptor fd = fragment.getActivity().getContentResolver().openAssetFileDescriptor(vcardUri, "r")) {
                                try (FileInputStream fis = fd.createInputStream()) {
                                    // The whole vCard is read, whatever length is declared.
                                    byte[] buf = IOUtilsCompat.toByteArray(fis);
                                    Log.d("FlowShareFileHelper", "read data byte={}", buf.length);
                                    // Decoded here and encoded again below with the platform
                                    // default charset, so the bytes written match the bytes read.
                                    String text = new String(buf);
                                    // The formatted name of the first vCard in the text becomes
                                    // the file name.
                                    String nameText = Ezvcard.parse(text).first().getFormattedName().getValue();
                                    // Keeps the name to one path segment, for example "A/B"
                                    // becomes "A_B.vcf".
                                    String fileNameVCard = nameText.replace(File.separatorChar, '_') + ".vcf";
                                    String filePath = ApplicationDelegate.getBinderDataPath() + File.separator + fileNameVCard;
                                    // false means the file is overwritten, so picking a contact
                                    // with the same formatted name again replaces the earlier
                                    // file.
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(filePath, false)) {
                                        fileOutputStream.write(text.getBytes());
                                        fileOutputStream.flush();
                                    }
                                    if (listener != null) {
                                        listener.onFilesAttached(null, Collections.<String>singletonList(filePath));
                                    }
                                    Log.d("FlowShareFileHelper", text);
                                }
                            } catch (Exception e) {
                                Log.e("FlowShareFileHelper", "Upload contact error:", e);
                                fileName = ContactVCardUtils.buildVCardFromContact(fragment.getContext(), cursor);
                                if (listener != null) {
                                    listener.onFilesAttached(null, Collections.<String>singletonList(fileName));
                                }
                            }
                        }
                        }
                    }
                }
                break;
        }
        // MediaPicker turns raw media results into Messages that are passed to
        // handleActivityMessage.
        MediaPicker.onActivityResult(fragment.getContext(),
            message -> handleActivityMessage(message), requestCode,
            resultCode, data);
    }

    /**
     * Only messages with what 1012 and a non-null data Bundle are handled. arg1 selects the
     * handler, and obj is cast to the type that handler expects. Other arg1 values are ignored.
     */
    private void handleActivityMessage(Message msg){
        // 1012: picked or captured media item is ready
        if (msg.what == 1012 && msg.getData() != null) {
            switch (msg.arg1) {
                default:
                    break;

                case RC.PICK_PHOTOS3:
                    onPickPhotos((List<AsyncMessageTask.ImageInfo>) msg.obj);
                    break;

                case RC.PICK_VIDEOS3:
                    onPickVideos((AsyncMessageTask.VideoInfo) msg.obj);
                    break;

                case RC.TAKE_VIDEO3:
                    onTakeVideo((AsyncMessageTask.VideoInfo) msg.obj);
                    break;

                case RC.TAKE_PHOTO3:
                    onTakePhoto((AsyncMessageTask.ImageInfo) msg.obj);
                    break;

                case RC.GEO_LOCATION:
                    onGeoLocation((AsyncMessageTask.ImageInfo) msg.obj);
                    break;
            }
        }
    }
    /**
     * EventBus delivers each posted ActionResult to every registered helper, so the checks below
     * keep one helper from taking another's result. Codes other than the three listed are ignored.
     */
    @Subscribe
    public void onSubscribeEvent(final ActionResult actionResult) {
        int resultCode = actionResult.getCode();
        switch (resultCode) {
            case 123:
                // This compares with this helper's requestFrom, so only results tagged with that
                // value are accepted.
                if (isFlowRequest(actionResult)) {
                    Folder target = (Folder) actionResult.getPayload();
                    List<String> fileInfoList = (List<String>) actionResult.getTag();
                    if (listener != null) {
                        listener.onFilesAttached(target, fileInfoList);
                    }
                }
                break;
            // Rejected only when the extras hold the UUID key with a different value. Missing
            // extras, or extras without the key, are accepted.
            case RC.IMPORT_PAGES_FROM_BINDER:
                BaseBundle tags = actionResult.getExtras();
                if (tags != null) {
                    if(tags.containsKey(STR_TAG_randomUUID) && !TextUtils.equals(tags.getString(STR_TAG_randomUUID),requestUuid)){
                        return;
                    }
                }
                List<FileItem> selectedFiles = (List<FileItem>) actionResult.getPayload();
                // The tag must be a Bundle. A missing binder_id gives null, and the import is then
                // dropped.
                String binderId = ((Bundle)actionResult.getTag()).getString("binder_id", null);
                if (selectedFiles == null || binderId == null) {
                    Log.e("FlowShareFileHelper", "Error, files or binder is null when import pages from binder.");
                    break;
                }
                List<Document2> document2List = new ArrayList<>();
                for (FileItem fileItem : selectedFiles) {
                    // Each selected item's entity is expected to be a Document2.
                    document2List.add((Document2) fileItem.getEntity());
                }
                if (listener != null) {
                    listener.onPagesImported(binderId, document2List);
                }
                break;
            // Passed on without a requestFrom or UUID check.
            case 183:
                DefaultEntity target = (DefaultEntity) actionResult.getPayload();
                EntityTree entity = (EntityTree) actionResult.getTag();
                if (listener != null) {
                    listener.onEntityChanged(target, entity);
                }
                break;
        }
    }
    /**
     * Opens the place picker under OPEN_LOCATION2. Its result reaches onActivityResult and then
     * MediaPicker, which can produce the GEO_LOCATION message.
     */
    private void openLocation(int requestCode) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "openLocation: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "openLocation()");
        UiUtils.startFragmentForResult(fragment.getContext(), fragment, RC.OPEN_LOCATION2, Navigator.getActivityClass(8), PlacePickerFragment.class.getName(), null, null);
    }
    /**
     * Resolves a text address for the picked place through PageHelper and reports the item
     * together with that address.
     */
    private void onGeoLocation(AsyncMessageTask.ImageInfo info){
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onGeoLocation: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "onGeoLocation()");
        if (info == null) {
            Log.e("FlowShareFileHelper", "Invalid parameters info=" + info);
            return;
        }
        String locAddress = PageHelper.getLocationAddress(info, fragment.getActivity());
        if (listener != null) {
            listener.onLocationPicked(info, locAddress);
        }
    }
    /**
     * Opens the binder selector with files shown and both the create and current binder options
     * hidden. action_id and the UUID in the bundle are what onSubscribeEvent later matches on.
     */
    private void importBinderPages() {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "importBinderPages: original fragment is destroyed!!");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putBoolean("show_files", true);
        bundle.putBoolean("show_create_binder", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", RC.IMPORT_PAGES_FROM_BINDER);
        bundle.putString(STR_TAG_randomUUID, requestUuid);
        UiUtils.startStackActivityWithArg(fragment.getContext(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
    }
    /**
     * A null list is dropped, while an empty list is still passed on.
     */
    private void onPickPhotos(List<AsyncMessageTask.ImageInfo> pics){
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onPickPhotos: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "onPickPhotos()");
        if (pics == null) {
            Log.e("FlowShareFileHelper", "Invalid parameters pics=" + pics);
            return;
        }
        if (listener != null) {
            listener.onPhotosPicked(pics);
        }
    }

    /**
     * One captured photo is wrapped in a one-item list, so the listener handles it as a pick.
     */
    private void onTakePhoto(AsyncMessageTask.ImageInfo info) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onTakePhoto: original fragment is destroyed!!");
            return;
        }
        // Releases the orientation lock taken in takePhoto before the null check, so the screen
        // is unlocked even when nothing was captured.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (info == null) {
            return;
        }
        if (listener != null) {
            listener.onPhotosPicked(Arrays.asList(info));
        }
    }

    private void onTakeVideo(AsyncMessageTask.VideoInfo item) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onTakeVideo: original fragment is destroyed!!");
            return;
        }
        // Same unlock as in onTakePhoto, paired with the lock in takeVideo.
        AndroidUtils.lockOrientation(false, fragment.getActivity());
        if (item == null) {
            return;
        }
        if (listener != null) {
            listener.onVideoPicked(item);
        }
    }

    /**
     * Locks the screen orientation before starting capture. onTakePhoto releases the lock when the
     * result message arrives.
     */
    private void takePhoto(int requestCode) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "takePhoto: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "takePhoto()");
        AndroidUtils.lockOrientation(true, fragment.getActivity());
        CameraIntents.startCaptureActivity(fragment, RC.TAKE_PHOTO2);
    }

    /**
     * Launches the photo picker under PICK_PHOTOS2. Its result comes back through onActivityResult
     * and MediaPicker.
     */
    private void pickPhotos(int requestCode) {
        MediaPickerLauncher.launchPhotoPicker(fragment, RC.PICK_PHOTOS2,true);
    }

    /**
     * Launches the video picker under PICK_VIDEOS2.
     */
    private void pickVideos(int requestCode) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "pickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "pickVideos()");
        MediaPickerLauncher.launchVideoPicker(fragment, RC.PICK_VIDEOS2, false);
    }

    /**
     * Here the null check runs before the detached check, so a null item returns without logging.
     */
    private void onPickVideos(AsyncMessageTask.VideoInfo item){
        if(item == null){
            return;
        }
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "onPickVideos: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "onPickVideos() - succeed");
        if (listener != null) {
            listener.onVideoPicked(item);
        }
    }

    /**
     * Same orientation lock as takePhoto, released in onTakeVideo.
     */
    private void takeVideo(int requestCode) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "takeVideo: original fragment is destroyed!!");
            return;
        }
        Log.d("FlowShareFileHelper", "takeVideo()");
        AndroidUtils.lockOrientation(true, fragment.getActivity());
        CameraIntents.startVideoCapture(fragment, RC.TAKE_VIDEO2);
    }

    private void openLocalStorage(int requestCode) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "openLocalStorage: original fragment is destroyed!!");
            return;
        }
        if (fileLauncher == null) return;
        fileLauncher.launch(new String[]{"*/*"});
    }

    /**
     * ACTION_PICK on the contacts list returns a contact URI, which the OPEN_LOCAL_CONTACT case in
     * onActivityResult handles.
     */
    private void openLocalContact(int requestCode) {
        Log.d("FlowShareFileHelper", "openLocalContact()");
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.Contacts.CONTENT_URI);
        fragment.startActivityForResult(intent, RC.OPEN_LOCAL_CONTACT);
    }

    /**
     * Registered once, in the constructor. Each launch result goes to onFilesPicked.
     */
    private void registerFileLauncher(){
        fileLauncher = fragment.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), uriList -> {
            onFilesPicked(uriList);
        });
    }
    /**
     * OpenMultipleDocuments gives an empty list when the user cancels, and that empty list is
     * still passed on. Files are reported with no target folder and sendMsg false.
     */
    private void onFilesPicked(List<Uri> uriList) {
        Log.d("FlowShareFileHelper", "pick files ={}", uriList);
        if (listener != null) {
            listener.onUrisPicked(null, uriList, false);
        }
    }

    /**
     * Like the other request methods, it does nothing when the host has no activity, and otherwise
     * leaves the launch to the permission helper's callback.
     */
    protected void requestOpenContact() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.OPEN_CONTACT, this::openLocalContact);
    }

    private void requestPickPhotos() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.PICK_PHOTOS, this::pickPhotos);
    }

    private void requestTakeVideo() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.TAKE_VIDEO, this::takeVideo);
    }

    private void requestLocation() {
        FeatureConfigHolder.getCallConfig();
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.OPEN_LOCATION, this::openLocation);
    }

    private void requestTakePhoto() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.TAKE_PHOTO, this::takePhoto);
    }

    private void requestPickVideos() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.PICK_VIDEOS, this::pickVideos);
    }

    private void pickLocalFiles() {
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.OPEN_LOCAL_STORAGE, this::openLocalStorage);
    }

    /**
     * Captures the activity in the lambda so the scanner Intent can be built once permission is
     * granted.
     */
    private void scanDoc() {
        Log.d("FlowShareFileHelper", "scanDoc()");
        Activity activity = fragment.getActivity();
        if (activity == null) return;
        eventHost.requestPermissionsForCode(activity, RC.SCAN_DOC, (final int requestCode) -> {
            openDocScanner(activity, requestCode);
        });
    }

    /**
     * The result comes back under DOC_SCAN_FILE with the file name as an extra.
     */
    private void openDocScanner(Context activity, final int requestCode) {
        Intent i = new Intent(activity, DocScanActivity.class);
        fragment.startActivityForResult(i, RC.DOC_SCAN_FILE);
    }

    /**
     * Maps selector item ids to actions. Unknown ids fall to the default branch, and every id,
     * including 130, dismisses the selector afterwards.
     */
    private void initPageActionListener() {
        pageActionListener = new FileImportFragment.FileImportListener() {
            @Override
            public void onItemClick(View.OnClickListener listener, int id, View view, Bundle info) {
                switch (id) {
                    case 100:
                        requestOpenContact();
                        break;

                    case 300: // photos
                        requestPickPhotos();
                        break;

                    case 310: // videos
                        requestPickVideos();
                        break;

                    case 320: // camera
                        requestTakePhoto();
                        break;

                    case 330: // short video
                        requestTakeVideo();
                        break;

                    case 130:
                        break;

                    case 110: // geo location
                        requestLocation();
                        break;

                    case 50: // create web note
                        WebNoteFragment.startCreateFlowWebNote(fragment.getContext(), fragment, RC.CREATE_WEB_NOTE2, null, null);
                        break;

                    case 40: // local storage
                        pickLocalFiles();
                        break;

                    case 11:
                        scanDoc();
                        break;

                    case 24:
                        // Stores the host fragment on the view tag before calling the click
                        // listener passed in, so that listener can find the host.
                        view.setTag(ViewIds.tag_host_fragment, fragment);
                        if (listener != null) {
                            listener.onClick(view);
                        }
                        break;

                    case 9:
                        importBinderPages();
                        break;
                    case 80:
                        WebClipFragment.startForResult(fragment, RC.CREATE_WEB_NOTE, "com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW");
                        break;
                    // canShareToBinder returns false in this class, so FileImportFragment2 opens
                    // with the info bundle unless a subclass overrides that method.
                    case 500:
                        if(!canShareToBinder(fragment.getContext(), null)){
                            UiUtils.startStackActivity(fragment.getContext(), Navigator.getActivityClass(8), FileImportFragment2.class.getName(), info);
                        }
                        break;
                    case 60:
                        // The outer reference is needed here because the parameter hides the
                        // field.
                        if (FlowShareFileHelper.this.listener != null) {
                            FlowShareFileHelper.this.listener.onDismissRequested();
                        }
                        break;
                    default:
                        ApplicationDelegate.getInstance().getNetworkHelper();
                        break;
                }
                // Runs after every branch, so the selector closes before any picker or screen
                // result arrives.
                dismissFileSelector();
            }

            @Override
            public void setAddButtonVisible(String module, boolean show) {
                Log.d("FlowShareFileHelper", "showAddButton: module={}, show={}", module, show);
                if (listener != null) {
                    listener.onAddButtonVisibilityChanged(requestFrom, show);
                }
            }
        };
    }

    /**
     * Returns false when extras are missing, when requestFrom is null, or when REQUEST_FROM
     * differs, for example "FLOW" against another tag.
     */
    private boolean isFlowRequest(ActionResult actionResult) {
        if (actionResult.getExtras() != null) {
            return requestFrom != null && requestFrom.equals(actionResult.getExtras().getString("REQUEST_FROM"));
        }
        return false;
    }

    /**
     * A fragment that is detached, or not yet attached, has no activity, so launching or reading
     * results is skipped.
     */
    private boolean isFragmentDestroyed() {
        return fragment == null || fragment.getActivity() == null;
    }

    /**
     * Always false in this class. Subclasses may override it to decide whether the item 500 screen
     * opens.
     */
    public boolean canShareToBinder(Context context, Folder folder){
        return false;
    };

    /**
     * Toggles the selector: hides it if visible, otherwise adds it or shows it again.
     * createFileImportFragment must have run first.
     */
    public void showFileSelector(FragmentManager fragmentManager) {
        if (isFragmentDestroyed()) {
            Log.w("FlowShareFileHelper", "showFileSelector: original fragment is destroyed!!");
            return;
        }
        if (fileImportFragment == null) {
            Log.w("FlowShareFileHelper", "showFileSelector: call createFileImportFragment() first!");
            return;
        }
        if (fileImportFragment.isVisible()) {
            Log.d("FlowShareFileHelper", "showFileSelector: hide file selector");
            fileImportFragment.dismiss();
            if (selectorCallback != null) {
                selectorCallback.onSelectorHidden();
            }
        } else {
            Log.d("FlowShareFileHelper", "showFileSelector: show file selector");
            // isAdded tells a first show, which adds the fragment, apart from a later show of a
            // fragment that is already attached.
            if (!fileImportFragment.isAdded()) {
                FragmentDialogHelper.addFragment(fragmentManager, fileImportFragment, null, ViewIds.file_import_fragment);
            } else {
                FragmentDialogHelper.showFragment(fragmentManager, fileImportFragment, null, ViewIds.file_import_fragment);
            }
            if (selectorCallback != null) {
                selectorCallback.onSelectorShown();
            }
        }
    }

    /**
     * Does nothing, and sends no callback, when the selector is null or already hidden.
     */
    public void dismissFileSelector() {
        if (fileImportFragment != null && fileImportFragment.isVisible()) {
            fileImportFragment.dismiss();
            if (selectorCallback != null) {
                selectorCallback.onSelectorHidden();
            }
        }
    }

    public boolean isFileSelectorVisible() {
        if (fileImportFragment != null) {
            return fileImportFragment.isVisible();
        }
        return false;
    }

    /**
     * Reuses a selector the FragmentManager already holds under this id, for example one restored
     * after recreation, and attaches this helper's listener to it. preloadEntries runs on both
     * paths, and requireContext throws if the host is not attached.
     */
    public void createFileImportFragment(FragmentManager fragmentManager) {
        fileImportFragment = (FileImportFragment) FragmentDialogHelper.findFragment(fragmentManager, ViewIds.file_import_fragment);
        if (fileImportFragment == null) {
            Bundle arg = new Bundle();
            arg.putString("REQUEST_FROM", requestFrom);
            if (!TextUtils.isEmpty(currentBinderId)) {
                arg.putString("current_binder_id", currentBinderId);
            }

            fileImportFragment = FileImportFragment.newInstance(pageActionListener, currentBinderId, false, arg);
            Log.d("FlowShareFileHelper", "createFileImportFragment: new fragment={}", fileImportFragment);
        } else {
            Log.d("FlowShareFileHelper", "createFileImportFragment: fragment existing!");
            fileImportFragment.setListener(pageActionListener);
        }
        fileImportFragment.preloadEntries(fragment.requireContext());
    }

    /**
     * Drops the listener, callback and selector, so results arriving later reach no one, and ends
     * the EventBus subscription.
     */
    public void release() {
        this.listener = null;
        fileImportFragment = null;
        selectorCallback = null;
        EventBus.getDefault().unregister(this);
    }
}
