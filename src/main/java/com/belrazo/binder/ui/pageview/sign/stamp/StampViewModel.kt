/*
 * Holds the stamp list for a stamp picker and reports each operation through LiveData results that
 * move from Loading to Success or Error. The stamp list follows repository listener callbacks once
 * loadStamps registers this object, and onCleared unregisters it. Uploading is two-step:
 * makeBgTransparent fills bitmap on a background coroutine, then uploadStamp saves bitmap to a PNG
 * file and uploads it under a name made unique against the current stamps. Removal sends a stamp's
 * sequence to the interactor.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.feed.RepositoryListener
import app.feed.UserSignatureStampManager
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.Stamp
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.BitmapUtils
import com.belrazo.util.BitMapUtils
import com.belrazo.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class StampViewModel : ViewModel(), RepositoryListener<Stamp> {
    /**
     * Written on Dispatchers.Default by makeBgTransparent and read by uploadStamp, so it stays
     * null until a transparency pass has finished.
     */
    var bitmap: Bitmap? = null
    /**
     * Changed only by the listener callbacks; uploadStamp reads its names to avoid a clashing
     * upload name.
     */
    val stamps = mutableListOf<Stamp>()
    val uploadResult = MutableLiveData<StampResult<Unit>>()
    val removeResult = MutableLiveData<StampResult<Unit>>()
    val transparentResult = MutableLiveData<StampResult<Unit>>()
    val stampListState = MutableLiveData<StampResult<Unit>>()

    private val interactor: UserSignatureStampManager

    /**
     * Carries the temporary file path so that a successful upload can delete the saved PNG.
     */
    class UploadCallback(
        private val path: String,
        private val viewModel: StampViewModel
    ) : Callback<Void> {
        override fun onError3(i: Int, s: String?) {
            Log.e("SelectStampFragment", "upload stamp failed, errorCode=$i, message=$s")
            // Assigns value directly, which LiveData permits only on the main thread, so the
            // interactor must call back there.
            viewModel.uploadResult.value = StampResult.Error(i, s)
        }

        override fun onSuccess(v: Void?) {
            // The temporary PNG is deleted only on success; after an error it stays on disk.
            Log.d("SelectStampFragment", "upload stamp success, deleted=" + File(path).delete())
            viewModel.uploadResult.value = StampResult.Success()
        }
    }

    /**
     * A full load replaces the list; a null collection leaves it empty but still reports Success.
     */
    override fun onItemsLoaded(collection: MutableCollection<Stamp>?) {
        stamps.clear()
        if (collection != null) {
            stamps.addAll(collection)
        }
        stampListState.value = StampResult.Success()
    }

    /**
     * Appends without checking for duplicates already in the list.
     */
    override fun onCreated(collection: MutableCollection<Stamp>?) {
        if (collection != null) {
            stamps.addAll(collection)
        }
        stampListState.value = StampResult.Success()
    }

    /**
     * Updates are ignored, so edited stamps keep their old fields in the list.
     */
    override fun onUpdated(collection: MutableCollection<Stamp>?) {
    }

    /**
     * A null collection leaves the list and state untouched, unlike onItemsLoaded and onCreated.
     */
    override fun onDeleted(collection: MutableCollection<Stamp>?) {
        if (collection != null) {
            stamps.removeAll(collection)
            stampListState.value = StampResult.Success()
        }
    }

    init {
        // The interactor is bound to whichever user is current when the ViewModel is created.
        interactor = UserSignatureStampManager(
            SdkManager.getSdk(),
            MyProfileInteractorImpl.getInstance().currentUser
        )
    }

    fun makeBgTransparent(c: Bitmap?) {
        c?.let {
            viewModelScope.launch(Dispatchers.Default) {
                bitmap = BitMapUtils.makeHighBrightnessPixelsTransparent(c)
                // Uses postValue because this coroutine runs off the main thread.
                transparentResult.postValue(StampResult.Success())
            }
        }
    }

    fun removeStamp(stamp: Stamp) {
        removeResult.value = StampResult.Loading
        val list = ArrayList<Long>()
        list.add(stamp.sequence)
        interactor.removeStamps(list, object : Callback<Void> {
            override fun onError3(i: Int, s: String?) {
                Log.e("SelectStampFragment", "remove stamp failed, errorCode=$i, message=$s")
                // The failed stamp travels with the error, so an observer can tell which removal
                // failed.
                removeResult.value = StampResult.Error(i, s, stamp)
            }

            override fun onSuccess(v: Void?) {
                Log.d("SelectStampFragment", "remove stamp success")
                removeResult.value = StampResult.Success()
            }
        })
    }

    fun uploadStamp(name: String) {
        uploadResult.value = StampResult.Loading
        val path = BitmapUtils.saveBitmapToFile(
            bitmap,
            false,
            Bitmap.CompressFormat.PNG,
            BitmapUtils.createPngFile()
        )
        val list = mutableListOf<String?>()
        // Names come from every stamp the listener has delivered; before any load this list is
        // empty.
        for (stamp in stamps) {
            list.add(stamp.name)
        }
        val realName = BinderFileUtil.makeUniqueFileName(
            name,
            list
        )
        // Passing this ViewModel lets the callback update uploadResult after the upload finishes.
        interactor.uploadStamp(path, realName, UploadCallback(path, this))
    }


    fun loadStamps() {
        // State stays Loading until the listener's first onItemsLoaded or onCreated call.
        stampListState.value = StampResult.Loading
        interactor.addStampListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        // The listener is removed before the refresh, so that refresh never updates this cleared
        // ViewModel.
        interactor.removeStampListener(this)
        interactor.refreshStamps()
    }
}
