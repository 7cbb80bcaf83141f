package com.belrazo.meetsdk.share;

import android.content.Context;
import android.util.AttributeSet;

import com.belrazo.binder.ui.pager.BinderPager;

import app.talvavia.MeetPagerPresenter;
import app.payload.TaggedPayload;

/**
 * @Description: This class represents pager view.
 */
public class MeetBinderPager extends BinderPager {

    public MeetBinderPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected void createPresenter() {
        // Overrides the base hook so this pager uses a MeetPagerPresenter.
        presenter = new MeetPagerPresenter();
    }

    /**
     * Re-declared only to carry the subscriber annotation here; handling stays in the base class.
     */
    @jv.j_2
    @Override
    public void onSubscribeEvent(TaggedPayload payload) {
        super.onSubscribeEvent(payload);
    }

    @Override
    protected void registerEventBus() {
        jv.c_2.c().o(this);
    }

    @Override
    protected void unregisterEventBus() {
        jv.c_2.c().s(this);
    }
}
