/*
 * Lets the user pick one chat from a paged list and returns it to the caller as a Parceler-wrapped
 * UserBinderVO under "data" with RESULT_OK. The presenter fills the list through the
 * BinderListView callbacks setHasMore, setListItems and showProgress/hideProgress. The adapter
 * draws each row, greying out rows that isSelectable rejects and hiding their check icon. Tapping
 * a selectable row stores it in selectedBinder, redraws the list and enables Done. Done opens a
 * confirmation through AndroidUtils.showConfirmIfBound, whose callback sets the result and
 * finishes. The scroll listener asks for more pages using hasMore and isSearching, and the search
 * item's expand and collapse handlers reset both.
 */
package com.belrazo.mepsdk.share;

import app.binder.list2.BinderAdapter;
import app.binder.list2.BinderListPresenter;
import app.binder.list2.BinderListView;
import app.binder.list2.SelectBinderPresenter;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import org.parceler.Parcels;

import java.util.List;

import theme.ThemeColors;
import ui.WidgetIds;

public class SelectChatActivity extends BaseActivity implements BinderListView, AdapterView.OnItemClickListener {
    private Toolbar toolbar;
    private SelectBinderPresenter presenter;
    private ListView listView;
    private BinderAdapter adapter;
    private View footerView;
    /**
     * Set by the presenter through setHasMore. It decides whether setListItems shows the loading
     * footer and whether reaching the last row asks for another page. Search expansion resets it
     * to false.
     */
    private boolean hasMore = false;
    private String query;
    /**
     * True between search expand and collapse. While it is true, query text changes reach the
     * presenter and paging goes through presenter.search instead of loadMore.
     */
    private boolean isSearching = false;
    private CircularProgressIndicator progressIndicator;
    private MenuItem doneItem;
    private MenuItem searchItem;
    /**
     * The single current choice. It stays null until a selectable row is tapped, and a later tap
     * on another selectable row replaces it. bindView matches it with equals, and
     * scrollToSelectedBinder finds it with indexOfBinder.
     */
    private UserBinder selectedBinder;

    /**
     * A chat is selectable only when it is non-null, BinderUtil.exceedsMemberLimit returns false
     * for it, and it is not a channel type. Clicks on other rows leave the current selection
     * unchanged.
     */
    private boolean isSelectable(@Nullable UserBinder binder) {
        return binder != null &&
                !BinderUtil.exceedsMemberLimit(binder) &&
                !BinderUtil.hasChannelType(binder);
    }

    /**
     * Read from the FlagManager singleton on each call. The value becomes the first argument of
     * presenter.initialize.
     */
    private boolean isFileShareAllowed() {
        return FlagManager.getInstance().isEnabled(ChatFeature.file_share_enabled);
    }

    /**
     * An Application context has no activity task to join, so FLAG_ACTIVITY_NEW_TASK is added, as
     * Android requires for startActivity from outside an activity. onDoneClicked reads the boolean
     * extra back and passes it to showConfirmIfBound.
     */
    public static Intent createIntent(Context context, boolean showShareFileWarning) {
        Intent intent = new Intent(context, SelectChatActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra("show_share_file_warning", showShareFileWarning);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        super.setContentView(LayoutRes.activity_select_chat);
        toolbar = this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(ResourceIdsMain.ic_back);
        super.setTitle(StringRes.title_select_chat);

        progressIndicator = findViewById(ViewIds.progress_indicator);

        adapter = new BinderAdapter(SelectChatActivity.this) {
            @Override
            protected View newView(Context context, int position, ViewGroup parent, int viewType) {
                // Inflating with a null parent means the root layout params of item_select_chat
                // are not applied against the ListView.
                View view = LayoutInflater.from(context).inflate(LayoutRes.item_select_chat, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = (MXCoverView) view.findViewById(ViewIds.cover_view);
                holder.nameView = (TextView) view.findViewById(ViewIds.title_text);
                holder.selectIcon = (ImageView) view.findViewById(ViewIds.select_icon);
                holder.flagIcon = (ImageView) view.findViewById(ViewIds.flag_icon);
                // The holder is kept in the view tag so that bindView can reuse its child views
                // when ListView recycles the row.
                view.setTag(holder);
                ImageRecycler.registerView(this, view);
                return view;
            }

            @Override
            protected void bindView(View view, Context context, int position) {
                UserBinder binder = super.getItem(position);
                // A null item returns before anything is set, so a recycled view keeps whatever
                // the previous row bound into it.
                if (binder == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                String title = BinderUtil.getBinderTitle(binder);
                // TextUtils.isEmpty is also true for null, so a missing title clears the recycled
                // text to "" instead of leaving an old name.
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                holder.nameView.setText(title);
                holder.nameView.setTextColor(ThemeColors.getColor(SelectChatActivity.this, isSelectable(binder) ? ColorIds.colorTextPrimary : ColorIds.colorTextDisabled, 0));
                CoverViews.showBinderDefault(holder.coverView, binder);
                holder.selectIcon.setVisibility(isSelectable(binder) ? View.VISIBLE : View.GONE);
                holder.flagIcon.setVisibility(MepUiUtil.isTimeoutAppliedToBinder(binder) ? View.VISIBLE : View.GONE);
                // notifyDataSetChanged rebinds every visible row. Only the row whose binder equals
                // selectedBinder gets ic_checked. All other rows have their drawable cleared
                // explicitly, because a recycled view may still carry the check from another row.
                if (selectedBinder != null && selectedBinder.equals(binder)) {
                    holder.selectIcon.setImageResource(ResourceIdsMain.ic_checked);
                } else {
                    holder.selectIcon.setImageDrawable(null);
                }
            }
        };
        // When the adapter fires this listener, the list jumps back to the selected chat if it is
        // still present.
        adapter.setListener(this::scrollToSelectedBinder);
        listView = findViewById(android.R.id.list);
        listView.setOnItemClickListener(SelectChatActivity.this);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int state) {
                scrollState = state;
                if (adapter == null) {
                    return;
                }
                // The list only asks for more once scrolling stops. getCount includes footer
                // views, so with 20 rows plus the loading footer the count is 21, and a last
                // visible position of 20 means the footer is on screen.
                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    if (absListView.getLastVisiblePosition() == absListView.getCount() - 1) {
                        if (hasMore) {
                            if (isSearching) {
                                // In search mode the next page comes from search with empty text
                                // and true, whereas expanding search asks for the first page with
                                // false.
                                presenter.search("", true);
                            } else {
                                presenter.loadMore();
                            }
                        }
                    }
                } else {
                    // Every non-idle state (touch scroll or fling) marks the adapter as scrolling
                    // until the list settles back to idle.
                    adapter.setScrolling(true);
                }
            }
        });

        // Both initialize calls run before attachView, so the presenter is configured before this
        // activity is registered as its view.
        presenter = new BinderListPresenter();
        presenter.initialize(null);
        presenter.initialize(isFileShareAllowed(), query, true, 0);
        presenter.attachView(SelectChatActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is cleared before inflating so that a rebuilt menu does not end up with
        // duplicate Done and Search items.
        menu.clear();
        getMenuInflater().inflate(MenuRes.menu_select_chat, menu);
        doneItem = menu.findItem(ViewIds.action_done);
        searchItem = menu.findItem(ViewIds.action_search);
        // Done starts disabled; onItemClick enables it once a chat is chosen.
        updateDoneButton(false);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setQueryHint(getString(StringRes.hint_search_chats));

        // 移除搜索框下面的线
        final View searchUnderlying = searchView.findViewById(WidgetIds.search_plate);
        // The search_plate child may not exist in this SearchView, hence the null check before
        // removing its underline background.
        if (searchUnderlying != null) {
            searchUnderlying.setBackground(null);
        }
        // 搜索
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(final String newText) {
                // Text changes are forwarded only while search is expanded.
                if (isSearching) {
                    presenter.search(newText, false);
                }
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(final String query) {
                // Submitting is consumed and does nothing extra, because filtering already happens
                // on every text change.
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Paging state and the footer from the normal list are cleared before the first
                // search request, so a stale loading footer does not show under search results.
                hasMore = false;
                removeFooter();
                isSearching = true;
                presenter.search("", false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                isSearching = false;
                removeFooter();
                presenter.onSearchCollapsed();
                return true;
            }
        });

        return true;
    }

    @Override
    protected void onDestroy() {
        // The presenter is cleaned up and nulled, so a later onDetachedFromWindow skips
        // detachView.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDetachedFromWindow() {
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserBinder binder = adapter.getItem(position);
        // Tapping a non-selectable row keeps the old selection, but Done is still refreshed from
        // whatever selectedBinder already holds.
        if (isSelectable(binder)) {
            selectedBinder = binder;
            adapter.notifyDataSetChanged();
        }
        updateDoneButton(selectedBinder != null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            this.onBackPressed();
            this.setResult(Activity.RESULT_CANCELED);
        } else if (id == ViewIds.action_done) {
            onDoneClicked();
        }
        // Both handled ids still fall through to the superclass handler.
        return super.onOptionsItemSelected(item);
    }

    private void updateDoneButton(boolean enabled) {
        if (doneItem != null) {
            doneItem.setEnabled(enabled);
            // The label is rebuilt on each call and coloured across its full length, so for "Done"
            // the span covers 0 to 4.
            SpannableString string = new SpannableString(getString(StringRes.done));
            string.setSpan(new ForegroundColorSpan(ThemeColors.getColor(this, enabled ? ColorIds.colorActionEnabled : ColorIds.colorTextDisabled, 0)), 0, string.length(), 0);
            doneItem.setTitle(string);
        }
    }

    private void scrollToSelectedBinder() {
        if (selectedBinder != null && adapter != null) {
            int position = adapter.indexOfBinder(selectedBinder);
            // indexOfBinder gives -1 when the selected chat is not in the adapter's current items,
            // and the scroll is then skipped.
            if (position != -1) {
                listView.setSelection(position);
            }
        }
    }

    private void onDoneClicked() {
        if (selectedBinder != null) {
            AndroidUtils.showConfirmIfBound(this,
                    getIntent().getBooleanExtra("show_share_file_warning", false),
                    selectedBinder,
                    null,
                    (dialog, which) -> onShareConfirmed(dialog, which));
        } else {
            // Done pressed with nothing selected closes the screen as cancelled without any
            // dialog.
            this.setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    private void removeFooter() {
        if (footerView != null) {
            listView.removeFooterView(footerView);
        }
    }

    private void addFooter() {
        // The footer count check keeps repeated setListItems calls with hasMore still true from
        // stacking several loading footers.
        if (listView.getFooterViewsCount() < 1) {
            footerView = LayoutInflater.from(this).inflate(LayoutRes.footer_loading, null, false);
            listView.addFooterView(footerView);
        }
    }

    private void onShareConfirmed(DialogInterface dialog, int which) {
        // The dialog and button arguments are ignored; the result is built only from
        // selectedBinder, copied into a parcelable VO.
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(selectedBinder);

        Intent intent = new Intent();
        intent.putExtra("data", Parcels.wrap(userBinderVO));
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    @Override
    public void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressIndicator.setVisibility(View.GONE);
    }

    @Override
    public void setListItems(List<UserBinder> listItems) {
        // Each call replaces the adapter's whole contents; a null list leaves it empty.
        adapter.clearItems();

        if (listItems != null) {
            adapter.addItems(listItems);
            adapter.notifyDataSetChanged();
        }
        // The footer follows hasMore as it is at this moment, so setHasMore must run before
        // setListItems for the footer to match the new page.
        if (hasMore) {
            addFooter();
        } else {
            removeFooter();
        }
    }
}
