/*
 * Shows the stamp bitmap held by the activity-scoped StampViewModel, takes a name, and asks the
 * view model to upload the stamp under that trimmed name. The Add button is enabled only while the
 * trimmed name is non-empty, and this is rechecked after every edit. Bitmaps of 5 MiB or more are
 * refused with a dialog instead of being uploaded. Results arrive through the view model's
 * uploadResult LiveData: loading shows progress, success pops this fragment, and an error offers a
 * retry.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.util.AndroidUtils
import dialog.AlertDialogBuilder

/**
 * A fragment to setup and upload stamp image. The stamp will be uploaded after user enters the
 * stamp name, and taps on the "Add" button.
 */
class StampNameFragment : BaseFragment2() {

    private lateinit var viewModel: StampViewModel
    private lateinit var stampView: AppCompatImageView
    private lateinit var stampNameEt: TextInputEditText
    private lateinit var btnAdd: MaterialButton

    private fun updateAddButtonState() {
        // Whitespace-only input such as "   " trims to empty and disables the button, while " a "
        // trims to "a" and enables it.
        btnAdd.isEnabled = !TextUtils.isEmpty(stampNameEt.text?.trim().toString())
    }

    private fun isStampTooLarge(): Boolean {
        // Without a bitmap the size check passes and the upload goes ahead.
        val bitmap = viewModel.bitmap ?: return false
        val bitmapSize = bitmap.byteCount
        // This measures decoded pixel memory, not file size. A 1200×1200 ARGB_8888 bitmap uses
        // 5,760,000 bytes, which is over the 5,242,880 limit, while a 1100×1100 one uses 4,840,000
        // and passes.
        return bitmapSize >= (5 * 1024 * 1024)
    }

    private fun showTooLargeDialog() {
        val context = requireActivity()
        val dialog = AlertDialogBuilder(context)
        dialog.setTitle(StringRes.titleStampTooLarge)
        .setMessage(StringRes.messageStampTooLarge)
        .setNegativeButton(StringRes.labelOk, null)
        .show()
    }

    private fun onNameChanged() {
        updateAddButtonState()
    }

    private fun onAddClicked(view: View) {
        if (isStampTooLarge()) {
            showTooLargeDialog()
        } else {
            val name = stampNameEt.text?.trim().toString()
            viewModel.uploadStamp(name)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = requireActivity()
        // Scoped to the activity, so the bitmap and upload state are shared with other fragments
        // that ask the same activity's provider.
        viewModel = ViewModelProvider(context).get(StampViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(LayoutRes.fragmentStampName, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        stampView = view.findViewById(ViewIds.ivStamp)
        stampView.setImageBitmap(viewModel.bitmap)

        stampNameEt = view.findViewById(ViewIds.etStampName)
        stampNameEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun onTextChanged(sequence: CharSequence?, i: Int, i1: Int, i2: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                onNameChanged()
            }
        })

        btnAdd = view.findViewById(ViewIds.btnAdd)
        btnAdd.setOnClickListener { v -> onAddClicked(v) }

        // Sets the initial state, since the watcher only runs after edits.
        updateAddButtonState()

        // Reset before observing, because LiveData hands its latest value to a new observer, and a
        // leftover Success would otherwise pop this screen at once.
        viewModel.uploadResult.value = StampResult.Idle
        viewModel.uploadResult.observe(viewLifecycleOwner) {
            when (it) {
                is StampResult.Idle -> {
                }
                is StampResult.Loading -> {
                    showProgress()
                }
                is StampResult.Success -> {
                    hideProgress()
                    parentFragmentManager.popBackStack()
                }
                is StampResult.Error -> {
                    hideProgress()
                    // error code 3000: stamp limit reached
                    AndroidUtils.showYesNoDialog(
                        requireActivity(), it.errorCode == 3000,
                        { _, _ ->
                            viewModel.uploadStamp(stampNameEt.text?.trim().toString())
                        },
                        null
                    )
                }
            }
        }
    }

    companion object Factory {

        fun newInstance(): StampNameFragment {
            val args = Bundle()
            val fragment = StampNameFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
