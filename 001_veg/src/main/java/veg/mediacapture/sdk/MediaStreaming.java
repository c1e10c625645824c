/*
 * Streams already-encoded H.264 video frames and optional audio packets to an RTMP (FLV) or RTSP
 * output through a jjmpeg format context. Callers set the URL, server type, video and audio
 * parameters, then call start, which builds the context and its streams. putHeaderVideo then
 * attaches the codec headers and writes the container header, after which putVideo and putAudio
 * mux packets. Video before the first key frame is dropped, and each key frame is sent with its
 * codec header prepended. stop disposes the native objects and clears the header state, so the
 * next session needs a new header.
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
    public static final String 	TAG 			= "MediaStreaming"; 
    public static final int 	LOG_LEVEL 		= 2;
    MLog Log = new MLog(TAG,LOG_LEVEL);
    boolean VERBOSE 	= false;
    boolean is_started = false;
    int		width 			= 256;
    int		height 			= 144;
    int		fps = 25;
    int		width_sec 		= 1;
    int		height_sec 		= 1;
    int		fps_sec = 2;
    String	rtmp_url = "rtmp://10.20.16.130:7777/live/00000001";
    int		server_type = 1;

    boolean is_audio_enabled = false;

    AVFormatContext 	avformat_context 	= null;
    AVStream 			stream_video 		= null;
    AVStream 			stream_audio 		= null;
    AVCodecContext 		avcodec_context_video 	= null;
    AVCodecContext 		avcodec_context_audio 	= null;
    /**
     * Two packets and two byte buffers per stream are used in turn; pkt_video_i and pkt_audio_i
     * pick the slot for the next write and flip between 0 and 1 after each one.
     */
    AVPacket 			pkt_video[]  		= new AVPacket[2];
    ByteBuffer 			pkt_video_bb[]  	= new ByteBuffer[2];
    int 				pkt_video_i  		= 0;
    AVPacket 			pkt_audio[]  		= new AVPacket[2];
    ByteBuffer 			pkt_audio_bb[]  	= new ByteBuffer[2];
    int 				pkt_audio_i  		= 0;

    /**
     * Set only after writeHeader succeeds; putAudio drops packets until then.
     */
    boolean is_header = false;
    /**
     * Direct copies of the codec headers passed to putHeaderVideo; putVideo refuses frames while
     * bheader_video is null and prepends one of these to every key frame.
     */
    ByteBuffer bheader_video = null;
    ByteBuffer bheader_video_sec = null;

    int lrv_bitrate = 375000;
    int lrv_bitrate_sec = 375000;

    int mSamplingRate = 16000;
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
     * Network initialization runs once per instance, before start allocates any context.
     */
    public MediaStreaming() {
        Log.v("=>MediaStreaming");
        AVFormatContext.networkInit();
    }
    public void setSecureStreaming(boolean e, String cert, String key){
        mSecureStreamingEnabled = e;
        mCert = cert;
        mKey = key;
    }
    public boolean isStarted() {
        return is_started;
    }
    /**
     * Without a running context these RTSP queries return an empty array or 0 instead of failing.
     */
    public String[] getRTSPClients(int channel){
        if(avformat_context!=null)
            return avformat_context.getRTSPClients(channel);
        return new String[0];
    }
    public int getRTSPFps(int channel){
        if(avformat_context!=null)
            return avformat_context.getRTSPFps(channel);
        return 0;
    }
    public int getRTSPBitRate(int channel){
        if(avformat_context!=null)
            return avformat_context.getRTSPBitRate(channel);
        return 0;
    }
    public void setMulticast(boolean e, String ip, int ttl){
        mMulticastEnabled = e;
        mMulticastIP = ip;
        mMulticastTTL = ttl;
    }
    /**
     * Builds the output context only from fields set beforehand, so setters called later take
     * effect at the next start. Returns 0 on success or when already started, and -5 when the
     * context cannot be allocated. The format is flv unless the server type is the RTSP server,
     * which selects rtsp and also sets lowres to 1.
     */
    public int start() {
        if (is_started) {
            return 0;
        }
        String format = "flv";
        if(server_type==MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            format = "rtsp";
        Log.v("=>start format:"+format+" payload "+mRTPPayload);
        Log.v("=start rtmp_url="+rtmp_url);
        avformat_context = AVFormatContext.allocContext2(format, rtmp_url);

        if (avformat_context == null) {
            Log.e("<=start FAILED");
            return -5;
        }
        avformat_context.setMulticast(mMulticastEnabled, mMulticastIP, mMulticastTTL);
        avformat_context.setSecureStreaming(mSecureStreamingEnabled, mCert, mKey);
        // 28 = H.264 codec id
        AVCodec codec_video = AVCodec.findEncoder(28);

        stream_video = avformat_context.newStream(codec_video);

        avcodec_context_video = stream_video.getCodec();
        avcodec_context_video.setWidth(width);
        avcodec_context_video.setHeight(height);
        // The time base becomes 1/fps, e.g. 1/25 with the default fps.
        AVRational tb = avcodec_context_video.getTimeBase();
        tb.setNum(1);
        tb.setDen(fps);
        avcodec_context_video.setBitRate(lrv_bitrate);
        avcodec_context_video.setCodecID(28);
        avcodec_context_video.setCodecType(AVMediaType.AVMEDIA_TYPE_VIDEO.toC());
        avcodec_context_video.setLowres(server_type==MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val() ? 1 :0);
        // The audio stream exists only if audio was enabled before start. Enabling audio later
        // leaves stream_audio null, and putAudio then drops the packets.
        if (is_audio_enabled) {
            AVCodec codec_audio = AVCodec.findEncoder(mAudioCodec_id);
            stream_audio = avformat_context.newStream(codec_audio);

            avcodec_context_audio = stream_audio.getCodec();
            avcodec_context_audio.setCodecID(mAudioCodec_id);
            avcodec_context_audio.setCodecType(AVMediaType.AVMEDIA_TYPE_AUDIO.toC());
            avcodec_context_audio.setSampleRate(mSamplingRate);
            // The channel count is bits 3 to 5 of the config: a config of 16 gives (16>>3)&7 = 2
            // channels, 8 gives 1, and the default 0 gives 0.
            int achannels = (mAudioConfig>>3)&7; // 1 ch 2 ch
            avcodec_context_audio.setChannels(achannels);
            // 86018 = AAC codec id
            if(mAudioCodec_id== 86018)
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_FLT);
            else
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_S16);
        }
        is_started = true;
        Log.v("<=start");
        return 0;
    }

    /**
     * Does nothing unless started. Clearing is_header and both header buffers forces a new
     * putHeaderVideo before video or audio can flow again; the packet byte buffers are kept and
     * reused by the next session.
     */
    public void stop() {
        if (!is_started) {
            return;
        }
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
    }

    public void setUrl(String url) {
        rtmp_url = url;
    }
    public void setServerType(int _server_type)
    {
        server_type = _server_type;
    }

    /**
     * Primary stream parameters, read by start.
     */
    public void setVideoParams(int width, int height, int fps, int bitrate) {
        Log.v("=setVideoParams width="+width+" height="+height+" fps="+fps+" bitrate="+bitrate);
        this.width = width;
        this.height = height;
        this.fps = fps;
        lrv_bitrate = bitrate;
    }

    /**
     * width_sec is compared with each frame's width in putVideo to decide whether the frame
     * belongs to the secondary stream.
     */
    public void setVideoParams_sec(int width, int height, int fps, int bitrate) {
        Log.v("=setVideoParams_sec width="+width+" height="+height+" fps="+fps+ " bitrate="+bitrate);
        this.width_sec = width;
        this.height_sec = height;
        this.fps_sec = fps;
        lrv_bitrate_sec = bitrate;
    }

    /**
     * Must be called before start for an audio stream to be created.
     */
    public void setAudioParams(boolean audio_enable, int samplingrate, int config, int codec_id) {
        is_audio_enabled = audio_enable;
        mSamplingRate = samplingrate;
        mAudioConfig = config;
        mAudioCodec_id = codec_id;
        Log.i("=setAudioParams is_audio_enabled="+is_audio_enabled
                +" mSamplingRate="+mSamplingRate
                +" mAudioConfig="+mAudioConfig
                +" codec_id="+mAudioCodec_id);
    }

    public boolean isHead() {
        return is_header;
    }

    /**
     * Needs start to have run, since it uses the video codec context and the format context. Each
     * header is rewound and copied into a new direct buffer, so later changes to the caller's
     * buffer do not reach packets. When bh_sec is given, setExtradata is called again with the
     * secondary header after the primary one.
     */
    public void putHeaderVideo(ByteBuffer bh, ByteBuffer bh_sec ) {
        if (!is_started) {
            return;
        }
        Log.i("=>putHeaderVideo");

        bh.rewind();
        bheader_video = ByteBuffer.allocateDirect(bh.remaining());
        bheader_video.put(bh);
        bheader_video.rewind();
        avcodec_context_video.setExtradata(bheader_video);

        if (bh_sec!=null) {
            bh_sec.rewind();
            bheader_video_sec = ByteBuffer.allocateDirect(bh_sec.remaining());
            bheader_video_sec.put(bh_sec);
            bheader_video_sec.rewind();
            avcodec_context_video.setExtradata(bheader_video_sec);
        }

        // For the AAC codec id the audio extradata is the config as two big-endian bytes, the
        // ByteBuffer default; e.g. config 16 gives bytes 0x00 0x10.
        if (avcodec_context_audio != null) {
            if(mAudioCodec_id== 86018) {
                ByteBuffer bh_audio = ByteBuffer.allocateDirect(2);
                bh_audio.putShort((short) mAudioConfig);
                bh_audio.rewind();
                avcodec_context_audio.setExtradata(bh_audio);
            }
        }

        // A header write failure is only printed and leaves is_header false.
        try {
            avformat_context.writeHeader(null);
            is_header = true;
        } catch (AVIOException e) {
            e.printStackTrace();
        }

        Log.i("<=putHeaderVideo");
    }

    /**
     * Returns -1 when not started, -2 before putHeaderVideo has stored a header, 0 for skipped
     * frames, otherwise the muxer's result. Native packets are created lazily on the first key
     * frame, so the first packet written is a key frame.
     */
    public int putVideo(VideoFrame vf) {
        if (!is_started) {
            return -1;
        }
        if (bheader_video == null) {
            Log.e("<=putVideo error bheader==null!!!");
            return -2;
        }
        if (pkt_video[0] == null) {
            if(!vf.is_key)
                return 0; // skip all frames while not first key frame
            pkt_video[0] = AVPacket.create();
            pkt_video[0].setStreamIndex(stream_video.getIndex());
            pkt_video[1] = AVPacket.create();
            pkt_video[1].setStreamIndex(stream_video.getIndex());
        }
        // A frame is secondary only when a secondary header exists and its width equals width_sec;
        // its packet then goes to the video stream index plus 10, others to the plain index. The
        // index is set again on every call because the slot may last have carried the other kind.
        boolean is_sec = bheader_video_sec!=null && vf.width==width_sec;
        if(bheader_video_sec!=null)
            pkt_video[pkt_video_i].setStreamIndex(stream_video.getIndex()+ (is_sec ? 10 : 0));
        // The packet size is the frame payload plus, for key frames, the matching header length;
        // e.g. a 4000-byte key frame with a 30-byte header gives 4030.
        int sampleSize;
        vf.framebuf.rewind();
        sampleSize = vf.framebuf.remaining();
        if(VERBOSE)Log.v("=>putVideo w" + vf.width + " pts=" + vf.pts / 90 + " is_key=" + vf.is_key + " sampleSize="+sampleSize);
        if (vf.is_key) {
            if(is_sec) {
                bheader_video_sec.rewind();
                sampleSize += bheader_video_sec.remaining();
            }
            else {
                bheader_video.rewind();
                sampleSize += bheader_video.remaining();
            }
        }
        // A slot's buffer is reallocated only when too small; a larger reused buffer is written
        // from position 0, left there by its earlier rewind, and setData is given sampleSize
        // rather than the buffer limit.
        if (pkt_video_bb[pkt_video_i] == null || pkt_video_bb[pkt_video_i].limit() < sampleSize)
            pkt_video_bb[pkt_video_i] = ByteBuffer.allocateDirect(sampleSize);
        if (vf.is_key) {
            if(is_sec)pkt_video_bb[pkt_video_i].put(bheader_video_sec);
            else pkt_video_bb[pkt_video_i].put(bheader_video);
        }
        pkt_video_bb[pkt_video_i].put(vf.framebuf);
        pkt_video_bb[pkt_video_i].rewind();

        pkt_video[pkt_video_i].setData(pkt_video_bb[pkt_video_i], sampleSize);
        pkt_video[pkt_video_i].setDTS(vf.pts);
        pkt_video[pkt_video_i].setPTS(vf.pts);
        // Flag 1 marks key frames.
        pkt_video[pkt_video_i].setFlags(vf.is_key ? 1 : 0);
        int res = 0;
        // With audio on, video goes through the interleaving writer so both streams share one
        // ordered output, and its AVIOException becomes -1; without audio, writeFrame's result is
        // returned as it is.
        if(is_audio_enabled) {
            try {
                res = avformat_context.interleavedWriteFrame(pkt_video[pkt_video_i]);
            } catch (AVIOException e) {
                e.printStackTrace();
                res = -1;
            }
        }else{
            res = avformat_context.writeFrame(pkt_video[pkt_video_i]);
        }
        // The slot flips even when the write failed.
        pkt_video_i++;
        pkt_video_i %= 2;
        if (res < 0) {
            Log.e("=putVideo ERROR res=" + res);
        }else if (res > 0) {
            Log.w("=putVideo WARN res=" + res);
        }
        return res;
    }

    public int putAudio(AudioPacket af) {
        // putAudio returns 0 when not started or before the header, while putVideo returns -1.
        if (!is_started || !is_header)
            return 0;
        // Returns 0 and drops the packet when audio was not enabled at start, since no audio
        // stream exists then.
        if (is_audio_enabled && stream_audio != null) {
            if (pkt_audio[0] == null) {
                pkt_audio[0] = AVPacket.create();
                pkt_audio[0].setStreamIndex(stream_audio.getIndex());
                pkt_audio[1] = AVPacket.create();
                pkt_audio[1].setStreamIndex(stream_audio.getIndex());
            }

            // The packet's pts is used for both DTS and PTS, and every audio packet is flagged
            // with 1.
            long pts = af.pts;
            int sampleSize;
            af.bb.rewind();
            sampleSize = af.bb.remaining();
            if(VERBOSE)Log.v("=>putAudio pts="+pts+" sampleSize="+sampleSize);
            // Same reuse rule as video: the slot buffer grows only when the payload exceeds its
            // limit, and setData gets the exact payload size.
            if (pkt_audio_bb[pkt_audio_i] == null || pkt_audio_bb[pkt_audio_i].limit() < sampleSize)
                pkt_audio_bb[pkt_audio_i] = ByteBuffer.allocateDirect(sampleSize);
            pkt_audio_bb[pkt_audio_i].put(af.bb);
            pkt_audio_bb[pkt_audio_i].rewind();

            pkt_audio[pkt_audio_i].setData(pkt_audio_bb[pkt_audio_i], sampleSize);
            pkt_audio[pkt_audio_i].setDTS(pts);
            pkt_audio[pkt_audio_i].setPTS(pts);
            pkt_audio[pkt_audio_i].setFlags(1);
            int res = 0;
            try {
                res = avformat_context.interleavedWriteFrame(pkt_audio[pkt_audio_i]);
            } catch (AVIOException e) {
                e.printStackTrace();
                res = -1;
            }
            pkt_audio_i++;
            pkt_audio_i %= 2;
            if (res < 0) {
                Log.e("=putAudio ERROR res=" + res);
            }
            return res;
        }
        return 0;
    }

}
