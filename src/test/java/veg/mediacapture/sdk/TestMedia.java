/*
 * Builds shared fixtures once, when the class loads: real H.264 frames and their SPS/PPS from
 * FFmpeg's encoder, 40-byte audio packets, a microphone for Robolectric, free ports, and a reader
 * that sums up a recorded file or a received stream. Tests index into the static frame list and
 * header instead of encoding their own.
 */
package veg.mediacapture.sdk;

import static org.bytedeco.ffmpeg.global.avcodec.*;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.bytedeco.ffmpeg.avcodec.AVCodec;
import org.bytedeco.ffmpeg.avcodec.AVCodecContext;
import org.bytedeco.ffmpeg.avcodec.AVPacket;
import org.bytedeco.ffmpeg.avformat.AVFormatContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;
import org.bytedeco.ffmpeg.avutil.AVFrame;
import org.bytedeco.javacpp.BytePointer;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import veg.mediacapture.sdk.streaming.mp4.AudioPacket;
import veg.mediacapture.sdk.streaming.mp4.VideoFrame;

/** Media for the tests: real H.264 from libopenh264, audio packets, and a reader of the result. */
public class TestMedia {
    /** AAC LC, 44.1 kHz, mono, as MediaCapture builds the audio config. */
    static final int AUDIO_CONFIG = 2 << 11 | 4 << 7 | 1 << 3;
    /**
     * Holds the encoder's extradata, which is filled because of AV_CODEC_FLAG_GLOBAL_HEADER. Tests
     * pass it to putHeaderVideo.
     */
    static ByteBuffer spsPps;
    /** 50 frames of 64x64 at 25 fps, pts in ms, the first a key frame. */
    static final List<VideoFrame> video = new ArrayList<>();

    static {
        AVCodecContext c = avcodec_alloc_context3(avcodec_find_encoder(AV_CODEC_ID_H264));
        // gop_size 25 keeps key frames at most 25 frames apart. The 1/25 time base makes each
        // frame's pts equal to its index.
        c.width(64).height(64).pix_fmt(AV_PIX_FMT_YUV420P).time_base(av_make_q(1, 25)).gop_size(25)
                .flags(AV_CODEC_FLAG_GLOBAL_HEADER);
        if (avcodec_open2(c, (AVCodec) null, (AVDictionary) null) < 0) throw new IllegalStateException("no H.264 encoder");
        spsPps = bytes(c.extradata(), c.extradata_size());
        AVFrame f = av_frame_alloc();
        f.format(AV_PIX_FMT_YUV420P).width(64).height(64);
        av_frame_get_buffer(f, 0);
        AVPacket p = av_packet_alloc();
        for (int i = 0; i < 50; i++) {
            // The plane pointers carry no length, so capacity is set to linesize times rows before
            // fill: 64 rows for luma, 32 for the 4:2:0 chroma planes. Luma steps by 5 per frame so
            // frames differ; chroma stays at 128.
            for (int j = 0; j < 3; j++) f.data(j).capacity((long) f.linesize(j) * (j == 0 ? 64 : 32)).fill(j == 0 ? i * 5 : 128);
            avcodec_send_frame(c, f.pts(i));
            while (avcodec_receive_packet(c, p) == 0) {
                VideoFrame v = new VideoFrame();
                v.framebuf = bytes(p.data(), p.size());
                v.is_key = (p.flags() & AV_PKT_FLAG_KEY) != 0;
                v.width = 64;
                // The frame index times 40 gives ms at 25 fps; for example, frame 24 gets pts 960.
                v.pts = p.pts() * 40;
                video.add(v);
                // bytes() has already copied the data, so the packet can be unreferenced and
                // reused by the next receive.
                av_packet_unref(p);
            }
        }
        av_packet_free(p);
        av_frame_free(f);
        avcodec_free_context(c);
    }

    static ByteBuffer bytes(BytePointer p, int size) {
        byte[] b = new byte[size];
        // Copies exactly size bytes into a heap array, so the result does not depend on the native
        // buffer.
        p.get(b);
        return ByteBuffer.wrap(b);
    }

    static AudioPacket audio(long pts) {
        AudioPacket a = new AudioPacket();
        // The absolute put leaves position 0 and limit 40, so all 40 bytes count as the packet.
        // The streaming test sees 40 returned for it.
        a.bb = ByteBuffer.allocate(40).put(0, (byte) 0x21);
        a.pts = pts;
        return a;
    }

    /** Grants the microphone, which hears silence, one buffer each 10 ms. */
    public static void microphone() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // Reports a full read without writing, so the buffer keeps what it held. The 10 ms
                // sleep paces the reads, and the interrupt flag is restored so a stopping thread
                // still sees it.
                return Math.min(size, buffer.capacity());
            }
        });
    }

    static int freePort() throws Exception {
        // Port 0 lets the system choose a free port. The socket is closed so the code under test
        // can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Reads url to its end: per codec, the number of packets and the last pts in ms. */
    static String read(String url, boolean listen) {
        AVFormatContext ic = new AVFormatContext(null);
        AVDictionary o = new AVDictionary(null);
        if (listen) {
            // Listen mode makes FFmpeg accept one incoming connection as a server. The FLV demuxer
            // is named because RTMP carries FLV.
            av_dict_set(o, "listen", "1", 0);
            av_dict_set(o, "timeout", "20", 0);
        }
        if (avformat_open_input(ic, url, listen ? av_find_input_format("flv") : null, o) < 0) return "not opened";
        Map<String, long[]> got = new TreeMap<>();
        AVPacket p = av_packet_alloc();
        while (av_read_frame(ic, p) >= 0) {
            org.bytedeco.ffmpeg.avformat.AVStream st = ic.streams(p.stream_index());
            // The TreeMap orders codec names, which fixes the output order the tests compare, for
            // example "aac …, h264 …".
            long[] n = got.computeIfAbsent(avcodec_get_name(st.codecpar().codec_id()).getString(), k -> new long[2]);
            n[0]++;
            // Overwritten on each packet, so it ends as the last packet's pts, rescaled from the
            // stream's time base to ms; for example, 12288 in 1/12800 becomes 960.
            n[1] = av_rescale_q(p.pts(), st.time_base(), av_make_q(1, 1000));
            av_packet_unref(p);
        }
        av_packet_free(p);
        avformat_close_input(ic);
        return got.entrySet().stream().map(e -> e.getKey() + " " + e.getValue()[0] + " " + e.getValue()[1])
                .collect(Collectors.joining(", "));
    }
}
