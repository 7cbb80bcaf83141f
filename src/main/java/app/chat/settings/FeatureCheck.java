/*
 * A single yes-or-no check for whether some feature is turned on.
 */
package app.chat.settings;

public interface FeatureCheck {

    boolean isEnabled();
}
