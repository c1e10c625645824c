/*
 * Embeds a camera or screen-capture preview in a FrameLayout and routes the encoded H.264 video
 * and the audio it produces to streaming, file-recording and transcoding workers. Open builds the
 * session and starts the capture worker. After the first layout pass, Open adds a GLSurfaceView
 * whose renderer reports the camera SurfaceTexture back through OnCameraSurfaceReady, and startRec
 * can only run after that. Encoded output arrives through OnMediaCodecFrame or
 * OnMediaFrameVideo/OnMediaFrameAudio, which keep the codec config, start each worker on the first
 * key frame after it, rebase timestamps to milliseconds from the first frame and queue copies into
 * each worker's lists. StreamThread and RecThread drain those lists in timestamp order, and static
 * status fields and the stat_* fields carry their results back to callers.
 */
package veg.mediacapture.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import veg.mediacapture.sdk.MediaCaptureConfig.CaptureSources;
import veg.mediacapture.sdk.MediaCaptureConfig.CaptureTransType;
import veg.mediacapture.sdk.MediaCaptureConfig.CaptureVideoResolution;
import veg.mediacapture.sdk.MediaCaptureConfig.StreamerTypes;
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

/**
 * Serves as the listener for three sources: frame-available notices from the preview
 * SurfaceTexture, SurfaceHolder events (left empty here) and InternalDataCallback, through which
 * encoders and the renderer hand frames, durations, camera loss and render state back to this
 * view.
 */
public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {
	private static final String MEDIA_CAPTURE_LIB_VERSION = "5.1.20170607";

	private final static boolean IS_USE_CUSTOMER_RGB = false; 
	private final static String TAG = "MediaCapture";
	
	public  static final int LOG_LEVEL = 2;

	private final static boolean VERBOSE = false; /* for debugging only */
	private final static boolean VERBOSE_FRAME = false; /* for debugging only */

	
	/**
	 * MLog instance for MediaCapture
	 */
	static MLog Log = null;
	
	/**
	 * API level compared with Build.VERSION.SDK_INT. At or above it, the renderer starts and stops
	 * encoding and stopRec stops the session only when the preview mode changes. Below it,
	 * startRec drives the session directly, every stopRec stops the session, and OnUpdateDuration
	 * restarts on the time limit alone.
	 */
	public static final int MNEW_VERSION =  21;

	/**
	 * Whether to use RTSP server or manual RTMP connection.
	 */
	public boolean USE_RTSP_SERVER;

	/**
	 * Holds application context.
	 */
	protected transient Context mContext;

    /**
     * Static, so getPath returns the package path of whichever instance was constructed last.
     */
    protected static String mPackageName = "";

	/**
	 * Holds application callback.
	 */
	public MediaCaptureCallback mCallback = null;

	/**
	 * Holds MediaCapture configuration parameters (color format, network type etc).
	 */
	protected MediaCaptureConfig mConfig = null;

	/**
	 * Thread for capture.
	 */
	protected Thread mCaptureThread = null;

	/**
	 * Thread reading the primary video source file.
	 */
	protected Thread mMediaExtractorThread = null;
	/**
	 * Thread reading the secondary video source file.
	 */
	protected Thread mSecMediaExtractorThread = null;
	
	/**
	 * Inner instance of MediaCaptureWorker
	 */
	private MediaCaptureWorker captureWorker = null;

	/**
	 *  Handle waiting for playback thread to exit
	 *  sync start/stop playback thread actions
	 */	
	protected WaitNotify waitStartOpenThread = new WaitNotify();

    /**
     * Created inside Open's layout listener, not in the constructor, so it stays null until the
     * first layout pass after Open. stopRec, onPause, onResume and onFrameAvailable all check it
     * before touching the renderer.
     */
    private GLSurfaceView    mSurfaceView2  = null;
	/**
	 * Created together with mSurfaceView2 and shared with the GL thread; onPause and onResume
	 * reach it only through queueEvent.
	 */
	private CameraSurfaceRenderer mRenderer ;

	/**
	 * True between a successful startRec and the next stopRec, and startRec refuses to run while
	 * it is set. cameraSurfaceReady and OnRenderStateChanged clear it by hand so that a new start
	 * can go through.
	 */
	private boolean          misRec         = false;
	// Handler msg
	public  MediaCaptureHandler handler_msg = null;
	/**
	 * Both are cleared by StopRecThread.run when it finishes.
	 */
	StopRecThread t_rec_stop_thread = null;
	Thread t_rec_stop = null;
	
	/**
	 * Records whether the last stopRec kept the camera preview (argument 1). On API 21 and later,
	 * stopRec only stops the session and re-prepares or stops the preview when this value changes.
	 */
	private boolean          misCamPreview  = false;
	
	int widthSurface    = 0;  // preview width, set in cameraSurfaceReady()
	int heightSurface   = 0;  // preview height, set in cameraSurfaceReady()
	 
	/**
	 * Set once cameraSurfaceReady has attached the preview texture; until then startRec returns
	 * false without doing anything.
	 */
	boolean is_surface_ready = false;
	
	/**
	 * Set by OnUpdateDuration when a long session must be restarted. The stopRec call it triggers
	 * clears the flag and calls startRec again, and the flag blocks further restart requests in
	 * the meantime.
	 */
	boolean misRestart = false;

	/**
	 * Copied from the config at each startRec; StreamThread passes it to the streamer whenever it
	 * connects.
	 */
	String rtmp_url;
	/**
	 * mstart_time is the elapsed-realtime base for the durations reported through
	 * OnUpdateDuration. mstart_time_stat is the time of the last such report, so reports come at
	 * most every 500 ms.
	 */
	private long mstart_time;
	private long mstart_time_stat;
	/**
	 * Zero points, in ms, for primary video, secondary video and audio timestamps. startRec resets
	 * them to 0 so that the next frames that reach the queues set them again.
	 */
	long mstart_pts = 0;
	long mstart_sec_pts = 0;
	long mstart_pts_a   = 0;
	private Session session;
	/**
	 * Last codec config (SPS/PPS) of the primary and secondary encoders. stopRec clears both, so
	 * after a stop no worker can start until the encoder emits its config again.
	 */
	private ByteBuffer bbspspps = null;
	private ByteBuffer bbspspps_sec = null;
	/**
	 * Worker objects are created by startRec or the Start* methods but started only by the frame
	 * callbacks on a key frame; each is null while its output is disabled.
	 */
	private StreamThread rtmp_thread = null;
	private RecThread rec_thread = null;
	private RecThread rec_thread_sec = null;
	private TranscodeVideo trans_thread = null;
	
	public final static int PERMISSION_CODE = 1;
	/**
	 * Screen-capture permission state. load_defaults hands the result and data to SessionBuilder
	 * during Open, so SetPermissionRequestResults must be called before Open for the
	 * virtual-display source to receive them.
	 */
	private MediaProjectionManager mProjectionManager = null;
	private int mPermissionRequestResult = -1;
	private Intent mPermissionRequestData = null;
    /**
     * Acts only on Lollipop or later with the virtual-display source, and only while no projection
     * manager exists, so it asks once per Close. ctx is cast to Activity, and the result that
     * Activity receives for PERMISSION_CODE reaches the session only through
     * SetPermissionRequestResults.
     */
    public synchronized void  RequestPermission(Context ctx) {
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ||
			mConfig.getCaptureSource() != CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
			return;
    	Log.e("RequestPermission " );
    	if (mProjectionManager == null) {
    		mProjectionManager = (MediaProjectionManager) ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

			if(mConfig.getCaptureSource() == CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
				Log.i("Request the permission for media projection");
    		    ((Activity)ctx).startActivityForResult(
    		    		mProjectionManager.createScreenCaptureIntent(), PERMISSION_CODE);
			}
    	}
    }
    public synchronized void  SetPermissionRequestResults(int result, Intent data) {
    	Log.e("SetPermissionRequestResults " + result + " " + data);
    	mPermissionRequestResult = result;
    	mPermissionRequestData = data;
    }
	
 // rec handler
    public final static int MSG_APP_REC_STATE = 1234; 
    /**
     * These message codes travel in Message.arg1, not Message.what; MediaCaptureHandler switches
     * on arg1 for MSG_APP_REC_STATE, MSG_APP_ZOOM_STATE, MSG_SET_SURFACE_TEXTURE and
     * MSG_APP_REC_STATE_START.
     */
    public final static int MSG_APP_ZOOM_STATE = 1235; 
    public final static int MSG_APP_DURATION_CHANGE = 1236; 
    
    public final static int MSG_APP_SERVICE_STATE = 1237; 
    public final static int MSG_APP_SERVICE_DOCUMENT_STATE = 1238; 
    public final static int MSG_APP_SERVICE_WAIT_FINISH = 1239; 
    public final static int MSG_APP_SERVICE_STORAGE = 1240; 
	public  final static int MSG_APP_STORAGE_PREPARE = 1241;

	public  final static int MSG_SET_SURFACE_TEXTURE = 1242; 
	public  final static int MSG_APP_REC_STATE_START = 1243; 

		
		/**
		 * Per-file figures and running totals for the primary recorder, written by
		 * RecThread.update_stat and read through getPropLong/getPropString. Durations are in ms of
		 * video pts and sizes are in bytes of queued payload.
		 */
		public long stat_duration = 0;
		public long stat_duration_total = 0;
		public long stat_file_size = 0;
		public long stat_file_size_total = 0;
		public String stat_file_name = "";
		public String stat_file_name_stopped = "";

		/**
		 * The same figures for the secondary recorder, written when the RecThread runs with is_sec
		 * set.
		 */
		public long stat_duration_sec = 0;
		public long stat_duration_total_sec = 0;
		public long stat_file_size_sec = 0;
		public long stat_file_size_total_sec = 0;
		public String stat_file_name_sec = "";
		public String stat_file_name_stopped_sec = "";

		/**
		 * Requests to close the current file and open a new one. The matching RecThread clears its
		 * flag at its next key frame, whether or not it acts on it.
		 */
		public boolean m_record_new_segment = false;
		public boolean m_record_new_segment_sec = false;

		/**
		 * Elapsed ms since startRec, as last passed to OnUpdateDuration.
		 */
		long m_last_duration = 0;
		/**
		 * Cached copies of the static statuses, refreshed each time the matching get*Status method
		 * is called.
		 */
		int last_rtmp_status = -1;
		int last_rec_status = -1;
		int last_rec_status_sec = -1;

		public boolean mIS_WINDOW = true;
		
  //CAP STATES
	
	public enum CaptureState {
	    /**
	     * The int values are only used for the map lookup below; the code compares states by enum
	     * identity.
	     */
	    Opening(0), Opened(1), Started(2), Paused(3), Stopped(4), Closing(5), Closed(6);
	    
	    private final int value;
	    /**
	     * Reverse lookup from int value to constant, filled once in the static block; forValue
	     * returns null for any value not listed.
	     */
	    private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

	    static {
	        for (CaptureState type : CaptureState.values()) {
	            typesByValue.put(type.value, type);
	        }
	    }

	    private CaptureState(int value) {
	        this.value = value;
	    }

	    public static CaptureState forValue(int value) {
	        return typesByValue.get(value);
	    }

	    public static int forType(CaptureState type) {
	        return type.value;
	    }
	}

	/**
	 * Starts as Closed. Start and every Start* method set Started; Stop, and any Stop* that leaves
	 * no output enabled, set Stopped. Open and Close leave it unchanged. cameraSurfaceReady and
	 * OnRenderStateChanged use Started to resume a capture that could not begin earlier.
	 */
	CaptureState statePlayer;
	boolean is_statePlayer_changed = false;


	//Audio Capture
    AudioEncoderCore audioCapture  = null;

	public final static int FILTER_NONE = 0;
	public final static int FILTER_BLACK_WHITE = 1;
	public final static int FILTER_BLUR = 2;
	public final static int FILTER_SHARPEN = 3;
	public final static int FILTER_EDGE_DETECT = 4;
	public final static int FILTER_EMBOSS = 5;

	
	/**
	 * Static and recomputed by calc_max_duration_for_restart at every startRec, so the one-hour
	 * initial value only applies until the first start.
	 */
	public static long MAX_DURATION_RESTART_SEC = 60*60; // 60 min
	
	/**
	 * Static status shared by all instances and the workers. sRTMP_STATUS, sREC_STATUS and
	 * sREC_STATUS_SEC hold each worker's last error code: -1 after a reset and 0 after a good
	 * start or write. A value of -999 holds the worker and is never overwritten by it, and
	 * sNETWORK_ON false also holds the stream thread.
	 */
	public static boolean sRECORDING_ON = true;
	public static int sRTMP_STATUS = -1;
	public static int sREC_STATUS = -1;
	public static int sREC_STATUS_SEC = -1;
	public static boolean sNETWORK_ON = true;

	/*
	 * Notification codes passed to MediaCaptureCallback.OnCaptureStatus().
	 */
	public enum CaptureNotifyCodes {
	    CAP_OPENED (700), CAP_STARTED(701), CAP_STOPPED(702), CAP_CLOSED(703), CAP_ERROR(704), CAP_TIME(705), CAP_SURFACE_CREATED(706), CAP_SURFACE_DESTROYED(707), 
	    CAP_PREVIEW_START_FAILED(708), CAP_FILESTREAM_START_FAILED(709), CAP_RECORD_STARTED(710), CAP_RECORD_STOPPED(711), CAP_RECORD_STARTED_SEC(712), CAP_RECORD_STOPPED_SEC(713);
	    
	    private final int value;
	    private static final Map<Integer, CaptureNotifyCodes> typesByValue = new HashMap<Integer, CaptureNotifyCodes>();

	    static {
	        for (CaptureNotifyCodes type : CaptureNotifyCodes.values()) {
	            typesByValue.put(type.value, type);
	        }
	    }

	    private CaptureNotifyCodes(int value) {
	        this.value = value;
	    }

	    public static CaptureNotifyCodes forValue(int value) {
	        return typesByValue.get(value);
	    }

	    public static int forType(CaptureNotifyCodes type) {
	        return type.value;
	    }
	}

	
	/**
	 * Bit values combined into the config's record flags; RecThread tests only the SPLIT_BY_TIME
	 * and SPLIT_BY_SIZE bits.
	 */
	public enum PlayerRecordFlags {
		PP_RECORD_NO_START(0x00),
		PP_RECORD_AUTO_START(0x01),
		PP_RECORD_SPLIT_BY_TIME(0x02),
		PP_RECORD_SPLIT_BY_SIZE(0x04),
		PP_RECORD_DISABLE_VIDEO(0x08),
		PP_RECORD_DISABLE_AUDIO(0x10);

		private final int value;

		private PlayerRecordFlags(int value) {
			this.value = value;
		}

		public static int forType(PlayerRecordFlags type) {
			return type.value;
		}
	}

	/**
	 * Property ids for getPropLong and getPropString. Ids 7 to 12 read the secondary recorder's
	 * values, and LASTERROR (0) has no getter case.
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
		PP_RECORD_STAT_FILE_NAME_STOPPED_SEC(12);

		private final int value;

		private PlayerRecordStat(int value) {
			this.value = value;
		}

		public static int forType(PlayerRecordStat type) {
			return type.value;
		}
	}


	/**
	 * Turns the package name into a lower-case path: a.b.Cam becomes a/b/cam. An empty package
	 * name leaves mPackageName as it was.
	 */
	void fillPackageName()
	{
		String ss = mContext.getPackageName();
		if(ss.isEmpty()) return;
		   
        mPackageName = mContext.getPackageName().replace('.', '/').toLowerCase();    		
	}

	public static String getLibVersion() {
		return MEDIA_CAPTURE_LIB_VERSION;
	}
	
	/**
	 * Maps a PlayerRecordStat id to the matching long stat field. Any other id, including
	 * PP_RECORD_STAT_LASTERROR and the file-name ids, gives -1.
	 */
	public long getPropLong(int prop) { 
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION)) 
			return stat_duration; 
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL)) 
			return stat_duration_total; 
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE)) 
			return stat_file_size; 
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL)) 
			return stat_file_size_total; 
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_SEC)) 
			return stat_duration_sec;
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_DURATION_TOTAL_SEC)) 
			return stat_duration_total_sec;
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_SEC)) 
			return stat_file_size_sec;
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_SIZE_TOTAL_SEC)) 	
			return stat_file_size_total_sec;
		else
					
		return -1;
	}
	/**
	 * Returns the file-name fields by id, or an empty string for any other id. FILE_NAME is set as
	 * a file opens, and FILE_NAME_STOPPED is set after it closes (empty if the file was dropped).
	 */
	public String  getPropString (int prop){
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME)) 
			return stat_file_name; 
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED)) 
			return stat_file_name_stopped;
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_SEC)) 
			return stat_file_name_sec;
		else
		if(prop == PlayerRecordStat.forType(PlayerRecordStat.PP_RECORD_STAT_FILE_NAME_STOPPED_SEC)) 
			return stat_file_name_stopped_sec;
		return "";
	}
	
	/**
	 * RTSP server address. Returned by RTSPServer
	 */
	String sRTSPAddr = "";

	/**
	 * Built on the first call from the device IP and the configured port, then cached, so later
	 * changes to either are not picked up. With a secondary channel, the text names both paths
	 * ("…/ch0 or /ch1") and is therefore not a single URL.
	 */
	public String getRTSPAddr() {
		if (sRTSPAddr.length()<1) {
			sRTSPAddr = "rtsp://"+Utils.getIPAddress(true)
			    +":"+mConfig.getPort()+"/ch0"
				+(mConfig.isUseSec()?" or /ch1":"");	
		}
		return sRTSPAddr;
	}

	/**
	 * Returns the package name of the application as a path
	 */
	protected static String getPath() {
		return mPackageName;
	}


	/**
	 * Builds the supported-resolution list, highest first, from the CamcorderProfile levels of
	 * camera_id. 2160p is checked through its time-lapse profile, then 1080p and 720p, and 480p
	 * adds both 720x480 and 640x480. 320x240 and 176x144 are added on every device, so the list is
	 * never empty.
	 */
	private void init_cam_defaults()
	{
		String supportedRes = "";
		Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
		int camera_id = 0;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, cameraInfo);
			if(numberOfCameras ==1 
				&& cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				camera_id =i;
				break;
			} 
		}
		
		ArrayList<CaptureVideoResolution> list = new ArrayList<>(); 
		
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_TIME_LAPSE_2160P)) {
			list.add(CaptureVideoResolution.VR_3840x2160);
		}
		
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_1080P)) {
			list.add(CaptureVideoResolution.VR_1920x1080);

		}
		
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_720P)) {
			list.add(CaptureVideoResolution.VR_1280x720);
			
		}
		
		if(CamcorderProfile.hasProfile(camera_id, CamcorderProfile.QUALITY_480P)) {
			list.add(CaptureVideoResolution.VR_720x480);
			list.add(CaptureVideoResolution.VR_640x480);

		}
		
		list.add(CaptureVideoResolution.VR_320x240);

		list.add(CaptureVideoResolution.VR_176x144);	

		mConfig.setVideoSupportedRes(list);

		supportedRes = "";	
		for(CaptureVideoResolution prsize : list)
		{
			supportedRes += " "+ mConfig.getVideoWidth(prsize)  + "x"+ mConfig.getVideoHeight(prsize) + ";";
		}	

		Log.v("=init_cam_defaults VideoSupportedRes2=" + supportedRes);
		
	}
	
	/**
	 * Configures the SessionBuilder singleton from mConfig before Open calls build(). AMR-NB is
	 * chosen below API 14 and AAC from API 14 on. The config bitrate is in kbps and is passed as
	 * bits per second, so 2000 becomes 2000000.
	 */
	private void load_defaults() {
		int audioEncoder = Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH ? SessionBuilder.AUDIO_AMRNB : SessionBuilder.AUDIO_AAC; 
		int videoEncoder = SessionBuilder.VIDEO_H264;

		VideoQuality videoQuality = new VideoQuality(mConfig.getVideoWidth(),mConfig.getVideoHeight(),mConfig.getVideoFramerate(),mConfig.getVideoBitrate()*1000, mConfig.getVideoOrientation() );

		Log.v("=load_defaults videoQuality.orient=" + videoQuality.orientation);

		// Configures the SessionBuilder
		SessionBuilder.getInstance()
		.setContext(mContext)
		.setConfig(mConfig)
		.setInternalDataCallback(this)
		.setAudioEncoder(audioEncoder)
		.setVideoEncoder(videoEncoder)
		.setVideoQuality(videoQuality);

		// Only the virtual-display source takes the projection manager and permission result;
		// without an earlier RequestPermission these are null and -1.
		if(mConfig.getCaptureSource() ==  CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
			SessionBuilder.getInstance().setProjectionManager(mProjectionManager);
			SessionBuilder.getInstance().setPermissionRequestResult(
				mPermissionRequestResult, mPermissionRequestData);
		}
	}


	/**
	 * Created in the constructor with no Looper argument, so it runs messages on the looper of the
	 * thread that built the view. GL and worker callbacks post here to get back onto that thread.
	 */
	public class MediaCaptureHandler extends Handler {

		public void handleMessage(Message msg) {
				MediaCapture.Log.v("handleMessage arg1=" + msg.arg1);
				switch (msg.arg1) {
				// Posted by StopRecThread after session.stop; it finishes the teardown with the
				// preview mode last recorded in misCamPreview.
				case MSG_APP_REC_STATE :
				{
					stopRec(misCamPreview?1:0, 0);
					break;
				}
					case MSG_APP_ZOOM_STATE :
					{
						VideoStream stream = null;
						
						if ( session!=null 
								&& (null != (stream = session.getVideoTrack()) ) ) {
							int zoom = 100;
							if(stream!=null)
								zoom = stream.getZoomVal();
							if(zoom<100) zoom = 100;
							
							}
							
							break;
						}
					
					case MSG_SET_SURFACE_TEXTURE :
					{
						cameraSurfaceReady((SurfaceTexture)msg.obj);
						break;
					}					
					// Posted by OnRenderStateChanged. The state is checked again here because Stop
					// may have run before the message is handled; startRec then needs at least one
					// output enabled.
					case MSG_APP_REC_STATE_START : 
					{
						if(statePlayer == CaptureState.Started &&
							( mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() )	)
						{
							startRec();		        		   		
						}
						break;
					}
					default:
						break;
					}
				}
	 }
		    
		/**
		 * Inflation constructor: sets the static logger context, builds a default config with its
		 * resolution list and leaves the state Closed. The GL view is only created after Open.
		 */
		public MediaCapture(Context context, AttributeSet attr) {
			super(context, attr);
			MLog.app = context;
			Log = new MLog(TAG, LOG_LEVEL);
			Log.v("=>MediaCapture(context="+context + ", attr=" + attr);
			mContext = context;
			fillPackageName();
			mConfig = new MediaCaptureConfig();
			
			init_cam_defaults();
			mIS_WINDOW = true;
			
			statePlayer = CaptureState.Closed;
			handler_msg =  new MediaCaptureHandler();
			if(mIS_WINDOW) {
			}			
		}
		
		/**
		 * Same as the layout constructor, except that it calls super(context) without the
		 * attribute set and takes the window flag from is_window.
		 */
		public MediaCapture(Context context, AttributeSet attr, boolean is_window) {
			super(context);
			MLog.app = context;
			Log = new MLog(TAG, LOG_LEVEL);
			Log.v("=>MediaCapture(context="+context + ", attr=" + attr + " is_window=" + is_window);
			mContext = context;
			fillPackageName();
			mConfig = new MediaCaptureConfig();
			
			init_cam_defaults();
			mIS_WINDOW = is_window;
			
			statePlayer = CaptureState.Closed;
			handler_msg =  new MediaCaptureHandler();
			if(mIS_WINDOW) {
			}			
		}	
    
	/**
	 * Returns the live config object, so changes made through it affect later calls; Open replaces
	 * it with a copy when it is given a config.
	 */
	public MediaCaptureConfig getConfig() {
		return mConfig;
	}

	
	/**
	 * Opens the capture device and starts the capture thread
	 * @param config configuration to use, copied if not null
	 * @param cb callback for status notifications
	 * @return int result code: 0 in case of success, -1 if already opened
	 */
	public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback cb)
	{
		Log.i("=>Open " + this);
		// A non-null capture thread means Open already ran without a matching Close; in that case
		// it returns -1 and changes nothing.
		if (mCaptureThread != null) {
			Log.e("<=Open err(-1) " + this);
			return -1;
    	}
	
		// The caller's config is copied, so later edits to the caller's object do not reach this
		// instance; with null the current config is kept.
		if(config!=null) mConfig =  new MediaCaptureConfig(config);

		
		// Runs again so that the copied config, not only the constructor's default one, carries
		// the supported-resolution list.
		init_cam_defaults();

		
		// Chooses between the RTSP server and a manual connection from the stream type; RecThread
		// also reads this flag to write .mkv files instead of .mp4.
		USE_RTSP_SERVER = false;
		if(mConfig.getStreamType() == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) USE_RTSP_SERVER = true;
		Log.i("=Open USE_RTSP_SERVER:"+USE_RTSP_SERVER+" StreamType:"+mConfig.getStreamType());

		// The worker runs the capture loop on mCaptureThread; Close stops it through its finish
		// flag and waits on its player_inst[0].
		captureWorker = new MediaCaptureWorker(this, false);
		mCallback = cb;

		// Must run after mConfig is final, because SessionBuilder takes sizes, bitrate,
		// orientation and the projection result from it, and before build() below.
		load_defaults();
		
        ViewTreeObserver vto = getViewTreeObserver(); 
        // Deferred to the first global layout, since measured sizes are 0 before it. The listener
        // removes itself, so the GL view and renderer are created once per Open.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() 
        {
               public void onGlobalLayout() 
               { 
                    getViewTreeObserver().removeGlobalOnLayoutListener(this);//remove the listener. 
                    int srcW = getMeasuredWidth();
                    int srcH = getMeasuredHeight(); 
                    boolean is_land = getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
                    
                	Log.i("=Open OnGlobalLayoutListener srcW="+srcW+" srcH="+srcH+" orient land="+is_land + " mConfig.getVideoOrientation()="+mConfig.getVideoOrientation() );
                    
                	// With one measured size 0, the other is used for both sides, giving a square
                	// area; with both 0, the configured video size is used.
                	if( srcW == 0 || srcH == 0 ) 
                	{
                		if(srcW == 0 && srcH == 0) {
                			srcW = mConfig.getVideoWidth();
                			srcH = mConfig.getVideoHeight();
                		} else {
                			srcW = srcW > 0 ? srcW : srcH;
                			srcH = srcH > 0 ? srcH : srcW;
                			
                		}
                		
                    	Log.i("=Open OnGlobalLayoutListener 4 change srcW="+srcW+" srcH="+srcH+" orient land="+is_land + " mConfig.getVideoOrientation()="+mConfig.getVideoOrientation() );

                	}
                	else {
	                    // The measured sides are swapped when config orientation 0 meets a
	                    // portrait screen, or a non-zero orientation meets a landscape one.
	                    if(( mConfig.getVideoOrientation() == 0 && !is_land)||
	                        ( mConfig.getVideoOrientation() !=0 && is_land ) )
	                    	{
	                    		int tw = srcW;        	
								srcW = srcH;
								srcH = tw;
								
	                    	}                	
                	}	
                	

                	int baseW =  mConfig.getVideoWidth();
                	int baseH =  mConfig.getVideoHeight();
                	
        
                    Log.i("=Open surface aspect preview baseW="+baseW+" baseH="+baseH );

                	// Fits a box with the video's aspect ratio inside the area. For 1280x720 video
                	// in a 2000x900 area, 2.22 is above 1.78, so the height stays 900, the width
                	// becomes about 1600 (truncated) and about 200 is left on each side. In a
                	// 1000x1000 area, the width stays 1000 and the height becomes 562.
                	double baseRatio = (double)baseW / baseH; 
                	double actualRatio = (double)srcW / srcH; 
                	
                	mSurfaceView2 = new GLSurfaceView(mContext);
                	
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                	int width = 0; int height = 0;                	
                	if ( actualRatio > baseRatio ) 
                	{ 
                	    // fill the height, scale the width
                		height = srcH; 
                		width = (int) ( height * baseRatio );  				
                	} 
                	else 
                	{ 
                		// fill the width, scale the height
                	    width = srcW; 
                	    height = (int) ( width / baseRatio ); 
                	} 	
                	
                	params.width = width;
                	params.height = height;

                	params.gravity = Gravity.CENTER;
                	// Horizontal margins of half the leftover width are added on top of the
                	// centred gravity; the vertical leftover gets no margin.
                	params.setMargins((srcW - width)/2, 0, (srcW - width)/2 , 0);
					
                	Log.i("=Open surface aspect newW="+width+" newH="+height );
                	
                	addView(mSurfaceView2, params);
                	
                	Log.d("=Open mSurfaceView2="+mSurfaceView2);

	                // GLSurfaceView requires the client version before setRenderer and the render
	                // mode after it. With RENDERMODE_WHEN_DIRTY, a frame is drawn only when
	                // onFrameAvailable calls requestRender.
	                mSurfaceView2.setEGLContextClientVersion(2);     // select GLES 2.0                        
	                mRenderer = new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);
	                mSurfaceView2.setRenderer(mRenderer);

	                mSurfaceView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        	    }
        	});				

		SessionBuilder session_builder = SessionBuilder.getInstance();

		// If build throws, the exception is only printed and session keeps its earlier value,
		// which is null on a first Open.
		try {
			session = session_builder.build();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Open keeps this object's monitor while it waits for waitStartOpenThread. The worker
		// therefore has to signal before it calls any synchronized method of this view, or both
		// threads block.
		mCaptureThread = new Thread(captureWorker, "MediaCaptureThread");
		mCaptureThread.start();
		
		// wait the begin of the thread
		waitStartOpenThread.wait("Wait start open thread... ");

		Log.i("<=Open "+ this);

		return 0;
	}

	/**
	 * Stops the thread and closes all underlying substructures
	 */
	public synchronized void Close()
	{
        Log.i("=>Close");
        
        // Stops every output and the preview (argument 0), which also reports
        // CAP_SURFACE_DESTROYED before the worker is stopped.
        stopRec(0, 1);
        
        if(audioCapture != null)           
        {
        	audioCapture.stop();       
        	audioCapture.release();
        	audioCapture = null;        
        }

		// Without a worker there is nothing to join, so the method returns here and the view and
		// session are left as they are.
		if ((mCaptureThread == null) || (captureWorker == null)) {
			Log.e("<=Close. No closing due: " + mCaptureThread + ","
					+ captureWorker);
			return;
		}
		// The join is skipped when the worker thread has already exited and player_inst[0] is 0;
		// the view is removed below either way.
		if (!mCaptureThread.isAlive() && captureWorker != null && captureWorker.player_inst[0] == 0) {
			Log.e("=Close. Worker already ended.");
		} else {
			// Setting finish asks the worker to leave its loop. The poll below checks every 100
			// ms, with no time limit, until player_inst[0] is 0 or the worker clears finish.
			captureWorker.finish = true;

			try {
				Log.e("join to worker thread...");
				// join to worker thread
				while(true)
				{
					Thread.sleep(100);
					if(captureWorker.player_inst[0] == 0 || !captureWorker.finish) break;
				}
			} catch (Exception e) {
				Log.e("Problem stopping thread: " + e);

			}
		}

		// References are dropped so that a later Open passes its null check and creates a new
		// worker and view.
		mCaptureThread = null;
		captureWorker = null;

		if(mSurfaceView2 != null) {
		   removeView(mSurfaceView2);
		   mSurfaceView2 = null;		
		}
		if (session != null) {
			session.flush();
		}
		if (mProjectionManager != null) {
			mProjectionManager = null;
		}	
		
		Log.i("<=Close");

	}

		
	/**
	 * Returns STATE of the MediaCapture
	 * @return STATE of the MediaCapture
	 */
	public CaptureState getState() {
		return statePlayer;
	}
	
	/**
	 * Reads the static status shared by all instances, as last set by StreamThread or startRec,
	 * and caches it in last_rtmp_status.
	 */
	public int getRTMPStatus() {
        last_rtmp_status = sRTMP_STATUS;
        return last_rtmp_status;
	}
	
	public int getRECStatus() {
		last_rec_status = sREC_STATUS;
		return last_rec_status;
	}
	public int getRECStatusSec() {
		last_rec_status_sec = sREC_STATUS_SEC;
		return last_rec_status_sec;
	}

	/**
	 * @return duration, ms
	 */
	public long getDuration() {
		return m_last_duration;
	}

	/**
	 * @return count of available video frames in the buffer.
	 */
	public int getVideoPackets() {
		if (is_streaming_started())
			return rtmp_thread.listFrames_v.size();
		return 0;
	}
	
	/**
	 * @return count of available audio packets in the buffer.
	 */
	public int getAudioPackets() { 
		if (is_streaming_started())
			return rtmp_thread.listFrames_a.size();
		return 0;
	}	

	/**
	 * @return pts of the last sent video frames.
	 */
	public long getLastVideoPTS() {
		if (is_streaming_started())
			return rtmp_thread.last_pts_video;
		return 0;
	}	

	/**
	 * @return pts of the last sent audio packet.
	 */
	public long getLastAudioPTS() {
		if (is_streaming_started())
			return rtmp_thread.last_pts_audio;
		return 0;
	}

	/**
	 * @return count of reconnects
	 */
	public int getStatReconnectCount() {
		if (is_streaming_started())
			return rtmp_thread.nstat_reconnect_count;
		return 0;
	}

	/**
	 * Starts capture with the outputs already enabled in the config.
	 */
	public synchronized void Start()
	{
		Log.i("=>Start");

		// Below Lollipop, the secondary encoder and non-zero orientation are switched off in the
		// config before starting.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mConfig.setUseSec(false);
			mConfig.setvideoOrientation(0);		
		}

        // With no output enabled, it returns without touching the state.
        if ( !mConfig.isRecording() && !mConfig.isStreaming()  && !mConfig.isTranscoding()) {
			Log.e("<=Start config all stopped");
			return;
        } 		

	    if(mConfig.getCaptureSource() == CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val()) {
		}		

		if(audioCapture != null)
			audioCapture.start();

		// startRec returns false while the surface is not ready, but the state is still set to
		// Started, so cameraSurfaceReady calls Start again once the surface exists.
		startRec();
			
        statePlayer = CaptureState.Started;
	    is_statePlayer_changed = true;
		
        Log.i("<=Start");
	}

	public synchronized void Stop()
	{
		Log.i("=>Stop");
		// Keeps the camera preview (argument 1) while every worker is stopped.
		stopRec(1, 0);
			
		statePlayer = CaptureState.Stopped;
		is_statePlayer_changed = true;
		
			if(audioCapture != null)
				audioCapture.release();
		
		Log.i("<=Stop");
	}

	
	public synchronized void StartStreaming()
	{
		Log.i("=>StartStreaming");
		mConfig.setStreaming(true);
		// With no session running, streaming becomes the only enabled output and startRec creates
		// the stream thread. In a running session, only the thread object is created, and
		// OnMediaCodecFrame starts it at the next key frame.
		if(!isRec()) {
			mConfig.setRecording(false);
			mConfig.setTranscoding(false);
			startRec();
		} else
		if(rtmp_thread == null) {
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
		if(rtmp_thread!= null) rtmp_thread.stop(10000);
		// The session is stopped, with the preview kept, only when no output is left enabled.
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding()) {
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopStreaming");
	}
	/**
	 * Without separate secondary control the secondary recorder splits too, so both files change
	 * at their own next key frames.
	 */
	public void SetRecordingNewSegment()
	{
		m_record_new_segment = true;
		if( ! mConfig.isUseSecControl() )
			m_record_new_segment_sec = true;

	}

	public void SetRecordingNewSegmentSec()
	{
		m_record_new_segment_sec = true;
	}

	public synchronized void StartRecording()
	{
		Log.i("=>StartRecording");
		mConfig.setRecording(true);
		// Same pattern as StartStreaming. In a running session the secondary recorder is added
		// only when it follows the primary settings, that is, when secondary recording is on and
		// not separately controlled.
		if(!isRec()) {
			mConfig.setStreaming(false);
			mConfig.setTranscoding(false);
			startRec();
		} else {
			if(rec_thread == null) {
				rec_thread = new RecThread();
			}
			if(!mConfig.isUseSecControl() && mConfig.isUseSecRecord() && rec_thread_sec == null) {
				rec_thread_sec = new RecThread();
				rec_thread_sec.setSecondaryMode(true);
			}
		}
		
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;		
		Log.i("<=StartRecording");
	}

	public synchronized void StopRecording()
	{
		Log.i("=>StopRecording");
		// With separate secondary control and a running secondary recorder, the recording flag
		// stays set so that recorder keeps receiving frames. The primary thread is stopped in
		// every case, the secondary one only without separate control.
		if(!mConfig.isUseSecControl() || rec_thread_sec == null || !rec_thread_sec.is_started())
			mConfig.setRecording(false);
		if(rec_thread!= null) rec_thread.stop(10000);
		if(!mConfig.isUseSecControl() && rec_thread_sec!= null) rec_thread_sec.stop(10000);
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding()) {
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopRecording");
	}

	public synchronized void StartRecordingSec()
	{
		Log.i("=>StartRecording");
		// Also turns on secondary recording in the config, so startRec or the key-frame start in
		// OnMediaCodecFrame includes the secondary recorder.
		mConfig.setRecording(true);
		mConfig.setUseSecRecord(true);
		if(!isRec()) {
			mConfig.setStreaming(false);
			mConfig.setTranscoding(false);
			startRec();
		} else
		if(rec_thread_sec == null) {
			rec_thread_sec = new RecThread();
			rec_thread_sec.setSecondaryMode(true);
		}
		
		statePlayer = CaptureState.Started;
		is_statePlayer_changed = true;		
		Log.i("<=StartRecording");
	}

	public synchronized void StopRecordingSec()
	{
		Log.i("=>StopRecordingSec");
		mConfig.setUseSecRecord(false);
		// The recording flag is cleared only when no primary recorder object exists, so a primary
		// recording keeps going.
		if(rec_thread == null)
			mConfig.setRecording(false);
		if(rec_thread_sec!= null) rec_thread_sec.stop(10000);
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding()) {
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopRecordingSec");
	}

	public synchronized void StartTranscoding()
	{
		Log.i("=>StartTranscoding");
		mConfig.setTranscoding(true);
		if(!isRec()) {
			mConfig.setStreaming(false);
			mConfig.setRecording(false);
			startRec();
		} else
		if(trans_thread == null && mConfig.getTransType() == CaptureTransType.VT_HW_DEC) {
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
		if(trans_thread!= null) trans_thread.stop();
		if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding()) {
			stopRec(1, 0);
			statePlayer = CaptureState.Stopped;
		}
		Log.i("<=StopTranscoding");
	}
	

	/**
	 * One-shot latch that resets itself. notify sets wasSignalled and wakes waiters; wait returns
	 * once the flag is set and clears it. A notify that comes before the wait is therefore not
	 * lost, and each notify releases one wait.
	 */
	public static class WaitNotify {

		private Object monitor;
		private boolean wasSignalled;

		public WaitNotify() {
			monitor = new Object();
			wasSignalled = false;
		}

		public Object getObject() {
			return monitor;
		}

		/**
		 * Interrupts are swallowed and the loop keeps waiting; the result is true in every case.
		 */
		public boolean wait(String text) {
			synchronized (monitor) {
				boolean ret = true;
				while (!wasSignalled) {
					try {
						Log.e(text);
						monitor.wait();
						ret = true;
					} catch (InterruptedException e) {
					}
				}
				wasSignalled = false;
				return ret;
			}
		}

		protected void notify(String text) {
			synchronized (monitor) {
				wasSignalled = true;
				// notify anybody waiting on monitor
				monitor.notifyAll();
				Log.e(text);
			}
		}
	} // WaitNotify
	
	/**
	 * Formats seconds as hh:mm:ss with a frame field fixed at 00: 3725 gives 01:02:05:00 and -1
	 * gives null. Hours do not wrap, so 90000 gives 25:00:00:00.
	 */
	public static String get_clip_str(long val)
	{
		if(val == -1) return null;
		String ret = "";		
		long hour = val / 3600;
		long min  = (val - hour * 3600)/60;
		long sec  = val - hour * 3600 - min * 60;
		int  frame = 0;
		ret = String.format("%02d:%02d:%02d:%02d", hour, min, sec, frame);
		return ret;
	}
	/**
	 * The same split without the frame field: 3725 gives 01:02:05.
	 */
	public static String get_clip_str2(long val)
	{
		if(val == -1) return null;
		String ret = "";
		long hour = val / 3600;
		long min  = (val - hour * 3600)/60;
		long sec  = val - hour * 3600 - min * 60;
		ret = String.format("%02d:%02d:%02d", hour, min, sec);
		return ret;
	}
	/**
	 * Hours and minutes only, with the seconds dropped: 3725 gives 01:02.
	 */
	public static String get_clip_str3(long val)
	{
		if(val == -1) return null;
		String ret = "";
		long hour = val / 3600;
		long min  = (val - hour * 3600)/60;
		ret = String.format("%02d:%02d", hour, min);
		return ret;
	}

	
		
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Called for each new camera frame on the preview texture; because the GL view renders only
     * when dirty, this request is what drives drawing.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surface) {
        if(mSurfaceView2!=null)       
        mSurfaceView2.requestRender();
    }

    
	public void onPause() {
        Log.i("=>onPause");
		if(mSurfaceView2 != null) {
       
		 // The pause notice is queued on the GL thread before GLSurfaceView.onPause, so it is
		 // ordered ahead of the render thread's pause.
		 mSurfaceView2.queueEvent(new Runnable() {
            public void run() {
                // notify the renderer that we want to change the encoder's state
                mRenderer.notifyPausing();
            }
		});
		mSurfaceView2.onPause();
		
		}
        
        Log.i("<=onPause");
    }	
	
	public void onResume() {
        Log.i("=>onResume");
        if(mSurfaceView2!=null) {
        	mSurfaceView2.onResume();
        	// After resuming, the preview size last set by cameraSurfaceReady is applied again on
        	// the GL thread.
        	mSurfaceView2.queueEvent(new Runnable() {
                public void run() {
        		mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
                }});
        }

        
        Log.i("<=onResume");
    }
	public void onStart()
	{
		Log.i("=>onStart");

		Log.i("<=onStart");
	}
	
    public void onStop() {
    	Log.i("=>onStop");
    	
    	// Stops every output and the preview (argument 0), and reports CAP_SURFACE_DESTROYED.
    	stopRec(0, 0);    	
    	
		Log.i("<=onStop");
    }	
	
    public void onDestroy() {
    	Log.i("=>onDestroy");    	
    	Close();		
    	Log.i("<=onDestroy");
    }	

	private boolean isRec()
	{
		return misRec;
	}
	
	/**
	 * Caps a session at about 95% of the time the video stream takes to fill twice
	 * Integer.MAX_VALUE bytes. At 2000 kbps: 2000000/8 = 250000 bytes/s, 2147483647/250000 = 8589,
	 * times 2 is 17178, /100 is 171, and times 95 gives 16245 s. Each integer division truncates.
	 */
	void calc_max_duration_for_restart()
	{
		long Vbitrate = mConfig.getVideoBitrate()*1000;
		MAX_DURATION_RESTART_SEC = (Integer.MAX_VALUE / (Vbitrate/8) *2 )/100*95; // 95%
		Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC="+MAX_DURATION_RESTART_SEC+" Vbitrate="+Vbitrate);
	}
	
	/**
	 * Makes a directory under the app's external files dir and returns a timestamped SESSION_ path
	 * inside it, without an extension.
	 */
	private static String getOutputSessionName(Context context, String path) {
		
		File mediaStorageDir = new File(context.getExternalFilesDir(null), path);
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
		    // A failed mkdirs is accepted when the directory exists anyway; otherwise the method
		    // returns null.
		    if (!mediaStorageDir.mkdirs()) {
		        if(!mediaStorageDir.isDirectory())
		        {
		           Log.e("failed to create directory");
		           return null;
			    }
		    }
		} 

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String filename = mediaStorageDir.getPath() + File.separator 
				+ "SESSION_" + timeStamp;
		return filename;
	}

	/**
	 * These four forwarders give an empty array or 0, or do nothing, when no stream thread is
	 * running; otherwise they pass the channel to the connected streamer.
	 */
	public synchronized String[] getRTSPClients(int channel) {
		if (is_streaming_started() && rtmp_thread != null)
			return rtmp_thread.getRTSPClients(channel);
		return new String[0];
	}

	public synchronized int getRTSPFps(int channel) {
		if (is_streaming_started() && rtmp_thread != null)
			return rtmp_thread.getRTSPFps(channel);
		return 0;
	}

	public synchronized int getRTSPBitRate(int channel) {
		if (is_streaming_started() && rtmp_thread != null)
			return rtmp_thread.getRTSPBitRate(channel);
		return 0;
	}

	/**
	 * Reaches only a running streamer. The stream thread reads the multicast settings from the
	 * config each time it connects, so a call made before streaming starts changes nothing.
	 */
	public synchronized void setMulticast(boolean e, String ip, int ttl) {
		if (is_streaming_started() && rtmp_thread != null)
			rtmp_thread.setMulticast(e, ip, ttl);
	}

	int nFrameNumV = 0;
	int nFrameNumA = 0;
	
    /**
     * Sending worker. The frame callbacks queue video frames and audio packets into its lists, and
     * runt, on the ThreadHelper thread, connects the streamer when needed, sends the items in
     * timestamp order and reconnects after errors.
     */
    public class StreamThread extends ThreadHelper {
        MediaStreaming  lrv_stream = null;
   	    ByteBuffer lrv_firstbuffer = null;
        ByteBuffer lrv_firstbuffer_sec = null;
   	    /**
   	     * Timestamps, in ms from the session start, of the last video frame and audio packet
   	     * handed to the streamer; runt compares them to decide which queue may run ahead.
   	     */
   	    public long last_pts_video = 0;
   	    public long last_pts_audio = 0;
   	    
   	    /**
   	     * Counts every connect attempt, the first one included.
   	     */
   	    public int nstat_reconnect_count = 0;

        public String[] getRTSPClients(int channel) {
        	if (lrv_stream != null)
        		return lrv_stream.getRTSPClients(channel);
        	else
        		return new String[0];
        }

        public int getRTSPFps(int channel) {
        	if (lrv_stream != null)
        		return lrv_stream.getRTSPFps(channel);
        	else
        		return 0;
        }

        public int getRTSPBitRate(int channel) {
        	if (lrv_stream != null)
        		return lrv_stream.getRTSPBitRate(channel);
        	else
        		return 0;
        }

        public void setMulticast(boolean e, String ip, int ttl) {
        	if (null != lrv_stream)
        		lrv_stream.setMulticast(e, ip, ttl);
        }

        public void setSecureStreaming(boolean e, String cert, String key) {
        	if (null != lrv_stream)
        		lrv_stream.setSecureStreaming(e, cert, key);
        }

	    /**
	     * Copy-on-write lists, so producer callbacks can add items while runt reads index 0 and
	     * removes it. Each add or remove copies the array, and runt clears both lists once either
	     * passes 1500 video or 3000 audio entries.
	     */
	    public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>(); 
	    public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>(); 
	    
        /**
         * Copies the remaining bytes of the encoder config. runt does nothing until this has been
         * called, and sends the copy as the stream header.
         */
        public int putSPSPPS(ByteBuffer encodedData) {
    		Log.d("video sps/pps");
    		lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
        	lrv_firstbuffer.put(encodedData);
        	return 0;
        }

        /**
         * Secondary encoder config, sent with the primary one in the header; it can stay null when
         * no secondary encoder runs.
         */
        public int putSPSPPS_sec(ByteBuffer encodedData) {
    		lrv_firstbuffer_sec = ByteBuffer.allocate(encodedData.remaining());        	
    		lrv_firstbuffer_sec.put(encodedData);
        	return 0;
        }
	    
        /**
         * Only queues the frame; runt sends it later on its own thread.
         */
        public int putVideo(VideoFrame vf) {
            listFrames_v.add(vf);
            return 0;
        	
        }
        public int putAudio(AudioPacket af) {
            listFrames_a.add(af);
            return 0;
        }
        

		
		@Override
		public void runt() {
			// Audio settings are read once per thread start, so changes made while it runs only
			// apply after a restart.
			boolean isAudioEnabled = mConfig.isCaptureAudio();
			int samplingRate = mConfig.getAudioSamplingRate();
									
		    Log.v("=>stream thread runt is started "+is_started() + " lrv_firstbuffer: "+ lrv_firstbuffer + " isAudioEnabled="+isAudioEnabled
		    	+" samplingRate="+samplingRate+" isRTSP="+(mConfig.getStreamType() == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) );

		    int v_frames = 0;
		    
		    while(is_started()) 
		    {
			    // Nothing is sent until the codec config has arrived through putSPSPPS.
			    if(lrv_firstbuffer==null) { Log.w("No firstbuffer, spinning"); sleep(100); continue; }
					
				// When one queue is empty, the other may still send while it is not ahead of the
				// empty stream's last pts by time_shift. With RTSP (300 ms), last video 1000 and
				// no queued video, audio is sent while the last audio pts is below 1300, then the
				// loop waits. With time_shift 0, the queued stream must be strictly behind the
				// other.
				if (listFrames_v.size() < 1 || (isAudioEnabled && listFrames_a.size() < 1)) {
					long time_shift = 0;
					if (mConfig.getStreamType() == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
						time_shift = 300; // allowed shift between audio and video for RTSP server
			    	if (   (listFrames_v.size() <= 0 || last_pts_video >= last_pts_audio  + time_shift )
			    		&& (!isAudioEnabled || listFrames_a.size() <= 0 || last_pts_video + time_shift <= last_pts_audio)) {
			    	// wait
					sleep(10); continue; }
			    }
		

				int err = 0;

				// Connects here on the first pass and again after any error has stopped the
				// streamer.
				if(lrv_stream == null || !lrv_stream.isStarted())
				{
					if(lrv_stream==null) {
						lrv_stream = new MediaStreaming();
					}					
				    // With the network off or the status held at -999, queued data is dropped
				    // every 100 ms so it cannot pile up. -999 is kept; any other status becomes
				    // -1.
				    if(!sNETWORK_ON || sRTMP_STATUS == -999 )  
				    {
		    		   if (sRTMP_STATUS != -999) sRTMP_STATUS = -1;
		    		   sleep(100); 
		    		   listFrames_v.clear()  ;
		    		   listFrames_a.clear()  ;
		    		   continue;
				    }

				    int video_bitrate =  mConfig.getVideoBitrate() ;

					int mProfile = 2; // 2 - AACObjectLC
					int mSamplingRateIndex = 4; // 4 - 44100
					for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
						if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == samplingRate) mSamplingRateIndex = i;
					int mChannel = mConfig.getAudioChannels(); // Stereo - 2, 1 - mono
				    // Packs the two-byte AAC AudioSpecificConfig: 5 bits object type, 4 bits
				    // sampling index, 4 bits channels. Stereo at 44100 Hz gives (2<<11)|(4<<7)|(2<<3)
				    // = 4624 (0x1210); mono gives 4616 (0x1208). The index is that of samplingRate,
				    // or 4 for a rate not in the table.
				    int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel<<3);

					lrv_stream.setMulticast(mConfig.getMulticastEnabled(), mConfig.getMulticastIP(), mConfig.getMulticastTTL());
					lrv_stream.setSecureStreaming(mConfig.getSecureStreamingEnabled(), mConfig.getSSLCert(), mConfig.getSSLKey());
					lrv_stream.setUrl(rtmp_url);
					lrv_stream.setServerType(mConfig.getStreamType());

					lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);

					// The secondary size carries width + 1, the same marker OnMediaCodecFrame and
					// MediaExtractorWorker use to tell secondary output from primary.
					if (mConfig.isUseSec())
						lrv_stream.setVideoParams_sec(mConfig.getSecVideoWidth() + 1, mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), mConfig.getSecVideoBitrate());

					// codec ids: 65542 - PCM mu-law, 86018 - AAC
					lrv_stream.setAudioParams(isAudioEnabled, samplingRate, mAudioConfig,
						mConfig.getAudioFormat().equals("audio/g711-mlaw") ? 65542 : 86018);

					err = lrv_stream.start(); 
					nstat_reconnect_count++;

					// The callback hears about an error only when the code changes, so repeated
					// failures with the same code are reported once.
					if(sRTMP_STATUS != err) {
						sRTMP_STATUS = err;
						if(mCallback!=null  && err!=0)
							mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
					}
					// On failure, queued data is dropped and the retry waits 10 s for status -5,
					// or 2 s for any other code.
					if(err!=0){
	                        
		    		        listFrames_v.clear()  ;
		    		        listFrames_a.clear()  ;
		    		        
		    		        if(sRTMP_STATUS == -5)  
		    		          sleep(10000);
		    		        else
			    		    sleep(2000);
	                		
	                		continue;
					}
					
			    	// drop the backlog collected while connecting
                    if(listFrames_v.size() > 100  || listFrames_a.size() > 100 )  
               		{
                       listFrames_v.clear()  ;
                       listFrames_a.clear()  ;
               		   // Restarting the pass with empty queues makes sending resume with freshly
               		   // captured frames.
               		   continue;
               		}
				}  

				
				// The header with the primary and secondary config goes out once per connection,
				// before any frame.
				if(!lrv_stream.isHead()) {
					lrv_stream.putHeaderVideo(lrv_firstbuffer, lrv_firstbuffer_sec);
				}				
				
				VideoFrame vf = listFrames_v.size() > 0 ? listFrames_v.get(0) : null;
				AudioPacket af = null;
				if(isAudioEnabled && listFrames_a.size() > 0)
					af = listFrames_a.get(0) ;
				
				long pts_v = vf != null ? vf.pts : Long.MAX_VALUE;
				long pts_a = af != null ? af.pts : Long.MAX_VALUE;

				int cnt_v = listFrames_v.size();			
				int cnt_a = listFrames_a.size();
					
				if (0 == v_frames%100)
		    		Log.v("=stream thread put v_frames="+v_frames+" pts_v="+pts_v+" pts_a="+pts_a
		    				+" vf.is_key="+(vf != null ? vf.is_key : false)+" cnt_v="+cnt_v+" cnt_a="+cnt_a); 

				// Sends one item per pass, the one with the lower pts. Ties go to audio, and a
				// missing item counts as Long.MAX_VALUE, so with audio off only video is sent.
				if(pts_v < pts_a) { af = null; }
				else {vf = null; }
		    	
				if(vf != null) {
					last_pts_video = vf.pts;				
					err = lrv_stream.putVideo(vf);
					
					listFrames_v.remove(0);
					v_frames++;
				}
				if(af != null) { 
					last_pts_audio = af.pts;							
					err = lrv_stream.putAudio(af);					
					
					listFrames_a.remove(0);
				}
			

				// if the buffers overflow, report an error and erase buffer lists	
			      if(cnt_v > 1500  || cnt_a > 3000 )  
		    		{
		    		    // -12 is reported like any other error and stops the streamer below, so
		    		    // the next pass reconnects.
		    		    err = -12;
		    		    listFrames_v.clear()  ;
		    		    listFrames_a.clear()  ;
		    		}			
			      	
			      if(sRTMP_STATUS != err) {
		        		sRTMP_STATUS = err;
                    if(mCallback!=null  && err!=0)
                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
                }
		          
                // -999 is excluded, so that status does not stop an open connection here.
                if(err!=0 && err!=-999)
		        {
		        Log.e("=stream thread  runt sRTMP_STATUS err="+err);		                        
		        	lrv_stream.stop();
		        }
		    }

		    // On exit the streamer is stopped and both config copies are cleared, so a restarted
		    // thread waits for putSPSPPS again.
		    if(lrv_stream != null) {
		    	lrv_stream.stop();
		    	lrv_stream = null;		    	
		    }
		    listFrames_v.clear()  ;
		    listFrames_a.clear()  ;	
		    
		    lrv_firstbuffer = null;
		    lrv_firstbuffer_sec = null;
		    Log.v("<=stream thread runt");
		}// run
    } 


    /**
     * File-writing worker with the same queueing as StreamThread. is_sec selects the secondary
     * encoder's config, size, bitrate, status and stat fields. Each file is written under a hidden
     * temporary name and renamed once complete.
     */
    public class RecThread extends ThreadHelper {
        MediaRec  lrv_stream = null;
   	    ByteBuffer lrv_firstbuffer = null;
   	    public long last_pts_video = 0;
   	    public long last_pts_audio = 0;
   	    
   	    public int nstat_reconnect_count = 0;
   	    /**
   	     * Set through setSecondaryMode before start; runt reads it throughout.
   	     */
   	    public boolean is_sec = false;

        public void setSecondaryMode(boolean sec) {
        	is_sec = sec;
        }

	    public CopyOnWriteArrayList<VideoFrame> listFrames_v = new CopyOnWriteArrayList<VideoFrame>(); 
	    public CopyOnWriteArrayList<AudioPacket> listFrames_a = new CopyOnWriteArrayList<AudioPacket>(); 
	    
        public int putSPSPPS(ByteBuffer encodedData) {
        	
        	lrv_firstbuffer = ByteBuffer.allocate(encodedData.remaining());
        	lrv_firstbuffer.put(encodedData);
        	return 0;
        }
        
        public int putVideo(VideoFrame vf) {
            listFrames_v.add(vf);
            return 0;
        	
        }
        public int putAudio(AudioPacket af) {
            listFrames_a.add(af);
            return 0;
        }

        /**
         * Returns true only when the temporary file exists, is large enough and renameTo succeeds.
         * Callers then report the final name as stopped, and report an empty name otherwise.
         */
        private boolean FileComplete(String file_temp, String file){

            File f = new File(file);
            File ft =  new File(file_temp);

            boolean f_success = false;
            if(ft.exists())
            {
            	// files smaller than 30 KB are dropped
            	if(ft.length()< 30*1024){
            		 ft.delete();
            	}
            	else
            		f_success = ft.renameTo(f);
            }
            
            Log.i("=FileComplete f="+f.getPath()+" f_success="+f_success+" is_sec="+is_sec);
            
            return f_success;
        }

		/**
		 * -1 and null mean "keep the current value", so callers can update any subset; is_sec
		 * picks the secondary or primary fields of the outer object.
		 */
		private void update_stat(long duration, long duration_total, long file_size, long file_size_total, 
  	    		String file_name, String file_name_stopped) {
			if (is_sec) {
				if (duration != -1)
					stat_duration_sec = duration;
				if (duration_total != -1)
					stat_duration_total_sec = duration_total;
				if (file_size != -1)
					stat_file_size_sec = file_size;
				if (file_size_total != -1)
					stat_file_size_total_sec = file_size_total;
				if (file_name != null)
					stat_file_name_sec = file_name;
				if (file_name_stopped != null)
					stat_file_name_stopped_sec = file_name_stopped;
			} else {
				if (duration != -1)
					stat_duration = duration;
				if (duration_total != -1)
					stat_duration_total = duration_total;
				if( file_size != -1 )
					stat_file_size = file_size;
				if( file_size_total != -1 )
					stat_file_size_total = file_size_total;
				if (file_name != null)
					stat_file_name = file_name;
				if (file_name_stopped != null)
					stat_file_name_stopped = file_name_stopped;
			}
		}
		
		@Override
		public void runt() {
			Log.v("=>RecThread runt is_sec=" + is_sec);

			boolean isAudioEnabled = mConfig.isCaptureAudio();
			int samplingRate = mConfig.getAudioSamplingRate();

		    int v_frames = 0;
		    String filename = "";
		    String filename_tmp = "";
		    int rec_counter = 0;
		    String filename_ext = "mp4";
			long duration = 0;
		    long duration_total = 0;
		    long file_size = 0;
		    long file_size_total = 0;
		    String file_name = ""; 
		    String file_name_stopped = "";

			// Resets the per-file figures and totals to 0 at thread start, leaving the names.
			update_stat(duration, duration_total, file_size, file_size_total, null, null);
		    long pts0 = 0;
		    long max_file_size = 4190109696L; // safe limit below 4 GB
		    // With separate secondary control, the secondary recorder uses its own flags, split
		    // time, split size and path; otherwise it shares the primary settings.
		    int record_flags = is_sec && mConfig.isUseSecControl() 
				? mConfig.getRecordFlagsSec()
			    : mConfig.getRecordFlags();
		    
		    int record_split_time = is_sec && mConfig.isUseSecControl() ? mConfig.getRecordSplitTimeSec() : mConfig.getRecordSplitTime();
		    int record_split_size = is_sec && mConfig.isUseSecControl() ? mConfig.getRecordSplitSizeSec() : mConfig.getRecordSplitSize();
		    
		    
		    Log.i("=RecThread file RECORD is_sec="+is_sec+" getRecordFlags()="+record_flags+
		    	  " getRecordSplitTime()="+record_split_time+    		    
		    	  " getRecordSplitSize()="+record_split_size);

		    while(is_started()) 
		    {
			    if(lrv_firstbuffer==null) {
			    	sleep(100); 
			    	continue; 
			    }
			    // Unlike the stream thread, this waits until both queues hold data when audio is
			    // on. Each pass therefore has a video frame, and with audio an audio packet, to
			    // compare.
			    if (listFrames_v.size() < 1 || (isAudioEnabled && listFrames_a.size() < 1)) {
				    // wait
					sleep(10); continue; 
			    }
		

				int err = 0;

				if(lrv_stream == null || !lrv_stream.isStarted())
				{
					if(lrv_stream==null) {
						lrv_stream = new MediaRec();
					}					
				    if(is_sec) {
				    	// -999 holds the recorder for as long as it is set; -5 is reset to -1
				    	// after one 100 ms pause, so the next pass tries a new file.
				    	if (sREC_STATUS_SEC == -999 || sREC_STATUS_SEC == -5) //  (DISK FULL)
				    	{
			    		   if (sREC_STATUS_SEC != -999) sREC_STATUS_SEC = -1;
			    		   sleep(100); 
			    		   listFrames_v.clear()  ;
			    		   listFrames_a.clear()  ;
			    		   continue;			    		
				    	}
				    } else {
				    	if (sREC_STATUS == -999 || sREC_STATUS == -5) //  (DISK FULL)
				    	{
			    		   if (sREC_STATUS != -999) sREC_STATUS = -1;
			    		   sleep(100); 
			    		   listFrames_v.clear()  ;
			    		   listFrames_a.clear()  ;
			    		   continue;			    		
				    	}			    	
				    }

					// Per-file counters restart with each new file, while the totals carry on.
					pts0 = 0;
					duration = 0;
                    file_size = 0;					
				    update_stat(duration, -1, file_size, -1, null, null);

				    int video_bitrate = is_sec? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate() ;

					int mProfile = 2; // 2 - AACObjectLC
					int mSamplingRateIndex = 4; // 4 - 44100
					for (int i = 0; i < AudioEncoderCore.AUDIO_SAMPLING_RATES.length; i++)
						if (AudioEncoderCore.AUDIO_SAMPLING_RATES[i] == samplingRate) mSamplingRateIndex = i;
					int mChannel = mConfig.getAudioChannels(); // Stereo - 2, 1 - mono
				    // Same AudioSpecificConfig packing as the stream thread. For example, stereo at 44100 Hz
				    // gives 4624 (0x1210) and mono gives 4616 (0x1208).
				    int mAudioConfig = (mProfile << 11) | (mSamplingRateIndex << 7) | (mChannel<<3);

					// Names follow path/prefix_stamp_n.ext, where n counts the files of this
					// thread run from 0. For path rec, prefix cam and counter 0 they are
					// rec/cam_<stamp>_0.mp4 and rec/.cam_<stamp>_0.mp4, or .mkv in RTSP server
					// mode.
					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	                String rec_path = mConfig.getRecordPath();
	                if 	(is_sec && mConfig.isUseSecControl() && 
	                	mConfig.getRecordPathSec() != null && mConfig.getRecordPathSec().length() >0) rec_path = mConfig.getRecordPathSec();
                    String rec_prefix = is_sec ? mConfig.getRecordPrefixSec() : mConfig.getRecordPrefix();
				    if(USE_RTSP_SERVER) filename_ext = "mkv";
				    else filename_ext = "mp4";

	                filename =  String.format("%s/%s_%s_%d.%s", rec_path, rec_prefix,timeStamp, rec_counter, filename_ext );			
					filename_tmp =  String.format("%s/.%s_%s_%d.%s", rec_path, rec_prefix,timeStamp, rec_counter, filename_ext ); //temp filename with dot - hidden for main storage folder 
					rec_counter++;					
					Log.i("=RecThread filename="+filename+" filename_tmp="+filename_tmp + "is_sec="+is_sec );

					lrv_stream.setUrl(filename_tmp);
					
					file_name = filename;

                    // The final name is published as soon as the file opens, before any data is
                    // written.
                    update_stat(-1, -1, -1, -1, file_name, null);
                    
					if(is_sec) lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(), mConfig.getSecVideoFramerate(), video_bitrate);
					else lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(), mConfig.getVideoFramerate(), video_bitrate);

					// codec ids: 65542 - PCM mu-law, 86018 - AAC
					lrv_stream.setAudioParams(isAudioEnabled, samplingRate, mAudioConfig, mConfig.getAudioFormat().equals("audio/g711-mlaw") ? 65542 : 86018 );
					err = lrv_stream.start(); 

					// A new error code is reported once, queued data is dropped and a retry
					// follows after 2 s.
					if(is_sec) {
						if(sREC_STATUS_SEC != err) {
							sREC_STATUS_SEC = err;
		                    if(err!=0){           
		                        if(mCallback!=null  && err!=0)
		                            mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
		                    
		                        
								listFrames_v.clear();
								listFrames_a.clear();
								
								sleep(2000);
	                		
								continue;
							}                   
						}
 					} else {
	                    if(sREC_STATUS != err) {
	                        sREC_STATUS = err;
	                        if(err!=0){           
	                            if(mCallback!=null  && err!=0)
	                                mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
	                    
	                        
			    		        listFrames_v.clear()  ;
			    		        listFrames_a.clear()  ;
			    		        
	    			    		sleep(2000);
	                		
	                		    continue;
						}                   
					}
				}

			    	// drop the backlog collected while opening the file
                    if(listFrames_v.size() > 100  || listFrames_a.size() > 100 )  
               		{
                       listFrames_v.clear()  ;
                       listFrames_a.clear()  ;
               		   continue;
               		}
				}  

				
				// Each new file gets its header, then one RECORD_STARTED notice, before its first
				// frame.
				if(!lrv_stream.isHead()) {
					lrv_stream.putHeaderVideo(lrv_firstbuffer);
					if(mCallback!=null)
	                    mCallback.OnCaptureStatus(is_sec ? 
	                    	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED_SEC):
	                    	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STARTED));	                	
				}				
				
				VideoFrame vf = listFrames_v.get(0) ;
				AudioPacket af = null;
				if(isAudioEnabled)
					af = listFrames_a.get(0) ;
				
				long pts_v = vf.pts;
				long pts_a = af != null ? af.pts : Long.MAX_VALUE;

				int cnt_v = listFrames_v.size();			
				int cnt_a = listFrames_a.size();
					
				if( 0 == v_frames%100)
					Log.v("=rec thread put v_frames="+v_frames+" pts_v="+pts_v+" pts_a="+pts_a
                            +" vf.is_key="+vf.is_key+" cnt_v="+cnt_v+" cnt_a="+cnt_a+"is_sec="+is_sec);

				if(pts_v < pts_a) { af = null; }
				else {vf = null; }

				// new segments start only on key frames
				if(vf != null && vf.is_key)
				{
					// The request flag is consumed even when the file is too short, so such a
					// request is dropped, not delayed.
					if(is_sec && m_record_new_segment_sec || !is_sec && m_record_new_segment) {
						if(is_sec)  m_record_new_segment_sec= false; else  m_record_new_segment = false;

						// requests for files shorter than 2 seconds are ignored
						if(duration/1000 > 1) {
                    	   Log.i("=RecThread file NEW SEGMENT"+"is_sec="+is_sec);
								
			    		   // The loop continues without removing this key frame, so the next pass
			    		   // opens a new file and normally writes it as that file's first frame;
			    		   // this fails only if the queues have passed 100 entries and are
			    		   // cleared. The reset duration keeps the split checks from firing again
			    		   // at once.
			    		   lrv_stream.stop();
			    		   
			    		   if(FileComplete(filename_tmp, filename)) {
			    			   file_name_stopped = is_sec ? stat_file_name_sec :  stat_file_name;
			    		   }
			    		   else  file_name_stopped = "";
			    		   update_stat(-1, -1, -1, -1, null, file_name_stopped);

						   if(mCallback!=null)
		                      mCallback.OnCaptureStatus(is_sec ? 
		                    	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) :
		                    	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));	
			    		   
			               sleep(1); continue;
						}
					}
					// Splits only when the time flag is set and the split time is at least 10 s.
					// With 60, the file closes at the first key frame once duration/1000 exceeds
					// 60, that is, from 61000 ms.
					if(0 != (record_flags & PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) 
					   && record_split_time >= 10 &&
				  	  ( record_split_time < (duration/1000)) ) {
				  	    Log.i("=RecThread file getRecordFlags()="+record_flags+
				  	    	" mConfig.getRecordSplitTime()="+record_split_time+
				  	    	" stat_duration="+(duration/1000)+"is_sec="+is_sec );

		    		   lrv_stream.stop();

		    		   if(FileComplete(filename_tmp, filename)) {
		    			   file_name_stopped = is_sec ? stat_file_name_sec :  stat_file_name;
		    		   }
		    		   else  file_name_stopped = "";
		    		   update_stat(-1, -1, -1, -1, null, file_name_stopped);

		    		   if(mCallback!=null)
		                  mCallback.OnCaptureStatus(is_sec ? 
		                	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) :
		                	CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));	

	                sleep(1); continue;
					}
					// By operator precedence this reads (flag && size check) || file_size >
					// max_file_size, so the 4 GB guard applies even without the size flag. With
					// split size 100 it fires once the size reaches 100 MB, since 99 < 100 is the
					// first true case.
					if(0 != (record_flags & PlayerRecordFlags.forType(PlayerRecordFlags.PP_RECORD_SPLIT_BY_SIZE)) &&
					  ( record_split_size > 0 && 
					    (record_split_size -1) < (file_size/1024/1024) ) || file_size > max_file_size )
					{
	  			    	Log.i("=RecThread file stat_file_size="+file_size + " max_file_size="+max_file_size+" getRecordFlags()="+record_flags+
	  			    	  " mConfig.getRecordSplitSize()="+record_split_size+" stat_file="+file_size/1024/1024 +"is_sec="+is_sec );

		    		   lrv_stream.stop();

		    		   if(FileComplete(filename_tmp, filename)) {
		    			   file_name_stopped = is_sec ? stat_file_name_sec :  stat_file_name;
		    		   }
		    		   else  file_name_stopped = "";
		    		   update_stat(-1, -1, -1, -1, null, file_name_stopped);				   

		    		   if(mCallback!=null)
	                      mCallback.OnCaptureStatus(is_sec ? 
	                        CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) :
	                        CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));	
	                sleep(1); continue;

					}
				}		    

			        // duration is the video pts minus the first pts of this file, and the first
			        // frame only sets pts0. duration_total adds each increase, so it keeps growing
			        // across files.
			        if(vf != null) { 
			    	  if(pts0!=0) {
			    		 long dprev = duration;  
			             duration =  vf.pts - pts0 ;
			    		 duration_total += duration - dprev;
			    		 update_stat(duration, duration_total, -1, -1, null, null);
			    	  }
			    	  else pts0 = vf.pts;
			    	
					  last_pts_video = vf.pts;				
					err = lrv_stream.putVideo(vf);
					listFrames_v.remove(0);
					v_frames++;

					// Rewinding makes remaining() span the whole buffer, so file_size adds the
					// queued buffer sizes of video and audio.
					vf.framebuf.rewind();
				    file_size += vf.framebuf.remaining();
				    file_size_total += vf.framebuf.remaining();
				    
				    update_stat(-1, -1, file_size, file_size_total, null, null);				    
				}    
				
				if(af != null) { 
					last_pts_audio = af.pts;							
					err = lrv_stream.putAudio(af);					
					
					listFrames_a.remove(0);
					af.bb.rewind();
				    file_size += af.bb.remaining();
				    file_size_total += af.bb.remaining();
				    
				    update_stat(-1, -1, file_size, file_size_total, null, null);
				}			

				// if the buffers overflow, report an error and erase buffer lists	
			      if(cnt_v > 1500  || cnt_a > 3000 )  
		    		{
		 		        err = -12;
		    		    listFrames_v.clear()  ;
		    		    listFrames_a.clear()  ;
		    		}			
			
			         
                // As when opening, the callback fires only when the status code changes.
                if(is_sec) {
			      	if(sREC_STATUS_SEC != err) {
		        		sREC_STATUS_SEC = err;
	                    if(mCallback!=null  && err!=0)
	                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));                	
                    }
                } else {
                    if(sREC_STATUS != err) {
                        sREC_STATUS = err;
	                    if(mCallback!=null  && err!=0)
	                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_ERROR));
		            }
		        }

		        // Any error other than -999 closes and finalizes the current file; the next pass
		        // opens a new one.
		        if(err!=0 && err!=-999)
		        {
		        	Log.e("=RecThread runt "+(is_sec?"sREC_STATUS_SEC":"sREC_STATUS")+ " err="+err);		                        
	
		        	lrv_stream.stop();
		        	if(FileComplete(filename_tmp, filename)) {
		        		file_name_stopped = is_sec ? stat_file_name_sec :  stat_file_name;
		        	}
		        	else  file_name_stopped = "";
		        	update_stat(-1, -1, -1, -1, null, file_name_stopped);
		        }
		    }

		    // is_notify sends RECORD_STOPPED only if a file was open when the loop ended. The
		    // finalize step runs either way, and FileComplete finds nothing when the file was
		    // already renamed or never written.
		    boolean is_notify = false;
		    if(lrv_stream != null) {
		    	is_notify = lrv_stream.isStarted();
		    	lrv_stream.stop();
		    	lrv_stream = null;		    	
		    }
		    
		    		   if(FileComplete(filename_tmp, filename)) {
		    			   file_name_stopped = is_sec ? stat_file_name_sec :  stat_file_name;
		    		   }
		    		   else  file_name_stopped = "";
		    		   update_stat(-1, -1, -1, -1, null, file_name_stopped);
		    

		   	if(mCallback!=null && is_notify)
                mCallback.OnCaptureStatus(is_sec ? 
                    CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED_SEC) :
                    CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_RECORD_STOPPED));	
	        
		    listFrames_v.clear()  ;
		    listFrames_a.clear()  ;	
		    
		    lrv_firstbuffer = null;
		    Log.v("<=RecThread runt is_sec=" + is_sec);

		}// run
    } 
    
	   /**
	    * Feeds an H.264 file into OnMediaCodecFrame as if it came from the encoder, looping it
	    * endlessly at the file's own pace. The thread name given in startRec decides whether it
	    * reads the primary or the secondary file.
	    */
	   class MediaExtractorWorker implements Runnable {

		    MediaExtractor mediaExtractor = null;
		    boolean configSent = false;
		    boolean isRunning = true;
		    boolean isSecond = false;
		    
		    public MediaExtractorWorker() {
		    }

		    @Override
			public void run() {
		        try {
		        	// Only the thread started as MediaExtractorSec takes the secondary path and
		        	// width marker.
		        	isSecond = (Thread.currentThread().getName() == "MediaExtractorSec");
		        	mediaExtractor = new MediaExtractor();
		            final String filePath = !isSecond ? MediaCapture.this.mConfig.getVideoSrcFilePath():MediaCapture.this.mConfig.getSecVideoSrcFilePath();
		            mediaExtractor.setDataSource(filePath);
		            
		            int numTracks = mediaExtractor.getTrackCount();
		            int i;
		            MediaFormat format;        
		            // Picks the first AVC track. If there is none, the failure is reported and the
		            // loop below never runs, but the extractor is still released.
		            for (i = 0; i < numTracks; i++) {
		                format = mediaExtractor.getTrackFormat(i);
		                Log.d(Thread.currentThread().getName() + ": Found track " + i + " " + format.getString(MediaFormat.KEY_MIME));
		                if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
		                    mediaExtractor.selectTrack(i);
		                    Log.d(Thread.currentThread().getName() + ": H264 track " + i + " set");
		                    break;
		                }    
		            }
		            if (i == numTracks) {
		                Log.e("No H264 video track in file "+filePath);
		                if(mCallback!=null)
	                        mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));	                
		                isRunning = false;
		            }
		            
		        	long prevTimestamp = 0;
		    	    // One buffer is reused for every sample; OnMediaCodecFrame copies what it
		    	    // keeps before the next read overwrites it.
		    	    ByteBuffer inputBuffer = ByteBuffer.allocate(1000000);

		            while (isRunning && !Thread.interrupted()) {

		                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

	        	        info.size = mediaExtractor.readSampleData(inputBuffer, 0);
	        	        // At end of stream it seeks back to the start, so the file loops.
	        	        // Resetting configSent makes the first sync sample after the loop carry
	        	        // the config flag again, and resetting the video timeshift rebases the
	        	        // restarted sample times on the clock, so the pts go on rising.
	        	        if (info.size < 0) {
			                Log.e(Thread.currentThread().getName() + ": EOS, seek to start");
			                mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
			                m_video_timeshift = -1;
	        	        	prevTimestamp = 0;
	        	        	configSent = false;
	        	        	continue;
	        	        }

		                info.offset = 0;
	        	        info.flags = 0;
		                
		                // Sync samples are marked as key frames, and the first one also as codec
		                // config. OnMediaCodecFrame stores that whole sample as the SPS/PPS and
		                // does not queue it as a frame.
		                if (0 != (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)) {
			                info.flags |= MediaCodec.BUFFER_FLAG_SYNC_FRAME;
			                if (!configSent) {
				                info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
	        	        		configSent = true;
	        	        	}
	        	        }

		                info.presentationTimeUs = mediaExtractor.getSampleTime();
	        	        
	        	        // pace the samples by their timestamps
	        	        try {
	        	        	// Sleeps for the gap to the previous sample in ms, so samples 33366 µs
	        	        	// apart give a 33 ms sleep; an interrupt during the sleep ends the
	        	        	// loop.
	        	        	long sleepTime = info.presentationTimeUs - prevTimestamp;
	        	        	if (sleepTime < 0) {
                            Log.w("backward timestamps");
                            sleepTime = 0;
	        	            }

	        	        	Thread.sleep(sleepTime / 1000);
	        	        	prevTimestamp = info.presentationTimeUs;
	        	        } catch (InterruptedException e) {
	        	            e.printStackTrace();
	        	            isRunning = false;
	        	        }

	        	        // The width argument marks the source: the primary width, or the secondary
	        	        // width + 1, which OnMediaCodecFrame uses to route config and frames.
	        	        OnMediaCodecFrame(0/*videoStream*/, !isSecond ? MediaCapture.this.mConfig.getVideoWidth() : MediaCapture.this.mConfig.getSecVideoWidth() + 1, inputBuffer, info);

	        	        mediaExtractor.advance();
		            }
		        } catch (IOException e) {
		        	if(mCallback!=null)
	                    mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));	                	
		            e.printStackTrace();
		        }            
		        Log.d(Thread.currentThread().getName() + ": Worker exited");
	            mediaExtractor.release();
	            mediaExtractor = null;                    
	    	} //run
	    }

	
	/**
	 * Starts a capture session. It refuses while one runs or before cameraSurfaceReady has run,
	 * and returns false without setting misRec if the session has no video track.
	 */
	private synchronized boolean startRec() {
		if(isRec()) {
			Log.e( "isRec false");
			return false;		
		}
		
    	if(!is_surface_ready) {
	        Log.w("<=startRec is_surface_ready surface is not ready yet");
			return false;		    		
    	}
    
	    // Counters, clocks and pts zero points are reset so that durations and timestamps count
	    // from this start.
	    m_last_duration = 0; 
	    last_rtmp_status = -1; 
        calc_max_duration_for_restart();

	    rtmp_url = mConfig.getUrl();
		
	    mstart_time = SystemClock.elapsedRealtime();
	    mstart_time_stat = SystemClock.elapsedRealtime();
	    mstart_pts = 0;
		mstart_sec_pts = 0;
	    mstart_pts_a = 0;

			VideoStream stream = session.getVideoTrack();
		if (stream == null)
			return false;

        sRECORDING_ON = true;
	    sRTMP_STATUS = -1; 
	    sREC_STATUS = -1; 

		// A null name is passed on as is when the session directory cannot be created.
		Session.SetSessionName(getOutputSessionName(mContext, "mediacapture"));
		// be careful when setting clipin
		Session.SetClipin(0);

		// Workers are only created here; each starts in the frame callbacks once the config and a
		// key frame have arrived. Disabled outputs have their worker references dropped.
		if (mConfig.isStreaming()) {
			if(rtmp_thread == null) {
            	rtmp_thread = new StreamThread();
			}
			// File sources are only read while streaming, and only one extractor thread per source
			// is started.
			if (mConfig.getVideoUseSrcFile() && mMediaExtractorThread == null) {
					mMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractor");
					mMediaExtractorThread.start();
			}
			if (mConfig.getSecVideoUseSrcFile() && mSecMediaExtractorThread == null) {
					mSecMediaExtractorThread = new Thread(new MediaExtractorWorker(), "MediaExtractorSec");
					mSecMediaExtractorThread.start();
			}
		} else
			rtmp_thread = null;

		if (mConfig.isRecording()) {
			if(rec_thread == null) {
            	rec_thread = new RecThread();
			}
			if(mConfig.isUseSecRecord() && !mConfig.isUseSecControl() && rec_thread_sec == null) {
				rec_thread_sec = new RecThread();
				rec_thread_sec.setSecondaryMode(true);
			}
		} else {
			rec_thread = null;
			rec_thread_sec = null;
		}

		if (mConfig.isTranscoding()) {
			if (trans_thread == null &&
				mConfig.getTransType() == CaptureTransType.VT_HW_DEC) {
				trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
			}
		} else
			trans_thread = null;

		// Makes OnMediaCodecFrame measure the encoder-to-clock offset again on the next video
		// frame.
		m_video_timeshift = -1;


		// From API 21 the renderer drives the encoder. Below it, the session is aimed at the local
		// host on ports 7700/7701 and started here, and with audio in RTSP server mode a separate
		// AudioEncoderCore is created.
		if(Build.VERSION.SDK_INT >= MNEW_VERSION)
		{
			mRenderer.startRecord();
		}
		else
		{

		   
		try {
			session.setDestination(InetAddress.getByName("127.0.0.1"));
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (UnknownHostException e1) {
			e1.printStackTrace();
		}

		stream.setDestinationAddress(session.getDestination());
		stream.setDestinationPorts(7700,7701);
		
		try {
			stream.generateSessionDescription();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		try {
			

			session.start();	
          	if(mConfig.isCaptureAudio() && mConfig.getStreamType() == StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) {
          		audioCapture = new AudioEncoderCore(mContext, mConfig, this, mCallback);
          		audioCapture.start();
          	}
            
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		}
		misRec = true;
		
		return true;
	}

	/**
	 * Stops the session on its own thread, then posts MSG_APP_REC_STATE so the handler thread
	 * finishes with stopRec in the preview mode last recorded.
	 */
	public class StopRecThread implements Runnable {
		
		@Override
		public void run() {
			Log.d("=>StopRecThread run()");
		
			if(!Thread.interrupted() && session!=null)
			{
				session.stop(); // wait
				Log.v("=StopRecThread is_cam_preview=" + misCamPreview);
				session.getVideoTrack();
			}
			misRec = false;
			t_rec_stop_thread = null;
			t_rec_stop = null;

	        Message msg = handler_msg.obtainMessage();
	        msg.arg1 = MediaCapture.MSG_APP_REC_STATE;     	
	        handler_msg.sendMessage(msg);
			
	        Log.d("<=StopRecThread run()");            
		}
	} 
	
	/**
	 * Tears down a capture session. is_cam_preview 1 keeps or restarts the camera preview and 0
	 * stops it. Returns false, changing nothing, before the GL view exists, and returns false
	 * part-way when the session or its video track is missing.
	 */
	private synchronized boolean stopRec(int is_cam_preview, int wait) {
		boolean is_cam = is_cam_preview==1?true:false;		
		boolean is_cam_changed = (Build.VERSION.SDK_INT < MNEW_VERSION) || is_cam != misCamPreview ? true : false;

		if(mSurfaceView2 == null || mRenderer == null)
			return false;
		misCamPreview = is_cam_preview==1;
		misRec = false;

		if(session == null)
			return false;
			
		if(is_cam_changed)
			session.stop(); // wait

		Log.v("stopRec is_cam_preview=" + is_cam_preview);

		// On API 21 and later the renderer stops encoding, and the session's two MP4 muxers are
		// closed if they are still open.
		if(Build.VERSION.SDK_INT >= MNEW_VERSION) {
			mRenderer.stopRecord();	

			// close saved files from caps
			MP4Muxj mp4hrv = session.GetMP4Mux(1);
			MP4Muxj mp4lrv = session.GetMP4Mux(2);
			
			if(mp4hrv != null && mp4hrv.IsStarted()) 
				mp4hrv.stop(); // - close file save 
			if(mp4lrv != null	&& mp4lrv.IsStarted()) {
				mp4lrv.pause();
				mp4lrv.stop(); // - close file save 
			}
		}

		// Each worker is stopped but its reference kept, so the is_*_started checks report false
		// and startRec keeps the existing object instead of creating one.
		if(rtmp_thread!=null) {
			rtmp_thread.stop(10000);
		}
		if(rec_thread!=null) {
			rec_thread.stop(10000);
		}

		if(rec_thread_sec!=null) {
			rec_thread_sec.stop(10000);
		}
		
		if(trans_thread!=null) {
			trans_thread.stop();
		}

		VideoStream stream = session.getVideoTrack();
		if(stream==null)
        	return false;
			
		// Only on a mode change (or always below API 21) is the preview re-prepared at the current
		// surface size or stopped.
		if(is_cam_changed) {
			if(is_cam_preview==1 && mSurfaceView2!=null) {		
                mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
				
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
	
		// Interrupting ends the extractor loops, which check the interrupt flag and leave when a
		// sleep is interrupted.
		if (mMediaExtractorThread != null) {
			mMediaExtractorThread.interrupt();
			mMediaExtractorThread = null;
		}
		if (mSecMediaExtractorThread != null) {
			mSecMediaExtractorThread.interrupt();
			mSecMediaExtractorThread = null;
		}
		
		sRECORDING_ON = false;
		// Clearing the config makes every later worker start wait for fresh SPS/PPS from the
		// encoder.
		bbspspps = null;
		bbspspps_sec = null;
		
        // CAP_SURFACE_DESTROYED is reported whenever the preview is dropped, even if it was not
        // running.
        if(is_cam_preview==0){          
	       if(mCallback!=null)
                     mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));
	    }  

		// Completes a restart requested by OnUpdateDuration; startRec runs again only when the
		// preview was kept.
		if (misRestart) {
			misRestart = false;
			if (is_cam_preview != 0)
	    		startRec();
		}	
		return true;
	}
	

	boolean is_streaming_started()
	{
		if(rtmp_thread==null) return false;
		
		return rtmp_thread.is_started();
	}

	/**
	 * True when the primary recorder runs; if there is no primary recorder, it reflects the
	 * secondary one. With both present, only the primary is checked.
	 */
	boolean is_recording_started()
	{
		if(rec_thread==null && rec_thread_sec==null) return false;
		if(rec_thread!=null) return rec_thread.is_started();
		if(rec_thread_sec!=null) return rec_thread_sec.is_started();

		return false;
	}

	boolean is_transcoding_started()
	{
		if(trans_thread==null) return false;		
		return trans_thread.is_started();
	}
	
	/**
	 * Plain search for smallerArray in outerArray from startOffset. It returns the first match
	 * index, or -1, including when smallerArray is longer than what remains of outerArray.
	 */
	public int indexOf(byte[] outerArray, int startOffset, byte[] smallerArray) {
		    for(int i = startOffset; i < outerArray.length - smallerArray.length+1; ++i) {
		        boolean found = true;
		        for(int j = 0; j < smallerArray.length; ++j) {
		           if (outerArray[i+j] != smallerArray[j]) {
		               found = false;
		               break;
		           }
		        }
		        if (found) return i;
		    }
		    return -1;
	}  	 
	
	/**
	 * Returns the offset of the first 4-byte start code whose NAL type (low 5 bits of the next
	 * byte) is 5, that is, the size of the bytes before the first IDR slice, or frame.length if
	 * there is none. With SPS at 0, PPS at 12 and the IDR slice at 20, it returns 20.
	 */
	public int getSPSPPSsize(byte frame[])
	{

        byte[] startCode = { 0x00, 0x00, 0x00, 0x01 };
		int i = 0;
        while (i >= 0 && i < frame.length-4)
        {
            i = indexOf(frame, i, startCode);
            if (i >= 0 && i < frame.length - 4)
            {
                int flag = frame[i + 4] & 0x1f;
                Log.e( "Found AVC startcode at "+i+" flag "+flag);
                // the first IDR slice ends the SPS/PPS part
                if (flag == 5) {
                    Log.e("SPS PPS size " + i);
                    return i;
                }

                // Moves one past a non-IDR match so the next search finds the following start
                // code.
                i++;
            }

        }
        return frame.length;
    }

	/**
	 * m_apts_prev holds the last audio pts. m_is_aac caches whether audio is AAC and is read again
	 * on the first audio packet after each codec config. m_video_timeshift stays -1 until the
	 * first video frame sets the encoder-to-clock offset.
	 */
	long m_apts_prev = 0;
    Boolean m_is_aac = null;
	long m_video_timeshift = -1;
    /**
     * Entry point for encoded buffers: stream_type 0 is video and anything else audio, and width
     * names the source. It stores the codec config, starts workers on the first key frame, rebases
     * pts to ms and queues a copy for each worker that takes it.
     */
    @Override
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo ){
		if (stream_type == 0 && bufferInfo.presentationTimeUs != 0) {
			// align encoder timestamps far from the system clock with it
			if (m_video_timeshift == -1) {
				// A gap of more than 3 s between the first video pts and System.nanoTime()/1000
				// fixes an offset. A first pts of 5000000 µs with the clock at 900000000000 µs
				// gives -899995000000, which moves that frame to the clock value and keeps later
				// spacing. Within 3 s the offset is 0.
				if (Math.abs(System.nanoTime() / 1000 - bufferInfo.presentationTimeUs) > 3000 * 1000)
					m_video_timeshift = bufferInfo.presentationTimeUs - System.nanoTime() / 1000;
				else
					m_video_timeshift = 0;
				Log.v("=OnMediaCodecFrame TIMESHIFT stream_type="+stream_type+" bufferInfo.presentationTimeUs="+bufferInfo.presentationTimeUs+" m_video_timeshift="+m_video_timeshift);

			}
			bufferInfo.presentationTimeUs -= m_video_timeshift;
		}

		if(stream_type == 0 && 0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
        	// The secondary encoder's config is recognised by the width + 1 marker; everything
        	// else replaces the primary config.
        	if (mConfig.isUseSec() && mConfig.getSecVideoWidth() + 1 == width) {
         		bbspspps_sec =  ByteBuffer.allocate(encodedData.remaining());
        		byte[] result = new byte[encodedData.remaining()];
        		encodedData.duplicate().get(result);
        		bbspspps_sec.put(result, encodedData.position(), bufferInfo.size);
        	} else {
			// SPS PPS Packet
                bbspspps =  ByteBuffer.allocate(encodedData.remaining());
         		byte[] result = new byte[encodedData.remaining()];
        		encodedData.duplicate().get(result);
        		bbspspps.put(result, encodedData.position(), bufferInfo.size);
            }

			// A new config also resets the audio pts history and the AAC check; config buffers are
			// never queued as frames.
			m_apts_prev = 0;
			m_is_aac = null;
			return;
	    }
	    
		boolean sps_ready = bbspspps != null;
		// With a secondary encoder, video is held back until both configs have arrived.
		if(mConfig.isUseSec() && stream_type == 0) sps_ready = bbspspps != null && bbspspps_sec!= null;

    	// Key frames start only workers that exist, whose output is enabled and that are not yet
    	// running. Since workers are created stopped, each one begins on a key frame with the
    	// config already handed to it.
    	if( (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && sps_ready && stream_type == 0 )
        {
			if(rtmp_thread!=null  && 
				mConfig.isStreaming() && !rtmp_thread.is_started()) {
				bbspspps.rewind();					
				rtmp_thread.putSPSPPS(bbspspps);
				if (bbspspps_sec != null) {
					bbspspps_sec.rewind();
					rtmp_thread.putSPSPPS_sec(bbspspps_sec);
				}
				rtmp_thread.start();
			}

			if(rec_thread!=null  && mConfig.isRecording() && !rec_thread.is_started()) {
				bbspspps.rewind();					
				rec_thread.putSPSPPS(bbspspps);
				rec_thread.start();
			}

			// The secondary recorder also needs the secondary config before it can start.
			if(rec_thread_sec!=null  && mConfig.isRecording() && mConfig.isUseSecRecord() && bbspspps_sec!= null && !rec_thread_sec.is_started()) {
				bbspspps_sec.rewind();					
				rec_thread_sec.putSPSPPS(bbspspps_sec);
				rec_thread_sec.start();
			}
						
			if(trans_thread!=null  && mConfig.isTranscoding() && !trans_thread.is_started()) {
				bbspspps.rewind();					
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}		
        }

        // Buffers before the config, or while no worker runs, are dropped.
        if(!sps_ready) return;

		if (!(is_streaming_started() || is_recording_started() || is_transcoding_started())) return;
	
        // The first buffer that gets this far, audio or video, sets time zero in ms; the first one
        // carrying the secondary width marker sets the secondary zero.
        if(mstart_pts == 0)  mstart_pts=bufferInfo.presentationTimeUs /1000; 		
        if(mstart_sec_pts == 0 && mConfig.getSecVideoWidth() + 1 == width)  mstart_sec_pts = bufferInfo.presentationTimeUs/1000;


        // Only primary-width video goes to the transcoder, with the same pts rebasing as the other
        // queues.
        if(stream_type == 0 && trans_thread!=null && is_transcoding_started() && width == mConfig.getVideoWidth()) 
        {	
        	byte[] result = new byte[encodedData.remaining()];
        	
        	encodedData.duplicate().get(result);
        	
	    	VideoFrame lrv_vf = new VideoFrame(); 
	    	lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining()); 

			lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);

		    lrv_vf.frame_size = bufferInfo.size;
			lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
		    lrv_vf.width = width;
		    lrv_vf.pts = bufferInfo.presentationTimeUs/1000 - mstart_pts ; 			
			if(lrv_vf.pts < 0) lrv_vf.pts = 0;
			trans_thread.putFrame(lrv_vf);
        	
        }
        
        {		
        	if (stream_type == 0) {
				byte[] result = new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);


				// The stream thread gets every primary frame, and gets secondary-width frames in
				// every mode except RTMP publish.
				if (is_streaming_started() && (mConfig.getSecVideoWidth() + 1 != width
						|| mConfig.getStreamType() != StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())) {
					VideoFrame lrv_vf = new VideoFrame();
					lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());

					lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);

					lrv_vf.frame_size = bufferInfo.size;
					lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					lrv_vf.width = width;
					lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_pts;
					if (lrv_vf.pts < 0) lrv_vf.pts = 0;
					rtmp_thread.putVideo(lrv_vf);
				}

        	    if(is_recording_started()) {
					// Primary-width frames go to the primary recorder. Other widths go to the
					// secondary recorder only while it runs, with the real width restored by
					// subtracting 1 and pts counted from mstart_sec_pts.
					if(width == mConfig.getVideoWidth()) 
					{		
						encodedData.rewind(); 
					    VideoFrame lrv_vf = new VideoFrame(); 
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining()); 
					 
						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);

					    lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
					    lrv_vf.width = width;
					    lrv_vf.pts = bufferInfo.presentationTimeUs/1000 - mstart_pts ; 		    		
					    if(lrv_vf.pts < 0) lrv_vf.pts = 0;
					    if(rec_thread != null) rec_thread.putVideo(lrv_vf);
					}	
					else if(rec_thread_sec!=null && rec_thread_sec.is_started()) {

						encodedData.rewind();
						VideoFrame lrv_vf = new VideoFrame();
						lrv_vf.framebuf = ByteBuffer.allocate(encodedData.remaining());

						lrv_vf.framebuf.put(result, encodedData.position(), bufferInfo.size);

						lrv_vf.frame_size = bufferInfo.size;
						lrv_vf.is_key = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
						lrv_vf.width = width - 1;
						lrv_vf.pts = bufferInfo.presentationTimeUs / 1000 - mstart_sec_pts;
						if (lrv_vf.pts < 0) lrv_vf.pts = 0;
						rec_thread_sec.putVideo(lrv_vf);
					}					
        	    }			
			} else { // AUDIO
				byte[] result = null;
				// The AAC test is made once per config and decides below whether data is copied
				// from a duplicate or from the backing array.
				if (m_is_aac == null)
					m_is_aac = mConfig.getAudioFormat().equals("audio/mp4a-latm");
				if (m_is_aac) {
					result = new byte[encodedData.remaining()];
					encodedData.duplicate().get(result);
				}

				if (mstart_pts_a == 0) {
					// emulate the audio start offset
					mstart_pts_a = (bufferInfo.presentationTimeUs / 1000 - mstart_pts) / 2;
					// A computed offset of 0 is stored as -1, which adds 1 ms to every audio pts
					// and keeps this step from repeating.
					if (mstart_pts_a == 0) mstart_pts_a = -1;
				}

				// Half the gap between the first audio pts and the video start is subtracted from
				// all audio. With video starting at 1000 ms and first audio at 1200 ms, the offset
				// is 100, so that packet gets pts 100; negative results become 0.
				long apts = bufferInfo.presentationTimeUs / 1000 - mstart_pts - mstart_pts_a;
				if (apts < 0) apts = 0;

				long apts_delta = apts - m_apts_prev;
				m_apts_prev = apts;


				// Audio is queued only when the caller passes the primary video width. Non-AAC
				// data is read through encodedData.array(), so such buffers must be array-backed.
				if (is_streaming_started() && width == mConfig.getVideoWidth()) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if (m_is_aac) {
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					} else {
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					}
					lrv_af.pts = apts;

					rtmp_thread.putAudio(lrv_af);
				}
				if (is_recording_started()) {

					if (width == mConfig.getVideoWidth()) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						lrv_af.pts = apts;

						if (rec_thread != null) rec_thread.putAudio(lrv_af);
					} else if (rec_thread_sec != null && rec_thread_sec.is_started()) {
						AudioPacket lrv_af = new AudioPacket();
						lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
						if (m_is_aac) {
							lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
						} else
							lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
						lrv_af.pts = apts;

						rec_thread_sec.putAudio(lrv_af);
					}
				}
			}
		}
        
		// At most every 500 ms, the elapsed time since startRec is reported, which can trigger a
		// restart in OnUpdateDuration.
		if((SystemClock.elapsedRealtime()-mstart_time_stat) > 500 )
		{
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration ( mstart_time_stat - mstart_time, false);
		}
    }	

	/**
	 * Frame path for sources that hand over VideoFrame objects. Flag bit 4 marks SPS/PPS, which
	 * starts every existing worker at once; a key frame starts any worker still stopped, and
	 * frames then go to each running consumer.
	 */
	@Override
	public void OnMediaFrameVideo(VideoFrame vf) // SPS/PPS or video frame
	{
		if( 0 != (vf.flags & 4)) // SPS/PPS packet
		{
            bbspspps =  ByteBuffer.allocate(vf.framebuf.remaining());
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
			if(rtmp_thread!=null && !rtmp_thread.is_started()) { 
				bbspspps.rewind();					
				rtmp_thread.putSPSPPS(bbspspps);
				rtmp_thread.start();
			}
			if(rec_thread!=null && !rec_thread.is_started()) { 
				bbspspps.rewind();					
				rec_thread.putSPSPPS(bbspspps);
				rec_thread.start();
			}
			if(trans_thread!=null && !trans_thread.is_started()) {
				bbspspps.rewind();					
				trans_thread.putSPSPPS(bbspspps);
				trans_thread.start(0);
			}
		}

		if (!(is_streaming_started() || is_recording_started() || is_transcoding_started())) return;
		
      	// The transcoder gets its own copy whenever its object exists, whether or not it is
      	// running.
      	if(trans_thread!=null) 
        {
      		VideoFrame vf2 = new VideoFrame(vf);
      		vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
      		vf.framebuf.rewind();
      		vf2.framebuf.put(vf.framebuf);
            trans_thread.putFrame(vf2);
        }

		if(is_recording_started()) {
			if(is_streaming_started()) {
				// the stream thread keeps the original frame
				VideoFrame vf2 = new VideoFrame(vf);
				vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
				vf.framebuf.rewind();
				vf2.framebuf.put(vf.framebuf);
				rec_thread.putVideo(vf2);
			} else
				rec_thread.putVideo(vf);
		}

		if(is_streaming_started())
			rtmp_thread.putVideo(vf);
        
		// Only the report timer moves here; no duration is reported on this path.
		if((SystemClock.elapsedRealtime()-mstart_time_stat) > 500 )
		{
			mstart_time_stat = SystemClock.elapsedRealtime();
		}
	}
	
	/**
	 * Queues audio for the running recorder and streamer. When both take a packet, the recorder
	 * gets a copy so each has its own buffer position.
	 */
	@Override
	public void OnMediaFrameAudio(AudioPacket af)
	{
		if (!(is_streaming_started() || is_recording_started())) return;		
		
		if(is_recording_started()) {	    
 			if(is_streaming_started()) {				
 				AudioPacket af2 = new AudioPacket();
 				af2.duration = af.duration;
 				af2.pts = af.pts;
 				
 				af2.bb = ByteBuffer.allocate(af.bb.limit());
 				af.bb.rewind();
		
				af2.bb.put(af.bb);				
				
 				rec_thread.putAudio(af2);
 			} else
 			   rec_thread.putAudio(af);			   
		}

		if(is_streaming_started()) 
  	        rtmp_thread.putAudio(af);
	}

    /**
     * Stores the elapsed ms, reports CAP_TIME and restarts the session through stopRec once it has
     * lasted MAX_DURATION_RESTART_SEC. On API 21 and later it restarts only if more than 2000
     * video frames are also queued for streaming. misRestart keeps it from firing again until that
     * restart completes.
     */
    @Override
    public void OnUpdateDuration(long duration, boolean end) {
        m_last_duration = duration;

        if(mCallback!=null)
			mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_TIME));
        if(     (Build.VERSION.SDK_INT < MNEW_VERSION || getVideoPackets() > 2000) && !misRestart && MAX_DURATION_RESTART_SEC <= m_last_duration/1000
        ) {
			Log.v("=OnUpdateDuration need restart MAX_DURATION_RESTART_SEC=" + MAX_DURATION_RESTART_SEC + " m_last_duration sec=" + m_last_duration/1000);
			misRestart = true;
			stopRec(1, 0);
		}

    }

    /**
     * Stops every output and the preview (argument 0), as onStop does.
     */
    @Override
    public void OnCameraDied() {
		Log.v("=OnCameraDied");
		stopRec(0, 0);        
    }

	/**
	 * Can arrive off the handler's thread; the texture is posted so that cameraSurfaceReady runs
	 * on the thread that created the view.
	 */
	@Override
	public void OnCameraSurfaceReady(SurfaceTexture surface) {
        Message msg = handler_msg.obtainMessage();
        msg.arg1 = MSG_SET_SURFACE_TEXTURE; 

        msg.arg2 = 0;        
        msg.obj = surface;
        
        handler_msg.sendMessage(msg);        	
	}

	/**
	 * Sizes the preview from the GL view, attaches the texture to the session's video track, marks
	 * the surface ready and starts the preview. A capture started before the surface existed is
	 * started now.
	 */
	public void cameraSurfaceReady(SurfaceTexture surface) {
		Log.v("=>cameraSurfaceReady");

		
        // The reset makes the branch below run on every call, so the size is always taken from the
        // current view.
        widthSurface = 0; heightSurface = 0;
	
		if(widthSurface==0 || heightSurface==0)
        {
        	// With a non-zero orientation, the view's width and height are swapped.
        	widthSurface   = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getWidth() : mSurfaceView2.getHeight();
        	heightSurface  = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getHeight() : mSurfaceView2.getWidth();   	
        Log.i("=cameraSurfaceReady surface aspect prevW=" + widthSurface + " prevH=" + heightSurface);
           
        }
        if(mRenderer!=null) mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
		
		// Cleared so that preparePreview does not skip; preparePreview then calls stopRec(1, 0),
		// which prepares the preview because the mode changed.
		misCamPreview = false;
        handleSetSurfaceTexture(surface);
        is_surface_ready = true;
        try {
            preparePreview();
        }  catch (RuntimeException ex) {
        	if(mCallback!=null)
        		mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED));        		
        }       

	    if(statePlayer == CaptureState.Started) {
		  Log.v("=cameraSurfaceReady force Start");
			misRec = false;
		  Start();
	    }	
		
		Log.v("<=cameraSurfaceReady");
	}

	/**
	 * A new state of 0 while Started asks the handler to start recording again; misRec is cleared
	 * first so startRec does not refuse.
	 */
	@Override
	public void OnRenderStateChanged(int newstate) {
		Log.v("=>OnRenderStateChanged newstate="+newstate);

		if( newstate == 0 && statePlayer == CaptureState.Started) {
			Log.v("=OnRenderStateChanged newstate="+newstate + " force start!!! ");

			{
				misRec = false;
		        Message msg = handler_msg.obtainMessage();
		        msg.arg1 = MSG_APP_REC_STATE_START; 
		        handler_msg.sendMessage(msg);			
			}
			
		}
		Log.v("<=OnRenderStateChanged newstate="+newstate);

	}

	
	/**
	 * Switches to preview-only mode and reports CAP_SURFACE_CREATED, unless the preview is already
	 * running.
	 */
	private void preparePreview() {
	    
    	Log.v("=>preparePreview session="+session);

    	if(misCamPreview) {
    		Log.v("<=preparePreview already done");
    		return;
    	}
        
	    stopRec(1,0);

		if(mCallback!=null)
		   mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CREATED));
	    
	    
	}
    /**
     * Registers this view for frame notices on the texture, then hands the texture to the
     * session's video track.
     */
    private void handleSetSurfaceTexture(SurfaceTexture st) {
        st.setOnFrameAvailableListener(this);
        Log.v("handleSetSurfaceTexture SurfaceTexture="+st);
        
        VideoStream stream = session.getVideoTrack();
        stream.setPreviewTexture(st);
    }
    
    /**
     * Stores the bitrate in the config for the primary or secondary encoder and passes the same
     * value to the renderer. mRenderer exists only after the first layout pass following Open.
     */
    public void ApplyVideoBitrate(int bitrate, boolean is_secondary) {
    	if(is_secondary)
    	  mConfig.setSecVideoBitrate(bitrate);    	
    	else
     	  mConfig.setVideoBitrate(bitrate);

     	mRenderer.ApplyBitrate(bitrate, is_secondary);
     	}
}
