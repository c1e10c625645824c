/*
 * Checked exception that passes a numeric error id up to AVIOException for encoding failures.
 */
package au.cymemex.jjmpeg.exception;

public class AVEncodingError extends AVIOException {
	public AVEncodingError(int errid) {
		super(errid);
	}
}
