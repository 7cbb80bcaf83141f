// Stand-in for the android-pdf-viewer library's OnPageErrorListener (the library is not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
