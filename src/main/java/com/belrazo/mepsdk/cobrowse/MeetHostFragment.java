/*
 * Hosts the live meeting screen. In onCreate it builds and initializes a LiveMeetPresenter, or
 * finishes the activity when ApplicationDelegate is not initialized. In onViewCreated it finds or
 * adds a GridParticipantFragment in the participant container, registers itself for that grid's
 * flings and attaches itself to the presenter. A fling on the grid calls setControlsVisible.
 */
package com.belrazo.mepsdk.cobrowse;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import app.ApplicationDelegate;

import com.belrazo.binder.ui.meet.LiveMeetPresenter;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;

import app.meet.AbsMeetFragment;
import participant.GridParticipantFragment;
import app.resources.ViewIds;

public class MeetHostFragment extends AbsMeetFragment implements GridParticipantFragment.FlingListener {

    private GridParticipantFragment presenter;

    @Override
    protected void leaveMeetSession() {
        super.leaveMeetSession();
    }

    @Override
    protected void onMeetFinished() {
        super.finishMeetActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returning early leaves meetPresenter null, which is why onViewCreated checks it before
        // attachView.
        if (!ApplicationDelegate.isInitialized()) {
            // Checking isFinishing first means finish is not requested a second time.
            if (!getActivity().isFinishing()) {
                getActivity().finish();
            }
            return;
        }
        meetPresenter = new LiveMeetPresenter();
        meetPresenter.initialize(null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentManager fm = super.getChildManager();
        // Reusing a grid already in the container keeps a second GridParticipantFragment from
        // being added when child fragments are restored.
        presenter = (GridParticipantFragment) FragmentDialogHelper.findFragment(fm,
                ViewIds.participant_container);
        if (null == presenter) {
            presenter = new GridParticipantFragment();
            FragmentDialogHelper.addFragment(fm, presenter, null, ViewIds.participant_container);
        }
        // The listener is set on both paths, so a restored grid also reports its flings to this
        // fragment.
        presenter.setListener11(this);
        if (meetPresenter != null) {
            meetPresenter.attachView(this);
        }

    }

    /**
     * A fling, or a tap outside the tiles, on the participant grid shows or hides the call
     * controls.
     */
    @Override
    public void onFlingDetected() {
        setControlsVisible(false, true);
    }
}
