/*
 * Orders binders by last activity time, most recent first, by comparing the second argument's time
 * against the first's.
 */
package com.belrazo.mepsdk.binderlist

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.util2.BinderUtil

class UserBinderComparator : Comparator<UserBinder> {
    override fun compare(o1: UserBinder, o2: UserBinder): Int {
        return compareValues(BinderUtil.getLastActivityTime(o2), BinderUtil.getLastActivityTime(o1))
    }
}
