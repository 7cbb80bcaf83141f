/*
 * Process-wide cache of boolean flags read from Android boolean resources, keyed by resource id,
 * that can be switched at runtime. setContext must be called before the first lookup of an
 * uncached id, because the value is read through that context. Once cached, an entry keeps any
 * overridden state for the life of the instance.
 */
package app.flags;

import android.content.Context;
import android.util.SparseArray;

import io.StateFlags;

public final class FlagManager {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile FlagManager instance = null;

    private Context context;

    private SparseArray<StateFlags> flags;

    private FlagManager() {
        this.flags = new SparseArray<>();
    }

    public static FlagManager getInstance() {
        if(instance == null) {
            synchronized (FlagManager.class) {
                if(instance == null) {
                    instance = new FlagManager();
                }
            }
        }

        return instance;
    }

    // Flags are read lazily from boolean resources and cached by resource id.
    private StateFlags getFlag(int flagId) {
        if(this.flags.get(flagId) != null) {
            return this.flags.get(flagId);
        }

        boolean value = this.context.getResources().getBoolean(flagId);
        StateFlags stateFlags = new StateFlags(value, true);

        this.flags.put(flagId, stateFlags);

        return stateFlags;
    }

    /**
     * Throws FlagNotOverridableException when the entry's getLocked() returns false, and otherwise
     * deactivates the entry. The flag is loaded first, so an unknown id fails in the resource
     * lookup.
     */
    public void disable(int flagId) {
        boolean overridable = getFlag(flagId).getLocked();

        if(!overridable) {
            throw new FlagNotOverridableException(flagId);
        }

        getFlag(flagId).setActive(false);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void enable(int flagId) {
        boolean overridable = getFlag(flagId).getLocked();

        if(!overridable) {
            throw new FlagNotOverridableException(flagId);
        }

        getFlag(flagId).setActive(true);
    }

    public boolean isEnabled(int flagId) {
        return getFlag(flagId).getActive();
    }
}
