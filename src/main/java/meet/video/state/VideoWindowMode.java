/*
 * Three video window layouts, each carrying a fixed integer code from 0 to 2.
 */
package meet.video.state;

public enum VideoWindowMode {
    kAVVideoWindowModeNormal(0),
    kAVVideoWindowModePresenting(1),
    kAVVideoWindowModeThumbs(2);

    private int value;

    private VideoWindowMode(int value) {
        this.value = value;
    }
}
