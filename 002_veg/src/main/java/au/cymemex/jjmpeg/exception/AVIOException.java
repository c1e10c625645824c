package au.cymemex.jjmpeg.exception;

/**
 * Input/output failure carrying the native error id.
 */
public class AVIOException extends AVException {
	private final int errid;

	public AVIOException(int errid) {
		super("AVIO error " + errid);
		this.errid = errid;
	}

	public int getErrid() {
		return errid;
	}
}
