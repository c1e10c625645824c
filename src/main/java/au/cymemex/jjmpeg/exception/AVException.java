/*
 * Base checked exception, built with no detail, with a wrapped cause or with a message.
 */
package au.cymemex.jjmpeg.exception;

public class AVException extends Exception {
	public AVException() {
		super();
	}
	
	public AVException(Throwable t) {
		super(t);
	}
	
	public AVException(String what) {
		super(what);
	}
}
