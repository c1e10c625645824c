package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * One encoded H.264 access unit on its way to the streamers and recorders. flags: 4 marks the
 * SPS/PPS frame, 2 the last frame of a batch.
 */
public class VideoFrame {
    public ByteBuffer framebuf;
    /**
     * Counts the start codes too, e.g. a 1500-byte NAL unit with its 4-byte start code gives 1504.
     */
    public int frame_size;
    public boolean is_key;
    public int width;
    /**
     * In 90 kHz ticks when handed to the muxers, in milliseconds when handed to the callback.
     */
    public long pts;
    public int flags;
    public int frame_num;

    public VideoFrame() {
    }

    /** Copies the fields; the buffer is shared until the caller gives the copy its own. */
    public VideoFrame(VideoFrame src) {
        framebuf = src.framebuf;
        frame_size = src.frame_size;
        is_key = src.is_key;
        width = src.width;
        pts = src.pts;
        flags = src.flags;
        frame_num = src.frame_num;
    }
}
