/*
 * Builds the search result caches for file listings and for pending, your-turn and completed
 * actions. Each cache pairs a new GlobalSearchInteractorImpl with a supplier that produces query
 * criteria and an optional result filter. Four caches are created once during class initialization
 * and held in static final fields, so every getter caller shares the same instances, and
 * resetRepos clears them in place. The create methods can also be called with a caller's own
 * QueryTransform to get a separate cache. createSearchRepo and createTypeRepo build caches for a
 * free-text query or a single type string.
 */
package app.search2;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;

public final class ActionRepos {
    /**
     * Each shared cache gets an identity transform, so its query is exactly the base criteria from
     * the matching build method; the string is the tag handed to the cache.
     */
    private static final SearchResultCache fileRepo = createFileRepo((c) -> {
        return fileIdentity(c);
    }, "FileRepo");
    private static final SearchResultCache pendingRepo = createPendingRepo((c) -> {
        return pendingIdentity(c);
    }, "PendingActionsRepo");
    private static final SearchResultCache yourTurnRepo = createYourTurnRepo((c) -> {
        return yourTurnIdentity(c);
    }, "YourTurnActionsRepo");
    private static final SearchResultCache completedRepo = createCompletedRepo((c) -> {
        return completedIdentity(c);
    }, "CompletedESignRepo");

    /**
     * Returns its argument unchanged, as do the other three identity methods; they are used only
     * as the shared caches' transforms.
     */
    private static GlobalSearchInteractor.AggregatedCriteria fileIdentity(GlobalSearchInteractor.AggregatedCriteria c) {
        return c;
    }

    private static GlobalSearchInteractor.AggregatedCriteria pendingIdentity(GlobalSearchInteractor.AggregatedCriteria c) {
        return c;
    }

    private static GlobalSearchInteractor.AggregatedCriteria yourTurnIdentity(GlobalSearchInteractor.AggregatedCriteria c) {
        return c;
    }

    private static GlobalSearchInteractor.AggregatedCriteria completedIdentity(GlobalSearchInteractor.AggregatedCriteria c) {
        return c;
    }

    /**
     * Starts from the file criteria and lets the transform adjust or replace it before the cache
     * uses it.
     */
    private static GlobalSearchInteractor.AggregatedCriteria buildAllQuery(QueryTransform transform) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.createFile());
    }

    /**
     * The builder is turned into a string on every call, and nothing appends to it after the cache
     * is created, so the supplier always yields the same comma-separated category list.
     */
    private static GlobalSearchInteractor.AggregatedCriteria buildPendingQuery(QueryTransform transform, StringBuilder builder) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.forCategory(builder.toString()));
    }

    private static GlobalSearchInteractor.AggregatedCriteria buildYourTurnQuery(QueryTransform transform, StringBuilder builder) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.forCategory(builder.toString()));
    }

    /**
     * Unlike the pending and your-turn queries, the completed list goes through
     * AggregatedCriteria.of rather than forCategory, the same factory createTypeRepo uses.
     */
    private static GlobalSearchInteractor.AggregatedCriteria buildCompletedQuery(QueryTransform transform, StringBuilder builder) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.of(builder.toString()));
    }

    private static GlobalSearchInteractor.AggregatedCriteria buildSearchQuery(QueryTransform transform, String query) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.forCategory(query));
    }

    private static GlobalSearchInteractor.AggregatedCriteria buildTypeQuery(QueryTransform transform, String type) {
        return transform.apply(GlobalSearchInteractor.AggregatedCriteria.of(type));
    }

    static SearchResultCache getFileRepo() {
        return fileRepo;
    }

    public static SearchResultCache getPendingRepo() {
        return pendingRepo;
    }

    public static SearchResultCache getYourTurnRepo() {
        return yourTurnRepo;
    }

    public static SearchResultCache getCompletedRepo() {
        return completedRepo;
    }

    /**
     * The fields are final, so cleanup empties the existing shared caches and later getters return
     * those same instances rather than fresh ones.
     */
    static void resetRepos() {
        fileRepo.cleanup();
        pendingRepo.cleanup();
        yourTurnRepo.cleanup();
        completedRepo.cleanup();
    }

    /**
     * Free-text results pass through an ESignEventFilter; query and transform are captured by the
     * supplier, so searching different text needs a new cache.
     */
    public static SearchResultCache createSearchRepo(String query, QueryTransform transform, String tag) {
        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildSearchQuery(transform, query);
        }, new ESignEventFilter(), tag);
    }

    /**
     * Type queries get no result filter, so null fills the filter slot.
     */
    public static SearchResultCache createTypeRepo(String type, QueryTransform transform, String tag) {
        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildTypeQuery(transform, type);
        }, null, tag);
    }

    /**
     * File listings use a DeletedFileFilter instead of the e-sign filter used by the pending and
     * your-turn caches.
     */
    static SearchResultCache createFileRepo(QueryTransform transform, String tag) {
        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildAllQuery(transform);
        }, new DeletedFileFilter(), tag);
    }

    static SearchResultCache createPendingRepo(QueryTransform transform, String tag) {
        // The category list is built once per cache and captured by the supplier; it holds ten
        // entries, starting transaction_pending,approval_pending and ending with
        // integration_pending.
        final StringBuilder sb = new StringBuilder();
        sb.append("transaction_pending").append(",");
        sb.append("approval_pending").append(",");
        sb.append("acknowledge_pending").append(",");
        sb.append("file_request_pending").append(",");
        sb.append("meet_request_pending").append(",");
        sb.append("form_request_pending").append(",");
        sb.append("esign_pending").append(",");
        sb.append("todo_pending").append(",");
        sb.append("docusign_pending").append(",");
        sb.append("integration_pending");

        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildPendingQuery(transform, sb);
        }, new ESignEventFilter(), tag);
    }

    /**
     * Same pattern as createPendingRepo, using the my_turn form of each of the ten categories and
     * an ESignEventFilter.
     */
    static SearchResultCache createYourTurnRepo(QueryTransform transform, String tag) {
        final StringBuilder sb = new StringBuilder();
        sb.append("transaction_my_turn").append(",");
        sb.append("approval_my_turn").append(",");
        sb.append("acknowledge_my_turn").append(",");
        sb.append("file_request_my_turn").append(",");
        sb.append("meet_request_my_turn").append(",");
        sb.append("form_request_my_turn").append(",");
        sb.append("esign_my_turn").append(",");
        sb.append("todo_my_turn").append(",");
        sb.append("docusign_my_turn").append(",");
        sb.append("integration_my_turn");

        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildYourTurnQuery(transform, sb);
        }, new ESignEventFilter(), tag);
    }

    /**
     * Uses the same ten prefixes with the completed suffix, and this cache is given no result
     * filter.
     */
    public static SearchResultCache createCompletedRepo(QueryTransform transform, String tag) {
        final StringBuilder sb = new StringBuilder();
        sb.append("transaction_completed").append(",");
        sb.append("approval_completed").append(",");
        sb.append("acknowledge_completed").append(",");
        sb.append("file_request_completed").append(",");
        sb.append("meet_request_completed").append(",");
        sb.append("form_request_completed").append(",");
        sb.append("esign_completed").append(",");
        sb.append("todo_completed").append(",");
        sb.append("docusign_completed").append(",");
        sb.append("integration_completed").append(",");

        return new SearchResultCache(new GlobalSearchInteractorImpl(), () -> {
            return buildCompletedQuery(transform, sb);
        }, null, tag);
    }

    /**
     * Lets a caller reshape the base criteria whenever a cache's supplier runs; the shared caches
     * pass identity functions.
     */
    public interface QueryTransform {
        GlobalSearchInteractor.AggregatedCriteria apply(GlobalSearchInteractor.AggregatedCriteria criteria);
    }
}
