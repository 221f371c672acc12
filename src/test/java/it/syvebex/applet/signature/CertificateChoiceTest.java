/*
 * First signs with a CodFisc that matches no certificate on the token, expecting the notice and
 * the unsigned message without a PIN question; then signs with ANNA's code, expecting a p7m signed
 * by that certificate.
 */
package it.syvebex.applet.signature;

import static it.syvebex.applet.signature.AppletHost.*;
import static it.syvebex.applet.signature.SignatureAppletTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The CodFisc parameter chooses the certificate; a JVM of its own, since the chosen card is kept across runs.
 */
class CertificateChoiceTest {

	@Test
	void aCodFiscWithNoCertificateSignsNothingAndAnotherChoosesItsOwn() throws Exception {
		setUp();
		File document = pdf("delega.pdf");
		assertEquals(List.of("Smart card: Nessun certificato di firma trovato sulla smart card", DOCUMENTO_NON_FIRMATO),
				sign(document, "CodFisc", "XXXXXX00X00X000X", "OutputFileType", "p7m"));

		answers.add(PIN);
		sign(document, "CodFisc", ANNA, "OutputFileType", "p7m");
		verifiedP7m(new File(document.getPath() + ".p7m"), ANNA);
	}
}
