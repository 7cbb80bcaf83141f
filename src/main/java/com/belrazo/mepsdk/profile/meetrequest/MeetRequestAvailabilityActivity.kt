/*
 * Runs the meet-request availability flow as a stack of fragments in one container. The toolbar
 * title, its auto-size mode and the navigation icon are recomputed from whichever fragment is
 * current, once at creation and again on every back stack change. The window draws edge to edge,
 * and an insets listener moves system bar and keyboard space into padding on the app bar and the
 * content container. The view model is obtained from the activity's ViewModelProvider, so it is
 * scoped to the activity and kept across configuration changes.
 */
package com.belrazo.mepsdk.profile.meetrequest

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.AppBarLayout
import com.belrazo.mepsdk.availability.MeetRequestAvailabilityViewModel
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity

class MeetRequestAvailabilityActivity : BaseActivity(), FragmentManager.OnBackStackChangedListener {
    private var viewModel: MeetRequestAvailabilityViewModel? = null
    private lateinit var mToolbar: Toolbar
    private lateinit var mToolbarTitle: AppCompatTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Turning off decor fitting lets content draw behind the system bars. The insets listener
        // below supplies the padding that keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false)
        setContentView(LayoutRes.activity_meet_request_availability)

        viewModel = ViewModelProvider(this).get(MeetRequestAvailabilityViewModel::class.java)

        mToolbar = findViewById(ViewIds.toolbar);
        mToolbarTitle = mToolbar.findViewById(ViewIds.toolbar_title)
        setSupportActionBar(mToolbar)
        val actionBar: ActionBar? = getSupportActionBar()
        if (actionBar != null) {
            // Both flags are needed for the navigation icon to show; its click is routed to
            // onBackPressed.
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
        mToolbar.setNavigationOnClickListener { view: View? -> onBackPressed() }
        // The initial fragment is added only on a first launch; after recreation the fragment
        // manager restores the existing one.
        if (savedInstanceState == null) {
            val fragment: Fragment = MeetRequestAvailabilityFragment.newInstance()
            getSupportFragmentManager().beginTransaction().add(ViewIds.fragment_container, fragment).commit()
        }
        // Runs the pending add now, so findFragmentById in updateToolbarForFragment already sees
        // the new fragment.
        getSupportFragmentManager().executePendingTransactions()
        updateToolbarForFragment()
        getSupportFragmentManager().addOnBackStackChangedListener(this)

        val container = findViewById<View>(ViewIds.content_container)
        val appbar = findViewById<AppBarLayout>(ViewIds.app_bar_layout)
        ViewCompat.setOnApplyWindowInsetsListener(container,
                OnApplyWindowInsetsListener({ _: View, insets: WindowInsetsCompat ->

                    val bars: Insets = insets.getInsets(
                            WindowInsetsCompat.Type.systemBars() or
                            WindowInsetsCompat.Type.ime()
                    )
                    // Only the top inset goes to the app bar. The container takes the left, right
                    // and bottom insets and keeps its own top padding.
                    appbar.setPadding(
                            appbar.getPaddingLeft(),
                            bars.top,
                            appbar.getPaddingRight(),
                            appbar.getPaddingBottom())
                    container.setPadding(bars.left, container.getPaddingTop(),
                            bars.right, bars.bottom)
                    // Consuming the insets stops them from being passed on to child views, so they
                    // are not applied twice.
                    WindowInsetsCompat.CONSUMED
                }))
    }

    override fun onBackStackChanged() {
        updateToolbarForFragment()
    }

    private fun updateToolbarForFragment() {
        getSupportFragmentManager().getBackStackEntryCount()
        // Each fragment starts from the default icon. Only the week schedule and availability
        // screens switch to the edit icon.
        mToolbar.setNavigationIcon(ResourceIdsMain.ic_navigation_default)
        val fragment: Fragment? = getSupportFragmentManager().findFragmentById(ViewIds.fragment_container)
        if (fragment is MeetRequestAvailabilityFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.setText(getString(StringRes.title_meet_request_availability))
        } else if (fragment is WeekScheduleFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.setText(getString(StringRes.title_week_schedule))
            mToolbar.setNavigationIcon(ResourceIdsMain.ic_navigation_edit)
        } else if (fragment is AvailabilityFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.setText(getString(StringRes.title_availability))
            mToolbar.setNavigationIcon(ResourceIdsMain.ic_navigation_edit)
        } else if (fragment is AddCalendarFragment) {
            setToolbarTitleStyle(true)
            mToolbarTitle.setText(getString(StringRes.title_add_calendar))
        } else if (fragment is CalendarSyncFragment) {
            // The title depends on the fragment's calendar type: the exact string
            // calendar_type_google selects the Google Calendar title, and any other value, null
            // included, gets the generic sync title.
            val type: String? = (fragment as CalendarSyncFragment).calendarType
            if (type == "calendar_type_google") {
                mToolbarTitle.setText(getString(StringRes.title_google_calendar))
            } else {
                mToolbarTitle.setText(getString(StringRes.title_calendar_sync))
            }
        }
    }

    /**
     * True turns on uniform auto-sizing from 12 to 20 sp in 1 sp steps. False turns auto-sizing
     * off.
     */
    private fun setToolbarTitleStyle(uniform: Boolean) {
        if (uniform) {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mToolbarTitle,
                    12, 20, 1, TypedValue.COMPLEX_UNIT_SP)
        } else {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(mToolbarTitle, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

}
