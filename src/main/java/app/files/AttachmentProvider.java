package app.files;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Element2;

import java.util.List;

/**
 * Lists the Element2 attachments of a Page.
 */
public interface AttachmentProvider {

    List<Element2> getAttachments(Page binderPage);
}
