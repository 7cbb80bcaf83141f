package com.belrazo.binder.model.entity;

/**
 * A file resource of a feed: Resource under the name the feed entities use.
 */
public class FileItem extends Resource {
}
