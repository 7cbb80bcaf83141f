/*
 * Shows two share-link options for one binder and keeps the checked row in step with a
 * MembersViewModel scoped to the host activity. onCreate must run before onCreateView, which reads
 * shareLinkEnabled to seed the adapter. A tap only asks the view model to change the type. The
 * checked row moves when shareLinkEnabled is observed to change, or when shareLinkStatus reaches
 * 300.
 */
package com.belrazo.binder.ui.freemium.memberlist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import com.belrazo.mepsdk.members.BinderViewModelFactory
import com.belrazo.mepsdk.members.MembersViewModel

class MemberOptionsFragment : BaseFragment2() {

    private lateinit var viewModel: MembersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the activity as owner, fragments of that activity that ask for MembersViewModel get
        // one shared instance, and the factory and its binderId only matter when that instance is
        // first created.
        val owner: ViewModelStoreOwner = requireActivity()
        val binderId: String = arguments?.getString("binder_id") ?: ""
        BinderViewModelFactory(binderId).let {
            viewModel = ViewModelProvider(owner, it).get(MembersViewModel::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val layoutId = LayoutRes.fragment_member_options
        val view = inflater.inflate(layoutId, container, false)

        view.findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackClick(it) }

        // This seeds the adapter before any observer fires, so shareLinkEnabled must already hold
        // a value when the view is built.
        val shareLinkType = viewModel.shareLinkEnabled.value!!
        val adapter = OptionAdapter(shareLinkType)
        val rvId = ViewIds.rv_options
        view.findViewById<RecyclerView>(rvId).let {
            it.layoutManager = LinearLayoutManager(requireContext())
            it.adapter = adapter
        }

        val pbId = ViewIds.cpi_progress
        val pb = view.findViewById<ProgressBar>(pbId)!!
        // 状态 100 显示进度条；状态 300 恢复为当前的选中项
        viewModel.shareLinkStatus.observe(viewLifecycleOwner) { status ->
            pb.visibility = if (status != null && status == 100) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // A click never moves selectedIndex itself, so this re-sync makes the rows match
            // shareLinkEnabled again.
            if (status != null && status == 300) {
                val type = viewModel.shareLinkEnabled.value
                adapter.setSelectedType(type!!)
            }
        }

        // LiveData delivers its current value to a new observer, so this also runs at start when a
        // value is set, and setSelectedType ignores a type that maps to the row already checked.
        viewModel.shareLinkEnabled.observe(viewLifecycleOwner) { type ->
            adapter.setSelectedType(type)
        }

        return view
    }

    private class OptionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.item_member_option, parent, false)
    ) {
        val radioButton: RadioButton = itemView.findViewById(ViewIds.rb_select)!!
        val titleView: TextView = itemView.findViewById(ViewIds.tv_title)!!
        val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)!!
    }

    private inner class OptionAdapter(initialType: Int) : RecyclerView.Adapter<OptionViewHolder>() {
        private var selectedIndex = typeToIndex(initialType)

        private fun onOptionClicked(view: View, index: Int) {
            viewModel.updateShareLinkType(indexToType(index))
        }

        /**
         * Only the two affected rows are rebound. Example: with row 0 checked,
         * setSelectedType(100) gives index 1, sets selectedIndex to 1 and notifies rows 0 and 1,
         * and a second call with 100 returns early.
         */
        fun setSelectedType(type: Int) {
            val index = typeToIndex(type)
            if (selectedIndex == index) {
                return
            }

            val old = selectedIndex
            selectedIndex = index
            notifyItemChanged(old)
            notifyItemChanged(index)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            return OptionViewHolder(parent)
        }

        /**
         * Row 1 gets the all-members strings and any other position gets the only-me strings, and
         * only the row equal to selectedIndex is checked.
         */
        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            var titleId: Int
            var subtitleId: Int
            if (position == 1) {
                titleId = StringRes.all_members_option_title
                subtitleId = StringRes.all_members_option_subtitle
            } else {
                titleId = StringRes.only_me_option_title
                subtitleId = StringRes.only_me_option_subtitle
            }

            holder.titleView.setText(titleId)
            holder.subtitleView.setText(subtitleId)
            holder.radioButton.isChecked = selectedIndex == position

            // The listener captures this bind's position, which stays correct because the list
            // always has exactly two rows that never move.
            holder.itemView.setOnClickListener {
                onOptionClicked(it, position)
            }
        }

        override fun getItemCount(): Int {
            return 2
        }

        // 位置 1 对应类型 100，其他位置对应类型 0
        private fun indexToType(index: Int): Int {
            return when (index) {
                1 -> 100
                else -> 0
            }
        }

        /**
         * Type 100 maps to row 1 and every other type, unknown ones included, maps to row 0, so
         * only 0 and 100 survive a round trip through indexToType.
         */
        private fun typeToIndex(type: Int): Int {
            return when (type) {
                100 -> 1
                else -> 0
            }
        }
    }

    /**
     * Hands the toolbar's navigation tap to the activity's Back handling.
     */
    private fun onBackClick(view: View) {
        requireActivity().onBackPressed()
    }

    companion object {
        fun newInstance(binderId: String): MemberOptionsFragment {
            return MemberOptionsFragment().apply {
                arguments = bundleOf("binder_id" to binderId)
            }
        }
    }
}
