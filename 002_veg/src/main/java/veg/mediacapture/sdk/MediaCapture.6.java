package veg.mediacapture.sdk;
import android.graphics.SurfaceTexture;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;
import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import veg.mediacapture.sdk.api.ThreadHelper;
import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaCapture extends FrameLayout
		implements SurfaceTexture.OnFrameAvailableListener, SurfaceHolder.Callback, InternalDataCallback  {
	static MLog Log = null;

	public enum PlayerRecordFlags {
		PP_RECORD_NO_START(0),
		PP_RECORD_AUTO_START(1),
		PP_RECORD_SPLIT_BY_TIME(2),
		PP_RECORD_SPLIT_BY_SIZE(4),
		PP_RECORD_DISABLE_VIDEO(8),
		PP_RECORD_DISABLE_AUDIO(16);
		
		private final int value;
		private PlayerRecordFlags(int value) {
			this.value = value;
		}
		/**
		 * Returns the bit value. Flags are combined with OR into the record flags tested in runt.
		 */
		public static int forType(PlayerRecordFlags type) {
			return type.value;
		}
	}	

	public MediaCaptureCallback mCallback = null;
	protected MediaCaptureConfig mConfig = null;
	public long stat_duration = 0;
	public long stat_duration_total = 0;
	public long stat_file_size = 0;
	public long stat_file_size_total = 0;
	public String stat_file_name = "";
	public String stat_file_name_stopped = "";
	
	public long  stat_duration_sec = 0; 
	public long  stat_duration_total_sec = 0; 
	public long  stat_file_size_sec = 0; 
	public long  stat_file_size_total_sec = 0; 
	public String  stat_file_name_sec = ""; 
	public String  stat_file_name_stopped_sec = "";	

	public boolean m_record_new_segment = false;
	public boolean m_record_new_segment_sec = false;
	/**
	 * Shared by all instances. -1 is the reset state and 0 is the last start or write succeeding.
	 */
	public static int sREC_STATUS = -1;
	public static int sREC_STATUS_SEC = -1;

	/**
	 * Recording thread: writes captured video and audio into segmented files and
	 * reports status and statistics back through the callback.
	 */
	public class RecThread
		extends ThreadHelper {

		MediaRec lrv_stream = null;
		ByteBuffer lrv_firstbuffer = null;
		
		public long last_pts_video = 0;
		public long last_pts_audio = 0;
		public int nstat_reconnect_count = 0;

		public boolean is_sec = false;
		public void setSecondaryMode(boolean sec) {
			this.is_sec=sec;
		}
		
		/**
		 * Copies the whole buffer from position 0. The loop at 191 waits until this has been
		 * called.
		 */
		public synchronized int putSPSPPS(ByteBuffer encodedData) {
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

		boolean is_timeshift = false;
		/**
		 * Timeshift input disables both backlog limits. The status is reset to -1 so a -999 or -5
		 * block no longer stops a file from opening.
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
		 * Audio older than the first queued video frame is skipped so the file does not start with
		 * audio ahead of video. If no video is queued (pts_v -1), all audio is kept.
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
		 * A temp file under 30 KiB (30720 bytes) is deleted. A larger one is renamed to the final
		 * name. Returns true only when the rename succeeds.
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
		 * A value of -1 or null leaves that field unchanged. is_sec selects the _sec set of
		 * fields.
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

			update_stat(duration,duration_total,file_size,file_size_total,null,null);

			long pts0 = 0;
			// 4190109696 bytes is 3996 MiB, just under 2^32.
			long max_file_size = 4190109696L;
			// Secondary flags and split limits apply only when isUseSecControl is set. Bitrate and
			// prefix below follow is_sec alone.
			int record_flags    = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordFlagsSec() : mConfig.getRecordFlags();
			int record_split_time   = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordSplitTimeSec() : mConfig.getRecordSplitTime();
			int record_split_size   = (is_sec && mConfig.isUseSecControl()) ? mConfig.getRecordSplitSizeSec() : mConfig.getRecordSplitSize();
			Log.i("=RecThread file RECORD is_sec=" + is_sec + " getRecordFlags()=" + record_flags + " getRecordSplitTime()=" + record_split_time + " getRecordSplitSize()=" + record_split_size);

			while (is_started()) {
				if(null==lrv_firstbuffer) {
					sleep(100);
					continue;
				}
				if (!(listFrames_v.size() >= 1 && (!isAudioEnabled || listFrames_a.size() >= 1))) {
					sleep(10);
					continue;
				}

				err = 0;

				if (lrv_stream == null || !lrv_stream.isStarted()) {
					if (lrv_stream == null)
						lrv_stream = new MediaRec();

					if(is_sec) {
						// While the status is -999 or -5, no file is opened and queued frames are
						// dropped. -5 is reset to -1 so the next pass retries. -999 stays until
						// set elsewhere.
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

					pts0 = 0;
					duration = 0; 
					file_size = 0;

					update_stat(duration,-1,file_size,-1,null,null);
					
					int video_bitrate =  (is_sec) ? mConfig.getSecVideoBitrate() : mConfig.getVideoBitrate();
					int mProfile = 2; //aac lc
					int mSamplingRateIndex = 4; //44100
					int mChannel = mConfig.getAudioChannels(); // 1 - mono ; 2 - stereo
					// Builds the 16-bit AAC AudioSpecificConfig: 5 bits object type, 4 bits
					// sampling index, 4 bits channels. Stereo gives 2<<11 | 4<<7 | 2<<3 =
					// 4096+512+16 = 4624 (0x1210). Mono gives 4616 (0x1208).
					int mAudioConfig = mProfile << 11 | mSamplingRateIndex << 7 | mChannel << 3;

					String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
					String rec_path = mConfig.getRecordPath();
					if((is_sec && mConfig.isUseSecControl()) && mConfig.getRecordPathSec()!=null && mConfig.getRecordPathSec().length()>0)
						rec_path =  mConfig.getRecordPathSec();

					String rec_prefix = (is_sec) ? mConfig.getRecordPrefixSec() : mConfig.getRecordPrefix(); 
					
					// G.711 audio switches the container to mkv.
					if (isAudioEnabled && (mConfig.getAudioFormat().equals("audio/g711-mlaw") || mConfig.getAudioFormat().equals("audio/g711-alaw")))
						filename_ext = "mkv";
					else
						filename_ext = "mp4";
					
					// The counter keeps names distinct when two files open within the same second.
					filename = String.format("%s/%s_%s_%d.%s",rec_path, rec_prefix, timeStamp, rec_stream_counter, filename_ext);
					// The temp name is the final name with a leading dot, which FileComplete
					// renames on close.
					filename_tmp = String.format("%s/.%s_%s_%d.%s",rec_path, rec_prefix, timeStamp, rec_stream_counter, filename_ext);
					rec_stream_counter++;
					Log.i("=RecThread filename=" + filename + " filename_tmp=" + filename_tmp + "is_sec="+is_sec);
					lrv_stream.setUrl(filename_tmp);
					file_name = filename;

					update_stat(-1,-1,-1,-1,file_name,null);
					
					if (is_sec) {
						lrv_stream.setVideoParams(mConfig.getSecVideoWidth(), mConfig.getSecVideoHeight(),
								mConfig.getSecVideoFramerate(), video_bitrate);
					} else {
						lrv_stream.setVideoParams(mConfig.getVideoWidth(), mConfig.getVideoHeight(),
								mConfig.getVideoFramerate(), video_bitrate);
					}

					// Any format not matched below keeps the same id as audio/mp4a-latm.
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
					
					
					// CAP_ERROR and the 2 s back-off happen only when the status changes from its
					// last value.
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
					// Outside timeshift, a backlog of over 100 items at file start is discarded so
					// the new file begins near live.
					if (!is_timeshift) {
						if (listFrames_v.size() > 100 || listFrames_a.size() > 100) {
							listFrames_v.clear();
							listFrames_a.clear();
							continue;
						}
					}
				}

				// The header is written once per file, before its first frame, and that is when
				// RECORD_STARTED is reported.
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

				// Writes whichever queue head has the smaller pts, and ties go to audio. With
				// audio off, pts_a is Long.MAX_VALUE, so video is always chosen.
				if (pts_v < pts_a) 
					af = null;
				else 
					vf = null;

				// Files are cut only on a key frame. The continue runs before remove(0), so that
				// key frame stays queued and opens the next file.
				if (vf != null && vf.is_key) {

					if((is_sec && m_record_new_segment_sec) || (!is_sec && m_record_new_segment)) {
						if(is_sec) m_record_new_segment_sec = false;
						else m_record_new_segment = false;
						
						// Integer division means 1999 gives 1 (no cut) and 2000 gives 2. The
						// request flag is cleared either way, so a request on a short file is
						// dropped.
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
					// Needs a split time of at least 10. With 60 the cut happens once
					// duration/1000 reaches 61.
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

					// && binds tighter than ||, so the max_file_size cap applies even when size
					// splitting is off. A split size of 100 cuts once the file reaches 100 MiB
					// (104857600 bytes).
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
					// A pts0 of 0 means no base yet, and the first frame's pts becomes the base.
					// duration_total adds only the change in duration, so it keeps growing across
					// segments.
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
					// Rewound so remaining() reports the full payload size. file_size counts
					// payload bytes only, not container overhead.
					vf.framebuf.rewind();	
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
				// Outside timeshift, over 1500 queued video frames or 3000 audio packets drops
				// both queues and reports -12.
				if (!is_timeshift) {
					if (cnt_v > 1500 || cnt_a > 3000) {
						err = -12; // ENOMEM
						listFrames_v.clear();
						listFrames_a.clear();
					}
				}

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

				// Stopping here makes the next pass open a new file. -999 leaves the current one
				// open.
				if (err != 0 && err != -999) {
					Log.e("=RecThread runt "+(is_sec ? "sREC_STATUS_SEC":"sREC_STATUS")+" err=" + err);
					lrv_stream.stop();
				}
			}
			// RECORD_STOPPED is sent only if a file was still open when the loop ended.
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
}
