package core;

/**
 * An object of the SDK's model handed to the host app along with a chat message (see
 * com.belrazo.binder.ui.meet.ModelHolder).

 * What a chat feed opened from a meet or a comment carries as its target (ModelHolder wraps the
 * attachable item).
 */
public interface Model {
}
