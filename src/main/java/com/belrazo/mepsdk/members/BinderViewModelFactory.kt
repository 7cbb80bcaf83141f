/*
 * Builds a MembersViewModel bound to the given binder ID for every request, whatever model class
 * is passed in.
 */
package com.belrazo.mepsdk.members

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class BinderViewModelFactory(
    private val binderId: String
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return MembersViewModel(binderId) as T
    }
}
