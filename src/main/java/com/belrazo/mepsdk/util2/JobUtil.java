package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Workflow;

/**
 * Text for the workflow ("job") feeds.
 */
public final class JobUtil {

    private JobUtil() {
    }

    /**
     * The name of the feed's workflow, empty when the feed has none.
     */
    public static String getJobDescription(BinderFeed feed) {
        Workflow workflow = feed.getWorkflow();
        return workflow == null ? "" : workflow.getName();
    }
}
