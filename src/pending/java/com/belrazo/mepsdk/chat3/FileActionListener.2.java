package com.belrazo.mepsdk.chat3;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Space;
import android.widget.TextView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.ui.annotation.pageview.widget.CalriZoPreview;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.binder.ui.widget.TransactionStatusView2;

import app.feed2.MediaItemHolder;

import app.pdf.form.DecoratedFeed;

import app.ui.BaseListAdapter;

/**
 * Both click and long-click listener interfaces are implemented, so one instance can be attached
 * as either listener to views of a row.
 */
public class FileActionListener extends BaseListAdapter<DecoratedFeed> implements View.OnClickListener, View.OnLongClickListener {
    private BitmapDrawable bitmapDrawableTen;
    /**
     * Each constant's ordinal follows its position here, so inserting or reordering constants
     * shifts the ordinal of every later one; append new constants at the end if anything depends
     * on ordinal() or values() order.
     */
    public enum ActionType {
        AUDIO,
        AVATAR,
        AVATAR_LONG,
        VIDEO,
        PAGE,
        EDIT_PAGE,
        EMAIL_RESOURCE,
        EMAIL_RESOURCE_SHARE,
        TODO,
        TODO_ACTIVITIES,
        NOTE,
        CONTAINER_LONG,
        BEGINNING_EDIT,
        BEGINNING_ADD_MEMBERS,
        BEGINNING_ADD_SERVICE,
        BEGINNING_EMAIL_TO_BINDER,
        PLAY_MEET_RECORDING,
        JOIN_MEET,
        CANCEL_UPLOADING,
        MXBUTTON,
        SIGN,
        FLOW,
        FLOW_SHOW_KEYBOARD,
        ESIGN_ATTACHMENT,
        TRANSACTION_ATTACHMENT,
        TODO_ATTACHMENT,
        FLOW_BASE_OBJECT_PAGE,
        SAVE_CONTACT,
        SHOW_CONTACT_DETAILS,
        INITIATE_AUDIO_CALL,
        WORKFLOW_STEP;
    }

    public enum ItemMode {
        NONE, CHAT
    }

    /**
     * Static nested, so a holder keeps no implicit reference to the adapter instance.
     */
    public static class ViewHolder {
        public MediaItemHolder payload;

        public ConstraintLayout rootLayout;
        public View selectionOverlay;
        public View highlightView;
        public View touchArea;
        public ConstraintLayout bubbleLayout;

        public Space spacer;
        public ImageView deleteIcon;
        public View[] optionViews;
        public MXAvatarImageView avatar;
        public MXAvatarImageView secondaryAvatar;
        public TextView nameText;
        public TextView timeText;
        public TextView dateText;
        public TextView senderText;
        public LinearLayout linkLayout;
        public TextView bodyText;
        public FlexibleRichTextView richText;
        public FlexibleRichTextView secondaryRichText;
        public FlexibleRichTextView tertiaryRichText;
        public TextView quoteText;
        public TextView footerText;
        public TextView nameLabel;
        public TextView pageText;
        public TextView sizeText;
        public ImageView thumbnail;
        public ImageView playIcon;
        public ImageView fileIcon;
        public CalriZoPreview commentPreview;
        public ImageView overlayIcon;
        public TextView subtitleText;
        public TextView errorText;
        public TextView headerText;
        public ProgressBar uploadProgress;
        public TextView priceText;
        public TextView labelText;
        public TextView dueText;
        public TextView countText;
        public ImageView checkIcon;
        public ImageView videoIcon;
        public TextView roleText;
        public NameAndTimeTextView nameAndTime;
        public AppCompatTextView tagText;
        public ProgressBar downloadProgress;

        public ViewGroup contentContainer;
        public ViewGroup attachmentContainer;
        public ViewGroup actionContainer;
        public TextView actionText;
        public TextView extraText;
        public TextView hintText;
        public ViewGroup replyContainer;
        public ViewGroup progressContainer;
        public CircularProgressIndicator spinner;
        public ViewGroup metaContainer;
        public ImageView pinIcon;
        public ImageView muteIcon;
        /**
         * Private, yet still reachable from FileActionListener, since Java lets the enclosing
         * class access a nested class's private members; classes outside FileActionListener cannot
         * reach it.
         */
        private AppCompatTextView editedText;
        public ViewGroup rowContainer;
        public ViewGroup mediaContainer;
        public ViewGroup secondaryContainer;

        /**
         * These private fields follow the same access rule: only FileActionListener and ViewHolder
         * can read or assign them.
         */
        private ImageView starIcon;
        private ImageView editIcon;
        private ProgressBar loadingBar;
        private ImageView statusBadge;
        private AppCompatTextView timestampText;
        private AppCompatTextView statusText;

        public View divider;
        public TextView noteText;

        public LinearLayout signersLayout;
        public TextView expiryText;
        public View separator;
        public ImageView badgeIcon;
        public ImageView secondaryIcon;

        public ImageView arrowIcon;
        public ImageView lockIcon;
        public ImageView iconView;
        public TextView replyCountText;
        public TextView countdownText;

        public TransactionStatusView2 transactionStatus;
        public TextView amountText;
        public ImageView signerIcon;
        public TextView detailText;

        public TextView transactionTitle;
        public ConstraintLayout footerLayout;
        public MaterialButton actionButton;
        public TextView transactionDate;
        public TextView ackText;
        public TransactionProgressView transactionProgress;
        public TextView transactionAmount;
    }

    /**
     * Package-private, so only classes in com.belrazo.mepsdk.chat3 can refer to these constants.
     */
    enum IconType {
        QUOTE,
        FILE,
        MEET,
        TODO,
        TRANSACTION
    }
}
