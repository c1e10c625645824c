package veg.mediacapture.sdk;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import veg.mediacapture.sdk.recordmc.AudioEncoderCore;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/*
 * Timeshift buffers and the routing of encoded video and audio frames to the streaming,
 * recording and transcoding threads.
 */
public class MediaCapture extends FrameLayout implements  SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback {
	
	static MLog Log = null;
	
	protected MediaCaptureConfig mConfig = null;
	
	private boolean misRec = false;

	private long mstart_time, mstart_time_stat;
	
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
	
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v = new CopyOnWriteArrayList<VideoFrame>();
	private CopyOnWriteArrayList<VideoFrame> timeshiftFrames_v_sec = new CopyOnWriteArrayList<VideoFrame>();
	private CopyOnWriteArrayList<AudioPacket>  timeshiftFrames_a = new CopyOnWriteArrayList<AudioPacket>();
	private CopyOnWriteArrayList<AudioPacket>  timeshiftFrames_a_sec = new CopyOnWriteArrayList<AudioPacket>();
	long timeshiftFrames_v_pts = -1;
	long timeshiftFrames_v_pts_sec = -1;
	AudioEncoderCore audioCapture = null;
	
	/**
	 * Keeps a rolling buffer of recent video that always begins at a key frame, so a recorder
	 * started later can be handed a decodable backlog.
	 */
	private void put_timeshift_video(VideoFrame vf, boolean is_sec) {
		if(vf == null) return;
		if((is_sec && mConfig.getRecordTimeshiftSec() == 0) || (!is_sec && mConfig.getRecordTimeshift() == 0)) return;

		// The timeshift setting is in seconds and its sign is ignored; multiplying by 1000 matches
		// the millisecond frame pts.
		int timeshift = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift *= 1000;
		
		List<VideoFrame> list = is_sec ? timeshiftFrames_v_sec : timeshiftFrames_v;
		long pts0 = is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;

		// Delta frames are dropped until a key frame opens the buffer.
		if(!vf.is_key && list.size() < 1) return;
		list.add(vf);
		if(vf.is_key && list.size() >= 2) {
			// The first key frame only opens the list; the reference pts is taken from the second
			// key frame to arrive, and nothing is trimmed on that call.
			if(pts0 == -1) {
				pts0 = vf.pts;
				if (is_sec) {
					timeshiftFrames_v_pts_sec = pts0;
				} else {
					timeshiftFrames_v_pts = pts0;
				}
				return;
			}
			// Trimming only happens at a key frame, and only once the span from the reference key
			// frame exceeds the window.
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
					// Trimming stops at the first key frame within window plus 2 s of the new
					// frame. For example, with a 5000 ms window and a new key frame at 12000, a
					// key frame at 8000 is kept because 12000 - 8000 - 2000 < 5000. The new frame
					// is itself in the list, so trimming never goes past it.
					if(vf.pts - pts0 - 2000 < timeshift) return;
				}
				list.remove(0);
			}
		}
	}

	private synchronized void reset_timeshift_audio(boolean is_sec) {
		List<AudioPacket> list = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;
		if(list.size() < 1) return;
		list.clear();
	}
	
	/**
	 * Audio is trimmed against the video buffer's reference key frame, so the audio backlog lines
	 * up with the video backlog.
	 */
	private void put_timeshift_audio(AudioPacket ap, boolean is_sec) {
		if(ap == null) return;
		// Unlike the video buffer, this returns early only when both timeshift settings are zero.
		if(mConfig.getRecordTimeshift() == 0 && mConfig.getRecordTimeshiftSec() == 0) return;

		int timeshift = Math.abs(is_sec ? mConfig.getRecordTimeshiftSec() : mConfig.getRecordTimeshift());
		timeshift *= 1000;
		
		List<AudioPacket> list = is_sec ? timeshiftFrames_a_sec : timeshiftFrames_a;
		
		list.add(ap);
		
		long pts_v =  is_sec ? timeshiftFrames_v_pts_sec : timeshiftFrames_v_pts;
		
		AudioPacket a = null;
		long pts0 = ap.pts;
		while(list.size() > 0 && null != (a = list.get(0))) {
			// Once a reference key frame exists, trimming stops at the first packet at or after
			// it, even if that packet is older than the window.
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
	long m_video_timeshift = -1;
	private static MediaCaptureAudioShare mAudioShare;
	public static final int SOURCE_AUDIO_PUSH = 171;
	
	@Override
	public void OnMediaCodecFrame(int stream_type, int width, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo) {
		// Only video pts are rebased; audio keeps the encoder's own time base.
		if(stream_type == 0 && bufferInfo.presentationTimeUs != 0) {
			if(m_video_timeshift == -1) {
				// If the first video pts is more than 3 s away from the monotonic clock, the
				// difference is stored as an offset. For example, pts 10,000,000 µs against a
				// clock of 500,000,000 µs gives an offset of -490,000,000.
				if(Math.abs((System.nanoTime()/1000) - bufferInfo.presentationTimeUs) > 3000000) {	// 3sec
					m_video_timeshift = bufferInfo.presentationTimeUs - (System.nanoTime()/1000);
				} else {
					m_video_timeshift = 0;
				}
				Log.v("=OnMediaCodecFrame TIMESHIFT stream_type=" + (int)stream_type + " bufferInfo.presentationTimeUs=" + bufferInfo.presentationTimeUs + " m_video_timeshift=" + m_video_timeshift);
			}
			// This changes the caller's BufferInfo in place.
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
		
		// Codec config buffers are only stored, never forwarded as media. They also reset the
		// audio pts delta and the AAC check.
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

		boolean sps_ready = bbspspps != null;
		// With a secondary encoder in use, video waits until both encoders have sent their config.
		if(mConfig.isUseSec() && _is_video) {
			sps_ready = bbspspps != null && bbspspps_sec != null;
		}

		// Sinks start only on a key frame after config is stored, so every sink's first video
		// frame is a key frame.
		if(0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) && sps_ready && _is_video) {
			if (rtmp_thread != null && mConfig.isStreaming() && mConfig.isUseMainStreaming() && !rtmp_thread.is_started() && !_is_secondary && _main_rtmp) {
				rtmp_thread.putSPSPPS(bbspspps);
				rtmp_thread.start();
			}

			if (rtmp_thread_sec != null && mConfig.isStreaming() && mConfig.isUseSecStreaming() && !rtmp_thread_sec.is_started() && bbspspps_sec != null && _is_secondary && _sec_rtmp) {
				rtmp_thread_sec.putSPSPPS(bbspspps_sec);
				rtmp_thread_sec.start();
			}
			
			// A single RTSP thread serves both encoders. It starts on a main frame, or on a
			// secondary frame when main RTSP is off.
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

			if(rec_thread != null && mConfig.isRecording() && mConfig.isUseMainRecording() && !rec_thread.is_started() && !_is_secondary) {
				rec_thread.putSPSPPS(bbspspps);
				// The backlog lists must be handed over before the reset below clears them.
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
		
		// In audio-only capture, RTMP starts without any SPS/PPS.
		if(!_is_video && !mConfig.isCaptureVideo() && mConfig.isCaptureAudio() && audioCapture != null && rtmp_thread != null && mConfig.isStreaming() && !rtmp_thread.is_started()) {
			rtmp_thread.start();
		}
		
		// Without video capture, audio is not held back waiting for SPS/PPS.
		if(!sps_ready && mConfig.isCaptureVideo()) return;
		// Frames are dropped while no sink is running and no timeshift buffer is enabled.
		if(!(is_streaming_started() || is_recording_started() || is_transcoding_started() || _is_timeshift_record || _is_timeshift_record_sec)) return;
		
		// The first forwarded frame, audio or video, fixes the base in ms that all pts are
		// measured from. Zero marks it as unset.
		if(mstart_pts == 0) {
			mstart_pts = bufferInfo.presentationTimeUs / 1000;
			Log.v("=OnMediaCodecFrame startRec() time mstart_pts=" + mstart_pts);
			misRec = true;
		}
		// The secondary base is used only for secondary recording; secondary streaming uses the
		// main base.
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
						// Removes the +1 added by the secondary encoder. RTSP below keeps the +1,
						// presumably so it can tell which encoder a frame came from.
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
			// The AAC check runs once until the next codec config buffer. AAC data is copied
			// through a duplicate; other formats are read from the backing array.
			if(m_is_aac == null) m_is_aac = mConfig.getAudioFormat().equals("audio/mp4a-latm");
			if(m_is_aac) {
				result=new byte[encodedData.remaining()];
				encodedData.duplicate().get(result);
			}
			if(mstart_pts_a == 0) {
				// The audio offset is half the gap between the first audio pts and the base. For
				// example, first audio at 10400 ms with a base of 10000 gives 200, so that packet
				// gets apts 200. A zero result is stored as -1, so it is not computed again.
				mstart_pts_a = ((bufferInfo.presentationTimeUs / 1000) - mstart_pts)/2;
				if(mstart_pts_a == 0) {
					mstart_pts_a = -1;
				}
			}
			long apts = (bufferInfo.presentationTimeUs / 1000) - mstart_pts - mstart_pts_a;
			if(apts < 0) apts = 0;
			long apts_delta = apts - m_apts_prev;
			m_apts_prev = apts;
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

					// RTSP audio comes only from the main audio stream but is sent when either
					// encoder uses RTSP.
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
			if(is_recording_started() || _is_timeshift_record || _is_timeshift_record_sec) {
				if(!_is_secondary ) {
					AudioPacket lrv_af = new AudioPacket();
					lrv_af.bb = ByteBuffer.allocate(bufferInfo.size);
					if(m_is_aac) 
						lrv_af.bb.put(result, bufferInfo.offset, bufferInfo.size);
					else 
						lrv_af.bb.put(encodedData.array(), encodedData.arrayOffset(), bufferInfo.size);
					lrv_af.pts = apts;
					// Until the recorder is running, packets go to the timeshift buffer instead.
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
		// The duration callback fires at most about every 500 ms.
		if(SystemClock.elapsedRealtime() - mstart_time_stat > 500) {
			mstart_time_stat = SystemClock.elapsedRealtime();
			OnUpdateDuration(mstart_time_stat - mstart_time, false);
		}
	}
	
	
}
