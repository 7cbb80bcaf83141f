package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

/**
 * Each method forwards its arguments unchanged to the same-named method of v1_2 and adds no
 * behaviour of its own.
 */
public final class u1_2 {
    public static final x_2 a(q1_2 job) {
        return v1_2.a(job);
    }

    public static x_2 b(q1_2 job, int i, Object obj) {
        return v1_2.b(job, i, obj);
    }

    public static final void c(kotlin.coroutines.g_2 context, CancellationException cause) {
        v1_2.c(context, cause);
    }

    public static void d(kotlin.coroutines.g_2 context, CancellationException cause, int i, Object obj) {
        v1_2.d(context, cause, i, obj);
    }

    public static final void e(kotlin.coroutines.g_2 context) {
        v1_2.e(context);
    }

    public static final void f(q1_2 job) {
        v1_2.f(job);
    }
}
