/*
 * Hosts a rich-text HTML editor in a WebView. The starting markup comes from a file path or an
 * argument, editor.js is injected after each page load, and toolbar taps become
 * mx_editor.execCommand calls. The page calls back through the JsBridge registered as HtmlEditor
 * to report active commands, keyboard requests and the full markup on save. A save runs a script
 * that calls saveHtml or autoSaveHtml, which update the shared content and dirty fields; on Done,
 * saveAndFinish writes a cache file and ends the activity with a result, while auto-save every 60
 * seconds hands the file to the presenter. The static start methods build the argument bundle that
 * onCreate reads, and an edit menu changes the editor type and auto-save setting, either locally
 * or through the presenter.
 */
package com.belrazo.mepsdk.pagesettings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources.Theme;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.webnote.MXWebView;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;
import com.belrazo.util.ThreadHelper;

import util.FileNames;

import org.jsoup.Jsoup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.parceler.Parcels;

import util.StringUtils2;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Acts as the presenter's view, so the presenter reports editor-type, auto-save and upload errors
 * back here, and it is the click listener for every toolbar button. The presenter is created in
 * onCreate and attached in onCreateView, so calls that reach it are only valid after onCreate.
 */
public class WebNoteFragment extends BaseFragment3<PageSettingsPresenter> implements PageSettingsView, View.OnClickListener {
    private static final String TAG = "a";

    /**
     * Command name stored for the insert button. onClick never sends it as a command, because that
     * button opens the link dialog instead.
     */
    private static final String INSERT_HTML = "insertHtml";
    /**
     * One of these four strings is put under ACTION_TYPE by the static starters. It is read back
     * in finishWithResult and saveAndFinish to choose the result, and it is copied onto the result
     * Intent as its action.
     */
    public static final String ACTION_CREATE_WEB_DOC = "com.belrazo.action.CREATE_WEB_NOTE";
    public static final String ACTION_CREATE_WEB_DOC_FOR_LIVE_MEET = "com.belrazo.action.CREATE_WEB_NOTE_FOR_LIVE_MEET";
    public static final String ACTION_CREATE_WEB_DOC_FOR_FLOW = "com.belrazo.action.CREATE_WEB_NOTE_FOR_FLOW";
    public static final String ACTION_UPDATE_WEB_DOC = "com.belrazo.action.UPDATE_WEB_NOTE";
    /**
     * The same keys name entries both in the fragment arguments and in the Bundle of the Message
     * that saveAndFinish sends to handler.
     */
    public static final String ACTION_TYPE = "action_type";
    public static final String ACTION_PATH = "path";
    public static final String ACTION_FILE_NAME = "file_name";
    /**
     * onCreate reads the starting HTML from this file path when the key is present, and falls back
     * to ACTION_CONTENT otherwise.
     */
    public static final String ACTION_EDIT_PATH = "action_edit_path";
    public static final String ACTION_CONTENT = "action_content";

    /**
     * Placed at the front of every written file by wrapWithMarker. isContentDirty removes it from
     * the stored copy, because markup sent back from the live page never carries it.
     */
    public static final String WRAPPER = "<!--WEBDOCFORMOXTRA-->";
    /**
     * removeBodyEditable replaces only this exact spelling, so a body tag written with other
     * quoting or spacing keeps its contenteditable attribute.
     */
    private static final String BODY_START = "<body contenteditable=\"true\">";
    private static final String BODY_START_NOEDIT = "<body>";

    // Kinds of the edit menu.
    private static final int MENU_AUTO_SAVE = 10;
    /**
     * These are also the SparseArray keys in showEditMenu, which iterates in ascending key order.
     * When both entries show, auto-save (10) is listed above editable-by (20).
     */
    private static final int MENU_EDITABLE_BY = 20;

    // Items of the edit popup.
    private static final int ITEM_AUTO_SAVE_ON = 101;
    private static final int ITEM_AUTO_SAVE_OFF = 102;
    /**
     * PopupItemAdapter.getItemId returns these values themselves, so onPopupItemClick can compare
     * its id argument with them directly.
     */
    private static final int ITEM_ANY_EDITOR = 201;
    private static final int ITEM_CREATOR_ONLY = 202;

    /**
     * These are the only two editor types that PopupItemAdapter checks for. With any other value
     * on the page or in editorType, neither option gets its check icon set.
     */
    private static final int EDITOR_TYPE_ANY = 0;
    private static final int EDITOR_TYPE_CREATOR_ONLY = 10;

    /**
     * onCreateView looks up each id as an ImageButton and dereferences the result right away, so
     * every id here must exist in the fragment layout.
     */
    private static final int[] BUTTON_IDS = {
            ViewIds.BUTTON_H1,          // heading 1
            ViewIds.BUTTON_H2,          // heading 2
            ViewIds.BUTTON_UNORDERED_LIST,// unordered list
            ViewIds.BUTTON_ORDERED_LIST, // ordered list
            ViewIds.BUTTON_FORE_COLOR,  // foreground color
            ViewIds.BUTTON_HILITE_COLOR, // hilite color

            ViewIds.BUTTON_BOLD,        // bold
            ViewIds.BUTTON_ITALIC,      // italic
            ViewIds.BUTTON_STRIKE,      // strike
            ViewIds.BUTTON_UNDERLINE,   // underline

            ViewIds.BUTTON_HR,          // hr
            ViewIds.BUTTON_JUSTIFY_LEFT, // justify left
            ViewIds.BUTTON_JUSTIFY_CENTER, // justify center
            ViewIds.BUTTON_JUSTIFY_RIGHT, // justify right
            ViewIds.BUTTON_JUSTIFY_FULL,  // justify full
            ViewIds.BUTTON_INDENT,      // indent
            ViewIds.BUTTON_OUTDENT,     // outdent
            ViewIds.BUTTON_INSERT_HTML, // insert HTML
    };

    /**
     * updateButtonStatusUi never highlights the buttons for these commands, even when the page
     * reports them as active.
     */
    private static List<String> FORMAT_COMMANDS = Arrays.asList(
            "h1", "h2",
            "justifyLeft", "justifyCenter", "justifyRight", "justifyFull"
    );

    /**
     * Built from the BinderFolderVO argument. It is only passed on to presenter.createPage when a
     * new note is saved.
     */
    private Folder binderFolder;
    /**
     * The existing page from the BinderPageVO argument, or null for every create flow. Many
     * branches below use it when set and fall back to the local editorType and autoSaveEnabled
     * fields when it is null.
     */
    private Page page;
    private MXWebView webView;
    /**
     * The last HTML handed to storeContent. getContent turns null into "".
     */
    private String content;
    /**
     * Set by Done and read in saveHtml once the page sends its markup. saveAndFinish clears it so
     * that a later save does not finish again.
     */
    private boolean finishAfterSave = false;
    /**
     * Cleared by saveHtml on the bridge thread while saveAndWait polls it on another thread. Being
     * volatile makes the cleared value visible to the polling loop.
     */
    private volatile boolean waitingForSave = false;

    /**
     * The last toolbar button tapped. The colour picker reads it to tell foreground from
     * highlight, and handleImeVisibility reads it too.
     */
    private int selectedButtonId;
    /**
     * The multiplier has zero in every colour channel, so each icon's RGB becomes the added value
     * and its alpha stays as it was. Every icon is drawn flat in one colour; the disabled filter
     * does the same with a different added value.
     */
    private LightingColorFilter normalFilter = new LightingColorFilter(0xff000000, 0x000d6fc7);
    private LightingColorFilter disabledFilter = new LightingColorFilter(0xff000000, 0x00888888);
    /**
     * buttonsById holds every toolbar button. commandById maps each button to the command name
     * sent to the page. buttonsByCommand maps back from command to button, without the two list
     * buttons, and is used only for highlighting.
     */
    private Map<Integer, ImageButton> buttonsById = new HashMap<>();
    private Map<Integer, String> commandById = new HashMap<>();
    private Map<String, ImageButton> buttonsByCommand = new HashMap<>();
    /**
     * Remembered across openings of the picker, so the dialog starts at the colour picked last
     * time.
     */
    private int foreColor;    // 0 means black for default.
    private int highlightColor;    // 0 means white for default.

    /**
     * This is set before each requested save script runs and cleared by storeContent, which then
     * reloads the page once. Auto-save clears it, so it does not reload. The call from onCreate
     * sees false, so it only sets content and does not reload
     * before the view exists.
     */
    private boolean pendingAutoSave = false;
    /**
     * Sticky: once a bridge call finds a change, it stays true until autoSaveHtml has written the
     * file. saveHtml and autoSaveHtml only re-check while it is false.
     */
    public boolean dirty = false;
    /**
     * Set by Done so that handleImeOnUi ignores keyboard requests while the screen is finishing.
     */
    public boolean finishing = false;

    /**
     * Saved and restored through the instance state. It decides the page's editor type only while
     * no page exists yet.
     */
    int editorType = EDITOR_TYPE_ANY;
    /**
     * Only counts for a note that has not been created yet. For an existing page, the page's own
     * auto-save flag decides both the popup check mark and the periodic save.
     */
    private boolean autoSaveEnabled = true;
    /**
     * Filled in onCreateView from the theme's selectableItemBackground. Its resourceId is the
     * background that updateButtonStatusUi restores on buttons that are not selected.
     */
    private TypedValue selectableBackground;
    /**
     * Scheduled in onStart and cancelled and cleared in onStop, so the periodic auto-save runs
     * only while the fragment is started.
     */
    private ThreadHelper.Task<Void> syncTask = null;

    private PageSettingsPresenter presenter;

    static class EditorWebViewClient extends WebViewClient {
        /**
         * Runs after every load, including each loadDataWithBaseURL from onResume and
         * reloadContent, so editor.js is injected again and mx_editor.init runs again each time.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            // A newline is added after each line so that line-based JavaScript keeps working.
            // Without it, a line ending in a // comment would comment out the line that follows.
            StringBuilder buf = new StringBuilder();
            try (InputStream json = view.getContext().getAssets().open("editor.js");
                 BufferedReader in = new BufferedReader(new InputStreamReader(json));) {
                String str;
                while ((str = in.readLine()) != null) {
                    buf.append(str).append("\n");
                }
                // A javascript: URL runs its code in the page that is already loaded instead of
                // navigating away.
                view.loadUrl("javascript:" + buf.toString());
            } catch (IOException e) {
                Log.e(TAG, "Error when loading editor.js.", e);
                e.printStackTrace();
            }
            // Runs even when reading the asset failed, in which case the call finds no mx_editor
            // object.
            view.loadUrl("javascript:mx_editor.init();");
            super.onPageFinished(view, url);
        }

        /**
         * Returning true for every URL tells the WebView not to load it, so tapping a link inside
         * the note never leaves the editor page.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    class JsBridge {
        private Context ctx;

        JsBridge(Context context) {
            ctx = context;
        }

        /**
         * New HTML is counted as changed only when it or the stored copy has a non-empty title or
         * text, and then when the stored copy is empty or the two differ after the editable
         * attribute and marker are removed. A null new value is never dirty. For example, stored ""
         * against new markup titled "Hi" is dirty, but two untitled bodies without text are never
         * dirty here, however different.
         */
        private boolean isContentDirty(String html1, String html2) {
            boolean isDirty = false;
            if (html1 != null) {
                // html1 is the markup just received from the page and html2 is the stored content,
                // so only the stored side has the marker removed. Both sides lose the editable
                // attribute before the comparison.
                String oldBody = removeBodyEditable(html1);
                String newBody = removeBodyEditable(stripMarker(html2));
                String oldTitle = extractTitleFromHtml(html1);
                String newTitle = extractTitleFromHtml(html2);
                if (!TextUtils.isEmpty(oldTitle) || !TextUtils.isEmpty(newTitle) || !TextUtils.isEmpty(Jsoup.parse(html1).text()) || !TextUtils.isEmpty(Jsoup.parse(html2).text())) {
                    if (newBody.isEmpty() || !oldBody.equals(newBody)) {
                        isDirty = true;
                    }
                }
            }
            return isDirty;
        }

        /**
         * The page passes a comma-separated list of the commands active at the cursor. Nothing is
         * done once the fragment is detached, and the work is moved to the UI thread because views
         * may only change there.
         */
        @JavascriptInterface
        public void updateButtonStatus(final String status, int recheck) {
            if (isDetached()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateButtonStatusOnUi(status, recheck);
                }
            });
        }

        /**
         * Only status is passed on to updateButtonStatusUi.
         */
        private void updateButtonStatusOnUi(String status, int recheck) {
            updateButtonStatusUi(status);
        }

        /**
         * The page asks for the keyboard to show or hide. The request is handled on the UI thread
         * and dropped once the fragment is detached.
         */
        @JavascriptInterface
        public void showIME(final boolean show) {
            if (isDetached()) {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleImeOnUi(show);
                }
            });
        }

        /**
         * After Done, keyboard requests are ignored so the editor is not focused again while the
         * activity finishes.
         */
        private void handleImeOnUi(boolean show) {
            if (finishing) {
                return;
            }

            handleImeVisibility(show);
        }

        /**
         * Answers the script run by requestSave and saveAndWait. The order matters: the dirty
         * check needs the old content, so it runs before storeContent replaces it; the flag that
         * saveAndWait polls is cleared only after the content is stored; and the Done path runs
         * last.
         */
        @JavascriptInterface
        public void saveHtml(String html) {
            if (!dirty) {
                dirty = isContentDirty(html, getContent());
            }

            Log.d(TAG, "set html: {}", html);
            storeContent(html);

            waitingForSave = false;
            // On Done, changed content is written and returned with RESULT_OK. Unchanged content
            // finishes through finishWithResult(null), so the caller gets a cancelled result.
            if (finishAfterSave) {
                if (dirty) {
                    saveAndFinish();
                } else {
                    finishWithResult(null);
                }
            }
        }

        /**
         * Answers the periodic script from autoSaveWebNote2. autoSaveWebNote2 cleared
         * pendingAutoSave beforehand, so storeContent only records the HTML and does not reload
         * the page under the user.
         */
        @JavascriptInterface
        public void autoSaveHtml(String html) {
            Log.v(TAG, "autoSaveHtml() {}" ,html);
            if (!dirty) {
                dirty = isContentDirty(html, getContent());
            }
            Log.d(TAG, "autoSaveHtml() isDirty={}", dirty);
            if (dirty) {
                storeContent(html);

                // dirty is cleared right after the write, so a later tick with no new edits writes
                // nothing. This happens even when saveWebNoteFile returned early because there is
                // no page.
                saveWebNoteFile(getContent());
                dirty = false;
            }
        }
    }

    /**
     * Only startUpdateWebNote puts a BinderPageVO into the arguments, so every create flow gets
     * null here.
     */
    private Page getBinderPage() {
        if (getArguments() == null) {
            return null;
        }

        BinderPageVO boundPage = Parcels.unwrap(getArguments().getParcelable("BinderPageVO"));
        if (boundPage != null) {
            return boundPage.toBinderPage();
        }

        return null;
    }

    /**
     * Made with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment. handleMessage reacts only to the create action that saveAndFinish
     * sends, and the reload Runnables that storeContent posts run directly without reaching
     * handleMessage.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String actionType = data.getString(ACTION_TYPE);
            String path = data.getString(ACTION_PATH);
            String fileName = data.getString(ACTION_FILE_NAME);
            if (ACTION_CREATE_WEB_DOC.equals(actionType)) {
                if (presenter != null) {
                    presenter.createPage(binderFolder, path, fileName, 0, 0, null, editorType, autoSaveEnabled);
                }
            }
        }
    };

    /**
     * Opens the editor empty for a new note in binderFolder. When it is saved with Done, the note
     * is created through the presenter.
     */
    public static void startCreateWebNote(Context context, Fragment fragment, int requestCode, Folder binderFolder, UserBinder userBinder) {
        launchEditor(context, fragment, ACTION_CREATE_WEB_DOC, requestCode, binderFolder, userBinder);
    }

    /**
     * Opens an existing note file for editing, or does nothing when path is empty. No
     * ACTION_CONTENT is set, so onCreate reads the starting markup from path.
     */
    public static void startUpdateWebNote(Context context, Fragment fragment, int requestCode, String title, String path, BinderPageVO page) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        Bundle arguments = new Bundle();
        arguments.putString(ACTION_TYPE, ACTION_UPDATE_WEB_DOC);
        arguments.putString("title", title);
        arguments.putString(ACTION_EDIT_PATH, path);

        if (page != null) {
            arguments.putParcelable("BinderPageVO", Parcels.wrap(page));
        }

        UiUtils.startStackActivityForResultFragment(context, fragment, requestCode, Navigator.getActivityClass(10), WebNoteFragment.class.getName(), arguments);
    }

    /**
     * Uses the same empty start as the other create flows. saveAndFinish creates a page only for
     * ACTION_CREATE_WEB_DOC, so for this action it just returns the file to the caller.
     */
    public static void startLiveMeetWebNote(Context context, Fragment fragment, int requestCode, Folder binderFolder, UserBinder userBinder) {
        launchEditor(context, fragment, ACTION_CREATE_WEB_DOC_FOR_LIVE_MEET, requestCode, binderFolder, userBinder);
    }
    /**
     * As with the live-meet variant, the saved file goes back to the caller and no page is created
     * here.
     */
    public static void startCreateFlowWebNote(Context context, Fragment fragment, int requestCode, Folder binderFolder, UserBinder userBinder) {
        launchEditor(context, fragment, ACTION_CREATE_WEB_DOC_FOR_FLOW, requestCode, binderFolder, userBinder);
    }

    /**
     * ACTION_CONTENT is always "", so a new note starts blank. Folder and binder entities are
     * copied into VO objects so they can be parcelled, and each one is put in only when it is
     * non-null.
     */
    private static void launchEditor(Context context, Fragment fragment, String action, int requestCode, Folder binderFolder, UserBinder userBinder) {
        Bundle arguments = new Bundle();
        arguments.putString(ACTION_CONTENT, "");
        arguments.putString(ACTION_TYPE, action);
        if(binderFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(binderFolder);
            arguments.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }

        if (userBinder != null) {
            UserBinderVO userBinderVO = new UserBinderVO();
            userBinderVO.copyFrom(userBinder);
            arguments.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO));
        }

        UiUtils.startStackActivityForResultFragment(context, fragment, requestCode, Navigator.getActivityClass(10), WebNoteFragment.class.getName(), arguments);
    }

    /**
     * Confirming calls setEditorType with the value already held, which sends the same presenter
     * update again. Cancel leaves everything as it is.
     */
    @Override
    public void onEditorTypeError() {
        dialog.AlertDialogBuilder builder = new dialog.AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.ERROR_TITLE)
               .setMessage(StringRes.ERROR_MESSAGE);
        builder.setNegativeButton(StringRes.CANCEL, null)
               .setPositiveButton(StringRes.CONFIRM, (dialog, witch) -> confirmEditorType(dialog, witch))
               .show();
    }

    private void confirmEditorType(DialogInterface dialog, int witch) {
        setEditorType(editorType);
    }

    /**
     * Confirming sends the current autoSaveEnabled value to the presenter again; cancel does
     * nothing.
     */
    @Override
    public void onAutoSaveError() {
        dialog.AlertDialogBuilder builder = new dialog.AlertDialogBuilder(getContext());
        builder.setTitle(StringRes.ERROR_TITLE)
               .setMessage(StringRes.ERROR_MESSAGE);

        builder.setNegativeButton(StringRes.CANCEL, null)
               .setPositiveButton(StringRes.CONFIRM, (dialog, witch) -> onAutoSaveConfirmed(dialog, witch))
               .show();
    }

    private void onAutoSaveConfirmed(DialogInterface dialog, int witch) {
        setAutoSaveEnabled(autoSaveEnabled);
    }

    /**
     * Skipped when the fragment has no context, for example after it is detached.
     */
    @Override
    public void showError(int code, String message) {
        if (getContext() != null) {
            AndroidUtils.showUploadError(getContext(), code, message);
        }
    }

    /**
     * Builds the toolbar maps and configures the WebView. The content itself is loaded later in
     * onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.FRAGMENT_WEB_NOTE, container, false);

        // Turning off forced dark keeps the note's colours as written, so chosen text and
        // highlight colours are not inverted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }

        webView = view.findViewById(ViewIds.WEB_VIEW);
        for (int id : BUTTON_IDS) {
            final ImageButton button = view.findViewById(id);
            button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            button.setColorFilter(normalFilter);
            // Each button is set to 40 dp wide in pixels for the current density. At a density of
            // 2.0 that is 80 px.
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            float dp = 40;
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
            button.getLayoutParams().width = px;
            button.requestLayout();
            button.setOnClickListener(this);
            buttonsById.put(id, button);

            if (id == ViewIds.BUTTON_H1) {
                commandById.put(id, "h1");
            } else if (id == ViewIds.BUTTON_H2) {
                commandById.put(id, "h2");
            } else if (id == ViewIds.BUTTON_UNORDERED_LIST) {
                commandById.put(id, "insertUnorderedList");
            } else if (id == ViewIds.BUTTON_ORDERED_LIST) {
                commandById.put(id, "insertOrderedList");
            } else if (id == ViewIds.BUTTON_FORE_COLOR) {
                commandById.put(id, "foreColor");
            } else if (id == ViewIds.BUTTON_HILITE_COLOR) {
                commandById.put(id, "hiliteColor");
            } else if (id == ViewIds.BUTTON_BOLD) {
                commandById.put(id, "bold");
            } else if (id == ViewIds.BUTTON_ITALIC) {
                commandById.put(id, "italic");
            } else if (id == ViewIds.BUTTON_STRIKE) {
                commandById.put(id, "strikeThrough");
            } else if (id == ViewIds.BUTTON_UNDERLINE) {
                commandById.put(id, "underline");
            } else if (id == ViewIds.BUTTON_HR) {
                commandById.put(id, "insertHorizontalRule");
            } else if (id == ViewIds.BUTTON_JUSTIFY_LEFT) {
                commandById.put(id, "justifyLeft");
            } else if (id == ViewIds.BUTTON_JUSTIFY_CENTER) {
                commandById.put(id, "justifyCenter");
            } else if (id == ViewIds.BUTTON_JUSTIFY_RIGHT) {
                commandById.put(id, "justifyRight");
            } else if (id == ViewIds.BUTTON_JUSTIFY_FULL) {
                commandById.put(id, "justifyFull");
            } else if (id == ViewIds.BUTTON_INDENT) {
                commandById.put(id, "indent");
            } else if (id == ViewIds.BUTTON_OUTDENT) {
                commandById.put(id, "outdent");
            } else if (id == ViewIds.BUTTON_INSERT_HTML) {
                commandById.put(id, INSERT_HTML);
            }
        }

        // Create a clear mapping between command and button.
        for (int key : commandById.keySet()) {
            // Since all other keys are kept, buttonsByCommand also holds the colour and
            // insert-HTML buttons. A status naming foreColor or hiliteColor therefore highlights
            // those buttons as well.
            if (key == ViewIds.BUTTON_ORDERED_LIST || key == ViewIds.BUTTON_UNORDERED_LIST) {
                // These buttons do not change style.
                continue;
            }

            String command = commandById.get(key);
            ImageButton button = buttonsById.get(key);
            buttonsByCommand.put(command, button);
        }

        WebSettings settings = webView.getSettings();
        // JavaScript must be on, both for the injected editor.js and for the page scripts that
        // call the HtmlEditor bridge.
        settings.setJavaScriptEnabled(true);
        // Enable Local Storage
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLightTouchEnabled(true);
        // The name must match window.HtmlEditor, which the save scripts in autoSaveWebNote2,
        // requestSave and saveAndWait call.
        webView.addJavascriptInterface(new JsBridge(getActivity()), "HtmlEditor");
        webView.setWebViewClient(new EditorWebViewClient());

        selectableBackground = new TypedValue();
        Activity activity = getActivity();
        Theme theme = activity.getTheme();
        theme.resolveAttribute(android.R.attr.selectableItemBackground,
                selectableBackground, true);

        // The presenter was created in onCreate, which the fragment lifecycle runs before
        // onCreateView.
        presenter.attachView(this);

        return view;
    }

    /**
     * Runs asynchronously. resultCallback, which may be null, receives the script's value as a
     * JSON string after it finishes, and the bridge calls the script makes arrive separately.
     */
    private void evaluateJs(String script, ValueCallback<String> resultCallback) {
        Log.d(TAG, "runJavascriptCode: {}", script);

        webView.evaluateJavascript(script, resultCallback);
    }

    /**
     * Replaces every exact occurrence of the editable body tag, so saved files open read-only and
     * both sides of the dirty check compare alike.
     */
    private String removeBodyEditable(String html) {
        return html.replace(BODY_START, BODY_START_NOEDIT);
    }

    /**
     * Removes every occurrence of the marker, not only a leading one.
     */
    private String stripMarker(String html) {
        html = html.replace(WRAPPER, "");
        return html;
    }

    /**
     * Hides the soft keyboard the editor may have opened, so it does not stay up after the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AndroidUtils.hideSoftKeyboard2(getActivity(), webView);
    }

    /**
     * A non-null intent always means RESULT_OK. Null means RESULT_CANCELED: the update flow still
     * returns an Intent with the update action and the original arguments, and the create flows
     * return no Intent.
     */
    private void finishWithResult(Intent intent) {
        if (intent != null) {
            UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
        } else {
            if(ACTION_UPDATE_WEB_DOC.equals(getActionType())) {
                intent = new Intent();
                intent.setAction(ACTION_UPDATE_WEB_DOC);
                intent.putExtras(getArguments());
            }

            UiUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, intent);
        }
    }

    /**
     * Goes through the activity's normal back handling instead of the save-and-finish path. Any
     * save then comes from onPause's requestSave.
     */
    private void onNavigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The Done item uses a custom action view, so its click is routed here by hand to reach
     * onOptionsItemSelected.
     */
    private void onMenuViewClick(MenuItem item, View view) {
        onOptionsItemSelected(item);
    }

    /**
     * Registered in field initialisers, which run before the fragment is created, as
     * registerForActivityResult requires. Results only arrive when a note has no page yet.
     */
    private final ActivityResultLauncher<Intent> editableByLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onEditorTypeResult);
    private final ActivityResultLauncher<Intent> autoSaveLauncher = registerForActivityResult(new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(), this::onAutoSaveSettingsResult);

    /**
     * Any result other than RESULT_OK, or a missing Intent, leaves the editor type unchanged. A
     * missing extra counts as EDITOR_TYPE_ANY.
     */
    private void onEditorTypeResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                int editorType = data.getIntExtra("initial_editor_type", EDITOR_TYPE_ANY);
                setEditorType(editorType);
            }
        }
    }

    /**
     * The value is always kept locally. It reaches the presenter only for an existing page; for a
     * new note it is passed to createPage by handler instead.
     */
    private void setEditorType(int editorType) {
        Log.d(TAG, "updateEditorType: type={}", editorType);
        this.editorType = editorType;

        if (page != null) {
            Log.d(TAG, "updateEditorType: update existing page");
            presenter.updateEditorType(page, editorType);
        }
    }

    /**
     * As with the editor type, only RESULT_OK with data applies a value, and a missing extra
     * counts as enabled.
     */
    private void onAutoSaveSettingsResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            Intent data = result.getData();
            if (data != null) {
                boolean autoSaveEnabled = data.getBooleanExtra("initial_auto_save_settings", true);
                setAutoSaveEnabled(autoSaveEnabled);
            }
        }
    }

    /**
     * The flag is always kept locally, and it reaches the presenter only when the page already
     * exists.
     */
    private void setAutoSaveEnabled(boolean enabled) {
        this.autoSaveEnabled = enabled;
        // Update the page if it already exists.
        if (page != null) {
            presenter.updateAutoSaveSettings(page, enabled);
        }
    }

    /**
     * Because getItemId returns the item value, id is one of the ITEM_ constants, not a position.
     * The popup is dismissed whatever was tapped, including the header.
     */
    private void onPopupItemClick(ListPopupWindow popup, AdapterView<?> parent, View view, int position, long id) {
        if (id == ITEM_ANY_EDITOR) {
            setEditorType(EDITOR_TYPE_ANY);
        } else if (id == ITEM_CREATOR_ONLY) {
            setEditorType(EDITOR_TYPE_CREATOR_ONLY);
        } else if (id == ITEM_AUTO_SAVE_ON) {
            setAutoSaveEnabled(true);
        } else if (id == ITEM_AUTO_SAVE_OFF) {
            setAutoSaveEnabled(false);
        }

        popup.dismiss();
    }

    /**
     * For an existing page, the settings screen is opened without a result, since that screen
     * works on the page itself. For a new note, the result launcher returns the chosen value to be
     * kept locally. Returning false leaves the click unconsumed.
     */
    private boolean onEditMenuItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_EDITABLE_BY:
                if (page != null) {
                    startActivity(EditableByActivity.createIntent(getContext(), page));
                } else {
                    Intent intent = EditableByActivity.createIntent(getContext(), editorType);
                    editableByLauncher.launch(intent);
                }
                break;
            case MENU_AUTO_SAVE:
                if (page != null) {
                    startActivity(NoteAutoSaveSettingsActivity.createIntent(getContext(), page));
                } else {
                    Intent intent = NoteAutoSaveSettingsActivity.createIntentWithSetting(getContext(), autoSaveEnabled);
                    autoSaveLauncher.launch(intent);
                }
                break;
        }

        return false;
    }

    /**
     * Collects the menu kinds the user may use. With exactly one kind, its options show straight
     * away in a list popup; with two, a PopupMenu first asks which kind to open. With none,
     * nothing is shown.
     */
    private void showEditMenu(View v) {
        SparseArray<String> menus = new SparseArray<>();
        if (page == null || PageHelper.isViewable(page)) {
            menus.put(MENU_AUTO_SAVE, getResources().getString(StringRes.AUTO_SAVE_HEADER));
        }

        if (MyProfileInteractorImpl.getInstance().getSettings().canEditBinder()) {
            menus.put(MENU_EDITABLE_BY, getResources().getString(StringRes.EDITOR_TYPE_HEADER));
        }

        if (menus.size() == 1) {
            final int kind = menus.keyAt(0);
            final ListPopupWindow popup = new ListPopupWindow(getContext());
            popup.setOnItemClickListener((parent, anchor, position, id) -> onPopupItemClick(popup, parent, anchor, position, id));
            popup.setAnchorView(v);
            PopupItemAdapter adapter = new PopupItemAdapter(getContext(), kind);
            popup.setAdapter(adapter);
            // One extra row is added to leave room for the header inserted after show. For
            // example, two items that are each 48 px tall give a popup 144 px high.
            popup.setHeight(adapter.measureMaxHeight() * (adapter.getCount() + 1));
            popup.setContentWidth(adapter.measureMaxWidth());
            popup.setHorizontalOffset(UiUtils.dpToPx(getContext(), 8.0f));
            popup.setVerticalOffset(UiUtils.dpToPx(getContext(), -8.0f));
            popup.setModal(true);
            popup.show();

            // The header is added as not selectable, so tapping it does not count as choosing an
            // option.
            final View headerView = View.inflate(getContext(), LayoutRes.POPUP_HEADER, null);
            final TextView text = headerView.findViewById(ViewIds.POPUP_HEADER_TEXT);
            if (kind == MENU_EDITABLE_BY) {
                text.setText(StringRes.EDITOR_TYPE_HEADER);
            } else if (kind == MENU_AUTO_SAVE) {
                text.setText(StringRes.AUTO_SAVE_HEADER);
            }

            popup.getListView().addHeaderView(headerView, null, false);
        } else if (menus.size() > 1) {
            PopupMenu popupMenu = new PopupMenu(getContext(), v);
            Menu menu = popupMenu.getMenu();
            for (int i = 0; i < menus.size(); ++i) {
                int id = menus.keyAt(i);
                menu.add(0, id, 0, menus.get(id));
            }

            popupMenu.setOnMenuItemClickListener(item -> onEditMenuItemSelected(item));
            popupMenu.show();
        }
    }

    /**
     * Its items are the ITEM_ integers for one menu kind. getView replaces the default numeric
     * text with the option label and shows a check icon on the current choice.
     */
    private class PopupItemAdapter extends ArrayAdapter<Integer> {
        int kind;

        PopupItemAdapter(Context context, int k) {
            super(context, LayoutRes.POPUP_ITEM, android.R.id.text1);
            this.kind = k;
            if (kind == MENU_EDITABLE_BY) {
                addAll(ITEM_ANY_EDITOR, ITEM_CREATOR_ONLY);
            } else if (kind == MENU_AUTO_SAVE) {
                addAll(ITEM_AUTO_SAVE_ON, ITEM_AUTO_SAVE_OFF);
            }
        }

        /**
         * Measures each item view without constraints and returns the tallest. A view is reused
         * while the view type stays the same, to avoid inflating a new one for each row; views
         * come from the base ArrayAdapter, not from this class's getView.
         */
        int measureMaxHeight() {
            FrameLayout framePlaceholder = new FrameLayout(getContext());

            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int maxHeight = 0;
            View itemView = null;
            int itemType = 0;
            for (int i = 0; i < getCount(); i++) {
                int positionType = super.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                itemView = super.getView(i, itemView, framePlaceholder);
                itemView.measure(widthSpec, heightSpec);
                int height = itemView.getMeasuredHeight();
                if (height > maxHeight) {
                    maxHeight = height;
                }
            }

            return maxHeight;
        }

        /**
         * Works the same way as measureMaxHeight but keeps the widest measured item, which becomes
         * the popup's content width.
         */
        int measureMaxWidth() {
            FrameLayout framePlaceholder = new FrameLayout(getContext());

            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int maxWidth = 0;
            View itemView = null;
            int itemType = 0;
            for (int i = 0; i < getCount(); i++) {
                int positionType = super.getItemViewType(i);
                if (positionType != itemType) {
                    itemType = positionType;
                    itemView = null;
                }
                itemView = super.getView(i, itemView, framePlaceholder);
                itemView.measure(widthSpec, heightSpec);
                int width = itemView.getMeasuredWidth();
                if (width > maxWidth) {
                    maxWidth = width;
                }
            }

            return maxWidth;
        }

        /**
         * Returning the item itself makes ids stable and lets onPopupItemClick compare them with
         * the ITEM_ constants.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position);
        }

        /**
         * The current value comes from the page when one exists, otherwise from the local fields.
         * For auto-save, exactly one of the two rows shows the icon; for editor type, the row
         * matching the current type does.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            long id = getItemId(position);
            View view = super.getView(position, convertView, parent);

            TextView text = view.findViewById(android.R.id.text1);
            ImageView icon = view.findViewById(android.R.id.icon1);

            if (kind == MENU_EDITABLE_BY) {
                // update UI
                if (page != null) {
                    if (page.getEditorType() == EDITOR_TYPE_ANY) {
                        icon.setVisibility(id == ITEM_ANY_EDITOR ? View.VISIBLE : View.GONE);
                    } else if (page.getEditorType() == EDITOR_TYPE_CREATOR_ONLY) {
                        icon.setVisibility(id == ITEM_CREATOR_ONLY ? View.VISIBLE : View.GONE);
                    }
                } else {
                    if (editorType == EDITOR_TYPE_ANY) {
                        icon.setVisibility(id == ITEM_ANY_EDITOR ? View.VISIBLE : View.GONE);
                    } else if (editorType == EDITOR_TYPE_CREATOR_ONLY) {
                        icon.setVisibility(id == ITEM_CREATOR_ONLY ? View.VISIBLE : View.GONE);
                    }
                }

                if (id == ITEM_ANY_EDITOR) {
                    text.setText(StringRes.EDITOR_OPTION_0);
                } else if (id == ITEM_CREATOR_ONLY) {
                    text.setText(StringRes.EDITOR_OPTION_10);
                }
            } else if (kind == MENU_AUTO_SAVE) {
                // update UI
                boolean autoSave;
                if (page != null) {
                    autoSave = page.isAutoSaveNote();
                } else {
                    autoSave = autoSaveEnabled;
                }

                if (id == ITEM_AUTO_SAVE_ON) {
                    icon.setVisibility(autoSave ? View.VISIBLE : View.GONE);
                    text.setText(StringRes.AUTO_SAVE_ON);
                } else if (id == ITEM_AUTO_SAVE_OFF) {
                    icon.setVisibility(autoSave ? View.GONE : View.VISIBLE);
                    text.setText(StringRes.AUTO_SAVE_OFF);
                }
            }

            return view;
        }
    }

    /**
     * The Done item is drawn through its action view, so the click listener goes on that view's
     * text.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.WEB_NOTE_MENU, menu);

        MenuItem item = menu.findItem(ViewIds.MENU_DONE);
        View actionView = item.getActionView();
        TextView text = actionView.findViewById(ViewIds.MENU_DONE_TEXT);
        text.setText(StringRes.DONE);
        text.setOnClickListener(v -> {
            onMenuViewClick(item, v);
        });

        // Hide the Edit menu item if user could not edit
        MenuItem itemEdit = menu.findItem(ViewIds.MENU_EDIT);
        // Uses the same two checks as showEditMenu, so Edit is visible exactly when at least one
        // menu kind would be offered.
        if ((page == null || PageHelper.isViewable(page)) || MyProfileInteractorImpl.getInstance().getSettings().canEditBinder()) {
            itemEdit.setVisible(true);
        }
        else {
            itemEdit.setVisible(false);
        }
    }

    /**
     * Done only sets the flags and asks the page for its markup. The finish itself happens later,
     * in saveHtml, once the page answers. Edit uses the toolbar item's view as the popup anchor.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == ViewIds.MENU_DONE) {
            finishAfterSave = true;
            finishing = true;
            requestSave();
            return true;
        }
        if (id == ViewIds.MENU_EDIT && getActivity() != null) {
            View v = getActivity().findViewById(ViewIds.MENU_EDIT);
            showEditMenu(v);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes the layout's toolbar the action bar with an up arrow. An empty title argument shows
     * the default title. The options menu is only enabled when an action bar exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(ViewIds.TOOLBAR);
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                String title = getTitleArgument();
                actionBar.setTitle(TextUtils.isEmpty(title) ? getString(StringRes.DEFAULT_TITLE) : title);
                setHasOptionsMenu(true);
            }

            toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        }
    }

    /**
     * The markup is assembled as a string inside the page and passed to the bridge as a value, so
     * quotes in the note do not change the script. Only the html element's inner markup is kept:
     * the doctype and the html element's own attributes are dropped.
     */
    private void autoSaveWebNote2() {
        Log.v(TAG, "autoSaveWebNote()");

        pendingAutoSave = false;
        evaluateJs("window.HtmlEditor.autoSaveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", result -> onAutoSaveDone(result));
    }

    /**
     * Only logs. The real work happens in autoSaveHtml, which the script calls.
     */
    private static void onAutoSaveDone(String result) {
        Log.d(TAG, "autoSaveWebNote done.");
    }

    /**
     * Setting pendingAutoSave before the script runs makes the storeContent call from saveHtml
     * reload the page once with the saved markup.
     */
    public void requestSave() {
        pendingAutoSave = true;
        evaluateJs("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", result -> onSaveDone(result));
    }

    /**
     * Like onAutoSaveDone, this only logs; saving happens in saveHtml.
     */
    private static void onSaveDone(String result) {
        Log.d(TAG, "saveHtml done.");
    }

    /**
     * saveHtml calls this on the bridge thread, so the reload is posted to handler instead of
     * touching the WebView here. The reload is skipped when the WebView is missing or not shown,
     * and pendingAutoSave is cleared either way.
     */
    private void storeContent(String html) {
        this.content = html;
        if (pendingAutoSave) {
            pendingAutoSave = false;
            if (webView != null && webView.isShown()) {
                handler.post(() -> reloadContent());
            }
        }
    }

    /**
     * Loads the stored HTML with no base URL, which makes onPageFinished inject editor.js and run
     * mx_editor.init again.
     */
    private void reloadContent() {
        if (webView != null) {
            // Reload content.
            webView.loadDataWithBaseURL(null, getContent(), "text/html; charset=UTF-8", "UTF-8", null);
        }
    }

    /**
     * Only the editor type is saved; content and the auto-save flag are rebuilt from the arguments
     * when the fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mEditorType", editorType);
    }

    /**
     * Assumes arguments are present, which every static starter ensures. The content is stored
     * here, before any view exists, and onResume loads it later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            editorType = savedInstanceState.getInt("mEditorType", EDITOR_TYPE_ANY);
        }

        // An edit path takes priority over ACTION_CONTENT. An empty path, or a missing content
        // entry, gives null, which becomes a blank note below.
        String html = null;
        if (getArguments().containsKey(ACTION_EDIT_PATH)) {
            String path = getArguments().getString(ACTION_EDIT_PATH);
            html = readFileContent(path);
        } else {
            html = getArguments().getString(ACTION_CONTENT);
        }

        if (html == null) {
            html = "";
        }

        storeContent(html);

        BinderFolderVO binderFolderVO = Parcels.unwrap(getArguments().getParcelable("BinderFolderVO"));

        if (binderFolderVO != null) {
            binderFolder = binderFolderVO.toBinderFolder();
        }

        UserBinderVO userBinderVO = Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        UserBinder userBinder = null;
        if (userBinderVO != null) {
            userBinder = userBinderVO.toUserBinder();
        }

        // The page is read before the presenter starts observing it, and observation is set up
        // only for an existing page.
        page = getBinderPage();
        presenter = new PageSettingsPresenterImpl();
        presenter.initialize(userBinder);

        if (page != null) {
            presenter.observePage(page);
        }
    }

    /**
     * The page is rebuilt from the stored HTML on every resume, so edits captured by the save in
     * onPause come back, and editor.js is injected again by onPageFinished.
     */
    @Override
    public void onResume() {
        Log.d(TAG, "onResume");

        webView.loadDataWithBaseURL(null, getContent(), "text/html; charset=UTF-8", "UTF-8", null);
        super.onResume();
    }

    /**
     * The save runs asynchronously, so its bridge call can arrive after the fragment is paused. It
     * sets pendingAutoSave, and storeContent later reloads only if the WebView is still shown.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        requestSave();
        super.onPause();
    }

    /**
     * Used only by auto-save, and only for an existing page. Each run overwrites the cache file
     * named by buildFileName with the marker and a read-only body, then passes its path to
     * presenter.updateWebNote. When the write fails, the presenter is not called. String.getBytes
     * uses the platform default charset, which on Android is UTF-8, matching readFileContent.
     */
    private void saveWebNoteFile(String html) {
        if (page == null) {
            Log.w(TAG, "No page found.");
            return;
        }

        String fileName = buildFileName(html);
        File file = new File(ApplicationDelegate.getContext().getCacheDir(), fileName);
        try (FileOutputStream fos = new FileOutputStream(file)) {
            html = wrapWithMarker(removeBodyEditable(html));
            fos.write(html.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // OK, save the file.
        presenter.updateWebNote(page, file.getAbsolutePath(), false);
    }

    /**
     * Writes the current content the same way as saveWebNoteFile, then builds the result in the
     * finally block. The catch block's return still runs finally, where written is false and the
     * method stops, so a failed write leaves the screen open with no result.
     */
    private void saveAndFinish() {
        finishAfterSave = false;
        String html = getContent();
        String fileName = buildFileName(html);
        File file = new File(ApplicationDelegate.getContext().getCacheDir(), fileName);
        FileOutputStream fos = null;
        boolean written = false;
        try {
            fos = new FileOutputStream(file);
            fos.write(wrapWithMarker(removeBodyEditable(html)).getBytes());
            written = true;
        } catch (IOException e) {
            Log.e(TAG, "Error when saveWebDoc", e);
            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error when saveWebDoc", e);
                }
            }

            if (!written) {
                return;
            }

            Intent intent = new Intent();
            String actionType = getActionType();
            // An update returns the original arguments as extras. A create also sends a message to
            // handler so the presenter creates the page from the written file. The other create
            // actions only return the file.
            if (ACTION_UPDATE_WEB_DOC.equals(actionType)) {
                intent.putExtras(getArguments());
            } else if (ACTION_CREATE_WEB_DOC.equals(actionType)) {
                Bundle bundle = new Bundle();
                bundle.putString(ACTION_PATH, file.getAbsolutePath());
                bundle.putString(ACTION_FILE_NAME, FileNames.normalize(file.getName()));
                bundle.putString(ACTION_TYPE, ACTION_CREATE_WEB_DOC);
                Message msg = new Message();
                msg.setData(bundle);
                handler.sendMessage(msg);
            }

            if (!TextUtils.isEmpty(actionType)) {
                intent.setAction(actionType);
            }

            // The grant flags let the receiving activity read and write through the content URI
            // set below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            // The file is exposed through a content URI from FileUris rather than as a raw file
            // path, and the normalized file name goes along as an extra.
            Uri uri = FileUris.getProviderUri(getActivity(), file);
            intent.setData(uri);
            intent.putExtra(ACTION_FILE_NAME, FileNames.normalize(file.getName()));
            finishWithResult(intent);
        }
    }

    /**
     * Each line is followed by a newline, so the line breaks in the file are kept: "a\nb"
     * reads back as "a\nb\n". An empty path returns null. A read error returns whatever was read
     * before it, possibly "".
     */
    private String readFileContent(String path) {
        if (StringUtils2.isEmpty(path)) {
            Log.w(TAG, "readWebContent(), <vectorPath> is empty!");
            return null;

        }

        StringBuilder sb = new StringBuilder();
        // Read explicitly as UTF-8, the same charset the save methods use when writing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                sb.append(line).append("\n");
                line = reader.readLine();
            }
        } catch (IOException e) {
            Log.e(TAG, "readWebContent()", e);
        }

        return sb.toString();
    }

    /**
     * Never returns null, so callers can compare and parse it directly; before anything is stored
     * it returns "".
     */
    public String getContent() {
        return content == null ? "" : content;
    }

    /**
     * Ends the screen without saving. The update flow still returns its action and arguments with
     * RESULT_CANCELED.
     */
    public void cancel() {
        finishWithResult(null);
    }

    /**
     * A show request always focuses the editor. A hide request focuses it again only when the last
     * toolbar tap was one of the colour buttons, and is otherwise left alone.
     */
    private void handleImeVisibility(boolean visible) {
        if (visible) {
            focusEditor();
        } else {
            int id = selectedButtonId;
            if (id == ViewIds.BUTTON_FORE_COLOR || id == ViewIds.BUTTON_HILITE_COLOR) {
                focusEditor();
            }
        }
    }

    /**
     * Focus is requested at once, and the keyboard is asked for 200 ms later, after the focus
     * change has had time to take effect.
     */
    private void focusEditor() {
        webView.requestFocusFromTouch();
        webView.postDelayed(() -> requestEditorFocus(), 200);
    }

    /**
     * Uses the activity current at the time the delayed call runs.
     */
    private void requestEditorFocus() {
        AndroidUtils.showSoftKeyboard(getActivity(), webView);
    }

    /**
     * The id is recorded before branching, because the colour picker and handleImeVisibility read
     * it later. Every other button sends its mapped command; the bold button, for example, runs
     * mx_editor.execCommand('bold').
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        selectedButtonId = id;
        if (id == ViewIds.BUTTON_FORE_COLOR) {
            showColorPicker();
        } else if (id == ViewIds.BUTTON_HILITE_COLOR) {
            showColorPicker();
        } else if (id == ViewIds.BUTTON_INSERT_HTML) {
            showInsertLinkDialog();
        } else {
            String command = commandById.get(selectedButtonId);
            execJs("mx_editor.execCommand('" + command + "');");
        }
    }

    /**
     * Runs a script without needing its result.
     */
    private void execJs(String js) {
        evaluateJs(js, null);
    }

    /**
     * Returns null when there are no arguments, so the equals checks elsewhere are written
     * constant-first.
     */
    private String getActionType() {
        if (getArguments() == null) {
            return null;
        }

        return getArguments().getString(ACTION_TYPE);
    }

    /**
     * Returns "" without arguments, but can return null when the arguments lack a title.
     * TextUtils.isEmpty covers both cases in its callers.
     */
    private String getTitleArgument() {
        if (getArguments() == null) {
            return "";
        }

        return getArguments().getString("title");
    }

    /**
     * A non-empty title argument is used sanitized (FileNames.sanitize, so it names a file in the
     * cache directory), with ".html" added unless it already ends that way in any case. For example,
     * "Notes.HTML" stays, "Notes" becomes "Notes.html" and "Q3/Q4" becomes "Q3_Q4.html". Otherwise
     * the first element of the parsed HTML with a non-blank title gives the name. Failing that,
     * the name is "Note" followed by a 14-digit yyyyMMddHHmmss stamp.
     */
    private String buildFileName(String html) {
        String title = getTitleArgument();
        String fileName;
        if (!TextUtils.isEmpty(title)) {
            if (title.toLowerCase().endsWith(".html")) {
                fileName = FileNames.sanitize(title);
            } else {
                fileName = FileNames.sanitize(title) + ".html";
            }
        } else {
            // Each top-level body element is parsed again on its own and Jsoup's title() is read
            // from it. The first non-blank result, trimmed, becomes the name.
            for (org.jsoup.nodes.Element e : Jsoup.parse(html).body().children()) {
                if (!TextUtils.isEmpty(e.toString())) {
                    title = extractTitleFromHtml(e.toString());
                    if (title != null && !TextUtils.isEmpty(title.trim())) {
                        title = title.trim();
                        // The title is cut to 50 characters before sanitizing, so the final name
                        // length depends on what FileNames.sanitize does.
                        int maxLength = 50;
                        if (title.length() > maxLength) {
                            title = title.substring(0, maxLength);
                        }

                        fileName = FileNames.sanitize(title) + ".html";
                        return fileName;
                    }
                }
            }
            // otherwise name the file with the date/time
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            Date date = new Date();
            fileName = "Note" + dateFormat.format(date) + ".html";
        }
        return fileName;
    }

    /**
     * Jsoup returns "" when there is no title element, never null, so callers only need an empty
     * check.
     */
    private String extractTitleFromHtml(String html) {
        return Jsoup.parse(html).title();
    }

    /**
     * The marker is added at the front only when it appears nowhere in the text, so saving
     * repeatedly never stacks markers.
     */
    private String wrapWithMarker(String html) {
        if (html.indexOf(WRAPPER) == -1) {
            html = WRAPPER + html;
        }
        return html;
    }

    /**
     * Runs on every status report. It clears all highlights, turns H1 and H2 back on, then applies
     * each reported command. For "bold,insertOrderedList", bold is highlighted and H1 and H2 are
     * greyed out and disabled, while the list button stays plain because it is not in
     * buttonsByCommand. An empty status splits into a single "" that matches nothing.
     */
    private void updateButtonStatusUi(String status) {
        Log.d(TAG, status);

        String[] commands = status.split(",");
        // Unselect all first.
        for (ImageButton b : buttonsByCommand.values()) {
            b.setBackgroundResource(selectableBackground.resourceId);
        }

        // Enable format buttons.
        buttonsById.get(ViewIds.BUTTON_H1).setEnabled(true);
        buttonsById.get(ViewIds.BUTTON_H2).setEnabled(true);
        buttonsById.get(ViewIds.BUTTON_H1).setColorFilter(normalFilter);
        buttonsById.get(ViewIds.BUTTON_H2).setColorFilter(normalFilter);

        for (String c : commands) {
            if (c.equals(commandById.get(ViewIds.BUTTON_ORDERED_LIST)) || c.equals(commandById.get(ViewIds.BUTTON_UNORDERED_LIST))) {
                // Disable format buttons.
                buttonsById.get(ViewIds.BUTTON_H1).setEnabled(false);
                buttonsById.get(ViewIds.BUTTON_H2).setEnabled(false);

                buttonsById.get(ViewIds.BUTTON_H1).setColorFilter(disabledFilter);
                buttonsById.get(ViewIds.BUTTON_H2).setColorFilter(disabledFilter);
            }

            if (!FORMAT_COMMANDS.contains(c)) { // Should not select formatting buttons.
                ImageButton b = buttonsByCommand.get(c);
                if (b != null) {
                    b.setBackgroundResource(ResourceIdsMain.BUTTON_BACKGROUND_NORMAL);
                }
            }
        }

        // A local broadcast goes out after every status update, whether or not anything changed.
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_WEB_NOTE_UPDATED);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * The picker opens at the last colour chosen for that button. While none has been chosen, it
     * opens at opaque white for highlight and opaque black for text.
     */
    private void showColorPicker() {
        int color = 0;
        if (selectedButtonId == ViewIds.BUTTON_HILITE_COLOR) {
            color = this.highlightColor;
            if (color == 0) {
                color = 0xffffffff;
            }
        } else if (selectedButtonId == ViewIds.BUTTON_FORE_COLOR) {
            color = this.foreColor;
            if (color == 0) {
                color = 0xff000000;
            }
        }

        // onOk drops the alpha and formats the low 24 bits as six hex digits. For example,
        // 0xFF1A2B3C becomes "#1A2B3C", which is sent with the matching command and also kept for
        // the next opening.
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            @Override
            public void onOk(AmbilWarnaDialog dialog, int color) {
                // color is the color selected by the user.
                String colorHex = String.format("#%06X", (0xFFFFFF & color));

                if (selectedButtonId == ViewIds.BUTTON_FORE_COLOR) {
                    foreColor = color;
                    execJs("mx_editor.execCommand('foreColor', '" + colorHex + "');");
                } else if (selectedButtonId == ViewIds.BUTTON_HILITE_COLOR) {
                    highlightColor = color;
                    execJs("mx_editor.execCommand('hiliteColor', '" + colorHex + "');");
                }
            }

            @Override
            public void onCancel(AmbilWarnaDialog dialog) {
                // cancel was selected by the user
            }
        });

        colorPicker.show();
    }

    /**
     * getButton only returns the positive button after the dialog is shown, so it is fetched from
     * the shown dialog and starts disabled. The watcher enables it only while the URL field holds
     * something other than spaces.
     */
    private void showInsertLinkDialog() {
        View view = getLayoutInflater().inflate(LayoutRes.DIALOG_INSERT_LINK, null);
        TextInputLayout textLayout = view.findViewById(ViewIds.LINK_TEXT_LAYOUT);
        String hint = getString(StringRes.LINK_TEXT) + "(" + getString(StringRes.OPTIONAL) + ")";
        textLayout.setHint(hint);
        final EditText urlText = view.findViewById(ViewIds.LINK_URL_INPUT);
        final EditText text = view.findViewById(ViewIds.LINK_TEXT_INPUT);
        dialog.AlertDialogBuilder builder = new dialog.AlertDialogBuilder(this.requireContext());
        builder.setTitle(StringRes.INSERT_LINK_TITLE);
        builder.setView(view);
        builder.setPositiveButton(StringRes.OK, (dialog, which) -> onInsertLinkConfirmed(urlText, text, dialog, which))
               .setNegativeButton(StringRes.DISMISS, null);
        final Button okButton = builder.show().getButton(DialogInterface.BUTTON_POSITIVE);
        okButton.setEnabled(false);
        urlText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                okButton.setEnabled(!TextUtils.isEmpty(s) && !s.toString().trim().isEmpty());
            }
        });
    }

    private void onInsertLinkConfirmed(EditText urlText, EditText text, DialogInterface dialog, int which) {
        String url = urlText.getText().toString().trim();

        if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://")) {
            url = "https://" + url;
        }

        // Strip characters that could break out of the markup.
        url = url.replaceAll("[<>'\"]", "");
        String linkText = TextUtils.htmlEncode(text.getText().toString());
        insertLink(url, linkText);
    }

    /**
     * With empty link text the URL itself becomes the visible text. Both values are spliced into a
     * single-quoted script string passed to insertHTML.
     */
    public void insertLink(String url, String text) {
        if (TextUtils.isEmpty(text)) {
            text = url;
        }

        execJs("mx_editor.execCommand('insertHTML', '<a href=\"" + url + "\">" + text + "</a>');");
    }

    /**
     * Blocks the calling thread, checking every 50 ms until saveHtml clears the flag. An interrupt
     * ends the wait early and sets the thread's interrupt status again for the caller.
     */
    public void saveAndWait() {
        waitingForSave = true;
        evaluateJs("window.HtmlEditor.saveHtml('<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');", null);
        while (waitingForSave) {
            try {
                Thread.sleep(50);

            } catch (InterruptedException e) {
                waitingForSave = false;
                Log.e(TAG, "updateModelSync", e);
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Registers a repeating task, first after 60 seconds and then every 60 seconds, whose empty
     * background step leads to onSuccess.
     */
    @Override
    public void onStart() {
        super.onStart();

        // run time task for auto saving every 60 seconds
        syncTask = new ThreadHelper.Task<Void>() {
            // Nothing runs in the background; the task exists only to trigger onSuccess on each
            // tick.
            @Override
            public Void doInBackground() throws Throwable {
                return null;
            }

            // Auto-save only happens for an existing page whose own auto-save flag is set, so a
            // note that has not been created yet is never auto-saved. The local autoSaveEnabled
            // field is not checked here.
            @Override
            public void onSuccess(Void result) {
                if (null != page && page.isAutoSaveNote()) {
                    autoSaveWebNote2();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFail(Throwable error) {

            }
        };
        ThreadHelper.executeByCpuAtFixRate(syncTask, 60, 60, TimeUnit.SECONDS);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop auto saving task
        ThreadHelper.cancel(syncTask);
        // Cleared so that a later onStart creates and schedules a new task instead of reusing the
        // cancelled one.
        syncTask = null;
    }
}
