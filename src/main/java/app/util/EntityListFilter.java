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
    public static <T extends User2> List<T> filterVisibleEntities(List<T> dataList) {
        // Returns a new list in the original order and leaves dataList unchanged. A null dataList
        // throws.
        List<T> dstList = new ArrayList<>();
        for (T entity : dataList) {
            if (entity.getUserTypeValue() != 100) {
                dstList.add(entity);
            }
        }
        return dstList;
    }
}
