package com.belrazo.sdk.chat.model;

/**
 * An action a user took on a transaction step, as the SDK reports it to the app: where it
 * happened (chat, transaction and step), which action with its payload, and the transaction's
 * callback URL and step timeout.
 */
public class TransactionData {
    public final String chatId;
    public final long transactionSequence;
    public final String stepSequence;
    public final String actionId;
    public final String payload;
    public final String callbackUrl;
    public final long stepTimeout;

    public TransactionData(String chatId, long transactionSequence, String stepSequence, String actionId,
                           String payload, String callbackUrl, long stepTimeout) {
        this.chatId = chatId;
        this.transactionSequence = transactionSequence;
        this.stepSequence = stepSequence;
        this.actionId = actionId;
        this.payload = payload;
        this.callbackUrl = callbackUrl;
        this.stepTimeout = stepTimeout;
    }
}
