/*
 * Mutable holder for the values that open a pager, filled through setters and read once by the
 * presenter's initialize. When reloading, the presenter tries transaction, then signatureFile,
 * then attachments, then page. If more than one of these is set, only the first in that order
 * decides the reload source.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;

public class PagerParams {

    private BinderEntity binder;
    private Folder folder;
    private EntityBase page;
    private SignatureFile signatureFile;
    private int pageCount;
    /**
     * Starts at -1 rather than 0 until setPosition is called, while pageCount starts at 0.
     */
    private int position = -1;
    private Task attachments;
    private BinderTransaction transaction;
    /**
     * Read by the presenter as its loadAllPages flag, which narrows reloaded pages to the current
     * page's document.
     */
    private boolean fromTransaction;

    public BinderEntity getBinder() {
        return binder;
    }

    public Folder getFolder() {
        return folder;
    }

    public EntityBase getPage() {
        return page;
    }

    public SignatureFile getSignatureFile() {
        return signatureFile;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPosition() {
        return position;
    }

    public Task getAttachments() {
        return attachments;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    public boolean isFromTransaction() {
        return fromTransaction;
    }

    public void setBinder(BinderEntity binder) {
        this.binder = binder;
    }

    public void setFolder(Folder folder) {
        this.folder = folder;
    }

    public void setPage(EntityBase page) {
        this.page = page;
    }

    public void setSignatureFile(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTransaction(BinderTransaction transaction) { this.transaction = transaction; }

    public void setAttachments(Task attachments) {
        this.attachments = attachments;
    }

    public void setFromTransaction(boolean fromTransaction) { this.fromTransaction = fromTransaction; }
}
