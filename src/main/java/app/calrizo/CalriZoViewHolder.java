/*
 * Draws the header for a position comment: a page preview with the marker at its position and,
 * when a saved comment exists, the author's avatar, name, time and text. setModel picks the page,
 * either built from the pageId, binderId, x and y arguments or taken from the model. bind then
 * posts a thumbnail load that ends in bindPreview, using the page's thumbnail path when it has one
 * and otherwise requesting one asynchronously. Taps on the preview open the page viewer, and long
 * presses on the text are passed on to the row.
 */
package app.calrizo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.ui.annotation.pageview.widget.CalriZoPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import app.ApplicationDelegate;

import app.feed2.BaseFeedViewHolder;

import app.resources.ViewIds;

import richtext.ItemEntry;

import java.net.MalformedURLException;
import java.net.URL;

public class CalriZoViewHolder extends BaseFeedViewHolder<Position> {
    private RelativeLayout container;
    private MXAvatarImageView avatar;
    private NameAndTimeTextView nameAndTime;
    private FlexibleRichTextView textView;
    private CalriZoPreview preview;

    private Bundle arguments;
    private Page page;
    /**
     * Marker position read from the x and y arguments and truncated to whole numbers in setModel;
     * bindPreview uses it only when the model has no id.
     */
    private float pageX, pageY;

    public CalriZoViewHolder(Context context, View itemView, FeedItemListener listener) {
        this(context, itemView, listener, false);
    }

    /**
     * The preview opens the page viewer only when hasMenu is false; long presses on the text are
     * forwarded in both cases.
     */
    public CalriZoViewHolder(Context context, View itemView, FeedItemListener listener, boolean hasMenu) {
        super(context, itemView, listener, hasMenu);
        preview = itemView.findViewById(ViewIds.pageview);

        if (!hasMenu) {
            preview.setOnClickListener(this::onPreviewClicked);
        }
        container = itemView.findViewById(ViewIds.root_container);
        // Hidden until bind finds a saved comment to show.
        container.setVisibility(View.GONE);

        avatar = itemView.findViewById(ViewIds.civ_avatar);
        nameAndTime = itemView.findViewById(ViewIds.tv_name_time);
        textView = itemView.findViewById(ViewIds.msg_text_view);
        textView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
            @Override
            public void onViewClick(View view) {
            }

            @Override
            public void onButtonClick(View view) {
            }

            @Override
            public boolean onViewLongClick(View view) {
                return CalriZoViewHolder.onPreviewLongClick(itemView, view);
            }

            @Override
            public void onSpanClick(ItemEntry span) {
            }

            @Override
            public void onImageClick(ImageView view) {
                String photoUrl = (String) view.getTag();
                if (!TextUtils.isEmpty(photoUrl)) {
                    URL photoUrlObj = null;
                    try {
                        photoUrlObj = new URL(photoUrl);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    UiUtils.openUrl(ApplicationDelegate.getContext(), photoUrlObj);
                }
            }
        });
        textView.setOnLongClickListener(view -> CalriZoViewHolder.onPreviewLongClick(itemView, view));
    }

    /**
     * bind posts this onto the preview's message queue, so the load runs later on the UI thread
     * rather than during bind.
     */
    private void scheduleThumbnailLoad() {
        loadThumbnail();
    }

    /**
     * Without a page nothing is drawn. An empty thumbnail path makes the page create one, and
     * bindPreview runs from the callback with the new value; on error the failure is only logged
     * and the preview stays undrawn.
     */
    private void loadThumbnail() {
        if (null == page) {
            return;
        }
        String path = page.getThumbnailPath();
        if (TextUtils.isEmpty(path)) {
            page.createThumbnailPath(new EntityBase.PropertyListener() {
                @Override
                public void onStringProperty(String name, String value) {
                    bindPreview(value);
                }

                @Override
                public void onIntProperty(String name, int errorCode, String errorMsg) {
                    Log.e("downloadThumbnailPath", "errorCode={}, message={}", errorCode, errorMsg);
                }

                @Override
                public void onLongProperty(String name, long a, long b) {
                }
            });
        } else {
            bindPreview(path);
        }
    }

    /**
     * Nothing happens without an entity. The binder is identified by the entity's binder id. When
     * the model page's file sits in a folder of type 20, the viewer opens through
     * navigateToPageViewWithOptions with all three flags true; otherwise it opens through
     * navigateToPageViewSimple.
     */
    private void onPreviewClicked(View v) {
        if (null == entity) {
            return;
        }
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(entity.getBinderId());
        Page page = model.getPage();
        if (null != page) {
            Document2 file = page.getFile();
            if (null != file) {
                Folder parent = file.getParent();
                if (null != parent && parent.getFolderType() == 20) {
                    Navigator.navigateToPageViewWithOptions(activity, binder, page, true, true, true);
                    return;
                }
            }
        }

        Navigator.navigateToPageViewSimple(context, binder, model.getPage());
    }

    /**
     * Triggers the row's own long-click handling and always reports the event as consumed.
     */
    private static boolean onPreviewLongClick(View itemView, View v) {
        itemView.performLongClick();
        return true;
    }

    /**
     * A model without an id is a position not yet saved, so index 0 and the argument coordinates
     * are used: arguments x 120.7 and y 40.2 put the marker at 120, 40. A saved model supplies its
     * own index and coordinates. An empty path draws a placeholder bitmap in place of the
     * thumbnail.
     */
    private void bindPreview(String previewPath) {
        int commentIndex = 0;
        int newX = (int)pageX;
        int newY = (int)pageY;
        if (!TextUtils.isEmpty(model.getId())) {
            commentIndex = model.getCommentIndex();
            newX = model.getX();
            newY = model.getY();
        }

        if (TextUtils.isEmpty(previewPath)) {
            Drawable drawable = PageHelper.createPagePlaceholder(page);
            preview.showBitmapPreview(AndroidUtils.drawableToBitmap(drawable),
                    commentIndex, (int) page.getWidth(), (int) page.getHeight(), newX, newY, page.getRotate());
        } else {
            preview.showPathPreview(previewPath,
                    commentIndex, (int) page.getWidth(), (int) page.getHeight(), newX, newY, page.getRotate());
        }
    }

    @Override
    public void bind(int position) {
        super.bind(position);
        preview.post(this::scheduleThumbnailLoad);

        // && binds tighter than ||, so the block is hidden when the holder is selectable and the
        // entity has comments, or when the model is null or has no object id.
        if (selectable && entity.getTotalComments() != 0
                || model == null || TextUtils.isEmpty(model.getObjectId())) {
            container.setVisibility(View.GONE);
        } else {
            container.setVisibility(View.VISIBLE);

            BoardUser user = model.getActor();
            if (nameAndTime != null) {
                nameAndTime.setNameAndTime(ActorNames.getNameForContextual(user, new BinderEntity(model.getObjectId())),
                        CountFormatter.formatTime(model.getCreatedTime()));
            }
            String avatarPath = null;
            if (user != null) {
                avatarPath = AvatarHelper.getAvatar(user);
            }
            if (avatar != null) {
                avatar.setAvatarPictureWithInitials(avatarPath, ActorNames.getInitialsFallback(user));
            }

            if (textView != null) {
                String text = BinderCommentUtil.getDisplayName(model);
                // A modified comment gets a fixed marker string appended before the text is set.
                if (model.isModified()) {
                    text += "~!@#_EDIT_TAG_~!@#";
                }
                textView.setText(text);
            }
        }
    }

    /**
     * Must be called before setModel, which reads these arguments.
     */
    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    /**
     * All four keys are needed to build the page from arguments; that page's object id is the
     * binder id and its id is the page id. Without them the page comes from the model.
     */
    @Override
    public void setModel(Position comment) {
        super.setModel(comment);
        if (arguments != null && arguments.containsKey("pageId") &&
                arguments.containsKey("binderId") &&
                arguments.containsKey("x") &&
                arguments.containsKey("y")) {
            String binderId = arguments.getString("binderId");
            String pageId = arguments.getString("pageId");
            page = new Page();
            page.setObjectId(binderId);
            page.setId(pageId);
            pageX = (int)arguments.getFloat("x");
            pageY = (int)arguments.getFloat("y");
        } else {
            page = model.getPage();
        }
    }
}
