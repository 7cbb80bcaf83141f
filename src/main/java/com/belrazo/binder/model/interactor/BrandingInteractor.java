package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Org branding: logo and cover paths, branding settings by key, and downloads of each logo
 * reported to a listener.
 */
public interface BrandingInteractor {

    boolean isBelrazoLogoHidden();

    String getBinderCoverPath();

    String getDefaultProjectHeadImgPath();

    String getMainWhiteSquareLogoPath();

    String getMainWhiteRectangleLogoPath();

    String getMainColorSquareLogoPath();

    String getWhitePowerbyLogoPath();

    String getRecordWaterMarkPath();

    /**
     * @return int value of the branding setting named key, or defVal when absent
     */
    int getInt(String key, int defVal);

    /**
     * @return String value of the branding setting named key, or defVal when absent
     */
    String getString(String key, String defVal);

    /**
     * Drops the cached settings.
     */
    void clear();

    void setMainColorRectangleLogo(EntityBase.PropertyListener listener);

    void setMainColorSquareLogo(EntityBase.PropertyListener listener);

    void setMainWhiteSquareLogo(EntityBase.PropertyListener listener);

    void setMainWhiteRectangleLogo(EntityBase.PropertyListener listener);

    void setWhitePowerbyLogo(EntityBase.PropertyListener listener);

    void setDefaultProjectHeadImg(EntityBase.PropertyListener listener);
}
