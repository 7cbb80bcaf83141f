/*
 * Filter option with a title, integer type, checkbox flag and mutable checked state.
 */
package com.belrazo.mepsdk.actionfilter

data class ActionFilterEntity(val title: String? = null,
                              var isChecked: Boolean = false,
                              val isCheckBox: Boolean = false,
                              val type: Int)
