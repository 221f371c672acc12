/*
 * Static Base64 decoding on java.util.Base64: decode() expects strict input, while decodeLines()
 * uses the MIME decoder, which skips line breaks.
 */
package it.syvebex.applet.signature.tools;

import java.util.Base64;

/**
 * Decodifica Base64 (java.util.Base64).
 */
public class Base64Coder {

	public static byte[] decode(String s) {
		return Base64.getDecoder().decode(s);
	}

	/**
	 * Come decode(), ignorando gli a capo.
	 */
	public static byte[] decodeLines(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
