/*
 * Matches the link identity exactly and case-sensitively: three literals, including "JWT" and
 * "app", map to dedicated handlers, and anything else to the default.
 */
package app.quicklink;

import com.belrazo.mepsdk.binderlist.WebApp;

/**
 * Factory creates the specific quicklink handler.
 */
public class QuickLinkHandlerFactory {

    public static QuickLinkHandler createHandler(WebApp quickLink) {
        // A new handler is built on every call.
        switch (quickLink.getIdentity()) {
            case "JWT":
                return new JwtQuickLinkHandler();

            case "stonehage":
                return new SrlQuickLinkHandler();

            case "app":
                return new AppSchemeQuickLinkHandler();

            default:
                return new DefaultQuickLinkHandler();
        }
    }

}
