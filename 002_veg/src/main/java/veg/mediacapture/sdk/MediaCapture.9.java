package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoStream;

public class MediaCapture extends FrameLayout implements
	    SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {
	static MLog Log = null;
		  
    public MediaCaptureCallback mCallback = null;
	protected MediaCaptureConfig mConfig = null;
	private GLSurfaceView mSurfaceView2=null;
	private CameraSurfaceRenderer mRenderer;
	OffscreenSurfaceRenderer mOffscreenRenderer = null;
	
	private boolean misRec = false;
	public MediaCaptureHandler handler_msg;
	
	private boolean misCamPreview = false;
	int widthSurface = 0, heightSurface = 0;
	
	boolean is_surface_ready=false;
	 
	 public enum CaptureState{
		  Opening(0)
		  ,Opened(1)
		  ,Started(2)
		  ,Paused(3)
		  ,Stopped(4)
		  ,Closing(5)
		  ,Closed(6)
		 ;
		  private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

		    static {
		        for (CaptureState type : CaptureState.values()) {
		            typesByValue.put(type.value, type);
		        }
		    }

		    private final int value;

		    private CaptureState(int value) {
		        this.value = value;
		    }
		    public static CaptureState forValue(int value) {
		        // Returns null for a value that matches no state.
		        return typesByValue.get(value);
		    }
		    public static int forType(CaptureState type) {
		        return type.value;
		    }
	  };
	  CaptureState statePlayer;
	  boolean misRestart=false;
	  private long mstart_time_stat;
	  private Session session;
	  
	  private ByteBuffer bbspspps=null; // sps+pps from cam encoder
	  // streaming threads
	  private StreamThread rtmp_thread = null;
	  private StreamThread rtsp_thread = null;
	  private RecThread rec_thread = null;
	  private TranscodeVideo trans_thread = null;
	  
	   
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
		   
		   // A thread that missed the config frame starts on the next key frame, so its output
		   // begins at a decodable point. bbspspps is still null if no config frame has arrived
		   // yet.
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
		   
		   
		   // With nothing started, frames are dropped here, including the key frames that only
		   // started threads above.
		   if (!is_streaming_started() && !is_recording_started() && !is_transcoding_started()) {
			   return;
		   }
		   
		   // pass video frame on to the threads
		   if (trans_thread != null) {
			   // The transcoder always gets its own copy. The rewind means the copy holds the
			   // whole frame even if the buffer position was already advanced.
			   VideoFrame vf2 = new VideoFrame(vf);
			   vf2.framebuf = ByteBuffer.allocate(vf.framebuf.limit());
			   vf.framebuf.rewind();
			   vf2.framebuf.put(vf.framebuf);
			   trans_thread.putFrame(vf2);
		   }

		   if (is_recording_started()) {
			   // The stream threads get this same vf instance, so the recorder needs a separate
			   // buffer when both are active. Otherwise it can take the original.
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

	   		   
	   @Override
	   public void OnMediaFrameAudio(AudioPacket af) 
	   {
		   // Audio goes only to the recorder and stream threads; the transcoder never receives it.
		   if (!is_streaming_started() && !is_recording_started()) {
			   return;
		   }

		   if (is_recording_started()) {
			   if (is_streaming_started()) {
				   // need create copy
				   AudioPacket af2 = new AudioPacket();
				   af2.duration = af.duration;
				   af2.pts = af.pts;
				   // Same rule as for video: a separate copy is made only when recording and
				   // streaming share the packet.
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
	   
	   long m_last_duration=0;
	  
	   /**
	    * In seconds, compared against duration in milliseconds divided by 1000.
	    */
	   public static long MAX_DURATION_RESTART_SEC=3600;
	   
	   @Override 
	   public void OnUpdateDuration(long duration, boolean end) {
		   m_last_duration = duration;
		   if (mCallback != null) {
			   mCallback.OnCaptureStatus(
					   CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_TIME));
		   }
		   
		   // Below Lollipop, recording is stopped with a restart request once it reaches the
		   // limit, e.g. 3,600,000 ms gives 3600 s. misRestart lets this fire only once per
		   // restart.
		   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && !misRestart &&
				   MAX_DURATION_RESTART_SEC <= (m_last_duration/1000)) {
			   Log.v("=OnUpdateDuration need restart MAX_DURATION_RESTART_SEC="+
					   MAX_DURATION_RESTART_SEC + " m_last_duration sec=" + (m_last_duration/1000));
			   misRestart = true;
			   stopRec(1,0);
		   }
	   }
	   
	   @Override 
	   public void OnCameraDied() {
		   Log.v("=OnCameraDied");
		   stopRec(0, 0);
	   }

	   @Override 
	   public void OnCameraSurfaceReady(SurfaceTexture texture) {
		   // The texture is posted to handler_msg, so the surface setup runs on the handler's
		   // thread, not on the caller's.
		   Message msg = handler_msg.obtainMessage();
     	   msg.arg1 = 1242;
     	   msg.arg2 =  0;
     	   msg.obj = texture;
     	   handler_msg.sendMessage(msg);
	   }
	   
	   @Override 
	   public void OnCameraSurfaceChanged(SurfaceTexture texture, int width, int height) {
		   Message msg = handler_msg.obtainMessage();
   	       msg.arg1 = 1244;
   	       msg.arg2 =  0;
   	       msg.obj = texture;
   	       handler_msg.sendMessage(msg);   
	   }
	   
	   public void cameraSurfaceReady(SurfaceTexture texture) {
		   Log.v("=>cameraSurfaceReady");
		   
		   // These are zeroed first, so the test below always re-measures the view when one
		   // exists.
		   widthSurface = 0;
		   heightSurface = 0;
		   
		   // calculate preview aspect between surface and cam preview window
		   if (!((widthSurface != 0) && (heightSurface != 0)) && (mSurfaceView2 != null)) {
			  	 // A nonzero orientation swaps the axes, e.g. a 1080x1920 view gives widthSurface
			  	 // 1920 and heightSurface 1080.
			  	 widthSurface = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getWidth() : mSurfaceView2.getHeight();
			  	 heightSurface = mConfig.getVideoOrientation() == 0 ? mSurfaceView2.getHeight() : mSurfaceView2.getWidth();
				 Log.i("=cameraSurfaceReady surface aspect prevW="+widthSurface+" prevH="+heightSurface);
		   }
		   // With no preview view, the configured video size is used instead.
		   if (mSurfaceView2 == null) {
			   widthSurface = mConfig.getVideoWidth();
			   heightSurface = mConfig.getVideoHeight();
		   }
		   	     	   
		   if (mRenderer != null) {
			   mRenderer.setCameraPreviewSize(widthSurface, heightSurface);
		   }

		   // Cleared so preparePreview does not return early for the new texture.
		   misCamPreview = false;
		   handleSetSurfaceTexture(texture);
		   
		   is_surface_ready=true;
		   try {
			   preparePreview();
		   }
		   catch (RuntimeException ex) {
			   if (mCallback != null) {			
				   mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_PREVIEW_START_FAILED));
			   }
			   
		   }
		   // Capture that was in the Started state when the surface came back is started again.
		   if (statePlayer == CaptureState.Started) {
			   Log.v("=cameraSurfaceReady force Start");
			   misRec = false;
			   Start();
		   }
		   
		   Log.v("<=cameraSurfaceReady");
	   }
	   
	   @Override 
	   public void OnRenderStateChanged(int newstate) {
		   Log.v("=>OnRenderStateChanged newstate=" + newstate);
		   // State 0 while Started triggers a restart through the handler.
		   if (newstate == 0 && statePlayer == CaptureState.Started) {
			   Log.v("=OnRenderStateChanged newstate="+newstate+ " force start!!! ");
			   misRec = false;
			   Message msg = handler_msg.obtainMessage();
			   msg.arg1 = 1243;
		       handler_msg.sendMessage(msg);   			
		   }
	       Log.v("<=OnRenderStateChanged newstate=" + newstate);
	   }	   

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

		private void handleSetSurfaceTexture(SurfaceTexture st) {
			
			// The frame listener is set even when there is no session or video track yet.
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

		public void ApplyVideoBitrate(int bitrate, boolean is_secondary) {
			// The config is updated before the renderers, so it holds the new bitrate even when
			// neither renderer exists.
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

		// process-wide shared audio source
		private static MediaCaptureAudioShare mAudioShare=null;
		
		public static boolean isAudioShare() {
			return (mAudioShare!=null);
		}

		public static int startAudioShare(
				int audioSource, int sampleRate,
				int channelConfig,  int audioFormat, int bufferSize, MediaCaptureCallback callback) 
		{
			// The shared instance is created on first use; later calls only change its config and
			// add the callback.
			if (mAudioShare==null)
				mAudioShare = MediaCaptureAudioShare.getInstance();
			mAudioShare.setConfig(audioSource, sampleRate, channelConfig,  audioFormat, bufferSize);
			return mAudioShare.addAudioShare(callback);
		}

		public static int startAudioShare(MediaCaptureCallback callback) 
		{
			// Returns -1 unless the overload with an audio configuration has run first.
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
		
		public static int pushAudioSharePacket(
				ByteBuffer paudiobuf, int frame_size, long ts)
		{
			if (mAudioShare==null)
				return -1;
			// packets are only accepted for the shared-buffer audio source
			if(mAudioShare.audioSource!=171)
				return -2;
			return mAudioShare.pushAudioPacket( paudiobuf,  frame_size,  ts);
		}
		
		public static int getAudioShare_Source() {
			// All getters return -1 while no audio share exists.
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
			
			// Requires a session with a video track; there is no null check here or in the other
			// zoom and flash methods.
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
