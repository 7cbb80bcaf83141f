/*
 * Keeps the search query across recycling of its single row. While the row is attached,
 * currentHolder points at it and getQuery reads the live SearchView. On detach the query is copied
 * into lastQuery and the view made unfocusable. On the next attach, a posted restore puts the
 * query back and re-enables focus. The filter control is hidden when no listener was given or the
 * profile settings report isDisabled; otherwise it shows a count button above zero and an icon at
 * zero.
 */
package app.timeline

import analytics.AnalyticsTracker
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutRes
import app.resources.StringRes
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.google.android.material.elevation.SurfaceColors
import theme.ThemeColors

/**
 * RecyclerView adapter with a single item showing the timeline search box and its filter button.
 */
public class TimelineSearchAdapter(private val context: Context,
                                   private val queryListener: SearchView.OnQueryTextListener,
                                   private val filterClickListener: View.OnClickListener? = null) : RecyclerView.Adapter<TimelineSearchViewHolder>() {

    /**
     * Set only while the row is attached, so clear and query calls act on the live view or fall
     * back to lastQuery.
     */
    private var currentHolder: TimelineSearchViewHolder? = null
    private var lastQuery: String = ""
    private var filterCount: Int = 0

    /**
     * Stores the count only; it appears on the next bind, so the caller must notify the adapter.
     */
    public fun setFilterCount(ct: Int) {
        this.filterCount = ct
    }

    fun clearSearchFocus() {
        val searchView = currentHolder?.getSearchView()
        searchView?.clearFocus()
    }

    /**
     * Clears both the visible view and the saved copy, so a later reattach does not bring the old
     * text back.
     */
    fun clearQuery() {
        val searchView = currentHolder?.getSearchView()
        searchView?.setQuery("", false)
        lastQuery = ""
    }

    /**
     * For example, after detaching with "abc" typed, this returns "abc" from lastQuery.
     */
    fun getQuery(): String {
        return currentHolder?.getSearchView()?.query?.toString() ?: lastQuery
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimelineSearchViewHolder {
        val view: View = LayoutInflater.from(context).inflate(LayoutRes.ITEM_SEARCH, parent, false)
        return TimelineSearchViewHolder(view)
    }

    override fun onBindViewHolder(holder: TimelineSearchViewHolder, position: Int) {
        // Casts the row layout's background to GradientDrawable and recolors it to the surface-2
        // color on every bind.
        val background: GradientDrawable = holder.getLayout().background as GradientDrawable
        background.setColor(SurfaceColors.SURFACE_2.getColor(context))

        val searchView: SearchView = holder.getSearchView()
        val hint = SpannableString(context.getString(StringRes.SEARCH_HINT))
        val hintColor = ThemeColors.getColor(context, ColorIds.HINT_TEXT, 0)
        // The span covers the whole hint, using the theme's HINT_TEXT color with 0 as the
        // fallback.
        hint.setSpan(ForegroundColorSpan(hintColor), 0, hint.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        searchView.setQueryHint(hint)

        holder.getSearchView().setOnQueryTextListener(queryListener)
        holder.getSearchView().setOnQueryTextFocusChangeListener { v, hasFocus -> logFilterFocus(v, hasFocus) }

        if (filterClickListener != null
                && !MyProfileInteractorImpl.getInstance().getSettings().isDisabled) {

            // For example, filterCount 3 shows a button labelled "3" and hides the icon, while 0
            // shows only the icon; both get the same listener.
            if (filterCount > 0) {
                holder.getFilterButton().visibility = View.VISIBLE
                holder.getFilterButton().text = filterCount.toString()
                holder.getFilterIcon().visibility = View.GONE
            } else {
                holder.getFilterIcon().visibility = View.VISIBLE
                holder.getFilterButton().visibility = View.GONE
            }
            holder.getFilterIcon().setOnClickListener(filterClickListener)
            holder.getFilterButton().setOnClickListener(filterClickListener)

        } else {
            holder.getFilterIcon().visibility = View.GONE
            holder.getFilterButton().visibility = View.GONE
        }
    }

    override fun onViewAttachedToWindow(holder: TimelineSearchViewHolder) {
        super.onViewAttachedToWindow(holder)
        currentHolder = holder
        holder.getSearchView().also {
            // Posted so the restore runs on a later main-thread pass, after this attach callback
            // returns.
            it.post {
                restoreSearchState(it, this)
            }
        }
    }

    override fun onViewDetachedFromWindow(holder: TimelineSearchViewHolder) {
        super.onViewDetachedFromWindow(holder)
        // The query is saved before currentHolder is cleared so getQuery and restoreSearchState
        // can still reach it.
        lastQuery = holder.getSearchView().query?.toString() ?: ""
        currentHolder = null
        // Detached, the SearchView is made unfocusable in touch mode. The int-argument
        // setFocusable exists only from API 26, hence the version check.
        holder.getSearchView().setFocusableInTouchMode(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.getSearchView().setFocusable(View.NOT_FOCUSABLE)
        }
    }

    override fun getItemCount(): Int {
        return 1
    }

    companion object {

        /**
         * Takes the adapter explicitly to read its private lastQuery from the companion.
         */
        private fun restoreSearchState(searchView: SearchView, adapter: TimelineSearchAdapter) {
            searchView.setQuery(adapter.lastQuery, false)
            searchView.setFocusableInTouchMode(true)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                searchView.focusable = View.FOCUSABLE_AUTO
            }
        }

        /**
         * Logs one analytics event each time the search view gains focus; losing focus logs
         * nothing.
         */
        private fun logFilterFocus(v: View, hasFocus: Boolean) {
            if (hasFocus) AnalyticsTracker.getInstance().logEvent("timeline", "filter_conversation")
        }
    }
}
