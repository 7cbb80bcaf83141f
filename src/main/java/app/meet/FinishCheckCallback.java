/*
 * On success, stops any file sharing still active before showing share options. When sharing is
 * active, the options are deferred to a FinishCallback run after sharing stops; otherwise they are
 * shown at once.
 */
package app.meet;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class FinishCheckCallback implements MeetCallback<Void> {

	final AbsMeetFragment fragment;

    FinishCheckCallback(AbsMeetFragment fragment) {
        this.fragment = fragment;
    }

	@Override
	public void onSuccess(Void aVoid) {
		// it's possible user is still sharing.
		if (fragment.isFileSharing()) {
			fragment.stopFileSharing(new FinishCallback(this));
		} else {
			fragment.showShareOptions(fragment.shareButton);
		}
	}

	@Override
	public void onFailure(MeetError meetError) {

	}
}
