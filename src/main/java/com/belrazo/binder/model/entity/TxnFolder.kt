/*
 * Presents a BinderTransaction as a Folder whose contents are the Document2 files of its
 * references with binder type 0 or 5. Name, sequence and created time come straight from the
 * transaction, while updated time comes from the newest matching reference. Parcelling writes only
 * the transaction, and the parcel constructor rebuilds the folder from it, re-running init to copy
 * id and objectId.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

class TxnFolder(private val txn: BinderTransaction) : Folder(), Parcelable {

    init {
        this.id = txn.id
        this.objectId = txn.objectId
    }

    /**
     * The !! throws if the parcel holds a null transaction.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable(BinderTransaction::class.java.classLoader)!!)

    override fun getName() = this.txn.title

    override fun getSequence() = txn.sequence

    override fun getFiles(): List<Document2> {
        return txn.getReferences { it.binderType == 0 || it.binderType == 5 }
            .flatMap { it.referenceFiles.filterIsInstance<Document2>() }
    }

    override fun getCreatedTime() = txn.createdTime

    override fun getUpdatedTime(): Long {
        val refs = txn.getReferences { it.binderType == 0
                || it.binderType == 5 }
        // With no matching references the transaction's own updatedTime is returned; otherwise the
        // largest reference time wins, e.g. references at 100 and 250 give 250 even if the
        // transaction's time is later.
        return if (refs.isEmpty()) txn.updatedTime else refs.maxOf { it.updatedTime }
    }

    override fun getParent(): Folder? {
        return null
    }

    override fun getFolderType(): Int {
        return 20
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(txn, flags)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TxnFolder) return false

        if (txn != other.txn) return false

        return true
    }

    override fun hashCode(): Int {
        return txn.hashCode()
    }

    override fun toString(): String {
        return "TxnFolder(txn=$txn)"
    }

    /**
     * Walks the same filtered references as getFiles and returns the parent of the first document
     * found, or null when none matches.
     */
    fun getFolder(): Folder? {
        return txn.getReferences { it.binderType == 0
                || it.binderType == 5 }
            .flatMap { it.referenceFiles.filterIsInstance<Document2>() }
            .firstOrNull()?.parent
    }

    companion object CREATOR : Parcelable.Creator<TxnFolder> {
        override fun createFromParcel(parcel: Parcel): TxnFolder {
            return TxnFolder(parcel)
        }

        override fun newArray(size: Int): Array<TxnFolder?> {
            return arrayOfNulls(size)
        }
    }
}
