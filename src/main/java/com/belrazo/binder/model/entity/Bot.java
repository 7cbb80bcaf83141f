/*
 * Holds a bot's name and url and resolves the url into a picture url through the profile
 * interactor, keeping the last resolved value in pictureUrl.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import util.StringUtils2;

public class Bot extends EntityBase {
    private String name;
    private String url;
    private String pictureUrl;

    public String getName() {
        return name;
    }

    /**
     * Starts a resolve request whenever url is non-empty, then returns whatever pictureUrl holds
     * when the call returns, which is null until a success callback has stored a value. Errors are
     * only logged and leave the earlier value in place.
     */
    public String getPictureUrl() {
        if (!StringUtils2.isEmpty(url)) {
            MyProfileInteractorImpl.getInstance().resolveName(url, new Callback<String>() {
                @Override
                public void onSuccess(String name) {
                    pictureUrl = name;
                }

                @Override
                public void onError(int error, String message) {
                    Log.e("getPictureUrl", "readAppResource ,errorCode={},message={}", error, message);
                }
            });
        }
        return pictureUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Bot{");
        sb.append("mName='").append(name).append('\'');
        sb.append(", mUrl='").append(url).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
