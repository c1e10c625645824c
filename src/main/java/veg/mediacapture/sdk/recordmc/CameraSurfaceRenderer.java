/*
 * Draws camera frames from a SurfaceTexture on the GLSurfaceView renderer thread and hands the
 * same external texture to up to three TextureMovieEncoder instances (main, secondary, and one
 * used for the VT_RND_WND transport type), plus an optional AudioEncoderCore. Callers flip
 * mRecordingEnabled through startRecord and stopRecord, and onDrawFrame compares it with
 * mRecordingStatus to start, resume or stop the encoders on the GL thread, where the current EGL
 * context can be passed to them. GLSurfaceView drives onSurfaceCreated, which builds the texture
 * and drawing program, then onSurfaceChanged and repeated onDrawFrame calls; notifyPausing tears
 * these down. Filter and preview-size changes are stored in fields and applied on the next drawn
 * frame. Encoders report back through onVideoEncoderStarted, onVideoEncoderStopped and
 * onVideoEncoderQuit, which drive the audio encoder and the internal callback.
 */
package veg.mediacapture.sdk.recordmc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Surface;

import au.cymemex.jjmpeg.AVCodecContext;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * Renderer object for our GLSurfaceView.
 */
public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraSurfaceRenderer";
    private static final boolean VERBOSE = false;
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    /**
     * Values of mRecordingStatus; onDrawFrame's switches throw on any other value, such as the -1
     * the constructor sets before onSurfaceCreated replaces it.
     */
    private static final int RECORDING_OFF = 0;
    private static final int RECORDING_ON = 1;
    private static final int RECORDING_RESUMED = 2;
    /**
     * Created in onSurfaceCreated and released and nulled in notifyPausing, so updateFilter and
     * the drawing steps depend on a surface having been created.
     */
    private FullFrameRect mFullScreen;

    /**
     * 4x4 transform filled by SurfaceTexture.getTransformMatrix on each drawn frame and passed to
     * drawFrame.
     */
    private final float[] mSTMatrix = new float[16];
    /**
     * Texture name from mFullScreen.createTextureObject; the SurfaceTexture is built on it and
     * every recording encoder is given it through setTextureId.
     */
    private int mTextureId;

    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    /**
     * Requested state set by startRecord and stopRecord; mRecordingStatus is the state onDrawFrame
     * has actually acted on.
     */
    private boolean mRecordingEnabled;
    private int mRecordingStatus;
    /**
     * Set when the incoming size or the drawing program changes, so onDrawFrame pushes the size to
     * the program once and then clears it.
     */
    private boolean mIncomingSizeUpdated;
    private int mIncomingWidth;
    private int mIncomingHeight;
    /**
     * Filter last applied versus filter requested; they differ at construction (-1 and 0), so the
     * first drawn frame runs updateFilter.
     */
    private int mCurrentFilter;
    private int mNewFilter;

    /**
     * The main encoder is created with the renderer and never reassigned here; the secondary and
     * trans encoders are made on demand in _internal_startRecording and set back to null when
     * their config is off.
     */
    private TextureMovieEncoder mVideoEncoderMain = new TextureMovieEncoder();
    private TextureMovieEncoder mVideoEncoderSec = null;
    private TextureMovieEncoder mVideoEncoderTrans = null;
    private AudioEncoderCore mAudioEncoder = null;


    private AVCodecContext mAVCodecContext = null;
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;
    Context mContext;

    /**
     * Each construction overwrites this with the newest renderer.
     */
    public static CameraSurfaceRenderer sCSRenderer;

    public CameraSurfaceRenderer(Context context,
                                 MediaCaptureConfig config,
                                 InternalDataCallback callback_internal,
                                 MediaCaptureCallback callback) {
        mContext = context;
        sCSRenderer = this;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;

        mTextureId = -1;

        mRecordingStatus = -1;
        mRecordingEnabled = false;

        mIncomingSizeUpdated = false;
        // Sizes of -1 make onDrawFrame skip drawing until setCameraPreviewSize supplies real ones.
        mIncomingHeight = mIncomingWidth = -1;

        mCurrentFilter = -1;
        mNewFilter = 0;

        // Without audio capture this stays null, so onVideoEncoderStarted returns early and the
        // stop and release paths skip audio.
        if (mConfig.isCaptureAudio()) {
            mAudioEncoder = new AudioEncoderCore(mContext,
                    mConfig, mCallback_internal, mCallback);
        }
    }

    /**
     * Notifies the renderer thread that the activity is pausing.
     */
    public void notifyPausing() {
        Log.d("=>notifyPausing mSurfaceTexture=" + mSurfaceTexture);
        // Releasing these means onSurfaceCreated must rebuild the texture, Surface and program
        // before drawing can resume; getSurface returns null meanwhile.
        if (mSurface != null) {
            Log.d("renderer pausing -- releasing Surface");
            mSurface.release();
            mSurface = null;
        }
        if (mSurfaceTexture != null) {
            Log.d("renderer pausing -- releasing SurfaceTexture");
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
        if (mFullScreen != null) {
            mFullScreen.release(false);
            mFullScreen = null;
        }
        // Active recording is stopped here directly rather than waiting for onDrawFrame: audio
        // first, then each video encoder, then RECORDING_OFF is reported to the internal callback.
        if (mRecordingStatus == RECORDING_ON ||
                mRecordingStatus == RECORDING_RESUMED) {
            Log.d("=>notifyPausing STOP recording");
            if (mAudioEncoder != null) {
                mAudioEncoder.stop();
            }
            if (null != mVideoEncoderSec) {
                mVideoEncoderSec.stopRecording();
            }
            if (null != mVideoEncoderMain) {
                mVideoEncoderMain.stopRecording();
            }
            if (null != mVideoEncoderTrans) {
                mVideoEncoderTrans.stopRecording();
            }
            mRecordingStatus = RECORDING_OFF;
            if (mCallback_internal != null) {
                mCallback_internal.OnRenderStateChanged(mRecordingStatus);
            }
            Log.d("<=notifyPausing STOP recording");
        }
        // Resetting the size makes onDrawFrame skip drawing until setCameraPreviewSize is called
        // again.
        mIncomingHeight = mIncomingWidth = -1;
        Log.d("<=notifyPausing");
    }

    /**
     * Notifies the renderer that we want to start recording.
     */
    public void startRecord() {
        // Only sets the request; encoders start on the next onDrawFrame, which runs on the GL
        // thread and can fetch the current EGL context for them.
        mRecordingEnabled = true;
    }

    /**
     * Notifies the renderer that we want to stop recording.
     */
    public void stopRecord() {
        // Clears the request so the next onDrawFrame stops the encoders; the audio encoder is
        // released here immediately.
        mRecordingEnabled = false;
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }
        // In surface capture mode the video encoders stop at once; setting RECORDING_OFF makes
        // onDrawFrame's stop branch do nothing, so no OnRenderStateChanged is sent from this path.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val() &&
                (mRecordingStatus == RECORDING_ON
                        || mRecordingStatus == RECORDING_RESUMED)) {
            // stop recording
            Log.d("stopRecord STOP recording");
            if (null != mVideoEncoderSec) {
                mVideoEncoderSec.stopRecording();
            }
            if (null != mVideoEncoderMain) {
                mVideoEncoderMain.stopRecording();
            }
            if (null != mVideoEncoderTrans) {
                mVideoEncoderTrans.stopRecording();
            }
            mRecordingStatus = RECORDING_OFF;
        }
    }

    /**
     * Changes the filter that we're applying to the camera preview.
     */
    public void changeFilterMode(int filter) {
        // Only records the choice; onDrawFrame sees mNewFilter differ from mCurrentFilter and
        // calls updateFilter on the GL thread.
        mNewFilter = filter;
    }

    /**
     * Updates the filter program.
     */
    public void updateFilter() {
        // Runs from onDrawFrame after onSurfaceCreated, since it reads mFullScreen and may build a
        // new program; modes 0 to 5 are accepted.
        Texture2dProgram.ProgramType programType;
        float[] kernel = null;
        float colorAdj = 0.0f;
        boolean need_flip = false;
        boolean custom_texture = false;
        String customV = "", customF = "";

        Log.d("Updating filter to " + mNewFilter);
        switch (mNewFilter) {
            case 0:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT;
                // Flip only when it is the sole filter bit; either custom shader bit picks the custom program.
                need_flip = mConfig != null &&
                        mConfig.getCameraFilter() == MediaCaptureConfig.CAMERA_FILTER_FLIP_X;
                custom_texture = mConfig != null &&
                        0 != (mConfig.getCameraFilter() & (MediaCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER | MediaCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER));
                // For example, FLIP_X alone picks TEXTURE_EXT_FLIP, while FLIP_X combined with the
                // custom fragment bit fails the equality test and picks TEXTURE_EXT_CUSTOM with
                // customV empty and customF from the config.
                if (need_flip) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
                } else if (custom_texture) {
                    programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
                    customV = 0 != (mConfig.getCameraFilter() & MediaCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) ?
                            mConfig.getCameraCustomVertexShader() : "";
                    customF = 0 != (mConfig.getCameraFilter() & MediaCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) ?
                            mConfig.getCameraCustomFragmentShader() : "";
                }
                break;
            case 1:
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_BW;
                break;
            case 2:
                // blur
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Weights sum to 16/16 = 1.
                kernel = new float[]{
                        1f / 16f, 2f / 16f, 1f / 16f,
                        2f / 16f, 4f / 16f, 2f / 16f,
                        1f / 16f, 2f / 16f, 1f / 16f};
                break;
            case 3:
                // sharpen
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Weights sum to 5 - 4 = 1.
                kernel = new float[]{
                        0f, -1f, 0f,
                        -1f, 5f, -1f,
                        0f, -1f, 0f};
                break;
            case 4:
                // edge detect
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Weights sum to 8 - 8 = 0.
                kernel = new float[]{
                        -1f, -1f, -1f,
                        -1f, 8f, -1f,
                        -1f, -1f, -1f};
                break;
            case 5:
                // emboss
                programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FILT;
                // Weights sum to 2 - 1 - 1 = 0; colorAdj 0.5 is passed to setKernel together with
                // them.
                kernel = new float[]{
                        2f, 0f, 0f,
                        0f, -1f, 0f,
                        0f, 0f, -1f};
                colorAdj = 0.5f;
                break;
            default:
                // The throw comes before mCurrentFilter is updated, so every later frame calls
                // updateFilter and throws again until a valid mode is set.
                throw new RuntimeException("Unknown filter mode " + mNewFilter);
        }

        // Do we need a whole new program?
        if (programType != mFullScreen.getProgram().getProgramType()) {
            mFullScreen.changeProgram(new Texture2dProgram(programType, customV, customF));
            // If we created a new program, we need to initialize the texture width/height.
            mIncomingSizeUpdated = true;
        }

        // Update the filter kernel (if any).
        if (kernel != null) {
            // Modes 2 to 5 share TEXTURE_EXT_FILT, so moving between them keeps the program and
            // only replaces the kernel and colorAdj.
            mFullScreen.getProgram().setKernel(kernel, colorAdj);
        }

        mCurrentFilter = mNewFilter;
    }

    /**
     * Records the size of the incoming camera preview frames.
     */
    public void setCameraPreviewSize(int width, int height) {
        Log.d("setCameraPreviewSize width=" + width + " height=" + height);
        mIncomingWidth = width;
        mIncomingHeight = height;
        mIncomingSizeUpdated = true;

        // In surface capture mode with a program already built, the size is applied now and the
        // flag cleared; otherwise onDrawFrame applies it on its next pass.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()
                && mFullScreen != null) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }
    }

    public void setCameraPreviewViewport(int x, int y, int width, int height) {
        // Only takes effect in surface capture mode once mFullScreen exists; other calls are
        // dropped, not queued.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()
                && mFullScreen != null) {
            mFullScreen.getProgram().setViewport(x, y, width, height);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        Log.d("onSurfaceCreated");

        // We're starting up or coming back.  Either way we've got a new EGLContext that will
        // need to be shared with the video encoder.
        mRecordingEnabled = false;
        // Because the flag is cleared just above, this always ends with RECORDING_OFF, so a new
        // surface records again only after startRecord.
        if (mRecordingEnabled) {
            mRecordingStatus = RECORDING_RESUMED;
        } else {
            mRecordingStatus = RECORDING_OFF;
        }

        // Set up the texture blitter that will be used for on-screen display.
        Texture2dProgram.ProgramType programType =
                Texture2dProgram.ProgramType.TEXTURE_EXT;
        boolean custom_texture    = false;
        String customV = "", customF = "";
        // Same bit rules as updateFilter mode 0.
        boolean need_flip = mConfig != null &&
                mConfig.getCameraFilter() == MediaCaptureConfig.CAMERA_FILTER_FLIP_X;
        custom_texture = mConfig != null &&
                0 != (mConfig.getCameraFilter() & (MediaCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER | MediaCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER));
        if (need_flip) {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_FLIP;
        } else if (custom_texture) {
            programType = Texture2dProgram.ProgramType.TEXTURE_EXT_CUSTOM;
            customV = 0 != (mConfig.getCameraFilter() & MediaCaptureConfig.CAMERA_FILTER_CUSTOM_VERTEX_SHADER) ?
                    mConfig.getCameraCustomVertexShader() : "";
            customF = 0 != (mConfig.getCameraFilter() & MediaCaptureConfig.CAMERA_FILTER_CUSTOM_FRAGMENT_SHADER) ?
                    mConfig.getCameraCustomFragmentShader() : "";
        }

        // Since this choice matches updateFilter mode 0, the first frame's updateFilter call
        // (mCurrentFilter -1 against mNewFilter 0) finds the same program type and keeps this
        // program.
        mFullScreen = new FullFrameRect(new Texture2dProgram(programType, customV, customF));

        mTextureId = mFullScreen.createTextureObject();

        // Create a SurfaceTexture, with an external texture, in this EGL context.
        mSurfaceTexture = new SurfaceTexture(mTextureId);

        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val()) {
            // Only surface capture mode wraps the texture in a Surface for getSurface.
            mSurface = new Surface(mSurfaceTexture);
        }

        if (mCallback_internal != null) {
            // Runs each time the GL surface is created, including after notifyPausing, handing
            // over the new SurfaceTexture.
            mCallback_internal.OnCameraSurfaceReady(mSurfaceTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.d("onSurfaceChanged " + width + "x" + height);
        // The viewport covers the whole view; the size and current SurfaceTexture then go to the
        // internal callback.
        gl.glViewport(0, 0, width, height);

        if (mCallback_internal != null) {
            mCallback_internal.OnCameraSurfaceChanged(mSurfaceTexture, width, height);
        }
    }

    public Surface getSurface() {
        // Null before onSurfaceCreated, after notifyPausing, and in any mode other than surface
        // capture.
        return mSurface;
    }

    @SuppressLint("NewApi")
    private void _internal_startRecording() {
        // These defaults are replaced before each encoder starts; bitrates are config values
        // multiplied by 1000, so a configured 2000 becomes 2000000.
        int resX = 1280;
        int resY = 720;
        int bitrate = 1000000;

        if (mConfig.isUseSec()) {
            // Once made, the secondary encoder is kept across recordings and takes the main
            // encoder's fence object, so all encoders share the lock onDrawFrame holds while
            // latching and drawing.
            if (null == mVideoEncoderSec) {
                mVideoEncoderSec = new TextureMovieEncoder();
                mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
            }
            resX = mConfig.getSecVideoWidth();
            resY = mConfig.getSecVideoHeight();
            bitrate = mConfig.getSecVideoBitrate() * 1000;
            // EGL14.eglGetCurrentContext gives the renderer's context because this runs from
            // onDrawFrame on the GL thread; the two trailing flags are true, false for this
            // encoder.
            mVideoEncoderSec.startRecording(new TextureMovieEncoder.EncoderConfig(
                    null, resX, resY, bitrate,
                    mConfig.getSecVideoFramerate(),
                    mConfig.getSecVideoKeyFrameInterval(),
                    EGL14.eglGetCurrentContext(),
                    mContext, mConfig, mCallback_internal, mCallback,
                    true, false));
        } else {
            mVideoEncoderSec = null;
        }
        // The trans encoder uses its own size but the main video bitrate and the secondary
        // framerate and key-frame interval, with trailing flags false, true.
        if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND) {
            if(null == mVideoEncoderTrans) {
                mVideoEncoderTrans = new TextureMovieEncoder();
                mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
            }
            resX = mConfig.getTransWidth();
            resY = mConfig.getTransHeight();
            bitrate = mConfig.getVideoBitrate() * 1000;
            mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(
                            null, resX, resY, bitrate,
                             mConfig.getSecVideoFramerate(),
                            mConfig.getSecVideoKeyFrameInterval(),
                            EGL14.eglGetCurrentContext(),
                            mContext, mConfig, mCallback_internal, mCallback,
                            false, true));
        } else {
            mVideoEncoderTrans = null;
        }

        // The main encoder starts last, after the optional ones, with both trailing flags false.
        resX = mConfig.getVideoWidth();
        resY = mConfig.getVideoHeight();
        bitrate = mConfig.getVideoBitrate() * 1000;
        Log.i("=>_internal_startRecording resX=" + resX + " resY=" +
                resY +" bitrate=" + bitrate);
        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(
                null, resX, resY, bitrate,
                mConfig.getVideoFramerate(),
                mConfig.getVideoKeyFrameInterval(),
                EGL14.eglGetCurrentContext(),
                mContext, mConfig, mCallback_internal, mCallback,
                false, false));
        Log.i("<=_internal_startRecording OK");
    }

    /**
     * Synchronized so muxer registration and the count check act as one step. The count covers the
     * secondary and main encoders: with a secondary configured cnt is 2, so audio starts only when
     * the second video encoder has registered; with the main alone, the first registration starts
     * it.
     */
    synchronized public void onVideoEncoderStarted(VideoEncoderCore video_encoder) {
        if (null == mAudioEncoder)
            return;
        if (video_encoder != null) {
            mAudioEncoder.addMuxer(video_encoder);
        }
        int cnt = 0;
        if (null != mVideoEncoderSec) {
            ++cnt;
        }
        if (null != mVideoEncoderMain) {
            ++cnt;
        }
        int mc = mAudioEncoder.getMuxerCount();
        Log.i("=onVideoEncoderStarted mc=" + mc + " cnt=" + cnt);
        if (mAudioEncoder.getMuxerCount() == cnt) {
            mAudioEncoder.start();
        }
    }
    public void onVideoEncoderStopped(VideoEncoderCore video_encoder) {
        // Any video encoder stopping releases the audio encoder.
        if (null != mAudioEncoder) {
            mAudioEncoder.release();
        }
    }
    public void onVideoEncoderQuit() {
        // Reports RECORDING_OFF without changing mRecordingStatus.
        if (mCallback_internal  != null) {
            mCallback_internal.OnRenderStateChanged(RECORDING_OFF);
        }
    }
    @SuppressLint("NewApi")
    private void _internal_resumeRecording() {
        // Rebinds each existing encoder to the renderer's current EGL context instead of starting
        // a new recording; reached from onDrawFrame's RECORDING_RESUMED case.
        if (null != mVideoEncoderSec) {
            mVideoEncoderSec.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if (null != mVideoEncoderMain) {
            mVideoEncoderMain.updateSharedContext(EGL14.eglGetCurrentContext());
        }
        if (null != mVideoEncoderTrans) {
            mVideoEncoderTrans.updateSharedContext(EGL14.eglGetCurrentContext());
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Latch the latest frame.  If there isn't anything new, we'll just re-use whatever
        // was there before.
        if (null != mVideoEncoderMain) {
            // The main encoder's fence is shared with the secondary and trans encoders, so the
            // texture update holds the same lock they use.
            synchronized (mVideoEncoderMain.mReadyFence) {
                mSurfaceTexture.updateTexImage();
            }
        } else {
            mSurfaceTexture.updateTexImage();
        }

        // If the recording state is changing, take care of it here.
        if (mRecordingEnabled) {
            // OFF starts the encoders and notifies the callback, RESUMED only rebinds contexts, ON
            // does nothing.
            switch (mRecordingStatus) {
                case RECORDING_OFF:
                    Log.d("START recording");
                    // start recording
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        _internal_startRecording();
                    }
                    mRecordingStatus = RECORDING_ON;
                    if (mCallback_internal != null) {
                        mCallback_internal.OnRenderStateChanged(mRecordingStatus);
                    }
                    break;
                case RECORDING_RESUMED:
                    Log.d("RESUME recording");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        _internal_resumeRecording();
                    }
                    mRecordingStatus = RECORDING_ON;
                    break;
                case RECORDING_ON:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        } else {
            switch (mRecordingStatus) {
                case RECORDING_ON:
                case RECORDING_RESUMED:
                    // stop recording
                    Log.d("STOP recording");
                    // Audio stops first, then each video encoder, and the callback is notified
                    // once.
                    if (mAudioEncoder != null) {
                        mAudioEncoder.stop();
                    }
                    if (null != mVideoEncoderSec) {
                        mVideoEncoderSec.stopRecording();
                    }
                    if (null != mVideoEncoderMain) {
                        mVideoEncoderMain.stopRecording();
                    }
                    if (null != mVideoEncoderTrans) {
                        mVideoEncoderTrans.stopRecording();
                    }
                    mRecordingStatus = RECORDING_OFF;
                    if (mCallback_internal != null) {
                        mCallback_internal.OnRenderStateChanged(mRecordingStatus);
                    }
                    break;
                case RECORDING_OFF:
                    break;
                default:
                    throw new RuntimeException("unknown status " + mRecordingStatus);
            }
        }

        // Set the video encoders' texture name.
        if (mRecordingStatus == RECORDING_ON) {
            // Texture name and frame notices go out on each frame while recording, before the size
            // check below, so encoders keep receiving frames even while on-screen drawing is
            // skipped.
            if (null != mVideoEncoderSec) {
                mVideoEncoderSec.setTextureId(mTextureId);
            }
            if (null != mVideoEncoderMain) {
                mVideoEncoderMain.setTextureId(mTextureId);
            }
            if (null != mVideoEncoderTrans) {
                mVideoEncoderTrans.setTextureId(mTextureId);
            }
        }

        // Tell the video encoder threads that a new frame is available.
        if (mRecordingStatus == RECORDING_ON) {
            if (null != mVideoEncoderSec) {
                mVideoEncoderSec.frameAvailable(mSurfaceTexture);
            }
            if (null != mVideoEncoderMain) {
                mVideoEncoderMain.frameAvailable(mSurfaceTexture);
            }
            if (null != mVideoEncoderTrans) {
                mVideoEncoderTrans.frameAvailable(mSurfaceTexture);
            }
        }

        if (mIncomingWidth <= 0 || mIncomingHeight <= 0) {
            // Texture size isn't set yet; skip drawing.
            Log.i("Drawing before incoming texture size set; skipping");
            return;
        }
        // Applied only on frames that reach this point; the filter goes first because a new
        // program sets mIncomingSizeUpdated, which the next step consumes.
        if (mCurrentFilter != mNewFilter) {
            updateFilter();
        }
        if (mIncomingSizeUpdated) {
            mFullScreen.getProgram().setTexSize(mIncomingWidth, mIncomingHeight);
            mIncomingSizeUpdated = false;
        }

        // Draw the video frame.
        if (mVideoEncoderMain != null) {
            synchronized (mVideoEncoderMain.mReadyFence) {
                // The transform is read and the frame drawn under the same fence lock as the
                // latch.
                mSurfaceTexture.getTransformMatrix(mSTMatrix);
                mFullScreen.drawFrame(mTextureId, mSTMatrix);
            }
        }
    }

    public void ApplyBitrate(int bitrate, boolean is_secondary) {
        // With is_secondary true but no secondary encoder, the value goes to the main encoder;
        // ApplyBitrate(500000, true) before any secondary exists changes the main one.
        if (is_secondary && null != mVideoEncoderSec) {
            mVideoEncoderSec.setBitrate(bitrate);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setBitrate(bitrate);
        }
    }

    public void ApplyFramerate(int fps, boolean is_secondary) {
        // Same routing as ApplyBitrate: a missing secondary encoder sends the framerate to the
        // main encoder.
        if (is_secondary && null != mVideoEncoderSec) {
            mVideoEncoderSec.setFramerate(fps);
        } else if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setFramerate(fps);
        }
    }
}
