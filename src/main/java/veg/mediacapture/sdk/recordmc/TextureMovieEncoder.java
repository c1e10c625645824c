package veg.mediacapture.sdk.recordmc;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import java.io.File;
import java.io.IOException;

import veg.mediacapture.sdk.InternalDataCallback;
import veg.mediacapture.sdk.MLog;
import veg.mediacapture.sdk.MediaCaptureCallback;
import veg.mediacapture.sdk.MediaCaptureConfig;
import veg.mediacapture.sdk.render.FullFrameRect;
import veg.mediacapture.sdk.render.Texture2dProgram;

/**
 * Encodes the renderer's external texture to H.264 on its own thread: an EGL context shared with
 * the renderer's draws each frame onto the VideoEncoderCore's input surface, then the encoder is
 * drained. Starts and stops are reported to the renderer that started it.
 */
public class TextureMovieEncoder {
    private static final String TAG = "TextureMovieEncoder";
    public static final int LOG_LEVEL = 2;
    static MLog Log = new MLog(TAG, LOG_LEVEL);

    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_UPDATE_SHARED_CONTEXT = 3;
    private static final int MSG_QUIT = 4;

    /**
     * This is the EGL_ANDROID_recordable attribute. A config that has it can render into a video
     * encoder's input surface.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    /**
     * Held by the renderer while it latches a new camera frame and by this encoder while it
     * draws it; encoders of one renderer share the main encoder's object.
     */
    public Object mReadyFence = new Object();

    /**
     * Non-null exactly while a recording runs. stopRecording clears it at once, even while the old
     * thread is still draining.
     */
    private volatile Handler mHandler;         // of the running recording's thread
    private volatile Recording mRecording;
    private volatile int mTextureId;
    private volatile int mFps;
    /**
     * Earliest time the next frame is accepted. It is set by frameAvailable and reset by
     * startRecording, so the first frame of a recording is not held back by the previous
     * recording.
     */
    private long mNextFrameNs;

    /** The transcode encoder's output goes to the application's callback as it comes. */
    static InternalDataCallback transOutput(final MediaCaptureCallback callback) {
        return new InternalDataCallback() {
            public void OnMediaCodecFrame(int type, int width, java.nio.ByteBuffer bb, android.media.MediaCodec.BufferInfo bi) {
                if (callback != null) callback.OnCaptureReceiveData(bb, bi.size, bi.flags, bi.presentationTimeUs);
            }
            public void OnMediaFrameVideo(veg.mediacapture.sdk.streaming.mp4.VideoFrame vf) { }
            public void OnMediaFrameAudio(veg.mediacapture.sdk.streaming.mp4.AudioPacket vp) { }
            public void OnUpdateDuration(long new_duration, boolean is_finish) { }
            public void OnCameraDied() { }
            public void OnCameraSurfaceReady(SurfaceTexture surfaceTexture) { }
            public void OnCameraSurfaceChanged(SurfaceTexture surfaceTexture, int width, int height) { }
            public void OnRenderStateChanged(int state) { }
        };
    }

    /**
     * Everything one recording needs; outputFile is null when no muxer writes a file. The
     * encoded frames go to callback_internal, or for the transcode encoder (is_trans) to the
     * application's callback.
     */
    public static class EncoderConfig {
        final File mOutputFile;
        final int mWidth, mHeight, mBitRate, mFps, mIframeInterval;
        final EGLContext mEglContext;
        final Context mContext;
        final MediaCaptureConfig mConfig;
        final InternalDataCallback mCallbackInternal;
        final MediaCaptureCallback mCallback;
        final boolean mIsSecondary, mIsTrans;

        public EncoderConfig(File outputFile, int width, int height, int bitRate, int fps, int iframeInterval,
                             EGLContext sharedEglContext, Context context, MediaCaptureConfig config,
                             InternalDataCallback callback_internal, MediaCaptureCallback callback,
                             boolean is_secondary, boolean is_trans) {
            mOutputFile = outputFile;
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mFps = fps;
            mIframeInterval = iframeInterval;
            mEglContext = sharedEglContext;
            mContext = context;
            mConfig = config;
            mCallbackInternal = callback_internal;
            mCallback = callback;
            mIsSecondary = is_secondary;
            mIsTrans = is_trans;
        }
    }

    /**
     * Starts a thread with the encoder; ignored while a recording runs.
     */
    public synchronized void startRecording(EncoderConfig config) {
        if (mHandler != null) {
            Log.w("startRecording: encoder thread already running");
            return;
        }
        mFps = config.mFps;
        mNextFrameNs = 0;
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        mRecording = new Recording(config);
        // The Recording handles every message, so one recording's state lives on its own thread
        // and ends with it.
        mHandler = new Handler(thread.getLooper(), mRecording);
        mHandler.sendEmptyMessage(MSG_START_RECORDING);
    }

    /**
     * Drains and releases the encoder, then ends its thread; a new startRecording may follow at
     * once, on a new thread.
     */
    public synchronized void stopRecording() {
        if (mHandler == null) {
            return;
        }
        // Stop and quit queue behind any pending frames. Those frames are drawn first, then the
        // encoder drains, then the looper ends.
        mHandler.sendEmptyMessage(MSG_STOP_RECORDING);
        mHandler.sendEmptyMessage(MSG_QUIT);
        mHandler = null;
        // Clearing both turns later frames, shared-context updates and bitrate changes into no-ops
        // for the old recording.
        mRecording = null;
    }

    public void updateSharedContext(EGLContext sharedContext) {
        send(MSG_UPDATE_SHARED_CONTEXT, sharedContext);
    }

    public void setTextureId(int id) {
        mTextureId = id;
    }

    /**
     * Called after the renderer latched a new frame into st; frames beyond the frame rate are
     * dropped.
     */
    public void frameAvailable(SurfaceTexture st) {
        long now = System.nanoTime();
        // At 30 fps the interval is 33,333,333 ns, so a frame up to 8,333,333 ns early still
        // passes. An fps of zero or less gives interval 0, and no frame is dropped.
        long interval = mFps > 0 ? 1000000000L / mFps : 0;
        // a quarter interval of slack keeps a camera at the same rate from losing frames to jitter
        if (now + interval / 4 < mNextFrameNs) {
            return;
        }
        // Stepping on from the last slot keeps the average at the target rate. The now - interval
        // floor limits catch-up after a gap to one extra frame.
        mNextFrameNs = Math.max(mNextFrameNs + interval, now - interval);
        send(MSG_FRAME_AVAILABLE, st);
    }

    /**
     * Bitrate in kbit/s, as VideoEncoderCore.setBitrate takes it.
     */
    public void setBitrate(int bitrate) {
        // The field is read once into a local because stopRecording may clear it from another
        // thread between the check and the call.
        Recording recording = mRecording;
        if (recording != null && recording.mVideoEncoder != null) {
            recording.mVideoEncoder.setBitrate(bitrate);
        }
    }

    /**
     * The most frames per second handed to the encoder from now on.
     */
    public void setFramerate(int fps) {
        mFps = fps;
    }

    private void send(int what, Object obj) {
        // A single read here too, so a concurrent stopRecording cannot null the handler between
        // the check and the send.
        Handler handler = mHandler;
        if (handler != null) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    /**
     * The state of one recording, used on its own thread (setBitrate aside).
     */
    private class Recording implements Handler.Callback {
        private final EncoderConfig mConfig;
        private volatile VideoEncoderCore mVideoEncoder;
        private EGLDisplay mEglDisplay = EGL14.EGL_NO_DISPLAY;
        private EGLContext mEglContext = EGL14.EGL_NO_CONTEXT;
        private EGLSurface mEglSurface = EGL14.EGL_NO_SURFACE;
        private FullFrameRect mFullScreen;
        private final float[] mTexMatrix = new float[16];

        Recording(EncoderConfig config) {
            mConfig = config;
        }

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_RECORDING:
                    handleStartRecording();
                    break;
                case MSG_STOP_RECORDING:
                    handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    handleFrameAvailable((SurfaceTexture) msg.obj);
                    break;
                case MSG_UPDATE_SHARED_CONTEXT:
                    // Acts only between start and stop. The EGL context is rebuilt to share with
                    // the new context, and later frames draw in it.
                    if (mVideoEncoder != null) {
                        releaseEgl();
                        prepareEgl((EGLContext) msg.obj);
                    }
                    break;
                case MSG_QUIT:
                    Log.d("quit");
                    if (isOffscreen()) {
                        OffscreenSurfaceRenderer.sVDSRender.onVideoEncoderQuit();
                    } else if (CameraSurfaceRenderer.sCSRenderer != null) {
                        CameraSurfaceRenderer.sCSRenderer.onVideoEncoderQuit();
                    }
                    // Quitting drops any message still queued behind this one.
                    msg.getTarget().getLooper().quit();
                    break;
                default:
                    // An unknown message code ends the encoder thread with an unchecked exception.
                    throw new RuntimeException("Unhandled msg what=" + msg.what);
            }
            return true;
        }

        /**
         * The renderer that started this encoder: the offscreen one in offscreen capture, the
         * camera surface one otherwise.
         */
        private boolean isOffscreen() {
            // The null check keeps callbacks off a renderer that was never constructed.
            return mConfig.mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()
                    && OffscreenSurfaceRenderer.sVDSRender != null;
        }

        private void handleStartRecording() {
            EncoderConfig c = mConfig;
            Log.d("handleStartRecording " + c.mWidth + "x" + c.mHeight + " bitrate=" + c.mBitRate
                    + " sec=" + c.mIsSecondary + " trans=" + c.mIsTrans);
            try {
                // The trans encoder's output skips callback_internal. An IOException here is
                // rethrown unchecked on the encoder thread.
                mVideoEncoder = new VideoEncoderCore(c.mContext, c.mConfig, c.mIsTrans ? transOutput(c.mCallback) : c.mCallbackInternal,
                        c.mWidth, c.mHeight, c.mBitRate, c.mFps, c.mIframeInterval, c.mOutputFile, c.mIsSecondary);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            // EGL is prepared after the encoder because the window surface is built on the
            // encoder's input surface.
            prepareEgl(c.mEglContext);
            // The renderer learns of the start only after EGL has been made current on this
            // thread.
            if (isOffscreen()) {
                OffscreenSurfaceRenderer.sVDSRender.onVideoEncoderStarted(mVideoEncoder);
            } else if (CameraSurfaceRenderer.sCSRenderer != null) {
                CameraSurfaceRenderer.sCSRenderer.onVideoEncoderStarted(mVideoEncoder);
            }
        }

        private void handleStopRecording() {
            Log.d("handleStopRecording");
            // Without an input surface nothing was fed, so there is no input stream to end.
            mVideoEncoder.drainEncoder(mEglSurface != EGL14.EGL_NO_SURFACE);
            // The EGL window surface is destroyed before the encoder that owns its input surface
            // is released.
            releaseEgl();
            mVideoEncoder.release();
            if (isOffscreen()) {
                // The renderer receives the released encoder object. The field is cleared only
                // after this call.
                OffscreenSurfaceRenderer.sVDSRender.onVideoEncoderStopped(mVideoEncoder);
            } else if (CameraSurfaceRenderer.sCSRenderer != null) {
                CameraSurfaceRenderer.sCSRenderer.onVideoEncoderStopped(mVideoEncoder);
            }
            mVideoEncoder = null;
        }

        private void handleFrameAvailable(SurfaceTexture st) {
            // Drawing under the fence keeps the renderer from latching the next camera frame while
            // this one is being sampled.
            synchronized (mReadyFence) {
                st.getTransformMatrix(mTexMatrix);
                mFullScreen.drawFrame(mTextureId, mTexMatrix);
            }
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                // The frame takes the SurfaceTexture's nanosecond timestamp as its presentation
                // time.
                EGLExt.eglPresentationTimeANDROID(mEglDisplay, mEglSurface, st.getTimestamp());
                EGL14.eglSwapBuffers(mEglDisplay, mEglSurface);
            }
            // Draining after every frame keeps encoded output flowing to the callbacks.
            mVideoEncoder.drainEncoder(false);
        }

        /**
         * Creates an EGL context shared with sharedContext and, when the encoder has an input
         * surface, a window surface on it, and makes them current on this thread.
         */
        private void prepareEgl(EGLContext sharedContext) {
            mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // version receives the major and minor numbers at offsets 0 and 1.
            if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1)) {
                throw new RuntimeException("unable to initialize EGL14");
            }
            int[] attribList = {
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(mEglDisplay, attribList, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] < 1) {
                throw new RuntimeException("unable to find a recordable RGBA8888 ES2 EGL config");
            }
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
            mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], sharedContext, contextAttribs, 0);
            if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT) {
                throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
            }
            Surface surface = mVideoEncoder.getInputSurface();
            // Without an input surface, mEglSurface stays EGL_NO_SURFACE and the context is made
            // current with no surface. Frames are then drawn but never swapped.
            if (surface != null) {
                mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], surface, new int[]{EGL14.EGL_NONE}, 0);
            }
            EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext);
            // TEXTURE_EXT samples an external texture, the kind a SurfaceTexture fills.
            mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT, "", ""));
        }

        private void releaseEgl() {
            mFullScreen.release(true);
            mFullScreen = null;
            // The context is unbound before its surface and the context itself are destroyed.
            EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (mEglSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                mEglSurface = EGL14.EGL_NO_SURFACE;
            }
            EGL14.eglDestroyContext(mEglDisplay, mEglContext);
            mEglContext = EGL14.EGL_NO_CONTEXT;
            // Frees this thread's EGL state, so prepareEgl can run again afterwards, as a
            // shared-context update does.
            EGL14.eglReleaseThread();
        }
    }
}
