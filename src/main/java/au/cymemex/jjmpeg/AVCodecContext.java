/*
 * Wraps one FFmpeg codec context whose fields the setters write directly, turning library values
 * into current FFmpeg ones where they differ: codec ids through codecId, channel counts into a
 * default layout, sample formats through toC. The native context lives until dispose frees it.
 */
package au.cymemex.jjmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.AV_INPUT_BUFFER_PADDING_SIZE;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_alloc_context3;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_free_context;
import static org.bytedeco.ffmpeg.global.avutil.av_channel_layout_default;
import static org.bytedeco.ffmpeg.global.avutil.av_free;
import static org.bytedeco.ffmpeg.global.avutil.av_mallocz;

import java.nio.ByteBuffer;

import org.bytedeco.javacpp.BytePointer;

/**
 * The codec parameters of a stream. AVFormatContext.writeHeader copies them into the stream.
 */
public class AVCodecContext {
	/**
	 * Allocated with no codec, so every field starts at FFmpeg's defaults until a setter changes
	 * it.
	 */
	final org.bytedeco.ffmpeg.avcodec.AVCodecContext p = avcodec_alloc_context3(null);

	public void setWidth(int width) {
		p.width(width);
	}

	public void setHeight(int height) {
		p.height(height);
	}

	public void setBitRate(int bitrate) {
		p.bit_rate(bitrate);
	}

	public void setCodecType(int type) {
		p.codec_type(type);
	}

	public void setCodecID(int id) {
		// codecId maps the old H.264 id 28 to the current one; other ids pass through unchanged.
		p.codec_id(AVCodecNativeAbstract.codecId(id));
	}

	public void setLowres(int lowres) {
		p.lowres(lowres);
	}

	public void setSampleRate(int rate) {
		p.sample_rate(rate);
	}

	public void setChannels(int channels) {
		// The count becomes FFmpeg's default layout for it, e.g. 1 gives mono and 2 gives stereo.
		av_channel_layout_default(p.ch_layout(), channels);
	}

	public void setSampleFmt(SampleFormat fmt) {
		p.sample_fmt(fmt.toC());
	}

	public void setFrameSize(int size) {
		p.frame_size(size);
	}

	/**
	 * The returned AVRational writes through, so setting num and den here changes the context's
	 * time base.
	 */
	public AVRational getTimeBase() {
		return new AVRational(p.time_base());
	}

	/** Copies the buffer's remaining bytes; a later call replaces them. */
	public void setExtradata(ByteBuffer bb) {
		// A duplicate is read, so the caller's buffer keeps its position; 10 remaining bytes copy
		// 10 bytes.
		byte[] b = new byte[bb.remaining()];
		bb.duplicate().get(b);
		// Frees any earlier extradata; the first time the pointer is null and av_free does
		// nothing.
		av_free(p.extradata());
		// av_mallocz zeroes the trailing AV_INPUT_BUFFER_PADDING_SIZE bytes that FFmpeg's readers
		// expect after extradata.
		p.extradata(new BytePointer(av_mallocz(b.length + AV_INPUT_BUFFER_PADDING_SIZE)).put(b));
		p.extradata_size(b.length);
	}

	public void dispose() {
		// After this the native context is gone, and no setter may be called.
		avcodec_free_context(p);
	}
}
