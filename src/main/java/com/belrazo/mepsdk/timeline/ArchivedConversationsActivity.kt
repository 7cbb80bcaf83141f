/*
 * Hosts the archived conversations screen by inflating its layout, with no other setup of its own.
 */
package com.belrazo.mepsdk.timeline

import android.os.Bundle
import app.resources.LayoutRes
import app.ui.BaseActivity

class ArchivedConversationsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(LayoutRes.activity_archived_conversations)
    }

}
