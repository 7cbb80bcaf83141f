/*
 * Four plain constants with no fields or methods of their own.
 */
package app.pdf.form;

/**
 * 音视频状态
 */
public enum MediaState {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING,
    ;
}
