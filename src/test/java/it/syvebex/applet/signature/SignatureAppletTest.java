/*
 * End-to-end tests of SignatureApplet through AppletHost.run. Each test queues the answers its run
 * needs, then checks the files the applet wrote next to the document, in APP_PATH, or in the
 * uploads folder of StubServer. sign fills in the page for a local document signed with MARIO's
 * certificate and sent to /upload; served puts a document where the server hands it out by URL;
 * verifiedP7m checks a CMS file's signer. Because tests share AppletHost's static state, a test
 * that changes config.properties puts the value back in a finally block.
 */
package it.syvebex.applet.signature;

import static it.syvebex.applet.signature.AppletHost.*;
import static org.junit.jupiter.api.Assertions.*;

import it.syvebex.applet.signature.utils.SignStatus;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;

/**
 * The applet's jobs, each run as its host runs it, with the certificate that CodFisc chooses on the token.
 */
class SignatureAppletTest {

	/**
	 * The line run records, title then text, when the applet ends without signing.
	 */
	static final String DOCUMENTO_NON_FIRMATO = "Firma non avvenuta: Documento non firmato.";

	@BeforeAll
	static void start() throws Exception {
		setUp();
	}

	/** Runs the applet on one local file. */
	static List<String> sign(File document, String... parameters) throws Exception {
		// The defaults take the first ten slots and the caller's pairs are copied after them.
		// Since later pairs win in run's map, passing "OutputFileType", "p7m" replaces "pdf".
		String[] page = Arrays.copyOf(new String[] {"CodFisc", MARIO, "OutputFileType", "pdf", "InputFile", document.getPath(), "FileNameURL", document.getName(), "SendToServerURL", base + "upload"}, 10 + parameters.length);
		System.arraycopy(parameters, 0, page, 10, parameters.length);
		return run(page);
	}

	static SignerInformation verifiedP7m(File file, String codFisc) throws Exception {
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(file.toPath()));
		// Only the first signer is checked, together with the first certificate that matches its
		// identifier; the signingCertificateV2 signed attribute must also be present.
		SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
		X509CertificateHolder certificate = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
		assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));
		assertTrue(certificate.getSubject().toString().contains(codFisc));
		assertNotNull(signer.getSignedAttributes().get(PKCSObjectIdentifiers.id_aa_signingCertificateV2));
		return signer;
	}

	static File served(File document) throws Exception {
		File docs = new File(SERVED, "docs");
		docs.mkdirs();
		// REPLACE_EXISTING is needed because the docs folder stays in place across tests.
		Files.copy(document.toPath(), new File(docs, document.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		return new File(docs, document.getName());
	}

	@Test
	void signsALocalFileAsP7mWithItsContentInside() throws Exception {
		File document = pdf("contratto.pdf");
		answers.add(PIN);
		sign(document, "OutputFileType", "p7m");
		// The p7m is written next to the document as its name plus ".p7m". It must embed the
		// original bytes unchanged.
		CMSSignedData signed = new CMSSignedData(Files.readAllBytes(new File(document.getPath() + ".p7m").toPath()));
		assertArrayEquals(Files.readAllBytes(document.toPath()), (byte[]) signed.getSignedContent().getContent());
		verifiedP7m(new File(document.getPath() + ".p7m"), MARIO);
	}

	@Test
	void requiredFilesAreFetchedWhenMissingOrChangedAndKeptWhenUnchanged() throws Exception {
		// The first run makes sure APP_PATH holds the required files before three changes are
		// made: a missing mapper, a module with a planted modification time, and a rewritten
		// config whose hash no longer matches.
		sign(pdf("a.pdf"), "TestFirma", "true");
		new File(APP_PATH, "libs_mapper.properties").delete();
		File module = new File(APP_PATH, "libsofthsm2.so");
		module.setLastModified(1000000000000L);
		config("revisione", "2");
		// The second run must show a dialog about storing a file.
		assertTrue(sign(pdf("b.pdf"), "TestFirma", "true").toString().contains("Memorizzare il file"));
		assertTrue(new File(APP_PATH, "libs_mapper.properties").exists());
		// The module's bytes still match the served copy, so it is kept; its planted time would be
		// gone if it had been fetched again.
		assertEquals(1000000000000L, module.lastModified());
		assertArrayEquals(Files.readAllBytes(new File(SERVED, "config.properties").toPath()), Files.readAllBytes(new File(APP_PATH, "config.properties").toPath()));
	}

	@Test
	void withoutDownloadFilesServiceUrlTheAppletStops() throws Exception {
		// The null value removes the download URL that run puts in by default, and the run must
		// stop after this single dialog.
		assertEquals(List.of("Errore Parametri: Manca il parametro \"DownloadFilesServiceURL\". Impossibile continuare"), run("DownloadFilesServiceURL", null));
	}

	@Test
	void uploadsTheSignedDownloadAndRedirectsThePage() throws Exception {
		File document = served(pdf("pratica.pdf"));
		// PIN first, then "yes" to the one yes/no question this run asks.
		answers.addAll(List.of(PIN, "yes"));
		// InputFile is a URL on the server, and FileNameURL names the upload, so the server keeps
		// pratica_42_firmato.pdf. The query parameter pratica=42 is expected among the stored
		// params.
		run("CodFisc", MARIO, "OutputFileType", "pdf", "InputFile", base + "docs/pratica.pdf", "FileNameURL", "pratica_42.pdf", "SendToServerURL", base + "upload?pratica=42",
				"SuccessRedirectURL", base + "fatto", "SuccessJsCode", "firmato()", "cookies", "sessione=1");
		assertEquals("Mario Rossi", PdfPKCS7.getSubjectFields(verifiedPdfSignature(new File(UPLOADS, "pratica_42_firmato.pdf"), "Firma").getSigningCertificate()).getField("CN"));
		Properties params = new Properties();
		params.load(new FileInputStream(new File(UPLOADS, "pratica_42_firmato.pdf.properties")));
		assertEquals("42", params.getProperty("pratica"));
		// The JavaScript is handed to the page first; the redirect follows, carrying the server's
		// reply URL-encoded in signresult.
		assertEquals("javascript:firmato()", shown.get(0));
		assertTrue(shown.get(1).startsWith(base + "fatto?signresult=%3Cresponse%3E%3Cok+file%3D%22pratica_42_firmato.pdf"), shown.get(1));
		// The downloaded copy is removed afterwards, while the served original stays.
		assertFalse(new File(new File(APP_PATH, "temp_received"), "pratica_42.pdf").exists());
		assertTrue(document.exists());
	}

	@Test
	void aFailedDownloadLeavesItsInputUnsigned() throws Exception {
		served(pdf("primo.pdf"));
		answers.add(PIN);
		// Two inputs separated by ";", the second of which the server does not have. The run shows
		// the PIN question and then the unsigned message, and nothing else.
		List<String> seen = run("CodFisc", MARIO, "InputOutputFilesSeparator", ";", "InputFile", base + "docs/primo.pdf;" + base + "docs/manca.pdf",
				"FileNameURL", "primo.pdf;secondo.pdf", "SendToServerURL", base + "upload;" + base + "upload");
		assertEquals(2, seen.size(), seen.toString());
		assertTrue(seen.get(0).startsWith("Inserisci il PIN"));
		assertEquals(DOCUMENTO_NON_FIRMATO, seen.get(1));

		// A server that closes the connection before the length it declared: the partial file is not signed.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					while (!request.readLine().isEmpty());
					// The reply declares 1000 bytes but sends far fewer, then closes when the try
					// block ends.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n%PDF-1.4 interrotto".getBytes());
				} catch (IOException ex) {
				}
			}).start();
			answers.add(PIN);
			seen = run("CodFisc", MARIO, "InputFile", "http://127.0.0.1:" + server.getLocalPort() + "/troncato.pdf", "FileNameURL", "troncato.pdf", "SendToServerURL", base + "upload");
		}
		// Index 1 because the PIN question comes first.
		assertEquals(DOCUMENTO_NON_FIRMATO, seen.get(1), seen.toString());
	}

	@Test
	void withoutInputFileTheUserPicksTheFileToSign() throws Exception {
		File document = pdf("scelto.pdf");
		// With no InputFile, the first answer is the path for the file chooser and the second is
		// the PIN.
		answers.addAll(List.of(document.getPath(), PIN));
		run("CodFisc", MARIO, "OutputFileType", "p7m");
		verifiedP7m(new File(document.getPath() + ".p7m"), MARIO);
	}

	@Test
	void aCancelledPinSignsNothingAndAWrongPinIsAskedAgain() throws Exception {
		File document = pdf("ricevuta.pdf");
		// No answer is queued, so the PIN question is cancelled: nothing is signed and no p7m is
		// written.
		assertEquals(DOCUMENTO_NON_FIRMATO, sign(document, "OutputFileType", "p7m").get(1));
		assertFalse(new File(document.getPath() + ".p7m").exists());

		// A wrong PIN first, then the right one: the run shows the PIN question, the wrong-PIN
		// notice, and the PIN question again.
		answers.addAll(List.of("00000000", PIN));
		List<String> seen = sign(document, "OutputFileType", "p7m");
		assertEquals("PIN errato: PIN errato, riprova.", seen.get(1));
		assertTrue(seen.get(2).startsWith("Inserisci il PIN"));
		verifiedP7m(new File(document.getPath() + ".p7m"), MARIO);
	}

	@Test
	void signsPdfInANewVisibleFieldInAnEmptyOneThatTestFirmaMadeAndInvisibly() throws Exception {
		File document = pdf("modulo.pdf");
		answers.add(PIN);
		// SignPosition lists the page and then the rectangle, in the order that iText's
		// getFieldPositions returns them.
		sign(document, "SignName", "Firma1", "SignPosition", "1,50,60,250,110", "SignsType", "visible", "UseClassicSignAppearance", "true");
		File signed = new File(document.getParent(), "modulo_firmato.pdf");
		verifiedPdfSignature(signed, "Firma1");
		assertArrayEquals(new float[] {1, 50, 60, 250, 110}, new PdfReader(signed.getPath()).getAcroFields().getFieldPositions("Firma1"));

		// This run queues no PIN and leaves Firma2 as a blank signature field beside the signed
		// Firma1.
		sign(signed, "TestFirma", "true", "SignName", "Firma2", "SignPosition", "1,300,60,500,110");
		File withField = new File(document.getParent(), "modulo_firmato_firmato.pdf");
		AcroFields fields = new PdfReader(withField.getPath()).getAcroFields();
		assertEquals(List.of("Firma2"), fields.getFieldNamesWithBlankSignatures());
		assertEquals(List.of("Firma1"), fields.getSignedFieldNames());

		answers.add(PIN);
		// Signing into the existing empty Firma2 keeps the rectangle it was given in the previous
		// run.
		sign(withField, "SignName", "Firma2");
		File signedTwice = new File(document.getParent(), "modulo_firmato_firmato_firmato.pdf");
		answers.add(PIN);
		sign(signedTwice, "SignName", "Firma3", "SignsType", "invisible");
		File signedThrice = new File(document.getParent(), "modulo_firmato_firmato_firmato_firmato.pdf");
		for (String field : new String[] {"Firma1", "Firma2", "Firma3"}) verifiedPdfSignature(signedThrice, field);
		fields = new PdfReader(signedThrice.getPath()).getAcroFields();
		assertArrayEquals(new float[] {1, 300, 60, 500, 110}, fields.getFieldPositions("Firma2"));
		// The invisible signature gets a zero rectangle on page 1.
		assertArrayEquals(new float[] {1, 0, 0, 0, 0}, fields.getFieldPositions("Firma3"));
	}

	@Test
	void signaturesCarryATimeStampFromTheConfiguredService() throws Exception {
		// Signatures are stamped through the server's /tsa; the finally block turns stamps off
		// again for the other tests.
		config("TimeStampServer", base + "tsa");
		try {
			File document = pdf("marcato.pdf");
			answers.add(PIN);
			sign(document);
			PdfPKCS7 signature = verifiedPdfSignature(new File(document.getParent(), "marcato_firmato.pdf"), "Firma");
			assertNotNull(signature.getTimeStampToken());
			assertTrue(signature.verifyTimestampImprint());

			answers.add(PIN);
			sign(document, "OutputFileType", "p7m");
			SignerInformation signer = verifiedP7m(new File(document.getPath() + ".p7m"), MARIO);
			// In a p7m, the token is stored in the signer's unsigned attribute for signature time
			// stamps.
			TimeStampToken token = new TimeStampToken(new CMSSignedData(signer.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded()));
			// The token's imprint must be the SHA-256 of the signature value, as RFC 3161
			// signature time stamps require.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		} finally {
			config("TimeStampServer", "");
		}
	}

	@Test
	void aFileThatIsNotAPdfIsSignedAsP7mOnlyWithTheFallback() throws Exception {
		// A text file placed in the folder made for x.pdf.
		File document = new File(pdf("x.pdf").getParentFile(), "nota.txt");
		Files.writeString(document.toPath(), "Non sono un PDF");
		assertEquals(DOCUMENTO_NON_FIRMATO, sign(document).get(1));
		// The folder still holds only x.pdf and nota.txt, which is 2 entries, so no output file
		// was written.
		assertEquals(1, document.getParentFile().list().length - 1);

		// With pdfFailedAndP7mSign set, the failed PDF signing falls back to a p7m, which is also
		// uploaded.
		config("pdfFailedAndP7mSign", "true");
		try {
			answers.add(PIN);
			sign(document);
			verifiedP7m(new File(document.getPath() + ".p7m"), MARIO);
			assertTrue(new File(UPLOADS, "nota.txt.p7m").exists());
		} finally {
			config("pdfFailedAndP7mSign", "false");
		}
	}

	@Test
	void theInternalViewerShowsEachSignatureAndSavesACopy() throws Exception {
		// The RGB the viewer is expected to paint a row whose signature is valid.
		int green = Color.getHSBColor(0.29722222f, 0.62f, 0.81f).getRGB();
		File document = pdf("visto.pdf");
		File copy = new File(document.getParent(), "copia.pdf");
		// PIN, then "save" clicks the viewer's first button, then the path for the save chooser
		// that opens.
		answers.addAll(List.of(PIN, "save", copy.getPath()));
		// The single row of the viewer, as answer records it: the field name, the two statuses, an
		// empty column, and the colour.
		assertEquals("riga: Firma | Valida | Valido |  | colore " + green, sign(document, "UseInternalViewer", "true").get(1));
		File signed = new File(document.getParent(), "visto_firmato.pdf");
		assertArrayEquals(Files.readAllBytes(signed.toPath()), Files.readAllBytes(copy.toPath()));

		answers.add(PIN);
		// For a p7m, the first column is the signer's common name rather than a field name.
		assertEquals("riga: Mario Rossi | Valida | Valido |  | colore " + green, sign(document, "UseInternalViewer", "true", "OutputFileType", "p7m").get(1));
	}

	@Test
	void aSignatureWhoseContentChangedIsNotValid() throws Exception {
		File document = pdf("alterato.pdf");
		answers.add(PIN);
		sign(document);
		answers.add(PIN);
		sign(document, "OutputFileType", "p7m");
		for (File signed : new File[] {new File(document.getParent(), "alterato_firmato.pdf"), new File(document.getPath() + ".p7m")}) {
			byte[] content = Files.readAllBytes(signed.toPath());
			// ISO-8859-1 maps each byte to one char, so the string index is the byte offset of the
			// title in the signed data, and exactly one of its bytes is overwritten.
			int title = new String(content, "ISO-8859-1").indexOf("Prova di firma");
			try (RandomAccessFile file = new RandomAccessFile(signed, "rw")) {
				file.seek(title);
				file.write('X');
			}
			// The check is called directly on the altered file, with no applet run.
			SignStatus status = Signer.checkSignatures(signed).get(0);
			assertEquals("Non valida", status.getSignatureValidityStatus());
			assertEquals(SignStatus.SignGeneralStatus.NOTVALID, status.getGeneralStatus());
		}
	}
}
