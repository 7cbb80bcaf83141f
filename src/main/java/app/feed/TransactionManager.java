package app.feed;

import android.text.TextUtils;

import apimodel.ResponseData;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the current user's transactions: the transactions of every board in the user's "boards"
 * list that is a transaction binder (UserBinder.isTransaction), each read with
 * UserBinder.retrieveTransactions. List listeners hear about added, updated and removed
 * transactions; transaction listeners hear once when the manager is reset at sign-out.
 */
public final class TransactionManager extends BaseListManager<UserBinderTransaction> {

    /** Told when the manager is reset, so holders drop what they took from it. */
    public interface TransactionListener {
        void onChanged();
    }

    private final Set<TransactionListener> resetListeners = new LinkedHashSet<>();

    public TransactionManager(BinderService client) {
        super(client, client.getUserId(), "boards");
    }

    @Override
    protected Collection<UserBinderTransaction> parseEntities(Collection<ResponseData> objects) {
        List<UserBinderTransaction> transactions = new ArrayList<>();
        for (ResponseData board : objects) {
            UserBinder binder = new UserBinder(binderId, board.getString("id"));
            if (binder.isTransaction()) {
                transactions.addAll(binder.retrieveTransactions());
            }
        }
        return transactions;
    }

    /**
     * A deleted board drops all the transactions it held. An added or updated transaction board
     * is read again: transactions already held are reported as updated, new ones as created, and
     * held ones it no longer has as deleted.
     */
    @Override
    protected void classifyChanges(Collection<ResponseData> changes, Collection<UserBinderTransaction> added,
                                   Collection<UserBinderTransaction> updated, Collection<UserBinderTransaction> removed) {
        for (ResponseData change : changes) {
            UserBinder binder = new UserBinder(binderId, change.getString("id"));
            String operation = change.getString("operation");
            List<UserBinderTransaction> current = new ArrayList<>();
            if (!"DELETE".equals(operation) && binder.isTransaction()) {
                current.addAll(binder.retrieveTransactions());
            }
            for (Iterator<UserBinderTransaction> it = items.iterator(); it.hasNext(); ) {
                UserBinderTransaction held = it.next();
                if (binder.equals(held.getBinder()) && !current.contains(held)) {
                    it.remove();
                    removed.add(held);
                }
            }
            for (UserBinderTransaction transaction : current) {
                int index = items.indexOf(transaction);
                if (index >= 0) {
                    items.set(index, transaction);
                    updated.add(transaction);
                } else {
                    items.add(transaction);
                    added.add(transaction);
                }
            }
        }
    }

    /** Transaction listeners are told first, then list listeners and the cache are dropped. */
    @Override
    public void reset() {
        for (TransactionListener listener : new ArrayList<>(resetListeners)) {
            listener.onChanged();
        }
        resetListeners.clear();
        super.reset();
    }

    public void addListener(TransactionListener listener) {
        resetListeners.add(listener);
    }

    public void removeListener(TransactionListener listener) {
        resetListeners.remove(listener);
    }

    public void addTransactionListener(ListListener<UserBinderTransaction> listener) {
        addListener(listener);
    }

    public void removeTransactionListener(ListListener<UserBinderTransaction> listener) {
        removeListener(listener);
    }

    /** What retrieve gives: the cache, or a list that fills once the boards are read. */
    public List<UserBinderTransaction> getAllTransactions() {
        return retrieve();
    }

    /** The transactions held now, without a request. */
    public List<UserBinderTransaction> getUserTransactions() {
        return new ArrayList<>(items);
    }

    /**
     * closed null takes every transaction, otherwise only completed (true) or not completed
     * (false) ones. An empty query matches all; otherwise title, subtitle or one of the list
     * values must contain it, case ignored.
     */
    public List<UserBinderTransaction> getTransactions(Boolean closed, String query) {
        List<UserBinderTransaction> result = new ArrayList<>();
        String q = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        for (UserBinderTransaction transaction : retrieve()) {
            if (closed != null && transaction.isCompleted() != closed) {
                continue;
            }
            if (q.isEmpty() || matches(transaction, q)) {
                result.add(transaction);
            }
        }
        return result;
    }

    /**
     * The distinct non-empty values of one filter tag (for example "currency") among the
     * completed (closed true) or open transactions, in first-seen order.
     */
    public List<String> getTagValues(boolean closed, String key) {
        Set<String> values = new LinkedHashSet<>();
        for (UserBinderTransaction transaction : retrieve()) {
            if (transaction.isCompleted() != closed) {
                continue;
            }
            Map<String, String> filter = transaction.getFilter();
            String value = filter == null ? null : filter.get(key);
            if (!TextUtils.isEmpty(value)) {
                values.add(value);
            }
        }
        return new ArrayList<>(values);
    }

    private static boolean matches(UserBinderTransaction transaction, String q) {
        if (contains(transaction.getTitle(), q) || contains(transaction.getSubTitle(), q)) {
            return true;
        }
        String[] values = transaction.getValues();
        if (values != null) {
            for (String value : values) {
                if (contains(value, q)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains(String text, String q) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(q);
    }
}
