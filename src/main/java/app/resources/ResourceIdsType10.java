/*
 * Holds one int constant whose name is its own value in hexadecimal.
 */
package app.resources;

public final class ResourceIdsType10 {
    public static final int ID_7F100002 = 2131755010;
}
