/*
 * Pager view that plugs a MeetPagerPresenter into the BinderPager base and connects the view to
 * the default EventBus, registering and unregistering it in the base's hooks.
 */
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
        presenter = new MeetPagerPresenter();
    }

    @org.greenrobot.eventbus.Subscribe
    @Override
    public void onSubscribeEvent(TaggedPayload payload) {
        super.onSubscribeEvent(payload);
    }

    @Override
    protected void registerEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    protected void unregisterEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
