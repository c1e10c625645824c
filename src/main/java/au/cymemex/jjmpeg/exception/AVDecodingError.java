/*
 * Checked exception that passes a numeric error id up to AVIOException for decoding failures.
 */
package au.cymemex.jjmpeg.exception;

public class AVDecodingError extends AVIOException {
	
	public AVDecodingError(int errid) {
		super(errid);
	}

}
