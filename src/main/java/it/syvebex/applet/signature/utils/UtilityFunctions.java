/*
 * Static helpers for the signature applet. They remove the temporary files registered in
 * filesToDelete, write and copy files, hand a javascript: URL to the page through the
 * AppletContext, and upload a file with HttpMultiParamRequestCreator while driving a
 * MyProgressBar. terminateApplication runs the cleanup and then exits, so any file added to
 * filesToDelete before that call is removed before the JVM ends. Failures are printed to
 * System.out or shown in a dialog rather than thrown; writeStringToFile is the only helper that
 * lets its IOException reach the caller.
 */
package it.syvebex.applet.signature.utils;

import it.syvebex.applet.signature.tools.HttpMultiParamRequestCreator;

import java.applet.AppletContext;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * Funzioni di utilità.
 */
public class UtilityFunctions {

	/** File creati dal programma, da cancellare al termine. */
	public static List<File> filesToDelete = new ArrayList<File>();

	public static void deleteTempFiles() {
		for (File file : filesToDelete) {
			// Each result of delete, true or false, is logged next to the absolute path.
			System.out.println(new StringBuilder("Cancello ").append(file.getAbsolutePath()).append(": ").append(file.delete()).toString());
		}
		// The list is cleared even when some deletes failed, so a later call never retries a file
		// that could not be removed.
		filesToDelete.clear();
	}

	public static void deleteAllFilesInDirectory(File dir, boolean recursive) {
		// Only plain files are deleted, never a subdirectory itself. With recursive false, files
		// inside subfolders are left in place; with true, the subfolders remain but end up empty
		// of files.
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				if (recursive) deleteAllFilesInDirectory(file, true);
			} else {
				file.delete();
			}
		}
	}

	public static void writeStringToFile(String path, String text) throws IOException {
		// Creates the file or truncates an existing one, then writes the text as UTF-8 bytes.
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Passa "javascript:" + code al browser della pagina. Java non gestisce il protocollo javascript, quindi l'URL ha
	 * un gestore proprio che non apre connessioni.
	 */
	public static void executeJS(AppletContext appletContext, String code) {
		try {
			// The code is appended as it stands, with no escaping. The null context makes this
			// string the whole URL.
			appletContext.showDocument(new URL(null, "javascript:" + code, new URLStreamHandler() {
				protected URLConnection openConnection(URL url) throws IOException {
					throw new IOException("Protocollo javascript non apribile");
				}
			}));
		} catch (MalformedURLException ex) {
			// A malformed URL is only logged, so the caller gets no sign that the page was not
			// told anything.
			ex.printStackTrace(System.out);
		}
	}

	public static void terminateApplication(int code) {
		// Cleanup must come first because System.exit does not return.
		deleteTempFiles();
		System.exit(code);
	}

	/**
	 * Invia il file e i parametri al server; restituisce il corpo della risposta se il codice è 200, altrimenti null.
	 */
	public static String sendToServer(File file, String url, HashMap<String, String> params, String proxySettingsFile, MyProgressBar progressBar, String cookies) {
		System.out.println(new StringBuilder("Invio di ").append(file.getName()).append(" a ").append(url).toString());
		progressBar.setTitle("Invio del file al server...");
		progressBar.reset();
		// 60000 is passed as the creator's timeout argument.
		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(url, 60000);
		httpRequest.enableAutomaticProxyConnection(proxySettingsFile);
		httpRequest.setCookies(cookies);
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				httpRequest.addStringParam(param.getKey(), param.getValue());
			}
			// The document always goes under the part name "file", after all the string
			// parameters.
			httpRequest.addFileParam("file", file);
			HttpResponse response = httpRequest.executeRequest();
			// A null response gives null, the same result as a non-200 status, so callers cannot
			// tell the two cases apart.
			if (response == null) return null;
			// The body is read before the status is checked, so the connection is shut down on
			// both outcomes; on a non-200 reply the body is read and then dropped.
			String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
			httpRequest.shutDownConnection();
			System.out.println(response.getStatusLine());
			progressBar.setValue(100);
			// For example, a 500 reply whose body is "<error>" makes this method return null,
			// while a 200 reply with "<ok file=...>" returns that text.
			return response.getStatusLine().getStatusCode() == 200 ? body : null;
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Chiede dove salvare una copia del file, con un filtro per ogni coppia (descrizione, estensione).
	 */
	public static void saveFileAs(File file, ArrayList<SimpleEntry<String, String>> filesType, String defaultFileName) {
		JFileChooser saveFileChooser = new JFileChooser();
		for (SimpleEntry<String, String> fileType : filesType) {
			saveFileChooser.addChoosableFileFilter(new FileNameExtensionFilter(fileType.getKey(), fileType.getValue()));
		}
		saveFileChooser.setSelectedFile(new File(defaultFileName));
		// Cancelling or closing the dialog returns quietly, with no copy made and no message
		// shown.
		if (saveFileChooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return;
		try {
			// A file already at the chosen path is overwritten without asking. The filters only
			// affect what the dialog lists, so no extension is added to the chosen name.
			Files.copy(file.toPath(), saveFileChooser.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.out.println(new StringBuilder("Copia salvata in ").append(saveFileChooser.getSelectedFile().getAbsolutePath()).toString());
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Impossibile salvare la copia del file", "Errore", JOptionPane.ERROR_MESSAGE);
		}
	}
}
