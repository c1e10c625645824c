/*
 * AVException subtype that carries only a message text about a format.
 */
package au.cymemex.jjmpeg.exception;

public class AVInvalidFormatException extends AVException {

	public AVInvalidFormatException(String what) {
		super(what);
	}

}
