package builder;

import java.util.Objects;

/** Builds equals() from the fields appended in turn. */
public class EqualsBuilderBase {
    private boolean equals = true;

    public EqualsBuilderBase append(Object left, Object right) {
        equals = equals && Objects.equals(left, right);
        return this;
    }

    public boolean isEquals() {
        return equals;
    }
}
