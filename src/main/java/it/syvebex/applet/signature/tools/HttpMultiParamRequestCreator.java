/*
 * Builds and sends a single multipart/form-data POST through Apache HttpClient. Callers add text
 * and file parts and may set cookies and a proxy. They then call executeRequest(), which builds
 * the entity and the client from the accumulated builders at that moment. Timeouts and proxy live
 * on the client builder, so they must be set before executeRequest(). shutDownConnection() closes
 * the client afterward.
 */
package it.syvebex.applet.signature.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;

/**
 * Una richiesta POST multipart/form-data.
 */
public class HttpMultiParamRequestCreator {

	private HttpPost httpPost;
	private MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
	private HttpClientBuilder clientBuilder = HttpClientBuilder.create();
	private CloseableHttpClient httpClient;

	public HttpMultiParamRequestCreator(String url, int timeoutMillis) {
		httpPost = new HttpPost(url);
		// The same value, in milliseconds, bounds both opening the connection and waiting for
		// data.
		clientBuilder.setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(timeoutMillis).setSocketTimeout(timeoutMillis).build());
	}

	public void addStringParam(String name, String value) throws UnsupportedEncodingException {
		// Text parts are sent as UTF-8 text/plain whatever the platform charset.
		entityBuilder.addTextBody(name, value, ContentType.create("text/plain", StandardCharsets.UTF_8));
	}

	public void addFileParam(String name, File file) {
		// The part carries the file's name and the builder's default binary content type.
		entityBuilder.addBinaryBody(name, file);
	}

	public void setCookies(String cookies) {
		// With null or an empty string no Cookie header is sent.
		if (cookies != null && !cookies.equals("")) httpPost.setHeader("Cookie", cookies);
	}

	/**
	 * Usa il proxy scritto nel file (proxyHost, proxyPort) se il file esiste, altrimenti quello di sistema.
	 */
	public void enableAutomaticProxyConnection(String proxySettingsFile) {
		File settings = new File(proxySettingsFile);
		// A missing file, a read error or a missing or non-numeric proxyPort falls through to the
		// system proxy selector; return is reached only after a route planner is set from the
		// file.
		if (settings.exists()) {
			Properties proxy = new Properties();
			try (InputStream in = new FileInputStream(settings)) {
				proxy.load(in);
				clientBuilder.setRoutePlanner(new DefaultProxyRoutePlanner(new HttpHost(proxy.getProperty("proxyHost"), Integer.parseInt(proxy.getProperty("proxyPort")))));
				return;
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
		clientBuilder.setRoutePlanner(new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
	}

	/**
	 * Esegue la richiesta; null se il server non è raggiungibile.
	 */
	public HttpResponse executeRequest() {
		// The entity and client are built here, so parts, cookies and proxy must already be set.
		// An IOException is printed and turned into null.
		httpPost.setEntity(entityBuilder.build());
		httpClient = clientBuilder.build();
		try {
			return httpClient.execute(httpPost);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			return null;
		}
	}

	public void shutDownConnection() throws IOException {
		// Does nothing before executeRequest() has built a client.
		if (httpClient != null) httpClient.close();
	}
}
