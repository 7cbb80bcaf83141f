/*
 * Screen for a new meeting request, built on NewActionFragment. The factory stores the destination
 * binder id and the request source in the arguments. The view model is scoped to the activity, so
 * the title reflects whatever meetInputData holds there.
 */
package com.belrazo.mepsdk.meeting

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.res.ResourceIdsMain
import app.resources.StringRes
import com.belrazo.mepsdk.action.NewActionFragment

class MeetRequestFragment : NewActionFragment<MeetRequestViewModel>() {
    companion object Factory {
        fun newInstance(desktopBinderId: String?): Fragment {
            val fragment: Fragment = MeetRequestFragment()
            val bundle = Bundle()
            // A null binder id is stored as an empty string; the request source matches what
            // getRequestFrom returns.
            bundle.putString("dest_binder_id", desktopBinderId ?: "")
            bundle.putString("REQUEST_FROM", "NEW_MEET_REQUEST")
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun createViewModel(): MeetRequestViewModel {
        // Activity scope lets this fragment share one MeetRequestViewModel with the other
        // fragments of the same activity.
        return ViewModelProvider(requireActivity())[MeetRequestViewModel::class.java]
    }

    override fun getTypeIconRes(): Int {
        return ResourceIdsMain.typeIcon
    }

    override fun getTitleText(): String {
        // With neither a session nor a host set, the title reads as a new request; otherwise it
        // shows the details title.
        return if (viewModel.meetInputData.session == null && viewModel.meetInputData.host == null) {
            requireContext().getString(StringRes.newMeetingRequest)
        } else {
            requireContext().getString(StringRes.meetingRequestDetails)
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_MEET_REQUEST"
    }

    override fun isAddFileAllowed(): Boolean {
        return false
    }
}
