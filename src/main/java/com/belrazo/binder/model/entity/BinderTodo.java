package com.belrazo.binder.model.entity;

/**
 * A todo of a binder: Task under the name its callers use.
 */
public class BinderTodo extends Task {
}
