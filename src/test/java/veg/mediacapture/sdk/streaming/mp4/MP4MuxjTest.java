/*
 * Feeds MP4Muxj an SPS, a PPS and three frames, then checks the bytes in the saved file. The first
 * key frame starts the muxer, and frames put after pause do not reach the file.
 */
package veg.mediacapture.sdk.streaming.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved file of the packetizer: SPS, PPS and frames into MediaMuxer, none after pause. */
@RunWith(RobolectricTestRunner.class)
public class MP4MuxjTest {
    @Test
    public void writesFramesThroughMediaMuxerUntilPaused() throws Exception {
        File file = File.createTempFile("hrv", ".mp4");
        MP4Muxj mux = new MP4Muxj(file.getPath(), 1280, 720);
        // Buffers are left as the packetizer leaves them: filled, position at the end.
        mux.putSPS(ByteBuffer.allocate(9).put(new byte[] {0, 0, 0, 1, 0x67, 0x42, 0, 0x1e, 1}));
        mux.putPPS(ByteBuffer.allocate(8).put(new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80}));
        byte[] key = {0, 0, 0, 1, 0x65, 1, 2, 3};
        byte[] inter = {0, 0, 0, 1, 0x41, 4, 5};
        // IsStarted turns true once this key frame at pts 0 has been put.
        mux.putFrame(frame(key, true, 0));
        assertTrue(mux.IsStarted());
        mux.putFrame(frame(inter, false, 3000));
        mux.pause();
        mux.putFrame(frame(inter, false, 6000));
        mux.stop();
        assertFalse(mux.IsStarted());
        byte[] both = new byte[key.length + inter.length];
        System.arraycopy(key, 0, both, 0, key.length);
        System.arraycopy(inter, 0, both, key.length, inter.length);
        // The expected file content is the two frames' bytes back to back. Neither the SPS and PPS
        // nor the frame put after pause appear.
        assertArrayEquals(both, Files.readAllBytes(file.toPath()));
    }

    static VideoFrame frame(byte[] data, boolean key, long pts) {
        VideoFrame vf = new VideoFrame();
        // put leaves the position at the end, as the packetizer does, so frame_size carries the
        // length.
        vf.framebuf = ByteBuffer.allocate(data.length).put(data);
        vf.is_key = key;
        vf.frame_size = data.length;
        vf.pts = pts;
        return vf;
    }
}
