/*
 * Runs the camera and offscreen renderers, AudioEncoderCore and G711 under Robolectric, with
 * MediaCodec shadowed by Codecs. Codecs logs every codec made, every video bitrate change and
 * every release into static lists. A fake microphone set up in setUp feeds a steady sample value
 * of 1000, so the audio bytes that come out can be predicted. Renderer tests poll through await
 * until encoder threads have configured or released both the main and secondary H.264 codecs,
 * compared as sorted format lines. Frames and render states come back through Calls.
 */
package veg.mediacapture.sdk.recordmc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.MediaCaptureConfig.CaptureVideoResolution;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/** Jobs 4, 11 and 12: the audio and video encoders as the renderers start, drive and stop them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EncodersTest.Codecs.class)
public class EncodersTest {
    /** Keeps every codec made and released, and the "width bitrate" of each video bitrate set on one. */
    @Implements(MediaCodec.class)
    public static class Codecs extends ShadowMediaCodec {
        /**
         * The lists are static because Robolectric makes one shadow per codec; they collect across
         * all codecs and are cleared in setUp. They are copy-on-write because encoder threads add
         * while the test thread reads.
         */
        public static final List<MediaCodec> made = new CopyOnWriteArrayList<>();
        public static final List<String> params = new CopyOnWriteArrayList<>();
        public static final List<MediaCodec> released = new CopyOnWriteArrayList<>();
        /**
         * The MediaCodec this shadow belongs to, injected by Robolectric.
         */
        @RealObject MediaCodec codec;

        @Override @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
            // The shadow's own constructor runs first, and only then is the codec logged.
            super.__constructor__(name, nameIsType, encoder);
            made.add(codec);
        }

        @Implementation
        protected void setParameters(Bundle b) {
            // Logs the configured width with the requested bitrate, for example "640 450000". The
            // width comes from the input format, so this needs configure to have run.
            params.add(codec.getInputFormat().getInteger(MediaFormat.KEY_WIDTH) + " "
                    + b.getInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE));
        }

        @Implementation
        protected void native_release() {
            // Logs the codec at release; videoFormats later reads its input format.
            released.add(codec);
        }
    }

    /** What the encoders hand on: frames (type, id, bytes) and render states. */
    static class Calls implements InternalDataCallback, MediaCaptureCallback {
        /**
         * frames and bytes are parallel lists: the same index holds the tag and the copied payload
         * of one frame.
         */
        final List<String> frames = new CopyOnWriteArrayList<>();
        final List<byte[]> bytes = new CopyOnWriteArrayList<>();
        final List<Integer> states = new CopyOnWriteArrayList<>();

        public void OnMediaCodecFrame(int type, int id, ByteBuffer bb, MediaCodec.BufferInfo bi) {
            byte[] b = new byte[bi.size];
            // duplicate() reads from bi.offset without moving the encoder's buffer position. The
            // bytes are copied so the test keeps them after the callback returns.
            bb.duplicate().position(bi.offset).get(b);
            frames.add(type + ":" + id);
            bytes.add(b);
        }
        public void OnRenderStateChanged(int state) { states.add(state); }
        public void OnMediaFrameVideo(VideoFrame vf) {}
        public void OnMediaFrameAudio(AudioPacket vp) {}
        public void OnUpdateDuration(long d, boolean f) {}
        public void OnCameraDied() {}
        public void OnCameraSurfaceReady(SurfaceTexture st) {}
        public void OnCameraSurfaceChanged(SurfaceTexture st, int w, int h) {}
        public int OnCaptureStatus(int status) { return 0; }
        public int OnCaptureReceiveData(ByteBuffer b, int size, int flags, long pts) { return 0; }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Calls calls = new Calls();
    final MediaCaptureConfig config = new MediaCaptureConfig();

    @Before
    public void setUp() {
        // The lists are static, so without clearing, entries from an earlier test would show up
        // here.
        Codecs.made.clear();
        Codecs.params.clear();
        Codecs.released.clear();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Main stream: 640x480 at 700 kbit/s, 25 fps, key interval 2. Secondary: 320x240 at 300
        // kbit/s, 15 fps, key interval 3. BOTH shows these values with bitrates in bit/s.
        config.setAudioChannels(1);
        config.setVideoResolution(CaptureVideoResolution.VR_640x480);
        config.setVideoBitrate(700);
        config.setVideoFramerate(25);
        config.setVideoKeyFrameInterval(2);
        config.setUseSec(true);
        config.setSecVideoResolution(CaptureVideoResolution.VR_320x240);
        config.setSecVideoBitrate(300);
        config.setSecVideoFramerate(15);
        config.setSecVideoKeyFrameInterval(3);
        // the microphone hears a steady 1000 (little-endian 16-bit), one buffer each 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                size = Math.min(size, buffer.capacity());
                // The bytes E8 03 make 1000 little-endian. Stepping by 2 with i + 1 < size leaves
                // an odd last byte unwritten.
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.put(i, (byte) 0xE8).put(i + 1, (byte) 0x03);
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for about 5 s at most, then asserts, so a stuck encoder thread fails
        // the test instead of hanging it.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The configured H.264 formats of these codecs, one sorted line each. */
    static String videoFormats(List<MediaCodec> codecs) {
        TreeSet<String> lines = new TreeSet<>();
        for (MediaCodec c : codecs) {
            MediaFormat f;
            try {
                f = c.getInputFormat();
            } catch (IllegalStateException notConfiguredYet) {
                continue;
            }
            if ("video/avc".equals(f.getString(MediaFormat.KEY_MIME))) {
                // The MIME check leaves audio codecs out. The TreeSet sorts lines, putting 320x240
                // before 640x480, and merges two codecs with identical formats into one line.
                lines.add(f.getInteger(MediaFormat.KEY_WIDTH) + "x" + f.getInteger(MediaFormat.KEY_HEIGHT)
                        + " " + f.getInteger(MediaFormat.KEY_BIT_RATE) + " " + f.getInteger(MediaFormat.KEY_FRAME_RATE)
                        + " " + f.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
            }
        }
        return lines.toString();
    }

    static boolean bitrateSet(int bps) {
        for (String p : Codecs.params) {
            // Matches the bitrate at the end of any codec's "width bitrate" entry.
            if (p.endsWith(" " + bps)) return true;
        }
        return false;
    }

    static final String BOTH = "[320x240 300000 15 3, 640x480 700000 25 2]";

    @Test
    public void cameraRendererStartsFeedsAndStopsEncoders() throws Exception {
        CameraSurfaceRenderer renderer = new CameraSurfaceRenderer(app, config, calls, calls);
        // The GL arguments are null; the test drives the renderer by calling its callbacks
        // directly.
        renderer.onSurfaceCreated(null, null);
        renderer.startRecord();
        renderer.onDrawFrame(null);
        await(() -> videoFormats(Codecs.made).equals(BOTH));
        // ApplyBitrate takes kbit/s; it reaches the codec once the encoder thread has made it
        await(() -> { renderer.ApplyBitrate(450, false); return bitrateSet(450000); });
        await(() -> { renderer.ApplyBitrate(200, true); return bitrateSet(200000); });
        renderer.onDrawFrame(null);

        renderer.stopRecord();
        // One more draw follows stopRecord before the test waits for both H.264 formats among the
        // released codecs.
        renderer.onDrawFrame(null);
        await(() -> videoFormats(Codecs.released).equals(BOTH));
        // ON, then OFF from the renderer and one OFF from each encoder as its thread quits
        await(() -> calls.states.size() == 4);
        assertEquals("[1, 0, 0, 0]", calls.states.toString());
    }

    @Test
    public void offscreenRendererStartsAndStopsEncoders() throws Exception {
        config.setCaptureSource(MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val());
        OffscreenSurfaceRenderer renderer = new OffscreenSurfaceRenderer(app, config, calls, calls);
        renderer.startRecord();
        await(() -> videoFormats(Codecs.made).equals(BOTH));
        // The offscreen renderer is fed through FrameAvailable, called once its encoders exist,
        // instead of onDrawFrame.
        renderer.FrameAvailable();
        await(() -> { renderer.ApplyBitrate(450, false); return bitrateSet(450000); });
        renderer.stopRecord();
        await(() -> videoFormats(Codecs.released).equals(BOTH));
    }

    /** The first audio frame handed on by an AudioEncoderCore started with this config. */
    byte[] firstAudioFrame(VideoEncoderCore muxer) throws Exception {
        AudioEncoderCore audio = new AudioEncoderCore(app, config, calls, calls);
        // With a muxer, the audio encoder is joined to the given VideoEncoderCore; with null it
        // runs alone.
        if (muxer != null) audio.addMuxer(muxer);
        assertEquals(0, audio.start());
        // Waits for the first frame tagged "1:640"; its bytes sit at the same index in the
        // parallel list.
        await(() -> calls.frames.contains("1:640"));
        audio.release();
        byte[] frame = calls.bytes.get(calls.frames.indexOf("1:640"));
        // Both lists are cleared so the next call, with another format, starts from an empty
        // record.
        calls.frames.clear();
        calls.bytes.clear();
        return frame;
    }

    static void assertAll(int expected, byte[] frame) {
        assertTrue(frame.length > 0);
        // Masking with 0xFF compares each signed byte as a value from 0 to 255.
        for (byte b : frame) assertEquals(expected, b & 0xFF);
    }

    @Test
    public void aacFramesReachTheCallbackThroughTheVideoEncoder() throws Exception {
        config.setAudioFormat("audio/mp4a-latm");
        VideoEncoderCore video = new VideoEncoderCore(app, config, calls, 640, 480, 700000, 25, 2, null, false);
        byte[] frame = firstAudioFrame(video);
        // the codec here hands its input on unchanged: the PCM that was read
        assertEquals(0xE8, frame[0] & 0xFF);
        assertEquals(0x03, frame[1] & 0xFF);
        video.release();
        // each codec made, the AAC one too, is released
        assertTrue(Codecs.released.containsAll(Codecs.made));
    }

    @Test
    public void g711FramesHoldOneCodePerSampleAndMuteSendsSilence() throws Exception {
        config.setAudioFormat("audio/g711-alaw");
        // A steady 1000 gives A-law 0xFA and µ-law 0xCE, as the g711Codes table lists, so every
        // byte of the frame is that code.
        byte[] alaw = firstAudioFrame(null);
        assertAll(0xFA, alaw);
        config.setAudioFormat("audio/g711-mlaw");
        byte[] ulaw = firstAudioFrame(null);
        assertAll(0xCE, ulaw);
        // Both laws use one byte per 16-bit sample, so the same amount of PCM gives frames of the
        // same length.
        assertEquals(alaw.length, ulaw.length);
        config.setAudioMute(true);
        // The format is still µ-law here, and 0xFF is the µ-law code of 0 in the table below, so
        // muted frames carry zero samples.
        assertAll(0xFF, firstAudioFrame(null));
    }

    /** G.711 codes of 16-bit samples: zero, one mid value each side, and the clipped ends. */
    @Test
    public void g711Codes() {
        G711 g = new G711();
        // Each column pairs a sample with its code. 1000 and -1000 differ only in the top bit of
        // their codes, for example 0xFA against 0x7A.
        int[] pcm = {0, 1000, -1000, 32767, -32768};
        int[] alaw = {0xD5, 0xFA, 0x7A, 0xAA, 0x2A};
        int[] ulaw = {0xFF, 0xCE, 0x4E, 0x80, 0x00};
        for (int i = 0; i < pcm.length; i++) {
            assertEquals(alaw[i], g.linear2alaw(pcm[i]));
            assertEquals(ulaw[i], g.linear2ulaw(pcm[i]));
        }
    }
}
