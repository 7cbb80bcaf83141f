package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belrazo.binder.model.SdkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apimodel.ApiRequest;
import rpc.BinderService;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppInteractorImplTest {
    private BinderService sdk;
    private final Object[] result = new Object[3];

    @Before
    public void setUp() {
        sdk = SdkManager.initSdk();
    }

    private Callback<Boolean> recording() {
        return new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean value) {
                result[0] = value;
            }

            @Override
            public void onError3(int code, String message) {
                result[1] = code;
                result[2] = message;
            }
        };
    }

    @Test
    public void appStatisticsAreStoredForTheSignedInUser() {
        ApiRequest signIn = new ApiRequest("LINK_WITH_ACCESS_TOKEN");
        signIn.addParam("access_token", "alice");
        sdk.startRequest(signIn, null);

        new AppInteractorImpl().updateAppStatistics2("{\"launches\":3}", recording());

        assertEquals(Boolean.TRUE, result[0]);
        assertEquals("{\"launches\":3}", sdk.getAccessToken(sdk.getUserId(), "", "app_stats"));
    }

    @Test
    public void aFailedRequestReachesOnError3WithCodeAndMessage() {
        new AppInteractorImpl().updateAppStatistics2("{}", recording());

        assertNull(result[0]);
        assertEquals(401, result[1]);
        assertEquals("not signed in", result[2]);
    }
}
