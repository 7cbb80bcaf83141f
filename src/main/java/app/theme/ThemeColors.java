/*
 * Two unrelated halves share this class. Instances are fixed triples of primary, primary-container
 * and on-primary colors, made by forLightMode or forDarkMode from Material's Scheme. The static
 * half is one private resolver, resolveAttr, behind every public color lookup: each View form
 * passes view.getContext(), each two-argument form passes 0 as the default, and none adds steps of
 * its own. isLight and isColorLight share one luminance test; no method here keeps state between
 * calls.
 */
package app.theme;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.google.android.material.color.utilities.Scheme;

/**
 * Colors of the current theme. The color ids the screens pass (ColorIds) are theme attributes:
 * each is resolved in the theme of the given view or context, whether the theme sets it to a
 * color value or to a color resource. An attribute the theme does not set gives the default
 * (0 when none is given). The screens call this under several names; they all resolve the same
 * way.
 * <p>
 * An instance holds the key colors of a Material color scheme made from a branding color,
 * for the light or the dark mode.
 */
public class ThemeColors {

    /**
     * Fixed at construction and exposed only through getters, so an instance never changes after
     * it is built.
     */
    private final int primary;
    private final int primaryContainer;
    private final int onPrimary;

    /**
     * Protected, so outside this package a caller gets instances through the two factories or a
     * subclass; the values are stored unchecked.
     */
    protected ThemeColors(int primary, int primaryContainer, int onPrimary) {
        this.primary = primary;
        this.primaryContainer = primaryContainer;
        this.onPrimary = onPrimary;
    }

    /** The color of text and icons drawn on the primary color. */
    public int getOnPrimary() {
        return onPrimary;
    }

    public int getPrimary() {
        return primary;
    }

    public int getPrimaryContainer() {
        return primaryContainer;
    }

    /** The Material scheme of the light mode made from the branding color. */
    public static ThemeColors forLightMode(int seedColor) {
        // Scheme.light derives the full tonal scheme from the seed; only the primary, primary
        // container and on-primary roles are kept.
        Scheme scheme = Scheme.light(seedColor);
        return new ThemeColors(scheme.getPrimary(), scheme.getPrimaryContainer(), scheme.getOnPrimary());
    }

    /** The Material scheme of the dark mode made from the branding color. */
    public static ThemeColors forDarkMode(int seedColor) {
        // Same three roles, taken from the dark scheme of the same seed.
        Scheme scheme = Scheme.dark(seedColor);
        return new ThemeColors(scheme.getPrimary(), scheme.getPrimaryContainer(), scheme.getOnPrimary());
    }

    /** Whether dark text reads better on this color (its luminance is above one half). */
    public static boolean isColorLight(int color) {
        // calculateLuminance gives relative luminance from 0 (black) to 1 (white) on linearized
        // channels: white gives 1.0 and returns true, mid grey 0xFF808080 about 0.22 and returns
        // false, and exactly 0.5 returns false since the test is strict.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }

    public static boolean isLight(int color) {
        // Delegates, so it gives the same answer as isColorLight for every color.
        return isColorLight(color);
    }

    private static int resolveAttr(Context context, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        // A null context or an attribute missing from the theme gives the default. With
        // resolveRefs true, references are followed, so value holds the final value.
        if (context == null || !context.getTheme().resolveAttribute(attr, value, true)) {
            return defaultColor;
        }
        // A theme that points the attribute at a color resource leaves a nonzero resourceId; the
        // color is then read from that resource for this context.
        if (value.resourceId != 0) {
            return ContextCompat.getColor(context, value.resourceId);
        }
        // A theme item set inline to #FF0000 has no resourceId and a color-int type, so its data,
        // 0xFFFF0000, is returned as is.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Any other type, such as a dimension or a string, gives the default instead of reading
        // its data as a color.
        return defaultColor;
    }

    /**
     * The View forms call getContext on the view first, so the view must be non-null; resolveAttr
     * covers only a null context.
     */
    public static int getColor(View view, int attr) {
        // With the default 0, a missing attribute and a theme color of transparent black both
        // return 0; use the three-argument form when they must be told apart.
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int getColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    /**
     * The Context forms accept a null context and then return the default.
     */
    public static int getColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int getColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int resolveColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolveColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolveColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int resolveColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int getThemeColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int getThemeColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int getThemeColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int getThemeColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int themeColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int themeColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int themeColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int themeColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int resolveViewColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolveViewColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolveViewColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int resolveViewColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    /**
     * The Context forms of this group take no view; they resolve in the given context's theme.
     */
    public static int getColorFromView(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int getColorFromView(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int getColorFromView(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int getColorFromView(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int requireColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int requireColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int requireColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    /**
     * A missing attribute returns defaultColor here too; nothing in this group throws when the
     * attribute is absent.
     */
    public static int requireColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int resolve(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolve(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolve(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int resolve(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int resolveColorAttr(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolveColorAttr(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolveColorAttr(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int resolveColorAttr(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    /**
     * The two-argument form's default is 0, as in every other group.
     */
    public static int resolveColorOrDefault(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolveColorOrDefault(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolveColorOrDefault(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int resolveColorOrDefault(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int getThemeColorOrDefault(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int getThemeColorOrDefault(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int getThemeColorOrDefault(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int getThemeColorOrDefault(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    /**
     * This View form resolves in the view's own context, as all View forms do.
     */
    public static int getColorFromContext(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int getColorFromContext(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int getColorFromContext(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    public static int getColorFromContext(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }

    public static int resolveThemeColor(View view, int attr) {
        return resolveAttr(view.getContext(), attr, 0);
    }

    public static int resolveThemeColor(View view, int attr, int defaultColor) {
        return resolveAttr(view.getContext(), attr, defaultColor);
    }

    public static int resolveThemeColor(Context context, int attr) {
        return resolveAttr(context, attr, 0);
    }

    /**
     * Like every public form, this adds nothing to resolveAttr, so a change to how colors are
     * resolved is made once there and reaches all groups.
     */
    public static int resolveThemeColor(Context context, int attr, int defaultColor) {
        return resolveAttr(context, attr, defaultColor);
    }
}
