/*
 * Lets a ViewModelProvider return an UnreadViewModel built beforehand instead of creating a new
 * one. When none was supplied, it falls back to default no-argument construction.
 */
package com.belrazo.mepsdk.chat3;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ChatViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private UnreadViewModel viewModel;

    public ChatViewModelFactory(UnreadViewModel viewModel){
        this.viewModel = viewModel;
    }



    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if(this.viewModel != null) {
            // The unchecked cast ignores modelClass, so this factory should only be asked for
            // UnreadViewModel or a supertype, or the caller gets ClassCastException.
            return (T) viewModel;
        }
        return super.create(modelClass);
    }
}
