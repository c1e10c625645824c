package au.cymemex.jjmpeg.exception;

/**
 * Input/output failure carrying the native error id.
 */
public class AVIOException extends AVException {
	public AVIOException(int errid) {
		// The message carries the code, e.g. "AVIO error -22".
		super("AVIO error " + errid);
	}
}
