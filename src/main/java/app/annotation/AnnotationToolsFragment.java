/*
 * Shows the annotation tools as a checkable list and stores which ones the user enables. onCreate
 * reads an optional tool mask from the arguments, then creates and initializes the presenter.
 * onViewCreated sets up the toolbar, builds the adapter and attaches the fragment to the
 * presenter, which answers by calling setListItems with the stored tools. setListItems drops tools
 * the mask does not allow before adding the rest to the adapter. Tapping a row flips that tool's
 * enabled flag in place, and the Save button hands the enabled tools to the presenter and finishes
 * the activity.
 */
package app.annotation;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseListFragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * AnnotationToolsFragment displays the annotation tools in a list.
 * User can enable or disable specific tools in the list and save the selection.
 */
public class AnnotationToolsFragment extends BaseListFragment implements AnnotationToolsView {

    /**
     * Holds the same ToolItem objects that row taps change, so saveSelection reads the user's
     * choices straight from it. It stays null until onViewCreated calls createAdapter, which a
     * subclass may override.
     */
    protected ToolAdapter adapter;

    /**
     * Created in onCreate and set to null in onDestroy, so each use checks it for null first.
     */
    private AnnotationToolsPresenter presenter;
    private View rootView;
    /**
     * Bit mask of allowed tools taken from the arguments. -1 means no filtering, 0 hides every
     * tool, and any other value keeps a tool only when bit id + 1 is set.
     */
    private int toolMask = -1;

    /**
     * Collects each adapter item whose enabled flag is set, in list order, so disabled tools are
     * left out of what is saved. An empty list is still passed when nothing is enabled, and the
     * activity is finished even when there is no presenter to save to.
     */
    private void saveSelection() {
        List<ToolItem> selections = new ArrayList<>();
        final int count = adapter.getCount();
        for (int i = 0; i < count; ++i) {
            ToolItem item = (ToolItem) adapter.getItem(i);
            if (item != null && item.isEnabled()) {
                selections.add(item);
            }
        }

        if (null != presenter) {
            presenter.saveTools(selections);
        }

        UiUtils.finishActivity(getActivity());
    }

    /**
     * Removes disallowed tools from the given list through its iterator, so that list must support
     * removal. Null input, empty input or a mask of -1 is returned unchanged. Example: mask 6
     * (binary 110) keeps ids 0 and 1, whose bits 1 and 2 are set, and removes id 2, whose bit 3 is
     * clear.
     */
    private List<ToolItem> filterByToolMask(List<ToolItem> items) {
        if (items != null && !items.isEmpty() && toolMask != -1) {
            if (toolMask == 0) {
                // A zero mask makes the result null, which setListItems treats as nothing to show.
                items = null;
            } else {
                Iterator<ToolItem> itr = items.iterator();
                while (itr.hasNext()) {
                    ToolItem item = itr.next();
                    for (int i = 1; i < 12; i++) {
                        // keep only tools whose bit (id + 1) is set in the mask
                        if (0 == (toolMask & (1 << (item.getId() + 1)))) {
                            itr.remove();
                            break;
                        }
                    }
                }
            }
        }

        return items;
    }

    // --- UI Events -- //
    private void onSaveClick(View view) {
        saveSelection();
    }

    /**
     * Toggles the enabled flag on the adapter's own item and redraws the rows so the checkbox
     * follows. Nothing is stored until Save is pressed.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position,
                                long id) {
        if (adapter == null) return;
        ToolItem item = (ToolItem) adapter.getItem(position);
        if (item != null) {
            item.setEnabled(!item.isEnabled());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // When the key is absent, toolMask keeps its -1 default and no filtering happens.
        if (args.containsKey("extra_annotation_config")) {
            toolMask = args.getInt("extra_annotation_config", -1);
        }
        // The presenter is initialized here, before onViewCreated attaches the view, because
        // attaching loads tools from the repository that initialize creates.
        presenter = new AnnotationToolsPresenterImpl();
        presenter.initialize(getContext());
    }

    /**
     * The Save entry is an action view that holds a button, so its clicks are handled by that
     * button's own listener.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.annotation_tools, menu);
        MenuItem saveItem = menu.findItem(ViewIds.menu_save);
        Button saveButton = saveItem.getActionView().findViewById(ViewIds.btn_save);
        saveButton.setText(StringRes.save);
        saveButton.setOnClickListener(view -> onSaveClick(view));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_annotation_tools, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        if (null != presenter) {
            // Cleanup runs before super.onDestroy, while the fragment is still valid.
            presenter.cleanup();
            // Nulled after cleanup so a later saveSelection skips saving.
            presenter = null;
        }
        super.onDestroy();
    }

    /**
     * Detaching on view teardown stops the presenter from pushing items into a view that is gone.
     * The presenter itself lives on until onDestroy.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar tool_bar = view.findViewById(ViewIds.toolbar);
        FragmentActivity activity = getActivity();
        // The toolbar becomes the support action bar only when the host is an AppCompatActivity.
        // The options menu and back navigation are set up only in that case, so any other host
        // gets no Save button.
        if (activity instanceof AppCompatActivity) {
            AppCompatActivity compatActivity = (AppCompatActivity) activity;
            compatActivity.setSupportActionBar(tool_bar);
            ActionBar actionBar = compatActivity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // Required for onCreateOptionsMenu to be called, and that is where the Save button
            // gets wired.
            setHasOptionsMenu(true);

            // The up arrow acts like the back key and leaves without saving.
            tool_bar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (getActivity() != null) {
                        getActivity().onBackPressed();
                    }
                }
            });
        }

        // The adapter must exist before attachView, because the presenter calls setListItems at
        // once and that method ignores items while the adapter is null.
        createAdapter();
        super.getContentView().setAdapter(adapter);

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Appends the filtered items to whatever the adapter already holds rather than replacing its
     * contents.
     */
    @Override
    public void setListItems(List<ToolItem> items) {
        if (adapter == null) return;
        items = filterByToolMask(items);
        if (items != null && !items.isEmpty()) {
            adapter.addAll(items);
        }
    }

    /**
     * Builds each row from item_annotation_tool and caches the row's views in a ToolViewHolder
     * kept as the view's tag.
     */
    private static class ToolAdapter extends ObjectListAdapter<ToolItem> {

        public ToolAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            // The row is inflated without a parent, and its holder is stored as the tag so
            // bindView can reuse the views found here.
            View view = LayoutInflater.from(context).inflate(LayoutRes.item_annotation_tool, null);
            view.setTag(new ToolViewHolder(view));
            return view;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            ToolViewHolder holer = (ToolViewHolder) view.getTag();
            ToolItem toolItem = (ToolItem) super.getItem(position);
            holer.bind(toolItem);
        }

        /**
         * Row ids are tool ids, so the id passed to onListItemClick is the tool id, not the
         * position.
         */
        @Override
        public long getItemId(int position) {
            ToolItem toolItem = (ToolItem) super.getItem(position);
            return toolItem.getId();
        }

        private static class ToolViewHolder {
            public ImageView icon;
            public TextView label;
            public AppCompatCheckBox checkBox;

            public ToolViewHolder(View convertView) {
                icon = convertView.findViewById(ViewIds.tool_icon);
                label = convertView.findViewById(ViewIds.tool_label);
                checkBox = convertView.findViewById(ViewIds.tool_checkbox);
            }

            /**
             * Maps tool ids 0 to 10 to their icon and label, and clears both with resource 0 for
             * any other id. The checkbox mirrors the item's enabled flag, so it changes only after
             * a tap and notifyDataSetChanged rebind the row.
             */
            public void bind(ToolItem item) {
                switch (item.getId()) {
                    case 0:
                        icon.setImageResource(ResourceIdsMain.ic_tool_selection);
                        label.setText(StringRes.tool_selection);
                        break;
                    case 1:
                        icon.setImageResource(ResourceIdsMain.ic_tool_pen);
                        label.setText(StringRes.tool_pen);
                        break;
                    case 2:
                        icon.setImageResource(ResourceIdsMain.ic_tool_eraser);
                        label.setText(StringRes.tool_eraser);
                        break;
                    case 3:
                        icon.setImageResource(ResourceIdsMain.ic_tool_highlight);
                        label.setText(StringRes.tool_highlight);
                        break;
                    case 4:
                        icon.setImageResource(ResourceIdsMain.ic_tool_rectangle);
                        label.setText(StringRes.tool_rectangle);
                        break;
                    case 5:
                        icon.setImageResource(ResourceIdsMain.ic_tool_circle);
                        label.setText(StringRes.tool_circle);
                        break;
                    case 6:
                        icon.setImageResource(ResourceIdsMain.ic_tool_line);
                        label.setText(StringRes.tool_line);
                        break;
                    case 7:
                        icon.setImageResource(ResourceIdsMain.ic_tool_arrow);
                        label.setText(StringRes.tool_arrow);
                        break;
                    case 8:
                        icon.setImageResource(ResourceIdsMain.ic_tool_sign);
                        label.setText(StringRes.tool_sign);
                        break;
                    case 9:
                        icon.setImageResource(ResourceIdsMain.ic_tool_typing);
                        label.setText(StringRes.tool_typing);
                        break;
                    case 10:
                        icon.setImageResource(ResourceIdsMain.ic_tool_polygon);
                        label.setText(StringRes.tool_polygon);
                        break;
                    default:
                        icon.setImageResource(0);
                        label.setText(0);
                }
                checkBox.setChecked(item.isEnabled());
            }
        }
    }

    /**
     * Overridable factory that creates the adapter with the host activity as its context.
     */
    protected void createAdapter() {
        adapter = new ToolAdapter(getActivity());
    }

    @Override
    public void showProgress() {
        // Shows the shared simple progress indicator over the activity; hideProgress dismisses it.
        ProgressHelper.showSimple(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss2();
    }

    @Override
    public void showToast(String message) {
        // Shows the presenter's message as a long toast on the host activity.
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
