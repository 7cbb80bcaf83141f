/*
 * Last step after file sharing stops: on success it shows share options on the fragment held by
 * the FinishCheckCallback that created it.
 */
package app.meet;

import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class FinishCallback implements MeetCallback<Void> {

    final FinishCheckCallback finishCheckCallback;

    FinishCallback(FinishCheckCallback finishCheckCallback) {
        this.finishCheckCallback = finishCheckCallback;
    }

    @Override
	public void onSuccess(Void aVoid) {
		finishCheckCallback.fragment.showShareOptions(finishCheckCallback.fragment.shareButton);
	}

	@Override
	public void onFailure(MeetError meetError) {

	}
}
