/*
 * Binds one Document2 as a feed row. When visible3 is true, it shows the container and fills in
 * the icon, the title with its subtitle, and the creator and creation time; when false, it hides
 * the container. Taps on the row or the thumbnail go to an optional FileClickListener. A tap on
 * the gif button shows a GIF first page read from that button's tags. Other clicks fall through to
 * the base holder.
 */
package binder.file;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.PageHelper;

import app.feed2.BaseFeedViewHolder;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util.FileUtils2;
import app.util2.StringUtils;

public class BinderFileViewHolder extends BaseFeedViewHolder<Document2> {
    private FileClickListener fileClickListener;
    private ViewGroup container;
    private RelativeLayout iconLayout;
    private ImageView thumbnail;
    private TextView titleView;
    private TextView subtitleView;
    private ImageView removeButton;
    /**
     * Read on each bind and changed through setVisible2, so a change shows only when the row is
     * next bound.
     */
    private boolean visible3 = true;

    public BinderFileViewHolder(final Context context, final View itemView, final FeedItemListener listener) {
        this(context, itemView, listener, false);
    }

    /**
     * isForwarder is passed to the superclass together with its negation. The thumbnail starts
     * hidden until bindIcon shows it. Both the thumbnail and the gif button send their clicks to
     * onClick.
     */
    public BinderFileViewHolder(final Context context, final View itemView, final FeedItemListener listener, final boolean isForwarder) {
        super(context, itemView, listener, isForwarder, !isForwarder);
        container = (ViewGroup) itemView.findViewById(ViewIds.file_container);
        thumbnail = (ImageView) itemView.findViewById(ViewIds.file_thumbnail);
        thumbnail.setOnClickListener(this);
        thumbnail.setVisibility(View.GONE);
        titleView = (TextView) itemView.findViewById(ViewIds.file_title);
        removeButton = (ImageView) itemView.findViewById(ViewIds.gif_button);
        removeButton.setOnClickListener(this);
        iconLayout = (RelativeLayout) itemView.findViewById(ViewIds.icon_layout);
        subtitleView = (TextView) itemView.findViewById(ViewIds.subtitle);
    }

    /**
     * Binds the creator and time rather than an image. The creator comes from the first page,
     * falling back to the original resource's getResource(), and is null if neither gives one. The
     * time is the document's creation time.
     */
    private void bindThumbnail() {
        Document2 item = model;
        long date = item.getCreatedTime();
        Page page = item.getFirstPage();
        User2 contact = null;
        if (page != null) {
            contact = page.getCreator();
        }

        if (contact == null) {
            Resource feedResource = item.getOriginalResource();
            if (feedResource != null) {
                contact = feedResource.getResource();
            }
        }
        bindTime(contact, date);
    }

    /**
     * The subtitle is made visible on every bind. A non-empty title is upper-cased into the
     * subtitle format, so "abc" fills it with "ABC". A null or empty title uses the default
     * subtitle text.
     */
    private void bindTitle() {
        String name = PageHelper.getDisplayName(model);
        titleView.setText(name);
        String title = BinderFileUtil.getEntityTitle(model);
        subtitleView.setVisibility(View.VISIBLE);
        if (!StringUtils.isNullOrEmpty(title)) {
            subtitleView.setText(context.getString(StringRes.subtitle_format, title.toUpperCase()));
        } else {
            subtitleView.setText(context.getString(StringRes.subtitle_default));
        }

    }

    /**
     * Resets the icon area on each bind. The gif button is hidden, and the thumbnail is shown with
     * the file's icon, or the default icon when model is null. The icon layout background is
     * cleared.
     */
    private void bindIcon() {
        Document2 item = model;
        if (removeButton != null) {
            removeButton.setVisibility(View.GONE);
        }
        if (thumbnail != null) {
            thumbnail.setVisibility(View.VISIBLE);
            if (item != null) {
                thumbnail.setImageResource(FileUtils2.getFileIconResId(item, false));
            } else {
                thumbnail.setImageResource(ResourceIdsMain.ic_file_default);
            }
            thumbnail.setTag(ViewIds.tag_icon, "");
        }

        if (iconLayout != null) {
            iconLayout.setBackground(null);
        }
    }

    @Override
    public void bind(int position) {
        // When highlighted, row 0 returns before super.bind, so none of its views are rebound.
        if (highlighted && position == 0) {
            return;
        }
        super.bind(position);
        if (visible3) {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            bindIcon();
            bindTitle();
            bindThumbnail();
        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onItemClick(final View view, final int position) {
        // A tap on the row fires the same file click callback as a thumbnail tap.
        if (fileClickListener != null) {
            // The entity held by the base holder and the bound document are both passed on.
            fileClickListener.onFileClick(view, entity, model);
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // The page and image view come from the button's own tags. Only a GIF first page is shown,
        // after which the button hides; otherwise the tap does nothing.
        if (id == ViewIds.gif_button) {
            // show the GIF page stored in the tags and hide the button
            Page firstPage = (Page) v.getTag(ViewIds.tag_page);
            ImageView thumbnail = (ImageView) v.getTag(ViewIds.tag_image_view);
            if (firstPage != null && firstPage.isGifImage()) {
                PageHelper.showThumbnail(firstPage, thumbnail);
                v.setVisibility(View.GONE);
            }
        } else if (id == ViewIds.file_thumbnail) {
            if (fileClickListener != null) {
                fileClickListener.onFileClick(v, entity, model);
            }
        } else {
            super.onClick(v);
        }
    }

    public void setListener(FileClickListener listener) {
        this.fileClickListener = listener;
    }

    public void setVisible2(boolean visible) {
        this.visible3 = visible;
    }

    /**
     * Receives the tapped view, the row's board item and its document, from either a row tap or a
     * thumbnail tap.
     */
    public interface FileClickListener {
        void onFileClick(final View view, BoardItem item, Document2 binderFile);
    }
}
