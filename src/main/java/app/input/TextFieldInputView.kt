/*
 * Shows a labelled text field bound to a TextFieldModel, with a hint, a placeholder and a counter
 * limit taken from the model's options. bindData sets the starting text and records it as the
 * baseline. isChanged compares the live text with that baseline, and captureValue resets the
 * baseline to the current text. notifyValueChanged copies the text into the model, while the
 * watcher added by bindData only tells onInputChangedListener that something changed.
 */
package app.input

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import app.field.TextFieldModel
import app.resources.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * TextFieldInputView
 *  bindData(model: TextFieldModel, focus: Boolean)
 *  TextWatcher afterTextChanged notifies onInputChangedListener
 */
class TextFieldInputView(context: Context) : InputView(context) {
    //region variables
    private lateinit var textInputLayout: TextInputLayout
    private lateinit var editText: TextInputEditText
    
    private var model: TextFieldModel? = null
    /**
     * Baseline for isChanged. It stays null until bindData or captureValue, so an empty field
     * counts as changed before either runs.
     */
    private var originalValue: String? = null

    init {
        // Runs after the InputView constructor, so the lateinit views are ready before any other
        // call.
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        LayoutInflater.from(context).inflate(R.layout.view_text_field_input, this)

        textInputLayout = findViewById(R.id.text_input_layout)
        editText = findViewById(R.id.text_input_edit_text)
    }
    //endregion

    //region public methods
    override fun isChanged(): Boolean {
        return originalValue != editText.text.toString()
    }

    override fun hasValue(): Boolean {
        // Converting to String and checking for emptiness means any character, a space included,
        // counts as a value.
        return editText.text.toString().isNotEmpty()
    }

    override fun notifyValueChanged() {
        // Does nothing until bindData has stored a model.
        this.model?.onValueChanged(editText.text.toString())
    }

    override fun captureValue() {
        originalValue = editText.text.toString()
    }

    fun bindData(model: TextFieldModel, focus: Boolean = false) {
        this.model = model

        textInputLayout.hint = model.label ?: ""
        // The nullable cast turns null options into an empty placeholder. Options of any other
        // non-null type make the cast throw.
        textInputLayout.placeholderText = (model.options as TextFieldModel.TextFieldLimits?)?.placeholder ?: ""
        val calLimitObj = model.options as TextFieldModel.TextFieldLimits?
        calLimitObj?.let { calLimit->
            val maxLineLength = calLimit.maxLength

            // Sets the count shown by the layout's character counter. For example, a maxLength of
            // 40 shows the counter against 40.
            textInputLayout.setCounterMaxLength(maxLineLength)
        }

        if (focus) {
            // A true focus flag gives the field a password show or hide toggle icon.
            textInputLayout.endIconMode = TextInputLayout.END_ICON_PASSWORD_TOGGLE
        }

        // A null model value becomes "" so that an untouched empty field counts as unchanged.
        originalValue = model.value ?: ""
        if (model.value != null) {
            // Set before the watcher is attached, so loading the starting text does not notify the
            // listener.
            editText.setText(model.value)
        }

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                onInputChangedListener?.onInputChanged()
            }

        })
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        // Also passes the flag to the TextInputLayout so the outline and hint show the same state.
        textInputLayout.isEnabled = enabled
    }
    //endregion
}
