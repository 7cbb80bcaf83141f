/*
 * Holds int constants whose names give their values in hexadecimal, e.g. ID_7F090005 is
 * 0x7F090005.
 */
package app.resources;

public final class ResourceIdsType09 {
    public static final int ID_7F090000 = 2131296256;
    public static final int ID_7F090001 = 2131296257;
    public static final int ID_7F090002 = 2131296258;
    public static final int ID_7F090005 = 2131296261;
}
