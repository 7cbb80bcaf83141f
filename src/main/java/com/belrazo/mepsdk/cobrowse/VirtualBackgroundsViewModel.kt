package com.belrazo.mepsdk.cobrowse

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.ApplicationDelegate
import com.belrazo.util.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.net.URL
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VirtualBackgroundsViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Filled only after every needed download and unzip succeeds, with one Uri per image name in
     * list order; init clears it so repeated calls don't duplicate entries.
     */
    val files = ArrayList<Uri>(16)
    // 1: loading, 2: downloading, 3: ready, 4: failed
    val stateLiveData = MutableLiveData<Int>()
    /**
     * Holds the stored selection index, not a stateLiveData code; it is set inside the launched
     * coroutine, so it reads 0 until that has run.
     */
    var state = 0

    /**
     * Must be called on the main thread because it assigns stateLiveData.value directly; later
     * updates use postValue.
     */
    fun init() {
        stateLiveData.value = 1
        files.clear()
        viewModelScope.launch {
            state = VirtualBackgroundManager.getSelectionIndex(getApplication())
            initResources()
        }
    }

    /**
     * Only persists the index; state keeps the value read during init.
     */
    fun saveSelection(index: Int) {
        VirtualBackgroundManager.setSelection(getApplication(), index)
    }

    private suspend fun initResources() {
        // The first two selections are skipped and the rest are image file names, so a list of
        // five gives three images.
        val list =
            VirtualBackgroundManager.selections.let { it.subList(2, it.size) }
        val versionDir = getApplication<Application>().getVersionDir()
        val libFile = File(versionDir, "libmxmetalnet.so")
        val libZipFile = File(versionDir, "libmxmetalnet.so.zip")
        if (!getApplication<Application>().getImagesDir().exists()) {
            getApplication<Application>().getImagesDir().mkdirs()
        }
        if (!getApplication<Application>().getVersionDir().exists()) {
            getApplication<Application>().getVersionDir().mkdirs()
        }
        // clean old files that may exist
        cleanOldFiles(getApplication())
        // check the flag file, delete the file in last loading
        val flagFile = File(versionDir, "loading")
        // The flag is created before downloading and deleted only after full success, so finding
        // it means an earlier run stopped midway and any of these files may be partial. Deleting
        // them makes the checks below fetch them again.
        if (flagFile.exists()) {
            // Local list that shadows the files field; the field is not touched here.
            val files = mutableListOf<File>()
            files.addAll(list.map { File(getApplication<Application>().getImagesDir(), it) })
            files.add(libZipFile)
            files.add(libFile)
            files.forEach {
                if (it.exists()) {
                    Log.d(TAG, "old file ${it.path} is deleted. isDeleted=${it.delete()}")
                }
            }
        }
        // collect the files to download
        val downloadItemList = ArrayList<Pair<String, File>>()
        val domain = ApplicationDelegate.getInstance().domainUrl + "/client/native/AndroidVVB"
        list.forEach {
            val file = File(getApplication<Application>().getImagesDir(), it)
            // An existing file is taken as complete, which is why the flag cleanup above has to
            // run first.
            if (!file.exists()) {
                val url = "${domain}/virtualbackground/$it"
                downloadItemList.add(Pair(url, file))
            }
        }

        // The zip is fetched only while the extracted library is absent; it is unzipped and
        // removed below.
        if (!libFile.exists()) {
            // download lib zip
            val libZipUrl = "${domain}/8.9.1/libmxmetalnet.so.zip"
            downloadItemList.add(Pair(libZipUrl, libZipFile))
        }

        if (downloadItemList.isNotEmpty()) {
            if (!flagFile.exists()) {
                withContext(Dispatchers.IO) {
                    flagFile.createNewFile()
                }
            }
            stateLiveData.postValue(2)
            var result = true
            // start to download from web, stop at the first failure
            for (item in downloadItemList) {
                result = download(item.first, item.second)
                if (!result) {
                    break
                }
            }
            // The flag file is left in place, so the next init deletes every listed file and
            // starts over.
            if (!result) {
                stateLiveData.postValue(4)
                return
            }
            // The zip is deleted whatever the outcome. A failed unzip also removes any partly
            // written library, and success still needs the library file to exist, since the
            // archive may not contain it.
            if (libZipFile.exists() && !libFile.exists()) {
                result = unzip(libZipFile, getApplication<Application>().getVersionDir())
                val isDeleted = libZipFile.delete()
                Log.d(TAG, "libZipFile isDeleted=$isDeleted")
                if (!result) {
                    stateLiveData.postValue(4)
                    if (libFile.exists()) {
                        Log.d(TAG, "libFile isDeleted=${libFile.delete()}")
                    }
                    return
                } else if (!libFile.exists()) {
                    stateLiveData.postValue(4)
                    return
                }
            }
        }

        // Runs whether or not anything was downloaded.
        list.forEach {
            files.add(Uri.parse("file://" + File(getApplication<Application>().getImagesDir(), it).path))
        }

        // remove the flag file
        if (flagFile.exists()) {
            val isDeleted = flagFile.delete()
            Log.d(TAG, "flagFile isDeleted = $isDeleted")
        }
        // set success
        stateLiveData.postValue(3)
    }

    /**
     * Returns true only when the whole stream was copied; on any exception the partial file is
     * deleted so a later run won't take it as complete.
     */
    private suspend fun download(url: String, file: File): Boolean =
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "start to download $url to ${file.name}")
                URL(url).openStream().use { input ->
                    file.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }
                Log.d(TAG, "$url downloaded successfully")
                true
            } catch (e: Exception) {
                if (file.exists()) {
                    val isDeleted = file.delete()
                    Log.d(TAG, "file is deleted = $isDeleted")
                }
                Log.d(TAG, "$url downloaded failed", e)
                false
            }
        }

    private suspend fun unzip(zipFile: File, parentDir: File): Boolean =
        withContext(Dispatchers.IO) {
            var result = true
            try {
                Log.d(TAG, "start to unzip ${zipFile.name}")
                // Closed through the ZipInputStream's use block.
                val fileStream = FileInputStream(zipFile)
                ZipInputStream(fileStream).use { zipStream ->
                    val parentPath = parentDir.canonicalPath
                    var entry = zipStream.nextEntry
                    while (entry != null) {
                        val destLibFile = File(parentDir, entry.name)
                        // Comparing canonical paths with the separator appended rejects entries
                        // that resolve outside parentDir, such as "../x", or into a sibling folder
                        // sharing its name prefix. The exception aborts the extraction and yields
                        // false.
                        if (!destLibFile.canonicalPath.startsWith(parentPath + File.separator)) {
                            throw SecurityException("Zip entry is outside of the target dir: ${entry.name}")
                        }
                        // copyTo stops at the end of the current entry because ZipInputStream
                        // reports end of stream there. The wrapper is never closed, so the zip
                        // stream stays open for nextEntry.
                        destLibFile.outputStream().use { out ->
                            BufferedInputStream(zipStream, DEFAULT_BUFFER_SIZE).copyTo(out)
                        }
                        entry = zipStream.nextEntry
                    }
                }
            } catch (e: Exception) {
                result = false
                Log.w(TAG, "${zipFile.path} unzipped failed", e)
            }
            return@withContext result
        }

    /**
     * Visits each subfolder of the base dir other than the images and version dirs, deletes its
     * library file and removes the folder only if it is then empty. Plain files and folders
     * without the library are left alone.
     */
    private fun cleanOldFiles(context: Context) {
        val baseDirFiles = context.getBaseDir().listFiles()
        baseDirFiles?.forEach {
            if (it.name != context.getImagesDir().name && it.name != context.getVersionDir().name && !it.isFile) {
                val libFile = File(it, "libmxmetalnet.so")
                if (libFile.exists()) {
                    Log.d(TAG, "clean VVB folder: file ${it.name}/${libFile.name} is deleted")
                    Log.d(TAG, "libFile isDeleted = ${libFile.delete()}")
                    val remainFiles = it.listFiles()
                    if (remainFiles == null || remainFiles.isEmpty()) {
                        Log.d(TAG, "clean VVB folder: folder ${it.name} is deleted")
                        Log.d(TAG, "file is deleted = ${it.delete()}")
                    }
                }
            }
        }
    }

    companion object {
        private val TAG = VirtualBackgroundsViewModel::class.java.simpleName
    }
}
