/*
 * Empty subclass of PageViewFragment that adds nothing to it.
 */
package com.belrazo.mepsdk.cobrowse;

import com.belrazo.binder.ui.meet.PageViewFragment;

public class MeetBaseFragment
        extends PageViewFragment {
}
