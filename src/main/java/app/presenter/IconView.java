/*
 * Display contract driven by IconPresenter: plain setters filled when a page attaches, plus
 * showIcon for a value that arrives asynchronously.
 */
package app.presenter;

import app.ui.BaseView;
import com.belrazo.mepsdk.binderlist.Page;

import java.util.List;

public interface IconView extends BaseView {
    void showIcon(String path);

    void setTitle(String title);

    void setThumbnail(String url);

    void showParticipants(List<Page.KeyValue> participants, String description);

    void setTimestamp(long timestamp);

    void setOwnerName(String ownerName);

    void setStatus(String status);
}
