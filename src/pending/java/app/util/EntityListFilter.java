package app.util;

import com.belrazo.binder.model.entity.User2;

import java.util.ArrayList;
import java.util.List;

public class EntityListFilter {

    /**
     * Filters out the entities whose user type value is 100.
     *
     * @param dataList a list of entities
     * @return a list of the remaining entities
     */
    public static List<User2> filterVisibleEntities(List<User2> dataList) {
        // Returns a new list in the original order and leaves dataList unchanged. A null dataList
        // throws.
        List<User2> dstList = new ArrayList<>();
        for (User2 entity : dataList) {
            if (entity.getUserTypeValue() != 100) {
                dstList.add(entity);
            }
        }
        return dstList;
    }
}
