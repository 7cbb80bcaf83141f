package chatmodel;

/**
 * A binder's category as the SDK hands it to the host.
 */
public interface CategoryItem {
}
