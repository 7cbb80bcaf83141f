package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

/**
 * Hands the share link made for the shared page (or file) of the page view to the share sheet.
 */
class PageShareCallback implements FileActions.ShareCallback {
    final PageViewFragment fragment;
    final EntityBase entity;

    PageShareCallback(PageViewFragment fragment, EntityBase entity) {
        this.fragment = fragment;
        this.entity = entity;
    }

    @Override
    public void onPagesLinkReady(String pagesShareLink, List<Page> pages, boolean isOnePage) {
        fragment.shareLink(pagesShareLink);
    }

    @Override
    public void onFileLinkReady(String filesShareLink, Resource file) {
        fragment.shareLink(filesShareLink);
    }
}
