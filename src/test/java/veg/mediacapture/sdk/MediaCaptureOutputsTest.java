/*
 * Drives a MediaCapture view in video mode (320x240, bitrate 700) under Robolectric with shadowed
 * codecs. Encoder output is played in by calling OnMediaCodecFrame directly. The tests check four
 * things: raw transcoded frames, renderer transcoding through a third encoder, live and adaptive
 * bitrate, and audio share from pushed packets or the microphone. The callback records each
 * delivery in got as "size flags" and its bytes in data. Codecs.made and Codecs.params are static,
 * so setUp clears them, and tearDown closes any capture a test left open.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaRecorder;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import veg.mediacapture.sdk.MediaCaptureConfig.CaptureTransType;
import veg.mediacapture.sdk.MediaCaptureConfig.CaptureVideoResolution;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.EncodersTest.Codecs;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/** Jobs 8, 12 and 13 through MediaCapture: transcoding, live bitrate, audio share. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Codecs.class)
public class MediaCaptureOutputsTest {
    /** What the callback got: "size flags" of each OnCaptureReceiveData, and the bytes. */
    final List<String> got = new CopyOnWriteArrayList<>();
    final List<byte[]> data = new CopyOnWriteArrayList<>();
    final MediaCaptureCallback callback = new MediaCaptureCallback() {
        public int OnCaptureStatus(int status) { return 0; }
        public int OnCaptureReceiveData(ByteBuffer b, int size, int flags, long pts) {
            byte[] d = new byte[size];
            // duplicate() copies the bytes without moving the position of the buffer the capture
            // handed in.
            b.duplicate().get(d);
            data.add(d);
            got.add(size + " " + flags);
            return 0;
        }
    };
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final MediaCaptureConfig config = new MediaCaptureConfig();
    MediaCapture capture;
    CameraSurfaceRenderer renderer;

    @Before
    public void setUp() {
        Codecs.made.clear();
        Codecs.params.clear();
        config.setCaptureMode(MediaCaptureConfig.CaptureModes.PP_MODE_VIDEO.val());
        config.setVideoResolution(CaptureVideoResolution.VR_320x240);
        config.setVideoBitrate(700);
    }

    @After
    public void tearDown() {
        // The bitrate test closes its capture itself and sets the field to null, so it is not
        // closed twice.
        if (capture != null) capture.Close();
    }

    /** Opens the view in the activity, lays it out and plays the GL thread's surface creation. */
    void open() {
        capture = new MediaCapture(activity, null);
        activity.setContentView(capture);
        assertEquals(0, capture.Open(config, callback));
        shadowOf(Looper.getMainLooper()).idle();
        // Reads the private renderer so the test can call its GL callbacks by hand.
        renderer = ReflectionHelpers.getField(capture, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the encoders: SPS/PPS of the main (and secondary) one, then the first count of
     * TestMedia's frames on the main one, each padded with zeros to at least pad bytes.
     */
    void feed(int count, int pad) {
        MediaCodec.BufferInfo bi = new MediaCodec.BufferInfo();
        bi.set(0, TestMedia.spsPps.capacity(), 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // The SPS/PPS go in as a codec-config buffer with presentation time 0.
        capture.OnMediaCodecFrame(0, config.getVideoWidth(), TestMedia.spsPps.duplicate().rewind(), bi);
        if (config.isUseSec())
            capture.OnMediaCodecFrame(0, config.getSecVideoWidth() + 1, TestMedia.spsPps.duplicate().rewind(), bi);
        for (int i = 0; i < count; i++) {
            VideoFrame v = TestMedia.video.get(i);
            // The buffer is the larger of pad and the frame's size, zero-filled after the frame;
            // for example, a 300-byte frame with pad 1024 becomes 1024 bytes.
            ByteBuffer b = ByteBuffer.allocate(Math.max(pad, v.framebuf.capacity())).put(v.framebuf.duplicate().rewind());
            // Presentation time is 1,000,000 plus 1000 times the frame's pts, so pts 40 gives
            // 1,040,000.
            bi.set(0, b.capacity(), 1000000 + v.pts * 1000, v.is_key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            capture.OnMediaCodecFrame(0, config.getVideoWidth(), b.rewind(), bi);
        }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 1000 times, 10 ms apart (about 10 s), then asserts the condition so a
        // timeout fails the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    static boolean made(int w, int h) {
        for (MediaCodec c : Codecs.made) {
            try {
                // getInputFormat() throws IllegalStateException for a codec that is not configured
                // yet; such codecs are skipped.
                MediaFormat f = c.getInputFormat();
                if (f.getInteger(MediaFormat.KEY_WIDTH) == w && f.getInteger(MediaFormat.KEY_HEIGHT) == h) return true;
            } catch (IllegalStateException notConfigured) {
            }
        }
        return false;
    }

    /** A decoder that makes of each slice an I420 frame of its configured size: Y = column, U 0x40, V 0xC0. */
    static void yuvDecoder() {
        // The input buffer is 65536 bytes and the output buffer is 115200 bytes, enough for one
        // 320x240 I420 frame.
        ShadowMediaCodec.addDecoder(MediaCaptureConfig.TYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(1 << 16, 320 * 240 * 3 / 2,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int w, h;
                    public void onConfigured(MediaFormat f, android.view.Surface s, android.media.MediaCrypto c, int flags) {
                        w = f.getInteger(MediaFormat.KEY_WIDTH);
                        h = f.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // After a 4-byte start code, a NAL type of 7 marks the SPS, which produces
                        // no output.
                        if ((in.get(in.position() + 4) & 0x1f) == 7) return; // SPS/PPS give no picture
                        for (int i = 0; i < w * h; i++) out.put((byte) (i % w));
                        // The chroma is w*h/2 bytes: the first quarter-frame is U at 0x40 and the
                        // rest is V at 0xC0; for 160x120 that is 4800 of each.
                        for (int i = 0; i < w * h / 2; i++) out.put((byte) (i < w * h / 4 ? 0x40 : 0xC0));
                    }
                }));
    }

    @Test(timeout = 60000)
    public void transcodingHandsScaledFramesToTheCallback() throws Exception {
        yuvDecoder();
        config.setTransWidth(160);
        config.setTransHeight(120);
        config.setTransFps(5);
        config.setTransFormat(MediaCaptureConfig.TYPE_VIDEO_RAW);
        open();
        capture.StartTranscoding();
        feed(50, 0);
        // 2 s of frames thinned to 5 fps
        await(() -> got.size() == 10);
        // 160*120*3/2 = 28800 bytes per transcoded frame, with flags 0.
        assertEquals("28800 0", got.get(1));
        byte[] f = data.get(1);
        // The decoder writes Y equal to its 320-wide column, so after scaling to 160 wide the
        // second byte is 2.
        assertEquals(2, f[1]);
        // Byte 19200 = 160*120 is the first U byte.
        assertEquals(0x40, f[160 * 120]);
        // The last byte, 28799, lies in the V plane.
        assertEquals((byte) 0xC0, f[28799]);
        capture.StopTranscoding();
        // Frames fed after StopTranscoding() must add nothing, so the count stays at 10.
        feed(25, 0);
        Thread.sleep(200);
        assertEquals(10, got.size());
    }

    @Test(timeout = 60000)
    public void rendererTranscodingStartsTheThirdEncoder() throws Exception {
        config.setTransType(CaptureTransType.VT_RND_WND);
        config.setTransWidth(160);
        config.setTransHeight(120);
        open();
        capture.StartTranscoding();
        // A drawn frame makes the capture create its encoders: 160x120 for the transcode and
        // 320x240 for the main one.
        renderer.onDrawFrame(null);
        await(() -> made(160, 120) && made(320, 240));
        // the codec passes its input on: what the transcode encoder outputs reaches the callback
        for (MediaCodec c : Codecs.made)
            if (c.getInputFormat().getInteger(MediaFormat.KEY_WIDTH) == 160) {
                // Queues 77 bytes at time 40000 into the transcode codec; the shadow codec passes
                // them out unchanged.
                int i = c.dequeueInputBuffer(1000);
                c.getInputBuffer(i).put(new byte[77]);
                c.queueInputBuffer(i, 0, 77, 40000, 0);
            }
        renderer.onDrawFrame(null);
        await(() -> got.contains("77 0"));
        capture.StopTranscoding();
        // Nothing else was started, so stopping the transcode leaves the capture Stopped.
        assertEquals(MediaCapture.CaptureState.Stopped, capture.getState());
    }

    @Test(timeout = 60000)
    public void liveBitrateReachesTheEncodersAndAdaptsToQueuedFrames() throws Exception {
        String url = "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/x";
        // A reader on the RTMP URL gives the publisher a peer; it is joined at the end.
        Thread listener = new Thread(() -> TestMedia.read(url, true));
        listener.start();
        config.setUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), url);
        config.setVideoBitrateMode(MediaCaptureConfig.BITRATE_MODE_ADAPTIVE);
        // A secondary 176x144 stream adds a second encoder for the bitrate check.
        config.setUseSec(true);
        config.setSecVideoResolution(CaptureVideoResolution.VR_176x144);
        open();
        capture.Start();
        renderer.onDrawFrame(null);
        await(() -> made(320, 240) && made(176, 144));
        // an encoder takes the bitrate once its codec is started
        await(() -> {
            // The list is cleared on every try, because an encoder takes the bitrate only once its
            // codec is started; the loop ends when both encoders have taken it.
            Codecs.params.clear();
            capture.ApplyVideoBitrate(450, false);
            capture.ApplyVideoBitrate(200, true);
            return Codecs.params.size() == 2;
        });
        // Each entry is the encoder width and the bitrate in bit/s: 450 and 200 multiplied by
        // 1000.
        assertEquals("[320 450000, 176 200000]", Codecs.params.toString());

        // 5 s later, 1 KB frames queue up faster than they go out: far below the declared 700
        // kbit/s, so the control sets its floor, 400
        ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
        // Fifty 1024-byte frames after the 6 s clock jump.
        feed(50, 1024);
        // The adaptive control drops the main encoder to 400000 bit/s.
        await(() -> Codecs.params.contains("320 400000"));
        capture.Close();
        capture = null;
        // Waits up to 20 s for the reader to finish after Close().
        listener.join(20000);
    }

    @Test(timeout = 60000)
    public void audioShareHandsPushedOrRecordedAudioToTheCallback() throws Exception {
        // With no share running, the source reads -1 and a push is refused with -1.
        assertEquals(-1, MediaCapture.getAudioShare_Source());
        assertEquals(-1, MediaCapture.pushAudioSharePacket(ByteBuffer.allocate(4), 4, 0));
        int mono = AudioFormat.CHANNEL_IN_MONO, pcm16 = AudioFormat.ENCODING_PCM_16BIT;
        // Push source at 8000 Hz, mono, 16-bit PCM, with a 320-byte buffer.
        assertEquals(0, MediaCapture.startAudioShare(MediaCapture.SOURCE_AUDIO_PUSH, 8000, mono, pcm16, 320, callback));
        // The source reads back as 171. 16 and 2 are Android's values for CHANNEL_IN_MONO and
        // ENCODING_PCM_16BIT.
        assertEquals("171 8000 16 2 320", MediaCapture.getAudioShare_Source() + " " + MediaCapture.getAudioShare_SampleRate()
                + " " + MediaCapture.getAudioShare_Channels() + " " + MediaCapture.getAudioShare_AudioFormat()
                + " " + MediaCapture.getAudioShare_BufferSize());
        assertEquals(0, MediaCapture.pushAudioSharePacket(ByteBuffer.wrap(new byte[] {1, 2, 3, 4}), 4, 5));
        // The pushed packet reaches the callback as 4 bytes with flags 0, and its second byte is
        // 2.
        assertEquals("[4 0]", got.toString());
        assertEquals(2, data.get(0)[1]);

        // another source: the microphone (all 7s, a buffer each 5 ms) is read, and pushing is refused
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer b, int size, boolean blocking) {
                for (int i = 0; i < size; i++) b.put(i, (byte) 7);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        assertEquals(0, MediaCapture.startAudioShare(MediaRecorder.AudioSource.MIC, 8000, mono, pcm16, 320, callback));
        // While the microphone source is active, a push returns -2.
        assertEquals(-2, MediaCapture.pushAudioSharePacket(ByteBuffer.allocate(4), 4, 0));
        await(() -> got.size() > 3);
        // Index 0 is the earlier pushed packet, so index 1 is the first 320-byte microphone
        // buffer, all 7s.
        assertEquals("320 0", got.get(1));
        assertEquals(7, data.get(1)[319]);
        assertEquals(0, MediaCapture.stopAudioShare(callback));
        Thread.sleep(100);
        // The count is taken after a 100 ms pause and must not grow during the next 200 ms.
        int n = got.size();
        Thread.sleep(200);
        assertEquals(n, got.size());
        // A second stop with no share running returns -1.
        assertEquals(-1, MediaCapture.stopAudioShare(callback));
    }
}
