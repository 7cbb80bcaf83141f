package com.belrazo.mepsdk.chat3;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

public class ChatViewModelFactory extends ViewModelProvider.NewInstanceFactory {
    private SDKChatViewModel viewModel;

    public ChatViewModelFactory(SDKChatViewModel viewModel){
        this.viewModel = viewModel;
    }



    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        if(this.viewModel != null) {
            return (T) viewModel;
        }
        return super.create(modelClass);
    }
}
