package veg.mediacapture.sdk.streaming.mp4;

import java.nio.ByteBuffer;

/**
 * One encoded audio packet on its way to the streamers and recorders.
 */
public class AudioPacket {
    /**
     * Plain holder: fields are public and nothing is copied or checked.
     */
    public ByteBuffer bb;
    public long pts;
    public long duration;
}
