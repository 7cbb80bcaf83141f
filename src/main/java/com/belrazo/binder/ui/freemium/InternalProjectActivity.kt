/*
 * A project screen that listens on the default EventBus while alive. It registers after base
 * creation and unregisters on destroy. It refreshes the project header only when an ActionResult
 * with code 240 arrives.
 */
package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.feed.model.ActionResult
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class InternalProjectActivity : FreemiumProjectActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, InternalProjectActivity::class.java)
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread, so the header update
     * runs on whichever thread posted the event.
     */
    @Subscribe
    fun onSubscribeEvent(evt: ActionResult) {
        if (evt.code == 240) {
            getProjectHeader().update(false, true)
         }
    }
}
