/*
 * Inflates a layout that contains a Toolbar, installs that Toolbar as the activity's support
 * action bar with an Up arrow, and makes the Up arrow finish the whole activity.
 */
package com.belrazo.mepsdk.clientgroup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.resources.LayoutRes
import app.resources.ViewIds
import com.belrazo.mepsdk.profile.ProfileFragment2

class ToolbarFragment : ProfileFragment2() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutRes.fragment_toolbar, container, false)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Finishing the activity rather than popping a fragment means Up closes every
                // fragment this activity holds.
                requireActivity().finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without this, onOptionsItemSelected would not receive the home item.
        super.setHasOptionsMenu(true)

        val rootView = view
        (activity as? AppCompatActivity)?.let {
            val toolbar = rootView.findViewById<Toolbar>(ViewIds.toolbar)
            // Runs only when the host is an AppCompatActivity; any other host silently skips the
            // toolbar setup.
            it.setSupportActionBar(toolbar)
            it.getSupportActionBar()?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
