package branding;

import android.text.TextUtils;

import app.feed.CoreManager;
import com.belrazo.binder.model.entity.GroupObject;

/**
 * The logo look of the current organization.
 */
public final class LogoBranding {

    private LogoBranding() {
    }

    /**
     * True when the organization has no color logo of its own, so the logo view shows its initials
     * on the colored background instead.
     */
    public static boolean getLogoColor() {
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        return group == null || (TextUtils.isEmpty(group.getMainColorRectangleLogoLeft())
                && TextUtils.isEmpty(group.getMainColorSquareLogo()));
    }
}
