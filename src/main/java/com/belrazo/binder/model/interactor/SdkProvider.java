/*
 * Declares one teardown method, cleanup, that takes no arguments and returns nothing.
 */
package com.belrazo.binder.model.interactor;

public interface SdkProvider {
    public void cleanup();
}
