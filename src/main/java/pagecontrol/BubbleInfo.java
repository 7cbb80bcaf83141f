package pagecontrol;

/**
 * The comment bubble a page asks its PageControl to show (showBubbleInfo).
 */
public class BubbleInfo {
}
