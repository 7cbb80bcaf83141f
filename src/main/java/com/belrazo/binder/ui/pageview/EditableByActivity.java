/*
 * Lets the user pick one of two editor-type values, 0 or 10, with a pair of radio buttons and a
 * save action in the toolbar. onCreate reads the launching intent: it takes either a Page wrapped
 * as a BinderPageVO or a bare "initial_editor_type" int, and a Page's own editor type wins over
 * the int. Each radio change updates editorType and enables save only while the value differs from
 * the initial one. performSave returns the chosen value to the caller when no page was given.
 * Otherwise it sends the value through PageProfileInteractor, closes on success and offers a retry
 * dialog on error.
 */
package com.belrazo.binder.ui.pageview;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.Toolbar;

import app.ui.BaseActivity;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui2.ActionTextView;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.util.Log;

import dialog.AlertDialogBuilder;

import org.parceler.Parcels;

/**
 * @class EditableByActivity
 * @brief 页面可编辑的权限设置
 */
public class EditableByActivity extends BaseActivity {
    private static final String TAG = "EditableByActivity";

    private Toolbar toolbar;
    /**
     * Null when started through the int-only createIntent; this decides whether performSave
     * returns a result or updates the page.
     */
    private Page binderPage;
    private RadioGroup radioGroup;
    private AppCompatRadioButton defaultOptionButton;
    private AppCompatRadioButton alternateOptionButton;
    private MenuItem saveMenuItem;
    private int initialEditorType; //初始值
    private int editorType; //当前值

    /**
     * The enabled state is set on the ActionTextView held as the item's action view, not on the
     * menu item itself. Calls made before onCreateOptionsMenu find saveMenuItem null and do
     * nothing.
     */
    private void setSaveEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.getActionView().setEnabled(enabled);
        }
    }

    /**
     * Retry runs performSave again with the current editorType. Cancel only closes the dialog and
     * leaves this screen open.
     */
    private void showErrorDialog() {
        new AlertDialogBuilder(this).setTitle(StringRes.errorTitle)
                .setMessage(StringRes.errorMessage)
                .setPositiveButton(StringRes.retry, (dlg, id) -> {
                    EditableByActivity.this.onRetryClicked(dlg, id);
                })
                .setNegativeButton(StringRes.cancel, null)
                .show();
    }

    /**
     * For callers that want the choice back as an activity result. No page is attached, so
     * performSave returns the value rather than updating a page.
     */
    public static Intent createIntent(Context context, int editorType) {
        Intent intent = new Intent(context, EditableByActivity.class);
        intent.putExtra("initial_editor_type", editorType);
        return intent;
    }

    /**
     * An Application context has no task of its own, so FLAG_ACTIVITY_NEW_TASK is needed to start
     * an activity from it. The page is copied into a BinderPageVO so Parcels can wrap it as a
     * parcelable extra.
     */
    public static Intent createIntent(Context context, Page page) {
        Intent intent = new Intent(context, EditableByActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        BinderPageVO pageVO = new BinderPageVO();
        pageVO.copyFrom(page);
        intent.putExtra("BinderPageVO", Parcels.wrap(pageVO));
        return intent;
    }

    /**
     * Returns null when the extra is missing, which puts the screen in result mode.
     */
    private Page readBinderPage(Intent intent) {
        BinderPageVO pageVO = Parcels.unwrap(intent.getParcelableExtra("BinderPageVO"));
        if (pageVO != null) {

            return pageVO.toBinderPage();
        }
        return null;
    }

    private void onRetryClicked(DialogInterface dialog, int which) {
        this.performSave();
    }

    private void onNavigationClicked(View view) {
        this.finish();
    }

    /**
     * Any id other than the two options leaves editorType as it was. Example: with an initial
     * value of 0, checking the alternate option sets 10 and enables save. Checking the default
     * option again sets 0 and disables save.
     */
    private void onEditorTypeChecked(RadioGroup group, int checkedId) {
        if (checkedId == ViewIds.editorTypeDefaultOption) {
            this.editorType = 0;
        } else if (checkedId == ViewIds.editorTypeAlternateOption) {
            this.editorType = 10;
        }

        this.setSaveEnabled(this.editorType != this.initialEditorType);
    }

    private void onSaveClicked(View view) {
        this.performSave();
    }

    private void performSave() {
        Log.d(TAG, "performSave: ");
        // With no page, the value goes back to the caller under the same key createIntent uses.
        // Result code -1 is RESULT_OK.
        if (this.binderPage == null) {
            Intent intent = new Intent();
            intent.putExtra("initial_editor_type", this.editorType);
            this.setResult(-1, intent);
            this.finish();
        } else {
            // A new interactor is made for each save, and registerListener ties it to this page
            // before updateEditorType is called.
            PageProfileInteractor interactor = new PageProfileInteractorImpl();
            interactor.registerListener(this.binderPage, null);
            interactor.updateEditorType(this.editorType, new Callback<Void>() {
                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "updateEditorType: errorCode={}, message={}", code, msg);
                    // The screen stays open on error, so the user can retry from the dialog.
                    EditableByActivity.this.showErrorDialog();
                }

                @Override
                public void onSuccess(Void data) {
                    Log.d(TAG, "updateEditorType: success");
                    EditableByActivity.this.finish();
                }
            });
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(LayoutRes.activityEditableBy);
        this.toolbar = this.findViewById(ViewIds.toolbar);
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        this.toolbar.setNavigationIcon(ResourceIdsMain.navigationIcon);
        this.toolbar.setNavigationOnClickListener((v) -> {
            EditableByActivity.this.onNavigationClicked(v);
        });
        if (this.getIntent() != null) {
            this.binderPage = this.readBinderPage(this.getIntent());
            this.initialEditorType = this.getIntent().getIntExtra("initial_editor_type", 0);
        }

        // A supplied page's stored type replaces the int extra read above.
        if (this.binderPage != null) {
            this.initialEditorType = this.binderPage.getEditorType();
        }

        // Starting equal to the initial value keeps save disabled until a different option is
        // checked.
        this.editorType = this.initialEditorType;
        this.radioGroup = this.findViewById(ViewIds.editorTypeGroup);
        this.defaultOptionButton = this.findViewById(ViewIds.editorTypeDefaultOption);
        this.alternateOptionButton = this.findViewById(ViewIds.editorTypeAlternateOption);
        // The buttons are checked before the listener is attached, so this setup does not reach
        // onEditorTypeChecked. A value other than 0 or 10 leaves both buttons unchecked.
        this.defaultOptionButton.setChecked(this.initialEditorType == 0);
        this.alternateOptionButton.setChecked(this.initialEditorType == 10);
        this.radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            EditableByActivity.this.onEditorTypeChecked(group, checkedId);
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(MenuRes.menuEditableBy, menu);
        this.saveMenuItem = menu.findItem(ViewIds.actionSave);
        ActionTextView btnDone = new ActionTextView(this);
        btnDone.setText(this.getString(StringRes.save));
        btnDone.setOnClickListener((v) -> {
            EditableByActivity.this.onSaveClicked(v);
        });
        this.saveMenuItem.setActionView(btnDone);
        // Save starts disabled because editorType begins equal to initialEditorType.
        this.setSaveEnabled(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Selecting the item by id also leads to performSave, the same path as the action view's
        // click listener.
        if (item.getItemId() == ViewIds.actionSave) {
            this.performSave();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
