/*
 * Keeps the current user's "sr_boards" list as UserBinder entries through BaseListManager, whose
 * items collection and binderId this class uses. parseEntities maps a full listing to entries.
 * classifyChanges applies ADD, UPDATE and DELETE deltas to items and reports each touched entry in
 * the matching output collection.
 */
package app.feed;

import apimodel.ResponseData;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import rpc.BinderService;

public class SrBoardSync extends BaseListManager<UserBinder> {
    public SrBoardSync(BinderService client) {
        super(client, client.getUserId(), "sr_boards");
    }

    /**
     * One entry per record, in record order, with no filtering of duplicates or empty ids.
     */
    @Override
    protected Collection<UserBinder> parseEntities(Collection<ResponseData> data) {
        Collection<UserBinder> result = new ArrayList<>();
        for (ResponseData item: data) {
            String itemId = item.getString("id");
            result.add(new UserBinder(binderId, itemId));
        }
        return result;
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> data,
                                   Collection<UserBinder> toAdd, Collection<UserBinder> toUpdate, Collection<UserBinder> toDelete) {
        for (ResponseData item: data) {
            String itemId = item.getString("id");
            UserBinder userBinder = new UserBinder(binderId, itemId);

            String operation = item.getString("operation");
            // An entry equal to one already in items is reported as updated without being
            // replaced. A new one is appended to items and reported as added.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(userBinder)) {
                    toUpdate.add(userBinder);
                } else {
                    items.add(userBinder);
                    toAdd.add(userBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // Every entry equal to the deleted one is removed and reported, not just the
                // first. Unknown ids and unrecognised operations leave items unchanged.
                Iterator<UserBinder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    UserBinder feed = iterator.next();
                    if (userBinder.equals(feed)) {
                        iterator.remove();
                        toDelete.add(feed);
                    }
                }
            }
        }
    }
}
