package com.belrazo.binder.ui.freemium

import android.content.Context
import android.content.Intent
import android.os.Bundle
import app.feed.model.ActionResult
import jv.c_2
import jv.j_2

class InternalProjectActivity : FreemiumProjectActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        c_2.c().o(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        c_2.c().s(this)
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context) = Intent(context, InternalProjectActivity::class.java)
    }

    @j_2
    fun onSubscribeEvent(evt: ActionResult) {
        if (evt.code == 240) {
            getProjectHeader().update(false, true)
         }
    }
}
