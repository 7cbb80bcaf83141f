/*
 * Shows a list of stamps from an activity-scoped StampViewModel, lets the user select one, add one
 * from the camera or gallery, or delete one, and returns the selected stamp's resource path to the
 * hosting activity. A camera or gallery result goes to a crop screen. The crop output is decoded,
 * rotated by its EXIF angle and passed to makeBgTransparent. When transparentResult then reports
 * Success, StampNameFragment is pushed onto the back stack. The adapter shows a fixed add tile at
 * position 0 with the stamps after it, so stamp positions are offset by one. The rotation field is
 * shared between the launchers: the camera and gallery paths set it before cropping, and the crop
 * callback reads it.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.PopupMenu
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.snackbar.Snackbar
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Stamp
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.util2.CameraIntents
import com.belrazo.mepsdk.util2.GalleryIntents
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.util.Log
import com.soundcloud.android.crop.Crop
import app.dialog.PermissionHelper
import app.ui.BaseFragment2
import app.ApplicationDelegate
import app.feed.model.ActionResult
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import org.greenrobot.eventbus.EventBus
import files.FileInfo
import theme.ThemeColors
import dialog.AlertDialogBuilder
import java.io.File

class StampSelectFragment : BaseFragment2() {
    private lateinit var viewModel: StampViewModel
    private lateinit var recyclerview: RecyclerView
    private lateinit var btnApply: MaterialButton
    private lateinit var adapter: StampAdapter
    /**
     * Degrees passed to rotateBitmap. The camera path reads it from the captured file's EXIF and
     * the gallery path resets it to 0; on API 24+ the crop callback overwrites it from the cropped
     * output.
     */
    private var rotation: Int = 0

    /**
     * Does nothing unless taken_picture.jpg exists in the binder data path. The EXIF angle is read
     * here because, below API 24, the crop callback never re-reads it, so this value is the one
     * applied.
     */
    private val cameraLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result?.resultCode == Activity.RESULT_OK) {
            val file = File(ApplicationDelegate.getBinderDataPath(), "taken_picture.jpg")
            if (file.exists()) {
                rotation = AndroidUtils.getExifRotationFromPath(file.absolutePath)
                val intent = CameraIntents.getCropIntent(activity, this, Uri.fromFile(File(file.absolutePath)))
                cropLauncher.launch(intent)
            }
        }
    }

    /**
     * Posts ActionResult with 213 on every crop result, including a cancelled one, before the
     * result code is checked.
     */
    private val cropLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        EventBus.getDefault().post(ActionResult(this, 213))
        if (result?.resultCode == Activity.RESULT_OK) {
            try {
                // ExifInterface(InputStream) needs API 24, so older devices keep the rotation set
                // by the launcher that started the crop.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    requireActivity().contentResolver.openInputStream(Crop.getOutput(result.data))?.use {
                        rotation = AndroidUtils.getExifRotation(ExifInterface(it))
                    }
                }
                // Any failure to decode, rotate or hand off the bitmap is only printed.
                // makeBgTransparent is then not called, so the name screen never opens. With
                // rotation 90, the bitmap is rotated once before the hand-off.
                var bitmap = MediaStore.Images.Media.getBitmap(requireActivity().contentResolver, Crop.getOutput(result.data))
                if (rotation != 0) bitmap = AndroidUtils.rotateBitmap(rotation, bitmap)
                viewModel.makeBgTransparent(bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private val pickLauncher = registerForActivityResult(StartActivityForResult()) { result ->
        if (result?.resultCode == Activity.RESULT_OK) {
            val intent = result.data
            val fileInfo = FileInfo.create(activity, intent?.data)
            val filename: String? = fileInfo.getFileName()
            Log.d("SelectStampFragment", "onActivityResult(), pick \"{}\"", filename)
            // Case-insensitive substring match on the name, not a MIME check. A null name always
            // counts as unsupported.
            if (filename != null && (filename.contains("jpg", ignoreCase = true) || filename.contains("jpeg", ignoreCase = true) || filename.contains("png", ignoreCase = true))) {
                // Resets the angle so a rotation left from an earlier camera capture is not
                // applied to a gallery image on API below 24.
                rotation = 0
                val i = CameraIntents.getCropIntent(activity, this, fileInfo.getUri())
                cropLauncher.launch(i)
            } else {
                SnackbarUtils.showSnackbarFromResId(requireActivity().window.decorView, StringRes.unsupported_image_type, Snackbar.LENGTH_SHORT)
            }
        }
    }

    private fun pickFromGallery() {
        // The picker launches only from inside the permission callback, and the callback's
        // argument is ignored.
        PermissionHelper.requestPermission(requireActivity(), 20151) { _ ->
            val intent: Intent = GalleryIntents.createPickIntent(false)
            pickLauncher.launch(intent)
        }
    }

    /**
     * Runs after every selection change and list refresh, so Apply is enabled exactly when a stamp
     * is selected.
     */
    private fun updateApplyButton() {
        btnApply.isEnabled = adapter.selectedStamp != null
    }

    private fun takePhoto() {
        Log.d("SelectStampFragment", "clickOnTakePhoto()")
        val activity = activity ?: return
        PermissionHelper.requestPermission(activity, 20170) { _ ->
            val intent: Intent = CameraIntents.createCaptureIntent()
            cameraLauncher.launch(intent)
        }
    }

    private fun showMaxStampsDialog() {
        AlertDialogBuilder(requireContext())
            .setTitle(StringRes.stamp_limit_reached)
            .setMessage(getString(StringRes.stamp_limit_message, 5))
            .setNegativeButton(StringRes.ok, null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val parentActivity = requireActivity()
        // The view model is scoped to the activity, not the fragment, so its state outlives this
        // fragment's view and can be shared with other fragments that request it from the same
        // activity.
        viewModel = ViewModelProvider(parentActivity).get(StampViewModel::class.java)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_select_stamp, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        btnApply = view.findViewById(ViewIds.btn_apply)
        // Returns the selected path under "extra_arg_stamp_path" with RESULT_OK and finishes the
        // activity. It does nothing when no stamp is selected.
        btnApply.setOnClickListener {
            adapter.selectedStamp?.let { stamp ->
                val data = Intent()
                data.putExtra("extra_arg_stamp_path", stamp.resourcePath)
                activity?.setResult(Activity.RESULT_OK, data)
                activity?.finish()
            }
        }
        recyclerview = view.findViewById(ViewIds.rc_select_stamp)
        adapter = StampAdapter()
        recyclerview.setAdapter(adapter)
        viewModel.stampListState.observe(viewLifecycleOwner) { result: StampResult<Unit>? ->
            if (result is StampResult.Loading) {
                showLoading()
            } else if (result is StampResult.Success) {
                hideLoading()
                // Success carries no list, so the adapter reads viewModel.stamps directly.
                adapter.setStamps(viewModel.stamps)
            } else if (result is StampResult.Error) {
                hideLoading()
                val fragmentActivity = requireActivity()
                // relogin is true only for error code 3000 and only changes the dialog. Its
                // positive action retries loadStamps.
                val relogin: Boolean = result.errorCode == 3000

                AndroidUtils.showYesNoDialog(fragmentActivity, relogin, { dialog: DialogInterface?, which: Int ->
                    viewModel.loadStamps()
                }, null)
            }
        }
        viewModel.removeResult.observe(viewLifecycleOwner) { result: StampResult<Unit>? ->
            if (result is StampResult.Loading) {
                showLoading()
            } else if (result is StampResult.Success) {
                hideLoading()
            } else if (result is StampResult.Error) {
                hideLoading()
                val fragmentActivity = requireActivity()
                val relogin: Boolean = result.errorCode == 3000
                // The retry removes the stamp carried by the error result and is skipped when that
                // stamp is null.
                AndroidUtils.showYesNoDialog(fragmentActivity, relogin, { dialog: DialogInterface?, which: Int ->
                    result.stamp?.let { stamp ->
                        viewModel.removeStamp(stamp)
                    }
                }, null)
            }
        }
        // Only Success is handled. The transparent image is then named in StampNameFragment, added
        // into stamp_container under "add_new_stamp_tag".
        viewModel.transparentResult.observe(viewLifecycleOwner) { result: StampResult<Unit>? ->
            if (result is StampResult.Success) {
                parentFragmentManager.beginTransaction()
                    .add(ViewIds.stamp_container, StampNameFragment.newInstance(), "add_new_stamp_tag")
                    .addToBackStack(null)
                    .commit()
            }
        }
        // Runs on every view creation, so returning to this view reloads the list.
        viewModel.loadStamps()
    }

    /**
     * An inner class, so it can use the fragment's view model, context and launch helpers
     * directly.
     */
    inner class StampAdapter : RecyclerView.Adapter<StampAdapter.StampViewHolder>() {
        private val items = ArrayList<Stamp>()
        var selectedStamp: Stamp? = null

        override fun getItemCount(): Int {
            return items.size + 1 // +1 for the add button
        }

        /**
         * Keeps the current selection only if a stamp with the same id is still in the new list;
         * otherwise it clears it. For example, if the selected stamp is deleted and the list
         * reloads, the selection becomes null and Apply is disabled.
         */
        fun setStamps(stamps: List<Stamp>) {
            items.clear()
            items.addAll(stamps)
            if (items.any { it.getId() == selectedStamp?.getId() }) {
                notifyDataSetChanged()
                updateApplyButton()
                return
            }
            // adapter is the fragment's field, which holds this same instance.
            adapter.selectedStamp = null
            notifyDataSetChanged()
            updateApplyButton()
        }

        override fun onBindViewHolder(holder: StampViewHolder, position: Int) {
            if (position == 0) {
                holder.itemView.setOnClickListener {
                    // The limit counts viewModel.stamps, not items. At 5 stamps, the limit dialog
                    // is shown instead of the menu.
                    if (viewModel.stamps.size >= 5) {
                        showMaxStampsDialog()
                    } else {
                        // The !! requires the item_add_stamp layout to contain btn_add_stamp; the
                        // tile itself takes the click, and the button only anchors the popup.
                        showAddMenu(holder.addButton!!)
                    }
                }
            } else {
                // The add tile takes position 0, so position 1 binds items[0].
                val stamp = items[position - 1]
                holder.bind(stamp)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StampViewHolder {
            val view = if (viewType == 0) {
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_add_stamp, parent, false) // Create stamp button
            } else {
                LayoutInflater.from(requireContext())
                    .inflate(LayoutRes.item_stamp, parent, false) // Stamp item
            }
            return StampViewHolder(view)
        }

        override fun getItemViewType(position: Int): Int {
            // The view type matches the layout choice in onCreateViewHolder, so position 0 always
            // gets the add layout.
            return if (position == 0) 0 else 1 // 0 for button, 1 for stamp
        }

        private fun showAddMenu(view: View) {
            val popup = PopupMenu(requireContext(), view)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                if (item.getItemId() == ViewIds.menu_take_photo) {
                    takePhoto()
                } else if (item.getItemId() == ViewIds.menu_choose_photo) {
                    pickFromGallery()
                }
                true
            }
            popup.inflate(MenuRes.menu_add_stamp)
            popup.setGravity(Gravity.CENTER)

            popup.show()
        }

        private fun showStampMenu(view: View, stamp: Stamp) {
            val popup = PopupMenu(requireContext(), view)
            popup.setOnMenuItemClickListener { item: MenuItem ->
                if (item.getItemId() == ViewIds.menu_delete_stamp) {
                    // Deletes without confirmation. Progress and errors come back through the
                    // removeResult observer.
                    viewModel.removeStamp(stamp)
                }
                true
            }
            popup.inflate(MenuRes.menu_stamp_actions)
            popup.show()
        }

        inner class StampViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            // Views may be absent in the add-button layout
            private val image: AppCompatImageView? = itemView.findViewById(ViewIds.iv_stamp)
            private val title: AppCompatTextView? = itemView.findViewById(ViewIds.tv_stamp_name)
            private val moreButton: MaterialButton? = itemView.findViewById(ViewIds.btn_stamp_more)
            private val radio: RadioButton? = itemView.findViewById(ViewIds.rb_stamp_select)
            private val card: MaterialCardView? = itemView.findViewById(ViewIds.card_stamp)
            val addButton: MaterialButton? = itemView.findViewById(ViewIds.btn_add_stamp)
            /**
             * Records which stamp this holder is currently showing, so an async download that
             * finishes after the holder is recycled does not draw into the wrong row.
             */
            private var boundStamp: Stamp? = null

            fun bind(stamp: Stamp) {
                boundStamp = stamp
                image?.let { imageView ->
                    imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
                    val link = stamp.resourcePath
                    // With no path yet, the resource is fetched asynchronously. The callback loads
                    // the image only if the holder is still bound to this stamp and the fragment
                    // is added and not being removed.
                    if (link.isNullOrEmpty()) {
                        stamp.retrieveResource(object : EntityBase.PropertyListener {
                            override fun onStringProperty(key: String?, value: String?) {
                                val resourcePath = stamp.resourcePath
                                if (resourcePath != null && boundStamp === stamp) {
                                    if (isAdded() && !isRemoving()) {
                                        Glide.with(this@StampSelectFragment).load(resourcePath)
                                            .into(imageView)
                                    }
                                }
                            }

                            // A download failure is only logged, and the image view keeps whatever
                            // it showed before.
                            override fun onIntProperty(key: String, code: Int, message: String) {
                                Log.e(
                                    "SelectStampFragment",
                                    "Download resource failed: ${message}"
                                )
                            }

                            override fun onLongProperty(
                                key: String,
                                value: Long,
                                value1: Long
                            ) {
                            }
                        })
                    } else {
                        if (isAdded && !isRemoving) Glide.with(this@StampSelectFragment).load(link).into(imageView)
                    }
                }

                title?.text = stamp.name
                moreButton?.setOnClickListener { v -> showStampMenu(v, stamp) }

                // Selection is compared with equals against the adapter's selectedStamp, which
                // decides both the radio state and the card stroke colour.
                val isSelected = stamp == selectedStamp

                radio?.isChecked = isSelected
                card?.strokeColor = if(isSelected) ThemeColors.getColor(itemView, ColorIds.stamp_selected_stroke) else ThemeColors.getColor(itemView, ColorIds.stamp_default_stroke)

                // Tapping a row selects it and rebinds every row, so the previous row's radio and
                // stroke are cleared too.
                itemView.setOnClickListener {
                    selectedStamp = stamp
                    notifyDataSetChanged()
                    updateApplyButton()
                }
            }
        }
    }

    companion object {
        /**
         * Supplies an empty arguments bundle; the fragment reads no arguments.
         */
        fun newInstance(): StampSelectFragment {
            val args = Bundle()
            val fragment = StampSelectFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
