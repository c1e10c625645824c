package au.cymemex.jjmpeg;

/** A stream of an AVFormatContext, with the codec context that describes it. */
public class AVStream {
	final org.bytedeco.ffmpeg.avformat.AVStream p;
	/**
	 * Each stream owns its own codec context. AVStream.dispose does not free it.
	 */
	final AVCodecContext codec = new AVCodecContext();
	/** The time base that the caller gave, kept by writeHeader: packets come in it. */
	org.bytedeco.ffmpeg.avutil.AVRational in;

	AVStream(org.bytedeco.ffmpeg.avformat.AVStream p) {
		// in stays null until writeHeader runs.
		this.p = p;
	}

	public AVCodecContext getCodec() {
		return codec;
	}

	public AVRational getTimeBase() {
		return new AVRational(p.time_base());
	}

	public int getIndex() {
		return p.index();
	}

	/** The stream is freed with its format context, and the codec context by its own dispose. */
	public void dispose() {
	}
}
