/*
 * Looks up a media item's play button, loading bar, progress bar and duration text once from a
 * parent view, then redraws them in bind from the feed's cached info according to its playback
 * state. The keepWidth flag, set through setKeepWidth, only matters when bind runs in the NORMAL
 * state, where it stops the progress bar from being resized. bind tags the play button and the
 * progress bar with the bound feed.
 */
package app.feed2;

import app.pdf.form.DecoratedFeed;
import app.pdf.form.MediaState;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;
import util.TimeUtils;
import ui.Resource;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.mepsdk.util2.ViewHelper;

/* Holds the views of a media item and shows its playback state. */
public class MediaItemHolder {
    public final ImageView playButton;
    private final ProgressBar loadingBar;
    private final ProgressBar progressBar;
    private final TextView durationText;
    /**
     * False by default, so in the NORMAL state the bar width follows the duration until
     * setKeepWidth(true) is called.
     */
    private boolean keepWidth = false;

    /**
     * Each view is looked up once here; bind guards only the loading bar against null.
     */
    public MediaItemHolder(View parent) {
        this.playButton = parent.findViewById(ViewIds.audioPlayButton);
        this.loadingBar = parent.findViewById(ViewIds.audioLoadingBar);
        this.progressBar = parent.findViewById(ViewIds.audioProgressBar);
        this.durationText = parent.findViewById(ViewIds.audioDurationText);
    }

    public void setDurationTextColor(int color) {
        if (this.durationText != null) {
            this.durationText.setTextColor(color);
        }
    }

    /**
     * With no cached info, bind returns before touching any view, so all of them keep whatever
     * they showed before.
     */
    public void bind(DecoratedFeed feed) {
        Resource cachedInfo;
        if ((cachedInfo = feed.getCachedInfo()) == null) {
            return;
        }
        long duration = cachedInfo.getDuration();
        MediaState state;
        // A missing state is drawn the same as NORMAL.
        if (cachedInfo.getState() == null) {
            state = MediaState.NORMAL;
        } else {
            state = cachedInfo.getState();
        }
        BinderFeed binderFeed = feed.getFeed();
        boolean isServerFeed;
        // When there is no BinderFeed, the feed counts as not on the server.
        if (binderFeed != null && feed.getFeed().isServerFeed()) {
            isServerFeed = true;
        } else {
            isServerFeed = false;
        }
        // Listeners attached to these views can read the feed back from the view's tag.
        this.playButton.setTag(feed);
        this.progressBar.setTag(feed);
        // The NORMAL and DOWNLOAD states show the full duration with empty progress. PLAYING and
        // RECORDING show the cached position and progress instead.
        if (state == MediaState.NORMAL) {
            this.playButton.setImageResource(ResourceIdsMain.icAudioPlay);
            String time = TimeUtils.format(duration, "m:ss");
            this.durationText.setText(time);
            if (!this.keepWidth) {
                // Bar width follows the media duration
                ViewGroup.LayoutParams layoutParams2 = this.progressBar.getLayoutParams();
                // This runs only in the NORMAL state, so the other states keep whatever width the
                // bar already had.
                layoutParams2.width = ViewHelper.computeBarWidth(duration);
                this.progressBar.setLayoutParams(layoutParams2);
            }
            this.progressBar.setProgress(0);
            if (this.loadingBar != null) {
                // In the idle state the loading bar shows only for feeds not yet on the server.
                this.loadingBar.setVisibility(isServerFeed ? View.GONE : View.VISIBLE);
            }
        } else if (state == MediaState.DOWNLOAD) {
            this.playButton.setImageResource(ResourceIdsMain.icAudioPlay);
            if (this.loadingBar != null) {
                // In the DOWNLOAD state, the loading bar shows whether or not the feed is on the
                // server.
                this.loadingBar.setVisibility(View.VISIBLE);
            }
            String time = TimeUtils.format(duration, "m:ss");
            this.durationText.setText(time);
            this.progressBar.setProgress(0);
        } else if (state == MediaState.PLAYING) {
            this.playButton.setImageResource(ResourceIdsMain.icAudioPlaying);
            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.GONE);
            }
            this.progressBar.setProgress(cachedInfo.getProgress());
            String time = TimeUtils.format(cachedInfo.getPosition(), "m:ss");
            this.durationText.setText(time);
        } else if (state == MediaState.RECORDING) {
            this.playButton.setImageResource(ResourceIdsMain.icAudioRecording);
            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.GONE);
            }
            this.progressBar.setProgress(cachedInfo.getProgress());
            String time = TimeUtils.format(cachedInfo.getPosition(), "m:ss");
            this.durationText.setText(time);
        } else {
            // Any other state clears the icon with resource id 0 and shows the text "0".
            this.playButton.setImageResource(0);
            this.durationText.setText("0");
            this.progressBar.setProgress(0);
            if (this.loadingBar != null) {
                this.loadingBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes effect on the next bind; the bar's current width is left as it is.
     */
    public void setKeepWidth(boolean keepWidth) {
        this.keepWidth = keepWidth;
    }
}
