/*
 * Holds three flags that decide whether a load should start: shouldLoad is true only while loading
 * is set, requested is clear and the gate is enabled.
 */
package com.belrazo.mepsdk.helpers;

public final class LoadGate {
    /**
     * The initial values make shouldLoad false until setLoading(true) is called.
     */
    private boolean loading = false;
    private boolean requested = false;
    private boolean enabled = true;

    public void setLoading(boolean requested) {
        this.loading = requested;
    }

    public boolean shouldLoad() {
        return loading && !requested && enabled;
    }

    public void setRequested(boolean loading) {
        this.requested = loading;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
