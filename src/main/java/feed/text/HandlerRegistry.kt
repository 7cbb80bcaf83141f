/*
 * Picks the TransactionHandler for a transaction from one of four kinds of key: a numeric code,
 * one of two enum types, or a type name string. Each lookup returns one of four lazily built
 * handler instances, which all lookups share. An unmatched key gets TransactionFeedItemProvider,
 * so callers always receive a handler and never null.
 */
package feed.text

object HandlerRegistry {

    /**
     * Each handler is created by the first lookup that needs it and then reused, so numeric, enum
     * and name lookups for the same kind return one instance.
     */
    private val integrationHandler by lazy { FeedItemFactoryImpl() }
    private val meetHandler by lazy { FeedTextFactory() }
    private val fileRequestHandler by lazy { FileRequestFactory() }
    private val todoHandler by lazy { FeedTextFactory2() }

    // Maps numeric feed type codes to their handlers
    fun handlerForType(type: Int): TransactionHandler {
        return when (type) {
            30 -> fileRequestHandler
            40 -> meetHandler
            78 -> integrationHandler
            79 -> todoHandler
            else -> TransactionFeedItemProvider
        }
    }

    /**
     * Only INTEGRATION gets its own handler; every other enum value uses the fallback.
     */
    fun handlerForIntegrationType(type: TransactionType): TransactionHandler {
        return when (type) {
            TransactionType.INTEGRATION -> integrationHandler
            else -> TransactionFeedItemProvider
        }
    }

    fun handlerForNotificationType(type: TransactionType2): TransactionHandler {
        return when (type) {
            TransactionType2.INTEGRATION -> integrationHandler
            else -> TransactionFeedItemProvider
        }
    }

    /**
     * Matching is exact and case-sensitive, so "TRANSACTION_TYPE_MEET_REQUEST" yields the same
     * instance as code 40, while a lowercase name falls back to TransactionFeedItemProvider.
     */
    fun handlerForTypeName(type: String): TransactionHandler {
        return when (type) {
            "TRANSACTION_TYPE_TODO" -> todoHandler
            "TRANSACTION_TYPE_INTEGRATION" -> integrationHandler
            "TRANSACTION_TYPE_MEET_REQUEST" -> meetHandler
            "TRANSACTION_TYPE_FILE_REQUEST" -> fileRequestHandler
            else -> TransactionFeedItemProvider
        }
    }

}
