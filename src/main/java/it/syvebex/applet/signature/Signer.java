/*
 * Signs documents with a key kept on a smart card and reached through PKCS#11, either as a
 * signature inside a PDF or as a CMS (P7M) envelope that embeds the whole file. Callers first call
 * initializeSmartCard(), which scans every configured PKCS#11 module for certificates, lets the
 * user pick one and stores it in the static selectedCertificate. They then pass the returned Token
 * to sign(), which opens a logged-in session, finds the matching private key and signs each input
 * through signPdf() or signP7M(). Both of those get the raw RSA signature from tokenSign(). The
 * session, key and certificate are instance state: openSession() sets them and closeSession()
 * clears them in sign()'s finally block, while checkSignatures() verifies the results for
 * showSignsStatus().
 */
package it.syvebex.applet.signature;

import iaik.pkcs.pkcs11.DefaultInitializeArgs;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.Slot;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.PKCS11Object;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import it.syvebex.applet.signature.exceptions.OpenSignatureException;
import it.syvebex.applet.signature.exceptions.UserAbortException;
import it.syvebex.applet.signature.forms.FormViewSignsStatus;
import it.syvebex.applet.signature.utils.ConfigurationParams;
import it.syvebex.applet.signature.utils.DownloadManager;
import it.syvebex.applet.signature.utils.MyProgressBar;
import it.syvebex.applet.signature.utils.SignStatus;
import it.syvebex.applet.signature.utils.UtilityFunctions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDate;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfSignature;
import com.lowagie.text.pdf.PdfSignatureAppearance;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.TSAClientBouncyCastle;

/**
 * Firma i documenti (PDF o P7M) con il certificato della smart card, raggiunta tramite PKCS#11.
 */
public class Signer {

	/**
	 * P7M sends every input to signP7M(); any other value sends it to signPdf().
	 */
	public enum SignedOutputFormat {PDF, P7M}

	/**
	 * Bytes reserved for the encoded PKCS#7 in the PDF /Contents entry. The exclusion passed to
	 * preClose() is twice this plus two, because the value is written as hex between angle
	 * brackets: 16384 bytes become 32768 hex digits plus 2 delimiters, 32770.
	 */
	private static final int SIGNATURE_SIZE = 16384;

	// Un modulo PKCS#11 finalizzato non può essere inizializzato di nuovo: ciascuno è inizializzato una volta per JVM.
	private static Map<String, Module> modules = new HashMap<String, Module>();
	// Il certificato scelto in initializeSmartCard(), cercato di nuovo da sign() sul Token ricevuto.
	private static X509Certificate selectedCertificate = null;

	/**
	 * When null, neither format asks for a timestamp.
	 */
	private String timeStampServer;
	private File inputFile;
	private URL[] inputUrls;
	private String[] inputUrlsFilenames;
	private SignedOutputFormat outputFormat;
	private String cookies = "";
	private boolean useClassicSignAppearance;
	private boolean useAcro6Layers;
	private MyProgressBar progressBar;
	/**
	 * Simulation mode: the card is never touched, a PDF only gets an empty signature field, and a
	 * P7M input yields null.
	 */
	private boolean testFirma;
	private ConfigurationParams configurationParams;

	// Sessione aperta da sign(), con la chiave e il certificato del firmatario.
	private Session session;
	private RSAPrivateKey privateKey;
	private X509Certificate certificate;

	/**
	 * Input is a single file or a directory; inputUrls stays null, which makes getInputFiles()
	 * read locally.
	 */
	public Signer(String sendToServerURL, String timeStampServer, File inputFile, SignedOutputFormat outputFormat, boolean useClassicSignAppearance, boolean useAcro6Layers,
			MyProgressBar progressBar, String selectedModel, boolean testFirma, ConfigurationParams configurationParams) {
		this.timeStampServer = timeStampServer;
		this.inputFile = inputFile;
		this.outputFormat = outputFormat;
		this.useClassicSignAppearance = useClassicSignAppearance;
		this.useAcro6Layers = useAcro6Layers;
		this.progressBar = progressBar;
		this.testFirma = testFirma;
		this.configurationParams = configurationParams;
	}

	/**
	 * inputFile is null here, so getInputFiles() must take the download branch;
	 * inputUrlsFilenames[i] names the local copy of inputUrls[i], so the two arrays must have the
	 * same length.
	 */
	public Signer(String sendToServerURL, String timeStampServer, URL[] inputUrls, String[] inputUrlsFilenames, SignedOutputFormat outputFormat, String cookies,
			boolean useClassicSignAppearance, boolean useAcro6Layers, MyProgressBar progressBar, String selectedModel, boolean testFirma, ConfigurationParams configurationParams) {
		this(sendToServerURL, timeStampServer, null, outputFormat, useClassicSignAppearance, useAcro6Layers, progressBar, selectedModel, testFirma, configurationParams);
		this.inputUrls = inputUrls;
		this.inputUrlsFilenames = inputUrlsFilenames;
		this.cookies = cookies;
	}

	public void setOutputFormatType(SignedOutputFormat outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Cerca i certificati sui token presenti (quelli il cui soggetto contiene codFisc, se indicato) e restituisce il
	 * Token di quello scelto, o null se non ce ne sono o se il certificato non è valido e va bloccato.
	 */
	public Token initializeSmartCard(String codFisc, boolean blockOnUntrustedCertificate, boolean suppressUntrustedCertificateMessage) throws UserAbortException, IOException {
		// With no token, sign() skips openSession(), so the null returned here is accepted in test
		// mode.
		if (testFirma) return null;
		progressBar.setTitle("Ricerca dei certificati...");
		List<Token> tokens = new ArrayList<Token>();
		List<X509Certificate> certificates = new ArrayList<X509Certificate>();
		try {
			// getModule() caches each wrapper path, so each library is initialized once; only
			// slots with a present, initialized token are examined.
			for (String wrapper : configurationParams.pkcs11Wrappers) {
				System.out.println(new StringBuilder("Carico il modulo PKCS#11: ").append(wrapper).toString());
				for (Slot slot : getModule(wrapper).getSlotList(Module.SlotRequirement.TOKEN_PRESENT)) {
					Token token = slot.getToken();
					if (!token.getTokenInfo().isTokenInitialized()) continue;
					// A read-only session without login is enough to read public certificate
					// objects; it is closed in finally even if parsing a certificate fails.
					Session readSession = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
					try {
						for (PKCS11Object object : findObjects(readSession, new X509PublicKeyCertificate())) {
							X509Certificate cert = toX509((X509PublicKeyCertificate) object);
							// codFisc is matched as a substring of the subject string, and null
							// accepts every certificate. tokens and certificates grow together, so
							// one index picks both the certificate and its token.
							if (codFisc == null || cert.getSubjectX500Principal().toString().contains(codFisc)) {
								tokens.add(token);
								certificates.add(cert);
							}
						}
					} finally {
						readSession.closeSession();
					}
				}
			}
		} catch (TokenException ex) {
			throw new IOException(ex);
		}
		System.out.println(new StringBuilder("Certificati trovati: ").append(certificates.size()).toString());

		if (certificates.isEmpty()) {
			JOptionPane.showMessageDialog(null, "Nessun certificato di firma trovato sulla smart card", "Smart card", JOptionPane.ERROR_MESSAGE);
			return null;
		}
		// With a single certificate no dialog is shown and index 0 is used; cancelling the dialog
		// aborts with UserAbortException.
		int chosen = 0;
		if (certificates.size() > 1) {
			String[] subjects = new String[certificates.size()];
			for (int i = 0; i < subjects.length; i++) {
				subjects[i] = certificates.get(i).getSubjectX500Principal().toString();
			}
			Object choice = JOptionPane.showInputDialog(null, "Scegli il certificato di firma", "Scelta del certificato", JOptionPane.QUESTION_MESSAGE, null, subjects, subjects[0]);
			if (choice == null) throw new UserAbortException("Nessun certificato scelto");
			chosen = Arrays.asList(subjects).indexOf(choice);
		}
		X509Certificate cert = certificates.get(chosen);
		try {
			// The check is against the current clock. On failure a warning is shown unless
			// suppressed, and only blockOnUntrustedCertificate returns null; otherwise the
			// certificate is still used.
			cert.checkValidity();
		} catch (Exception ex) {
			if (!suppressUntrustedCertificateMessage) {
				JOptionPane.showMessageDialog(null, new StringBuilder("Il certificato \"").append(cert.getSubjectX500Principal()).append("\" non è valido alla data attuale").toString(), "Certificato non valido", JOptionPane.WARNING_MESSAGE);
			}
			if (blockOnUntrustedCertificate) return null;
		}
		// Kept static so openSession() can find the same certificate again in the new session it
		// opens on the returned Token.
		selectedCertificate = cert;
		return tokens.get(chosen);
	}

	/**
	 * Firma gli input; la risposta ha un elemento per input, null dove l'input non è stato firmato.
	 */
	public File[] sign(String signName, String signPosition, String signType, boolean pdfFailedAndP7mSign, List<SimpleEntry<File, String>> errorMessages, boolean useInternalViewer,
			Token token) throws UserAbortException, IOException {
		// Entries of failed downloads are null and stay null in the result, so result positions
		// match input positions.
		File[] inputs = getInputFiles(errorMessages);
		File[] signedFiles = new File[inputs.length];
		// One session serves every input, so the PIN is asked once; the finally block closes it
		// even when a step throws.
		if (!testFirma) openSession(token);
		try {
			for (int i = 0; i < inputs.length; i++) {
				if (inputs[i] == null) continue;
				progressBar.setTitle(new StringBuilder("Firma di ").append(inputs[i].getName()).append("...").toString());
				// Progress is the share of inputs started: with 3 inputs it shows 0, 33 and 66,
				// then 100 after the loop.
				progressBar.setValue(i * 100 / inputs.length);
				try {
					if (outputFormat == SignedOutputFormat.P7M) {
						signedFiles[i] = signP7M(inputs[i]);
					} else {
						signedFiles[i] = signPdf(inputs[i], signName, signPosition, signType, pdfFailedAndP7mSign);
					}
					System.out.println(new StringBuilder("File firmato: ").append(signedFiles[i]).toString());
				} catch (OpenSignatureException ex) {
					ex.printStackTrace(System.out);
					errorMessages.add(new SimpleEntry<File, String>(inputs[i], "error;" + ex.getMessage()));
				}
				// The signed copy of a temporary input is queued for deletion as well.
				if (signedFiles[i] != null && UtilityFunctions.filesToDelete.contains(inputs[i])) UtilityFunctions.filesToDelete.add(signedFiles[i]);
			}
		} finally {
			closeSession();
		}
		progressBar.setValue(100);

		if (useInternalViewer) showSignsStatus(signedFiles);
		return signedFiles;
	}

	private File[] getInputFiles(List<SimpleEntry<File, String>> errorMessages) throws IOException {
		if (inputUrls == null) {
			// A plain file gives a one-element array; a directory gives its entries sorted by
			// pathname.
			if (!inputFile.isDirectory()) return new File[] {inputFile};
			File[] files = inputFile.listFiles();
			Arrays.sort(files);
			return files;
		}
		File[] files = new File[inputUrls.length];
		DownloadManager downloadManager = new DownloadManager(cookies);
		for (int i = 0; i < inputUrls.length; i++) {
			progressBar.setTitle(new StringBuilder("Scaricamento di ").append(inputUrlsFilenames[i]).append("...").toString());
			// Each URL is saved under tempPath with its given name and queued for deletion; a null
			// result stays in the array.
			files[i] = downloadManager.downloadFile(inputUrls[i], new File(configurationParams.tempPath, inputUrlsFilenames[i]), true, errorMessages);
			if (files[i] != null) UtilityFunctions.filesToDelete.add(files[i]);
		}
		return files;
	}

	/**
	 * Apre la sessione sul token, chiede il PIN (finché non è corretto o l'utente annulla) e cerca la chiave privata del
	 * certificato scelto.
	 */
	private void openSession(Token token) throws UserAbortException, IOException {
		if (token == null) throw new IOException("Nessuna smart card selezionata");
		try {
			session = token.openSession(Token.SessionType.SERIAL_SESSION, Token.SessionReadWriteBehavior.RO_SESSION, null, null);
			X509PublicKeyCertificate found = null;
			List<PKCS11Object> tokenCertificates = findObjects(session, new X509PublicKeyCertificate());
			for (PKCS11Object object : tokenCertificates) {
				X509Certificate cert = toX509((X509PublicKeyCertificate) object);
				// The certificate equal to the one chosen earlier wins; with no earlier choice, a
				// token holding a single certificate uses that one.
				if (cert.equals(selectedCertificate) || (selectedCertificate == null && tokenCertificates.size() == 1)) {
					found = (X509PublicKeyCertificate) object;
					certificate = cert;
				}
			}
			if (found == null) throw new IOException("Certificato di firma non trovato sulla smart card");

			// Only CKR_PIN_INCORRECT asks again. Any other PKCS#11 error leaves the loop and is
			// wrapped in IOException, and cancelling the dialog throws UserAbortException.
			while (true) {
				JPasswordField pinField = new JPasswordField(12);
				if (JOptionPane.showConfirmDialog(null, pinField, "Inserisci il PIN della smart card", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
					throw new UserAbortException("PIN non inserito");
				}
				try {
					session.login(Session.UserType.USER, pinField.getPassword());
					break;
				} catch (PKCS11Exception ex) {
					if (ex.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) throw ex;
					JOptionPane.showMessageDialog(null, "PIN errato, riprova.", "PIN errato", JOptionPane.ERROR_MESSAGE);
				}
			}

			// The private key is found through the CKA_ID it shares with the certificate object;
			// the first match is used.
			RSAPrivateKey keyTemplate = new RSAPrivateKey();
			keyTemplate.getId().setByteArrayValue(found.getId().getByteArrayValue());
			List<PKCS11Object> keys = findObjects(session, keyTemplate);
			if (keys.isEmpty()) throw new IOException("Chiave privata non trovata sulla smart card");
			privateKey = (RSAPrivateKey) keys.get(0);
		} catch (TokenException ex) {
			closeSession();
			throw new IOException(ex);
		} catch (UserAbortException | IOException ex) {
			closeSession();
			throw ex;
		}
	}

	/**
	 * Logout errors, such as on a session that never logged in, are only printed. session is set
	 * to null so a second call does nothing.
	 */
	private void closeSession() {
		if (session == null) return;
		try {
			session.logout();
		} catch (TokenException ex) {
			System.out.println(new StringBuilder("logout: ").append(ex).toString());
		}
		try {
			session.closeSession();
		} catch (TokenException ex) {
			ex.printStackTrace(System.out);
		}
		session = null;
	}

	/**
	 * With CKM_SHA256_RSA_PKCS the token hashes with SHA-256 and applies PKCS#1 v1.5 itself, so
	 * callers pass the raw bytes to sign, not a digest. signInit is repeated on every call because
	 * each PKCS#11 sign operation ends after sign().
	 */
	private byte[] tokenSign(byte[] data) throws TokenException {
		session.signInit(Mechanism.get(PKCS11Constants.CKM_SHA256_RSA_PKCS), privateKey);
		return session.sign(data);
	}

	private File signPdf(File input, String signName, String signPosition, String signType, boolean pdfFailedAndP7mSign) throws OpenSignatureException {
		PdfReader reader;
		try {
			reader = new PdfReader(input.getAbsolutePath());
		} catch (IOException ex) {
			// A file that does not open as a PDF is signed as P7M only when pdfFailedAndP7mSign
			// allows it.
			if (pdfFailedAndP7mSign) {
				System.out.println(new StringBuilder(input.getName()).append(" non è un PDF: lo firmo in P7M").toString());
				return signP7M(input);
			}
			throw new OpenSignatureException(new StringBuilder("Il file \"").append(input.getName()).append("\" non è un PDF").toString(), ex);
		}
		String name = input.getName();
		// The last extension is replaced: "contratto.v2.pdf" becomes "contratto.v2_firmato.pdf",
		// and a name with no dot just gets the suffix.
		File output = new File(input.getParentFile(), (name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name) + "_firmato.pdf");
		// pagina,llx,lly,urx,ury
		String[] position = signPosition.split(",");
		// signPosition needs five comma-separated numbers: "1,100,100,300,150" gives page 1 and a
		// rectangle from (100,100) to (300,150).
		int page = Integer.parseInt(position[0].trim());
		Rectangle rectangle = new Rectangle(Float.parseFloat(position[1].trim()), Float.parseFloat(position[2].trim()), Float.parseFloat(position[3].trim()), Float.parseFloat(position[4].trim()));

		try (FileOutputStream out = new FileOutputStream(output)) {
			if (testFirma) {
				// Simulazione: solo il campo firma vuoto.
				PdfStamper stamper = new PdfStamper(reader, out, '\0', true);
				stamper.addSignature(signName, page, rectangle.getLeft(), rectangle.getBottom(), rectangle.getRight(), rectangle.getTop());
				stamper.close();
				return output;
			}
			// Append mode adds the signature as an incremental update, so earlier signatures in
			// the file keep covering their bytes.
			PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
			PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
			Certificate[] chain = {certificate};
			// Only the certificate chain is given: the private key never leaves the card, and
			// signing happens through tokenSign().
			appearance.setCrypto(null, chain, null, null);
			appearance.setAcro6Layers(useAcro6Layers);
			// The classic appearance shows only the description; otherwise the signer name is
			// drawn as well.
			appearance.setRender(useClassicSignAppearance ? PdfSignatureAppearance.SignatureRenderDescription : PdfSignatureAppearance.SignatureRenderNameAndDescription);
			// Un campo firma vuoto con quel nome è firmato dove si trova; altrimenti si crea un campo nuovo, senza area se
			// la firma è invisibile.
			if (reader.getAcroFields().getFieldNamesWithBlankSignatures().contains(signName)) {
				appearance.setVisibleSignature(signName);
			} else {
				appearance.setVisibleSignature("invisible".equalsIgnoreCase(signType) ? new Rectangle(0, 0, 0, 0) : rectangle, page, signName);
			}
			// One Calendar feeds the dictionary date, the appearance and the signed attributes, so
			// all three agree.
			Calendar signDate = Calendar.getInstance();
			PdfSignature signatureDictionary = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			signatureDictionary.setDate(new PdfDate(signDate));
			signatureDictionary.setName(PdfPKCS7.getSubjectFields(certificate).getField("CN"));
			appearance.setCryptoDictionary(signatureDictionary);
			appearance.setSignDate(signDate);
			HashMap<PdfName, Integer> exclusions = new HashMap<PdfName, Integer>();
			exclusions.put(PdfName.CONTENTS, SIGNATURE_SIZE * 2 + 2);
			// preClose() writes the document with a hole of the reserved size for /Contents and
			// fixes the byte ranges around it; the range stream is every byte except that hole.
			appearance.preClose(exclusions);

			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			try (InputStream range = appearance.getRangeStream()) {
				digest.update(range.readAllBytes());
			}
			byte[] hash = digest.digest();
			// No private key is given: getAuthenticatedAttributeBytes() builds the signed
			// attributes holding the document hash and date, and the card signs them.
			// getEncodedPKCS7() must then get the same hash and date so the encoded attributes
			// match what was signed.
			PdfPKCS7 pkcs7 = new PdfPKCS7(null, chain, null, "SHA-256", null, false);
			pkcs7.setExternalDigest(tokenSign(pkcs7.getAuthenticatedAttributeBytes(hash, signDate, null)), null, "RSA");
			byte[] encoded = pkcs7.getEncodedPKCS7(hash, signDate, timeStampServer == null ? null : tsaClient(), null);

			// The reserved hole must be filled exactly, so the encoding is zero-padded to
			// SIGNATURE_SIZE. A longer encoding makes arraycopy throw, which the catch below
			// reports as a failed signature.
			byte[] contents = new byte[SIGNATURE_SIZE];
			System.arraycopy(encoded, 0, contents, 0, encoded.length);
			PdfDictionary update = new PdfDictionary();
			update.put(PdfName.CONTENTS, new PdfString(contents).setHexWriting(true));
			appearance.close(update);
			return output;
		} catch (Exception ex) {
			// The partly written output is removed on any failure.
			output.delete();
			throw new OpenSignatureException(new StringBuilder("Errore nella firma PDF di \"").append(input.getName()).append("\"").toString(), ex);
		}
	}

	private File signP7M(File input) throws OpenSignatureException {
		// Una firma P7M non si può simulare.
		if (testFirma) return null;
		// The envelope is named after the whole input name: "a.pdf" becomes "a.pdf.p7m".
		File output = new File(input.getAbsolutePath() + ".p7m");
		try {
			// BouncyCastle writes the DER-encoded signed attributes into getOutputStream();
			// getSignature() then signs the buffered bytes on the card. The declared SHA256withRSA
			// matches the mechanism used in tokenSign().
			ContentSigner contentSigner = new ContentSigner() {
				private ByteArrayOutputStream toSign = new ByteArrayOutputStream();

				public AlgorithmIdentifier getAlgorithmIdentifier() {
					return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
				}

				public OutputStream getOutputStream() {
					return toSign;
				}

				public byte[] getSignature() {
					try {
						return tokenSign(toSign.toByteArray());
					} catch (TokenException ex) {
						throw new IllegalStateException(ex);
					}
				}
			};
			// The signing-certificate-v2 attribute binds the signature to the SHA-256 hash of the
			// DER certificate.
			ESSCertIDv2 certId = new ESSCertIDv2(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded()));
			AttributeTable signedAttributes = new AttributeTable(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(new SigningCertificateV2(certId))));
			JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build());
			// The default generator adds the content type, message digest and signing time to this
			// table.
			signerInfoBuilder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(signedAttributes));

			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(signerInfoBuilder.build(contentSigner, certificate));
			generator.addCertificate(new JcaX509CertificateHolder(certificate));
			// true embeds the content in the envelope, making it an attached P7M; the whole file
			// is read into memory.
			CMSSignedData signedData = generator.generate(new CMSProcessableByteArray(Files.readAllBytes(input.toPath())), true);

			if (timeStampServer != null) {
				// Marca temporale sul valore della firma (attributo non firmato signatureTimeStampToken).
				SignerInformation signer = signedData.getSignerInfos().getSigners().iterator().next();
				TSAClientBouncyCastle tsa = tsaClient();
				// The timestamp covers the signature value, hashed with the SHA-256 digest set in
				// tsaClient().
				byte[] timeStampToken = tsa.getTimeStampToken(null, tsa.getMessageDigest().digest(signer.getSignature()));
				Attribute timeStamp = new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken, new DERSet(ASN1Primitive.fromByteArray(timeStampToken)));
				// SignerInformation cannot be changed in place, so a copy carrying the new
				// unsigned attribute replaces the signer in a new CMSSignedData.
				signer = SignerInformation.replaceUnsignedAttributes(signer, new AttributeTable(timeStamp));
				signedData = CMSSignedData.replaceSigners(signedData, new SignerInformationStore(signer));
			}
			Files.write(output.toPath(), signedData.getEncoded());
			return output;
		} catch (Exception ex) {
			throw new OpenSignatureException(new StringBuilder("Errore nella firma P7M di \"").append(input.getName()).append("\"").toString(), ex);
		}
	}

	/**
	 * Each call builds a new client aimed at timeStampServer.
	 */
	private TSAClientBouncyCastle tsaClient() {
		TSAClientBouncyCastle tsa = new TSAClientBouncyCastle(timeStampServer);
		tsa.setDigestName("SHA-256");
		return tsa;
	}

	/**
	 * Verifica le firme di un file firmato: una riga per campo firmato (PDF) o per firmatario (P7M).
	 */
	static ArrayList<SignStatus> checkSignatures(File signedFile) throws Exception {
		ArrayList<SignStatus> signsStatus = new ArrayList<SignStatus>();
		// A ".p7m" ending in any letter case selects CMS parsing; anything else is read as a PDF.
		if (signedFile.getName().toLowerCase().endsWith(".p7m")) {
			CMSSignedData signedData = new CMSSignedData(Files.readAllBytes(signedFile.toPath()));
			for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
				// The signer's certificate is taken from the certificates embedded in the
				// envelope, matched by the signer identifier.
				X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID()).iterator().next();
				X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
				boolean valid = false;
				try {
					// Any exception from verification counts as an invalid signature rather than
					// ending the check.
					valid = signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder));
				} catch (Exception ex) {
					System.out.println(new StringBuilder("Verifica P7M: ").append(ex.getMessage()).toString());
				}
				// A P7M row is named after the certificate CN and a PDF row after the signature
				// field; SignStatus evaluates the certificate dates separately.
				signsStatus.add(new SignStatus(PdfPKCS7.getSubjectFields(cert).getField("CN"), valid, cert, valid ? "" : "Il contenuto è stato modificato dopo la firma"));
			}
		} else {
			AcroFields fields = new PdfReader(signedFile.getAbsolutePath()).getAcroFields();
			for (String name : fields.getSignedFieldNames()) {
				PdfPKCS7 pkcs7 = fields.verifySignature(name);
				boolean valid = pkcs7.verify();
				signsStatus.add(new SignStatus(name, valid, pkcs7.getSigningCertificate(), valid ? "" : "Il contenuto è stato modificato dopo la firma"));
			}
		}
		return signsStatus;
	}

	/**
	 * Mostra lo stato delle firme di ogni file firmato; chiusi i visualizzatori termina quanto main() ha lasciato a
	 * Signer.
	 */
	private void showSignsStatus(File[] signedFiles) {
		for (File signedFile : signedFiles) {
			if (signedFile == null) continue;
			// Each viewer gets a one-entry file type filter matching the file's own kind.
			String extension = signedFile.getName().toLowerCase().endsWith(".p7m") ? "p7m" : "pdf";
			ArrayList<SimpleEntry<String, String>> filesType = new ArrayList<SimpleEntry<String, String>>();
			filesType.add(new SimpleEntry<String, String>(extension.equals("pdf") ? "PDF File" : "File P7M", extension));
			try {
				new FormViewSignsStatus(checkSignatures(signedFile), true, signedFile, filesType, signedFile.getName());
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, new StringBuilder("Impossibile verificare le firme di \"").append(signedFile.getName()).append("\"").toString(), "Errore verifica", JOptionPane.ERROR_MESSAGE);
			}
		}
		// Runs once all viewers have been created, even if some files failed to verify.
		UtilityFunctions.deleteTempFiles();
		SignatureApplet.running = false;
		progressBar.terminate();
		if (!configurationParams.isAnApplet) UtilityFunctions.terminateApplication(0);
	}

	/**
	 * Synchronized because the map is static and shared; each path is initialized once and then
	 * reused.
	 */
	private static synchronized Module getModule(String path) throws IOException, TokenException {
		Module module = modules.get(path);
		if (module == null) {
			module = Module.getInstance(path);
			module.initialize(new DefaultInitializeArgs());
			modules.put(path, module);
		}
		return module;
	}

	/**
	 * Objects are fetched in batches of 16 until an empty batch: 20 certificates come as 16, then
	 * 4, then none. findObjectsFinal() must run before the session can start another search.
	 */
	private static List<PKCS11Object> findObjects(Session session, PKCS11Object template) throws TokenException {
		List<PKCS11Object> objects = new ArrayList<PKCS11Object>();
		session.findObjectsInit(template);
		PKCS11Object[] found = session.findObjects(16);
		while (found.length > 0) {
			objects.addAll(Arrays.asList(found));
			found = session.findObjects(16);
		}
		session.findObjectsFinal();
		return objects;
	}

	private static X509Certificate toX509(X509PublicKeyCertificate object) throws IOException {
		try {
			// The CKA_VALUE bytes hold the DER certificate; any parse failure becomes an
			// IOException.
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(object.getValue().getByteArrayValue()));
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}
}
