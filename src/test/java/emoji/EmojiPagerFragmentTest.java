/*
 * Robolectric tests of the emoji picker fragment, added with commitNow to a bare FragmentActivity
 * so its view exists at once. Page counts are derived from Emojicon's lists for types 1 to 5 at 32
 * emojis a page. They are checked against the pager's adapter and the fragment's pageStarts. A tab
 * click must move both the pager and the selection, and insertEmoji must replace a selection given
 * end before start.
 */
package emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.widget.CustomViewPager;
import com.belrazo.mepsdk.emojicon.Emojicon;
import com.elmerex.rmekonnect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.ViewIds;

/** The emoji picker screen: one page per 32 emojis of each type, and a tab per type that jumps to its first page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // a plain Application: no SDK start-up needed here
public class EmojiPagerFragmentTest {

    private static EmojiPagerFragment showPicker() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).create().start().resume().get();
        // The app theme is set before the fragment is added, so the picker's views are inflated
        // with it.
        activity.setTheme(R.style.AppTheme);
        EmojiPagerFragment picker = EmojiPagerFragment.newInstance();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, picker).commitNow();
        return picker;
    }

    private static int pagesOf(int type) {
        // Ceiling division: 70 emojis give (70 + 31) / 32 = 3 pages, 64 give 2, and none give 0.
        return (Emojicon.getEmojiesByType(type).length + 31) / 32;
    }

    @Test
    public void showsEveryTypesPagesAndSelectsTheFirstTab() {
        EmojiPagerFragment picker = showPicker();
        View root = picker.requireView();

        CustomViewPager pager = root.findViewById(ViewIds.emojisPager);
        int total = 0;
        // Type t sits at index t - 1 of pageStarts, which holds the sum of the pages of all
        // earlier types; if type 1 had 3 pages, pageStarts[1] would be 3.
        for (int type = 1; type <= 5; type++) {
            assertEquals(total, picker.pageStarts[type - 1]);
            total += pagesOf(type);
        }
        assertEquals(total, pager.getAdapter().getCount());
        assertTrue(root.findViewById(ViewIds.emojisTab0).isSelected());
    }

    @Test
    public void aTabJumpsToItsTypesFirstPageAndTakesTheSelection() {
        EmojiPagerFragment picker = showPicker();
        View root = picker.requireView();

        root.findViewById(ViewIds.emojisTab3).performClick();

        CustomViewPager pager = root.findViewById(ViewIds.emojisPager);
        // Tab 3 pairs with pageStarts[3], the fourth type, since both count from zero.
        assertEquals(picker.pageStarts[3], pager.getCurrentItem());
        assertTrue(root.findViewById(ViewIds.emojisTab3).isSelected());
        assertFalse(root.findViewById(ViewIds.emojisTab0).isSelected());
    }

    @Test
    public void anEmojiReplacesTheSelectionWhicheverWayItRuns() {
        EditText field = new EditText(Robolectric.buildActivity(FragmentActivity.class).create().get());
        Emojicon smile = Emojicon.ofCodePoint(0x1F604);

        field.setText("abcd");
        // Anchor 3, focus 1: the selection runs backwards over "bc", which must be replaced whole,
        // leaving "a", the emoji and "d".
        field.setSelection(3, 1);
        EmojiPagerFragment.insertEmoji(field, smile);
        assertEquals("a" + smile.getEmoji() + "d", field.getText().toString());
    }
}
