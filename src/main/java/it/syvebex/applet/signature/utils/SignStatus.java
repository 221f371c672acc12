/*
 * Holds the result of checking one signature: its name, whether the cryptographic check passed,
 * the certificate's date validity and an error message. The certificate status is computed once in
 * the constructor. getGeneralStatus() combines it with the signature result into three levels used
 * for display.
 */
package it.syvebex.applet.signature.utils;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * Esito della verifica di una firma.
 */
public class SignStatus {

	public enum SignGeneralStatus {VALID, UNKNOWN, NOTVALID}

	public enum CertificateStatus {
		/**
		 * toString() returns the Italian label, so the value can be displayed directly.
		 */
		VALID("Valido"), EXPIRED("Scaduto"), NOT_YET_VALID("Non ancora valido");

		private String description;

		CertificateStatus(String description) {
			this.description = description;
		}

		@Override
		public String toString() {
			return description;
		}
	}

	private String signatureName;
	private boolean signatureValid;
	private CertificateStatus certificateStatus;
	private String errorMessage;

	/**
	 * Lo stato del certificato è quello alla data attuale.
	 */
	public SignStatus(String signatureName, boolean signatureValid, X509Certificate certificate, String errorMessage) {
		this.signatureName = signatureName;
		this.signatureValid = signatureValid;
		this.errorMessage = errorMessage;
		try {
			// The dates are checked against the clock once, at construction; the stored status is
			// not refreshed later.
			certificate.checkValidity();
			certificateStatus = CertificateStatus.VALID;
		} catch (CertificateExpiredException ex) {
			certificateStatus = CertificateStatus.EXPIRED;
		} catch (CertificateNotYetValidException ex) {
			certificateStatus = CertificateStatus.NOT_YET_VALID;
		}
	}

	public String getSignatureName() {
		return signatureName;
	}

	public String getSignatureValidityStatus() {
		// Display labels in Italian.
		return signatureValid ? "Valida" : "Non valida";
	}

	public CertificateStatus getCertificateStatus() {
		return certificateStatus;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * VALID: firma verificata e certificato nelle sue date; UNKNOWN: firma verificata ma certificato fuori dalle sue
	 * date; NOTVALID: firma non verificata.
	 */
	public SignGeneralStatus getGeneralStatus() {
		if (!signatureValid) return SignGeneralStatus.NOTVALID;
		// For example, a verified signature whose certificate has expired gives UNKNOWN.
		return certificateStatus == CertificateStatus.VALID ? SignGeneralStatus.VALID : SignGeneralStatus.UNKNOWN;
	}
}
