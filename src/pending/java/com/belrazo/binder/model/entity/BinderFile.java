package com.belrazo.binder.model.entity;

/**
 * A file of a binder: Document2 under the name its callers use.
 */
public class BinderFile extends Document2 {
}
