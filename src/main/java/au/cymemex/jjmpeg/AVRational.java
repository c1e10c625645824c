package au.cymemex.jjmpeg;

/** A time base inside a stream or codec context; setting it writes through to that context. */
public class AVRational {
	final org.bytedeco.ffmpeg.avutil.AVRational p;

	/**
	 * Wraps the context's field in place, with no copy.
	 */
	AVRational(org.bytedeco.ffmpeg.avutil.AVRational p) {
		this.p = p;
	}

	public void setNum(int num) {
		p.num(num);
	}

	public void setDen(int den) {
		p.den(den);
	}
}
