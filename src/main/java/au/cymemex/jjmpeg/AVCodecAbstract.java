package au.cymemex.jjmpeg;

/** Base of AVCodec: holds the native side that points at the FFmpeg codec. */
public abstract class AVCodecAbstract {
	/**
	 * Null until setNative is called.
	 */
	protected AVCodecNativeAbstract n;

	protected void setNative(AVCodecNativeAbstract n) {
		this.n = n;
	}
}
