package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

/**
 * Each method forwards its arguments unchanged to the library's job functions (JobKt): a and b
 * Job(parent), c and d cancel(context, cause), e and f ensureActive. b and d fill in the default
 * (a null parent, a null cause) when bit 1 of i is set, as Kotlin's default arguments do.
 */
public final class u1_2 {
    public static final CompletableJob a(Job job) {
        return JobKt.Job(job);
    }

    public static CompletableJob b(Job job, int i, Object obj) {
        if ((i & 1) != 0) {
            job = null;
        }
        return JobKt.Job(job);
    }

    public static final void c(CoroutineContext context, CancellationException cause) {
        JobKt.cancel(context, cause);
    }

    public static void d(CoroutineContext context, CancellationException cause, int i, Object obj) {
        if ((i & 1) != 0) {
            cause = null;
        }
        JobKt.cancel(context, cause);
    }

    public static final void e(CoroutineContext context) {
        JobKt.ensureActive(context);
    }

    public static final void f(Job job) {
        JobKt.ensureActive(job);
    }
}
