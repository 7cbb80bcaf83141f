/*
 * Reads and requests organization branding settings through the SDK's BinderService. The path
 * getters take the org id from the profile singleton's binder description and ask the service for
 * a fixed property key. The set* methods go through uploadLogo and retrieveProperty, which send an
 * asynchronous RETRIEVE_PROPERTY request answered through a FileTransferCallbackAdapter. getInt
 * and getString read a JSON snapshot of the profile settings that is built on first use and kept
 * until clear() drops it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

import apimodel.ApiRequest;
import rpc.BinderService;
import util.StringUtils2;
import app.util2.StringUtils;

public class BrandingInteractorImpl implements BrandingInteractor {
    private static final String TAG = "BrandingInteractorImpl";
    private final BinderService api;
    /**
     * Filled lazily by getProperties and reset by clear(); it stays null while no profile instance
     * exists, so the next read tries again.
     */
    private JSONObject cachedProperties;

    public BrandingInteractorImpl() {
        api = SdkManager.getSdk();
    }

    /**
     * Returns null when the MyProfileInteractorImpl singleton is not available.
     */
    private String getOrgId() {
        BinderSettingsInteractor binderSettingsInteractor = MyProfileInteractorImpl.getInstance();
        return binderSettingsInteractor != null ? binderSettingsInteractor.getBinderDescription() : null;
    }

    /**
     * Without a service this returns a fresh empty object that is never cached, so every key gets
     * its default.
     */
    private JSONObject getProperties() {
        if (api == null) {
            return new JSONObject();
        }

        if (cachedProperties == null) {
            BinderSettingsInteractor binderSettingsInteractor = MyProfileInteractorImpl.getInstance();
            cachedProperties = binderSettingsInteractor != null ? binderSettingsInteractor.toJson() : null;
        }
        return cachedProperties;
    }

    @Override
    public boolean isBelrazoLogoHidden() {
        String orgName = getOrgId();
        // A null or empty org id gives false without asking the service.
        if (!StringUtils2.isEmpty(orgName)) {
            return api.validate(orgName, "", "org_is_hide_belrazo_logo");
        }
        return false;
    }

    @Override
    public String getBinderCoverPath() {
        String orgName = getOrgId();
        return api.getAccessToken(orgName, "", "branding_binder_cover_path");
    }

    /**
     * Returns null for a null or empty org id; otherwise returns the service's value for the given
     * key.
     */
    public String getLogoPath(String property) {
        String orgName = getOrgId();
        if (StringUtils.isNullOrEmpty(orgName))
            return null;

        return api.getAccessToken(orgName, "", property);
    }

    @Override
    public String getDefaultProjectHeadImgPath() {
        return getLogoPath("branding_default_project_head_img_path");
    }

    @Override
    public String getMainWhiteSquareLogoPath() {
        return getLogoPath("branding_main_white_square_logo_path");
    }

    @Override
    public String getMainWhiteRectangleLogoPath() {
        return getLogoPath("branding_main_white_rectangle_logo_path");
    }

    @Override
    public String getMainColorSquareLogoPath() {
        return getLogoPath("branding_main_color_square_logo_path");
    }

    @Override
    public String getWhitePowerbyLogoPath() {
        return getLogoPath("branding_white_powerby_logo_path");
    }

    @Override
    public String getRecordWaterMarkPath() {
        String orgName = getOrgId();
        return api.getAccessToken(orgName, "", "branding_record_water_mark_path");
    }

    @Override
    public int getInt(String key, int defVal) {
        // Example: if the snapshot lacks "max", getInt("max", 5) returns 5; a null snapshot also
        // yields the default.
        JSONObject props = getProperties();
        return props != null ? props.optInt(key, defVal) : defVal;
    }

    @Override
    public String getString(String key, String defVal) {
        JSONObject props = getProperties();
        return props != null ? props.optString(key, defVal) : defVal;
    }

    @Override
    public void clear() {
        cachedProperties = null;
    }

    /**
     * Each call makes a new random request id. Without an org id, a non-null listener is answered
     * at once with onIntProperty("", -1, "") and no request is sent.
     */
    public void uploadLogo(String property, final EntityBase.PropertyListener listener) {
        String orgName = getOrgId();
        String requestId = UUID.randomUUID().toString();
        if (!StringUtils.isNullOrEmpty(orgName)) {
            BinderService.RequestCallback callback = new FileTransferCallbackAdapter(property, listener);
            retrieveProperty(property, requestId, orgName, callback);
        } else if (listener != null) {
            Log.w(TAG, "downloadMainLogo: org id is empty!!");
            listener.onIntProperty("", -1, "");
        }
    }

    @Override
    public void setMainColorRectangleLogo(EntityBase.PropertyListener listener) {
        uploadLogo("branding_main_color_rectangle_logo_path", listener);
    }

    @Override
    public void setMainColorSquareLogo(EntityBase.PropertyListener listener) {
        uploadLogo("branding_main_color_square_logo_path", listener);
    }

    @Override
    public void setMainWhiteSquareLogo(EntityBase.PropertyListener listener) {
        uploadLogo("branding_main_white_square_logo_path", listener);
    }

    @Override
    public void setMainWhiteRectangleLogo(EntityBase.PropertyListener listener) {
        uploadLogo("branding_main_white_rectangle_logo_path", listener);
    }

    @Override
    public void setWhitePowerbyLogo(EntityBase.PropertyListener listener) {
        uploadLogo("branding_white_powerby_logo_path", listener);
    }

    @Override
    public void setDefaultProjectHeadImg(EntityBase.PropertyListener listener) {
        uploadLogo("branding_default_project_head_img_path", listener);
    }

    /**
     * Marks the request async only when a callback is given; with no service it returns first, so
     * the callback never fires.
     */
    protected void retrieveProperty(String property, String requestId, String orgName, BinderService.RequestCallback callback) {
        if (api == null) {
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(requestId);
        req.setBinderId(orgName);
        // The properties list always holds just the one requested key.
        List<String> list = Arrays.asList(new String[]{property});
        req.put("properties", list);
        if (callback != null) {
            req.setAsync(true);
        }

        api.startRequestAsync(req, callback);
    }
}
