/*
 * Builds a probe MP4 holding an avcC box so MP4Config can supply the SPS and PPS. It then feeds
 * H264Packetizer a piped stream shaped like MediaRecorder output: an ftyp box, an mdat header,
 * then NAL units each after a 4-byte length. RTP packets are caught on a loopback UDP socket and
 * their headers, sequence numbers and sizes are checked. Each unit is rebuilt from a single packet
 * or from FU-A fragments and compared with what was sent. Finally, the frames handed to the
 * callback are checked: the parameter-set frame first, then start-code-prefixed units.
 */
package veg.mediacapture.sdk.streaming.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Config;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/**
 * The packetizer of the capture path below API 21: MediaRecorder's MP4 output in, RTP and frames
 * out. Joins the build when MediaCapture compiles (H264Packetizer calls MediaCapture.get_clip_str2).
 */
@RunWith(RobolectricTestRunner.class)
public class H264PacketizerTest {
    static final byte[] SPS = {0x67, 0x42, 0x00, 0x1e, (byte) 0xab};
    static final byte[] PPS = {0x68, (byte) 0xce, 0x38, (byte) 0x80};
    static final byte[] START = {0, 0, 0, 1};

    final List<VideoFrame> frames = Collections.synchronizedList(new ArrayList<>());

    @Test
    public void sendsRtpAndHandsFramesToTheCallback() throws Exception {
        File probe = File.createTempFile("probe", ".mp4");
        try (FileOutputStream f = new FileOutputStream(probe)) {
            // A free box comes before the avcC box, which carries the SPS and PPS, each after its
            // 2-byte length.
            f.write(concat(new byte[] {0, 0, 0, 8, 'f', 'r', 'e', 'e', 0, 0, 0, 27, 'a', 'v', 'c', 'C',
                    1, 0x42, 0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 5}, SPS, new byte[] {1, 0, 4}, PPS));
        }
        MediaCaptureConfig main = new MediaCaptureConfig();
        main.setUseAVSync(false);
        DatagramSocket rx = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        rx.setSoTimeout(5000);
        PipedOutputStream out = new PipedOutputStream();
        H264Packetizer p = new H264Packetizer();
        // The pipe buffer is large so the test's writes do not block while the packetizer lags
        // behind.
        p.setInputStream(new PipedInputStream(out, 1 << 16));
        p.setDestination(InetAddress.getLoopbackAddress(), rx.getLocalPort());
        p.setStreamConfig(new MP4Config(probe.getPath()), main, 1000000, callback());
        p.start(SystemClock.elapsedRealtime());
        // An 8-byte ftyp box, then an mdat header whose size field is 0; the units follow it.
        out.write(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p', 0, 0, 0, 0, 'm', 'd', 'a', 't'});
        // An SEI unit first, so the packetizer searches for the key frame, whose length comes alone.
        out.write(concat(new byte[] {0, 0, 0, 10}, nal(0x06, 10)));

        byte[][] nals = {nal(0x65, 100), nal(0x41, 3000), nal(0x41, 50), nal(0x41, 60)};
        int seq = -1;
        for (byte[] nal : nals) {
            // The simulated clock moves 150 ms before each unit so frame times rise.
            ShadowSystemClock.advanceBy(Duration.ofMillis(150));
            out.write(ByteBuffer.allocate(4).putInt(nal.length).array());
            out.flush();
            // Writing the length, pausing, then writing the body makes the length arrive in a read
            // of its own.
            Thread.sleep(100);
            out.write(nal);
            out.flush();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            boolean last = false;
            while (!last) {
                DatagramPacket pkt = new DatagramPacket(new byte[1500], 1500);
                rx.receive(pkt);
                byte[] b = Arrays.copyOf(pkt.getData(), pkt.getLength());
                // 0x80 is RTP version 2 with no padding, extension or CSRC. The low 7 bits of byte
                // 1 hold payload type 96, and its top bit is the marker.
                assertEquals(0x80, b[0] & 0xff);
                assertEquals(96, b[1] & 0x7f);
                int s = ((b[2] & 0xff) << 8) | (b[3] & 0xff);
                // Sequence numbers run on by one across all units, not only within one unit.
                assertTrue(seq < 0 || s == seq + 1);
                seq = s;
                assertTrue(b.length <= 1400);
                last = (b[1] & 0x80) != 0;
                // The 100, 50 and 60-byte units each come in one packet with the marker set. The
                // 3000-byte unit is split into FU-A fragments.
                if (nal.length <= 1386) {
                    assertTrue(last);
                    got.write(b, 12, b.length - 12);
                } else {
                    // FU-A: indicator with the unit's NRI and type 28, header with start/end bits.
                    assertEquals((nal[0] & 0x60) | 28, b[12]);
                    // The unit's own header is rebuilt from the indicator's F and NRI bits and the
                    // FU header's type. For a 0x41 unit, the indicator is 0x5C and the FU header
                    // is 0x81 on the first fragment and 0x41 on the last.
                    if (got.size() == 0) got.write((b[12] & 0xe0) | (b[13] & 0x1f));
                    // Before the first payload, got holds only the rebuilt header, so a size of 1
                    // marks the first fragment.
                    assertEquals((got.size() == 1 ? 0x80 : 0) | (last ? 0x40 : 0) | (nal[0] & 0x1f), b[13] & 0xff);
                    got.write(b, 14, b.length - 14);
                }
            }
            assertArrayEquals(nal, got.toByteArray());
        }

        long deadline = System.currentTimeMillis() + 5000;
        while (frames.size() < nals.length && System.currentTimeMillis() < deadline) Thread.sleep(20);
        p.stop();
        // SPS and PPS first, then each unit with a start code, with rising times.
        assertEquals(4, frames.get(0).flags);
        assertArrayEquals(concat(START, SPS, START, PPS), bytes(frames.get(0)));
        // Only the first three units are checked, and only the IDR unit counts as a key frame.
        for (int i = 0; i < nals.length - 1; i++) {
            VideoFrame vf = frames.get(i + 1);
            assertArrayEquals(concat(START, nals[i]), bytes(vf));
            assertEquals(START.length + nals[i].length, vf.frame_size);
            assertEquals(i == 0, vf.is_key);
            if (i > 0) assertTrue(vf.pts > frames.get(i).pts);
        }
    }

    static byte[] nal(int header, int length) {
        byte[] b = new byte[length];
        // The bytes depend on position, so a lost, repeated or misplaced byte shows up in the
        // comparison.
        for (int i = 1; i < length; i++) b[i] = (byte) (i * 7 + 1);
        b[0] = (byte) header;
        return b;
    }

    static byte[] concat(byte[]... parts) throws Exception {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p);
        return o.toByteArray();
    }

    static byte[] bytes(VideoFrame vf) {
        ByteBuffer b = vf.framebuf.duplicate();
        // Reads from 0 to the limit on a duplicate, so the whole frame is read wherever the
        // producer left the position, and the callback's buffer is not moved.
        b.rewind();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    InternalDataCallback callback() {
        return new InternalDataCallback() {
            // Only video frames are kept; the other callbacks are ignored.
            public void OnMediaFrameVideo(VideoFrame vf) { frames.add(vf); }
            public void OnMediaCodecFrame(int type, int size, ByteBuffer bb, MediaCodec.BufferInfo bi) {}
            public void OnMediaFrameAudio(AudioPacket ap) {}
            public void OnUpdateDuration(long duration, boolean finish) {}
            public void OnCameraDied() {}
            public void OnCameraSurfaceReady(SurfaceTexture st) {}
            public void OnCameraSurfaceChanged(SurfaceTexture st, int w, int h) {}
            public void OnRenderStateChanged(int state) {}
        };
    }
}
