package model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import app.field.FieldChangeListener;

/**
 * Reply of the integration inputs call: the input fields the integration asks for.
 */
public class InputListResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("inputs")
    private List<Input> inputs;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public List<Input> getInputs() {
        return inputs;
    }

    public static class Input {
        // Raw type, so the client's registered field deserializer picks the concrete class.
        @SerializedName("field")
        private FieldChangeListener field;

        @SerializedName("is_secret")
        private boolean secret;

        public FieldChangeListener getField() {
            return field;
        }

        public boolean isSecret() {
            return secret;
        }
    }
}
