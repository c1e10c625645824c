/*
 * Robolectric tests drive MediaCapture through each capture source: camera preview with zoom and
 * flash, an H.264 file, screen projection, an app surface and the offscreen renderer. A shadowed
 * MediaExtractor serves two passes of TestMedia.video from one fixed path. The tests stand in for
 * the GL thread by calling the shared CameraSurfaceRenderer's surface callbacks, then idle the
 * main looper so posted work runs. Stream checks go through a TestMedia listener on a free local
 * port, whose summary is split on spaces into codec, frame count and last time. Every status code
 * reaches codes through the callback, and the @After method closes any capture a test leaves set.
 */
package veg.mediacapture.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Binder;
import android.os.Looper;
import android.view.Display;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import veg.mediacapture.sdk.MediaCaptureConfig.CaptureSources;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/** Jobs 3, 9, 10 and 11 through MediaCapture: camera preview and controls, file, screen and app-surface sources. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaCaptureSourcesTest.Extractor.class)
public class MediaCaptureSourcesTest {
    /** The device's extractor on an H.264 file: one sample a frame, key frames with in-band SPS/PPS. */
    @Implements(MediaExtractor.class)
    public static class Extractor {
        /**
         * setDataSource accepts only this path and throws IOException for any other, so a config
         * must name exactly this file.
         */
        static final String PATH = "/sdcard/clip.h264";
        /**
         * Filled once by the static block and shared by every shadow instance; each instance keeps
         * its own read index.
         */
        static final List<VideoFrame> samples = new ArrayList<>();
        /**
         * Index of the current sample: seekTo resets it to 0 and advance moves it forward.
         */
        int i;

        static {
            // Two passes over the clip, the second shifted by 2000 in pts, so a frame at 40 in
            // pass one reappears at 2040; getSampleTime scales pts by 1000 to microseconds.
            for (int loop = 0; loop < 2; loop++) {
                for (VideoFrame f : TestMedia.video) {
                    VideoFrame s = new VideoFrame();
                    // A key frame gets SPS/PPS put in front, in a buffer sized exactly for both;
                    // duplicates keep the shared buffers' positions untouched, and flip leaves it
                    // ready to read. Other frames reuse the TestMedia buffer itself.
                    s.framebuf = f.is_key ? ByteBuffer.allocate(TestMedia.spsPps.limit() + f.framebuf.limit())
                            .put(TestMedia.spsPps.duplicate()).put(f.framebuf.duplicate()).flip() : f.framebuf;
                    s.is_key = f.is_key;
                    s.pts = f.pts + loop * 2000;
                    samples.add(s);
                }
            }
        }

        @Implementation protected void setDataSource(String path) throws IOException {
            if (!path.equals(PATH)) throw new IOException("no file " + path);
        }
        @Implementation protected int getTrackCount() { return 1; }
        @Implementation protected MediaFormat getTrackFormat(int t) { return MediaFormat.createVideoFormat("video/avc", 64, 64); }
        @Implementation protected void selectTrack(int t) {}
        @Implementation protected void seekTo(long us, int mode) { i = 0; }
        /**
         * Returns false once the index reaches the sample count; from then on readSampleData
         * returns -1.
         */
        @Implementation protected boolean advance() { return ++i < samples.size(); }
        @Implementation protected int getSampleFlags() { return samples.get(i).is_key ? MediaExtractor.SAMPLE_FLAG_SYNC : 0; }
        @Implementation protected long getSampleTime() { return samples.get(i).pts * 1000; }
        @Implementation protected void release() {}
        /**
         * Copies the current sample into b from offset on, then leaves position at offset and
         * limit at the end of the copy, so the return value is the sample's byte count.
         */
        @Implementation protected int readSampleData(ByteBuffer b, int offset) {
            if (i >= samples.size()) return -1;
            ByteBuffer s = samples.get(i).framebuf.duplicate();
            // clear first so the whole capacity is writable, whatever position and limit the
            // caller left.
            b.clear().position(offset);
            b.put(s).limit(b.position()).position(offset);
            return b.remaining();
        }
    }

    /**
     * setup() takes the activity through its start-up lifecycle so it can host the capture view.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final MediaCaptureConfig config = new MediaCaptureConfig();
    /**
     * A CopyOnWriteArrayList lets the test read or search the list while another thread appends to
     * it.
     */
    final List<Integer> codes = new CopyOnWriteArrayList<>();
    final MediaCaptureCallback callback = new MediaCaptureCallback() {
        public int OnCaptureStatus(int status) { codes.add(status); return 0; }
        public int OnCaptureReceiveData(ByteBuffer b, int size, int flags, long pts) { return 0; }
    };
    /**
     * Every GL10 call on this proxy does nothing and returns null; it only fills the GL10 argument
     * of the renderer callbacks.
     */
    static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, (p, m, a) -> null);
    MediaCapture capture;

    /**
     * Registers one back-facing camera at id 0 and gives it zoom support up to 10 with flash off,
     * so the zoom and flash checks have parameters to work on.
     */
    @Before
    public void cameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera camera = Camera.open(0);
        Camera.Parameters p = camera.getParameters();
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("flash-mode", "off");
        camera.setParameters(p);
        // Released so that MediaCapture can open the same camera itself.
        camera.release();
        config.setCameraFacing(MediaCaptureConfig.CAMERA_FACING_BACK);
        config.setVideoResolution(MediaCaptureConfig.CaptureVideoResolution.VR_640x480);
    }

    @After
    public void close() {
        // Tests that end the capture themselves set the field to null, so it is not closed a
        // second time.
        if (capture != null) capture.Close();
    }

    static void idle() {
        // Runs every task queued on the main looper, including work that MediaCapture posts there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, at most 1000 times (about 10 s); the final check makes the test fail
        // if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    /** Opens a MediaCapture shown in the activity and runs the first layout. */
    void open() {
        // Keeps a capture that a test built beforehand, such as one with an overridden frame hook.
        if (capture == null) capture = new MediaCapture(activity, null);
        activity.setContentView(capture);
        // Open returns 0 on success.
        assertEquals(0, capture.Open(config, callback));
        idle();
    }

    /** Starts the H.264 file source streaming to a listener on 127.0.0.1, whose summary comes at the end. */
    CompletableFuture<String> streamFileSource() throws Exception {
        String url = "rtmp://127.0.0.1:" + TestMedia.freePort() + "/live/x";
        // The listener is started before the capture connects; read returns the summary once the
        // publisher ends.
        CompletableFuture<String> got = CompletableFuture.supplyAsync(() -> TestMedia.read(url, true));
        config.setUrl(url);
        config.setVideoUseSrcFile(true);
        config.setVideoSrcFilePath(Extractor.PATH);
        open();
        surfaceUp();
        capture.Start();
        return got;
    }

    /** What GLSurfaceView's GL thread would do once its surface exists. */
    static CameraSurfaceRenderer surfaceUp() {
        // The static renderer is the one the opened capture created; created, then changed to
        // 640x480, mirrors the GL thread's order.
        CameraSurfaceRenderer r = CameraSurfaceRenderer.sCSRenderer;
        r.onSurfaceCreated(GL, null);
        r.onSurfaceChanged(GL, 640, 480);
        idle();
        return r;
    }

    Camera camera() {
        // Reads private fields: the session's video track holds the Camera in use.
        Session session = ReflectionHelpers.getField(capture, "session");
        return ReflectionHelpers.getField(session.getVideoTrack(), "mCamera");
    }

    @Test(timeout = 60000)
    public void previewAndCameraControls() {
        open();
        assertTrue(capture.getChildAt(0) instanceof GLSurfaceView);
        surfaceUp();
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        assertTrue(codes.contains(706)); // CAP_SURFACE_CREATED

        capture.setZoom(4);
        capture.setFlash(true);
        assertEquals(4, capture.getZoom());
        assertTrue(capture.getFlash());
        assertEquals(4, camera.getParameters().getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // After the pause, resume and stop calls, the camera must be released and the surface
        // reported destroyed.
        capture.onPause();
        capture.onResume();
        capture.onStop();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(codes.contains(707)); // CAP_SURFACE_DESTROYED
        capture.onDestroy();
        assertEquals(MediaCapture.CaptureState.Closed, capture.getState());
        assertEquals(0, capture.getChildCount());
        // Cleared because onDestroy already closed it.
        capture = null;
    }

    @Test(timeout = 60000)
    public void fileSourceLoopsOnInTheStream() throws Exception {
        List<long[]> video = new CopyOnWriteArrayList<>();
        capture = new MediaCapture(activity, null) {
            @Override
            public void OnMediaCodecFrame(int type, int width, ByteBuffer b, MediaCodec.BufferInfo info) {
                // Records the time and flags of each type-0 frame before passing it on unchanged.
                if (type == 0) video.add(new long[] {info.presentationTimeUs, info.flags});
                super.OnMediaCodecFrame(type, width, b, info);
            }
        };
        CompletableFuture<String> got = streamFileSource();
        int n = Extractor.samples.size();
        // n counts both passes; waiting for more than n + 40 frames means the extractor ran past
        // its last sample and started again.
        await(() -> video.size() > n + 40);
        assertEquals(1, capture.getStatReconnectCount());
        capture.Stop();
        // past its end the file starts again at its first sample, the key frame taken as the codec config
        assertEquals(0, video.get(n)[0]);
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME | MediaCodec.BUFFER_FLAG_CODEC_CONFIG, video.get(n)[1]);
        // the stream, begun at the second key frame, goes on past the end of the first pass at 2960 ms
        String[] h264 = got.get(20, TimeUnit.SECONDS).split(" ");
        // The third field of the summary is the last time in the stream.
        assertTrue(Long.parseLong(h264[2]) > 3500);
    }

    @Test(timeout = 60000)
    public void fileSourceFramesReachTheStream() throws Exception {
        CompletableFuture<String> got = streamFileSource();
        // Waits until the stream has reached 400 ms.
        await(() -> capture.getLastVideoPTS() >= 400);
        capture.Stop();
        // the first key frame is taken as the codec config: the stream begins at the second, at 1 s
        String[] h264 = got.get(20, TimeUnit.SECONDS).split(" ");
        assertEquals("h264", h264[0]);
        assertTrue(Integer.parseInt(h264[1]) >= 10);
        assertTrue(Long.parseLong(h264[2]) >= 400);
    }

    @Test(timeout = 60000)
    public void screenCaptureReachesTheVirtualDisplay() {
        capture = new MediaCapture(activity, null);
        // Set on the capture's own config, which RequestPermission consults; the test's config
        // passed to Open later gets the same source.
        capture.getConfig().setCaptureSource(CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val());
        capture.RequestPermission(activity);
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaCapture.PERMISSION_CODE, asked.requestCode);
        assertEquals(activity.getSystemService(MediaProjectionManager.class).createScreenCaptureIntent().getComponent(),
                asked.intent.getComponent());

        // the user's grant, as the system hands it back: a projection token in the result
        Binder token = new Binder();
        // The proxy answers asBinder with the token, true for boolean methods, 0 for int methods
        // and null otherwise.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.TRUE : m.getReturnType() == int.class ? 0 : null);
        // With the interface attached, queryLocalInterface on the token returns the proxy, so the
        // projection is used in-process.
        token.attachInterface(projection, IMediaProjection.class.getName());
        capture.SetPermissionRequestResults(Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        config.setCaptureSource(CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val());
        open();
        surfaceUp();
        capture.Start();
        DisplayManager dm = activity.getSystemService(DisplayManager.class);
        Point size = new Point();
        // The virtual display takes the 640x480 size the renderer surface was given.
        virtualDisplay(dm).getRealSize(size);
        assertEquals(new Point(640, 480), size);
        assertEquals(MediaCapture.CaptureState.Started, capture.getState());
        capture.Close();
        // Close must also release the virtual display.
        assertNull(virtualDisplay(dm));
    }

    /**
     * Looks the display up by name; null when none has it.
     */
    static Display virtualDisplay(DisplayManager dm) {
        for (Display d : dm.getDisplays()) {
            if (d.getName().equals("MyVirtualDisplay")) return d;
        }
        return null;
    }

    @Test(timeout = 60000)
    public void appSurfaceTakesPreviewSizeAndViewport() throws Exception {
        config.setCaptureSource(CaptureSources.PP_MODE_SURFACE.val());
        open();
        // No surface exists until the renderer's surface has been created.
        assertNull(capture.getSurface());
        CameraSurfaceRenderer renderer = surfaceUp();
        assertNotNull(capture.getSurface());
        assertEquals(0, capture.setCameraPreviewSize(352, 288));
        // The new preview size reaches the renderer later, so the test polls its incoming width.
        await(() -> ReflectionHelpers.<Integer>getField(renderer, "mIncomingWidth") == 352);
        assertEquals(0, capture.setCameraPreviewViewport(10, 20, 300, 200));
        // The viewport width is checked on the shader program of the full-screen rectangle.
        Object program = ReflectionHelpers.<FullFrameRect>getField(renderer, "mFullScreen").getProgram();
        assertEquals(300, (int) ReflectionHelpers.<Integer>getField(program, "mViewportWidth"));
    }

    @Test(timeout = 60000)
    public void offscreenRendererStartsItsEncodersOnStart() throws Exception {
        config.setCaptureSource(CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val());
        config.setCaptureMode(MediaCaptureConfig.CaptureModes.PP_MODE_VIDEO.val());
        open();
        // The offscreen source adds no view, yet the camera still previews.
        assertEquals(0, capture.getChildCount());
        assertTrue(shadowOf(camera()).isPreviewing());
        capture.Start();
        Object renderer = capture.mOffscreenRenderer;
        // The renderer counts its running encoders: 1 after Start, and back to 0 after Stop.
        await(() -> ReflectionHelpers.<Integer>getField(renderer, "mStartedEncoders") == 1);
        // the camera's frame in the renderer's texture is handed to the offscreen renderer, not a GL view
        capture.onFrameAvailable(capture.mOffscreenRenderer.getSurfaceTexture());
        capture.onPause();
        capture.Stop();
        await(() -> ReflectionHelpers.<Integer>getField(renderer, "mStartedEncoders") == 0);
    }
}
