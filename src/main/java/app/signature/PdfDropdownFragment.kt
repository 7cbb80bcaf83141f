/*
 * Shows a list of dropdown choices for a PDF form field and returns the one the user picks to the
 * calling activity. The choices arrive as a JSON string array in the fragment arguments, along
 * with an optional label and the current selection. The fragment and its inner ChoiceAdapter share
 * selectedChoice and selectedIndex. Taps in the list update that state, and the confirm button in
 * the toolbar menu reads it. onViewCreated must store the current selection before the choices are
 * submitted, so that the matching row is marked when the list first binds.
 */
package app.signature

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
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.MenuHost
import androidx.core.view.MenuProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.ui.BaseFragment2
import app.util2.StringUtils
import com.google.android.material.appbar.MaterialToolbar
import com.google.gson.Gson
import com.belrazo.util.Log

/**
 * Dropdown fragment for pdf dropdown formfield
 *
 */
class PdfDropdownFragment : BaseFragment2() {
    private lateinit var toolbar: MaterialToolbar
    private lateinit var recyclerView: RecyclerView
    private var confirmButton: Button? = null
    private var adapter: ChoiceAdapter? = null
    /**
     * Replaced in onViewCreated by the current-selection argument, which may be null, and later by
     * each tapped entry; this is the value sent back on confirm.
     */
    private var selectedChoice: String? = ""
    /**
     * Position of the row that shows the check icon; -1 marks no row. It is recomputed in
     * submitChoices and set directly on a tap.
     */
    private var selectedIndex: Int = -1
    private lateinit var label: AppCompatTextView

    private fun updateConfirmEnabled() {
        // Called when the menu is built and after every tap, so the button is enabled exactly when
        // a non-empty choice is held.
        confirmButton?.isEnabled = !StringUtils.isNullOrEmpty(selectedChoice)
    }

    /**
     * Parses the choices argument with Gson as a string array, so a value like ["A","B"] yields
     * [A, B]. If the argument is missing, empty or fails to parse, it returns an empty list and
     * the dropdown shows no rows.
     */
    private fun loadChoices(): MutableList<String> {
        val data = mutableListOf<String>()

        val args = arguments
        val choices = args?.getString(ARG_KEY_CHOICES)
        if (!StringUtils.isNullOrEmpty(choices)) {
            try {
                val array = Gson().fromJson(choices, Array<String>::class.java)
                data.addAll(array)
            } catch (e: Exception) {
                Log.i(TAG, "parse choices data failed")
            }
        }
        return data
    }

    private fun setupToolbar() {
        // The cast assumes the host is an AppCompatActivity; the toolbar becomes the action bar so
        // its up arrow reaches onMenuItemSelected as android.R.id.home.
        if (activity != null) {
            (activity as AppCompatActivity).setSupportActionBar(toolbar)
            ((activity as AppCompatActivity).supportActionBar)!!.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * Registering against viewLifecycleOwner removes the provider when the fragment's view is
     * destroyed.
     */
    private fun setupMenu() {
        (requireActivity() as MenuHost).addMenuProvider(object : MenuProvider {
            override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
                menuInflater.inflate(app.resources.R.menu.menu_signer_select, menu)

                val itemConfirm = menu.findItem(app.resources.R.id.item_confirm)
                // The confirm item must define an action view containing confirm_button; the
                // non-null assertion throws otherwise.
                val container = itemConfirm.actionView!!
                confirmButton = container.findViewById(app.resources.R.id.confirm_button)

                confirmButton?.text = getText(app.resources.R.string.confirm)
                updateConfirmEnabled()

                // Returns RESULT_OK with the selection held at click time under
                // ARG_KEY_NEW_SELECT_CHOICE, then closes the host activity.
                confirmButton?.setOnClickListener {
                    val intent = Intent()
                    intent.putExtra(ARG_KEY_NEW_SELECT_CHOICE, selectedChoice)
                    getActivity()?.setResult(Activity.RESULT_OK, intent)
                    getActivity()?.finish()
                }
            }

            override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
                when (menuItem.itemId) {
                    // Up navigation finishes the activity without setting a result.
                    android.R.id.home -> {
                        if (activity != null) {
                            activity!!.finish()
                        }
                        return true
                    }
                }
                // Returning false leaves items other than home for other handlers.
                return false
            }
        }, viewLifecycleOwner)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.pdf_dropdown, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(R.id.toolbar)
        setupToolbar()
        setupMenu()

        val args = arguments
        // Must be set before submitChoices below, which looks up this value to choose the
        // initially marked row.
        selectedChoice = args?.getString(ARG_KEY_CURRENT_SELECTED_CHOICE)

        label = view.findViewById(R.id.pdf_label)
        // Falls back to the localized select prompt when no label argument was passed.
        val title = args?.getString(ARG_KEY_LABEL) ?: resources.getString(R.string.Please_Selecct)
        label.text = title

        recyclerView = view.findViewById(R.id.pdf_options_recyclerview)
        val layoutManager = LinearLayoutManager(requireContext())
        recyclerView.layoutManager = layoutManager

        val adapter = ChoiceAdapter()
        recyclerView.adapter = adapter
        this.adapter = adapter

        // Runs last so that selectedIndex is computed against the selection read above.
        val choices = loadChoices()
        adapter.submitChoices(choices)
    }

    inner class ChoiceAdapter : RecyclerView.Adapter<ChoiceAdapter.ChoiceViewHolder>() {

        private val items = mutableListOf<String>()

        /**
         * Replaces the list and recomputes the marked row by value. For example, choices [A, B, C]
         * with current selection B give selectedIndex 1; an absent or null selection gives -1.
         */
        fun submitChoices(data: List<String>) {
            items.clear()
            items.addAll(data)
            selectedIndex = items.indexOf(selectedChoice)

            notifyItemRangeChanged(0, itemCount)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ChoiceViewHolder, position: Int) {
            holder.bind(position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceViewHolder {
            val inflater = LayoutInflater.from(parent.context)

            val itemView = inflater.inflate(R.layout.pdf_dropdown_item, parent, false)
            return ChoiceViewHolder(itemView)
        }

        inner class ChoiceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val nameText: AppCompatTextView = itemView.findViewById(R.id.choice_name)
            private val selectedIcon: AppCompatImageView = itemView.findViewById(R.id.ic_selected)

            /**
             * Only the row at selectedIndex shows the icon. INVISIBLE keeps the icon's space on
             * every other row, so the text does not shift.
             */
            fun bind(position: Int) {
                val entry = items[position]
                nameText.text = entry

                if (selectedIndex == position) {
                    selectedIcon.visibility = View.VISIBLE
                } else {
                    selectedIcon.visibility = View.INVISIBLE
                }

                // The listener captures this row's entry and position. Every row is rebound on a
                // tap, so the icon moves to the tapped row alone.
                itemView.setOnClickListener {
                    selectedChoice = entry
                    selectedIndex = position

                    notifyItemRangeChanged(0, itemCount)

                    updateConfirmEnabled()
                }
            }
        }

    }

    /**
     * Bundle keys that callers use for the label, the choices JSON and the current selection, plus
     * the result extra key read back from the returned intent.
     */
    companion object {
        private const val TAG = "PDFDropdownFragment"

        const val ARG_KEY_LABEL = "arg_key_label"
        const val ARG_KEY_CHOICES = "arg_key_choices"
        const val ARG_KEY_CURRENT_SELECTED_CHOICE = "arg_key_current_selected_choice"
        const val ARG_KEY_NEW_SELECT_CHOICE = "arg_key_new_select_choice"
    }
}
