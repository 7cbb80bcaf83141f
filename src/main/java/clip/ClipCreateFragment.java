/*
 * Adds sending to the clip preview screen. The send button asks the presenter to upload the clip
 * into the chosen folder, and other clicks fall through to the preview's handling.
 */
package clip;

import android.os.Bundle;
import android.view.View;

import app.resources.ViewIds;

import com.belrazo.mepsdk.alerts.ProgressHelper;

public class ClipCreateFragment extends ClipPreviewFragment {

    private void sendClip() {
        // No presenter exists when the arguments held no entity, so sending is skipped.
        if (presenter != null) {
            presenter.createClip(mediaInfo, folder);
        }
    }

    @Override
    public void showProgress() {
        ProgressHelper.showIndefinite(getActivity(), false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == ViewIds.btn_send) {
            sendClip();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ProgressHelper.dismissFor(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
