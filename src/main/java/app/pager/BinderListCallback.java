/*
 * Last step of the copy chain: on success hands the source file and the first copied entity to the
 * presenter's removeFile; on failure reports to the view the same way as BinderCreateCallback.
 */
package app.pager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

class BinderListCallback implements Callback<List<Document2>> {
    final BinderCreateCallback createCallback;

    BinderListCallback(BinderCreateCallback cb) {
        createCallback = cb;
    }

    @Override
    public void onSuccess(List<Document2> entities) {
        // Expects at least one entity, since a single file was copied.
        createCallback.presenter.removeFile(createCallback.binder, entities.get(0));
    }

    @Override
    public void onError3(int errorCode, String message) {
        if (createCallback.presenter.view != null) {
            PagerView view = createCallback.presenter.view;
            BinderCreateCallback binderCreateCallback = createCallback;

            view.onBinderLoadFailed(createCallback.binderId, binderCreateCallback.folder, binderCreateCallback.binder, errorCode == 3000);
        }
    }
}
