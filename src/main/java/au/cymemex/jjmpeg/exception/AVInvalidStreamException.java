/*
 * AVException subtype that carries only a message text about a stream.
 */
package au.cymemex.jjmpeg.exception;

public class AVInvalidStreamException extends AVException {

	public AVInvalidStreamException(String what) {
		super(what);
	}

}
