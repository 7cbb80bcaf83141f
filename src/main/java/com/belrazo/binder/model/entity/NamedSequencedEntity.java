package com.belrazo.binder.model.entity;

/**
 * A binder's category: Category under the name the user binders return it by.
 */
public class NamedSequencedEntity extends Category {

    public boolean isGeneralCategory() {
        return isDefaultCategory();
    }
}
