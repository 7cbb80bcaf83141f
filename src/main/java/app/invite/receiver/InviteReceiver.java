/*
 * Reacts to invite broadcasts and ignores every other action. It chooses between two screens from
 * a boolean extra and passes the broadcast's extras on to the screen it starts.
 */
package app.invite.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.BroadcastActions;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.contacts.ContactListFragment;
import com.belrazo.mepsdk.invitation.InviteActivity;

public class InviteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if (BroadcastActions.ACTION_INVITE.equals(action)){
            // When the boolean extra is true, a stack activity showing the contact list fragment
            // is started; otherwise the invite activity is started. Both screens receive the same
            // extras bundle.
            if (intent.getExtras().getBoolean("binder_search",false)){
                UiUtils.startStackActivity(context, MXStackActivity.class,
                        ContactListFragment.class.getName(), intent.getExtras());
            } else {
                Intent intent1 = InviteActivity.createDefaultIntent(context);
                intent1.putExtras(intent.getExtras());
                context.startActivity(intent1);
            }
        }
    }
}
