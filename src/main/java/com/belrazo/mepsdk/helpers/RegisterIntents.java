/*
 * Builds the intent that starts the activity class Navigator returns for 23, with an optional
 * domain, org config, email, phone and pending task as extras.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.OrgConfig;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.pending.PendingTask;

public class RegisterIntents {

    /**
     * Same as createIntentWithDetails with every detail absent and both flags false, so only the
     * two boolean extras are set.
     */
    public static Intent createIntent(Context context) {
        return createIntentWithDetails(context, null, null, null, null, null, false, false);
    }

    /**
     * Empty strings and null objects are left out, so the receiver sees a missing extra rather
     * than an empty one; the two boolean flags are always written.
     */
    public static Intent createIntentWithDetails(Context context, String domainName,
                                                 OrgConfig orgConfig, String email, String phone,
                                                 PendingTask task, boolean popUpBiometricPrompt,
                                                 boolean showInputDomainPage) {
        Intent intent = new Intent(context, Navigator.getActivityClass(23));
        if (!TextUtils.isEmpty(domainName)) {
            intent.putExtra("domain", domainName);
        }
        if (orgConfig != null) {
            intent.putExtra("org", orgConfig);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra("email", email);
        }
        if (!TextUtils.isEmpty(phone)) {
            intent.putExtra("phone", phone);
        }
        if (task != null) {
            intent.putExtra("pending_task", task);
        }
        intent.putExtra("pop_up_biometric_prompt", popUpBiometricPrompt);
        intent.putExtra("show_input_domain_page", showInputDomainPage);
        return intent;
    }
}
