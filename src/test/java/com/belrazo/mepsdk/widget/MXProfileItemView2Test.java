/*
 * Builds MXProfileItemView2 in a plain Activity with a hand-made attribute set and checks what the
 * view inflated. The title attribute points at a string resource and must appear, resolved, in the
 * title view and from getTitle. The icon and subtitle, which get no attributes, stay hidden.
 */
package com.belrazo.mepsdk.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmerex.rmekonnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.StringRes;
import app.resources.ViewIds;

/** The profile item inflates its layout from the packed resources and applies its attributes to the views it finds. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // a plain Application: no SDK start-up needed here
public class MXProfileItemView2Test {

    @Test
    public void inflatesItsLayoutAndShowsTitleFromAttributes() {
        // The activity is given AppTheme before the view is built, so the view's layout and
        // attributes resolve in the app's theme.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        // The title is given as a resource reference rather than literal text, so the view must
        // resolve it to the string.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.title, "@string/profile_groups_message")
                .build();

        MXProfileItemView2 item = new MXProfileItemView2(activity, attrs);

        TextView title = item.findViewById(ViewIds.itemTitle);
        // Compared with the string looked up directly, so the test holds whatever the resource's
        // wording is.
        assertEquals(activity.getString(StringRes.profile_groups_message), title.getText().toString());
        assertEquals(title.getText(), item.getTitle());
        // With no icon or subtitle attributes set, both views are GONE rather than left empty and
        // visible.
        assertEquals(View.GONE, item.<ImageView>findViewById(ViewIds.itemIcon).getVisibility());
        assertEquals(View.GONE, item.<TextView>findViewById(ViewIds.itemSubtitle).getVisibility());
    }
}
