package com.belrazo.binder.model.entity;

/**
 * A page of a binder file: Page under the name the file entities return it by.
 */
public class BinderPage extends Page {
}
