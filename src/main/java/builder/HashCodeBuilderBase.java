package builder;

/** Builds hashCode() from the fields appended in turn: total = total * multiplier + hash. */
public class HashCodeBuilderBase {
    private final int multiplier;
    private int total;

    public HashCodeBuilderBase(int initial, int multiplier) {
        this.total = initial;
        this.multiplier = multiplier;
    }

    public HashCodeBuilderBase append(Object value) {
        total = total * multiplier + (value == null ? 0 : value.hashCode());
        return this;
    }

    public int toHashCode() {
        return total;
    }
}
