/*
 * Lets the user switch note auto-save on or off, in one of two modes set by the launching intent.
 * When a page is passed in through createIntent, its current flag seeds the radio buttons, and
 * saving sends the choice to PageProfileInteractorImpl: the screen finishes on success or offers a
 * retry dialog on error. Without a page (createIntentWithSetting), the starting flag comes from a
 * boolean extra, and saving returns the choice as a RESULT_OK extra. The radio listener keeps
 * autoSaveEnabled in step with the selection and toggles saveButton, which onCreateOptionsMenu
 * assigns.
 */
package com.belrazo.binder.ui.pageview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RadioGroup

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.Toolbar

import app.ui.BaseActivity

import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl
import com.belrazo.binder.ui.vo.BinderPageVO
import com.belrazo.util.Log

import dialog.AlertDialogBuilder

import org.parceler.Parcels

import app.resources.R

class NoteAutoSaveSettingsActivity() : BaseActivity() {
    private var binderPage: Page? = null
    private lateinit var radioGroup: RadioGroup
    private lateinit var rbEnable: AppCompatRadioButton
    private lateinit var rbDisable: AppCompatRadioButton
    private lateinit var saveButton: Button
    /**
     * Baseline for the dirty check: the value shown when the screen opened. It defaults to true
     * when no extra is given.
     */
    private var initialAutoSave: Boolean = true
    private var autoSaveEnabled: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_note_auto_save_settings)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left)
        toolbar.setNavigationOnClickListener { onBackPressed() }
        val intent = intent
        if (intent != null) {
            binderPage = getBinderPageFromIntent(getIntent())
            initialAutoSave = intent.getBooleanExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, true)
        }
        // A page's own flag overrides the extra. For example, a page with isAutoSaveNote false and
        // an extra of true gives false.
        initialAutoSave = if (binderPage == null) initialAutoSave else binderPage!!.isAutoSaveNote
        autoSaveEnabled = initialAutoSave
        radioGroup = findViewById(R.id.group)
        rbEnable = findViewById(R.id.rb_enable)
        rbDisable = findViewById(R.id.rb_disable)
        // Both buttons are set explicitly so the UI matches initialAutoSave before any listener is
        // attached.
        rbEnable.isChecked = initialAutoSave
        rbDisable.isChecked = !initialAutoSave
        radioGroup.setOnCheckedChangeListener { group, checkedId ->
            if (checkedId == R.id.rb_enable) {
                autoSaveEnabled = true
            } else if (checkedId == R.id.rb_disable) {
                autoSaveEnabled = false
            }
            // Save is enabled only while the selection differs from the baseline. With initial
            // true, picking disable enables Save, and picking enable again disables it.
            saveButton.isEnabled = autoSaveEnabled != initialAutoSave
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.note_auto_save_settings, menu)
        val item = menu.findItem(R.id.menu_save)
        val actionView = item.getActionView()!!
        saveButton = actionView.findViewById(R.id.btn_menu)
        saveButton.setText(getText(R.string.save))
        saveButton.setOnClickListener(View.OnClickListener { saveSettings() })
        // Starts disabled because the selection equals the baseline until the user changes it.
        saveButton.setEnabled(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Selecting the menu item takes the same save path as a click on the action-view button.
        if (item.itemId == R.id.menu_save) {
            saveSettings()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun saveSettings() {
        Log.d(TAG, "updateNoteAutoSaveSettings()")
        // In no-page mode the choice goes back under the same key used for input, so the caller
        // reads it with EXTRA_INITIAL_AUTO_SAVE_SETTINGS.
        if (binderPage == null) {
            val resultIntent = Intent()
            resultIntent.putExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, autoSaveEnabled)
            setResult(Activity.RESULT_OK, resultIntent)
            finish()
        } else {
            val pageInteractor = PageProfileInteractorImpl()
            // On success the activity finishes without setting a result, so only the interactor
            // records the change.
            pageInteractor.updateNoteAutoSaveSettings(binderPage, autoSaveEnabled, object : Callback<Void> {
                override fun onCompleted(v: Void?) {
                    finish()
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.e(
                        TAG,
                        "updateNoteAutoSaveSettings() onError, errorCode={}, message={}",
                        errorCode,
                        message
                    )
                    // The dialog's retry calls saveSettings again with the current
                    // autoSaveEnabled. Cancel only dismisses it and leaves the screen open.
                    showSaveConfirmDialog()
                }
            })
        }
    }

    private fun showSaveConfirmDialog() {
        AlertDialogBuilder(this).setTitle(R.string.save_failed_title)
            .setMessage(R.string.save_failed_message)
            .setPositiveButton(R.string.retry, { dialog, which -> saveSettings() })
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun getBinderPageFromIntent(intent: Intent): Page? {
        // When nothing is unwrapped, pageVO?. yields null, so onCreate falls back to the boolean
        // extra.
        val pageVO = Parcels.unwrap<BinderPageVO>(intent.getParcelableExtra(EXTRA_BINDER_PAGE))
        return pageVO?.toBinderPage()
    }

    companion object {
        private const val TAG = "NoteAutoSaveSettingsActivity"
        private const val EXTRA_BINDER_PAGE = "BinderPageVO"
        private const val EXTRA_INITIAL_AUTO_SAVE_SETTINGS = "initial_auto_save_settings"

        @JvmStatic
        fun createIntent(context: Context?, binderPage: Page?): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            // A null page adds no extra, so onCreate uses the default baseline of true.
            if (binderPage != null) {
                val pageVO = BinderPageVO()
                // The page is copied into a BinderPageVO so Parceler can wrap it as a parcelable
                // extra. getBinderPageFromIntent reverses this step.
                pageVO.copyFrom(binderPage)
                intent.putExtra(EXTRA_BINDER_PAGE, Parcels.wrap(pageVO))
            }
            return intent
        }

        @JvmStatic
        fun createIntentWithSetting(context: Context, initialAutoSave: Boolean): Intent {
            val intent = Intent(context, NoteAutoSaveSettingsActivity::class.java)
            intent.putExtra(EXTRA_INITIAL_AUTO_SAVE_SETTINGS, initialAutoSave)
            return intent
        }
    }
}
