/*
 * Shows a two-page ViewPager2 tied to a TabLayout. onViewCreated looks up both views, installs
 * TabsPagerAdapter, then attaches a TabLayoutMediator that titles each tab through configureTab.
 * The adapter builds page 0 as DSFoldersFragment from this fragment's arguments and every other
 * position as DocuSignAccountFragment, so the page count and the titled positions must stay in
 * step.
 */
package com.talmelor.service.docusign

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.belrazo.mepsdk.docusign.DSTemplateListViewModel
import com.belrazo.mepsdk.docusign.DocuSignAccountFragment

class EnvelopeTabsFragment : BaseFragment2() {

    companion object {
        /**
         * Always sets an empty Bundle, so the folders page gets a non-null but empty args bundle
         * when this factory is used.
         */
        fun newInstance(): EnvelopeTabsFragment {
            val args = Bundle()
            val fragment = EnvelopeTabsFragment()
            fragment.arguments = args
            return fragment
        }
    }
    private lateinit var mViewPager: ViewPager2
    private lateinit var mTabLayout: TabLayout
    private lateinit var viewModel: DSTemplateListViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.u1, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so any other fragment of the same activity that asks for
        // DSTemplateListViewModel gets this same instance.
        viewModel = ViewModelProvider(requireActivity()).get(DSTemplateListViewModel::class.java)
        mTabLayout = view.findViewById(ViewIds.bx)
        mViewPager = view.findViewById(ViewIds.rI)

        // Pages are hosted by this fragment's child fragment manager and lifecycle.
        // The arguments bundle, which may be empty, goes only to the folders page.
        val adapter = TabsPagerAdapter(this, arguments)
        mViewPager.adapter = adapter


        // attach throws if the ViewPager has no adapter, so the adapter must be set first; it then
        // creates one tab per adapter item and calls the lambda with positions 0 and 1.
        TabLayoutMediator(mTabLayout, mViewPager) { tab, position ->
            // Configure the tab title for its position
            configureTab(tab, position)
        }.attach()
    }

    private fun configureTab(tab: TabLayout.Tab, position: Int) {
        // Only positions 0 and 1 get text; raising getItemCount without adding a case here would
        // show an untitled tab.
        when (position) {
            0 -> {
                tab.text = getString(StringRes.Wp)
            }
            1 -> {
                tab.text = getString(StringRes.f)
            }
        }
    }

    class TabsPagerAdapter(fragment: Fragment, private val args: Bundle?) :
        FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int {
            // Number of fragments in the ViewPager
            return 2
        }

        /**
         * FragmentStateAdapter may call this again after a page is destroyed, so each call builds
         * a new fragment.
         */
        override fun createFragment(position: Int): Fragment {
            // Return a new instance of the corresponding fragment for each position
            return when (position) {
                0 -> DSFoldersFragment.newInstance(args)
                else -> DocuSignAccountFragment()
            }
        }
    }
}
