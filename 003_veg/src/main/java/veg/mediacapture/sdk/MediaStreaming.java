/*
 * Sends already-encoded H.264 frames and optional audio packets through a jjmpeg muxer to a
 * network output, as FLV or, for the RTSP server type, RTSP. The setters only store values, so
 * they must run before start, which allocates the format context and creates the video stream and,
 * if enabled, the audio stream. putHeaderVideo then installs codec extradata and writes the
 * container header. putVideo and putAudio fill two alternating, reused packet and buffer slots per
 * stream and write them. stop disposes every native object and resets the state so the cycle can
 * repeat.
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
    MLog Log = new MLog (TAG,LOG_LEVEL);

    /**
     * When true, putVideo and putAudio log every packet.
     */
    boolean VERBOSE = false;
    boolean is_started = false;

    int width = 256;
    int height = 144;
    int fps = 25;
    /**
     * The _sec values describe a second video variant; putVideo routes a frame to it when a second
     * header exists and the frame width equals width_sec.
     */
    int width_sec = 1;
    int height_sec = 1;
    int fps_sec = 2;

    String rtmp_url = "rtmp://203.0.113.10:7777/live/00000001";
    /**
     * Compared with STREAM_TYPE_RTSP_SERVER to pick the rtsp format and lowres 1; any other value
     * gives flv and lowres 0.
     */
    int server_type = 1;
    boolean is_audio_enabled = false;

    AVFormatContext avformat_context = null;
    AVStream stream_video = null;
    AVStream stream_audio = null;
    AVCodecContext avcodec_context_video = null;
    AVCodecContext avcodec_context_audio = null;

    /**
     * Two packets and two buffers per stream are used in turn through pkt_video_i and pkt_audio_i,
     * which go 0, 1, 0 after each write; packets are created lazily on the first written frame and
     * disposed in stop.
     */
    AVPacket[] pkt_video = new AVPacket[2];
    ByteBuffer[] pkt_video_bb = new ByteBuffer[2];
    int pkt_video_i = 0;
    AVPacket[] pkt_audio = new AVPacket[2];
    ByteBuffer[] pkt_audio_bb = new ByteBuffer[2];
    int pkt_audio_i = 0;
    /**
     * Set only after writeHeader succeeds; putAudio drops packets until then.
     */
    boolean is_header = false;
    /**
     * Direct-buffer copies of the codec headers; putVideo rejects frames while bheader_video is
     * null and puts the matching header in front of each key frame.
     */
    ByteBuffer bheader_video = null;
    ByteBuffer bheader_video_sec = null;
    int lrv_bitrate = 375000;
    int lrv_bitrate_sec = 375000;
    int mSamplingRate = 16000;
    /**
     * Packed audio config: start takes the channel count from bits 3 to 5, and for AAC
     * putHeaderVideo writes its low 16 bits as extradata.
     */
    int mAudioConfig = 0;
    int mAudioCodec_id = 86018; // AAC

    public MediaStreaming() {
        Log.v("=>MediaStreaming");
        AVFormatContext.networkInit();
    }

    public boolean isStarted() {
        return is_started;
    }

    public int start() {
        // A second call while started returns 0 and keeps the existing context.
        if(is_started)
            return 0;

        String format = "flv";
        if (server_type == MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val())
            format = "rtsp";

        Log.v("=>start format:"+format);

        Log.v("=start rtmp_url="+rtmp_url);
        // A null context aborts with -5 and leaves is_started false, so start can be called again.
        avformat_context = AVFormatContext.allocContext2(format, rtmp_url);
        if (avformat_context == null) {
            Log.e("<=start FAILED");
            return -5;
        }

        // 28 = H.264
        AVCodec codec_video = AVCodec.findEncoder(28);
        stream_video = avformat_context.newStream(codec_video);

        avcodec_context_video = stream_video.getCodec();
        avcodec_context_video.setWidth(width);
        avcodec_context_video.setHeight(height);
        // Time base is 1/fps, for example 1/25 with the default fps of 25.
        AVRational tb = avcodec_context_video.getTimeBase();
        tb.setNum(1); tb.setDen(fps);
        avcodec_context_video.setBitRate(lrv_bitrate);
        avcodec_context_video.setCodecID(28);
        avcodec_context_video.setCodecType(AVMediaType.AVMEDIA_TYPE_VIDEO.toC());
        avcodec_context_video.setLowres(server_type==MediaCaptureConfig.StreamerTypes.STREAM_TYPE_RTSP_SERVER.val()? 1:0);

        // ============= AUDIO SETTINGS ======================================
        if(is_audio_enabled) {
            // Audio settings come from setAudioParams; if audio is enabled only after start, no
            // audio stream exists and putAudio returns 0.
            AVCodec codec_audio = AVCodec.findEncoder(mAudioCodec_id);
            stream_audio = avformat_context.newStream(codec_audio);

            avcodec_context_audio = stream_audio.getCodec();
            avcodec_context_audio.setCodecID(mAudioCodec_id);
            avcodec_context_audio.setCodecType(AVMediaType.AVMEDIA_TYPE_AUDIO.toC());
            avcodec_context_audio.setSampleRate(mSamplingRate);
            // For example config 16 (binary 10000) gives (16 >> 3) & 7 = 2 channels; the default
            // config 0 gives 0 channels.
            int achannels = (mAudioConfig>>3)&0x7;
            avcodec_context_audio.setChannels(achannels);
            // AAC gets float samples, any other codec 16-bit samples.
            if(mAudioCodec_id == 86018)
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_FLT);
            else
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_S16);
        }
        // =============end AUDIO SETTINGS ======================================

        is_started = true;
        Log.v("<=start");

        return 0;
    }

    /**
     * Disposes every native object and clears the slots so a later start allocates new ones. The
     * stored header buffers are dropped, so putVideo waits for the next putHeaderVideo.
     */
    public void stop()
    {
        if(!is_started)
            return;

        Log.v("=>stop");

        is_started = false;
        // Clearing the header state also makes putAudio drop packets until the header is written
        // again after a new start.
        is_header = false;
        bheader_video = null;
        bheader_video_sec = null;

        if(avformat_context != null) {
            avformat_context.dispose();
            avformat_context = null;
        }

        if(stream_video != null) {
            stream_video.dispose();
            stream_video = null;
        }

        if(avcodec_context_video != null) {
            avcodec_context_video.dispose();
            avcodec_context_video = null;
        }

        // Nulling the slots makes the first putVideo after a restart wait for a key frame and
        // create new packets.
        if(pkt_video[0] != null) {
            pkt_video[0].dispose();
            pkt_video[0] = null;
        }
        if(pkt_video[1] != null) {
            pkt_video[1].dispose();
            pkt_video[1] = null;
        }

        if(stream_audio != null) {
            stream_audio.dispose();
            stream_audio = null;
        }

        if(avcodec_context_audio != null) {
            avcodec_context_audio.dispose();
            avcodec_context_audio = null;
        }

        if(pkt_audio[0] != null) {
            pkt_audio[0].dispose();
            pkt_audio[0] = null;
        }
        if(pkt_audio[1] != null) {
            pkt_audio[1].dispose();
            pkt_audio[1] = null;
        }

        Log.v("<=stop");
    }

    /**
     * Read only by allocContext2 in start, so a new URL takes effect at the next start.
     */
    public void setUrl(String url)
    {
        rtmp_url = url;
    }

    public void setServerType(int _server_type) {
        server_type = _server_type;
    }

    /**
     * Stored only; start copies these into the codec context, so changes made while started apply
     * after a restart.
     */
    public void setVideoParams(int width, int height, int fps, int bitrate)
    {
        Log.v("=setVideoParams width="+width+" height="+height+" fps="+fps+ " bitrate="+bitrate);
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.lrv_bitrate = bitrate;
    }

    /**
     * Of these values only width_sec is read in this class, by putVideo to classify frames.
     */
    public void setVideoParams_sec(int width, int height, int fps, int bitrate)
    {
        Log.v("=setVideoParams_sec width="+width+" height="+height+" fps="+fps+ " bitrate="+bitrate);
        width_sec = width;
        height_sec = height;
        fps_sec = fps;
        lrv_bitrate_sec = bitrate;
    }

    /**
     * codec_id 86018 selects the AAC paths in start and putHeaderVideo; like the video setters,
     * the values apply at the next start.
     */
    public void setAudioParams(boolean audio_enable, int samplingrate, int config, int codec_id)
    {
        is_audio_enabled = audio_enable;
        mSamplingRate = samplingrate;
        mAudioConfig = config;
        mAudioCodec_id = codec_id;
        Log.i("=setAudioParams is_audio_enabled="+is_audio_enabled+" mSamplingRate="+mSamplingRate+" mAudioConfig="+mAudioConfig+" codec_id="+mAudioCodec_id);
    }

    public boolean isHead() {
        return is_header;
    }

    /**
     * Ignored unless started, because the codec contexts and format context exist only then.
     */
    public void putHeaderVideo(ByteBuffer bh, ByteBuffer bh_sec) {

        if(!is_started)
            return;

        Log.i("=>putHeaderVideo");

        // The header is copied whole into a new direct buffer and rewound, so setExtradata and
        // later putVideo read it from the start and the caller may reuse bh.
        bh.rewind();
        bheader_video = ByteBuffer.allocateDirect(bh.remaining());
        bheader_video.put(bh);
        bheader_video.rewind();
        avcodec_context_video.setExtradata(bheader_video);

        if(bh_sec != null) {
            bh_sec.rewind();
            bheader_video_sec = ByteBuffer.allocateDirect(bh_sec.remaining());
            bheader_video_sec.put(bh_sec);
            bheader_video_sec.rewind();
            // When a second header is given it is set after the first, so it is the last extradata
            // the video codec context receives.
            avcodec_context_video.setExtradata(bheader_video_sec);
        }

        // for AAC the audio config goes into extradata as two bytes
        if(avcodec_context_audio != null && mAudioCodec_id == 86018) {
            ByteBuffer bh_audio = ByteBuffer.allocateDirect(2);
            // ByteBuffer writes big-endian by default, so a config of 0x1234 becomes the bytes
            // 0x12 then 0x34.
            bh_audio.putShort((short)mAudioConfig);
            bh_audio.rewind();
            avcodec_context_audio.setExtradata(bh_audio);
        }

        try {
            // Extradata is set beforehand so it is in place when the header is written.
            avformat_context.writeHeader(null);
            is_header = true;
        } catch (AVIOException e) {
            // A failed header write leaves is_header false.
            e.printStackTrace();
        }

        Log.i("<=putHeaderVideo");

    }

    /**
     * Returns -1 when not started, -2 before putHeaderVideo, 0 for frames dropped while waiting
     * for the first key frame, otherwise the muxer's write result.
     */
    public int putVideo(VideoFrame vf) {

        if(!is_started) {
            return -1;
        }

        if(bheader_video == null) {
            Log.e("<=putVideo error bheader==null!!!");
            return -2;
        }

        // Packets are created only on the first key frame, so every earlier non-key frame is
        // dropped and the output starts at a decodable frame.
        if(pkt_video[0] == null) {
            if(!vf.is_key)
                return 0;

            pkt_video[0] = AVPacket.create();
            pkt_video[0].setStreamIndex(stream_video.getIndex());
            pkt_video[1] = AVPacket.create();
            pkt_video[1].setStreamIndex(stream_video.getIndex());
        }

        boolean is_sec = false;
        if(bheader_video_sec != null && vf.width == width_sec)
            is_sec = true;

        // Only with a second header is the index set per frame: second-variant frames get the
        // video index plus 10 (index 0 would become 10), the others the plain index.
        if(bheader_video_sec != null)
            pkt_video[pkt_video_i].setStreamIndex(stream_video.getIndex() + (is_sec?10:0));

        vf.framebuf.rewind();
        int sampleSize = vf.framebuf.remaining();
        if(VERBOSE) Log.v("=>putVideo w"+vf.width+" pts="+vf.pts/90L+" is_key="+vf.is_key+" sampleSize="+sampleSize);
        // Key frames carry their header in front of the data, so a 5000-byte frame with a 30-byte
        // header gives sampleSize 5030.
        if(vf.is_key) {
            if(is_sec) {
                bheader_video_sec.rewind();
                sampleSize += bheader_video_sec.remaining();
            }
            else {
                bheader_video.rewind();
                sampleSize += bheader_video.remaining();
            }
        }

        // A slot buffer is replaced only when too small; a reused one was left at position 0 by
        // the earlier rewind, so the puts overwrite it from the start and the length given to
        // setData bounds the valid bytes.
        if(pkt_video_bb[pkt_video_i] == null || pkt_video_bb[pkt_video_i].limit() < sampleSize)
            pkt_video_bb[pkt_video_i] = ByteBuffer.allocateDirect(sampleSize);

        if(vf.is_key) {
            if(is_sec)
                pkt_video_bb[pkt_video_i].put(bheader_video_sec);
            else
                pkt_video_bb[pkt_video_i].put(bheader_video);
        }
        pkt_video_bb[pkt_video_i].put(vf.framebuf);
        pkt_video_bb[pkt_video_i].rewind();

        pkt_video[pkt_video_i].setData(pkt_video_bb[pkt_video_i], sampleSize);
        pkt_video[pkt_video_i].setDTS(vf.pts);
        pkt_video[pkt_video_i].setPTS(vf.pts);
        // Flag 1 marks a key-frame packet.
        pkt_video[pkt_video_i].setFlags(vf.is_key?1:0);

        int res=0;

        // With audio, interleavedWriteFrame lets the muxer order packets of both streams, and an
        // AVIOException becomes -1; without audio, writeFrame is called directly.
        if(is_audio_enabled) {
            try {
                res = avformat_context.interleavedWriteFrame(pkt_video[pkt_video_i]);
            } catch (AVIOException e) {
                e.printStackTrace();
                res = -1;
            }
        }
        else
            res = avformat_context.writeFrame(pkt_video[pkt_video_i]);

        // The slot alternates after every write attempt, whether it failed or not.
        pkt_video_i++;
        pkt_video_i %= 2;


        // A positive result is only logged as a warning and returned unchanged.
        if(res < 0) {
            Log.e("=putVideo ERROR res=" + res);
        }
        else if(res > 0)
            Log.w("=putVideo WARN res=" + res);

        return res;
    }


    /**
     * Returns 0 when not started, when audio is disabled (or was enabled after start) or before the
     * header. Every audio packet is flagged as a key packet.
     */
    public int putAudio(AudioPacket af) {
        if(!is_started || !is_audio_enabled || stream_audio == null || !is_header)
            return 0;

        // Unlike video, audio slots are created on the first packet with no key-frame wait.
        if(pkt_audio[0] == null) {
            pkt_audio[0] = AVPacket.create();
            pkt_audio[0].setStreamIndex(stream_audio.getIndex());
            pkt_audio[1] = AVPacket.create();
            pkt_audio[1].setStreamIndex(stream_audio.getIndex());
        }

        long pts = af.pts;

        af.bb.rewind();
        int sampleSize = af.bb.remaining();
        if(VERBOSE) Log.v("=>putAudio pts="+pts+" sampleSize="+sampleSize);

        // Same buffer reuse rule as putVideo: replaced only when smaller than the packet.
        if(pkt_audio_bb[pkt_audio_i] == null || pkt_audio_bb[pkt_audio_i].limit() < sampleSize)
            pkt_audio_bb[pkt_audio_i] = ByteBuffer.allocateDirect(sampleSize);

        pkt_audio_bb[pkt_audio_i].put(af.bb);
        pkt_audio_bb[pkt_audio_i].rewind();

        pkt_audio[pkt_audio_i].setData(pkt_audio_bb[pkt_audio_i], sampleSize);
        pkt_audio[pkt_audio_i].setDTS(pts);
        pkt_audio[pkt_audio_i].setPTS(pts);
        pkt_audio[pkt_audio_i].setFlags(1);

        int res=0;

        try {
            res = avformat_context.interleavedWriteFrame(pkt_audio[pkt_audio_i]);
        } catch (AVIOException e) {
            e.printStackTrace();
            res = -1;
        }

        // Slots alternate after each attempt, as in putVideo.
        pkt_audio_i++;
        pkt_audio_i %= 2;

        if(res < 0) {
            Log.e("=putAudio ERROR res=" + res);
        }

        return res;
    }

}
