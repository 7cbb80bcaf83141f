package app.ui;

import static org.junit.Assert.assertNotNull;

import android.graphics.drawable.DrawableInflater;
import android.view.ContextThemeWrapper;
import android.widget.ProgressBar;

import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** The SDK's screens run in a localized context (BaseActivity.attachBaseContext). */
@RunWith(RobolectricTestRunner.class)
public class LocaleContextWrapperTest {

    @Test
    public void aScreensThemeInflatesTheMaterialSpinner() {
        // The inflater keeps drawable classes by name: one that an earlier spinner loaded would
        // hide the class loader these resources use.
        ReflectionHelpers.<Map<?, ?>>getStaticField(DrawableInflater.class, "CONSTRUCTOR_MAP").clear();
        // As AppCompat builds an activity's theme over its base context.
        ContextThemeWrapper screen = new ContextThemeWrapper(LocaleContextWrapper.wrap(MainApplication.getInstance(), null), R.style.AppTheme_NoActionBar);
        assertNotNull(new ProgressBar(screen).getIndeterminateDrawable());
    }
}
