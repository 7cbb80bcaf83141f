/*
 * Implements the contact-collection callback with empty bodies, so both success and error results
 * are ignored.
 */
package call.session;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.interactor.Callback;

import java.util.Collection;

class ContactsCallback implements Callback<Collection<ResourceEntry>> {

    @Override
    public void onSuccess(Collection<ResourceEntry> entries) {
    }

    @Override
    public void onError(int errCode, String errMsg) {

    }
}
