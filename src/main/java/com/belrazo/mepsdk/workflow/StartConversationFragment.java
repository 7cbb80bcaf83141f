/*
 * Shows another user's profile card with a button that asks the server to set up a conversation
 * with them, then publishes the resulting binder on the default EventBus. The user comes from a
 * wrapped UserRelationVO argument, and onCreate creates and initializes a
 * StartConversationPresenter with it. onViewCreated fills the card and attaches this fragment as
 * the view, onDestroyView detaches it and onDestroy cleans the presenter up. In between, the
 * presenter reports back through showProgress, hideProgress, showConversationError and showBinder.
 */
package com.belrazo.mepsdk.workflow;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.feed.CoreManager;
import app.feed.model.BinderHolder;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.MvpFragment;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

public class StartConversationFragment extends MvpFragment<StartConversationPresenter> implements StartConversationView {
    private MXCoverView coverView;
    private TextView nameText;
    private TextView emailText;
    private TextView detailText;
    private Button actionButton;
    /**
     * Time of the last accepted click, in elapsedRealtime milliseconds. Zero lets the first click
     * through, since elapsedRealtime counts from boot.
     */
    private long lastClickTime = 0;
    private StartConversationPresenter presenter;

    private UserRelation userRelation;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a "UserRelationVO" argument, userRelation stays null and the presenter is
        // initialized with null.
        if (getArguments().containsKey("UserRelationVO")) {
            UserRelationVO vo = Parcels.unwrap(getArguments().getParcelable("UserRelationVO"));
            userRelation = vo.toUserRelation();
        }
        presenter = new StartConversationPresenter();
        presenter.initialize(userRelation);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        coverView = view.findViewById(ViewIds.cover_view);
        nameText = view.findViewById(ViewIds.name_text);
        emailText = view.findViewById(ViewIds.subtitle_text);
        detailText = view.findViewById(ViewIds.detail_text);
        actionButton = view.findViewById(ViewIds.start_conversation_button);
        actionButton.setOnClickListener(v -> onActionClicked(v));
        // The cover and name come from the relation. The subtitle shows the full display name and
        // is hidden when that name is empty.
        CoverViews.showMemberAvatarOrSelf(coverView, userRelation, false);
        String userName = ActorNames.getFallbackName(userRelation);
        nameText.setText(userName);
        String selfEmail = CoreManager.getInstance()
                .getUserManager()
                .getCurrentUser()
                .getEmail();
        // The description string receives the user's name and then the current user's email twice,
        // as its three format arguments.
        detailText.setText(getString(StringRes.start_conversation_description, userName, selfEmail, selfEmail));
        String fullName = MepUiUtil.getFullDisplayName(userRelation);
        emailText.setText(fullName);
        emailText.setVisibility(TextUtils.isEmpty(fullName) ? View.GONE : View.VISIBLE);
        // Attached last, so any presenter callback that arrives before this point finds no view
        // and is dropped.
        presenter.attachView(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        presenter.cleanup();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_start_conversation, container, false);
        return rootView;
    }

    @Override
    public void showConversationError() {
        MXAlertDialog.showAlert(getActivity(),
                getString(StringRes.start_conversation_error_title),
                getString(StringRes.start_conversation_error_message),
                StringRes.dialog_ok,
                StartConversationFragment::onDialogConfirmed);
    }

    @Override
    public void showBinder(UserBinder binder) {
        // Any subscriber registered on the default EventBus for BinderHolder receives the binder;
        // this fragment does not open it itself.
        org.greenrobot.eventbus.EventBus.getDefault().post(new BinderHolder(binder));
    }

    private void onActionClicked(View view) {
        // elapsedRealtime is monotonic, so changes to the wall clock cannot unlock or block the
        // button. For example, an accepted click at 5000 ms blocks one at 5600 ms and leaves
        // lastClickTime at 5000, while a click at 6100 ms is accepted.
        long clickTimestamp = SystemClock.elapsedRealtime();
        if (clickTimestamp - lastClickTime < 1000) {
            // Ignore repeated clicks within one second of the previous one.
            return;
        }
        lastClickTime = clickTimestamp;
        presenter.startConversation(userRelation);
    }

    /**
     * Nothing needs to happen after the error dialog is dismissed.
     */
    private static void onDialogConfirmed() {
    }
}
