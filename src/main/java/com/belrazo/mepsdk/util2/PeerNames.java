package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Workflow;

import java.util.Map;

/**
 * Names a flow's placeholder member (an id such as "${role}") by the label of the role it stands
 * for, the same way the signee preview matches role names in a signer name.
 */
final class PeerNames {

    private PeerNames() {
    }

    /**
     * The label of the first of workflow's roles whose name the id contains, or "" when none
     * matches.
     */
    static String getName(Context context, Workflow workflow, String userId) {
        if (workflow == null || TextUtils.isEmpty(userId)) {
            return "";
        }
        Map<String, String> labels = workflow.getRoleLabels();
        for (Map.Entry<String, String> entry : labels.entrySet()) {
            if (userId.contains(entry.getKey())) {
                return entry.getValue();
            }
        }
        return "";
    }
}
