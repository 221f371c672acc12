/*
 * Drives SignatureApplet from end to end. setUp runs once per JVM: it builds the SoftHSM2 token
 * with a script, copies the config files and the module into SERVED, starts StubServer on a free
 * port and starts a daemon "user" thread that answers each dialog from the answers queue. run
 * turns its name/value pairs into page parameters, gives the applet a dynamic proxy that acts as
 * both its AppletStub and its AppletContext, and waits for the applet's StartAppletThread to end.
 * Tests then read dialogs and shown. All of this state is static and shared by every test in the
 * JVM, so each test queues its answers before a run, and that run must use them all.
 */
package it.syvebex.applet.signature;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.syvebex.applet.signature.forms.FormViewSignsStatus;
import it.syvebex.applet.signature.utils.MyTable;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedDeque;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

import server.StubServer;

/**
 * Runs the applet as its host does (init() on the Swing event thread, parameters from the page) against the stub
 * server and the SoftHSM2 token, and answers its dialogs as a user would.
 */
class AppletHost {

	static final String PIN = "12345678", MARIO = "RSSMRA80A01H501U", ANNA = "BNCNNA85B41F205X";
	static final File TARGET = new File("target").getAbsoluteFile(), SERVED = new File(TARGET, "served"), UPLOADS = new File(SERVED, "uploads");
	/**
	 * The applet's own folder under the user's home; tests read it and plant files in it between
	 * runs.
	 */
	static final File APP_PATH = new File(System.getProperty("user.home"), ".3diSignatureWeb");
	static String base;
	/** What the user saw: "title: text" for each dialog, one line for each row of a signatures viewer. */
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());
	/** The user's answers to the questions, in order: a PIN, a certificate, yes/no, "save" and a path. None left: cancel. */
	static final ConcurrentLinkedDeque<String> answers = new ConcurrentLinkedDeque<String>();
	/** The URLs handed to the page's browser. */
	static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Only the user thread touches these sets, so plain HashSets are enough. Windows are never
	 * removed from them, so each dialog is answered at most once.
	 */
	private static final Set<Window> seen = new HashSet<Window>(), handled = new HashSet<Window>();

	static synchronized void setUp() throws Exception {
		// base doubles as the flag that setup is done; the method is synchronized so that two
		// callers cannot build the token or start the server twice.
		if (base != null) return;
		// The script's exit code must be 0, otherwise every test fails here.
		assertEquals(0, new ProcessBuilder("bash", "stubs/make-token.sh", new File(TARGET, "token").getPath()).inheritIO().start().waitFor());
		SERVED.mkdirs();
		for (String name : new String[] {"config.properties", "libs_mapper.properties"}) {
			Files.copy(new File("conf", name).toPath(), new File(SERVED, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		Files.copy(new File("/usr/lib/softhsm/libsofthsm2.so").toPath(), new File(SERVED, "libsofthsm2.so").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port, and base carries that port for every URL the
		// tests build.
		base = "http://127.0.0.1:" + StubServer.start(0, SERVED).getAddress().getPort() + "/";
		// Time stamps are off by default; a test that needs them sets TimeStampServer and clears
		// it again in a finally block.
		config("SendToServerURL", base + "upload", "TimeStampServer", "");
		Thread user = new Thread(() -> {
			while (true) {
				// A dialog is answered on the scan after the one that saw it: JOptionPane resets its value when the
				// dialog's componentShown arrives, and that event must come first.
				for (Window window : Window.getWindows()) {
					// Trace: on the first scan seen.add returns true, so the dialog is skipped; on
					// the next scan seen.add returns false and handled.add returns true, so answer
					// is queued once on the event thread; on later scans handled.add returns
					// false.
					if (window instanceof JDialog && window.isShowing() && !seen.add(window) && handled.add(window)) SwingUtilities.invokeLater(() -> answer((JDialog) window));
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ex) {
					// An interrupt ends the loop; because the thread is a daemon, it never keeps
					// the JVM alive in any case.
					return;
				}
			}
		});
		user.setDaemon(true);
		user.start();
	}

	/** Sets keys of the config.properties that the download service hands out. */
	static void config(String... keysAndValues) throws Exception {
		Properties config = new Properties();
		try (InputStream in = new FileInputStream(new File(SERVED, "config.properties"))) {
			config.load(in);
		}
		// Keys and values alternate, and an odd count throws. For example, config("revisione",
		// "2") adds or replaces a single key.
		for (int i = 0; i < keysAndValues.length; i += 2) config.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		try (OutputStream out = new FileOutputStream(new File(SERVED, "config.properties"))) {
			// Rewriting the file changes its bytes, since store also writes a timestamp comment
			// line. Its SHA-1 in the server's filelist therefore changes even when the values stay
			// the same.
			config.store(out, null);
		}
	}

	/** Runs the applet with the page's parameters (name, value, ...; DownloadFilesServiceURL is the stub's) to its end. */
	static List<String> run(String... parameters) throws Exception {
		setUp();
		// Only the records are cleared; answers left over from an earlier run would be used by
		// this run and would also fail the assertion at the end.
		dialogs.clear();
		shown.clear();
		Map<String, String> page = new HashMap<String, String>();
		page.put("DownloadFilesServiceURL", base + "download");
		// Later pairs override earlier ones. A null value, as in run("DownloadFilesServiceURL",
		// null), makes getParameter return null for that name.
		for (int i = 0; i < parameters.length; i += 2) page.put(parameters[i], parameters[i + 1]);
		// Besides getParameter, getAppletContext, which returns the proxy itself, and
		// showDocument, which is recorded, every method returns false if it returns boolean and
		// null otherwise; for example, getCodeBase returns null.
		Object host = Proxy.newProxyInstance(AppletHost.class.getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, method, args) -> {
			if (method.getName().equals("getParameter")) return page.get(args[0]);
			if (method.getName().equals("getAppletContext")) return proxy;
			if (method.getName().equals("showDocument")) shown.add(args[0].toString());
			return method.getReturnType() == boolean.class ? false : null;
		});
		SignatureApplet applet = new SignatureApplet();
		applet.setStub((AppletStub) host);
		// init runs on the event thread as a browser host runs it; invokeAndWait blocks until init
		// returns.
		SwingUtilities.invokeAndWait(applet::init);
		// The thread is found by the name of its class. The wait is at most 1200 × 100 ms, which
		// is two minutes; after that the run goes on even if the thread is still alive. If no such
		// thread exists when init returns, the wait ends at once.
		for (int i = 0; i < 1200 && Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("StartAppletThread")); i++) {
			Thread.sleep(100);
		}
		applet.stop();
		// Every queued answer must have been used by this run; the message lists the unused ones.
		assertTrue(answers.isEmpty(), "domande non fatte: " + answers);
		return new ArrayList<String>(dialogs);
	}

	private static void answer(JDialog dialog) {
		// A dialog is recorded as its title followed by the text of every label found inside it.
		StringBuilder text = new StringBuilder(dialog.getTitle()).append(":");
		for (JLabel label : find(dialog, JLabel.class)) if (label.getText() != null) text.append(' ').append(label.getText());
		// The signatures viewer records one line per table row instead of its title line.
		if (dialog instanceof FormViewSignsStatus) {
			MyTable table = find(dialog, MyTable.class).get(0);
			for (int row = 0; row < table.getRowCount(); row++) {
				StringBuilder line = new StringBuilder("riga:");
				for (int column = 0; column < table.getColumnCount(); column++) line.append(' ').append(table.getValueAt(row, column)).append(" |");
				// prepareRenderer applies the table's per-row colouring, so the recorded RGB is
				// the background the user would see in the row's first cell.
				dialogs.add(line.append(" colore ").append(table.prepareRenderer(table.getCellRenderer(row, 0), row, 0).getBackground().getRGB()).toString());
			}
			// "save" is taken only here and clicks the first button found in the viewer. The path
			// answer that follows it is then used by the file chooser that this click opens.
			if ("save".equals(answers.peek())) {
				answers.poll();
				find(dialog, AbstractButton.class).get(0).doClick();
			}
			dialog.dispose();
			return;
		}
		dialogs.add(text.toString());
		// A chooser takes the next answer as the path to approve. With no answer left, new
		// File(null) throws, so a test that expects a chooser must queue a path.
		for (JFileChooser chooser : find(dialog, JFileChooser.class)) {
			chooser.setSelectedFile(new File(answers.poll()));
			chooser.approveSelection();
			return;
		}
		JOptionPane pane = find(dialog, JOptionPane.class).get(0);
		// Plain notices are acknowledged without using an answer, so the queue holds only real
		// questions.
		if (pane.getOptionType() == JOptionPane.DEFAULT_OPTION) {
			pane.setValue(JOptionPane.OK_OPTION);
			return;
		}
		// An empty queue cancels the question; this is how the PIN test gets a cancelled PIN.
		String answer = answers.poll();
		if (answer == null) {
			pane.setValue(JOptionPane.CANCEL_OPTION);
		} else if (pane.getMessage() instanceof JPasswordField) {
			((JPasswordField) pane.getMessage()).setText(answer);
			pane.setValue(JOptionPane.OK_OPTION);
		} else if (pane.getSelectionValues() != null) {
			// The answer is matched as a substring of each choice's text, and if several choices
			// match, the last one wins. For example, queuing ANNA picks the certificate whose text
			// contains that code.
			for (Object value : pane.getSelectionValues()) if (value.toString().contains(answer)) pane.setInputValue(value);
			pane.setValue(JOptionPane.OK_OPTION);
		} else {
			// Any answer other than "yes" counts as no.
			pane.setValue(answer.equals("yes") ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION);
		}
	}

	/**
	 * Searches depth-first with each component before its children, so get(0) is the first match
	 * in that order.
	 */
	static <T> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component component : container.getComponents()) {
			if (type.isInstance(component)) found.add(type.cast(component));
			if (component instanceof Container) found.addAll(find((Container) component, type));
		}
		return found;
	}

	/** A one-page PDF in a new folder of its own. */
	static File pdf(String name) throws Exception {
		// Each document gets a new folder, so output names such as x_firmato.pdf never clash
		// between tests and a test can count the files in the folder.
		File file = new File(Files.createTempDirectory(TARGET.toPath(), "doc").toFile(), name);
		Document document = new Document();
		PdfWriter.getInstance(document, new FileOutputStream(file));
		// aSignatureWhoseContentChangedIsNotValid looks for this title in the signed bytes and
		// changes it there.
		document.addTitle("Prova di firma");
		document.open();
		document.add(new Paragraph("Documento di prova"));
		document.close();
		return file;
	}

	/** The signed PDF's signature in that field, verified, with its signer. */
	static PdfPKCS7 verifiedPdfSignature(File file, String field) throws Exception {
		AcroFields fields = new PdfReader(file.getAbsolutePath()).getAcroFields();
		// The field must be among the signed ones before it is verified; otherwise the message
		// lists those that are signed.
		assertTrue(fields.getSignedFieldNames().contains(field), "campi firmati: " + fields.getSignedFieldNames());
		PdfPKCS7 signature = fields.verifySignature(field);
		assertTrue(signature.verify());
		return signature;
	}
}
