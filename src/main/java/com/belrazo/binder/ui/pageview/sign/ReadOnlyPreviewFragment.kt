/*
 * Shows a file page without editing controls. On view creation it reads the Parceler-wrapped
 * BinderFileVO from the arguments, converts it to a SignatureFile and starts the sign flow with
 * it. The menu is emptied, and the action panel hides its flipper and switches to view-only.
 */
package com.belrazo.binder.ui.pageview.sign

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.ui.pageview.PageViewFragment
import com.belrazo.binder.ui.vo.BinderFileVO
import org.parceler.Parcels

class ReadOnlyPreviewFragment : PageViewFragment() {
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        val binderFileVO: Parcelable? = if (arguments != null) {
            // From Android 13 the typed getParcelable overload is used; older releases use the
            // untyped one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arguments.getParcelable("BinderFileVO", Parcelable::class.java)
            } else {
                arguments.getParcelable<Parcelable>("BinderFileVO")
            }
        } else {
            null
        }
        startSignFlow(Parcels.unwrap<BinderFileVO>(binderFileVO).toSignatureFile())
    }

    override fun checkButtons(fileAo: EntityBase?) {
        actionPanel.hideFlipper()
        actionPanel.setViewOnly(true)
    }

    override fun resetDrawingSettings() {}

    companion object {
        fun newInstance(args: Bundle?): ReadOnlyPreviewFragment {
            // The arguments are copied into a fresh Bundle, so later changes to the caller's
            // bundle do not reach this fragment.
            return ReadOnlyPreviewFragment().apply { arguments = Bundle().apply { putAll(args) } }
        }
    }
}
