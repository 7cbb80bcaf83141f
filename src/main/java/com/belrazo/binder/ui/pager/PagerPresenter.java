/*
 * The presenter contract BinderPager drives: initialize and attachView on attach, detach then
 * release on detach, and reload delivers entities through a Callback.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

public interface PagerPresenter {

    void initialize(PagerParams params);

    void refresh();

    void detach();

    void release();

    void attachView(PagerView view);

    void reload(Callback<List<EntityBase>> callback);
}
