/*
 * Binds a project header inside a given item view: banner, conversation cover, title, subtitle,
 * share button, indicators and two member covers with an overflow count. Banner calls first paint
 * a faint tinted placeholder, then swap in a file decoded from the path an entity's
 * PropertyListener reports, or fall back to loadSavedBanner when there is no banner. Taps on
 * truncated title or subtitle text open a dialog with the full text, which is kept so
 * dismissDialog and refresh can close it. bindMembers fills the covers and may schedule a one-time
 * coach popup; release recycles the shared placeholder, so it belongs after the last banner call.
 */
package com.belrazo.mepsdk.header

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout

import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.settings.AppSettings

import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.android.material.divider.MaterialDivider
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.members.countUniqueUsers
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView

import theme.ThemeColors
import dialog.AlertDialogBuilder

/**
 * Helper class to manage project header view elements.
 */
class ProjectHeaderViewHelper(
    private val context: Context,
    itemView: ViewGroup,
    listener: View.OnClickListener? = null,
) {

    // Header view elements
    private val banner: ImageView = itemView.findViewById(ViewIds.banner)
    /**
     * Every view is looked up once at construction, so itemView must contain each of these ids; a
     * null from findViewById assigned to these non-null properties throws before the helper
     * exists.
     */
    private val coverView: MXCoverView = itemView.findViewById(ViewIds.cover)
    private val titleView: TextView = itemView.findViewById(ViewIds.title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.subtitle)
    private val shareButton: Button = itemView.findViewById(ViewIds.btn_share)
    private val redDot: View = itemView.findViewById(ViewIds.iv_red_dot)
    private val requestsBadge: ImageView = itemView.findViewById(ViewIds.iv_requests_badge)
    private val clientsCover: MXCoverView = itemView.findViewById(ViewIds.clients_cover)
    private val divider: MaterialDivider = itemView.findViewById(ViewIds.divider)
    private val internalCover: MXCoverView = itemView.findViewById(ViewIds.internal_cover)
    private val moreCountView: TextView = itemView.findViewById(ViewIds.tv_more_count)
    private val memberCoverLayout: ConstraintLayout =
        itemView.findViewById(ViewIds.member_cover_layout)

    // Dialogs and popups
    private var dialog: AlertDialog? = null
    /**
     * Built at most once by showCoachPopup and never cleared, which keeps the coach popup from
     * showing twice for one helper.
     */
    private var popupWindow: PopupWindow? = null

    /**
     * Created on first use as a 20x20 bitmap filled with the themed placeholder tint at alpha
     * 0x1E, 30 of 255, so the banner shows a faint wash while the real image loads; the colour is
     * resolved against the banner view.
     */
    private val placeholderBitmap: Bitmap by lazy {
        val bmp = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)
        bmp.setHasAlpha(true)
        val color = ThemeColors.resolveColor(banner, ColorIds.placeholderTint)
        bmp.eraseColor(
            Color.argb(
                0x1E,
                Color.red(color),
                Color.green(color),
                Color.blue(color)
            )
        )
        bmp
    }

    /**
     * Read on each access and shown when a banner load reports an error through onIntProperty.
     */
    private val placeholderResId: Int
        get() = ResourceIdsMain.errorImage

    /**
     * Both text views test both texts, so a tap on a short title still opens the dialog when only
     * the subtitle is cut off, and the other way round.
     */
    init {
        // Set click listeners for title and subtitle
        titleView.setOnClickListener { view ->
            val titleViewTextView = view as TextView
            // If title or subtitle view is ellipsized, show the dialog
            if (isEllipsized(titleViewTextView) || isEllipsized(subtitleView)) {
                Log.d(TAG, "onCreate: title/subtitle too long.")
                showTitleDialog()
            }
        }
        subtitleView.setOnClickListener { view ->
            val subtitleViewTextView = view as TextView
            if (isEllipsized(subtitleViewTextView) || isEllipsized(titleView)) {
                Log.d(TAG, "onCreate: title/subtitle too long.")
                showTitleDialog()
            }
        }
        // Set click listeners for members and share button
        memberCoverLayout.setOnClickListener(listener)
        // The member area and the share button get the same listener, which can only tell them
        // apart through the view it is passed.
        shareButton.setOnClickListener(listener)
    }


    /**
     * Load the saved banner.
     */
    private fun loadSavedBanner() {
        val displayName = AppSettings.getInstance().displayName
        if (TextUtils.isEmpty(displayName)) {
            AppSettings.getInstance().removeListener(object : EntityBase.PropertyListener {
                override fun onStringProperty(field: String?, value: String?) {
                    if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                        Log.i(TAG, "activity is destroy")
                        return
                    }
                    Glide.with(banner).load(value).into(banner)
                }

                override fun onIntProperty(field: String?, color: Int, errorString: String?) {
                    banner.setImageResource(placeholderResId)
                }

                override fun onLongProperty(field: String?, value: Long, options: Long) {}
            })
        } else {
            // Glide.with rejects a destroyed Activity with IllegalArgumentException, so a
            // finishing or destroyed host returns early and the catch turns any remaining
            // rejection into a warning log; the displayName string itself is the load model.
            try {
                if (context is Activity && (context.isFinishing || context.isDestroyed)) {
                    Log.i(TAG, "activity is destroy")
                    return
                }
                Glide.with(banner).load(displayName).into(banner)
            } catch (ex: IllegalArgumentException) {
                Log.w(TAG, "loadBanner: $ex")
            }
        }
    }

    /**
     * Show the title dialog.
     */
    private fun showTitleDialog() {
        // The view is inflated with no parent, and the full title goes into it while the subtitle
        // becomes the dialog message; each qualifying tap builds a fresh dialog and replaces the
        // stored reference.
        val dialogView = LayoutInflater.from(context).inflate(LayoutRes.dialog_title, null)
        val title = dialogView.findViewById<TextView>(ViewIds.dialog_title)
        title.text = titleView.text.toString()
        dialog = AlertDialogBuilder(context)
            .setView(dialogView)
            .setMessage(subtitleView.text.toString())
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    /**
     * Check if view text is ellipsized.
     */
    private fun isEllipsized(view: TextView): Boolean {
        if (view.layout != null) {
            val lineCount = view.layout.lineCount
            if (lineCount > 0) {
                val ellipsisCount = view.layout.getEllipsisCount(lineCount - 1)
                if (ellipsisCount > 0) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Show coach popup window.
     */
    private fun showCoachPopup() {
        // Later calls do nothing once popupWindow exists, even after it was dismissed; Handler()
        // binds to the calling thread's Looper, so this must run on a Looper thread such as the
        // main one, and the popup drops below clientsCover 1000 ms later.
        if (popupWindow == null) {
            val popupView = LayoutInflater.from(context).inflate(LayoutRes.coach_popup, null)
            popupWindow = PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            )
            popupView.findViewById<MaterialButton>(ViewIds.btn_got_it).setOnClickListener {
                popupWindow!!.dismiss()
            }
            popupView.setOnClickListener { popupWindow!!.dismiss() }
            popupWindow!!.isOutsideTouchable = false
            Handler().postDelayed({
                popupWindow!!.showAsDropDown(clientsCover)
            }, 1000)
        }
    }

    /**
     * Reset the banner to null.
     */
    fun resetBanner() {
        Log.d(TAG, "resetBanner: ")
        banner.setImageBitmap(null)
    }

    /**
     * Recycle the placeholder bitmap.
     */
    fun release() {
        Log.d(TAG, "cleanup: ")
        // Reading placeholderBitmap here creates it if no banner call has done so yet, then
        // recycles it; both banner calls reuse this same bitmap.
        placeholderBitmap?.recycle()
    }

    /**
     * Show banner for BinderObject object.
     *
     * @param binderObject Object for which to show banner.
     */
    fun showBanner(binderObject: BinderEntity, onComplete: (() -> Unit)? = null) {
        // set placeholder for banner
        banner.setImageBitmap(placeholderBitmap)
        // onComplete runs once right after the placeholder is set and again after a downloaded
        // banner is decoded, so callers can get two calls; the error path and the no-banner path
        // add none.
        onComplete?.invoke()
        // load the banner
        if (binderObject.hasBanner()) {
            Log.d(TAG, "showBanner: downloading banner...")
            binderObject.createBannerPath(object : EntityBase.PropertyListener {
                override fun onStringProperty(field: String?, value: String?) {
                    // A non-empty value is a local file path: the banner is cleared, then set to
                    // the result of BitmapFactory.decodeFile, which is null when the file cannot
                    // be decoded and leaves the banner blank.
                    if (!TextUtils.isEmpty(value)) {
                        // reset the banner
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(value)
                        banner.setImageBitmap(bitmap)
                        onComplete?.invoke()
                    }
                }

                override fun onIntProperty(field: String?, color: Int, errorString: String?) {
                    Log.e(TAG, "showBanner: code=$color, message=$errorString")
                    // On error the tinted placeholder gives way to the error image resource.
                    banner.setImageResource(placeholderResId)
                }

                override fun onLongProperty(field: String?, value: Long, options: Long) {}
            })
        } else {
            loadSavedBanner()
        }
    }

    /**
     * Download and show banner for template object.
     *
     * @param template Template for which to show banner.
     */
    fun showTemplateBanner(template: UserBinder) {
        Log.d(TAG, "loadBanner: ")
        // set placeholder for banner
        banner.setImageBitmap(placeholderBitmap)
        // load the banner
        if (template.hasBanner()) {
            Log.d(TAG, "showBanner: downloading banner...")
            // Same flow as showBanner but through updateBanner and with no completion callback; an
            // error only logs, so the tinted placeholder stays.
            template.updateBanner(object : EntityBase.PropertyListener {
                override fun onStringProperty(field: String?, value: String?) {
                    if (!TextUtils.isEmpty(value)) {
                        // reset the banner
                        resetBanner()
                        val bitmap = BitmapFactory.decodeFile(value)
                        banner.setImageBitmap(bitmap)
                    }
                }

                override fun onIntProperty(field: String?, color: Int, errorString: String?) {
                    Log.e(TAG, "showBanner: code=$color, message=$errorString")
                }

                override fun onLongProperty(field: String?, value: Long, options: Long) {}
            })
        } else {
            loadSavedBanner()
        }
    }

    /**
     * Show the cover of the given object.
     *
     * @param binderObject BinderEntity object.
     */
    fun loadCover(binderObject: BinderEntity) {
        Log.d(TAG, "loadCover: ")
        CoverViews.showConversationCover(coverView, binderObject)
    }

    /**
     * Set title for the header view.
     *
     * @param title string of title.
     */
    fun setTitle(title: String) {
        Log.d(TAG, "showTitle: title=$title")
        titleView.text = title
    }

    /**
     * Set subtitle for the header view.
     *
     * @param subtitle string of subtitle, or null (empty) to hide subtitle.
     */
    fun setSubtitle(subtitle: String?) {
        Log.d(TAG, "showSubtitle: subtitle=$subtitle")
        subtitleView.text = subtitle
        // Null and empty both hide the view with GONE, so it takes no space; the text is assigned
        // before the check either way.
        if (subtitle != null && subtitle.isNotEmpty()) {
            subtitleView.visibility = View.VISIBLE
        } else {
            subtitleView.visibility = View.GONE
        }
    }

    /**
     * Set visibility of the cover view.
     *
     * @param show boolean value for showing or hiding the cover view.
     */
    fun setCoverVisible(show: Boolean) {
        Log.d(TAG, "showCoverView: show=$show")
        // INVISIBLE rather than GONE keeps the cover's space in the layout.
        coverView.visibility = if (show) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Show the cover of the given template.
     *
     * @param template template object.
     */
    fun loadCoverTemplate(template: UserBinder) {
        Log.d(TAG, "loadCover: ")
        CoverViews.showBinderDefault(coverView, template)
    }

    /**
     * Show the member layout in top member view.
     *
     * @param data HeaderMembersData containing member data.
     * @param isAdminBinder whether the coach popup may be shown.
     */
    fun bindMembers(
        data: HeaderMembersData,
        isAdminBinder: Boolean = false,
    ) {
        // Slots are filled in order: up to 4 unassigned roles, then assignees up to 4 client slots
        // in total, then up to 2 viewers for the internal cover.
        val unassignedRoles = data.unassignedRoles
        val assignees = data.assignees
        val viewers = data.viewers

        val groupByRolesPlayers = unassignedRoles
        val groupByFTEsIncluded = assignees
        val groupByFTEsExcluded = viewers

        val numOfPlayers = groupByRolesPlayers.size.coerceAtMost(4)
        val part1 = groupByRolesPlayers.take(numOfPlayers)
        // coerceAtMost(4) keeps this count at zero or more, which matters because take throws on a
        // negative count.
        val part2 = groupByFTEsIncluded.take(4 - numOfPlayers)
        val part3 = groupByFTEsExcluded.take(2)

        // Roles count one each, while shown assignees and viewers go through countUniqueUsers with
        // teamIdToUserIds. Example: 1 role, 5 assignees and 3 viewers show 1 role, 3 assignees and
        // 2 viewers; if countUniqueUsers returns 5 for those five and 8 for all eight, the total
        // is 6 and numBeyond is 1 + 8 - 6 = 3, shown as +3.
        val totalNumOfMembers =
            numOfPlayers + (part2 + part3).countUniqueUsers(data.teamIdToUserIds)
        val numBeyond =
            unassignedRoles.size + (assignees + viewers).countUniqueUsers(data.teamIdToUserIds) - totalNumOfMembers

        val clientMembers = part1 + part2
        val internalMembers = part3

        val hasClients = clientMembers.isNotEmpty()
        val hasInternal = internalMembers.isNotEmpty()

        val clientVisibility = if (hasClients) View.VISIBLE else View.GONE
        clientsCover.visibility = clientVisibility
        if (hasClients) {
            // The limit passed matches how many members were taken for each cover: 4 here, 2 for
            // the internal cover.
            CoverViews.showMemberList(clientsCover, clientMembers, 4)
        }

        // The divider appears only when both covers are shown.
        divider.visibility = if (!hasClients || !hasInternal) View.GONE else View.VISIBLE

        val internalVisibility = if (hasInternal) View.VISIBLE else View.GONE
        internalCover.visibility = internalVisibility
        if (hasInternal) {
            CoverViews.showMemberList(internalCover, internalMembers, 2)
        }

        // The text is rewritten only when the count is positive; otherwise the view is hidden, so
        // stale text never shows.
        if (numBeyond > 0) {
            moreCountView.text = "+$numBeyond"
        }
        moreCountView.visibility = if (numBeyond > 0) View.VISIBLE else View.GONE

        // show the coach popup when requested and there are unassigned roles
        if (isAdminBinder && unassignedRoles.isNotEmpty()) {
            showCoachPopup()
        }
    }

    /**
     * Show the requests badge.
     *
     * @param show whether to show the requests badge or not.
     */
    fun setRequestsBadgeVisible(show: Boolean) {
        requestsBadge.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Show or hide the red dot and the requests badge.
     */
    fun update(showRedDot: Boolean, showRequestsBadge: Boolean) {
        redDot.visibility = if (showRedDot) View.VISIBLE else View.GONE
        setRequestsBadgeVisible(showRequestsBadge)
    }

    /**
     * Clear what the header showed for the previous project: the title dialog and the indicators.
     */
    fun refresh() {
        // Banner, title, subtitle and covers stay as they are until the next bind calls.
        dismissDialog()
        update(false, false)
    }

    /**
     * Dismiss the title dialog if it is showing.
     */
    fun dismissDialog() {
        Log.d(TAG, "dismissDialogIfNeeded: ")
        // Dismisses and drops the reference only while showing; a dialog the user already closed
        // stays referenced until the next tap replaces it.
        if (dialog?.isShowing == true) {
            dialog?.dismiss()
            dialog = null
        }
    }

    companion object {
        private const val TAG = "ProjectHeaderViewHelper"
    }
}
