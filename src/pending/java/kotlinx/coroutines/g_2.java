package kotlinx.coroutines;

/**
 * Every method here forwards its arguments unchanged to the same-letter method of i_2 or h_2, so a
 * signature change there needs the same change here.
 */
public final class g_2 {
    public static final q1_2 a(j0_2 scope, kotlin.coroutines.g_2 context, l0_2 start,
            vt.p_2<? super j0_2, ? super kotlin.coroutines.d_2<? super mt.y_2>, ? extends Object> block) {
        return i_2.a(scope, context, start, block);
    }

    public static q1_2 b(j0_2 scope, kotlin.coroutines.g_2 context, l0_2 start, vt.p_2 block, int i, Object obj) {
        return i_2.b(scope, context, start, block, i, obj);
    }

    /**
     * Declares InterruptedException, so callers must catch or rethrow it even though nothing here
     * throws it directly.
     */
    public static final <T> T c(kotlin.coroutines.g_2 context,
            vt.p_2<? super j0_2, ? super kotlin.coroutines.d_2<? super T>, ? extends Object> block)
            throws InterruptedException {
        return h_2.a(context, block);
    }

    public static Object d(kotlin.coroutines.g_2 context, vt.p_2 block, int i, Object obj) throws InterruptedException {
        return h_2.b(context, block, i, obj);
    }

    public static final <T> Object e(kotlin.coroutines.g_2 context,
            vt.p_2<? super j0_2, ? super kotlin.coroutines.d_2<? super T>, ? extends Object> block,
            kotlin.coroutines.d_2<? super T> completion) {
        return i_2.c(context, block, completion);
    }
}
