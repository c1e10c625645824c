package veg.mediacapture.sdk;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.api.Utils;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoQuality;
import veg.mediacapture.sdk.streaming.video.VideoStream;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {

    /**
     * One-shot signal that Open uses to block until notify is called on waitStartOpenThread. The
     * flag remembers a notify that happens before wait, so that wakeup is not lost. wait clears
     * the flag on the way out, so the next wait blocks again.
     */
    public static class WaitNotify {
            private Object monitor = new Object();
            private boolean wasSignalled = false;

            public Object getObject() {
                return monitor;
            }

            /**
             * Loops on the flag so spurious wakeups go back to waiting. An InterruptedException is
             * swallowed and the loop continues, so an interrupt cannot end the wait. The return
             * value is true on every path, and the message is logged before each wait.
             */
            public boolean wait(String loggpref) {
                synchronized (monitor) {
                    boolean ret = true;
                    while (!wasSignalled) {
                        try {
                            Log.e(loggpref);
                            monitor.wait();
                        } catch (InterruptedException e) {}
                        ret = true;
                    }

                    //	Clear the signalled flag
                    wasSignalled = false;
                    return ret;
                }
            }

            /**
             * Sets the flag under the monitor before notifyAll, so a waiter checking it inside the
             * same monitor either sees it set or is woken. notifyAll wakes every waiter, but the
             * first one to leave clears the flag, so the others go back to waiting.
             */
            protected void notify(String loggpref) {
                synchronized (monitor) {
                    //	Set the signalled flag
                    wasSignalled = true;
                    //  notifyAll wakes up all threads.
                    monitor.notifyAll();
                    Log.e(loggpref);
                }
            }
        }


    /**
     * Built in Open from the SessionBuilder singleton. If build throws IOException the field keeps
     * its previous value (null on the first Open), and the methods that check it for null then
     * return early.
     */
    private Session session;

    /**
     * Returned unchanged by getLibVersion.
     */
    private static final String MEDIA_CAPTURE_LIB_VERSION = "6.07.20190520";

    /**
     * Base of the license request; getRemoteLicense appends the key verbatim as the query value.
     */
    private static final String VXG_LICENSE_SERVER_URI = "https://license.vendor.example/api/v1/license/mobile/?license_key=";

    /**
     * Static switch shared by every instance. When true, init_cam_defaults returns before probing
     * camera profiles, so the supported-resolution list stays as the config had it.
     */
    public static boolean DISABLE_CAMERA = false;

    public static final boolean USE_FFMPEG_0_10 = false;
    /**
     * Recomputed on every Open: true only when the config's stream type equals the RTSP-server
     * type.
     */
    public boolean USE_RTSP_SERVER;

    private static final boolean IS_USE_CUSTOMER_RGB = false;

    private static final String TAG = "MediaCapture";
    public static final int LOG_LEVEL = 2;

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_FRAME = false;

    /**
     * Static and reassigned by each constructor, so all instances and the static helpers log
     * through the last one created. Static methods such as getCachedLicense and
     * getOutputSessionName therefore need a constructor to have run first.
     */
    static MLog Log = null;

    /**
     * Android SDK level threshold. At 21 and above, startRec and stopRec drive recording through
     * the GL or offscreen renderer. Below it, startRec starts the session toward local ports, and
     * stopRec always stops the session and redoes preview.
     */
    public static final int MNEW_VERSION = 21;

    /**
     * Static, so the most recently constructed instance's context is used by the static license
     * helpers of every instance.
     */
    protected static transient Context mContext;//context for initialize instance
    /**
     * Package name with dots turned into slashes and lowercased, filled by fillPackageName.
     * fillCachedLicense and getRemoteLicense turn the slashes back into dots to name the
     * preferences file.
     */
    protected static String mPackageName = "";
    /**
     * Raw bytes of the "license" asset, or null when none was loaded; getLicense decodes them.
     */
    protected static byte[] mLicenseBytes = null;
    /**
     * Value read from preferences by fillCachedLicense, empty when nothing was stored.
     * mCachedLicenseName is the license name that builds the preferences file name and key;
     * getRemoteLicense writes under that same name.
     */
    protected static String mCachedLicense = "";
    protected static String mCachedLicenseName = "";

    /**
     * Receives every CaptureNotifyCodes value through OnCaptureStatus. Null is allowed, and each
     * call site checks for it.
     */
    public MediaCaptureCallback mCallback = null;

    /**
     * Starts as the constructor's default config and is replaced by Open when a config is passed.
     * Every worker thread reads it live, so settings changed on it after start affect the next
     * reconnect or the next file.
     */
    protected MediaCaptureConfig mConfig = null;

    /**
     * Non-null from Open until Close; Open refuses to run again while it is set.
     */
    protected Thread mCaptureThread = null;
    /**
     * Started by startRec when the config asks for a source file, then interrupted and cleared by
     * stopRec. The thread name, "MediaExtractor" or "MediaExtractorSec", tells
     * MediaExtractorWorker which stream it feeds.
     */
    protected Thread mMediaExtractorThread = null;
    protected Thread mSecMediaExtractorThread = null;

    /**
     * Runnable run on mCaptureThread. Close asks it to end by setting finish, then polls
     * player_inst[0] until it reads zero.
     */
    private MediaCaptureWorker captureWorker = null;

    /**
     * Open waits on this right after starting mCaptureThread.
     */
    protected WaitNotify waitStartOpenThread = new WaitNotify();

    /**
     * GL preview view, created by the layout listener that Open installs unless the source is the
     * offscreen surface. Close removes it and sets it to null. Many methods treat a null value as
     * "GL is closed".
     */
    private GLSurfaceView mSurfaceView2 = null;

    /**
     * Renderer for mSurfaceView2. setCameraPreviewSize, onPause and onResume reach it through
     * queueEvent so that those calls run on the GL thread.
     */
    private CameraSurfaceRenderer mRenderer;     // GL view

    /**
     * True while the pipeline started by startRec is active. startRec returns false when it is
     * already set, and stopRec clears it. OnMediaCodecFrame also sets it on the first frame after
     * a start. cameraSurfaceReady and OnRenderStateChanged clear it to force a restart.
     */
    private boolean misRec = false;
    /**
     * Created in the constructor with the no-argument Handler constructor, so it is bound to the
     * Looper of the thread that built the view. Every posted message therefore runs stopRec,
     * cameraSurfaceReady or startRec on that thread.
     */
    public MediaCaptureHandler handler_msg = null;
    /**
     * Hold the StopRecThread runnable and its thread; StopRecThread sets both back to null when it
     * finishes.
     */
    StopRecThread t_rec_stop_thread = null;

    Thread t_rec_stop = null;

    /**
     * True while the camera runs in preview-only mode. stopRec compares the requested mode against
     * it to decide whether the session must be stopped and preview redone.
     */
    private boolean misCamPreview = false;

    /**
     * Stops the session on a separate thread, then posts MSG_APP_REC_STATE so that the handler
     * runs stopRec, with the current preview mode, on the handler's thread.
     */
    public class StopRecThread implements Runnable {
        @Override
        public void run() {
            Log.d("=>StopRecThread run()");

            // Thread.interrupted also clears the interrupt flag. If the thread was interrupted
            // before it ran, the session is left running, but the fields are still reset and the
            // message is still posted.
            if( Thread.interrupted()==false ) {
                if (session != null) {
                    session.stop();
                    Log.v("=StopRecThread is_cam_preview=" + misCamPreview);
                    session.getVideoTrack();
                }
            }

            misRec = false;
            t_rec_stop_thread = null;
            t_rec_stop = null;

            Message msg = handler_msg.obtainMessage();
            // handler_msg must be set before this thread runs, or this throws.
            msg.arg1 = MSG_APP_REC_STATE;
            handler_msg.sendMessage( msg );
            Log.d("<=StopRecThread run()");
        }
    };

    /**
     * Preview size handed to the renderer. It is set by setCameraPreviewSize and
     * cameraSurfaceReady, and reused by onResume and by stopRec when preview restarts.
     */
    int widthSurface = 0;
    int heightSurface = 0;
    /**
     * Set by cameraSurfaceReady. startRec refuses to start a video pipeline until it is true, so a
     * Start made before the surface exists only sets the state; cameraSurfaceReady runs Start
     * again later.
     */
    boolean is_surface_ready = false;

    /**
     * Request to restart the pipeline, set by OnUpdateDuration on old SDKs or by stopRec when
     * timeshift is configured. stopRec consumes it and calls startRec when staying in preview.
     */
    boolean misRestart = false;

    /**
     * mstart_time is the elapsedRealtime of startRec and is used to report elapsed duration.
     * mstart_time_stat is when that was last reported, so OnMediaCodecFrame reports at most every
     * 500 ms.
     */
    private long mstart_time = 0;
    private long mstart_time_stat = 0;
    /**
     * Millisecond pts of the first frame after startRec. It is subtracted from every outgoing pts,
     * so streams and the main recording start near zero. Zero means not captured yet.
     */
    long mstart_pts = 0;
    /**
     * Same kind of base, used only by the secondary recording; secondary streams still subtract
     * mstart_pts.
     */
    long mstart_sec_pts = 0;
    /**
     * Offset subtracted from audio pts. It is computed from the first audio packet in
     * OnMediaCodecFrame, with -1 standing for a computed value of zero.
     */
    long mstart_pts_a = 0;

    /**
     * Codec config (SPS/PPS) copied from the encoders' config frames. Workers start only once
     * these exist, and stopRec clears them so that a restart waits for a fresh config.
     */
    private ByteBuffer bbspspps = null; // sps+pps from cam encoder
    private ByteBuffer bbspspps_sec = null;

    /**
     * Workers are created by startRec or the Start* methods, but are started only in
     * OnMediaCodecFrame at a key frame, after they receive SPS/PPS. A single RTSP thread serves
     * both the main and the secondary channel.
     */
    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;

    /**
     * Recording workers for the main and secondary encoders; the secondary one has
     * setSecondaryMode(true).
     */
    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;

    private TranscodeVideo trans_thread = null;

    /**
     * Pre-roll buffers filled by put_timeshift_video and put_timeshift_audio while timeshift is
     * configured and no recorder runs. They are handed to the RecThread when it starts, then
     * cleared.
     */
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<VideoFrame>();
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<VideoFrame>();

    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<AudioPacket>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<AudioPacket>();

    /**
     * Pts of the key frame that marks the start of the kept timeshift window, or -1 until set.
     * put_timeshift_audio never drops audio at or after it. stopRec resets it to -1.
     */
    long timeshiftFrames_v_pts = -1;
    long timeshiftFrames_v_pts_sec = -1;

    /**
     * Lifecycle state reported by getState. forValue maps an int back to a constant and returns
     * null for any value not listed.
     */
    public enum CaptureState {
        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<>();

        static {
            for (CaptureState type : CaptureState.values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureState(int value) {
            this.value = value;
        }

        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }

        /**
         * Static, so it is called as X.forType(X); it returns the int stored with the constant.
         */
        public static int forType(final CaptureState intType) {
            return intType.value;
        }
    }

    /**
     * Codes delivered to MediaCaptureCallback.OnCaptureStatus as ints through forType. forValue
     * maps an int back and returns null for unknown values.
     */
    public enum CaptureNotifyCodes {
        CAP_OPENED (700),
        CAP_STARTED (701),
        CAP_STOPPED (702),
        CAP_CLOSED (703),
        CAP_ERROR (704),
        CAP_TIME (705),
        CAP_SURFACE_CREATED(706),
        CAP_SURFACE_DESTROYED(707),
        CAP_PREVIEW_START_FAILED(708),
        CAP_FILESTREAM_START_FAILED(709),
        CAP_RECORD_STARTED(710),
        CAP_RECORD_STOPPED(711),
        CAP_RECORD_STARTED_SEC(712),
        CAP_RECORD_STOPPED_SEC(713),
        CAP_SURFACE_CHANGED(714)
        ;

        private final int value;
        private static final Map<Integer, CaptureNotifyCodes> typesByValue = new HashMap<>();

        static {
            for (CaptureNotifyCodes type : CaptureNotifyCodes.values()) {
                typesByValue.put(type.value, type);
            }
        }

        CaptureNotifyCodes(int value) {
            this.value = value;
        }

        public static CaptureNotifyCodes forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(final CaptureNotifyCodes intType) {
            return intType.value;
        }
    }

    /**
     * Bit flags combined with OR into the config's record flags and tested by RecThread with AND.
     * For example, 0x02 | 0x04 = 6 enables both split by time and split by size.
     */
    public enum PlayerRecordFlags {
        PP_RECORD_NO_START          (0x00),
        PP_RECORD_AUTO_START        (0x01),
        PP_RECORD_SPLIT_BY_TIME     (0x02),
        PP_RECORD_SPLIT_BY_SIZE     (0x04),
        PP_RECORD_DISABLE_VIDEO     (0x08),
        PP_RECORD_DISABLE_AUDIO     (0x10)
        ;
        private final int value;

        PlayerRecordFlags(int value) {
            this.value = value;
        }

        public static int forType(final PlayerRecordFlags intType) {
            return intType.value;
        }
    }

    /**
     * Property ids read by getPropLong and getPropString. Ids 1 to 4 and 7 to 10 are numeric
     * per-file and total values; 5, 6, 11 and 12 are file names; 101 to 104 are the adaptive
     * bitrate statistics. Id 0 is recognised by neither getter.
     */
    public enum PlayerRecordStat {
        PP_RECORD_STAT_LASTERROR(0),

        PP_RECORD_STAT_DURATION(1),
        PP_RECORD_STAT_SIZE(2),
        PP_RECORD_STAT_DURATION_TOTAL(3),
        PP_RECORD_STAT_SIZE_TOTAL(4),
        PP_RECORD_STAT_FILE_NAME(5),
        PP_RECORD_STAT_FILE_NAME_STOPPED(6),

        PP_RECORD_STAT_DURATION_SEC(7),
        PP_RECORD_STAT_SIZE_SEC(8),
        PP_RECORD_STAT_DURATION_TOTAL_SEC(9),
        PP_RECORD_STAT_SIZE_TOTAL_SEC(10),
        PP_RECORD_STAT_FILE_NAME_SEC(11),
        PP_RECORD_STAT_FILE_NAME_STOPPED_SEC(12),

        PP_RECORD_STAT_ACTUAL_BITRATE(101),
        PP_RECORD_STAT_ACTUAL_FRAMERATE(102),
        PP_RECORD_STAT_ACTUAL_BITRATE_SEC(103),
        PP_RECORD_STAT_ACTUAL_FRAMERATE_SEC(104),
        ;

        private final int value;

        PlayerRecordStat(int value) {
            this.value = value;
        }

        public static int forType(final PlayerRecordStat intType) {
            return intType.value;
        }
    }

    /**
     * Turns the package name into a path form, for example "com.Example.App" into
     * "com/example/app". An empty package name leaves the previous static value in place.
     */
    void fillPackageName() {
        String packageName = mContext.getPackageName();
        if (packageName.isEmpty())
            return;
        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();
    }

    /**
     * Reads the whole "license" asset into mLicenseBytes, using available() as the size. When the
     * asset is missing, AssetManager.open throws; the IOException is ignored and mLicenseBytes
     * keeps its earlier value (null on first use).
     */
    void fillLicense() {
        try {
            InputStream is = mContext.getAssets().open("license");
            if (is != null) {
                Log.d("License file found");
                mLicenseBytes = new byte[is.available()];
                is.read(mLicenseBytes);
                Log.d("License key loaded");
            } else {
                mLicenseBytes = null;
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Opens a private preferences file named after the package and the license name, and reads the
     * key "cached_" plus that name. For example, package path "com/example/app" and name "license"
     * give file "com.example.app.license" and key "cached_license". An absent key yields the empty
     * string.
     */
    void fillCachedLicense(String licenseName) {
        SharedPreferences sharedPref = mContext.getSharedPreferences(
                mPackageName.replace('/', '.') + "." + licenseName, Context.MODE_PRIVATE);
        mCachedLicense = sharedPref.getString("cached_" + licenseName, "");
        mCachedLicenseName = licenseName;
        Log.d("Cached license " + (mCachedLicense.isEmpty() ? "not found" : "found"));
    }

    public static String getLibVersion() {
        return MEDIA_CAPTURE_LIB_VERSION;
    }

    /**
     * Maps a PlayerRecordStat id to the matching long statistic by comparing it against each
     * constant's value in turn. Any other id, including the file-name ids, returns -1.
     */
    public long getPropLong(final int prop) {
        if (prop == PlayerRecordStat.PP_RECORD_STAT_DURATION.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION)) {
            return stat_duration;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL)) {
            return stat_duration_total;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_SIZE.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE)) {
            return stat_file_size;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL)) {
            return stat_file_size_total;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_DURATION_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_SEC)) {
            return stat_duration_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL_SEC)) {
            return stat_duration_total_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_SIZE_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_SEC)) {
            return stat_file_size_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL_SEC)) {
            return stat_file_size_total_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE)) {
            return stat_abr_actual_bitrate;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE)) {
            return stat_abr_actual_framerate;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_BITRATE_SEC)) {
            return stat_abr_actual_bitrate_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_ACTUAL_FRAMERATE_SEC)) {
            return stat_abr_actual_framerate_sec;
        }
        return -1;
    }

    /**
     * String counterpart of getPropLong for the four file-name ids. Any other id returns an empty
     * string, never null.
     */
    public String getPropString(final int prop) {
        if (prop == PlayerRecordStat.PP_RECORD_STAT_FILE_NAME.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME)) {
            return stat_file_name;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED)) {
            return stat_file_name_stopped;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_SEC)) {
            return stat_file_name_sec;
        } else if (prop == PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED_SEC.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED_SEC)) {
            return stat_file_name_stopped_sec;
        }
        return "";
    }

    String sRTSPAddr = "";

    public String getRTSPAddr() {
        if (sRTSPAddr.length()  < 1) {
            sRTSPAddr = "rtsp://" + Utils.getIPAddress(true) + ":" + mConfig.getPort() + "/ch0" + (mConfig.isUseSec() ? " or /ch1" : "");
        }
        return sRTSPAddr;
    }

    /**
     * Slash-separated package path set by fillPackageName.
     */
    protected static String getPath() {
        return mPackageName;

    }

    /**
     * Decodes the license bytes with the platform default charset; null when no asset was loaded.
     */
    protected static String getLicense() {
        return mLicenseBytes == null ? null : new String(mLicenseBytes);
    }


    private static String getCachedLicense() {
        Log.d("Trying cached key");
        return mCachedLicense;
    }

    // Asks the license server for the license and caches the answer; returns the given key on failure.
    private static String getRemoteLicense(String key) {
        // The key passed in is returned unchanged unless a line is read from the response; in that
        // case the line is both returned and stored. Only the connect timeout is set, at 3000 ms.
        HttpsURLConnection urlConnection = null;
        String licenseKey = key;
        BufferedReader in = null;

        Log.d("Trying to get remote license");

        try {
            URL url = new URL(VXG_LICENSE_SERVER_URI + key);
            urlConnection = (HttpsURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(3000);
            in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

            SharedPreferences sharedPref = mContext.getSharedPreferences(
                    mPackageName.replace('/', '.') + "." + mCachedLicenseName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            try {
                // Only the first line of the body is used. An empty body makes readLine return
                // null, which is then stored and returned.
                licenseKey = in.readLine();
                editor.putString("cached_" + mCachedLicenseName, licenseKey);
                editor.apply();
            } finally {
                // Closing in finally releases the reader and the connection even when the
                // preference write throws.
                in.close();
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // in is assigned only after getInputStream succeeds, so any failure while connecting
            // or opening the response is logged as a timeout. Failures after that dump the error
            // stream line by line.
            if (in == null) {
                Log.e("License server request timeout.");
            } else {
                BufferedReader err = new BufferedReader(
                        new InputStreamReader(urlConnection.getErrorStream()));
                String line;
                try {
                    while ((line = err.readLine()) != null) {
                        Log.e("HTTP Request error: " + line);
                    }
                } catch (IOException ignored) {
                }
            }
        }

        return licenseKey;
    }

    /**
     * Fills the config's supported-resolution list from one camera's camcorder profiles. It
     * returns early when the camera is disabled, the source is a surface, or video capture is off.
     * The list runs from largest to smallest, and 320x240 and 176x144 are always appended. A
     * camera with only 1080p and 720p profiles gives 1920x1080, 1280x720, 320x240 and 176x144.
     */
    private void init_cam_defaults() {

        if (DISABLE_CAMERA)
            return;
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val())
            return;
        if (!mConfig.isCaptureVideo())
            return;

        int cameraId = 0;
        String supportedRes = "";
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            // cameraId moves off 0 only on a device with exactly one camera that faces front; with
            // two or more cameras, camera 0 is probed.
            if (numberOfCameras == 1 && cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                cameraId = i;
                break;
            }
        }
        ArrayList<MediaCaptureConfig.CaptureVideoResolution> list = new ArrayList<MediaCaptureConfig.CaptureVideoResolution>();

        // The 2160 entry is probed through the time-lapse profile rather than a plain quality
        // level.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_3840x2160);
        }

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1920x1080);
        }

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1280x720);
        }

        // A 480p profile adds both 720x480 and 640x480.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_720x480);
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_640x480);
        }
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_320x240);
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_176x144);

        mConfig.setVideoSupportedRes(list);

        supportedRes = "";
        for (MediaCaptureConfig.CaptureVideoResolution prsize: list) {
            supportedRes += " " + mConfig.getVideoWidth(prsize) + "x" + mConfig.getVideoHeight(prsize) + ";";
        }
        Log.v ("=init_cam_defaults VideoSupportedRes2=" + supportedRes);
    }

    private void load_defaults() {
        // Build.VERSION.SDK is a string and is parsed here. Releases below 14 select AMR-NB audio,
        // later ones AAC.
        int audio = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? SessionBuilder.AUDIO_AMRNB : SessionBuilder.AUDIO_AAC;
        int video = SessionBuilder.VIDEO_H264;

        // The config bitrate is in kbps and VideoQuality takes bps, so 2000 becomes 2000000.
        VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), mConfig.getVideoBitrate() * 1000, mConfig.getVideoOrientation());
        Log.v("=load_defaults videoQuality.orient=" + videoQuality.orientation);
        // Configures the shared SessionBuilder singleton that Open's build call reads.
        // load_defaults must run before build, and a second MediaCapture overwrites these
        // settings.
        SessionBuilder.getInstance()
                .setContext(mContext)
                .setConfig(mConfig)
                .setInternalDataCallback(this)
                .setAudioEncoder(audio)
                .setVideoEncoder(video)
                .setVideoQuality(videoQuality);
        // Virtual-display capture needs the projection manager from RequestPermission, and the
        // result passed to SetPermissionRequestResults, before Open; only this call forwards them.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
            SessionBuilder.getInstance().setProjectionManager(mProjectionManager);
            SessionBuilder.getInstance().setPermissionRequestResult(mPermissionRequestResult, mPermissionRequestData);
        }
    }


    /**
     * Request code used by RequestPermission's startActivityForResult.
     */
    public static final int PERMISSION_CODE = 1;
    /** for Android 5.0 **/
    private MediaProjectionManager mProjectionManager = null;
    /**
     * -1 until SetPermissionRequestResults stores the activity result.
     */
    private int mPermissionRequestResult = -1;
    private Intent mPermissionRequestData = null;

    /**
     * Main-recording statistics, written by RecThread.update_stat and read by getPropLong and
     * getPropString. Durations are milliseconds of video pts and sizes are payload bytes. The
     * "total" values span every file since the thread started.
     */
    public long stat_duration = 0;
    public long stat_duration_total = 0;
    public long stat_file_size = 0;
    public long stat_file_size_total = 0;
    public String stat_file_name = "";
    public String stat_file_name_stopped = "";

    /**
     * Same set of statistics for the secondary recording.
     */
    public long stat_duration_sec = 0;
    public long stat_duration_total_sec = 0;
    public long stat_file_size_sec = 0;
    public long stat_file_size_total_sec = 0;
    public String stat_file_name_sec = "";
    public String stat_file_name_stopped_sec = "";

    /**
     * Written by AdaptiveBitrateControl: the measured bandwidth in kbps and the framerate it has
     * applied.
     */
    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;

    /**
     * Set by SetRecordingNewSegment(Sec). RecThread checks it at the next key frame, clears it,
     * and cuts a new file if the current one is long enough.
     */
    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;
    /**
     * Elapsed milliseconds since startRec, as last passed to OnUpdateDuration; returned by
     * getDuration.
     */
    long m_last_duration = 0;

    /**
     * When true, Open installs a layout listener that adds the GL preview view; false keeps the
     * layout empty.
     */
    public boolean mIS_WINDOW = true;

    /**
     * Written by Start, Stop and the per-destination methods. cameraSurfaceReady,
     * OnRenderStateChanged and the handler restart the pipeline only when it is Started.
     * is_statePlayer_changed is set alongside most of these changes.
     */
    CaptureState statePlayer;
    boolean is_statePlayer_changed = false;

    /**
     * Audio encoder created by Open for audio-only capture, or by startRec on old SDKs when RTSP
     * with audio is requested. Its presence lets startRec and stopRec run without any renderer.
     */
    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;
    public static final int FILTER_BLUR = 2;
    public static final int FILTER_SHARPEN = 3;
    public static final int FILTER_EDGE_DETECT = 4;
    public static final int FILTER_EMBOSS = 5;

    /**
     * Recomputed by calc_max_duration_for_restart on every startRec. On SDKs below Lollipop,
     * OnUpdateDuration restarts the pipeline once the elapsed seconds reach it.
     */
    public static long MAX_DURATION_RESTART_SEC = 3600;
    public static boolean sRECORDING_ON = true;
    /**
     * Static status codes shared by every instance. -1 means nothing reported yet and 0 means
     * running; other values come from the streamer or the recorder. Worker threads report only
     * changes. -999 stops their retries, and -5 changes their retry handling.
     */
    public static int sSTREAM_STATUS = -1;//RTMP STATUS
    public static int sSTREAM_STATUS_SEC = -1;//RTMP STATUS secondary
    public static int sSTREAM_STATUS_RTSP = -1;//RTSP STATUS
    public static int sREC_STATUS = -1;
    public static int sREC_STATUS_SEC = -1;
    /**
     * When false, StreamThread skips connecting and drops its queued frames every 100 ms.
     */
    public static boolean sNETWORK_ON = true;

    /**
     * Values carried in Message.arg1 to MediaCaptureHandler; the handler acts only on 1234, 1235,
     * 1242, 1243 and 1244.
     */
    public static final int MSG_APP_REC_STATE = 1234;
    public static final int MSG_APP_ZOOM_STATE = 1235;
    public static final int MSG_APP_DURATION_CHANGE = 1236;
    public static final int MSG_APP_SERVICE_STATE = 1237;
    public static final int MSG_APP_SERVICE_DOCUMENT_STATE = 1238;
    public static final int MSG_APP_SERVICE_WAIT_FINISH = 1239;
    public static final int MSG_APP_SERVICE_STORAGE = 1240;
    public static final int MSG_APP_STORAGE_PREPARE = 1241;
    public static final int MSG_SET_SURFACE_TEXTURE = 1242;
    public static final int MSG_APP_REC_STATE_START = 1243;
    public static final int MSG_SET_SURFACE_TEXTURE_CHANGED = 1244;



    /**
     * Constructor for layout inflation. It replaces the static Log and context, loads the package
     * name, bundled license and cached license, and builds a default config and the handler. It
     * must run on a thread with a Looper, because the Handler is created here.
     */
    public MediaCapture(Context context, AttributeSet attr) {
        super(context, attr);

        MLog.app = context;//for packages access
        Log = new MLog(TAG, LOG_LEVEL);//create log filter with messages types
        Log.v("=>MediaCapture(context="+context+", attr="+attr);
        mContext = context;

        fillPackageName();
        fillLicense();

        //at first create default config instance. if config not passed at open use this

        mConfig = new MediaCaptureConfig();

        init_cam_defaults();

        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = true;



        statePlayer = MediaCapture.CaptureState.Closed;

		
		handler_msg = new MediaCaptureHandler();
		if(mIS_WINDOW){
		}

	}


    /**
     * Programmatic constructor. attr is only logged, since super receives the context alone;
     * is_window decides whether Open adds the GL preview.
     */
    public MediaCapture(Context context, AttributeSet attr, boolean  is_window) {
        super(context);
        MLog.app = context;//for packages access
        Log = new MLog(TAG, LOG_LEVEL);//create log filter with messages types
        Log.v("=>MediaCapture(context=" + context + ", attr=" + attr+" is_window="+is_window);
        mContext = context;

        fillPackageName();
        fillLicense();

        //at first create default config instance. if config not passed at open use this

        mConfig = new MediaCaptureConfig();

        init_cam_defaults();

        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = is_window;


        statePlayer = MediaCapture.CaptureState.Closed;

        handler_msg = new MediaCaptureHandler();
        if(mIS_WINDOW){
        }
    }

	public MediaCaptureConfig getConfig(){
		return mConfig;
	}

    /**
     * Null until Open's layout listener has run, in offscreen mode, and after Close.
     */
    public android.view.SurfaceView getSurfaceView(){
        return mSurfaceView2;
    }


    /**
     * Null when no GL renderer exists.
     */
    public android.view.Surface getSurface(){
        if(mRenderer != null) {
            return mRenderer.getSurface();
        }
        return null;
    }

    /**
     * Sets the camera preview size on the GL thread.
     *
     * @param previewWidth    The width of the expected camera preview frame.
     * @param previewHeight   The height of the expected camera preview frame.
     * @return 0 on success, -1 if the GL surface is not ready.
     */
    public int setCameraPreviewSize(final int previewWidth, final int previewHeight) {

        // The size is stored in fields that the queued runnable reads when it runs on the GL
        // thread, so if two calls happen before it runs, both apply the latest size. onResume and
        // stopRec reuse the same fields.
        if(mRenderer != null && mSurfaceView2 != null){
            widthSurface = previewWidth;
            heightSurface = previewHeight;
            mSurfaceView2.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
                }
            });
        } else {
            return -1;//gl is closed
        }
        return 0;
    }

    /**
     * Sets the viewport used for on-screen camera preview rendering.
     *
     * @return 0 on success, -1 if the renderer is not ready.
     */
    public int setCameraPreviewViewport(final int x, final int y, final int w, final int h) {
        // Called directly on the caller's thread, not queued onto the GL thread.
        if(mRenderer  != null)
            mRenderer.setCameraPreviewViewport(x, y, w, h);
        else
            return -1;//gl is closed
        return 0;
    }

    /**
     * Only acts on Lollipop and later in virtual-display mode, and only while no projection
     * manager exists. The context must be an Activity, or the cast throws ClassCastException. The
     * result arrives in that Activity under request code PERMISSION_CODE and has to be passed back
     * through SetPermissionRequestResults.
     */
    public synchronized  void RequestPermission(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
            {
                Log.e("RequestPermission ");
                if(mProjectionManager == null) {
                    mProjectionManager =
                            (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

                    if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
                        Log.i("Request the permission for media projection");
                        ((Activity) context).startActivityForResult(mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
                    }
                }
            }
        }
    }


    /**
     * Stores the screen-capture activity result. It must be called before Open, because
     * load_defaults passes these values to the SessionBuilder only there.
     */
    public synchronized  void SetPermissionRequestResults(int result, Intent data){
        Log.e("SetPermissionRequestResults " + result + " " + data);
        mPermissionRequestResult = result;
        mPermissionRequestData = data;
    }

    /**
     * Returns -1 when already open. Otherwise it replaces the config when one is passed, probes
     * camera resolutions, configures the SessionBuilder, builds the session, starts mCaptureThread
     * and blocks until the worker signals, then returns 0. The method is synchronized, so every
     * other synchronized method also waits for that signal.
     */
    public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback){
        Log.i("=>Open " + this);

        if(mCaptureThread!=null){
            Log.e("<=Open err(-1) "+this);
            return -1;
        }

        if(config != null){
            // Passing null keeps the current config, which may be the constructor's default.
            this.mConfig = new MediaCaptureConfig(config);
        }

        init_cam_defaults();

        mConfig.print();

        USE_RTSP_SERVER = false;
        if(mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            USE_RTSP_SERVER = true;
            Log.i("=Open USE_RTSP_SERVER:" + USE_RTSP_SERVER + " StreamType:" + mConfig.getStreamType());
        }

        // Runs on mCaptureThread, started below; a new one is created on each Open.
        captureWorker = new MediaCaptureWorker(this, false);

        mCallback = callback;

        // Must follow the config replacement and precede the session build, since the builder
        // takes this config.
        load_defaults();

        if(mIS_WINDOW) {
                // The GL view is added only after the first layout pass, when the measured size is
                // known. The listener removes itself, so it runs once.
                ViewTreeObserver vto = getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int srcW = getMeasuredWidth();
                        int srcH = getMeasuredHeight();

                        // Anything other than portrait counts as landscape, including an undefined
                        // orientation.
                        boolean is_land = !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                        Log.i("=Open OnGlobalLayoutListener srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());

                        // Swaps width and height when the configured video orientation and the
                        // screen disagree: orientation 0 on a portrait screen, or non-zero on a
                        // landscape one. A 1080x1920 portrait view with orientation 0 becomes
                        // 1920x1080.
                        if (srcW != 0 && srcH != 0) {
                            if((mConfig.getVideoOrientation() == 0 && !is_land) ||
                                    (mConfig.getVideoOrientation() != 0 && is_land)){
                                int tw = srcW;
                                srcW = srcH;
                                srcH = tw;
                            }
                        } else {
                            // Unmeasured sides fall back. When both are zero the video size is
                            // used; when one is zero it copies the other, so 0x600 becomes
                            // 600x600.
                            if (srcW == 0 && srcH == 0) {//may be all wraped
                                srcW = mConfig.getVideoWidth();
                                srcH = mConfig.getVideoHeight();
                            } else {//one side wraped
                                srcW = (srcW > 0 ? srcW : srcH);
                                srcH = (srcH > 0 ? srcH : srcW);
                            }

                            Log.i("=Open OnGlobalLayoutListener 4 change srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());
                        }

                        int baseW = mConfig.getVideoWidth();
                        int baseH = mConfig.getVideoHeight();

                        Log.i("=Open surface aspect preview baseW="+baseW +" baseH="+baseH);

                        double baseRatio = (double)baseW/(double)baseH;
                        double actualRatio = (double)srcW/(double)srcH;


                        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                        );

                        // A positive scale type letterboxes the preview to the video's aspect
                        // ratio; otherwise the view fills the parent. With a 1920x1080 area and
                        // 640x480 video, 1.78 > 1.33, so the height stays 1080, the width becomes
                        // 1440 and each side margin is (1920-1440)/2 = 240.
                        if(mConfig.getPreviewScaleType() > 0) {

                            int width = 0;
                            int height = 0;

                            if(actualRatio > baseRatio){// actual must be more baseRatio
                                height = srcH;
                                width = (int)(height * baseRatio);
                            } else {
                                width = srcW;
                                height = (int) (width / baseRatio);
                            }

                            params.width = width;
                            params.height = height;
                            params.gravity = Gravity.CENTER;
                            params.setMargins((srcW-width)/2,0,(srcW-width)/2,0);


                            Log.i("=Open surface aspect newW=" + width + " newH=" + height);

                        }

                        // In offscreen mode no GL view is made, so mSurfaceView2 and mRenderer stay
                        // null and the preview calls return -1.
                        if(mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
                            // create gl surface
                            mSurfaceView2 = new GLSurfaceView(mContext);
                            addView(mSurfaceView2, params);
                            Log.d("=Open mSurfaceView2=" + mSurfaceView2);
                            // Create an OpenGL ES 2.0 context.
                            mSurfaceView2.setEGLContextClientVersion(2);

                            mRenderer = new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);

                            mSurfaceView2.setRenderer(mRenderer);

                            // In this mode frames are drawn only when requestRender is called,
                            // which onFrameAvailable does for each camera frame.
                            mSurfaceView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                        }
                    }});
        }

        Log.i("=Open: capture source: "+mConfig.getCaptureSource());
        // Offscreen mode renders without a view; onFrameAvailable then latches textures through
        // this renderer instead of requesting a GL render.
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
            mOffscreenRenderer = new OffscreenSurfaceRenderer(mContext, mConfig, this, mCallback);
        }

        SessionBuilder session_builder = SessionBuilder.getInstance();
        try {
            // An IOException only prints the trace. Open still returns 0, and session keeps its
            // previous value.
            session = session_builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // In audio-only mode, the encoder created here lets startRec report success without a
        // video surface.
        if(mConfig.isCaptureAudio() && !mConfig.isCaptureVideo()){
            Log.w("=Open audio only mode!");
            audioCapture = new AudioEncoderCore(mContext, mConfig, this, mCallback);
        }

        mCaptureThread  = new Thread(captureWorker, "MediaCaptureThread");
        mCaptureThread.start();
        // If notify is never called, Open never returns. Because it holds this object's lock, the
        // other synchronized methods block as well.
        waitStartOpenThread.wait("Wait start open thread... ");
        Log.i("<=Open "+this);
        return 0;
    }

    /**
     * Leaves preview through stopRec(0, ...) and releases audio capture. It then sets finish and
     * polls every 100 ms, with no time limit, until the worker's instance handle reads zero or
     * finish is reset. Views, renderers, session buffers and the projection manager are dropped
     * last, and the state becomes Closed. Calling Close again returns at the already-closed check.
     */
    public synchronized void Close(){
		Log.i("=>Close");
        stopRec(0, 1);

        if(audioCapture != null){
            audioCapture.stop();
            audioCapture.release();
            audioCapture = null;
        }
        if(mCaptureThread==null || captureWorker==null) {//closed already
            Log.e("<=Close. No closing due: "+mCaptureThread+","+captureWorker);
            return;
        }
        //firstly stop composer
        if(!mCaptureThread.isAlive() && captureWorker != null && captureWorker.player_inst[0]==0) {
            Log.e("=Close. Worker already ended.");//already stopped, the rest is closed below
        }
        else {
            captureWorker.finish = true;
            try {
                Log.e("join to worker thread...");
                do {
                    Thread.sleep(100);
                    if(captureWorker.player_inst[0]==0 || !captureWorker.finish)
                        break;
                }while(true);
            } catch (Exception e) {
                Log.e("Problem stopping thread: " + e);
            }
        }

        // Clearing these lets Open run again.
        mCaptureThread = null;
        captureWorker = null;

        if(mSurfaceView2 != null) {
            removeView(mSurfaceView2);
            mSurfaceView2 = null;
            mRenderer = null;
        }

        if(mOffscreenRenderer!=null){
            mOffscreenRenderer.Close();
            mOffscreenRenderer = null;
        }

        if(session != null){
            // The session is flushed rather than released; the field keeps it, and the next Open
            // replaces it when build succeeds.
            session.flush();
        }

        if(mProjectionManager != null){
            mProjectionManager = null;
        }

        statePlayer = MediaCapture.CaptureState.Closed;

        Log.i("<=Close");
	}
	
	


	
	public CaptureState getState(){
		return statePlayer;
	}


    /**
     * Passes the literal 1 as the streamer type. The RTMP status is returned only if 1 equals the
     * RTMP publish value; otherwise the RTSP status is returned.
     */
    @Deprecated
    public int getRTMPStatus() {
        return getStreamStatus(1);
    }

    /**
     * Picks the RTMP status when the config's stream type is RTMP publish, and the RTSP status
     * otherwise, including when no config exists.
     */
    public int getStreamStatus() {
        int streamer_type = (mConfig != null ?
                ((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?
                        (MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                ):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getStreamStatus(streamer_type);
    }

    /**
     * Any type other than RTMP publish, even an invalid one, returns the RTSP status.
     */
    public int getStreamStatus(int streamer_type) {
        return (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() ? (sSTREAM_STATUS) : (sSTREAM_STATUS_RTSP));
    }

    public int getStreamStatusSec() {
        return sSTREAM_STATUS_SEC;
    }

    public int getRECStatus() {
        return sREC_STATUS;
    }

    public int getRECStatusSec() {
        return sREC_STATUS_SEC;
    }

    /**
     * Milliseconds since the last startRec, refreshed about every 500 ms while frames arrive.
     */
    public long getDuration() {
        return m_last_duration;
    }

    /**
     * Uses the same type choice as getStreamStatus and always queries the main stream, never the
     * secondary; the four getters below do the same.
     */
    public int getVideoPackets() {
        int streamer_type = (mConfig != null?((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getVideoPackets(streamer_type, false);
    }

    public int getAudioPackets() {
        int streamer_type = (mConfig != null?((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getAudioPackets(streamer_type, false);
    }

    public long getLastVideoPTS() {
        int streamer_type = (mConfig != null?((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getLastVideoPTS(streamer_type, false);
    }

    public long getLastAudioPTS() {
        int streamer_type = (mConfig != null?((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getLastAudioPTS(streamer_type, false);
    }


    public int getStatReconnectCount() {
        int streamer_type = (mConfig != null?((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getStatReconnectCount(streamer_type, false);
    }

    /**
     * Returns null unless at least one streaming thread reports started. For RTSP, is_sec is
     * ignored, because a single RTSP thread carries both channels.
     */
    private StreamThread _getStreamer(int streamer_type, boolean is_sec){
        if(!is_streaming_started()){
            return null;
        }

        StreamThread s = null;

        if(streamer_type==MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()){
            if(is_sec){
                s = rtmp_thread_sec;
            } else {
                s = rtmp_thread;
            }
        } else {
            s = rtsp_thread;
        }

        return  s;
    }

    /**
     * Frames queued in the worker and not yet taken, i.e. the current backlog; 0 when no streamer
     * is running.
     */
    public int getVideoPackets(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if(s==null){
            return 0;
        }

        return s.listFrames_v.size();
    }

    public int getAudioPackets(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if(s==null){
            return 0;
        }

        return s.listFrames_a.size();
    }

    /**
     * Pts in milliseconds since start of the last video frame the worker took from its queue,
     * whether it was sent or dropped.
     */
    public long getLastVideoPTS(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);

        if(s==null){
            return 0;
        }

        return s.last_pts_video;
    }

    public long getLastAudioPTS(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if(s==null){
            return 0;
        }

        return s.last_pts_audio;
    }

    /**
     * Counts every connection attempt, including the first, so a stream that connected once reads
     * 1.
     */
    public int getStatReconnectCount(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if(s==null){
            return 0;
        }

        return s.nstat_reconnect_count;
    }


    /**
     * A non-zero timeshift on either stream keeps the pipeline running even when streaming,
     * recording and transcoding are all off. Each stop method checks this before calling stopRec.
     */
    public boolean isUseTimeshift(){
        if(mConfig == null)
            return false;

        return (
                mConfig.getRecordTimeshift() != 0 ||
                mConfig.getRecordTimeshiftSec() != 0);
    }

    /**
     * Returns without changes when no output is configured. Before Lollipop it forces a single
     * stream at orientation 0. For streaming, each of the four destinations is switched on only
     * when its URL is non-empty, and secondary ones also need useSec; the main and secondary flags
     * are derived from them. The state becomes Started even when startRec declines because the
     * surface is not ready; cameraSurfaceReady calls Start again once it is.
     */
    public synchronized void Start(){
        Log.i("=>Start");

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mConfig.setUseSec(false); //just main stream
            mConfig.setvideoOrientation(0);
        }



        if(!mConfig.isRecording() && !mConfig.isStreaming() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            Log.e("<=Start config all stopped");
            return;
        }

        if(mConfig.getCaptureSource()== MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
        }

        // Starts the audio-only encoder created by Open, before any worker exists.
        if(audioCapture != null) {
            audioCapture.start();
        }

        if(mConfig.isStreaming()) {
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, (mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length() > 0));
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, (mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length() > 0));
            //second
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, (mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0));
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, (mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0));

            mConfig.setUseMainStreaming(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) ||
                    mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false));

            mConfig.setUseSecStreaming(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) ||
                    mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true));
        }

        startRec();

        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=Start isS=" + mConfig.isStreaming() + " m=" + mConfig.isUseMainStreaming() + " s=" + mConfig.isUseSecStreaming());

    }


    //------------------------------------------------------------
    // Stream control
    //------------------------------------------------------------

    public synchronized void Stop()
    {
        // Stops every worker and returns the camera to preview through stopRec(1, ...). It then
        // switches off all four streaming destinations and both streaming flags; recording and
        // transcoding flags are left as they are.
        Log.i("=>Stop");

        stopRec(1, 0/*wait*/);
        statePlayer = CaptureState.Stopped;
        is_statePlayer_changed = true;

        if (audioCapture!=null)
            audioCapture.release();
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, false);
        mConfig.setUseMainStreaming(false);
        mConfig.setUseSecStreaming(false);
        Log.i("<=Stop");
    }

    /**
     * Switches on one main destination. It either starts the whole pipeline or, when the pipeline
     * already runs, creates the missing worker. When the pipeline is idle, the recording and
     * transcoding flags are cleared first, so startRec brings up streaming only. Other types are
     * rejected with only a log line.
     */
    public synchronized void StartStreaming(int streamer_type) {
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
                streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StartStreaming streamer_type=" + streamer_type + " ERROR unsupported type");
            return;
        }

        Log.i("=>StartStreaming streamer_type="+streamer_type);

        // When streaming is off and the secondary has its own control, the secondary flag is reset
        // so that only the main stream starts.
        if (!mConfig.isStreaming() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecStreaming(false);
        }
        //mainstream
        mConfig.setStreaming(true);
        mConfig.setUseMainStreaming(true);
        mConfig._setStreamingOn(streamer_type, false, true);

        if (!isRec())
        {
            mConfig.setRecording(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            // The new thread is only created here; OnMediaCodecFrame starts it at the next key
            // frame once SPS/PPS is known. An existing thread object, even a stopped one, is kept.
            if(rtmp_thread==null)
                if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
                    rtmp_thread = new StreamThread(streamer_type, /*is_use_sec*/false);
            if(rtsp_thread==null)
                if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                    rtsp_thread = new StreamThread(streamer_type, /*is_use_sec*/false);
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartStreaming streamer_type="+streamer_type+" isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
        return;
    }

    /**
     * Stops one main destination. The main flag is cleared only when neither main destination
     * remains. Streaming, and with it the RTSP thread, stops only when no secondary destination
     * remains either. If nothing else is active, the pipeline falls back to preview and the state
     * becomes Stopped. The thread object is kept, and OnMediaCodecFrame calls start on it at a key
     * frame when it reports not started and its destination is back on.
     */
    public synchronized void StopStreaming(int streamer_type)
    {
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
            streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StopStreaming streamer_type="+streamer_type+" ERROR unsupported type");
            return;
        }

        Log.i("=>StopStreaming streamer_type="+streamer_type);

        //mainstream
        mConfig._setStreamingOn(streamer_type, false, false);
        if(rtmp_thread!=null)
            if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
                rtmp_thread.stop(10*1000l);
        if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) ||
           mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false)) {
            ;//keep running
        }
        else {
            mConfig.setUseMainStreaming(false);
            if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) ||
               mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true)) {
                ;//keep running
            }
            else {
                mConfig.setStreaming(false);
                if (rtsp_thread != null)
                        rtsp_thread.stop(10 * 1000l);
            }
        }
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopStreaming streamer_type="+streamer_type+" isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * Switches on the main RTMP and RTSP destinations whose URLs are non-empty; otherwise it
     * behaves like StartStreaming(int).
     */
    public synchronized void StartStreaming() {
        Log.i("=>StartStreaming");

        if (!mConfig.isStreaming() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecStreaming(false);
        }
        //mainstream
        mConfig.setStreaming(true);
        mConfig.setUseMainStreaming(true);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false,
                mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false,
                mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);

        if(!isRec())
        {
            mConfig.setRecording(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            if(rtmp_thread==null)
                if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false))
                    rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
            if(rtsp_thread==null)
                if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false))
                    rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartStreaming isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * Stops both main destinations, and also the secondary RTMP thread unless the secondary has
     * its own control. Streaming as a whole ends, stopping the RTSP thread, unless a separately
     * controlled secondary is still on.
     */
    public synchronized void StopStreaming()
    {
        Log.i("=>StopStreaming");
        //mainstream
        if(!mConfig.isUseSecControl() || !mConfig.isUseSecStreaming())
            mConfig.setStreaming(false);
        mConfig.setUseMainStreaming(false);
        if(rtmp_thread!=null)
        rtmp_thread.stop(10*1000l);
        //secstream
        if(!mConfig.isUseSecControl())
        {
            if(rtmp_thread_sec!=null)
                rtmp_thread_sec.stop(10*1000l);
        }
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
        if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) ||
           mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false)) {
        ;//keep running
    }
        else {
            mConfig.setUseMainStreaming(false);
            // A secondary set stopped above with the main one (no separate control) cleared the
            // streaming flag, so it does not keep the RTSP thread running.
            if(mConfig.isStreaming() &&
               (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) ||
               mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))) {
                ;//keep running
            }
            else {
                mConfig.setStreaming(false);
                if(rtsp_thread!=null)
                    rtsp_thread.stop(10*1000l);
            }
        }
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopStreaming isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * Switches on one secondary destination. If streaming was off, the main flag is cleared so
     * that only the secondary runs. A secondary RTSP request uses the shared RTSP thread created
     * with is_sec false, which carries both channels.
     */
    public synchronized void StartStreamingSec(int streamer_type) {
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
                streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StartStreamingSec streamer_type=" + streamer_type + " ERROR unsupported type");
            return;
        }

        Log.i("=>StartStreamingSec streamer_type="+streamer_type);

        if (!mConfig.isStreaming()) {
            mConfig.setUseMainStreaming(false);
        }
        //secstream
        mConfig.setStreaming(true);
        mConfig.setUseSecStreaming(true);
        mConfig._setStreamingOn(streamer_type, true, true);

        if (!isRec())
        {
            mConfig.setRecording(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            if(rtmp_thread_sec==null)
                if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
                    rtmp_thread_sec = new StreamThread(streamer_type, /*is_use_sec*/true);
            if(rtsp_thread==null)
                if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                    rtsp_thread = new StreamThread(streamer_type, /*is_use_sec*/false);
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartStreamingSec streamer_type="+streamer_type+" isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
        return;
    }

    /**
     * Mirror of StopStreaming(int) for a secondary destination. The secondary flag clears when no
     * secondary destination remains, and streaming ends only when no main destination remains
     * either.
     */
    public synchronized void StopStreamingSec(int streamer_type)
    {
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
                streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StopStreamingSec streamer_type="+streamer_type+" ERROR unsupported type");
            return;
        }

        Log.i("=>StopStreamingSec streamer_type="+streamer_type);

        mConfig._setStreamingOn(streamer_type, true, false);
        if(rtmp_thread_sec!=null)
            if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())
                rtmp_thread_sec.stop(10*1000l);
        if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) ||
           mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true)) {
               ; //keep running
        }
        else {
            mConfig.setUseSecStreaming(false);
            if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) ||
               mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false)) {
                ; //keep running
            }
            else {
                mConfig.setStreaming(false);
                if(rtsp_thread!=null)
                    rtsp_thread.stop(10*1000l);
            }
        }
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopStreamingSec streamer_type="+streamer_type+" isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * Switches on the secondary RTMP and RTSP destinations whose secondary URLs are non-empty;
     * otherwise it behaves like StartStreamingSec(int).
     */
    public synchronized void StartStreamingSec() {
        Log.i("=>StartStreamingSec");

        if (!mConfig.isStreaming()) {
            mConfig.setUseMainStreaming(false);
        }
        //secstream
        mConfig.setStreaming(true);
        mConfig.setUseSecStreaming(true);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true,
                mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true,
                mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0);

        if(!isRec())
        {
            mConfig.setStreaming(true);
            mConfig.setRecording(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            if(rtmp_thread_sec==null)
                if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true))
                    rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
            if(rtsp_thread==null)
                if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
                    rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartStreamingSec isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * Stops both secondary destinations and the secondary RTMP thread. Streaming ends, along with
     * the RTSP thread, unless main streaming is still on. Falls back to preview when nothing else
     * is active.
     */
    public synchronized void StopStreamingSec()
    {
        Log.i("=>StopStreamingSec");
        mConfig.setUseSecStreaming(false);
        if(!mConfig.isUseMainStreaming())
            mConfig.setStreaming(false);
        if(rtmp_thread_sec!=null)
            rtmp_thread_sec.stop(10*1000l);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, false);
        if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true) ||
           mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true)) {
            ;//keep running
        }
        else {
            mConfig.setUseSecStreaming(false);
            if(mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false) ||
               mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false)) {
                ;//keep running
            }
            else {
                mConfig.setStreaming(false);
                if(rtsp_thread!=null)
                    rtsp_thread.stop(10*1000l);
            }
        }
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopStreamingSec isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    /**
     * RecThread acts on the flag at the next key frame and cuts only when the file holds at least
     * 2000 ms, since duration/1000 > 1 uses integer division (1999 ms gives 1). The secondary
     * recording is cut too, unless it has its own control.
     */
    public void SetRecordingNewSegment()
    {
        m_record_new_segment = true;
        if (!mConfig.isUseSecControl())
        {
            m_record_new_segment_sec = true;
        }
    }
    public void SetRecordingNewSegmentSec()
    {
        m_record_new_segment_sec = true;
    }

    /**
     * Switches on main recording. When the pipeline is idle, the streaming and transcoding flags
     * are cleared and startRec runs. Otherwise the missing RecThread is created, plus a secondary
     * one when secondary recording is on without its own control. New threads start in
     * OnMediaCodecFrame at a key frame.
     */
    public synchronized void StartRecording()
    {
        Log.i("=>StartRecording");

        // With separate secondary control and recording fully off, the secondary flag is cleared
        // so that only main recording starts.
        if (!mConfig.isRecording() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecRecord(false);
        }
        //mainrecord
        mConfig.setRecording(true);
        mConfig.setUseMainRecording(true);

        if(!isRec())
        {
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            if(rec_thread==null)
                rec_thread = new RecThread();
            //secrec
            if(!mConfig.isUseSecControl() && mConfig.isUseSecRecord() && rec_thread_sec==null)
            {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecording isR="+ mConfig.isRecording()+" m="+ mConfig.isUseMainRecording()+" s="+ mConfig.isUseSecRecord());
    }

    /**
     * Clears main recording; the whole recording flag is cleared unless a separately controlled
     * secondary still records. It stops the main thread, and the secondary thread too when that
     * has no own control. Falls back to preview when nothing else is active.
     */
    public synchronized void StopRecording()
    {
        Log.i("=>StopRecording");
        if (!mConfig.isUseSecControl() || !mConfig.isUseSecRecord())
        {
            //mainrecord
            mConfig.setRecording(false);
        }

        mConfig.setUseMainRecording(false);
        if(rec_thread!=null)
            rec_thread.stop(10*1000l);

        if(!mConfig.isUseSecControl())
        {
            if(rec_thread_sec!=null)
                rec_thread_sec.stop(10*1000l);
        }
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding()&& !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecording isR="+ mConfig.isRecording()+" m="+ mConfig.isUseMainRecording()+" s="+ mConfig.isUseSecRecord());
    }


    /**
     * Switches on secondary recording. If recording was off, main recording is marked off so that
     * only the secondary records.
     */
    public synchronized void StartRecordingSec()
    {
        Log.i("=>StartRecordingSec");

        if (!mConfig.isRecording())
        {
            mConfig.setUseMainRecording(false);
        }

        mConfig.setRecording(true);
        mConfig.setUseSecRecord(true);
        if (!isRec())
        {
            mConfig.setStreaming(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else {
            if(rec_thread_sec==null)
            {
                rec_thread_sec = new RecThread();
                rec_thread_sec.setSecondaryMode(true);
            }
        }
        statePlayer = CaptureState.Started;
        is_statePlayer_changed = true;
        Log.i("<=StartRecordingSec isR="+ mConfig.isRecording()+" m="+ mConfig.isUseMainRecording()+" s="+ mConfig.isUseSecRecord());
    }

    /**
     * Stops secondary recording; the recording flag clears unless main recording continues.
     */
    public synchronized void StopRecordingSec()
    {
        Log.i("=>StopRecordingSec");
        mConfig.setUseSecRecord(false);
        if(!mConfig.isUseMainRecording())
            mConfig.setRecording(false);

        if(rec_thread_sec!=null)
            rec_thread_sec.stop(10*1000l);
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopRecordingSec isR="+ mConfig.isRecording()+" m="+ mConfig.isUseMainRecording()+" s="+ mConfig.isUseSecRecord());
    }



    /**
     * When the pipeline already runs, only the VT_HW_DEC type gets a TranscodeVideo; on an idle
     * pipeline startRec applies the same rule. The state becomes Started either way.
     */
    public synchronized void StartTranscoding()
    {
        Log.i("=>StartTranscoding");

        mConfig.setTranscoding(true);

        if (!isRec())
        {
            mConfig.setStreaming(false);
            mConfig.setRecording(false);
            startRec();
        }
        else // encoder is already in use
        {
            if ( (trans_thread==null) && (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC) )
            {
                trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
            }
        }

        statePlayer = CaptureState.Started;  // In case, if stopped...
        is_statePlayer_changed = true;

        Log.i("<=StartTranscoding");
    }


    /**
     * Stops the transcoder and falls back to preview when no other output or timeshift remains.
     * The thread object is kept.
     */
    public synchronized void StopTranscoding()
    {
        Log.i("=>StopTranscoding");

        mConfig.setTranscoding(false);

        if (this.trans_thread!=null)
        {
            trans_thread.stop();
        }

        if (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())
        {
        }
        else
        {
            stopRec(1,0); //is_cam_preview=1
            statePlayer = CaptureState.Stopped;
        }

        Log.i("<=StopTranscoding");
    }


    // Convert from seconds to hh:mm:ss:ff
    public static String get_clip_str(long val)
    {
        // For example, 3725 gives hour 1, minute 2, second 5 and the text "01:02:05:00"; the frame
        // field is always 00. -1 returns null, and hours above 99 print with more digits.
        if (val== -1)
            return null;

        String ret = "";
        long hour = val/3600;
        long min = (val - hour*3600) / 60;
        long sec = val - hour*3600 - min*60;
        int frame = 0;

        ret = String.format("%02d:%02d:%02d:%02d",hour,min,sec,frame);
        return ret;
    }

    // Convert from seconds to hh:mm:ss
    public static String get_clip_str2(long val)
    {
        // 3725 gives "01:02:05"; -1 returns null.
        if (val== -1)
            return null;

        String ret = "";
        long hour = val/3600;
        long min = (val - hour*3600) / 60;
        long sec = val - hour*3600 - min*60;

        ret = String.format("%02d:%02d:%02d",hour,min,sec);
        return ret;
    }

    // Convert from seconds to hh:mm
    public static String get_clip_str3(long val)
    {
        // Seconds are dropped: 3725 gives "01:02" and 59 gives "00:00"; -1 returns null.
        if (val== -1)
            return null;

        String ret = "";
        long hour = val/3600;
        long min = (val - hour*3600) / 60;

        ret = String.format("%02d:%02d",hour,min);
        return ret;
    }

    //
    // Implements SurfaceHolder.Callback
    //
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // These SurfaceHolder callbacks only log; surface readiness arrives through
        // OnCameraSurfaceReady instead.
        Log.d("=surfaceChanged holder=" + holder + " format="+format+" width="+width+" height="+height);
    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("=surfaceCreated holder=" + holder);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("=surfaceDestroyed holder=" + holder);
    }

    //
    // Implements SurfaceTexture.OnFrameAvailableListener, called whenever new frame decoded and ready to be displayed
    //
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture)
    {
        // With a GL view, the frame is drawn through requestRender, which RENDERMODE_WHEN_DIRTY
        // requires. In offscreen mode, updateTexImage runs on the thread that delivers this
        // callback, and SurfaceTexture requires the owning GL context to be current there.
        if (mSurfaceView2 !=null) {
            mSurfaceView2.requestRender();
        }
        else if (mOffscreenRenderer != null)
        {
            mOffscreenRenderer.getSurfaceTexture().updateTexImage();
            mOffscreenRenderer.FrameAvailable();
        }
    }


    //
    // Lifecycle
    //

    public void onPause() {
        // notifyPausing is queued before GLSurfaceView.onPause so that it runs on the GL thread
        // while the context still exists. Without a GL view nothing happens.
        Log.i("=>onPause");
        if (mSurfaceView2 != null)
        {
            mSurfaceView2.queueEvent(new Runnable()
            {
                @Override public void run() {
                    // Tell the renderer that it's about to be paused so it can clean up.
                    mRenderer.notifyPausing();
                }
            });
            mSurfaceView2.onPause();
        }

        Log.i("<=onPause");
    }

    /**
     * After the GL thread resumes, the last preview size is applied again on that thread.
     */
    public void onResume() {
        Log.i("=>onResume");

        if (mSurfaceView2 != null)
        {
            mSurfaceView2.onResume();
            mSurfaceView2.queueEvent(new Runnable()
            {
                @Override public void run() {
                    mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
                }
            });
        }

        Log.i("<=onResume");
    }

    //
    // Lifecycle
    //

    public void onStart() {
        Log.i("=>onStart");
        Log.i("<=onStart");
    }

    /**
     * Leaves preview mode through stopRec(0, ...), stopping every worker; the result of stopRec is
     * ignored.
     */
    public void onStop() {
        Log.i("=>onStop");

        stopRec(0,0);

        Log.i("<=onStop");
    }

    /**
     * Ends everything through Close.
     */
    public void onDestroy() {

        Log.i("=>onDestroy");

        Close();
        Log.i("<=onDestroy");
    }

    private boolean isRec() {
        return misRec;
    }


    int nFrameNumV = 0;
    int nFrameNumA = 0;

    /**
     * Derives a restart limit in seconds from the video bitrate, using integer division at every
     * step. For 2000 kbps: 2147483647 / 250000 = 8589, times 2 = 17178, divided by 100 = 171,
     * times 95 = 16245 s. A bitrate of 0 kbps makes the divisor 0 and throws ArithmeticException.
     */
    void calc_max_duration_for_restart() //sec
    {
        long Vbitrate = mConfig.getVideoBitrate() * 1000;
        MAX_DURATION_RESTART_SEC = Integer.MAX_VALUE / (Vbitrate / 8) * 2 / 100 * 95; //to decrease less or equal 2GB
        Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC="+ MAX_DURATION_RESTART_SEC + " Vbitrate="+Vbitrate);
    }


    //////////////////////////////////////////////////////////////////
    private static String getOutputSessionName(Context context, String path)
    {
        // Builds a folder inside the app's external files directory, creating it if needed, and
        // returns a path whose file name is "SESSION_" plus the local time as yyyyMMdd_HHmmss.
        // Returns null only when the folder neither exists nor can be created.
        File mediaStorageDir = new File(context.getExternalFilesDir(null), path);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs returns false if something else created the folder first, so isDirectory is
            // checked before giving up.
            if ( ! mediaStorageDir.mkdirs()){
                if (!mediaStorageDir.isDirectory())
                {
                    Log.e("failed to create directory");
                    return null;
                }
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String filename = mediaStorageDir.getPath() + File.separator + "SESSION_" + timeStamp;

        return filename;
    }

    /************************* Interface RTSPServer ******************************/

    public synchronized String[] getRTSPClients(int channel)
    {
        // Returns an empty array when no streamer runs or no RTSP thread exists.
        if ( is_streaming_started()!=false && rtsp_thread!=null )
        {
            return rtsp_thread.getRTSPClients(channel);
        }
        else
        {
            return new String[0]; //empty list
        }
    }

    /**
     * Returns 0 when no RTSP thread runs; getRTSPBitRate does the same.
     */
    public synchronized int getRTSPFps(int channel)
    {
        if ( is_streaming_started()!=false && rtsp_thread!=null )
        {
            return rtsp_thread.getRTSPFps(channel);
        }
        else
        {
            return 0;
        }
    }

    public synchronized int getRTSPBitRate(int channel)
    {
        if ( is_streaming_started()!=false && rtsp_thread!=null )
        {
            return rtsp_thread.getRTSPBitRate(channel);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Applies only to a running RTSP stream. StreamThread reapplies the config's multicast
     * settings on every reconnect, so a value set here without updating the config lasts only
     * until the next reconnect.
     */
    public synchronized void setMulticast(boolean e, String ip, int ttl) {

        if (is_streaming_started() != false && rtsp_thread != null) {
            rtsp_thread.setMulticast(e, ip, ttl);
        }
    }

    //////////////////////////////////// Adaptive Bitrate Control

    public class AdaptiveBitrateControl
    {
        //conditional constant
        final long PERIOD_DOWN = 5*1000; //5 sec
        /**
         * PERIOD_DOWN and PERIOD_UP are the minimum milliseconds between a decrease and an
         * increase, respectively.
         */
        final long PERIOD_UP = 10*1000;   //10 sec

        boolean is_abc_enabled = true;
        boolean is_sec         = false;
        int br_declared_video;
        int br_declared_audio;
        int br_set;
        int fps_declared;
        int fps_set;

        int stat_video = 0;
        int stat_audio = 0;
        long cnt_time_down = 0;
        long cnt_time_up = 0;

        //for view:
        int frames_v = 0;
        int frames_a = 0;

        /**
         * Adjusts one encoder's bitrate and framerate to the bandwidth a StreamThread actually
         * achieves. putV counts sent bytes. When more than 10 frames are queued, calc_down may
         * lower the rate every 5 s; otherwise calc_up may raise it every 10 s until the declared
         * values are back. Rates are in kbps.
         */
        public AdaptiveBitrateControl(boolean is_sec)
        {
            this.is_sec = is_sec;

            if (is_sec)
                is_abc_enabled = (mConfig.getVideoSecBitrateMode() == MediaCaptureConfig.BITRATE_MODE_ADAPTIVE);
            else
                is_abc_enabled = (mConfig.getVideoBitrateMode() == MediaCaptureConfig.BITRATE_MODE_ADAPTIVE);

            br_declared_video = (is_sec == false) ? mConfig.getVideoBitrate() : mConfig.getSecVideoBitrate();
            // The audio bitrate counts only when audio is captured. It is added to the required
            // bandwidth and subtracted from the measured one.
            br_declared_audio =  (mConfig.isCaptureAudio()) ? mConfig.getAudioBitrate() : 0;
            br_set = br_declared_video;
            cnt_time_down = SystemClock.elapsedRealtime();
            cnt_time_up = cnt_time_down;

            fps_declared = (is_sec == false) ? mConfig.getVideoFramerate() : mConfig.getSecVideoFramerate();
            fps_set = fps_declared;

            if ( is_sec)
            {
                stat_abr_actual_bitrate_sec = br_set;
                stat_abr_actual_framerate_sec = fps_set;
            }
            else
            {
                stat_abr_actual_bitrate = br_set;
                stat_abr_actual_framerate = fps_set;
            }

            Log.v("=ABR bitrate sec=" + is_sec + "set br_declared_video=" + br_declared_video + " br_declared_audio=" + br_declared_audio + " fps=" + fps_declared);
        }

        /**
         * frames_in_buf is the backlog after removal. Any backlog above 10 frames counts as
         * congestion; otherwise, while below the declared bitrate, recovery is considered.
         */
        public void putV(int size, int frames_in_buf)
        {
            stat_video += size;

            frames_v = frames_in_buf;

            if (frames_in_buf > 10)
                calc_down();
            else if (br_declared_video > br_set)
                calc_up();
        }

        public void putA(int size, int frames_in_buf)
        {
            frames_a = frames_in_buf;

            // Audio bytes are counted only when an audio bitrate was declared.
            if (br_declared_audio != 0)
                stat_audio += size;
        }

        /**
         * Measured bandwidth is bytes times 8 over elapsed ms, which is kbps; the long division
         * drops the fraction before the value becomes a double. When it falls short of what the
         * current settings need, the new bitrate is the measured value minus audio, floored at
         * 400. Once the bitrate already sits at 400, the framerate halves instead, never below 1.
         */
        private void calc_down()
        {
            long time = SystemClock.elapsedRealtime();
            // Every call moves cnt_time_up, so calc_up's 10 s window opens only after the backlog
            // has stayed at 10 frames or fewer for that long.
            cnt_time_up = time;

            // Needs 5 s since the last measurement, a renderer to apply changes to, and at least
            // 8192 bytes collected; otherwise bytes keep accumulating.
            if ( Math.abs(time-cnt_time_down) >= PERIOD_DOWN && (mRenderer != null || mOffscreenRenderer != null) && (stat_video + stat_audio) >= 1024*8 ) // >=8Kb
            {
                double actual_bandwidth = ((stat_video + stat_audio) * 8) / (time - cnt_time_down);

                stat_video = 0;
                stat_audio = 0;
                cnt_time_down = time;

                // The counters are reset before this check. With adaptive mode off, measurement
                // windows still restart, but nothing is applied and the stat_abr values keep their
                // initial settings.
                if (is_abc_enabled == false)
                {
                    return;
                }

                // Example: declared 2000 kbps, 30 of 30 fps and audio 128 need 2128. 500000 bytes
                // in 5000 ms is 800 kbps, so the bitrate becomes 672. At 300 kbps it drops to 400.
                // Then fps halves to 15, which needs 400*15/30+128 = 328, still above 300. It
                // halves again to 7, which needs 221; that is met, so lowering stops.
                int required_bandwidth = (br_set * fps_set/fps_declared) + br_declared_audio; // video part depends on framerate

                if ((int)actual_bandwidth > required_bandwidth)
                {
                    return;
                }

                int nset = (int)actual_bandwidth - br_declared_audio;

                if (nset < 400)
                    nset = 400;

                // Nothing is left to lower: the bitrate is at the floor and the framerate at 1
                // fps.
                if (nset == br_set && fps_set == 1)
                    return;

                if ( nset == 400 && br_set == nset )
                {
                    fps_set /= 2;
                    if (fps_set < 2)
                        fps_set = 1;

                    if ( mRenderer != null)
                        mRenderer.ApplyFramerate(fps_set, is_sec);

                    if (mOffscreenRenderer != null) {
                        mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                    }
                }
                else
                {
                    br_set = nset;

                    if ( mRenderer != null)
                        mRenderer.ApplyBitrate(br_set, is_sec);

                    if (mOffscreenRenderer != null) {
                        mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
                    }
                }

                if (is_sec)
                {
                    stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                    stat_abr_actual_framerate_sec = fps_set;
                }
                else {
                    stat_abr_actual_bitrate = (long) actual_bandwidth;
                    stat_abr_actual_framerate = fps_set;
                }

                {
                    Log.v("=ABR bitrate "+is_sec+" -- declared="+ br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v="+frames_v+" a="+frames_a);
                }
            }
        }

        /**
         * Raises quality one step when the measured bandwidth is within 100 kbps of what the
         * current settings need. Framerate comes first, doubling up to the declared value (1, 2,
         * 4, 8, 16, then 30 for 30 fps). After that, bitrate rises in 100 kbps steps, and a step
         * landing within 100 of the declared value snaps to it: 1850 goes straight to 2000 because
         * 2000-1950 = 50, while 1700 goes to 1800.
         */
        private void calc_up()
        {
            long time = SystemClock.elapsedRealtime();

            if ( Math.abs(time-cnt_time_up) >= PERIOD_UP && (mRenderer != null || mOffscreenRenderer != null) && (stat_video + stat_audio) >= 1024*8 ) // >=8Kb
            {
                double actual_bandwidth = ((stat_video + stat_audio) * 8) / (time - cnt_time_up);

                stat_video = 0;
                stat_audio = 0;
                cnt_time_up = time;
                // Moving cnt_time_down as well means the next decrease measures from this point.
                cnt_time_down = time;

                if (is_abc_enabled == false)
                {
                    return;
                }

                int required_bandwidth = (br_set * fps_set/fps_declared) + br_declared_audio;

                if ( (int)actual_bandwidth + 100 < required_bandwidth)
                    return;

                if ( fps_set < fps_declared )
                {
                    fps_set *= 2;
                    if (fps_set > fps_declared)
                        fps_set = fps_declared;

                    if ( mRenderer != null)
                        mRenderer.ApplyFramerate(fps_set, is_sec);

                    if (mOffscreenRenderer != null) {
                            mOffscreenRenderer.ApplyFramerate(fps_set, is_sec);
                    }
                }
                else
                {
                    int nset = br_set + 100;  //one step

                    if ( (br_declared_video - nset) <= 100)
                        nset = br_declared_video; //restore bitrate

                    br_set = nset;

                    if ( mRenderer != null)
                        mRenderer.ApplyBitrate(br_set, is_sec);

                    if (mOffscreenRenderer != null) {
                            mOffscreenRenderer.ApplyBitrate(br_set, is_sec);
                    }
                }

                if ( is_sec )
                {
                    stat_abr_actual_bitrate_sec = (long)actual_bandwidth;
                    stat_abr_actual_framerate_sec = fps_set;
                }
                else {
                    stat_abr_actual_bitrate = (long) actual_bandwidth;
                    stat_abr_actual_framerate = fps_set;
                }
                Log.v("=ABR bitrate "+is_sec+"  ++ declared="+ br_declared_video + " bandwidth=" + actual_bandwidth + " set=" + br_set + " fps=" + fps_set + " v="+frames_v+" a="+frames_a);
            }
        }
    }


    /**
     * Sends one destination's queued frames. OnMediaCodecFrame fills listFrames_v and
     * listFrames_a, and runt connects through MediaStreaming, sends the header once per
     * connection, interleaves frames by pts, drops video when latency grows, and reconnects after
     * errors.
     */
    public class StreamThread extends ThreadHelper {
        MediaStreaming lrv_stream = null;
        ByteBuffer lrv_firstbuffer = null;
        ByteBuffer lrv_firstbuffer_sec = null;
        public long last_pts_video = 0;
        public long last_pts_audio = 0;
        public long last_pts_video_buffer = 0;
        public int nstat_reconnect_count = 0;
        /**
         * Last status reported. Each new result is compared with it, so the static status and the
         * callback change only on transitions.
         */
        int lrv_status = -1; //0 = ok
        public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<>();
        public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<>();
        /**
         * Every StreamThread creates it with is_sec false, so the bitrate and framerate it
         * applies, and the stat_abr values it writes, concern the main encoder even for a
         * secondary stream.
         */
        AdaptiveBitrateControl lrv_abcontrol = new AdaptiveBitrateControl(false);
        int stream_type = MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val();
        public boolean is_sec = false;

        public StreamThread(int stream_type, boolean is_sec) {
            this.stream_type = stream_type;
            this.is_sec = is_sec;
        }

        /**
         * Rewinds and copies the whole buffer from position 0; when video is enabled, runt waits
         * until this has been called. The copy is left positioned at its end.
         */
        public synchronized int putSPSPPS(ByteBuffer encodedData) {
            Log.d("video sps/pps");
            encodedData.rewind();
            lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer.put(encodedData);
            return 0;
        }
        /**
         * The second channel's config, passed with the main one in the RTSP header.
         */
        public synchronized int putSPSPPS_sec(ByteBuffer encodedData) {
            encodedData.rewind();
            lrv_firstbuffer_sec = ByteBuffer.allocate(encodedData.remaining());
            lrv_firstbuffer_sec.put(encodedData);
            return 0;
        }
       /**
        * last_pts_video_buffer tracks the newest queued pts, which runt compares with the last
        * taken pts to measure latency.
        */
       public int putVideo(VideoFrame vf) {
            last_pts_video_buffer = vf.pts;
            listFrames_v.add(vf);
            return 0;
       }
        public int putAudio(AudioPacket af) {
            listFrames_a.add(af);
            return 0;
        }
        public  String [] getRTSPClients(int channel) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPClients(channel);
            }
            return new String [] {};
        }

        public  int getRTSPFps(int channel) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPFps(channel);
            }
            return 0;
        }

        public  int getRTSPBitRate(int channel) {
            if (lrv_stream != null) {
                return lrv_stream.getRTSPBitRate(channel);
            }
            return 0;
        }

        public  void setMulticast(boolean enabled, String group_ip, int ttl) {
            if (lrv_stream != null) {
                lrv_stream.setMulticast(enabled, group_ip, ttl);
            }
        }
        public  void setSecureStreaming(boolean enabled, String cert, String key) {
            if (lrv_stream != null) {
                lrv_stream.setSecureStreaming(enabled, cert, key);
            }
        }
        /**
         * Routes the value to the static status that matches this thread: RTSP, secondary RTMP or
         * main RTMP.
         */
        private void setStatus(int val) {
            lrv_status = val;
            if (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                sSTREAM_STATUS_RTSP = val;
            else if (is_sec)
                sSTREAM_STATUS_SEC = val;
            else
                sSTREAM_STATUS = val;
        }

        /**
         * Each pass waits for SPS/PPS and frames, reconnects when needed, sends the header, sends
         * the earlier of the two queue heads, then checks the backlog and the result. Any error
         * other than -999 stops the stream, so the next pass reconnects. On exit the stream,
         * queues and SPS/PPS are dropped, so a restart needs putSPSPPS again.
         */
        @Override
        public void runt() {
            boolean lrv_isAudioEnabled = mConfig.isCaptureAudio();
            int lrv_samplingRate = mConfig.getAudioSamplingRate();
            boolean lrv_isVideoEnabled = mConfig.isCaptureVideo();
            Log.v("=>stream thread is_sec="+is_sec+" runt is started "+is_started() +" lrv_firstbuffer: "+lrv_firstbuffer+" isVideoEnabled="+lrv_isVideoEnabled+" isAudioEnabled="+lrv_isAudioEnabled+" samplingRate="+lrv_samplingRate+" isRTSP="+(stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()));
            int cnt_put = 0;
            boolean skip2keyframe = false;
            lrv_status = -1; // as startRec resets the shared status, so a restarted thread reports its first status
            while (is_started()) {
                if (lrv_isVideoEnabled && null == lrv_firstbuffer) {
                    Log.w("No firstbuffer, spinningis_sec="+is_sec);
                    sleep(100);
                    continue;
                }
                // When a queue is empty, the thread goes on only if the other queue's head should
                // go first: video when it lags audio, audio when it lags video, with 300 ms of
                // slack for RTSP. Example: video queue empty, last video 1000, last audio 1020.
                // RTMP waits for video because 1000 > 1020 fails; RTSP sends audio because 1300 >
                // 1020.
                if(lrv_isVideoEnabled && listFrames_v.size() < 1
                        || lrv_isAudioEnabled && listFrames_a.size() < 1) {
                    //rtsp streams use a larger time_shift
                    long time_shift = 0;
                    if (stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                        time_shift = 300;
                    //check audio and video buffer
                    if(!(listFrames_v.size() > 0 && last_pts_video < last_pts_audio + time_shift)
                            && !(lrv_isAudioEnabled && listFrames_a.size() > 0 && last_pts_video + time_shift > last_pts_audio)) {
                        sleep(10);
                        continue;
                    }
                }
                int err = 0;
                if (null == lrv_stream || !lrv_stream.isStarted()) {
                    //reconnect
                    if (lrv_stream == null) {
                        lrv_stream = new MediaStreaming();
                    }
                    // With the network off, queued frames are dropped and the status is set to -1.
                    // A -999 status is kept and also blocks reconnecting.
                    if (!sNETWORK_ON ||
                            lrv_status == -999) {
                        if (lrv_status != -999)
                            setStatus(-1);
                        sleep(100);
                        listFrames_v.clear();
                        listFrames_a.clear();
                        continue;
                    }
                    // Rebuilt on every reconnect, so config changes such as ApplyVideoBitrate take
                    // effect then.
                    int lrv_videoBitrate = is_sec ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
                    int lrv_profile = 2;
                    int lrv_samplingRateIndex = 4;
                    for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
                        if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == lrv_samplingRate) lrv_samplingRateIndex = i;
                    int lrv_channel = mConfig.getAudioChannels();
                    //audio config bits: profile, sampling rate index, channels
                    int lrv_audioConfig = lrv_profile << 11 | lrv_samplingRateIndex << 7 | lrv_channel << 3;
                    lrv_stream.setMulticast(mConfig.getMulticastEnabled(), mConfig.getMulticastIP(), mConfig.getMulticastTTL());
                    lrv_stream.setSecureStreaming(mConfig.getSecureStreamingEnabled(), mConfig.getSSLCert(), mConfig.getSSLKey());
                    lrv_stream.setUrl(is_sec ? mConfig.getUrlSec(stream_type) : mConfig.getUrl(stream_type));
                    lrv_stream.setServerType(stream_type);
                    if (lrv_isVideoEnabled) {
                         if (is_sec)
                            lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
                                mConfig.getSecVideoFramerate(), lrv_videoBitrate);
                         else {
                             lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(),
                                     mConfig.getVideoFramerate(), lrv_videoBitrate);
                             // The main RTSP thread also declares the secondary channel, passing
                             // the secondary width plus one, as the secondary encoder reports it.
                             if (mConfig.isUseSec() && stream_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                                 lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth()+1, mConfig.getSecVideoHeight(),
                                mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());
                        }
                    }
                    // Picks the streamer's audio codec id from the mime type; any other format
                    // gets the same id as audio/mp4a-latm.
                    int codec_id = 86018;
                    if (mConfig.getAudioFormat().equals("audio/g711-alaw"))
                        codec_id = 65543;
                    if (mConfig.getAudioFormat().equals("audio/mp4a-latm"))
                        codec_id = 86018;
                    if (mConfig.getAudioFormat().equals("audio/g711-mlaw"))
                        codec_id = 65542;
                    lrv_stream.setAudioParams(lrv_isAudioEnabled, lrv_samplingRate, lrv_audioConfig, codec_id);
                    err = lrv_stream.start();
                    // Incremented before the result is known, so failed attempts count as well.
                    nstat_reconnect_count++;
                    if (lrv_status != err) {
                        setStatus(err);
                        if (mCallback != null && err != 0)
                            mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
                    }
                    if (err != 0) {
                        //clear buffer
                        listFrames_v.clear();
                        listFrames_a.clear();
                        // The queues are cleared so that stale frames are not sent after
                        // reconnecting. Status -5 waits 10 s before the next attempt; any other
                        // error waits 2 s.
                        if(lrv_status == -5)
                            sleep(10000);
                        else sleep(2000); //wait 2 sec to reconnect
                        continue;
                    }
                // A backlog above 100 frames right after connecting is thrown away, so sending
                // starts from fresh frames.
                if( listFrames_v.size() > 100 ||
                        listFrames_a.size() > 100) {
                    listFrames_v.clear();
                    listFrames_a.clear();
                    continue;
                }
            }
                // The header is sent once per connection, before any frame.
                if(lrv_isVideoEnabled && !lrv_stream.isHead()) {
                    lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
                }
                if( !lrv_isAudioEnabled && listFrames_a.size() > 0) {
                    Log.w("=stream thread audio off, cnt_a="+listFrames_a.size()+"is_sec="+is_sec);
                    listFrames_a.clear();
                }
            // The head with the smaller pts is sent, and on a tie audio goes first. With both
            // queues empty, both pts are Long.MAX_VALUE and nothing is sent. Example: video at 400
            // and audio at 380 sends the audio.
            VideoFrame buf_v = lrv_isVideoEnabled && listFrames_v.size() > 0 ? listFrames_v.get(0) : null;
            AudioPacket buf_a = lrv_isAudioEnabled && listFrames_a.size() > 0 ? listFrames_a.get(0) : null;
            long pts_v = buf_v != null ? buf_v.pts : Long.MAX_VALUE;
            long pts_a = buf_a != null ? buf_a.pts : Long.MAX_VALUE;
            int cnt_v = listFrames_v.size();
            int cnt_a = listFrames_a.size();

            if (0 == cnt_put % 100)
                Log.v("=stream thread put v_frames="+cnt_put+" pts_v="+pts_v+" pts_a="+pts_a+" vf.is_key="+(buf_v!= null ? buf_v.is_key : false)+" cnt_v="+cnt_v+" cnt_a="+cnt_a+"is_sec="+is_sec);
            if (pts_v < pts_a) {
                buf_a = null;
            }
            else {
                buf_v = null;
            }
            int bytes_a, bytes_v;
            bytes_a = bytes_v = 0;
            if (buf_v != null) {
                last_pts_video = buf_v.pts;
                boolean drop_frame = false;
                //drop frame if video buffer too big
                long lrv_maxDelay = mConfig.getVideoMaxLatency();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && lrv_maxDelay < 3000) //hard limit of pre android 5
                    lrv_maxDelay = 3000;
                long lrv_video_mean_delay = lrv_maxDelay/2;
                if (lrv_maxDelay > 100 && last_pts_video_buffer - last_pts_video > lrv_maxDelay) {
                    skip2keyframe = true;
                    drop_frame = true;
                } else if(lrv_video_mean_delay > 50 && last_pts_video_buffer - last_pts_video > lrv_video_mean_delay) {
                    skip2keyframe = true;
                }
                else if (skip2keyframe && buf_v.is_key) {
                    skip2keyframe = false;
                }
                if(!drop_frame && (!skip2keyframe || buf_v.is_key))
                    bytes_v = lrv_stream.putVideo(buf_v);
                else
                    bytes_v = 0;
                // A negative return is an error; it is kept in err and the byte count is treated
                // as 0.
                if (bytes_v < 0) {
                    err = bytes_v;
                    bytes_v = 0;
                }
                listFrames_v.remove(0);
                // ABR sees 0 bytes for dropped frames, and the backlog after removal.
                lrv_abcontrol.putV(bytes_v, listFrames_v.size());
                cnt_put++;
            }

            if (buf_a != null) {
                last_pts_audio = buf_a.pts;
                bytes_a = lrv_stream.putAudio(buf_a);
                if (bytes_a < 0) {
                    err = bytes_a;
                    bytes_a = 0;
                }
                listFrames_a.remove(0);
                lrv_abcontrol.putA(bytes_a, listFrames_a.size());
            }
            // Uses the counts taken before sending. More than 1500 video or 3000 audio frames
            // queued forces error -12 and a reconnect with empty queues.
            if(cnt_v > 1500 || cnt_a > 3000) { //start new connection
                err = -12;
                listFrames_v.clear();
                listFrames_a.clear();
            }

            if (lrv_status != err) {
                setStatus(err);
                if (mCallback != null && err != 0)
                    mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
            }

            // -999 leaves the connection up and sending continues.
            if (err != 0 && err != -999) {
                //try reconnect
                Log.e("=stream thread  runt sSTREAM_STATUS err="+err+ "is_sec="+is_sec);
                lrv_stream.stop();
                continue;
            }
        }
            if (null != lrv_stream) {
                lrv_stream.stop();
                lrv_stream = null;
            }
            listFrames_v.clear();
            listFrames_a.clear();
            lrv_firstbuffer = null;
            lrv_firstbuffer_sec = null;
            Log.v("<=stream thread runtis_sec="+is_sec);
        }

    }


	/**
	 * Recording thread: writes captured video and audio into segmented files and
	 * reports status and statistics back through the callback.
	 */
	public class RecThread
		extends ThreadHelper {

		/**
		 * Writer for the current file; when it is null or not started, the next pass opens a new
		 * file.
		 */
		MediaRec lrv_stream = null;
		/**
		 * Config copied by putSPSPPS. The loop idles until it is set, and it is written at the
		 * head of every file.
		 */
		ByteBuffer lrv_firstbuffer = null;
		
		public long last_pts_video = 0;
		public long last_pts_audio = 0;
		public int nstat_reconnect_count = 0;

		public boolean is_sec = false;
		/**
		 * Must be called before start, because runt reads is_sec for every choice of config and
		 * status.
		 */
		public void setSecondaryMode(boolean sec) {
			this.is_sec=sec;
		}
		
		/**
		 * Copies the whole buffer from position 0. The loop in runt waits until this has been
		 * called.
		 */
		public synchronized int putSPSPPS(ByteBuffer encodedData) {
			// Copies the whole buffer from position 0 into a new buffer.
			encodedData.rewind();
			lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
			lrv_firstbuffer.put(encodedData);

			return 0;
		}

		public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();
		public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();

		public int putVideo(VideoFrame vf) {
			listFrames_v.add(vf);
			return 0;
		}

		public int putAudio(AudioPacket af) {
			listFrames_a.add(af);
			return 0;
		}

		/**
		 * Set once timeshift frames have been handed over. It disables the 100-frame and
		 * 1500/3000-frame clears, so the pre-roll is not discarded.
		 */
		boolean is_timeshift = false;
		/**
		 * Called before start with the timeshift buffer, so those frames precede any live frame.
		 * It also resets the status to -1, so a leftover -999 or -5 no longer holds the loop.
		 */
		public synchronized void putVideoList(List<VideoFrame> list) {
			for(VideoFrame v : list) {
				listFrames_v.add(v);
				Log.v("=putVideoList v.pts="+v.pts+" width="+v.width);
			}
			is_timeshift = true;
			if(is_sec)
				sREC_STATUS_SEC = -1;
			else
				sREC_STATUS = -1;
		}

		/**
		 * Keeps only audio at or after the first queued video frame, so the file starts with
		 * video; call it after putVideoList. Example: with the first video pts at 4000, audio at
		 * 3980 is dropped and audio at 4000 is kept.
		 */
		public synchronized void putAudioList(List<AudioPacket> list) {
			long pts_v = -1;
			if(listFrames_v.size()>0){
				VideoFrame v = listFrames_v.get(0);
				pts_v = v.pts;
			}
			for(AudioPacket a : list) {
				if(pts_v!=-1 && pts_v>a.pts) continue;
				listFrames_a.add(a);
				Log.v("=putAudioList a.pts="+a.pts);
			}
		}	

		/**
		 * The file is written under a dot-prefixed temporary name and renamed to the final name
		 * here when it holds at least 30 KB (30720 bytes); smaller files are deleted. Returns
		 * false when the temporary file is missing, too small, or the rename fails.
		 */
		private boolean FileComplete(String file_temp, String file){
			File f = new File(file);
			File ft = new File(file_temp); 
			boolean f_success = false;
			if(ft.exists()) {
				if(ft.length() < 30*1024 ) {
					ft.delete();
				}
				else {				
					f_success = ft.renameTo(f);
				}
			}
			Log.i("=FileComplete f="+f.getPath()+" f_success="+f_success+" is_sec="+is_sec);
			return f_success;
		}
		
		/**
		 * -1 and null mean leave unchanged, so each call updates only the values it passes; is_sec
		 * picks the main or the secondary fields.
		 */
		private void update_stat(long duration, long duration_total, long file_size, long file_size_total, String file_name, String file_name_stopped) {
			if(is_sec) {
				if(duration!=-1) stat_duration_sec = duration;
				if(duration_total!=-1) stat_duration_total_sec = duration_total;
				if(file_size!=-1) stat_file_size_sec = file_size;
				if(file_size_total!=-1) stat_file_size_total_sec = file_size_total;
				if(file_name!=null) stat_file_name_sec = file_name;
				if(file_name_stopped!=null) stat_file_name_stopped_sec = file_name_stopped;
			}
			else {
				if(duration!=-1) stat_duration = duration;
				if(duration_total!=-1) stat_duration_total = duration_total;
				if(file_size!=-1) stat_file_size = file_size;
				if(file_size_total!=-1) stat_file_size_total = file_size_total;
				if(file_name!=null) stat_file_name = file_name;
				if(file_name_stopped!=null) stat_file_name_stopped = file_name_stopped;
			}
		}
		
		/**
		 * Each pass waits for config and frames, opens a new file when none is active, writes the
		 * header once, and picks the earlier queue head. It cuts at key frames on request, time or
		 * size, then writes the frame and reports status. Files are finished through FileComplete
		 * after every stop and on exit, and CAP_RECORD_STOPPED is sent on exit only if a file was
		 * still open.
		 */
		@Override
		public void runt() {

			int err = 0;
			long duration_tmp = 0;
			Log.v("=>RecThread runt is_sec="+is_sec);
			boolean isAudioEnabled = mConfig.isCaptureAudio();
			int samplingRate = mConfig.getAudioSamplingRate();
			int v_frames = 0;
			String filename = "";
			String filename_tmp = "";
			int rec_stream_counter = 0;
			String filename_ext = "mp4";

			long duration = 0;
			long duration_total = 0;
			long file_size = 0;
			long file_size_total = 0;
			String file_name = "";
			String file_name_stopped = "";

			// Per-file and total statistics start at zero for each run of the thread.
			update_stat(duration,duration_total,file_size,file_size_total,null,null);

			long pts0 = 0;
			// Hard size limit in bytes that forces a cut even without split flags.
			long max_file_size = 4190109696L;
			// The secondary recording uses its own flags, split time and split size only when it
			// has separate control.
			int record_flags    = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordFlagsSec() : mConfig.getRecordFlags();
			int record_split_time   = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordSplitTimeSec() : mConfig.getRecordSplitTime();
			int record_split_size   = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordSplitSizeSec() : mConfig.getRecordSplitSize();
			Log.i("=RecThread file RECORD is_sec=" + is_sec + " getRecordFlags()=" + record_flags + " getRecordSplitTime()=" + record_split_time + " getRecordSplitSize()=" + record_split_size);

			while (is_started()) {
				if(null==lrv_firstbuffer) {
					sleep(100);
					continue;
				}
				// Needs at least one video frame and, when audio is on, one audio frame, so that
				// video and audio can be ordered.
				if (!(listFrames_v.size() >= 1 && (!isAudioEnabled || listFrames_a.size() >= 1))) {
					sleep(10);
					continue;
				}

				err = 0;

				if (lrv_stream == null || !lrv_stream.isStarted()) {
					if (lrv_stream == null)
						lrv_stream = new MediaRec();

					if(is_sec) {
						// Statuses -999 and -5 hold the loop. -5 is turned into -1, so the next
						// pass retries after 100 ms. -999 stays until putVideoList, or startRec
						// for the main recording, resets it. Queued frames are dropped meanwhile.
						if (sREC_STATUS_SEC == -999 || sREC_STATUS_SEC == -5) {
							if(sREC_STATUS_SEC != -999){
								sREC_STATUS_SEC = -1;
							}
							sleep(100);
							listFrames_v.clear();
							listFrames_a.clear();
							continue;
						}
					} else {
						if (sREC_STATUS == -999 || sREC_STATUS == -5) {
							if(sREC_STATUS != -999){
								sREC_STATUS = -1;
							}
							sleep(100);
							listFrames_v.clear();
							listFrames_a.clear();
							continue;
						}
					}

					// Per-file values restart; the totals carry over across files.
					pts0 = 0;
					duration = 0; 
					file_size = 0;

					update_stat(duration,-1,file_size,-1,null,null);
					
					int video_bitrate =  (is_sec) ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
					int mProfile = 2; //aac lc
					int mSamplingRateIndex = 4; //44100
					for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
						if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == samplingRate) mSamplingRateIndex = i;
					int mChannel = mConfig.getAudioChannels(); // 1 - mono ; 2 - stereo
					// Builds the 16-bit AAC AudioSpecificConfig: 5 bits object type, 4 bits
					// sampling index, 4 bits channels. Stereo at 44100 Hz gives 2<<11 | 4<<7 | 2<<3 =
					// 4096+512+16 = 4624 (0x1210). Mono gives 4616 (0x1208).
					int mAudioConfig = mProfile << 11 | mSamplingRateIndex << 7 | mChannel << 3;

					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					String rec_path = mConfig.getRecordPath();
					if((is_sec && mConfig.isUseSecControl()) && mConfig.getRecordPathSec()!=null && mConfig.getRecordPathSec().length()>0)
						rec_path =  mConfig.getRecordPathSec();

					String rec_prefix = (is_sec) ? mConfig.getRecordPrefixSec() : mConfig.getRecordPrefix(); 
					
					if (isAudioEnabled && (mConfig.getAudioFormat().equals("audio/g711-mlaw") || mConfig.getAudioFormat().equals("audio/g711-alaw")))
						filename_ext = "mkv";
					else
						filename_ext = "mp4";
					
					// Names follow "<path>/<prefix>_<yyyyMMdd_HHmmss>_<counter>.<ext>", with the
					// temporary copy prefixed by a dot, e.g. "/rec/cam_<stamp>_0.mp4" and
					// "/rec/.cam_<stamp>_0.mp4". The counter rises for every file this thread
					// opens, so two files opened in the same second still differ. G.711 audio
					// selects mkv.
					filename = String.format("%s/%s_%s_%d.%s",rec_path, rec_prefix, timeStamp, rec_stream_counter, filename_ext);
					filename_tmp = String.format("%s/.%s_%s_%d.%s",rec_path, rec_prefix, timeStamp, rec_stream_counter, filename_ext);
					rec_stream_counter++;
					Log.i("=RecThread filename=" + filename + " filename_tmp=" + filename_tmp + "is_sec="+is_sec);
					lrv_stream.setUrl(filename_tmp);
					file_name = filename;

					// The final name is published before writing starts.
					update_stat(-1,-1,-1,-1,file_name,null);
					
					if (is_sec) {
						lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
								mConfig.getSecVideoFramerate(), video_bitrate);
					} else {
						lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(),
								mConfig.getVideoFramerate(), video_bitrate);
					}

					int codec_id = 86018;
					if (mConfig.getAudioFormat().equals("audio/g711-alaw")) {
						codec_id = 65543;
					}
					if (mConfig.getAudioFormat().equals("audio/mp4a-latm")){
						codec_id = 86018;
					}
					if (mConfig.getAudioFormat().equals("audio/g711-mlaw")) {
						codec_id = 65542;
					}

					lrv_stream.setAudioParams(isAudioEnabled, samplingRate, mAudioConfig, codec_id);
					err = lrv_stream.start();
					
					
					// On a changed non-zero result, the callback is told and the queues are
					// dropped; after 2 s a new file is tried with the next counter.
					if(is_sec) {
						if(sREC_STATUS_SEC!=err)
						{
							sREC_STATUS_SEC=err;
							if (err != 0) {
								if (mCallback != null && err != 0)
									mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
								listFrames_v.clear();
								listFrames_a.clear();
								sleep(2000);
								continue;
							}
						}
					}
					else if(sREC_STATUS!=err)
					{
						sREC_STATUS=err;
						if (err != 0) {
							if (mCallback != null && err != 0)
								mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
							listFrames_v.clear();
							listFrames_a.clear();
							sleep(2000);
							continue;
						}
					}
					// Without timeshift, a backlog above 100 frames at file open is dropped, so
					// the file starts with current frames.
					if (!is_timeshift) {
						if (listFrames_v.size() > 100 || listFrames_a.size() > 100) {
							listFrames_v.clear();
							listFrames_a.clear();
							continue;
						}
					}
				}

				// The header is written once per file, followed by the started notification.
				if (!lrv_stream.isHead()) {
					lrv_stream.putHeaderVideo(lrv_firstbuffer);
					if (mCallback != null)
						mCallback.OnCaptureStatus(is_sec ? 
								CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED_SEC) : 
								CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED) );
				}

				VideoFrame vf = listFrames_v.get(0);
				AudioPacket af = (isAudioEnabled) ? listFrames_a.get(0) : null;

				long pts_v = vf.pts;
				long pts_a = (af!=null) ? af.pts : Long.MAX_VALUE;
				int cnt_v = listFrames_v.size();
				int cnt_a = listFrames_a.size();

				if(0==(v_frames%100)) Log.v("=rec thread put v_frames=" + v_frames + " pts_v=" + pts_v + " pts_a=" + pts_a + " vf.is_key=" + vf.is_key + " cnt_v=" + cnt_v + " cnt_a=" + cnt_a+"is_sec="+is_sec);

				// The earlier pts goes first, and on a tie audio is written first. With audio off,
				// pts_a is Long.MAX_VALUE, so video is always chosen.
				if (pts_v < pts_a) 
					af = null;
				else 
					vf = null;

				// Cuts happen only on a key frame, and continue leaves that frame at the head of
				// the queue, so the next file opens with it.
				if (vf != null && vf.is_key) {

					if((is_sec && m_record_new_segment_sec) || (!is_sec && m_record_new_segment)) {
						if(is_sec) m_record_new_segment_sec = false;
						else m_record_new_segment = false;
						
						// The request is cleared even when the file is shorter than 2000 ms, so
						// such a request has no effect.
						if (duration/1000 > 1) {
							Log.i("=RecThread file NEW SEGMENTis_sec=" + is_sec);
							lrv_stream.stop();
							if(FileComplete(filename_tmp, filename)){
								file_name_stopped = is_sec ? stat_file_name_sec : stat_file_name;
							}
							else 
								file_name_stopped = "";
							
							update_stat(-1,-1,-1,-1,null, file_name_stopped);

							if (mCallback != null)
								mCallback.OnCaptureStatus(is_sec ? 
										CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) : 
										CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));
							
							sleep(1);
							continue;
						}
					}
					// A time split needs the flag, a split time of at least 10 s, and more whole
					// seconds written than the split time. With 60 s, the cut comes at the first
					// key frame once duration/1000 reaches 61.
					if ( 0!=(record_flags & PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) && (record_split_time>=10) && (record_split_time < duration / 1000) ) {
						Log.i("=RecThread file getRecordFlags()=" + record_flags + " mConfig.getRecordSplitTime()=" + record_split_time + " stat_duration=" + duration / 1000 + "is_sec="+is_sec);
						lrv_stream.stop();
						if(FileComplete(filename_tmp, filename)){
							file_name_stopped = is_sec ? stat_file_name_sec : stat_file_name;
						}
						else file_name_stopped = "";
						
						update_stat(-1,-1,-1,-1,null,file_name_stopped);
						
						if (mCallback != null)
							mCallback.OnCaptureStatus(is_sec ? 
									CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) : 
									CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));
						sleep(1);
						continue;
					}

					// A size split needs the flag, a positive size in MB, and at least that many
					// whole MB written: 100 MB cuts from 104857600 bytes. Exceeding max_file_size
					// cuts regardless of flags, because || binds more loosely than &&.
					if (
									0!=(record_flags & PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE))
										&& record_split_size > 0 &&	(record_split_size - 1) < (file_size/1024/1024) 
										|| file_size > max_file_size
							) {
						Log.i("=RecThread file stat_file_size="+file_size+" max_file_size="+max_file_size+" getRecordFlags()=" + record_flags + " mConfig.getRecordSplitSize()=" + record_split_size + " stat_file=" + file_size / 1024 / 1024+"is_sec="+is_sec);
						lrv_stream.stop();
						if(FileComplete(filename_tmp, filename)){
							file_name_stopped = is_sec ? stat_file_name_sec : stat_file_name;
						}
						else file_name_stopped = "";
						
						update_stat(-1,-1,-1,-1,null,file_name_stopped);

						if (mCallback != null)
							mCallback.OnCaptureStatus(is_sec ? 
									CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) : 
									CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));
						sleep(1);
						continue;
					} 
				}

				if (vf != null) {
					// The first video frame sets pts0. Later frames set the file duration to pts
					// minus pts0 and add the growth to the total. A first frame with pts 0 leaves
					// pts0 at 0, so the next frame becomes the base.
					if (pts0 != 0) {
						duration_tmp = duration;
						duration = vf.pts - pts0;
						duration_total += duration - duration_tmp;

						update_stat(duration,duration_total,-1,-1,null,null);
					} else {
						pts0 = vf.pts;
					}
					last_pts_video = vf.pts;
					err = lrv_stream.putVideo(vf); 
					listFrames_v.remove(0);
					v_frames++;	
					vf.framebuf.rewind();	
					// Sizes count frame payload bytes, not container overhead.
					file_size+=vf.framebuf.remaining();
					file_size_total+=vf.framebuf.remaining();

					update_stat(-1,-1,file_size,file_size_total,null,null);
				}
				if (af != null) {
					last_pts_audio = af.pts;
					err = lrv_stream.putAudio(af);
					listFrames_a.remove(0);
					af.bb.rewind();
					file_size+=af.bb.remaining();
					file_size_total+=af.bb.remaining();

					update_stat(-1,-1,file_size,file_size_total,null,null);
				}
				// Without timeshift, more than 1500 video or 3000 audio frames queued (counts
				// taken before writing) drops every queued frame and reports -12.
				if (!is_timeshift) {
					if (cnt_v > 1500 || cnt_a > 3000) {
						err = -12; // ENOMEM
						listFrames_v.clear();
						listFrames_a.clear();
					}
				}

				// The status and the callback change only when the result differs from the last
				// one.
				if(is_sec) {
					if(sREC_STATUS_SEC!=err) {
						sREC_STATUS_SEC=err;
						if (mCallback != null && err != 0)
							mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
					}
				} else if(sREC_STATUS!=err) {
					sREC_STATUS=err;
					if (mCallback != null && err != 0)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
				}

				// Stopping here completes the file, and the next pass opens a new one. -999 leaves
				// the current one open.
				if (err != 0 && err != -999) {
					Log.e("=RecThread runt "+(is_sec ? "sREC_STATUS_SEC":"sREC_STATUS")+" err=" + err);
					lrv_stream.stop();
					if(FileComplete(filename_tmp, filename)){
						file_name_stopped = is_sec ? stat_file_name_sec : stat_file_name;
					}
					else
						file_name_stopped = "";
					update_stat(-1,-1,-1,-1,null,file_name_stopped);
				}
			}
			// is_notify records whether a file was open when the thread was stopped; only then is
			// CAP_RECORD_STOPPED sent.
			boolean is_notify = false;
			if (lrv_stream != null) {
				is_notify = lrv_stream.isStarted();
				lrv_stream.stop();
				lrv_stream = null;
			} 
			
			if(FileComplete(filename_tmp, filename)){
				file_name_stopped = is_sec ? stat_file_name_sec : stat_file_name;
			}
			else 
				file_name_stopped = "";

			update_stat(-1,-1,-1,-1,null,file_name_stopped);
			
			if (mCallback != null && is_notify) {
				mCallback.OnCaptureStatus(is_sec ? 
						CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) : 
						CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));
			}
			listFrames_v.clear();
			listFrames_a.clear();
			lrv_firstbuffer = null;
			Log.v("<=RecThread runt is_sec="+is_sec);
		}

	}


	long m_video_timeshift = -1;


	// Reads H.264 samples from a source file and feeds them as encoded frames, looping at end of stream.
	class MediaExtractorWorker implements Runnable {
		/**
		 * The extractor, config flag and run flag belong to one worker thread; isSecond is derived
		 * from the thread name that startRec assigns.
		 */
		MediaExtractor mediaExtractor = null;
		boolean configSent = false;
		boolean isRunning = true;
		boolean isSecond = false;

		@Override
		public void run() {

			try {
				// startRec names the secondary thread "MediaExtractorSec", which selects the
				// secondary file path and width.
				isSecond = ("MediaExtractorSec".equals(Thread.currentThread().getName())) ? true : false;
				mediaExtractor = new MediaExtractor();
				String filePath = (!isSecond) ? mConfig.getVideoSrcFilePath() : mConfig.getSecVideoSrcFilePath();
				mediaExtractor.setDataSource(filePath);
				int numTracks = mediaExtractor.getTrackCount(), i;
				for (i = 0; i < numTracks; i++) {
					Log.d(Thread.currentThread().getName() + ": Found track " + i + " " + mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME));
					if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mediaExtractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME))) {
						mediaExtractor.selectTrack(i);
						Log.d(Thread.currentThread().getName() + ": H264 track " + i + " set");
						break;
					}
				}
				// Without an H.264 track, the loop never runs and CAP_FILESTREAM_START_FAILED is
				// sent.
				if (i == numTracks) {
					Log.e("No H264 video track in file " + filePath);
					if (mCallback != null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
					isRunning = false;
				}
				long prevTimestamp = 0;
				// One 1000000-byte buffer is reused for every sample; OnMediaCodecFrame copies the
				// data out before the next read.
				ByteBuffer inputBuffer = ByteBuffer.allocate(1000000);
				while (isRunning && !Thread.interrupted()) {
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					info.size = mediaExtractor.readSampleData(inputBuffer, 0);
					// A negative size means end of stream: playback loops from the start,
					// resetting pacing and configSent so the next key frame again carries the
					// codec-config flag, and the video timeshift so the restarted sample times
					// are rebased on the clock and the pts go on rising.
					if (info.size < 0) {
						Log.e(Thread.currentThread().getName() + ": EOS, seek to start");
						mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						m_video_timeshift = -1;
						prevTimestamp = 0;
						configSent = false;
						continue;
					}
					info.flags = 0;
					// Sync samples become key frames. The first one after start or after a loop
					// also carries the codec-config flag, so OnMediaCodecFrame stores it as
					// SPS/PPS and returns without forwarding it as a frame.
					if (0 != (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)) {
						info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
						if (!configSent) {
							info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
							configSent = true;
						}
					}
					info.presentationTimeUs = mediaExtractor.getSampleTime();
					try {
						// Sleeps for the gap between sample times, converting microseconds to
						// milliseconds: 33366 µs sleeps 33 ms. A backward step sleeps 0. An
						// interrupt during the sleep ends the loop after this sample.
						long sleepTime = info.presentationTimeUs - prevTimestamp;
						if (sleepTime < 0) {
							Log.w("backward timestamps");
							sleepTime = 0;
						}
						Thread.sleep(sleepTime/1000);
						prevTimestamp = info.presentationTimeUs;
					} catch (InterruptedException e) {
						e.printStackTrace();
						isRunning = false;
					}
					info.offset = 0;
					// Stream type 0 means video. The secondary file reports its width plus one, so
					// OnMediaCodecFrame classifies it as secondary.
					OnMediaCodecFrame(0, (!isSecond) ? mConfig.getVideoWidth() : (mConfig.getSecVideoWidth()+1), inputBuffer, info);
					mediaExtractor.advance();
				}
			} catch (IOException e) {
				if (mCallback != null)
					mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
				e.printStackTrace();
			}
			Log.d(Thread.currentThread().getName() + ": Worker exited");
			// Released on every exit path, including interruption by stopRec.
			mediaExtractor.release();
			mediaExtractor = null;
		}
	}

	/**
	 * Brings the pipeline up. It resets time bases and statuses, names the session, creates (but
	 * does not start) the workers for the enabled outputs, starts source-file readers, and starts
	 * recording in the renderer (SDK 21+) or the session (older SDKs). Returns false when already
	 * running, when video is on but the surface is not ready, or in audio-only mode without an
	 * audio encoder.
	 */
	private synchronized boolean startRec() {
		boolean isVideoEnabled = mConfig.isCaptureVideo();
		if (isRec()) {
			Log.e("isRec false");
			return false;
		}
		if (isVideoEnabled && !is_surface_ready) {
			Log.w("<=startRec is_surface_ready surface is not ready yet");
			return false;
		}
		m_last_duration = 0;
		// Refreshes the restart limit for the current bitrate.
		calc_max_duration_for_restart();
		mstart_time = SystemClock.elapsedRealtime();
		mstart_time_stat = SystemClock.elapsedRealtime();
		Log.i("=>startRec()");
		// Zero bases make OnMediaCodecFrame take the next frames as the new origin, and the -1
		// timeshift makes it re-measure the clock offset.
		mstart_pts = mstart_sec_pts = mstart_pts_a = 0;
		m_video_timeshift = -1;
		sRECORDING_ON = true;
		// The main stream and main recording statuses return to -1, so their threads report the
		// first result as a change.
		sSTREAM_STATUS = -1;
		sREC_STATUS = -1;
		String sSessionName = getOutputSessionName(mContext, "mediacapture");
		Session.SetSessionName(sSessionName);
		Session.SetClipin(0);
		if (mConfig.isStreaming()) {
			if (rtmp_thread == null && mConfig.isUseMainStreaming()) {
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false))
					rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
			}
			if (rtmp_thread_sec == null && mConfig.isUseSecStreaming()) {
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true))
					rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
			}
			if (rtsp_thread == null && mConfig.isUseMainStreaming()) {
				// The RTSP thread is created when either channel wants RTSP, provided main
				// streaming is on.
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false) || mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
					rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
			}
			// Source-file readers start only when streaming is on.
			if (mConfig.getVideoUseSrcFile() && mMediaExtractorThread == null) {
				mMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractor");
				mMediaExtractorThread.start();
			}
			if (mConfig.getSecVideoUseSrcFile() && mSecMediaExtractorThread == null) {
				mSecMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractorSec");
				mSecMediaExtractorThread.start();
			}
		} else {
			rtmp_thread = null;
			rtmp_thread_sec = null;
			rtsp_thread = null;
		}
		if (mConfig.isRecording()) {
			if (rec_thread == null && mConfig.isUseMainRecording())
				rec_thread = new RecThread();
			if (mConfig.isUseSecRecord()) {
				if (rec_thread_sec == null) {
					rec_thread_sec = new RecThread();
					rec_thread_sec.setSecondaryMode(true);
				}
			}
		} else {
			rec_thread = null;
			rec_thread_sec = null;
		}
		if (mConfig.isTranscoding()) {
			if (trans_thread == null) {
				if (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC)
					trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
			}
		} else
			trans_thread = null;

		VideoStream stream = session != null ? session.getVideoTrack() : null;
		// In audio-only mode, success depends on an audio encoder existing; misRec is then set.
		if (!isVideoEnabled) {
			if (audioCapture != null) {
				misRec = true;
				return true;
			} else {
				return false;
			}
		}
		if (Build.VERSION.SDK_INT >= MNEW_VERSION) {
			if (mRenderer != null) {
				mRenderer.startRecord();
			}
			if (mOffscreenRenderer != null) mOffscreenRenderer.startRecord();
		} else {
			if (session != null && stream != null) {
				try {
					session.setDestination(InetAddress.getByName("127.0.0.1"));
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (UnknownHostException e1) {
					e1.printStackTrace();
				}
				stream.setDestinationAddress(session.getDestination());
				stream.setDestinationPorts(7700, 7701);
				try {
					stream.generateSessionDescription();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				try {
					session.start();
					// On old SDKs, an RTSP stream with audio gets its own audio encoder here.
					if (mConfig.isCaptureAudio() && mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) {
						audioCapture = new AudioEncoderCore(mContext, mConfig, this, mCallback);
						audioCapture.start();
					}
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Set only after the start calls, so a later startRec returns false until stopRec clears
		// it.
		misRec = true;
		Log.i("<=startRec()");
		return true;
	}

	/**
	 * Runs on the Looper of the thread that created handler_msg. StopRecThread,
	 * OnCameraSurfaceReady, OnCameraSurfaceChanged and OnRenderStateChanged post here, so their
	 * work leaves the caller's thread.
	 */
	public class MediaCaptureHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.v("handleMessage arg1=" + msg.arg1);
			switch (msg.arg1) {
				case MSG_APP_REC_STATE:
					// Keeps the current preview mode while stopping.
					stopRec(misCamPreview ? 1 : 0, 0);
					break;
				case MSG_APP_ZOOM_STATE:
					VideoStream stream;
					if (session != null && null != (stream = session.getVideoTrack())) {
						int zoomVal = 100;
						if (stream != null)
							zoomVal = stream.getZoomVal();
						if (zoomVal < 100)
							zoomVal = 100;
					}
					break;
				case MSG_SET_SURFACE_TEXTURE:
					cameraSurfaceReady((SurfaceTexture) msg.obj);
					break;
				case MSG_APP_REC_STATE_START:
					// Restarts only when the state is still Started and an output is configured;
					// startRec returns false if the pipeline already runs.
					if (statePlayer == CaptureState.Started && (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding())) {
						startRec();
					}
					break;
				case MSG_SET_SURFACE_TEXTURE_CHANGED:
					if (mCallback != null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CHANGED));
					break;
			}
		}


	}


	/**
	 * Stops every worker and puts the camera in preview (is_cam_preview 1) or out of it (0). With
	 * no renderer at all, it handles only the audio-only case, stopping the workers, and otherwise
	 * returns false. It clears SPS/PPS and the timeshift buffers, and reports
	 * CAP_SURFACE_DESTROYED when leaving preview. When staying in preview with timeshift
	 * configured or a restart requested, it restarts the pipeline at once.
	 */
	private synchronized boolean stopRec(int is_cam_preview, int wait) {
		boolean isVideoEnabled = mConfig.isCaptureVideo();
		if ((mSurfaceView2 == null || mRenderer == null) && mOffscreenRenderer == null) {
			if (!isVideoEnabled && audioCapture != null) {
				misRec = false;
				sRECORDING_ON = false;
				if (rtmp_thread != null) {
					rtmp_thread.stop(10000);
				}
				if (rtmp_thread_sec != null) {
					rtmp_thread_sec.stop(10000);
				}
				if (rtsp_thread != null) {
					rtsp_thread.stop(10000);
				}
				if (rec_thread != null) {
					rec_thread.stop(10000);
				}
				if (rec_thread_sec != null) {
					rec_thread_sec.stop(10000);
				}
				if (trans_thread != null)
					trans_thread.stop();
				return true;
			} else return false;
		}
		boolean is_cam = is_cam_preview == 1 ? true : false;
		// Before SDK 21 the session is always stopped and preview redone; from 21 this happens
		// only when the preview mode changes.
		boolean is_cam_changed = Build.VERSION.SDK_INT < MNEW_VERSION || is_cam != misCamPreview;
		misCamPreview = is_cam_preview == 1 ? true : false;

		// Cleared before the session null check, so even a false return leaves the pipeline marked
		// stopped.
		misRec = false;

		if (session == null) return false;

		if (is_cam_changed) {
			session.stop();
		}
		Log.v("stopRec is_cam_preview=" + is_cam_preview);

		if (Build.VERSION.SDK_INT >= MNEW_VERSION) {
			if (mRenderer != null) {
				mRenderer.stopRecord();
			}
			if (mOffscreenRenderer != null) mOffscreenRenderer.stopRecord();
			// The session's two MP4 muxers are stopped if running; the second is paused first.
			MP4Muxj mp4hrv = session.GetMP4Mux(1), mp4lrv = session.GetMP4Mux(2);
			if (mp4hrv != null && mp4hrv.IsStarted()) {
				mp4hrv.stop();
			}
			if (mp4lrv != null && mp4lrv.IsStarted()) {
				mp4lrv.pause();
				mp4lrv.stop();
			}
		}
		if (rtmp_thread != null) {
			rtmp_thread.stop(10000);
		}
		if (rtmp_thread_sec != null) {
			rtmp_thread_sec.stop(10000);
		}
		if (rtsp_thread != null) {
			rtsp_thread.stop(10000);
		}
		if (rec_thread != null) {
			rec_thread.stop(10000);
		}
		if (rec_thread_sec != null) {
			rec_thread_sec.stop(10000);
		}
		if (trans_thread != null)
			trans_thread.stop();

		if (true) {
			VideoStream stream = session.getVideoTrack();
			if (stream == null) return false;
			// Only a preview-mode change touches the camera. Entering preview reapplies the stored
			// size and prepares preview; leaving it stops preview.
			if (is_cam_changed) {
				if (is_cam_preview == 1) {
					if (mRenderer != null) {
						mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
					}
					try {
						stream.prepare_preview();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else
					stream.stop_preview();
			}
			// Interrupting ends MediaExtractorWorker: its loop checks Thread.interrupted, and an
			// interrupted sleep clears isRunning.
			if (mMediaExtractorThread != null) {
				mMediaExtractorThread.interrupt();
				mMediaExtractorThread = null;
			}
			if (mSecMediaExtractorThread != null) {
				mSecMediaExtractorThread.interrupt();
				mSecMediaExtractorThread = null;
			}
			sRECORDING_ON = false;
			// Dropping the config means restarted workers wait for a new config frame.
			bbspspps = null;
			bbspspps_sec = null;
			timeshiftFrames_v.clear();
			timeshiftFrames_v_sec.clear();
			timeshiftFrames_a.clear();
			timeshiftFrames_a_sec.clear();
			timeshiftFrames_v_pts = -1;
			timeshiftFrames_v_pts_sec = -1;
			// Leaving preview tells the app the surface is gone. Staying in preview with timeshift
			// configured requests an immediate restart, so pre-roll buffering resumes.
			if (is_cam_preview == 0 && mCallback != null)
				mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));
			else if (misCamPreview && (mConfig.getRecordTimeshift() != 0 || mConfig.getRecordTimeshiftSec() != 0)) {
				misRestart = true;
			}
			// Also consumes a restart requested by OnUpdateDuration; the restart happens only when
			// staying in preview.
			if (misRestart) {
				misRestart = false;
				if (is_cam_preview != 0)
					startRec();
			}
		}
		return true;
	}

	/**
	 * True when any streaming thread reports started; threads that exist but are stopped count as
	 * not started.
	 */
	boolean is_streaming_started() {
		if (rtmp_thread == null && rtmp_thread_sec == null && rtsp_thread == null) return false;
		if (rtmp_thread != null && (rtmp_thread.is_started())) return true;
		if (rtmp_thread_sec != null && (rtmp_thread_sec.is_started())) return true;
		if (rtsp_thread != null && (rtsp_thread.is_started())) return true;

		return false;
	}

	/**
	 * Same check for the two recorders.
	 */
	boolean is_recording_started() {
		if (rec_thread == null && rec_thread_sec == null) return false;
		if (rec_thread != null && (rec_thread.is_started())) return true;
		if (rec_thread_sec != null && (rec_thread_sec.is_started())) return true;
		return false;
	}

	boolean is_transcoding_started() {
		if (trans_thread == null) return false;
		return trans_thread.is_started();
	}


	/**
	 * Naive search that returns the first index at or after startOffset where smallerArray occurs,
	 * or -1. Example: {0,0,0,1,0x67} with {0,0,0,1} gives 0. An empty smallerArray matches at
	 * startOffset whenever startOffset is at most the outer length.
	 */
	public int indexOf(byte[] outerArray, int startOffset, byte[] smallerArray) {
		for (int i = startOffset; i < outerArray.length - smallerArray.length + 1; ++i) {
			boolean found = true;
			for (int j = 0; j < smallerArray.length; ++j) {
				if (outerArray[i + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) return i;
		}
		return -1;
	}

	/**
	 * Returns the offset of the first 4-byte start code whose NAL type is 5, i.e. the length of
	 * whatever precedes the IDR slice; without one it returns the whole length. 3-byte start codes
	 * are not recognised. Example: SPS at 0, PPS at 14 and the IDR start code at 22 return 22.
	 */
	public int getSPSPPSsize(byte[] frame) {
		byte flag;
		int i = 0;
		byte[] startCode = new byte[]{0, 0, 0, 1};

		// The bound i < length - 4 keeps frame[i + 4] in range.
		while (i >= 0 && i < frame.length - 4) {
			i = indexOf(frame, i, startCode);
			if (i >= 0 && i < frame.length - 4) {
				//SPS - 7, PPS - 8, IDR - 5
				flag = (byte) (frame[i + 4] & 0x1F);
				Log.e("Found AVC startcode at " + i + " flag " + flag);
				if (flag == 0x05) { //IDR Frame with SPS and PPS at start
					Log.e("SPS PPS size " + i);
					return i;
				} else
					i++;
			} else break;
		}
		return frame.length;
	}

	/**
	 * Clears the chosen timeshift video buffer; called right after its frames were handed to a
	 * starting recorder. The pts mark is left as is.
	 */
	private synchronized void reset_timeshift_video(boolean is_sec) {
		List<VideoFrame> list = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;

		if (list.size() < 1) return;
		list.clear();

	}


	/*
	 * Timeshift buffers and the routing of encoded video and audio frames to the streaming,
	 * recording and transcoding threads.
	 */
	
	private void put_timeshift_video(VideoFrame vf, boolean is_sec) {
		// Keeps a rolling pre-roll of roughly timeshift seconds that always begins at a key frame.
		// Frames are ignored until the first key frame. Each later key frame checks whether the
		// span from the marked key frame exceeds the window and, if so, trims whole groups from
		// the head. Negative config values act like positive ones.
		if(vf == null) return;
		if((is_sec && mConfig.getRecordTimeshiftSec() == 0) || (!is_sec && mConfig.getRecordTimeshift() == 0)) return;

		int timeshift = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift *= 1000;
		
		List<VideoFrame> list = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;
		long pts0 = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;

		if(!vf.is_key && list.size() < 1) return;
		list.add(vf);
		// Example with 10 s and key frames every 2 s from 0. The key frame at 2000 becomes the
		// mark. At 14000 the span 12000 exceeds 10000, so frames up to and including the key frame
		// at 2000 are removed, since 14000-2000-2000 = 10000 is not below the window. The key
		// frame at 4000 then becomes head and mark (8000 < 10000), leaving 4000 to 14000.
		if(vf.is_key && list.size() >= 2) {
			if(pts0 == -1) {
				pts0 = vf.pts;
				if (is_sec) {
					timeshiftFrames_v_pts_sec = pts0;
				} else {
					timeshiftFrames_v_pts = pts0;
				}
				return;
			}
			if(vf.pts - pts0 > timeshift) {
				list.remove(0);
			} else {
				return;
			}
			
			VideoFrame v;
			while(list.size() > 0) {
				v = list.get(0);
				if(v == null) return;
				if(v.is_key) {
					pts0 = v.pts;
					if (is_sec) {
						timeshiftFrames_v_pts_sec = pts0;
					} else {
						timeshiftFrames_v_pts = pts0;
					}
					// The 2000 ms term keeps trimming stopped once the kept span is under the
					// window plus 2000 ms.
					if(vf.pts - pts0 - 2000 < timeshift) return;
				}
				list.remove(0);
			}
		}
	}

	/**
	 * Clears the chosen timeshift audio buffer.
	 */
	private synchronized void reset_timeshift_audio(boolean is_sec) {
		List<AudioPacket> list = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;
		if(list.size() < 1) return;
		list.clear();
	}
	
	/**
	 * Appends the packet, then drops head packets more than timeshift older than it, but never
	 * drops a packet at or after the marked video key frame. Runs when either stream has timeshift
	 * configured. Example with 10 s: newest at 15000, the head at 4000 is removed (11000 > 10000)
	 * unless the video mark is at or before 4000.
	 */
	private void put_timeshift_audio(AudioPacket ap, boolean is_sec) {
		if(ap == null) return;
		if(mConfig.getRecordTimeshift() == 0 && mConfig.getRecordTimeshiftSec() == 0) return;

		int timeshift = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift *= 1000;
		
		List<AudioPacket> list = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;
		
		list.add(ap);
		
		long pts_v =  is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;
		
		AudioPacket a = null;
		long pts0 = ap.pts;
		while(list.size() > 0 && null != (a = list.get(0))) {
			if(pts_v != -1 && a.pts >= pts_v) {
				pts0 = a.pts;
				break;
			}
			if(ap.pts - a.pts > timeshift) {
				list.remove(0);
				pts0 = a.pts;
				continue;
			}
			pts0 = a.pts;
			break;
		}
	}
	
	long m_apts_prev = 0;
	Boolean m_is_aac = null;
	// process-wide shared audio source
	private static MediaCaptureAudioShare mAudioShare;
	public static final int SOURCE_AUDIO_PUSH = 171;
	
	/**
	 * Entry point for encoder output; stream_type 0 is video, anything else audio. It rebases
	 * video time, stores config frames, starts waiting workers at key frames, drops frames nobody
	 * consumes, and sets the start bases. Each running worker then gets its own copy, with pts in
	 * ms since start. At most every 500 ms it also reports the elapsed time.
	 */
	@Override
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
		if(stream_type == 0 && bufferInfo.presentationTimeUs != 0) {
			if(m_video_timeshift == -1) {
				// The first video frame with non-zero pts fixes the offset. If the encoder clock
				// is more than 3 s away from System.nanoTime, the difference is subtracted from
				// all later video pts. Example: pts 5000000 µs against a clock of 900000000 µs
				// gives offset -895000000, so that frame becomes 900000000.
				if(Math.abs((System.nanoTime()/1000) - bufferInfo.presentationTimeUs) > 3000000) {	// 3sec
					m_video_timeshift = bufferInfo.presentationTimeUs - (System.nanoTime()/1000);
				} else {
					m_video_timeshift = 0;
				}
				Log.v("=OnMediaCodecFrame TIMESHIFT stream_type=" + stream_type + " bufferInfo.presentationTimeUs=" + bufferInfo.presentationTimeUs + " m_video_timeshift=" + m_video_timeshift);
			}
			bufferInfo.presentationTimeUs -= m_video_timeshift;
		}

		boolean _is_video = stream_type == 0 ? true : false;
		// the secondary encoder reports its width plus one
		boolean _is_secondary = mConfig.getSecVideoWidth() + 1 == width;
		boolean _is_timeshift_record = mConfig.getRecordTimeshift() != 0;
		boolean _is_timeshift_record_sec = mConfig.getRecordTimeshiftSec() != 0;
		boolean _main_rtmp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
		boolean _main_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
		boolean _sec_rtmp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
		boolean _sec_rtsp = mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true);
		
		// Config frames are stored per encoder and not forwarded; they also reset the audio pts
		// tracking and the AAC check.
		if(_is_video && 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
			if(mConfig.isUseSec() && _is_secondary) {
				bbspspps_sec = ByteBuffer.allocate(encodedData.remaining());
				byte[] result=new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps_sec.put(result, encodedData.position(), bufferInfo.size);
			} else if(!_is_secondary) {
				bbspspps = ByteBuffer.allocate(encodedData.remaining());
				byte[] result=new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
				bbspspps.put(result, encodedData.position(), bufferInfo.size);
			}
			m_apts_prev = 0;
			m_is_aac = null;
			return;
		}

		// With a secondary encoder, video waits until both configs exist.
		boolean sps_ready = bbspspps != null;
		if(mConfig.isUseSec() && _is_video) {
			sps_ready = bbspspps != null && bbspspps_sec != null;
		}

		// At a key frame, each worker that exists, is not yet started, and whose destination is on
		// receives SPS/PPS and starts. Every worker's first video frame is therefore this key
		// frame or a later one.
		if(0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) && sps_ready && _is_video) {
			if (rtmp_thread != null && mConfig.isStreaming() && mConfig.isUseMainStreaming() && !rtmp_thread.is_started() && !_is_secondary && _main_rtmp) {
				rtmp_thread.putSPSPPS(bbspspps);
				rtmp_thread.start();
			}

			if (rtmp_thread_sec != null && mConfig.isStreaming() && mConfig.isUseSecStreaming() && !rtmp_thread_sec.is_started() && bbspspps_sec != null && _is_secondary && _sec_rtmp) {
				rtmp_thread_sec.putSPSPPS(bbspspps_sec);
				rtmp_thread_sec.start();
			}
			
			// The RTSP thread starts on a main frame, or on a secondary frame when main RTSP is
			// off. It always gets the main config, plus the secondary one when known.
			if(rtsp_thread != null && mConfig.isStreaming() && 
					(mConfig.isUseMainStreaming() || 
					(!mConfig.isUseMainStreaming() && 
					mConfig.isUseSecStreaming())) && 
					!rtsp_thread.is_started() && (!_is_secondary || !_main_rtsp)) {
				rtsp_thread.putSPSPPS(bbspspps);
				if(bbspspps_sec != null) {
					rtsp_thread.putSPSPPS_sec(bbspspps_sec);
				}
				rtsp_thread.start();
			}

			// Timeshift buffers are handed over before start and then cleared. putVideoList adds
			// the frames to the recorder's own queue, so clearing these lists does not affect it.
			if(rec_thread != null && mConfig.isRecording() && mConfig.isUseMainRecording() && !rec_thread.is_started() && !_is_secondary) {
				rec_thread.putSPSPPS(bbspspps);
				if(mConfig.getRecordTimeshift() != 0) {
					rec_thread.putVideoList(timeshiftFrames_v);
					rec_thread.putAudioList(timeshiftFrames_a);
				}
				reset_timeshift_video(false);
				reset_timeshift_audio(false);
				rec_thread.start();
			}
			
			if(rec_thread_sec != null && mConfig.isRecording() && mConfig.isUseSecRecord() && bbspspps_sec != null && !rec_thread_sec.is_started() && _is_secondary) {
				rec_thread_sec.putSPSPPS(bbspspps_sec);
				if(mConfig.getRecordTimeshiftSec() != 0) {
					rec_thread_sec.putVideoList(timeshiftFrames_v_sec);
					rec_thread_sec.putAudioList(timeshiftFrames_a_sec);
				}
				reset_timeshift_video(true);
				reset_timeshift_audio(true);
				rec_thread_sec.start();
			}

			if(trans_thread != null && mConfig.isTranscoding() && !trans_thread.is_started() && !_is_secondary) {
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0L);
			}
		}
		
		// Audio-only streaming has no key frame, so the RTMP thread starts on the first audio
		// frame.
		if(!_is_video && !mConfig.isCaptureVideo() && mConfig.isCaptureAudio() && audioCapture != null && rtmp_thread != null && mConfig.isStreaming() && !rtmp_thread.is_started()) {
			rtmp_thread.start();
		}
		
		// Video frames before the config are dropped, as is everything when no output or timeshift
		// consumes frames.
		if(!sps_ready && mConfig.isCaptureVideo()) return;
		if(!(is_streaming_started() || is_recording_started() || is_transcoding_started() || _is_timeshift_record || _is_timeshift_record_sec)) return;
		
		// The first frame after startRec sets the main time base; misRec is set here too.
		if(mstart_pts == 0) {
			mstart_pts = bufferInfo.presentationTimeUs / 1000;
			Log.v("=OnMediaCodecFrame startRec() time mstart_pts=" + mstart_pts);
			misRec = true;
		}
		// The secondary base is used only for the secondary recording.
		if(mstart_sec_pts == 0 && _is_secondary) {
			mstart_sec_pts = bufferInfo.presentationTimeUs / 1000;
		}
		
		if(_is_video && trans_thread != null && is_transcoding_started() && !_is_secondary) {
			byte[] result=new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);
			VideoFrame lrv_vf = new VideoFrame();
			lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
			lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
			lrv_vf.frame_size = bufferInfo.size;
			lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
			lrv_vf.width = width;
			lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
			if(lrv_vf.pts < 0) lrv_vf.pts = 0;
			trans_thread.putFrame(lrv_vf);
		}

		// Each running worker gets a new VideoFrame with its own buffer, because the queues are
		// drained on other threads. Pts are ms since mstart_pts, clamped at 0. Secondary frames
		// sent to RTMP and recording carry the reported width minus one, the secondary's
		// configured width; RTSP keeps the reported width.
		if(_is_video) {
			byte[] result=new byte[encodedData.remaining()];
			encodedData.duplicate().get(result);
			if(is_streaming_started()) {
				if(_is_secondary) {
					if(rtmp_thread_sec != null && rtmp_thread_sec.is_started() && _sec_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
						lrv_vf.width = width - 1;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if(lrv_vf.pts < 0) lrv_vf.pts = 0;
						rtmp_thread_sec.putVideo(lrv_vf);
					}
					
					if(rtsp_thread != null && rtsp_thread.is_started() && _sec_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if(lrv_vf.pts < 0) lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				} else {
					if(rtmp_thread != null && rtmp_thread.is_started() && _main_rtmp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if(lrv_vf.pts < 0) lrv_vf.pts = 0;
						rtmp_thread.putVideo(lrv_vf);
					}
					
					if(rtsp_thread != null && rtsp_thread.is_started() && _main_rtsp) {
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
						lrv_vf.width = width;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
						if(lrv_vf.pts < 0) lrv_vf.pts = 0;
						rtsp_thread.putVideo(lrv_vf);
					}
				}
			}
			

			// With a running recorder the frame is queued to it; otherwise it goes to the
			// timeshift buffer, which ignores it unless timeshift is set for that stream.
			if(is_recording_started() || _is_timeshift_record || _is_timeshift_record_sec) {
				if(!_is_secondary) {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
					lrv_vf.width = width;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
					if(lrv_vf.pts < 0) lrv_vf.pts = 0;
					if(is_recording_started() && rec_thread != null && rec_thread.is_started()) {
						rec_thread.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, false);
					}
				} else {
					encodedData.rewind();
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);
					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME);
					lrv_vf.width = width - 1;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_sec_pts;
					if(lrv_vf.pts < 0) lrv_vf.pts = 0;
					if(is_recording_started() && rec_thread_sec != null && rec_thread_sec.is_started()) {
						rec_thread_sec.putVideo(lrv_vf);
					} else {
						put_timeshift_video(lrv_vf, true);
					}
				}
			}
		} else {
			byte[] result = null;
			// Decided once per config and reset on each config frame. Non-AAC data is read from
			// encodedData's backing array, so that path needs an array-backed buffer.
			if(m_is_aac == null) m_is_aac = mConfig.getAudioFormat().equals("audio/mp4a-latm");
			if(m_is_aac) {
				result=new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
			}
			// The first audio packet sets the audio offset to half its distance from the video
			// base, storing 0 as -1 to mark it as set. Example: base 10000 and first audio at
			// 10400 give offset 200, so that packet gets pts 200 instead of 400. An offset of -1
			// shifts audio 1 ms later.
			if(mstart_pts_a == 0) {
				mstart_pts_a = ((bufferInfo.presentationTimeUs / 1000) - mstart_pts)/2;
				if(mstart_pts_a == 0) {
					mstart_pts_a = -1;
				}
			}
			long apts = (bufferInfo.presentationTimeUs / 1000) - mstart_pts - mstart_pts_a;
			if(apts < 0) apts = 0;
			long apts_delta = apts - m_apts_prev;
			m_apts_prev = apts;
			// Main-encoder audio feeds main RTMP and the RTSP thread (for either channel);
			// secondary-encoder audio feeds secondary RTMP only.
			if(is_streaming_started()) {
				if(!_is_secondary) {
					if(rtmp_thread != null && rtmp_thread.is_started() && _main_rtmp) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if(m_is_aac) 
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						else 
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						lrv_af.pts = apts;
						rtmp_thread.putAudio(lrv_af);
					}

					if(rtsp_thread != null && rtsp_thread.is_started() && (_main_rtsp || _sec_rtsp)) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if(m_is_aac) 
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						else 
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						lrv_af.pts = apts;
						rtsp_thread.putAudio(lrv_af);
					}
				} else {
					if(rtmp_thread_sec != null && rtmp_thread_sec.is_started() && _sec_rtmp) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if(m_is_aac) 
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						else 
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						lrv_af.pts = apts;
						rtmp_thread_sec.putAudio(lrv_af);
					}
				}
			}
			// The recording path mirrors the video one: a running recorder first, otherwise the
			// timeshift buffer.
			if(is_recording_started() || _is_timeshift_record || _is_timeshift_record_sec) {
				if(!_is_secondary ) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if(m_is_aac) 
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					else 
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					lrv_af.pts = apts;
					if(is_recording_started() && rec_thread != null && rec_thread.is_started()) {
						rec_thread.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, false);
					}
				} else {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if(m_is_aac) 
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					else 
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					lrv_af.pts = apts;
					if(is_recording_started() && rec_thread_sec != null && rec_thread_sec.is_started()) {
						rec_thread_sec.putAudio(lrv_af);
					} else {
						put_timeshift_audio(lrv_af, true);
					}
				}
			}
		}
		// At most every 500 ms, the elapsed time since startRec goes to OnUpdateDuration.
		if(SystemClock.elapsedRealtime() - mstart_time_stat > 500) {
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration(mstart_time_stat - mstart_time, false);
		}
	}

	  
	   
	   /**
	    * Alternative input that takes ready VideoFrame objects. A config frame (flag 4) replaces
	    * SPS/PPS and starts every existing worker unconditionally, and key frames start any worker
	    * not yet started. Frames are then shared out: the transcoder always gets a copy, the
	    * recorder gets a copy only when streams also run, and both streamers receive the same
	    * object.
	    */
	   @Override
	   public void OnMediaFrameVideo(VideoFrame vf) 
	   {
		   // flag 4 marks the sps+pps config frame
		   if (0 != (vf.flags & 4)) {
			   bbspspps = ByteBuffer.allocate(vf.framebuf.remaining());
			   bbspspps.put(vf.framebuf);
			   if (rtmp_thread != null) {
				   rtmp_thread.putSPSPPS(bbspspps);
				   rtmp_thread.start();
			   }
			   if (rtsp_thread != null) {
				   rtsp_thread.putSPSPPS(bbspspps);
				   rtsp_thread.start();
			   }
			   if (rec_thread != null) {
				   rec_thread.putSPSPPS(bbspspps);
				   rec_thread.start();
			   }
			   if (trans_thread != null) {
				   trans_thread.putSPSPPS(bbspspps);
				   trans_thread.start(0L); // true duration is unknown
			   }
			   return;
		   }
		   
		   if (vf.is_key) {
			   if (rtmp_thread != null && !rtmp_thread.is_started()) {
				   rtmp_thread.putSPSPPS(bbspspps);
				   rtmp_thread.start();
			   }
			   if (rtsp_thread != null && !rtsp_thread.is_started()) {
				   rtsp_thread.putSPSPPS(bbspspps);
				   rtsp_thread.start();
			   }
			   if (rec_thread != null && !rec_thread.is_started()) {
				   rec_thread.putSPSPPS(bbspspps);
				   rec_thread.start();
			   }
			   if (trans_thread != null && !trans_thread.is_started()) {
				   trans_thread.putSPSPPS(bbspspps);
				   trans_thread.start(0L); // true duration is unknown
			   }
		   }
		   
		   
		   if (!is_streaming_started() && !is_recording_started() && !is_transcoding_started()) {
			   return;
		   }
		   
		   // pass video frame on to the threads
		   if (trans_thread != null) {
			   // A fresh buffer sized to the frame's limit; rewinding the source first means the
			   // copy starts at position 0.
			   VideoFrame vf2 = new VideoFrame(vf);
			   vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
			   vf.framebuf.rewind();
			   vf2.framebuf.put(vf.framebuf);
			   trans_thread.putFrame(vf2);
		   }

		   if (is_recording_started()) {
			   if (is_streaming_started()) {
				   // need create copy
				   VideoFrame vf2 = new VideoFrame(vf);
				   vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
				   vf.framebuf.rewind();
				   vf2.framebuf.put(vf.framebuf);
				   rec_thread.putVideo(vf2);
			   }
			   else {
				   rec_thread.putVideo(vf);
			   }
		   }
		   
		   if (is_streaming_started()) {
			  if (rtmp_thread != null && rtmp_thread.is_started()) {
				  rtmp_thread.putVideo(vf);
			  }
			  if (rtsp_thread != null && rtsp_thread.is_started()) {
				  rtsp_thread.putVideo(vf);
			  }
		   }
		   
		   // restart the 500 ms stats interval
		   if (SystemClock.elapsedRealtime() - mstart_time_stat > 500) {
			   mstart_time_stat = SystemClock.elapsedRealtime();
		   }
	    }

	   		   
	   /**
	    * Audio counterpart of OnMediaFrameVideo: the recorder gets a copy only when a streamer
	    * also runs, and both streamers share the original packet.
	    */
	   @Override
	   public void OnMediaFrameAudio(AudioPacket af) 
	   {
		   if (!is_streaming_started() && !is_recording_started()) {
			   return;
		   }

		   if (is_recording_started()) {
			   if (is_streaming_started()) {
				   // need create copy
				   AudioPacket af2 = new AudioPacket();
				   af2.duration = af.duration;
				   af2.pts = af.pts;
				   af2.bb = ByteBuffer.allocate(af.bb.limit());
				   af.bb.rewind();
				   af2.bb.put(af.bb);
				   rec_thread.putAudio(af2);
			   }
			   else {
				   rec_thread.putAudio(af);
			   }
		   }

		   if (is_streaming_started()) {
			   if (rtmp_thread != null && rtmp_thread.is_started()) {
				   rtmp_thread.putAudio(af);
			   }
			   if (rtsp_thread != null && rtsp_thread.is_started()) {
				   rtsp_thread.putAudio(af);
			   }
		   }
		   
	   }
	   
	   /**
	    * Stores the elapsed ms and sends CAP_TIME. Below Lollipop, once the elapsed seconds reach
	    * MAX_DURATION_RESTART_SEC, it requests a restart and calls stopRec(1, ...), which sees
	    * misRestart and runs startRec again, starting new files. misRestart keeps this from firing
	    * twice.
	    */
	   @Override 
	   public void OnUpdateDuration(long duration, boolean end) {
		   m_last_duration = duration;
		   if (mCallback != null) {
			   mCallback.OnCaptureStatus(
					   CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_TIME));
		   }
		   
		   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !misRestart &&
				   MAX_DURATION_RESTART_SEC <= (m_last_duration/1000)) {
			   Log.v("=OnUpdateDuration need restart MAX_DURATION_RESTART_SEC="+
					   MAX_DURATION_RESTART_SEC + " m_last_duration sec=" + (m_last_duration/1000));
			   misRestart = true;
			   stopRec(1,0);
		   }
	   }
	   
	   /**
	    * A dead camera takes the pipeline out of preview.
	    */
	   @Override 
	   public void OnCameraDied() {
		   Log.v("=OnCameraDied");
		   stopRec(0, 0);
	   }

	   /**
	    * Posted to the handler, so cameraSurfaceReady runs on the handler's thread rather than the
	    * caller's.
	    */
	   @Override 
	   public void OnCameraSurfaceReady(SurfaceTexture texture) {
		   Message msg = handler_msg.obtainMessage();
     	   msg.arg1 = MSG_SET_SURFACE_TEXTURE;
     	   msg.arg2 =  0;
     	   msg.obj = texture;
     	   handler_msg.sendMessage(msg);
	   }
	   
	   /**
	    * Only forwarded as CAP_SURFACE_CHANGED through the handler; the texture and size are not
	    * used there.
	    */
	   @Override 
	   public void OnCameraSurfaceChanged(SurfaceTexture texture, int width, int height) {
		   Message msg = handler_msg.obtainMessage();
   	       msg.arg1 = MSG_SET_SURFACE_TEXTURE_CHANGED;
   	       msg.arg2 =  0;
   	       msg.obj = texture;
   	       handler_msg.sendMessage(msg);   
	   }
	   
	   /**
	    * Sets the preview size from the view (swapped when the video orientation is non-zero), or
	    * from the video size when no view exists. It registers the frame listener and the
	    * session's preview texture, marks the surface ready and starts preview. If the state is
	    * Started, Start runs again with misRec cleared, completing a Start made before the surface
	    * existed.
	    */
	   public void cameraSurfaceReady(SurfaceTexture texture) {
		   Log.v("=>cameraSurfaceReady");
		   
		   widthSurface = 0;
		   heightSurface = 0;
		   
		   // calculate preview aspect between surface and cam preview window
		   if (!((widthSurface != 0) && (heightSurface != 0)) && (mSurfaceView2 != null)) {
			  	 widthSurface = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getWidth() : mSurfaceView2.getHeight();
			  	 heightSurface = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getHeight() : mSurfaceView2.getWidth();
				 Log.i("=cameraSurfaceReady surface aspect prevW="+widthSurface+" prevH="+heightSurface);
		   }
		   if (mSurfaceView2 == null) {
			   widthSurface = mConfig.getVideoWidth();
			   heightSurface = mConfig.getVideoHeight();
		   }
		   	     	   
		   if (mRenderer != null) {
			   mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
		   }

		   // Cleared so that preparePreview does not return early.
		   misCamPreview = false;
		   handleSetSurfaceTexture(texture);
		   
		   is_surface_ready=true;
		   // A RuntimeException from starting preview becomes CAP_PREVIEW_START_FAILED instead of
		   // propagating.
		   try {
			   preparePreview();
		   }
		   catch (RuntimeException ex) {
			   if (mCallback != null) {			
				   mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED));
			   }
			   
		   }
		   if (statePlayer == CaptureState.Started) {
			   Log.v("=cameraSurfaceReady force Start");
			   misRec = false;
			   Start();
		   }
		   
		   Log.v("<=cameraSurfaceReady");
	   }
	   
	   /**
	    * State 0 while Started forces a restart posted through the handler; misRec is cleared
	    * first so that startRec does not return early.
	    */
	   @Override 
	   public void OnRenderStateChanged(int newstate) {
		   Log.v("=>OnRenderStateChanged newstate=" + newstate);
		   if (newstate == 0 && statePlayer == CaptureState.Started) {
			   Log.v("=OnRenderStateChanged newstate="+newstate+ " force start!!! ");
			   misRec = false;
			   Message msg = handler_msg.obtainMessage();
			   msg.arg1 = MSG_APP_REC_STATE_START;
		       handler_msg.sendMessage(msg);   			
		   }
	       Log.v("<=OnRenderStateChanged newstate=" + newstate);
	   }	   

	   /**
	    * Skips when preview already runs. Otherwise stopRec(1, ...) enters preview and
	    * CAP_SURFACE_CREATED follows, even when stopRec returned false.
	    */
	   private void preparePreview() {
		   Log.v("=>preparePreview session=" + session);
		   if (misCamPreview) {
			   Log.v("<=preparePreview already done");
			   return;
		   }
		   stopRec(1, 0);
           if (mCallback != null) {
               mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CREATED));
           }
	   }

		/**
		 * The listener is set before the session checks, so onFrameAvailable fires even without a
		 * session or video track.
		 */
		private void handleSetSurfaceTexture(SurfaceTexture st) {
			
			st.setOnFrameAvailableListener(this);
			Log.v("handleSetSurfaceTexture SurfaceTexture="+st);
			if (session == null) {
				return;
			}
			VideoStream stream = session.getVideoTrack();
			if (stream == null) {
				return;
			}
			stream.setPreviewTexture(st);
		}

		/**
		 * Stores the bitrate in the config, so stream reconnects and new files use it, and pushes
		 * it to whichever renderer exists.
		 */
		public void ApplyVideoBitrate(int bitrate, boolean is_secondary) {
			if(is_secondary) {
				mConfig.setSecVideoBitrate(bitrate);
			}
			else {
				mConfig.setVideoBitrate(bitrate);
			}
			if(mRenderer!=null)
				mRenderer.ApplyBitrate(bitrate, is_secondary);
			if (mOffscreenRenderer != null) {
				mOffscreenRenderer.ApplyBitrate(bitrate, is_secondary);
			}
			
		}
		
		/**
		 * The shared audio source is static, so it spans every instance in the process.
		 */
		public static boolean isAudioShare() {
			return (mAudioShare!=null);
		}

		/**
		 * Creates the singleton if needed, overwrites its settings with these values, and
		 * registers the callback; returns whatever addAudioShare returns.
		 */
		public static int startAudioShare(
				int audioSource, int sampleRate,
				int channelConfig,  int audioFormat, int bufferSize, MediaCaptureCallback callback) 
		{
			if (mAudioShare==null)
				mAudioShare = MediaCaptureAudioShare.getInstance();
			mAudioShare.setConfig(audioSource, sampleRate, channelConfig,  audioFormat, bufferSize);
			return mAudioShare.addAudioShare(callback);
		}

		/**
		 * Registers a callback only on an existing share; returns -1 when none was started.
		 */
		public static int startAudioShare(MediaCaptureCallback callback) 
		{
			if (mAudioShare==null)
				return -1;
			return mAudioShare.addAudioShare(callback);
		}

		public static 	int stopAudioShare(MediaCaptureCallback callback) 
		{
			if (mAudioShare==null)
				return -1;
			return mAudioShare.removeAudioShare(callback);
		}
		
		/**
		 * Returns -1 when no share exists; otherwise the result of pushAudioPacket.
		 */
		public static int pushAudioSharePacket(
				ByteBuffer paudiobuf, int frame_size, long ts)
		{
			if (mAudioShare==null)
				return -1;
			// packets are only accepted for the shared-buffer audio source
			if(mAudioShare.audioSource!=SOURCE_AUDIO_PUSH)
				return -2;
			return mAudioShare.pushAudioPacket( paudiobuf,  frame_size,  ts);
		}
		
		/**
		 * Each getter returns -1 when no share exists, which cannot be told apart from a stored
		 * value of -1.
		 */
		public static int getAudioShare_Source() {
			if (mAudioShare==null)
				return -1;
			return mAudioShare.audioSource;
		}
		public static int getAudioShare_SampleRate() {
			if (mAudioShare==null)
				return -1;
			return mAudioShare.sampleRate;
		}
		public static int getAudioShare_Channels() {
			if (mAudioShare==null)
				return -1;
			return mAudioShare.channelConfig;
		}
		public static int getAudioShare_AudioFormat() {
			if (mAudioShare==null)
				return -1;
			return mAudioShare.audioFormat;
		}
		public static int getAudioShare_BufferSize() {
			if (mAudioShare==null)
				return -1;
			return mAudioShare.bufferSize;
		}
		
		// Zoom function
		
		/**
		 * this method set video zoom to the specified value
		 * @param zoomVal - zoom value
		 */
		public void setZoom(int zoomVal) {
			
			// Requires an open session with a video track; otherwise the call throws
			// NullPointerException. The same holds for getZoom, setFlash and getFlash.
			VideoStream stream = session.getVideoTrack();
			
			stream.setZoom(zoomVal);
		}
		
		/**
		 * this method get current zoom value
		 * @return zoom value
		 */
		public int getZoom() {
			
			VideoStream stream = session.getVideoTrack();
			
			return stream.getZoom();
		}
		
		/**
		 * this method turns the camera flash on or off
		 * @param flashEnabled - true to enable the flash
		 */
		public void setFlash(boolean flashEnabled) {

            VideoStream stream = session.getVideoTrack();
			
			stream.setFlashState(flashEnabled);
			
		}
		
		public boolean getFlash() {
			
			VideoStream stream = session.getVideoTrack();
			
			return stream.getFlashState();
		}

}
