package ui;

import com.belrazo.binder.model.entity.Post;

import app.pdf.form.MediaState;

/**
 * Playback state of a voice message's media, kept with the feed item while the list shows it:
 * the media duration, the play state, the percent played and the time shown beside the bar.
 */
public class Resource {
    private final long duration;
    private MediaState state;
    private int percent;
    private long position;

    private Resource(long duration) {
        this.duration = duration;
    }

    /** The playback state for a post that carries media. */
    public static Resource accept(Post post) {
        return new Resource(post.getMediaDuration());
    }

    public long getDuration() {
        return duration;
    }

    public MediaState getState() {
        return state;
    }

    public void setState(MediaState state) {
        this.state = state;
    }

    public int getProgress() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Milliseconds shown beside the bar while playing. */
    public long getPosition() {
        return position;
    }

    public void setOffset(float offsetMs) {
        this.position = (long) offsetMs;
    }
}
