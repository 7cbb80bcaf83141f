/*
 * A binder list that returns the tapped binder to the calling activity and leaves the current
 * binder out. ViewIntentHandler launches it for result after saving a shared URI. A tap passes a
 * confirmation and then an edit-permission check before the activity finishes with the binder
 * attached.
 */
package app.share;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import app.binder.list2.BinderListPresenter;
import app.binder.list2.SelectBinderFragment;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.util.Log;

public class BinderPickerFragment extends SelectBinderFragment {
    private static final String TAG = "b";

    @Override
    protected boolean shouldShowCurrentBinder() {
        return false;
    }

    @Override
    public void onListItemClick(final ListView l, final View v, final int position, final long id) {
        AndroidUtils.hideSoftKeyboard2(getActivity(), v);
        // A null item finishes the activity with RESULT_CANCELED and no data.
        final UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        if (binder == null) {
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
            return;
        }
        // openBinder runs only from the confirm listener, so nothing is returned until the user
        // accepts.
        AndroidUtils.showConfirmIfBound(
                getContext(),
                true,
                binder,
                null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBinder(binder);
                    }
                }
        );
    }

    private void openBinder(UserBinder binder) {
        // A binder without edit permission is ignored, and the picker stays open.
        if (!BinderListPresenter.hasEditPermission(binder)) {
            Log.w(TAG, "onBinderClick(), you're viewer!");
            return;
        }

        Intent data = new Intent();
        // Reuses the fragment's arguments, so whatever the caller passed comes back with the
        // result. The binder is added as a Parceler-wrapped UserBinderVO under
        // "extra_open_in_binder".
        Bundle bundle = getArguments();
        if (bundle == null) {
            bundle = new Bundle();
        }
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(binder);
        bundle.putParcelable("extra_open_in_binder", org.parceler.Parcels.wrap(userBinderVO));
        data.putExtras(bundle);
        UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, data);
    }
}
