/*
 * Shows a single file page, using the Document2 stored in the view's tag. When attached, a file
 * named .vcf shows the contact layout: its content is fetched and parsed into an avatar and name.
 * Any other file, or a failed vCard fetch or parse, shows the file layout with name, size, icon
 * and a status, and the open button appears only once the file is downloaded. setFileEntity and
 * setValidatingPassword update the same widgets for conversion and password-check progress, and
 * they ignore entities not equal to the tag. Buttons open the file through pageControl or launch
 * the contact detail screen.
 */
package com.belrazo.mepsdk.page;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.page.PageView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import ezvcard.VCard;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;

import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

import app.contact.vcard.VCardParseTask;
import app.util.FileUtils2;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

/**
 * The page view for a generic file item; vCard files show the contact instead.
 */
public class FilePageView extends PageView implements View.OnClickListener {
    private final static String TAG = FilePageView.class.getSimpleName();
    private TextView infoView;
    private TextView detailView;
    private ImageView iconView2;
    private Button actionButton;
    private TextView statusView;
    private TextView hintView;
    private CircularProgressIndicator progressIndicator;
    private LinearLayout loadingContainer;
    private LinearLayout contentContainer;
    private MXAvatarImageView avatarView;
    private TextView titleView;
    private Button detailsButton;

    /**
     * Widgets are looked up right after the base constructor. initViews2 dereferences several of
     * them without null checks, so the layout must contain those views.
     */
    public FilePageView(Context context) {
        super(context);
        initViews2();
    }

    /**
     * Formats the original resource's content length as a locale-aware human-readable size. It
     * returns an empty string when there is no original resource.
     */
    private String formatFileSize(Document2 file2) {
        Resource fileItem = file2.getOriginalResource();
        if (fileItem != null) {
            long filesize = fileItem.getContentLength();
            return Formatter.formatFileSize(getContext(), filesize);
        }
        return "";
    }

    /**
     * Shows the generic file layout for the given tag, which is cast to Document2, so callers must
     * pass one.
     */
    private void bindFileStatus(Object tag) {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
        if (contentContainer != null) {
            contentContainer.setVisibility(View.GONE);
        }
        boolean downloaded = FileUtils2.isDownloaded((Document2) tag);
        if (detailView != null) {
            detailView.setVisibility(View.GONE);
            // The "name - size" text is set only when the detail view exists, and that detail view
            // is hidden here.
            if (infoView != null) {
                String info = String.format("%s - %s", ((Document2) tag).getName(), formatFileSize((Document2) tag));
                infoView.setText(info);
            }
        }
        if (statusView != null) {
            // The status reads file_ready once the file is downloaded, and preview_unavailable
            // otherwise.
            statusView.setText(downloaded ? StringRes.file_ready : StringRes.preview_unavailable);
        }
        if (iconView2 != null) {
            iconView2.setImageResource(FileUtils2.getFileIconRes((Document2) tag, true));
        }
        if (actionButton != null) {
            // Opening is offered only for a downloaded file.
            actionButton.setVisibility(downloaded ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Binds a parsed vCard into the contact layout.
     */
    private void setContactInfo(VCard vCard2) {
        // A null card means the parse produced nothing, so the page falls back to the generic file
        // status.
        if (vCard2 == null) {
            bindFileStatus(getTag());
            return;
        }
        // isShown is false unless this view and all its ancestors are visible and attached, so a
        // hidden page keeps its current content.
        if (!this.isShown()) {
            return;
        }
        String displayName = vCard2.getFormattedName() != null ? vCard2.getFormattedName().getValue() : "";
        StructuredName structuredName = vCard2.getStructuredName();
        String givenName = structuredName != null ? structuredName.getGiven() : "";
        String familyName = structuredName != null ? structuredName.getFamily() : "";
        List<Photo> photoList = vCard2.getPhotos();
        // The first photo's bytes are passed along with the initials; with no photos, a circular
        // avatar with initials only is used.
        if (photoList != null && !photoList.isEmpty()) {
            byte[] imageBytes = photoList.get(0).getData();
            if (avatarView != null) {
                avatarView.setAvatarPictureBytes(imageBytes, ActorNames.buildInitials(givenName, familyName));
            }
        } else {
            if (avatarView != null) {
                avatarView.setCircularAvatarPicture(null, ActorNames.buildInitials(givenName, familyName));
            }
        }
        if (titleView != null) {
            titleView.setText(displayName);
        }
    }

    /**
     * Applies a conversion status update, but only when the tag is a Document2 equal to the given
     * entity. Status 30 leaves the widget visibility unchanged. Every status still shows the
     * detail view and refreshes the info text and icon from the tag.
     */
    @Override
    public void setFileEntity(@NonNull Document2 fileEntity) {
        Object tag = getTag();
        if (tag instanceof Document2) {
            if (!tag.equals(fileEntity)) {
                return;
            }
            int status = fileEntity.getFileConvertStatus();
            Log.i(TAG, "notifyFileUpdated: status={}", status);
            // Status 80: the open button and status text are shown, and the spinner and hint are
            // hidden.
            if (status == 80) {
                if (progressIndicator != null) {
                    progressIndicator.setVisibility(View.GONE);
                }
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
                if (actionButton != null) {
                    actionButton.setVisibility(View.VISIBLE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                }
            } else if (fileEntity.getFileConvertStatus() == 20) {
                if (actionButton != null) {
                    actionButton.setVisibility(View.GONE);
                }
                if (progressIndicator != null) {
                    progressIndicator.setVisibility(View.VISIBLE);
                }
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
                if (statusView != null) {
                    statusView.setVisibility(View.GONE);
                }
            } else if (fileEntity.getFileConvertStatus() != 30) {
                if (statusView != null) {
                    statusView.setText(StringRes.preview_unavailable);
                    statusView.setVisibility(View.VISIBLE);
                }
                if (progressIndicator != null) {
                    progressIndicator.setVisibility(View.GONE);
                }
                if (hintView != null) {
                    hintView.setVisibility(View.GONE);
                }
                if (actionButton != null) {
                    actionButton.setVisibility(View.GONE);
                }
            }

            if (detailView != null) {
                detailView.setVisibility(View.VISIBLE);
            }

            if (infoView != null) {
                String info = String.format("%s - %s", ((Document2) tag).getName(), formatFileSize((Document2) tag));
                infoView.setText(info);
            }

            if (iconView2 != null) {
                iconView2.setImageResource(FileUtils2.getFileIconRes((Document2) tag, true));
            }
        }
    }

    @Override
    protected int getLayoutRes() {
        return LayoutRes.file_page_view;
    }

    /**
     * Sets the starting state: status text preview_unavailable, with the hint and spinner hidden.
     * This view is the click listener for both the open and details buttons.
     */
    protected void initViews2() {
        infoView = super.findViewById(ViewIds.file_info);
        detailView = super.findViewById(ViewIds.file_detail);
        iconView2 = super.findViewById(ViewIds.file_icon);
        statusView = super.findViewById(ViewIds.file_status);
        statusView.setText(StringRes.preview_unavailable);
        actionButton = super.findViewById(ViewIds.btn_open);
        actionButton.setOnClickListener(this);
        hintView = super.findViewById(ViewIds.subtitle);
        hintView.setVisibility(View.GONE);
        progressIndicator = super.findViewById(ViewIds.progress_indicator);
        progressIndicator.setVisibility(View.GONE);

        loadingContainer = super.findViewById(ViewIds.file_layout);
        contentContainer = super.findViewById(ViewIds.contact_layout);
        avatarView = super.findViewById(ViewIds.avatar_view);
        titleView = super.findViewById(ViewIds.contact_title);
        detailsButton = super.findViewById(ViewIds.btn_details);
        detailsButton.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (pageControl != null) {
            // The hint text takes the branding color that pageControl supplies.
            hintView.setTextColor(pageControl.getBrandingColor());
        }
        Object tag = getTag();
        if (tag instanceof Document2) {
            Document2 file = (Document2) tag;
            // Files with a .vcf name take the contact path: their content is fetched and
            // parsed as a vCard.
            if (file.getName() != null && file.getName().toLowerCase(Locale.ROOT).endsWith(".vcf")) {
                // Without an original resource, neither container is toggled, so the layout keeps
                // its state from initViews2.
                Resource fileItem = file.getOriginalResource();
                if (fileItem == null) return;

                // The listener is called back with the result of the content fetch.
                fileItem.fetchContent(new EntityBase.PropertyListener() {
                    private void applyContactInfo(VCard vCard2) {
                        setContactInfo(vCard2);
                    }

                    @Override
                    public void onStringProperty(String id, String localPath) {
                        VCardParseTask task = new VCardParseTask(fileItem.getContentLength() > 64000L, card -> applyContactInfo(card));
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, localPath);
                    }

                    @Override
                    public void onIntProperty(String id, int errorCode, String errorMsg) {
                        // A failed download is logged and falls back to the generic file status.
                        Log.e(TAG, "download errorCode={}, errorMessage={}", errorCode, errorMsg);
                        bindFileStatus(file);
                    }

                    @Override
                    public void onLongProperty(String id, long current, long total) {

                    }
                });

                // The contact layout is shown at once, before the fetch completes. The avatar and
                // name fill in later through setContactInfo.
                if (loadingContainer != null) {
                    loadingContainer.setVisibility(View.GONE);
                }
                if (contentContainer != null) {
                    contentContainer.setVisibility(View.VISIBLE);
                }
                return;
            }
            // Files not named .vcf go straight to the generic file status.
            bindFileStatus(tag);
        }
    }

    /**
     * The open button asks pageControl to open the tagged file. The details button copies the file
     * into a BinderFileVO, wraps it with Parceler under "BinderFileVO" (the key
     * ContactDetailFragment.onCreate reads) and starts MXStackActivity hosting that fragment by
     * class name.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == ViewIds.btn_open) {
            Object tag = getTag();
            if (tag instanceof Document2) {
                if (pageControl != null) {
                    pageControl.openFile((Document2) tag);
                }
            }
        } else if (viewId == ViewIds.btn_details) {
            Object tag = getTag();
            if (tag instanceof Document2) {
                Bundle bundle = new Bundle();
                BinderFileVO binderFileVO = new BinderFileVO();
                binderFileVO.copyFrom((Document2) tag);
                bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
                UiUtils.startStackActivity(getContext(), MXStackActivity.class, ContactDetailFragment.class.getName(), bundle);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * For the tagged file, replaces the open button with the spinner and a validating_password
     * hint. The status text is left as it is.
     */
    @Override
    public void setValidatingPassword(@NonNull Document2 binderFile) {
        Object tag = getTag();
        if (tag instanceof Document2) {
            if (!tag.equals(binderFile)) {
                return;
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
            if (progressIndicator != null) {
                progressIndicator.setVisibility(View.VISIBLE);
            }
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setText(StringRes.validating_password);
            }
        }
    }
}
