package pagecontrol;

/**
 * The annotation tool mode a page reports to its PageControl (onToolModeChanged).
 */
public class ToolMode {
}
