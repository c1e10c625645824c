package veg.mediacapture.sdk;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import veg.mediacapture.sdk.api.Utils;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoQuality;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {

    public static class WaitNotify {
            private Object obj = new Object();
            private boolean wasSignalled = false;

            public Object getObject() {
                return obj;
            }

            /**
             * Blocks until notify() has been called at least once since the last successful wait.
             * The flag makes a notify that comes before the wait still count, and the loop
             * re-waits after spurious wakeups. An InterruptedException is swallowed and the wait
             * continues, so interrupting the thread never ends it. Always returns true.
             */
            public boolean wait(String loggpref) {
                synchronized (obj) {
                    boolean ret = true;
                    while (!wasSignalled) {
                        try {
                            Log.e(loggpref);
                            obj.wait();
                        } catch (InterruptedException e) {}
                        ret = true;
                    }

                    //	Clear the signalled flag
                    wasSignalled = false;
                    return ret;
                }
            }

            protected void notify(String loggpref) {
                synchronized (obj) {
                    //	Set the signalled flag
                    wasSignalled = true;
                    //  notifyAll wakes up all threads.
                    obj.notifyAll();
                    Log.e(loggpref);
                }
            }
        }


    private Session session;

    private static final String MEDIA_CAPTURE_LIB_VERSION = "6.07.20190520";

    private static final String VXG_LICENSE_SERVER_URI = "https://license.vendor.example/api/v1/license/mobile/?license_key=";

    public static boolean DISABLE_CAMERA = false;

    public static final boolean USE_FFMPEG_0_10 = false;
    public boolean USE_RTSP_SERVER;

    private static final boolean IS_USE_CUSTOMER_RGB = false;

    private static final String TAG = "MediaCapture";
    public static final int LOG_LEVEL = 2;

    private static final boolean VERBOSE = false;
    private static final boolean VERBOSE_FRAME = false;

    static MLog Log = null;

    public static final int MNEW_VERSION = 21;

    protected static transient Context mContext;
    protected static String mPackageName = "";
    protected static byte[] mLicenseBytes = null;
    protected static String mCachedLicense = "";
    protected static String mCachedLicenseName = "";

    public MediaCaptureCallback mCallback = null;

    protected MediaCaptureConfig mConfig = null;

    protected Thread mCaptureThread = null;
    protected Thread mMediaExtractorThread = null;
    protected Thread mSecMediaExtractorThread = null;

    private MediaCaptureWorker captureWorker = null;

    protected WaitNotify waitStartOpenThread = new WaitNotify();

    private GLSurfaceView mSurfaceView2 = null;

    private CameraSurfaceRenderer mRenderer;

    private boolean misRec = false;
    public MediaCaptureHandler handler_msg = null;
    StopRecThread t_rec_stop_thread = null;

    Thread t_rec_stop = null;

    private boolean misCamPreview = false;

    public class StopRecThread implements Runnable {
        @Override
        public void run() {
            Log.d("=>StopRecThread run()");

            // Thread.interrupted() also clears the interrupt flag. If the thread was interrupted
            // before running, the session is left running, but recording is still marked off and
            // the state message is still sent below.
            if( Thread.interrupted()==false ) {
                if (session != null) {
                    session.stop();
                    Log.v("=StopRecThread is_cam_preview=" + misCamPreview);
                    session.getVideoTrack();
                }
            }

            // Clearing both references lets a later stop request create a new stop thread.
            misRec = false;
            t_rec_stop_thread = null;
            t_rec_stop = null;

            Message msg = handler_msg.obtainMessage();
            // 1234 is MSG_APP_REC_STATE. handler_msg must be set before this thread runs, or this
            // throws.
            msg.arg1 = 1234;
            handler_msg.sendMessage( msg );
            Log.d("<=StopRecThread run()");
        }
    };

    int widthSurface = 0;
    int heightSurface = 0;
    boolean is_surface_ready = false;

    boolean misRestart = false;

    private long mstart_time = 0;
    private long mstart_time_stat = 0;
    long mstart_pts = 0;
    long mstart_sec_pts = 0;
    long mstart_pts_a = 0;

    private ByteBuffer bbspspps = null;
    private ByteBuffer bbspspps_sec = null;

    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;

    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;

    private TranscodeVideo trans_thread = null;

    /**
     * Copy-on-write lists let other threads iterate over these buffers while frames are added or
     * removed, without ConcurrentModificationException. Every change copies the whole array.
     */
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<VideoFrame>();
    private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<VideoFrame>();

    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<AudioPacket>();
    private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<AudioPacket>();

    long timeshiftFrames_v_pts = -1;
    long timeshiftFrames_v_pts_sec = -1;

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

        /**
         * Returns null for a value no constant carries.
         */
        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(final CaptureState intType) {
            return intType.value;
        }
    }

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

        /**
         * Returns null for codes outside 700-714.
         */
        public static CaptureNotifyCodes forValue(int value) {
            return typesByValue.get(value);
        }

        public static int forType(final CaptureNotifyCodes intType) {
            return intType.value;
        }
    }

    /**
     * Bit flags meant to be ORed together. For example, AUTO_START with SPLIT_BY_TIME gives 0x03.
     * NO_START is 0, so it adds no bit.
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
     * Ids 1-6 describe the main recording, 7-12 the same values for the secondary one, and 101-104
     * measured rates.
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

    void fillPackageName() {
        String packageName = mContext.getPackageName();
        if (packageName.isEmpty())
            return;
        // Turns a package like "com.Example.app" into "com/example/app". An empty package name
        // keeps the previous mPackageName.
        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();
    }

    void fillLicense() {
        try {
            // AssetManager.open throws if the asset is absent. The catch below then leaves
            // mLicenseBytes as it was, so the else branch is not the path for a missing file.
            InputStream is = mContext.getAssets().open("license");
            if (is != null) {
                Log.d("License file found");
                // Reads the file in one call into a buffer sized by available().
                mLicenseBytes = new byte[is.available()];
                is.read(mLicenseBytes);
                Log.d("License key loaded");
            } else {
                mLicenseBytes = null;
            }
        } catch (IOException ignored) {
        }
    }

    void fillCachedLicense(String licenseName) {
        // The preferences file name puts the package path back into dotted form and adds the
        // license name. For example, "com/example/app" with "lic" gives "com.example.app.lic", and
        // the key is "cached_lic". A missing key yields "".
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
     * Ids follow PlayerRecordStat: 1-4 are the main recording, 7-10 the secondary, and 101-104 the
     * measured rates. Any other id, including 0 and the file-name ids, returns -1.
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
     * Only the file-name ids 5, 6, 11 and 12 are answered. Every other id returns "".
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

    protected static String getPath() {
        return mPackageName;

    }

    protected static String getLicense() {
        // Returns null when no license asset was loaded. The bytes are decoded with the platform
        // default charset.
        return mLicenseBytes == null ? null : new String(mLicenseBytes);
    }


    private static String getCachedLicense() {
        Log.d("Trying cached key");
        return mCachedLicense;
    }

    // Asks the license server for the license and caches the answer; returns the given key on failure.
    private static String getRemoteLicense(String key) {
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
                // Only the first line of the response is used, and it replaces the cached value.
                licenseKey = in.readLine();
                editor.putString("cached_" + mCachedLicenseName, licenseKey);
                editor.apply();
            } finally {
                in.close();
                urlConnection.disconnect();
            }
        } catch (IOException e) {
            // in is still null only when the failure came before the response stream opened, such
            // as a connect timeout. Otherwise the server answered with an error, and its body is
            // logged line by line.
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

    private void init_cam_defaults() {

        // Leaves the supported-resolution list untouched when the camera is disabled, the source
        // is a surface, or video capture is off.
        if (DISABLE_CAMERA)
            return;
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_SURFACE.val())
            return;
        if (!mConfig.isCaptureVideo())
            return;

        // Camera 0 is used unless the device has exactly one camera and it is front-facing, in
        // which case that camera is probed instead.
        int cameraId = 0;
        String ss = "";
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int numberOfCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (numberOfCameras == 1 && cameraInfo.facing == 1) {
                cameraId = i;
                break;
            }
        }
        ArrayList<MediaCaptureConfig.CaptureVideoResolution> list = new ArrayList<MediaCaptureConfig.CaptureVideoResolution>();

        // The list is built from highest to lowest resolution. 2160p support is tested through the
        // time-lapse profile.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_3840x2160);
        }

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_1080P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1920x1080);
        }

        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_720P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1280x720);
        }

        // One 480p profile adds both 720x480 and 640x480.
        if (CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_720x480);
            list.add(MediaCaptureConfig.CaptureVideoResolution.VR_640x480);
        }
        // 320x240 and 176x144 are always offered, whatever profiles the camera reports, so the
        // list is never empty.
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_320x240);
        list.add(MediaCaptureConfig.CaptureVideoResolution.VR_176x144);

        mConfig.setVideoSupportedRes(list);

        ss = "";
        for (MediaCaptureConfig.CaptureVideoResolution prsize: list) {
            ss += " " + mConfig.getVideoWidth(prsize) + "x" + mConfig.getVideoHeight(prsize) + ";";
        }
        Log.v ("=init_cam_defaults VideoSupportedRes2=" + ss);
    }

    private void load_defaults() {
        // Build.VERSION.SDK is a string and is parsed here. Releases below 14 select audio encoder
        // 3, later ones select 5.
        int audio = Integer.parseInt(Build.VERSION.SDK) < 14 ? 3 : 5;
        int video = 1;

        // The config bitrate is scaled by 1000, so 2000 becomes 2000000.
        VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), mConfig.getVideoBitrate() * 1000, mConfig.getVideoOrientation());
        Log.v("=load_defaults videoQuality.orient=" + videoQuality.orientation);
        SessionBuilder.getInstance()
                .setContext(mContext)
                .setConfig(mConfig)
                .setInternalDataCallback(this)
                .setAudioEncoder(audio)
                .setVideoEncoder(video)
                .setVideoQuality(videoQuality);
        // Only virtual-display capture needs the projection manager and the permission result.
        // These must be stored before this call, or the defaults (null and -1) are passed on.
        if (mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
            SessionBuilder.getInstance().setProjectionManager(mProjectionManager);
            SessionBuilder.getInstance().setPermissionRequestResult(mPermissionRequestResult, mPermissionRequestData);
        }
    }


    public static final int PERMISSION_CODE = 1;
    private MediaProjectionManager mProjectionManager = null;
    private int mPermissionRequestResult = -1;
    private Intent mPermissionRequestData = null;

    public long stat_duration = 0;
    public long stat_duration_total = 0;
    public long stat_file_size = 0;
    public long stat_file_size_total = 0;
    public String stat_file_name = "";
    public String stat_file_name_stopped = "";

    public long stat_duration_sec = 0;
    public long stat_duration_total_sec = 0;
    public long stat_file_size_sec = 0;
    public long stat_file_size_total_sec = 0;
    public String stat_file_name_sec = "";
    public String stat_file_name_stopped_sec = "";

    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;

    public boolean m_record_new_segment = false;
    public boolean m_record_new_segment_sec = false;
    long m_last_duration = 0;

    public boolean mIS_WINDOW = true;

    CaptureState statePlayer;
    boolean is_statePlayer_changed = false;

    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;
    public static final int FILTER_NONE = 0;
    public static final int FILTER_BLACK_WHITE = 1;
    public static final int FILTER_BLUR = 2;
    public static final int FILTER_SHARPEN = 3;
    public static final int FILTER_EDGE_DETECT = 4;
    public static final int FILTER_EMBOSS = 5;

    /**
     * 3600 seconds is one hour.
     */
    public static long MAX_DURATION_RESTART_SEC = 3600;
    public static boolean sRECORDING_ON = true;
    public static int sSTREAM_STATUS = -1;
    public static int sSTREAM_STATUS_SEC = -1;
    public static int sSTREAM_STATUS_RTSP = -1;
    public static int sREC_STATUS = -1;
    public static int sREC_STATUS_SEC = -1;
    public static boolean sNETWORK_ON = true;

    /**
     * MSG_APP_REC_STATE equals the arg1 value StopRecThread sends when a stop completes.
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

}
