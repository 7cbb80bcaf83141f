package transaction;

import com.belrazo.sdk.chat.model.TransactionData;

import listeners.Callback;

/**
 * Holds the listener the host app sets for the transaction button.
 */
public class TransactionManager {
    private static final TransactionManager INSTANCE = new TransactionManager();

    private Callback<TransactionData> transactionButtonListener;

    public static TransactionManager getInstance() {
        return INSTANCE;
    }

    public void setOnTransactionButtonListener(Callback<TransactionData> listener) {
        this.transactionButtonListener = listener;
    }
}
