/*
 * Robolectric tests check that the video track of a built session drives the camera and screen
 * capture. Each test seeds two shadow cameras, builds a stream through the shared SessionBuilder,
 * and checks the results in the camera's parameters or in the display list. Camera tests call
 * prepare_preview before reading mCamera, and release or stop_preview at the end.
 */
package veg.mediacapture.sdk.streaming.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.view.Display;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.MediaCaptureConfig.CaptureSources;
import veg.mediacapture.sdk.streaming.SessionBuilder;

/** Jobs 3 and 10, the video track's part: camera preview, camera controls and screen capture. */
@RunWith(RobolectricTestRunner.class)
public class VideoStreamTest {
    Context context = RuntimeEnvironment.getApplication();
    MediaCaptureConfig config = new MediaCaptureConfig();

    @Before
    public void cameras() {
        // Id 0 faces front and id 1 faces back, so a back-facing config should open id 1.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        // The parameters are written through an opened camera 1, and the tests read them back once
        // the stream opens that id.
        Camera camera = Camera.open(1);
        Camera.Parameters p = camera.getParameters();
        p.set("preview-size-values", "1920x1080,1280x720,640x480");
        p.set("zoom-supported", "true");
        p.set("max-zoom", "10");
        p.set("flash-mode", "off");
        camera.setParameters(p);
        camera.release();
    }

    /**
     * SessionBuilder.getInstance() is shared, so projection settings given to it in a test are on
     * the builder that build() uses.
     */
    VideoStream build() throws Exception {
        return SessionBuilder.getInstance().setContext(context).setConfig(config)
                .setVideoEncoder(SessionBuilder.VIDEO_H264)
                .setVideoQuality(new VideoQuality(1280, 720, 30, 1000000, 0))
                .build().getVideoTrack();
    }

    @Test
    public void previewOpensTheConfiguredCameraAtTheConfiguredSize() throws Exception {
        config.setCameraFacing(MediaCaptureConfig.CAMERA_FACING_BACK);
        // 1280x720 is one of the three preview sizes seeded in cameras(), so it can be applied as
        // asked.
        config.setVideoResolution(MediaCaptureConfig.CaptureVideoResolution.VR_1280x720);
        VideoStream stream = build();
        stream.setPreviewTexture(new SurfaceTexture(0));
        stream.prepare_preview();

        Camera camera = stream.mCamera;
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(1280, size.width);
        assertEquals(720, size.height);

        // Stopping the preview must release the camera and clear the field, not just stop the
        // frames.
        stream.stop_preview();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(stream.mCamera);
    }

    @Test
    public void zoomAndFlashReachTheCameraParameters() throws Exception {
        VideoStream stream = build();
        stream.prepare_preview();
        // The seeded max-zoom is 10, so 5 is in range and reaches the parameters.
        stream.setZoom(5);
        stream.setFlashState(true);
        Camera.Parameters p = stream.mCamera.getParameters();
        assertEquals(5, p.getZoom());
        assertEquals(5, stream.getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.getFlashMode());
        assertTrue(stream.getFlashState());

        // Past the camera's maximum the value is kept but not applied.
        stream.setZoom(11);
        stream.setFlashState(false);
        p = stream.mCamera.getParameters();
        assertEquals(5, p.getZoom());
        assertEquals(11, stream.getZoom());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, p.getFlashMode());
        stream.release();
    }

    /** A camera whose getParameters hands out a copy, as a device's does. */
    @Implements(Camera.class)
    public static class ShadowCopyingCamera extends ShadowCamera {
        /**
         * The copy is made through flatten and unflatten, so edits to it reach the camera only
         * through setParameters.
         */
        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters copy = Camera.getEmptyParameters();
            copy.unflatten(super.getParameters().flatten());
            return copy;
        }

        /**
         * Writes into the shadow's own parameters, which later getParameters calls copy from.
         */
        @Implementation
        protected void setParameters(Camera.Parameters p) {
            super.getParameters().unflatten(p.flatten());
        }
    }

    /**
     * Changes one key on camera 1 through an open, set and release, before a test builds its
     * stream.
     */
    static void setCameraParameter(String key, String value) {
        Camera camera = Camera.open(1);
        Camera.Parameters p = camera.getParameters();
        p.set(key, value);
        camera.setParameters(p);
        camera.release();
    }

    @Test
    @Config(shadows = ShadowCopyingCamera.class)
    public void flashStaysOnWithContinuousVideoFocus() throws Exception {
        setCameraParameter("focus-mode-values", "auto,continuous-video");
        VideoStream stream = build();
        // Flash is asked for before the preview opens the camera, so prepare_preview must apply it
        // along with the focus mode.
        stream.setFlashState(true);
        stream.prepare_preview();
        // Under the copying shadow, both values can only be seen here if the stream passed them to
        // setParameters.
        Camera.Parameters p = stream.mCamera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, p.getFocusMode());
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, p.getFlashMode());
        stream.release();
    }

    @Test
    public void zoomStepsOnACameraWithoutZoom() throws Exception {
        // Turns zoom off, so the zoom steps run on a camera that reports no zoom support.
        setCameraParameter("zoom-supported", "false");
        VideoStream stream = build();
        stream.prepare_preview();
        // With zoom unsupported, a step of 0 in either direction returns 100.
        assertEquals(100, stream.setZoomIn(0));
        assertEquals(100, stream.setZoomOut(0));
        stream.release();
    }

    @Test
    public void screenCaptureMakesTheVirtualDisplay() throws Exception {
        config.setCaptureSource(CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val());
        Binder token = new Binder();
        // Stands in for the projection: asBinder gives the token, boolean methods return true, int
        // methods return 0 and all others return null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, m, args) ->
                        m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? Boolean.TRUE
                        : m.getReturnType() == int.class ? 0 : null);
        // Attaching the proxy lets a local lookup on the token return it without crossing a
        // process.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        Intent data = new Intent().putExtras(extras);
        // A RESULT_OK result with the token extra serves as an approved projection request.
        SessionBuilder.getInstance()
                .setProjectionManager(context.getSystemService(MediaProjectionManager.class))
                .setPermissionRequestResult(Activity.RESULT_OK, data);

        VideoStream stream = build();
        stream.setPreviewTexture(new SurfaceTexture(0));
        stream.prepare_preview();
        DisplayManager dm = context.getSystemService(DisplayManager.class);
        Display display = virtualDisplay(dm);
        Point size = new Point();
        display.getRealSize(size);
        // The virtual display takes the 1280x720 of the VideoQuality given in build().
        assertEquals(new Point(1280, 720), size);

        stream.stop_preview();
        // Stopping the preview must also remove the virtual display.
        assertNull(virtualDisplay(dm));
        stream.release();
    }

    /**
     * Looks the display up by name and returns null if none has it.
     */
    static Display virtualDisplay(DisplayManager dm) {
        for (Display d : dm.getDisplays()) {
            if (d.getName().equals("MyVirtualDisplay")) return d;
        }
        return null;
    }
}
