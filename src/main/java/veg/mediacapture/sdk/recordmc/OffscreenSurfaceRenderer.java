/*
 * Renders camera frames from an offscreen GL output surface into up to three texture-based video
 * encoders (main, secondary, transmission) and an optional audio encoder. The constructor builds
 * the surface and encoders on a dedicated handler thread and blocks until they exist, then hands
 * the surface texture to the internal callback. startRecord, stopRecord and Close post their work
 * to that same thread, so it runs there in call order. FrameAvailable draws each new frame and
 * passes it to every encoder that exists, while the synchronized start and stop callbacks from
 * video encoders decide when audio starts and when it is released.
 */
package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.cts.OutputSurface;
import android.media.cts.OutputSurface16;
import android.media.cts.OutputSurface18;
import android.opengl.EGL14;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;

public class OffscreenSurfaceRenderer {
    private static final String TAG = OffscreenSurfaceRenderer.class.getName();
    private static final boolean VERBOSE = false;
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);
    private volatile TextureMovieEncoder mVideoEncoderMain;
    private TextureMovieEncoder mVideoEncoderSec;
    private TextureMovieEncoder mVideoEncoderTrans;
    private AudioEncoderCore mAudioEncoder;
    /**
     * Number of video encoder starts reported through onVideoEncoderStarted, minus stops; reset to
     * zero by onVideoEncoderQuit and Close.
     */
    private int mStartedEncoders;
    private volatile OutputSurface mOutputSurface;

    /**
     * Holds the most recently constructed instance; set in the constructor and not cleared
     * anywhere in this class.
     */
    static OffscreenSurfaceRenderer sVDSRender;

    /**
     * Setup, start, stop and close work all run on this thread via mCaptureHandler, so those steps
     * never overlap one another.
     */
    private HandlerThread mCaptureThread;
    private Handler mCaptureHandler;
    private MediaCaptureConfig mConfig;
    private InternalDataCallback mCallback_internal;
    private MediaCaptureCallback mCallback;
    Context mContext;

    public OffscreenSurfaceRenderer(
            Context context,
            MediaCaptureConfig config,
            InternalDataCallback callback_internal,
            MediaCaptureCallback callback) {
        mVideoEncoderMain = null;
        mVideoEncoderSec = null;
        mVideoEncoderTrans = null;
        mAudioEncoder = null;
        mStartedEncoders = 0;
        mOutputSurface = null;
        Log.v("=>OffscreenSurfaceRenderer()");
        sVDSRender = this;
        mContext = context;
        mConfig = config;
        mCallback_internal = callback_internal;
        mCallback = callback;
        mCaptureThread = new HandlerThread("VirtualDisplayConnectorThread");
        mCaptureThread.start();
        mCaptureHandler = new Handler(mCaptureThread.getLooper());
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);

                // Surface and encoders are created only once; the null check keeps a repeated run
                // from replacing them.
                if(mOutputSurface==null) {
                    // API 18 and later get OutputSurface18, older versions OutputSurface16, both
                    // sized to the main video width and height.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurface18(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    } else {
                        Log.i("=init_output_surface Build.VERSION.SDK_INT=" + android.os.Build.VERSION.SDK_INT);
                        mOutputSurface = new OutputSurface16(mConfig.getVideoWidth(), mConfig.getVideoHeight());
                    }
                    mVideoEncoderMain = new TextureMovieEncoder();
                    // The main encoder draws from the output surface's texture; FrameAvailable
                    // sets this id again before each frame.
                    mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());
                    if (mConfig.isUseSec()) {
                        if (mVideoEncoderSec == null) {
                            mVideoEncoderSec = new TextureMovieEncoder();
                            // The secondary encoder reuses the main encoder's ready fence object
                            // instead of keeping its own.
                            mVideoEncoderSec.mReadyFence = mVideoEncoderMain.mReadyFence;
                        }
                    }
                    // A transmission encoder exists only for the VT_RND_WND transmission type and
                    // shares the same fence as the secondary one.
                    if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_RND_WND) {
                        if (mVideoEncoderTrans == null) {
                            mVideoEncoderTrans = new TextureMovieEncoder();
                            mVideoEncoderTrans.mReadyFence = mVideoEncoderMain.mReadyFence;
                        }
                    }
                    if (mConfig.isCaptureAudio()) {
                        mAudioEncoder = new AudioEncoderCore(mContext, mConfig, mCallback_internal, mCallback);
                    }
                }
                Log.i("=init_output_surface Lopper " + Looper.myLooper());
            }
        });
        // The capture-thread runnable fills these fields, so the constructor polls until both
        // exist; callers block here and the surface is always non-null after construction. The
        // fields are volatile, so the loop sees the writes.
        while(mOutputSurface==null || mVideoEncoderMain==null) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Runs only after the wait loop, so the callback always receives a texture from a surface
        // that exists.
        if (mCallback_internal != null) {
            mCallback_internal.OnCameraSurfaceReady(mOutputSurface.getSurfaceTexture());
        }

        Log.v("<=OffscreenSurfaceRenderer()");
    }

    public void notifyPausing() {
        Log.v("=notifyPausing()");
    }

    public synchronized void onVideoEncoderStarted(VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStarted video_encoder="+video_encoder);
        // The expected count covers main and secondary only. With both present cnt is 2: the first
        // call raises mStartedEncoders to 1, the second to 2, and only then does audio start. Each
        // call also adds the reporting encoder as a muxer of the audio encoder.
        int cnt = 0;
        if (mVideoEncoderSec != null) cnt++;
        if (mVideoEncoderMain != null) cnt++;
        if (mAudioEncoder != null) {
            mAudioEncoder.addMuxer(video_encoder);
        }
        mStartedEncoders++;
        if (mStartedEncoders==cnt) {
            if (mAudioEncoder != null) {
                mAudioEncoder.start();
            }
        }
    }

    public synchronized void onVideoEncoderStopped(VideoEncoderCore video_encoder) {
        Log.i("=oonVideoEncoderStopped video_encoder="+video_encoder);
        // Every stop report releases the audio encoder, whichever video encoder sent it, and
        // lowers the started count by one.
        if (mAudioEncoder != null) {
            mAudioEncoder.release();
        }
        mStartedEncoders--;
    }

    public synchronized void onVideoEncoderQuit() {
        Log.i("=onVideoEncoderQuit");
        // Unlike onVideoEncoderStopped, this zeroes the count and leaves the audio encoder
        // untouched.
        mStartedEncoders=0;
    }

    public void FrameAvailable() {
        // Texture ids are pushed to every encoder before drawing so each one renders from the
        // surface's current texture.
        if (mVideoEncoderMain != null) {
            mVideoEncoderMain.setTextureId(mOutputSurface.getTextureId());
        }
        if (mVideoEncoderSec != null) {
            mVideoEncoderSec.setTextureId(mOutputSurface.getTextureId());
        }
        if (mVideoEncoderTrans != null) {
            mVideoEncoderTrans.setTextureId(mOutputSurface.getTextureId());
        }
        // Draws the frame first; the encoders are then notified with the same SurfaceTexture so
        // they encode the image just drawn.
        mOutputSurface.drawImage();
        if (mVideoEncoderMain != null) {
            mVideoEncoderMain.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
        if (mVideoEncoderSec != null) {
            mVideoEncoderSec.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
        if (mVideoEncoderTrans != null) {
            mVideoEncoderTrans.frameAvailable(mOutputSurface.getSurfaceTexture());
        }
    }

    public SurfaceTexture getSurfaceTexture() {
        // Needs no null check because the constructor does not return until the surface exists.
        return mOutputSurface.getSurfaceTexture();
    }

    public synchronized void startRecord() {
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>startRecord() start encoders");
                // Below API 17 the posted task starts no encoder and only logs.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    // Bitrate is configured in kilobits and scaled here, so a value of 2000
                    // becomes 2,000,000. The EGL context passed in is whichever one is current on
                    // the capture thread when the task runs.
                    if (mVideoEncoderMain != null)
                        mVideoEncoderMain.startRecording(new TextureMovieEncoder.EncoderConfig(
                                null, mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoBitrate() * 1000,
                                mConfig.getVideoFramerate(), mConfig.getVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                                mContext, mConfig, mCallback_internal, mCallback, false, false));
                    if (mVideoEncoderSec != null)
                        mVideoEncoderSec.startRecording(new TextureMovieEncoder.EncoderConfig(
                                null, mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(), mConfig.getSecVideoBitrate() * 1000,
                                mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                                mContext, mConfig, mCallback_internal, mCallback, true, false));
                    // The transmission encoder takes the main bitrate but the secondary framerate
                    // and key frame interval; its last flag is true where the secondary's first
                    // flag is.
                    if (mVideoEncoderTrans != null)
                        mVideoEncoderTrans.startRecording(new TextureMovieEncoder.EncoderConfig(
                                null, mConfig.getTransWidth(), mConfig.getTransHeight(), mConfig.getVideoBitrate() * 1000,
                                mConfig.getSecVideoFramerate(), mConfig.getSecVideoKeyFrameInterval(), EGL14.eglGetCurrentContext(),
                                mContext, mConfig, mCallback_internal, mCallback, false, true));
                }
                Log.v("<=startRecord() start encoders");
            }
        });
    }

    public synchronized void stopRecord() {
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>stopRecord() stop encoders");
                // Stopping is posted behind any pending start, so encoders are stopped only after
                // startRecording has run.
                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();
                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();
                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();
                Log.v("<=stopRecord() stop encoders");
            }
        });
    }

    public synchronized void Close() {
        mCaptureHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.v("=>Close() close encoders");
                // Audio is released before the video encoders stop, and the surface only after all
                // of them, so no encoder is left drawing from a released texture.
                mStartedEncoders = 0;
                if (mAudioEncoder != null)
                    mAudioEncoder.release();
                if (mVideoEncoderMain != null)
                    mVideoEncoderMain.stopRecording();
                if (mVideoEncoderSec != null)
                    mVideoEncoderSec.stopRecording();
                if (mVideoEncoderTrans != null)
                    mVideoEncoderTrans.stopRecording();
                if (mOutputSurface != null)
                    mOutputSurface.release();
                // Once the looper quits, tasks posted later by startRecord, stopRecord or Close
                // are not run.
                mCaptureThread.quit();
                Log.v("<=Close() close encoders");
            }
        });
    }
    //set_bitrate
    public void ApplyBitrate(int bitrate, boolean is_secondary) {
        // If the secondary flag is set but no secondary encoder exists, the main encoder gets the
        // new bitrate instead.
        if (is_secondary && mVideoEncoderSec != null)
            mVideoEncoderSec.setBitrate(bitrate);
        else if (mVideoEncoderMain != null)
            mVideoEncoderMain.setBitrate(bitrate);
    }
    //set_framerate
    public void ApplyFramerate(int fps, boolean is_secondary) {
        // Same fallback as ApplyBitrate: a secondary request with no secondary encoder changes the
        // main encoder's framerate.
        if (is_secondary && mVideoEncoderSec != null)
            mVideoEncoderSec.setFramerate(fps);
        else if (mVideoEncoderMain != null)
            mVideoEncoderMain.setFramerate(fps);
    }
}
