/*
 * Adapts a named, sequenced entity to CategoryItem by copying its sequence number as a string, its
 * name and its general-category flag once at construction. The copied values do not follow later
 * changes to the entity, and toString prints only these three copies.
 */
package app.binder.controller;

import com.belrazo.binder.model.entity.NamedSequencedEntity;

import chatmodel.CategoryItem;

public class CategoryInfo implements CategoryItem {
    private final NamedSequencedEntity source;
    private final String categoryId;
    private final String categoryName;
    private final boolean isDefault;

    public CategoryInfo(NamedSequencedEntity ls) {
        source = ls;
        // String.valueOf turns the sequence into its decimal text, so a sequence of 7 becomes the
        // id "7"; a null entity throws here.
        categoryId = String.valueOf(ls.getSequence());
        categoryName = ls.getName();
        isDefault = ls.isGeneralCategory();
    }

    @Override
    public String toString() {
        return "Category{" +
                "mId='" + categoryId + '\'' +
                ", mName='" + categoryName + '\'' +
                ", mIsDefault'" + isDefault + '\'' +
                '}';
    }
}
