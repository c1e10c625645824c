/*
 * AVException subtype that carries only a message text about a codec.
 */
package au.cymemex.jjmpeg.exception;

public class AVInvalidCodecException extends AVException {

	public AVInvalidCodecException(String what) {
		super(what);
	}

}
