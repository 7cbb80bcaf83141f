package core;

/**
 * An object of the SDK's model handed to the host app along with a chat message (see
 * com.belrazo.binder.ui.meet.ModelHolder).
 */
public interface Model {
}
