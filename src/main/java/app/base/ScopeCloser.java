/*
 * Singleton Closeable whose close() calls MarkerRegistry.end(), so a try-with-resources block
 * makes that call on exit.
 */
package app.base;

import java.io.Closeable;

public final class ScopeCloser implements Closeable {
    static final ScopeCloser INSTANCE = new ScopeCloser();

    private ScopeCloser() {
    }

    @Override
    public void close() {
        MarkerRegistry.end();
    }
}
