/*
 * Wraps one binder entity (a file, folder, page or signature file), or a bare title placeholder,
 * as a row in a file list. It derives display name, type label, sort date and status from
 * whichever entity type it holds. The factory methods set the kind flags: titles are unpinned
 * placeholders, folders are pinned and may get a localized title, and files are neither. Equality
 * and hashing follow the wrapped entity, so items wrapping equal entities count as duplicates,
 * while items without an entity fall back to identity. FileItemSorter reads the pinned,
 * placeholder, favorite, folder and container flags to order the items.
 */
package app.files;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ApplicationDelegate;
import app.resources.StringRes;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.mepsdk.util2.BinderFileUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FileItem<T extends EntityBase> {

    /**
     * -1 marks an empty cache; getSortDate returns any other value as it is.
     */
    private long                cachedDate = -1;
    private T                   entity;
    private Map<String, FileItem> children;
    private boolean             pinned;
    private boolean             fileItem;
    private boolean             folderItem;
    private boolean             readOnly;
    private boolean             signed;
    private boolean             favorite;
    private String              title;
    private boolean             placeholder;
    private boolean             disabled;

    private FileItem() {
        this.children = new HashMap<>();
    }

    private FileItem( String title ) {
        this.children = new HashMap<>();
        this.title = title;
    }

    public static FileItem ofTitle( @NonNull String title ) {
        FileItem item = new FileItem( title );
        item.placeholder = true;
        item.setPinned( false );
        return item;
    }

    /**
     * A null entity yields null rather than an empty item, so callers must check the result.
     */
    public static FileItem ofFile( Document2 entity ) {
        if ( entity == null )
            return null;
        FileItem item = new FileItem();
        item.entity = entity;
        item.fileItem = true;
        return item;
    }

    public static FileItem ofFolder( Folder entity ) {
        if ( entity == null )
            return null;
        FileItem item = new FileItem();
        item.setPinned( true );
        item.entity = entity;
        item.folderItem = true;
        // Folder type 20 is retitled only when its name is exactly "Transactions"
        // (case-sensitive); type 30 folders are always retitled. Other folders keep a null title,
        // so getDisplayName falls through to the entity name.
        if ( entity.getFolderType() == 20
                && "Transactions".equals( entity.getName() ) ) {
            item.title = ApplicationDelegate.getStringById( StringRes.transactions_folder_title );
        } else if ( entity.getFolderType() == 30 ) {
            item.title = ApplicationDelegate.getStringById( StringRes.type_30_folder_title );
        }
        return item;
    }

    public void setPinned( boolean pinned ) {
        this.pinned = pinned;
    }

    /**
     * Two items are equal when they are of the same class and their entities are equal. For an
     * item without an entity, object identity decides, and hashCode uses the same split so that
     * equal items hash alike.
     */
    @Override
    public boolean equals( @Nullable Object obj ) {
        if ( this == obj )
            return true;

        if ( obj == null || getClass() != obj.getClass() )
            return false;

        if ( entity == null ) {
            return super.equals( obj );
        }

        FileItem anotherEntity = ( FileItem ) obj;
        return entity.equals( anotherEntity.entity );
    }

    /**
     * Verifies if the entity {@param obj} passed is equal with entity of this item
     *
     * @param obj Binder entity cannot be null
     */
    public boolean matches( @NonNull T obj ) {
        return entity != null && entity.equals( obj );
    }

    /**
     * Returns the folder type, or 0 for any non-folder or a null entity. That makes isTypeTen,
     * isTypeTwenty, isTypeThirty and isContainer false for files and placeholders.
     */
    public int getType() {
        if ( entity instanceof Folder ) {
            return ( ( Folder ) entity ).getFolderType();
        }
        return 0;
    }

    /**
     * Checks in this order: an explicit title (placeholders and retitled folders), then the
     * original signature's name when the file has one, then the entity's own name.
     */
    public String getDisplayName() {
        if ( !TextUtils.isEmpty( title ) )
            return title;
        if ( hasSignature() ) {
            return BinderFileUtil.getEntityName( getSignatureFile() );
        }

        return BinderFileUtil.getEntityName( entity );
    }

    @Override
    public int hashCode() {
        if ( entity == null ) {
            return super.hashCode();
        }
        return Objects.hash( entity );
    }

    @Nullable
    public SignatureFile getSignatureFile() {
        if ( entity instanceof Document2 ) {
            return ( ( Document2 ) entity ).getOriginalSignature();
        }
        return null;
    }

    /**
     * For a file, returns its first page, falling back to the first page of its original signature
     * when the file has none. A page entity is returned as it is; folders and placeholders give
     * null.
     */
    @Nullable
    public Page getFolder() {
        Page folder = null;
        if ( entity instanceof Document2 ) {
            folder = ( ( Document2 ) entity ).getFirstPage();
            if ( folder == null && ( ( Document2 ) entity ).hasOriginalSignature() ) {
                folder = getSignatureFile().getFirstPage();
            }
        } else if ( entity instanceof Page ) {
            folder = ( Page ) entity;
        }

        return folder;
    }

    /**
     * Returns the entity's sequence number, or 0 for placeholders and other entity types.
     */
    public long getModifiedTime() {
        long value = 0;
        if ( entity instanceof Document2 ) {
            value = ( ( Document2 ) entity ).getSequence();
        } else if ( entity instanceof Folder ) {
            value = ( ( Folder ) entity ).getSequence();
        } else if ( entity instanceof Page ) {
            value = ( ( Page ) entity ).getSequence();
        }
        return value;
    }


    /**
     * A page reports the caption of its owning file. A page without a file, a folder or a
     * placeholder gets the literal "UNKNOWN", which the sorter still treats as a non-empty label.
     */
    public String getTypeLabel() {
        if ( entity instanceof Page ) {
            Document2 file = ( ( Page ) entity ).getFile();
            if ( file != null ) {
                return BinderFileUtil.getEntityCaption( file );
            }
        } else if ( entity instanceof Document2 ) {
            return BinderFileUtil.getEntityCaption( ( Document2 ) entity );
        }

        return "UNKNOWN";
    }

    @Nullable
    public T getEntity() {
        return entity;
    }

    /**
     * Folders use their updated time. Files prefer their last-modified time and fall back to their
     * updated time when it is 0; for example, lastModified 0 and updated 1700 gives 1700. Anything
     * else sorts as 0.
     */
    public long getSortDate() {
        if ( cachedDate != -1 ) {
            return cachedDate;
        }

        long value = 0L;
        if ( entity instanceof Folder ) {
            value = ( ( Folder ) entity ).getUpdatedTime();
        } else if ( entity instanceof Document2 ) {
            value = ( ( Document2 ) entity ).getLastModifiedTime();
            if ( value == 0 ) {
                value = ( ( Document2 ) entity ).getUpdatedTime();
            }
        }

        return value;
    }

    public boolean hasSignature() {
        if ( entity instanceof Document2 ) {
            return ( ( Document2 ) entity ).hasOriginalSignature();
        }
        return false;
    }

    public boolean isTypeTen() {
        return getType() == 10;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public boolean isPlaceholder() {
        return placeholder;
    }

    public boolean isTypeTwenty() {
        return getType() == 20;
    }

    public boolean isTypeThirty() {
        return getType() == 30;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Folder types 10, 20 and 30 count as containers, which the sorter places ahead of
     * non-containers.
     */
    public boolean isContainer() {
        return isTypeThirty() || isTypeTen() || isTypeTwenty();
    }

    public boolean isPinned() {
        return pinned;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isFolderItem() {
        return folderItem;
    }

    /**
     * A server file is pending unless its convert status is 10 or 20, and a local file is pending
     * only with status 30. Non-file entities and placeholders report true.
     */
    public boolean isPendingSignature() {
        if ( entity instanceof Document2 ) {
            Document2 file = ( Document2 ) this.entity;

            if ( file.isServerFile() ) {
                int convertStatus = file.getFileConvertStatus();
                return convertStatus != 10
                        && convertStatus != 20;
            }

            return file.getStatus() == 30;
        }

        return true;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * The id is the entity's creation time, so entities created at the same time share an id;
     * placeholders give 0.
     */
    public long getId() {
        long id = 0;
        if ( entity instanceof Document2 ) {
            id = ( ( Document2 ) entity ).getCreatedTime();
        } else if ( entity instanceof Page ) {
            id = ( ( Page ) entity ).getCreatedTime();
        } else if ( entity instanceof Folder ) {
            id = ( ( Folder ) entity ).getCreatedTime();
        }
        return id;
    }

    /**
     * True only when the wrapped entity is itself a SignatureFile. hasSignature, by contrast, asks
     * whether a file carries one.
     */
    public boolean isSignatureFile() {
        return entity instanceof SignatureFile;
    }

    public boolean isSignCompleted() {
        return isSignatureFile() && ( ( SignatureFile ) entity ).isCompleted();
    }
}
