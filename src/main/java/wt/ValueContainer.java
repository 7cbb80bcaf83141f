package wt;

/**
 * A holder of typed values read by key; app.values.ValueBundle is one. It declares no members of
 * its own.
 */
public interface ValueContainer {
}
