package au.cymemex.jjmpeg;

/** Native side of an AVCodec on a 32-bit machine: the codec's address. */
public class AVCodecNative32 extends AVCodecNativeAbstract {
	final int p;

	AVCodecNative32(AVCodec codec, int p) {
		// The address is kept as a 32-bit int.
		this.p = p;
	}
}
