package net.lorralin;

/**
 * The priority an HTTP/2 HEADERS frame carries: the stream it depends on, its weight and whether
 * the dependency is exclusive.
 */
public final class PriorityFrame {
    public final int streamDependency;
    public final int weight;
    public final boolean exclusive;

    public PriorityFrame(int streamDependency, int weight, boolean exclusive) {
        this.streamDependency = streamDependency;
        this.weight = weight;
        this.exclusive = exclusive;
    }
}
