/*
 * Models a stored file in a board. Scalar getters read keys through the inherited accessors, while
 * related entities (creator, first page, parent folder, original resource, signature, attached
 * transaction) are built lazily from stored ids and cached in fields. Status and progress are
 * local values set from outside and kept apart from the stored data. getPages sends an
 * asynchronous list request through the inherited client. Name, file name and created time fall
 * back across several keys or related objects.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import util.FileNames;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class Document2 extends EntityBase {

    /**
     * Cached related objects; the id-checked getters rebuild them when their stored id changes.
     */
    private Folder parentFolder;
    protected Resource originalResource;

    private Page firstPage;
    private SignatureFile originalSignature;
    private BinderTransaction attachedTransaction;
    private BoardUser creator;

    private String boardId;
    /**
     * Local conversion state set through setStatus and setProgress and read by getProgress;
     * isProcessing reads the stored convert status instead.
     */
    private int status = 0;
    private float progress;

    /**
     * Once boardId is set or read non-empty, it is returned without consulting the stored data
     * again, so setBoardId overrides board_id.
     */
    public String getBoardId() {
        if (TextUtils.isEmpty(boardId)) {
            boardId = super.getString("board_id");
        }
        return boardId;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Rebuilds the creator only when the stored id differs from the cached one, and drops it when
     * the id is empty. getFirstPage, getParent and getOriginalResource follow the same rule.
     */
    public BoardUser getCreator() {
        String creatorId = super.getString("creator");
        if (!TextUtils.isEmpty(creatorId)) {
            if (null == creator || !Objects.equals(creator.getId(), creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        } else {
            creator = null;
        }
        return creator;
    }

    public String getCustomInfo() {
        return super.getString("custom_info");
    }

    public Page getFirstPage() {
        String firstPageId = super.getString("first_page");
        if (!TextUtils.isEmpty(firstPageId)) {
            if (null == firstPage || !Objects.equals(firstPageId, firstPage.getId())) {
                firstPage = new Page();
                firstPage.setId(firstPageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }
        return firstPage;
    }

    /**
     * Prefers original_created_time and treats a stored 0 as absent; with original 0 and created
     * 1700 it returns 1700.
     */
    public long getCreatedTime() {
        long originalCreatedTime = getOriginalCreatedTime();
        if (originalCreatedTime != 0L) {
            return originalCreatedTime;
        }
        return super.getLong2("created_time");
    }

    public long getLastModifiedTime() {
        return super.getLong2("last_modified_time");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public int getFileConvertStatus() {
        return super.getInt("file_covert_status");
    }

    /**
     * An empty stored name falls back to the first page's name, and stays as read when there is no
     * first page.
     */
    public String getName() {
        String name = super.getString("name");
        if (TextUtils.isEmpty(name)) {
            Page firstPage = getFirstPage();
            if (null != firstPage) {
                name = firstPage.getName();
            }
        }
        return name;
    }

    public long getOriginalCreatedTime() {
        return super.getLong2("original_created_time");
    }

    public int getPageCount() {
        return (int) super.getLong2("page_count");
    }

    public Folder getParent() {
        String parentId = super.getString("parent");
        if (!TextUtils.isEmpty(parentId)) {
            if (null == parentFolder || !Objects.equals(parentFolder.getId(), parentId)) {
                parentFolder = new Folder();
                parentFolder.setId(parentId);
                parentFolder.setObjectId(objectId);
            }
        } else {
            parentFolder = null;
        }
        return parentFolder;
    }

    public String getPin() {
        return getString("pin");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isServerFile() {
        return super.getBoolean("is_server_file");
    }

    /**
     * Tries the normalized base name of the original resource first. It uses the normalized
     * getName result when that is empty or there is no resource.
     */
    public String getFileName() {
        String fileName = null;
        Resource originalResource = getOriginalResource();
        if (null != originalResource) {
            fileName = FileNames.normalize(originalResource.getFileBaseName());
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = FileNames.normalize(getName());
        }

        return fileName;
    }

    public boolean isAttachment() {
        return getBoolean("is_attachment");
    }

    public Resource getOriginalResource() {
        String originalResourceId = super.getString("original_resource");
        if (!TextUtils.isEmpty(originalResourceId)) {
            if (null == originalResource || !Objects.equals(originalResource.getId(), originalResourceId)) {
                originalResource = new Resource();
                originalResource.setId(originalResourceId);
                originalResource.setObjectId(objectId);
            }
        } else {
            originalResource = null;
        }
        return originalResource;
    }

    public boolean hasOriginalResource() {
        return null != getOriginalResource();
    }

    public Boolean hasOriginalSignature() {
        return super.getBoolean("has_original_signature");
    }

    /**
     * Unlike the id-checked getters, this keeps the first object it builds and ignores later
     * changes or clearing of original_signature; getAttachedTransaction works the same way.
     */
    public SignatureFile getOriginalSignature() {
        String originalSignatureId = super.getString("original_signature");
        if (null == originalSignature && !TextUtils.isEmpty(originalSignatureId)) {
            originalSignature = new SignatureFile();
            originalSignature.setId(originalSignatureId);
            originalSignature.setObjectId(objectId);
        }
        return originalSignature;
    }

    // Wraps this file's id and object id in a SignatureFile
    public SignatureFile createSignatureFile() {
        final SignatureFile sig = new SignatureFile();
        sig.setId(this.getId());
        sig.setObjectId(this.getObjectId());
        return sig;
    }

    // The returned list is filled in by the request callback
    public List<Page> getPages() {
        final List<Page> pages = new ArrayList<>();
        // Each call sends a new RETRIEVE_LIST request for the pages property under a fresh random
        // request id, and returns a new list.
        final String requestIdString = UUID.randomUUID().toString();
        final ApiRequest getPagesRequest = new ApiRequest("RETRIEVE_LIST");
        getPagesRequest.setRequestId(requestIdString);
        getPagesRequest.setItemId(this.id);
        getPagesRequest.setObjectId(objectId);
        getPagesRequest.addArg("property", "pages");

        BinderService binderService = client;
        binderService.startRequestAsync(getPagesRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                // Only a SUCCESS status adds pages. Null entries in the pages data list are
                // skipped, and each page gets this file's objectId.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    for (ResponseData responseData : response.getData().getDataList("pages")) {
                        if (null == responseData) {
                            continue;
                        }
                        String id = responseData.getString("id");
                        Page page = new Page();
                        page.setId(id);
                        page.setObjectId(objectId);
                        pages.add(page);
                    }
                }
            }
        });

        return pages;
    }

    public BinderTransaction getAttachedTransaction() {
        String attachTranId = super.getString("attached_transaction");
        if (null == attachedTransaction && !TextUtils.isEmpty(attachTranId)) {
            attachedTransaction = new BinderTransaction();
            attachedTransaction.setId(attachTranId);
            attachedTransaction.setObjectId(objectId);
        }
        return attachedTransaction;
    }

    public void setBoardId(String boardId) {
        this.boardId = boardId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * A stored convert status of 10 or 20 counts as processing; the local status field plays no
     * part.
     */
    public boolean isProcessing() {
        int status = getFileConvertStatus();
        return status == 20 || status == 10;
    }

    /**
     * Maps the local status: 10 turns progress into a percentage (0.42 gives 42), 30 reports 100,
     * and any other status reports 0 whatever progress holds.
     */
    public float getProgress() {
        switch (status) {
            case 10:
                return progress * 100;

            case 30:
                return 100;

            default:
                return 0;
        }
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * Matches by identity or equals; with no parent, only a null folder matches.
     */
    public boolean isInFolder(Folder folder) {
        Folder parent = getParent();
        return parent == folder || (parent != null && parent.equals(folder));
    }

    public Page getPage() {
        return getFirstPage();
    }
}
