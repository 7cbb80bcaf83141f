/*
 * Lets the user pick one entry from a thumbnail list loaded by VirtualBackgroundsViewModel and
 * save it as the new choice. The view model's stateLiveData drives the screen: state 3 shows the
 * list with the saved choice highlighted, state 4 shows a dialog that closes the activity, and any
 * other value shows the progress bar. The toolbar's Set action is enabled only while the tapped
 * position differs from viewModel.state. Clicking it saves adapter.selected and finishes the
 * activity. The observer is attached before viewModel.init() so the first state change is seen.
 */
package com.belrazo.mepsdk.cobrowse

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import dialog.AlertDialogBuilder

class PickerFragment : BaseFragment2() {
    /**
     * Created in onCreateMenu, and the page listener reads it, so it must exist before a thumbnail
     * is tapped.
     */
    private lateinit var actionView: View
    private val viewModel by viewModels<VirtualBackgroundsViewModel>()
    private val listener = object : PageChangeListener {
        override fun onPageChanged(oldPosition: Int, newPosition: Int) {
            // Enables Set only for a real change: with a saved state of 2, tapping position 5
            // enables it and tapping 2 again disables it.
            actionView.isEnabled = newPosition != viewModel.state
        }
    }
    private val adapter = ThumbnailAdapter(listener)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.pickerFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        val progressBar: ProgressBar = view.findViewById(ViewIds.vvb_loading)
        val recyclerView: RecyclerView = view.findViewById(ViewIds.vvb_list)
        recyclerView.adapter = adapter
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menu.clear()
                menuInflater.inflate(MenuRes.pickerMenu, menu)
                val context = requireContext()
                actionView = ActionTextView(context).apply {
                    text = getString(StringRes.Set)
                    // Starts disabled because no different thumbnail has been tapped yet.
                    isEnabled = false
                    setOnClickListener {
                        viewModel.saveSelection(adapter.selected)
                        requireActivity().finish()
                    }
                }
                menu.findItem(ViewIds.actionItem).actionView = actionView
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                // Up navigation closes the screen, and returning true for every item marks all
                // clicks as handled.
                if (menuItem.itemId == android.R.id.home) {
                    requireActivity().finish()
                }
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
        viewModel.stateLiveData.observe(viewLifecycleOwner, Observer { state ->
            when {
                // Loaded: show the list
                (state != null && state == 3) -> {
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    adapter.uris = viewModel.files
                    // Highlights the saved choice, and notifyDataSetChanged then rebinds every row
                    // with the new URIs.
                    adapter.selected = viewModel.state
                    adapter.notifyDataSetChanged()
                }
                // Failed: show a dialog that closes the screen
                (state != null && state == 4) -> {
                    progressBar.visibility = View.GONE
                    AlertDialogBuilder(requireContext()).apply {
                        setTitle(StringRes.loadFailedTitle)
                        setMessage(StringRes.loadFailedMessage)
                        setPositiveButton(StringRes.loadFailedAction) { _, _ -> requireActivity().finish() }
                        // Not cancelable, so only the button dismisses it, and that button also
                        // finishes the activity.
                        setCancelable(false)
                        show()
                    }
                }
                else -> {
                    progressBar.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            }
        })
        viewModel.init()
    }
}
