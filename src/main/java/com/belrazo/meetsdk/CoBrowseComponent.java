package com.belrazo.meetsdk;

import android.view.View;

import com.belrazo.mxcb.TabItem;

import java.util.List;

/**
 * The meeting's co-browsing as this client started or joined it (cobrowse.CoBrowseProvider is it):
 * the shared browser's tabs, the tab everyone sees, and the participant in control of it.
 */
public interface CoBrowseComponent {
    /** What the starter asks of the co-browse: the name it shows, its brand colour and the first page. */
    class CoBrowseOptions {
        private String displayName;
        private int brandColor;
        private String url;

        public static CoBrowseOptions create(String displayName, int brandColor, String url) {
            CoBrowseOptions options = new CoBrowseOptions();
            options.displayName = displayName;
            options.brandColor = brandColor;
            options.url = url;
            return options;
        }

        public String getDisplayName() {
            return displayName;
        }

        public int getBrandColor() {
            return brandColor;
        }

        public String getUrl() {
            return url;
        }
    }

    /** Hears the co-browse stop, with the error that stopped it or null when it was left. */
    interface CoBrowseStopListener {
        void onStopped(MeetError error);
    }

    /** Hears the shared browser change. */
    interface Listener {
        void onActiveTabChanged(int position);

        void onControllerChanged(String rosterId);

        void onSelectionCleared();

        void onTabsUpdated();
    }

    /** Whether the co-browse is being recorded with the meeting. */
    boolean isRecording();

    List<TabItem> getTabs();

    void addTab(TabItem tab);

    void removeTab(TabItem tab);

    /** Shows the tab at position to everyone. */
    void selectTab(int position, MeetCallback<Void> callback);

    /** The position of the tab everyone sees, or -1 with no tab. */
    void fetchActiveTab(MeetCallback<Integer> callback);

    /** The roster id of the participant in control of the browser. */
    String getController();

    void changeController(String rosterId, MeetCallback<Void> callback);

    /** The view that shows the shared browser. */
    View getContentView();

    void setListener(Listener listener);
}
