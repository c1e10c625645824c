package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import veg.mediacapture.sdk.MediaCaptureConfig.StreamerTypes;

@RunWith(RobolectricTestRunner.class)
public class MediaCaptureConfigTest {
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

        MediaCaptureConfig copy = new MediaCaptureConfig(config);
        assertEquals("rtmp://127.0.0.1:1936/live/x", copy.getUrl(RTMP));
        assertEquals(1936, copy.getPort(RTMP));
        assertEquals(5541, copy.getPort(RTSP));
        assertTrue(copy.getUrl(RTSP).matches("rtsp://.*:5541/ch0"));
        assertEquals("rtmp://127.0.0.1:1937/live/y", copy.getUrlSec(RTMP));
        assertEquals(1937, copy.getPortSec(RTMP));
        assertEquals(700, copy.getVideoBitrate());
        copy.print();

        copy.resetToDefault();
        assertEquals("", copy.getUrl(RTMP));
        assertEquals("", copy.getUrl(RTSP));
        assertEquals(5540, copy.getPort(RTMP));
        assertEquals(1000, copy.getVideoBitrate());
    }

    /** A URL whose port does not parse keeps the port that was there. */
    @Test
    public void badPortKeepsPrevious() {
        MediaCaptureConfig config = new MediaCaptureConfig();
        config.setUrl(RTMP, "rtmp://127.0.0.1:1936/live");
        config.setUrl(RTMP, "rtmp://127.0.0.1:abc/live");
        assertEquals(1936, config.getPort(RTMP));
        config.setUrl(RTMP, "rtmp/nohost");
        assertEquals(5540, config.getPort(RTMP));
    }
}
