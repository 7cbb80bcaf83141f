/*
 * Declares a single asynchronous lookup that reports binder templates matching a query string.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTemplate;

import java.util.List;

public interface BinderQueryInteractor {
    void queryItems(String query,
                    Callback<List<BinderTemplate>> callback);
}
