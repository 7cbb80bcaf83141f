/*
 * Shows a labelled dropdown whose choices come from a DropdownFieldModel, with typing switched off
 * so a value can only be picked from the list. bindData fills the hint, the option adapter and the
 * starting text, then records that text as the baseline. isChanged compares the current text with
 * the baseline, and captureValue moves the baseline to the current text. notifyValueChanged writes
 * the text back to the bound model, while each text edit only pings onInputChangedListener.
 */
package app.input

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import app.field.DropdownFieldModel
import app.resources.R
import com.google.android.material.textfield.TextInputLayout

/**
 * DropdownInputView
 *  bindData(model: DropdownFieldModel, focus: Boolean)
 *  TextWatcher afterTextChanged notifies onInputChangedListener
 */
class DropdownInputView(context: Context) : InputView(context) {
    //region variables
    private lateinit var textInputLayout: TextInputLayout
    /**
     * An AutoCompleteTextView is used so an adapter can supply the popup list of options.
     */
    private lateinit var editText: AutoCompleteTextView

    private var model: DropdownFieldModel? = null
    /**
     * Baseline for isChanged. It is null until bindData or captureValue runs, so isChanged reports
     * true even for empty text before then.
     */
    private var originalValue: String? = null

    init {
        // Runs after the InputView constructor, so both lateinit views are set before any other
        // method can touch them.
        initView(context, null, 0)
    }

    private fun initView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Passing this as the root attaches the inflated layout to this view, so the returned view
        // is this and lookups search its children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_dropdown_input, this)

        textInputLayout = view.findViewById(R.id.text_input_layout)
        editText = view.findViewById(R.id.text_input_edit_text)
    }
    //endregion

    //region public methods
    override fun isChanged(): Boolean {
        // For example, baseline "A" and a picked "B" gives true, and picking "A" again gives
        // false.
        return originalValue != editText.text.toString()
    }

    override fun hasValue(): Boolean {
        return editText.text.isNotEmpty()
    }

    override fun notifyValueChanged() {
        // Does nothing until bindData has stored a model.
        this.model?.onValueChanged(editText.text.toString())
    }

    override fun captureValue() {
        originalValue = editText.text.toString()
    }

    fun bindData(model: DropdownFieldModel, focus: Boolean = false) {
        this.model = model

        textInputLayout.hint = model.label ?: ""
        // TYPE_NULL keeps the soft keyboard from typing into the field.
        editText.inputType = InputType.TYPE_NULL
        // If options or items is null, no adapter is set and the list has nothing to offer.
        model.options?.let { options ->
            options.items?.let { optionArr ->
                val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, optionArr)
                editText.setAdapter(adapter)
            }
        }

        // A null model value becomes "" so that an unset field with empty text counts as
        // unchanged.
        originalValue = model.value ?: ""
        if (model.value != null) {
            // The false argument keeps the adapter from filtering on this text. The watcher is not
            // attached yet, so this starting text does not notify the listener.
            editText.setText(model.value, false)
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
