/*
 * Runs a local HTTP test server whose single handler on "/" picks the action by the request path.
 * The time-stamp generator, with its key pair and certificate, is built once in start before the
 * server starts, and every /tsa request then reuses it; each token's serial number comes from
 * System.nanoTime. The download and upload actions read the whole multipart body into memory and
 * split it with parts before acting on the named fields. An exception inside the handler is
 * printed and answered as a 500 whose body is the exception's text.
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.util.CollectionStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the web application's server, which can't be had here. On 127.0.0.1, for the folder it serves:
 * - /download: the download service (multipart POST): action=filelist answers "name;Base64(SHA-1)" for each file of
 *   the folder, action=getfile&amp;filename=X the file's bytes (404 when missing);
 * - /upload: keeps the uploaded file and its params in the folder's uploads/ and answers &lt;ok file="..."/&gt;, or
 *   &lt;error&gt;...&lt;/error&gt; when no file came;
 * - /tsa: an RFC 3161 time-stamp service with a certificate of its own, made at start;
 * - any other path: plain GET of the folder's files (documents, the applet's jar and JNLP).
 * Usage: StubServer port folder
 */
public class StubServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Server di prova su http://127.0.0.1:" + server.getAddress().getPort() + "/ per " + args[1]);
	}

	public static HttpServer start(int port, File folder) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		TimeStampTokenGenerator timeStamps = timeStampGenerator();
		server.createContext("/", exchange -> {
			try {
				System.out.println("server di prova: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
				String path = exchange.getRequestURI().getPath();
				if (path.equals("/download")) {
					download(exchange, folder);
				} else if (path.equals("/upload")) {
					upload(exchange, folder);
				} else if (path.equals("/tsa")) {
					TimeStampRequest request = new TimeStampRequest(exchange.getRequestBody().readAllBytes());
					send(exchange, 200, new TimeStampResponseGenerator(timeStamps, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded());
				} else {
					File file = new File(folder, path);
					sendFile(exchange, file, file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				send(exchange, 500, String.valueOf(ex).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void download(HttpExchange exchange, File folder) throws Exception {
		Map<String, byte[]> parts = parts(exchange, new HashMap<String, String>());
		String action = text(parts.get("action"));
		if ("filelist".equals(action)) {
			StringBuilder list = new StringBuilder();
			File[] files = folder.listFiles();
			Arrays.sort(files);
			for (File file : files) {
				if (!file.isFile()) continue;
				byte[] hash = MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()));
				list.append(file.getName()).append(';').append(Base64.getEncoder().encodeToString(hash)).append('\n');
			}
			send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
		} else if ("getfile".equals(action)) {
			File file = new File(folder, new File(text(parts.get("filename"))).getName());
			sendFile(exchange, file, true);
		} else {
			send(exchange, 400, "azione sconosciuta".getBytes());
		}
	}

	private static void upload(HttpExchange exchange, File folder) throws IOException {
		Map<String, String> fileNames = new HashMap<String, String>();
		Map<String, byte[]> parts = parts(exchange, fileNames);
		if (fileNames.isEmpty()) {
			send(exchange, 200, "<error>Nessun file ricevuto</error>".getBytes());
			return;
		}
		File uploads = new File(folder, "uploads");
		uploads.mkdirs();
		Properties params = new Properties();
		String fileName = "";
		for (Map.Entry<String, byte[]> part : parts.entrySet()) {
			if (fileNames.containsKey(part.getKey())) {
				fileName = new File(fileNames.get(part.getKey())).getName();
				Files.write(new File(uploads, fileName).toPath(), part.getValue());
			} else {
				params.setProperty(part.getKey(), text(part.getValue()));
			}
		}
		try (OutputStream out = new FileOutputStream(new File(uploads, fileName + ".properties"))) {
			params.store(out, "parametri dell'upload");
		}
		send(exchange, 200, ("<ok file=\"" + fileName + "\"/>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The parts of a multipart/form-data body by name; fileNames gets the file name of each file part.
	 */
	private static Map<String, byte[]> parts(HttpExchange exchange, Map<String, String> fileNames) throws IOException {
		Map<String, byte[]> parts = new HashMap<String, byte[]>();
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")));
		if (!boundary.find()) return parts;
		// ISO-8859-1 maps each byte to one char, so binary parts come back unchanged.
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (String part : body.split(Pattern.quote("--" + boundary.group(1)))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(part);
			if (headersEnd < 0 || !name.find() || name.start() > headersEnd) continue;
			parts.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
			Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, headersEnd));
			if (fileName.find()) fileNames.put(name.group(1), fileName.group(1));
		}
		return parts;
	}

	private static String text(byte[] value) {
		return value == null ? null : new String(value, StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The file's bytes when it may be served and exists, else 404. */
	private static void sendFile(HttpExchange exchange, File file, boolean allowed) throws IOException {
		boolean found = allowed && file.isFile();
		send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file.toPath()) : "file non trovato".getBytes());
	}

	/**
	 * A time-stamp token generator with a new key and a self-signed certificate for timeStamping (critical).
	 */
	private static TimeStampTokenGenerator timeStampGenerator() throws Exception {
		KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
		keyPairGenerator.initialize(2048);
		KeyPair keyPair = keyPairGenerator.generateKeyPair();
		X500Name name = new X500Name("CN=Servizio di marca temporale di prova");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder certificateBuilder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keyPair.getPublic());
		certificateBuilder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
		X509CertificateHolder certificate = certificateBuilder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()));
		DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
		TimeStampTokenGenerator generator = new TimeStampTokenGenerator(
				new JcaSignerInfoGeneratorBuilder(digests).build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()), certificate),
				digests.get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256)), new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
		generator.addCertificates(new CollectionStore<X509CertificateHolder>(List.of(certificate)));
		return generator;
	}
}
