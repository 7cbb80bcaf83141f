package wt;

/** Something that holds values under keys, such as a value bundle. */
public interface ValueContainer {
}
