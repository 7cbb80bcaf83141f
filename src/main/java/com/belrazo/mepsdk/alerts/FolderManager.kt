/*
 * Keeps an in-memory view of one binder folder level: child folders in `folders` and files in
 * `files`, both keyed by id, kept in step with binder change events. openFolder sets
 * currentFolder, empties both maps and starts subscriptions whose results refill them. The three
 * listener objects then check incoming file, folder, signature-file and transaction events against
 * currentFolder, update the maps and notify folderListener (entity changes) or folderViewListener
 * (item changes). Two constructor flags pick the mode: legacyFoldersEnabled folds all signature
 * files into one synthetic "sign_folder" entry and skips transaction folders, while otherwise each
 * signature file and each qualifying transaction gets its own folder entry.
 */
package com.belrazo.mepsdk.alerts

import android.text.TextUtils
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.SignFolder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TxnFolder
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.util.Log

/**
 * binder is used only during construction, to build binderFileInteractor and to initialize the
 * subscription interactors. Both listeners are nullable, and every notification is skipped when
 * its listener is null.
 */
class FolderManager(
    binder: BinderEntity,
    private val folderListener: BinderEntityListener?,
    private val folderViewListener: NotificationItemListener?,
    enableLegacyFolders: Boolean,
    showSignFolders: Boolean
) {
    private val TAG = "FolderManager"
    /**
     * Holds the child folders of currentFolder by id. At root it also holds SignFolder and
     * TxnFolder entries, or the single "sign_folder" entry in legacy mode. openFolder clears it.
     */
    private val folders = mutableMapOf<String, Folder>()
    /**
     * Holds the documents of the current level by id, and the signature files inside an e-sign
     * folder. openFolder clears it as well.
     */
    private val files = mutableMapOf<String, Document2>()
    /**
     * Used only for the transaction subscription and the transaction listener, and both of those
     * are set up only when legacy folders are off.
     */
    private val binderFileInteractor = BinderInteractor2(binder)
    /**
     * Initialized only when legacy folders are off. Its one subscription is made in loadFolderData
     * for attachment folders.
     */
    private val folderSubscriptionInteractor = BinderFileFolderInteractor()
    /**
     * Always initialized. It serves the sub-folder, file and signature-file subscriptions, and its
     * transactionsFolder feeds loadFolderData.
     */
    private val signatureSubscriptionInteractor = BinderFileFolderInteractor()
    private val legacyFoldersEnabled = enableLegacyFolders
    private val showSignFolders = showSignFolders
    /**
     * A null value means the root level. Every event filter below compares against this value.
     */
    private var currentFolder: Folder? = null
    /**
     * Makes loadFolderData subscribe folderSubscriptionInteractor at most once. Only cleanup sets
     * it back to false.
     */
    private var initialized = false

    fun getSignatureInteractor(): BinderFileFolderInteractor {
        return signatureSubscriptionInteractor
    }

    /**
     * Returns the live map rather than a copy, so callers see later changes made by the listeners.
     */
    fun getFiles(): MutableMap<String, Document2> {
        return files
    }

    fun getFolders(): MutableMap<String, Folder> {
        return folders
    }

    /**
     * Always registered with signatureSubscriptionInteractor. It is also registered with
     * folderSubscriptionInteractor when legacy folders are off.
     */
    private val binderFilesCallback: BinderContentInteractor2.BinderFilesListener = object : BinderContentInteractor2.BinderFilesListener {
        override fun onFilesCleared() {}
        // Removes each deleted id from files whether or not it belongs to the current level. An
        // empty list does nothing. For example, in a legacy attachments folder whose two files are
        // both deleted, files ends up empty and the whole folder is reported removed instead of
        // the two entities.
        override fun onFilesDeleted(fileList: MutableList<Document2>) {
            Log.d(TAG, "onBinderFilesDeleted: ")
            fileList.takeIf { it.isNotEmpty() }?.let {
                fileList.forEach { file -> files.remove(file.id) }
                Log.d(TAG, "onBinderFilesDeleted: enableLegacyFolders=" + legacyFoldersEnabled)
                // type 20: attachments folder
                if (!legacyFoldersEnabled || currentFolder?.folderType != 20) {
                    folderListener?.onEntitiesUpdated(fileList)
                    return
                }

                //in case all attachment files were deleted
                Log.d(TAG, "onBinderFilesDeleted: deleting files from attachments folder...")
                if (files.isEmpty()) {
                    Log.d(TAG, "onBinderFilesDeleted: no attachment files, back to parent folder.")
                    // currentFolder cannot be null here. A null currentFolder makes
                    // currentFolder?.folderType null, which is not 20, so the branch above has
                    // already returned.
                    folderViewListener?.onItemRemoved(currentFolder!!)
                } else {
                    folderListener?.onEntitiesUpdated(fileList)
                }
            }
        }

        // Keeps only files that belong to the current level; see isFileInCurrentFolder. If nothing
        // matches, neither the map nor any listener is touched.
        override fun onFilesAdded(files: MutableList<Document2>) {
            Log.d(TAG, "onBinderFilesCreated: ")
            files
                .filter { file -> isFileInCurrentFolder(file) }
                .takeIf { matchedList -> matchedList.isNotEmpty() }
                ?.let {
                    // The qualified this is needed because the parameter named files shadows the
                    // field.
                    this@FolderManager.files.putAll(
                        it.associateBy { newFile -> newFile.id }
                    )
                    folderListener?.onEntitiesRemoved(it)
                }
        }

        // Uses the same current-level filter as onFilesAdded but leaves the files map unchanged;
        // it only forwards the matches.
        override fun onFilesUpdated(files: MutableList<Document2>) {
            Log.d(TAG, "onBinderFilesUpdated: ")
            files
                .filter { file -> isFileInCurrentFolder(file) }
                .takeIf { matchedList -> matchedList.isNotEmpty() }
                ?.let { folderListener?.onEntitiesAdded(it) }
        }

        override fun onPagesAdded(binderPages: MutableList<Page>?) {}
        // Forwards the files of the updated pages without checking whether they belong to the
        // current level. Two updated pages of the same file put that file into the list twice.
        override fun onPagesUpdated(binderPages: MutableList<Page>) {
            Log.d(TAG, "onBinderPagesUpdated: ")
            binderPages.filter { page -> page.file != null }
                .map { page -> page.file }
                .takeIf { matchedPages -> matchedPages.isNotEmpty() }
                ?.let { folderListener?.onEntitiesAdded(it) }
        }

        override fun onPagesDeleted(binderPages: MutableList<Page>?) {}

        // Only a reordering of the folder being viewed is passed on.
        override fun onFileOrderUpdated(folder: Folder) {
            Log.d(TAG, "onBinderFileOrderUpdated: ")
            if (folder == currentFolder) {
                folderViewListener?.onItemUpdated(folder)
            }
        }

        // If the viewed folder is among the deleted ones, only that folder is reported and the
        // maps stay unchanged. Otherwise every listed id is removed and the whole list is
        // reported, including folders that were never in the map.
        override fun onFoldersDeleted(folderList: MutableList<Folder>) {
            Log.d(TAG, "onBinderFoldersDeleted: ")
            val matchedFolder = folderList.find { folder -> folder == currentFolder }
            if (matchedFolder != null) {
                folderViewListener?.onItemRemoved(matchedFolder)
            } else {
                folderList.forEach { folder -> folders.remove(folder.id) }
                folderViewListener?.onItemsRemoved(folderList)
            }
        }

        // Keeps only direct children of currentFolder; at root, these are folders with a null
        // parent. A null list or no match changes nothing.
        override fun onFoldersAdded(folderList: MutableList<Folder>?) {
            Log.d(TAG, "onBinderFoldersCreated: ")
            folderList
                ?.filter { folder -> isChildOfCurrentFolder(folder) }
                ?.takeIf { matchedList -> matchedList.isNotEmpty() }
                ?.let {
                    this@FolderManager.folders.putAll(
                        it.associateBy { newFolder -> newFolder.id }
                    )
                    folderViewListener?.onItemsLoaded(it)
                }
        }

        // Runs only when at least one updated folder is a child of currentFolder. The
        // attachments-type check below, however, looks at the whole list, not just those children.
        override fun onFoldersUpdated(folderList: MutableList<Folder>) {
            Log.d(TAG, "onBinderFoldersUpdated: ")
            folderList
                .filter { folder -> isChildOfCurrentFolder(folder) }
                .takeIf { childList -> childList.isNotEmpty() }
                ?.let {
                    // In legacy mode an empty attachments folder is hidden, and a non-empty one
                    // that is not yet in the map is shown. If either happens, the method returns
                    // before onItemsUpdated. For example, an update carrying child A and an empty,
                    // already shown attachments folder X removes X, reports X removed, and returns
                    // without reporting A.
                    val specialFolderList = folderList.filter { folder -> folder.folderType == 20 }
                    //show or hide attachments folder
                    if (legacyFoldersEnabled && specialFolderList.isNotEmpty()) {
                        val addedList = mutableListOf<Folder>()
                        val removedList = mutableListOf<Folder>()
                        specialFolderList.forEach { f ->
                            if (f.isEmpty) {
                                Log.d(TAG, "onBinderFoldersUpdated: hiding attachments folder...")
                                folders.remove(f.id)
                                removedList.add(f)
                            } else if (folders[f.id] == null) {
                                Log.d(TAG, "onBinderFoldersUpdated: showing attachments folder...")
                                folders[f.id] = f
                                addedList.add(f)
                            }
                        }
                        if (removedList.isNotEmpty()) {
                            folderViewListener?.onItemsRemoved(removedList)
                        }
                        if (addedList.isNotEmpty()) {
                            folderViewListener?.onItemsLoaded(addedList)
                        }
                        if (addedList.isNotEmpty() || removedList.isNotEmpty()) {
                            return
                        }
                    }
                    // Reports only the children of the current level, not the full update list.
                    folderViewListener?.onItemsUpdated(it)
                }
        }
    }

    /**
     * Registered only when showSignFolders is true.
     */
    private val signatureFilesCallback: BinderContentInteractor2.SignatureFilesListener = object : BinderContentInteractor2.SignatureFilesListener {
        // In legacy mode at root, the synthetic sign folder is recomputed from a fresh fetch.
        // Inside an e-sign folder, a file is dropped if it is hidden and either has status2 10 or
        // is already stored. The remaining files are stored and reported. If nothing remains,
        // every given id is removed, and the folder is closed once files is empty.
        override fun onSignatureFilesUpdated(sigFiles: MutableList<SignatureFile>) {
            if (legacyFoldersEnabled) {
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == 30) {
                    val filteredFiles = sigFiles.filterNot { file ->
                        (file.status2 == 10 || files[file.id] != null) && isHiddenSignatureFile(file)
                    }.toMutableList()
                    if (filteredFiles.isNotEmpty()) {
                        filteredFiles.forEach { file -> files[file.id] = file }
                        folderListener?.onEntitiesRemoved(filteredFiles)
                    } else {
                        sigFiles.forEach { file -> files.remove(file.id) }
                        if (files.isEmpty()) {
                            folderViewListener?.onItemRemoved(currentFolder!!)
                        } else {
                            folderListener?.onEntitiesUpdated(sigFiles)
                        }
                    }
                }
            } else if (currentFolder == null) {
                Log.d(TAG, "onSignatureFilesUpdated: under root folder")
                val filteredFiles = sigFiles.filterNot { file ->
                    file.status2 == 10 && isHiddenSignatureFile(file)
                }
                val newFolders = filteredFiles.map { file -> SignFolder(file) }
                newFolders.forEach { f ->
                    val folder: Folder? = folders[f.id]
                    if (folder != null) {
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                        folderViewListener?.onItemsUpdated(listOf(folder))
                    } else {
                        folders[f.id] = f
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder deleted")
                        folderViewListener?.onItemsLoaded(listOf(f))
                    }
                }
            } else if (currentFolder!!.folderType == 30) {
                sigFiles.find { file -> isCurrentSignatureFile(file) }
                    ?.let {
                        Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                        folderViewListener?.onItemsUpdated(listOf(SignFolder(it)))
                    }
            }
        }

        // In legacy mode inside an e-sign folder, the ids are removed and the folder is closed
        // once files is empty; otherwise the deleted files are reported. Without legacy folders,
        // only the file matching the viewed folder, or at root only files already shown as
        // folders, are removed and reported.
        override fun onSignatureFilesDeleted(sigFiles: MutableList<SignatureFile>) {
            if (legacyFoldersEnabled) {
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == 30) {
                    if (sigFiles.isNotEmpty()) {
                        sigFiles.forEach { file -> files.remove(file.id) }
                    }
                    if (files.isEmpty()) {
                        folderViewListener?.onItemRemoved(currentFolder!!)
                    } else {
                        folderListener?.onEntitiesUpdated(sigFiles)
                    }
                }
            } else {
                if (currentFolder != null) {
                    // File at current level was deleted
                    sigFiles.find { file -> isCurrentSignatureFile(file) }
                        ?.let {
                            Log.d(TAG, "onSignatureFilesDeleted: current sign folder deleted")
                            folders.remove(it.id)

                            // File at current level was deleted
                            folderViewListener?.onItemRemoved(SignFolder(it))
                        }
                } else {
                    Log.d(TAG, "onSignatureFilesDeleted: under root folder")
                    val filteredFolders = sigFiles.mapNotNull { file ->
                        folders.get(file.id)
                    }
                    if (filteredFolders.isNotEmpty()) {
                        Log.d(TAG, "onSignatureFilesDeleted: sign folder deleted")
                        filteredFolders.forEach { file -> folders.remove(file.id) }
                        folderViewListener?.onItemsRemoved(filteredFolders)
                    }
                }
            }
        }

        // In legacy mode inside an e-sign folder, files that are not excluded are stored and
        // reported. At root without legacy folders, each such file becomes a new SignFolder entry.
        override fun onSignatureFilesAdded(sigFiles: MutableList<SignatureFile>) {
            if (legacyFoldersEnabled) {
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                } else if (currentFolder!!.folderType == 30) {
                    val filteredFiles = sigFiles.filterNot { file -> file.status2 == 10 && isHiddenSignatureFile(file) }
                    if (filteredFiles.isNotEmpty()) {
                        filteredFiles.forEach { file -> files[file.id] = file }
                        folderListener?.onEntitiesRemoved(filteredFiles)
                    }
                }
            } else if (currentFolder == null) {
                Log.d(TAG, "onSignatureFilesCreated: under root folder")
                val filteredFiles = sigFiles.filterNot { file ->
                    file.status2 == 10 && isHiddenSignatureFile(file)
                }
                // associateBy keeps the last SignFolder when two files share an id.
                val newSigFolders = filteredFiles.map { file -> SignFolder(file) }
                    .associateBy { signFolder -> signFolder.id }
                if (newSigFolders.isNotEmpty()) {
                    folders.putAll(newSigFolders)
                    Log.d(TAG, "onSignatureFilesCreated: sign folder created")
                    folderViewListener?.onItemsLoaded(newSigFolders.values.toList())
                }
            }
        }
    }
    /**
     * Registered only when legacy folders are off. Inside a folder, only the transaction matching
     * the viewed folder is removed and reported. At root, every transaction's id is removed from
     * folders and all of them are reported as removed.
     */
    private val transactionCallback = object : BinderInteractor.TransactionListener {
        override fun onTransactionsCreated(transactions: MutableList<BinderTransaction>) {
            if (legacyFoldersEnabled) {
                Log.d(TAG, "onBinderTransactionsDeleted: legacy folder is enabled, ignore it.")
                return
            }

            if (currentFolder != null) {
                transactions.find { transaction -> isCurrentTransaction(transaction) }
                    ?.let { transaction ->
                        folders.remove(transaction.id)
                        // current level folder was deleted
                        folderViewListener?.onItemRemoved(TxnFolder(transaction))
                    }
            } else {
                Log.d(TAG, "onBinderTransactionsDeleted: under root folder")
                val newFolders = transactions
                    .map { transaction -> TxnFolder(transaction) }
                if (newFolders.isNotEmpty()) {
                    newFolders.forEach { transFolder -> folders.remove(transFolder.id) }
                    folderViewListener?.onItemsRemoved(newFolders)
                }
            }
        }

        override fun onTransactionsDeleted(transactions: MutableList<BinderTransaction>) {}

        // A transaction qualifies when it has at least one reference with binderType 0 or 5. A
        // qualifying transaction with a known id is reported as updated; an unknown one is added
        // only at root, and ignored inside a folder. Non-qualifying transactions are handled only
        // when none in the list qualify.
        override fun onTransactionsUpdated(transactions: MutableList<BinderTransaction>) {
            if (legacyFoldersEnabled) {
                Log.d(TAG, "onBinderTransactionsUpdated: legacy folder is enabled, ignore it.")
                return
            }
            Log.d(TAG, "onBinderTransactionsUpdated: ")
            val updatedFolders = transactions
                .filter { transaction ->
                    transaction.getReferences { reference ->
                        (reference.binderType == 0) || (reference.binderType == 5)
                    }.isNotEmpty()
                }
                .map { transaction -> buildTxnFolder(transaction)!! }
            if (updatedFolders.isNotEmpty()) {
                updatedFolders.forEach { updated ->
                    if (folders[updated.id] != null) {
                        //edit mode
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder updated")
                        folderViewListener?.onItemsUpdated(listOf(updated))
                    } else if (currentFolder == null) {
                        //create mode
                        Log.d(TAG, "onBinderTransactionsUpdated: create transaction folder under root")
                        folders[updated.id] = updated
                        folderViewListener?.onItemsLoaded(listOf(updated))
                    }
                }
            } else if (transactions.isNotEmpty()) {
                //delete mode
                transactions.forEach { transaction ->
                    folders.remove(transaction.id)
                    if (isCurrentTransaction(transaction)) {
                        Log.d(TAG, "onBinderTransactionsUpdated: current transaction folder deleted")
                        folderViewListener?.onItemRemoved(TxnFolder(transaction))
                    } else {
                        Log.d(TAG, "onBinderTransactionsUpdated: transaction folder deleted")
                        folderViewListener?.onItemsRemoved(listOf(TxnFolder(transaction)))
                    }
                }
            }
        }
    }

    /**
     * Construction wires up the listeners but loads nothing. openFolder must be called before the
     * maps fill.
     */
    init {
        Log.d(TAG, "constructor: enableLegacyFolders=" + legacyFoldersEnabled + ", showSignFolders=" + showSignFolders)
        signatureSubscriptionInteractor.initializeWithDefaults(
            binder,
            binderFilesCallback,
            if (showSignFolders) signatureFilesCallback else null
        )
        if (!legacyFoldersEnabled) {
            folderSubscriptionInteractor.initializeWithDefaults(binder, binderFilesCallback, null)
            binderFileInteractor.addTransactionListener(transactionCallback)
        }
    }

    /**
     * For a TxnFolder, a file matches when it appears in that folder's file list. Otherwise a file
     * matches when its parent equals currentFolder, so at root only files with a null parent
     * match. The inner returns exit the function directly.
     */
    private fun isFileInCurrentFolder(file: Document2?): Boolean {
        file ?: return false
        currentFolder.run {
            return if (this is TxnFolder) {
                return this.getFiles().any { f -> f == file }
            } else {
                return file.parent == this
            }
        }
    }

    private fun isChildOfCurrentFolder(folder: Folder?): Boolean {
        folder ?: return false
        return folder.parent == currentFolder
    }

    /**
     * Both id and objectId must match. TextUtils.equals treats two nulls as equal, so at root only
     * a transaction with a null id and a null objectId would match.
     */
    private fun isCurrentTransaction(transaction: BinderTransaction): Boolean {
        return TextUtils.equals(currentFolder?.id, transaction.id) &&
            TextUtils.equals(currentFolder?.objectId, transaction.objectId)
    }

    /**
     * Uses the same id and objectId rule as isCurrentTransaction, applied to signature files.
     */
    private fun isCurrentSignatureFile(file: SignatureFile): Boolean {
        return TextUtils.equals(currentFolder?.id, file.id) &&
            TextUtils.equals(currentFolder?.objectId, file.objectId)
    }

    /**
     * A pending file with a custom folder counts as hidden and is kept out of the sign-folder
     * listings and counts.
     */
    private fun isHiddenSignatureFile(file: SignatureFile) : Boolean {
        return file.isPending && file.hasCustomFolder()
    }

    /**
     * Returns a TxnFolder only when the transaction has a reference with binderType 0 or 5, and
     * null otherwise.
     */
    private fun buildTxnFolder(transaction: BinderTransaction): TxnFolder? {
        return transaction.getReferences { reference ->
            (reference.binderType == 0)
                || (reference.binderType == 5)
        }
            .takeIf { it.size > 0 }
            ?.let { TxnFolder(transaction) }
    }

    /**
     * Fetches the signature files asynchronously. Depending on the result, it then adds
     * "sign_folder", refreshes its timestamp, or removes it. A null list is ignored, and errors
     * are only logged.
     */
    private fun reloadLegacySignatureFolder() {
        Log.d(TAG, "reloadLegacySignatureFolder: ")
        signatureSubscriptionInteractor.retrieveSignatureFiles(object : Callback<MutableList<SignatureFile>?> {
            override fun onSuccess(sigFiles: MutableList<SignatureFile>?) {
                if (sigFiles != null) {
                    checkSignatureFolder(sigFiles) { hasSignFiles, signRequired, lastSignModifiedTime ->
                        val signFolder = folders["sign_folder"]
                        if (hasSignFiles) {
                            if (signFolder == null) {
                                val newFolder = SignFolder(
                                    "sign_folder",
                                    lastSignModifiedTime
                                ).also { folders["sign_folder"] = it }
                                folderViewListener?.onItemsLoaded(listOf(newFolder))
                            } else if (signFolder is SignFolder) {
                                signFolder.timestamp = lastSignModifiedTime
                                folderViewListener?.onItemsUpdated(listOf(signFolder))
                            }
                        } else {
                            signFolder?.let {
                                folders.remove("sign_folder")
                                folderViewListener?.onItemsRemoved(listOf(it))
                            }
                        }
                    }
                }
            }

            override fun onError3(errorCode: Int, errorMessage: String?) {
                Log.e(TAG, "retrieveSignatureFiles errorCode={},message={}", errorCode, errorMessage)
            }
        })
    }

    /**
     * Makes one pass over the files, skipping hidden ones, and calls the callback synchronously
     * with its three results. For example, visible files with updatedTime 100 (status2 10) and 250
     * (status2 20) give hasSignFiles true and lastSignModifiedTime 250. An empty list gives false,
     * false, 0.
     */
    private fun checkSignatureFolder(
        sigFiles: MutableList<SignatureFile>,
        callback: (hasSignFiles: Boolean, signRequired: Boolean, lastSignModifiedTime: Long) -> Unit
    ) {
        var signRequired = false
        var hasSignFiles = false
        var lastSignModifiedTime: Long = 0
        for (file in sigFiles) {
            if (isHiddenSignatureFile(file)) {
                continue
            }

            // The maximum starts at 0, so files with non-positive times leave it at 0.
            if (file.updatedTime > lastSignModifiedTime) {
                lastSignModifiedTime = file.updatedTime
            }
            // Files with status2 10 still count toward the timestamp but do not make hasSignFiles
            // true.
            if (file.status2 != 10) {
                hasSignFiles = true
            }

            if (file.status2 == 20) {
                // Signing is required of me when I am the file's current signee.
                val signee = file.getCurrentSignee()
                if (signee != null && signee.getActor()?.isMyself == true) {
                    signRequired = true
                }
            }
        }
        Log.d(TAG, "checkSignatureFolder: hasSignFiles=$hasSignFiles, signRequired=$signRequired, lastSignModifiedTime=$lastSignModifiedTime")
        callback(hasSignFiles, signRequired, lastSignModifiedTime)
    }

    /**
     * Only the interactor state and the subscribe-once guard are reset here. currentFolder and
     * both maps keep their contents.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        signatureSubscriptionInteractor.clearState()
        folderSubscriptionInteractor.clearState()
        initialized = false
    }

    /**
     * currentFolder is set before the maps are cleared and the subscriptions start, so every later
     * event is filtered against the new level. The maps refill only when the asynchronous
     * callbacks arrive.
     */
    fun openFolder(folder: Folder?) {
        this@FolderManager.currentFolder = folder
        folders.clear()
        files.clear()

        folder?.run {
            when (this.folderType) {
                // attachments folder
                20 -> {
                    // Legacy attachments folders are browsed like ordinary folders. Otherwise
                    // their contents come from the folder object itself.
                    if (legacyFoldersEnabled) {
                        subscribeSubFolders(folder)
                    } else {
                        loadFolderData(folder)
                    }
                }

                // e-sign folder
                30 -> {
                    Log.d(TAG, "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=$legacyFoldersEnabled")
                    if (legacyFoldersEnabled) {
                        subscribeSignatureFiles()
                    } else {
                        loadFolderData(folder)
                    }
                }

                else -> subscribeSubFolders(folder)
            }
        }

        // This runs only for a null folder, and subscribes to the root level.
        folder ?: run {
            subscribeSubFolders(folder)
        }
    }

    /**
     * Seeds files from the files already held by the folder. For attachments folders, it also
     * subscribes folderSubscriptionInteractor once to transactionsFolder. That subscription's
     * onSuccess does not store the list it returns.
     */
    private fun loadFolderData(subFolder: Folder) {
        val constFiles = subFolder.files.associateBy { f -> f.id }
        files.putAll(constFiles)

        when (subFolder.folderType) {
            20 -> {
                val txnFolder = signatureSubscriptionInteractor.transactionsFolder
                // If transactionsFolder is null, no subscription is made and initialized stays
                // unchanged.
                txnFolder?.let {
                    if (initialized) {
                        Log.w(TAG, "loadFolderData: transaction file model already initialized!")
                    } else {
                        initialized = true
                        folderSubscriptionInteractor.subscribeFiles(
                            it,
                            object : Callback<MutableList<Document2>> {
                                override fun onSuccess(fileList: MutableList<Document2>) {
                                }

                                override fun onError3(errorCode: Int, errorMessage: String) {
                                    Log.e(
                                        TAG,
                                        "subscribeSubFiles(), errorCode={}, message={}",
                                        errorCode, errorMessage
                                    )
                                }
                            })
                    }
                }
            }
        }
    }

    /**
     * Used only for legacy e-sign folders. It fills files with signature files whose status2 is
     * not 10 and that are not hidden, without notifying any listener.
     */
    private fun subscribeSignatureFiles() {
        signatureSubscriptionInteractor.subscribeSignatureFiles(object : Callback<MutableList<SignatureFile>?> {
            override fun onSuccess(sigFiles: MutableList<SignatureFile>?) {
                if (sigFiles != null) {
                    val filteredFiles = sigFiles
                        .filter { file -> file.status2 != 10 && !isHiddenSignatureFile(file) }
                    files.putAll(filteredFiles.associateBy { f -> f.id })
                }
            }

            override fun onError3(errorCode: Int, errorMessage: String) {
                Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, errorMessage)
            }
        })
    }

    /**
     * Subscribes to parentFolder's sub-folders and files, and the results only fill the maps; no
     * listener is called. At root it also subscribes to signature files when showSignFolders is
     * true, and to transactions when legacy folders are off.
     */
    private fun subscribeSubFolders(parentFolder: Folder?) {
        signatureSubscriptionInteractor.subscribeFolders(
            parentFolder,
            object : Callback<MutableList<Folder>> {
                override fun onSuccess(subFolders: MutableList<Folder>) {
                    folders.putAll(subFolders.associateBy { f -> f.id })
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    Log.e(
                        TAG,
                        "subscribeSubFolders(), errorCode={}, message={}",
                        errorCode, errorMessage
                    )
                }
            }
        )

        signatureSubscriptionInteractor.subscribeFiles(
            parentFolder,
            object : Callback<MutableList<Document2>> {
                override fun onSuccess(fileList: MutableList<Document2>) {
                    val constFiles = fileList.associateBy { f -> f.id }
                    files.putAll(constFiles)
                }

                override fun onError3(errorCode: Int, errorMessage: String) {
                    Log.e(
                        TAG,
                        "subscribeSubFiles(), errorCode={}, message={}",
                        errorCode, errorMessage
                    )
                }
            })

        parentFolder ?: run {
            if (showSignFolders) {
                signatureSubscriptionInteractor.subscribeSignatureFiles(object : Callback<MutableList<SignatureFile>?> {
                    override fun onSuccess(sigFiles: MutableList<SignatureFile>?) {
                        if (legacyFoldersEnabled) {
                            if (sigFiles != null) {
                                // In legacy mode, all signature files collapse into one
                                // "sign_folder" entry, created only when some visible file has a
                                // status2 other than 10.
                                checkSignatureFolder(sigFiles) { hasSignFiles, _, lastSignModifiedTime ->
                                    if (hasSignFiles) {
                                        folders["sign_folder"] = SignFolder("sign_folder", lastSignModifiedTime)
                                    }
                                }
                            }
                        } else {
                            // Without legacy folders, each signature file whose status2 is not 10
                            // becomes its own folder. Only status2 is checked on this path.
                            sigFiles?.forEach { signatureFile ->
                                if (signatureFile.status2 != 10) {
                                    val sigFolder = SignFolder(signatureFile)
                                    folders[signatureFile.id] = sigFolder
                                }
                            }
                        }
                    }

                    override fun onError3(errorCode: Int, errorMessage: String) {
                        Log.e(TAG, "subscribeSignatureFiles errorCode={},message={}", errorCode, errorMessage)
                    }
                })
            }

            if (!legacyFoldersEnabled) {
                // Uses the same reference filter as onTransactionsUpdated. Entries are keyed by
                // transaction id, and associate keeps the last entry for a repeated id.
                binderFileInteractor.subscribeTransactions(object : Callback<MutableList<BinderTransaction>?> {
                    override fun onSuccess(transactions: MutableList<BinderTransaction>?) {
                        transactions?.let {
                            val txnFolders: Map<String, TxnFolder> = transactions
                                .filter { transaction ->
                                    transaction.getReferences { reference ->
                                        (reference.binderType == 0) || (reference.binderType == 5)
                                    }.isNotEmpty()
                                }
                                .associate { transaction ->
                                    transaction.id to buildTxnFolder(transaction)!!
                                }
                            folders.putAll(txnFolders)
                        }
                    }

                    override fun onError3(errorCode: Int, errorMessage: String) {
                        Log.e(TAG, "subscribeTransactions errorCode={},message={}", errorCode, errorMessage)
                    }
                })
            }
        }
    }
}
