/*
 * Checked exception with an optional message and cause; each of its four constructors passes
 * whatever it is given straight to Exception.
 */
package it.syvebex.applet.signature.exceptions;

public class OpenSignatureException extends Exception {

	private static final long serialVersionUID = 6328700481356933904L;
	
	public OpenSignatureException() {
	}
	
	public OpenSignatureException(String message) {
		super(message);
	}
	
	public OpenSignatureException(Throwable cause) {
		super(cause);
	}

	public OpenSignatureException(String message, Throwable cause) {
		super(message, cause);
	}
}
