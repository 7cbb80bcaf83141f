package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * Hands the share link made for the shared signature file of the page view to the share sheet.
 */
class SignatureShareCallback extends PageShareCallback {
    SignatureShareCallback(PageViewFragment fragment, EntityBase entity) {
        super(fragment, entity);
    }
}
