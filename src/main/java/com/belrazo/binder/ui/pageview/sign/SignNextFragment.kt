/*
 * Builds a signing screen whose sign menu item shows a Next text view in place of its usual look,
 * and that view hands clicks to the base class's menu handling. Detaching the panel resets drawing
 * settings and navigates back.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import app.resources.R
import app.ui2.ActionTextView

class SignNextFragment : SignBaseFragment() {
    // set the menu action view as Next
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first leaves the menu holding only the items the base class adds.
        menu.clear()
        super.onCreateOptionsMenu(menu, inflater)

        val menuItem: MenuItem? = signMenuItem
        // With a null sign item no Next view is attached.
        menuItem?.let {
            val actionView = ActionTextView(this.requireContext()).apply {
                val string = getString(R.string.Next)
                setText(string)
                setOnClickListener { onNextClick(it) }
            }
            it.actionView = actionView
        }

        setSignMenuEnabled(true)
    }

    private fun onNextClick(view: View) {
        super.onOptionsItemSelected(signMenuItem)
    }

    override fun onPanelDetached(view: View) {
        resetDrawingSettings()
        activity?.onBackPressed()
    }

    override fun setupViews() {
        showSignatureFile(signatureFile)
    }

    companion object {
        @JvmStatic
        fun newInstance(b: Bundle): SignNextFragment {
            // The entries are copied into a new Bundle, so the caller's bundle is not set as the
            // arguments.
            val bundle = Bundle().apply {
                putAll(b)
            }
            return SignNextFragment().apply {
                arguments = bundle
            }
        }
    }
}
