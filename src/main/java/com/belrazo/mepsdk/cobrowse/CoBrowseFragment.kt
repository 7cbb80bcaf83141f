/*
 * Shows a co-browse screen whose drawing tools and presenter picker are driven by a
 * RosterListPresenter built from the live meet's co-browse provider. onCreate creates the
 * presenter once per fragment instance. Each view it builds hosts the presenter's selection view
 * in the content group, then attaches itself as the SelectionListener, and detaches again in
 * onDestroyView. The pen and arrow buttons send item indices to the presenter and toggle their own
 * highlight. The eraser goes through an erase-all dialog whose dismissal sends index 3. The
 * presenter reports back through onItemClicked, onItemChecked and onSelectionCleared, which update
 * the highlight, the presenter/viewer labels and navigation.
 */
package com.belrazo.mepsdk.cobrowse

import android.content.MutableContextWrapper
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.LightingColorFilter
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout

import app.ApplicationDelegate
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2

import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.meet.RosterListPresenter
import com.belrazo.binder.ui.meet.StartCoBrowseFragment
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.meetsdk.CoBrowseComponent
import com.belrazo.mepsdk.alerts.AlertDialogFragment
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.google.android.material.snackbar.Snackbar

import theme.ThemeColors
import com.google.android.material.elevation.SurfaceColors

class CoBrowseFragment : BaseFragment2(), SelectionListener {

    companion object {
        /**
         * Puts the first filter on the image and the second on its background drawable, so the
         * view must have a background.
         */
        private fun applyFilters(view: ImageView, filterOne: ColorFilter?, filterTwo: ColorFilter?) {
            view.colorFilter = filterOne
            view.background.colorFilter = filterTwo
        }

        // Swaps the icon and background tints to mark a tool as selected.
        private fun applyTint(view: ImageView, isPrimary: Boolean) {
            // LightingColorFilter multiplies each channel by black, which zeroes it, and then adds
            // the colour, so every pixel takes that colour while keeping its alpha. For example,
            // any icon pixel times 0 plus the tool_icon colour becomes tool_icon.
            val primary = ThemeColors.resolveColor(view, ColorIds.tool_icon)
            val secondary = ThemeColors.resolveColor(view, ColorIds.tool_background)
            val primaryFilter = LightingColorFilter(Color.BLACK, primary)
            val secondaryFilter = LightingColorFilter(Color.BLACK, secondary)

            // When selected, the two colours trade places: the icon takes the background colour
            // and the background takes the icon colour.
            if (isPrimary) {
                applyFilters(view, secondaryFilter, primaryFilter)
            } else {
                applyFilters(view, primaryFilter, secondaryFilter)
            }
        }
    }

    private lateinit var penButton: ImageView
    private lateinit var eraserButton: ImageView
    private lateinit var arrowButton: ImageView
    private lateinit var tabsButton: ImageView
    private lateinit var contentGroup: CoordinatorLayout
    private lateinit var viewerGroup: View
    private lateinit var viewerName: TextView
    private lateinit var presenterGroup: View
    private lateinit var presenterName: TextView
    private lateinit var presenterDropdown: ImageView
    /**
     * Created in onCreate, so it outlives each view; attachView and detachView bracket every view
     * instance.
     */
    private lateinit var presenter: SelectionHost
    /**
     * The highlighted tool button, or null when none is highlighted. It is compared by identity
     * against the button fields.
     */
    private var selectedTool: ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val provider: CoBrowseComponent = LiveMeetManager.getInst().coBrowseProvider
        presenter = RosterListPresenter(provider)
        presenter.initialize(null)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_cobrowse, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.cleanup()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Takes the presenter's long-lived selection view out of this layout so the next view can
        // add it again, since a View can have only one parent.
        contentGroup.removeAllViews()
        presenter.detachView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val root = view.findViewById<ViewGroup>(ViewIds.cobrowse_root)
        root.setBackgroundColor(SurfaceColors.SURFACE_2.getColor(requireContext()))

        contentGroup = view.findViewById<CoordinatorLayout>(ViewIds.cobrowse_content_group)
        penButton = view.findViewById<ImageView>(ViewIds.cobrowse_ctrl_pen)
        arrowButton = view.findViewById<ImageView>(ViewIds.cobrowse_ctrl_arrow)
        eraserButton = view.findViewById<ImageView>(ViewIds.cobrowse_ctrl_eraser)
        tabsButton = view.findViewById<ImageView>(ViewIds.cobrowse_ctrl_tabs)
        presenterGroup = view.findViewById<View>(ViewIds.presenter_presenter_group)
        presenterName = view.findViewById<TextView>(ViewIds.presenter_presenter_name)
        presenterDropdown = view.findViewById<ImageView>(ViewIds.presenter_dropdown)
        viewerGroup = view.findViewById<View>(ViewIds.viewer_presenter_group)
        viewerName = view.findViewById<TextView>(ViewIds.viewer_presenter_name)
        val selectionsView = presenter.selectionView
        val context = selectionsView.context

        // Rebases the selection view's wrapper context onto the activity that hosts the current
        // view.
        if (context is MutableContextWrapper && activity != null) {
            context.setBaseContext(activity)
        }

        contentGroup.removeAllViews()
        val layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        contentGroup.addView(selectionsView, layoutParams)
        // The cast requires the content group to sit directly in a ConstraintLayout. Its top
        // margin then keeps it below the status bar.
        val layoutParams2 = contentGroup.layoutParams as ConstraintLayout.LayoutParams
        layoutParams2.topMargin = statusBarHeight
        contentGroup.layoutParams = layoutParams2
        // All three tool buttons start unselected; the tabs button is never tinted.
        applyTint(penButton, false)
        penButton.setOnClickListener { onPenClick(it) }
        applyTint(arrowButton, false)
        arrowButton.setOnClickListener { onArrowClick(it) }
        applyTint(eraserButton, false)
        eraserButton.setOnClickListener { onEraserClick(it) }
        tabsButton.setOnClickListener { onTabsClick(it) }
        presenterGroup.setOnClickListener { onPresenterNameClick(it) }
        // Done last because callbacks such as onItemChecked read the lateinit views bound above.
        presenter.attachView(this)
    }

    private fun onPresenterNameClick(view: View) {
        showPresenterMenu()
        // Flips the dropdown arrow while the menu is open; onMenuDismiss turns it back to 0.
        presenterDropdown.rotation = 180.0f
    }

    private fun onPenClick(view: View) {
        // Tapping the highlighted pen sends 0, otherwise 1, and selectTool mirrors the toggle
        // locally. For example, with the pen selected a tap sends 0 and clears its highlight.
        presenter.selectItemAt(if (selectedTool === penButton) 0 else 1)
        selectTool(penButton)
    }

    private fun onArrowClick(view: View) {
        presenter.selectItemAt(if (selectedTool === arrowButton) 0 else 2)
        selectTool(arrowButton)
    }

    private fun onEraserClick(view: View) {
        // Does not change the selection here; the index is sent only when the dialog is dismissed.
        showEraseAllDialog()
    }

    private fun onTabsClick(view: View) {
        UiUtils.startStackActivity(activity, MXStackActivity::class.java, CoBrowseTabsFragment::class.java.name, null)
    }

    /**
     * Read as the top edge of the window's visible display frame, which requires an attached
     * activity.
     */
    private val statusBarHeight: Int
        get() {
            val rect = Rect()
            requireActivity().window.decorView.getWindowVisibleDisplayFrame(rect)
            return rect.top
        }

    private fun showEraseAllDialog() {
        val activity = activity ?: return
        val builder = AlertDialogFragment.Builder(activity)
        builder.setTitle(StringRes.erase_all_title)
        builder.setMessage(StringRes.erase_all_message)
        // The fragment acts as the button listener; the result arrives in onDialogDismiss.
        builder.setPositiveButton(StringRes.erase_all, this, ApplicationDelegate.getColor2(ColorRes.erase_all_button))
        builder.setNegativeButton(StringRes.cancel, this)
        // This tag must match the one checked in onDialogDismiss.
        super.showDialog3(builder.create(), "erase_all_dialog")
    }

    private fun showPresenterMenu() {
        val context = requireContext()
        val menu = PopupMenu(context, presenterGroup)
        val itemMenu = menu.menu
        val rosters = presenter.getSelectedEntities()
        val currentRoster = presenter.getSelectedEntity()

        // Each item id is the roster's index in this list, so the third roster gets id 2 and
        // onRosterSelected can map the tap back to it.
        for (i in rosters.indices) {
            val sessionRoster = rosters[i]
            val isMe = sessionRoster.isMyself
            var name = ActorNames.getFallbackName(sessionRoster)

            if (isMe) {
                name = getString(StringRes.name_with_me, name)
            }

            // The current presenter is marked with a check-mark prefix.
            if (sessionRoster.rosterId == currentRoster.rosterId) {
                name = "✓ $name"
            }

            itemMenu.add(0, i, 0, name)
        }

        menu.setOnMenuItemClickListener { item: MenuItem ->
            onRosterSelected(rosters, item)
        }
        menu.setOnDismissListener { menuPopup: PopupMenu ->
            onMenuDismiss(menuPopup)
        }
        menu.show()
    }

    private fun onMenuDismiss(menuPopup: PopupMenu) {
        presenterDropdown.rotation = 0.0f
    }

    private fun onRosterSelected(rosters: List<SessionRoster>, item: MenuItem): Boolean {
        // Indexes the roster list captured when the menu was built, not a fresh one.
        presenter.selectEntity(rosters[item.itemId])
        return true
    }

    override fun onSelectionCleared() {
        val args = Bundle()
        args.putBoolean("open_url", true)
        // Opens the start screen with the open_url flag set.
        UiUtils.startStackActivity(activity, MXStackActivity::class.java, StartCoBrowseFragment::class.java.name, args)
    }

    override fun onDialogDismiss(dialog: AlertDialogFragment) {
        super.onDialogDismiss(dialog)
        if ("erase_all_dialog" == dialog.tag) {
            // Index 3 is the value that onItemClicked maps to the eraser button.
            presenter.selectItemAt(3)
        }
    }

    override fun onItemClicked(index: Int) {
        // Indices 1 to 3 map to the tool buttons; any other index means no tool.
        val newTool = when (index) {
            1 -> penButton
            2 -> arrowButton
            3 -> eraserButton
            else -> null
        }

        // This also covers null against null, so selectedTool!! below only runs when a tool is
        // highlighted. For example, index 0 with the pen selected calls selectTool(pen), which
        // clears it.
        if (selectedTool === newTool) {
            return
        }

        if (newTool == null) {
            selectTool(selectedTool!!)
        } else {
            selectTool(newTool)
        }
    }

    /**
     * Keeps at most one tool highlighted: picking the current tool clears it, and picking another
     * un-tints the old tool first.
     */
    private fun selectTool(newTool: ImageView) {
        if (selectedTool === newTool) {
            applyTint(newTool, false)
            selectedTool = null
        } else {
            if (selectedTool != null) {
                applyTint(selectedTool!!, false)
            }

            applyTint(newTool, true)
            selectedTool = newTool
        }
    }

    override fun onItemChecked(controller: SessionRoster, showSnackbar: Boolean) {
        val isMe = controller.isMyself
        // Only the local user as presenter enables the tabs button.
        if (isMe) {
            tabsButton.isEnabled = true
            presenterName.setText(StringRes.presenter_you)
            viewerName.setText(StringRes.presenter_you)
            if (showSnackbar) {
                SnackbarUtils.showSnackbarFromResId(contentGroup, StringRes.you_are_presenting, Snackbar.LENGTH_SHORT)
            }
        } else {
            tabsButton.isEnabled = false
            val name = ActorNames.getFallbackName(controller)
            viewerName.text = name
            presenterName.text = name
            if (showSnackbar) {
                SnackbarUtils.showSnackbar(contentGroup, getString(StringRes.name_is_presenting, name), Snackbar.LENGTH_SHORT)
            }
        }

        // isSelectionEnabled decides whether the clickable presenter group or the plain viewer
        // label is shown.
        if (presenter.isSelectionEnabled) {
            presenterGroup.visibility = View.VISIBLE
            viewerGroup.visibility = View.GONE
        } else {
            presenterGroup.visibility = View.GONE
            viewerGroup.visibility = View.VISIBLE
        }
    }
}
