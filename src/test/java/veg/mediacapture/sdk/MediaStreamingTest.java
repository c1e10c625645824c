/*
 * Drives MediaStreaming as an RTMP publisher and as an RTSP server over loopback sockets. Each
 * instance comes from streaming(), set up for 64x64 video at 25 fps with audio. An RTMP run needs
 * a listener first: FFmpeg, opened in listen mode on another thread, acts as the server and
 * reports what arrived. The RTSP tests connect a plain socket as the client and read the
 * per-channel client list, fps and bit rate. The bit rate is checked against the byte counts that
 * putAudio and putVideo return.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.MediaCaptureConfig.StreamerTypes;

@RunWith(RobolectricTestRunner.class)
public class MediaStreamingTest {
    static MediaStreaming streaming(int type, String url) {
        MediaStreaming ms = new MediaStreaming();
        ms.setUrl(url);
        ms.setServerType(type);
        ms.setVideoParams(64, 64, 25, 300000);
        ms.setAudioParams(true, 44100, TestMedia.AUDIO_CONFIG, 86018);
        return ms;
    }

    /** Job 14, publishing: H.264 and AAC reach an RTMP listener on 127.0.0.1 with their times. */
    @Test
    public void publishesToRtmp() throws Exception {
        String url = "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/x";
        // A one-element array lets the listener lambda hand its result back to the test thread.
        String[] got = new String[1];
        Thread listener = new Thread(() -> got[0] = TestMedia.read(url, true));
        listener.start();
        MediaStreaming ms = streaming(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), url);
        // start fails until the listener thread has its socket open, so it is retried every 100 ms
        // for up to about 5 s.
        for (int i = 0; i < 50 && ms.start() != 0; i++) Thread.sleep(100);
        ms.putHeaderVideo(TestMedia.spsPps, null);
        for (int i = 0; i < 25; i++) {
            ms.putAudio(TestMedia.audio(i * 40));
            ms.putVideo(TestMedia.video.get(i));
        }
        ms.stop();
        // The join is bounded; if the listener never returns, got[0] stays null and the assert
        // fails instead of hanging.
        listener.join(20000);
        assertEquals("aac 25 960, h264 25 960", got[0]);
    }

    /** Job 14, RTSP server: a client that connects is listed; fps and bit rate follow the frames. */
    @Test
    public void servesRtsp() throws Exception {
        int port = TestMedia.freePort();
        MediaStreaming ms = streaming(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), "rtsp://127.0.0.1:" + port + "/ch0");
        assertEquals(0, ms.start());
        try (Socket client = new Socket("127.0.0.1", port)) {
            // Waits up to about 5 s for the server to list the connected socket.
            for (int i = 0; i < 50 && ms.getRTSPClients(0).length == 0; i++) Thread.sleep(100);
            assertEquals(1, ms.getRTSPClients(0).length);
            ms.putHeaderVideo(TestMedia.spsPps, null);
            long bits = 0;
            for (int i = 0; i < 50; i++) {
                int bytes = ms.putAudio(TestMedia.audio(i * 40)) + ms.putVideo(TestMedia.video.get(i));
                // Only the second 25 frames are summed, which is one second at 25 fps. Each call
                // returns the bytes it took, so the expected bit rate is 8 times those bytes.
                if (i >= 25) bits += 8 * bytes;
            }
            assertEquals(25, ms.getRTSPFps(0));
            assertEquals(bits, ms.getRTSPBitRate(0));
            assertEquals(0, ms.getRTSPFps(1));
        }
        ms.stop();
    }

    /** Each session waits for its own header: audio before it is dropped, video refused; audio turned on late is ignored. */
    @Test
    public void waitsForHeaderEachSession() throws Exception {
        int port = TestMedia.freePort();
        MediaStreaming ms = streaming(StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), "rtsp://127.0.0.1:" + port + "/ch0");
        for (int run = 0; run < 2; run++) {
            assertEquals(0, ms.start());
            ms.setAudioParams(true, 44100, TestMedia.AUDIO_CONFIG, 86018);
            assertEquals(0, ms.putAudio(TestMedia.audio(0)));
            assertEquals(-2, ms.putVideo(TestMedia.video.get(0)));
            ms.putHeaderVideo(TestMedia.spsPps, null);
            // In run 0 audio was on at start, so the 40-byte packet is taken. Run 1 starts after
            // audio was turned off at the end of run 0, so turning it on late is ignored and 0
            // comes back.
            assertEquals(run == 0 ? 40 : 0, ms.putAudio(TestMedia.audio(0)));
            assertTrue(ms.putVideo(TestMedia.video.get(0)) > 0);
            ms.stop();
            // Turns audio off before the next start, so the late setAudioParams in run 1 meets a
            // session that began without audio.
            ms.setAudioParams(false, 44100, TestMedia.AUDIO_CONFIG, 86018);
        }
    }

    /** Error path: with nothing listening at the URL, start gives -5, the stream thread's status. */
    @Test
    public void startFailsWithNoListener() throws Exception {
        MediaStreaming ms = streaming(StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/x");
        assertEquals(-5, ms.start());
        assertFalse(ms.isStarted());
    }
}
