/*
 * Fills an IconView from a Page. attachView pushes the page's text, timestamp and thumbnail fields
 * to the view right away. It then takes the last path segment of the page's image URL and resolves
 * it asynchronously, either as a board resource download or as a group display-name lookup. The
 * result is shown as the icon. The callbacks read the view field when they complete, so after
 * detachView a late result is dropped.
 */
package app.presenter;

import android.text.TextUtils;

import app.ui.Presenter;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

/**
 * Binds one Page to an IconView. setModel must come before attachView, which reads the model
 * at once.
 */
public class IconPresenter implements Presenter<IconView, Page> {
    /**
     * Null after detachView; the asynchronous callbacks check it at completion time, not at call
     * time.
     */
    private IconView view;
    private Page model;

    private void loadIcon(String path) {

        // A board link needs a non-empty extraOne to download; a group link looks up a display
        // name instead. Any other page starts no load and leaves the icon untouched.
        if (Page.isBoardLink(model) && !TextUtils.isEmpty(model.getExtraOne())) {
            Log.d("Presenter", "loadIcon: board resource");
            BinderUtil.downloadResource(model.getExtraOne(), path, new Callback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (view != null) {
                        view.showIcon(s);
                    }
                }

                @Override
                public void onError3(int i, String s) {

                }
            });
        } else if (Page.isGroupLink(model)) {
            Log.d("Presenter", "loadIcon: group resource");
            MyProfileInteractorImpl.getInstance().getDisplayName(path, new Callback<String>() {
                @Override
                public void onSuccess(String s) {
                    if (view != null) {
                        view.showIcon(s);
                    }
                }

                @Override
                public void onError3(int i, String s) {

                }
            });
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    public void setModel(Page model) {
        this.model = model;
    }

    @Override
    public void attachView(IconView view) {
        this.view = view;

        view.setTitle(model.getName());
        view.setThumbnail(null);//clear old thumbnail
        view.showParticipants(model.getItems(), model.getDescription());
        view.setTimestamp(model.getTimestamp());
        view.setThumbnail(model.getExtraThree());
        view.setOwnerName(model.getExtraFour());
        view.setStatus(model.getSubtitle());
        String imageUrl = model.getImage();
        if (!TextUtils.isEmpty(imageUrl)) {

            int index = imageUrl.lastIndexOf("/");
            int index1 = imageUrl.indexOf("?", index + 1);
            if (index >= 0 && index < imageUrl.length()) {
                if (index1 != -1) {
                    loadIcon(imageUrl.substring(index + 1, index1));
                } else {
                    loadIcon(imageUrl.substring(index + 1));
                }
            }
        }
    }

    /**
     * Does no work; all loading starts in attachView.
     */
    public void start() {

    }
}
