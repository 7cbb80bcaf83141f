/*
 * Binds a Page into a feed row: a file-type icon, a title with an info line, and the creator and
 * creation time, all taken from the inherited model on each bind. The constructor finds the views
 * and registers itself for avatar and action-button clicks. Avatar clicks and the post-bind hook
 * both forward the view, the inherited entity and the Page to an optional OnPageActionListener.
 */
package app.binder.file;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import app.feed2.BaseFeedViewHolder;

import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util.FileUtils2;

public class BinderPageViewHolder extends BaseFeedViewHolder<Page> {
    private static final String TAG = "c";

    private ViewGroup container;
    private ImageView avatar;
    private TextView titleText;
    private ImageView actionButton;
    private RelativeLayout contentLayout;
    private TextView infoText;

    private OnPageActionListener actionListener;
    private boolean containerVisible = true;
    private boolean readOnlyMode;

    public BinderPageViewHolder(Context context, View itemView, BaseFeedViewHolder.FeedItemListener listener) {
        this(context, itemView, listener, false);
    }

    @Override
    public void bind(int position) {
        // With the inherited highlighted flag set, row 0 returns before super.bind, so none of its
        // views are refreshed by this call.
        if (highlighted && position == 0) {
            return;
        }
        super.bind(position);
        // When containerVisible is false, the container is collapsed but the click listeners stay
        // attached; setContainerVisible only takes effect on the next bind.
        if (containerVisible) {
            if (container != null) {
                container.setVisibility(View.VISIBLE);
            }
            bindAvatar();
            bindTitleAndInfo();
            bindCreatorAndTime();
        } else {
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPostBind(View view, int position) {
        // Runs after every bind with the same arguments as an avatar click, but without the
        // readOnlyMode check that onClick applies.
        if (actionListener != null) {
            actionListener.onPageAction(view, this.entity, this.model);
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();

        // The clicked button carries a Page and a target ImageView as tags; only a GIF page gets
        // its thumbnail shown into that image view and the button hidden, and other pages leave
        // the click without effect.
        if (vid == ViewIds.Rg) {
            Page page = (Page) v.getTag(ViewIds.ex);
            ImageView iv = (ImageView) v.getTag(ViewIds.fx);
            if (page != null && page.isGifImage()) {
                PageHelper.showThumbnail(page, iv);
                v.setVisibility(View.GONE);
            }
        } else if (vid == ViewIds.Pg) {
            // Avatar clicks are dropped when no listener is set or read-only mode is on.
            if (actionListener != null && !readOnlyMode) {
                actionListener.onPageAction(v, this.entity, this.model);
            }
        } else {
            super.onClick(v);
        }
    }

    public void setActionListener(OnPageActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setContainerVisible(boolean visible) {
        containerVisible = visible;
    }

    /**
     * In read-only mode the page's actions are not offered from the header.
     */
    public void setReadOnlyMode(boolean readOnly) {
        readOnlyMode = readOnly;
    }

    /**
     * The three-argument constructor passes false here; the base receives selectionMode and its
     * negation as its last two arguments.
     */
    public BinderPageViewHolder(Context context, View itemView, BaseFeedViewHolder.FeedItemListener listener, boolean selectionMode) {
        super(context, itemView, listener, selectionMode, !selectionMode);
        container = itemView.findViewById(ViewIds.qj);
        // Avatar and action button are used at once without null checks, so the layout must
        // contain both; container and contentLayout are checked at bind time instead.
        avatar = itemView.findViewById(ViewIds.Pg);
        avatar.setVisibility(View.GONE);
        avatar.setOnClickListener(this);
        titleText = itemView.findViewById(ViewIds.gG);
        actionButton = itemView.findViewById(ViewIds.Rg);
        actionButton.setOnClickListener(this);
        contentLayout = itemView.findViewById(ViewIds.ei);

        infoText = itemView.findViewById(ViewIds.mC);
    }

    private void bindAvatar() {
        // Assumes a non-null model, as getFile is called on it directly, unlike the two helpers
        // below that log and skip.
        Page page = this.model;
        avatar.setVisibility(View.VISIBLE);
        ImageView actionButton = this.actionButton;
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
        Document2 document = page.getFile();
        if (document != null) {
            // A page with a file gets the icon for that file's type; one without gets the fixed
            // ResourceIdsMain.v0 icon.
            avatar.setImageResource(FileUtils2.getFileIconRes(document, false));
        } else {
            avatar.setImageResource(ResourceIdsMain.v0);
        }
        avatar.setTag(ViewIds.Lc, "");

        View v = contentLayout;
        if (v != null) {
            v.setBackgroundDrawable(null);
        }
    }

    private void bindTitleAndInfo() {
        if (this.model != null) {
            String name = null;
            Document2 document = this.model.getFile();
            if (document != null) {
                // name is the file title when a file is attached, else the page's type label, and
                // it feeds both the title fallback and the info line.
                name = BinderFileUtil.getEntityTitle(document);
            } else {
                name = PageHelper.getTypeLabel(this.model);
            }
            String fileName = PageHelper.getDisplayName(this.model);
            // Example: display name "" and name "notes" give the title "notes" and an info line
            // formatted with "NOTES"; an empty name shows a fixed info string instead.
            if (TextUtils.isEmpty(fileName)) {
                fileName = name;
            }
            titleText.setText(fileName);
            if (!TextUtils.isEmpty(name)) {
                infoText.setText(context.getString(StringRes.cH, name.toUpperCase()));
            } else {
                infoText.setText(context.getString(StringRes.st));
            }
        } else {
            Log.w(TAG, "setPageTitleAndInfo: no base object!");
        }
    }

    private void bindCreatorAndTime() {
        if (this.model != null) {
            long time = this.model.getCreatedTime();
            bindTime(this.model.getCreator(), time);
        } else {
            Log.w(TAG, "setPageCreatorAndTime: no base object!");
        }
    }

    public interface OnPageActionListener {
        /**
         * Receives the clicked or bound view, the inherited entity as a BoardItem, and the Page
         * model.
         */
        void onPageAction(View view, BoardItem boardItem, Page page);
    }
}
