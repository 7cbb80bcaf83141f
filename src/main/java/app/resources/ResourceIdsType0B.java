/*
 * Holds int constants named by their hexadecimal value; ID_7F0B004F is 0x7F0B004F, or 2131427407.
 */
package app.resources;

public final class ResourceIdsType0B {
    public static final int ID_7F0B004F = 2131427407;
    public static final int ID_7F0B0050 = 2131427408;
    public static final int ID_7F0B0051 = 2131427409;
    public static final int ID_7F0B0055 = 2131427413;
}
