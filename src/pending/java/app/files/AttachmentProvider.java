package app.files;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Element2;

import java.util.List;

/**
 * Lists the Element2 attachments of a BinderPage.
 */
public interface AttachmentProvider {

    List<Element2> getAttachments(BinderPage binderPage);
}
