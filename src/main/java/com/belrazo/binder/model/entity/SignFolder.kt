/*
 * Presents one signature file as a Folder, taking name, sequence, times and a one-element file
 * list from the wrapped SignatureFile and falling back to empty or zero values when there is none.
 * A file-less instance built from an id and timestamp reports that timestamp as its updated time.
 * Parcelling writes the file, id and timestamp in that order, and the parcel constructor reads
 * them back in the same order.
 */
package com.belrazo.binder.model.entity

import android.os.Parcel
import android.os.Parcelable

class SignFolder(private val file: SignatureFile?) : Folder(), Parcelable {
    var timestamp = 0L

    /**
     * Resolved on first access and then cached; stays null when there is no file.
     */
    val lazyFile: WorkflowStep? by lazy { file?.workflowStep }

    init {
        this.id = file?.id
        this.objectId = file?.objectId
    }

    /**
     * The parcel holds the SignatureFile, which may be null, followed by id and timestamp.
     */
    constructor(parcel: Parcel) : this(parcel.readParcelable<SignatureFile>(SignatureFile::class.java.classLoader)) {
        // Runs after init, so the parcelled id overrides the one init copied from the file, while
        // objectId comes only from the file.
        this.id = parcel.readString()
        this.timestamp = parcel.readLong()
    }

    constructor(id: String, timestamp: Long) : this(null as SignatureFile?) {
        this.id = id
        this.timestamp = timestamp
    }

    override fun getName() = file?.name ?: ""

    override fun getSequence() = file?.sequence ?: 0L

    override fun getFiles() = ArrayList<Document2>().apply { file?.let { add(it) } }

    override fun getCreatedTime() = file?.createdTime ?: 0L

    override fun getUpdatedTime() = file?.updatedTime ?: timestamp

    override fun getParent(): Folder? {
        return null
    }

    override fun getFolderType(): Int {
        return 30
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeParcelable(file, flags)
        dest.writeString(id)
        dest.writeLong(timestamp)
    }

    /**
     * Only the file is compared, so two file-less folders are equal whatever their id or
     * timestamp.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SignFolder) return false

        if (file != other.file) return false

        return true
    }

    override fun hashCode(): Int {
        return file?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "SignFolder(file=$file)"
    }

    companion object CREATOR : Parcelable.Creator<SignFolder> {
        override fun createFromParcel(parcel: Parcel): SignFolder {
            return SignFolder(parcel)
        }

        override fun newArray(size: Int): Array<SignFolder?> {
            return arrayOfNulls(size)
        }
    }
}
