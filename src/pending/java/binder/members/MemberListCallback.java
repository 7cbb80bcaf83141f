package binder.members;

import com.belrazo.binder.model.entity.ResourceEntry;
import com.belrazo.binder.model.interactor.ResultCallback;

import java.util.Collection;

/**
 * Declares no members; all behaviour comes from ResultCallback.
 */
class MemberListCallback implements ResultCallback<Collection<ResourceEntry>> {

}
