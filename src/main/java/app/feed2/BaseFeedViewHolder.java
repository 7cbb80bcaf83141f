/*
 * Base holder for feed rows. The constructor looks up the name, content container, action and icon
 * views by id; any of them may be missing from the layout. It routes clicks on the action view to
 * this holder and stores the settings returned by MyProfileInteractorImpl. Callers set the model,
 * board item, activity and expanded flag through setters before bind runs. bind shows or hides the
 * content container from the expanded flag, and when expanded fills the action view with a
 * binder's display name and its lock icon. Action clicks reach the FeedItemListener as
 * onMenuClicked, and subclasses use bindTime and getMemberRole.
 */
package app.feed2;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.ui2.BaseViewHolder;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.widget.NameAndTimeTextView;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.MemberPermissionUtil;

import java.util.List;

import app.resources.ViewIds;

/**
 * The base feed view holder.
 * @param <T> : the model class
 */
public class BaseFeedViewHolder<T extends EntityBase> extends BaseViewHolder implements View.OnClickListener {
    protected int viewType;
    protected BoardItem entity;
    protected T model;
    protected boolean visible = true;
    protected ViewGroup contentContainer; // container of those expanded views.
    protected TextView actionView;
    protected ImageView iconView;
    protected boolean expanded = false; // the view is expanded.
    protected boolean highlighted = false;
    protected boolean clickable = true;
    protected Activity activity;
    protected final Context context;
    protected FeedItemListener listener;

    protected NameAndTimeTextView nameView;

    protected Member permissionSet;

    /**
     * Both are fixed at construction; selectable also decides the flag given to BaseViewHolder.
     */
    protected final boolean selectable;
    protected final boolean hasMenu;

    public BaseFeedViewHolder(Context context, View view, FeedItemListener listener) {
        this(context, view, listener, false);
    }

    public BaseFeedViewHolder(Context context, View view, FeedItemListener listener, boolean selectable) {
        this(context, view, listener, selectable, false);
    }

    public BaseFeedViewHolder(Context context, View view, FeedItemListener listener, boolean selectable, boolean hasMenu) {
        // BaseViewHolder receives the inverse of selectable, so a selectable holder passes false.
        super(view, !selectable);
        this.context = context;
        this.selectable = selectable;
        this.hasMenu = hasMenu;
        this.listener = listener;

        //name, time, summary
        this.nameView = view.findViewById(ViewIds.NAME_VIEW);

        //content
        this.contentContainer = view.findViewById(ViewIds.CONTENT_CONTAINER);

        actionView = view.findViewById(ViewIds.ACTION_VIEW);
        if(actionView != null) {
            actionView.setOnClickListener(this);
        }
        iconView = view.findViewById(ViewIds.ICON_VIEW);

        // The settings are fetched once here and kept in permissionSet; nothing in this class
        // fetches them again.
        permissionSet = MyProfileInteractorImpl.getInstance().getSettings();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void bind(int position) {
        if (expanded) {
            if (contentContainer != null) {
                contentContainer.setVisibility(View.VISIBLE);
            }
            if(actionView != null) {
                // A Task model takes priority over the board item as the source of the binder id;
                // with neither, this BinderEntity gets no object id here.
                BinderEntity binderEntity = new BinderEntity();
                if (model != null && model instanceof Task)
                    binderEntity.setObjectId(((Task)model).getBinderId());
                else if (entity != null)
                    binderEntity.setObjectId(entity.getBinderId());

                actionView.setText(BinderUtil.getEntityDisplayName(binderEntity));
                if (iconView != null) {
                    // The icon is shown only for a locked binder, and is otherwise set to GONE so
                    // it takes no space.
                    iconView.setVisibility(MemberPermissionUtil.isLocked(binderEntity) ? View.VISIBLE : View.GONE);
                }
            }
        } else {
            if (contentContainer != null) {
                contentContainer.setVisibility(View.GONE);
            }
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setEntity(BoardItem entity) {
        this.entity = entity;
    }

    public void setModel(T model) {
        this.model = model;
    }

    protected void bindTime(User2 contact, long time) {
        // Shows the contact's fallback name with the today-shortcut time format; without a name
        // view in the layout nothing is shown.
        String name = ActorNames.getFallbackName(contact);
        if (nameView != null) {
            nameView.setNameAndTime(name, DateFormatter.formatTodayShortcut(time));
        }
    }

    /**
     * Same effect as setVisible: both only store the flag, and bind in this class does not read
     * it.
     */
    public void setShown(boolean visible) {
        this.visible = visible;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Reaches onMenuClicked only for the action view's id and only when a listener was given.
        if (id == app.resources.ViewIds.ACTION_VIEW && listener != null) {
            listener.onMenuClicked(v);
        }
    }

    @Override
    public void onPostBind(View itemView, int position) {

    }

    /**
     * Builds a BinderEntity from the model's object id and returns the status of its last
     * workflow. Returns 0 when there is no model or no workflow.
     */
    protected int getMemberRole() {
        if (model != null) {
            BinderEntity binderEntity = new BinderEntity();
            binderEntity.setObjectId(model.getObjectId());
            Workflow lastWorkflow = binderEntity.getLastWorkflow();
            if (lastWorkflow != null) {
                return lastWorkflow.getStatus();
            }
        }
        return 0;
    }

    /**
     * Takes effect at the next bind, which then shows or hides the content container.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Callbacks a row raises to its host; of these, this class calls only onMenuClicked.
     */
    public interface FeedItemListener {
        void onRetry();
        void onMoreClicked();
        void onMenuClicked(View menuView);
        void onEntityOpened(EntityBase entity);
        void onCollapse();
        void onSetFlagged(boolean flagged);
        void onOpenFile();
        void onDismissed();
        void onTransactionsLoaded(List<BinderTransaction.Step> transactionSteps);
        void onTransactionChanged(BinderTransaction.Step transactionStep);
        void onMemberSelected(Signature signature);
    }
}
