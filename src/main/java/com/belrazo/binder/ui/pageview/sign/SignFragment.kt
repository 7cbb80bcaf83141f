package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import app.resources.StringRes
import app.ui2.ActionTextView
import com.belrazo.binder.model.entity.Element2

class SignFragment : SignBaseFragment() {

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val menuItem = signMenuItem
        if (menuItem != null) {
            val finishBtn = ActionTextView(requireContext())
            finishBtn.text = getString(StringRes.finish)
            // Clicks on a custom action view do not reach onOptionsItemSelected by themselves, so
            // the button forwards to the base handling for the finish item.
            finishBtn.setOnClickListener { super.onOptionsItemSelected(signMenuItem) }
            menuItem.actionView = finishBtn
        }
        setSignMenuEnabled(true)
    }

    override fun setupViews() {
        showSignatureFile(signatureFile)
        // The signers are listed, each with the fields to place for them.
        beginSign(signatureFile)
    }

    /**
     * Intentionally empty: this screen shows the signature file and does not react to loaded
     * elements.
     */
    fun onElementsLoaded(data: MutableList<Element2>) {}

    companion object {

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param args Parameters.
         * @return A new instance of fragment [SignFragment].
         */
        fun newInstance(args: Bundle): SignFragment {
            // Copies the entries into a new Bundle, so later changes to the caller's bundle do not
            // alter this fragment's arguments.
            val params = Bundle()
            params.putAll(args)
            val fragment = SignFragment()
            fragment.apply { this.arguments = params }
            return fragment
        }
    }
}
