package theme;

/**
 * The theme colors under the name most screens import: the same class as app.theme.ThemeColors,
 * whose static methods this name reaches.
 */
public final class ThemeColors extends app.theme.ThemeColors {

    private ThemeColors() {
        super(0, 0, 0);
    }
}
