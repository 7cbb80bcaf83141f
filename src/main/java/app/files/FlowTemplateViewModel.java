package app.files;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.addfile.AddFilePresenter;
import com.belrazo.mepsdk.addfile.CallNowListener;

/**
 * The add-file presenter of the workflow files screen: files, photos and whiteboards it creates go
 * to the screen's binder.
 */
public class FlowTemplateViewModel extends AddFilePresenter<CallNowListener> {

    /**
     * The binder properties are set before the base binds its upload interactors to them.
     */
    @Override
    public void attachBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
        this.binder = new BinderEntity();
        this.binder.setBinderId(userBinder.getBoardId());
        super.attachBinder(userBinder);
    }
}
