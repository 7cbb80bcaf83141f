/*
 * Passes user-picker results from EventBus to the attached filter view. attachView registers on
 * the default bus and detachView unregisters, so results reach this presenter only between those
 * two calls. ActionResult codes 207 and 208 carry a list of ContactInfo that goes to
 * showSelectedUsers, and other codes are ignored.
 */
package search;

import app.feed.model.ActionResult;

import com.belrazo.mepsdk.contact2.ContactInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.List;

public class SearchPresenterImpl implements SearchPresenter {
    private UserFilterView view;

    @Override
    public void cleanup() {
    }

    @Override
    public void attachView(UserFilterView view) {
        this.view = view;
        EventBus.getDefault().register(this);
    }

    @Override
    public void detachView() {
        view = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initialize(Void arg) {
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult result) {
        List<ContactInfo> selection = null;
        switch (result.getCode()) {
            case 207:
            case 208:
                selection = (List<ContactInfo>) result.getPayload();
                if (view != null) {
                    view.showSelectedUsers(selection);
                }
                break;
            default:
                break;
        }
    }
}
