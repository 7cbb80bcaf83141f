package app.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;
import org.robolectric.util.ReflectionHelpers;

/**
 * On a device each start of the app is a new process, whose account holds no server domain until
 * MepClient sets it up. Robolectric runs every test in one process and resets only the framework's
 * state between tests; this clears the account's server values too (registered in
 * META-INF/services), so each test's application sets up its server as a new process does, and
 * drops the profile interactor, which a new process builds on its own client core and subscribes
 * to that core's user and tags, and the local broadcast manager, which delivers to receivers with
 * the application it was first made with. Nor does a new process's meet event bus hold the
 * presenters of the screens and sessions an earlier test left open.
 */
public class ProcessStartReset implements ShadowProvider {
    @Override
    public void reset(ClassTracker classTracker) {
        for (String field : new String[] {"email", "displayName", "sessionToken"}) {
            ReflectionHelpers.setField(account2.AccountManager.getInstance(), field, null);
        }
        ReflectionHelpers.setStaticField(com.belrazo.binder.model.interactor.MyProfileInteractorImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(androidx.localbroadcastmanager.content.LocalBroadcastManager.class, "mInstance", null);
        List<?> subscribers = ReflectionHelpers.getStaticField(com.belrazo.binder.ui.meet.MeetEventBus.class, "pendingEvents");
        for (Object subscriber : new ArrayList<>(subscribers)) {
            com.belrazo.binder.ui.meet.MeetEventBus.unregister(subscriber);
        }
    }

    @Override
    public String[] getProvidedPackageNames() {
        return new String[0];
    }

    @Override
    public Collection<Map.Entry<String, String>> getShadows() {
        return Collections.emptyList();
    }
}
