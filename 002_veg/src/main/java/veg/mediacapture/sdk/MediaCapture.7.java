package veg.mediacapture.sdk;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.recordmc.CameraSurfaceRenderer;
import veg.mediacapture.sdk.recordmc.OffscreenSurfaceRenderer;
import veg.mediacapture.sdk.streaming.Session;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.MP4Muxj;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;
import veg.mediacapture.sdk.streaming.video.VideoStream;

public class MediaCapture extends FrameLayout implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {
	static MLog Log = null;
	protected static transient Context mContext = null;
	public MediaCaptureCallback mCallback = null;
	protected MediaCaptureConfig mConfig = null;

	protected Thread mMediaExtractorThread = null;
	protected Thread mSecMediaExtractorThread = null;

	private GLSurfaceView mSurfaceView2 = null;
	private CameraSurfaceRenderer mRenderer;
	private boolean misRec = false;

	public MediaCaptureHandler handler_msg = null;
	StopRecThread t_rec_stop_thread = null;
	Thread t_rec_stop = null;

	private boolean misCamPreview = false;
	int widthSurface = 0, heightSurface = 0;


	boolean is_surface_ready = false;


	boolean misRestart = false;

	private long mstart_time, mstart_time_stat;

	long mstart_pts = 0, mstart_sec_pts = 0, mstart_pts_a = 0;

	private Session session = null;


	private ByteBuffer bbspspps = null;
	private ByteBuffer bbspspps_sec = null;

	private StreamThread rtmp_thread = null;
	private StreamThread rtmp_thread_sec = null;
	private StreamThread rtsp_thread = null;
	private RecThread rec_thread = null;
	private RecThread rec_thread_sec = null;
	private TranscodeVideo trans_thread = null;

	/**
	 * Copy-on-write lists let readers iterate while frames are added, at the cost of copying the
	 * array on every add.
	 */
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<VideoFrame>();
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<VideoFrame>();
	private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a = new CopyOnWriteArrayList<AudioPacket>();
	private CopyOnWriteArrayList<AudioPacket> timeshiftFrames_a_sec = new CopyOnWriteArrayList<AudioPacket>();

	long timeshiftFrames_v_pts = -1;
	long timeshiftFrames_v_pts_sec = -1;
	long m_last_duration = 0;

	public enum CaptureState {

		Opening(0),
		Opened(1),
		Started(2),
		Paused(3),
		Stopped(4),
		Closing(5),
		Closed(6);


		private final int value;
		private static final Map<Integer, CaptureState> typesByValue = new HashMap<Integer, CaptureState>();

		static {
			for (CaptureState type : CaptureState.values()) {
				typesByValue.put(type.value, type);
			}
		}

		private CaptureState(int value) {
			this.value = value;
		}

		/**
		 * Returns null for any value outside 0 to 6.
		 */
		public static CaptureState forValue(int value) {

			return typesByValue.get(value);
		}

		public static int forType(CaptureState type) {
			return type.value;
		}

	}

	CaptureState statePlayer;

	long m_video_timeshift = -1;
	AudioEncoderCore audioCapture = null;
	OffscreenSurfaceRenderer mOffscreenRenderer = null;
	/**
	 * These statics are shared by every MediaCapture instance and reset on each startRec.
	 */
	public static boolean sRECORDING_ON = true;
	public static int sSTREAM_STATUS = -1;
	public static int sREC_STATUS = -1;


	// Reads H.264 samples from a source file and feeds them as encoded frames, looping at end of stream.
	class MediaExtractorWorker implements Runnable {
		MediaExtractor mediaExtractor = null;
		boolean configSent = false;
		boolean isRunning = true;
		boolean isSecond = false;

		@Override
		public void run() {

			try {
				// The thread name chosen in startRec decides which source file and width this
				// worker uses, so both must keep the "MediaExtractorSec" spelling.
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
				// With no AVC track the read loop is skipped, but the extractor is still released
				// below.
				if (i == numTracks) {
					Log.e("No H264 video track in file " + filePath);
					if (mCallback != null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
					isRunning = false;
				}
				long prevTimestamp = 0;
				ByteBuffer inputBuffer = ByteBuffer.allocate(1000000);
				// stopRec ends this loop by interrupting the thread; interrupted() also clears the
				// flag.
				while (isRunning && !Thread.interrupted()) {
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					info.size = mediaExtractor.readSampleData(inputBuffer, 0);
					// A negative size means end of stream: playback loops from the start,
					// resetting pacing and configSent so the next key frame again carries the
					// codec-config flag.
					if (info.size < 0) {
						Log.e(Thread.currentThread().getName() + ": EOS, seek to start");
						mediaExtractor.seekTo(0, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
						mediaExtractor.advance();
						prevTimestamp = 0;
						configSent = false;
						continue;
					}
					info.flags = 0;
					if (0 != (mediaExtractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC)) {
						info.flags = MediaCodec.BUFFER_FLAG_KEY_FRAME;
						// Only the first key frame after start or after each loop is also marked
						// as codec config.
						if (!configSent) {
							info.flags |= MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
							configSent = true;
						}
					}
					info.presentationTimeUs = mediaExtractor.getSampleTime();
					try {
						// Paces playback by the gap between sample timestamps, e.g. 33366 µs then
						// 66733 µs gives a 33 ms sleep; the first sample sleeps for its own
						// timestamp because prevTimestamp starts at 0.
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
					// The sample is handed on from the shared inputBuffer, which the next
					// readSampleData overwrites, so OnMediaCodecFrame must finish with it before
					// returning.
					OnMediaCodecFrame(0, (!isSecond) ? mConfig.getVideoWidth() : (mConfig.getSecVideoWidth()+1), inputBuffer, info);
					mediaExtractor.advance();
				}
			} catch (IOException e) {
				if (mCallback != null)
					mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_FILESTREAM_START_FAILED));
				e.printStackTrace();
			}
			Log.d(Thread.currentThread().getName() + ": Worker exited");
			mediaExtractor.release();
			mediaExtractor = null;
		}
	}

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
		calc_max_duration_for_restart();
		mstart_time = SystemClock.elapsedRealtime();
		mstart_time_stat = SystemClock.elapsedRealtime();
		Log.i("=>startRec()");
		// Timestamp bases and the timeshift offset are reset so a new run does not inherit the
		// last run's timing.
		mstart_pts = mstart_sec_pts = mstart_pts_a = 0;
		m_video_timeshift = -1;
		sRECORDING_ON = true;
		sSTREAM_STATUS = -1;
		sREC_STATUS = -1;
		String sSessionName = getOutputSessionName(mContext, "mediacapture");
		Session.SetSessionName(sSessionName);
		Session.SetClipin(0);
		if (mConfig.isStreaming()) {
			// Threads are created only when null, so an existing thread is kept across restarts.
			if (rtmp_thread == null && mConfig.isUseMainStreaming()) {
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false))
					rtmp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), false);
			}
			if (rtmp_thread_sec == null && mConfig.isUseSecStreaming()) {
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true))
					rtmp_thread_sec = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTMP_PUBLISH.val(), true);
			}
			if (rtsp_thread == null && mConfig.isUseMainStreaming()) {
				// One RTSP thread serves both the main and secondary RTSP settings, but it is
				// created only when main streaming is in use.
				if (mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false) || mConfig._getStreamingOn(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), true))
					rtsp_thread = new StreamThread(MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val(), false);
			}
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

		VideoStream stream = session.getVideoTrack();
		// Audio-only capture counts as started only if an audio encoder already exists; no
		// renderer or session is touched.
		if (!isVideoEnabled) {
			if (audioCapture != null) {
				misRec = true;
				return true;
			} else {
				return false;
			}
		}
		// API 21+ records through the renderers; older devices send the session over loopback
		// ports 7700/7701, and only there is the audio encoder created for the RTSP server type.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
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
		misRec = true;
		Log.i("<=startRec()");
		return true;
	}

	public class MediaCaptureHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			Log.v("handleMessage arg1=" + msg.arg1);
			switch (msg.arg1) {
				case 1234:
					stopRec(misCamPreview ? 1 : 0, 0);
					break;
				case 1235:
					VideoStream stream;
					if (session != null && null != (stream = session.getVideoTrack())) {
						int zoomVal = 100;
						if (stream != null)
							zoomVal = stream.getZoomVal();
						if (zoomVal < 100)
							zoomVal = 100;
					}
					break;
				case 1242:
					cameraSurfaceReady((SurfaceTexture) msg.obj);
					break;
				case 1243:
					// A surface-ready start is honoured only in the Started state and when at
					// least one output is enabled.
					if (statePlayer == CaptureState.Started && (mConfig.isStreaming() || mConfig.isRecording() || mConfig.isTranscoding())) {
						startRec();
					}
					break;
				case 1244:
					if (mCallback != null)
						mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_CHANGED));
					break;
			}
		}


	}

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
			// Stopping is finished by posting code 1234, so stopRec runs on the handler's thread.
			Message msg = handler_msg.obtainMessage();
			msg.arg1 = 1234;

			handler_msg.sendMessage(msg);
			Log.d("<=StopRecThread run()");
		}
	}


	private synchronized boolean stopRec(int is_cam_preview, int wait) {
		boolean isVideoEnabled = mConfig.isCaptureVideo();
		// Without a GL view with renderer and without an offscreen renderer, only the audio-only
		// case is handled; anything else returns false.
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
		// Below API 21 this is always true, so the session is always stopped there; on newer APIs
		// only a change of preview mode stops it.
		boolean is_cam_changed = Build.VERSION.SDK_INT < 21 || is_cam != misCamPreview;
		misCamPreview = is_cam_preview == 1 ? true : false;

		misRec = false;

		if (session == null) return false;

		if (is_cam_changed) {
			session.stop();
		}
		Log.v("stopRec is_cam_preview=" + is_cam_preview);

		if (android.os.Build.VERSION.SDK_INT >= 21) {
			if (mRenderer != null) {
				mRenderer.stopRecord();
			}
			if (mOffscreenRenderer != null) mOffscreenRenderer.stopRecord();
			MP4Muxj mp4hrv = session.GetMP4Mux(1), mp4lrv = session.GetMP4Mux(2);
			if (mp4hrv != null && mp4hrv.IsStarted()) {
				mp4hrv.stop();
			}
			// The secondary muxer is paused before it is stopped; the primary one is stopped
			// directly.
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
			// Returning here skips interrupting the extractor threads and clearing the SPS/PPS and
			// timeshift buffers.
			if (stream == null) return false;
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
			if (mMediaExtractorThread != null) {
				mMediaExtractorThread.interrupt();
				mMediaExtractorThread = null;
			}
			if (mSecMediaExtractorThread != null) {
				mSecMediaExtractorThread.interrupt();
				mSecMediaExtractorThread = null;
			}
			sRECORDING_ON = false;
			bbspspps = null;
			bbspspps_sec = null;
			timeshiftFrames_v.clear();
			timeshiftFrames_v_sec.clear();
			timeshiftFrames_a.clear();
			timeshiftFrames_a_sec.clear();
			timeshiftFrames_v_pts = -1;
			timeshiftFrames_v_pts_sec = -1;
			if (is_cam_preview == 0 && mCallback != null)
				mCallback.OnCaptureStatus(CaptureNotifyCodes.forType(CaptureNotifyCodes.CAP_SURFACE_DESTROYED));
			else if (misCamPreview && (mConfig.getRecordTimeshift() != 0 || mConfig.getRecordTimeshiftSec() != 0)) {
				misRestart = true;
			}
			// When staying in preview with a timeshift configured, recording restarts at once;
			// startRec can be called here because the lock is already held by this thread and Java
			// monitors are reentrant.
			if (misRestart) {
				misRestart = false;
				if (is_cam_preview != 0)
					startRec();
			}
		}
		return true;
	}

	boolean is_streaming_started() {
		if (rtmp_thread == null && rtmp_thread_sec == null && rtsp_thread == null) return false;
		if (rtmp_thread != null && (rtmp_thread.is_started())) return true;
		if (rtmp_thread_sec != null && (rtmp_thread_sec.is_started())) return true;
		if (rtsp_thread != null && (rtsp_thread.is_started())) return true;

		return false;
	}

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
	 * Plain byte search returning the first match at or after startOffset, or -1; e.g.
	 * {5,0,0,0,1,7} with {0,0,0,1} gives 1.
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
	 * Returns the offset of the first IDR NAL unit found after a 4-byte start code; the bytes
	 * before it hold SPS and PPS. E.g. a 12-byte SPS and 8-byte PPS followed by an IDR start code
	 * give 20. 3-byte start codes are not matched, and with no IDR the whole length is returned.
	 */
	public int getSPSPPSsize(byte[] frame) {
		byte flag;
		int i = 0;
		byte[] startCode = new byte[]{0, 0, 0, 1};

		while (i >= 0 && i < frame.length - 4) {
			i = indexOf(frame, i, startCode);
			// The bound keeps frame[i + 4], the NAL header byte, inside the array.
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

	private synchronized void reset_timeshift_video(boolean is_sec) {
		List<VideoFrame> list = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;

		// An empty list is left as is.
		if (list.size() < 1) return;
		list.clear();

	}
}
