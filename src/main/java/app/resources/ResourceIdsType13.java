/*
 * Holds int constants, each named by its own value written in hexadecimal.
 */
package app.resources;

public final class ResourceIdsType13 {
    public static final int ID_7F130002 = 2131951618;
    public static final int ID_7F130004 = 2131951620;
    public static final int ID_7F130005 = 2131951621;
}
