package com.elmerex.rmekonnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The app's manifest and packed resources load: its dashboard layout inflates in an AppCompat
 * activity themed by the manifest's AppTheme, with the app's own ids, strings and colours. A plain
 * Application stands in for MainApplication, whose start is not this test's job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    @Test
    public void dashboardLayoutInflatesInAppTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // AppCompat refuses a theme that is not Theme.AppCompat, so this runs only in AppTheme.
        activity.setContentView(R.layout.fragment_rmek_dashboard);

        TextView greetings = activity.findViewById(R.id.tvGreetings);
        assertTrue(greetings instanceof AppCompatTextView);
        assertEquals(activity.getColor(R.color.white), greetings.getCurrentTextColor());
        assertTrue(activity.findViewById(R.id.imgLogo) instanceof ImageView);
        View bar = (View) activity.findViewById(R.id.imgLogo).getParent();
        assertEquals(0xFF1565C0, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals("Logout", ((TextView) activity.findViewById(R.id.ivBtnLogout)).getText().toString());
        assertEquals("RME Konnect", activity.getString(R.string.app_name));
        TypedValue primary = new TypedValue();
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true);
        assertEquals(0xFF1565C0, primary.data);
        assertTrue(activity.getDrawable(R.drawable.ic_privy_colored_logo) instanceof BitmapDrawable);
    }
}
