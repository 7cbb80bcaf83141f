/*
 * Collects a topic, name, email, description and optional attachments for a leave-a-message
 * request, then submits them through SrCreatePresenter. onCreate reads channelId and builds the
 * share-file helper and presenter. onViewCreated binds the views, fills in the name and email from
 * the current user, restores saved attachments and only then attaches itself to the presenter.
 * Every text edit recomputes canSend to enable the Send action view; pressing it shows a progress
 * view, locks the inputs and calls createSr. Presenter callbacks either restore the form through
 * resetSendButton or, on success, notify a client listener, post an event and finish the activity.
 */
package app.leavemessage

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.MXAlertDialog
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.util2.StringHelper
import com.belrazo.util.Log
import app.ApplicationDelegate
import app.ui.BaseFragment3
import app.chatmodel.LiveChatRequest
import app.contact.vcard.AsyncMessageTask
import dialog.AlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import app.feature.MeetFeatureConfig
import app.feed.CoreManager
import app.feed.model.ActionResult
import files.FileInfo
import app.livechat.MEPClientDelegate
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.MepClient
import app.resources.StringRes
import app.resources.ViewIds
import app.servicerequest.SrShareFileHelper
import app.ui2.ActionTextView

/**
 * Leave a message.
 */
public class LeaveMessageFragment : BaseFragment3<SrCreatePresenter>(), TextWatcher, SrShareFileHelper.ShareFileCallback, SrShareFileHelper.FileSelectorListener, View.OnClickListener, SrCreateView {

    /**
     * Holds either the ActionTextView "Send" button or the progress layout as its action view; it
     * is only set once onCreateOptionsMenu runs, which is why updateSendEnabled checks
     * isInitialized first.
     */
    lateinit var mSend: MenuItem
    private lateinit var emailLayout: TextInputLayout
    lateinit var mMessageDescriptionLayout: TextInputLayout
    lateinit var mMessageNameLayout: TextInputLayout
    private lateinit var topicLayout: TextInputLayout
    lateinit var mMessageTopic: TextInputEditText
    lateinit var mMessageName: TextInputEditText
    private lateinit var email: TextInputEditText
    lateinit var mMessageDescription: TextInputEditText

    private lateinit var addFileLayout: LinearLayout
    lateinit var mAddAttachment: MaterialButton
    private lateinit var closeButton: ImageView
    lateinit var mCloseLayout: ConstraintLayout

    lateinit var mShareHelper: SrShareFileHelper
    lateinit var mMessageAttachmentList: RecyclerView
    lateinit var mAdapter: AttachmentListAdapter
    lateinit var me: User2
    /**
     * Read from the fragment arguments, defaulting to 0 when absent, and passed unchanged to every
     * createSr call.
     */
    private var channelId: Long = 0L
    lateinit var mToolbar: Toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_leave_message, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        channelId = requireArguments().getLong("channelId", 0L)
        // The fragment is passed as both the share-file callback and the file-selector listener,
        // so picked files come back through the on*Ready and on*Selected overrides below; the
        // helper is released in onDestroy.
        mShareHelper = SrShareFileHelper(this, permissionHelper, this, this)
        mShareHelper.setPendingBinderId(null)

        presenter = SrCreatePresenterImpl()
        presenter.initialize(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        mShareHelper.release()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mToolbar = view.findViewById(ViewIds.toolbar)
        setupToolbar()

        me = MyProfileInteractorImpl.getInstance().currentUser
        topicLayout = view.findViewById(ViewIds.ti_message_topic)
        mMessageNameLayout = view.findViewById(ViewIds.ti_message_name)
        emailLayout = view.findViewById(ViewIds.ti_message_email)
        mMessageDescriptionLayout = view.findViewById(ViewIds.ti_message_desc)

        // Each edit field registers this fragment as a click listener, so tapping a field closes
        // the file selector, and as a text watcher, so each edit re-evaluates canSend.
        mMessageTopic = view.findViewById<TextInputEditText>(ViewIds.et_message_topic).apply {
            setOnClickListener(this@LeaveMessageFragment)
            addTextChangedListener(this@LeaveMessageFragment)
            setOnClickListener(this@LeaveMessageFragment)
        }
        mMessageName = view.findViewById<TextInputEditText>(ViewIds.et_message_name).apply {
            setOnClickListener(this@LeaveMessageFragment)
            addTextChangedListener(this@LeaveMessageFragment)
        }
        val uname = ActorNames.getDisplayNameOfEntity(me)
        // setText fires afterTextChanged, which goes through updateSendEnabled; that call does
        // nothing if the menu item has not been created yet.
        mMessageName.setText(uname)
        email = view.findViewById<TextInputEditText>(ViewIds.et_message_email).apply {
            setOnClickListener(this@LeaveMessageFragment)
            addTextChangedListener(this@LeaveMessageFragment)
        }
        var userEmail: String? = me.email
        // TextUtils.isEmpty is true for both null and "", so either case falls back to
        // getDisplayEmail.
        if (TextUtils.isEmpty(userEmail)) {
            userEmail = me.getDisplayEmail()
        }
        email.setText(userEmail)
        mMessageDescription = view.findViewById<TextInputEditText>(ViewIds.et_message_desc).apply {
            setOnClickListener(this@LeaveMessageFragment)
            addTextChangedListener(this@LeaveMessageFragment)
        }

        addFileLayout = view.findViewById(ViewIds.layout_chat_buttons)
        closeButton = view.findViewById(ViewIds.message_close_add_file)
        closeButton.setOnClickListener(this)
        mCloseLayout = view.findViewById(ViewIds.close_layout)

        mAddAttachment = view.findViewById(ViewIds.message_add_attachment_button)
        // The attachment button is shown only when both the sync manager's add-file flag and
        // MeetFeatureConfig.canAddFile() are true; otherwise it is GONE.
        if (CoreManager.getInstance().getUserManager().syncManager.isApiAcdShowAddFile() && MeetFeatureConfig.canAddFile()) {
            mAddAttachment.visibility = View.VISIBLE
        } else {
            mAddAttachment.visibility = View.GONE
        }
        mAddAttachment.setOnClickListener(this)
        mMessageAttachmentList = view.findViewById(ViewIds.message_attachment_recyclerview)
        mMessageAttachmentList.layoutManager = LinearLayoutManager(context)
        mAdapter = AttachmentListAdapter()
        mMessageAttachmentList.adapter = mAdapter
        savedInstanceState?.getStringArrayList("paths")?.let { paths ->
            val infos = ArrayList<FileInfo>()
            for (p in paths) {
                val uri = Uri.parse(p)
                infos.add(if (uri.scheme != null) FileInfo.fromUri(context, uri) else FileInfo.fromPath(p))
            }
            mAdapter.addFiles(infos)
        }

        // Reconnects any file selector still held by the child fragment manager after the fragment
        // is recreated.
        mShareHelper.restoreFileSelector(childFragmentManager)

        // Attached last so that presenter callbacks never reach views that are not yet bound.
        presenter.attachView(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val paths = ArrayList<String>()
        // A local path is preferred over a URI for each attachment; an entry with neither is not
        // saved and is lost on restore.
        for (fi in mAdapter.getFileInfos()) {
            if (fi.path != null) {
                paths.add(fi.path!!);
            } else if (fi.uri != null) {
                paths.add(fi.uri.toString())
            }
        }
        outState.putStringArrayList("paths", paths)
    }

    /**
     * Home finishes the host activity. Send shows the progress view, locks the inputs and submits
     * the current field text, attachments and channelId; for Send the method then returns the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                activity?.finish()
                return true
            }
            ViewIds.menu_leave_message_send -> {
                mSend.setActionView(LayoutRes.menu_item_progress)
                setInputsEnabled(false)
                presenter.createSr(this.mMessageTopic.text.toString(), this.mMessageName.text.toString(), this.email.text.toString(), this.mMessageDescription.text.toString(), this.mAdapter.getFileInfos(), this.channelId)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(MenuRes.menu_leave_message, menu)
        mSend = menu.findItem(ViewIds.menu_leave_message_send)
        // Replaces the inflated item's action view with a custom text button whose click goes back
        // through onOptionsItemSelected, so both paths share the Send handling.
        setSendActionView()
        super.onCreateOptionsMenu(menu, inflater);
    }

    private fun setSendActionView() {
        val sendButton = ActionTextView(requireContext())
        sendButton.setText(getString(StringRes.Send));
        sendButton.setOnClickListener { view ->
            onOptionsItemSelected(mSend);
        }
        mSend.setActionView(sendButton)
        // Computed right away, so a form already valid from the prefilled fields starts with Send
        // enabled.
        updateSendEnabled(canSend())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with attachView in onViewCreated, ending presenter callbacks once the view
        // hierarchy is gone.
        presenter.cleanup()
    }

    /**
     * Like every failure callback below, this first calls resetSendButton so the form becomes
     * editable again before the alert appears.
     */
    override fun showUnsupportedFileType() {
        resetSendButton()
        MXAlertDialog.showAlert(context, getString(StringRes.file_alert_message)) { onDiscardConfirmed() }
    }

    override fun showFileTooLarge() {
        resetSendButton()
        // The size limit comes from the presence store and is formatted by FileUtils for the alert
        // text.
        val sizeInMB = FileUtils.formatSize(MeetFeatureConfig.getPresenceStore().getMaxFileSize())
        MXAlertDialog.showAlert(context, getString(StringRes.file_size_alert_message, sizeInMB)) { onCancelConfirmed() }
    }

    override fun showEmptyFileList() {
        resetSendButton()
    }

    override fun showError(errorCode: Int, errorMessage: String?) {
        resetSendButton()
        AndroidUtils.showUploadError(context, errorCode, errorMessage)
    }

    override fun hideProgress() {
        resetSendButton()
    }

    /**
     * The presenter reports an expired or unexpired session; in either case the form is unlocked,
     * and confirming the dialog resubmits through onConfirmSend.
     */
    override fun setSessionExpired(expired: Boolean) {
        resetSendButton()
        val clickListener = DialogInterface.OnClickListener { dialog, which -> onConfirmSend(dialog, which) }
        showConfirmDialog(clickListener, expired)
    }

    private fun showConfirmDialog(clickListener: DialogInterface.OnClickListener, expired: Boolean) {
        val title : String
        val message : String
        // The flag only chooses which title and message pair is shown; both variants use the same
        // Cancel and Confirm buttons.
        if (expired) {
            title = ApplicationDelegate.getStringById(StringRes.confirm_title_expired);
            message = ApplicationDelegate.getStringById(StringRes.confirm_message_expired);
        } else {
            title = ApplicationDelegate.getStringById(StringRes.confirm_title);
            message = ApplicationDelegate.getStringById(StringRes.confirm_message);
        }

        var builder = AlertDialogBuilder(context!!);
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.Cancel, null)
                .setPositiveButton(StringRes.Confirm, clickListener);
        builder.show();
    }

    /**
     * On success the created request goes to the client delegate's meet event listener if one is
     * set, an ActionResult is posted on the default EventBus, and the activity is finished.
     */
    override fun showCreated(data: LiveChatRequest) {
        var delegate : MEPClientDelegate = MepClient.getClientDelegate() as MEPClientDelegate;
        var cb = delegate.getMeetEventListener();
        if (cb != null) {
            Log.d(TAG, "showLeaveMessageSuccess: callback to third-party app, payload={}", data);
            cb.onResult(null, data);
        }
        val actionResult = ActionResult(214)
        EventBus.getDefault().post(actionResult)

        this.activity?.finish()
    }

    /**
     * The attachment area and the close control are shown and hidden together, following the
     * selector's own visibility.
     */
    override fun onSelectorShown() {
        addFileLayout.visibility = View.VISIBLE
        mCloseLayout.visibility = View.VISIBLE
    }

    override fun onSelectorDismissed() {
        addFileLayout.visibility = View.GONE
        mCloseLayout.visibility = View.GONE
    }

    /**
     * Blank path strings are skipped; each remaining path becomes a FileInfo built from a path.
     */
    override fun onBinderFilesSelected(folder: Folder?, files: MutableList<String>?) {
        val uris = ArrayList<FileInfo>()
        for (uri in files!!) {
            if (!TextUtils.isEmpty(uri)) {
                uris.add(FileInfo.fromPath(uri));
            }
        }
        mAdapter.addFiles(uris)
    }

    /**
     * Images without a path are skipped, so the adapter only receives entries that can be read
     * from disk.
     */
    override fun onPhotosReady(imgInfos: MutableList<AsyncMessageTask.ImageInfo>?) {
        val infos = ArrayList<FileInfo>()
        for (imgInfo in imgInfos!!) {
            if (!TextUtils.isEmpty(imgInfo.path)) {
                infos.add(FileInfo.fromPath(imgInfo.path));
            }
        }
        mAdapter.addFiles(infos)
    }

    /**
     * Unlike the path-based callbacks, every URI is added with no filtering for empty values.
     */
    override fun onFilesReady(folder: Folder?, files: MutableList<Uri>?, multiple: Boolean) {
        val infos = ArrayList<FileInfo>()
        for (uri in files!!) {
            infos.add(FileInfo.fromUri(context, uri))
        }
        mAdapter.addFiles(infos)
    }

    override fun onDocScanned(folder: Folder?, files: MutableList<String>?, multiple: Boolean) {
        val infos = ArrayList<FileInfo>();
        for (uri in files!!) {
            if (!TextUtils.isEmpty(uri)) {
                infos.add(FileInfo.fromPath(uri));
            }
        }
        mAdapter.addFiles(infos)
    }

    /**
     * A single video is added through addFile rather than addFiles.
     */
    override fun onVideoReady(vi: AsyncMessageTask.VideoInfo?) {
        val info = FileInfo.fromUri(context, vi?.uri)
        mAdapter.addFile(info)
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            ViewIds.message_add_attachment_button -> {
                UiUtils.hideActivityKeyboard(activity)
                // The keyboard is hidden first so the selector is not covered, and the close
                // layout then follows whatever visibility addFileLayout has right after
                // showFileSelector returns.
                mShareHelper.showFileSelector(childFragmentManager, null, "LEAVE_MESSAGE")
                if (addFileLayout.visibility == View.VISIBLE) {
                    mCloseLayout.visibility = View.VISIBLE
                } else {
                    mCloseLayout.visibility = View.GONE
                }
            }
            // Tapping the close control or any of the four text fields dismisses the selector and
            // hides the close layout.
            ViewIds.message_close_add_file, ViewIds.et_message_name, ViewIds.et_message_topic, ViewIds.et_message_email, ViewIds.et_message_desc -> {
                mShareHelper.dismissFileSelector()
                mCloseLayout.visibility = View.GONE
            }
        }
    }

    private fun canSend(): Boolean {
        return !TextUtils.isEmpty(mMessageTopic.text?.trim()) &&
                !TextUtils.isEmpty(mMessageName.text?.trim()) &&
                !TextUtils.isEmpty(email.text?.trim()) &&
                StringHelper.isEmail(email.text?.trim().toString()) && !TextUtils.isEmpty(mMessageDescription.text?.trim());
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * Shared by all four fields, so an edit to any one of them re-evaluates the whole form.
     */
    override fun afterTextChanged(s: Editable?) {
        updateSendEnabled(canSend());
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results return early and never reach the share helper.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        mShareHelper.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The host is cast to AppCompatActivity to install the toolbar and show the up arrow that
     * onOptionsItemSelected handles as home.
     */
    private fun setupToolbar() {
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(mToolbar)
            (activity as AppCompatActivity).supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun onDiscardConfirmed() {

    }

    private fun onCancelConfirmed() {

    }
    /**
     * Enables or disables the current action view, whether that is the text button or the progress
     * layout; it does nothing before the menu exists.
     */
    private fun updateSendEnabled(enabled: Boolean) {
        if (::mSend.isInitialized) {
            mSend.getActionView()?.setEnabled(enabled)
        }
    }

    /**
     * Rebuilds the text Send button in place of the progress view, unlocks the inputs and
     * recomputes whether sending is allowed.
     */
    private fun resetSendButton() {
        setSendActionView()
        setInputsEnabled(true);
        updateSendEnabled(canSend())
    }

    /**
     * Repeats the Send path from onOptionsItemSelected after the session dialog is confirmed; the
     * dialog and button arguments are not used.
     */
    private fun onConfirmSend(dialog: DialogInterface, which: Int) {
        mSend.setActionView(LayoutRes.menu_item_progress)
        setInputsEnabled(false)
        presenter.createSr(this.mMessageTopic.text.toString(), this.mMessageName.text.toString(), this.email.text.toString(), this.mMessageDescription.text.toString(), this.mAdapter.getFileInfos(), this.channelId)
    }

    /**
     * Locks or unlocks the four text layouts, the add button and attachment deletion, and dims the
     * attachment list to 0.5 alpha while a request is in progress.
     */
    private fun setInputsEnabled(enable: Boolean) {
        topicLayout.setEnabled(enable);
        mMessageNameLayout.setEnabled(enable);
        emailLayout.setEnabled(enable);
        mMessageDescriptionLayout.setEnabled(enable);
        mAddAttachment.setEnabled(enable);
        mAdapter.setCanDelete(enable)
        mMessageAttachmentList.alpha = if (enable) 1.0f else 0.5f
    }

    companion object {
        private val TAG = "LeaveMessageFragment";
    }
}
