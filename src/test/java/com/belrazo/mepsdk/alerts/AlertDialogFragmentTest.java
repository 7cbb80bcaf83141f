/*
 * Robolectric tests of AlertDialogFragment's callbacks to the fragment that shows it. HostActivity
 * gives the dialog an AppCompat theme, startHost attaches a HostFragment, and showFrom builds the
 * dialog, shows it under that fragment and runs pending main-thread work. Each test clicks one
 * dialog button, drains the looper again and checks the exact order of events the host recorded.
 */
package com.belrazo.mepsdk.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
// A plain Application: no SDK start-up needed here.
@Config(application = android.app.Application.class)
public class AlertDialogFragmentTest {

    public static class HostActivity extends FragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the AppCompat AlertDialog is built under an AppCompat
            // theme, which it requires.
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }
    }

    public static class HostFragment extends Fragment implements AlertDialogFragment.DialogCallback {
        /**
         * Callback names in the order they arrive; the tests compare the whole list, so an extra
         * or reordered callback fails them.
         */
        final List<String> events = new ArrayList<>();
        /**
         * The dialog passed to onDialogResult, kept so a test can check it is the shown instance
         * and read its arguments.
         */
        AlertDialogFragment last;

        @Override
        public void onDialogResult(AlertDialogFragment dialog) {
            events.add("result");
            last = dialog;
        }

        @Override
        public void onDialogCancel(AlertDialogFragment dialog) {
            events.add("cancel");
        }

        @Override
        public void onDialogShow(AlertDialogFragment dialog) {
            events.add("show");
        }

        @Override
        public void onDialogDismiss(AlertDialogFragment dialog) {
            events.add("dismiss");
        }
    }

    private AlertDialogFragment showFrom(HostFragment host, AlertDialogFragment.Builder builder) {
        AlertDialogFragment dialog = builder.create();
        // Shown through the child fragment manager, so the host fragment is the dialog's parent,
        // where the tests expect the callbacks.
        dialog.show(host.getChildFragmentManager(), "confirm");
        // Runs the queued show on the main looper, so "show" is already recorded when this
        // returns.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private HostFragment startHost() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        HostFragment host = new HostFragment();
        // commitNow attaches the host at once, so requireContext and getChildFragmentManager work
        // right after.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
        return host;
    }

    @Test
    public void positiveButtonReportsTheResultToTheParentWithTheCallersArguments() {
        HostFragment host = startHost();
        Bundle extras = new Bundle();
        extras.putString("item_id", "42");
        AlertDialogFragment dialog = showFrom(host, new AlertDialogFragment.Builder(host.requireContext())
                .setTitle("Delete?").setPositiveButton("Delete").setNegativeButton("Cancel").setExtras(extras));

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dismissal queued by the click finish, so "dismiss" is recorded before the
        // asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("show", "result", "dismiss"), host.events);
        assertSame(dialog, host.last);
        // The extras given to the builder come back as the dialog's arguments.
        assertEquals("42", host.last.getArguments().getString("item_id"));
    }

    @Test
    public void negativeButtonReportsACancel() {
        HostFragment host = startHost();
        AlertDialogFragment dialog = showFrom(host, new AlertDialogFragment.Builder(host.requireContext())
                .setMessage("Leave?").setPositiveButton("Leave").setNegativeButton("Stay"));

        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The negative button yields "cancel" instead of "result".
        assertEquals(List.of("show", "cancel", "dismiss"), host.events);
    }
}
