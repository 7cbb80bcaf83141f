/*
 * Reads HTTP/2 frames. Each readFrame call passes what it reads to the given FrameHandler, which
 * has one method per frame kind: data, headers, settings and their acknowledgement, ping, window
 * update, stream reset, go-away, push promise and continuation. Frames therefore flow from the
 * reader into handler callbacks and are not returned. The reader is Closeable, so callers close it
 * when they are done.
 */
package net.lorralin;

import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Settings;
import okio.BufferedSource;
import okio.ByteString;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

public interface Http2Reader extends Closeable {
    boolean readFrame(Http2Reader.FrameHandler handler) throws IOException;

    interface FrameHandler {

        /**
         * Under HTTP/2, stream id 0 applies the increment to the whole connection rather than to
         * one stream.
         */
        void windowUpdate(int streamId, long windowSizeIncrement);

        void data(boolean inFinished, int streamId, BufferedSource source, int length)
                throws IOException;

        void headers(boolean inFinished, boolean outFinished, int streamId, int associatedStreamId,
                     List<Header> headerBlock, PriorityFrame priority);

        void rstStream(int streamId, ErrorCode errorCode);

        void settings(boolean clearPrevious, Settings settings);

        void settingsAck();

        /**
         * Together the two ints carry the 8-byte opaque payload of an HTTP/2 PING frame.
         */
        void ping(boolean ack, int payload1, int payload2);

        void goAway(int lastGoodStreamId, int errorCode, int debugDataLength,
                    boolean waitingConnection);

        void pushPromise(int streamId, int promisedStreamId, List<Header> requestHeaders)
                throws IOException;

        void continuation(int streamId, ErrorCode errorCode, ByteString debugData);
    }
}
