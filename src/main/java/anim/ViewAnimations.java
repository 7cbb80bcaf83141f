package anim;

import android.view.View;

/**
 * Short view animations of the scan screens.
 */
public final class ViewAnimations {
    private static final long DURATION_MS = 200L;

    private ViewAnimations() {
    }

    /** Fades the view to the given alpha (0 hides it, 1 shows it fully). */
    public static void animate(View view, float alpha) {
        view.animate().cancel();
        view.animate().alpha(alpha).setDuration(DURATION_MS).start();
    }
}
