/*
 * Gives one Folder to callers through a single getter.
 */
package app.files;

import com.belrazo.binder.model.entity.Folder;

public interface BinderProvider {
    Folder getBinder();
}
