/*
 * Shows a horizontal list of add-file entries, either inline or as a bottom dialog, and passes
 * each tap to the registered FileImportListener. The presenter supplies SortOrder priorities,
 * either through preloadEntries before a view exists or through attachView after onViewCreated.
 * Both paths end in setListItems, which sorts the priorities, turns them into entries, adds chat
 * and meet menu items, and pushes the array to the adapter. The "REQUEST_FROM" argument decides
 * which extra entries are gathered and how the listener's add button is set. Taps go through
 * EntryClickListener, which attaches the current folder to the arguments, opens a sort or more
 * popup for types 20 and 30, and otherwise forwards the tap to the listener.
 */
package com.belrazo.mepsdk.addfile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Space;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.feed.model.ActionResult;
import app.branding.OrgBranding;
import app.binder.controller.ChatController;
import app.chat.settings.ChatConfig;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;
import org.greenrobot.eventbus.EventBus;
import app.pdf.form.SortOrder;
import app.meet.MeetSessionController;
import org.parceler.Parcels;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.StyleIds;
import app.resources.ViewIds;
import app.binder.support.SharedCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves both as the presenter's view and as the callback for preloaded entries, so results from
 * either route reach setListItems.
 */
public class FileImportFragment extends DialogFragment implements FileImportView, FileImportPresenter.EntriesCallback {

    private RecyclerView recyclerView;
    private FileImportAdapter adapter;

    private FileImportListener listener;
    private FileImportPresenter presenter;
    /**
     * Built in onCreateView from the branding theme. getContext, the layout manager and the
     * adapter all use it, so onViewCreated depends on onCreateView having run first.
     */
    private ContextThemeWrapper themeWrapper;
    private Space space;
    /**
     * When null, no folder is attached on tap, and onClick still removes any "BinderFolderVO" left
     * over from an earlier tap.
     */
    private Folder folderVO = null;
    /**
     * Overwritten by each getChatEntries or getMeetEntries lookup in SharedCache, so it holds the
     * most recent lookup, which may be null.
     */
    private ChatController chatController = null;
    private MeetSessionController meetSessionController = null;

    public void setListener(FileImportListener listener) {
        this.listener = listener;
    }

    /**
     * The presenter is built with the given context, because this can run before the fragment is
     * attached. Results arrive in onEntriesLoaded. While the adapter is still null, setListItems
     * only updates the add button and logs.
     */
    public void preloadEntries(Context context) {
        Log.d("FileImportFragment", "preloadEntries: ");
        createPresenter(context);

        presenter.preloadEntries(this);
    }

    /**
     * Sets the folder that is passed along with a clicked entry.
     */
    public void setFolderVO(Folder folderVO) {
        this.folderVO = folderVO;
    }

    /**
     * The source checks compare "REQUEST_FROM" exactly and case-sensitively: "FLOW", "CHAT",
     * "MEET" and "FILES" are upper case, but "actions" is lower case. Missing arguments count as
     * no match.
     */
    private boolean isFromFlow() {
        if (this.getArguments() == null) {
            return false;
        }
        return "FLOW".equals(this.getArguments().getString("REQUEST_FROM"));
    }

    /**
     * Keeps the input order. Each entry gets an EntryClickListener with no delegate and the
     * SortOrder's priority as its type, so taps on these entries are handled by type alone.
     */
    private List<AddFileEntry> toEntries(List<SortOrder> priorities) {
        List<AddFileEntry> entries = new ArrayList<>(priorities.size());
        for (SortOrder priority : priorities) {
            AddFileEntry entry = AddFileManager.createEntry(priority, new EntryClickListener(priority.getPriority()));
            entries.add(entry);
        }

        return entries;
    }
    /**
     * Returns an empty list in these cases: no binder id, a request from "actions", no cached
     * ChatController, or an acd or user-type binder. Otherwise each non-null feed item becomes a
     * type-24 entry whose EntryClickListener wraps the item's own listener.
     */
    private List<AddFileEntry> getChatEntries() {
        List<AddFileEntry> addFileEntries = new ArrayList<>();

        List<ChatConfig.ChatMenuItem> customListener = null;

        if(!TextUtils.isEmpty(getBinderId()) && !isFromActions()) {
            BinderEntity binder = new BinderEntity(getBinderId());
            if (binder.isAcd() || binder.isTypeUser()) {//hide if acd binder
                Log.i("FileImportFragment", "acd binder don't show");
                return addFileEntries;
            }

            // Controllers are looked up in SharedCache under the binder id with the key
            // "ChatController".
            chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null && chatController.getFeedItems() != null) {
                customListener = chatController.getFeedItems();
            }
        }

        if (customListener != null) {
            for (ChatConfig.ChatMenuItem item : customListener) {
                if (item != null) {
                    AddFileEntry entry = new AddFileEntry(24, item.getSubtitle(), 0 , item.getTitle(), new EntryClickListener(item.getClickListener(), 24));
                    addFileEntries.add(entry);
                }
            }
        }
        return addFileEntries;
    }

    /**
     * From a meet, the items come from the MeetSessionController cached under the live meet id.
     * Otherwise they come from the chat controller's config listeners for the binder. These
     * entries hold the item's listener directly and are not wrapped in EntryClickListener here.
     */
    private List<AddFileEntry> getMeetEntries() {
        List<AddFileEntry> addFileEntries = new ArrayList<>();

        List<ChatConfig.ChatMenuItem> customListener = null;

        if (isFromMeet()) {
            meetSessionController = (MeetSessionController) SharedCache.getInstance().get(LiveMeetManager.getInstance().getMeetId(), "MeetSessionController");
            if (meetSessionController != null) {
                customListener = meetSessionController.getConfig().getMenuItems();
            }
        } else if (!TextUtils.isEmpty(getBinderId())) {
            chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null && chatController.getConfig() != null && chatController.getConfig().getListeners()!= null) {
                customListener = chatController.getConfig().getListeners();
            }
        }

        if (customListener != null) {
            for (ChatConfig.ChatMenuItem item : customListener) {
                if (item != null) {
                    AddFileEntry entry = new AddFileEntry(getString(item.getIconRes()), item.getId(), item.getClickListener());
                    addFileEntries.add(entry);
                }
            }
        }
        return addFileEntries;
    }
    private String getRequestFrom() {
        if (this.getArguments() == null) {
            return null;
        }
        return this.getArguments().getString("REQUEST_FROM");
    }

    private boolean isFromActions() {
        if (this.getArguments() == null) {
            return false;
        }
        return "actions".equals(this.getArguments().getString("REQUEST_FROM"));
    }

    private boolean isFromMeet() {
        if (this.getArguments() == null) {
            return false;
        }
        return "MEET".equals(this.getArguments().getString("REQUEST_FROM"));
    }
    private boolean isFromChat() {
        if (this.getArguments() == null) {
            return false;
        }
        return "CHAT".equals(this.getArguments().getString("REQUEST_FROM"));
    }
    private boolean isFromFiles() {
        if (this.getArguments() == null) {
            return false;
        }
        return "FILES".equals(this.getArguments().getString("REQUEST_FROM"));
    }

    /**
     * A null args gets a fresh Bundle, but a non-null one is modified in place. The binder id is
     * stored only when it is non-empty, so getBinderId otherwise returns null. The listener lives
     * only in a field, so a fragment recreated by the framework has none until setListener is
     * called again.
     */
    public static FileImportFragment newInstance(FileImportListener listener, String binderId, boolean showAsDialog, Bundle args) {
        FileImportFragment instance = new FileImportFragment();
        instance.setListener(listener);
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean("show_as_dialog", showAsDialog);
        if (!TextUtils.isEmpty(binderId)) {
            args.putString("current_binder_id", binderId);
        }
        instance.setArguments(args);
        return instance;
    }

    private String getBinderId() {
        if (super.getArguments() == null) {
            return null;
        }
        return super.getArguments().getString("current_binder_id");
    }

    private boolean isShowAsDialog() {
        return super.getArguments() != null && super.getArguments().getBoolean("show_as_dialog");
    }

    /**
     * Arguments must already be set, as newInstance does, because they are read without a null
     * check. A second call only logs. The constructor and setRequestFrom both receive the same
     * flag.
     */
    private void createPresenter(Context context) {
        if (presenter == null) {
            String fromFlag = super.getArguments().getString("REQUEST_FROM");
            presenter = new FileImportPresenterImpl(context, getBinderId(), fromFlag);
            presenter.setRequestFrom(fromFlag);
        } else {
            Log.d("FileImportFragment", "createPresenter: already created!");
        }
    }

    /**
     * Checks run in order, and the first match returns. Only a list of exactly one entry with icon
     * id 500 can hide the button for CHAT, FLOW, MEET or a new-item action. For example, a CHAT
     * request with one such entry sends ("CHAT", false), while a CHAT request with two entries
     * falls through to (null, true). FILES hides the button when shouldHideFolderEntry says so,
     * and "actions" always shows it.
     */
    private void updateAddButton(List<AddFileEntry> entries) {
        Log.d("FileImportFragment", "checkShowAddButton: addFileEntries={}", entries);
        if (entries != null && entries.size() == 1 && entries.get(0).getIconResId() == 500 && listener != null) {
            if (isFromChat()) {
                Log.d("FileImportFragment", "checkShowAddButton: hide add file button on chat");
                listener.setAddButtonVisible("CHAT", false);
                return;
            }
            if (isFromFlow()) {
                Log.d("FileImportFragment", "checkShowAddButton: hide add file button on action details");
                listener.setAddButtonVisible("FLOW", false);
                return;
            }
            if (isFromMeet()) {
                Log.d("FileImportFragment", "checkShowAddButton: hide add file button on action details");
                listener.setAddButtonVisible("MEET", false);
                return;
            }
            if (AddFileManager.isNewItemAction(getRequestFrom())) {
                Log.d("FileImportFragment", "checkShowAddButton: hide add file button on new action");
                listener.setAddButtonVisible(getRequestFrom(), false);
                return;
            }
        }
        if (isFromFiles() && AddFileManager.shouldHideFolderEntry(entries)  && listener != null ){
            listener.setAddButtonVisible("FILES", false);
            return;
        }
        if (isFromActions() && listener != null) {
            listener.setAddButtonVisible("actions", true);
            return;
        }
        if (listener != null) {
            listener.setAddButtonVisible(null, true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Once onCreateView has run, this returns the branded wrapper, so later callers see the
     * branding theme instead of the plain host context.
     */
    @Override
    public Context getContext() {
        if (themeWrapper != null) {
            return themeWrapper;
        }
        return super.getContext();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog style is set in onCreate so that it is in place before the dialog is built.
        if (isShowAsDialog()) {
            setStyle(1, android.R.style.Theme_Holo_Light_Dialog);
        }
        createPresenter(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        themeWrapper = new ContextThemeWrapper(requireContext(), OrgBranding.getInstance().getThemeRes(requireContext()));
        // The inflater is cloned with the wrapper so the layout's attributes resolve against the
        // branding theme.
        View view = inflater.cloneInContext(themeWrapper).inflate(LayoutRes.fragment_file_import, container, false);
        // Assumes the fragment is being shown as a dialog, so getDialog is non-null by the time
        // the view is created.
        if (isShowAsDialog()) {
            setDialogWindow();
        }
        return view;
    }

    @Override
    public void onDestroy() {
        // The presenter is cleaned up and then cleared, so any later createPresenter call builds a
        // new one.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Detaches only and keeps the presenter, so a recreated view reattaches it in
        // onViewCreated.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Stretches the window to full width and content height, and makes its background
        // transparent so the layout's own background shows. It also applies the bottom-sheet
        // animation.
        if (isShowAsDialog()) {
            Window window = getDialog().getWindow();

            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.dimAmount = 0.6f; // Dim level. 1.0 for completely opaque dimming
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

            window.setAttributes(layoutParams);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setWindowAnimations(StyleIds.bottom_dialog_animation);
        }

        // Every start resets the list to its first entry.
        scrollToTop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(ViewIds.file_import_list);

        // Only in dialog mode is the cancel space made visible and set to dismiss on tap.
        if (isShowAsDialog()) {
            space = view.findViewById(ViewIds.cancel_space);
            space.setVisibility(View.VISIBLE);
            space.setOnClickListener(this::onCancelClick);
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(themeWrapper);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new FileImportAdapter(themeWrapper);
        recyclerView.setAdapter(adapter);

        // Attaches after the adapter exists, so entries the presenter delivers reach a live
        // adapter.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    private void onCancelClick(View view) {
        dismiss();
    }

    private void setDialogWindow() {
        Window window = getDialog().getWindow();
        // Pins the dialog to the bottom of the screen. The attributes are then written back
        // unchanged.
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);
    }

    @Override
    public void onEntriesLoaded(List<SortOrder> priorities) {
        Log.d("FileImportFragment", "onEntriesPreloaded: ");
        setListItems(priorities);
    }

    @Override
    public void showProgress() {

    }
    @Override
    public void hideProgress() {

    }

    @Override
    public void showToast(String errorMsg) {
        Log.e("FileImportFragment", "showError={}", errorMsg);

    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    /**
     * Sorts the caller's list in place. The chat entries are then placed in front and the meet
     * entries at the end: for example, priorities [A,B], chat [C] and meet [D] give [C,A,B,D]
     * before the adapter applies its own sortEntries.
     */
    @Override
    public void setListItems(List<SortOrder> priorities) {
        Log.d("FileImportFragment", "setListItems: ");
        Collections.sort(priorities, AddFileManager.byPriority);
        List<AddFileEntry> entries = toEntries(priorities);
        entries.addAll(0, getChatEntries());
        entries.addAll(getMeetEntries());

        // The add button is only updated for the recognised sources.
        if (isFromFiles() || isFromChat() || isFromActions() || isFromFlow() || isFromMeet() || AddFileManager.isNewItemAction(getRequestFrom())) {
            updateAddButton(entries);
        }

        if (adapter != null) {
            adapter.setEntries(entries.toArray(new AddFileEntry[0]));
            adapter.sortEntries();
            adapter.notifyDataSetChanged();
            scrollToTop();
        } else {
            Log.d("FileImportFragment", "setListItems: in preloading mode.");
        }
    }

    /**
     * onItemClick receives the wrapped delegate listener (possibly null), the entry or menu type,
     * the tapped view and the fragment arguments.
     */
    public interface FileImportListener {
        void onItemClick(View.OnClickListener onClickListener, int type, View view, Bundle args);
        void setAddButtonVisible(String type, boolean visible);
    }

    /**
     * The type decides the behaviour: 20 opens the sort popup, 30 opens the more popup, and any
     * other type is forwarded straight to the listener.
     */
    private class EntryClickListener implements View.OnClickListener {
        private final View.OnClickListener clickListener;
        private final int type;

        EntryClickListener(View.OnClickListener clickListener, int type) {
            this.clickListener = clickListener;
            this.type = type;
        }

        EntryClickListener(int type) {
            this(null, type);
        }

        /**
         * Posts ActionResult(120) with the fragment arguments even when there is no listener. The
         * first item maps to 300, the second to 310, and any other item to 0.
         */
        private boolean onSortMenuItem(View view, MenuItem item) {
            int type = 0;
            Bundle args = getArguments();

            ActionResult dismissApi = new ActionResult(120);
            dismissApi.setExtras(args);
            EventBus.getDefault().post(dismissApi);

            if (listener != null) {
                if (item.getItemId() == ViewIds.menu_sort_first) {
                    type = 300;
                } else if (item.getItemId() == ViewIds.menu_sort_second) {
                    type = 310;
                }

                listener.onItemClick(clickListener, type, view, getArguments());
            }
            return false;
        }

        /**
         * Mirrors onSortMenuItem: the first item maps to 320, the end-meet item to 330, and any
         * other item to 0.
         */
        private boolean onMoreMenuItem(View view, MenuItem item) {
            int type = 0;
            Bundle args = getArguments();

            ActionResult dismissApi = new ActionResult(120);
            dismissApi.setExtras(args);
            EventBus.getDefault().post(dismissApi);

            if (listener != null) {
                if (item.getItemId() == ViewIds.menu_more_first) {
                    type = 320;
                } else if (item.getItemId() == ViewIds.menu_end_meet) {
                    type = 330;
                }

                listener.onItemClick(clickListener, type, view, getArguments());
            }
            return false;
        }

        @Override
        public void onClick(View view) {
            // Arguments are read without a null check, which relies on newInstance having set
            // them.
            Bundle args = FileImportFragment.this.getArguments();

            if(args.containsKey("BinderFolderVO")){
                args.remove("BinderFolderVO");
            }

            // The folder is copied into a BinderFolderVO and wrapped with Parceler so it can be
            // stored in the Bundle.
            if (folderVO != null) {
                BinderFolderVO folderVO1 = new BinderFolderVO();
                folderVO1.copyFrom(folderVO);
                args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO1));
            }

            if (type == 20) {
                PopupMenu sortMenu = new PopupMenu(FileImportFragment.this.requireContext(), view);
                sortMenu.setOnMenuItemClickListener(item -> onSortMenuItem(view, item));
                sortMenu.inflate(MenuRes.menu_sort);
                sortMenu.show();
            } else if (type == 30) {
                PopupMenu moreMenu = new PopupMenu(FileImportFragment.this.requireContext(), view);
                moreMenu.setOnMenuItemClickListener(item -> onMoreMenuItem(view, item));
                moreMenu.inflate(MenuRes.menu_more);


                Menu menu = moreMenu.getMenu();

                MenuItem endMeetItem = menu.findItem(ViewIds.menu_end_meet);
                // The end-meet item is disabled while a meet is in progress.
                if (LiveMeetManager.isMeetInProgress()) {
                    endMeetItem.setEnabled(false);
                }

                moreMenu.show();
            } else {
                // Every type except 500 posts the ActionResult(120) event. Type 500 skips it and
                // instead stores the presenter's entries, serialized, under "available-entries".
                if (type != 500) {
                    ActionResult dismissApi = new ActionResult(120);
                    dismissApi.setExtras(args);
                    EventBus.getDefault().post(dismissApi);
                } else {
                    args.putString("available-entries", FileImportFragment2.serializeEntries(presenter.getEntries()));
                }
                int origin = type;
                // Type-24 entries, which come from chat feed items, also carry the current folder
                // as a view tag.
                if (origin == 24) {
                    view.setTag(ViewIds.tag_folder, folderVO);
                }
                if (listener != null) {
                    listener.onItemClick(clickListener, type, view, args);
                }
            }
        }
    }
}
