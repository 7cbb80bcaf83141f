package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RelativeLayout;
import app.ApplicationDelegate;
import app.RepeatManager;
import app.branding.OrgBranding;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.DurationFormatter;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;
import app.binder.controller.ChatController;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import java.util.List;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.ResourceIdsMain;
import resources.StringRes;
import app.chat.settings.ChatConfig;
import binder.steps.StepRowViews;
import theme.ThemeColors;
import app.ui.BaseListAdapter;

public class ChatListViewAdapter extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener,View.OnLongClickListener {

    private BoardUser binder;

    private BitmapDrawable bitmapDrawableThree;
    private BitmapDrawable bitmapDrawableTen;

    private int defaultColor = OrgBranding.getInstance().getIncomingBackgroundColor2();
    private int highlightColor = 0;
    private int sharedSubTextColor = 0;
    private int sharedTimeTextColor = 0;
    private int sharedQuaternaryColor = 0;
    private int accentColor2 = 0;
    private int styleColor = 0;
    private int defaultTextColor = 0;
    private int defaultSubTextColor = 0;
    private int defaultTimeTextColor = 0;
    private int quaternaryColor = 0;
    private int badgeColor3 = 0;
    private int dividerColor = 0;
    private int timestampColor = 0;
    private int badgeColor2 = 0;

    private Context context2;
    private ColorFilter tintFilter;
    /**
     * One expand flag per adapter position, read by bindTime.
     */
    private List<Boolean> expandedStates;

    protected ChatController chatController;
    private ChatConfig chatSession;

    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }

    private void bindDirectInfo(ViewHolder holder, DecoratedFeed feed) {
        Task task = feed.getFeed().getTodo();
        if (holder.noteText != null) {
            holder.noteText.setVisibility(View.GONE);
        }

        if (holder.transactionStatus != null) {
            holder.transactionStatus.setVisibility(View.GONE);
        }

        if (holder.transactionDate != null) {
            holder.transactionDate.setVisibility(View.GONE);
        }

        if (holder.highlightView != null) {
            holder.highlightView.setVisibility(View.GONE);
        }

        if (holder.touchArea != null) {
            holder.touchArea.setVisibility(View.VISIBLE);
        }

        if (holder.transactionAmount != null) {
            holder.transactionAmount.setVisibility(View.GONE);
        }

        if (task != null) {
            holder.thumbnail.setImageResource(ResourceIdsMain.iconNote);
            holder.senderText.setText(context2.getString(StringRes.taskLabel));
            if (holder.dateText != null) {
                holder.dateText.setText(task.getName());
            }

            String note = task.getNote();
            if (TextUtils.isEmpty(note)) {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.GONE);
                }
            } else {
                if (holder.contentText != null) {
                    holder.contentText.setVisibility(View.VISIBLE);
                    holder.contentText.setText(note);
                }
            }

            List<Binder2> binder3List = task.getTodoReferences();
            if (binder3List.isEmpty()) {
                holder.videoIcon.setVisibility(View.GONE);
                holder.quoteText.setVisibility(View.GONE);
                holder.sizeText.setVisibility(View.GONE);
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);

                // Only the first file of the first reference is previewed. The other references
                // are summarized by sizeText below.
                List<EntityBase> refs = binder3List.get(0).getReferenceFiles();
                EntityBase ref = refs != null && !refs.isEmpty() ? refs.get(0) : null;
                if (ref != null) {
                    String quote_text = null;
                    BinderPage page = null;
                    if (ref instanceof Document2) {
                        Document2 document = (Document2) ref;
                        page = document.getFirstPage();
                        quote_text = document.getName();
                    } else if (ref instanceof BinderPage) {
                        page = (BinderPage) ref;
                        quote_text = page.getName();
                    }
                    // When neither the document nor the page has a name, the label comes from the
                    // page. For page type 60 it is the host of the page URL, otherwise a type
                    // label.
                    if (TextUtils.isEmpty(quote_text)) {
                        if (page.getPageType() == 60) {
                            quote_text = Uri.parse(page.getUrl()).getHost();
                        } else {
                            quote_text = PageHelper.getTypeLabel(page);
                        }
                    }

                    holder.videoIcon.setVisibility(View.VISIBLE);
                    holder.quoteText.setVisibility(View.VISIBLE);
                    holder.quoteText.setText(quote_text);
                }

                if (binder3List.size() > 1) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    // More than 10 references show "9+". Otherwise the count excludes the
                    // reference already shown: 4 references give "+3", 10 give "+9" and 11 give
                    // "9+".
                    if (binder3List.size() > 10) {
                        holder.sizeText.setText("9+");
                    } else {
                        holder.sizeText.setText(String.format("+%d", binder3List.size() - 1));
                    }
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                }
            }

            // Exactly one of three states is shown: completed, with a check icon and the completed
            // title; assignable, with the assign prompt; or open, with a ring at 0 of 1 and the
            // progress title.
            if (task.isCompleted()) {
                holder.transactionProgress.setVisibility(View.GONE);
                holder.signerIcon.setVisibility(View.VISIBLE);
                holder.signerIcon.setImageResource(ResourceIdsMain.iconCompleted);
                if (holder.highlightView != null) {
                    holder.highlightView.setVisibility(View.VISIBLE);
                }
                if (holder.transactionTitle != null) {
                    holder.transactionTitle.setText(ApplicationDelegate.getStringById(StringRes.completedText));
                }
            } else if (task.getAssignee() != null && StepRowViews.isAssignable(task.getAssignee())) {
                if (holder.noteText != null) {
                    holder.noteText.setVisibility(View.VISIBLE);
                    // The feed is stored on the view so the click handler can recover which row
                    // was tapped.
                    holder.noteText.setTag(feed);
                    holder.noteText.setText(context2.getString(StringRes.assignTask));
                }
            } else {
                holder.transactionProgress.setVisibility(View.VISIBLE);
                holder.signerIcon.setVisibility(View.GONE);
                holder.highlightView.setVisibility(View.VISIBLE);

                holder.transactionProgress.setMaxNum(1);
                holder.transactionProgress.setProgressNum(0);
                holder.transactionProgress.setStartAngle(-90);
                holder.transactionProgress.setStatus(TransactionProgressView.Status.PROGRESS);

                if (holder.transactionAmount != null) {
                    holder.transactionAmount.setVisibility(View.VISIBLE);
                    holder.transactionAmount.setText("0/1");
                }

                if (holder.transactionTitle != null) {
                    holder.transactionTitle.setText(ApplicationDelegate.getStringById(StringRes.progressLabel));
                }
            }

            long dueDate = task.getDueDate();
            if (holder.transactionDate != null) {
                // The due date is shown only when one is set (above 0) and the task is still open.
                // Its text and color are refreshed even while hidden.
                holder.transactionDate.setVisibility(dueDate > 0 && !task.isCompleted() ? View.VISIBLE : View.GONE);
            }
            if (dueDate > 0) {
                if (holder.transactionDate != null) {
                    holder.transactionDate.setTextColor(ThemeColors.getColor(holder.transactionDate, ColorIds.primaryText));
                    String time = DateFormatter.formatRelativeLabel(context2, dueDate, task.isCompleted());
                    holder.transactionDate.setText(time);
                }
            }
        }
    }

    private void setCallInfo(ViewHolder holder, DecoratedFeed feed) {
        // Only logs; no views are bound.
        Log.d("ChatListViewAdapter", "setCallInfo holder={}, feed={}", holder, feed);
    }

    /**
     * Binds a meet feed. The views are reset first because holders are recycled, then the type
     * decides the status text, icon, time line and repeat footer.
     */
    private void bindFeedDetails(ViewHolder holder, DecoratedFeed feed, Context context) {
        if (feed == null) {
            return;
        }

        if (holder.footerText != null) {
            holder.footerText.setVisibility(View.GONE);
        }

        if (holder.timeText != null) {
            holder.timeText.setVisibility(View.GONE);
            // Type 804 raises the limit to 2 lines on a recycled holder, so every bind starts
            // again from 1 line.
            holder.timeText.setMaxLines(1);
            holder.timeText.setTypeface(holder.timeText.getTypeface(), Typeface.ITALIC);
        }

        if (holder.dateText != null) {
            holder.dateText.setVisibility(View.GONE);
            holder.dateText.setTextColor(ThemeColors.getColor(holder.dateText, ColorIds.secondaryText));
        }
        if (holder.headerRow != null) {
            holder.headerRow.setVisibility(View.GONE);
        }
        if (holder.replyContainer != null) {
            holder.replyContainer.setVisibility(View.VISIBLE);
        }
        if (holder.metaContainer != null) {
            holder.metaContainer.setVisibility(View.GONE);
        }
        if (holder.contentContainer != null) {
            holder.contentContainer.setVisibility(View.VISIBLE);
        }
        if (holder.replyCountText != null) {
            holder.replyCountText.setVisibility(View.GONE);
        }
        if (holder.countText != null) {
            holder.countText.setVisibility(View.GONE);
        }
        if (holder.spacer != null) {
            holder.spacer.setVisibility(View.VISIBLE);
        }
        if (holder.playIcon != null) {
            holder.playIcon.clearColorFilter();
        }

        BinderFeed binderFeed = feed.getFeed();
        UserBinder meet = binderFeed.getMeet();
        String name = meet != null ? meet.getDisplayName() : null;
        // Falls back to the meet topic when there is no meet or its display name is empty.
        if (TextUtils.isEmpty(name)) {
            name = binderFeed.getMeetTopic();
        }

        // check meet deleted first
        if (binderFeed.isMeetDeleted()) {
            // The early return below skips color, time, footer and icon binding for deleted meets,
            // leaving the reset state in place.
            String topicName = binderFeed.getMeetTopic();
            if (holder.replyCountText != null) {
                holder.replyCountText.setVisibility(View.VISIBLE);
            }
            if (holder.dateText != null) {
                holder.dateText.setText(topicName);
                holder.dateText.setTextColor(ThemeColors.getColor(holder.dateText, ColorIds.meetTextColor));
                holder.dateText.setVisibility(View.VISIBLE);
            }
            holder.playIcon.setImageResource(ResourceIdsMain.iconDeleted);
            holder.playIcon.setVisibility(View.GONE);

            if (holder.spacer != null) {
                holder.spacer.setVisibility(View.GONE);
            }

            return;
        } else {
            holder.replyCountText.setVisibility(View.GONE);
        }

        int headerTextColor = 0;
        int subTextColor = 0;
        int timeTextColor = 0;
        // Shared feeds take the shared palette and others the default one. Either may be 0 after
        // loadStyle.
        if (feed.isSharedFeed()) {
            headerTextColor = highlightColor;
            subTextColor = sharedSubTextColor;
            timeTextColor = sharedTimeTextColor;
        } else {
            headerTextColor = defaultTextColor;
            subTextColor = defaultSubTextColor;
            timeTextColor = defaultTimeTextColor;
        }

        int statusString = 0;
        boolean usePlayIcon = true;
        boolean showTime = true;
        boolean showIcon = false;
        int subType = binderFeed.getType();
        if (subType == 802) {
            // For type 802 the compact status line is used unless the last status is 20 and the
            // started time is not before the meet start time. In that case the action panel with
            // the join or view button is shown instead.
            if (binderFeed.getMeetLastStatus() != 20
                    || binderFeed.getMeetStartedTime() < meet.getMeetStartTime()) {
                if (holder.replyContainer != null) {
                    holder.replyContainer.setVisibility(View.VISIBLE);
                }
                if (holder.metaContainer != null) {
                    holder.metaContainer.setVisibility(View.GONE);
                }
                statusString = StringRes.meetStarted;
                showIcon = true;
            } else {
                if (holder.replyContainer != null) {
                    holder.replyContainer.setVisibility(View.GONE);
                }
                if (holder.metaContainer != null) {
                    holder.metaContainer.setVisibility(View.VISIBLE);
                }
                if (holder.actionButton != null) {
                    holder.actionButton.setTag(feed);
                    // The join label is used only when this meet's session key is the current
                    // meet, and the view label is used otherwise.
                    if (LiveMeetManager.isCurrentMeet(meet.getMeetSessionKey())) {
                        holder.actionButton.setText(StringRes.joinMeetLabel);
                    } else {
                        holder.actionButton.setText(StringRes.viewMeetLabel);
                    }
                }
                if (holder.subtitleText != null) {
                    holder.subtitleText.setText(
                            ApplicationDelegate.getStringWithArgs(StringRes.meetStartedFmt, name)
                    );
                }
                // Without the play icon, the default icon is tinted with tintFilter and centered
                // vertically.
                usePlayIcon = false;
            }
        } else if (subType == 803) {
            statusString = StringRes.meetEnded;
            showIcon = true;
        } else if (subType == 800) {
            usePlayIcon = false;
        } else if (subType == 804) {
            statusString = StringRes.recordingStatus;
            showIcon = true;
            if (holder.contentContainer != null) {
                holder.contentContainer.setVisibility(View.GONE);
            }
            if (holder.headerRow != null) {
                holder.headerRow.setVisibility(View.VISIBLE);
                // The header row carries the feed so a tap on the recording row can find its feed.
                holder.headerRow.setTag(feed);
            }

            if (holder.headerText != null) {
                String recordingName = binderFeed.getSessionRecordingName();
                if (recordingName != null) {
                    holder.headerText.setText(recordingName);
                }
            }

            // The recording type hides the schedule line and the repeat footer, and lets the
            // status text wrap to two lines.
            showTime = false;
            if (holder.timeText != null) {
                holder.timeText.setMaxLines(2);
            }
        } else if (subType == 805) {
            statusString = StringRes.meetCanceled;
            showIcon = true;
        } else if (subType == 806) {
            statusString = StringRes.meetMissed;
            showIcon = true;
        } else if (subType == 801) {
            statusString = StringRes.meetRejected;
            showIcon = true;
        }

        // A color of 0 is skipped, so the theme color set during the reset above stays in place.
        if (holder.dateText != null && headerTextColor != 0) {
            holder.dateText.setTextColor(headerTextColor);
        }
        if (holder.timeText != null && timeTextColor != 0) {
            holder.timeText.setTextColor(timeTextColor);
        }

        if (showIcon && holder.timeText != null) {
            boolean noTitle = TextUtils.isEmpty(name);
            // The name is passed with the placeholder in front of it, so wherever the localized
            // status string puts its argument, the icon lands just before the name.
            String title = ApplicationDelegate.getStringWithArgs(statusString, " [ICONTAG] " + name);
            SpannableString styledTitle = new SpannableString(title);

            // the [ICONTAG] placeholder is replaced by the meet icon
            ImageSpan is = createTypeIconSpan(feed, IconType.MEET);
            // "[ICONTAG]" is exactly 9 characters, so this span replaces just the placeholder with
            // the meet icon. If the placeholder sits at index 11 of the formatted title, the span
            // covers 11 to 20.
            styledTitle.setSpan(is, title.indexOf("[ICONTAG]"), title.indexOf("[ICONTAG]") + 9, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // With an empty name, the status keeps its default color.
            if (!noTitle) {
                if (subTextColor != 0) {
                    // The color starts right after the placeholder and runs to the end, so it
                    // covers the space and the name but leaves the status words in their own
                    // color.
                    styledTitle.setSpan(new ForegroundColorSpan(subTextColor), title.indexOf("[ICONTAG]") + 9, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (subType == 804
                        || subType == 801) {
                    styledTitle.setSpan(new ForegroundColorSpan(ThemeColors.getColor(context2, ColorIds.primaryText, 0)), title.indexOf("[ICONTAG]") + 9, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            holder.timeText.setText(styledTitle);
            holder.timeText.setVisibility(View.VISIBLE);
        } else {
            if (holder.dateText != null) {
                holder.dateText.setText(name);
                holder.dateText.setVisibility(View.VISIBLE);
            }
        }

        if (showTime) {
            if (holder.countText != null) {
                holder.countText.setVisibility(View.VISIBLE);

                // 802 shows the actual start time and 803 the actual end time. Other types show
                // the scheduled start plus the scheduled length: a 10:00 to 11:30 schedule passes
                // 5,400,000 ms to the duration formatter.
                if (subType != 802 && subType != 803) {
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetScheduleStartTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

                    long startTime = binderFeed.getMeetScheduleStartTime();
                    long endTime = binderFeed.getMeetScheduleEndTime();
                    long duration = endTime - startTime;
                    holder.countText.setText(String
                            .format("%s - %s", time,
                                    DurationFormatter.formatDuration(getContext(), duration)));
                } else if (subType == 802) {
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetStartedTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
                    holder.countText.setText(time);
                } else {
                    String time = DateUtils.formatDateTime(getContext(),
                            binderFeed.getMeetEndedTime(),
                            AndroidUtils.getTimeFormatFlag(getContext()) | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);

                    holder.countText.setText(time);
                }
            }
        } else {
            if (holder.countText != null) {
                holder.countText.setVisibility(View.GONE);
            }
        }

        if (showTime) {
            if (holder.footerText != null) {
                // Hidden first, so it stays hidden unless a repeat rule with a frequency is found.
                holder.footerText.setVisibility(View.GONE);

                if (subType != 802 && subType != 803) {
                    RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
                    if (repeatManager != null && meet != null) {
                        RepeatEntity entity = repeatManager.getRecurrenceRule().fromRRule(meet.getRrule());
                        if (entity != null) {
                            String repeatLabel = ApplicationDelegate.getStringById(StringRes.repeatLabel) + " ";
                            // The footer only becomes visible when the frequency type is non-zero.
                            // With a zero frequency, the text is still set but stays hidden.
                            if (entity.getFreqType() != 0) {
                                repeatLabel = repeatLabel + BinderUtil.getRepeatLabel(entity);
                                holder.footerText.setVisibility(View.VISIBLE);
                            }
                            // An end type of 4 shows the "no end" label in place of a formatted
                            // end date. The text becomes the repeat label, a line break, then
                            // "Ends: <date>".
                            String endDate = (entity.getEndType() != 4
                                    ? DateUtils.formatDateTime(context2, entity.getEndDate().getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH)
                                    : context2.getString(StringRes.noEndLabel));
                            String spanStr = repeatLabel + " \n"
                                    + context2.getString(StringRes.endsLabel) + ": " + endDate;
                            holder.footerText.setText(spanStr);
                        }
                    }
                }
            }
        } else {
            if (holder.footerText != null) {
                holder.footerText.setVisibility(View.GONE);
            }
        }

        // icon
        if (holder.playIcon != null) {
            // A fresh LayoutParams on every bind drops the alignment rule left by the previous row
            // that used this recycled holder.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            int countTextColor;
            if (usePlayIcon) {
                holder.playIcon.setImageResource(ResourceIdsMain.iconPlayActive);
                holder.playIcon.setColorFilter(ThemeColors.getColor(holder.playIcon, ColorIds.primaryText));
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The footer reuses headerTextColor from here. When no header color is set, both
                // the count and the footer fall back to the theme's secondary text color.
                countTextColor = headerTextColor == 0 ? ThemeColors.getColor(context2, ColorIds.secondaryText, 0) : headerTextColor;
                if (headerTextColor == 0) {
                    headerTextColor = ThemeColors.getColor(context2, ColorIds.secondaryText, 0);
                }
            } else {
                holder.playIcon.setImageResource(ResourceIdsMain.iconPlayDefault);
                holder.playIcon.setColorFilter(tintFilter);
                lp.addRule(RelativeLayout.CENTER_VERTICAL);
                countTextColor = subTextColor == 0 ? ThemeColors.getColor(context2, ColorIds.primaryText, 0) : subTextColor;
                if (subTextColor == 0) {
                    // In this branch the footer color follows the sub text color, falling back to
                    // the primary text color.
                    headerTextColor = ThemeColors.getColor(context2, ColorIds.primaryText, 0);
                } else {
                    headerTextColor = subTextColor;
                }
            }

            holder.playIcon.setLayoutParams(lp);
            holder.playIcon.setVisibility(View.VISIBLE);

            if (timeTextColor != 0) {
                // A LightingColorFilter multiplies each channel by black, which zeroes it, then
                // adds timeTextColor. Every icon pixel becomes that color with its alpha kept.
                // This replaces the tint set in either branch above.
                holder.playIcon.setColorFilter(new LightingColorFilter(Color.BLACK, timeTextColor));
            }

            if (holder.countText != null) {
                holder.countText.setTextColor(countTextColor);
            }

            if (holder.footerText != null) {
                holder.footerText.setTextColor(headerTextColor);
            }
        }
    }

    private void fallbackToFile(DecoratedFeed feed) {
        // The row's type is set to 8, which the log message calls a normal file, and the whole
        // list is rebound so the row is drawn with that type.
        Log.e("ChatListViewAdapter", "setVCFInfo: VCF File cno not parse, set is as normal file.");
        feed.type = 8;
        notifyDataSetChanged();
    }

    private void applyHighlight(DecoratedFeed feed, ViewHolder holder) {
        if (feed == null || holder == null) {
            return;
        }

        int finalColor = 0;
        if (feed.isSharedFeed()) {
            finalColor = highlightColor;
        } else {
            finalColor = defaultTextColor;
        }
        // A color of 0 means none is configured, so the row keeps its theme colors.
        if (finalColor == 0) {
            return;
        }

        if (holder.ownerText != null) {
            // The owner label is drawn white on the highlight color.
            holder.ownerText.setTextColor(context2.getResources().getColor(ColorRes.whiteColor));
            holder.ownerText.setBackgroundColor(finalColor);
        }

        if (holder.dateText != null) {
            holder.dateText.setTextColor(finalColor);
        }
    }

    private void resetViews(ViewHolder holder) {
        if (holder != null && holder.actionContainer != null) {
            holder.actionContainer.removeAllViews();
        }
        // Only the first option view is hidden; any others keep their visibility.
        if (holder != null && holder.optionViews != null
                && holder.optionViews.length > 0) {
            holder.optionViews[0].setVisibility(View.GONE);
        }
    }

    private void loadStyle() {
        // Without a session, every color keeps its previous value, and 0 means "not configured"
        // wherever it is read.
        if (chatSession != null) {
            badgeColor2 = chatSession.getBadgeColor();
            timestampColor = chatSession.getTimestampColor();
            defaultTextColor = chatSession.getTextColor();
            // Every non-shared text role gets the same session text color, and every shared role
            // below gets the same shared text color.
            defaultSubTextColor = chatSession.getTextColor();
            defaultTimeTextColor = chatSession.getTextColor();
            quaternaryColor = chatSession.getTextColor();
            badgeColor3 = chatSession.getTextColor();
            dividerColor = chatSession.getDividerColor();
            highlightColor = chatSession.getSharedTextColor();
            sharedSubTextColor = chatSession.getSharedTextColor();
            sharedTimeTextColor = chatSession.getSharedTextColor();
            sharedQuaternaryColor = chatSession.getSharedTextColor();
            accentColor2 = chatSession.getSharedTextColor();
            styleColor = chatSession.getStyleColor();
        }
        // This runs after the session colors, so when the custom theme flag is on, all shared
        // colors become the transparent background color whatever the session set.
        if (FlagManager.getInstance().isEnabled(ChatFeature.customTheme)) {
            highlightColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedSubTextColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedTimeTextColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            sharedQuaternaryColor = ApplicationDelegate.getColor2(ColorRes.transparentBg);
            accentColor2 = ApplicationDelegate.getColor2(ColorRes.transparentBg);
        }
    }

    private void bindTime(ViewHolder holder, int position, BinderFeed feed) {
        // Rows beyond the end of expandedStates are skipped, which avoids an index out of range
        // when the list holds fewer flags than the adapter has rows.
        if (holder.labelText == null || position >= expandedStates.size()) return;
        if (timestampColor != 0) {
            holder.labelText.setTextColor(timestampColor);
        }
        // The relative timestamp appears only for rows whose flag is true. Other rows hide the
        // label.
        if (this.expandedStates.get(position)) {
            long timestamp = feed.getTimestamp();
            String relativeTime = DateFormatter.formatRelativeShort(timestamp);
            holder.labelText.setText(relativeTime);
            holder.labelText.setVisibility(View.VISIBLE);
        } else {
            holder.labelText.setVisibility(View.GONE);
        }
    }

    private void adjustMinWidth(ViewHolder holder, DecoratedFeed feed) {
        BoardItem flow = feed.getFeed().getFlow();
        if (flow != null && flow.isFlowTodo()) {
            if (holder.rowContainer != null) {
                int leftPadding = UiUtils.dpToPx(context2, 40.0F);
                int minWidth = holder.nameAndTime.getRealWidth() + leftPadding;
                holder.rowContainer.setMinimumWidth(minWidth);
            }
        } else {
            holder.rowContainer.setMinimumWidth(0);
        }

        if (holder.payload != null) {
            holder.payload.bind(feed);
        }
    }
}
