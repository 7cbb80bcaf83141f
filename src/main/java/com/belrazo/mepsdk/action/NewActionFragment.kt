/*
 * Drives a form screen for creating an action. The user enters a title and description, picks a
 * due date and attaches files from several sources, then moves on to choosing assignees.
 * Subclasses supply the view model, header text, icon and request-origin string. onViewCreated
 * builds the views and calls initViewModel, which creates the view model, starts a temporary
 * conversation and observes its LiveData for attachment changes, alerts, template loading and
 * custom due dates. File-source clicks from the embedded file selector arrive in onItemClick, and
 * picker, camera and scanner results come back through the result launcher or onActivityResult
 * into the view model's upload methods. Next copies the inputs into the model and pushes the
 * assignees screen, which shares the same view model.
 */
package com.belrazo.mepsdk.action

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView

import app.ApplicationDelegate
import app.binder.list2.SelectBinderFragment
import app.datepicker.DatePickerDialog
import theme.ThemeColors
import dialog.AlertDialogBuilder
import app.feature.MeetFeatureConfig
import files.FileInfo
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.contact.vcard.AsyncMessageTask
import app.dialog.PermissionHelper
import app.ui.BaseFragment2
import app.ui2.ActionTextView

import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.scan.DocScanActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.addfile.FileImportFragment
import com.belrazo.mepsdk.addfile.FileImportFragment2
import com.belrazo.mepsdk.acknowledge.AdditionalOptionsFragment
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.contentlibrary.ContentLibraryListFragment
import com.belrazo.mepsdk.helpers.TimeUtil
import com.belrazo.mepsdk.util2.CameraIntents
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.util2.FragmentDialogHelper
import com.belrazo.mepsdk.util2.LinkUtil
import com.belrazo.mepsdk.util2.MediaPicker
import com.belrazo.mepsdk.util2.MediaPickerLauncher
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager
import com.belrazo.util.Log

import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.UUID

/**
 * Base class for every new-action screen. A subclass must implement createViewModel, getTitleText,
 * getTypeIconRes and getRequestFrom, and may override isAddFileAllowed, isBlackListEnabled,
 * updateTimeInterval, loadDataFromTemplate, syncInputsToModel and onNextAction. The fragment is
 * its own TextWatcher for both text fields and its own listener for the file selector.
 */
abstract class NewActionFragment<T : ActionViewModel<*>> : BaseFragment2(), FileImportFragment.FileImportListener,
    TextWatcher, FileActionListener {

    companion object {
        private const val TAG = "NewActionFragment"

        /**
         * Used both when starting the document scanner and when matching its result in
         * onActivityResult, so the two values must stay equal.
         */
        private const val REQUEST_CODE_SCAN_DOC = 2012
    }

    /**
     * initViewModel gives this entity the destination binder id from the arguments and then hands
     * it to the view model as binderMember.
     */
    private val binderEntity: BinderEntity = BinderEntity()

    /**
     * Assigned only in initViewModel, which runs from onViewCreated. Reading it earlier throws
     * because the property is lateinit.
     */
    lateinit var viewModel: T

    /**
     * Stays null until onCreateOptionsMenu runs, so setNextMenuEnabled has no effect before the
     * menu exists.
     */
    protected var nextMenuItem: MenuItem? = null
        private set

    protected lateinit var typeIcon: ImageView

    private lateinit var labelView: TextView

    /**
     * Holds the FileImportFragment that createFileSelector found or added, so only one selector
     * lives in the container.
     */
    private var fileSelectorFragment: FileImportFragment? = null

    /**
     * This group holds the file-source panel. It starts hidden in onViewCreated and is shown or
     * hidden by toggleFileSelector.
     */
    protected lateinit var addFileGroup: Group

    private lateinit var addFileButton: Button

    protected lateinit var additionalOptionsButton: MaterialButton

    lateinit var dueDateEditText: TextInputEditText

    protected var titleEditText: TextInputEditText? = null

    private var descriptionEditText: TextInputEditText? = null

    private var showAddButtonFlag = true

    lateinit var attachmentsRecycler: RecyclerView

    protected lateinit var attachmentsAdapter: ActionListAdapter

    /**
     * Returned by isBlackListEnabled. When it is true, openBinderSelector sends a page-type black
     * list to the binder picker.
     */
    private val blackListEnabled: Boolean = true

    /**
     * Registered as a property initializer, so the launcher exists when the fragment is
     * constructed; the result API needs this before the fragment starts. The picked URIs go
     * through a confirmation dialog and are then uploaded in one batch.
     */
    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        Log.d(TAG, "Pick files, {}", uris)
        AndroidUtils.showConfirmIfBound(context, true, null, null,
            DialogInterface.OnClickListener { _, _ ->
                val fileInfos = ArrayList<FileInfo>(uris.size)
                // Null URIs are skipped, so the batch can be shorter than the pick. An empty pick
                // leads to an empty list being passed on.
                for (uri in uris) {
                    if (uri != null) {
                        val fileInfo: FileInfo =
                            FileInfo.create(requireContext(), uri)
                        // A missing uuid gets a random one. Uploaded files are later looked up by
                        // this uuid in onSelected.
                        if (TextUtils.isEmpty(fileInfo.uuid)) {
                            fileInfo.uuid = UUID.randomUUID().toString()
                        }
                        fileInfos.add(fileInfo)
                    }
                }
                viewModel.uploadMultiFiles(fileInfos)
            })
    }

    /**
     * Falls back to an empty string when the fragment has no arguments or the key is absent.
     */
    private val destBinderId: String
        get() = arguments?.getString("dest_binder_id", "") ?: ""

    /**
     * Each picker method follows the same pattern: request a permission with its own request code,
     * then launch only in the granted callback. The callback can fire after the fragment has
     * detached, so it checks activity first and quits when it is null.
     */
    private fun openLocalStorage() {
        Log.d(TAG, "openLocalStorage: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20150
        ) {
            // Without this check, the launch and the later requireActivity calls would run on a
            // fragment that is no longer attached.
            if (activity == null) {
                Log.w(TAG, "openLocalStorage: original fragment is destroyed!!")
                return@requestPermission
            }
            fileChooserLauncher.launch(arrayOf("*/*"))
        }
    }

    private fun pickPhotos() {
        Log.d(TAG, "pickPhotos: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20151
        ) {
            if (activity == null) {
                Log.w(TAG, "pickPhotos: original fragment is destroyed!!")
                return@requestPermission
            }
            // Launches the photo picker with this fragment as the result target. The picked images
            // return through onActivityResult and MediaPicker.
            MediaPickerLauncher.launchPhotoPicker(this, 12, true)
        }
    }

    private fun pickVideos() {
        Log.d(TAG, "pickVideos: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20152
        ) {
            if (activity == null) {
                Log.w(TAG, "pickVideos: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d(TAG, "pickVideos()")
            // Launches the video picker with this fragment as the result target. The picked video
            // returns through onActivityResult and MediaPicker.
            MediaPickerLauncher.launchVideoPicker(this, 5, false)
        }
    }

    private fun takePhoto() {
        Log.d(TAG, "takePhoto: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20170
        ) {
            if (activity == null) {
                Log.w(TAG, "takePhoto: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d(TAG, "takePhoto()")
            // The captured photo returns through onActivityResult and MediaPicker, not through the
            // scan request code.
            CameraIntents.startCaptureActivity(this, 3)
        }
    }

    private fun takeVideo() {
        Log.d(TAG, "takeVideo: ")
        PermissionHelper.requestPermission(
            requireActivity(),
            20171
        ) {
            if (activity == null) {
                Log.w(TAG, "takeVideo: original fragment is destroyed!!")
                return@requestPermission
            }
            Log.d(TAG, "takeVideo()")
            // The captured video returns through onActivityResult and MediaPicker, not through the
            // scan request code.
            CameraIntents.startVideoCapture(this, 6)
        }
    }

    private fun scanDoc() {
        Log.d(TAG, "scanDoc()")
        PermissionHelper.requestPermission(
            requireActivity(),
            20290
        ) {
            if (activity == null) {
                Log.w(TAG, "scanDoc: original fragment is destroyed!!")
                return@requestPermission
            }
            // Uses the older request-code API. onActivityResult matches REQUEST_CODE_SCAN_DOC and
            // reads the "file_name" extra from the result.
            startActivityForResult(
                Intent(requireActivity(), DocScanActivity::class.java),
                REQUEST_CODE_SCAN_DOC
            )
        }
    }

    /**
     * Opens the content library in a stack activity scoped to the temporary binder. The e-sign,
     * transaction and to-do features are switched off for this entry point.
     */
    private fun openContentPicker() {
        val args = Bundle()
        val binder = viewModel.tempBinder
        args.putString("binder_id", binder.objectId)
        args.putString("REQUEST_FROM", getRequestFrom())
        args.putBoolean("arg_enable_esign_in_content_library", false)
        args.putBoolean("arg_is_support_transaction", false)
        args.putBoolean("arg_enable_todo_in_content_library", false)
        UiUtils.startStackActivityWithArg(
            requireContext(),
            MXStackActivity::class.java,
            ContentLibraryListFragment::class.java.name,
            args,
            ContentLibraryListFragment::class.java.name
        )
    }

    private fun openContentLibrary(args: Bundle?) {
        // The class comes from Navigator and is cast without a check. Callers pass the item data
        // from onItemClick through unchanged as the fragment's arguments.
        val clazz = Navigator.getActivityClass(8) as Class<out MXStackActivity>
        UiUtils.startStackActivity(
            requireContext(),
            clazz,
            FileImportFragment2::class.java.name, args
        )
    }

    /**
     * Opens the binder picker so files can be taken from another conversation. The temporary
     * binder is passed as the source, and the user-binder and folder parcelables are copied from
     * this fragment's own arguments.
     */
    @Suppress("DEPRECATION")
    private fun openBinderSelector() {
        val args = Bundle()
        val binder = viewModel.tempBinder
        args.putString("sourceBoardId", binder.objectId)
        args.putBoolean("show_files", true)
        args.putBoolean("show_create_binder", false)
        args.putBoolean("show_current_binder", true)
        Log.d(TAG, "addFromConversation: enableBlackList=" + isBlackListEnabled())
        // The black list is added only when isBlackListEnabled returns true. A subclass can
        // override that method to drop it.
        if (isBlackListEnabled()) {
            val blackList = ArrayList<Int>()
            blackList.add(0)
            blackList.add(20)
            args.putIntegerArrayList("page_type_black_list", blackList)
        }
        args.putInt("action_id", 216)
        // requireArguments throws when the fragment was created without arguments, so this path
        // expects arguments to be present.
        val arguments: Bundle = super.requireArguments()
        // On API 33 and above the typed getParcelable overload is used; older versions fall back
        // to the deprecated untyped call, which is why the method suppresses deprecation warnings.
        val userBinder: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("UserBinderVO")
        }
        args.putParcelable("UserBinderVO", userBinder)
        val binderFolder: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable("BinderFolderVO", Parcelable::class.java)
        } else {
            arguments.getParcelable<Parcelable>("BinderFolderVO")
        }
        args.putParcelable("BinderFolderVO", binderFolder)
        UiUtils.startStackActivityWithArg(
            requireContext(),
            MXStackActivity::class.java,
            SelectBinderFragment::class.java.name,
            args,
            "select_binder_fragment"
        )
    }

    /**
     * Shows an input dialog for a web link. defaultUrl pre-fills the field, which lets the
     * invalid-URL retry reopen the dialog with what the user typed before.
     */
    private fun showAddWebsiteDialog(defaultUrl: String?) {
        val alertDialogBuilder =
            AlertDialogBuilder(requireContext())
        alertDialogBuilder.setTitle(StringRes.add_website_title)
        val dialogView: View =
            LayoutInflater.from(requireContext()).inflate(LayoutRes.dialog_add_website, null)
        val inputEditText: TextInputEditText = dialogView.findViewById(ViewIds.et_website_url)
        if (!TextUtils.isEmpty(defaultUrl)) {
            inputEditText.setText(defaultUrl)
        }
        alertDialogBuilder.setView(dialogView)
        alertDialogBuilder.setPositiveButton(
            StringRes.Add,
            DialogInterface.OnClickListener { _, _ ->
                var urlStr: String = inputEditText.text.toString().trim()
                Log.d(TAG, "addWebsite: url=" + urlStr)
                // Blank input closes the dialog with nothing created.
                if (urlStr.length > 0) {
                    val str: String = urlStr.lowercase(Locale.getDefault())
                    if (!str.startsWith("http")) {
                        urlStr = "https://$urlStr"
                    }
                    // When validation fails, the alert receives the raw text from the field,
                    // without the added scheme, so Retry shows exactly what the user typed.
                    if (!LinkUtil.isWebUrl(urlStr)) {
                        showInvalidUrlAlert(inputEditText.text.toString())
                        return@OnClickListener
                    }
                    viewModel.createUrlFile(urlStr)
                }
            })
        alertDialogBuilder.setNegativeButton(
            android.R.string.cancel,
            DialogInterface.OnClickListener { _, _ -> })
        alertDialogBuilder.setCancelable(true)
        // Hides the soft keyboard whenever the dialog closes, whether by OK, Cancel or a tap
        // outside it.
        alertDialogBuilder.setOnDismissListener(DialogInterface.OnDismissListener {
            UiUtils.hideSoftInputView(
                requireContext(),
                inputEditText
            )
        })
        alertDialogBuilder.show()
        // The keyboard request is posted to the current thread's looper, so it runs after show()
        // has put the dialog's input view on screen.
        val mainLooper: Looper = Looper.myLooper()!!
        Handler(mainLooper).post(Runnable {
            UiUtils.showKeyboard(requireContext(), inputEditText)
        })
    }

    /**
     * Offers Retry, which reopens the add-website dialog pre-filled with the rejected text, and
     * Dismiss.
     */
    private fun showInvalidUrlAlert(url: String) {
        val alertDialogBuilder = AlertDialogBuilder(requireContext())
        alertDialogBuilder.setTitle(StringRes.invalid_url_title).setMessage(StringRes.invalid_url_message)
        alertDialogBuilder.setNegativeButton(StringRes.alert_dismiss, null)
            .setPositiveButton(StringRes.retry, DialogInterface.OnClickListener { _, _ ->
                showAddWebsiteDialog(url)
            }).show()
    }

    /**
     * Used while isInFlight is true. Here flowType.dueDate holds a duration, and the user picks it
     * from a list built from DueDateOptions around the current value.
     */
    private fun showTimeIntervalDialog() {
        val originDueDate: Long = viewModel.flowType.dueDate
        Log.d(TAG, "showTimeIntervalDialog: original due date -> $originDueDate")
        val items = DueDateOptions.buildItemValues(originDueDate)
        Log.d(TAG, "showTimeIntervalDialog: all values -> $items")
        val labels = DueDateOptions.getItemLabels(requireContext(), items)
        // indexOf returns -1 when the current value is not among the items. With the standard
        // single-choice contract that leaves no row checked.
        val selectedIndex: Int = items.indexOf(originDueDate)
        Log.d(TAG, "showTimeIntervalDialog: selectedIndex -> $selectedIndex")
        AlertDialogBuilder(requireContext()).setSingleChoiceItems(
            labels,
            selectedIndex,
            DialogInterface.OnClickListener { d: DialogInterface, which: Int ->
                val d2: Long = items[which]
                // NO_DUE_DATE stores 0. That 0 is the value that updateTimeInterval and the date
                // picker treat as having no due date.
                if (d2 == DueDateOptions.NO_DUE_DATE) {
                    Log.d(TAG, "showTimeIntervalDialog: NO_DUE_DATE clicked")
                    viewModel.flowType.dueDate = 0L
                } else if (d2 == DueDateOptions.CUSTOM) {
                    Log.d(TAG, "showTimeIntervalDialog: CUSTOM clicked")
                    // The custom screen returns its value later through viewModel.timestamps.
                    // updateTimeInterval just below still shows the old value until then.
                    showCustomDueDate()
                } else {
                    viewModel.flowType.dueDate = d2
                }
                updateTimeInterval()
                d.dismiss()
            }).show()
    }

    /**
     * Used when the action is not in flight. Here flowType.dueDate holds an absolute timestamp,
     * and the picker's minimum date is the current moment.
     */
    private fun showDatePicker(initialDate: Calendar) {
        val minDate = Calendar.getInstance()
        val currentTimeMillis = System.currentTimeMillis()
        minDate.timeInMillis = currentTimeMillis
        // The builder is passed 1 for the selection mode.
        DatePickerDialog.Builder(requireContext()).setSelectionMode(
            1
        )
            .setAccentColor(
                ThemeColors.getColor(
                    requireContext(), ColorIds.accent_color, 0
                )
            )
            .setPositiveText(
                ApplicationDelegate.getStringById(
                    StringRes.OK
                ).uppercase(Locale.getDefault()), null
            )
            .setNegativeText(
                ApplicationDelegate.getStringById(
                    StringRes.Cancel
                ).uppercase(Locale.getDefault()), null
            )
            .setMinDate(
                minDate
            )
            .setInitialDate(initialDate)
            .setTitleText(ApplicationDelegate.getStringById(StringRes.due_date_title))
            .setNeutralText(
                if (viewModel.flowType.dueDate != 0L) ApplicationDelegate.getStringById(
                    StringRes.Clear
                ).uppercase(Locale.getDefault()) else null,
                null
            )
            .setOnDateSetListener(object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(year: Int, month: Int, day: Int, confirmed: Boolean) {
                    if (confirmed) {
                        val selectedDate = Calendar.getInstance()
                        // Sets year, month and day of month on a Calendar that still holds the
                        // current time of day. The month is zero-based, as Calendar expects.
                        selectedDate[year, month] = day
                        dueDateEditText.setText(
                            DateUtils.formatDateTime(
                                requireContext(),
                                selectedDate.timeInMillis,
                                DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                            )
                        )
                        // The display uses the picked day, while the stored value is moved by
                        // TimeUtil.atNineAm, so the saved time of day does not depend on when the
                        // user picked.
                        viewModel.flowType.dueDate =
                            TimeUtil.atNineAm(selectedDate.timeInMillis)
                    } else {
                        // Any callback with confirmed false clears both the field and the stored
                        // due date.
                        dueDateEditText.setText("")
                        viewModel.flowType.dueDate = 0L
                    }
                }
            }).show()
    }

    /**
     * Pushes the custom due-date screen over this one with back-stack support. The tag lets
     * onViewCreated find the screen again and give it the current view model.
     */
    private fun showCustomDueDate() {
        val fragment: Fragment = CustomDueDateFragment.Companion.newInstance(viewModel)
        parentFragmentManager.beginTransaction().add(
            ViewIds.fragment_container,
            fragment,
            "fragment_custom_due_date"
        )
            .addToBackStack(null).commit()
    }

    private fun showLargeFileAlert() {
        Log.d(TAG, "showLargeFileAlert: ")
    }

    private fun hideLargeFileAlert() {
        Log.d(TAG, "hideLargeFileAlert: ")
    }

    /**
     * A null result does nothing. A single photo is wrapped in a one-item list so it uses the same
     * upload path as picked photos.
     */
    private fun onTakePhotoResult(file: AsyncMessageTask.ImageInfo?) {
        if (file == null) {
            return
        }
        Log.d(TAG, "onTakePhoto: ")
        viewModel.uploadImageList(listOf(file))
    }

    private fun onPickPhotosResult(files: List<AsyncMessageTask.ImageInfo>?) {
        Log.d(TAG, "onPickPhotos: ")
        if (files == null) {
            Log.e(TAG, "Invalid parameters imgList=" + files)
            return
        }
        viewModel.uploadImageList(files)
    }

    private fun onPickVideosResult(file: AsyncMessageTask.VideoInfo?) {
        if (file == null) {
            return
        }
        Log.d(TAG, "onPickVideos: ")
        viewModel.uploadVideo(file)
    }

    private fun onTakeVideoResult(file: AsyncMessageTask.VideoInfo?) {
        if (file == null) {
            return
        }
        Log.d(TAG, "onTakeVideo: ")
        viewModel.uploadVideo(file)
    }

    /**
     * A count of 1 uses the singular message and a higher count uses the formatted plural. With 0
     * or fewer, the alert shows only its title.
     */
    private fun showFileLimitAlert(unattachedFilesCount: Int) {
        Log.d(
            TAG,
            "showFileLimitReachedAlert: unattachedFilesCount=$unattachedFilesCount"
        )
        val alertDialogBuilder: AlertDialogBuilder =
            AlertDialogBuilder(requireContext())
        alertDialogBuilder.setTitle(StringRes.file_limit_title)
        if (unattachedFilesCount == 1) {
            alertDialogBuilder.setMessage(StringRes.one_file_not_attached)
        } else if (unattachedFilesCount > 1) {
            val message: String = getString(StringRes.files_not_attached, unattachedFilesCount)
            alertDialogBuilder.setMessage(message)
        }
        alertDialogBuilder.setNegativeButton(StringRes.alert_dismiss, null).show()
    }

    private fun showContentLengthAlert() {
        Log.d(TAG, "showContentLengthAlert: ")
        // The limit in the message is read from the presence store and formatted as a readable
        // size.
        val maxSize: String = FileUtils.formatSize(
            MeetFeatureConfig.getPresenceStore().maxFileSize
        )
        val message: String = getString(StringRes.content_length_not_allowed, maxSize)
        MXAlertDialog.showAlert(context, message) {}
    }

    private fun showContentTypeAlert() {
        Log.d(TAG, "showContentTypeAlert: ")
        val message: String = getString(StringRes.content_type_not_allowed)
        MXAlertDialog.showAlert(context, message) {}
    }

    protected fun showMaxFilesLimitAlert() {
        Log.d(TAG, "showMaxFilesLimitAlert: ")
        val alertDialogBuilder: AlertDialogBuilder =
            AlertDialogBuilder(requireContext())
        alertDialogBuilder.setTitle(StringRes.file_limit_title)
        // The value 50 fills both placeholders of the message.
        val msg: String = getString(StringRes.max_files_message, 50, 50)
        alertDialogBuilder.setMessage(msg)
        alertDialogBuilder.setNegativeButton(StringRes.alert_dismiss, null).show()
    }

    /**
     * Shown by onNextAction when the view model still has pending files, which blocks moving on to
     * the assignees screen.
     */
    protected fun showMissingFieldsAlert() {
        val alertDialogBuilder: AlertDialogBuilder =
            AlertDialogBuilder(requireActivity())
        alertDialogBuilder.setTitle(StringRes.pending_files_title)
        alertDialogBuilder.setMessage(StringRes.pending_files_message)
        alertDialogBuilder.setNegativeButton(StringRes.alert_dismiss, null).show()
    }

    protected fun toggleFileSelector() {
        Log.d(TAG, "showOrHideFileSelector: ")
        if (addFileGroup.getVisibility() == View.VISIBLE) {
            addFileGroup.setVisibility(View.GONE)
        } else {
            addFileGroup.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Shows the due date as a relative duration, for example "due in" followed by the formatted
     * length. A stored 0 shows the no-due-date text instead.
     */
    open fun updateTimeInterval() {
        val daysMills: Long = viewModel.flowType.dueDate
        Log.d(TAG, "updateTimeInterval: daysInMillis=$daysMills")
        if (daysMills == 0L) {
            dueDateEditText.setText(StringRes.no_due_date)
        } else {
            dueDateEditText.setText(
                getString(
                    StringRes.due_in_format,
                    DateFormatter.formatDuration(context, daysMills)
                )
            )
        }
    }

    /**
     * Looks up the uploaded document by the file's uuid and opens it. This lookup relies on every
     * file having a uuid, which the file chooser assigns when one is missing.
     */
    override fun onSelected(fileInfo: FileInfo) {
        val doc = viewModel.uploadedFiles.get(fileInfo.uuid)
        FileItemViewHolder.openAttachment(requireContext(), doc)
    }

    /**
     * Next is enabled only when the trimmed title is non-empty, so a title of "   " keeps it
     * disabled. The text watcher and every attachment observer call this method.
     */
    open fun updateNextButtonState() {
        val titleText: CharSequence? = titleEditText?.text?.trim()
        setNextMenuEnabled(!TextUtils.isEmpty(titleText))
    }

    abstract fun getTitleText(): String?

    abstract fun getTypeIconRes(): Int

    protected val titleInput: TextInputEditText?
        get() = titleEditText

    /**
     * Applies the same trimmed-empty rule as updateNextButtonState.
     */
    val isTitleEmpty: Boolean
        get() = TextUtils.isEmpty(
            titleEditText?.text?.trim())

    /**
     * Finds the file import fragment or adds a new one.
     */
    protected fun createFileSelector() {
        // Reuses a selector already in the container, for example one restored by the fragment
        // manager, so a second copy is never stacked on top.
        Log.d(TAG, "createFileSelector: ")
        var fragment: FileImportFragment? =
            FragmentDialogHelper.findFragment(childFragmentManager, ViewIds.file_selector_container) as? FileImportFragment
        if (fragment == null) {
            val args = Bundle()
            args.putString("REQUEST_FROM", getRequestFrom())
            fragment = FileImportFragment.newInstance(this, "", false, args)
            FragmentDialogHelper.addFragment(
                childFragmentManager, fragment, null, ViewIds.file_selector_container
            )
        }
        fileSelectorFragment = fragment
    }

    /**
     * The button is shown only when the caller asks for it and isAddFileAllowed also returns true.
     */
    override fun setAddButtonVisible(tag: String?, show: Boolean) {
        Log.d(TAG, "showAddButton: show={}", show)
        showAddButtonFlag = show
        addFileButton.setVisibility(if (!show || !isAddFileAllowed()) View.GONE else View.VISIBLE)
    }

    /**
     * Toggles the custom action view rather than the MenuItem itself, because that view handles
     * clicks on Next.
     */
    open fun setNextMenuEnabled(enabled: Boolean) {
        Log.d(TAG, "updateNextMenu: enabled=$enabled")
        val menuItem: View? = if (nextMenuItem != null) nextMenuItem!!.actionView else null
        menuItem?.setEnabled(enabled)
    }

    /**
     * Clears the menu before inflating so repeated calls do not duplicate items. A text view with
     * its own click handler is installed as the Next item's action view.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.menu_new_action, menu)
        nextMenuItem = menu.findItem(ViewIds.menu_next)
        if (nextMenuItem != null) {
            val textView = ActionTextView(requireContext())
            textView.setText(getString(StringRes.Next))
            textView.setOnClickListener { onNextAction() }
            nextMenuItem!!.actionView = textView
        }
        // Applies the current title state to the new Next view. Without this call it would stay
        // enabled even with an empty title.
        updateNextButtonState()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Focus and the keyboard are cleared first, and the inputs are copied into the model before
     * the pending-files check. The assignees screen therefore always sees the latest title and
     * description.
     */
    open fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleEditText)
        syncInputsToModel()
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
            return
        }
        // The screen is added on top of this one instead of replacing it, so Back returns to the
        // filled form. It is tagged so onViewCreated can give it the current view model again.
        parentFragmentManager
            .beginTransaction()
            .add(
                ViewIds.fragment_container,
                ActionAssigneesFragment.Companion.newInstance(viewModel),
                ActionAssigneesFragment.Companion.tag
            )
            .addToBackStack(null).commit()
    }

    override fun afterTextChanged(s: Editable?) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    /**
     * Both the title and the description report here, so a change to either field re-checks the
     * Next button.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextButtonState()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_new_action, container, false)
        return rootView
    }

    /**
     * The order matters here: initViewModel must run before any view setup that reads viewModel,
     * including the adapter and the prefill from conversationId and binderName.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        initViewModel()
        labelView = view.findViewById<TextView>(ViewIds.tv_action_title)
        labelView.setText(getTitleText())
        typeIcon = view.findViewById<ImageView>(ViewIds.iv_action_type)
        typeIcon.setImageResource(getTypeIconRes())
        val titleLayout: TextInputLayout = view.findViewById(ViewIds.til_action_title)
        titleLayout.setHint(getString(StringRes.title_label) + "*")
        titleEditText = view.findViewById(ViewIds.et_action_title)
        if (titleEditText != null) {
            titleEditText!!.addTextChangedListener(this)
        }
        // A pending conversationId is copied into the title and then cleared on the view model, so
        // it is applied only once per view model.
        if (!TextUtils.isEmpty(viewModel.conversationId)) {
            titleEditText?.setText(viewModel.conversationId)
            viewModel.conversationId = null
        }
        descriptionEditText = view.findViewById(ViewIds.et_action_description)
        if (descriptionEditText != null) {
            // Let the description scroll inside the parent until the finger is lifted
            descriptionEditText!!.setOnTouchListener { v, event ->
                v.parent.requestDisallowInterceptTouchEvent(true)
                // The action is masked so pointer-index bits do not hide ACTION_UP. Returning
                // false below lets the EditText handle the touch as usual.
                if ((event.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.parent.requestDisallowInterceptTouchEvent(false)
                }
                false
            }
        }
        descriptionEditText?.addTextChangedListener(this)
        // A pending binderName is copied into the description and then cleared on the view model,
        // so it is applied only once.
        if (!TextUtils.isEmpty(viewModel.binderName)) {
            descriptionEditText?.setText(viewModel.binderName)
            viewModel.binderName = null
        }
        addFileButton = view.findViewById(ViewIds.btn_add_file)
        addFileButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                UiUtils.hideActivityKeyboard(activity)
                // The checks run in order: keyboard, file limit, then temporary binder. The panel
                // opens only when the limit is not reached and the temporary binder already has an
                // object id.
                if (viewModel.hasReachedFileLimit()) {
                    showMaxFilesLimitAlert()
                    return
                }
                if (TextUtils.isEmpty(viewModel.tempBinder.objectId)) {
                    Log.w(TAG, "onViewCreated: temp binder is not ready!")
                    // When the temporary binder is not ready, the dialog's click listener calls
                    // createTempConversation again, and the panel stays closed for this tap.
                    AndroidUtils.showYesNoDialog(
                        requireActivity(),
                        false,
                        DialogInterface.OnClickListener { d: DialogInterface, which: Int ->
                            viewModel.createTempConversation()
                        },
                        null
                    )
                    return
                }
                toggleFileSelector()
            }
        })
        addFileGroup = view.findViewById(ViewIds.add_file_group)
        addFileGroup.setVisibility(View.GONE)
        view.findViewById<View>(ViewIds.btn_toggle_file_selector).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                toggleFileSelector()
            }
        })
        attachmentsRecycler = view.findViewById(ViewIds.rv_attachments)
        attachmentsRecycler.setLayoutManager(FixedLinearLayoutManager(requireContext()))
        attachmentsAdapter = ActionListAdapter(requireContext(), viewModel, true, this)
        attachmentsRecycler.setAdapter(attachmentsAdapter)
        dueDateEditText = view.findViewById(ViewIds.et_action_due_date)
        dueDateEditText.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                Log.d(TAG, "onViewCreated: set due date")
                // In-flight actions store a relative duration and use the list dialog. All others
                // store an absolute date and use the calendar picker.
                if (viewModel.isInFlight()) {
                    Log.d(
                        TAG,
                        "onViewCreated: show time interval"
                    )
                    showTimeIntervalDialog()
                } else {
                    val selectedDate = Calendar.getInstance()
                    // The picker opens on the stored date, or on today when that date is 0 or in
                    // the past, so it never starts before its minimum date.
                    selectedDate.timeInMillis =
                        maxOf(
                            viewModel.flowType.dueDate,
                            System.currentTimeMillis()
                        )
                    showDatePicker(selectedDate)
                }
            }
        })
        additionalOptionsButton = view.findViewById(ViewIds.additional_options)
        val workflow: Workflow? = viewModel.currentWorkflow
        // Additional options are shown only when a workflow exists and does not run in parallel.
        // With no workflow the button is hidden.
        if (workflow != null && !workflow.isProcessInParallel) {
            additionalOptionsButton.setVisibility(View.VISIBLE)
        } else {
            additionalOptionsButton.setVisibility(View.GONE)
        }
        additionalOptionsButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (titleEditText != null) {
                    titleEditText!!.clearFocus()
                }
                if (descriptionEditText != null) {
                    descriptionEditText!!.clearFocus()
                }
                parentFragmentManager
                    .beginTransaction()
                    .add(
                        ViewIds.fragment_container,
                        AdditionalOptionsFragment.Companion.newInstance(
                            viewModel
                        ),
                        "fragment_additional_opts"
                    )
                    .addToBackStack(null).commit()
            }
        })
        // After a view rebuild, child screens restored on the back stack still hold the old view
        // model. Each one is found by its tag and given the new one.
        val fragmentManager: FragmentManager = parentFragmentManager
        var fragment: Fragment? =
            fragmentManager.findFragmentByTag(ActionAssigneesFragment.Companion.tag)
        if (fragment != null && fragment is ActionAssigneesFragment) {
            fragment.viewModel = viewModel
        }
        fragment = fragmentManager.findFragmentByTag("fragment_custom_due_date")
        if (fragment != null && fragment is CustomDueDateFragment) {
            fragment.viewModel = viewModel
        }
        fragment = fragmentManager.findFragmentByTag("fragment_additional_opts")
        if (fragment != null && fragment is AdditionalOptionsFragment) {
            fragment.viewModel = viewModel
        }
        // When file adding is not allowed, no selector is created and both the add button and the
        // attachments list are hidden.
        if (isAddFileAllowed()) {
            createFileSelector()
        } else {
            addFileButton.setVisibility(View.GONE)
            attachmentsRecycler.setVisibility(View.GONE)
        }
    }

    /**
     * Removes the text watchers from both fields before the views are released, so text changes no
     * longer call back into this fragment.
     */
    override fun onDestroyView() {
        if (titleEditText != null) {
            titleEditText!!.removeTextChangedListener(this)
        }
        if (descriptionEditText != null) {
            descriptionEditText!!.removeTextChangedListener(this)
        }
        super.onDestroyView()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This handles Next when the item is selected through the menu. With the action view
        // installed, its own click listener reaches onNextAction as well.
        if (item.itemId == ViewIds.menu_next) {
            onNextAction()
        }
        return super.onOptionsItemSelected(item)
    }

    abstract fun createViewModel(): T

    /**
     * Builds a fresh view model on every view creation, starts its temporary conversation and
     * links the destination binder. All observers are tied to viewLifecycleOwner, so they stop
     * when the view is destroyed.
     */
    open fun initViewModel() {
        Log.d(TAG, "initViewModel: ")
        viewModel = createViewModel()
        viewModel.createTempConversation()
        binderEntity.setObjectId(destBinderId)
        viewModel.binderMember = binderEntity

        viewModel.dialogEvents.observe(viewLifecycleOwner, { event ->
            when (event) {
                FileAttachmentAlert.LARGE_FILE_ALERT -> showLargeFileAlert()
                FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT -> hideLargeFileAlert()
                FileAttachmentAlert.CONTENT_LENGTH_NOT_ALLOWED -> showContentLengthAlert()
                FileAttachmentAlert.CONTENT_TYPE_NOT_ALLOWED -> showContentTypeAlert()
                else -> {}
            }
        })
        viewModel.getErrorEvents().observe(viewLifecycleOwner) { }
        // Null limit events are ignored.
        viewModel.limitEvents.observe(viewLifecycleOwner) { d ->
            if (d != null) {
                showFileLimitAlert(d.unattachedFilesCount)
            }
        }
        viewModel.fileAdded.observe(
            viewLifecycleOwner,
            { info ->
                Log.d(TAG, "onChanged: one local file is added -> $info")
                // The item must already be in viewModel.fileInfos for the insert to be announced.
                // When indexOf returns -1, the adapter is not notified.
                val index: Int = viewModel.fileInfos.indexOf(info)
                if (index != -1) {
                    attachmentsAdapter.notifyItemInserted(index)
                }
                updateNextButtonState()
            })
        viewModel.fileUpdates.observe(
            viewLifecycleOwner,
            {
                // Any file update redraws the whole list, because this event carries no position.
                attachmentsAdapter.notifyDataSetChanged()
                updateNextButtonState()
            })
        viewModel.fileRemoved.observe(
            viewLifecycleOwner,
            { info ->
                val index: Int = viewModel.fileInfos.indexOf(info)
                if (index != -1) {
                    viewModel.fileInfos.remove(info)
                    attachmentsAdapter.notifyItemRemoved(index)
                }
                updateNextButtonState()
            })
        viewModel.workflowEvents.observe(viewLifecycleOwner, { state ->
            when (state) {
                // Loading is shown while the workflow loads. On success the template data fills
                // the form, and on failure only the loading indicator is hidden.
                LoadState.INIT -> showLoading()
                LoadState.SUCCESS -> {
                    hideLoading()
                    loadDataFromTemplate()
                }

                LoadState.FAILURE -> hideLoading()
                else -> {}
            }
        })
        viewModel.timestamps.observe(viewLifecycleOwner, { daysInMillis ->
            Log.d(TAG, "initViewModel: custom due date -> $daysInMillis")
            // Results from the custom due-date screen arrive here, are stored as the due date and
            // are shown as a duration.
            viewModel.flowType.dueDate = daysInMillis
            updateTimeInterval()
        })
    }

    open fun isBlackListEnabled(): Boolean {
        return blackListEnabled
    }

    /**
     * Replaces the current title and description with the template's values. In flight, the due
     * date is shown as a duration; otherwise a non-zero due date is shown as a numeric date with
     * the year, and a zero one leaves the field as it is.
     */
    open fun loadDataFromTemplate() {
        Log.d(TAG, "loadDataFromTemplate: actionData=" + viewModel.flowType)
        titleEditText?.setText(viewModel.flowType.title)
        descriptionEditText?.setText(viewModel.flowType.description)
        if (viewModel.isInFlight()) {
            updateTimeInterval()
        } else if (viewModel.flowType.dueDate != 0L) {
            Log.d(
                TAG,
                "loadDataFromTemplate: show real timestamp"
            )
            dueDateEditText.setText(
                DateUtils.formatDateTime(
                    requireContext(), viewModel.flowType.dueDate,
                    DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE
                )
            )
        }
    }

    /**
     * Called by onNextAction before the pending-files check and before the assignees screen is
     * pushed, so that screen reads the current text.
     */
    open fun syncInputsToModel() {
        viewModel.flowType.title = titleEditText?.text.toString()
        viewModel.flowType.description = descriptionEditText?.text.toString()
    }

    /**
     * Receives clicks from the file selector. The tag picks the source and data is forwarded only
     * to the content library.
     */
    override fun onItemClick(
        view: View.OnClickListener?,
        tag: Int,
        objectId: View?,
        data: Bundle?
    ) {
        Log.d(TAG, "onFileEntryClick: id=$tag")
        // Every tag except 500 first toggles the selector panel, which normally closes it as the
        // source opens. A tag with no matching branch still toggles the panel.
        if (tag != 500) {
            toggleFileSelector()
        }
        when (tag) {
            8 -> openContentPicker()

            9 -> openBinderSelector()

            11 -> scanDoc()

            40 -> openLocalStorage()

            300 -> pickPhotos()

            310 -> pickVideos()

            320 -> takePhoto()

            330 -> takeVideo()

            370 -> showAddWebsiteDialog(null)

            500 -> openContentLibrary(data)
        }
    }

    /**
     * Subclasses return false to hide the add button and attachments list, and to skip creating
     * the file selector.
     */
    open fun isAddFileAllowed(): Boolean {
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(
            TAG,
            "onActivityResult: requestCode=$requestCode, resultCode=$resultCode"
        )
        // Cancelled or failed results return here, so neither the scan branch nor MediaPicker
        // handles them.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // A scan result needs confirmation before upload. An empty or missing "file_name" extra is
        // skipped.
        if (requestCode == REQUEST_CODE_SCAN_DOC) {
            AndroidUtils.showConfirmIfBound(context, true, null, null,
                DialogInterface.OnClickListener { _, _ ->
                    val fileName = data?.getStringExtra("file_name")
                    Log.d(TAG, "Doc Scan file created: $fileName")
                    if (!TextUtils.isEmpty(fileName)) {
                        val file = File(fileName)
                        viewModel.uploadScanDoc(file)
                    }
                })
        }
        // Message 1012 carries the processed media; arg1 tells which picker produced it
        MediaPicker.onActivityResult(requireActivity(), { msg ->
            if (msg.what == 1012 && msg.data != null) {
                // Each branch casts msg.obj to the type its source produces and passes it to the
                // matching handler.
                when (msg.arg1) {
                    1 -> onTakePhotoResult(msg.obj as AsyncMessageTask.ImageInfo)

                    2 -> onPickPhotosResult(msg.obj as List<AsyncMessageTask.ImageInfo>)

                    4 -> onPickVideosResult(msg.obj as AsyncMessageTask.VideoInfo)

                    5 -> onTakeVideoResult(msg.obj as AsyncMessageTask.VideoInfo)
                }
            }
        }, requestCode, resultCode, data)
    }

    /**
     * Sent as "REQUEST_FROM" to both the file selector and the content picker.
     */
    abstract fun getRequestFrom(): String
}
