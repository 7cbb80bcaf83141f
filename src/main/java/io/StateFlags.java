/*
 * Holds two flags: active can be changed after construction, while locked is set once and only
 * read.
 */
package io;

public class StateFlags {
    protected boolean active;
    protected boolean locked;

    public StateFlags(boolean active, boolean locked) {
        this.active = active;
        this.locked = locked;
    }

    public void setActive(boolean v) {
        active = v;
    }

    public boolean getActive() {
        return active;
    }

    public boolean getLocked() {
        return locked;
    }
}
