package au.cymemex.jjmpeg;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * Only signed 16-bit and float samples. toC gives the FFmpeg constant.
 */
public enum SampleFormat {
	SAMPLE_FMT_S16(avutil.AV_SAMPLE_FMT_S16),
	SAMPLE_FMT_FLT(avutil.AV_SAMPLE_FMT_FLT);

	final int c;

	SampleFormat(int c) {
		this.c = c;
	}

	/** The value of the C enum. */
	public int toC() {
		return c;
	}
}
