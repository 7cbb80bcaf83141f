package com.belrazo.binder.model.entity;

/**
 * A signer of a signature file: Signature under the name the signature files use.
 */
public class Signee extends Signature {
}
