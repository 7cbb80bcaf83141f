/*
 * Models a folder in a board. Name, times, type and file count come from stored keys, and
 * getParent builds a parent wrapper from the stored id. getFiles and getFolders send asynchronous
 * RETRIEVE_LIST requests through the inherited client and fill lists held in fields. Each child
 * wrapper carries only an id and this folder's objectId.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Folder extends EntityBase {

    /**
     * Created on first use and kept for the object's life; request callbacks append to these
     * lists.
     */
    private List<Folder> subfolders;
    private List<Document2> files;

    public String getName() {
        return super.getString("name");
    }

    /**
     * Builds a new parent wrapper on every call, so two calls return distinct objects; the result
     * is null when parent is empty.
     */
    public Folder getParent() {
        String parentId = super.getString("parent");
        Folder folder = null;
        if (!TextUtils.isEmpty(parentId)) {
            folder = new Folder();
            folder.setId(parentId);
            folder.setObjectId(objectId);
        }
        return folder;
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    /**
     * Returns the held list at once. Each call sends another request, and a SUCCESS response
     * appends one Document2 per id in the data array to that same list without clearing it first.
     */
    public List<Document2> getFiles() {
        if (null == files) {
            files = new ArrayList<>();
        }

        final String requestIdString = UUID.randomUUID().toString();
        final ApiRequest getFilesRequest = new ApiRequest("RETRIEVE_LIST");
        getFilesRequest.setRequestId(requestIdString);
        getFilesRequest.setObjectId(objectId);
        getFilesRequest.setItemId(this.getId());
        getFilesRequest.addArg("property", "files");

        client.startRequestAsync(getFilesRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                // Non-success responses and a null data array leave the list unchanged.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String[] ids = response.getStringArray("data");
                    if (ids != null) {
                        for (String id : ids) {
                            Document2 f = new Document2();
                            f.setId(id);
                            f.setObjectId(objectId);
                            files.add(f);
                        }
                    }
                }
            }
        });

        return files;
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public int getFilesCount() {
        return getInt("files_count");
    }

    /**
     * Same flow as getFiles, for the folders property and the subfolders list.
     */
    public List<Folder> getFolders() {
        if (null == subfolders) {
            subfolders = new ArrayList<>();
        }

        final String requestIdString = UUID.randomUUID().toString();
        final ApiRequest getFoldersRequest = new ApiRequest("RETRIEVE_LIST");
        getFoldersRequest.setRequestId(requestIdString);
        getFoldersRequest.setObjectId(objectId);
        getFoldersRequest.setItemId(this.getId());
        getFoldersRequest.addArg("property", "folders");

        client.startRequestAsync(getFoldersRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    String[] ids = response.getStringArray("data");
                    if (ids != null) {
                        for (String id : ids) {
                            Folder folder = new Folder();
                            folder.setId(id);
                            folder.setObjectId(objectId);
                            subfolders.add(folder);
                        }
                    }
                }
            }
        });

        return subfolders;
    }

    public int getFolderType() {
        return super.getInt("folder_type");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    /**
     * Decided by the stored files_count rather than the files list, so any count of 0 or below
     * reads as empty.
     */
    public boolean isEmpty() {
        return getFilesCount() <= 0;
    }
}
