/*
 * Decides whether the guest join screen may open for a binder and, if it may, starts
 * AnonymousJoinFragment inside MXStackActivity. openBinder passes a parcel-wrapped copy of the
 * binder, while openBinderWithData passes the supplied name, email and mobile number. Both require
 * guest join to be allowed and a video flag that fits the current user's role, and both return
 * true only when the screen was started.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import app.ApplicationDelegate;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.meet.AnonymousJoinFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.meet.MeetItem;

import org.parceler.Parcels;

public class BinderLauncher {
    /**
     * Opens the anonymous join screen for the binder when its video settings allow it.
     * Returns false when the screen is not shown.
     */
    public static boolean openBinder(UserBinder binder, Context context) {
        // openBinder refuses whenever isLoggingEnabled is true; openBinderWithData has no such
        // check.
        if (ApplicationDelegate.getInstance().isLoggingEnabled()) {
            return false;
        }

        if (!MeetFeatureConfig.isGuestJoinAllowed()) {
            return false;
        }
        // The host-video flag counts when the current user is the meet host, the participant-video
        // flag counts otherwise, and the all-video flag admits anyone. Because && binds tighter
        // than ||, each role test pairs only with its own flag.
        if (new MeetItem(binder).getHost().isMyself() && binder.isHostVideoOn() ||
                !new MeetItem(binder).getHost().isMyself() && binder.isParticipantVideoOn() ||
                binder.isAllVideoOn()) {
            Bundle args = new Bundle();
            UserBinderVO binderVO = new UserBinderVO();
            // The binder is copied into a view object and wrapped by Parceler so it can travel in
            // the Bundle under the "UserBinderVO" key.
            binderVO.copyFrom(binder);
            Parcelable parcelVO = Parcels.wrap(binderVO);
            args.putParcelable("UserBinderVO", parcelVO);
            UiUtils.startFragmentActivity(context, MXStackActivity.class,
                    AnonymousJoinFragment.class,
                    args);
            return true;
        } else {
            return false;
        }
    }

    public static boolean openBinderWithData(UserBinder binder, Context context, String firstName, String lastName, String email, String mobileNum) {
        if (!MeetFeatureConfig.isGuestJoinAllowed()) {
            return false;
        }

        if (new MeetItem(binder).getHost().isMyself() && binder.isHostVideoOn() ||
                !new MeetItem(binder).getHost().isMyself() && binder.isParticipantVideoOn() ||
                binder.isAllVideoOn()) {
            // These arguments carry only the guest's details; the binder itself is not put into
            // the Bundle.
            Bundle args = AnonymousJoinFragment.newArguments(firstName, lastName, email, mobileNum);
            UiUtils.startFragmentActivity(context, MXStackActivity.class,
                    AnonymousJoinFragment.class,
                    args);
            return true;
        } else {
            return false;
        }
    }
}
