// Stand-in for the android-pdf-viewer library's PDFView (the library and its native renderer are not
// served): a plain view that shows each page of the file, rendered by the platform's PdfRenderer,
// one under the other, and reports a file that cannot be opened or a page that cannot be rendered
// to the configured listeners.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;

import java.io.File;
import java.io.IOException;

public class PDFView extends RelativeLayout {

    private final LinearLayout pages;
    private boolean swipeEnabled = true;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages, new ScrollView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    /**
     * Only removes the rendered page views; the library's recycle also stops any decoding in
     * progress and frees its page bitmaps.
     */
    public void recycle() {
        pages.removeAllViews();
    }

    private void show(Configurator config) {
        recycle();
        // Only recorded for isSwipeEnabled: the scroll view here scrolls either way, while the
        // library's view stops swipe scrolling when swipe is off.
        swipeEnabled = config.enableSwipe;
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(config.file, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer renderer = config.password == null ? new PdfRenderer(fd)
                     : new PdfRenderer(fd, new LoadParams.Builder().setPassword(config.password).build())) {
            int width = Math.max(getWidth(), getResources().getDisplayMetrics().widthPixels);
            for (int i = 0; i < renderer.getPageCount(); i++) {
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView image = new ImageView(getContext());
                    image.setAdjustViewBounds(true);
                    image.setImageBitmap(bitmap);
                    pages.addView(image, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                } catch (RuntimeException e) {
                    if (config.onPageError != null) {
                        config.onPageError.onPageError(i, e);
                    }
                }
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // LinkageError: a host without the platform's PDF renderer (Robolectric's) can't open it.
            if (config.onError != null) {
                config.onError.onError(e);
            }
        }
    }

    public class Configurator {
        private final File file;
        private boolean enableSwipe = true;
        private String password;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        public Configurator onError(OnErrorListener onErrorListener) {
            this.onError = onErrorListener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener onPageErrorListener) {
            this.onPageError = onPageErrorListener;
            return this;
        }

        public void load() {
            // Opens and renders every page at once on the caller's thread, unlike the library,
            // whose load decodes the document in a background task and reports errors later.
            show(this);
        }
    }
}
