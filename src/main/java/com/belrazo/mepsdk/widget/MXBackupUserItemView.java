package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.util2.ActorNames;

import app.resources.LayoutRes;
import app.resources.ViewIds;

/**
 * Row of a backup user (the one who stands in while a user is out of office): the user's name
 * and email, with a remove button when the row is removable (the user's own out-of-office
 * settings) or an add button when a listener for it was set (adding the backup to a chat).
 */
public class MXBackupUserItemView extends LinearLayout {

    private final TextView nameView;
    private final TextView emailView;
    private final View addButton;
    private final View removeButton;
    private OnClickListener addListener;

    public MXBackupUserItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(LayoutRes.mx_backup_user_item, this);
        nameView = findViewById(ViewIds.backup_user_name);
        emailView = findViewById(ViewIds.backup_user_email);
        addButton = findViewById(ViewIds.backup_user_add);
        removeButton = findViewById(ViewIds.backup_user_remove);
        addButton.setVisibility(GONE);
        removeButton.setVisibility(GONE);
    }

    public void setAddButtonOnClickListener(OnClickListener listener) {
        addListener = listener;
        addButton.setOnClickListener(listener);
    }

    public void setRemoveButtonOnClickListener(OnClickListener listener) {
        removeButton.setOnClickListener(listener);
    }

    public void bind(User2 user, boolean removable) {
        nameView.setText(ActorNames.getNameOrEmpty(user));
        String email = user.getEmail();
        emailView.setText(email);
        emailView.setVisibility(TextUtils.isEmpty(email) ? GONE : VISIBLE);
        removeButton.setVisibility(removable ? VISIBLE : GONE);
        addButton.setVisibility(!removable && addListener != null ? VISIBLE : GONE);
    }
}
