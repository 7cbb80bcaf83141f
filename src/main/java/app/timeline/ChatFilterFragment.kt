/*
 * Lets the user edit a NotificationFilter with six toggleable items and hands the edited filter
 * back to the calling activity as an activity result. onCreate reads the filter from the
 * "filter_data" argument, onViewCreated binds the items to fields and wires their listeners, and
 * setUpMenu adds a menu holding the clear-all button. Each check change enables apply and
 * recomputes clear-all through isFilterEmpty. Apply copies the item states into the filter, sets
 * RESULT_OK and finishes the activity, while the home item finishes with RESULT_CANCELED.
 */
package app.timeline

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.android.material.card.MaterialCardView
import com.belrazo.mepsdk.filter.NotificationFilter
import com.belrazo.mepsdk.timeline.TimelineFilterItem
import app.feed.CoreManager
import app.resources.ClientInternal
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.elevation.SurfaceColors

class ChatFilterFragment : Fragment() {

    companion object {}

    /**
     * Each item mirrors one boolean of filterData; all six are assigned in onViewCreated before
     * any listener or menu code reads them.
     */
    private lateinit var unreadItem: TimelineFilterItem
    private lateinit var clientItem: TimelineFilterItem
    private lateinit var internalItem: TimelineFilterItem
    private lateinit var directItem: TimelineFilterItem
    private lateinit var groupItem: TimelineFilterItem
    private lateinit var flowItem: TimelineFilterItem

    /**
     * clearAllButton is not in the fragment layout but inside the menu's action view, and it is
     * assigned in onCreateMenu.
     */
    private lateinit var applyButton: Button
    private lateinit var clearAllButton: Button

    /**
     * The filter being edited, whose clientScope and directScope flags decide which sections are
     * shown and which count toward emptiness.
     */
    private lateinit var filterData: NotificationFilter

    /**
     * Set as the click handler of every item in onViewCreated.
     */
    private fun toggleItem(item: TimelineFilterItem, view: View) {
        item.isChecked = !item.isChecked
    }

    /**
     * All six states are copied whatever the scope or visibility, so a hidden item returns the
     * value it was given from the incoming filter.
     */
    private fun applyFilter(view: View) {
        filterData.unread = unreadItem.isChecked

        filterData.client = clientItem.isChecked
        filterData.internal = internalItem.isChecked

        filterData.direct = directItem.isChecked
        filterData.group = groupItem.isChecked
        filterData.flow = flowItem.isChecked
        val activity: Activity = requireActivity()
        // The result uses the same "filter_data" key that onCreate reads, so a caller can pass it
        // back unchanged.
        activity.setResult(Activity.RESULT_OK, Intent().putExtra("filter_data", filterData))
        activity.finish()
    }

    private fun onFilterChecked(buttonView: CompoundButton, isChecked: Boolean) {
        // Any change enables apply, even one that restores the starting state.
        applyButton.isEnabled = true
        clearAllButton.isEnabled = !isFilterEmpty()
    }

    /**
     * Only in-scope sections count: with clientScope false a checked clientItem is ignored, and
     * with directScope false and unread unchecked the result is true whatever direct, group and
     * flow hold.
     */
    private fun isFilterEmpty(): Boolean {
        if (unreadItem.isChecked) {
            return false
        }

        if (filterData.clientScope) {
            if (clientItem.isChecked || internalItem.isChecked) {
                return false
            }
        }

        return if (filterData.directScope) {
            !(directItem.isChecked || groupItem.isChecked || flowItem.isChecked)
        } else true
    }

    private fun resetFilters(view: View) {
        unreadItem.isChecked = false
        clientItem.isChecked = false
        internalItem.isChecked = false
        directItem.isChecked = false
        groupItem.isChecked = false
        flowItem.isChecked = false
        // Apply stays enabled so the cleared filter can be submitted, and clear-all is disabled
        // because nothing is checked now.
        applyButton.isEnabled = true
        clearAllButton.isEnabled = false
    }

    private fun setUpMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                // Clearing first drops any items already in the menu, so only the chatFilter
                // entries remain.
                menu.clear()
                menuInflater.inflate(MenuRes.chatFilter, menu)

                // The !! calls require the chatFilter menu to define menuClearAll with an action
                // view that contains clearAllButton.
                val menuItem = menu.findItem(ViewIds.menuClearAll)!!
                val actionView = menuItem.actionView!!
                val button = actionView.findViewById<Button>(ViewIds.clearAllButton)
                button.text = getString(StringRes.clearAll)
                button.setOnClickListener { resetFilters(it) }
                // The starting enabled state reflects the filter as loaded.
                button.isEnabled = !isFilterEmpty()
                clearAllButton = button
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                if (menuItem.itemId == android.R.id.home) {
                    requireActivity().setResult(Activity.RESULT_CANCELED)
                    requireActivity().finish()
                }
                // Every item is reported as handled, not only home.
                return true
            }
        }, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing value fall back to a default NotificationFilter.
        filterData = arguments?.let {
            // The typed getParcelable overload exists from API 33 on
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                it.getParcelable("filter_data", NotificationFilter::class.java)
            } else {
                // Before API 33 the value is fetched untyped, and the as? cast gives null for any
                // other type, which also falls back to the default.
                it.getParcelable<Parcelable>("filter_data") as? NotificationFilter
            }
        } ?: NotificationFilter()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragmentChatFilter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar: Toolbar = view.findViewById(ViewIds.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)

        // One surface tint is shared by the three cards.
        val cardColor = SurfaceColors.SURFACE_1.getColor(requireContext())
        view.findViewById<MaterialCardView>(ViewIds.unreadCard).setCardBackgroundColor(cardColor)

        view.findViewById<MaterialCardView>(ViewIds.scopeCard).setCardBackgroundColor(cardColor)

        view.findViewById<MaterialCardView>(ViewIds.chatTypeCard).setCardBackgroundColor(cardColor)

        // The section titles follow the same scope flags that isFilterEmpty checks.
        val privateTitle = view.findViewById<View>(ViewIds.privateTitle)
        privateTitle.visibility = if (filterData.clientScope) View.VISIBLE else View.GONE

        val externalTitle = view.findViewById<View>(ViewIds.externalTitle)
        externalTitle.visibility = if (filterData.directScope) View.VISIBLE else View.GONE

        val checkedListener = CompoundButton.OnCheckedChangeListener { compoundButton, b -> onFilterChecked(compoundButton, b) }

        unreadItem = view.findViewById(ViewIds.unreadItem)
        // States are set before the listeners are attached below, so this setup does not run
        // onFilterChecked and apply stays disabled.
        unreadItem.isChecked = filterData.unread
        clientItem = view.findViewById(ViewIds.clientItem)
        clientItem.isChecked = filterData.client
        internalItem = view.findViewById(ViewIds.internalItem)
        internalItem.isChecked = filterData.internal
        directItem = view.findViewById(ViewIds.directItem)
        directItem.isChecked = filterData.direct
        // Direct and group show only when ClientInternal.hasClientGroup() is true, and flow only
        // when flow is available; hidden items still keep their states.
        directItem.visibility = if (ClientInternal.hasClientGroup()) View.VISIBLE else View.GONE
        groupItem = view.findViewById(ViewIds.groupItem)
        groupItem.isChecked = filterData.group
        groupItem.visibility = if (ClientInternal.hasClientGroup()) View.VISIBLE else View.GONE
        flowItem = view.findViewById(ViewIds.flowItem)
        flowItem.isChecked = filterData.flow
        flowItem.visibility = if (CoreManager.getInstance().binderManager
                .isFlowAvailable()
        ) View.VISIBLE else View.GONE

        for (item in listOf(unreadItem, clientItem, internalItem, directItem, groupItem, flowItem)) {
            item.setOnClickListener { v -> toggleItem(item, v) }
            item.setOnCheckedChangeListener(checkedListener)
        }

        applyButton = view.findViewById(ViewIds.applyButton)
        // Disabled until the first change or reset, so an untouched filter cannot be applied.
        applyButton.isEnabled = false
        applyButton.setOnClickListener { applyFilter(it) }

        setUpMenu()
    }

}
