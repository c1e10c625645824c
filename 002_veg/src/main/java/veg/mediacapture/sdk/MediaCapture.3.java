package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;

public class MediaCapture extends FrameLayout  implements
        SurfaceTexture.OnFrameAvailableListener,
        SurfaceHolder.Callback,
        InternalDataCallback
{
    /**
     * Log starts out null. Every control method logs on entry, so it must be assigned before any
     * of them is called.
     */
    static MLog Log = null;

    protected MediaCaptureConfig mConfig = null;

    /**
     * The integer values 0..6 are fixed per constant and round-trip through forValue and forType.
     */
    public enum CaptureState  {Opening(0), Opened(1), Started(2), Paused(3), Stopped(4), Closing(5), Closed(6);
        private final int value;

        CaptureState(int value){ this.value=value; }
        /**
         * Filled once in the static block from values(), so every constant is present.
         */
        private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();
        static {
            for (CaptureState type : CaptureState.values()) {
                typesByValue.put(type.value, type);
            }
        }
        /**
         * Returns null for a value that maps to no constant.
         */
        public static CaptureState forValue(int value) {
            return typesByValue.get(value);
        }
        public static int forType(CaptureState type) {
            return type.value;
        }
    }

    CaptureState statePlayer;
    /**
     * Set whenever statePlayer is moved to Started or Stopped by Stop or a start method, so a
     * change can be detected separately from the value itself.
     */
    boolean is_statePlayer_changed = false;

    AudioEncoderCore audioCapture = null;

    /**
     * Each output thread is non-null only while created by a start method. The stop methods call
     * stop on it but leave the field set, so a later start reuses the existing object.
     */
    private StreamThread rtmp_thread = null;
    private StreamThread rtmp_thread_sec = null;
    private StreamThread rtsp_thread = null;
    private RecThread rec_thread = null;
    private RecThread rec_thread_sec = null;
    /**
     * Requests for a new recording segment on the main recorder; raised by SetRecordingNewSegment.
     */
    public boolean m_record_new_segment = false;
    /**
     * Requests for a new segment on the secondary recorder; raised directly or by the main request
     * when there is no separate control.
     */
    public boolean m_record_new_segment_sec = false;

    //------------------------------------------------------------
    // Stream control
    //------------------------------------------------------------

    public synchronized void Stop()
    {
        Log.i("=>Stop");

        // The pipeline is stopped before the state and stream flags are reset, so these flags
        // change only after its threads are told to stop.
        stopRec(1, 0/*wait*/);
        statePlayer = CaptureState.Stopped;
        is_statePlayer_changed = true;

        // Audio capture is released even when nothing was running; a null encoder is skipped.
        if (audioCapture!=null)
            audioCapture.release();
        // The second argument selects the output set: false for main, true for secondary. Both
        // sets are cleared for each type, so no output stays enabled after Stop.
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true, false);
        mConfig.setUseMainStreaming(false);
        mConfig.setUseSecStreaming(false);
        Log.i("<=Stop");
    }

    public synchronized void StartStreaming(int streamer_type) {
        // Only RTMP publish and RTSP server are accepted. Any other value is logged and ignored
        // with no state change.
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
                streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StartStreaming streamer_type=" + streamer_type + " ERROR unsupported type");
            return;
        }

        Log.i("=>StartStreaming streamer_type="+streamer_type);

        if (!mConfig.isStreaming() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecStreaming(false);
        }
        //mainstream
        mConfig.setStreaming(true);
        mConfig.setUseMainStreaming(true);
        mConfig._setStreamingOn(streamer_type, false, true);

        // When the pipeline is idle, startRec brings up every enabled output at once. Recording
        // and transcoding are cleared first so only streaming starts. When it is already running,
        // only the missing per-output thread is added, and a non-null thread is never replaced, so
        // repeated calls create no duplicates.
        if (!isRec())
        {
            mConfig.setRecording(false);
            mConfig.setTranscoding(false);
            startRec();
        }
        else { //to run streams/rec independently into threads...
            // The RTMP thread is created only for an RTMP request, and the RTSP thread only for an
            // RTSP request. The other type's thread is left as is.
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
        // Main streaming stays marked in use while any main output type is still on. Streaming as
        // a whole stays on while any secondary output type is on.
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
        // Shared teardown rule, repeated in every stop method: the capture pipeline is stopped
        // only when no streaming, recording, transcoding or timeshift use remains. Otherwise the
        // remaining outputs keep running, and the state stays Started.
        if(!mConfig.isStreaming() && !mConfig.isRecording() && !mConfig.isTranscoding() && !isUseTimeshift())
        {
            stopRec(1, 0/*wait*/);
            statePlayer = CaptureState.Stopped;
        }
        Log.i("<=StopStreaming streamer_type="+streamer_type+" isS="+ mConfig.isStreaming()+" m="+ mConfig.isUseMainStreaming()+" s="+ mConfig.isUseSecStreaming());
    }

    public synchronized void StartStreaming() {
        Log.i("=>StartStreaming");

        if (!mConfig.isStreaming() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecStreaming(false);
        }
        //mainstream
        mConfig.setStreaming(true);
        mConfig.setUseMainStreaming(true);
        // An output is enabled only if its URL is non-empty. getUrl must not return null here,
        // since length() is called on it.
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
            if(rec_thread_sec!=null)
                rec_thread_sec.stop(10*1000l);
        }
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false, false);
        mConfig._setStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false, false);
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

    public synchronized void StartStreamingSec(int streamer_type) {
        if (streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val() &&
                streamer_type != MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
        {
            Log.e("<=StartStreamingSec streamer_type=" + streamer_type + " ERROR unsupported type");
            return;
        }

        Log.i("=>StartStreamingSec streamer_type="+streamer_type);

        // When the main set is not streaming, its flag is cleared. Turning on the shared streaming
        // flag below then starts only the secondary outputs, not stale main ones.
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
            // The secondary RTMP output gets its own thread with is_use_sec true. RTSP reuses the
            // single shared server thread.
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
        // Mirror of the main-set check: secondary first, then main, before the shared flag and the
        // RTSP thread go down.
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
                    if (streamer_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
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

    public synchronized void StartStreamingSec() {
        Log.i("=>StartStreamingSec");

        if (!mConfig.isStreaming()) {
            mConfig.setUseMainStreaming(false);
        }
        //secstream
        mConfig.setStreaming(true);
        mConfig.setUseSecStreaming(true);
        // Same rule as the main variant, but against the secondary URLs. getUrlSec must not return
        // null.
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

    public synchronized void StopStreamingSec()
    {
        Log.i("=>StopStreamingSec");
        mConfig.setUseSecStreaming(false);
        // The shared streaming flag survives if main streaming is still active.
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
     * Not synchronized; it only raises flags, which are set here and never cleared.
     */
    public void SetRecordingNewSegment()
    {
        m_record_new_segment = true;
        // Without separate secondary control, a new segment request also splits the secondary
        // recording, keeping both files aligned.
        if (!mConfig.isUseSecControl())
        {
            m_record_new_segment_sec = true;
        }
    }
    public void SetRecordingNewSegmentSec()
    {
        m_record_new_segment_sec = true;
    }

    public synchronized void StartRecording()
    {
        Log.i("=>StartRecording");

        if (!mConfig.isRecording() && mConfig.isUseSecControl()) { //revert slave control to master when both are stopped
            mConfig.setUseSecRecord(false);
        }
        //mainrecord
        mConfig.setRecording(true);
        mConfig.setUseMainRecording(true);

        // Starting recording on an idle pipeline clears the streaming and transcoding flags, so
        // only recording comes up with startRec.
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

    public synchronized void StopRecording()
    {
        Log.i("=>StopRecording");
        // The shared recording flag stays set while the secondary recorder runs under its own
        // control. In that case only the main recorder thread is stopped.
        if (!mConfig.isUseSecControl() || !mConfig.isUseSecRecord())
        {
            //mainrecord
            mConfig.setRecording(false);
        }

        mConfig.setUseMainRecording(false);
        if(rec_thread!=null)
            rec_thread.stop(10*1000l);

        // Without separate control, the secondary recorder is tied to the main one and stops with
        // it.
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

    public synchronized void StopRecordingSec()
    {
        Log.i("=>StopRecordingSec");
        mConfig.setUseSecRecord(false);
        // The shared recording flag is cleared only if the main recorder is not also using it.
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

}
