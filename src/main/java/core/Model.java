package core;

/**
 * What a chat feed opened from a meet or a comment carries as its target (ModelHolder wraps the
 * attachable item).
 */
public interface Model {
}
