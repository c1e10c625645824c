/*
 * Muxes already-encoded video frames and, optionally, audio packets into an mp4 file, or a
 * matroska file when the audio codec is not AAC. Parameters are set first, then start allocates
 * the format context and streams, and putHeaderVideo installs codec extradata and writes the
 * container header. After that, putVideo and putAudio write packets, and stop disposes the native
 * objects so a later start rebuilds them. Both put methods share pts0, the timestamp of the first
 * packet after the header, so both streams start at zero. Each stream fills two packets and direct
 * buffers in turn.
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

public class MediaRec {
    public static final String TAG = "MediaRec";
    public static final int LOG_LEVEL = 2;
    MLog Log = new MLog(MediaRec.TAG, MediaRec.LOG_LEVEL);
    boolean VERBOSE = false;
    boolean is_started = false;
    /**
     * Defaults until setVideoParams; width, height and the bitrate are read only by start, so new
     * values apply at the next start.
     */
    int width = 256;
    int height = 144;
    int fps = 25;
    /**
     * start may rewrite the .mp4 suffix to .mkv in this field, and the rewritten name stays for
     * later starts.
     */
    String rec_file = "/storage/sdcard0/DCIM/file_test.mp4";
    boolean is_audio_enabled = false;
    AVFormatContext avformat_context = null;
    AVStream stream_video = null;
    AVStream stream_audio = null;
    AVCodecContext avcodec_context_video = null;
    AVCodecContext avcodec_context_audio = null;
    /**
     * Per stream, two packets and two backing buffers are used in turn through the index field (0,
     * 1, 0, ...); stop disposes the packets but keeps the buffers for reuse.
     */
    AVPacket[] pkt_video = new AVPacket[2];
    ByteBuffer[] pkt_video_bb = new ByteBuffer[2];
    int pkt_video_i = 0;
    AVPacket[] pkt_audio = new AVPacket[2];
    ByteBuffer[] pkt_audio_bb = new ByteBuffer[2];
    int pkt_audio_i = 0;
    boolean is_header = false;
    /**
     * First timestamp seen after the header, in milliseconds; -1 means unset, and video and audio
     * both subtract it.
     */
    long pts0 = -1;
    /**
     * Copy of the video codec header; while null, putVideo refuses every frame.
     */
    ByteBuffer bheader_video = null;

    int lrv_bitrate = 375000;

    int mSamplingRate = 16000;
    /**
     * Bits 3 to 5 give the channel count, and for AAC the low 16 bits become the audio extradata.
     */
    int mAudioConfig = 0;
    // 86018: AAC codec id
    int mAudioCodec_id = 86018;

    public MediaRec() {
        Log.v("=>MediaRec");
        AVFormatContext.networkInit();
    }

    public boolean isStarted() {
        return is_started;
    }

    /**
     * Returns 0 on success or when already started, and -5 when no format context can be
     * allocated. A video stream is always added; an audio stream only when audio is enabled.
     */
    public int start() {
        if(is_started) {
            return 0;
        }
        Log.v("=>start");
        String format = "mp4";
        // non-AAC audio is written to a matroska container
        if(mAudioCodec_id != 86018) {
            format = "matroska";
            // Only a suffix found past index 0 is replaced: "/x/a.mp4" becomes "/x/a.mkv", while a
            // name without ".mp4" is kept as is.
            int idx = rec_file.lastIndexOf(".mp4");
            if(idx > 0) {
                rec_file = rec_file.substring(0, idx) + ".mkv";
            }
        }
        Log.v("=start rec_file=" + rec_file);
        avformat_context = AVFormatContext.allocContext2(format, rec_file);
        if (avformat_context == null) {
            Log.e("<=start FAILED");
            return -5;
        }

        // 28: H.264 codec id
        AVCodec codec_video = AVCodec.findEncoder(28);
        stream_video = avformat_context.newStream(codec_video);
        avcodec_context_video = stream_video.getCodec();
        avcodec_context_video.setWidth(width);
        avcodec_context_video.setHeight(height);
        // The 1/90000 time base matches putVideo, which multiplies milliseconds by 90.
        AVRational videoTimeBase = stream_video.getTimeBase();
        videoTimeBase.setNum(1);
        videoTimeBase.setDen(90000);
        avcodec_context_video.setBitRate(lrv_bitrate);
        avcodec_context_video.setCodecID(28);
        avcodec_context_video.setCodecType(AVMediaType.AVMEDIA_TYPE_VIDEO.toC());
        avcodec_context_video.setLowres(0);

        if (is_audio_enabled) {
            AVCodec codec_audio = AVCodec.findEncoder(mAudioCodec_id);
            stream_audio = avformat_context.newStream(codec_audio);
            avcodec_context_audio = stream_audio.getCodec();
            avcodec_context_audio.setCodecID(mAudioCodec_id);
            avcodec_context_audio.setCodecType(AVMediaType.AVMEDIA_TYPE_AUDIO.toC());

            avcodec_context_audio.setSampleRate(mSamplingRate);
            // Example: config 0x1210 shifted right by 3 is 0x242, and masking with 7 leaves 2
            // channels.
            int achannels = (((mAudioConfig >> 3) & 7));
            avcodec_context_audio.setChannels(achannels);
            // AAC takes float samples and other codecs take signed 16-bit samples.
            if(mAudioCodec_id == 86018) {
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_FLT);
                avcodec_context_audio.setFrameSize(10000);
            }else {
                avcodec_context_audio.setSampleFmt(SampleFormat.SAMPLE_FMT_S16);
                avcodec_context_audio.setFrameSize(768);
            }
            AVRational audioTimeBase = stream_audio.getTimeBase();
            audioTimeBase.setNum(1);
            // The time base matches putAudio's timestamps: sample ticks for AAC, milliseconds for
            // other codecs.
            if(mAudioCodec_id == 86018)
                audioTimeBase.setDen(mSamplingRate);
            else
                audioTimeBase.setDen(1000);
        }

        is_started = true;
        Log.v("<=start");
        return 0;
    }

    /**
     * Releases native objects and clears packets and the header so the next start recreates them;
     * does nothing if not started.
     */
    public void	stop() {
        if (!is_started) {
            return;
        }
        Log.v("=>stop");

        is_started = false;
        // With no header flag and no header buffer, putVideo and putAudio reject data until a new
        // putHeaderVideo.
        is_header = false;
        bheader_video = null;
        if (avformat_context != null) {
            avformat_context.dispose();
            avformat_context = null;
        }
        if (stream_video != null) {
            stream_video.dispose();
            stream_video = null;
        }
        if(avcodec_context_video != null) {
            avcodec_context_video.dispose();
            avcodec_context_video = null;
        }

        // Nulling the packets makes the next putVideo recreate them and wait again for a key
        // frame.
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
        if(avcodec_context_audio != null) {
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

    /**
     * Read only by start, so a running recording keeps its file.
     */
    public void setUrl(String url) {
        rec_file = url;
    }

    /**
     * Stored values take effect at the next start.
     */
    public void setVideoParams(int width, int height, int fps, int bitrate) {
        Log.v("=setVideoParams width=" + width + " height=" + height + " fps=" + fps + " bitrate=" + bitrate );
        this.width = width;
        this.height = height;
        this.fps = fps;
        lrv_bitrate = bitrate;
    }

    /**
     * Read by start; while recording, enabling audio still yields no audio stream, so putAudio
     * keeps dropping packets.
     */
    public void setAudioParams(boolean audio_enable, int samplingrate, int config, int codec_id) {
        is_audio_enabled = audio_enable;
        mSamplingRate = samplingrate;
        mAudioConfig = config;
        mAudioCodec_id = codec_id;
        Log.i("=setAudioParams is_audio_enabled=" + is_audio_enabled + " mSamplingRate=" + mSamplingRate + " mAudioConfig=" + mAudioConfig + " mAudioCodec_id=" + mAudioCodec_id);
    }

    /**
     * True once writeHeader succeeded in putHeaderVideo, until stop.
     */
    public boolean isHead() {
        return is_header;
    }

    /**
     * Must precede putVideo, which refuses frames until this header buffer exists. The header is
     * copied into a direct buffer. A failed header write is printed and leaves the recorder
     * without a header.
     */
    public void putHeaderVideo(ByteBuffer bh) {
        if (!is_started) {
            return;
        }
        Log.i("=>putHeaderVideo");

        // Rewinding copies the caller's buffer from position 0 whatever its position was, and
        // leaves it at its limit.
        bh.rewind();
        bheader_video = ByteBuffer.allocateDirect(bh.remaining());
        bheader_video.put(bh);
        bheader_video.rewind();
        avcodec_context_video.setExtradata(bheader_video);

        // AAC extradata is the 2-byte audio config
        if(avcodec_context_audio != null && mAudioCodec_id == 86018) {
            ByteBuffer bh_audio = ByteBuffer.allocateDirect(2);
            // putShort writes big-endian by default, so the high byte of the low 16 config bits
            // comes first.
            bh_audio.putShort((short) mAudioConfig);
            bh_audio.rewind();
            avcodec_context_audio.setExtradata(bh_audio);
        }

        try {
            avformat_context.writeHeader(null);
            is_header = true;
        }catch (AVIOException e) {
            e.printStackTrace();
        }

        // Any timestamp origin set earlier is dropped, so the first packet after this header
        // becomes time zero.
        pts0 = -1;

        Log.i("<=putHeaderVideo");

    }
    /**
     * Returns -1 when not started, -2 before a header buffer exists, 0 for dropped non-key frames
     * before the first key frame, otherwise the write result; negative results are logged as
     * errors and positive ones as warnings.
     */
    public int putVideo(VideoFrame vf) {
        if(!is_started) {
            return -1;
        }
        if(bheader_video == null) {
            Log.e("<=putVideo error bheader==null!!!");
            return -2;
        }

        // Packets are created only on the first key frame, so the stream begins with a key frame
        // and earlier frames are dropped.
        if (pkt_video[0] == null) {
            if (!vf.is_key) {
                return 0;
            }
            pkt_video[0] = AVPacket.create();
            pkt_video[0].setStreamIndex(stream_video.getIndex());
            pkt_video[1] = AVPacket.create();
            pkt_video[1].setStreamIndex(stream_video.getIndex());
        }
        vf.framebuf.rewind();
        int sampleSize = vf.framebuf.remaining();

        if (VERBOSE) {
            Log.v("=>putVideo pts=" + vf.pts + " is_key="+vf.is_key+ " sampleSize=" + sampleSize + " width=" + vf.width);
        }

        // A buffer is reallocated only when too small; a 5000-byte frame followed by a 3000-byte
        // one reuses the buffer, so sampleSize is passed separately from the buffer.
        if (pkt_video_bb[pkt_video_i] == null || pkt_video_bb[pkt_video_i].limit() < sampleSize) {
            pkt_video_bb[pkt_video_i] = ByteBuffer.allocateDirect(sampleSize);
        }

        pkt_video_bb[pkt_video_i].put(vf.framebuf);
        pkt_video_bb[pkt_video_i].rewind();
        pkt_video[pkt_video_i].setData(pkt_video_bb[pkt_video_i], sampleSize);

        // Example: a first pts of 1000 ms becomes 0, and a later 1040 ms gives 40 * 90 = 3600
        // ticks.
        long pts = vf.pts;
        if (pts0 == -1) {
            pts0 = pts;
        }
        pts -= pts0;
        // milliseconds to the 90 kHz stream time base
        pkt_video[pkt_video_i].setDTS(pts * 90L);
        pkt_video[pkt_video_i].setPTS(pts * 90L);
        // Flag value 1 marks a key packet; other frames get no flags.
        pkt_video[pkt_video_i].setFlags(vf.is_key ? 1 : 0);

        int res = 0;
        // With audio present, interleaving keeps the two streams in time order; video alone is
        // written directly. An exception here gives -1.
        if(is_audio_enabled) {
            try {
                res = avformat_context.interleavedWriteFrame(pkt_video[pkt_video_i]);
            }catch (AVIOException e) {
                e.printStackTrace();
                res = -1;
            }
        }else
            res = avformat_context.writeFrame(pkt_video[pkt_video_i]);

        // The index alternates 0, 1, 0, so consecutive frames use different packet and buffer
        // slots.
        pkt_video_i++;
        pkt_video_i %= 2;

        if (res < 0) {
            Log.e("=putVideo ERROR res=" + res);
        }else if (res > 0) {
            Log.w("=putVideo WARN res=" + res);
        }
        return res;
    }

    /**
     * Returns 0 when not started, audio is disabled (or was enabled after start) or before the
     * header, dropping the packet. Audio may arrive before video and set the shared time origin.
     */
    public int putAudio(AudioPacket af) {
        if(!is_started || !is_audio_enabled || stream_audio == null || !is_header) {
            return 0;
        }

        // Audio packets are created on first use without waiting for any key frame.
        if (pkt_audio[0] == null) {
            pkt_audio[0] = AVPacket.create();
            pkt_audio[0].setStreamIndex(stream_audio.getIndex());
            pkt_audio[1] = AVPacket.create();
            pkt_audio[1].setStreamIndex(stream_audio.getIndex());
        }
        long pts = af.pts;
        if (pts0 == -1) {
            pts0 = pts;
        }
        pts -= pts0;

        af.bb.rewind();
        int sampleSize = af.bb.remaining();

        if (VERBOSE) {
            Log.v("=>putAudio pts=" + pts + " sampleSize=" + sampleSize);
        }

        // AAC uses the sampling rate as time base
        if(mAudioCodec_id == 86018) {
            // Example at 16000 Hz: 40 ms gives 40 * 16000 / 1000 = 640 ticks; multiplying before
            // dividing keeps the integer result from truncating to whole seconds.
            pts = pts * mSamplingRate / 1000L;
        }

        if (pkt_audio_bb[pkt_audio_i] == null || pkt_audio_bb[pkt_audio_i].limit() < sampleSize) {
            pkt_audio_bb[pkt_audio_i] = ByteBuffer.allocateDirect(sampleSize);
        }

        pkt_audio_bb[pkt_audio_i].put(af.bb);
        pkt_audio_bb[pkt_audio_i].rewind();
        pkt_audio[pkt_audio_i].setData(pkt_audio_bb[pkt_audio_i], sampleSize);
        pkt_audio[pkt_audio_i].setDTS(pts);
        pkt_audio[pkt_audio_i].setPTS(pts);
        // Every audio packet is marked as a key packet.
        pkt_audio[pkt_audio_i].setFlags(1);
        pkt_audio[pkt_audio_i].setStreamIndex(stream_audio.getIndex());

        int res = 0;
        try {
            // Audio always goes through the interleaved writer, because a packet only gets here
            // when an audio stream exists.
            res = avformat_context.interleavedWriteFrame(pkt_audio[pkt_audio_i]);
        }catch (AVIOException e) {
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
}
