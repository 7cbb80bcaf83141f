package app.ui;

/**
 * The activity base under the name part of the screens import: the same base as BaseActivity.
 */
public abstract class ThemedActivity extends BaseActivity {
}
