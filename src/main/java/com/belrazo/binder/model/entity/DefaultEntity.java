/*
 * Adds nothing to EntityTree; a plain concrete tree entity.
 */
package com.belrazo.binder.model.entity;

public class DefaultEntity extends EntityTree {
}
