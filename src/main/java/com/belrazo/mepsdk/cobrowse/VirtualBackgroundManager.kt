/*
 * Keeps the user's virtual video background choice in per-user SharedPreferences and applies it to
 * an AVProvider. The choice is stored as a name from a fixed list: "None" and "BigBlur" are
 * special, and the other names are image files in the images directory. setSelection saves the
 * choice and applies it right away only when a meeting video session exists. applyBackground needs
 * the native library in the version directory and otherwise only logs a warning.
 */
package com.belrazo.mepsdk.cobrowse

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mxvideo.AVProvider
import com.belrazo.util.Log
import java.io.File

object VirtualBackgroundManager {

    private val TAG = VirtualBackgroundManager::class.java.simpleName

    /**
     * Position matters: the code treats index 0 as off and the default, and index 1 as blur.
     */
    private val SELECTIONS = arrayListOf("None", "BigBlur",
            "virtual-background-1.jpg",
            "virtual-background-2.jpg",
            "virtual-background-3.jpg",
            "virtual-background-4.jpg",
            "virtual-background-5.jpg",
            "virtual-background-6.jpg",
            "virtual-background-7.jpg")

    val selections: ArrayList<String>
        get() = SELECTIONS

    /**
     * Return the index of the saved selection, or 0 if it is unknown
     */
    @JvmStatic
    fun getSelectionIndex(context: Context): Int {
        val saved = loadSelection(context)
        // For example, a saved "virtual-background-3.jpg" gives 4, while a name not in the list
        // gives -1, which is returned as 0.
        val index = SELECTIONS.indexOf(saved)
        return if (index < 0) {
            0
        } else {
            index
        }
    }

    @JvmStatic
    fun isEnabled(context: Context): Boolean {
        val index = getSelectionIndex(context)
        // Any blur or image choice counts as enabled, but only if the device also reports support.
        return index > 0 && canSupportVirtualBackground(context)
    }

    @JvmStatic
    fun canSupportVirtualBackground(context: Context): Boolean {
        // Outside a session the instance is released right after the query, and while a session
        // exists it is left alone.
        val ret = AVProvider.getInstance(context, null).canSupportVirtualBackground()
        val session = LiveMeetManager.getInst().videoProvider
        if (session != null) {
            Log.d(TAG, "canSupportVideoVirtualBackground(session): {}", ret)
        } else {
            AVProvider.releaseInstance()
            Log.d(TAG, "canSupportVideoVirtualBackground(out of session): {}", ret)
        }
        return ret
    }

    fun setSelection(context: Context, index: Int) {
        // An out-of-range index, such as 9 or -1, saves "None".
        val selection = SELECTIONS.getOrElse(index) { SELECTIONS[0] }
        saveSelection(context, selection)
        val session = LiveMeetManager.getInst().videoProvider
        if (session != null) {
            val element = session.avProvider
            applyBackground(context, element)
        }
    }

    private fun getPrefs(context: Context): SharedPreferences {
        // The file name includes the current user id, so each user on the device keeps a separate
        // choice.
        val name = "user_cfg_" + MyProfileInteractorImpl.getInstance().settings.userId
        return context.getSharedPreferences(name, Context.MODE_PRIVATE)
    }

    private fun loadSelection(context: Context) : String {
        // The non-null default covers a missing key, which is what the !! below relies on.
        val selection = getPrefs(context).getString("vvb", SELECTIONS[0])
        Log.d(TAG, "read selection: $selection")
        return selection!!
    }

    private fun saveSelection(context: Context, selection: String) {
        with(getPrefs(context).edit()) {
            putString("vvb", selection)
            // apply writes to disk in the background but updates the in-memory prefs at once, so
            // the loadSelection in applyBackground sees the new value.
            apply()
            Log.d(TAG, "write selection: $selection")
        }
    }

    @JvmStatic
    fun applyBackground(context: Context, provider: AVProvider) {
        val lib = File(context.getVersionDir(), "libmxmetalnet.so")
        if (lib.exists()) {
            provider.setVVBSoPath(lib.path)
            Log.d(TAG, "setLibPath: ${lib.path}")
            val selection = loadSelection(context)
            if (selection == SELECTIONS[0]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            } else if (selection == SELECTIONS[1]) {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.BigBlur)
                Log.d(TAG, "setImage: Blur")
            } else if (SELECTIONS.contains(selection)) {
                val imageFile = File(context.getImagesDir(), selection)
                if (imageFile.exists()) {
                    val uri = Uri.parse("file://" + imageFile.path)
                    provider.setBackgroundBitmap(uri, AVProvider.VideoVBType.Image)
                    Log.d(TAG, "setImage: $uri")
                } else {
                    Log.d(TAG, "setImage failed: file[${imageFile.path}] does not exist")
                }
            } else {
                provider.setBackgroundBitmap(null, AVProvider.VideoVBType.None)
                Log.d(TAG, "setImage: None")
            }
        } else {
            Log.w(TAG, "setLibPath failed: file[${lib.path}] does not exist")
        }
    }
}
