/*
 * Pairs a numeric error code with an optional message; equality compares both.
 */
package com.belrazo.mepsdk.action

data class ActionCommitError(val errorCode: Int, val message: String?)
