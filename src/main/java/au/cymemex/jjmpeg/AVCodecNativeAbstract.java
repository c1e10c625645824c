package au.cymemex.jjmpeg;

import static org.bytedeco.ffmpeg.global.avcodec.AV_CODEC_ID_H264;
import static org.bytedeco.ffmpeg.global.avcodec.avcodec_find_encoder;

/** Native side of an AVCodec; the subclasses hold the codec's address at 32 or 64 bits. */
public abstract class AVCodecNativeAbstract {
	/**
	 * Codec ids are those of the FFmpeg this library was written against. Only H.264 moved:
	 * 28 there, 27 now. AAC (86018) and PCM mu-law/A-law (65542/65543) are the same.
	 */
	static int codecId(int id) {
		// Every other id, including today's 27, passes through unchanged.
		return id == 28 ? AV_CODEC_ID_H264 : id;
	}

	/** Returns null when FFmpeg has no encoder for the id. */
	static AVCodec find_encoder(int id) {
		org.bytedeco.ffmpeg.avcodec.AVCodec c = avcodec_find_encoder(codecId(id));
		// Wraps the address of the codec that FFmpeg found.
		return c == null ? null : new AVCodec(c.address());
	}
}
