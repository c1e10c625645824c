package veg.mediacapture.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaCodec;
import android.media.MediaRecorder;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.api.Utils;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoQuality;
import veg.mediacapture.sdk.streaming.video.VideoStream;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback
{
    /**
     * Returned as is by getLibVersion.
     */
    private static final String MEDIA_CAPTURE_LIB_VERSION = "5.1.20160907";

    private static final boolean IS_USE_CUSTOMER_RGB = false;
	private static final String TAG = "MediaCapture";
	private static final boolean VERBOSE = false;

	public static final int LOG_LEVEL=2;
	/**
	 * Shared by every instance and by WaitNotify; each constructor replaces it with a new MLog, so
	 * it is only usable after the first view has been constructed.
	 */
	static MLog Log = null;

    //--------------------------------------------------------------------------------
    static final public int MNEW_VERSION = 21;

    //--------------------------------------------------------------------------------
    protected transient Context mContext;
	/**
	 * Static, so the last constructed view's package path is what getPath returns for all
	 * instances.
	 */
	protected static String mPackageName = "";

    /**
     * Set by Open and read without locking by the worker threads; every use checks it for null, so
     * callbacks are simply skipped before Open.
     */
    public MediaCaptureCallback mCallback = null;

    /**
     * Created in the constructor and replaced by a copy in Open when a config is passed. Worker
     * threads read it live on each loop, so edits made through getConfig take effect while they
     * run, e.g. record split flags.
     */
    protected MediaCaptureConfig mConfig = null;
	/**
	 * Non-null from Open until Close; Open returns -1 while it is set, which makes Open a one-shot
	 * until Close.
	 */
	protected Thread mCaptureThread = null;
	public boolean USE_RTSP_SERVER = false;
	private MediaCaptureWorker captureWorker = null;
	/**
	 * Open blocks on this after starting the capture thread and resumes only once notify is called
	 * on it.
	 */
	protected WaitNotify waitStartOpenThread = new WaitNotify();
	private GLSurfaceView mSurfaceView2 = null;

	private CameraSurfaceRenderer mRenderer;
	/**
	 * Set only at the end of a successful startRec and cleared by stopRec or StopRecThread;
	 * startRec refuses to run again while it is true.
	 */
	private boolean misRec = false;   //Start(True)/Stop(False) capturing
	public MediaCaptureHandler handler_msg = null;
	/**
	 * Both stay non-null while a StopRecThread is running (below SDK 21); stopRec returns early
	 * while they are set and, with a non-zero wait, polls t_rec_stop until the thread clears it.
	 */
	StopRecThread t_rec_stop_thread = null;
	Thread t_rec_stop = null;
	/**
	 * Remembers whether the last stopRec left the camera in preview mode (argument 1). stopRec
	 * compares against it to decide whether the session must be stopped again, and preparePreview
	 * skips work while it is true.
	 */
	private boolean misCamPreview = false;
	/**
	 * Preview size computed in cameraSurfaceReady from the GL view, swapped for non-zero
	 * rotations, and reapplied to the renderer on resume and when preview restarts.
	 */
	int widthSurface = 0;
	int heightSurface = 0;
	/**
	 * Becomes true only after cameraSurfaceReady has attached the surface texture; startRec
	 * returns false until then.
	 */
	boolean is_surface_ready = false;

	boolean misRestart = false;  // when Duration>MAX_DURATION_RESTART_SEC then restart video

	String rtmp_url;
	/**
	 * Both clocks are reset in startRec; OnMediaCodecFrame reports elapsed time since mstart_time
	 * at most every 500 ms using mstart_time_stat as the throttle.
	 */
	private long mstart_time;  //duration ref (avoid pts discontinuity from encoder)
	private long mstart_time_stat;  //duration statisitics ref (avoid pts discontinuity from encoder)
	/**
	 * Millisecond pts of the first encoded frame seen while any output is running; subtracted from
	 * every later frame so queued pts start near zero.
	 */
	long mstart_pts = 0; //RTSP pts ref
	/**
	 * Audio pts offset derived from the first audio packet; 0 means not yet computed, so a
	 * computed 0 is stored as -1.
	 */
	long mstart_pts_a = 0; //RTSP audio pts ref

    private Session session;

    /**
     * Codec config copied from the encoder; workers are only started once it (and the secondary
     * copy when a secondary stream is used) exists, and stopRec clears both.
     */
    private ByteBuffer bbspspps = null;
	private ByteBuffer bbspspps_sec = null;  //frames for secondary stream

    private StreamThread rtmp_thread = null;
    private RecThread rec_thread = null;
    private TranscodeVideo trans_thread = null;

	/**
	 * Reset when RecThread starts and again for each new file; duration is measured from the first
	 * video pts of the current file.
	 */
	public long stat_duration = 0;   //duration of recorded file in milliseconds
	/**
	 * Running total across all files of one RecThread run, advanced by the same delta as
	 * stat_duration.
	 */
	public long stat_duration_total = 0; //duration of recorded file in milliseconds (total for previous files)
	/**
	 * Sum of queued frame buffer sizes written to the current file, not the size on disk; the size
	 * split compares against it.
	 */
	public long stat_file_size = 0;  //currently encoded file size
	public long stat_file_size_total = 0; //currently encoded file size (total for previous files)
	public String  stat_file_name = ""; //recording file name
	/**
	 * Set to stat_file_name when a file is closed and renamed successfully, or to "" when
	 * FileComplete fails.
	 */
	public String  stat_file_name_stopped = ""; //latest stopped recording record (filename)


	/**
	 * Last value passed to OnUpdateDuration, in milliseconds since startRec.
	 */
	long m_last_duration = 0;
	int last_rtmp_status = -1; //last streaming status
	int last_rec_status = -1; //last recording status
	//------------------------------------------------------
	public boolean mIS_WINDOW = true;
    /**
     * Starts as Closed and is set by Start, Stop and the per-output methods; Started makes
     * cameraSurfaceReady and OnRenderStateChanged start capture again.
     */
    CaptureState statePlayer;                                       // State of PlayerView
    boolean is_statePlayer_changed = false;                         // Is this state changed
    //----------------------------------------------------------------------------------


    // Audio capture ===================================================================
    //----------------------------------------------------------------------------------
    AudioEncoderCore audioCapture = null;

    //----------------------------------------------------------------------------------

    //---------------------------------------------------------------------------------------------------------------------
    // Filter modes.
    public static final int FILTER_NONE                 = 0;
    public static final int FILTER_BLACK_WHITE          = 1;
    public static final int FILTER_BLUR                 = 2;
    public static final int FILTER_SHARPEN              = 3;
    public static final int FILTER_EDGE_DETECT          = 4;
    public static final int FILTER_EMBOSS               = 5;
	/**
	 * Recomputed from the video bitrate by calc_max_duration_for_restart on each startRec;
	 * OnUpdateDuration restarts capture once elapsed seconds reach it.
	 */
	public static long MAX_DURATION_RESTART_SEC = 3600;
	public static boolean sRECORDING_ON = true;
	/**
	 * Shared stream status: -1 after reset, 0 when connected, otherwise the last error code. -999
	 * keeps StreamThread from connecting, and the same value from a put does not stop the stream.
	 */
	public static int sRTMP_STATUS = -1;
	/**
	 * Shared recording status used like sRTMP_STATUS; -999 keeps RecThread from opening files, and
	 * -5 delays the next open by 100 ms.
	 */
	public static int sREC_STATUS = -1;


	/**
	 * While false, StreamThread does not connect and throws away queued frames every 100 ms.
	 */
	public static boolean sNETWORK_ON = true;

    /**
     * Message codes travel in Message.arg1, not in what; MediaCaptureHandler switches on arg1 and
     * handles only MSG_APP_REC_STATE, MSG_APP_ZOOM_STATE, MSG_SET_SURFACE_TEXTURE and
     * MSG_APP_REC_STATE_START.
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
    //--------------------------------------------------------------------------------------------------------------


	//--------------------------------------------------------------------------------
    public static enum CaptureState
    {
        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);
        //----------------------------------------------------------------------
        private final int value;
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        static
        {
            for (CaptureState type : CaptureState.values())
            {
                typesByValue.put(type.value, type);
            }
        }
        //-------------------------------------------------------------
        private CaptureState(int value) {
            this.value = value;
        }
        //-------------------------------------------------------------
        public static CaptureState forValue(int value)
        {
            return typesByValue.get(value);
        }
        //-------------------------------------------------------------
        public static int forType(CaptureState type)
        {
            return type.value;
        }
        //-------------------------------------------------------------
    }
    public static enum CaptureNotifyCodes
    {
        /**
         * Integers passed to MediaCaptureCallback.OnCaptureStatus via forType; forValue maps them
         * back and gives null for unknown values.
         */
        CAP_OPENED(700),
        CAP_STARTED(701),
        CAP_STOPPED(702),
        CAP_CLOSED(703),
        CAP_ERROR(704),
        CAP_TIME(705),
		CAP_SURFACE_CREATED(706),
		CAP_SURFACE_DESTROYED(707),
		CAP_RECORD_STARTED(708),
		CAP_RECORD_STOPPED(709);

        //--------------------------------------------------------------
        private final int value;

        private static final Map<Integer, CaptureNotifyCodes> typesByValue = new HashMap<Integer, CaptureNotifyCodes>();
        static
        {
            for (CaptureNotifyCodes type : CaptureNotifyCodes.values())
            {
                typesByValue.put(type.value, type);
            }
        }
        //-------------------------------------------------------------
        private CaptureNotifyCodes(int value) {
            this.value = value;
        }
        //-------------------------------------------------------------
        public static CaptureNotifyCodes forValue(int value)
        {
            return typesByValue.get(value);
        }
        //-------------------------------------------------------------
        public static int forType(CaptureNotifyCodes type)
        {
            return type.value;
        }
    }

    //-------------------------------------------------------------
    public static enum PlayerRecordFlags
    {
        /**
         * Bit values combined into the record flags; RecThread tests SPLIT_BY_TIME and
         * SPLIT_BY_SIZE with a bitwise AND, so flags 6 enables both splits.
         */
        PP_RECORD_NO_START(0),
        PP_RECORD_AUTO_START(1),
        PP_RECORD_SPLIT_BY_TIME(2),
        PP_RECORD_SPLIT_BY_SIZE(4),
        PP_RECORD_DISABLE_VIDEO(8),
        PP_RECORD_DISABLE_AUDIO(16);
        //----------------------------------------------------------------------
        private final int value;

        private PlayerRecordFlags(int value)
        {
            this.value = value;
        }
        //-------------------------------------------------------------
        public static int forType(PlayerRecordFlags type)
        {
            return type.value;
        }
        //-------------------------------------------------------------
    }
    //-------------------------------------------------------------
    public static enum PlayerRecordStat
    {
    	/**
    	 * Property ids for getPropLong (1 to 4) and getPropString (5 and 6); id 0 gets no value
    	 * from either.
    	 */
    	PP_RECORD_STAT_LASTERROR(0),
		PP_RECORD_STAT_DURATION(1),  //out long     milliseconds
		PP_RECORD_STAT_SIZE(2),      //out long
		PP_RECORD_STAT_DURATION_TOTAL(3), //out long   milliseconds
		PP_RECORD_STAT_SIZE_TOTAL(4),     //out long
		PP_RECORD_STAT_FILE_NAME(5),      //out string str
		PP_RECORD_STAT_FILE_NAME_STOPPED(6); //out string str

        //----------------------------------------------------------------------
        private final int value;

        private PlayerRecordStat(int value)
        {
            this.value = value;
        }
        //-------------------------------------------------------------
        public static int forType(PlayerRecordStat type)
        {
            return type.value;
        }
        //-------------------------------------------------------------
    }

	//--------------------------------------------------------------------------------
    void fillPackageName()
    {
		// An empty package name returns early and keeps the previous static value.
		String name = mContext.getPackageName();
		if(name.isEmpty()) return;

        // Turns dots into slashes and lowercases, so a package "a.B.c" gives the path "a/b/c".
        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();
    }
	//--------------------------------------------------------------------------------
	public static String getLibVersion()
	{
		return MEDIA_CAPTURE_LIB_VERSION;
	}

	/**
	 * Compares prop with each long stat id in turn and returns -1 for any other id, including the
	 * string ids 5 and 6.
	 */
	public long getPropLong(int prop)
	{
		if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION)))
		{
			return stat_duration;
		}
		else if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL)))
		{
			return stat_duration_total;
		}
		else if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE)))
		{
			return stat_file_size;
		}
		else if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL)))
		{
			return stat_file_size_total;
		}
		return -1;
	}
	/**
	 * Returns "" for any id other than the two file name properties.
	 */
	public String getPropString(int prop)
	{
		if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME)))
		{
			return stat_file_name;
		}
		else if(prop==(PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED)))
		{
			return  stat_file_name_stopped;
		}
		return "";
	}

	String sRTSPAddr = "";
	public String getRTSPAddr()
	{
		if(sRTSPAddr.length()<1)
		{
			sRTSPAddr = "rtsp://" + Utils.getIPAddress(true) + ":" + mConfig.getPort() + "/ch0" + (mConfig.isUseSec() ? " or /ch1" : "");
		}
		return sRTSPAddr;
	}

	//--------------------------------------------------------------------------------
	protected static String getPath() {
		return mPackageName;
	}

	/**
	 * Uses camera 0 unless the device has exactly one camera and it faces front, then lists
	 * resolutions whose CamcorderProfile exists for that camera, largest first. 320x240 and
	 * 176x144 are appended without a profile check, so the list is never empty.
	 */
	private void init_cam_defaults()
	{
		String supportedRes = "";
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int camera_id = 0;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++)
		{
			Camera.getCameraInfo(i, cameraInfo);
			if ((numberOfCameras == 1) && (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT))
			{
				camera_id = i;
				break;
			}
		}
		//collect supported capture resolutions
		ArrayList<MediaCaptureConfig.CaptureVideoResolution> list = new ArrayList<MediaCaptureConfig.CaptureVideoResolution>();
		if(CamcorderProfile.hasProfile(camera_id, 1008))
			list.add(MediaCaptureConfig.CaptureVideoResolution.VR_3840x2160);
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_1080P))
			list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1920x1080);
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_720P))
			list.add(MediaCaptureConfig.CaptureVideoResolution.VR_1280x720);
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P))
			list.add(MediaCaptureConfig.CaptureVideoResolution.VR_720x480);
		list.add(MediaCaptureConfig.CaptureVideoResolution.VR_320x240);
		list.add(MediaCaptureConfig.CaptureVideoResolution.VR_176x144);

		mConfig.setVideoSupportedRes(list);
		supportedRes = "";
		for (MediaCaptureConfig.CaptureVideoResolution prsize : list){
			supportedRes += " " + mConfig.getVideoWidth(prsize) + "x" + mConfig.getVideoHeight(prsize) + ";";
        }
		Log.v("=init_cam_defaults VideoSupportedRes2=" + supportedRes);
	}

	private void load_defaults()
    {
		// Build.VERSION.SDK is parsed from its string form; below Ice Cream Sandwich plain AAC is
		// chosen, otherwise AAC_ELD.
		int audioEncoder = Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ICE_CREAM_SANDWICH ? MediaRecorder.AudioEncoder.AAC
				: MediaRecorder.AudioEncoder.AAC_ELD;

		int videoEncoder = 1;  //.h264

		// The configured bitrate is multiplied by 1000 here, the same scaling
		// calc_max_duration_for_restart uses.
		VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), mConfig.getVideoBitrate()*1000, mConfig.getVideoOrientation());

		// Configures the shared SessionBuilder singleton; Open calls load_defaults before
		// session_builder.build(), so the session picks up this context, config and callback.
		SessionBuilder.getInstance()
				.setContext(mContext)
				.setConfig(mConfig)
				.setInternalDataCallback(this)
				.setAudioEncoder(audioEncoder)
				.setVideoEncoder(videoEncoder)
				.setVideoQuality(videoQuality);

    }
	//--------------------------------------------------------------------------------
	public MediaCapture(Context context, AttributeSet attr)
	{
		// Order matters: mConfig must exist before init_cam_defaults stores the supported
		// resolutions in it, and the handler is created on the constructing thread's looper.
		super(context, attr);
        MLog.app = context;
		Log = new MLog(TAG, LOG_LEVEL);
        Log.v("=>MediaCapture(context=" + context + ", attr=" + attr);
        mContext = context;
        fillPackageName();

        mConfig = new MediaCaptureConfig();
		init_cam_defaults();

		//----------------------------------------------------------------------------------
		mIS_WINDOW = true;
		statePlayer = CaptureState.Closed;  // Set Initial state to 'Closed'
		handler_msg = new MediaCaptureHandler();

		//----------------------------------------------------------------------------------
		if(mIS_WINDOW)
		{
        }

	}
	//--------------------------------------------------------------------------------
	public MediaCapture(Context context, AttributeSet attr, boolean is_window)
	{
		// Unlike the two-argument constructor, attr is only logged and not passed to the
		// superclass.
		super(context);
		MLog.app = context;
		Log = new MLog(TAG, LOG_LEVEL);
		Log.v("=>MediaCapture(context=" + context + ", attr=" + attr + " is_window="+is_window);
		mContext = context;
		fillPackageName();

		mConfig = new MediaCaptureConfig();

		init_cam_defaults();

		//----------------------------------------------------------------------------------
		mIS_WINDOW = is_window;
		statePlayer = CaptureState.Closed;  // Set Initial state to 'Closed'
		handler_msg = new MediaCaptureHandler();

		//----------------------------------------------------------------------------------
		if(mIS_WINDOW)
		{
		}

	}
	//--------------------------------------------------------------------------------------------------------
	public MediaCaptureConfig getConfig()  //return current config of MediaCapture for changing by user
	{
		return mConfig;
	}
	//--------------------------------------------------------------------------------
	public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback)
	{
        Log.i("=>Open " + this);
        if(mCaptureThread!=null)
        {
            Log.e("<=Open err(-1) " + this);
            return -1;
        }

		if(config!=null)
			mConfig = new MediaCaptureConfig(config);  //update existing config with new settings

		USE_RTSP_SERVER=false;
		if(mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
		{
			USE_RTSP_SERVER=true;
		}
		Log.i("=Open USE_RTSP_SERVER:" + USE_RTSP_SERVER  +" StreamType:"+  mConfig.getStreamType());

		captureWorker = new MediaCaptureWorker(this, false);

		//---------------------------------------------------------------------------------
        mCallback = callback;
		load_defaults(); //load data,video,audio to internal parts (for GLSurfaceView, session, hls/rtmp streaming)

		// create the preview surface once the layout is measured
		ViewTreeObserver vto = this.getViewTreeObserver();
		// The listener removes itself on its first call, so the GLSurfaceView and renderer are
		// created only once per registration.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			//----------------------------------------------------------------------------------
			@Override
			public void onGlobalLayout()
			{
                MediaCapture.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				int srcW =  MediaCapture.this.getMeasuredWidth();
				int srcH = MediaCapture.this.getMeasuredHeight();

				boolean is_land = true;
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					is_land = false;
				}
				Log.i("=Open OnGlobalLayoutListener srcW="+srcW+" srcH="+srcH + " orient land="+is_land);

				// Swaps the measured size when the configured rotation does not match the screen
				// orientation, so the aspect comparison below uses the video's axes. With
				// ROTATION_0 in portrait, 1080x1920 becomes 1920x1080.
				if ( ( mConfig.getVideoOrientation() == Surface.ROTATION_0 && !is_land) ||
						( mConfig.getVideoOrientation() != Surface.ROTATION_0 && is_land)) {
					int tw = srcW ;
					srcW = srcH;
					srcH = tw;
				}

				int baseW = mConfig.getVideoWidth();
				int baseH = mConfig.getVideoHeight();
				Log.i("=Open surface aspect preview baseW="+baseW+" baseH="+baseH);
				double baseRatio = (double) baseW / (double) baseH;
				double actualRatio = (double) srcW / (double) srcH;
				int width = 0;
				int height = 0;
				mSurfaceView2 = new GLSurfaceView(mContext);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

				// Letterboxes to the video aspect: for a 1000x500 area and 1280x720 video, 2.0 >
				// 1.78 so height stays 500 and width becomes 888, with (1000-888)/2 = 56 px
				// margins each side; otherwise width is kept and height is derived.
				if (actualRatio > baseRatio) {//fixht
					height = srcH;
					width = (int) ((double) height * baseRatio);
				}
				else {//fixw
					width = srcW;
					height = (int) ((double) width / baseRatio);
				}
				params.width = width;
				params.height = height;
				params.gravity = Gravity.CENTER;
				params.setMargins((srcW - width)/2, 0, (srcW - width)/2, 0);
				Log.i("=Open surface aspect newW="+width+" newH="+height);

				MediaCapture.this.addView(mSurfaceView2, params);
				Log.d("=Open mSurfaceView2="+mSurfaceView2);

				// GLSurfaceView requires the client version to be chosen before setRenderer, and
				// the render mode to be set after it.
				mSurfaceView2.setEGLContextClientVersion(2);     // select GLES 2.0

				mRenderer = new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);
				mSurfaceView2.setRenderer(mRenderer);
				// Frames are drawn only on requestRender, which onFrameAvailable calls for each
				// new camera frame.
				mSurfaceView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			}
		});

		//---------------------------------------------------------------------------------
		//init session builder
		SessionBuilder session_builder = SessionBuilder.getInstance();
		try
		{
			// An IOException is only printed, leaving session as it was while Open still returns
			// 0.
			session = session_builder.build();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		//---------------------------------------------------------------------------------------------------------
        mCaptureThread = new Thread(captureWorker,"MediaCaptureThread");
		// The thread is started before the wait so the worker can signal; Open then holds its lock
		// until that signal arrives.
		mCaptureThread.start();
		waitStartOpenThread.wait("Wait start open thread... ");

        Log.i("<=Open "+this);
		return 0;
	}
	//--------------------------------------------------------------------------------
	public synchronized void Close()
	{
		Log.i("=>Close");
		stopRec(0, 0);

		//release audio capture
		if(audioCapture!=null)
		{
			audioCapture.stop();
			audioCapture.release();
			audioCapture = null;
		}

		if(mCaptureThread!=null&& captureWorker!=null)
		{
			// A thread that is already dead with no player instance is not joined; the view is
			// still removed below.
			if(!mCaptureThread.isAlive() && captureWorker!=null && captureWorker.player_inst[0]==0)
			{
				Log.e("=Close. Worker already ended.");
			}
			else
			{
				// The worker reads finish to end; the loop checks every 100 ms and ends once
				// player_inst[0] is 0 or the worker resets finish.
				captureWorker.finish = true;
				try
				{
					Log.e("join to worker thread...");

					//poll until the worker releases the player
					do {
						Thread.sleep(100);
					} while(captureWorker.player_inst[0]!=0 && captureWorker.finish);
				}
				catch (Exception e)
				{
					Log.e("Problem stopping thread: " + e);
				}
			}
			// Clearing these lets Open run again.
			mCaptureThread = null;
			captureWorker = null;

			if(mSurfaceView2!=null)
			{
				removeView(mSurfaceView2);
				mSurfaceView2 = null;
			}

			Log.i("<=Close");
			return;
		}
		Log.e("<=Close. No closing due: " + mCaptureThread + "," + captureWorker);
	}
	public CaptureState getState()
	{
		return statePlayer;
	}
	public int getRTMPStatus()
	{
		// Returns the shared static status, so all instances report the same value.
		last_rtmp_status = sRTMP_STATUS;
		return last_rtmp_status;
	}
	public int getRECStatus()
	{
		last_rec_status = sREC_STATUS;
		return last_rec_status;
	}
	public long getDuration()
	{
		return m_last_duration;
	}
	public int getVideoPackets()
	{
		// These stream statistics read the StreamThread's queues and counters and return 0 when no
		// stream thread is running.
		if(is_streaming_started())
			return rtmp_thread.listFrames_v.size();

		return 0;
	}
	public int getAudioPackets()
	{
		if(is_streaming_started())
			return rtmp_thread.listFrames_a.size();

		return 0;
	}
	public long getLastVideoPTS()
	{
		if(is_streaming_started())
			return rtmp_thread.last_pts_video;

		return 0;
	}
	public long getLastAudioPTS()
	{
		if(is_streaming_started())
			return rtmp_thread.last_pts_audio;

		return 0;
	}
	public int getStatReconnectCount()
	{
		if(is_streaming_started())
			return rtmp_thread.nstat_reconnect_count;

		return 0;
	}

	public synchronized void Start()
	{
		Log.i("=>Start");
		if(!mConfig.isRecording() && ! mConfig.isStreaming() && ! mConfig.isTranscoding())
		{
			Log.e("<=Start config all stopped");
			return;
		}
		if(audioCapture!=null)
		{
			audioCapture.start();
		}
		startRec();
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;
		Log.i("<=Start");
	}
	public synchronized void Stop()
	{
		Log.i("=>Stop");
		stopRec(1, 0);
		statePlayer = CaptureState.Stopped;
		is_statePlayer_changed = true;
		if(audioCapture!=null)
		{
			audioCapture.release();
			audioCapture = null;
		}
		Log.i("<=Stop");
	}
	public synchronized void StartStreaming()
	{
		Log.i("=>StartStreaming");
		mConfig.setStreaming(true);
		// When nothing is capturing, the other two output flags are cleared so only streaming
		// starts. While capturing, only the thread object is created, and OnMediaCodecFrame starts
		// it on the next key frame.
		if(!isRec())
		{
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		}
		else
		if(rtmp_thread == null)
		{
			rtmp_thread = new StreamThread();
		}
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;
		Log.i("<=StartStreaming");
	}
	public synchronized void StopStreaming()
	{
		Log.i("=>StopStreaming");
		mConfig.setStreaming(false);
		if(rtmp_thread != null)
		{
			rtmp_thread.stop(10000);
		}
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding())
		{
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming");
	}
	public synchronized void StartRecording()
	{
		Log.i("=>StartRecording");
		mConfig.setRecording(true);
		// Same pattern as StartStreaming: a fresh capture records only, while a running capture
		// gets a RecThread started on the next key frame.
		if(!isRec())
		{
			mConfig.setStreaming(false);
			mConfig.setTranscoding(false);
			startRec();
		}
		else
		if(rec_thread == null)
		{
			rec_thread = new RecThread();
		}
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;

		Log.i("<=StartRecording");
	}
	public synchronized void StopRecording()
	{
		Log.i("=>StopRecording");
		mConfig.setRecording(false);
		if(rec_thread != null)
		{
			rec_thread.stop(10000);
		}
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding())
		{
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopRecording");
	}
	public synchronized void StartTranscoding()
	{
		Log.i("=>StartTranscoding");
		mConfig.setTranscoding(true);
		// Same pattern for the transcoder, which is built with the current context, config and
		// callback.
		if(!isRec())
		{
			mConfig.setStreaming(false);
			mConfig.setRecording(false);
			startRec();
		}
		else
		if(trans_thread == null)
		{
			trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
		}
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;

		Log.i("<=StartTranscoding");
	}
	public synchronized void StopTranscoding()
	{
		Log.i("=>StopTranscoding");
		mConfig.setTranscoding(false);
		if(trans_thread != null)
		{
			trans_thread.stop();
		}
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding())
		{
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopTranscoding");
	}

	/**
	 * A one-shot signal: notify sets a flag so a notify that comes before wait is not lost, and
	 * wait clears it, so each notify releases one wait. Interrupts are swallowed and the method
	 * always returns true.
	 */
	public static class WaitNotify
	{
		private Object monitor = new Object();
		private boolean wasSignalled = false;
		public Object getObject()
		{
			return monitor;
		}
		public boolean wait(String text)
		{
			synchronized (monitor)
			{
				boolean ret = true;

				while (!wasSignalled) {
					try
					{
						MediaCapture.Log.e(text);
						monitor.wait();
						ret = true;
					}
					catch(InterruptedException e)
					{

					}

				}
				// Clear the signal and carry on
				wasSignalled = false;
				return ret;
			}
		}
		protected void notify(String text)
		{
			synchronized (monitor)
			{
				wasSignalled = true;
				monitor.notifyAll();
				MediaCapture.Log.e(text);
			}
		}
	}
	//--------------------------------------------------------------------------------
	public static String get_clip_str(long val)
	{
		// Formats whole seconds as HH:MM:SS with a frame field that is always 0, e.g. 3725 gives
		// "01:02:05:00"; -1 gives null.
		if (val == -1) return null;

		String ret = "";
		long hour = val / 3600;
		long min = (val - hour * 3600) / 60;
		long sec = (val - hour * 3600 - min * 60);
		int frame = 0;
		ret = String.format("%02d:%02d:%02d:%02d", hour, min, sec, frame);
		return ret;
	}
	public static String get_clip_str2(long val)
	{
		// 3725 gives "01:02:05"; -1 gives null.
		if(val==-1) return null;
		String ret = "";
		long hour = val/3600;
		long min = (val - hour*3600)/60;
		long sec = (val - hour*3600 - min*60);
		ret = String.format("%02d:%02d:%02d", hour, min, sec);
		return ret;
	}
	public static String get_clip_str3(long val)
	{
		// Drops the seconds, so 3725 gives "01:02"; -1 gives null.
		if(val==-1) return null;
		String ret = "";
		long hour = val/3600;
		long min = (val - hour*3600)/60;
		ret = String.format("%02d:%02d", hour, min);
		return ret;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	//new camera frame is available - request a render of the preview
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		// The view exists only after the first layout pass following Open;
		// GLSurfaceView.requestRender may be called from any thread.
		if(mSurfaceView2!=null)
		{
			mSurfaceView2.requestRender();
		}
	}

	//--------------------------------------------------------------------------------
	public void onPause()
	{
		Log.i("=>onPause");
		if(mSurfaceView2!=null)
		{
			// The pause notice is queued before onPause so the renderer sees it on its GL thread
			// while that thread is still running.
			mSurfaceView2.queueEvent(new Runnable() {
				@Override
				public void run() {
					// Tell the renderer that it's about to be paused so it can clean up.
					mRenderer.notifyPausing();
				}
			});
			mSurfaceView2.onPause();
		}
		Log.i("<=onPause");
	}
	public void onResume() {
		Log.i("=>onResume");
		if(mSurfaceView2!=null)
		{
			// After the GL thread resumes, the stored preview size is pushed to the renderer on
			// that thread.
			mSurfaceView2.onResume();
			//refresh the preview size after resume
			mSurfaceView2.queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
				}
			});
		}

		Log.i("<=onResume");
	}
	public void onStart()
	{
		Log.i("=>onStart");
		Log.i("<=onStart");
	}
	public void onStop()
	{
		Log.i("=>onStop");
		// Argument 0 stops the camera preview as well as all outputs and reports
		// CAP_SURFACE_DESTROYED.
		stopRec(0, 0);

		Log.i("<=onStop");
	}
	public void onDestroy()
	{
		Log.i("=>onDestroy");
		// Releases everything through Close, so the view can be opened again afterwards.
		Close();
		Log.i("<=onDestroy");
	}
	/**
	 * Used below SDK 21 to stop the session off the calling thread. When done it clears misRec and
	 * its own references, then posts MSG_APP_REC_STATE so the handler calls stopRec again, which
	 * now finds no pending stop and completes the rest.
	 */
	public class StopRecThread implements Runnable {
		@Override
		public void run() {
			Log.d("=>StopRecThread run()");
			if (!Thread.interrupted()) {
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
			msg.arg1 = MSG_APP_REC_STATE;
			handler_msg.sendMessage(msg);
			Log.d("<=StopRecThread run()");
		}
	}
	/**
	 * Runs on the looper of the thread that built the view; it carries out deferred stops and
	 * starts and surface setup.
	 */
	public class MediaCaptureHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			Log.v("handleMessage arg1=" + msg.arg1);
			switch (msg.arg1) {
				case MSG_APP_REC_STATE:
					// Finishes the deferred stop, restoring preview when the last stop requested
					// it.
					stopRec(misCamPreview ? 1 : 0, 0);
					break;
				case MSG_APP_ZOOM_STATE: {
					VideoStream stream = null;
					if (session != null && null != (stream = session.getVideoTrack())) {

						int zoomVal = 100;
						if (stream != null) {
							zoomVal = stream.getZoomVal();
						}

						// The zoom value is read and clamped to at least 100 but is not used
						// further here.
						if (zoomVal < 100) zoomVal = 100;

					}
				}
				break;
				case MSG_SET_SURFACE_TEXTURE:
					cameraSurfaceReady((SurfaceTexture)msg.obj);
					break;
				case MSG_APP_REC_STATE_START:
					// Restarts capture only if the view is still Started and an output is enabled;
					// the case falls through to default, which does nothing.
					if(statePlayer==CaptureState.Started && (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding()))
						startRec();
				default:
					break;
			}
		}
	}

	private boolean isRec() {
		return misRec;
	}
	void calc_max_duration_for_restart()
	{
		long Vbitrate = mConfig.getVideoBitrate()*1000;
		MAX_DURATION_RESTART_SEC = ((Integer.MAX_VALUE/(Vbitrate/8))*2/100)*95; //duration in seconds, 95% of the limit
		Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC="+MAX_DURATION_RESTART_SEC + " Vbitrate="+Vbitrate);
	}
	private static String getOutputSessionName(Context context,String path)
	{
		File mediaStorageDir = new File(context.getExternalFilesDir(null), path);

		// Create the storage directory if it does not exist
		if ( (! mediaStorageDir.exists()) && (!mediaStorageDir.mkdirs()))
		{
			if(! mediaStorageDir.isDirectory())
			{
				Log.e("failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String filename = mediaStorageDir.getPath()+ File.separator+"SESSION_"+ timeStamp;

		return filename;
	}


    int nFrameNumV = 0;
    int nFrameNumA = 0;
	/**
	 * Queues encoded frames from the capture callbacks and sends them over the network from its
	 * own thread. Header buffers must be set before the loop will connect, and the loop reconnects
	 * after any error except -999.
	 */
	public class StreamThread extends ThreadHelper
	{
		MediaStreaming lrv_stream = null;
		ByteBuffer lrv_firstbuffer = null;
		ByteBuffer lrv_firstbuffer_sec = null;
		public long last_pts_video = 0;
		public long last_pts_audio = 0;
		public int nstat_reconnect_count = 0;
		/**
		 * CopyOnWriteArrayList copies its array on every add and remove, so queue cost grows with
		 * the backlog; runt drops everything at 1500 video or 3000 audio entries.
		 */
		public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();   //thread safe
		public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();   //thread safe
		public int putSPSPPS(ByteBuffer encodedData)
		{
			// Copies the remaining bytes, so callers rewind the source first; the copy keeps its
			// position at the end after put.
			lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
			lrv_firstbuffer.put(encodedData);

			return 0;
		}
		public int putSPSPPS_sec(ByteBuffer encodedData)
		{
			lrv_firstbuffer_sec = ByteBuffer.allocate(encodedData.remaining());
			lrv_firstbuffer_sec.put(encodedData);

			return 0;
		}
		public int putVideo(VideoFrame vf)
		{
			listFrames_v.add(vf);
			return 0;
		}
		public int putAudio(AudioPacket af)
		{
			listFrames_a.add(af);
			return 0;
		}
		@Override
		public void runt()
		{
			Log.v("=>StreamThread runt");

			boolean isAudioEnabled = mConfig.isCaptureAudio();
			int samplingRate = mConfig.getAudioSamplingRate();


			VideoFrame vf = null;
			AudioPacket af = null;
			int v_frames = 0;
			while(is_started())  //running or starting
			{
				// Nothing can be sent until codec config has been given, because the stream header
				// is built from it.
				if(lrv_firstbuffer==null)
				{
					sleep(100);
					continue;
				}
				// Waits until there is at least one video frame and, with audio on, one audio
				// packet, so the heads can be compared for interleaving.
				if(listFrames_v.size()<0x01||(isAudioEnabled&&listFrames_a.size()<0x01))
				{
					sleep(10);
					continue;
				}
				//---------------------------------------------------------------------------------
				int err = 0;
				// Already connected: go straight to sending.
				if(lrv_stream!=null&&lrv_stream.isStarted())
				{
					//---------------------------------------------------------------------------------
				}
				else //---------------------------------------------------------------------------------
				{
					if(lrv_stream==null)
					{
						lrv_stream = new MediaStreaming();
					}

					// With the network off or status -999, frames are discarded every 100 ms; -999
					// is kept while any other status becomes -1.
					if(!sNETWORK_ON || (sRTMP_STATUS==-999))
					{
						if(sRTMP_STATUS!=-999)
							sRTMP_STATUS = -1;
						sleep(100);
						listFrames_v.clear();  //all buffered frames will be dropped
						listFrames_a.clear();  //all buffered frames will be dropped
						continue;
					}

					int video_bitrate = mConfig.getVideoBitrate();
					int mProfile = 2;
					int mSamplingRateIndex = 4;
					// Any rate missing from the table keeps index 4.
					for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
						if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == samplingRate) mSamplingRateIndex = i;
					int mChannel = mConfig.getAudioChannels();
					// Packs the audio config bits with a fixed profile 2, the sampling index of
					// samplingRate (4, 44100 Hz, for a rate not in the table) and the configured
					// channel count in bits 3 and up. With 2 channels at 44100 Hz that is
					// (2<<11)|(4<<7)|(2<<3) = 4096|512|16 = 4624.
					int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3);

					lrv_stream.setUrl(rtmp_url);
					lrv_stream.setServerType(mConfig.getStreamType());
					lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);
					if(mConfig.isUseSec())
					{
						lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth()+1, mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());
					}
					lrv_stream.setAudioParams(isAudioEnabled, samplingRate, mAudioConfig, (mConfig.getAudioFormat().equals("audio/g711-mlaw"))?65542:86018);
					// Every connect attempt, the first included, counts toward
					// nstat_reconnect_count.
					err = lrv_stream.start();
					nstat_reconnect_count++;
					// Status and CAP_ERROR are updated only when the code changes, so repeated
					// failures with the same code report once.
					if(sRTMP_STATUS!=(int)err)
					{
						sRTMP_STATUS = err;
						if(mCallback!=null && err!=0)
							mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
					}
					if(err!=0)
					{
						listFrames_v.clear();  //all buffered frames will be dropped
						listFrames_a.clear();  //all buffered frames will be dropped
						// A -5 result waits 10 s before retrying, any other error 2 s, with the
						// queues emptied so stale frames are not sent.
						if(sRTMP_STATUS==-5)
							sleep(10000);
						else
							sleep(2000);
						continue;
					}
					//drop the backlog collected while connecting
					if((listFrames_v.size())>100 || (listFrames_a.size())>100)
					{
						listFrames_v.clear();  //all buffered frames will be dropped
						listFrames_a.clear();  //all buffered frames will be dropped
						continue;
					}
				}

				// The header is written once per connection, before the first frame.
				if(!lrv_stream.isHead())
				{
					lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
				}

				vf = listFrames_v.get(0);
				af = (isAudioEnabled)?listFrames_a.get(0):null;

				long pts_v = vf.pts;
				long pts_a = (af!=null)?af.pts:Long.MAX_VALUE;
				int cnt_v = listFrames_v.size();
				int cnt_a = listFrames_a.size();

				if(0==(v_frames%100))
					Log.v("=stream thread put v_frames=" + v_frames + " pts_v=" + pts_v + " pts_a=" + pts_a + " vf.is_key=" + vf.is_key + " cnt_v="+cnt_v + " cnt_a="+cnt_a);

				//sync
				if(pts_v<pts_a)
				{
					af = null;
				}
				else
				{
					vf = null;
				}
				if(vf!=null)
				{
					last_pts_video =  vf.pts;
					err = lrv_stream.putVideo(vf);
					listFrames_v.remove(0);
					v_frames++;
				}
				if(af!=null)
				{
					last_pts_audio =  af.pts;
					err = lrv_stream.putAudio(af);
					listFrames_a.remove(0);
				}


				// Sizes were taken before the removal above; past the limit all queues are dropped
				// and -12 is reported.
				if(cnt_v>1500 || cnt_a>3000)   //frames count limited by memory
				{
					err = -12; //not enough memory

					listFrames_v.clear();  //all buffered frames will be dropped
					listFrames_a.clear();  //all buffered frames will be dropped
				}

				if(sRTMP_STATUS!=(int)err)
				{
					sRTMP_STATUS = err;
					if (mCallback != null && err != 0)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
				}
				// Stopping the stream sends the next loop into the connect branch, so every error
				// except -999 leads to a reconnect.
				if(err!=0 && err!=-999)
				{
					Log.e("=StreamThread runt sRTMP_STATUS err="+err);
					lrv_stream.stop();
				}
			}
			// Runs once is_started() turns false; the header buffers are cleared, so a restarted
			// thread needs new putSPSPPS calls.
			if(lrv_stream!=null)
			{
				lrv_stream.stop();
				lrv_stream = null;
			}
			listFrames_v.clear();  //all buffered frames will be dropped
			listFrames_a.clear();  //all buffered frames will be dropped
			lrv_firstbuffer = null;
			lrv_firstbuffer_sec = null;
			Log.v("<=StreamThread runt");
		}
	}
	//---------------------------------------------------------------------------------
	public class RecThread extends ThreadHelper
	{
		MediaRec lrv_stream = null;
		ByteBuffer lrv_firstbuffer = null;

		public long last_pts_video = 0;
		public long last_pts_audio = 0;
		public int nstat_reconnect_count = 0;
		public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>();   //thread safe
		public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>();   //thread safe
		public int putSPSPPS(ByteBuffer encodedData)
		{
			lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
			lrv_firstbuffer.put(encodedData);
			return 0;
		}
		public int putVideo(VideoFrame vf)
		{
			listFrames_v.add(vf);
			return 0;
		}
		public int putAudio(AudioPacket af)
		{
			listFrames_a.add(af);
			return 0;
		}
		private boolean FileComplete(String file_temp, String file)
		{
			File f = new File(file);
			File ft = new File(file_temp);
			boolean f_success = false;
			if(ft.exists())
			{
				if(ft.length()<30*1024)  //30KB
				{
					ft.delete();
				}
				else
					f_success = ft.renameTo(f);
			}
			Log.i("=FileComplete f="+f.getPath()+" f_success="+f_success);
			return f_success;
		}
		@Override
		public void runt()
		{
			Log.v("=>RecThread runt");

			boolean isAudioEnabled = mConfig.isCaptureAudio();
			int samplingRate = mConfig.getAudioSamplingRate();
			VideoFrame vf = null;
			AudioPacket af = null;
			int v_frames = 0;
			String filename = "";
			String filename_tmp = "";
			int rec_counter = 0;
			String filename_ext = "mp4";
			stat_duration = 0;
			stat_duration_total = 0;
			stat_file_size = 0;
			stat_file_size_total = 0;
			long pts0 = 0;
			// 4190109696 bytes is exactly 3996 MiB; exceeding it forces a new file whatever the
			// split flags say.
			long max_file_size = 4190109696L;

			while(is_started())  //running or starting
			{
				if(lrv_firstbuffer==null)
				{
					sleep(100);
					continue;
				}
				if(listFrames_v.size()<0x01||(isAudioEnabled&&listFrames_a.size()<0x01))
				{
					sleep(10);
					continue;
				}
				//---------------------------------------------------------------------------------
				int err = 0;
				if(lrv_stream!=null&&lrv_stream.isStarted())
				{
					//---------------------------------------------------------------------------------
				}
				else //---------------------------------------------------------------------------------
				{
					if(lrv_stream==null)
					{
						lrv_stream = new MediaRec();
					}

					// Only -999 or -5 blocks opening: -999 is kept and waits again, while -5
					// becomes -1 after a 100 ms pause so the next loop retries.
					if(!(sREC_STATUS==-999 || sREC_STATUS == -5)) //local file error
					{

					}
					else
					{
						if(sREC_STATUS!=-999)
							sREC_STATUS = -1;
						sleep(100);
						listFrames_v.clear();  //all buffered frames will be dropped
						listFrames_a.clear();  //all buffered frames will be dropped
						continue;
					}
					// Per-file counters restart for every new file; the totals keep growing for
					// the run.
					pts0 = 0;
					stat_duration = 0;
					stat_file_size = 0;

					int video_bitrate = mConfig.getVideoBitrate();
					int mProfile = 2;
					int mSamplingRateIndex = 4;
					for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
						if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == samplingRate) mSamplingRateIndex = i;
					int mChannel = mConfig.getAudioChannels();
					// Same packing as the streaming thread: profile 2, the sampling index, channels
					// in bits 3 and up, so 2 channels at 44100 Hz give 4624.
					int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel << 3);
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

					mConfig.getRecordPath();
					if(USE_RTSP_SERVER)
					{
						filename_ext = "mkv";
					}
					else
					{
						filename_ext = "mp4";
					}
					// Example: path "/r", prefix "cap", counter 0 gives "/r/cap_<stamp>_0.mp4" and
					// the temporary "/r/.cap_<stamp>_0.mp4"; mkv is used with the RTSP server. The
					// counter keeps names distinct when two files open in the same second.
					filename = String.format("%s/%s_%s_%d.%s", mConfig.getRecordPath(), mConfig.getRecordPrefix(), timeStamp, rec_counter, filename_ext);
					filename_tmp = String.format("%s/.%s_%s_%d.%s", mConfig.getRecordPath(), mConfig.getRecordPrefix(), timeStamp, rec_counter, filename_ext);
					rec_counter++;
					Log.i("=RecThread filename=" + filename + " filename_tmp=" + filename_tmp);

					lrv_stream.setUrl(filename_tmp);
					stat_file_name = filename;

					lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);
					lrv_stream.setAudioParams(isAudioEnabled, samplingRate, mAudioConfig, (mConfig.getAudioFormat().equals("audio/g711-mlaw"))?65542:86018);
					err = lrv_stream.start();  //save from h264 -> h264+aac
					nstat_reconnect_count++;
					// The clear-and-retry branch sits inside the status-change check, so it runs
					// only when err differs from the stored sREC_STATUS.
					if(sREC_STATUS!=(int)err)
					{
						sREC_STATUS = err;
						if(err!=0)
						{
							if(mCallback!=null && err!=0)
								mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
							listFrames_v.clear();  //all buffered frames will be dropped
							listFrames_a.clear();  //all buffered frames will be dropped
							sleep(2000);
							continue;
						}
					}
					//drop the backlog collected while opening the file
					if((listFrames_v.size())>100 || (listFrames_a.size())>100)
					{
						listFrames_v.clear();  //all buffered frames will be dropped
						listFrames_a.clear();  //all buffered frames will be dropped
						continue;
					}
				}

				// The header and CAP_RECORD_STARTED come once per file, before its first frame.
				if(!lrv_stream.isHead())
				{
					lrv_stream.putHeaderVideo(lrv_firstbuffer);
					if(mCallback!=null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED));

				}

				vf = listFrames_v.get(0);
				af = (isAudioEnabled)?listFrames_a.get(0):null;

				long pts_v = vf.pts;
				long pts_a = (af!=null)?af.pts:Long.MAX_VALUE;

				int cnt_v = listFrames_v.size();
				int cnt_a = listFrames_a.size();

				if(0==(v_frames%100))
					Log.v("=rec thread put v_frames=" + v_frames + " pts_v=" + pts_v + " pts_a=" + pts_a + " vf.is_key=" + vf.is_key + " cnt_v="+cnt_v + " cnt_a="+cnt_a);
				//sync
				if(pts_v<pts_a)
				{
					af = null;
				}
				else
				{
					vf = null;
				}
				if(vf!=null)
				{
					// The first video frame of a file sets pts0; later frames set the duration
					// from it. With pts0 1000 and vf.pts 4500, stat_duration is 3500 ms and the
					// total grows by the change since the last frame.
					if(pts0!=0)
					{
						long dprev = stat_duration;
						stat_duration = vf.pts-pts0;
						stat_duration_total += (stat_duration-dprev);
					}
					else
					{
						pts0 = vf.pts;
					}
					last_pts_video =  vf.pts;
					err = lrv_stream.putVideo(vf);
					listFrames_v.remove(0);
					v_frames++;

					// After putVideo the buffer is rewound so remaining counts the whole frame
					// buffer.
					vf.framebuf.rewind();
					stat_file_size += vf.framebuf.remaining();
					stat_file_size_total += vf.framebuf.remaining();
				}
				if(af!=null)
				{
					last_pts_audio =  af.pts;
					err = lrv_stream.putAudio(af);
					listFrames_a.remove(0);
					af.bb.rewind();
					stat_file_size += af.bb.remaining();
					stat_file_size_total += af.bb.remaining();
				}


				if(cnt_v>1500 || cnt_a>3000)   //frames count limited by memory
				{
					err = -12; //not enough memory

					listFrames_v.clear();  //all buffered frames will be dropped
					listFrames_a.clear();  //all buffered frames will be dropped
				}

				if(sREC_STATUS!=(int)err)
				{
					sREC_STATUS = err;
					if(mCallback!=null && err!=0)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
				}
				// On error the file is closed and finalised; the next loop sees the stream stopped
				// and opens a new file.
				if(err!=0 && err!=-999)
				{
					Log.e("=RecThread runt sREC_STATUS err="+err);
					lrv_stream.stop();
					if(FileComplete(filename_tmp, filename))
						stat_file_name_stopped = stat_file_name;
					else
						stat_file_name_stopped = "";
				}

				//split the recording by time or by size
				if(0!=(mConfig.getRecordFlags()&PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) &&
						(mConfig.getRecordSplitTime()>=10) &&
						(mConfig.getRecordSplitTime()<(stat_duration/1000)))
				{
					Log.i("=RecThread file getRecordFlags()="+mConfig.getRecordFlags() + " mConfig.getRecordSplitTime()="+mConfig.getRecordSplitTime() + " stat_duration="+(stat_duration/1000));
					lrv_stream.stop();
					if(FileComplete(filename_tmp, filename))
						stat_file_name_stopped = stat_file_name;
					else
						stat_file_name_stopped = "";
					if(mCallback!=null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));
					sleep(1);
					continue;
				}
				else
				if(0!=(mConfig.getRecordFlags()&PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE)) &&
									(mConfig.getRecordSplitSize()>0) &&
									((mConfig.getRecordSplitSize()-1)<(stat_file_size/1024/1024)) ||
				                    (stat_file_size>max_file_size))
				{
					Log.i("=RecThread file stat_file_size="+stat_file_size + " max_file_size="+max_file_size +" getRecordFlags()="+mConfig.getRecordFlags() + " mConfig.getRecordSplitSize()="+mConfig.getRecordSplitSize() + " stat_file="+(stat_file_size/1024/1024));
					lrv_stream.stop();
					if(FileComplete(filename_tmp, filename))
						stat_file_name_stopped = stat_file_name;
					else
						stat_file_name_stopped = "";
					if(mCallback!=null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));

					sleep(1);
				}
			}
			// CAP_RECORD_STOPPED is sent only if a file was still open when the loop ended.
			boolean is_notify = false;
			if(lrv_stream!=null)
			{
				is_notify = lrv_stream.isStarted();
				lrv_stream.stop();
				lrv_stream = null;
			}
			if(FileComplete(filename_tmp, filename))
				stat_file_name_stopped = stat_file_name;
			else
				stat_file_name_stopped = "";
			if(mCallback!=null && is_notify)
				mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));

			listFrames_v.clear();  //all buffered frames will be dropped
			listFrames_a.clear();  //all buffered frames will be dropped
			lrv_firstbuffer = null;
			Log.v("<=RecThread runt");
		}
	}
	//-------------------------------------------------------------------------------------------------------
	private synchronized boolean startRec()
	{
        if(isRec())
		{
			return false;
		}
		if(!is_surface_ready) {
			Log.w("<=startRec is_surface_ready surface is not ready yet");
			return false;
		}
		// Resets the duration so OnUpdateDuration's restart check counts from this start.
		m_last_duration = 0;
		last_rtmp_status = -1;
		calc_max_duration_for_restart();

		//============================================================
		rtmp_url = mConfig.getUrl();
		mstart_time = SystemClock.elapsedRealtime();
		mstart_time_stat = SystemClock.elapsedRealtime();
		mstart_pts = 0;
		mstart_pts_a = 0;
        //-------------------------------------------------------------------------
		VideoStream stream = session.getVideoTrack();
		if(stream==null) return false;
		sRECORDING_ON = true;
        sRTMP_STATUS = -1;
        sREC_STATUS = -1;
        String sSessionName = getOutputSessionName(mContext, "mediacapture");
        Session.SetSessionName(sSessionName);
        Session.SetClipin(0);

        // Thread objects are kept across restarts only while their output stays enabled; a
        // disabled output's object is dropped here.
        if(mConfig.isStreaming())
        {
            if(rtmp_thread==null) {
                rtmp_thread = new StreamThread();
            }
        }
        else
        rtmp_thread = null;
        if(mConfig.isRecording())
        {
            if(rec_thread==null) {
                rec_thread = new RecThread();
            }
        }
        else
        rec_thread = null;

        if(mConfig.isTranscoding())
        {
            if(trans_thread==null) {
                trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
            }
        }
        else
        trans_thread = null;

		// At SDK 21 and above the renderer feeds the encoder; below it the session sends to the
		// loopback address on ports 7700/7701.
		if(Build.VERSION.SDK_INT>= MNEW_VERSION)
		{
			mRenderer.startRecord();
		}
		else
		{
			try
			{
				session.setDestination(InetAddress.getByName("127.0.0.1"));
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
			}
			catch (UnknownHostException e1)
			{
				e1.printStackTrace();
			}
            stream.setDestinationAddress(session.getDestination());
            stream.setDestinationPorts(7700, 7701);

			try
			{
				stream.generateSessionDescription();
			}
			catch (IllegalStateException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}

			//---------------------------------------------------------------------------
			try
			{
				session.start();
				//separate audio capture for the RTSP server
				if(mConfig.isCaptureAudio() && (mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()))
				{
					audioCapture = new AudioEncoderCore(mContext, mConfig, MediaCapture.this, mCallback);
					audioCapture.start();
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Set even if the session start above threw, since those exceptions are only printed.
		misRec = true;

		return true;
	}
    //-------------------------------------------------------------------------------------------------------
    boolean is_streaming_started()
    {
        if(rtmp_thread==null)
            return false;
        return rtmp_thread.is_started();
    }
    boolean is_recording_started()
    {
        if(rec_thread==null)
            return false;
        return rec_thread.is_started();
    }
    boolean is_transcoding_started()
    {
        if(trans_thread==null)
            return false;
        return trans_thread.is_started();
    }

	//-------------------------------------------------------------------------------------------------------
	long m_apts_prev=0;
	/**
	 * Reset whenever codec config arrives, so audio pts tracking and the format check start over
	 * with each new encoder.
	 */
	Boolean m_is_aac=null;

	private synchronized boolean stopRec(int is_cam_preview_in, int wait)
	{
		if(mSurfaceView2!=null && mRenderer!=null)
		{
			boolean is_cam = (is_cam_preview_in == 1);

			// Below SDK 21 the session is always stopped and the preview rebuilt; at 21 and above
			// only when the preview mode changes.
			boolean is_cam_changed = (Build.VERSION.SDK_INT < MNEW_VERSION || (is_cam != misCamPreview));
			misCamPreview = (is_cam_preview_in == 1);
			// Below SDK 21 the stop runs on a StopRecThread; this call returns false and the
			// handler calls stopRec again when that thread finishes.
			if (isRec() && t_rec_stop_thread == null && Build.VERSION.SDK_INT < MNEW_VERSION) {
				t_rec_stop_thread = new StopRecThread();
				t_rec_stop = new Thread(t_rec_stop_thread);
				t_rec_stop.start();
			}
			if (t_rec_stop_thread != null) {
				if (wait != 0) {
					while (t_rec_stop != null) {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				return false;
			}
			misRec = false;
			if (session == null) return false;

			//handle preview or streamer
			if (is_cam_changed) {
				session.stop();
			}

			Log.v("stopRec is_cam_preview=" + is_cam_preview_in);

			if (Build.VERSION.SDK_INT >= MNEW_VERSION) {
				mRenderer.stopRecord();
				// Muxers 1 and 2 are fetched from the session; each one still running is stopped,
				// and number 2 is paused first.
				MP4Muxj mp4hrv = session.GetMP4Mux(1);
				MP4Muxj mp4lrv = session.GetMP4Mux(2);
				if (mp4hrv != null)
				{
					if (mp4hrv.IsStarted()) {
						mp4hrv.stop();
					}
				}
				if (mp4lrv != null) {
					if (mp4lrv.IsStarted()) {
						mp4lrv.pause();
						mp4lrv.stop();
					}
				}

			}
			// Each worker leaves its loop, closes its output and clears its queues.
			if (rtmp_thread != null) rtmp_thread.stop(10000);
			if (rec_thread != null) rec_thread.stop(10000);
			if (trans_thread != null) trans_thread.stop();

			VideoStream stream = session.getVideoTrack();
			if (stream == null) return false;

			if (is_cam_changed) {
				// Preview mode pushes the stored preview size to the renderer and prepares the
				// stream preview; otherwise the stream preview is stopped.
				if(is_cam_preview_in == 1 && mSurfaceView2!=null)
				{
					mRenderer.setCameraPreviewSize(widthSurface,heightSurface);
					try {
						stream.prepare_preview();
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				else {
					stream.stop_preview();
				}
			}

			sRECORDING_ON = false;
			// Clearing the config buffers means workers cannot restart until the encoder sends new
			// config data.
			bbspspps = null;
			bbspspps_sec = null;
			if (is_cam_preview_in == 0 && mCallback != null)
				mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));

			// A restart requested by OnUpdateDuration starts capture again only when preview is
			// kept.
			if (misRestart) {
				misRestart = false;
				if (is_cam_preview_in != 0)
					startRec();
			}

			return true;
		}
		return false;
	}


	//--------------------------------------------------------------------------------------------------------------
	@Override   //internal callback from MediaCaptureEncoder, encodedData - received frame from onOutputBufferAvailable
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
	{
        if(0==stream_type && (0!=(bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)))  //sps,pps
		{
			// The secondary encoder is recognised by width equal to the secondary width plus 1,
			// the same offset given to setVideoParams_sec.
			if(mConfig.isUseSec() && (mConfig.getSecVideoWidth()+1==width))  //cfg data for secondary stream
			{
				bbspspps_sec = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);

				bbspspps_sec.put(result, encodedData.position(), bufferInfo.size);
			}
			else
			{
				bbspspps = ByteBuffer.allocate(encodedData.remaining());

				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);

				bbspspps.put(result, encodedData.position(), bufferInfo.size);
			}

			m_apts_prev = 0;
			m_is_aac = null;

			return;
		}
		boolean sps_ready;

		// With a secondary stream, frames are not forwarded until both config buffers have
		// arrived.
		sps_ready = (bbspspps!=null);
		if(mConfig.isUseSec())
		{
			sps_ready = ((bbspspps!=null) && (bbspspps_sec!=null));
		}
		// Workers start only on a key frame, so each output begins with a frame that decodes on
		// its own; each gets the primary config rewound before copying.
		if((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0 && sps_ready)
		{
			if(rtmp_thread!=null && mConfig.isStreaming() && (!rtmp_thread.is_started()))
			{
				bbspspps.rewind();
				rtmp_thread.putSPSPPS(bbspspps);
				if(bbspspps_sec!=null) {
					bbspspps_sec.rewind();
					rtmp_thread.putSPSPPS_sec(bbspspps_sec);
				}
				rtmp_thread.start();
			}
			if(rec_thread!=null && mConfig.isRecording() && (!rec_thread.is_started())) {
				bbspspps.rewind();
				rec_thread.putSPSPPS(bbspspps);
				rec_thread.start();
			}
			if(trans_thread!=null && mConfig.isTranscoding() && (!trans_thread.is_started())) {
				bbspspps.rewind();
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}
		}
		if(!sps_ready) {
			return;
		}
		if(!(is_streaming_started() || is_recording_started() || is_transcoding_started()))
        {
            return;
        }
		// Set from the first frame, video or audio, that arrives while an output is running;
		// startRec resets it to 0.
		if(mstart_pts==0)
		{
			mstart_pts = (bufferInfo.presentationTimeUs/1000);
		}

        // The transcoder receives primary-width video only, as its own copy.
        if(0==stream_type && trans_thread!=null && is_transcoding_started() && width==mConfig.getVideoWidth())
        {
            byte[] result = new byte[encodedData.remaining()];
            encodedData.duplicate().get(result);

            VideoFrame lrv_vf = new VideoFrame();
            lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
            lrv_vf.framebuf.put(result, encodedData.position(),bufferInfo.size);
            lrv_vf.frame_size = bufferInfo.size;
            lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0;
            lrv_vf.width = width;
            lrv_vf.pts = (bufferInfo.presentationTimeUs/1000)-mstart_pts;
            if(lrv_vf.pts<0)
                lrv_vf.pts = 0;
            trans_thread.putFrame(lrv_vf);
        }

		// The stream thread gets every video frame including secondary-width ones, while the
		// recorder only takes primary-width frames; each gets a separate buffer.
		if(0==stream_type)  //video
        {
            byte[] result = new byte[encodedData.remaining()];
            encodedData.duplicate().get(result);
            if(is_streaming_started())
            {
                VideoFrame lrv_vf = new VideoFrame();
                lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
                lrv_vf.framebuf.put(result, encodedData.position(),bufferInfo.size);
                lrv_vf.frame_size = bufferInfo.size;
                lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0;
                lrv_vf.width = width;
                lrv_vf.pts = (bufferInfo.presentationTimeUs/1000)-mstart_pts;
                if(lrv_vf.pts<0)
                    lrv_vf.pts = 0;
                rtmp_thread.putVideo(lrv_vf);
            }

            if(is_recording_started() && (width==mConfig.getVideoWidth()))
            {
				encodedData.rewind();

                VideoFrame lrv_vf = new VideoFrame();
                lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());
                lrv_vf.framebuf.put(result, encodedData.position(),bufferInfo.size);
                lrv_vf.frame_size = bufferInfo.size;
                lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME)!=0;
                lrv_vf.width = width;
                lrv_vf.pts = (bufferInfo.presentationTimeUs/1000)-mstart_pts;
                if(lrv_vf.pts<0)
                    lrv_vf.pts = 0;
                rec_thread.putVideo(lrv_vf);
            }
        }
        else  //audio
        {

			byte[] result = null;
			// The AAC check is cached until the next codec config resets it.
			if(m_is_aac == null){
				m_is_aac = mConfig.getAudioFormat().equals("audio/mp4a-latm");
			}

			if(m_is_aac) {
				result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
			}

			// The offset is half the first audio packet's delay after mstart_pts. First audio at
			// 1060 with mstart_pts 1000 gives an offset of 30 and apts 30; a computed 0 becomes
			// -1, so that packet gets apts 1 instead of 0.
			if(mstart_pts_a==0)
				mstart_pts_a = ((bufferInfo.presentationTimeUs/1000)-mstart_pts)/2;//avoid packet with the same pts = 0
			if(mstart_pts_a==0)
				mstart_pts_a = -1;

			long apts = (bufferInfo.presentationTimeUs/1000)-mstart_pts - mstart_pts_a;
			if(apts<0) apts = 0;
			long apts_delta = apts-m_apts_prev;
			m_apts_prev = apts;

            // Audio is queued only when the width argument equals the configured video width.
            if(is_streaming_started() && (width==mConfig.getVideoWidth()))
            {
				AudioPacket lrv_af = new AudioPacket();
                lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
				// AAC data is copied from the array snapshot at bufferInfo.offset; other formats
				// read the backing array, so those buffers must be array-backed.
				if(m_is_aac) {
					lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
				}
				else
					lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);


                lrv_af.pts = apts;
                rtmp_thread.putAudio(lrv_af);
            }
            if(is_recording_started() && (width==mConfig.getVideoWidth()))
            {
                AudioPacket lrv_af = new AudioPacket();
                lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
				if(m_is_aac) {
					lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
				}
				else
					lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);

                lrv_af.pts = apts;
                rec_thread.putAudio(lrv_af);
            }
        }


		// Elapsed time since startRec is reported at most every 500 ms, and OnUpdateDuration may
		// restart capture from it.
		if((SystemClock.elapsedRealtime()-mstart_time_stat)>500)
		{
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration(mstart_time_stat-mstart_time,false);
		}


		return;

	}
	//--------------------------------------------------------------------------------------------------------------
	@Override   //internal callback for raw frame mode(gl_render), vf includes frame in nv12 format
	public void OnMediaFrameVideo(VideoFrame vf)
	{
        if((vf.flags & 4)!=0)  //sps,pps
        {
            bbspspps = ByteBuffer.allocate(vf.framebuf.remaining());
            bbspspps.put(vf.framebuf);
            if(rtmp_thread!=null) {
                bbspspps.rewind();
                rtmp_thread.putSPSPPS(bbspspps);
                rtmp_thread.start();
            }
            if(rec_thread!=null) {
                bbspspps.rewind();
                rec_thread.putSPSPPS(bbspspps);
                rec_thread.start();
            }
            if(trans_thread!=null) {
                bbspspps.rewind();
                trans_thread.putSPSPPS(bbspspps);
                trans_thread.start(0);
            }
            return;
        }
        if(vf.is_key)
        {
            if(rtmp_thread!=null && (!rtmp_thread.is_started()))
            {
                bbspspps.rewind();
                rtmp_thread.putSPSPPS(bbspspps);
                rtmp_thread.start();
            }
            if(rec_thread!=null && (!rec_thread.is_started()))
            {
                bbspspps.rewind();
                rec_thread.putSPSPPS(bbspspps);
                rec_thread.start();
            }
            if(trans_thread!=null && (!trans_thread.is_started()))
			{
				bbspspps.rewind();
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}
        }
        if(!(is_streaming_started() || is_recording_started() || is_transcoding_started()))
        {
            return;
        }

        // The transcoder gets its own copy of the frame data whenever it exists.
        if(trans_thread!=null)
        {
            VideoFrame vf2 = new VideoFrame(vf);
            vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());  //separate copy of the frame data for the transcoder
            vf.framebuf.rewind();
            vf2.framebuf.put(vf.framebuf);
            trans_thread.putFrame(vf2);
        }

        if(is_recording_started())
        {
            // When both outputs run, the recorder gets a copy and the streamer the original; with
            // only one, the original is shared without copying.
            if(is_streaming_started())
            {
                VideoFrame vf2 = new VideoFrame(vf);
                vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());  //separate copy of the frame data for the recorder
                vf.framebuf.rewind();
                vf2.framebuf.put(vf.framebuf);
                rec_thread.putVideo(vf2);
            }
            else
               rec_thread.putVideo(vf);
        }
        if(is_streaming_started())
            rtmp_thread.putVideo(vf);
		// Only the throttle clock is updated here; this path does not call OnUpdateDuration.
		if((SystemClock.elapsedRealtime()-mstart_time_stat)>500)
		{
			mstart_time_stat = SystemClock.elapsedRealtime();
		}

		return;
	}
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void OnMediaFrameAudio(AudioPacket af)
	{
        if(!(is_streaming_started() || is_recording_started()))
        {
            return;
        }
        if(is_recording_started())
        {
            if(is_streaming_started())
            {
                AudioPacket af2 = new AudioPacket();
                af2.duration = af.duration;
                af2.pts = af.pts;
                af2.bb = ByteBuffer.allocate(af.bb.limit());
                af.bb.rewind();
                af2.bb.put(af.bb);
                rec_thread.putAudio(af2);
            }
            else
                rec_thread.putAudio(af);
        }
        if(is_streaming_started())
		{
			rtmp_thread.putAudio(af);
		}
	}
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void OnUpdateDuration(long duration,boolean end)
	{

		Log.v("=OnUpdateDuration duration=" + duration + " end=" + end);
		m_last_duration = duration;

		if(mCallback!=null)
			mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_TIME));
		if((Build.VERSION.SDK_INT < MNEW_VERSION || getVideoPackets()>2000) && (!misRestart) && (MAX_DURATION_RESTART_SEC<=(m_last_duration/1000))) //in ms
		{
			Log.v("=OnUpdateDuration need restart MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC + " m_last_duration sec=" + (m_last_duration/1000));
			misRestart = true;
			stopRec(1, 0);
		}
	}
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void OnCameraDied()
	{
		Log.v("=OnCameraDied");
		// Stops capture and the camera preview and reports CAP_SURFACE_DESTROYED.
		stopRec(0, 0);
	}
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void OnCameraSurfaceReady(SurfaceTexture surface)
    {
		// Posts instead of calling directly, so cameraSurfaceReady runs on the handler's thread,
		// where it touches the GL view and the capture state.
		Message msg = handler_msg.obtainMessage();
		msg.arg1 = MSG_SET_SURFACE_TEXTURE;
		msg.arg2 = 0;
		msg.obj = surface;
		handler_msg.sendMessage(msg);
	}
	public void cameraSurfaceReady(SurfaceTexture surface) {
		Log.v("=>cameraSurfaceReady");
		// The size is zeroed first, so it is recomputed from the GL view on every call, with width
		// and height swapped for non-zero rotations.
		widthSurface = 0;
		heightSurface = 0;
		if (widthSurface == 0 || heightSurface == 0) {
			widthSurface = mConfig.getVideoOrientation() == Surface.ROTATION_0 ? mSurfaceView2.getWidth() : mSurfaceView2.getHeight();
			heightSurface = mConfig.getVideoOrientation() == Surface.ROTATION_0 ? mSurfaceView2.getHeight() : mSurfaceView2.getWidth();

			Log.i("=cameraSurfaceReady surface aspect prevW=" + widthSurface + " prevH=" + heightSurface);
		}

		if (mRenderer != null)
			mRenderer.setCameraPreviewSize(widthSurface, heightSurface);

		// Cleared so preparePreview does not skip and its stopRec(1, 0) starts the preview for the
		// new texture.
		misCamPreview = false;

		handleSetSurfaceTexture(surface);   //prepare preview
		is_surface_ready = true;
		preparePreview();

		if (statePlayer == CaptureState.Started) //start previously stopped
		{
			Log.v("=cameraSurfaceReady force Start");

			// Forced false so startRec, reached through Start, is not refused as already running.
			misRec = false;
			Start();
		}
		Log.v("<=cameraSurfaceReady");
	}
	//--------------------------------------------------------------------------------------------------------------
	@Override
	public void OnRenderStateChanged(int newstate)
	{
		Log.v("=>OnRenderStateChanged newstate=" + newstate);
		//restart capturing when the render thread starts again while started
		if(newstate==0&&statePlayer==CaptureState.Started)
		{
			Log.v("=OnRenderStateChanged newstate=" + newstate + " force start!!! ");
			Message msg = handler_msg.obtainMessage();
			msg.arg1 = MSG_APP_REC_STATE_START;
			handler_msg.sendMessage(msg);
		}
		Log.v("<=OnRenderStateChanged newstate=" + newstate);
	}
	//--------------------------------------------------------------------------------------------------------------
	private void preparePreview()
	{
		Log.v("=>preparePreview session=" + session);

		if(misCamPreview)      //already finished
		{
			Log.v("<=preparePreview already done");
			return;
		}
		stopRec(1, 0);
		if(mCallback!=null)
			mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CREATED));

	}
	//--------------------------------------------------------------------------------------------------------------
	private void handleSetSurfaceTexture(SurfaceTexture st)
	{
		st.setOnFrameAvailableListener(this);
		Log.v("handleSetSurfaceTexture SurfaceTexture=" + st);

		VideoStream stream = session.getVideoTrack();
		stream.setPreviewTexture(st);
	}
	//--------------------------------------------------------------------------------------------------------------
	public void ApplyVideoBitrate(int bitrate, boolean is_secondary)
	{
		if(is_secondary)
			mConfig.setSecVideoBitrate(bitrate);
		else
			mConfig.setVideoBitrate(bitrate);

		mRenderer.ApplyBitrate(bitrate, is_secondary);

	}
	//--------------------------------------------------------------------------------------------------------------
}
