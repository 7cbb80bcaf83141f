/*
 * Holds an initially empty list of child EntityTree nodes on top of EntityBase.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityTree extends EntityBase {
    private List<EntityTree> children = new ArrayList<EntityTree>();
}
