/*
 * A scheduler fragment whose state saving simply defers to the base class.
 */
package com.belrazo.mepsdk.schedule;

import android.os.Bundle;

public class MemberListScreen extends AbsSchedulerFragment {

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
