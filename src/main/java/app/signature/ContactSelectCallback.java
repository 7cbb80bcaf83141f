/*
 * Bridges an asynchronous assignability check back to SelectSignersFragment by holding the picked
 * contact's activity result and user. On success it continues with handleSelectedContact, and on
 * error it shows the denial dialog, picking its variant by whether the code is 0xBB8.
 */
package app.signature;

import androidx.activity.result.ActivityResult;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;

class ContactSelectCallback implements Callback<Boolean> {
    final SelectSignersFragment outerFragment;
    final ActivityResult result;
    final User2 user;

    ContactSelectCallback(SelectSignersFragment fragment, ActivityResult result, User2 user) {
        this.outerFragment = fragment;
        this.result = result;
        this.user = user;
    }

    @Override
    public void onSuccess(Boolean isCompanyMember) {
        // The Boolean result is not read, so every success adds the contact in the same way.
        outerFragment.handleSelectedContact(result, user);
    }

    @Override
    public void onError3(int errorCode, String error) {
        outerFragment.showPermissionDenied(errorCode == 0xBB8);
    }
}
