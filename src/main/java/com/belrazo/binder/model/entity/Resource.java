/*
 * Models a binder resource. It reads size, type, status, URL, sequence and times from stored
 * properties, links to a User2, a Document2 file and an attached meet chat resource, and builds a
 * file name with an extension. fetchContent and fetchResourceWithAnnotation start a property
 * download under a random path kept in contentPath. While contentPath is set, both fetch methods
 * do nothing. A finished error clears the path so a later call can start again.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;

import util.FileNames;

import apimodel.ApiResponse;

import java.util.Objects;
import java.util.UUID;

public class Resource extends EntityBase {
    /**
     * Shared by both fetch methods, so a pending content fetch also blocks the annotated fetch,
     * and the reverse.
     */
    private String contentPath;
    private User2 resource;
    private Document2 resourceFile;

    public void fetchContent(PropertyListener listener) {
        if (TextUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("content_path", contentPath,//
                    new FileTransferCallbackAdapter("content_path", listener) {
                        @Override
                        public void onError(ApiResponse response, String type) {
                            super.onError(response, type);
                            // Only a finished error frees the path. An unfinished error, or a
                            // success, keeps it set, and further calls return at once.
                            if (response.isFinished()) {
                                contentPath = null;
                            }
                        }
                    });
        }
    }

    public void fetchResourceWithAnnotation(PropertyListener listener) {
        if (TextUtils.isEmpty(contentPath)) {
            contentPath = UUID.randomUUID().toString();
            super.retrieveProperty("resource_with_annotation_path", contentPath,//
                    new FileTransferCallbackAdapter("resource_with_annotation_path", listener) {
                        @Override
                        public void onError(ApiResponse response, String type) {
                            super.onError(response, type);
                            if (response.isFinished()) {
                                contentPath = null;
                            }
                        }
                    });
        }
    }

    public long getContentLength() {
        return super.getLong2("content_length");
    }

    public String getContentType() {
        return super.getString("content_type");
    }

    public User2 getResource() {
        String resourceId = super.getString("resource");
        if (!TextUtils.isEmpty(resourceId)) {
            // Reuses the cached User2 while the id matches; an empty id clears it.
            if (resource == null || !Objects.equals(resource.getId(), resourceId)) {
                resource = new User2(objectId, resourceId);
            }
        } else {
            resource = null;
        }

        return resource;
    }

    public Document2 getResourceFile() {
        String resourceFileId = super.getString("resource_file");
        if (!TextUtils.isEmpty(resourceFileId)) {
            // Same caching as getResource: one Document2 per resource_file id, cleared when the id
            // is empty.
            if (resourceFile == null || !Objects.equals(resourceFile.getId(), resourceFileId)) {
                resourceFile = new Document2();
                resourceFile.setId(resourceFileId);
                resourceFile.setObjectId(objectId);
            }
        } else {
            resourceFile = null;
        }

        return resourceFile;
    }

    public Resource getAttachedMeetChatResource() {
        // A new Resource is built on each call with nothing cached; the result is null when the id
        // is empty.
        Resource attachedMeetChatResource = null;

        String meetChatResourceId = getString("attached_meet_chat_resource");
        if (!TextUtils.isEmpty(meetChatResourceId)) {
            attachedMeetChatResource = new Resource();
            attachedMeetChatResource.setId(String.valueOf(meetChatResourceId));
            attachedMeetChatResource.setObjectId(getObjectId());
        }

        return attachedMeetChatResource;
    }

    public String getFileBaseName() {
        // The resource file's name wins over this resource's name property whenever a
        // resource_file id is set.
        if (getResourceFile() != null) {
            return getResourceFile().getName();
        }

        return super.getString("name");
    }

    public String getFullFileName() {
        String name = getFileBaseName();

        // Example: a base name of report from the file and a name property of report.pdf give
        // report.pdf. A base name that already has an extension is returned unchanged, as is one
        // whose name property has no extension.
        if (TextUtils.isEmpty(FileNames.getExtension(name))) { // no extension name?
            String ext = FileNames.getExtension(getFileExtension());
            if (!TextUtils.isEmpty(ext)) {
                name = String.format("%s.%s", name, ext);
            }
        }

        return name;
    }

    public String getFileExtension() {
        // Reads the name property, not a separate extension key; getFullFileName takes only the
        // extension part of it.
        return super.getString("name");
    }

    public String getContentPath() {
        return super.getString("content_path");
    }

    public long getSequence() {
        return super.getLong2("sequence");
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public String getUrl() {
        return super.getString("url");
    }

    public String getFileName() {
        return getFullFileName();
    }

    public long getCreatedTime() {
        // Reads created_time with getLong, while the other long reads in this class use getLong2.
        return super.getLong("created_time");
    }
}
