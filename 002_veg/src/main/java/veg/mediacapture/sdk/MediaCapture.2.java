package veg.mediacapture.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.media.projection.MediaProjectionManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.SessionBuilder;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback,
        InternalDataCallback {
    static MLog Log = null;

    public boolean USE_RTSP_SERVER = false;

    /**
     * Static, so it holds the context of the most recently built instance.
     */
    protected static transient Context mContext;//context for initialize instance
    protected MediaCaptureConfig mConfig = null;

    protected Thread mCaptureThread = null;
    private MediaCaptureWorker captureWorker = null;
    protected WaitNotify waitStartOpenThread = new WaitNotify();

    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer;
    public MediaCaptureHandler handler_msg = null;


    int widthSurface = 0;
    int heightSurface = 0;

    private Session session;

    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;



	public enum CaptureState {

	    Opening(0),Opened(1),Started(2),Paused(3),Stopped(4),Closing(5),Closed(6);


	    private final int value;
	    private static final Map<Integer, CaptureState> typesByValue =
	            new HashMap<Integer, CaptureState>();

	    static {
	        for (CaptureState type : CaptureState.values()) {
	            typesByValue.put(type.value, type);
	        }
	    }

	    CaptureState(int value) {
	        this.value = value;
	    }

	    /**
	     * Returns null for a value that has no state.
	     */
	    public static CaptureState forValue(int value) {
	        return typesByValue.get(value);
	    }

	    public static int forType(CaptureState type) {
	        return type.value;
	    }
	}


    public MediaCaptureCallback mCallback = null;


    public MediaCapture(Context context, AttributeSet attr) {
        super(context, attr);

        MLog.app = context;//for packages access
        Log = new veg.mediacapture.sdk.MLog("MediaCapture",2);//create log filter with messages types
        Log.v("=>MediaCapture(context="+context+", attr="+attr);
        mContext = context;

        fillPackageName();
        fillLicense();

        //at first create default config instance. if config not passed at open use this

        mConfig = new MediaCaptureConfig();

        init_cam_defaults();

        // Runs after the default config exists because it reads the license file name from it.
        fillCachedLicense(mConfig.getLicenseFileName());

        mIS_WINDOW = true;



        // A new instance starts Closed until Start changes the state.
        statePlayer = MediaCapture.CaptureState.Closed;

		
		handler_msg = new MediaCaptureHandler();
		if(mIS_WINDOW){
		}

	}


    public MediaCapture(Context context, AttributeSet attr, boolean  is_window) {
        // The attribute set is not passed to the parent here.
        super(context);
        MLog.app = context;//for packages access
        Log = new veg.mediacapture.sdk.MLog("MediaCapture", 2);//create log filter with messages types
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

    public android.view.SurfaceView getSurfaceView(){
        return (android.view.SurfaceView)mSurfaceView2;
    }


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

        // The sizes are stored in fields and read when the GL thread runs the task, so a later
        // call made before that uses the newer values. Returns -1 until Open's layout step has
        // created the view and the renderer.
        if(mRenderer != null && mSurfaceView2 != null){
            widthSurface = previewWidth;
            heightSurface = previewHeight;
            // The renderer call is queued so it runs on the GL thread.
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
        if(mRenderer  != null)
            mRenderer.setCameraPreviewViewport(x, y, w, h);
        else
            return -1;//gl is closed
        return 0;
    }


    /** for Android 5.0 **/
    private MediaProjectionManager mProjectionManager = null;


    private  int mPermissionRequestResult = -1;
    private  Intent mPermissionRequestData = null;

    /**
     * Only acts on Lollipop and later in virtual-display mode, and only while no projection
     * manager exists. The context must be an Activity, or the cast throws ClassCastException. The
     * result arrives in that Activity under request code 1 and has to be passed back through
     * SetPermissionRequestResults.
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
                        ((Activity) context).startActivityForResult(mProjectionManager.createScreenCaptureIntent(), 1);
                    }
                }
            }
        }
    }


    public synchronized  void SetPermissionRequestResults(int result, Intent data){
        Log.e("SetPermissionRequestResults " + result + " " + data);
        mPermissionRequestResult = result;
        mPermissionRequestData = data;
    }

    public synchronized int Open(MediaCaptureConfig config, MediaCaptureCallback callback){
        Log.i("=>Open " + this);

        // A second Open without Close is rejected; mCaptureThread is the marker of an open
        // instance.
        if(mCaptureThread!=null){
            Log.e("<=Open err(-1) "+this);
            return -1;
        }

        // A null config keeps the current one; otherwise a new config is built from the passed
        // one.
        if(config != null){
            this.mConfig = new MediaCaptureConfig(config);
        }

        init_cam_defaults();

        mConfig.print();

        // Reset on every Open so a previous RTSP-server session does not carry over.
        USE_RTSP_SERVER = false;
        if(mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            USE_RTSP_SERVER = true;
            Log.i("=Open USE_RTSP_SERVER:" + USE_RTSP_SERVER + " StreamType:" + mConfig.getStreamType());
        }

        captureWorker = new MediaCaptureWorker(this, false);

        mCallback = callback;

        load_defaults();

        // The GL surface is created later, on layout, so right after Open returns getSurface() can
        // still be null.
        if(mIS_WINDOW) {
                ViewTreeObserver vto = getViewTreeObserver();
                // The listener removes itself on its first call, so the GL view is built once per
                // Open, after the layout has real measured sizes.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        int srcW = getMeasuredWidth();
                        int srcH = getMeasuredHeight();

                        // Any orientation other than portrait, including undefined, counts as
                        // landscape here.
                        boolean is_land = !(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

                        Log.i("=Open OnGlobalLayoutListener srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());

                        if (srcW != 0 && srcH != 0) {
                            // The measured sides are swapped when the screen orientation and the
                            // configured video orientation disagree: orientation 0 on a portrait
                            // screen, or non-zero on a landscape one.
                            if((mConfig.getVideoOrientation() == 0 && !is_land) ||
                                    (mConfig.getVideoOrientation() != 0 && is_land)){
                                int tw = srcW;
                                srcW = srcH;
                                srcH = tw;
                            }
                        } else {
                            // Both sides being zero falls back to the configured video size, so
                            // the ratios below still have a non-zero base.
                            if (srcW == 0 && srcH == 0) {//may be all wraped
                                srcW = mConfig.getVideoWidth();
                                srcH = mConfig.getVideoHeight();
                            } else {//one side wraped
                                // With one side zero the other side is copied into it, giving a
                                // square area, e.g. 0x600 becomes 600x600.
                                srcW = (srcW > 0 ? srcW : srcH);
                                srcH = (srcH > 0 ? srcH : srcW);
                            }

                            Log.i("=Open OnGlobalLayoutListener 4 change srcW=" + srcW + " srcH=" + srcH + " orient land=" + is_land + " mConfig.getVideoOrientation()=" + mConfig.getVideoOrientation());
                        }

                        int baseW = mConfig.getVideoWidth();
                        int baseH = mConfig.getVideoHeight();

                        Log.i("=Open surface aspect preview baseW="+baseW +" baseH="+baseH);

                        // The division is done in double, so a zero height gives infinity or NaN
                        // rather than an exception.
                        double baseRatio = (double)baseW/(double)baseH;
                        double actualRatio = (double)srcW/(double)srcH;


                        // create gl surface
                        mSurfaceView2 = new GLSurfaceView(mContext);

                        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
                        );

                        if(mConfig.getPreviewScaleType() > 0) {

                            int width = 0;
                            int height = 0;

                            // Fit the configured aspect inside the measured area. A 1280x720 base
                            // (1.78) in a 2000x1000 area (2.0) is limited by height: 1777x1000. In
                            // a 1920x1200 area (1.6) it is limited by width: 1920x1080.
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
                            params.setMargins(srcW-(width/2),0,srcW-(width/2),0);


                            Log.i("=Open surface aspect newW=" + width + " newH=" + height);

                        }

                        // In offscreen mode the GL view is created but never added or given a
                        // renderer, so mRenderer stays null and the preview calls return -1.
                        if(mConfig.getCaptureSource() != MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
                            addView(mSurfaceView2, params);
                            Log.d("=Open mSurfaceView2=" + mSurfaceView2);
                            // Create an OpenGL ES 2.0 context.
                            mSurfaceView2.setEGLContextClientVersion(2);

                            mRenderer = new CameraSurfaceRenderer(mContext, mConfig, MediaCapture.this, mCallback);

                            mSurfaceView2.setRenderer(mRenderer);

                            // Frames are drawn only when a render is requested, not continuously.
                            mSurfaceView2.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
                        }
                    }});
        }

        Log.i("=Open: capture source: "+mConfig.getCaptureSource());
        if(mConfig.getCaptureSource() == MediaCaptureConfig.CaptureSources.PP_MODE_OFFSCREEN_SURFACE.val()) {
            mOffscreenRenderer = new OffscreenSurfaceRenderer(mContext, mConfig, this, mCallback);
        }

        SessionBuilder session_builder = SessionBuilder.getInstance();
        // If building the session fails, Open still goes on and the session field keeps its
        // previous value; Close checks it for null.
        try {
            session = session_builder.build();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Only in audio-only mode is a separate audio encoder made here; Start starts it and Close
        // stops and releases it.
        if(mConfig.isCaptureAudio() && !mConfig.isCaptureVideo()){
            Log.w("=Open audio only mode!");
            audioCapture = new AudioEncoderCore(mContext, mConfig, this, mCallback);
        }

        mCaptureThread  = new Thread(captureWorker, "MediaCaptureThread");
        mCaptureThread.start();
        // Open blocks until the worker thread signals through waitStartOpenThread.
        waitStartOpenThread.wait("Wait start open thread... ");
        Log.i("<=Open "+this);
        return 0;
    }

    public synchronized void Close(){
		Log.i("=>Close");
        // Recording is stopped before the worker is told to finish.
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
            mCaptureThread = null;
            captureWorker = null;
            Log.e("<=Close. Already closed.");
            return;//already stopped
        }

        // The loop polls every 100 ms and leaves once the worker reports no instance or clears
        // finish; there is no time limit.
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

        mCaptureThread = null;
        captureWorker = null;

        // The GL view is removed only after the worker has stopped.
        if(mSurfaceView2 != null) {
            removeView(mSurfaceView2);
            mSurfaceView2 = null;
        }

        if(mOffscreenRenderer!=null){
            mOffscreenRenderer.Close();
            mOffscreenRenderer = null;
        }

        if(session != null){
            session.flush();
        }

        // Dropping the projection manager makes the next RequestPermission ask the user again.
        if(mProjectionManager != null){
            mProjectionManager = null;
        }

        statePlayer = MediaCapture.CaptureState.Closed;

        Log.i("<=Close");
	}
	
	


	
	public CaptureState getState(){
		return statePlayer;
	}


    @Deprecated
    public int getRTMPStatus() {
        return getStreamStatus(1);
    }

    /**
     * Every type other than RTMP publish, and a missing config, is reported as RTSP.
     */
    public int getStreamStatus() {
        int streamer_type = (mConfig != null ?
                ((mConfig.getStreamType() == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val())?
                        (MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()):(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
                ):MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val());
        return getStreamStatus(streamer_type);
    }

    /**
     * Only RTMP publish reads sSTREAM_STATUS; any other value reads the RTSP status.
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

    public long getDuration() {
        return m_last_duration;
    }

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
     * Returns null while streaming is not started. is_sec picks the RTMP streamer only; RTSP has
     * one streamer.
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
     * 0 is returned both when no streamer exists and when its list is empty.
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

    public int getStatReconnectCount(int streamer_type, boolean is_sec) {
        StreamThread s = _getStreamer(streamer_type, is_sec);
        if(s==null){
            return 0;
        }

        return s.nstat_reconnect_count;
    }


    public boolean isUseTimeshift(){
        if(mConfig == null)
            return false;

        return (
                mConfig.getRecordTimeshift() != 0 ||
                mConfig.getRecordTimeshiftSec() != 0);
    }

    public synchronized void Start(){
        Log.i("=>Start");

        // Before Lollipop only the main stream and orientation 0 are allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mConfig.setUseSec(false); //just main stream
            mConfig.setvideoOrientation(0);
        }



        // With nothing to record, stream, transcode or timeshift, Start returns and the state is
        // not changed.
        if(!mConfig.isRecording() && !mConfig.isStreaming() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            Log.e("<=Start config all stopped");
            return;
        }

        if(mConfig.getCaptureSource()== MediaCaptureConfig.CaptureSources.PP_MODE_VIRTUAL_DISPLAY.val())
        {
        }

        if(audioCapture != null) {
            audioCapture.start();
        }

        // Each streamer is switched on only if its URL is non-empty; the secondary ones also need
        // isUseSec().
        if(mConfig.isStreaming()) {
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, (mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length() > 0));
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, (mConfig.getUrl(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length() > 0));
            //second
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, (mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val()).length()>0));
            mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, (mConfig.isUseSec() && mConfig.getUrlSec(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()).length()>0));

            // The main and secondary flags are true when either streamer type is on for that slot.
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

    long m_last_duration = 0L;
    public boolean mIS_WINDOW = true;

	CaptureState statePlayer;
	boolean is_statePlayer_changed = false;

    AudioEncoderCore audioCapture = null;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;

    /**
     * These statuses are static, so all instances share them; -1 means not set yet.
     */
    public static int sSTREAM_STATUS = -1;//RTMP STATUS
    public static int sSTREAM_STATUS_SEC = -1;//RTMP STATUS secondary
    public static int sSTREAM_STATUS_RTSP = -1;//RTSP STATUS
    public static int sREC_STATUS = -1;
    public static int sREC_STATUS_SEC = -1;



}
