/*
 * Reuses ContactsFragment with contactType set to 10 at creation and keeps its toolbar container
 * hidden on every visibility request.
 */
package com.belrazo.mepsdk.header

import android.os.Bundle
import android.view.View
import com.belrazo.mepsdk.contactlist.ContactsFragment

class ViewHidingFragment : ContactsFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        contactType = 10
    }

    // the toolbar stays hidden whatever is requested
    override fun setToolbarVisible(visible: Boolean) {
        mToolbarContainer?.visibility = View.GONE
    }
}
