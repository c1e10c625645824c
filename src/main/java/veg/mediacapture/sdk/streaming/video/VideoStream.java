/*
 * Runs video capture for a streaming session from one of two sources, chosen in the constructor by
 * the capture source in the SessionBuilder config: an Android Camera (camera and offscreen-surface
 * modes) or a MediaProjection virtual display. In camera mode, setCamera picks the device and
 * prepare_preview opens it and sets zoom, flash, focus, rotation and preview size before starting
 * the preview. prepare then hands the unlocked camera to the MediaRecorder. stop re-locks the
 * camera, and stop_preview releases it. In virtual display mode, setProjectionManager,
 * setResultCodeData and setPreviewTexture must come before prepare_preview, which gets a
 * projection and renders the display into the wrapped Surface. Quality setters edit the shared
 * mQuality and set mQualityHasChanged, which prepare clears; release undoes all of it.
 */
package veg.mediacapture.sdk.streaming.video;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.DisplayMetrics;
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
 * Base class for video streams captured either from the camera or from a virtual display.
 */
public abstract class VideoStream extends MediaStream {

  protected static final String TAG = "VideoStream";

  public static final int LOG_LEVEL = 2;

  /**
   * A single static logger shared by every instance; the projection methods also call
   * android.util.Log directly with the same TAG.
   */
  static MLog Log = new MLog(TAG, LOG_LEVEL);

  /**
   * Starts as a clone of the default quality. The size, framerate and bitrate setters edit this
   * object's fields in place, while setVideoQuality swaps in the caller's own object.
   */
  protected VideoQuality mQuality = VideoQuality.defaultVideoQualiy.clone();

  /**
   * Registered on mSurfaceHolder by setPreviewDisplay and removed when another holder replaces it.
   */
  protected SurfaceHolder.Callback mSurfaceHolderCallback = null;
  /**
   * Preview targets: the holder feeds both the camera preview and MediaRecorder; the texture feeds
   * the camera preview or, in virtual display mode, is wrapped into mSurface.
   */
  protected SurfaceHolder mSurfaceHolder = null;
  protected SurfaceTexture mSurfaceTexture = null;

  /**
   * The requested LED state; applied at once if the camera is open, otherwise when prepare_preview
   * or prepare runs.
   */
  protected boolean mFlashState = false;
  /**
   * Set by every quality setter that actually changes a value and cleared only after prepare
   * succeeds.
   */
  protected boolean mQualityHasChanged = false;
  /**
   * Encoder constant passed to MediaRecorder.setVideoEncoder in prepare; subclasses set it through
   * setVideoEncoder.
   */
  protected int mVideoEncoder;
  /**
   * Index into the device's camera list as chosen by setCamera; also the id used for
   * CamcorderProfile lookups.
   */
  protected int mCameraId = 0;
  protected Camera mCamera;
  /**
   * Filled by setCamera; its orientation and facing drive the rotation arithmetic in
   * prepare_preview and prepare.
   */
  protected Camera.CameraInfo m_cameraInfo = null;
  /**
   * mZoomVal is an index into the camera's zoom ratio list, not a ratio; mZoomMax stays 0 until
   * probed and both reset whenever a camera is opened.
   */
  protected int mZoomVal = 0;
  protected int mZoomMax = 0;
  /**
   * isAutoFocusing marks a pending autoFocus call; isFocused holds the last result and is cleared
   * by the zoom steps.
   */
  protected boolean isAutoFocusing = false;
  protected boolean isFocused = false;
  /**
   * Set by check_device; switches the zoom methods to vendor parameters instead of stepping the
   * zoom index.
   */
  protected boolean isSamsungS4Zoom = false;
  /**
   * True between the first Samsung zoom start and setZoomStop, so the start action is sent only
   * once per gesture.
   */
  protected boolean isZoomStarted = false;
  protected boolean isSmoothZoom = false;


  /**
   * Virtual display size, copied from mQuality when the display is created.
   */
  private int mWidth;
  private int mHeight;

  /**
   * Filled from the default display in the constructor; only densityDpi is used, for the virtual
   * display.
   */
  private DisplayMetrics mMetrics = new DisplayMetrics();
  private DisplayManager mDisplayManager = null;
  private VirtualDisplay mVirtualDisplay = null;
  /**
   * Registered in the constructor in virtual display mode on API 17+, unregistered in release.
   */
  private DisplayManager.DisplayListener mDisplayListener = null;

  private MediaProjectionManager mProjectionManager = null;
  private MediaProjection mProjection = null;
  private MediaProjection.Callback mProjectionCallback;
  /**
   * Screen capture permission result stored by setResultCodeData and handed to getMediaProjection.
   */
  private int mResultCode = -1;
  private Intent mResultData = null;
  /**
   * Owned by this class: wraps mSurfaceTexture as the virtual display's output, and is released
   * when replaced and in release.
   */
  private Surface mSurface = null;

  /**
   * Don't use this class directly.
   * Uses CAMERA_FACING_FRONT by default.
   */
  public VideoStream(Context context) {
    // The front facing is only a fallback: setCamera replaces it with the config's facing whenever
    // the config is non-null.
    this(Camera.CameraInfo.CAMERA_FACING_FRONT, context);
  }

  /**
   * Don't use this class directly.
   */
  public VideoStream(int camera, Context context) {
    super(context);

    // Runs before anything else so isSamsungS4Zoom is known in every capture mode.
    check_device();
    // Must be set before setCamera, which reads the facing from it.
    mConfig = SessionBuilder.getInstance().getConfig();

    // Camera and offscreen-surface modes both need a camera id now; virtual display mode instead
    // gathers display metrics and a listener.
    if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
        mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
      setCamera(camera);
    } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
      // Metrics are read once here, so the dpi used for the virtual display reflects the display
      // at construction time.
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      Display display = wm.getDefaultDisplay();
      display.getMetrics(mMetrics);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        mDisplayListener = new DisplayManager.DisplayListener() {
          // The listener follows one display at a time; -1 means none is being tracked.
          private boolean mNewDisplayAdded = false;
          private int mCurrentDisplayId = -1;

          @Override
          public void onDisplayAdded(int displayId) {
            Log.d("onDisplayAdded id=" + displayId);
            // New virtual display was added
            if(!mNewDisplayAdded && mCurrentDisplayId == -1) {
              mNewDisplayAdded = true;
              mCurrentDisplayId = displayId;
            }
          }

          @Override
          public void onDisplayRemoved(int displayId) {
            Log.d("onDisplayRemoved id=" + displayId);
            // Some virtual display was removed. Monitor if the current one was removed
            if(mCurrentDisplayId == displayId) {
              mNewDisplayAdded = false;
              mCurrentDisplayId = -1;
            }
          }

          @Override
          public void onDisplayChanged(int displayId) {
            Log.d("onDisplayChanged id=" + displayId);
            // Handle only the first change of the newly added display
            if(mCurrentDisplayId == displayId && mNewDisplayAdded) {
              mNewDisplayAdded = false;
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mDisplayManager.getDisplay(displayId);
              }
            }
          }
        };

        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // With a null handler the callbacks run on the looper of the thread that builds this
        // stream.
        mDisplayManager.registerDisplayListener(mDisplayListener, null);
      }
    } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
      setCamera(camera);
    }
  }

  /**
   * Either way it ends in createVirtualDisplay, which does nothing if a display already exists or
   * no projection was obtained.
   */
  private void startScreenCapture() {
    if (mProjection != null) {
      android.util.Log.i(TAG, "The media projection is already gotten");
      createVirtualDisplay();
    } else {
      android.util.Log.i(TAG, "Get media projection with the existing permission");
      mProjection = getProjection();
      createVirtualDisplay();
    }
  }

  /**
   * Only the display is destroyed; the projection is kept so the next startScreenCapture can reuse
   * it, and release stops it.
   */
  private void stopScreenCapture() {
    destroyVirtualDisplay();
  }

  /**
   * Pass the result of the screen capture permission request here before prepare_preview in
   * virtual display mode, or prepare_preview throws.
   */
  public void setResultCodeData(int resultCode, Intent resultData) {
    Log.d("SetResult " + resultCode + " " + resultData);
    mResultCode = resultCode;
    mResultData = resultData;
  }

  /**
   * Needed by getProjection; it is read without a null check, so it must be set before
   * prepare_preview in virtual display mode.
   */
  public void setProjectionManager(MediaProjectionManager projectionManager) {
    mProjectionManager = projectionManager;
  }

  /**
   * Below Lollipop this returns null and no display is created. The onStop callback destroys the
   * display and drops the projection, so the next startScreenCapture asks the manager for a new
   * one.
   */
  private MediaProjection getProjection() {
    MediaProjection projection = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      projection = mProjectionManager.getMediaProjection(mResultCode, mResultData);
      mProjectionCallback = new MediaProjection.Callback() {
        @Override
        public void onStop() {
          Log.d("MediaProjection.Callback onStop obj:" + this.toString());
          destroyVirtualDisplay();
          mProjection = null;
        }
      };

      projection.registerCallback(mProjectionCallback, null);
    }
    return projection;
  }

  private void createVirtualDisplay() {
    // The guard prevents a second display when prepare_preview runs again. If mSurface is still
    // null, the display starts without output until setPreviewTexture attaches one.
    if (mProjection != null && mVirtualDisplay == null) {
      // Size is taken from mQuality at creation; a later setVideoSize does not resize an existing
      // display.
      mWidth = mQuality.resX;
      mHeight = mQuality.resY;
      Log.d("createVirtualDisplay WxH (px): " + mWidth + "x" + mHeight +
              ", dpi: " + mMetrics.densityDpi);

      int flags = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        mVirtualDisplay = mProjection.createVirtualDisplay("MyVirtualDisplay",
                mWidth, mHeight, mMetrics.densityDpi, flags, mSurface, null, null);
      }
    }
  }

  /**
   * Safe to call repeatedly: the reference is cleared after release, so later calls only log.
   */
  private void destroyVirtualDisplay() {
    Log.d("destroyVirtualDisplay");
    if (mVirtualDisplay != null) {
      Log.d("destroyVirtualDisplay release");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        mVirtualDisplay.release();
      }

      mVirtualDisplay = null;
    }
  }

  public void check_device() {
    Log.v("=VideoStream manufacturer="+android.os.Build.MANUFACTURER+" model="+android.os.Build.MODEL);

    // Case-insensitive substring match on manufacturer and model, with null checks, so a missing
    // build field leaves the flag false.
    if( android.os.Build.MANUFACTURER != null && android.os.Build.MODEL != null &&
            android.os.Build.MANUFACTURER.toLowerCase().contains("samsung") &&
            android.os.Build.MODEL.toLowerCase().contains("sm-c101")
        ) {
      Log.i("Samsung S4 Zoom!");
      isSamsungS4Zoom = true;
    }
  }

  /**
   * Sets the camera that will be used to capture video.
   * When a configuration is present, its camera facing is used instead of the given value.
   * @param camera Can be either CameraInfo.CAMERA_FACING_BACK or CameraInfo.CAMERA_FACING_FRONT
   */
  public void setCamera(int camera) {
    if (mConfig != null) {
      // The argument is discarded whenever a config exists, so callers change the camera through
      // the config's facing.
      camera = mConfig.getCameraFacing();
    }

    // One CameraInfo is reused: each getCameraInfo overwrites it, and m_cameraInfo holds a
    // reference to that same object. After a break it therefore describes the matched camera.
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    int numberOfCameras = Camera.getNumberOfCameras();
    for (int i = 0; i < numberOfCameras; i++) {
      Camera.getCameraInfo(i, cameraInfo);
      // With a single camera that camera is chosen whatever its facing.
      if(numberOfCameras==1){
        mCameraId = i;
        m_cameraInfo = cameraInfo;
        break;
      }
      // Facing values are CAMERA_FACING_BACK (0) or CAMERA_FACING_FRONT (1); the first camera with
      // the wanted facing wins.
      if (cameraInfo.facing == camera) {
        mCameraId = i;
        m_cameraInfo = cameraInfo;
        break;
      }
    }
    // Reached only when nothing matched and no earlier call set it; it then holds whatever the
    // last getCameraInfo wrote, or an unfilled object when there are no cameras.
    if (m_cameraInfo == null) {
      m_cameraInfo = cameraInfo;
    }
  }

  /**
   * Sets a Surface to show a preview of recorded media (video).
   * You can call this method at any time and changes will take effect next time you call {@link #start()}.
   */
  public void setPreviewDisplay(SurfaceHolder holder) {
    // Detaches from the previous holder first, so its later destruction no longer reports to
    // media_callback. A null holder only detaches.
    if (mSurfaceHolderCallback != null && mSurfaceHolder != null) {
      mSurfaceHolder.removeCallback(mSurfaceHolderCallback);
    }
    if (holder == null) {
      return;
    }
    mSurfaceHolderCallback = new SurfaceHolder.Callback() {
      @Override
      public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the preview surface is reported through OnCameraDied only while streaming;
        // otherwise it is silent.
        if(isStreaming()){
          Log.d("Surface destroyed: video streaming stopped.");
          if(media_callback!=null){
            media_callback.OnCameraDied();
          }
        }
      }
      @Override
      public void surfaceCreated(SurfaceHolder holder) { }
      @Override
      public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { }
    };
    mSurfaceHolder = holder;
    mSurfaceHolder.addCallback(mSurfaceHolderCallback);
  }

  /**
   * In every mode the previous wrapper Surface is released. Only in virtual display mode is a new
   * one built. In camera modes the texture is used only by prepare_preview.
   */
  public void setPreviewTexture(SurfaceTexture surfaceTexture) {
    mSurfaceTexture = surfaceTexture;
    Log.d("Set surfaceTexture " + mSurfaceTexture + " prevSurface: " + mSurface);

    if (mSurface != null) {
      mSurface.release();
    }

    if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
      Log.d("Wrap surface texture");
      // The buffer size is set before wrapping so the display's frames arrive at mQuality's
      // resolution.
      mSurfaceTexture.setDefaultBufferSize(mQuality.resX, mQuality.resY);
      mSurface = new Surface(mSurfaceTexture);

      if (mVirtualDisplay != null) {
        Log.d("Set surface " + mSurface);

        // VirtualDisplay.setSurface needs API 20; this retargets a running display without
        // recreating it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
          mVirtualDisplay.setSurface(mSurface);
        }
      }
    }
  }

  /**
   * Turns the LED on or off.
   * @param state true to turn on, false to turn off
   */
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  public void setFlashState(boolean state) {
    // The flag is stored first, so on a flashless camera it stays true after the exception and
    // prepare_preview and prepare throw the same error while it remains set.
    mFlashState = state;
    if(mCamera!=null){
      Parameters parameters = mCamera.getParameters();
      if (parameters.getFlashMode()==null) {
        throw new IllegalStateException("Can't turn the flash on !");
      } else {
        // Torch mode keeps the LED lit continuously, as video needs, rather than firing once per
        // picture.
        parameters.setFlashMode(mFlashState?Parameters.FLASH_MODE_TORCH:Parameters.FLASH_MODE_OFF);
        mCamera.setParameters(parameters);
      }
    }
  }

  /**
   * Returns the requested state of the LED.
   */
  public boolean getFlashState() {
    return mFlashState;
  }

  /**
   * Zooms the camera to set value
   * @param val in range from 0 to Camera Max Zoom
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public void setZoom(int val) {
    // Nothing is stored while the camera is closed. The value is stored before the range check, so
    // getZoom returns it even when it was above mZoomMax and not applied. mZoomMax is 0 until
    // prepare_preview or prepare probes it.
    if(mCamera!=null){
      mZoomVal = val;
      if (mZoomVal <= mZoomMax){
        Parameters parameters = mCamera.getParameters();
        parameters.setZoom(val);
        mCamera.setParameters(parameters);
      }
      else
        Log.d("Zoom value " + val + " is bigger than max supported zoom value " + mZoomMax);
    }
  }

  /**
   * Returns the last zoom value set.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  public int getZoom() {
    return mZoomVal;
  }

  /**
   * Modifies the resolution of the videos to be captured.
   * You can call this method at any time and changes will take effect next time you call {@link #start()}.
   * @param width Width of the video in pixels
   * @param height Height of the video in pixels
   */
  public void setVideoSize(int width, int height) {
    // The flag is raised only on a real change; setting the current size again leaves it
    // untouched.
    if (mQuality.resX != width || mQuality.resY != height) {
      mQuality.resX = width;
      mQuality.resY = height;
      mQualityHasChanged = true;
    }
  }

  /**
   * Modifies the framerate of the videos to be captured.
   * You can call this method at any time and changes will take effect next time you call {@link #start()}.
   * @param rate Framerate of the video in frames per second
   */
  public void setVideoFramerate(int rate) {
    if (mQuality.framerate != rate) {
      mQuality.framerate = rate;
      mQualityHasChanged = true;
    }
  }

  /**
   * Modifies the bitrate of the videos to be captured.
   * You can call this method at any time and changes will take effect next time you call {@link #start()}.
   * @param bitrate Bitrate of the video in bit per second
   */
  public void setVideoEncodingBitrate(int bitrate) {
    if (mQuality.bitrate != bitrate) {
      mQuality.bitrate = bitrate;
      mQualityHasChanged = true;
    }
  }

  /**
   * Modifies the quality of the videos to be captured.
   * You can call this method at any time and changes will take effect next time you call {@link #start()}.
   * @param videoQuality Quality of the stream
   */
  public void setVideoQuality(VideoQuality videoQuality) {
    // The caller's object is kept by reference, so later changes to it by the caller also change
    // this stream's quality.
    if (!mQuality.equals(videoQuality)) {
      mQuality = videoQuality;
      mQualityHasChanged = true;
    }
  }

  protected void setVideoEncoder(int videoEncoder) {
    mVideoEncoder = videoEncoder;
  }

  /**
   * Set auto-focus
   */
  public void setAutoFocus(){
    // Once a focus succeeds, calls do nothing until a zoom step clears isFocused. A failed focus
    // leaves it false so the next call retries.
    if(mCamera==null){
      return;
    }

    if(isFocused){
      return;
    }

    // A pending focus is cancelled before a new one starts, so at most one callback is
    // outstanding.
    if(isAutoFocusing) {
      mCamera.cancelAutoFocus();
      isAutoFocusing = false;
    }

    isAutoFocusing = true;
    mCamera.autoFocus(new Camera.AutoFocusCallback() {
      public void onAutoFocus(boolean success, Camera camera) {
        Log.v("onAutoFocus success=" + success);
        isAutoFocusing = false;
        isFocused = success;
      }
    });
  }

  /**
   * Stops the stream.
   */
  @Override
  public synchronized void stop() {
    // The base stream stops first, then the camera. It is not released here; stop_preview does
    // that.
    super.stop();
    if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
            mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
      Log.v("=>stop() mCamera="+mCamera);
      if (mCamera != null) {
        try{
          // reconnect re-locks the camera that prepare unlocked for MediaRecorder; failures are
          // only logged so the preview still gets stopped.
          mCamera.reconnect();
        }
        catch(Exception e){
          Log.e(e.getMessage()!=null?e.getMessage():"unknown error");
        }

        if(isAutoFocusing){
          mCamera.cancelAutoFocus();
        }
        isAutoFocusing = false;

        mCamera.stopPreview();
      }
      Log.v("<=stop() mCamera="+mCamera);
    } else if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
    }
  }

  /**
   * Despite the name, this releases the camera entirely; the next prepare_preview or prepare
   * reopens it. In virtual display mode only the display is destroyed.
   */
  public void stop_preview() {
    if ((mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val()) ||
            mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
      if (mCamera != null) {
        Log.v("=stop_preview");
        try{
          mCamera.release();
        }
        catch(Exception e){
          Log.e(e.getMessage()!=null?e.getMessage():"unknown error");
        }
        mCamera = null;

      }
    } else {
      stopScreenCapture();
    }
  }

  /**
   * Does nothing while no camera is open; the Camera API also expects a running preview for
   * takePicture.
   */
  public void take_picture(Camera.ShutterCallback shut, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
    if (mCamera == null) {
      return;
    }
    mCamera.takePicture(shut, raw,  jpeg);
  }

  public void prepare_preview() throws IllegalStateException, IOException {
    Log.e("PREPARE_PREVIEW");
    if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_CAMERA.val() ||
            mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
      // Opening and listener setup happen once per camera object; zoom state resets because the
      // new camera has not been probed.
      if (mCamera == null) {
        Log.v("CameraID=" + mCameraId);
        mCamera = Camera.open(mCameraId);

        mCamera.setErrorCallback(new Camera.ErrorCallback(){
          public void onError(int error, Camera camera) {
            // Server-died and unknown errors always count as camera death; any other code counts
            // only when Session.GetClipin() returns more than 100.
            if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
              Log.e("Media server died ! error="+error);
              if(media_callback!=null){
                media_callback.OnCameraDied();
              }
            } else if (Session.GetClipin()>100) {
              Log.e("Error with the camera: "+error + " Media server died");
              if(media_callback!=null){
                media_callback.OnCameraDied();
              }
            } else {
              Log.e("Error unknown with the camera: " + error);
            }
          }
        });

        mCamera.setZoomChangeListener(new Camera.OnZoomChangeListener() {
          @Override
          public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
            Log.v("onZoomChange zoomValue=" + zoomValue + " stopped=" + stopped + " camera=" + camera);
          }
        });

        mZoomVal = 0;
        mZoomMax = 0;
      }

      // Two Parameters copies are used: parameters for zoom, flash and rotation, and param for
      // focus and preview size. param is re-read after each write so a later setParameters does
      // not undo an earlier one.
      Camera.Parameters param = mCamera.getParameters();
      Log.e("camera parameters: "+param.flatten());

      try {
        Parameters parameters = mCamera.getParameters();

        Log.v("all params0="+parameters.flatten());

        // Probed only once per opened camera, because mZoomMax is zeroed only where the camera is
        // opened.
        if(mZoomMax==0){
          if(parameters.isZoomSupported()) {
            mZoomMax = parameters.getMaxZoom();
            Log.v("Zoom supported! max_zoom="+mZoomMax);
          }
          else{
            Log.v("Zoom NOT supported :(");
          }
        }

        isSmoothZoom=false;
        if(parameters.isSmoothZoomSupported()) {
          isSmoothZoom=true;
          Log.v("Smooth Zoom supported! max_zoom="+mZoomMax);
        }
        else{
          Log.v("Smooth Zoom NOT supported :(");
        }

        // The LED is written only when requested; with the flag false the camera keeps its current
        // flash mode.
        if(mFlashState){
          if (parameters.getFlashMode()==null) {
            // The device has no flash or the flash is not supported
            throw new IllegalStateException("Can't turn the flash on !");
          } else {
            parameters.setFlashMode(mFlashState?Parameters.FLASH_MODE_TORCH:Parameters.FLASH_MODE_OFF);
            mCamera.setParameters(parameters);
            param = mCamera.getParameters();
          }
        }

        List<String> supportedFocusModes = param.getSupportedFocusModes();
        // The supported list may be null, so both the null check and contains must pass before
        // continuous video focus is set.
        if(supportedFocusModes!=null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
          param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
          Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode");
          mCamera.setParameters(param);
        }
        else{
          Log.v("=prepare_preview set Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO mode does not supported");
        }

        // An orientation of 0 skips all rotation work and leaves the camera's defaults.
        if(mConfig.getVideoOrientation()!=0){
          int cameraRotationOffset = m_cameraInfo.orientation;
          Log.v("CameraInfo orientation=" + cameraRotationOffset + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());

          parameters = mCamera.getParameters();

          WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
          int rotation = wm.getDefaultDisplay().getRotation();
          int degrees = 0;
          switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
          }

          int displayRotation = mConfig.getVideoOrientation();
          if(m_cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
            // Example for the front camera: sensor offset 270 and display rotation 90 give
            // (270+90)%360 = 0. Unless the camera filter is CAMERA_FILTER_FLIP_X, the result is then
            // mirrored with (360-x)%360, so an offset of 270 at rotation 0 gives 270, then 90.
            displayRotation = (cameraRotationOffset + degrees)%360;
            // CAMERA_FILTER_FLIP_X turns off the mirror compensation for the front camera. For the
            // back camera it turns mirroring on instead.
            if(mConfig.getCameraFilter()!=MediaCaptureConfig.CAMERA_FILTER_FLIP_X){
              displayRotation = (360 - displayRotation) % 360;
            }
          }
          else {
            // Back camera, no mirroring: sensor offset 90 at display rotation 0 gives
            // (90-0+360)%360 = 90; with CAMERA_FILTER_FLIP_X it becomes (360-90)%360 = 270.
            displayRotation = (cameraRotationOffset - degrees + 360)%360;

            if (mConfig.getCameraFilter() == MediaCaptureConfig.CAMERA_FILTER_FLIP_X) {
              displayRotation = (360 - displayRotation) % 360;
            }
          }

          mCamera.setDisplayOrientation(displayRotation);

          // The picture rotation ignores the filter: front offset 270 at rotation 90 gives
          // (360+270+90)%360 = 0, back offset 90 at rotation 90 gives 0.
          int rotate = 0;
          if(m_cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
            rotate = (360 + cameraRotationOffset + degrees)%360;
          }
          else {
            rotate = (360 + cameraRotationOffset - degrees)%360;
          }

          Log.v("CameraInfo displayRotation="+displayRotation + " degrees="+degrees+ " cameraRotationOffset="+cameraRotationOffset+" rotate="+rotate);

          parameters.set("orientation", mConfig.getVideoOrientation() == 90?"portrait":"landscape");
          parameters.setRotation(rotate);
          mCamera.setParameters(parameters);

          param = mCamera.getParameters();
        }

        // Target width is the config width when orientation is 0, else the config height. The
        // widest size no wider than the target with matching aspect wins. Otherwise the widest
        // size within the target of any aspect is used. Example: target 1280x720 with sizes
        // 1920x1080, 1280x720, 640x480 gives 1280x720; with only 1024x768 and 640x480 it falls
        // back to 1024x768.
        List<Camera.Size> cam_preview_sizes = param.getSupportedPreviewSizes();
        if (cam_preview_sizes != null && cam_preview_sizes.size() > 0) {
          String ss = "getSupportedPreviewSizes=";
          int preview_w = 0, preview_h = 0;
          double base_w = mConfig.getVideoOrientation()==0?mConfig.getVideoWidth():mConfig.getVideoHeight();
          double base_h = mConfig.getVideoOrientation()==0?mConfig.getVideoHeight():mConfig.getVideoWidth();
          double base_aspect = base_w / base_h;
          int near_w = 0, near_h = 0;
          for(Camera.Size prsize : cam_preview_sizes){
            ss += " " + prsize.width + "x" + prsize.height + ";";
            // Sizes with zero height are skipped before the aspect division.
            if(prsize.height<1) continue;
            int w = mConfig.getVideoOrientation()==0?mConfig.getVideoWidth():mConfig.getVideoHeight();
            double cam_aspect = prsize.width/ (double) prsize.height;
            if(preview_w<=prsize.width && prsize.width<=w && Math.abs(base_aspect-cam_aspect)<0.001){
              preview_w = prsize.width;
              preview_h = prsize.height;
            }
            // The fallback only tracks sizes seen before the first aspect match; after a match it
            // is never used.
            if(preview_w==0 && near_w<=prsize.width && prsize.width <= w){
              near_w= prsize.width;
              near_h= prsize.height;
            }
          }
          if(preview_w==0){
            preview_w = near_w;
            preview_h = near_h;
          }
          Log.v("=prepare_preview cam_preview_sizes=" + ss);
          // When every size is wider than the target, both widths stay 0 and the preview size is
          // left unchanged.
          if(preview_w>0){
            Log.v("=prepare_preview surface aspect setPreviewSize=" +  preview_w + "x" + preview_h + " aspect=" + base_aspect);
            param.setPreviewSize(preview_w, preview_h);
            mCamera.setParameters(param);
          }
        }

        // Video sizes are only logged, never applied.
        List<Camera.Size> cam_video_sizes = param.getSupportedVideoSizes();
        if (cam_video_sizes != null && cam_video_sizes.size() > 0) {
          String ss = "getSupportedVideoSizes=";
          for(Camera.Size prsize : cam_video_sizes){
            ss += " " + prsize.width + "x" + prsize.height + ";";
          }
          Log.v("=prepare_preview cam_video_sizes="+ss);
        }

        // Both targets are applied if both are set, the holder first and the texture second.
        if (mSurfaceHolder != null) {
          mCamera.setPreviewDisplay(mSurfaceHolder);
        }
        if (mSurfaceTexture != null) {
          mCamera.setPreviewTexture(mSurfaceTexture);
        }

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
      // This passes only after setResultCodeData has stored a granted result with its data. The
      // defaults (RESULT_OK, -1, with null data) still throw.
      if (mResultCode == Activity.RESULT_OK && mResultData != null) {
        // Reuses a projection still held from an earlier capture; otherwise getProjection turns
        // the stored result into a new one.
        startScreenCapture();
      } else {
        // Permission has to be granted before prepare
        throw new RuntimeException("ResultCode != Activity.RESULT_OK, you have to ask permission first!");
      }
    }
  }

  /**
   * Opens the camera if needed and configures the media recorder to record from it.
   * @throws RuntimeException Might happen if another app is already using the camera.
   */
  @Override
  public void prepare(String sFile) throws IllegalStateException, IOException {
    // Returns the recorder to its initial state so it can be configured again from scratch on each
    // prepare.
    mMediaRecorder.reset();

    // Same opening as prepare_preview, but without the zoom listener.
    if (mCamera == null) {
      mCamera = Camera.open(mCameraId);

      mCamera.setErrorCallback(new Camera.ErrorCallback(){
        public void onError(int error, Camera camera) {
          if (error == Camera.CAMERA_ERROR_SERVER_DIED || error == Camera.CAMERA_ERROR_UNKNOWN) {
            Log.e("Media server died !. error="+error);
            if(media_callback!=null){
              media_callback.OnCameraDied();
            }
          } else if (Session.GetClipin()>100) {
            Log.e("Error with the camera: "+error + " Media server died");
            if(media_callback!=null){
              media_callback.OnCameraDied();
            }
          } else {
            Log.e("Error unknown with the camera: "+error);
          }
        }
      });

      mZoomVal = 0;
      mZoomMax = 0;
    }

    Camera.Parameters camParameter = mCamera.getParameters();
    List<int[]> fpsRanges = camParameter.getSupportedPreviewFpsRange();
    Iterator<int[]> supportedPreviewFpsIterator = fpsRanges.iterator();
    while(supportedPreviewFpsIterator.hasNext()){
      int [] fpsRange = supportedPreviewFpsIterator.next();

      StringBuffer sb = new StringBuffer();
      sb.append("supportedPreviewRate: ");
      for(int i = 0 ;i < fpsRange.length; i++)
        sb.append(fpsRange[i]/1000 + ", ");
      Log.d(sb.toString());
    }

    // Profiles are only looked up for logging; the recorder is configured from mQuality below.
    CamcorderProfile pr = null;
    if(CamcorderProfile.hasProfile(mCameraId,CamcorderProfile.QUALITY_TIME_LAPSE_720P)){
      pr = CamcorderProfile.get(mCameraId,CamcorderProfile.QUALITY_TIME_LAPSE_720P);
      Log.v("QUALITY_TIME_LAPSE_720P "+pr.toString());
    }
    else {
      Log.v("NO PROFILE QUALITY_TIME_LAPSE_720P ");
    }

    if(CamcorderProfile.hasProfile(mCameraId,CamcorderProfile.QUALITY_720P)){
      pr = CamcorderProfile.get(mCameraId,CamcorderProfile.QUALITY_720P);
      Log.v("QUALITY_720P quality="+pr.quality+" bitrate="+pr.videoBitRate + " fps=" + pr.videoFrameRate + " x=" + pr.videoFrameWidth + " y=" + pr.videoFrameHeight);
    }
    else {
      Log.v("NO PROFILE QUALITY_720P ");
    }

    try {
      Parameters parameters = mCamera.getParameters();
      if(mFlashState){
        if (parameters.getFlashMode()==null) {
          // The device has no flash or the flash is not supported
          throw new IllegalStateException("Can't turn the flash on !");
        } else {
          parameters.setFlashMode(mFlashState?Parameters.FLASH_MODE_TORCH:Parameters.FLASH_MODE_OFF);
          mCamera.setParameters(parameters);
        }
      }

      if(mZoomMax==0){
        if(parameters.isZoomSupported()) {
          mZoomMax = parameters.getMaxZoom();
          Log.v("Zoom supported! max_zoom="+mZoomMax);
        }
        else{
          Log.v("Zoom NOT supported :(");
        }
      }

      boolean isSmoothZoom=false;
      if(parameters.isSmoothZoomSupported()) {
        isSmoothZoom=true;
        Log.v("Smooth Zoom supported! max_zoom=" + mZoomMax);
      }
      else{
        Log.v("Smooth Zoom NOT supported :(");
      }

      // Unlike prepare_preview, rotation here depends on mQuality.orientation being 90 and ignores
      // the camera filter. Example: back camera with offset 90 at rotation 0 gives a display
      // rotation and picture rotation of 90.
      if(mQuality.orientation==90){
        int cameraRotationOffset = m_cameraInfo.orientation;

        Log.v("CameraInfo orientation="+cameraRotationOffset);

        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
          case Surface.ROTATION_0: degrees = 0; break;
          case Surface.ROTATION_90: degrees = 90; break;
          case Surface.ROTATION_180: degrees = 180; break;
          case Surface.ROTATION_270: degrees = 270; break;
        }

        int displayRotation;
        if(m_cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
          displayRotation = (cameraRotationOffset + degrees)%360;
          displayRotation = (360 - displayRotation)%360;  // compensate the mirror
        }
        else {
          displayRotation = (cameraRotationOffset - degrees + 360)%360;
        }
        mCamera.setDisplayOrientation(displayRotation);

        int rotate = 0;
        if(m_cameraInfo.facing==Camera.CameraInfo.CAMERA_FACING_FRONT){
          rotate = (360 + cameraRotationOffset + degrees)%360;
        }
        else {
          rotate = (360 + cameraRotationOffset - degrees)%360;
        }

        Log.v("CameraInfo displayRotation="+displayRotation + " degrees="+degrees+ " cameraRotationOffset="+cameraRotationOffset+" rotate="+rotate);
        parameters.set("orientation", "portrait");
        parameters.setRotation(rotate);
        mCamera.setParameters(parameters);
      }

      // Order matters: the preview is stopped and the camera unlocked before MediaRecorder takes
      // it; stop reconnects it afterwards.
      mCamera.stopPreview();
      mCamera.unlock();

      mMediaRecorder.setCamera(mCamera);
      // MediaRecorder requires the source before the output format, and the format before the
      // encoder, size, framerate and bitrate.
      mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);

      if(mode==1 || mModeDefaultWasUsed) {
      }

      mMediaRecorder.setVideoEncoder(mVideoEncoder);
      mMediaRecorder.setVideoSize(mQuality.resX, mQuality.resY);
      Log.v("resX="+mQuality.resX + " resY="+mQuality.resY);
      mMediaRecorder.setVideoFrameRate(mQuality.framerate);

      Log.v("HRV bitrate="+mQuality.bitrate);
      mMediaRecorder.setVideoEncodingBitRate(mQuality.bitrate);

      // The hint is only a rotation tag in the MP4 output; 0 leaves the tag unset.
      if (mQuality.orientation != 0) {
        mMediaRecorder.setOrientationHint(mQuality.orientation);
      }

      // Only a holder supplies MediaRecorder's preview surface; a texture alone gives the recorder
      // none.
      if (mSurfaceHolder != null) {
        mMediaRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
      } else if (mSurfaceTexture != null) {
      }

      super.prepare(sFile);

      // Cleared only after the base prepare succeeds, so a failed prepare keeps the change
      // pending.
      mQualityHasChanged = false;

    } catch (RuntimeException e) {
      // Same cleanup as prepare_preview: the camera, possibly already unlocked, is released and
      // nulled before rethrowing.
      mCamera.release();
      mCamera = null;

      throw e;
    } catch (IOException e) {
      mCamera.release();
      mCamera = null;
      throw e;
    }
  }

  @SuppressLint("NewApi")
  @Override
  /** @see MediaStream#generateSessionDescription() */
  public abstract String generateSessionDescription() throws IllegalStateException, IOException;

  /** Stops the stream and release the camera. */
  @Override
  public void release() {
    // Teardown order: stop the stream and camera preview, release the camera or destroy the
    // display, unregister the listener, free the Surface, stop the projection, then the base
    // class.
    stop();

    stop_preview();

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      if(mDisplayManager!=null) {
        mDisplayManager.unregisterDisplayListener(mDisplayListener);
      }
    }

    // release resources
    if (mSurface != null) {
      // The display is already destroyed by stop_preview in virtual display mode, so nothing still
      // renders into this Surface.
      mSurface.release();
      mSurface = null;
    }

    if (mProjection != null) {
      Log.v("Stop Virtual Display");
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        // The callback is removed before stop, so the projection's onStop does not run
        // destroyVirtualDisplay a second time.
        mProjection.unregisterCallback(mProjectionCallback);
        mProjection.stop();
        mProjection = null;
      }
    }

    if (mProjectionManager != null)  {
      mProjectionManager = null;
    }

    super.release();
  }

  /**
   * Non-Samsung: one index step per call, refused at mZoomMax; e.g. mZoomVal 3, max 10 becomes 4.
   * Samsung: the first call starts optical tele zoom and later calls send nothing until
   * setZoomStop. Both return getZoomVal's ratio and clear isFocused so setAutoFocus refocuses.
   */
  public int setZoomIn(int speed) {
    if(mCamera == null){
      return 0;
    }
    speed = 0;
    Camera.Parameters parameters = mCamera.getParameters();

    // Samsung skips this bound because the vendor zoom keeps its own level.
    if(!isSamsungS4Zoom && mZoomVal >= mZoomMax) {
      return getZoomVal();
    }

    isFocused = false;

    boolean isApply = false;
    if(isSamsungS4Zoom) {
      if(!isZoomStarted) {
        parameters.set("mode", "smart-auto");
        parameters.set("zoom-action", "optical-tele-start");
        isApply = true;
      }

      if(speed>0) {
        parameters.set("zoom-speed", speed);
        isApply = true;
      }
      isZoomStarted = true;
    }
    else {
      isApply = true;
      mZoomVal++;
      parameters.setZoom(mZoomVal);
    }
    if(isApply) {
      mCamera.setParameters(parameters);
    }
    return getZoomVal();
  }

  /**
   * Mirror of setZoomIn: steps the index down, refuses at 0, and on Samsung starts optical wide
   * zoom once per gesture.
   */
  public int setZoomOut(int speed) {
    if(mCamera == null){
      return 0;
    }
    speed = 0;
    Camera.Parameters parameters = mCamera.getParameters();

    if(!isSamsungS4Zoom && mZoomVal <= 0) {
      return getZoomVal();
    }

    isFocused = false;

    boolean isApply = false;
    if(isSamsungS4Zoom) {
      if(!isZoomStarted) {
        parameters.set("mode", "smart-auto");
        parameters.set("zoom-action", "optical-wide-start");
        isApply = true;
      }

      if(speed>0) {
        parameters.set("zoom-speed", speed);
        isApply = true;
      }
      isZoomStarted = true;
    }
    else {
      isApply = true;
      mZoomVal--;
      parameters.setZoom(mZoomVal);
    }

    if(isApply) {
      mCamera.setParameters(parameters);
    }
    return getZoomVal();
  }

  /**
   * isZoomStarted is set only in the Samsung branches, so on other devices this returns early.
   */
  public void setZoomStop() {
    if(mCamera == null){
      return;
    }

    if(!isZoomStarted) return;

    isZoomStarted = false;

    Camera.Parameters parameters = mCamera.getParameters();
    parameters.set("zoom-action", "zoom-stop");
    mCamera.setParameters(parameters);
    Log.v("<=setZoomStop");

  }

  /**
   * Returns the zoom ratio times 100 from getZoomRatios (100 = 1x), not the index; 100 on a camera
   * without zoom. mCamera must be non-null; callers check this first.
   */
  public int getZoomVal(){

    Camera.Parameters parameters = mCamera.getParameters();
    List<Integer> zoom_list = parameters.getZoomRatios();
    if(zoom_list == null) {
      return 100;
    }

    int val = 0;
    if(isSamsungS4Zoom) {
      // On Samsung the current level is read from the vendor key and written back into mZoomVal,
      // keeping the index in step with the optical zoom.
      mZoomVal = parameters.getInt("curr_zoom_level");
      val = zoom_list.get(mZoomVal);
    }
    else{
      // Index lookup into the ratio list: if the ratios begin 100, 110, 120 and mZoomVal is 2, the
      // result is 120, meaning 1.2x.
      val = zoom_list.get(mZoomVal);
    }

    Log.v("all params1=" + parameters.flatten());

    return val;
  }
}
