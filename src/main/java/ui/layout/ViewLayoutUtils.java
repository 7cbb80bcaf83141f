/*
 * Static helper reporting whether a view has been through layout.
 */
package ui.layout;

import android.view.View;

public class ViewLayoutUtils {
    public static boolean isLaidOut(View view) {
        return view.isLaidOut();
    }
}
