/*
 * Inflates fragment_meet_layout into the inherited rootView without attaching it to the container.
 * It does nothing else after the view is created.
 */
package com.belrazo.mepsdk.cobrowse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.resources.LayoutRes;
import app.ui.BaseFragment2;

public class MeetLayoutFragment extends BaseFragment2 {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(LayoutRes.fragment_meet_layout, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
