package model;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of the integration transaction call: the inputs as the integration accepted them and the
 * steps it proposes, each with its actions as a JSON array.
 */
public class TransactionResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private Result data;

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Result getData() {
        return data;
    }

    public static class Result {
        @SerializedName("inputs")
        private JsonObject inputs;

        @SerializedName("steps")
        private List<Step> steps;

        public JsonObject getInputs() {
            return inputs;
        }

        public List<Step> getSteps() {
            return steps;
        }
    }

    public static class Step {
        @SerializedName("actions")
        private String actions;

        public String getActions() {
            return actions;
        }
    }
}
