package app.ui;

/**
 * The presenter-driven screen base under the name part of the screens import: the same base as
 * BaseFragment3.
 *
 * @param <T> the presenter or view type the screen is written against
 */
public abstract class MvpFragment<T> extends BaseFragment3<T> {
}
