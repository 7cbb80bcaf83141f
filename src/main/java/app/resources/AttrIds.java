/*
 * Holds four fixed int identifiers as public constants, with no behavior or state.
 */
package app.resources;

public final class AttrIds {
    public static final int resourceA = 2130903040;
    public static final int resourceB = 2130903045;
    public static final int resourceC = 2130903046;
    public static final int resourceD = 2130903047;

}
