/*
 * Presents one document's pages and creates a new file from chosen pages in the document's parent
 * folder. setBinder must run with a non-null document before attachView, addMembers or
 * verifyInput, since it sets the model, the parent folder and the interactor they use. attachView
 * pushes the pages to the view at once, and asynchronous results are dropped when detachView has
 * cleared the view in the meantime.
 */
package binder.grid;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import java.util.List;

public class ItemListPresenter implements Presenter<ItemListView, Document2> {

    private ItemListView view;
    private Document2 model;
    private BinderContentInteractor2 interactor;
    private Folder parent;

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }

    public void addMembers(List<Page> items, final String name) {
        interactor.createFile(items, name, parent, new Callback<Void>() {

            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.showSuccess();
                }
            }

            @Override
            public void onError3(int errCode, String errMessage) {
                if (view != null) {
                    view.showToast(errMessage);
                }
            }
        });
    }

    public void attachView(ItemListView view) {
        this.view = view;
        if (view != null) {
            view.setListItems(model.getPages());
        }
    }

    public void setBinder(Document2 binder) {
        this.model = binder;
        if (binder != null) {
            this.parent = binder.getParent();
        }

        // A new interactor is built on each call, tied to the document's board id; with a null
        // document the entity gets no object id.
        interactor = new BinderFileFolderInteractor();
        BinderEntity entity = new BinderEntity();
        if (binder != null) {
            entity.setObjectId(binder.getBoardId());
        }
        interactor.initializeWithDefaults(entity, null, null);
    }

    public void verifyInput(String name, Callback<Boolean> callback) {
        // Existence is checked by name within the same parent folder that addMembers writes into.
        interactor.checkFileExists(name, parent, callback);
    }
}
