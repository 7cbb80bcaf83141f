/*
 * A Gson-mapped free-text field whose options object carries "placeholder" and "max_length"; key,
 * value and change handling come from FieldChangeListener.
 */
package app.field;

import com.google.gson.annotations.SerializedName;

/**
 * A free-text input field ("TextInput"), with its placeholder and maximum length.
 */
public class TextFieldModel extends FieldChangeListener<String, TextFieldModel.TextFieldLimits> {

    public static class TextFieldLimits {
        @SerializedName("placeholder")
        private String placeholder;

        /**
         * Stays 0 when the JSON omits max_length.
         */
        @SerializedName("max_length")
        private int maxLength;

        public String getPlaceholder() {
            return placeholder;
        }

        public int getMaxLength() {
            return maxLength;
        }
    }
}
