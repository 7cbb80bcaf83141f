/*
 * Writes HTTP/2 frames: the connection preface, headers, data, settings, ping, stream reset,
 * go-away and window updates, which are the same kinds Http2Reader reports. Under HTTP/2 the
 * preface must be the first thing sent on a connection. flush is part of the contract, for pushing
 * written frames out. The writer is Closeable.
 */
package net.lorralin;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Settings;
import okio.Buffer;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface Http2Writer extends Closeable {

    void connectionPreface() throws IOException;

    int maxDataFrameSize();

    void headersFrame(boolean outFinished, boolean inFinished, int streamId,
                      int associatedStreamId, List<Header> headerBlock) throws IOException;

    void applySettings(Settings settings) throws IOException;

    void ping(boolean ack, int payload1, int payload2) throws IOException;

    void rstStreamFrame(int streamId, ErrorCode errorCode) throws IOException;

    void flush() throws IOException;

    void dataFrame(boolean outFinished, int streamId, Buffer source, int byteCount)
            throws IOException;

    void settingsFrame(Settings settings) throws IOException;

    /**
     * The error code and the optional debug bytes tell the peer why the connection is closing.
     */
    void goAway(int lastGoodStreamId, ErrorCode errorCode, byte[] debugData) throws IOException;

    void windowUpdateFrame(int streamId, long windowSizeIncrement) throws IOException;

}
