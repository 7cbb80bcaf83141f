/*
 * Keeps the file given to initialize and, on attachView, pushes its pages to the view; nothing is
 * fetched or released.
 */
package app.pager;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;

import java.util.List;

public class FilePagesPresenterImpl implements FilePagesPresenter {
    private FilePagesView view;
    private Document2 binderFile;

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(FilePagesView view) {
        this.view = view;
        // If attachView comes before initialize, the view receives no items.
        if(binderFile != null){
            List<Page> files = binderFile.getPages();
            this.view.setListItems(files);
        }
    }

    @Override
    public void initialize(Document2 binderFile) {
        this.binderFile = binderFile;
    }

    @Override
    public void cleanup() {
    }
}
