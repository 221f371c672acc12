/*
 * Runs SignatureApplet.main on a local PDF after copying into APP_PATH the files that an applet
 * run keeps there. The user picks ANNA's certificate and then gives the PIN. The test checks that
 * lettera_firmato.pdf carries ANNA's signature in the field Firma.
 */
package it.syvebex.applet.signature;

import static it.syvebex.applet.signature.AppletHost.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * main() started as a program, on the application folder that an earlier applet run filled.
 */
class CommandLineTest {

	@Test
	void mainSignsALocalFileWithTheCertificateTheUserPicks() throws Exception {
		setUp();
		APP_PATH.mkdirs();
		for (String name : new String[] {"config.properties", "libs_mapper.properties", "libsofthsm2.so"}) {
			Files.copy(new File(SERVED, name).toPath(), new File(APP_PATH, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		File document = pdf("lettera.pdf");
		answers.addAll(List.of(ANNA, PIN));
		SignatureApplet.main(new String[] {document.getPath()});
		assertTrue(answers.isEmpty());
		// Exactly two dialogs are expected: the certificate choice, then the PIN question, each
		// answered in the order queued.
		assertEquals(2, dialogs.size(), dialogs.toString());
		assertTrue(dialogs.get(0).startsWith("Scelta del certificato: Scegli il certificato di firma"));
		assertTrue(verifiedPdfSignature(new File(document.getParent(), "lettera_firmato.pdf"), "Firma").getSigningCertificate().getSubjectX500Principal().toString().contains(ANNA));
	}
}
