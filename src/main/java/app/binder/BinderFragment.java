package app.binder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import analytics.AnalyticsTracker;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.branding.OrgBranding;
import app.chat.settings.ChatConfig;
import app.feature.FeatureConfigHolder;
import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.feed.model.ActionResult;
import app.feed.model.FeedAction;
import app.files.FilesFragment;
import app.push.BinderNotificationManager;
import app.resources.AnimRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.search2.BinderLoadPresenter;
import app.todo2.TodoDetailsFragment;
import app.ui.BaseActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.freemium.meets.MeetsFragment;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderFlowVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.actions.ActionsFragment;
import com.belrazo.mepsdk.addfile.AddFileFragment;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.ProgressHelper;
import com.belrazo.mepsdk.chat3.ChatFragment;
import com.belrazo.mepsdk.helpers.MeetUtils;
import com.belrazo.mepsdk.model.TodoImpl;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.BinderLauncher;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import notification.NotificationHelper;

import org.parceler.Parcels;

public class BinderFragment extends AddFileFragment<BinderPresenterImpl> implements BinderView, View.OnClickListener, TabLayout.OnTabSelectedListener, BaseActivity.BackPressHandler, BinderActions {
    private static final String TAG = "BinderFragment";

    private static final String TAG_TODO_DETAIL_FRAGMENT = "todo_detail_fragment_tag";

    /**
     * Tabs are looked up by the id set in onViewCreated, not by their index, because the files,
     * actions and meets tabs are added only under some conditions.
     */
    protected TabLayout tabLayout;
    /**
     * Holds a tab id, not a tab index. It is saved as "mSelectedTab" in onSaveInstanceState and
     * read back in onCreate.
     */
    int selectedTab = 0;
    /**
     * Local broadcast that scrollToItem sends, with the sequence as "entity_sequence", when it
     * does not look the item up itself.
     */
    private final static String __ACTION_FEED_NOT_FOUND__ = "action_feed_not_found";

    private ChatFragment chatFragment;
    private FilesFragment filesFragment;
    private ActionsFragment actionsFragment;
    private MeetsFragment meetsFragment;
    /**
     * The child shown in the container; activateTab hides it before it shows the next one.
     */
    private Fragment currentFragment;
    /**
     * Built from the "BinderTodoVO" argument in onCreate; refreshView opens it when openTodoDetail
     * allows, and onDestroy clears it.
     */
    private Task pendingTodo = null;
    private Boolean openTodoDetail = true;
    /**
     * A feed id waiting for ready to become true, or for scrollToFeedTask or clearSelection to
     * retry it. createFragment moves a non-numeric one into the chat fragment's arguments.
     */
    private String pendingFeedId = null;

    private Folder whiteboardItem;
    /**
     * Files and pages share this slot, so a later request of either kind replaces an earlier one;
     * pendingItemIsFile records which opener stored it.
     */
    private String pendingItemId = null;
    private boolean pendingItemIsFile = false;
    private String pendingTodoId = null;
    private String pendingSignatureId = null;
    /**
     * Set to true only by notifyDataChanged and never reset in this class. Until then scrollToFeed
     * and the open*ById methods only record their argument.
     */
    private boolean ready = false;
    /**
     * Set by clearSelection. In scrollToItem it chooses between showing the no-feed dialog now and
     * waiting to retry.
     */
    private boolean mBinderUpToDate = false;
    /**
     * Created in onCreateView on the themed path. getContext returns it, so dialogs and toasts
     * built from getContext use the branded theme.
     */
    private ContextThemeWrapper themeWrapper;
    private View contentView;
    private ChatConfig chatConfig;
    private ChatController chatController;
    /**
     * Non-null only while loadFeedBySequence's lookup is running; cancelFeedLoad cleans it up and
     * clears it.
     */
    private BinderLoadPresenter binderLoadPresenter = null;

    /**
     * Scans every tab for a matching id. Returns null when the tab bar is not built yet or the tab
     * was not added, for example id 1 when shouldShowFilesTab was false.
     */
    private TabLayout.Tab findTabById(int tabId) {
        TabLayout.Tab tab = null;
        if (tabLayout != null) {
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                TabLayout.Tab t = tabLayout.getTabAt(i);
                if (t != null && t.getId() == tabId) {
                    tab = t;
                    break;
                }
            }
        }
        return tab;
    }

    /**
     * Selecting a tab makes TabLayout call onTabSelected, which does the real switch through
     * activateTab. An id with no tab is ignored.
     */
    private void selectTab(int toTabId) {
        if (tabLayout != null) {
            TabLayout.Tab tab = findTabById(toTabId);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    /**
     * position is a tab id, the same id used by createFragment and getFragmentTag; -1 means no tab
     * and is ignored.
     */
    private void activateTab(int position) {
        if (position == -1) {
            return;
        }
        UiUtils.hideActivityKeyboard(getActivity());
        selectedTab = position;
        Log.i(TAG, "Switch to tab: {}", position);
        FragmentManager fragmentManager = getChildFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = getFragmentTag(position);
        if (currentFragment != null) {
            transaction.hide(currentFragment);
        }
        // Searching by tag lets a child that the FragmentManager restored after recreation be
        // shown again instead of a second copy being added.
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null && fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            fragment = createFragment(position);
            transaction.add(ViewIds.binder_container, fragment, tag);
        }
        currentFragment = fragment;
        // commitAllowingStateLoss lets a tab switch go through even after the state has been
        // saved, where commit would throw; that switch may not survive a recreation.
        transaction.commitAllowingStateLoss();
    }

    /**
     * True only for a non-empty string made entirely of the digits 0-9: "123" gives true, while
     * "12a", "-5", "" and null give false. Callers use it to choose between a sequence lookup and
     * an id-based entity.
     */
    private boolean isNumeric(String messageId) {
        if (!TextUtils.isEmpty(messageId)) {
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher isNum = pattern.matcher(messageId);
            return isNum.matches();
        }
        return false;
    }

    /**
     * Can be called repeatedly; after the first call the field is null, so later calls do nothing.
     */
    private void cancelFeedLoad() {
        if (binderLoadPresenter != null) {
            binderLoadPresenter.cleanup();
            binderLoadPresenter = null;
        }
    }

    private void showNoFeedDialog(final Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.titleRes(StringRes.Unable_to_find_the_message).messageRes(StringRes.The_message_has_been_deleted_or_changed);
        builder.setPositiveButton(StringRes.OK, null);
        builder.showDialog();
    }

    /**
     * doInBackground does no work, so this task only acts as a delay before scrollToFeed is
     * retried for whatever feed id is pending at that moment. It is cancelled in onStop and
     * clearSelection.
     */
    private final ThreadHelper.Task<Object> scrollToFeedTask = new ThreadHelper.Task<Object>() {
        @Override
        public Object doInBackground() throws Throwable {
            return null;
        }

        @Override
        public void onFail(Throwable error) {
            Log.e(TAG, "scrollToFeedTask fail");
        }

        @Override
        public void onSuccess(Object result) {
            // Reads pendingFeedId when the delay ends, not when the task was scheduled, so it
            // retries whatever id is pending then; scrollToFeed or createFragment may have cleared
            // it by that time.
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }

        @Override
        public void onCancel() {

        }
    };

    // Reacts only when the content's top edge moves.
    private void onContentLayoutChange(View v, int l, int t, int r, int b,
                                       int oldl, int oldt, int oldr, int oldb) {
        if (t != oldt) {
            FeatureConfigHolder.getChatConfig();
        }
    }

    /**
     * Gives true when there are no arguments or the "decorFitsSystemWindows" key is missing;
     * isEditing returns this value.
     */
    private boolean readDecorFitsArgument() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return true;
        } else {
            return getArguments().getBoolean("decorFitsSystemWindows", true);
        }
    }

    /**
     * Does nothing for an empty objectType. Otherwise it starts a lookup of objectSequence in this
     * binder, and the callback stops it whether it succeeds or fails.
     */
    private void loadFeedBySequence(String objectType, long objectSequence) {
        if (!TextUtils.isEmpty(objectType)) {
            binderLoadPresenter = new BinderLoadPresenter(userBinder.getBoardId(), objectType, objectSequence, new Callback<EntityBase>() {
                @Override
                public void onSuccess(EntityBase feed) {
                    cancelFeedLoad();
                    // A null result means no entity has that sequence, so the user gets a
                    // non-cancelable dialog; a non-null result gets no further handling here.
                    if (feed == null) {
                        new AlertDialogBuilder(requireContext()).setTitle(getString(StringRes.message_not_available)).messageRes(StringRes.message_not_available_description).cancelable(false).setPositiveButton(StringRes.OK, null).showDialog();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    cancelFeedLoad();
                }
            });
            binderLoadPresenter.loadBinder();
        }
    }

    /**
     * Channel-type binders never get the actions tab. Other binders get it only when the current
     * user is not a meet user and audio is enabled in MeetFeatureConfig.
     */
    private boolean shouldShowActionsTab() {
        if (userBinder != null && BinderUtil.hasChannelType(userBinder)) {
            return false;
        }
        return !CoreManager.getInstance().getUserManager().getCurrentUser().isMeet() && MeetFeatureConfig.isAudioEnabled();
    }

    /**
     * ACD binders never get the files tab. Otherwise adding files must be enabled, which counts as
     * true when there is no chatConfig, and audio permission must be granted.
     */
    private boolean shouldShowFilesTab() {
        if (userBinder == null || !userBinder.isAcd()) {
            ChatConfig config = chatConfig != null ? chatConfig : null;
            boolean addEnabled = config == null ? true : config.isAddFileEnabled();
            return addEnabled && MeetFeatureConfig.hasAudioPermission();
        }
        return false;
    }

    /**
     * If the tab already selected has the wanted id, selecting it again would not make TabLayout
     * call onTabSelected, so activateTab is called directly. If the wanted tab does not exist,
     * nothing is activated.
     */
    private void restoreSelectedTab() {
        Log.i(TAG, "The initial selected tab is: {}", selectedTab);
        int position = tabLayout.getSelectedTabPosition();
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab != null && tab.getId() == selectedTab) {
            activateTab(selectedTab);
        } else {
            tab = findTabById(selectedTab);
            if (tab != null) {
                tabLayout.selectTab(tab);
            }
        }
    }

    /**
     * When a subclass returns false, onCreateView uses the themed inflater only on tablets, and
     * getContext then falls back to the plain context.
     */
    protected boolean useThemedInflater() {
        return true;
    }

    /**
     * Gives true when there are no arguments or the "finish_on_deleted" key is missing; finishView
     * uses it to decide whether to finish the activity.
     */
    private boolean shouldFinishOnDeleted() {
        Bundle arguments = getArguments();
        if (arguments == null) {
            return true;
        } else {
            return getArguments().getBoolean("finish_on_deleted", true);
        }
    }

    private void updateTabs() {
        Log.d(TAG, "updateTabs: ");
    }

    /**
     * Detaches and cleans up the old presenter before building a new one, so only one presenter at
     * a time has this fragment as its view.
     */
    private void switchToNewBinder(UserBinder userBinder) {
        Log.d(TAG, "switchToNewBinder()");
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }

        this.userBinder = userBinder;
        if (getArguments() != null) {
            // Rewrites "UserBinderVO" in this fragment's own argument bundle, the same bundle
            // object createFragment gives to child fragments, so getUserBinderVO returns the new
            // binder from now on.
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(this.userBinder)));
        }
        ApplicationDelegate.getInstance().setCurrentUser(this.userBinder);
        BinderNotificationManager.getInstance().setOpenedBinderId(this.userBinder.getBoardId());
        presenter = new BinderPresenterImpl();
        presenter.attachBinder(userBinder);
        presenter.attachView(this);
        // The relay is pointed at the new presenter so that events stop going to the one that was
        // just cleaned up.
        BinderEventRelay.setListener(presenter);
    }

    @Override
    public void setProgressVisible(boolean shown) {
        updateTabs();
    }

    @Override
    public void setPageCount(int count) {

    }

    @Override
    public void showTitle(String title) {
        // Ignores title and opens live meet mode with an empty bundle.
        Bundle args = new Bundle();
        Navigator.openLiveMeetMode2Default(getContext(), args);
    }

    @Override
    public void showSignatureFile(SignatureFile sigFile) {
        Navigator.navigateToSignDetail(requireActivity(), userBinder.getBoardId(), sigFile);
    }

    @Override
    public void showEmptyView() {
        // Selects the actions tab by id; if that tab was not added (for example on board type 100
        // binders, which get meets instead), selectTab does nothing.
        selectTab(2);
    }

    @Override
    public void showPageItem(Page page) {
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(userBinder.getBoardId());
        Navigator.navigateToPageViewSimple(getActivity(), binder, page);
    }

    @Override
    public void showFolder(BaseTask task) {
        // Passes share as true, which openEntityDetails forwards to flow navigation.
        onEntityChanged(task, true);
    }

    @Override
    public void showNoPermission() {

    }

    @Override
    public void showErrorDialog() {
        new AlertDialogBuilder(requireContext()).messageRes(StringRes.boardOwnerDelegateTip).setPositiveButton(StringRes.OK, null).showDialog();
    }

    @Override
    public boolean consumeBackPress() {
        boolean handled = false;
        if (selectedTab == 0) {
            if (chatFragment != null) {
                handled = chatFragment.handleBackPressed();
            }
        } else if (selectedTab == 1) {
            if (filesFragment != null) {
                handled = filesFragment.onBackPressed();
            }
        } else if (selectedTab == 2) {
            if (actionsFragment != null) {
                handled = actionsFragment.handleBackPress();
            }
        }

        Fragment todoDetailFragment = FragmentDialogHelper.findFragment(getChildFragmentManager(), TAG_TODO_DETAIL_FRAGMENT);
        if (todoDetailFragment != null && !todoDetailFragment.isHidden()) {
            FragmentDialogHelper.hideFragment(getChildFragmentManager(), todoDetailFragment, AnimRes.stay_still);
            handled = true;
        }
        return handled;
    }

    /**
     * Must run after onViewCreated, because restoreSelectedTab reads tabLayout without a null
     * check.
     */
    @Override
    public void refreshView() {
        restoreSelectedTab();
        if (pendingTodo != null && openTodoDetail) {
            showEntityDetail(pendingTodo);
        }
        if (userBinder != null) {
            ApplicationDelegate.getInstance().setCurrentUser(userBinder);
        }
    }

    @Override
    public void setEditable(boolean editable) {
        if (!editable) {
            ChatConfig config = chatConfig != null ? chatConfig : null;
            if (config != null) {
                config.isTabsEnabled();
            }
        }
    }

    /**
     * Acts only for the dialog that showUserBinder tagged "jump_to_target_binder", and sends the
     * copied binder from its extras to whoever handles ACTION_OPEN_BINDER.
     */
    @Override
    public void onDialogDismiss(AlertDialogFragment dlg) {
        super.onDialogDismiss(dlg);
        if ("jump_to_target_binder".equals(dlg.getTag())) {
            Parcelable targetBinder = dlg.getArguments().getParcelable("UserBinderVO");
            Intent intent = new Intent(BroadcastActions.ACTION_OPEN_BINDER);
            intent.putExtra("UserBinderVO", targetBinder);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }

    /**
     * toTabId is a tab id as set in onViewCreated, not an index.
     */
    @Override
    public void setPosition(int toTabId) {
        Log.d(TAG, "switchToTab: tabIndex={}", toTabId);
        selectTab(toTabId);
    }

    /**
     * The tab's id, not its index, is passed on as the position. The app bar follows the files or
     * actions list for lift-on-scroll, and -1 clears the target for the chat and meets tabs.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        int position = tab.getId();
        activateTab(position);
        if (getActivity() != null) {
            AppBarLayout appBarLayout = getActivity().findViewById(ViewIds.app_bar_layout);
            if (appBarLayout != null) {
                if (position == 1) {
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds.files_list);
                } else if (position == 2) {
                    appBarLayout.setLiftOnScrollTargetViewId(ViewIds.actions_list);
                } else {
                    appBarLayout.setLiftOnScrollTargetViewId(-1);
                }
            }
        }

        // Only the files and actions tabs are logged to analytics.
        if (position == 1) {
            AnalyticsTracker.getInstance().logEvent("binder_view", "files_tab");
        } else if (position == 2) {
            AnalyticsTracker.getInstance().logEvent("binder_view", "actions_tab");
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Opens the detail only when the document's binder id equals this binder's board id; otherwise
     * it only logs a warning.
     */
    @Override
    public void showDocument(Task doc) {
        if (doc != null && userBinder != null && doc.getBinderId().equals(userBinder.getBoardId())) {
            showEntityDetail(doc);
        } else {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
        }
    }

    /**
     * Board type 100 binders with a non-empty "objectType" and a non-zero "objectSequence"
     * argument look the item up through loadFeedBySequence. All others broadcast feed-not-found
     * and, if "show_no_feed_found_warning" is set, either show the dialog or wait for the binder
     * to sync.
     */
    @Override
    public void scrollToItem(long sequence) {
        final String objectType = getArguments().getString("objectType", "");
        final long objectSequence = getArguments().getLong("objectSequence", 0);
        if (userBinder != null && userBinder.isBoardType100() && !TextUtils.isEmpty(objectType) && objectSequence != 0) {
            loadFeedBySequence(objectType, objectSequence);
        } else {
            Intent intent = new Intent(__ACTION_FEED_NOT_FOUND__);
            intent.putExtra("entity_sequence", sequence);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
            Log.d(TAG, "notifyFeedNotFound(), showFeedNotFoundWarning={}, mBinderUpToDate={}, scrollToFeedTask is done={}",
                    showFeedNotFoundWarning, mBinderUpToDate, scrollToFeedTask.isDone());
            if (showFeedNotFoundWarning) {
                if (mBinderUpToDate) {
                    showNoFeedDialog(getContext());
                } else {
                    // Example: sequence 42 while not up to date sets pendingFeedId to "42"; after
                    // 20 seconds onSuccess calls scrollToFeed("42"), which is numeric and so
                    // becomes showMessage("feed", 42). The task is scheduled only while isDone
                    // reports false, and clearSelection can cut the wait short.
                    if (!scrollToFeedTask.isDone()) {
                        pendingFeedId = String.valueOf(sequence);
                        ThreadHelper.executeByCpuWithDelay(scrollToFeedTask, 20, TimeUnit.SECONDS);
                    }
                }
            }
        }
    }

    /**
     * Sends the binder-updated local broadcast and has nothing to do with a menu.
     */
    @Override
    public void showAddMenu() {
        Intent broadcastIntent = new Intent("com.belrazo.action.ACTION_BINDER_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(broadcastIntent);
    }

    /**
     * Marks the binder as up to date. When the warning flag is set, the delayed retry is cancelled
     * and any pending feed is tried now, so a feed that is still missing leads through
     * scrollToItem to the dialog instead of another wait.
     */
    @Override
    public void clearSelection() {
        mBinderUpToDate = true;
        Log.d(TAG, "onBinderUpToDate()");
        boolean showFeedNotFoundWarning = getArguments() != null && getArguments().getBoolean("show_no_feed_found_warning", false);
        if (showFeedNotFoundWarning) {
            ThreadHelper.cancel(scrollToFeedTask);
            if (pendingFeedId != null) {
                scrollToFeed(pendingFeedId);
            }
        }
    }

    @Override
    public void setSelectionMode(boolean bEnableSelectionMode) {

    }

    @Override
    public void setMenuVisible(boolean is) {

    }

    /**
     * Posts code 128 with the feed on the EventBus, the same code scrollToFeed posts for
     * non-numeric ids; a null feed is ignored.
     */
    @Override
    public void showSharePanel(BinderFeed feed) {
        if (feed != null) {
            ActionResult actionResult = new ActionResult(feed, 128);
            org.greenrobot.eventbus.EventBus.getDefault().post(actionResult);
        }
    }

    @Override
    public void showPageDetail(BoardItem flow) {
        openFlowDetail(flow);
    }

    @Override
    public void refreshMenu() {
        // Close just for Phone
        if (AndroidUtils.isPhone(getActivity())) {
            getActivity().finish();
        }
    }

    @Override
    public void showEntities(ArrayList<EntityVO> entities) {

    }

    /**
     * ready must be set before the replays, because each opener only records its argument again
     * while ready is false; each replay clears its own pending field.
     */
    @Override
    public void notifyDataChanged() {
        ready = true;

        if (pendingFeedId != null) {
            scrollToFeed(pendingFeedId);
        }

        // pendingItemId is replayed through whichever of openFileById or
        // openPageById stored it.
        if (pendingItemId != null) {
            if (pendingItemIsFile) {
                openFileById(pendingItemId);
            } else {
                openPageById(pendingItemId);
            }
        }

        if (pendingTodoId != null) {
            openTodoById(pendingTodoId);
        }

        if (pendingSignatureId != null) {
            openSignatureById(pendingSignatureId);
        }
    }

    @Override
    public void showSubtitle(String subtitle) {

    }

    /**
     * Opens the files tab's create-folder dialog; does nothing if that tab's fragment was never
     * created.
     */
    @Override
    public void openAddAction() {
        if (filesFragment != null) {
            filesFragment.showCreateFolderDialog();
        }
    }

    @Override
    public void showToast(String message) {

    }

    /**
     * Only shows the page-deleted toast.
     */
    @Override
    public void dismissDialog() {
        UiUtils.showLongToast(getContext(), StringRes.Page_has_been_deleted);
    }

    /**
     * Each child is created once and kept in its field, so going back to a tab reuses the same
     * instance. The files, actions and meets children get this fragment's own argument bundle. An
     * id outside 0-3 returns null.
     */
    protected Fragment createFragment(int position) {
        Fragment fragment = null;
        switch (position) {
            case 0:
                if (chatFragment == null) {
                    chatFragment = new ChatFragment();
                    Bundle args = getArguments();
                    // A non-numeric pending feed id is passed to the chat fragment through its
                    // arguments and cleared here, so scrollToFeed will not replay it. A numeric
                    // id stays pending for showMessage. The bundle changed is this fragment's own
                    // arguments, which the chat fragment then shares.
                    if (pendingFeedId != null && !isNumeric(pendingFeedId)) {
                        BinderFeedVO binderFeedVO = new BinderFeedVO();
                        binderFeedVO.setItemId(pendingFeedId);
                        binderFeedVO.setObjectId(userBinder.getBoardId());
                        args.putParcelable("BinderFeedVO", Parcels.wrap(binderFeedVO));
                        pendingFeedId = null;
                    }
                    chatFragment.setArguments(args);
                    Log.i(TAG, "First time to init chat fragment");
                }
                // The visible hint and the chat delegate are set on every activation, including
                // reuse of an existing or restored chat fragment.
                chatFragment.setUserVisibleHint(true);
                chatFragment.setDelegate(this);
                fragment = chatFragment;
                break;
            case 1:
                if (filesFragment == null) {
                    filesFragment = FilesFragment.newInstance();
                    filesFragment.setArguments(getArguments());
                }
                filesFragment.setUserVisibleHint(true);
                fragment = filesFragment;
                break;
            case 2:
                if (actionsFragment == null) {
                    actionsFragment = new ActionsFragment();
                    actionsFragment.setArguments(getArguments());
                }
                actionsFragment.setUserVisibleHint(true);
                fragment = actionsFragment;
                break;
            case 3:
                Log.i("###", "getFragment: mMeetsFragment={}", meetsFragment);
                if (meetsFragment == null) {
                    meetsFragment = new MeetsFragment();
                    meetsFragment.setArguments(getArguments());
                }
                meetsFragment.setUserVisibleHint(true);
                fragment = meetsFragment;
                break;
        }

        return fragment;
    }

    /**
     * The class names act as tags. onCreate looks children up with these same tags after
     * recreation, so both places must use the same id-to-tag mapping.
     */
    protected String getFragmentTag(int position) {
        String fragmentTag = null;
        switch (position) {
            case 0:
                fragmentTag = ChatFragment.class.getName();
                break;
            case 1:
                fragmentTag = FilesFragment.class.getName();
                break;
            case 2:
                fragmentTag = ActionsFragment.class.getName();
                break;
            case 3:
                fragmentTag = MeetsFragment.class.getName();
                break;
        }

        return fragmentTag;
    }

    /**
     * Returns the "decorFitsSystemWindows" argument, which defaults to true.
     */
    @Override
    public boolean isEditing() {
        return readDecorFitsArgument();
    }

    /**
     * A sequence of -1 means the caller passes nothing, and the "feed_sequence" and "type"
     * arguments are used instead. For example, "type" "page" and "feed_sequence" 12 lead to
     * fetchEntityBySequence("page", 12).
     */
    @Override
    public void showMessage(String type, long sequence) {
        if (sequence == -1) {
            sequence = getArguments().getLong("feed_sequence", -1);
            type = getArguments().getString("type", "");
        }

        if (presenter == null) {
            return;
        }

        // Only the six known types are forwarded, unchanged; any other type, or a sequence still
        // at -1 after the fallback, does nothing.
        if (sequence != -1 && !TextUtils.isEmpty(type)) {
            if (type.equals("flow")) {
                presenter.fetchEntityBySequence("flow", sequence);
            } else if (type.equals("todo")) {
                presenter.fetchEntityBySequence("todo", sequence);
            } else if (type.equals("feed")) {
                presenter.fetchEntityBySequence("feed", sequence);
            } else if (type.equals("page")) {
                presenter.fetchEntityBySequence("page", sequence);
            } else if (type.equals("file")) {
                presenter.fetchEntityBySequence("file", sequence);
            } else if (type.equals("signature")) {
                presenter.fetchEntityBySequence("signature", sequence);
            }
        }
    }

    /**
     * A chat controller with a ready observer takes over: the observer gets null and the activity
     * stays open. Otherwise the activity finishes only on phones, only when it is not already
     * finishing, and only when "finish_on_deleted" allows it.
     */
    @Override
    public void finishView() {
        if (chatController != null && chatController.getReadyObserver() != null) {
            chatController.getReadyObserver().onChanged(null);
        } else {
            if (AndroidUtils.isPhone(getActivity()) && !getActivity().isFinishing()) {
                if (shouldFinishOnDeleted()) {
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void showErrorMessage(int errorResId, String binderId) {
        Log.e(TAG, "onInviteSentFailed: errorCode={}, message={}", errorResId, binderId);
    }

    @Override
    public void showLoading() {
        ProgressHelper.show(getActivity(), ApplicationDelegate.getStringById(StringRes.loading));
    }

    @Override
    public void hideLoading() {
        ProgressHelper.dismissFor(getActivity());
    }

    /**
     * Before ready, the id is stored as a file request, replacing any pending page request. After
     * that, "314" becomes showMessage("file", 314), while "abc" becomes a Page with id "abc" and
     * this board's id, passed to showPageItem.
     */
    public void openFileById(String itemId) {
        if (!ready) {
            pendingItemId = itemId;
            pendingItemIsFile = true;
            return;
        }

        pendingItemId = null;
        if (isNumeric(itemId)) {
            showMessage("file", Long.parseLong(itemId));
        } else {
            Page item = new Page();
            item.setId(itemId);
            item.setObjectId(userBinder.getBoardId());
            showPageItem(item);
        }
    }

    /**
     * Same flow as openFileById, except that numeric ids are fetched as type "page" and the
     * pending slot is marked as not a file.
     */
    public void openPageById(String pageId) {
        if (!ready) {
            pendingItemId = pageId;
            pendingItemIsFile = false;
            return;
        }

        pendingItemId = null;
        if (isNumeric(pageId)) {
            showMessage("page", Long.parseLong(pageId));
        } else {
            Page item = new Page();
            item.setId(pageId);
            item.setObjectId(userBinder.getBoardId());
            showPageItem(item);
        }
    }

    @Override
    public void showBinderEntity(Document2 doc) {
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(userBinder.getBoardId());
        Folder parent = doc.getParent();
        // Documents whose parent folder has type 20 open with three extra options set to true; all
        // others open with the simple page view.
        if (parent != null && parent.getFolderType() == 20) {
            Navigator.navigateToPageViewWithOptions(getActivity(), binder, doc, true, true, true);
        } else {
            Navigator.navigateToPageViewSimple(getActivity(), binder, doc);
        }
    }

    @Override
    public void showBinderDetail(BinderEntity binder) {

    }

    public void openTodoById(String todoId) {
        if (!ready) {
            pendingTodoId = todoId;
            return;
        }

        pendingTodoId = null;
        if (isNumeric(todoId)) {
            showMessage("todo", Long.parseLong(todoId));
        } else {
            Task item = new Task();
            item.setId(todoId);
            item.setObjectId(userBinder.getBoardId());
            showFolder(item);
        }
    }

    /**
     * Before ready only the id is kept. A numeric id is fetched as a "signature"; any other id
     * becomes a SignatureFile for this board, which opens the sign detail.
     */
    public void openSignatureById(String sigId) {
        if (!ready) {
            pendingSignatureId = sigId;
            return;
        }

        pendingSignatureId = null;
        if (isNumeric(sigId)) {
            showMessage("signature", Long.parseLong(sigId));
        } else {
            SignatureFile item = new SignatureFile();
            item.setId(sigId);
            item.setObjectId(userBinder.getBoardId());
            showSignatureFile(item);
        }
    }

    @Override
    public void dismissProgress() {
        UiUtils.showConfirmDialog(getContext());
    }

    /**
     * The theme wrapper is returned once onCreateView has created it; before that, or on the plain
     * inflater path, the fragment's own context is returned.
     */
    @Override
    public Context getContext() {
        return themeWrapper != null ? themeWrapper : super.getContext();
    }

    /**
     * A null notifier only logs and returns; otherwise the notifier is wrapped as the call peer
     * and an audio call is started.
     */
    @Override
    public void showTemplate(BoardUser notifier) {
        if (notifier == null) {
            Log.w("BinderFragment", "navigateToAudioCall: no peer info!");
            return;
        }
        Bundle args = new Bundle();
        UserContactAdapter peer = new UserContactAdapter(notifier);
        args.putParcelable("call_peer_user", peer);
        Navigator.navigateToAudioCall(getActivity(), null, args);
    }

    /**
     * Before ready, the id is kept, replacing any earlier pending feed. After that, numeric ids
     * are fetched by sequence, and other ids are posted on the EventBus as a BinderFeed for this
     * board with code 128.
     */
    public void scrollToFeed(String feedId) {
        Log.d(TAG, "scrollToFeed(), feedId={}", feedId);
        if (!ready) {
            pendingFeedId = feedId;
            return;
        }

        pendingFeedId = null;
        if (isNumeric(feedId)) {
            showMessage("feed", Long.parseLong(feedId));
        } else {
            EntityBase entityBase = new BinderFeed();
            entityBase.setId(feedId);
            entityBase.setObjectId(userBinder.getBoardId());
            ActionResult actionResult = new ActionResult(entityBase, 128);
            org.greenrobot.eventbus.EventBus.getDefault().post(actionResult);
        }
    }

    public boolean openEntityDetails(BaseTask entity, boolean share) {
        ActionResult actionResult = new ActionResult(108);
        actionResult.setTag(entity);
        Bundle extras = new Bundle();
        extras.putInt("arg_start_from_tag", 2);
        actionResult.setExtras(extras);
        org.greenrobot.eventbus.EventBus.getDefault().post(actionResult);

        Bundle args = new Bundle();
        if (entity instanceof Task) {
            BinderTodoVO binderTodoVO = new BinderTodoVO();
            binderTodoVO.copyFrom((Task) entity);
            args.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
            args.putBoolean("extra_need_clear_focus_for_edittext", true);
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(), args, "TodoDetailsFragment");
        } else if (entity instanceof BoardItem) {
            BoardItem flow = (BoardItem) entity;
            BinderFlowVO binderFlow = new BinderFlowVO();
            binderFlow.copyFrom(flow);
            args.putParcelable("BinderFlowVO", Parcels.wrap(binderFlow));
            Navigator.navigateToFlowWithOptions(getActivity(), flow, false, share);
        }
        return false;
    }

    /**
     * Opens details with share set to false.
     */
    public boolean showEntityDetail(final BaseTask entity) {
        return openEntityDetails(entity, false);
    }

    @Override
    public void onEntityChanged(BaseTask entity, boolean share) {
        if (chatController == null || chatController.getTodoListener() == null) {
            openEntityDetails(entity, share);
        } else {
            chatController.getTodoListener().onAction(null, new TodoImpl(entity));
        }
    }

    /**
     * Each start marks this binder as the current one and as the binder that is open for
     * notifications.
     */
    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart()");
        if (userBinder != null) {
            ApplicationDelegate.getInstance().setCurrentUser(userBinder);
            BinderNotificationManager.getInstance().setOpenedBinderId(userBinder.getBoardId());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
        ApplicationDelegate.getInstance().setCurrentUser(null);
        // Cancelling here keeps the delayed feed retry from firing while the fragment is stopped.
        ThreadHelper.cancel(scrollToFeedTask);
    }

    /**
     * The "UserBinderVO" argument is required: userBinder and args are dereferenced below without
     * null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        final Bundle args = getArguments();

        userBinder = getUserBinderVO().toUserBinder();
        if (userBinder != null) {
            ApplicationDelegate.getInstance().setCurrentUser(userBinder);
        }

        FragmentManager fragmentManager = super.getChildFragmentManager();
        // After recreation the FragmentManager has already restored the children, so the fields
        // are pointed at those instances and createFragment will not build duplicates.
        if (savedInstanceState != null) {
            Fragment fragment = fragmentManager.findFragmentByTag(getFragmentTag(0));
            if (fragment instanceof ChatFragment) {
                chatFragment = (ChatFragment) fragment;
            }
            fragment = fragmentManager.findFragmentByTag(getFragmentTag(1));
            if (fragment instanceof FilesFragment) {
                filesFragment = (FilesFragment) fragment;
            }
            fragment = fragmentManager.findFragmentByTag(getFragmentTag(3));
            if (fragment instanceof MeetsFragment) {
                meetsFragment = (MeetsFragment) fragment;
            }
            fragment = fragmentManager.findFragmentByTag(getFragmentTag(2));
            if (fragment instanceof ActionsFragment) {
                actionsFragment = (ActionsFragment) fragment;
            }
        }
        currentFragment = fragmentManager.findFragmentById(ViewIds.binder_container);
        Log.i(TAG, "Open binder: {}", userBinder.getBoardId());
        // A chat controller stored in SharedCache under this board id supplies chatConfig, which
        // decides the files tab and whether tabs are shown at all.
        chatController = (ChatController) SharedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            this.chatConfig = chatController.getConfig();
        }

        // The presenter is created here without a view; onActivityCreated attaches this fragment
        // as its view.
        presenter = new BinderPresenterImpl();
        presenter.attachBinder(userBinder);

        // On a fresh start, "arg_jump_to_tab" wins over getInitialTab; after recreation the saved
        // tab id is used. Every source holds a tab id.
        if (savedInstanceState == null) {
            if (args.containsKey("arg_jump_to_tab")) {
                selectedTab = args.getInt("arg_jump_to_tab");
            } else {
                selectedTab = getInitialTab();
            }
        } else {
            selectedTab = savedInstanceState.getInt("mSelectedTab");
        }

        Log.i(TAG, "onCreate: mSelectedTab={}", selectedTab);

        if (args.containsKey("BinderTodoVO")) {
            BinderTodoVO todoVO = Parcels.unwrap(args.getParcelable("BinderTodoVO"));
            if (todoVO != null) {
                pendingTodo = todoVO.toBinderTodo();
            }
            openTodoDetail = args.getBoolean("arg_open_todo_detail", true);
        }

        NotificationHelper.cancelNotification(userBinder.getBoardId());

        // Registration lets processEvents receive FeedAction events; onDestroy unregisters.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        BinderEventRelay.setListener(presenter);
    }

    /**
     * Both branches store the inflated view in rootView, but only the themed branch sets
     * themeWrapper.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        if (AndroidUtils.isTablet(getActivity()) || useThemedInflater()) {
            themeWrapper = new ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()));
            rootView = inflater.cloneInContext(themeWrapper).inflate(LayoutRes.fragment_binder, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.fragment_binder, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(ViewIds.tab_layout);
        // The listener is added before the tabs, so adding a tab with its selected flag set
        // reaches onTabSelected and activates the starting child.
        tabLayout.addOnTabSelectedListener(this);

        Log.d(TAG, "onViewCreated: mSelectedTab={}", selectedTab);

        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(StringRes.tab_chat);
        tab.setId(0);
        tab.setContentDescription(StringRes.tab_chat);
        // Tabs are added in the order chat, files, then meets or actions, and each one is selected
        // only if its id equals selectedTab.
        tabLayout.addTab(tab, selectedTab == 0);

        if (shouldShowFilesTab()) {
            tab = tabLayout.newTab();
            tab.setText(StringRes.tab_files);
            tab.setId(1);
            tab.setContentDescription(StringRes.tab_files);
            tabLayout.addTab(tab, selectedTab == 1);
        }

        // Board type 100 binders get the meets tab (id 3) instead of the actions tab.
        if (userBinder != null && userBinder.isBoardType100()) {
            tab = tabLayout.newTab();
            tab.setText(StringRes.meets);
            tab.setId(3);
            tab.setContentDescription(StringRes.meets);
            tabLayout.addTab(tab, selectedTab == 3);
        } else if (shouldShowActionsTab()) {
            tab = tabLayout.newTab();
            tab.setText(StringRes.tab_actions);
            tab.setId(2);
            tab.setContentDescription(StringRes.tab_actions);
            tabLayout.addTab(tab, selectedTab == 2);
        }

        // A lone chat tab hides the tab bar; two or more show it. onActivityCreated can still hide
        // it when the chat config disables tabs.
        tabLayout.setVisibility(tabLayout.getTabCount() <= 1 ? View.GONE : View.VISIBLE);

        contentView = view.findViewById(ViewIds.content_layout);
        contentView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> onContentLayoutChange(v, l, t, r, b, ol, ot, or, ob));
    }

    /**
     * Reads the target-view argument as a tab id; without arguments or the key, the chat tab (0)
     * is used.
     */
    protected int getInitialTab() {
        Bundle arguments = getArguments();
        return arguments == null ? 0 : arguments.getInt("@BELRAZO_BINDER_TARGET_VIEW@", 0);
    }

    /**
     * Every FeedAction rebuilds the presenter through switchToNewBinder, even when it names the
     * binder already shown. CREATE_WHITEBOARD events also ask the new presenter to create a
     * whiteboard using the two values from getScreenSize.
     */
    @org.greenrobot.eventbus.Subscribe
    public void processEvents(FeedAction action) {
        switchToNewBinder(action.getBinder());

        if (action.getType() == FeedAction.ActionType.CREATE_WHITEBOARD) {
            if (presenter != null) {
                whiteboardItem = action.getEntity();
                int[] size = AndroidUtils.getScreenSize(ApplicationDelegate.getContext());
                presenter.createWhiteboard(action.getEntity(), size[0], size[1], action.getDescription());
            }
        }
    }

    /**
     * An empty name applies to both children, "FILES" only to files, and "CHAT" only to the chat
     * toolbar; children not created yet are skipped.
     */
    @Override
    public void setAddButtonVisible(String fragmentName, boolean visible) {
        Log.d(TAG, "showAddButton: module={}, show={}", fragmentName, visible);
        if (filesFragment != null) {
            if (TextUtils.isEmpty(fragmentName) || TextUtils.equals(fragmentName, "FILES")) {
                filesFragment.setCanAddFiles(visible);
            }
        }
        if (chatFragment != null) {
            if (TextUtils.isEmpty(fragmentName) || TextUtils.equals(fragmentName, "CHAT")) {
                chatFragment.setToolbarVisible(visible);
            }
        }
    }

    /**
     * The dialog tag must match onDialogDismiss, which reads the target from the "UserBinderVO"
     * extra.
     */
    @Override
    public void showUserBinder(UserBinder targetBinder) {
        if (targetBinder == null) {
            Log.e(TAG, "openTargetBinderAfterCopied(), target binder is null");
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());

        String binderName = ApplicationDelegate.getStringById(StringRes.copied_binder_name);
        builder.setMessage(binderName);
        builder.setPositiveButton(StringRes.open, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        UserBinderVO userBinderVO = new UserBinderVO();
        userBinderVO.copyFrom(targetBinder);
        args.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        builder.setExtras(args);
        super.showDialog3(builder.build(), "jump_to_target_binder");
    }

    /**
     * Opens the flow without sharing.
     */
    public void openFlowDetail(BoardItem flow) {
        Log.i(TAG, "openFlowDetail: flow={}", flow);
        Navigator.navigateToFlowWithKeyboard(getContext(), flow, false);
    }

    /**
     * Clears the opened binder id that onStart and switchToNewBinder set.
     */
    @Override
    public void onDestroy() {
        BinderNotificationManager.getInstance().setOpenedBinderId(null);
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        // Cleans up any lookup that loadFeedBySequence started.
        cancelFeedLoad();
        pendingTodo = null;
        ProgressHelper.dismissFor(getActivity());
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Results other than RESULT_OK are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Request code 124 passes the returned invitees to the presenter; missing data or a
            // missing presenter does nothing.
            case 124: {
                if (data != null) {
                    InviteesVO inviteesVO = data.getParcelableExtra(InviteesVO.KEY);
                    if (presenter != null) {
                        presenter.inviteMembers(inviteesVO);
                    }
                }
            }
            break;
            // For request code 133, joinNow removes the meet binder through MeetUtils and tries
            // BinderLauncher; only if the launcher does not open it does the presenter join the
            // meet. Without joinNow, the scheduled meet is started instead.
            case 133: {
                Bundle bundle = data.getExtras();
                boolean joinNow = data.getBooleanExtra("join_meer_flag", false);
                if (presenter != null) {
                    UserBinderVO userBinderVO = Parcels.unwrap(bundle.getParcelable("arg_meet_from_calendar"));
                    if (userBinderVO != null) {
                        UserBinder meetBinder = userBinderVO.toUserBinder();
                        if (joinNow) {
                            MeetUtils.removeBinder(meetBinder);
                            if (BinderLauncher.openBinder(meetBinder, getActivity())) {
                                return;
                            }
                            presenter.joinMeet(meetBinder);
                        } else {
                            presenter.startScheduledMeet(meetBinder);
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * The relay is set before super.onResume on each resume, so it targets this fragment's current
     * presenter again.
     */
    @Override
    public void onResume() {
        BinderEventRelay.setListener(presenter);
        super.onResume();
    }

    /**
     * Saves the tab id that onCreate reads back when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mSelectedTab", selectedTab);
    }

    /**
     * Returns null when there are no arguments; onCreate calls toUserBinder on the result without
     * checking.
     */
    public UserBinderVO getUserBinderVO() {
        if (getArguments() == null) {
            return null;
        }
        return (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
    }

    /**
     * The chat controller is read from SharedCache again here, so one added after onCreate still
     * supplies chatConfig.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        chatController = (ChatController) SharedCache.getInstance().get(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            this.chatConfig = chatController.getConfig();
        }
        // A config with tabs disabled hides the tab bar even when several tabs were added.
        if (chatConfig != null && !chatConfig.isTabsEnabled()) {
            tabLayout.setVisibility(View.GONE);
        }
        updateTabs();
        // A chat fragment restored in onCreate gets its delegate back here, since createFragment
        // sets it only when the chat tab is activated.
        if (chatFragment != null) {
            chatFragment.setDelegate(this);
        }
        // This is the point where the presenter built in onCreate gets this fragment as its view.
        if (presenter != null) {
            ((BinderPresenterImpl) presenter).attachView(this);
        }
    }
}
