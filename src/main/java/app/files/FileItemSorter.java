/*
 * Orders FileItem lists by name, type or date, ascending or descending. The comparator reads
 * sortKey and sortOrder at compare time, so setSort must come before sort. A null key falls
 * through to date ordering, and any order other than ASC is treated as descending. Each public
 * compare method ranks pinned items first, then placeholders, then ordinary items. When both items
 * are pinned, favorites and folder items lead, and containers come before non-containers. Ordinary
 * items compare case-insensitively by display name or type label, with ties broken by sort date.
 */
package app.files;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderEntity;

import app.files.BinderListAdapter.SortField;
import app.files.BinderListAdapter.SortOrder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileItemSorter {

    /**
     * Dispatches on the current sortKey at each call, so changing the settings between sort calls
     * needs no new comparator.
     */
    private Comparator<FileItem> comparator = new Comparator<FileItem>() {
        @Override
        public int compare( FileItem item1, FileItem item2 ) {
            if ( sortKey == SortField.NAME ) {
                return compareByName( item1, item2 );
            } else if ( sortKey == SortField.TYPE ) {
                return compareByType( item1, item2 );
            } else {
                return compareByDate( item1, item2 );
            }
        }
    };
    private SortField sortKey;
    private SortOrder sortOrder;

    public FileItemSorter( BinderEntity binder) {
    }

    /**
     * Favorite items come first, then folder items; otherwise containers
     * are placed before other items and compared by the given criteria.
     */
    private int compareByPriority( @NonNull FileItem item1, @NonNull FileItem item2, @NonNull SortField sortCriteria ) {
        // Example: a favorite file against a non-favorite folder gives -1, because favorites are
        // checked before the folder flags.
        if ( item1.isFavorite() && !item2.isFavorite() ) {
            return -1;
        } else if ( item2.isFavorite() && !item1.isFavorite() ) {
            return 1;
        } else if ( item1.isFolderItem() && !item2.isFolderItem() ) {
            return -1;
        } else if ( item2.isFolderItem() && !item1.isFolderItem() ) {
            return 1;
        }

        return compareByGroup( item1, item2, sortCriteria );
    }

    /**
     * Returns 0 when neither item is a container, which leaves the decision to the caller's
     * fallback; two containers go on to compareByField.
     */
    private int compareByGroup( @NonNull FileItem fileItem1, @NonNull FileItem fileItem2, @NonNull SortField sortCriteria ) {
        if ( fileItem1.isContainer() ) {
            if ( fileItem2.isContainer() ) {
                return compareByField( fileItem1, fileItem2, sortCriteria );
            }

            return -1;
        }

        if ( fileItem2.isContainer() ) {
            return 1;
        }

        return 0;
    }

    /**
     * For NAME, the case-insensitive result is negated for any order other than ASC, and equal
     * names fall back to compareByDate. For DATE, with dates 100 and 200 the result is -1 for ASC
     * and 1 otherwise. Empty names, equal dates and other fields return 0.
     */
    private int compareByField( @NonNull FileItem fileItem1, @NonNull FileItem fileItem2, @NonNull SortField sortCriteria ) {
        int value = 0;
        switch ( sortCriteria ) {
            case NAME:
                String name1 = fileItem1.getDisplayName();
                String name2 = fileItem2.getDisplayName();
                if ( !TextUtils.isEmpty( name1 ) && !TextUtils.isEmpty( name2 ) ) {
                    value = name1.compareToIgnoreCase( name2 );
                    if ( value != 0 ) {
                        if ( sortOrder != SortOrder.ASC ) {
                            return -value;
                        }
                        return value;
                    }
                    return compareByDate( fileItem1, fileItem2 );
                }
                break;
            case DATE:
                long date1 = fileItem1.getSortDate();
                long date2 = fileItem2.getSortDate();
                if ( date1 < date2 ) {
                    return sortOrder == SortOrder.ASC ? -1 : 1;
                } else if ( date1 > date2 ) {
                    return sortOrder != SortOrder.ASC ? -1 : 1;
                }

                break;
            default:
                break;
        }
        return value;
    }

    public int compareByName( @NonNull FileItem item1, @NonNull FileItem item2 ) {
        if ( item1.isPinned() && item2.isPinned() ) {
            int value = compareByPriority( item1, item2, SortField.NAME );
            if ( value != 0 ) {
                return value;
            }
        }

        // A pinned item1 goes first unless the both-pinned priority or name comparison decides
        // otherwise; pinned items that tie also return -1.
        if ( item1.isPinned() ) {
            if ( item2.isContainer() ) {
                return -1;
            } else if ( item2.isPinned() ) {
                int value = compareByField( item1, item2, SortField.NAME );
                if ( value != 0 ) {
                    return value;
                }
            }

            return -1;
        } else if ( item1.isPlaceholder() ) {
            if ( item2.isPinned() ) {
                return 1;
            } else if ( item2.isPlaceholder() ) {
                return 0;
            }

            return -1;
        }

        // Two ordinary items compare by display name, negated unless the order is ASC. Empty or
        // equal names fall through to compareByDate. An ordinary item1 against a pinned or
        // placeholder item2 goes after it.
        if ( !item2.isPinned() && !item2.isPlaceholder() ) {
            String name1 = item1.getDisplayName();
            String name2 = item2.getDisplayName();
            if ( !TextUtils.isEmpty( name1 ) && !TextUtils.isEmpty( name2 ) ) {
                int result = name1.compareToIgnoreCase( name2 );
                if ( result != 0 ) {
                    if ( sortOrder != SortOrder.ASC ) {
                        return -result;
                    }
                    return result;
                }
            }
            return compareByDate( item1, item2 );
        }
        return 1;
    }

    /**
     * Sort by type
     */
    public int compareByType( @NonNull FileItem item1, @NonNull FileItem item2 ) {
        if ( item1.isPinned() && item2.isPinned() ) {
            int _comparison = compareByPriority( item1, item2, SortField.TYPE );
            if ( _comparison != 0 ) {
                return _comparison;
            }
        }

        if ( item1.isPinned() ) {
            // Two pinned items that priority leaves tied fall back to the date order rather than
            // to type labels.
            if ( item2.isPinned() ) {
                return compareByDate( item1, item2 );
            }
            return -1;
        } else if ( item1.isPlaceholder() ) {
            if ( item2.isPinned() )
                return 1;
            if ( item2.isPlaceholder() )
                return 0;
            return -1;
        }

        if ( !item2.isPinned() && !item2.isPlaceholder() ) {
            // Type labels come from file captions, so items with the same caption are ordered by
            // date.
            String type1 = item1.getTypeLabel();
            String type2 = item2.getTypeLabel();
            if ( !TextUtils.isEmpty( type1 ) && !TextUtils.isEmpty( type2 ) ) {
                int value = type1.compareToIgnoreCase( type2 );
                if ( value != 0 ) {
                    if ( sortOrder != SortOrder.ASC ) {
                        return -value;
                    }
                    return value;
                }
            }
            return compareByDate( item1, item2 );
        }
        return 1;
    }

    /**
     * Sort by date
     */
    public int compareByDate( @NonNull FileItem item1, @NonNull FileItem item2 ) {
        if ( item1.isPinned() && item2.isPinned() ) {
            int _comparison = compareByPriority( item1, item2, SortField.DATE );
            if ( _comparison != 0 ) {
                return _comparison;
            }
        }
        if ( item1.isPinned() ) {
            if ( item2.isContainer() ) {
                return -1;
            } else if ( item2.isPinned() ) {
                return compareByField( item1, item2, SortField.DATE );
            }
            return -1;
        } else if ( item1.isPlaceholder() ) {
            if ( item2.isPinned() )
                return 1;
            if ( item2.isPlaceholder() )
                return 0;
            return -1;
        }

        if ( !item2.isPinned() && !item2.isPlaceholder() ) {
            long date1 = item1.getSortDate();
            long date2 = item2.getSortDate();
            if ( date1 == date2 ) {
                return 0;
            }

            // Returns 1 when "item1 is older" differs from "order is ASC". Example: dates 100 and
            // 200 with ASC make the test false, so -1 is returned and the older item comes first.
            if ( ( date1 < date2 ) != ( sortOrder == BinderListAdapter.SortOrder.ASC ) ) {
                return 1;
            }
        } else {
            return 1;
        }

        return -1;
    }

    public void setSort( SortField sortKey, SortOrder sortOrder ) {
        this.sortKey = sortKey;
        this.sortOrder = sortOrder;
    }

    /**
     * Sorts the list in place with the current settings. Collections.sort is stable, so items that
     * compare equal keep their input order.
     */
    public void sort( List<FileItem> items ) {
        Collections.sort( items, comparator );
    }
}
