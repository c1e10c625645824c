package au.cymemex.jjmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_clone;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_rescale_ts;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_parameters_from_context;
import static org.bytedeco.ffmpeg.global.avformat.*;
import static org.bytedeco.ffmpeg.global.avutil.AVMEDIA_TYPE_VIDEO;
import static org.bytedeco.ffmpeg.global.avutil.av_make_q;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.bytedeco.ffmpeg.avformat.AVIOContext;
import org.bytedeco.ffmpeg.avutil.AVDictionary;

import au.cymemex.jjmpeg.exception.AVIOException;

/**
 * An output: an FFmpeg muxer writing to a file or URL, or, for the format "rtsp", the RTSP
 * server. Packet time stamps come in the time base that the caller gave the stream (in the
 * muxer's own where it gave none) and are rescaled to the one the muxer picks in writeHeader.
 */
public class AVFormatContext {
	final org.bytedeco.ffmpeg.avformat.AVFormatContext p;
	final RTSPServer server;
	final List<AVStream> streams = new ArrayList<>();
	/**
	 * False until writeHeader succeeds. Until then, write refuses packets and dispose writes no
	 * trailer.
	 */
	boolean header = false;

	AVFormatContext(org.bytedeco.ffmpeg.avformat.AVFormatContext p, RTSPServer server) {
		this.p = p;
		this.server = server;
	}

	public static void networkInit() {
		avformat_network_init();
	}

	/**
	 * Opens the output: the file or connection, or for "rtsp" the server on the URL's port.
	 * Returns null when that fails.
	 */
	public static AVFormatContext allocContext2(String format, String url) {
		org.bytedeco.ffmpeg.avformat.AVFormatContext p = new org.bytedeco.ffmpeg.avformat.AVFormatContext(null);
		// A negative result means FFmpeg has no muxer for the format or URL.
		if (avformat_alloc_output_context2(p, null, format, url) < 0) return null;
		try {
			// For "rtsp", FFmpeg opens no file or connection and the RTSP server takes the
			// packets. The muxer context still holds the streams.
			if (format.equals("rtsp")) return new AVFormatContext(p, new RTSPServer(url));
		} catch (IOException e) {
			avformat_free_context(p);
			return null;
		}
		// Muxers with AVFMT_NOFILE do their own I/O, so only the others get an AVIOContext here.
		if ((p.oformat().flags() & AVFMT_NOFILE) == 0) {
			AVIOContext pb = new AVIOContext(null);
			if (avio_open(pb, url, AVIO_FLAG_WRITE) < 0) {
				// Freed on a failed open, so no half-built output is left behind.
				avformat_free_context(p);
				return null;
			}
			p.pb(pb);
		}
		return new AVFormatContext(p, null);
	}

	/** FFmpeg no longer sets a stream up from a codec; the codec context does it. */
	public AVStream newStream(AVCodec codec) {
		// Streams are appended in creation order, so a stream's list position equals its FFmpeg
		// stream index.
		AVStream s = new AVStream(avformat_new_stream(p, null));
		streams.add(s);
		return s;
	}

	public void writeHeader(AVDictionary options) throws AVIOException {
		for (AVStream s : streams) {
			// The codec context reaches the stream only here, so setters called after writeHeader
			// are not seen.
			avcodec_parameters_from_context(s.p.codecpar(), s.codec.p);
			// Kept before avformat_write_header, which may replace the stream's time base.
			s.in = av_make_q(s.p.time_base().num(), s.p.time_base().den());
			// The RTSP server counts in milliseconds.
			if (server != null) s.p.time_base(av_make_q(1, 1000));
		}
		// The RTSP server gets no FFmpeg header.
		int res = server != null ? 0 : avformat_write_header(p, options);
		if (res < 0) throw new AVIOException(res);
		header = true;
	}

	/** Returns 0 or a negative FFmpeg error. */
	public int writeFrame(AVPacket pkt) {
		return write(pkt, false);
	}

	/** Returns 0 or a negative FFmpeg error. */
	public int interleavedWriteFrame(AVPacket pkt) throws AVIOException {
		return write(pkt, true);
	}

	int write(AVPacket pkt, boolean interleaved) {
		if (!header) return -22; // AVERROR(EINVAL)
		// Packets of the RTSP server's second channel (/ch1) come on their stream's index plus 10.
		int index = pkt.p.stream_index();
		// Index 11, for example, selects stream 1 and goes to channel 1 below.
		AVStream s = streams.get(index % 10);
		// A clone, so the rescale below leaves the caller's packet times unchanged.
		org.bytedeco.ffmpeg.avcodec.AVPacket q = av_packet_clone(pkt.p);
		// A zero numerator means the caller set no time base, so the times are passed on as they
		// are.
		if (s.in.num() != 0) av_packet_rescale_ts(q, s.in, s.p.time_base());
		int res;
		if (server != null)
			res = server.write(index / 10, q.pts(), q.size(), s.p.codecpar().codec_type() == AVMEDIA_TYPE_VIDEO);
		else
			res = interleaved ? av_interleaved_write_frame(p, q) : av_write_frame(p, q);
		// Freeing the clone drops only its own reference. The caller's packet is kept.
		av_packet_free(q);
		return res;
	}

	/** Finishes the output (the trailer, once the header is out), closes it and frees it. */
	public void dispose() {
		if (server != null) {
			server.close();
		} else {
			if (header) av_write_trailer(p);
			// Only outputs opened by allocContext2 have a pb to close.
			if ((p.oformat().flags() & AVFMT_NOFILE) == 0) avio_closep(p.pb());
		}
		avformat_free_context(p);
	}

	public String[] getRTSPClients(int channel) {
		// These three statistics need the RTSP server, and server is null for every other format.
		return server.clients(channel);
	}

	public int getRTSPFps(int channel) {
		return server.fps(channel);
	}

	public int getRTSPBitRate(int channel) {
		return server.bitRate(channel);
	}

	/** Only the RTSP server takes these. */
	public void setMulticast(boolean enabled, String ip, int ttl) {
		if (server != null) server.setMulticast(enabled, ip, ttl);
	}

	public void setSecureStreaming(boolean enabled, String cert, String key) {
		if (server != null) server.setSecureStreaming(enabled, cert, key);
	}
}
