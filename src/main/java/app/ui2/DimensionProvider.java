/*
 * Contract for looking up sizes, offsets and margins by integer key.
 */
package app.ui2;

public interface DimensionProvider {
    int getSize(int name);

    int getOffset(int name);

    int getMargin(int name);
}
