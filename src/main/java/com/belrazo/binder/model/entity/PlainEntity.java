/*
 * Concrete entity with no members beyond those inherited from EntityBase.
 */
package com.belrazo.binder.model.entity;

public class PlainEntity extends EntityBase {

}
