package pagecontrol;

/**
 * A camera shared onto a page. The page hands it to its PageControl when the camera starts
 * (onCameraSessionStarted) and when a camera capture is posted (showMessageInfo).
 */
public class CameraSession {
}
