package binder.members;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.interactor.Callback;
import java.util.Collection;

/**
 * Declares no members; all behaviour comes from Callback.
 */
class MemberListCallback implements Callback<Collection<ResourceEntry>> {

}
