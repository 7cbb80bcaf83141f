/*
 * Single-method contract for producing a T through create().
 */
package app.factory;

public interface Factory<T> {
    T create();
}
