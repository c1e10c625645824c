/*
 * Publishes microphone-only AAC audio to a local RTMP address and checks what a reader on that
 * address receives. The reader starts first on a free port so it is listening before the capture
 * opens. The capture then runs until its last audio PTS reaches 1000. After that the stream status
 * must be 0 and the reader's report must match "aac" followed by two numbers.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.MediaCaptureConfig.CaptureModes;

/** Audio-only capture: the microphone's AAC, with no video encoder to mux it, is published over RTMP. */
@RunWith(RobolectricTestRunner.class)
public class MediaCaptureAudioOnlyTest implements MediaCaptureCallback {
    /**
     * Both callback methods ignore their input and return 0.
     */
    public int OnCaptureStatus(int status) {
        return 0;
    }

    public int OnCaptureReceiveData(ByteBuffer b, int size, int flags, long pts) {
        return 0;
    }

    @Test(timeout = 60000)
    public void publishAudioOnly() throws Exception {
        TestMedia.microphone();
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setCaptureMode(CaptureModes.PP_MODE_AUDIO.val());
        config.setAudioFormat("audio/mp4a-latm");
        config.setAudioChannels(1);
        String url = "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/a";
        config.setUrl(url);
        CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> TestMedia.read(url, true));
        // Gives the asynchronous reader time to start listening before the capture connects.
        Thread.sleep(200);
        MediaCapture capture = new MediaCapture(Robolectric.buildActivity(Activity.class).setup().get(), null);
        assertEquals(0, capture.Open(config, this));
        capture.Start();
        // Polls at most 500 times, 20 ms apart, which is about 10 s, and stops early once the
        // audio PTS reaches 1000.
        for (int i = 0; i < 500 && capture.getLastAudioPTS() < 1000; i++) Thread.sleep(20);
        assertEquals(0, capture.getStreamStatus());
        capture.Stop();
        // The reader is given up to 10 s to finish after Stop().
        assertTrue(got.get(10, TimeUnit.SECONDS).matches("aac \\d+ \\d+"));
        capture.Close();
    }
}
