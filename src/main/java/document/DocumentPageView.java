package document;

/*
 * Stand-in for the document page renderer (the engine that rendered a converted document's page,
 * page type 50, which cannot be had here): it shows the page's image like an image page.
 */

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageView;

public class DocumentPageView extends ImagePageView {
    private final boolean converted;

    public DocumentPageView(Context context, boolean converted) {
        super(context);
        this.converted = converted;
    }

    public boolean isConverted() {
        return converted;
    }
}
