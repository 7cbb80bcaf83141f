/*
 * Callback interface that receives the id of a changed flag.
 */
package app.flags.listener;

public interface FlagListener {
    void onFlagChanged(int flagId);
}
