/*
 * Plain enum of assignee kinds; StepWrapper defaults to NORMAL.
 */
package com.belrazo.binder.model

enum class AssigneeType {
    NORMAL,

    UPLOADER,

    REVIEWER
}
