package app.transaction.payload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;

/**
 * The activity log sends these payloads as JSON (PostActivityUtil): the server reads the
 * snake_case keys that the fields are tagged with.
 */
public class TransactionRequestTest {
    @Test
    public void serializesUnderTheTaggedKeys() {
        TransactionRequest request = new TransactionRequest();
        request.setTransactionTitle("Approve budget");
        request.setBoardId("B1");
        request.setTransactionSequence(42);
        request.setAssignee("X, Y");

        JsonObject json = new Gson().toJsonTree(request).getAsJsonObject();

        assertEquals("Approve budget", json.get("transaction_title").getAsString());
        assertEquals("B1", json.get("board_id").getAsString());
        assertEquals(42, json.get("transaction_sequence").getAsLong());
        assertEquals("X, Y", json.get("assignee").getAsString());
        assertFalse(json.has("transactionTitle"));
        // An unset subtitle is left out.
        assertFalse(json.has("transaction_subtitle"));
    }
}
