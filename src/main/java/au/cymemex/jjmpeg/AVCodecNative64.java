package au.cymemex.jjmpeg;

/** Native side of an AVCodec on a 64-bit machine: the codec's address. */
public class AVCodecNative64 extends AVCodecNativeAbstract {
	final long p;

	AVCodecNative64(AVCodec codec, long p) {
		// The address is kept as a 64-bit long.
		this.p = p;
	}
}
