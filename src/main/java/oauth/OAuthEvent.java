package oauth;

/**
 * Posted on the EventBus when an OAuth sign-in finishes; screens that started one subscribe to it.
 */
public class OAuthEvent {
}
