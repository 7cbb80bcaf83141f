/*
 * Static helpers that turn a transaction's steps into summary rows and render one row view per
 * summary. buildItems groups steps by order number in first-seen order and attaches any matching
 * group progress, and classifyItems reduces the resulting list to a category code. bindItemView
 * inflates a pending or normal row, then fills the cover, title, status tag or progress bar from
 * the view type, item stage, transaction status and the optional CoverRenderer's flags, and
 * appends the row to the container. Tags are styled through applyLightTag or applyTag; row clicks
 * open a detail screen and the action button opens a reassign popup. needsVerification and
 * isCompletedSequence are standalone predicates.
 */
package app.chat;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import app.ApplicationDelegate;
import app.feed2.BaseFeedViewHolder;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;

import binder.steps.StepRowViews;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.action.CoverRenderer;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransactionItemHelper {

    /**
     * Map a collection of grouped steps into a list of {@code TransactionSummary}.
     *
     * @param stepProgresses group progresses
     * @param steps          steps
     * @param grouped        if steps should be grouped or not
     * @return a list of {@code TransactionSummary}
     */
    public static List<TransactionSummary> buildItems(@Nullable List<BinderTransaction.StepGroupProgress> stepProgresses,
            @NonNull List<BinderTransaction.Step> steps, boolean grouped) {
        List<TransactionSummary> items = new ArrayList<>();
        if (grouped) {
            // keys records each order number the first time it appears, because HashMap iteration
            // order is unspecified; for steps with order numbers 2, 1, 2 the result is the group
            // "2" (two steps) followed by "1".
            List<String> keys = new ArrayList<>();
            Map<String, List<BinderTransaction.Step>> groups = new HashMap<>();
            for (BinderTransaction.Step step : steps) {
                int orderNumber = step.getOrderNumber();
                if (groups.containsKey(String.valueOf(orderNumber))) {
                    List<BinderTransaction.Step> list = groups.get(String.valueOf(orderNumber));
                    list.add(step);
                } else {
                    List<BinderTransaction.Step> list = new ArrayList<>();
                    list.add(step);
                    groups.put(String.valueOf(orderNumber), list);
                    keys.add(String.valueOf(orderNumber));
                }
            }
            for (String key : keys) {
                // Uses the first progress entry whose order number equals the group key; it stays
                // null when stepProgresses is null or has no match.
                BinderTransaction.StepGroupProgress progress = null;
                if (stepProgresses != null) {
                    for (BinderTransaction.StepGroupProgress p : stepProgresses) {
                        if (TextUtils.equals(String.valueOf(p.getOrderNumber()), key)) {
                            progress = p;
                            break;
                        }
                    }
                }
                // Integer.parseInt reverses the String.valueOf used to build the key, so the
                // summary gets the original order number back.
                TransactionSummary summary = new TransactionSummary(Integer.parseInt(key), progress, groups.get(key));
                items.add(summary);
            }
        } else {
            // Without grouping, every step becomes its own summary with null progress, even when
            // several steps share an order number.
            for (BinderTransaction.Step step : steps) {
                TransactionSummary summary = new TransactionSummary(step.getOrderNumber(),
                        null, Collections.singletonList(step));
                items.add(summary);
            }
        }

        return items;
    }

    /**
     * Classify transaction summary items into several categories.
     *
     * @param summaries transaction summaries
     * @return the category of the items
     */
    public static int classifyItems(List<TransactionSummary> summaries) {
        // Returns 0 for null or empty, 1 for a single summary; otherwise 3 when every summary
        // holds one step, 2 when none does, and 4 when both kinds occur. For step counts [1, 3,
        // 1], singleStepCount is 2 and mixedStepCount is 1, so the result is 4. A summary with
        // zero steps counts as mixed.
        if (summaries == null || summaries.isEmpty()) {
            return 0;
        } else if (summaries.size() == 1) {
            return 1;
        } else {
            int singleStepCount = 0;
            int mixedStepCount = 0;
            for (TransactionSummary summary : summaries) {
                if (summary.getItems().size() == 1) {
                    singleStepCount++;
                } else {
                    mixedStepCount++;
                }
            }
            if (singleStepCount == summaries.size()) {
                return 3;
            } else if (mixedStepCount == summaries.size()) {
                return 2;
            } else {
                return 4;
            }
        }
    }

    /**
     * Add a view for a summary item in a container.
     *
     * @param ctx             context
     * @param container       container of views
     * @param transaction     transaction
     * @param item            transaction summary item
     * @param current         current order number
     * @param itemCount       number shown in the index view
     * @param index           not used
     * @param viewType        transaction view type
     * @param coverRenderer   cover renderer for feed item cover view
     * @param feedItemListener feed item listener
     */
    public static void bindItemView(Context ctx, ViewGroup container, BinderTransaction transaction,
            TransactionSummary item, int current, int itemCount, int index,
            int viewType, CoverRenderer coverRenderer, BaseFeedViewHolder.FeedItemListener feedItemListener) {
        // Returning on a null container happens before anything is inflated; transaction is read
        // right after, so it must be non-null.
        if (container == null) return;
        View itemView = null;
        boolean isPending;
        int status = transaction.getStatus();
        // For view type 1, any active renderer flag (enabled, selected or expanded), a transaction
        // status of 30 or more, or an item stage of 20 or more selects the normal row; anything
        // else selects the pending row. The index container is hidden in all three branches.
        if (viewType == 1) {
            if (coverRenderer != null && (coverRenderer.isEnabled() || coverRenderer.isSelected()
                    || coverRenderer.isExpanded())) {
                isPending = false;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRow, null, false);
                itemView.findViewById(ViewIds.indexContainer).setVisibility(View.GONE);
            } else if (status >= 30 || item.getStage() >= 20) {
                isPending = false;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRow, null, false);
                itemView.findViewById(ViewIds.indexContainer).setVisibility(View.GONE);
            } else {
                isPending = true;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRowPending, null, false);
                itemView.findViewById(ViewIds.indexContainer).setVisibility(View.GONE);
            }
        } else {
            // For other view types, the pending row is chosen only for the summary whose order
            // number equals current while the status is below 30. For example, with current 2 and
            // item order 2, status 10 gives the pending row and status 30 gives the normal row.
            if (coverRenderer != null && (coverRenderer.isEnabled() || coverRenderer.isSelected()
                    || coverRenderer.isExpanded())) {
                isPending = false;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRow, null, false);
            } else if (current == item.getOrderNumber() && status < 30) {
                isPending = true;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRowPending, null, false);
            } else {
                isPending = false;
                itemView = LayoutInflater.from(ctx).inflate(LayoutRes.stepItemRow, null, false);
            }
        }

        // Resolved once here and reused as the text and background colour of every neutral tag
        // below; 0 is the fallback when the attribute is missing.
        int colorPrimaryOnSurface
                = ThemeColors.resolveColor(ctx, ColorIds.neutralTagTextColor, 0);
        int colorSecondarySurface = ctx.getResources().getColor(ColorRes.neutralTagBackground);

        TextView indexView = itemView.findViewById(ViewIds.indexText);
        MXCoverView coverView = itemView.findViewById(ViewIds.coverView);
        TextView titleView = itemView.findViewById(ViewIds.titleText);
        TextView flagView = itemView.findViewById(ViewIds.flagText);
        TextView statusView = itemView.findViewById(ViewIds.statusTag);
        TextView dealStatus = itemView.findViewById(ViewIds.userStatusText);
        ImageView actionButton = itemView.findViewById(ViewIds.actionButton);
        TextView bgView = itemView.findViewById(ViewIds.highlightBackground);
        MXGroupStepsProgressView progressView = itemView.findViewById(ViewIds.stepsProgress);
        ImageView ivReadOnly = itemView.findViewById(ViewIds.readOnlyIcon);

        // The index text is highlighted only on a pending row of a transaction with non-zero type,
        // and only for the current order number while the status is below 30.
        if (isPending && transaction.getType() != 0
                && current == item.getOrderNumber() && status < 30) {
            int colorHighlight = ThemeColors.resolveViewColor(indexView, ColorIds.highlightTextColor);
            indexView.setTextColor(colorHighlight);
        }
        BoardUser firstUser = item.getFirstUser();
        // true when the cover should be drawn faded
        boolean dimmed;
        // View type 1 always shows a single-user cover and chooses its tag first from the item
        // stage (20, 30, 40) and only then from the transaction status.
        if (viewType == 1) {
            if (coverRenderer != null) {
                coverRenderer.bindCover(firstUser, coverView, titleView, flagView, ivReadOnly, null);
            } else {
                ivReadOnly.setVisibility(MepUiUtil.isExternalRestricted(firstUser) ? View.VISIBLE : View.GONE);
                titleView.setText(ActorNames.getNameForContact(firstUser));
                flagView.setVisibility(firstUser.isMyself() ? View.VISIBLE : View.GONE);
                CoverViews.showMemberAvatarOrSelf(coverView, firstUser, false);
            }
            coverView.setVisibility(View.VISIBLE);

            // Only the plain pending-tag path below clears dimmed, so each other tag outcome in
            // this branch leaves the cover faded.
            dimmed = true;
            // At stage 20 the done tag's text depends on the transaction type; type 75 further
            // splits on whether the first item type is 100, and type 79 shares tagDoneGeneric with
            // all unlisted types.
            if (item.getStage() == 20) {
                if (transaction.getType() == 20) {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDonePrimary),
                            ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                } else if (transaction.getType() == 10) {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDone),
                            ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                } else if (transaction.getType() == 75) {
                    if (item.getFirstItemType() == 100) {
                        applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDoneVariant),
                                ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                    } else {
                        applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDoneStandard),
                                ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                    }
                } else if (transaction.getType() == 40) {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDoneSecondary),
                            ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                } else if (transaction.getType() == 79) {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDoneGeneric),
                            ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                } else {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDoneGeneric),
                            ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                }
            } else if (item.getStage() == 30) {
                // At stage 30, types 10, 75 and 78 get the light final-stage tag; every other type
                // gets the neutral halted tag.
                if (transaction.getType() == 10
                        || transaction.getType() == 75
                        || transaction.getType() == 78) {
                    applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagFinalStage),
                            ApplicationDelegate.getColor2(ColorRes.finalStageTagColor));
                } else {
                    applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagHalted),
                            colorPrimaryOnSurface, colorSecondarySurface);
                }
            } else if (item.getStage() == 40) {
                applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagOnHold),
                        colorPrimaryOnSurface, colorSecondarySurface);
            } else {
                // When the stage matched none of the above, the transaction status decides: 30
                // gives a done tag, 50 canceled, 40 halted; otherwise the renderer's selected or
                // expanded flag gives a neutral tag, and failing both, a highlighted pending tag.
                if (status == 30) {
                    if (transaction.getType() == 20) {
                        applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDonePrimary),
                                ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                    } else {
                        applyLightTag(statusView, ApplicationDelegate.getStringById(StringRes.tagDone),
                                ApplicationDelegate.getColor2(ColorRes.doneTagColor));
                    }
                } else if (status == 50) {
                    applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagCanceled),
                            colorPrimaryOnSurface, colorSecondarySurface);
                } else if (status == 40) {
                    applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagHalted),
                            colorPrimaryOnSurface, colorSecondarySurface);
                } else {
                    if (coverRenderer != null && coverRenderer.isSelected()) {
                        applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagRejected),
                                colorPrimaryOnSurface, colorSecondarySurface);
                    } else if (coverRenderer != null && coverRenderer.isExpanded()) {
                        applyTag(statusView, ApplicationDelegate.getStringById(StringRes.tagOnHold),
                                colorPrimaryOnSurface, colorSecondarySurface);
                    } else {
                        String id;
                        // The variant or standard pending text applies only to type 75; every
                        // other type replaces it with tagPending. For example, type 75 with first
                        // item type 100 shows tagPendingVariant, while type 10 shows tagPending.
                        if (item.getFirstItemType() == 100) {
                            id = ctx.getString(StringRes.tagPendingVariant);
                        } else {
                            id = ctx.getString(StringRes.tagPendingStandard);
                        }

                        if (transaction.getType() != 75) {
                            id = ApplicationDelegate.getStringById(StringRes.tagPending);
                        }
                        int colorHighlight = ThemeColors.resolveViewColor(statusView, ColorIds.highlightTextColor);
                        applyLightTag(statusView, id, colorHighlight);
                        dimmed = false;
                    }
                }
            }
            // View type 1 rows hide both the action button and the progress bar; the reassign
            // check at the end can still show the button again.
            if (actionButton != null) {
                actionButton.setVisibility(View.GONE);
            }
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
        } else {
            // View type 2 hides the cover and the other types show it; the index text shows
            // itemCount rather than the order number.
            if (viewType == 2) {
                if (coverView != null) {
                    coverView.setVisibility(View.GONE);
                }
            } else if (coverView != null) {
                coverView.setVisibility(View.VISIBLE);
            }
            indexView.setText(String.valueOf(itemCount));
            // A summary with several items shows a member grid and either a progress bar or a tag,
            // and always shows the action button.
            if (item.hasMultipleItems()) {
                CoverViews.showMemberGrid(coverView, item.getUsers());
                titleView.setText(item.getTitle());
                flagView.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                // completedCount starts at the approved count, but status 30 raises it to the
                // total, so 2 of 5 approved under status 30 draws as 5 of 5.
                int completedCount = item.getApprovedCount();
                String tagText = "";
                int textColor;
                int bgColor;
                // Progress state 100 is set for the second stage and for status 30, state 200 for
                // the current order number; the state later decides whether the highlight
                // background appears.
                if (item.isSecondStage()) {
                    textColor = ctx.getResources().getColor(ColorRes.doneTagColor);
                    if (progressView != null) {
                        progressView.setState(100);
                    }
                    bgColor = 0;
                } else if (!item.isFinalStage()) {
                    if (status == 30) {
                        textColor = ctx.getResources().getColor(ColorRes.doneTagColor);
                        if (progressView != null) {
                            progressView.setState(100);
                        }
                        completedCount = item.getTotalCount();
                        tagText = "";
                        bgColor = 0;
                    } else if (status == 50) {
                        tagText = ctx.getString(StringRes.tagCanceled);
                        textColor = colorPrimaryOnSurface;
                        bgColor = colorSecondarySurface;
                    } else if (status == 40) {
                        tagText = ctx.getString(StringRes.tagRejected);
                        textColor = colorPrimaryOnSurface;
                        bgColor = colorSecondarySurface;
                    } else if (current == item.getOrderNumber()) {
                        if (progressView != null) {
                            progressView.setState(200);
                        }
                        tagText = "";
                        bgColor = 0;
                        textColor = 0;
                    } else {
                        // Summaries other than the current one in an unfinished transaction keep
                        // tagText empty, so they get the progress bar and these colours go unused.
                        textColor = colorPrimaryOnSurface;
                        bgColor = colorSecondarySurface;
                    }
                } else {
                    tagText = ctx.getString(StringRes.tagFinalStage);
                    textColor = ctx.getResources().getColor(ColorRes.finalStageTagColor);
                    bgColor = 0;
                }
                // An empty tagText shows the progress bar with completed and total counts;
                // otherwise the tag is shown, in light style when bgColor is 0 and in opaque style
                // when it is not.
                if (TextUtils.isEmpty(tagText)) {
                    if (progressView != null) {
                        progressView.setVisibility(View.VISIBLE);
                        progressView.setProgress(completedCount, item.getTotalCount());
                    }
                } else if (statusView != null) {
                    statusView.setVisibility(View.VISIBLE);
                    statusView.setText(tagText);
                    if (bgColor == 0) {
                        applyLightTag(statusView, tagText, textColor);
                    } else {
                        applyTag(statusView, tagText, textColor, bgColor);
                    }
                }
                // The highlight background appears when the item has an active user and the
                // progress state is not 200. The colour filter tints the drawable, and alpha 26 is
                // about 10% of 255.
                if (item.hasActiveUser() && progressView.getState() != 200 && bgView != null) {
                    bgView.setVisibility(View.VISIBLE);
                    int highlightColor = ctx.getResources().getColor(ColorRes.stepHighlightColor);
                    Drawable background = bgView.getBackground();
                    background.setColorFilter(highlightColor, PorterDuff.Mode.MULTIPLY);
                    background.setAlpha(26);
                }
                // Clicking a multi-item row opens the detail screen for that summary with the
                // current order number.
                itemView.setOnClickListener(v -> openTransactionDetail(ctx, transaction, item, current, v));
                dimmed = true;
            } else {
                if (coverRenderer != null) {
                    coverRenderer.bindCover(firstUser, coverView, titleView, flagView, ivReadOnly, null);
                } else {
                    ivReadOnly.setVisibility(MepUiUtil.isExternalRestricted(firstUser) ? View.VISIBLE : View.GONE);
                    CoverViews.showMemberAvatarOrSelf(coverView, firstUser, false);
                    titleView.setText(ActorNames.getNameForContact(firstUser));
                    flagView.setVisibility(firstUser.isMyself() ? View.VISIBLE : View.GONE);
                }
                // Single-item rows always get a tag, never the progress bar, in this priority
                // order: second stage, final stage, status 30, 50, 40, the renderer flags, and
                // finally current versus waiting.
                String tagText = "";
                int textColor;
                int bgColor;

                dimmed = true;
                if (item.isSecondStage()) {
                    if (transaction.getType() == 20) {
                        tagText = ctx.getString(StringRes.tagDonePrimary);
                    } else if (transaction.getType() == 10) {
                        tagText = ctx.getString(StringRes.tagDone);
                    } else if (transaction.getType() == 75) {
                        if (item.getFirstItemType() == 100) {
                            tagText = ctx.getString(StringRes.tagDoneVariant);
                        } else {
                            tagText = ctx.getString(StringRes.tagDoneStandard);
                        }
                    } else if (transaction.getType() == 79) {
                        tagText = ctx.getString(StringRes.tagDoneGeneric);
                    } else {
                        tagText = ctx.getString(StringRes.tagDoneGeneric);
                    }
                    textColor = ctx.getResources().getColor(ColorRes.doneTagColor);
                    bgColor = 0;
                } else if (item.isFinalStage()) {
                    tagText = ctx.getString(StringRes.tagFinalStage);
                    textColor = ctx.getResources().getColor(ColorRes.finalStageTagColor);
                    bgColor = 0;
                } else if (status == 30) {
                    // At status 30, types 30 and 77 show tagDoneGeneric, type 40 shows
                    // tagDoneSecondary, and every other type shows tagDone.
                    if (transaction.getType() == 30 || transaction.getType() == 77) {
                        tagText = ctx.getString(StringRes.tagDoneGeneric);
                    } else if (transaction.getType() == 40) {
                        tagText = ctx.getString(StringRes.tagDoneSecondary);
                    } else {
                        tagText = ctx.getString(StringRes.tagDone);
                    }
                    textColor = ctx.getResources().getColor(ColorRes.doneTagColor);
                    bgColor = 0;
                } else if (status == 50) {
                    tagText = ctx.getString(StringRes.tagCanceled);
                    textColor = colorPrimaryOnSurface;
                    bgColor = colorSecondarySurface;
                } else if (status == 40) {
                    tagText = ctx.getString(StringRes.tagRejected);
                    textColor = colorPrimaryOnSurface;
                    bgColor = colorSecondarySurface;
                } else {
                    if (coverRenderer != null && coverRenderer.isSelected()) {
                        tagText = ctx.getString(StringRes.tagRejected);
                        textColor = colorPrimaryOnSurface;
                        bgColor = colorSecondarySurface;
                    } else if (coverRenderer != null && coverRenderer.isExpanded()) {
                        tagText = ctx.getString(StringRes.tagOnHold);
                        textColor = colorPrimaryOnSurface;
                        bgColor = colorSecondarySurface;
                    } else {
                        // The current summary gets a light pending tag in the highlight colour;
                        // the others get a neutral tagNotStarted or waiting tag. Both paths leave
                        // the cover undimmed.
                        if (current == item.getOrderNumber()) {
                            if (item.getFirstItemType() == 100) {
                                tagText = ctx.getString(StringRes.tagPendingVariant);
                            } else {
                                tagText = ctx.getString(StringRes.tagPendingStandard);
                            }

                            if (transaction.getType() != 75) {
                                tagText = ctx.getString(StringRes.tagPending);
                            }
                            textColor = ThemeColors.resolveViewColor(statusView, ColorIds.highlightTextColor);
                            bgColor = 0;
                        } else {
                            if (transaction.getType() == 30) {
                                tagText = ctx.getString(StringRes.tagNotStarted);
                            } else if (transaction.getType() == 75) {
                                if (item.getFirstItemType() == 100) {
                                    tagText = ctx.getString(StringRes.tagPendingVariant);
                                } else {
                                    tagText = ctx.getString(StringRes.tagWaitingVariant);
                                }
                            } else {
                                tagText = ctx.getString(StringRes.tagWaiting);
                            }
                            textColor = colorPrimaryOnSurface;
                            bgColor = colorSecondarySurface;
                        }
                        dimmed = false;
                    }
                }
                // A zero bgColor selects the light style; applyTag returns early when statusView
                // is null.
                if (statusView != null && bgColor == 0) {
                    applyLightTag(statusView, tagText, textColor);
                } else {
                    applyTag(statusView, tagText, textColor, bgColor);
                }
                actionButton.setVisibility(View.GONE);
            }
        }
        // An enabled renderer overrides whatever tag was chosen and forces dimming. Type 75 keeps
        // the pending-variant or waiting-variant text, and every other type shows tagInactive.
        if (coverRenderer != null && coverRenderer.isEnabled()) {
            String id;
            if (item.getFirstItemType() == 100) {
                id = ctx.getString(StringRes.tagPendingVariant);
            } else {
                id = ctx.getString(StringRes.tagWaitingVariant);
            }
            if (transaction.getType() != 75) {
                id = ApplicationDelegate.getStringById(StringRes.tagInactive);
            }

            applyTag(statusView, id, colorPrimaryOnSurface, colorSecondarySurface);
            dimmed = true;
        }
        boolean showDealStatus = false;
        // For single-item rows whose first user is deactivated or removed, the tag is hidden and a
        // user-state label is shown instead; removal is checked first, so a user who is both gets
        // the "removed" label.
        if (!item.hasMultipleItems()) {
            if (firstUser != null && (firstUser.isDeactivated() || firstUser.isRemoved())) {
                statusView.setVisibility(View.GONE);
                dealStatus.setVisibility(View.VISIBLE);
                String text;
                if (firstUser.isRemoved()) {
                    text = ApplicationDelegate.getStringById(StringRes.labelUserRemoved);
                } else {
                    text = ApplicationDelegate.getStringById(StringRes.labelUserUnavailable);
                }
                dealStatus.setText(text);
                int dealcolor = ThemeColors.resolveViewColor(dealStatus, ColorIds.neutralTagTextColor);
                dealStatus.setTextColor(dealcolor);
                showDealStatus = true;
            } else {
                statusView.setVisibility(View.VISIBLE);
                dealStatus.setVisibility(View.GONE);
            }
        }
        // The cover is drawn at 0.6 alpha when dimmed or when a user-state label is shown, and at
        // full alpha otherwise.
        final float alpha = dimmed || showDealStatus ? 0.6f : 1.0f;
        coverView.setAlpha(alpha);
        // The owner of this BinderEntity is one of the inputs to the reassign permission check
        // below.
        BinderEntity userBinder = new BinderEntity(transaction.getCustomFolderNameOrDefault());
        BoardUser binderOwner = userBinder.getOwner();
        // The first step of the summary; for a single-item row, which the reassign check requires,
        // it is the only step.
        final BinderTransaction.Step step = item.getItems().get(0);

        // Full mode means there is no renderer, or the renderer's layout id is neither 100 nor
        // 101.
        final boolean isFullMode = coverRenderer == null
                || (coverRenderer.getLayoutId() != 100 && coverRenderer.getLayoutId() != 101);
        // The reassign button appears only when every condition holds. Chat must be allowed, the
        // row in full mode and the transaction not started. Type 78 needs a particular subtype,
        // and types 75 and 77 are excluded. The row must hold a single unfinished step, need no
        // verification, and reassignment must be permitted for the owner, creator and first user.
        if (actionButton != null && BinderUtil.canInitiateChat(userBinder) && isFullMode && !transaction.isStarted()
                && (transaction.getType() != 78
                || TextUtils.equals(transaction.getSubType(), "Jumio"))
                && transaction.getType() != 75
                && transaction.getType() != 77
                && !item.hasMultipleItems() && !step.isFinished() && !needsVerification(transaction)
                && BinderActionUtil.canReassignAction(binderOwner, transaction.getCreator(), firstUser, true)) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setImageResource(ResourceIdsMain.moreActionsIcon);
            actionButton.setOnClickListener(v -> showPopupMenu(ctx, actionButton, feedItemListener, step, v));
        }
        // The row was inflated with no parent, so its XML layout params were not applied; addView
        // gives it the container's default params.
        container.addView(itemView);
    }

    private static void showPopupMenu(Context ctx, ImageView actionButton,
                                      BaseFeedViewHolder.FeedItemListener feedItemListener, BinderTransaction.Step step,
                                      View view) {
        // This item id has to match the one tested in onPopupItemSelected, or the selection would
        // be ignored.
        final int id = 2022;
        PopupMenu popupMenu = new PopupMenu(ctx, actionButton);
        popupMenu.getMenu().add(Menu.NONE, id, Menu.NONE, StringRes.menuReassign);
        popupMenu.setOnMenuItemClickListener(item -> onPopupItemSelected(feedItemListener, step, item));
        popupMenu.show();
    }

    private static boolean onPopupItemSelected(BaseFeedViewHolder.FeedItemListener feedItemListener,
                                               BinderTransaction.Step step, MenuItem item) {
        // The constant is final and has a constant initializer, which lets it serve as a case
        // label. The method returns true for any item, so every menu click counts as handled.
        final int id = 2022;
        switch (item.getItemId()) {
            case id:
                if (feedItemListener != null) {
                    feedItemListener.onTransactionChanged(step);
                }
                break;
        }
        return true;
    }

    /**
     * Only type 78 transactions qualify, and only when their first step has action logs; a null
     * transaction or an empty step list gives false.
     */
    public static boolean needsVerification(BinderTransaction transaction) {
        if (transaction == null)
            return false;
        return transaction.getType() == 78
                && !transaction.getSteps().isEmpty() && transaction.getSteps().get(0).hasActionLogs();
    }

    /**
     * The detail screen receives the transaction, the summary's order number and the current order
     * number; view is not read.
     */
    private static void openTransactionDetail(Context ctx, BinderTransaction transaction,
                                              TransactionSummary summary, int current, View view) {
        Bundle args = TransactionDetailFragment.createArguments(transaction,
                summary.getOrderNumber(), current);

        UiUtils.startStackActivityWithArg(ctx,
                Navigator.getActivityClass(8),
                TransactionDetailFragment.class.getName(), args,
                TransactionDetailFragment.class.getSimpleName());
    }

    /**
     * Uses one colour for both the text and the background fill, with the fill at alpha 25 (255 ×
     * 0.1, truncated). The background must be a GradientDrawable, or the cast fails.
     */
    public static void applyLightTag(TextView tagView, String text, @ColorInt int color) {
        if (tagView == null) return;
        tagView.setVisibility(View.VISIBLE);
        tagView.setText(text);
        tagView.setTextColor(color);

        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
        drawable.setColor(color);
        drawable.setAlpha((int) (255 * 0.1f));
    }

    /**
     * Unlike applyLightTag, the background gets its own colour and full alpha 255; it has the same
     * GradientDrawable requirement.
     */
    public static void applyTag(TextView tagView, String text, @ColorInt int textColor,
                                @ColorInt int bgColor) {
        if (tagView == null) return;

        tagView.setVisibility(View.VISIBLE);
        tagView.setText(text);
        tagView.setTextColor(textColor);

        GradientDrawable drawable = (GradientDrawable) tagView.getBackground();
        drawable.setColor(bgColor);
        drawable.setAlpha((int) (255));
    }

    /**
     * Only transactions with status 10 and a non-empty step list can return true.
     * lastAssignedStepOrder keeps the order number of the first step with status 0, 10 or 50. The
     * loop then follows a chain through the assignable steps, advancing only while the previously
     * recorded step has status 20, 30 or 40.
     */
    public static boolean isCompletedSequence(BinderTransaction transaction) {
        if (transaction.getStatus() != 10)
            return false;
        List<BinderTransaction.Step> steps = transaction.getSteps();
        if (steps.isEmpty()) return false;
        int lastApprovedStepOrder = Integer.MIN_VALUE;
        int lastAssignedStepOrder = Integer.MIN_VALUE;
        int lastAssignedStepIndex = 0;
        int index = 0;
        for (BinderTransaction.Step step : steps) {
            index += 1;
            int status = step.getStatus();
            if (status == 0
                    || status == 10
                    || status == 50) {
                // After the first match, the value changes only when it already equals this step's
                // order, so it keeps the first open step's order number.
                if (lastAssignedStepOrder == Integer.MIN_VALUE || lastAssignedStepOrder == step.getOrderNumber()) {
                    lastAssignedStepOrder = step.getOrderNumber();
                }
            }
            BoardUser assignee = step.getAssignee();
            if (assignee != null && StepRowViews.Companion.isAssignable(assignee)) {
                if (lastApprovedStepOrder == Integer.MIN_VALUE) {
                    lastApprovedStepOrder = step.getOrderNumber();
                } else {
                    // The else branch runs only after lastApprovedStepOrder was set, which also
                    // set lastAssignedStepIndex to at least 1, so the index minus one stays in
                    // range.
                    int preStatus = steps.get(lastAssignedStepIndex - 1).getStatus();
                    if (preStatus == 20
                            || preStatus == 30
                            || preStatus == 40) {
                        lastApprovedStepOrder = step.getOrderNumber();
                    } else {
                        // Skipping here leaves the recorded index on the earlier step, so the
                        // chain stops at the first step whose status is not 20, 30 or 40.
                        continue;
                    }
                }
                lastAssignedStepIndex = index;
            }
        }
        // For steps (order 1, status 30), (2, 10), (3, 0), all assignable, the first open order is
        // 2. The chain records step 2, and step 3 is skipped because step 2 has status 10. Both
        // orders are then 2 and the recorded status is 10, so the result is true. The index check
        // rejects the case where neither value was ever set.
        if (lastAssignedStepOrder == lastApprovedStepOrder && lastAssignedStepIndex >= 1) {
            int lastStatus = steps.get(lastAssignedStepIndex - 1).getStatus();
            return lastStatus == 10
                    || lastStatus == 50
                    || lastStatus == 0;
        }
        return false;
    }
}
