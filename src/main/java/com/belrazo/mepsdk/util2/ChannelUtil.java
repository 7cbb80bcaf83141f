/*
 * Looks up one channel template by its sequence number. It builds a channel list interactor for
 * the current profile's binder description, asks it for all channels, and blocks the calling
 * thread for up to 500 ms until a callback delivers the list, then scans that list.
 */
package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.ChannelListInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class ChannelUtil {
    public static BinderTemplate getChannelById(final long channelId) {
        final ChannelListInteractorImpl channelListInteractor = new ChannelListInteractorImpl();
        final BinderSettingsInteractor userInteractor = MyProfileInteractorImpl.getInstance();
        channelListInteractor.init(userInteractor.getBinderDescription(), null);

        // The latch links the callback to this synchronous method; each callback counts it down
        // once.
        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<List<BinderTemplate>> result = new AtomicReference<>();

        channelListInteractor.retrieveChannels(new Callback<List<BinderTemplate>>() {
            @Override
            public void onError3(int errorCode, String message) {
                // An error stores an empty list, so the search below finds nothing and the method
                // returns null.
                result.set(new ArrayList<BinderTemplate>());
                latch.countDown();
            }

            @Override
            public void onSuccess(List<BinderTemplate> templates) {
                result.set(templates);
                latch.countDown();
            }
        });

        try {
            // The boolean result of await is ignored. On timeout the result is still null, so the
            // method returns null, and a callback that arrives later writes a value that is never
            // read.
            latch.await(500, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.e("MEPChannelUtil","Interrupted!");
            // Restores the interrupt flag so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }

        List<BinderTemplate> templates = result.get();
        if (templates != null) {
            for (BinderTemplate template : templates) {
                // The first template whose sequence equals channelId is returned.
                if (template.getSequence() == channelId) {
                    return template;
                }
            }
        }

        return null;
    }
}
