package au.cymemex.jjmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.av_packet_alloc;
import static org.bytedeco.ffmpeg.global.avcodec.av_packet_free;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;

/** An encoded packet. Its data stays in the caller's direct buffer; the writer copies it. */
public class AVPacket {
	/**
	 * Allocated when the object is built, and freed only by dispose.
	 */
	final org.bytedeco.ffmpeg.avcodec.AVPacket p = av_packet_alloc();
	/**
	 * Keeps the caller's buffer reachable while the native packet points into it.
	 */
	ByteBuffer data;

	public static AVPacket create() {
		return new AVPacket();
	}

	public void setStreamIndex(int index) {
		p.stream_index(index);
	}

	/** The packet points at the direct buffer from its position, for size bytes. */
	public void setData(ByteBuffer bb, int size) {
		data = bb;
		// The pointer starts at the buffer's position, so the buffer must be direct.
		p.data(new BytePointer(bb)).size(size);
	}

	public void setPTS(long pts) {
		p.pts(pts);
	}

	public void setDTS(long dts) {
		p.dts(dts);
	}

	public void setFlags(int flags) {
		p.flags(flags);
	}

	public void dispose() {
		av_packet_free(p);
	}
}
