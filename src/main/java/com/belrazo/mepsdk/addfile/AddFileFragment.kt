/*
 * Routes entries picked from an add-content menu to the matching picker, camera, scanner, editor
 * or action screen, and hands each result to the presenter to create or upload a file in the bound
 * binder. onItemClick merges the clicked entry's bundle into the fragment arguments first, so the
 * folder and REQUEST_FROM read later by binderFolderArgument and requestFrom match the latest
 * click. Most entry points go through PermissionHelper, whose callback starts an Activity Result
 * launcher or a request-code based screen. Results return through the launcher callbacks, through
 * onActivityResult into MediaPicker, and through onResult into dispatchImageMessage. A local
 * broadcast receiver, registered in onCreate and removed in onDestroy, adds whiteboard pages sent
 * back by the whiteboard editor.
 */
package com.belrazo.mepsdk.addfile

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.talmelor.central.auth.OAuthActivity
import com.talmelor.service.docusign.DSActivity
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.contentlibrary.ContentLibraryListFragment
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.CameraIntents
import com.belrazo.mepsdk.util2.ContactVCardUtils
import com.belrazo.mepsdk.util2.CountFormatter
import com.belrazo.mepsdk.util2.MediaPicker
import com.belrazo.mepsdk.util2.PageHelper
import com.belrazo.mepsdk.util2.MediaPickerLauncher
import com.belrazo.mepsdk.files.WebClipFragment
import com.belrazo.mepsdk.pagesettings.WebNoteFragment
import app.ApplicationDelegate
import app.binder.list2.SelectBinderFragment
import app.feed.CoreManager
import dialog.AlertDialogBuilder
import app.feature.FeatureConfigHolder
import app.ui.BaseFragment3
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import place.picker.PlacePickerFragment
import app.resources.StringRes
import app.resources.ViewIds
import app.contact.vcard.AsyncMessageTask
import app.dialog.PermissionHelper
import com.belrazo.util.Log
import com.belrazo.mxvideo.util.MXCamerasUtil
import kotlinx.coroutines.launch
import org.parceler.Parcels
import java.io.File

/**
 * Subclasses supply the presenter type and openAddAction. userBinder must be set before any menu
 * entry, picker result or broadcast reads it, because reading a lateinit property before it is set
 * throws UninitializedPropertyAccessException.
 */
abstract class AddFileFragment<P : AddFilePresenter<*>> : BaseFragment3<P>(), FileImportFragment.FileImportListener,
    CallNowListener, MediaPicker.Callback {
    protected lateinit var userBinder: UserBinder
    /**
     * Holds the folder chosen when a whiteboard was requested: null for CHAT and the click's
     * folder for FILES. whiteboardReceiver reads it later when the edited page comes back, so it
     * must be set before the editor returns.
     */
    private var binderFolder: Folder? = null
    /**
     * Callback of the meeting alert shown by onMeetingReady. It is kept so that onCancel can
     * dismiss that same dialog, and it is cleared when the dialog reports back.
     */
    private var alertDialog: MXAlertDialog.AlertCallback? = null

    /**
     * Registered as a property initializer because the Activity Result API requires registration
     * before the fragment is created. A non-null result for the DocuSign service continues to
     * doDocusignAuth. A result for any other service, or any failure, shows a generic error. A
     * null result is only logged.
     */
    private val oauthLauncher = registerAuthLauncher(
        { result ->
            Log.d(TAG, "auth success: $result")
            if (result != null) {
                if (result.service == OAuthViewModel.DOCUSIGN) doDocusignAuth(result)
                else AndroidUtils.showErrorMessage(requireContext())
            }
        },
        { errorCode, message ->
            Log.e(TAG, "auth failed: errorCode=$errorCode, message=$message")
            AndroidUtils.showErrorMessage(requireContext())
        }
    )

    /**
     * Lets the user pick any number of documents of any MIME type. A null or empty list is ignored
     * in onFilesPicked.
     */
    private val filePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris -> onFilesPicked(uris) }
    /**
     * The callback receives a contact URI, or null when the user backs out.
     */
    private val contactLauncher =
        registerForActivityResult(ActivityResultContracts.PickContact()) { uri -> onContactPicked(uri) }
    /**
     * Starts DocScanActivity. Only a RESULT_OK result leads to an upload, through onDocScanResult.
     */
    private val docScanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult())
        {
            onDocScanResult(it)
        }

    /**
     * Dispatches on itemId alone. The listener and view are used only for item 24. Any id not
     * matched below falls through to a network-state check.
     */
    override fun onItemClick(
        listener: View.OnClickListener?, itemId: Int,
        view: View?, argument: Bundle?
    ) {
        // The fragment may have no arguments yet. A fresh Bundle lets the merge below and every
        // later requireArguments call succeed.
        if (arguments == null) {
            arguments = Bundle()
        }
        // The previous click's folder is removed before the merge, so a click whose bundle has no
        // BinderFolderVO yields no folder instead of a stale one. Other keys such as REQUEST_FROM
        // are replaced only when the new bundle contains them.
        if (requireArguments().containsKey("BinderFolderVO")) {
            requireArguments().remove("BinderFolderVO")
        }
        requireArguments().putAll(argument)
        // Read after the merge so that it reflects this click's bundle.
        val folder = binderFolderArgument
        if (itemId == 300) {
            pickPhotos()
        } else if (itemId == 310) {
            pickVideos()
        } else if (60 == itemId) {
            // The whiteboard name is the localized whiteboard label, an underscore, and
            // CountFormatter's output. s[0] and s[1] from getScreenSize are passed as the two size
            // arguments. A REQUEST_FROM other than CHAT or FILES creates nothing.
            val from = argument!!.getString("REQUEST_FROM")
            val whiteboardName = ApplicationDelegate.getStringById(StringRes.whiteboard) + "_" +
                    CountFormatter.format(activity)
            val s = AndroidUtils.getScreenSize(
                requireActivity().application
            )
            // With no presenter attached, the click has no effect.
            if (presenter != null) {
                if ("CHAT" == from) {
                    // binderFolder is remembered here so that whiteboardReceiver files the
                    // returned page in the same place as this request.
                    binderFolder = null
                    presenter!!.createWhiteboard(null, s[0], s[1], whiteboardName)
                } else if ("FILES" == from) {
                    binderFolder = folder
                    presenter!!.createWhiteboard(folder, s[0], s[1], whiteboardName)
                }
            }
        } else if (50 == itemId) {
            // CHAT creates the web note with no folder, FILES passes this click's folder, and any
            // other source does nothing. Both branches pass the same request-code value.
            val from = argument!!.getString("REQUEST_FROM")
            if ("CHAT" == from) {
                WebNoteFragment.startCreateWebNote(activity, this, 300, null, userBinder)
            } else if ("FILES" == from) {
                // Create WebNote
                WebNoteFragment.startCreateWebNote(
                    activity,
                    this,
                    300,
                    folder,
                    userBinder
                )
            }
        } else if (40 == itemId) {
            openLocalStorage()
        } else if (80 == itemId) {
            // The web clip follows the same source rule as the web note: no folder for CHAT, this
            // click's folder for FILES.
            val from = argument!!.getString("REQUEST_FROM")
            if ("CHAT" == from) {
                WebClipFragment.startWithBinder(userBinder, null)
            } else if ("FILES" == from) {
                WebClipFragment.startWithBinder(userBinder, folder)
            }
        } else if (500 == itemId) {
            // The presenter decides first. Only when finishCustomContent returns false does the
            // import screen open, and it receives the raw click bundle as its arguments.
            if (!presenter!!.finishCustomContent(folder)) {
                UiUtils.startStackActivity(
                    activity, MXStackActivity::class.java,
                    FileImportFragment2::class.java.getName(), argument
                )
            }
        } else if (110 == itemId) {
            FeatureConfigHolder.getCallConfig()
            openLocation()
        } else if (330 == itemId) {
            takeVideo()
        } else if (320 == itemId) {
            takePhoto()
        } else if (35 == itemId) {
            // Items 35, 31, 32, 33 and 34 each open NewActionActivity for the current board with a
            // different type value. Nothing starts when the board id is null. For item 35 the
            // value depends on whether routing is enabled in the binder manager.
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                NewActionActivity.createIntent(
                    requireContext(),
                    boardId,
                    if (CoreManager.getInstance().binderManager.isRouteEnabled()) 79 else 200
                )
            } else null
            intent?.let { startActivity(it) }
        } else if (70 == itemId) {
            openBinderClip()
        } else if (10 == itemId) {
            openAddAction()
        } else if (100 == itemId) {
            openLocalContact()
        } else if (11 == itemId) {
            scanDoc()
        } else if (9 == itemId) {
            openSelectBinder()
        } else if (24 == itemId) {
            // Item 24 clears the view's entry tag and hands the click back to the caller's
            // listener. The view must be non-null here.
            view!!.setTag(ViewIds.tag_entry, null)
            listener?.onClick(view)
        } else if (8 == itemId) {
            // Example: a binder with no channel type that is not type 100, opened from CHAT, gets
            // e-sign enabled. Opening the same binder from FILES disables e-sign and task actions,
            // and adds the folder when one was passed.
            val contentLibrary = Bundle().apply {
                putString("binder_id", userBinder.getBoardId())
                val requestFrom = argument!!.getString("REQUEST_FROM")
                putString("REQUEST_FROM", requestFrom)
                val enableEsign = !BinderUtil.hasChannelType(userBinder)
                        && !userBinder.isBoardType100
                        && "FILES" != requestFrom
                putBoolean("arg_enable_esign_in_content_library", enableEsign)
                // Requests whose source is "actions" hide files in the content library.
                if ("actions" == requestFrom) {
                    putBoolean("arg_enable_file_in_content_library", false)
                }
                // The folder is re-wrapped as a BinderFolderVO parcel under the same key this
                // fragment uses for its own folder argument.
                if ("FILES" == requestFrom && folder != null) {
                    val folderVO = BinderFolderVO()
                    folderVO.copyFrom(folder)
                    putParcelable("BinderFolderVO", Parcels.wrap(folderVO))
                }
                // Task actions require every e-sign condition, and additionally that the binder is
                // neither ACD nor SR. The same value turns on both transaction support and to-do
                // entries.
                val isSupportTaskActions = (!BinderUtil.hasChannelType(userBinder)
                        && !userBinder.isAcd && !userBinder.isSr && !userBinder.isBoardType100
                        && "FILES" != requestFrom)
                Log.d(TAG, "onFileEntryClick: ENTRY_ID_CONTENT_LIBRARY, actionsSupported=$isSupportTaskActions")
                putBoolean("arg_is_support_transaction", isSupportTaskActions)
                putBoolean("arg_enable_todo_in_content_library", isSupportTaskActions)
            }
            UiUtils.startStackActivityWithArg(
                activity, MXStackActivity::class.java,
                ContentLibraryListFragment::class.java.getName(), contentLibrary, ContentLibraryListFragment::class.java.getName()
            )
        } else if (31 == itemId) {
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                NewActionActivity.createIntent(requireContext(), boardId, 10)
            } else null
            intent?.let { startActivity(it) }
        } else if (37 == itemId) {
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                // Item 37 uses the integration variant of the intent with a fixed integration name
                // instead of a type value.
                NewActionActivity.createIntentForIntegration(requireContext(), boardId, "Jumio")
            } else null
            intent?.let { startActivity(it) }
        } else if (32 == itemId) {
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                NewActionActivity.createIntent(requireContext(), boardId, 20)
            } else null
            intent?.let { startActivity(it) }
        } else if (33 == itemId) {
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                NewActionActivity.createIntent(requireContext(), boardId, 30)
            } else null
            intent?.let { startActivity(it) }
        } else if (34 == itemId) {
            val boardId = userBinder.getBoardId()
            val intent = if (boardId != null) {
                NewActionActivity.createIntent(requireContext(), boardId, 40)
            } else null
            intent?.let { startActivity(it) }
        } else if (36 == itemId) {
            // An unlinked account first goes through the login dialog and OAuth. A linked account
            // opens DocuSign for this binder directly.
            if (!DocuSignClient.isLinked()) {
                showDocusignLoginDialog()
            } else {
                startActivity(DSActivity.createIntentForBinder(requireContext(), userBinder))
            }
        } else {
            ApplicationDelegate.getInstance().checkNetworkState()
        }
    }

    /**
     * Persists the OAuth result through DocuSignClient.save on the fragment's lifecycleScope while
     * a progress indicator is shown. The first callback handles success and opens DocuSign for
     * this binder. The second handles failure and shows a generic error. The progress indicator is
     * dismissed on both paths.
     */
    private fun doDocusignAuth(result: AuthResult) {
        Log.d(TAG, "doDocusignAuth: ")
        ProgressHelper.showProgress(requireContext())
        DocuSignClient.save(
            lifecycleScope,
            result,
            {
                ProgressHelper.dismissProgress()
                startActivity(DSActivity.createIntentForBinder(requireContext(), userBinder))
            },
            { _, _ ->
                ProgressHelper.dismissProgress()
                AndroidUtils.showErrorMessage(requireContext())
            }
        )
    }

    /**
     * Null or empty lists are dropped. Otherwise showConfirmIfBound receives the binder and
     * folder, and its listener calls onFilePickConfirmed with the same list.
     */
    private fun onFilesPicked(uri: List<Uri>?) {
        Log.d("BinderFragment", "Pick files, {}", uri)
        if (uri == null || uri.isEmpty()) return
        AndroidUtils.showConfirmIfBound(
            context, true,
            userBinder, binderFolderArgument
        ) { _, _ -> onFilePickConfirmed(uri) }
    }

    private fun onFilePickConfirmed(uri: List<Uri>) {
        // The folder is read at confirmation time from the current arguments.
        presenter!!.uploadSelectedUris(uri, binderFolderArgument)
    }

    /**
     * Location results arrive as an ImageInfo through dispatchImageMessage. The folder is used
     * only when the request came from FILES, so CHAT and other sources create the file without
     * one. PageHelper resolves the address before the presenter is called.
     */
    private fun onGeoLocation(info: AsyncMessageTask.ImageInfo?) {
        Log.d("BinderFragment", "onGeoLocation()")
        if (info == null) {
            Log.e("BinderFragment", "Invalid parameters location=$info")
            return
        }
        val from = requestFrom
        var folder: Folder? = null
        if ("FILES" == from) {
            folder = binderFolderArgument
        }
        val address = PageHelper.getLocationAddress(info, requireActivity())
        presenter?.createLocationFile(info, folder, address)
    }

    /**
     * Only messages whose what is 1012 are handled. arg1 selects the handler and the type that obj
     * is cast to. Example: arg1 2 carries a list of ImageInfo for onPhotosPicked. arg1 1 and 6
     * both go to onPhotoTaken. arg1 4 and 5 carry VideoInfo for picked and recorded video. arg1 8
     * goes to onGeoLocation. Any other arg1 is ignored, and an obj of the wrong type throws
     * ClassCastException.
     */
    private fun dispatchImageMessage(msg: Message?) {
        if (msg == null) {
            return
        }
        if (msg.what == 1012) {
            when (msg.arg1) {
                2 -> {
                    // The list's element type is not checked at runtime, so a wrong element type
                    // fails only when an element is used.
                    @Suppress("UNCHECKED_CAST")
                    val pics = msg.obj as List<AsyncMessageTask.ImageInfo>
                    onPhotosPicked(pics)
                }
                1 -> {
                    val pic = msg.obj as AsyncMessageTask.ImageInfo
                    onPhotoTaken(pic)
                }
                4 -> {
                    val videoInfo = msg.obj as AsyncMessageTask.VideoInfo
                    onVideosPicked(videoInfo)
                }
                5 -> {
                    val videoInfo = msg.obj as AsyncMessageTask.VideoInfo
                    onVideoTaken(videoInfo)
                }
                6 -> {
                    val pic = msg.obj as AsyncMessageTask.ImageInfo
                    onPhotoTaken(pic)
                }
                8 -> {
                    val pic = msg.obj as AsyncMessageTask.ImageInfo
                    onGeoLocation(pic)
                }
                else -> {}
            }
        }
    }

    /**
     * An ongoing live meeting blocks the clip and shows an alert. Otherwise a front camera is
     * required. When getFrontCameraId returns -1 the method only logs, and no clip screen opens.
     */
    private fun startBinderClip(fragmentActivity: FragmentActivity, requestCode: Int) {
        if (LiveMeetManager.isMeetInProgress()) {
            MXAlertDialog.showWithCallback(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(StringRes.meet_in_progress), null)
        } else {
            Log.d(
                "BinderFragment",
                "all permission already granted, prepare binder clip..."
            )
            if (MXCamerasUtil.getFrontCameraId() == -1) {
                Log.i(
                    "BinderFragment",
                    "no camera can do binder clip..."
                )
            } else {
                Navigator.navigateToBinderClip(
                    fragmentActivity, userBinder, binderFolderArgument
                )
            }
        }
    }

    /**
     * If no app can handle the open-document request, the ActivityNotFoundException is caught and
     * a toast is shown instead of crashing.
     */
    private fun launchFilePicker(requestCode: Int) {
        try {
            filePickerLauncher.launch(arrayOf("*/*"))
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            Toast.makeText(context, StringRes.no_app_found, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Window alpha is restored to 1 before the null check. This undoes the 0.5 dimming set by
     * startTakePhoto even when no photo came back.
     */
    private fun onPhotoTaken(pic: AsyncMessageTask.ImageInfo?) {
        activity?.let { AndroidUtils.setWindowAlpha(it, 1f) }
        if (pic == null) {
            return
        }
        Log.d("BinderFragment", "onTakePhoto() succeed")
        val from = requestFrom
        var folder: Folder? = null
        if ("FILES" == from) {
            folder = binderFolderArgument
        }
        presenter?.createImageFile(pic, folder)
    }

    /**
     * Starts PlacePickerFragment inside MXStackActivity for a result, with this fragment as the
     * target.
     */
    private fun startLocationPicker(requestCode: Int) {
        UiUtils.startFragmentForResult(
            activity, this, 10, MXStackActivity::class.java,
            PlacePickerFragment::class.java.name, null, null
        )
    }

    /**
     * A picked video goes to createVideoFile without the third argument. onVideoTaken passes true
     * for recorded video.
     */
    private fun onVideosPicked(videoInfo: AsyncMessageTask.VideoInfo?) {
        if (videoInfo == null) {
            return
        }
        Log.d("BinderFragment", "onPickVideos() - succeed")
        val from = requestFrom
        var folder: Folder? = null
        if ("FILES" == from) {
            folder = binderFolderArgument
        }
        presenter?.createVideoFile(videoInfo, folder)
    }

    private fun openPhotoPicker(requestCode: Int) {
        MediaPickerLauncher.launchPhotoPicker(this, 12, true)
    }

    /**
     * Like onPhotoTaken, it restores the window alpha first, undoing the dimming from
     * startTakeVideo even on a null result.
     */
    private fun onVideoTaken(videoInfo: AsyncMessageTask.VideoInfo?) {
        activity?.let { AndroidUtils.setWindowAlpha(it, 1f) }
        if (videoInfo == null) {
            return
        }
        Log.d("BinderFragment", "onTakeVideo() succeed")
        val from = requestFrom
        var folder: Folder? = null
        if ("FILES" == from) {
            folder = binderFolderArgument
        }
        presenter?.createVideoFile(videoInfo, folder, true)
    }

    /**
     * After this, onMeetingReady builds a new callback the next time it runs, and onCancel has
     * nothing to dismiss.
     */
    private fun clearDialogCallback() {
        alertDialog = null
    }

    private fun openVideoPicker(requestCode: Int) {
        MediaPickerLauncher.launchVideoPicker(this, 5, false)
    }

    /**
     * Dims the window to half opacity while the camera runs. onPhotoTaken restores full opacity.
     */
    private fun startTakePhoto(requestCode: Int) {
        AndroidUtils.setWindowAlpha(requireActivity(), 0.5f)
        CameraIntents.startCaptureActivity(this, 3)
    }

    /**
     * Dims the window to half opacity while recording. onVideoTaken restores full opacity.
     */
    private fun startTakeVideo(requestCode: Int) {
        AndroidUtils.setWindowAlpha(requireActivity(), 0.5f)
        CameraIntents.startVideoCapture(this, 6)
    }

    /**
     * Rebuilt on each read from the BinderFolderVO parcel in the arguments. API 33 and later use
     * the typed getParcelable, and older versions use the untyped form. Parcels.unwrap gives a
     * BinderFolderVO, which is converted to a Folder. With no such key the result is null.
     * requireArguments throws when the fragment has no arguments.
     */
    private val binderFolderArgument: Folder?
        get() {
            return if (super.requireArguments().containsKey("BinderFolderVO")) {
                val b = super.requireArguments()
                val p = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    b.getParcelable("BinderFolderVO", Parcelable::class.java)
                } else {
                    b.getParcelable<Parcelable>("BinderFolderVO")
                }
                val folderVO = Parcels.unwrap<BinderFolderVO>(p)
                folderVO.toBinderFolder()
            } else null
        }

    /**
     * Null when the arguments or the key are missing. Every "CHAT" or "FILES" comparison then
     * treats the source as neither.
     */
    private val requestFrom: String?
        get() = arguments?.getString("REQUEST_FROM")

    /**
     * Opens SelectBinderFragment with this board as the source and its files shown. The
     * UserBinderVO and BinderFolderVO parcels are copied from the arguments as they are, and a
     * missing key forwards null.
     */
    private fun openSelectBinder() {
        val args = Bundle()
        args.putString("sourceBoardId", userBinder.getBoardId())
        args.putBoolean("show_files", true)
        args.putBoolean("show_create_binder", false)
        args.putBoolean("show_current_binder", true)
        args.putBoolean("show_binder_directly", true)
        args.putInt("action_id", 121)
        val b = super.requireArguments()
        args.putParcelable("UserBinderVO", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            b.getParcelable("UserBinderVO", Parcelable::class.java) else
            b.getParcelable<Parcelable>("UserBinderVO"))
        args.putParcelable("BinderFolderVO", if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            b.getParcelable("BinderFolderVO", Parcelable::class.java) else
            b.getParcelable<Parcelable>("BinderFolderVO"))
        UiUtils.startStackActivityWithArg(
            activity, MXStackActivity::class.java,
            SelectBinderFragment::class.java.name, args, "select_binder_fragment"
        )
    }

    /**
     * A single photo goes to createImageFile, and any other count goes to createImageFiles,
     * including an empty list.
     */
    private fun onPhotosPicked(pics: List<AsyncMessageTask.ImageInfo>?) {
        Log.d("BinderFragment", "onPickPhotos()")
        if (pics == null) {
            Log.e("BinderFragment", "Invalid parameters pics=$pics")
            return
        }
        val from = requestFrom
        var folder: Folder? = null
        if ("FILES" == from) {
            folder = binderFolderArgument
        }
        if (pics.size == 1) {
            val photo = pics[0]
            presenter?.createImageFile(photo, folder)
        } else {
            presenter?.createImageFiles(pics, folder)
        }
    }

    /**
     * Each opener of this kind returns when the fragment is detached from an activity. Otherwise
     * it asks PermissionHelper, under its own request code, to run the matching launcher, which
     * receives that code.
     */
    private fun openLocalContact() {
        Log.d("BinderFragment", "openLocalContact()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(ctx, 20130, ::launchContactPicker)
    }

    private fun openLocalStorage() {
        Log.d("BinderFragment", "openLocalStorage()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(ctx, 20150, ::launchFilePicker)
    }

    private fun openLocation() {
        Log.d("BinderFragment", "openLocation()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(ctx, 20180, ::startLocationPicker)
    }

    private fun pickPhotos() {
        Log.d("BinderFragment", "pickPhotos()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(
            ctx,
            20151,
            ::openPhotoPicker
        )
    }

    private fun pickVideos() {
        Log.d("BinderFragment", "pickVideos()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(
            ctx,
            20152,
            ::openVideoPicker
        )
    }

    /**
     * The lambda captures ctx so that the scanner intent is built against the activity that was
     * present when the permission was requested.
     */
    private fun scanDoc() {
        Log.d("BinderFragment", "scanDoc()")
        val ctx = activity ?: return
        PermissionHelper.requestPermission(
            ctx,
            20290,
            { reqCode -> startScanDocActivity(ctx, reqCode) }
        )
    }

    /**
     * The callback is created once and reused while it is set, so repeated calls show the alert
     * with the same callback until that callback clears itself.
     */
    override fun onMeetingReady() {
        if (alertDialog == null) {
            alertDialog = MXAlertDialog.AlertCallback {
                clearDialogCallback()
            }
        }
        MXAlertDialog.showWithCallback(
            activity,
            getString(StringRes.meeting_alert), alertDialog
        )
    }

    private fun showDocusignLoginDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(getString(StringRes.docusign_login_title))
            .setMessage(getString(StringRes.docusign_login_message))
            .setNegativeButton(StringRes.cancel, null)
            .setPositiveButton(StringRes.connect) { _, _ -> connect() }
            .show()
    }

    /**
     * The token request and the OAuth launch run in a coroutine on lifecycleScope, so the work is
     * cancelled if the fragment's lifecycle is destroyed first. The value from generateAccessToken
     * is passed as the scope argument together with the DocuSign auth id. The OAuth result returns
     * through oauthLauncher.
     */
    private fun connect() {
        lifecycleScope.launch {
            Log.d(TAG, "onFileEntryClick: ENTRY_ID_DOCUSIGN. connecting...")
            val scope = DocuSignClient.generateAccessToken()
            oauthLauncher.launch(
                OAuthActivity.createIntent(
                    requireActivity(),
                    OAuthViewModel.DOCUSIGN,
                    scope,
                    DocuSignClient.getAuthId()
                )
            )
        }
    }

    /**
     * Upload failures reported by the import flow are shown with their error code and message.
     */
    override fun onFailed(errorCode: Int, message: String?) {
        AndroidUtils.showUploadError(context, errorCode, message)
    }

    /**
     * Dismisses the pending meeting alert, if there is one. With no stored callback nothing
     * happens.
     */
    override fun onCancel() {
        val callback = alertDialog
        if (callback != null) {
            MXAlertDialog.dismiss(callback)
        }
    }

    /**
     * Every result is also handed to MediaPicker together with the binder and current folder. This
     * fragment is passed as the MediaPicker callback, so processed media can come back through
     * onResult.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        MediaPicker.handleActivityResult(
            activity, this, requestCode, resultCode, intent, true, userBinder,
            binderFolderArgument
        )
    }

    /**
     * Like the other openers, but the permission callback passes the captured activity on to
     * startBinderClip.
     */
    private fun openBinderClip() {
        val activity = activity ?: return
        PermissionHelper.requestPermission(activity, 20140) { requestCode ->
            startBinderClip(activity, requestCode)
        }
    }

    private fun takePhoto() {
        Log.d("BinderFragment", "takePhoto()")
        val activity = activity ?: return
        PermissionHelper.requestPermission(activity, 20170, ::startTakePhoto)
    }

    private fun takeVideo() {
        Log.d("BinderFragment", "takeVideo()")
        val activity = activity ?: return
        PermissionHelper.requestPermission(activity, 20171, ::startTakeVideo)
    }

    /**
     * Has no effect in this class.
     */
    override fun setAddButtonVisible(tag: String?, visible: Boolean) {
    }

    /**
     * Subclass hook run for menu item 10.
     */
    abstract fun openAddAction()

    companion object {
        private const val TAG = "AddFileFragment"
    }

    // Creates a whiteboard file from a page broadcast by the whiteboard editor
    private val whiteboardReceiver = object : BroadcastReceiver() {
        // Acts only on the whiteboard action, and only while the request source is CHAT or FILES.
        // The page arrives as a parcel under "pager", and a null unwrapped page is ignored. The
        // name and screen size are computed as in onItemClick, and binderFolder, set at request
        // time, decides the target folder.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val from = requestFrom
            if ("com.belrazo.temp.whiteboard" == action && ("CHAT" == from || "FILES" == from)) {
                val ep = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra("pager", Parcelable::class.java)
                } else {
                    intent.getParcelableExtra<Parcelable>("pager")
                }
                val pv = Parcels.unwrap<BinderPageVO>(ep)
                if (pv != null) {
                    val whiteboardName = ApplicationDelegate.getStringById(StringRes.whiteboard) + "_" +
                            CountFormatter.format(activity)
                    val s = AndroidUtils.getScreenSize(
                        requireActivity().application
                    )
                    presenter!!.createWhiteboardFile(binderFolder, s[0], s[1], whiteboardName, pv.toBinderPage())
                }
            }
        }
    }

    /**
     * MediaPicker results go through the same dispatcher as every other image and video message.
     */
    override fun onResult(message: Message?) {
        dispatchImageMessage(message)
    }

    /**
     * Registering in onCreate and unregistering in onDestroy keeps the receiver active across view
     * recreation but not past the fragment's lifetime. The receiver reads requestFrom and
     * presenter, so it relies on both being in place while it is registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val filter = IntentFilter("com.belrazo.temp.whiteboard")
        LocalBroadcastManager
            .getInstance(requireContext())
            .registerReceiver(whiteboardReceiver, filter)
    }

    override fun onDestroy() {
        LocalBroadcastManager
            .getInstance(requireContext())
            .unregisterReceiver(whiteboardReceiver)
        super.onDestroy()
    }

    /**
     * Called from the confirmation in onDocScanResult with the original ActivityResult. The
     * scanner returns the saved path under "file_name", and the presenter uploads it using the
     * File's path and name.
     */
    private fun onDocScanFileCreated(
        result: ActivityResult,
        dialog: DialogInterface?,
        which: Int
    ) {
        val data = result.data
        val filename = data?.getStringExtra("file_name")
        Log.d("BinderFragment", "Doc Scan file created: $filename")
        if (presenter != null) {
            val file = File(filename!!)
            presenter!!.uploadScannedFile(binderFolderArgument, file.path, file.name)
        }
    }

    /**
     * Launches through docScanLauncher so that the result reaches onDocScanResult.
     */
    private fun startScanDocActivity(ctx: FragmentActivity, requestCode: Int) {
        val intent = Intent(ctx, DocScanActivity::class.java)
        docScanLauncher.launch(intent)
    }

    private fun launchContactPicker(requestCode: Int) {
        contactLauncher.launch(null)
    }

    /**
     * The contact is exported to a vCard file only after the confirmation step. A null URI returns
     * before any prompt.
     */
    private fun onContactPicked(uri: Uri?) {
        if (uri == null) return
        AndroidUtils.showConfirmIfBound(
            context, true,
            userBinder, binderFolderArgument
        ) { _, _ -> onUriPicked(uri) }
    }

    private fun onUriPicked(uri: Uri) {
        // When saveContactVCard returns null, nothing is uploaded.
        val filepath = ContactVCardUtils.saveContactVCard(activity, uri)
        if (filepath != null) {
            val file = File(filepath)
            presenter?.uploadFileWithName(binderFolderArgument, filepath, file.name)
        }
    }

    /**
     * Results other than RESULT_OK, such as a cancelled scan, are dropped without a message.
     */
    private fun onDocScanResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            AndroidUtils.showConfirmIfBound(
                context, true, userBinder, binderFolderArgument
            ) { d, n -> onDocScanFileCreated(result, d, n) }
        }
    }
}
