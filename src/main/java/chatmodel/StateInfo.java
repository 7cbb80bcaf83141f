package chatmodel;

import android.net.Uri;

import java.util.List;

/**
 * What a chat's state observer receives when files are added to a binder: the feed id they belong
 * to and the files, given either as local paths or as content Uris.
 */
public class StateInfo {
    private final long feedId;
    private final List<String> filePaths;
    private final List<Uri> uris;

    public StateInfo(long feedId, List<String> filePaths) {
        this(feedId, filePaths, null);
    }

    public StateInfo(long feedId, List<String> filePaths, List<Uri> uris) {
        this.feedId = feedId;
        this.filePaths = filePaths;
        this.uris = uris;
    }

    public long getFeedId() {
        return feedId;
    }

    public List<String> getFilePaths() {
        return filePaths;
    }

    public List<Uri> getUris() {
        return uris;
    }
}
