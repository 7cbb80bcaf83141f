package app.ui;

/**
 * The base fragment under the name part of the screens import: the same base as BaseFragment3.
 *
 * @param <T> the presenter or view type the screen is written against
 */
public abstract class BaseFragment<T> extends BaseFragment3<T> {

    public static final String TAG = "BaseFragment";

    /** A screen that handles the back key itself; the activity's own BackPressHandler. */
    public interface BackPressHandler extends BaseActivity.BackPressHandler {
    }
}
