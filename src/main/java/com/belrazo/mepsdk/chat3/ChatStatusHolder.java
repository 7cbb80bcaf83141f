/*
 * Drives a status row of icon, title, subtitle, action button and progress bar from an
 * UnreadViewModel. bind finds the views inside the given row, routes button clicks to an
 * ActionListener and observes the model's unread-count LiveData, so every change runs updateViews.
 * updateViews picks text and icon colour from getUnreadCount(): 10 is idle, 20 is error worded by
 * scene type, and otherwise busy applies if the model says so. updateButtonState then overlays a
 * phase read from that LiveData's value, where 0 is ready, 100 in progress and 200 completed.
 * startProgress and setProgress post into the LiveData, so the row changes on the observer's next
 * dispatch.
 */
package com.belrazo.mepsdk.chat3;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;

import com.belrazo.mepsdk.util2.CountFormatter;

import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

public class ChatStatusHolder {
    private Context context;
    private ViewHolder holder;
    private ActionListener listener;
    private UnreadViewModel viewModel;
    /**
     * Scene type from bind. 10 and 20 pick the sync and access error wording, and 20 also switches
     * the error button label. Any other value gets the generic error text.
     */
    private int type;

    public Button actionButton;

    /**
     * 切换到进度状态
     */
    public void startProgress() {
        if (viewModel != null) {
            // postValue may be called from any thread and is delivered later on the main thread.
            // The observer from bind then runs updateViews, where phase 100 blanks the label and
            // shows the progress bar.
            viewModel.getUnreadCountLiveData().postValue(100);
        }
    }

    public void setProgress(int value) {
        // updateButtonState acts only on 0, 100 and 200. Any other value, such as 50, still
        // triggers updateViews but changes nothing beyond what that method sets.
        if (viewModel != null) {
            viewModel.getUnreadCountLiveData().postValue(value);
        }
    }

    private void onActionClick(View view) {
        if (listener == null) {
            return;
        }
        // The primary action needs both busy and a count other than 20. For example, a busy model
        // with count 20 goes to onSecondaryAction.
        if (viewModel.isBusy() && viewModel.getUnreadCount() != 20) {
            listener.onPrimaryAction(view, type);
        } else {
            listener.onSecondaryAction(view);
        }
    }

    private void onStatusChanged(Integer integer) {
        updateViews();
    }

    /**
     * 根据状态值(0, 100, 200)更新进度条和按钮
     */
    private void updateButtonState() {
        int n = 0;
        if (viewModel != null) {
            // A missing model or a null LiveData value counts as phase 0.
            Integer value = viewModel.getUnreadCountLiveData().getValue();
            if (value != null) {
                n = value;
            }
        }
        if (n == 0) {
            holder.progressBar.setVisibility(View.GONE);
            actionButton.setEnabled(true);
        } else if (n == 100) {
            // Only the label is cleared and the enabled state is left alone, so a button enabled
            // in phase 0 stays clickable during 100.
            actionButton.setText("");
            holder.progressBar.setVisibility(View.VISIBLE);
        } else if (n == 200) {
            holder.progressBar.setVisibility(View.GONE);
            // When completed, the button is disabled and relabelled, using the busy variant while
            // the model reports busy.
            actionButton.setEnabled(false);
            actionButton.setText(viewModel.isBusy() ? context.getString(StringRes.completedBusy) : context.getString(StringRes.completed));
        }
    }

    /**
     * 绑定视图和监听
     */
    public void bind(Activity activity, UnreadViewModel viewModel, View rowContent, int sceneType, ActionListener listener) {
        context = activity;
        this.viewModel = viewModel;
        this.listener = listener;
        this.type = sceneType;

        holder = new ViewHolder();
        holder.icon = rowContent.findViewById(ViewIds.statusIcon);
        holder.titleView = rowContent.findViewById(ViewIds.statusTitle);
        holder.subtitleView = rowContent.findViewById(ViewIds.statusSubtitle);
        actionButton = rowContent.findViewById(ViewIds.statusButton);
        holder.progressBar = rowContent.findViewById(ViewIds.statusProgress);

        actionButton.setOnClickListener(this::onActionClick);

        // The cast requires the Activity to be a LifecycleOwner, and observation ends with that
        // lifecycle.
        viewModel.getUnreadCountLiveData().observe((LifecycleOwner) activity, this::onStatusChanged);
    }

    /**
     * 更新各个view显示内容
     */
    public void updateViews() {
        if (viewModel == null) {
            return;
        }

        // Checked in the order idle (10), error (20), then busy. A model in none of these leaves
        // icon and texts as they were, and only updateButtonState runs.
        if (viewModel.getUnreadCount() == 10) {
            if (holder.icon != null) {
                holder.icon.setColorFilter(context.getResources().getColor(ColorRes.idleIcon));
            }
            if (holder.titleView != null) {
                holder.titleView.setText(context.getString(StringRes.idleTitle));
            }
            if (holder.subtitleView != null) {
                holder.subtitleView.setText(context.getString(StringRes.idleSubtitle, CountFormatter.format(viewModel.getBinderTimestamp(), false, false)));
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.idleAction));
            }

            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.getUnreadCount() == 20) {
            if (holder.icon != null) {
                holder.icon.setColorFilter(context.getResources().getColor(ColorRes.errorIcon));
            }
            if (holder.titleView != null) {
                switch (type) {
                    case 10:
                        holder.titleView.setText(context.getString(StringRes.syncErrorTitle));
                        break;
                    case 20:
                        holder.titleView.setText(context.getString(StringRes.accessErrorTitle));
                        break;
                    default:
                        holder.titleView.setText(context.getString(StringRes.errorTitle));
                        break;
                }
            }
            if (holder.subtitleView != null) {
                switch (type) {
                    case 10:
                        holder.subtitleView.setText(context.getString(StringRes.syncErrorSubtitle));

                        break;
                    case 20:
                        holder.subtitleView.setText(context.getString(StringRes.accessErrorSubtitle));
                        break;
                    default:
                        holder.subtitleView.setText(context.getString(StringRes.errorSubtitle));
                        break;
                }
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(type == 20 ? StringRes.alternateAction : StringRes.errorAction));
            }
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
        } else if (viewModel.isBusy()) {
            if (holder.icon != null) {
                holder.icon.setColorFilter(ThemeColors.getColor(holder.icon, ColorIds.busyIcon));
            }
            if (holder.titleView != null) {
                holder.titleView.setText(context.getString(StringRes.busyTitle));
            }
            if (holder.subtitleView != null) {
                holder.subtitleView.setText(context.getString(StringRes.busySubtitle));
            }
            if (actionButton != null) {
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setText(context.getString(StringRes.alternateAction));
            }
            if (holder.progressBar != null) {
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        // Runs last so the phase can override the label just set. Phase 100 blanks it and 200
        // replaces it with the completed text.
        updateButtonState();
    }

    /**
     * Called from onActionClick, and the scene handed to onPrimaryAction is the sceneType given to
     * bind.
     */
    public interface ActionListener {
        /**
         * viewModel 处于 busy 且不是错误状态时的点击，走这个
         */
        void onPrimaryAction(View view, int scene);

        /**
         * 其他情况的点击，走这个
         */
        void onSecondaryAction(View view);
    }

    private static class ViewHolder { public ImageView icon;
        public TextView titleView;
        public TextView subtitleView;
        public ProgressBar progressBar;
    }
}
