/*
 * Grid adapter over a plain list of Page objects. Each page's type picks a layout, and every
 * layout gets the same fixed grid height. All holders share one SelectionTracker and the listener
 * that is set when they are created. setObjects replaces the list and rebinds every row.
 */
package app.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;

import java.util.List;

public class EntityListAdapter extends RecyclerView.Adapter<EntityViewHolder> {


    public interface EntityActionListener {

        void onItemOpened(Page entity);

        void onItemChecked(Page entity, boolean checked);
    }

    /**
     * Used as given, so outside changes to the list show up only after a notify call. getItemCount
     * dereferences it, so a list must be set before the adapter is attached when the no-argument
     * constructor was used.
     */
    private List<Page> objects;
    private EntityActionListener listener;

    /**
     * Built with the default constructor, so selection is keyed by adapter position.
     */
    private SelectionTracker selection = new SelectionTracker();


    public EntityListAdapter() {
        this(null);
    }

    public EntityListAdapter(List<Page> objects) {
        this.objects = objects;
    }


    @Override
    public int getItemCount() {
        return objects.size();
    }

    @Override
    public int getItemViewType(int position) {
        Page pageData = objects.get(position);
        // A null entry gets the small page layout.
        if (pageData == null) {
            return 2;
        }
        return layoutTypeFor(pageData);
    }

    // View type by page type
    private int layoutTypeFor(Page pageData) {
        // Page type 0 maps to 4 (signature item), 20 and 60 to 3 (PDF item), 30, 40 and 70 to 1
        // (queued signature item), and any other type to 2.
        switch (pageData.getPageType()) {
            case 0:
                return 4;
            case 20:
                return 3;
            case 30:
            case 40:
            case 70:
                return 1;
            case 60:
                return 3;

            default:
                return 2;
        }
    }

    /**
     * Holders capture the listener when they are created, so it must be set before rows are first
     * created.
     */
    public void setListener(EntityActionListener listener) {
        this.listener = listener;
    }

    public void setObjects(List<Page> objects) {
        this.objects = objects;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(EntityViewHolder holderEntity, int position) {
        Page entity = objects.get(position);
        holderEntity.bindPage(entity);
        holderEntity.refreshSelection();
    }

    @Override
    public EntityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        switch (viewType) {

            case 3:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.page_pdf_item, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.page_sig_queued_item, parent,false);
                break;
            case 4:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.page_sig_item, parent, false);
                break;
            case 2:
            default:
                v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.page_small_item, parent, false);
                break;

        }

        // Applied to every view type, so all rows share one height.
        applyGridSize(parent.getContext(), v);

        return new EntityViewHolder(v, selection, listener);
    }

    /**
     * Height is 240 dp on tablets and 200 dp otherwise, times display density; for example,
     * density 3.0 on a tablet gives 720 px.
     */
    private void applyGridSize(Context context, View view) {
        int size;
        if (AndroidUtils.isTablet(context)) {
            size = (int) (240 * UiUtils.getDisplayDensity(context));

        } else {
            size = (int) (200 * UiUtils.getDisplayDensity(context));
        }

        ViewGroup.LayoutParams layoutParams = new GridLayoutManager.LayoutParams(GridLayoutManager.LayoutParams.MATCH_PARENT, size);
        view.setLayoutParams(layoutParams);
    }

}
