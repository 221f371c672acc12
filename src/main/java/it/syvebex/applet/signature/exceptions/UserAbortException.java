/*
 * Checked exception that Signer throws when the user cancels the certificate choice or the PIN
 * dialog, so callers can tell a cancellation from an IOException failure.
 */
package it.syvebex.applet.signature.exceptions;

/**
 * Eccezione lanciata quando l'utente annulla l'operazione (scelta del certificato, PIN).
 */
public class UserAbortException extends Exception {

	private static final long serialVersionUID = -4167301245553085210L;

	public UserAbortException() {
	}

	public UserAbortException(String message) {
		super(message);
	}
}
