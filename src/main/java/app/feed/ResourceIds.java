/*
 * Exposes one integer resource id constant, fixed in a static initializer.
 */
package app.feed;

public final class ResourceIds {

    public static final int RESOURCE_ID;

    static {
        RESOURCE_ID = 2132083889;
    }

}
