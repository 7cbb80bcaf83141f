package drawable;

/**
 * A drawable that acts only while an image view shows it (an animation, say): TintedImageView
 * activates the drawable it is given, and each drawable inside a LayerDrawable, and deactivates
 * the one it replaces.
 */
public interface ActivatableDrawable {
    void setActivated(boolean activated);
}
