/*
 * Pushes already encoded video frames and audio packets through a jjmpeg (FFmpeg) muxer to a
 * network output, using the "flv" format or "rtsp" for the RTSP server type. The setters only
 * store settings, and start() reads them to allocate the format context and create the video and
 * audio streams. putHeaderVideo writes the stream header, or the first putAudio does so when only
 * audio is enabled. Then putVideo and putAudio fill two alternating packet and buffer slots per
 * stream and hand them to the muxer. stop() disposes all native objects and clears the header
 * state.
 */
package veg.mediacapture.sdk;

import au.cymemex.jjmpeg.AVCodec;
import au.cymemex.jjmpeg.AVCodecContext;
import au.cymemex.jjmpeg.AVFormatContext;
import au.cymemex.jjmpeg.AVMediaType;
import au.cymemex.jjmpeg.AVPacket;
import au.cymemex.jjmpeg.AVRational;
import au.cymemex.jjmpeg.AVStream;
import au.cymemex.jjmpeg.SampleFormat;
import au.cymemex.jjmpeg.exception.AVIOException;

import java.nio.ByteBuffer;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

public class MediaStreaming {
	public static final String TAG = "MediaStreaming";
	public static final int LOG_LEVEL = 2;
	MLog Log = new MLog(TAG, LOG_LEVEL);
	boolean VERBOSE = false;
	boolean is_started = false;
	//Media

	int width = 256;
	int height = 144;
	int fps = 25;
	/**
	 * Secondary video settings: putVideo treats a frame as secondary only when a secondary header
	 * has been stored and the frame's width equals width_sec.
	 */
	int width_sec = 1;
	int height_sec = 1;
	int fps_sec = 2;
	
	String rtmp_url = "rtmp://10.20.16.130:7777/live/00000001";
	int server_type = 1;
	boolean is_video_enabled = false;
	boolean is_audio_enabled = false;	
	AVFormatContext avformat_context = null;
	AVStream stream_video = null;
	AVStream stream_audio = null;
	AVCodecContext avcodec_context_video = null;
	AVCodecContext avcodec_context_audio = null;
	/**
	 * Two packets and two direct buffers per stream, used in turn through pkt_video_i. A slot's
	 * buffer is kept and reused until a larger packet needs more room.
	 */
	AVPacket[] pkt_video = new AVPacket[2];
	ByteBuffer[] pkt_video_bb = new ByteBuffer[2];
	int pkt_video_i = 0;
	AVPacket[] pkt_audio = new AVPacket[2];
	ByteBuffer[] pkt_audio_bb = new ByteBuffer[2];
	int pkt_audio_i = 0;
	/**
	 * Set only after writeHeader succeeds; when video is enabled, putAudio drops packets while
	 * this is false.
	 */
	boolean is_header = false;
	ByteBuffer bheader_video=null;
	ByteBuffer bheader_video_sec=null;
	int lrv_bitrate = 375000;
	int lrv_bitrate_sec = 375000;
	int mSamplingRate=16000;
	/**
	 * Used in two ways: its bits give the channel count in start(), and for codec 86018 the low 16
	 * bits go out big-endian as the two-byte audio extradata.
	 */
	int mAudioConfig = 0;
	int mAudioCodec_id = 86018;
	boolean mMulticastEnabled = false;
	String mMulticastIP = "";
	int mMulticastTTL = 1;
	String mRTPPayload = "h264";
	boolean mSecureStreamingEnabled = false;
	String mCert = "";
	String mKey = "";

	/**
	 * Network initialisation runs on every construction, before any context is allocated.
	 */
	public MediaStreaming() {
		Log.v("=>MediaStreaming");
		AVFormatContext.networkInit();
	}	
	public void setSecureStreaming(boolean e, String cert, String key) {
		mSecureStreamingEnabled = e;
		mCert = cert;
		mKey = key;
	}
	public boolean isStarted() {
		return is_started;
	}
	/**
	 * These three getters query the live format context and return an empty array or 0 while the
	 * streamer is stopped.
	 */
	public String[] getRTSPClients(int channel) {
		if (avformat_context != null) {
			return avformat_context.getRTSPClients(channel);
		} else {
			return new String[0];
		}
	}
	public int getRTSPFps(int channel) {
		if (avformat_context != null) {
			return avformat_context.getRTSPFps(channel);
		} else {
			return 0;
		}
	}
	public int getRTSPBitRate(int channel) {
		if (avformat_context != null) {
			return avformat_context.getRTSPBitRate(channel);			
		} else {
			return 0;
		}
	}
	public void setMulticast(boolean e, String ip, int ttl) {
		mMulticastEnabled = e;
		mMulticastIP = ip;
		mMulticastTTL = ttl;
	}
	/**
	 * Returns 0 on success or when already started, and -5 if the format context cannot be
	 * allocated. All setter values are read here, so changing them later has no effect until the
	 * next stop() and start().
	 */
	public int start() {
		if (is_started) return 0;
		String format = "flv";
		if (server_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()) {
			format = "rtsp";
		}
		Log.v("=>start format:" + format + " payload " + mRTPPayload);		
		Log.v("=start rtmp_url=" + rtmp_url);
		avformat_context = AVFormatContext.allocContext2(format, rtmp_url);
		if (avformat_context == null) {
			Log.e("<=start FAILED");
			return -5;
		}
		avformat_context.setMulticast(mMulticastEnabled, mMulticastIP, mMulticastTTL);
		avformat_context.setSecureStreaming(mSecureStreamingEnabled, mCert, mKey);
		if (is_video_enabled) {
			AVCodec codec_video = AVCodec.findEncoder(28);		
			stream_video = avformat_context.newStream(codec_video);
			
			avcodec_context_video = stream_video.getCodec();
			avcodec_context_video.setWidth(width);
			avcodec_context_video.setHeight(height);
			// The video time base becomes 1/fps, for example 1/25 at the default fps.
			AVRational timeBase = avcodec_context_video.getTimeBase();
			timeBase.setNum(1);
			timeBase.setDen(fps);
			avcodec_context_video.setBitRate(lrv_bitrate);
			avcodec_context_video.setCodecType(AVMediaType.AVMEDIA_TYPE_VIDEO.toC());
			avcodec_context_video.setCodecID(28);
			// The low-res flag is 1 only for the RTSP server type. It goes on the video codec
			// context, or on the audio one when there is no video.
			avcodec_context_video.setLowres(server_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val() ? 1 : 0);	
		}
		
		if (is_audio_enabled) {
			AVCodec codec_audio = AVCodec.findEncoder(mAudioCodec_id);
			stream_audio = avformat_context.newStream(codec_audio);
			avcodec_context_audio = stream_audio.getCodec();
			avcodec_context_audio.setCodecType(AVMediaType.AVMEDIA_TYPE_AUDIO.toC());
			avcodec_context_audio.setCodecID(mAudioCodec_id);
			avcodec_context_audio.setSampleRate(mSamplingRate);
			// channel count is held in bits 3..5 of the audio config
			int achannels = ((mAudioConfig & 0x38) >> 3);
			// Example: config 0x1410 masked with 0x38 gives 0x10, shifted right by 3 gives 2
			// channels.
			avcodec_context_audio.setChannels(achannels);		
			// AAC uses float samples, other codecs 16-bit samples
			if (mAudioCodec_id == 86018) {
				avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_FLT);
			} else {
				avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_S16);
			}
			if (!is_video_enabled) { // audio only: the audio stream carries the low-res flag
				avcodec_context_audio.setLowres(server_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val() ? 1 : 0);	
			}
		}

		is_started = true;
		Log.v("<=start");		
		return 0;
	}//start()  	

	/**
	 * The format context is released first, then the streams, codec contexts and packets. Clearing
	 * is_header and the stored headers forces a new header after the next start.
	 */
	public void stop() {
		if (!is_started) return;
		Log.v("=>stop");
		is_started = false;
		is_header = false;
		bheader_video = null;
		bheader_video_sec = null;
		if (avformat_context != null) {
			avformat_context.dispose();
			avformat_context = null;
		}
		if (stream_video != null) {
			stream_video.dispose();
			stream_video = null;
		}
		if (avcodec_context_video != null) {
			avcodec_context_video.dispose();
			avcodec_context_video = null;
		}
		// Nulling the packets makes the next putVideo create them again, and it again waits for a
		// key frame. The buffers and slot indexes are kept and reused after a restart.
		if (pkt_video[0] != null) {
			pkt_video[0].dispose();
			pkt_video[0] = null;
		}
		if (pkt_video[1] != null) {
			pkt_video[1].dispose();
			pkt_video[1] = null;
		}
		
		if (stream_audio != null) {
			stream_audio.dispose();
			stream_audio = null;
		}
		if (avcodec_context_audio != null) {
			avcodec_context_audio.dispose();
			avcodec_context_audio = null;
		}
		if (pkt_audio[0] != null) {
			pkt_audio[0].dispose();
			pkt_audio[0] = null;
		}
		if (pkt_audio[1] != null) {
			pkt_audio[1].dispose();
			pkt_audio[1] = null;
		}
		Log.v("<=stop");
	}//stop

	public void setUrl(String url) {
		rtmp_url = url;
	}

    public void setServerType(int _server_type) {
    	server_type = _server_type;
    }
	
	/**
	 * Calling either video setter enables video, and nothing in this class disables it again.
	 */
	public void setVideoParams(int width, int height, int fps, int bitrate) {
		is_video_enabled = true;
		Log.v("=setVideoParams width=" + width + " height=" + height + " fps=" + fps + " bitrate=" + bitrate);
		
		this.width = width;
		this.height = height;
		this.fps = fps;
		lrv_bitrate = bitrate;
	}
	
	public void setVideoParams_sec(int width, int height, int fps, int bitrate) {
		is_video_enabled = true;
		Log.v("=setVideoParams_sec width=" + width + " height=" + height + " fps=" + fps + " bitrate=" + bitrate);
		width_sec = width;
		height_sec = height;
		fps_sec = fps;
		lrv_bitrate_sec = bitrate;
	}
	/**
	 * Takes effect only at the next start(). Enabling audio after start leaves stream_audio null,
	 * so putAudio returns 0.
	 */
	public void setAudioParams(boolean audio_enable, int samplingrate, int config, int codec_id) {
		is_audio_enabled = audio_enable;
		mSamplingRate = samplingrate;
		mAudioConfig = config;
		mAudioCodec_id = codec_id;
		Log.i("=setAudioParams is_audio_enabled=" + is_audio_enabled + " mSamplingRate=" + mSamplingRate + " mAudioConfig=" + mAudioConfig + " codec_id=" + mAudioCodec_id);
	}

	public boolean isHead() {
		return is_header;
	}

	/**
	 * Must follow start() with video enabled, because it sets extradata on the video codec
	 * context. The caller's buffer is copied from position 0 into a new direct buffer, which
	 * putVideo also prefixes to primary key frames. If writeHeader throws, is_header stays false,
	 * so audio in a video session keeps being dropped.
	 */
	public void putHeaderVideo(ByteBuffer bh, ByteBuffer bh_sec) {
		if (!is_started) return;
		Log.i("=>putHeaderVideo server_type=" + server_type);
		bh.rewind();
		bheader_video = ByteBuffer.allocateDirect(bh.remaining());
		bheader_video.put(bh);
		bheader_video.rewind();
		avcodec_context_video.setExtradata(bheader_video);   
		
		if (bh_sec != null) {
			bh_sec.rewind();
			bheader_video_sec = ByteBuffer.allocateDirect(bh_sec.remaining());
			bheader_video_sec.put(bh_sec);
			bheader_video_sec.rewind();
			avcodec_context_video.setExtradata(bheader_video_sec);   			
		}
		if (avcodec_context_audio != null) {
			if (mAudioCodec_id == 86018) { // AAC: audio config goes out as two-byte extradata
				ByteBuffer bh_audio = ByteBuffer.allocateDirect(2);
				bh_audio.putShort((short) mAudioConfig);
				bh_audio.rewind();		
				avcodec_context_audio.setExtradata(bh_audio);				
			}
		}
		try {
			avformat_context.writeHeader(null); 
			is_header = true;
		} catch (AVIOException e) {
			e.printStackTrace();
		}
		Log.i("<=putHeaderVideo server_type=" + server_type);
	}
	
	/**
	 * Returns -1 when stopped or video is off, and -2 before putHeaderVideo. It returns 0 for
	 * frames skipped before the first key frame and when the muxer reports a positive value. It
	 * returns the muxer's negative code on error, and otherwise the packet size including any
	 * header prefix.
	 */
	public int putVideo(VideoFrame vf) {
		if ((!is_started) || (!is_video_enabled)) return -1;
		int res = 0;
    	if (bheader_video == null) {
    		Log.e("<=putVideo error bheader==null!!! server_type=" + server_type);
    		return -2;
    	}
    	if (pkt_video[0] == null) {
    		if (!vf.is_key) return 0; //skip frames from start!
    		pkt_video[0] = AVPacket.create();
    		pkt_video[0].setStreamIndex(stream_video.getIndex());
    		pkt_video[1] = AVPacket.create();
    		pkt_video[1].setStreamIndex(stream_video.getIndex());
    	}
    	// When a secondary header exists, each packet's stream index is set, with 10 added for
    	// secondary frames so the two resolutions share one stream.
    	boolean is_sec = ((bheader_video_sec != null) && (vf.width == width_sec));
    	if (bheader_video_sec != null) {
    		pkt_video[pkt_video_i].setStreamIndex(stream_video.getIndex() + (is_sec ? 10 : 0));
    	}
    	vf.framebuf.rewind(); 
    	int sampleSize = vf.framebuf.remaining();
    	if (VERBOSE) Log.v("=>putVideo w" + vf.width + " pts=" + vf.pts + " is_key=" + vf.is_key + " sampleSize=" + sampleSize + " is_sec=" + is_sec + "  server_type=" + server_type);
    	// Key frames carry the matching header in front of the frame data. Example: a 30-byte
    	// header and a 5000-byte frame give sampleSize 5030.
    	if (vf.is_key) {
    		if (is_sec) {
    			bheader_video_sec.rewind();
    			sampleSize += bheader_video_sec.remaining();        			
    		} else {
    			bheader_video.rewind();        			
    			sampleSize += bheader_video.remaining();        			
    		}
    	}
    	
    	// Each time the buffer is rewound to position 0 and refilled. A larger leftover buffer is
    	// reused, and only its first sampleSize bytes are handed to the packet.
    	if ((pkt_video_bb[pkt_video_i] == null) || (pkt_video_bb[pkt_video_i].limit() < sampleSize)) { 
    		pkt_video_bb[pkt_video_i] = ByteBuffer.allocateDirect(sampleSize);
    	}
    	if (vf.is_key) {
    		if (is_sec) {
    			pkt_video_bb[pkt_video_i].put(bheader_video_sec);
    		} else {
    			pkt_video_bb[pkt_video_i].put(bheader_video);
    		}
    	}
    	pkt_video_bb[pkt_video_i].put(vf.framebuf);
    	pkt_video_bb[pkt_video_i].rewind();
    	pkt_video[pkt_video_i].setData(pkt_video_bb[pkt_video_i], sampleSize);
    	pkt_video[pkt_video_i].setDTS(vf.pts);
    	pkt_video[pkt_video_i].setPTS(vf.pts);
    	pkt_video[pkt_video_i].setFlags(vf.is_key ? 1 : 0);
    	// With both streams present, the interleaving write orders packets across streams, and its
    	// exception becomes -1. Video alone is written directly.
    	if (is_audio_enabled) {
    		try {
				res = avformat_context.interleavedWriteFrame(pkt_video[pkt_video_i]); 
			} catch (AVIOException e) {
				e.printStackTrace();
				res = -1;
			}
    	} else {
	    	res = avformat_context.writeFrame(pkt_video[pkt_video_i]);
    	}
    	// Toggles the slot 0, 1, 0, … so consecutive frames use different packets and buffers.
    	pkt_video_i++;
    	pkt_video_i %= 2;
    	
    	// A positive muxer result is logged as a warning and reported as 0, so callers see only
    	// errors, 0, or a byte count.
    	if (res < 0) {
    		Log.e("=putVideo ERROR res=" + res + " server_type=" + server_type);
    	} else if (res > 0) {
    		Log.w("=putVideo WARN res=" + res + "  server_type=" + server_type);
    		res = 0;
    	} else {
    		res = sampleSize;
    	}
    	return res;
	}// putVideo

	/**
	 * Unlike putVideo, this returns 0 rather than -1 when not started or when audio is off (or was
	 * turned on after start). With video, packets before the header are dropped and 0 is returned.
	 */
	public int putAudio(AudioPacket af) {
		if ((!is_started) || (!is_audio_enabled) || (stream_audio == null)) return 0;
		int res = 0;		
		// audio only: the header is written with the first audio packet
		if (!is_video_enabled) {
			if (!isHead()) {
				
				if (avcodec_context_audio != null) {
					if (mAudioCodec_id == 86018) { // AAC: audio config goes out as two-byte extradata
						ByteBuffer bh_audio = ByteBuffer.allocateDirect(2);
						bh_audio.putShort((short) mAudioConfig);
						bh_audio.rewind();		
						avcodec_context_audio.setExtradata(bh_audio);				
					}
				}
				
				try {
					avformat_context.writeHeader(null); 
					is_header = true;
				} catch (AVIOException e) {
					e.printStackTrace();
				}
				Log.i("=putAudio writeHeader(). audio only mode  server_type=" + server_type);
			}
		} else if (!isHead()) {
			return 0; // with video, audio waits for putHeaderVideo to write the header
		}
		
    	// Audio packets are created on the first packet after the header, with no key-frame wait.
    	if (pkt_audio[0] == null) { 
    		pkt_audio[0] = AVPacket.create();
    		pkt_audio[0].setStreamIndex(stream_audio.getIndex());
    		
    		pkt_audio[1] = AVPacket.create();
    		pkt_audio[1].setStreamIndex(stream_audio.getIndex());
    	}
    	
    	// The packet's pts is used unchanged for both DTS and PTS, and every audio packet is
    	// flagged as a key packet.
    	long pts = af.pts;
    	af.bb.rewind(); 
    	int sampleSize = af.bb.remaining();
    	if (VERBOSE) Log.v("=>putAudio pts=" + pts + " sampleSize=" + sampleSize + "  server_type=" + server_type);
    	    	 
    	if ((pkt_audio_bb[pkt_audio_i] == null) || (pkt_audio_bb[pkt_audio_i].limit() < sampleSize)) { 
    		pkt_audio_bb[pkt_audio_i] = ByteBuffer.allocateDirect(sampleSize);
    	}
    	pkt_audio_bb[pkt_audio_i].put(af.bb);
    	pkt_audio_bb[pkt_audio_i].rewind();
    	pkt_audio[pkt_audio_i].setData(pkt_audio_bb[pkt_audio_i], sampleSize);
    	pkt_audio[pkt_audio_i].setDTS(pts);
    	pkt_audio[pkt_audio_i].setPTS(pts);
    	pkt_audio[pkt_audio_i].setFlags(1);
    	pkt_audio[pkt_audio_i].setStreamIndex(stream_audio.getIndex());
    	// Audio goes through the interleaving write whenever video is enabled, matching putVideo,
    	// and its exception becomes -1.
    	if (is_video_enabled) {
    		try {
				res = avformat_context.interleavedWriteFrame(pkt_audio[pkt_audio_i]); 
			} catch (AVIOException e) {
				e.printStackTrace();
				res = -1;
			}
    	} else {
	    	res = avformat_context.writeFrame(pkt_audio[pkt_audio_i]);
    	}
    	pkt_audio_i++;
    	pkt_audio_i %= 2;
    	
    	// Same result mapping as putVideo: negative codes pass through, positive codes become 0,
    	// and success returns the payload size.
    	if (res < 0) {
    		Log.e("=putAudio ERROR res=" + res + " server_type=" + server_type);
    	} else if (res > 0) {
    		Log.w("=putAudio WARN res=" + res + " server_type=" + server_type);
    		res = 0;
    	} else {
    		res = sampleSize;
    	}
    	return res;
	}// putAudio
}
