package listeners;

/**
 * A value source that the host app can set on the SDK (meet URL, live chats); typed only, no
 * call of the SDK's goes through it.
 */
public interface Subject<T> {
}
