/*
 * Checks how MediaCaptureConfig keeps a URL and port for each streamer type, both main and
 * secondary, and how its copy constructor and resetToDefault() behave. It also checks port parsing
 * when a URL is malformed. A third test shows that MLog lowers its level to Log.ASSERT in a
 * non-debuggable application. To do that it clears MLog's cached debug-key flag before and after,
 * so the check is redone from the context.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import veg.mediacapture.sdk.MediaCaptureConfig.StreamerTypes;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureConfigTest {
    /**
     * Streamer-type values passed as the first argument of the per-type URL, port and on-flag
     * methods.
     */
    static final int RTMP = StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
    static final int RTSP = StreamerTypes.STREAM_TYPE_RTSP_SERVER.val();

    /** Job 1: URL and port per streamer type, the copy that Open makes, and resetToDefault. */
    @Test
    public void configureCopyAndReset() {
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setUrl(RTMP, "rtmp://127.0.0.1:1936/live/x");
        config.setUrl(RTSP, "rtsp://@:5541");
        config.setUrlSec(RTMP, "rtmp://127.0.0.1:1937/live/y");
        config.setVideoBitrate(700);
        // Sets the flag that the test reads back at the end with _getStreamingOn(RTMP, false), to
        // show the original keeps it.
        config._setStreamingOn(RTMP, false, true);
        config.setSecureStreaming(true, "cert.pem", "key.pem");

        MediaCaptureConfig copy = new MediaCaptureConfig(config);
        assertEquals("rtmp://127.0.0.1:1936/live/x", copy.getUrl(RTMP));
        assertEquals(1936, copy.getPort(RTMP));
        assertEquals(5541, copy.getPort(RTSP));
        assertTrue(copy.getUrl(RTSP).matches("rtsp://.*:5541/ch0"));
        assertEquals("rtmp://127.0.0.1:1937/live/y", copy.getUrlSec(RTMP));
        assertEquals(1937, copy.getPortSec(RTMP));
        assertEquals(700, copy.getVideoBitrate());
        assertEquals("cert.pem", copy.getSSLCert());
        assertEquals("key.pem", copy.getSSLKey());
        copy.print();

        // Only the copy is reset: URLs become empty, the port becomes 5540 and the video bitrate
        // becomes 1000.
        copy.resetToDefault();
        assertEquals("", copy.getUrl(RTMP));
        assertEquals("", copy.getUrl(RTSP));
        assertEquals(5540, copy.getPort(RTMP));
        assertEquals(1000, copy.getVideoBitrate());
        // The original keeps its own URLs, ports and on-flags.
        assertEquals("rtmp://127.0.0.1:1936/live/x", config.getUrl(RTMP));
        // The original still has its secondary port 1937 after the copy's reset, so the copy holds
        // its own values.
        assertEquals(1937, config.getPortSec(RTMP));
        assertTrue(config._getStreamingOn(RTMP, false));
    }

    /** A URL whose port does not parse keeps the port that was there. */
    @Test
    public void badPortKeepsPrevious() {
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setUrl(RTMP, "rtmp://127.0.0.1:1936/live");
        // "abc" does not parse as a port, so 1936 from the line before stays.
        config.setUrl(RTMP, "rtmp://127.0.0.1:abc/live");
        assertEquals(1936, config.getPort(RTMP));
        // With no host:port part at all, the port reads 5540, the same value resetToDefault()
        // gives.
        config.setUrl(RTMP, "rtmp/nohost");
        assertEquals(5540, config.getPort(RTMP));
    }

    /** In a release (non-debuggable) application a logger made once the context is set prints nothing. */
    @Test
    public void releaseBuildLogsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Clears FLAG_DEBUGGABLE so the application looks like a release build.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        Field cached = MLog.class.getDeclaredField("isSignedWithDebugKey");
        cached.setAccessible(true);
        // Clears the cached debug-key check so MLog recomputes it from the context set next.
        cached.set(null, null);
        MLog.app = app;
        // The DEBUG level asked for is replaced by Log.ASSERT.
        assertEquals(Log.ASSERT, new MLog("MLogTest", Log.DEBUG).level);
        // Cleared again so later tests do not inherit the release-build result.
        cached.set(null, null);
    }
}
