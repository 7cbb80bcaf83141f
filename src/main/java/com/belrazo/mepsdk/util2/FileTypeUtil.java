package com.belrazo.mepsdk.util2;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;

/**
 * A file's kind, judged by its first page's type (see PageHelper: 20 web, 70 note).
 */
public class FileTypeUtil {

    /**
     * Web pages and notes are both shown as web content.
     */
    public static boolean isWebDocument(Document2 doc) {
        Page page = doc != null ? doc.getFirstPage() : null;
        return page != null && (page.getPageType() == 20 || page.getPageType() == 70);
    }

    public static boolean isNoteDocument(Document2 doc) {
        Page page = doc != null ? doc.getFirstPage() : null;
        return page != null && page.getPageType() == 70;
    }
}
