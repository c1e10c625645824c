package au.cymemex.jjmpeg;

import org.bytedeco.ffmpeg.global.avutil;

/**
 * Only video and audio. toC gives the FFmpeg constant.
 */
public enum AVMediaType {
	AVMEDIA_TYPE_VIDEO(avutil.AVMEDIA_TYPE_VIDEO),
	AVMEDIA_TYPE_AUDIO(avutil.AVMEDIA_TYPE_AUDIO);

	final int c;

	AVMediaType(int c) {
		this.c = c;
	}

	/** The value of the C enum. */
	public int toC() {
		return c;
	}
}
