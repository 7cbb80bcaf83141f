/*
 * Shows the co-browse tabs in a two-column grid and lets the user add a tab through a separate
 * stack activity or remove one. The presenter is created in onCreate, its tab list is copied into
 * the adapter in onViewCreated, and only then is this fragment attached as its view. The presenter
 * then calls back onTabsUpdated to refresh the grid and dismiss to close the screen. Removing the
 * last tab opens a stop confirmation instead, and that dialog's result is passed to
 * presenter.onRetry. Detach in onDestroyView and cleanup in onDestroy mirror the attach and create
 * steps.
 */
package com.belrazo.mepsdk.cobrowse

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.CoBrowsePresenter
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.meet.StartCoBrowseFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.alerts.AlertDialogFragment
import com.belrazo.mxcb.TabItem

class CoBrowseTabsFragment : BaseFragment2(), PickerView {
    companion object {
        /**
         * Links onActivityResult to the launch in openUrl; only a result with this code and
         * RESULT_OK closes the host activity.
         */
        private const val REQUEST_OPEN_URL_CODE = 219
    }

    /**
     * Created in onCreate, so it outlives view recreation until onDestroy; reading it before
     * onCreate throws.
     */
    private lateinit var presenter: TabPickerView
    private lateinit var adapter: TabAdapter

    private fun openUrl() {
        // The "open_url" flag is the argument bundle given to StartCoBrowseFragment in the stack
        // activity.
        val arg = Bundle().apply { putBoolean("open_url", true) }
        UiUtils.startStackActivityForResultFragment(
                activity,
                this,
                REQUEST_OPEN_URL_CODE,
                MXStackActivity::class.java,
                StartCoBrowseFragment::class.java.name,
                arg
        )
    }

    private fun showStopDialog() {
        // Returns without showing anything when the fragment is not attached to an activity.
        val ctx = activity ?: return
        val dialogBuilder = AlertDialogFragment.Builder(ctx)
        dialogBuilder.setTitle(StringRes.stop_cobrowse_title).setMessage(StringRes.stop_cobrowse_message)
                .setPositiveButton(StringRes.stop, this, ApplicationDelegate.getColor2(ColorRes.stop_button_color))
                .setNegativeButton(StringRes.cancel, this)
        // This tag must equal the one checked in onDialogResult, or the dialog's result falls
        // through to the base class.
        showDialog3(dialogBuilder.build(), "stop_co-browse_dialog")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to the co-browse provider of the LiveMeetManager singleton, then initialized with
        // no saved state.
        presenter = CoBrowsePresenter(LiveMeetManager.getInst().coBrowseProvider)
        presenter.initialize(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(LayoutRes.fragment_cobrowse_tabs, container, false)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val toolbar: Toolbar = view.findViewById(ViewIds.cobrowse_tabs_toolbar)
        (activity as AppCompatActivity?)?.setSupportActionBar(toolbar)
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true)
        val recyclerView = view.findViewById<RecyclerView>(ViewIds.cobrowse_tabs_recycler_view)
        recyclerView.layoutManager = GridLayoutManager(context, 2)
        // The listener reads the adapter property when a tab is tapped, which is after this
        // assignment has finished.
        adapter = TabAdapter(object : CoBrowseTabListener {
            override fun onTabRemoved(tabItem: TabItem) {
                // Removing the last tab asks to stop co-browsing instead
                if (adapter.tabs.size == 1) {
                    showStopDialog()
                } else {
                    presenter.removeTab(tabItem)
                }
            }

            override fun onTabAdded(tabItem: TabItem) {
                presenter.addTab(tabItem)
            }
        })
        recyclerView.adapter = adapter
        // Tabs are loaded before attaching, so the grid is filled at once. Later changes arrive
        // through onTabsUpdated.
        adapter.tabs = presenter.getTabs()
        // Attached last, so update callbacks refresh a list that was already filled above.
        presenter.attachView(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.menu_cobrowse_tabs, menu)
        // An item with an action view sends taps to that view's own listener, so openUrl is wired
        // here as well as in onOptionsItemSelected.
        menu.findItem(ViewIds.menu_add)?.apply {
            val tv = ActionTextView(requireContext())
            val text = getString(StringRes.Add)
            tv.text = text
            tv.setOnClickListener { openUrl() }
            actionView = tv
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when {
            // The Up button finishes the whole host activity.
            android.R.id.home == id -> {
                activity?.finish()
                return true
            }
            ViewIds.menu_add == id -> {
                openUrl()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onTabsUpdated() {
        // Replaces the entire list and redraws every cell; no per-item change is computed.
        adapter.tabs = presenter.getTabs()
        adapter.notifyDataSetChanged()
    }

    override fun dismiss() {
        activity?.finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful open-URL flow closes this screen too; a cancelled or other result leaves it
        // open.
        if (requestCode == REQUEST_OPEN_URL_CODE && resultCode == Activity.RESULT_OK) {
            activity?.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Pairs with attachView in onViewCreated, so no updates reach the adapter of a destroyed
        // view.
        presenter.detachView()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Pairs with initialize in onCreate.
        presenter.cleanup()
    }

    override fun onDialogResult(dialog: AlertDialogFragment?) {
        val tag = dialog?.tag
        // Any dialog with a different tag, or a null dialog, is handled by the base class.
        if ("stop_co-browse_dialog" == tag) {
            presenter.onRetry()
        } else {
            super.onDialogResult(dialog)
        }
    }
}
