/*
 * Holds one Attachable in a final public field so it can be passed where a core Model is expected.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.Attachable;

import core.Model;

public final class ModelHolder implements Model {
    public final Attachable model;

    public ModelHolder(Attachable model) {
        this.model = model;
    }
}
