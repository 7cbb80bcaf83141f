package dialogs;

import android.content.Context;

/**
 * The alert builder under the name this part of the screens imports: dialog.AlertDialogBuilder.
 */
public class AlertDialogBuilder extends dialog.AlertDialogBuilder {

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
