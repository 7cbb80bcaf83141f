/*
 * Turns binder selection into forwarding. Tapping a binder the user can edit records it and shows
 * a confirmation dialog that carries its title. Confirming finishes the activity and asks the
 * presenter to forward that binder with this fragment's arguments. The chosen binder is saved as a
 * wrapped UserBinderVO and read back in onCreate, so it survives recreation.
 */
package app.binder.list2;

import android.content.DialogInterface;
import android.os.Bundle;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import app.resources.StringRes;

public class ForwardBinderFragment extends SelectBinderFragment {

    private UserBinder selectedBinder;

    /**
     * Finishes the activity first and then forwards; when there is no presenter, nothing is
     * forwarded.
     */
    private void onForwardConfirmed(DialogInterface dialog, int which) {
        UiUtils.finishActivity(getActivity());
        if (presenter != null) {
            ((SelectBinderPresenter)presenter).forwardBinder(selectedBinder, getArguments());
        }
    }

    private void showConfirmDialog(UserBinder binder) {
        if (binder == null) {
            Log.w("forward_binder_fragment", "showActionConfirmDialog: invalid binder!");
            return;
        }
        new dialog.AlertDialogBuilder(requireContext()).withTitle(StringRes.confirm_dialog_title).withMessage(BinderUtil.getBinderTitle(binder)).setPositiveButton(StringRes.confirm_dialog_positive,
                (dialog, which) -> onForwardConfirmed(dialog, which)).setNegativeButton(StringRes.confirm_dialog_negative, null).showDialog();
    }

    /**
     * Returning false hides the select icon on every row, since the inherited bindView shows that
     * icon only when this method returns true.
     */
    @Override
    protected boolean canSelectBinder(UserBinder binder) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            UserBinderVO vo = Parcels.unwrap(
                    savedInstanceState.getParcelable("UserBinderVO"));
            if (vo != null) {
                selectedBinder = vo.toUserBinder();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (selectedBinder != null) {
            UserBinderVO vo = new UserBinderVO();
            vo.copyFrom(selectedBinder);
            outState.putParcelable("UserBinderVO", Parcels.wrap(vo));
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Replaces the base selection, which would open folder or file pickers, with an
     * edit-permission check followed by the confirmation dialog.
     */
    @Override
    protected void onBinderSelected(UserBinder binder) {
        if (!BinderListPresenter.hasEditPermission(binder)) {
            Log.w("forward_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        selectedBinder = binder;
        showConfirmDialog(binder);
    }

}
