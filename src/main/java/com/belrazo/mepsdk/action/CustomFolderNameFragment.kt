/*
 * A screen for editing a folder name, prefilled from the "name" argument, that returns the result
 * under the fragment result key "set_custom_folder_name". The menu's Save action view sends the
 * trimmed name with slashes and backslashes removed, then goes back. onCreateOptionsMenu stores
 * the item in saveMenuItem, and the text watcher uses it to enable Save only for a non-empty name
 * that differs from the initial one.
 */
package com.belrazo.mepsdk.action

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult
import app.resources.R
import app.ui.BaseFragment2
import app.ui2.ActionTextView

/** @suppress */
class CustomFolderNameFragment : BaseFragment2() {
    private lateinit var nameView: EditText
    private lateinit var initialName: String
    /**
     * Null until the menu is created; the watcher's safe calls skip edits made before that.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        initialName = arguments?.getString("name") ?: ""
        nameView = view.findViewById(R.id.et_folder_name)
        // The text is set before the watcher is attached, so prefilling does not toggle the Save
        // button.
        nameView.setText(initialName)
        nameView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s.toString().trim().let {
                    // Example: an initial "Docs" with text " Docs " trims to "Docs" and disables
                    // Save, while "Docs2" enables it.
                    saveMenuItem?.actionView?.isEnabled = it.isNotEmpty() && it != initialName
                }
            }
        })
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
        // The Save item is built in code, not inflated, and its action view replaces the default
        // rendering.
        val item = menu.add(2024, 618, 0, R.string.Save).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                contentDescription = getString(R.string.Save)
            }
            setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        val context = requireContext()
        val actionView = ActionTextView(context)
        val saveText = getString(R.string.Save)
        actionView.text = saveText
        actionView.setOnClickListener {
            val name = nameView.text.toString().trim()
            // Path separators are not allowed in folder names
            setFragmentResult("set_custom_folder_name", bundleOf(
                "name" to name.replace(Regex("[/\\\\]"), "")
            ))
            // Posting the result first lets the parent read it once this screen closes.
            requireActivity().onBackPressed()
        }
        // The starting state only checks that the field is non-empty; later edits apply the
        // watcher's stricter rule.
        actionView.isEnabled = nameView.text.isNotEmpty()

        item.actionView = actionView
        saveMenuItem = item
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.mepsdk_fragment_custom_folder_name, container, false)
    }

    companion object {
        fun newInstance(name: String): CustomFolderNameFragment {
            return CustomFolderNameFragment().apply {
                arguments = bundleOf(
                    "name" to name
                )
            }
        }
    }


}
