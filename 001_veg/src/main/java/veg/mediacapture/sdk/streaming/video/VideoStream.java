/*
 * Abstract video source that feeds a stream either from a device camera or from a screen capture
 * built on MediaProjection, chosen by the capture source in the shared session config. In camera
 * mode, prepare_preview opens the camera, sets focus, orientation and preview size, and starts the
 * preview. prepare then unlocks that same camera for the inherited MediaRecorder, configures it
 * from mQuality and defers to MediaStream.prepare. stop reclaims the camera and stops its preview,
 * while stop_preview releases it. In screen mode, setProjectionManager and setResultCodeData must
 * come before prepare_preview, which gets a projection and renders a virtual display into the
 * Surface made by setPreviewTexture. Quality setters only record values for the next start, zoom
 * and focus calls act on the open camera, and release tears down both paths.
 */
package veg.mediacapture.sdk.streaming.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.streaming.MediaStream;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;

/**
 * Don't use this class directly.
 */
public abstract class VideoStream extends MediaStream {

    protected final static String TAG = "VideoStream";
    public static final int LOG_LEVEL = 2;

    static MLog logger = new MLog(TAG, LOG_LEVEL);

    /**
     * Each stream starts from VideoQuality.defaultVideoQualiy through clone(). Its resX, resY,
     * framerate, bitrate and orientation drive the recorder, the virtual display size and the
     * rotation math.
     */
    protected VideoQuality mQuality = VideoQuality.defaultVideoQualiy.clone();
    protected SurfaceHolder.Callback mSurfaceHolderCallback = null;
    protected SurfaceHolder mSurfaceHolder = null;
    protected SurfaceTexture mSurfaceTexture = null;
    protected boolean mFlashState = false;
    /**
     * Set by the quality setters only when a value really changes, and cleared once prepare has
     * gone through MediaStream.prepare.
     */
    protected boolean mQualityHasChanged = false;
    /**
     * Encoder constant set by subclasses through setVideoEncoder and passed unchanged to
     * MediaRecorder.setVideoEncoder in prepare.
     */
    protected int mVideoEncoder;

    /**
     * Index handed to Camera.open; setCamera picks it, and it stays 0 if setCamera finds no match.
     */
    protected int mCameraId = 0;
    protected Camera mCamera;
    /**
     * Info for the chosen camera. Its facing and orientation fields feed the rotation math in
     * prepare_preview and prepare.
     */
    protected Camera.CameraInfo m_cameraInfo = null;
    /**
     * mZoomVal is an index into Camera.Parameters.getZoomRatios and mZoomMax is the highest index
     * from getMaxZoom. Both reset to 0 whenever a camera is opened, and a 0 in mZoomMax means it
     * has not been read yet.
     */
    protected int mZoomVal = 0, mZoomMax = 0;
    /**
     * True between an autoFocus request and its callback; stop and setAutoFocus cancel a pending
     * request when it is set.
     */
    protected boolean isAutoFocusing = false;
    /**
     * Last autofocus result. It makes setAutoFocus a no-op until a zoom step clears it.
     */
    protected boolean isFocused = false;
    /**
     * Set by check_device from the build strings; when true, zoom goes through vendor string
     * parameters instead of zoom indexes.
     */
    protected boolean isSamsungS4Zoom = false;
    /**
     * Marks that a vendor zoom action was started by setZoomIn or setZoomOut and not yet ended by
     * setZoomStop.
     */
    protected boolean isZoomStarted = false;
    protected boolean isSmoothZoom = false;

    /**
     * Virtual display size, copied from mQuality each time the display is created.
     */
    private int mWidth;
    private int mHeight;
    /**
     * Filled from the default display in the constructor in screen mode; only densityDpi is used,
     * as the virtual display density.
     */
    private DisplayMetrics mMetrics = new DisplayMetrics();
    private DisplayManager mDisplayManager = null;
    private VirtualDisplay mVirtualDisplay = null;
    private MediaProjectionManager mProjectionManager = null;
    private MediaProjection mProjection = null;
    private MediaProjection.Callback mProjectionCallback;
    /**
     * Permission result stored by setResultCodeData and passed to getMediaProjection.
     * prepare_preview refuses screen capture unless the code is Activity.RESULT_OK and the data is
     * non-null.
     */
    private int mResultCode = -1;
    private Intent mResultData = null;
    /**
     * Surface wrapping the texture given to setPreviewTexture in screen mode; the virtual display
     * renders into it.
     */
    private Surface mSurface = null;

    /**
     * Don't use this class directly.
     */
    public VideoStream(Context context) {
        // The one-argument form asks for the front-facing camera.
        this(android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT, context);
    }

    /**
     * Don't use this class directly.
     */
    public VideoStream(int cameraId, Context context) {
        super(context);
        // Runs first, so the device zoom flag is settled before any zoom call can reach this
        // object.
        check_device();
        // The config is taken from the SessionBuilder singleton. Each method below reads the
        // capture source from it again to choose its camera or screen branch.
        mConfig = SessionBuilder.getInstance().getConfig();

        // Camera mode only needs a camera chosen. Screen mode records the default display's
        // metrics for the virtual display density and starts watching displays.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()) {
            setCamera(cameraId);
        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(mMetrics);

            mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            // registerDisplayListener needs API 17. A null handler makes the listener run on the
            // calling thread's looper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mDisplayManager.registerDisplayListener(mDisplayListener, null);
            }
        }
    }

    /**
     * Reuses a projection kept from an earlier call, or else builds one from the stored permission
     * result. Either way, createVirtualDisplay does nothing if a display already exists or no
     * projection could be made.
     */
    private void startScreenCapture() {
        if (mProjection != null) {
            Log.i(TAG, "The media projection is already gotten");
            createVirtualDisplay();
        } else {
            Log.i(TAG, "Get media projection with the existing permission");
            mProjection = getProjection();
            createVirtualDisplay();
        }
    }

    /**
     * Only the virtual display is destroyed; the projection is kept, so the next
     * startScreenCapture can reuse it.
     */
    private void stopScreenCapture() {
        destroyVirtualDisplay();
    }

    /**
     * Takes the outcome of the screen capture permission request. In screen mode it must be called
     * before prepare_preview.
     */
    public void setResultCodeData(int rc, Intent data) {
        logger.d("SetResult " + rc + " " + data);
        mResultCode = rc;
        mResultData = data;
    }

    /**
     * Must be set before the first screen capture on API 21 and up, because getProjection
     * dereferences it without a check.
     */
    public void setProjectionManager(MediaProjectionManager manager) {
        mProjectionManager = manager;
    }

    /**
     * Below API 21 this returns null without touching the manager. Otherwise the onStop callback
     * destroys the virtual display and clears mProjection, so after the system stops the
     * projection, the next startScreenCapture builds a new one from the same stored result.
     */
    private MediaProjection getProjection() {
        MediaProjection proj = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            proj = mProjectionManager.getMediaProjection(mResultCode, mResultData);
            mProjectionCallback = new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    logger.d("MediaProjection.Callback onStop obj:" + this.toString());
                    destroyVirtualDisplay();
                    mProjection = null;
                }
            };
            // A null handler delivers onStop on the calling thread's looper.
            proj.registerCallback(mProjectionCallback, null);
        }
        return proj;
    }

    private void createVirtualDisplay() {
        // The guard keeps at most one virtual display and skips the work when there is no
        // projection, as happens below API 21.
        if (mProjection == null || mVirtualDisplay != null)
            return;

        // Size is taken from mQuality at creation time, so a quality change only reaches the
        // display after it is destroyed and rebuilt. For example, resX 1280 and resY 720 give a
        // 1280x720 display at the screen's dpi.
        mWidth = mQuality.resX;
        mHeight = mQuality.resY;

        logger.d("createVirtualDisplay WxH (px): "
                + mWidth + "x" + mHeight
                + ", dpi: " + mMetrics.densityDpi);

        // Presentation flag, no callback and no handler. Frames go into mSurface, which is null
        // unless setPreviewTexture has run in screen mode.
        int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay",
                    mWidth, mHeight, mMetrics.densityDpi,
                    flags,
                    mSurface,
                    null,
                    null);
        }
    }

    private void destroyVirtualDisplay() {
        logger.d("destroyVirtualDisplay");
        if (mVirtualDisplay != null) {
            logger.d("destroyVirtualDisplay release");
            // VirtualDisplay.release is guarded to API 19 and up. The field is cleared in every
            // case, so createVirtualDisplay can build a new display.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
    }

    /**
     * Tracks only the first display added after registration. mCurrentDisplayId holds its id until
     * that display is removed, and mNewDisplayAdded marks that the display has not reported a
     * change yet.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        private boolean mNewDisplayAdded = false;
        private int mCurrentDisplayId = -1;

        @Override
        public void onDisplayAdded(int id) {
            logger.d("onDisplayAdded id=" + id);
            // Later additions are ignored while one display is tracked; if ids 2 then 3 are added,
            // 2 stays tracked.
            if (!mNewDisplayAdded && mCurrentDisplayId == -1) {
                mNewDisplayAdded = true;
                mCurrentDisplayId = id;
            }
        }

        @Override
        public void onDisplayRemoved(int id) {
            logger.d("onDisplayRemoved id=" + id);
            // Removing an untracked id changes nothing. Removing the tracked one frees the slot
            // for the next addition.
            if (mCurrentDisplayId == id) {
                mNewDisplayAdded = false;
                mCurrentDisplayId = -1;
            }
        }

        @Override
        public void onDisplayChanged(int id) {
            logger.d("onDisplayChanged id=" + id);
            // Only the first change of the tracked display passes this test; the flag is then
            // cleared, so later changes are only logged.
            if (mCurrentDisplayId == id && mNewDisplayAdded) {
                mNewDisplayAdded = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    mDisplayManager.getDisplay(id);
                }
            }
        }
    };

    /**
     * Lowercases the build manufacturer and model and sets the zoom device flag only when both
     * contain the fixed substrings. Null build strings leave the flag false.
     */
    public void check_device() {
        logger.v("=VideoStream manufacturer=" + android.os.Build.MANUFACTURER + " model=" + android.os.Build.MODEL);
        if (android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null) {
            if (android.os.Build.MANUFACTURER.toLowerCase().contains("samsung")) {
                if (android.os.Build.MODEL.toLowerCase().contains("sm-c101")) {
                    logger.i("Samsung S4 Zoom!");
                    isSamsungS4Zoom = true;
                }
            }
        }
    }

    /**
     * Sets the camera that will be used to capture video.
     * You can call this method at any time and changes will take effect next time you start the stream.
     *
     * @param camera Can be either CameraInfo.CAMERA_FACING_BACK or CameraInfo.CAMERA_FACING_FRONT
     */
    public void setCamera(int camera) {
        // Walks every camera and keeps the first one whose facing matches. With a single camera,
        // that camera is taken whatever its facing.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int id = 0; id < numberOfCameras; id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (numberOfCameras == 1 || cameraInfo.facing == camera) {
                mCameraId = id;
                m_cameraInfo = cameraInfo;
                break;
            }
        }
        // If nothing matched and no info was stored before, this keeps the info of the last camera
        // enumerated while mCameraId keeps its earlier value. With zero cameras it keeps a fresh
        // CameraInfo.
        if (m_cameraInfo == null)
            m_cameraInfo = cameraInfo;
    }

    /**
     * Sets a Surface to show a preview of recorded media (video).
     * You can call this method at any time and changes will take effect next time you call {@link #start()}.
     */
    public void setPreviewDisplay(SurfaceHolder surfaceHolder) {
        // Detaches the callback from the previous holder first, so only the current holder reports
        // destruction.
        if (mSurfaceHolderCallback != null && mSurfaceHolder != null)
            mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
        // A null holder only detaches the callback. mSurfaceHolder still refers to the previous
        // holder, which prepare_preview and prepare go on using.
        if (surfaceHolder == null) return;
        mSurfaceHolderCallback =
                new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        // Losing the preview surface while streaming is reported through
                        // media_callback as OnCameraDied; outside streaming it is ignored.
                        if (VideoStream.this.isStreaming()) {
                            logger.d("Surface destroyed: video streaming stopped.");
                            if (VideoStream.this.media_callback != null)
                                VideoStream.this.media_callback.OnCameraDied();
                        }
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {

                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                    }
                };
        mSurfaceHolder = surfaceHolder;
        mSurfaceHolder.addCallback(mSurfaceHolderCallback);
    }

    /**
     * Sets a Surface to show a preview of recorded media (video).
     * You can call this method at any time and changes will take effect next time you call {@link #start()}.
     *
     * @param surfaceTexture
     */
    public void setPreviewTexture(SurfaceTexture surfaceTexture) {
        // The texture is stored in every mode for the camera preview; only screen mode wraps it in
        // a new Surface.
        mSurfaceTexture = surfaceTexture;
        logger.d("Set surfaceTexture " + mSurfaceTexture + " prevSurface: " + mSurface);

        // Any earlier Surface is released before a new one is made.
        if (mSurface != null) {
            mSurface.release();
        }

        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            logger.d("Wrap surface texture");
            // Buffer size is set from the same mQuality fields that createVirtualDisplay uses, so
            // the texture and the display agree on size.
            mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
            mSurface = new Surface(mSurfaceTexture);
            // A display that already exists is switched to the new Surface on API 20 and up.
            // Otherwise the Surface is picked up the next time createVirtualDisplay runs.
            if (mVirtualDisplay != null) {
                logger.d("Set surface " + mSurface);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                    mVirtualDisplay.setSurface(mSurface);
                }
            }
        }
    }

    /**
     * Turns the LED on or off if phone has one.
     */
    public void setFlashState(boolean state) {
        // Read only in prepare. true demands torch mode and makes prepare fail when the camera
        // reports no flash mode; false leaves the flash untouched.
        mFlashState = state;
    }

    /**
     * Modifies the resolution of the stream. You can call this method at any time
     * and changes will take effect next time you call {@link #start()}.
     *
     * @param width  Width of the stream
     * @param height Height of the stream
     */
    public void setVideoSize(int width, int height) {
        // Comparing first keeps mQualityHasChanged false when the same size is set again.
        if (mQuality.resX != width || mQuality.resY != height) {
            mQuality.resX = width;
            mQuality.resY = height;
            mQualityHasChanged = true;
        }
    }

    /**
     * Modifies the framerate of the stream. You can call this method at any time
     * and changes will take effect next time you call {@link #start()}.
     *
     * @param rate Framerate of the stream
     */
    public void setVideoFramerate(int rate) {
        if (mQuality.framerate != rate) {
            mQuality.framerate = rate;
            mQualityHasChanged = true;
        }
    }

    /**
     * Modifies the bitrate of the stream. You can call this method at any time
     * and changes will take effect next time you call {@link #start()}.
     *
     * @param bitrate Bitrate of the stream
     */
    public void setVideoEncodingBitrate(int bitrate) {
        if (mQuality.bitrate != bitrate) {
            mQuality.bitrate = bitrate;
            mQualityHasChanged = true;
        }
    }

    /**
     * Modifies the quality of the stream. You can call this method at any time
     * and changes will take effect next time you call {@link #start()}.
     *
     * @param videoQuality Quality of the stream
     */
    public void setVideoQuality(VideoQuality videoQuality) {
        // Relies on VideoQuality.equals. The given object itself is stored, so later size, rate or
        // bitrate setters write into it.
        if (!mQuality.equals(videoQuality)) {
            mQuality = videoQuality;
            mQualityHasChanged = true;
        }
    }

    protected void setVideoEncoder(int videoEncoder) {
        mVideoEncoder = videoEncoder;
    }

    @Override
    public synchronized void stop() {

        // MediaStream.stop runs before the camera is reclaimed and its preview stopped.
        super.stop();
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()) {
            logger.v("=>stop() mCamera=" + mCamera);
            if (mCamera != null) {
                try {
                    // reconnect takes the camera back after prepare unlocked it for MediaRecorder.
                    // A failure is only logged, so the preview is still stopped.
                    mCamera.reconnect();
                } catch (Exception e) {
                    logger.e(e.getMessage() != null ? e.getMessage() : "unknown error");
                }
                // A pending autofocus is cancelled and the flag reset, so setAutoFocus starts
                // fresh.
                if (isAutoFocusing)
                    mCamera.cancelAutoFocus();
                isAutoFocusing = false;

                // The camera stays open here; stop_preview is what releases it.
                mCamera.stopPreview();
            }
            logger.v("<=stop() mCamera=" + mCamera);

        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
        }
    }

    /**
     * Stops the preview.
     */
    public void stop_preview() {

        // Camera mode releases and forgets the camera, so the next prepare_preview or prepare
        // reopens it. Screen mode only destroys the virtual display.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()) {
            if (mCamera != null) {
                logger.v("=stop_preview");
                try {
                    mCamera.release();
                } catch (Exception e) {
                    logger.e(e.getMessage() != null ? e.getMessage() : "unknown error");
                }
                mCamera = null;
            }
        } else {
            stopScreenCapture();
        }
    }

    /**
     * Takes a picture with the opened camera.
     */
    public void take_picture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Does nothing when no camera is open.
        if (mCamera == null) return;

        mCamera.takePicture(shutter, raw, jpeg);
    }

    /**
     * Starts the preview.
     */
    public void prepare_preview() throws IllegalStateException, IOException {
        logger.e("PREPARE_PREVIEW");
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()) {
            // The camera is opened only when none is held, installing the error and zoom listeners
            // and resetting the zoom state. A held camera is reconfigured as it is.
            if (mCamera == null) {
                logger.v("CameraID=" + mCameraId);
                mCamera = Camera.open(mCameraId);
                mCamera.setErrorCallback(new Camera.ErrorCallback() {
                    @Override
                    public void onError(int error, Camera camera) {
                        // Server death and unknown errors always report OnCameraDied. Other codes
                        // do so only when Session.GetClipin() is above 100; otherwise they are
                        // only logged.
                        if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
                            logger.e("Media server died ! error=" + error);
                            if (VideoStream.this.media_callback != null)
                                VideoStream.this.media_callback.OnCameraDied();

                        } else {
                            if (Session.GetClipin() > 100) {
                                logger.e("Error with the camera: " + error + " Media server died");
                                if (VideoStream.this.media_callback != null)
                                    VideoStream.this.media_callback.OnCameraDied();
                            } else {
                                logger.e("Error unknown with the camera: " + error);
                            }
                        }
                    }
                });

                mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
                    @Override
                    public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
                        logger.v("onZoomChange zoomValue=" + zoomValue + " stopped=" + stopped + " camera=" + camera);
                    }
                });

                mZoomVal = 0;
                mZoomMax = 0;
            }
            Camera.Parameters param = mCamera.getParameters();
            logger.e("camera parameters: " + param.flatten());
            // Reads the maximum zoom index once for each opened camera.
            if (mZoomMax == 0 && param.isZoomSupported())
                mZoomMax = param.getMaxZoom();
            try {

                final List<String> supportedFocusModes = param.getSupportedFocusModes();
                // Continuous video focus is applied only if the camera lists it; otherwise the
                // focus mode is left as the camera has it.
                if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);

                    logger.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode");

                    mCamera.setParameters(param);
                } else {
                    logger.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode does not supported");
                }

                // Rotation work runs only for a 90-degree quality orientation; any other value
                // leaves the camera's rotation settings alone.
                if (mQuality.orientation == 90) {
                    int degrees = 0;
                    int displayRotation = 0, rotate = 0;

                    final int cameraRotationOffset = m_cameraInfo.orientation;

                    logger.v("CameraInfo orientation=" + cameraRotationOffset);

                    Camera.Parameters parameters = mCamera.getParameters();
                    Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    int rotation = display.getRotation();

                    // Maps the screen rotation constant to degrees; an unexpected value leaves 0.
                    switch (rotation) {
                        case Surface.ROTATION_0:
                            degrees = 0;
                            break;
                        case Surface.ROTATION_90:
                            degrees = 90;
                            break;
                        case Surface.ROTATION_180:
                            degrees = 180;
                            break;
                        case Surface.ROTATION_270:
                            degrees = 270;
                            break;
                        default:
                            break;
                    }

                    // Above API 24 the preview is always turned 90 degrees. Up to API 24 the angle
                    // is computed from the sensor offset and the screen rotation, mirrored for the
                    // front camera.
                    displayRotation = 90;
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
                        if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            // Example: a front camera with offset 270 on a screen at 90 gives
                            // (270+90)%360 = 0, then (360-0)%360 = 0.
                            displayRotation = (cameraRotationOffset + degrees) % 360;
                            displayRotation = (360 - displayRotation) % 360;
                        } else {
                            // Example: a back camera with offset 90 on a screen at 0 gives
                            // (90-0+360)%360 = 90.
                            displayRotation = (cameraRotationOffset - degrees + 360) % 360;
                        }
                    }

                    // Camera.setDisplayOrientation
                    mCamera.setDisplayOrientation(displayRotation);

                    // Camera.Parameters.setRotation
                    if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                        rotate = (360 + cameraRotationOffset + degrees) % 360;
                    else
                        rotate = (360 + cameraRotationOffset - degrees) % 360;

                    // rotate, the value given to setRotation, adds the screen angle for the front
                    // camera and subtracts it for the back one. A front camera with offset 270 at
                    // 90 gives 0, and a back camera with offset 90 at 90 gives 0.
                    logger.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);

                    // A raw "orientation" parameter set to "portrait" is sent along with the
                    // rotation.
                    parameters.set("orientation", "portrait");
                    parameters.setRotation(rotate);
                    mCamera.setParameters(parameters);
                    // param is read again so the preview size step below starts from the
                    // parameters just applied. Otherwise the older copy would overwrite them when
                    // setParameters(param) runs.
                    param = mCamera.getParameters();
                }

                List<Camera.Size> cam_preview_sizes = param.getSupportedPreviewSizes();
                if (cam_preview_sizes != null && cam_preview_sizes.size() > 0) {
                    String ss = "getSupportedPreviewSizes=";
                    int preview_w = 0, preview_h = 0;

                    // Target width and height come from the session config and are swapped when
                    // its video orientation is not 0. For example, 640x480 at orientation 0 gives
                    // aspect 1.333, while at any other orientation it becomes 480 by 640 with
                    // aspect 0.75.
                    double base_w = mConfig.getVideoOrientation() == 0 ? mConfig.getVideoWidth() : mConfig.getVideoHeight();
                    double base_h = mConfig.getVideoOrientation() == 0 ? mConfig.getVideoHeight() : mConfig.getVideoWidth();

                    double base_aspect = base_w / base_h;
                    for (Camera.Size prsize : cam_preview_sizes) {
                        ss += " " + prsize.width + "x" + prsize.height + ";";
                        int w = mConfig.getVideoOrientation() == 0 ? mConfig.getVideoWidth() : mConfig.getVideoHeight();
                        // Any size no wider than the target is accepted whatever its aspect. With
                        // a 640x480 target and sizes 1920x1080, 1280x720 and 640x480, the first
                        // two are wider and 16:9, so 640x480 is taken; sizes after a match are
                        // only logged.
                        double cam_aspect = prsize.width / ((double) prsize.height);

                        // take the first size that fits the configured width or matches its aspect ratio
                        if (preview_w == 0 && (w >= prsize.width || Math.abs(base_aspect - cam_aspect) < 0.001)) {
                            preview_w = prsize.width;
                            preview_h = prsize.height;
                        }
                    }
                    logger.v("=prepare_preview cam_preview_sizes=" + ss);

                    // If no size qualifies, the camera keeps its current preview size.
                    if (preview_w > 0) {
                        logger.v("=prepare_preview surface aspect setPreviewSize=" + preview_w + "x" + preview_h + " aspect=" + base_aspect);
                        param.setPreviewSize(preview_w, preview_h);
                        mCamera.setParameters(param);
                    }
                }

                // Supported video sizes are only logged.
                List<Camera.Size> cam_video_sizes = param.getSupportedVideoSizes();
                if (cam_video_sizes != null && cam_video_sizes.size() > 0) {
                    String ss = "getSupportedVideoSizes=";

                    for (Camera.Size prsize : cam_video_sizes) {
                        ss += " " + prsize.width + "x" + prsize.height + ";";
                    }
                    logger.v("=prepare_preview cam_video_sizes=" + ss);
                }

                // When both a holder and a texture are present, both are handed to the camera.
                if (mSurfaceHolder != null)
                    mCamera.setPreviewDisplay(mSurfaceHolder);

                if (mSurfaceTexture != null)
                    mCamera.setPreviewTexture(mSurfaceTexture);

                mCamera.startPreview();

            } catch (RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            } catch (IOException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }
        } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
            // Screen mode needs setResultCodeData with RESULT_OK and non-null data first;
            // otherwise a RuntimeException is thrown before any capture starts.
            if (mResultCode != Activity.RESULT_OK || mResultData == null) {
                throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
            }
            startScreenCapture();
        }
    }

    /**
     * Starts the flash and records a video.
     */
    @Override
    public void prepare(String sFile) throws IllegalStateException, IOException {
        // The inherited recorder is reset first, so the configuration calls below start from its
        // idle state.
        mMediaRecorder.reset();
        // Opens the camera only if prepare_preview has not; unlike that path, no zoom listener is
        // installed here.
        if (mCamera == null) {
            mCamera = Camera.open(mCameraId);
            mCamera.setErrorCallback(new Camera.ErrorCallback() {
                @Override
                public void onError(int error, Camera camera) {
                    if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
                        logger.e("Media server died !. error=" + error);
                        if (VideoStream.this.media_callback != null)
                            VideoStream.this.media_callback.OnCameraDied();

                    } else {
                        if (Session.GetClipin() > 100) {
                            logger.e("Error with the camera: " + error + " Media server died");
                            if (VideoStream.this.media_callback != null)
                                VideoStream.this.media_callback.OnCameraDied();
                        } else {
                            logger.e("Error unknown with the camera: " + error);
                        }
                    }
                }
            });
            mZoomVal = 0;
            mZoomMax = 0;
        }

        Camera.Parameters camParameter = mCamera.getParameters();
        // Supported preview fps ranges come scaled by 1000 and are logged divided back; a range of
        // 15000 to 30000 logs as 15, 30.
        List<int[]> fpsRanges = camParameter.getSupportedPreviewFpsRange();
        Iterator<int[]> supportedPreviewFpsIterator = fpsRanges.iterator();
        while (supportedPreviewFpsIterator.hasNext()) {
            int[] fpsRange = supportedPreviewFpsIterator.next();
            StringBuffer sb = new StringBuffer();
            sb.append("supportedPreviewRate: ");
            for (int i = 0, length = fpsRange.length; i < length; i++) {
                sb.append(fpsRange[i] / 1000 + ", ");
            }
            logger.d(sb.toString());
        }
        // Camcorder profiles are looked up for logging only.
        CamcorderProfile pr = null;
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P)) {
            pr = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_TIME_LAPSE_720P);
            logger.v("QUALITY_TIME_LAPSE_720P " + pr.toString());

        } else {
            logger.v("NO PROFILE " + "QUALITY_TIME_LAPSE_720P ");
        }
        if (CamcorderProfile.hasProfile(mCameraId, CamcorderProfile.QUALITY_720P)) {
            pr = CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_720P);
            logger.v("QUALITY_720P " + "quality=" + pr.quality + " bitrate=" + pr.videoBitRate + " fps=" + pr.videoFrameRate + " x=" + pr.videoFrameWidth + " y=" + pr.videoFrameHeight);

        } else {
            logger.v("NO PROFILE " + "QUALITY_720P ");
        }
        try {
            // If the phone has a flash, we turn it on/off according to mFlashState
            Camera.Parameters parameters = mCamera.getParameters();
            // The flash is touched only when requested. A null flash mode means the camera cannot
            // switch it, and the IllegalStateException is caught below as a RuntimeException, so
            // the camera is released.
            if (mFlashState) {
                if (parameters.getFlashMode() == null) {
                    // The phone has no flash or the choosen camera can not toggle the flash
                    throw new IllegalStateException("Can't turn the flash on !");
                } else {
                    parameters.setFlashMode(mFlashState ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                }
            }
            // Fills mZoomMax if prepare_preview has not already done so for this camera.
            if (mZoomMax == 0) {
                // уведомляем о неподдержке
                if (parameters.isZoomSupported()) {
                    mZoomMax = parameters.getMaxZoom();
                    logger.v("Zoom supported! max_zoom=" + mZoomMax);
                } else {
                    logger.v("Zoom NOT supported :(");
                }
            }
            boolean isSmoothZoom = false;
            // Smooth zoom support is only logged here.
            if (parameters.isSmoothZoomSupported()) {
                isSmoothZoom = true;
                logger.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
            } else {
                logger.v("Smooth Zoom NOT supported :(");
            }
            // Same rotation math as prepare_preview, but without the API 24 cutoff, so the display
            // orientation is always computed. For example, a back camera with offset 90 on a
            // screen at 270 gives (90-270+360)%360 = 180.
            if (mQuality.orientation == 90) {
                int degrees = 0;
                int displayRotation = 0, rotate = 0;

                final int cameraRotationOffset = m_cameraInfo.orientation;

                logger.v("CameraInfo orientation=" + cameraRotationOffset);

                Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                int rotation = display.getRotation();

                switch (rotation) {
                    case Surface.ROTATION_0:
                        degrees = 0;
                        break;
                    case Surface.ROTATION_90:
                        degrees = 90;
                        break;
                    case Surface.ROTATION_180:
                        degrees = 180;
                        break;
                    case Surface.ROTATION_270:
                        degrees = 270;
                        break;
                    default:
                        break;
                }

                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    displayRotation = (cameraRotationOffset + degrees) % 360;
                    displayRotation = (360 - displayRotation) % 360;
                }
                else
                {
                    displayRotation = (cameraRotationOffset - degrees + 360) % 360;
                }

                // Camera.setDisplayOrientation
                mCamera.setDisplayOrientation(displayRotation);

                // Camera.Parameters.setRotation
                if (m_cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                    rotate = (360 + cameraRotationOffset + degrees) % 360;
                else
                    rotate = (360 + cameraRotationOffset - degrees) % 360;

                logger.v("CameraInfo displayRotation=" + displayRotation + " degrees=" + degrees + " cameraRotationOffset=" + cameraRotationOffset + " rotate=" + rotate);

                parameters.set("orientation", "portrait");
                parameters.setRotation(rotate);
                mCamera.setParameters(parameters);
            }
            // The preview is stopped and the camera unlocked before MediaRecorder.setCamera, as
            // the camera API requires for the recorder to use it. stop later calls reconnect to
            // take it back.
            mCamera.stopPreview();
            mCamera.unlock();

            mMediaRecorder.setCamera(mCamera);
            // Video source comes before output format, and output format before encoder and size,
            // following the MediaRecorder state order.
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            if (mode == 1 || mModeDefaultWasUsed) {
            }

            mMediaRecorder.setVideoEncoder(mVideoEncoder);
            // Size, rate and bitrate are read from mQuality here, so setter calls made before
            // prepare take effect in this recording.
            mMediaRecorder.setVideoSize(mQuality.resX, mQuality.resY);

            logger.v("resX="+mQuality.resX+" resY="+mQuality.resY);
            mMediaRecorder.setVideoFrameRate(mQuality.framerate);

            logger.v("HRV bitrate=" + mQuality.bitrate);
            mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);

            // An orientation of 0 sends no hint; any other value tags the output with that
            // rotation.
            if (mQuality.orientation != 0)
                mMediaRecorder.setOrientationHint(mQuality.orientation);

            if (mSurfaceHolder != null) {
                mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface()); // pass the Surface into MediaRecorder ion order to supply the video frames to be encoded
            } else if (mSurfaceTexture != null) {

            }

            // MediaStream.prepare receives the file name, and the change flag is cleared only if
            // it returns without throwing.
            super.prepare(sFile);
            mQualityHasChanged = false;
        } catch (RuntimeException e) {
            mCamera.release();
            mCamera = null;
            throw e;
        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
            throw e;
        }
    }

    /**
     * Returns a Session Description.
     *
     * @return The Session Description.
     * @throws IllegalStateException
     * @throws IOException
     */
    @Override
    public abstract String generateSessionDescription() throws IllegalStateException, IOException;

    /**
     * Stops the stream and releases the camera and screen capture resources.
     */
    @Override
    public void release() {
        // Order matters: stop the stream, drop the camera or virtual display, stop watching
        // displays, release the Surface, end the projection, then call MediaStream.release.
        stop();
        stop_preview();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (mDisplayManager != null)
                mDisplayManager.unregisterDisplayListener(mDisplayListener);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        if (mProjection != null) {
            logger.v("Stop Virtual Display");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The callback is unregistered before stop, so the onStop handler from
                // getProjection does not run for this shutdown.
                mProjection.unregisterCallback(mProjectionCallback);
                mProjection.stop();
                mProjection = null;
            }
        }
        if (mProjectionManager != null) {
            mProjectionManager = null;
        }
        super.release();
    }

    /**
     * Ordinary cameras step the zoom index up by one, up to mZoomMax, and apply it; at the limit
     * nothing changes, so mZoomMax 30 with mZoomVal 30 just returns the current ratio. The flagged
     * device starts a tele zoom through string parameters on the first call only, until
     * setZoomStop. Returns the ratio from getZoomVal, or 0 without a camera.
     */
    public int setZoomIn(int nSpeed) {
        if (mCamera == null) return 0;

        nSpeed = 0;

        Camera.Parameters parameters = mCamera.getParameters();
        if (!isSamsungS4Zoom && mZoomVal >= mZoomMax)
            return getZoomVal();

        // Any zoom request that gets past the limit check drops the focused state, so the next
        // setAutoFocus focuses again.
        isFocused = false;

        boolean isApply = false;

        if (isSamsungS4Zoom) {
            if (!isZoomStarted) {
                parameters.set("mode", "smart-auto");
                parameters.set("zoom-action", "optical-tele-start");
                isApply = true;
            }

            if (nSpeed > 0) {
                parameters.set("zoom-speed", nSpeed);
                isApply = true;
            }
            isZoomStarted = true;
        } else {
            isApply = true;
            mZoomVal++;
            parameters.setZoom(mZoomVal);
        }

        if (isApply)
            mCamera.setParameters(parameters);

        return getZoomVal();
    }

    /**
     * Counterpart of setZoomIn. Ordinary cameras step down to index 0, and the flagged device
     * starts a wide zoom on the first call only.
     */
    public int setZoomOut(int nSpeed) {
        if (mCamera == null) return 0;

        nSpeed = 0;

        Camera.Parameters parameters = mCamera.getParameters();
        if (!isSamsungS4Zoom && mZoomVal <= 0)
            return getZoomVal();

        isFocused = false;

        boolean isApply = false;

        if (isSamsungS4Zoom) {
            if (!isZoomStarted) {
                parameters.set("mode", "smart-auto");
                parameters.set("zoom-action", "optical-wide-start");
                isApply = true;
            }

            if (nSpeed > 0) {
                parameters.set("zoom-speed", nSpeed);
                isApply = true;
            }
            isZoomStarted = true;
        } else {
            isApply = true;
            mZoomVal--;
            parameters.setZoom(mZoomVal);
        }

        if (isApply) {
            mCamera.setParameters(parameters);
        }

        return getZoomVal();
    }

    /**
     * Ends a vendor zoom action. It returns early unless one was started, and only the flagged
     * device's zoom path sets isZoomStarted, so ordinary cameras never send this parameter.
     */
    public void setZoomStop() {
        if (mCamera == null)
            return;

        if (!isZoomStarted)
            return;

        isZoomStarted = false;

        Camera.Parameters parameters = mCamera.getParameters();
        parameters.set("zoom-action", "zoom-stop");

        mCamera.setParameters(parameters);

        logger.v("<=setZoomStop");
    }

    /**
     * Needs an open camera, so callers check mCamera first. Returns the ratio from getZoomRatios
     * in hundredths rather than the index, so 150 means 1.5x, and 100 on a camera without zoom.
     * On the S4 Zoom, mZoomVal is refreshed from curr_zoom_level.
     */
    public int getZoomVal() {

        Camera.Parameters parameters = mCamera.getParameters();

        List<Integer> zoom_list = parameters.getZoomRatios();
        if (zoom_list == null)
            return 100;

        int val = 0;
        if (isSamsungS4Zoom) {
            mZoomVal = parameters.getInt("curr_zoom_level");
            val = zoom_list.get(mZoomVal);
        }
        else
            val = zoom_list.get(mZoomVal);

        logger.v("all params1=" + parameters.flatten());

        return val;
    }

    /**
     * Does nothing when already focused. Otherwise it cancels any pending request and starts a new
     * one; the callback clears isAutoFocusing and stores the outcome in isFocused, so a failed
     * focus lets the next call try again.
     */
    public void setAutoFocus() {
        if (mCamera == null)
            return;

        if (isFocused)
            return;

        if (isAutoFocusing) {
            mCamera.cancelAutoFocus();
            isAutoFocusing = false;
        }
        isAutoFocusing = true;
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                logger.v("onAutoFocus success=" + success);
                isAutoFocusing = false;
                isFocused = success;
            }
        });
    }
}
