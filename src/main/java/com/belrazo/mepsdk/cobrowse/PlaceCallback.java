/*
 * Receives the current-place lookup started by ShareFileHelper.fetchPlaceAndSend. Both outcomes
 * hide the progress shown on the helper's fragment when that fragment is a BaseView. On success
 * the place is stored under the key "place" and replayed through helper.onActivityResult with code
 * 10 and -1, the value of Activity.RESULT_OK.
 */
package com.belrazo.mepsdk.cobrowse;

import app.ui.BaseView;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import place.picker.Place2;

class PlaceCallback implements Callback<Place2> {
    final ShareFileHelper helper;

    PlaceCallback(ShareFileHelper shareFileHelper) {
        this.helper = shareFileHelper;
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e("ShareFileHelper", "errorCode:" + errorCode + ", message:" + message);
        // The fragment is read when the callback fires, so once the helper is released it is null
        // and the progress is left as is.
        Fragment fragment = this.helper.fragment;
        if (fragment instanceof BaseView) {
            ((BaseView) fragment).hideProgress();
        }
    }

    @Override // com.belrazo.binder.model.interactor.Callback
    public void onSuccess(Place2 place) {
        Fragment fragment = this.helper.fragment;
        if (fragment instanceof BaseView) {
            ((BaseView) fragment).hideProgress();
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("place", place);
        intent.putExtras(bundle);
        this.helper.onActivityResult(10, -1, intent);
    }
}
