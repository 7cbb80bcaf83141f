/*
 * Shows a screen of checkable action-filter rows, starts them from the type codes passed in the
 * arguments under "mSelectedItems", and hands the checked codes back to the host activity.
 * onCreate reads the preset codes into selectedIds, onCreateOptionsMenu wires the Clear all
 * button, and onViewCreated binds every row into filterItems, showing each type row only if the
 * current group enables that type. onClick changes the checks and refreshes both buttons. Apply
 * sends the checked codes with RESULT_OK and finishes the activity, while the Up arrow finishes it
 * with RESULT_CANCELED. onClick and Clear all both touch clearAllButton, so they rely on
 * onCreateOptionsMenu having run first.
 */
package com.belrazo.mepsdk.actionfilter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.feed.CoreManager
import app.flags.FlagManager
import app.resources.ChatFeature
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.mepsdk.actions.ActionsFilterItemLayout
import com.belrazo.mepsdk.util2.BinderUtil

/**
 * One listener serves all rows: onClick tells rows apart by view id, so each bound row must keep
 * the id it was found by.
 */
class ActionsFilterFragment : Fragment(), View.OnClickListener {
    private lateinit var applyButton: MaterialButton
    private lateinit var clearAllButton: Button
    /**
     * Preset type codes, null when there are no arguments or no array under the key; besides
     * presetting checks, a non-empty value keeps Apply enabled even when nothing is checked.
     */
    private var selectedIds: IntArray? = null
    private lateinit var toolbar: Toolbar
    private lateinit var acknowledgeItem: ActionsFilterItemLayout
    private lateinit var approvalItem: ActionsFilterItemLayout
    private lateinit var eSignItem: ActionsFilterItemLayout
    private lateinit var fileRequestItem: ActionsFilterItemLayout
    private lateinit var formRequestItem: ActionsFilterItemLayout
    private lateinit var meetingRequestItem: ActionsFilterItemLayout
    private lateinit var todoItem: ActionsFilterItemLayout
    private lateinit var transactionItem: ActionsFilterItemLayout
    private lateinit var integrationItem: ActionsFilterItemLayout
    private lateinit var createByMeItem: ActionsFilterItemLayout
    private lateinit var createByOthersItem: ActionsFilterItemLayout
    private lateinit var assignedToMeItem: ActionsFilterItemLayout
    private lateinit var assignedToOthersItem: ActionsFilterItemLayout
    private lateinit var typeTitle: AppCompatTextView
    private lateinit var typeLayout: MaterialCardView

    /**
     * Every bound row in bind order, hidden ones included, so a hidden row that was preset as
     * checked still counts in hasSelection and returnResult.
     */
    private val filterItems = ArrayList<ActionsFilterItemLayout>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true)
        arguments?.let {
            selectedIds = it.getIntArray("mSelectedItems")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(MenuRes.filter, menu)

        val clearAllMenuItem = menu.findItem(ViewIds.clearAllMenuItem)
        val actionView = clearAllMenuItem.actionView
        // The clear-all menu item must have an action view holding a button with this id, or the
        // non-null assertion throws.
        clearAllButton = actionView!!.findViewById(ViewIds.btnMenu)
        clearAllButton.text = getText(StringRes.clearAll)
        clearAllButton.setOnClickListener { onClearAllClick(it) }

        // Null and empty presets both count as no selection, so Clear all starts disabled for
        // either.
        val hasSelection = selectedIds?.isNotEmpty() == true
        setClearAllEnabled(hasSelection)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up arrow cancels without a result payload; the call still falls through to super.
        if (item.itemId == android.R.id.home) {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.actionsFilter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(ViewIds.actionFilterToolbar)
        setupToolbar()

        applyButton = view.findViewById(ViewIds.actionFilterApply)
        // Apply starts enabled on the same rule as Clear all: only when the preset list is
        // non-empty.
        val enabled = selectedIds != null && selectedIds!!.isNotEmpty()
        applyButton.isEnabled = enabled
        applyButton.setOnClickListener { onApplyClick(it) }

        // The current group's flags decide which type rows appear; the ownership and assignment
        // rows further down are always shown.
        val groupObject: GroupObject = CoreManager.getInstance().userManager.currentGroup
        val showAcknowledge: Boolean = groupObject.isAcknowledgementEnabled
        val showApproval: Boolean = groupObject.isApprovalEnabled
        val showEsign: Boolean = groupObject.isESignEnabled
        val showFileRequest: Boolean = groupObject.isFileRequestEnabled
        val showFormRequest: Boolean = groupObject.isFormEnabled
        // Unlike the other types, meeting-request visibility comes from BinderUtil, not from the
        // group.
        val showMeetingRequest: Boolean = BinderUtil.isBinderSupported()
        val showToDo: Boolean = (groupObject.isShowTodo &&
            FlagManager.getInstance().isEnabled(ChatFeature.todo))
        val showTransaction: Boolean = groupObject.isShowTransaction
        val showIntegrationApp: Boolean = (groupObject.isDocuSignEnabled
            || groupObject.isJumioEnabled
            || groupObject.isOtherIntegrationAppsEnabled)
        // Counts the flags that are true, e.g. acknowledge, approval and to-do on with the rest
        // off gives 3.
        val supportedTypeCount = listOf(
            showAcknowledge,
            showApproval,
            showEsign,
            showFileRequest,
            showFormRequest,
            showMeetingRequest,
            showToDo,
            showTransaction,
            showIntegrationApp
        ).count { it }

        typeTitle = view.findViewById(ViewIds.filterTypeTitle) as AppCompatTextView
        // With no supported type, both the section title and its card are hidden.
        typeTitle.visibility = if (supportedTypeCount > 0 ) View.VISIBLE else View.GONE
        typeLayout = view.findViewById(ViewIds.typeCardLayout)
        typeLayout.visibility = if (supportedTypeCount > 0) View.VISIBLE else View.GONE

        // Shared counter for hasBottomDivider: each call for a shown row decrements it, and a
        // divider is drawn while rows remain. With a count of 3, the three shown rows give 2
        // (divider), 1 (divider), 0 (none). Hidden rows short-circuit and never decrement.
        var tmpCount = supportedTypeCount
        // Every supported type item except the last one gets a divider below it.
        fun hasBottomDivider(isSupported: Boolean): Boolean {
            return isSupported && (--tmpCount > 0)
        }

        //NOTE: do not change the order of them.
        acknowledgeItem = view.findViewById(ViewIds.itemAcknowledge)
        acknowledgeItem.visibility = if (showAcknowledge) View.VISIBLE else View.GONE
        // Row order matters twice: the divider counter depends on call order, and filterItems
        // order sets the order of codes in the result array.
        acknowledgeItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.acknowledge), isTypeSelected(1), true, 1),
                hasBottomDivider(showAcknowledge)
            )
            it.setOnClickListener(this)
        }

        approvalItem = view.findViewById(ViewIds.itemApproval)
        approvalItem.visibility = if (showApproval) View.VISIBLE else View.GONE
        approvalItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.approval), isTypeSelected(2), true, 2),
                hasBottomDivider(showApproval)
            )
            it.setOnClickListener(this)
        }

        eSignItem = view.findViewById(ViewIds.itemEsign)
        eSignItem.visibility = if (showEsign) View.VISIBLE else View.GONE
        eSignItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.eSign), isTypeSelected(3), true, 3),
                hasBottomDivider(showEsign)
            )
            it.setOnClickListener(this)
        }

        fileRequestItem = view.findViewById(ViewIds.itemFileRequest)
        fileRequestItem.visibility = if (showFileRequest) View.VISIBLE else View.GONE
        fileRequestItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.fileRequest), isTypeSelected(4), true, 4),
                hasBottomDivider(showFileRequest)
            )
            it.setOnClickListener(this)
        }

        formRequestItem = view.findViewById(ViewIds.itemFormRequest)
        formRequestItem.visibility = if (showFormRequest) View.VISIBLE else View.GONE
        formRequestItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.formRequest),
                    isTypeSelected(12), true, 12),
                hasBottomDivider(showFormRequest)
            )
            it.setOnClickListener(this)
        }

        meetingRequestItem = view.findViewById(ViewIds.itemMeetingRequest)
        meetingRequestItem.visibility = if (showMeetingRequest) View.VISIBLE else View.GONE
        meetingRequestItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.meetingRequest),
                    isTypeSelected(5), true, 5),
                hasBottomDivider(showMeetingRequest)
            )
            it.setOnClickListener(this)
        }

        todoItem = view.findViewById(ViewIds.itemTodo)
        todoItem.visibility = if (showToDo) View.VISIBLE else View.GONE
        todoItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.todo), isTypeSelected(6), true, 6),
                hasBottomDivider(showToDo)
            )
            it.setOnClickListener(this)
        }

        transactionItem = view.findViewById(ViewIds.itemTransaction)
        transactionItem.visibility = if (showTransaction) View.VISIBLE else View.GONE
        transactionItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.transaction), isTypeSelected(7), true, 7),
                hasBottomDivider(showTransaction)
            )
            it.setOnClickListener(this)
        }

        integrationItem = view.findViewById(ViewIds.itemIntegration)
        integrationItem.visibility = if (showIntegrationApp) View.VISIBLE else View.GONE
        integrationItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.integration), isTypeSelected(14), true, 14),
                hasBottomDivider(showIntegrationApp)
            )
            it.setOnClickListener(this)
        }

        createByMeItem = view.findViewById(ViewIds.itemCreateByMe)
        // The ownership and assignment rows are bound without touching visibility, so they keep
        // whatever the layout sets.
        createByMeItem.let {
            filterItems.add(it)
            // Uses bind's one-argument form here, while the create-by-others and
            // assigned-to-others rows pass false explicitly.
            it.bind(
                ActionFilterEntity(getString(StringRes.createByMe), isTypeSelected(8), false, 8)
            )
            it.setOnClickListener(this)
        }

        createByOthersItem = view.findViewById(ViewIds.itemCreateByOthers)
        createByOthersItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.createByOthers), isTypeSelected(9), false, 9),
                false
            )
            it.setOnClickListener(this)
        }

        assignedToMeItem = view.findViewById(ViewIds.itemAssignedToMe)
        assignedToMeItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.assignedToMe), isTypeSelected(10), false, 10)
            )
            it.setOnClickListener(this)
        }

        assignedToOthersItem = view.findViewById(ViewIds.itemAssignedToOthers)
        assignedToOthersItem.let {
            filterItems.add(it)
            it.bind(
                ActionFilterEntity(getString(StringRes.assignedToOthers), isTypeSelected(11), false, 11),
                false
            )
            it.setOnClickListener(this)
        }
    }

    /**
     * Linear scan of the preset codes; null gives false, and a duplicated code still just gives
     * true.
     */
    private fun isTypeSelected(type: Int): Boolean {
        selectedIds?.let {
            for (i in it) {
                if (type == i) return true
            }
        }
        return false
    }

    private fun onApplyClick(it: View) {
        returnResult()
    }

    /**
     * Clear all only resets checks and button states; it does not return a result or finish.
     */
    private fun onClearAllClick(it: View) {
        updateApplyState()
    }

    /**
     * Collects the code of every checked row in filterItems order, e.g. acknowledge and to-do
     * checked gives [1, 6]; with nothing checked the array under "result" is empty.
     */
    private fun returnResult() {
        val iterator = filterItems.iterator()
        val selectedTypes = ArrayList<Int>()
        while (iterator.hasNext()) {
            val filerEntity = iterator.next()
            if (filerEntity.isChecked()) {
                selectedTypes.add(filerEntity.getType())
            }
        }

        val resultIntent = Intent().apply {
            putExtra("result", selectedTypes.toIntArray())
        }
        activity?.setResult(Activity.RESULT_OK, resultIntent)
        activity?.finish()
    }

    /**
     * Skips setup when the fragment is not attached; otherwise the host must be an
     * AppCompatActivity for the cast to succeed.
     */
    private fun setupToolbar() {
        if (activity == null) {
            return
        }
        val activity = activity as AppCompatActivity
        activity.setSupportActionBar(toolbar)
        activity.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * True if any row in filterItems is checked, visible or not.
     */
    private fun hasSelection(): Boolean {
        return filterItems.any { it.isChecked() }
    }

    /**
     * Unchecks every row. Apply stays enabled only if the screen opened with a non-empty preset,
     * so applying then returns an empty array, and Clear all turns off until a row is checked
     * again.
     */
    private fun updateApplyState() {
        filterItems.forEach {
            it.setChecked(false)
        }
        applyButton.isEnabled = selectedIds?.isNotEmpty() == true
        setClearAllEnabled(false)
    }

    private fun setClearAllEnabled(hasSelection: Boolean) {
        clearAllButton.isEnabled = hasSelection
    }

    /**
     * Type rows toggle freely. Each ownership or assignment pair acts like radio buttons: tapping
     * one checks it and unchecks its partner, so a checked one cannot be unchecked by tapping it
     * again, only by Clear all.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            ViewIds.itemAcknowledge -> acknowledgeItem.toggle()
            ViewIds.itemApproval -> approvalItem.toggle()
            ViewIds.itemEsign -> eSignItem.toggle()
            ViewIds.itemFileRequest -> fileRequestItem.toggle()
            ViewIds.itemFormRequest -> formRequestItem.toggle()
            ViewIds.itemMeetingRequest -> meetingRequestItem.toggle()
            ViewIds.itemTodo -> todoItem.toggle()
            ViewIds.itemTransaction -> transactionItem.toggle()
            ViewIds.itemIntegration -> integrationItem.toggle()
            ViewIds.itemCreateByMe -> {
                createByMeItem.setChecked(true)
                createByOthersItem.setChecked(false)
            }
            ViewIds.itemCreateByOthers -> {
                createByMeItem.setChecked(false)
                createByOthersItem.setChecked(true)
            }
            ViewIds.itemAssignedToMe -> {
                assignedToMeItem.setChecked(true)
                assignedToOthersItem.setChecked(false)
            }
            ViewIds.itemAssignedToOthers -> {
                assignedToMeItem.setChecked(false)
                assignedToOthersItem.setChecked(true)
            }
        }

        val hasSelection = hasSelection()
        // Apply stays enabled if any row is checked or a preset existed, while Clear all follows
        // only the current checks.
        applyButton.isEnabled = hasSelection || selectedIds?.isNotEmpty() == true
        setClearAllEnabled(hasSelection)
    }
}
