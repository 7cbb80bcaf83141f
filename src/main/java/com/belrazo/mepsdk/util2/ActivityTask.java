package com.belrazo.mepsdk.util2;

import android.app.Activity;
import android.content.Intent;

/**
 * Work to run against an activity once it is ready.
 */
public abstract class ActivityTask {

    /**
     * Null when built with the no-argument constructor.
     */
    protected final Intent intent;

    public ActivityTask() {
        this(null);
    }

    /**
     * Specifies the activity intent to use to set up the target activity with parameters.
     */
    public ActivityTask(Intent intent) {
        this.intent = intent;
    }

    /**
     * Used to determine if and when the task can start based on the state of the activity
     * being launched. By default, this will return true and won't delay the launch of the
     * activity.
     *
     * @return true if the activity is ready for task execution; false otherwise
     */
    public boolean canRun(Activity activity) {
        return true;
    }

    /**
     * Runs the task when the target activity is ready for interaction.
     *
     * @param activity the activity on which to launch the task
     */
    public abstract void run(Activity activity);
}
