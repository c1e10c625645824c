package veg.mediacapture.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback
{
    static MLog Log = null;
    protected static transient Context mContext;

    public MediaCaptureCallback mCallback = null;
    protected MediaCaptureConfig mConfig = null;

    //---------------------

    private GLSurfaceView mSurfaceView2 = null;
    private CameraSurfaceRenderer mRenderer;     // GL view
    private boolean misRec = false;

    int widthSurface = 0;
    int heightSurface = 0;

    private TranscodeVideo trans_thread = null;

    CaptureState statePlayer;
    boolean is_statePlayer_changed = false;
    OffscreenSurfaceRenderer mOffscreenRenderer = null;

    public enum CaptureState
    {
        Opening(0),
        Opened(1),
        Started(2),
        Paused(3),
        Stopped(4),
        Closing(5),
        Closed(6);

        private final int value;
        private static final Map<Integer,CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

        static {
            for (CaptureState type : CaptureState.values()) {
                typesByValue.put(type.value, type);
            }
        }

        private CaptureState(int value) {
            this.value = value;
        }

        public static CaptureState forValue(int value) {
            // Returns null for a value that matches no state.
            return typesByValue.get(value);
        }

        public static int forType(CaptureState type)
        {
            return type.value;
        }
    }


    public synchronized void StartTranscoding()
    {
        Log.i("=>StartTranscoding");

        mConfig.setTranscoding(true);

        // With the encoder idle, streaming and recording are cleared so startRec runs for
        // transcoding alone.
        if (!isRec())
        {
            mConfig.setStreaming(false);
            mConfig.setRecording(false);
            startRec();
        }
        else // encoder is already in use
        {
            // The encoder is already running, so only the hardware-decode transcoder is attached,
            // and only if none exists yet.
            if ( (trans_thread==null) && (mConfig.getTransType() == MediaCaptureConfig.CaptureTransType.VT_HW_DEC) )
            {
                trans_thread = new TranscodeVideo(mContext, mConfig, mCallback);
            }
        }

        statePlayer = CaptureState.Started;  // In case, if stopped...
        is_statePlayer_changed = true;

        Log.i("<=StartTranscoding");
    }


    public synchronized void StopTranscoding()
    {
        Log.i("=>StopTranscoding");

        mConfig.setTranscoding(false);

        if (this.trans_thread!=null)
        {
            trans_thread.stop();
        }

        // The encoder is stopped only when no other consumer remains. isTranscoding was just set
        // false above.
        if (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding() || isUseTimeshift())
        {
        }
        else
        {
            // The first argument 1 keeps the camera preview running.
            stopRec(1,0); //is_cam_preview=1
            statePlayer = CaptureState.Stopped;
        }

        Log.i("<=StopTranscoding");
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////// Events

    public static class WaitNotify {

        private Object obj = new Object();
        /**
         * The flag keeps a notify that comes before wait from being lost, and makes the loop
         * ignore spurious wakeups.
         */
        private boolean wasSignalled = false;

        public Object getObject()
        {
            return obj;
        }

        public boolean wait(String msg) {
            synchronized (obj) {
                boolean ret = true;
                while (!wasSignalled)
                {
                    try {
                        Log.e(msg);
                        obj.wait();
                        ret = true;
                    } catch (InterruptedException ex) { //while (!wasSignalled) catch and continue to wait until no signals within context
                    }
                }
                // notifyAll wakes every waiter, but the first to take the lock clears the flag, so
                // one notify releases exactly one wait.
                wasSignalled = false;
                return ret;
            }
        }

        protected void notify(String msg) {
            synchronized (obj) {
                wasSignalled = true;
                obj.notifyAll();
                Log.e(msg);
            }
        }
    }


    // Convert from seconds to hh:mm:ss:ff
    public static String get_clip_str(long val)
    {
        // -1 means no value and gives null. 3725 gives "01:02:05:00", the frame field is always
        // 00, and hours do not wrap.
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
        // Seconds are dropped, not rounded: 3725 gives "01:02".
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
        // The on-screen view takes precedence. The offscreen path latches the new frame into its
        // texture before signalling the renderer.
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
        Log.i("=>onPause");
        if (mSurfaceView2 != null)
        {
            // Queued before onPause so notifyPausing runs on the GL thread while it is still
            // running.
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

    public void onResume() {
        Log.i("=>onResume");

        if (mSurfaceView2 != null)
        {
            // The view resumes first, and the preview size is queued afterwards so the renderer
            // receives it on the resumed GL thread.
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

    public void onStop() {
        Log.i("=>onStop");

        stopRec(0,0);

        Log.i("<=onStop");
    }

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

    void calc_max_duration_for_restart() //sec
    {
        long Vbitrate = mConfig.getVideoBitrate() * 1000;
        // With a video bitrate of 2000 this gives 2147483647 / 250000 = 8589, then *2 = 17178,
        // /100 = 171, *95 = 16245 s. Each step truncates, and a bitrate of 0 makes the divisor
        // zero and throws ArithmeticException.
        MAX_DURATION_RESTART_SEC = 0x7fffffff / (Vbitrate / 8) * 2 / 100 * 95; //to decrease less or equal 2GB
        Log.i("=calc_max_duration_for_restart MAX_DURATION_RESTART_SEC="+ MAX_DURATION_RESTART_SEC + " Vbitrate="+Vbitrate);
    }

    /**
     * Shared by all instances; it stays 3600 until calc_max_duration_for_restart overwrites it.
     */
    public static long MAX_DURATION_RESTART_SEC = 3600; // 2GB, depends on bitrate


    //////////////////////////////////////////////////////////////////
    private static String getOutputSessionName(Context context, String path)
    {
        File mediaStorageDir = new File(context.getExternalFilesDir(null), path);

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            // mkdirs can fail because the directory appeared meanwhile, so null is returned only
            // when it is still not a directory.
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

    private StreamThread rtsp_thread = null;

    public synchronized String[] getRTSPClients(int channel)
    {
        // Statistics come only from a running stream. Otherwise an empty list or 0 is returned
        // instead of null.
        if ( is_streaming_started()!=false && rtsp_thread!=null )
        {
            return rtsp_thread.getRTSPClients(channel);
        }
        else
        {
            return new String[0]; //empty list
        }
    }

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

    public synchronized void setMulticast(boolean e, String ip, int ttl) {

        if (is_streaming_started() != false && rtsp_thread != null) {
            rtsp_thread.setMulticast(e, ip, ttl);
        }
    }
    //////////////////////////////////// Adaptive Bitrate Control

    private long stat_abr_actual_bitrate = 0;
    private long stat_abr_actual_framerate = 0;
    private long stat_abr_actual_bitrate_sec = 0;
    private long stat_abr_actual_framerate_sec = 0;

    public class AdaptiveBitrateControl
    {
        //conditional constant
        final long PERIOD_DOWN = 5*1000; //5 sec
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

        public AdaptiveBitrateControl(boolean is_sec)
        {
            this.is_sec = is_sec;

            // Adaptation runs only when the bitrate mode is -1. Measurement still happens either
            // way.
            if (is_sec)
                is_abc_enabled = (mConfig.getVideoSecBitrateMode() == -1);
            else
                is_abc_enabled = (mConfig.getVideoBitrateMode() == -1);

            br_declared_video = (is_sec == false) ? mConfig.getVideoBitrate() : mConfig.getSecVideoBitrate();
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

        public void putV(int size, int frames_in_buf)
        {
            stat_video += size;

            frames_v = frames_in_buf;

            // More than 10 buffered frames means the link is falling behind. Otherwise an increase
            // is tried only while video is below its declared bitrate.
            if (frames_in_buf > 10)
                calc_down();
            else if (br_declared_video > br_set)
                calc_up();
        }

        public void putA(int size, int frames_in_buf)
        {
            frames_a = frames_in_buf;

            // When audio is not captured its sizes are ignored, so they never count toward
            // measured bandwidth.
            if (br_declared_audio != 0)
                stat_audio += size;
        }

        private void calc_down()
        {
            long time = SystemClock.elapsedRealtime();
            // Any backlog restarts the upward window, so an increase needs PERIOD_UP with no
            // backlog at all.
            cnt_time_up = time;

            // A drop is judged only after PERIOD_DOWN of backlog with at least 8192 bytes counted,
            // so one slow burst does not cut the bitrate.
            if ( Math.abs(time-cnt_time_down) >= PERIOD_DOWN && (mRenderer != null || mOffscreenRenderer != null) && (stat_video + stat_audio) >= 1024*8 ) // >=8Kb
            {
                // Bytes*8 over milliseconds is bits per ms, i.e. kbit/s, the same unit as br_set.
                // The division is integral before the double is formed: 62500 bytes over 5000 ms
                // gives 100.
                double actual_bandwidth = ((stat_video + stat_audio) * 8) / (time - cnt_time_down);

                // Counters and the window restart even when adaptation is disabled, so the
                // actual_* statistics below are only updated while enabled.
                stat_video = 0;
                stat_audio = 0;
                cnt_time_down = time;

                if (is_abc_enabled == false)
                {
                    return;
                }

                // Video demand scales with the current framerate: br_set 1000 at 15 of 30 fps plus
                // 64 audio gives 564. fps_declared must be non-zero here.
                int required_bandwidth = (br_set * fps_set/fps_declared) + br_declared_audio; // video part depends on framerate

                if ((int)actual_bandwidth > required_bandwidth)
                {
                    return;
                }

                // The audio share is fixed, so only the video bitrate absorbs the shortfall, never
                // below 400.
                int nset = (int)actual_bandwidth - br_declared_audio;

                if (nset < 400)
                    nset = 400;

                // Already at the bitrate floor and 1 fps, so there is nothing left to reduce.
                if (nset == br_set && fps_set == 1)
                    return;

                // Once the bitrate sits at the 400 floor, further drops halve the framerate
                // instead: 30, 15, 7, 3, 1.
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

        private void calc_up()
        {
            long time = SystemClock.elapsedRealtime();

            if ( Math.abs(time-cnt_time_up) >= PERIOD_UP && (mRenderer != null || mOffscreenRenderer != null) && (stat_video + stat_audio) >= 1024*8 ) // >=8Kb
            {
                double actual_bandwidth = ((stat_video + stat_audio) * 8) / (time - cnt_time_up);

                stat_video = 0;
                stat_audio = 0;
                cnt_time_up = time;
                // Restarting the down window too means a fresh increase is not followed at once by
                // a drop measured over the older interval.
                cnt_time_down = time;

                if (is_abc_enabled == false)
                {
                    return;
                }

                int required_bandwidth = (br_set * fps_set/fps_declared) + br_declared_audio;

                // Allows 100 kbit/s of slack below the requirement before refusing to step up.
                if ( (int)actual_bandwidth + 100 < required_bandwidth)
                    return;

                // The framerate is restored first, doubling up to the declared value, and the
                // bitrate is raised only after that.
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

                    // Snaps to the declared value when within one step: declared 1000 and br_set
                    // 850 give 950, which is within 100, so 1000.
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

}
