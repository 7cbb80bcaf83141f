package com.belrazo.sdk.chat.model;

/**
 * What the host app's transaction callback receives when a user taps an action of a transaction
 * step: the chat, the transaction and step, the action's id and payload, the transaction's
 * callback URL and the step's timeout.
 */
public class TransactionData {
    private final String chatId;
    private final long transactionSequence;
    private final String stepSequence;
    private final String actionId;
    private final String payload;
    private final String callbackUrl;
    private final long timeout;

    public TransactionData(String chatId, long transactionSequence, String stepSequence, String actionId, String payload, String callbackUrl, long timeout) {
        this.chatId = chatId;
        this.transactionSequence = transactionSequence;
        this.stepSequence = stepSequence;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.timeout = timeout;
    }

    public String getChatId() {
        return chatId;
    }

    public long getTransactionSequence() {
        return transactionSequence;
    }

    public String getStepSequence() {
        return stepSequence;
    }

    public String getActionId() {
        return actionId;
    }

    public String getPayload() {
        return payload;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public long getTimeout() {
        return timeout;
    }
}
