/*
 * Reads the applet's page parameters, turns them into a command-line style argument array and
 * hands it to a background thread. That thread first brings the helper files in the working folder
 * up to date from a download service, then runs main. main can also be started directly from the
 * command line. main loads config.properties and libs_mapper.properties, works out the input (a
 * local file, a folder of base64-decoded files, file/URL triples, or a string saved as HTML) and
 * builds a Signer. It then picks a smart card, signs, may retry as P7M, uploads the results and
 * redirects the browser. The steps share state through static fields, so init must fill
 * configurationParams and the paths before main runs; otherwise main builds its own for a
 * command-line start.
 */
package it.syvebex.applet.signature;

import iaik.pkcs.pkcs11.Token;

import it.syvebex.applet.signature.exceptions.UserAbortException;
import it.syvebex.applet.signature.tools.Base64Coder;
import it.syvebex.applet.signature.tools.HttpMultiParamRequestCreator;
import it.syvebex.applet.signature.utils.ConfigurationParams;
import it.syvebex.applet.signature.utils.MyProgressBar;
import it.syvebex.applet.signature.utils.UtilityFunctions;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class SignatureApplet extends JApplet {

	private static final long serialVersionUID = -2686027379418251037L;
	public static final float VERSION = 1.0f;

	/**
	 * Base address of the download service. downloadRequiredFiles asks it for the file list and
	 * for each file; init stops early when the parameter is missing.
	 */
	private static String downloadFilesServiceURL;
	/**
	 * These redirect targets and the two JS snippets below are used by main only in applet mode,
	 * after an upload. The redirect strings are changed in place when the signresult query
	 * parameter is appended.
	 */
	private static String successRedirectURLString;
	private static String errorRedirectURLString;
	private static String successJsCode;
	private static String errorJsCode;
	
	/**
	 * Stays null until init or main creates it. main checks for null to tell a command-line start
	 * from an applet start, because init always sets it before the thread calls main.
	 */
	private static ConfigurationParams configurationParams = null;
	/**
	 * main sets this to true when signing runs with the internal viewer. main and
	 * StartAppletThread then skip deleting temp files and resetting running.
	 */
	private static boolean delegateSignerForTemination = false;

	/**
	 * Built on the event thread by init, or directly by the command-line branch of main. paint
	 * reads its title and value, so every method guards against it being null.
	 */
	private static MyProgressBar progressBar;

	/**
	 * Passed to Signer.initializeSmartCard. An empty applet parameter is stored as null.
	 */
	private static String codFisc = null;
	/**
	 * These three flags have three states. null means no valid applet parameter was given, and
	 * main then reads the value from config.properties instead.
	 */
	private static Boolean UseInternalViewer = null;
	private static Boolean UseClassicSignAppearance = null;
	private static Boolean UseAcro6Layers = null;
	/**
	 * init fills these lists by splitting the parameters on the separator, and main falls back to
	 * one config value when a list is empty. Signing reads only index 0 of each list.
	 */
	private static ArrayList<String> signPositions = new ArrayList<String>();
	private static ArrayList<String> signNames = new ArrayList<String>();
	private static ArrayList<String> signsTypes = new ArrayList<String>();
	/**
	 * Static, so a token chosen in one main run is reused by later runs in the same JVM. main
	 * starts smart-card setup only while this is null.
	 */
	private static Token selectedSmartCard = null;

	/**
	 * Guards init against running twice. init sets it; stop and StartAppletThread clear it.
	 * Because it is public and static, every applet instance in the JVM shares it.
	 */
	public static boolean running = false;

	/**
	 * Clears the whole area and draws two lines centred horizontally: the progress title, then the
	 * percentage, each one font height lower. Example: width 400 and a title 100 pixels wide give
	 * x = 200 - 50 = 150.
	 */
	@Override
	/** 
	 * Disegna il componente. Nel nostro caso disegna le stringhe con lo stato 
	 * della progress bar.
	 */
	public void paint(Graphics g) {
		FontMetrics fm = g.getFontMetrics();
		g.setColor(Color.BLACK);
		g.setFont(new Font("SansSerif", Font.PLAIN, 14));
		int x = 0;
		int y = 0;

		// When there is no progress bar, nothing is cleared or drawn.
		if (progressBar != null) {
			g.clearRect(0, 0, getWidth(), getHeight());

			int progressBarValue = progressBar.getCurrentValue();
			String strValue = new StringBuilder(Integer.toString(progressBarValue)).append("%").toString();
			String progressBarTitle = progressBar.getTitle();

			// The x value is half the component width minus half the text width, so the string is
			// centred. y grows by one line height before each draw, so the first baseline sits one
			// line below the top.
			x = getWidth() / 2 - fm.stringWidth(progressBarTitle) / 2;
			y += fm.getHeight();
			g.drawString(progressBarTitle, x, y);

			x = getWidth() / 2 - fm.stringWidth(strValue) / 2;
			y += fm.getHeight();
			g.drawString(strValue, x, y);
		}
	}

	/**
	 * Runs the applet flow. It checks the running guard, resets the static state, creates the
	 * progress bar, prepares the working folders, reads and normalises every parameter, then
	 * builds the argument list for main and starts StartAppletThread. Each early return before the
	 * thread starts leaves the signing flow unstarted.
	 */
	@Override
	/**
	 * Esegue l'inizializzazione dell'Applet.
	 */
	public synchronized void init() {

		// The check and the assignment both happen inside this synchronized method, so two calls
		// on the same instance cannot both get past the guard.
		System.out.println(new StringBuilder("running: ").append(running).toString());
		if (running) {
			System.out.println("Applet già in esecuzione, termino senza fare niente.");
			return;
		}
		running = true;
		System.out.println("Avvio Applet...");
		
		// The parameter name keeps its spelling. Boolean.parseBoolean gives false for null or for
		// any text other than "true", so by default the progress bar gets its own visible window.
		final boolean disableExternalProgressBar = Boolean.parseBoolean(getParameter("DisableExternalProgerssBar"));
		final JApplet applet = this;
		// The static fields outlive one applet run in the same JVM, so they are cleared here. This
		// stops values from an earlier page from leaking into this run.
		downloadFilesServiceURL = null;
		successRedirectURLString = null;
		errorRedirectURLString = null;
		successJsCode = null;
		errorJsCode = null;
		codFisc = null;		
		// Created with this applet's context and an empty list. setPaths and the parameter reading
		// below fill in the path fields and the other fields used later.
		configurationParams = new ConfigurationParams(true, this.getAppletContext(), null, null, new ArrayList<String>(), null, null, false, null, null, null, -1, null, null, null, null, null, null, null, false, false); 
				
		// Crea la progress bar pensando al tipo di chiamata che è stata
		// effettuata.
		try {
			// Both branches build a MyProgressBar tied to this applet. Only the external variant
			// is made visible, and it is not kept on top. reset() runs in both cases.
			Runnable createProgressBar = new Runnable() {
				public void run() {
					if (!disableExternalProgressBar) // Se l'applet deve avere
													 // la sua progress
													 // bar interna.
					{
						progressBar = new MyProgressBar(applet, true);
						progressBar.setVisible(true);
						progressBar.setAlwaysOnTop(false);
					} else {
						progressBar = new MyProgressBar(applet, false);
					}
					progressBar.reset();
				}
			};
			// init() può essere chiamato dal thread degli eventi Swing (IcedTea-Web), dove invokeAndWait non è permesso.
			if (SwingUtilities.isEventDispatchThread()) createProgressBar.run(); else SwingUtilities.invokeAndWait(createProgressBar);
		} catch (Exception e) {
			// An exception from invokeAndWait is only printed, so init goes on even if progressBar
			// was never built. This is why later code checks it for null.
			e.printStackTrace(System.out);
		}
		///////////////////////////////////////////
		// Inizializza alcuni parametri di default.
		///////////////////////////////////////////
		
		// Percorso di lavoro dell'applicazione, in questo percorso verranno ad
		// esempio
		// messi: i file liberi, il file di configurazione, i file scaricati
		// dalla rete
		// e tutti gli altri file necessari per il corretto funzionamento del
		// programma.
		setPaths();

		//////////////////////////////////////////////////////
		// Crea (se non esiste) il percorso di lavoro (.3di).
		//////////////////////////////////////////////////////
		File dir = new File(configurationParams.appPath);
		// mkdir creates only the last folder level; its parent is the user's home. On Windows the
		// folder is then hidden with the attrib command, and a failure there is only printed.
		if (!dir.exists()) {
			dir.mkdir();
			// Se è Windows rendi 'hidden' la cartella .3di
			if (System.getProperty("os.name").toUpperCase().startsWith("WINDOWS")) {
				try {
					Runtime.getRuntime().exec(new String[] {"attrib", "+H", dir.getAbsoluteFile().toString()});
				} catch (IOException e) {
					e.printStackTrace(System.out);
				}
			}
		}

		///////////////////////////////////////////////////////////
		// Crea (se non esiste) il percorso "temp_received" dentro
		// il percorso (.3di).
		// Oppure se già esiste allora lo elimina e ne ricrea uno
		// "nuovo".
		///////////////////////////////////////////////////////////
		File temp_dir = new File(configurationParams.tempPath);
		// A new temp folder is made, or an existing one is emptied recursively. This ensures
		// decoded input files from an earlier run cannot be mixed with this run's files.
		if (!temp_dir.exists()) {
			temp_dir.mkdir();
		} else {
			// Cancella TUTTI i file presenti nella cartella e le sottocartelle
			// !
			UtilityFunctions.deleteAllFilesInDirectory(temp_dir, true);
		}
		
		// A missing or empty AppletMode becomes "normale". Only the value "converti" changes the
		// arguments built below.
		String appletMode = getParameter("AppletMode");
		if (appletMode == null || appletMode.equals("")) {
			appletMode = "normale";
		}

		// Parametro OBBLIGATORIO
		downloadFilesServiceURL = getParameter("DownloadFilesServiceURL");
		// Without the download service the helper files cannot be checked, so the user is told,
		// the progress bar is closed and the thread is never started.
		if (downloadFilesServiceURL == null) {
			JOptionPane.showMessageDialog(null, "Manca il parametro \"DownloadFilesServiceURL\". Impossibile continuare", "Errore Parametri", JOptionPane.ERROR_MESSAGE);
			if (progressBar != null) progressBar.terminate();
			return;
		}
		
		successRedirectURLString = getParameter("SuccessRedirectURL");
		errorRedirectURLString = getParameter("ErrorRedirectURL");
		successJsCode = getParameter("SuccessJsCode");
		errorJsCode = getParameter("ErrorJsCode");
		// The optional JS function runs right away, before the input parameters are checked.
		String jsFunctionToRunAfterInitialization = getParameter("JSFunctionToRunAfterInitialization");
		System.out.println(new StringBuilder("JSFunctionToRunAfterInitialization (Funzione da eseguire dopo l'inizializzazione): ").append(jsFunctionToRunAfterInitialization).toString());
		if (jsFunctionToRunAfterInitialization != null) {
			UtilityFunctions.executeJS(configurationParams.appletContext, jsFunctionToRunAfterInitialization);
		}
		

		////////////////////////////////////////////////////////////////////////////////////////////
		// IN CASO VENGANO UTILIZZATI PIÙ PARAMETRI SEPARATI DA UN SEPARATORE (v. InputOutputFilesSeparator)
		// i parametri: inputFile, FileNameURL e SendToServerURL dovranno contenere più elementi
		// nel rispetto dello stesso ordine (per ogni parametro) 
		////////////////////////////////////////////////////////////////////////////////////////////
		
		String inputFile = getParameter("InputFile");
		// An empty string is treated the same as a missing parameter. Later, null InputFile lets
		// main ask the user to choose a file.
		if (inputFile != null && inputFile.equals("")) inputFile = null;
		
		// With no separator, each list parameter has exactly one element. With a separator,
		// String.split treats it as a regular expression, so characters such as "|" or "." keep
		// their regex meaning. Example: separator "," splits "a.pdf,b.pdf" into two names.
		String inputOutputFilesSeparator = getParameter("InputOutputFilesSeparator");
		if (inputOutputFilesSeparator != null && inputOutputFilesSeparator.equals("")) inputOutputFilesSeparator = null;
		
		String fileNameURL = getParameter("FileNameURL");
		String[] fileNameURLs = null;
		// A missing FileNameURL gives an empty array. The count check in the local/URL branch then
		// fails whenever InputFile is given.
		if (fileNameURL == null) {
			fileNameURLs = new String[0];
		} else {
			if (inputOutputFilesSeparator == null) {
				fileNameURLs = new String[] {fileNameURL};
			} else {
				fileNameURLs = fileNameURL.split(inputOutputFilesSeparator);
			}
		}
		
		
		// Parametro OBBLIGATORIO (anche se può essere vuoto per evitare l'invio del file)
		String sendToServerURL = getParameter("SendToServerURL");
		// Same splitting rules as FileNameURL. The unsplit value is also passed on whole as
		// -sendToServerURL.
		String[] sendToServerURLs = null;
		if (sendToServerURL == null) {
			sendToServerURLs = new String[0];
		} else {
			if (inputOutputFilesSeparator == null) {
				sendToServerURLs = new String[] {sendToServerURL};
			} else {
				sendToServerURLs = sendToServerURL.split(inputOutputFilesSeparator);
			}
		}
		// Anything other than pdf or p7m (in any case) becomes "p7m". For example "docx" becomes
		// "p7m", while "PDF" is kept as "PDF".
		String outputFileType = getParameter("OutputFileType");
		if (outputFileType == null || outputFileType.equals("") || (!outputFileType.equalsIgnoreCase("pdf") && !outputFileType.equalsIgnoreCase("p7m"))) {
			outputFileType = "p7m";
		}
		// Empty form and action identifiers become null; they are copied into configurationParams
		// further down.
		String inputIDToStoreResult = getParameter("InputIDToStoreResult");
		if (inputIDToStoreResult != null && inputIDToStoreResult.equals("")) inputIDToStoreResult = null;
		String formIDToSubmit = getParameter("FormIDToSubmit");
		if (formIDToSubmit != null && formIDToSubmit.equals("")) formIDToSubmit = null;
		String submitActionToPerform = getParameter("SubmitActionToPerform");
		if (submitActionToPerform != null && submitActionToPerform.equals("")) submitActionToPerform = null;
		String applicationMode = getParameter("ApplicationMode");
		// An empty ApplicationMode becomes "-1", but a missing one stays null, so -applicationMode
		// is passed only when the parameter exists.
		if (applicationMode != null && applicationMode.equals("")) applicationMode = "-1";
		// The list is rebuilt on every init so that names from an earlier run do not stay. It gets
		// one entry, or one entry per separated piece.
		String signName = getParameter("SignName");
		signNames = new ArrayList<String>();
		if (signName != null && signName.equals("")) signName = null;
		if (signName != null) {
			if (inputOutputFilesSeparator == null) {
				signNames.add(signName);
			} else {
				String[] signNamesSplitted = signName.split(inputOutputFilesSeparator);
				signNames.addAll(Arrays.asList(signNamesSplitted));
			}
		}
		// SignPosition follows the same empty-to-null and split rules as SignName.
		String signPosition = getParameter("SignPosition");
		signPositions = new ArrayList<String>();
		if (signPosition != null && signPosition.equals("")) signPosition = null;
		if (signPosition != null) {
			if (inputOutputFilesSeparator == null) {
				signPositions.add(signPosition);
			} else {
				String[] signPositionsSplitted = signPosition.split(inputOutputFilesSeparator);
				signPositions.addAll(Arrays.asList(signPositionsSplitted));
			}
		}
		// SignsType follows the same empty-to-null and split rules as SignName.
		String signsType = getParameter("SignsType");
		signsTypes = new ArrayList<String>();
		if (signsType != null && signsType.equals("")) signsType = null;
		if (signsType != null) {
			if (inputOutputFilesSeparator == null) {
				signsTypes.add(signsType);
			} else {
				String[] SignsTypesSplitted = signsType.split(inputOutputFilesSeparator);
				signsTypes.addAll(Arrays.asList(SignsTypesSplitted));
			}
		}
		// inputType ends up as binary, binary_escaped, string or "" in whatever case was given.
		// Any other value, or a missing one, becomes "".
		String inputType = getParameter("inputType");
		if(inputType == null || (!inputType.equalsIgnoreCase("binary") && !inputType.equalsIgnoreCase("binary_escaped") && !inputType.equalsIgnoreCase("string") && !inputType.equalsIgnoreCase(""))) inputType = "";
		
		// Cookies default to "" so that the checks below never see null. Only a mask is written to
		// the log.
		String cookies = getParameter("cookies");
		if(cookies == null) cookies = "";
		// An empty CodFisc becomes null.
		codFisc = getParameter("CodFisc");
		if (codFisc != null && codFisc.equals("")) codFisc = null;
		
		// Parametro OPZIONALE
		boolean testFirma = false;
		String tempBooleanParam = null;
		try {
			// Boolean.parseBoolean does not throw, so the empty catch only matters if getParameter
			// fails. Any text other than "true" gives false.
			testFirma = Boolean.parseBoolean(getParameter("TestFirma"));
		} catch (Exception e) {
		}
		
		// OpenFileAfterSign is true unless the parameter is exactly "false" (any case). Missing or
		// other text gives true.
		tempBooleanParam = getParameter("OpenFileAfterSign");
		boolean openFileAfterSign;
		if (tempBooleanParam == null) {
			openFileAfterSign = true;
		} else {
			if (tempBooleanParam.equalsIgnoreCase("true") || tempBooleanParam.equalsIgnoreCase("false")) {
				openFileAfterSign = Boolean.parseBoolean(getParameter("OpenFileAfterSign"));
			} else {
				openFileAfterSign = true;
			}
		}

		// Only a literal true or false (any case) sets the flag. Anything else leaves it null, so
		// main takes the value from config.properties.
		tempBooleanParam = getParameter("UseInternalViewer");
		if (tempBooleanParam == null) {
			UseInternalViewer = null;
		} else {
			if (tempBooleanParam.equalsIgnoreCase("true") || tempBooleanParam.equalsIgnoreCase("false")) {
				UseInternalViewer = Boolean.parseBoolean(getParameter("UseInternalViewer"));
			} else {
				UseInternalViewer = null;
			}
		}

		tempBooleanParam = getParameter("UseClassicSignAppearance");
		if (tempBooleanParam == null) {
			UseClassicSignAppearance = null;
		} else {
			if (tempBooleanParam.equalsIgnoreCase("true") || tempBooleanParam.equalsIgnoreCase("false")) {
				UseClassicSignAppearance = Boolean.parseBoolean(getParameter("UseClassicSignAppearance"));
			} else {
				UseClassicSignAppearance = null;
			}
		}

		tempBooleanParam = getParameter("UseAcro6Layers");
		if (tempBooleanParam == null) {
			UseAcro6Layers = null;
		} else {
			if (tempBooleanParam.equalsIgnoreCase("true") || tempBooleanParam.equalsIgnoreCase("false")) {
				UseAcro6Layers = Boolean.parseBoolean(getParameter("UseAcro6Layers"));
			} else {
				UseAcro6Layers = null;
			}
		}
		
		// I cookie non vengono stampati in chiaro.
		System.out.println(new StringBuilder("parametri:\nAppletMode: ").append(appletMode)
				.append("\nDisableExternalProgerssBar: ").append(disableExternalProgressBar)
				.append("\nTestFirma: ").append(testFirma)
				.append("\nDownloadFilesServiceURL: ").append(downloadFilesServiceURL)
				.append("\nSendToServerURL: ").append(sendToServerURL)
				.append("\nSuccessRedirectURL: ").append(successRedirectURLString)
				.append("\nErrorRedirectURL: ").append(errorRedirectURLString)
				.append("\nSuccessJsCode: ").append(successJsCode)
				.append("\nErrorJsCode: ").append(errorJsCode)
				.append("\ninputType: ").append(inputType)
				.append("\nOutputFileType: ").append(outputFileType)
				.append("\nCodFisc: ").append(codFisc)
				.append("\nInputIDToStoreResult: ").append(inputIDToStoreResult)
				.append("\nFormIDToSubmit: ").append(formIDToSubmit)
				.append("\nSubmitActionToPerform: ").append(submitActionToPerform)
				.append("\nApplicationMode: ").append(applicationMode)
				.append("\n--------------------------------------------------------------")
				.append("\nOpenFileAfterSign: ").append(openFileAfterSign)
				.append("\nUseInternalViewer: ").append(UseInternalViewer)
				.append("\nInputOutputFilesSeparator: ").append(inputOutputFilesSeparator)
				.append("\nSignName: ").append(signName)
				.append("\nSignPosition: ").append(signPosition)
				.append("\nSignType: ").append(signsType)
				.append("\ninputFile: ").append(inputFile)
				.append("\nCookies: ").append(cookies.equals("") ? "" : "***")
				.toString()
				);
		
		// Copied into the shared configuration so that code outside this method can read them.
		configurationParams.inputOutputFilesSeparator = inputOutputFilesSeparator;
		configurationParams.inputIDToStoreResult = inputIDToStoreResult;
		configurationParams.submitActionToPerform = submitActionToPerform;
		configurationParams.formIDToSubmit = formIDToSubmit;

		// Crea i parametri "dinamicamente"
		ArrayList<String> paramsList = new ArrayList<String>();

		// In "converti" mode only -convertiebasta is added and the signing options are left out.
		// -notopenfile and the input arguments are added in both modes.
		if (appletMode.equals("converti")) {
			paramsList.add("-convertiebasta");
		} else {
			if (testFirma) {
				paramsList.add("-testfirma");
			}
			// The flag and its value go in as two separate elements; main removes both together.
			if (applicationMode != null) {
				paramsList.add("-applicationMode");
				paramsList.add(applicationMode);
			}
			// Only p7m produces an -outputtype flag. When the flag is missing, main uses PDF.
			if (outputFileType.equalsIgnoreCase("p7m")) {
				paramsList.add("-outputtype");
				paramsList.add("p7m");
			}
			// Cookies are passed only when not empty; main then gives them to the URL-based Signer
			// and to each upload.
			if (cookies != null && !cookies.equals("")) {
				paramsList.add("-cookies");
				paramsList.add(cookies);
			}
			// The whole unsplit SendToServerURL goes here as well. main uses this single URL only
			// when no per-file upload URLs came in as triples.
			if (sendToServerURL != null) {
				paramsList.add("-sendToServerURL");
				paramsList.add(sendToServerURL); // obsoleta
			}
		}
		// main finds and drops this flag without using it further.
		if (!openFileAfterSign) {
			paramsList.add("-notopenfile");
		}

		// Se è una firma di una stringa devo aggiungere il parametro previsto
		// dal main
		// poi il main non si arrabbia e aggiungo anche le codifica "standard"
		if (!inputType.equalsIgnoreCase("string")) {

			// In the binary modes each separated piece is base64-decoded into temp_inputFile_N.___
			// under tempinputFiles. main then gets one path: the file itself when there is a
			// single piece, or the folder when there are more.
			if(inputType.equalsIgnoreCase("binary") || inputType.equalsIgnoreCase("binary_escaped")){
				configurationParams.tempInputFile = true;

				//se è binary_escaped devo eseguire il decode della stringa
				if(inputType.equalsIgnoreCase("binary_escaped")){
					//escaping (con caratteri che non siano del set COMPATIBLE URI/URL OBBLIGATORI
					//	(,/,?,:,@,&,=,+,$ ) ma anche del set UNSAFE (per esempio % e spazi)
					// ex: sostituito % con 37escp37, newline 0D con 48escp48
					//è codificata in utf-8, non in ASCII come vuole URLdecoder, per cui decody sempre in utf-8
					try {
						// binary_escaped input is URL-decoded as UTF-8 before the split and the
						// base64 decode. Any failure stops init without starting the thread.
						inputFile = URLDecoder.decode(inputFile, "UTF-8");
					} catch (UnsupportedEncodingException ex) {
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(null, "Errore nella decodifica della stringa passata come input", "Errore decodifica", JOptionPane.ERROR_MESSAGE);
						return;
					}
				}
				
				//controllo ed eventualmente creo il percorso temp_received dove memorizzare i file temporanei di input ricevuti 
				File tempFilesDir = new File(new StringBuilder(configurationParams.tempPath).append("/tempinputFiles").toString());
				// An existing folder is emptied one level deep and each delete result is only
				// logged. This way, after the loop, the folder holds exactly this run's decoded
				// files.
				if (tempFilesDir.exists()) {
					//se esiste già, lo svuoto (in modo che alla fine avro in loco tutti i file creati)
					for (File f : tempFilesDir.listFiles()) {
						boolean deleted = f.delete();
						System.out.println(new StringBuilder("risultato cancellazione ").append(f.getAbsolutePath()).append(" ").append(deleted).toString());
					}
				} else {
					//altrimenti lo creo
					tempFilesDir.mkdir();
				}
				String[] inputFiles = null;
				
				// Without a separator, the whole InputFile value is a single base64 document.
				if (inputOutputFilesSeparator == null) {
					inputFiles = new String[] {inputFile};
				} else {
					inputFiles = inputFile.split(inputOutputFilesSeparator);
				}
				
				// Creo il file:
				int filesCounter;
				// The loop counter is declared outside the loop because its final value, the
				// number of pieces written, picks the path passed below. If any piece fails, an
				// error is shown, the progress bar is closed and init returns.
				for (filesCounter=0; filesCounter<inputFiles.length; filesCounter++) {
					String base64file = inputFiles[filesCounter];
					FileOutputStream tempCreatedinputFileOutputStream = null;
					File tempCreatedinputFile = null;
				
					try {
						// Scrivo la stringa in un file.
						tempCreatedinputFile = new File(tempFilesDir + "/temp_inputFile_" + filesCounter + ".___");
						tempCreatedinputFileOutputStream = new FileOutputStream(tempCreatedinputFile);
						// decodeLines turns the base64 text into bytes that are written unchanged.
						// The file name carries only the piece's position, not an extension.
						tempCreatedinputFileOutputStream.write(Base64Coder.decodeLines(base64file));

						System.out.println(new StringBuilder("Creato il file: ").append(tempCreatedinputFile.getAbsolutePath()).toString());
						// Registered so that UtilityFunctions.deleteTempFiles can remove it at the
						// end of the run.
						UtilityFunctions.filesToDelete.add(tempCreatedinputFile);

					} catch (Exception ex) {
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(null, "Errore nella creazione del file di input", "Errore creazione file", JOptionPane.ERROR_MESSAGE);
						if (progressBar != null) progressBar.terminate();
						return; // Termina se non riesce a creare il file di input.
					} finally {
						// Closing happens in finally so the handle is released on the error return
						// too; a failure to close is only printed.
						try {if (tempCreatedinputFileOutputStream != null) tempCreatedinputFileOutputStream.close();} catch (IOException ex) {ex.printStackTrace(System.out);}
					}
				}	
				//se esiste un unico file di input, us quello, altrimenti invio la directory con i files
				if (filesCounter==1) {
					// After the loop filesCounter equals the number of pieces. With 1 piece, the
					// folder that was emptied earlier holds only that file, so listFiles()[0] is
					// it. With 3 pieces, the folder path is passed instead.
					inputFile = tempFilesDir.listFiles()[0].getAbsolutePath();
				} else {
					inputFile = tempFilesDir.getAbsolutePath();
				}
				
				// The resulting path is the only input argument in the binary modes; no file names
				// or upload URLs are paired with it.
				paramsList.add(inputFile);
			} else if (inputFile != null) { // Senza InputFile il main fa scegliere il file all'utente.
				// The whole parameter is URL-decoded, then split. Each input must line up with a
				// file name and an upload URL, and they are passed as triples. Example with
				// separator ";": u1;u2, a.pdf;b.pdf and s1;s2 give u1, a.pdf, s1, u2, b.pdf, s2.
				String[] inputFiles = null;
				
				try {
					inputFile = URLDecoder.decode(inputFile, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace(System.out);
					JOptionPane.showMessageDialog(null, "Errore nella decodifica della lista passata come file di input", "Errore decodifica", JOptionPane.ERROR_MESSAGE);
					return;
				}
				
				if (inputOutputFilesSeparator == null) {
					inputFiles = new String[] {inputFile};
				} else {
					inputFiles = inputFile.split(inputOutputFilesSeparator);
				}
				
				// Every list must have the same length as the input list. A mismatch stops init
				// before the thread starts.
				if (inputFiles.length != fileNameURLs.length || inputFiles.length != sendToServerURLs.length) {
					JOptionPane.showMessageDialog(null, "Il numero di url da firmare è differente dal numero di nomi di file o degli url di upload passati all'applicazione", "Errore nei parametri", JOptionPane.ERROR_MESSAGE);
					return;
				}

				for (int i=0; i<inputFiles.length; i++) {
					paramsList.add(inputFiles[i]);
					paramsList.add(fileNameURLs[i]);
					paramsList.add(sendToServerURLs[i]);
				}
			}
		}
		else {
			// The marker comes before the decoded string. main removes the marker and writes the
			// string into an HTML file in the temp folder before signing.
			paramsList.add("-stringinput");

			try {
				inputFile = URLDecoder.decode(inputFile, "UTF-8");
				paramsList.add(inputFile);
			} catch (UnsupportedEncodingException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, "Errore nella decodifica della stringa passata come input", "Errore decodifica", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		// toArray fills the array sized beforehand, keeping the order in which the arguments were
		// added.
		String[] paramsArray = new String[paramsList.size()];
		paramsArray = paramsList.toArray(paramsArray);

		// The download and signing run on this thread so that init returns to the applet container
		// straight away.
		Thread startAppletThread = new StartAppletThread(paramsArray);
		startAppletThread.start();
	}

	/**
	 * After stop has cleared running, a later start runs the whole init again; otherwise it only
	 * calls the JApplet default.
	 */
	public void start() {

		System.out.println("start");
		if (!running) {
			init();
		} else {
			super.start();
		}
	}

	/**
	 * Any exception from terminateApplication is caught and printed, so destroy itself never
	 * throws.
	 */
	public void destroy() {

		try {
			System.out.println("destroy");
			UtilityFunctions.terminateApplication(1);
		} catch (Exception exception) {
			System.out.println("eccezione in destroy!");
			exception.printStackTrace(System.out);
		}
	}

	/**
	 * Only the running flag is cleared, which lets the next start run init again. The
	 * StartAppletThread already running is not stopped here.
	 */
	public void stop() {

		try {
			System.out.println("stop");
			System.out.println("setto running = false");
			running = false;
		} catch (Exception exception) {
			System.out.println("Eccezione in stop!");
			exception.printStackTrace(System.out);
		}
	}



	/**
	 * Effettua lo scaricamento dei file necessari per il corretto
	 * funzionamento.
	 */
	private boolean downloadRequiredFiles() {
		////////////////////
		// Scarica i files.
		////////////////////
		System.out.println("Chiedo la lista dei file da scaricare al server...");

		// Works in two phases. It first asks for the file list (lines of "name;base64 SHA digest")
		// and compares each entry with the copy in appPath. It then fetches every missing or
		// mismatched file with action=getfile. The first failure shows a dialog and returns false;
		// true means every listed file is present and up to date.
		HttpMultiParamRequestCreator httpRequest = new HttpMultiParamRequestCreator(downloadFilesServiceURL, 20000);
		// Proxy settings are read from the proxy_settings.properties path set by setPaths.
		httpRequest.enableAutomaticProxyConnection(configurationParams.proxySettingsFile);
		try {
			httpRequest.addStringParam("action", "filelist");
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, new StringBuilder("Errore nella costruzione della richesta per il file : ").append(downloadFilesServiceURL).toString(), "Errore connessione",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Esegui la richiesta http al server.
		HttpResponse response = httpRequest.executeRequest();
		// A null response means the request could not be carried out at all, as opposed to a reply
		// with an error status.
		if (response == null) {
			JOptionPane.showMessageDialog(null, new StringBuilder("Impossibile connettersi al server all'indirizzo: \"").append(downloadFilesServiceURL).append("\"").toString(), "Errore richiesta",
					JOptionPane.ERROR_MESSAGE);
			return false;
		}
		HttpEntity resEntity = response.getEntity();
		System.out.println(response.getStatusLine());
		// Any status other than 200 is treated as an error, including redirects and other 2xx
		// codes.
		if (response.getStatusLine().getStatusCode() != 200) { // Codice di
															   // risposta
															   // diverso da
															   // 200.
			JOptionPane.showMessageDialog(null, new StringBuilder("Il server ha all'indirizzo: \"").append(downloadFilesServiceURL)
					.append("\" ha restituito il seguente errore: \"").append(response.getStatusLine()).append("\"").toString(), "Errore connessione", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		InputStream recivedis = null;
		try {
			recivedis = resEntity.getContent();
		} catch (IllegalStateException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore nella decodifica della lista dei file da ", "Errore risposta", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore nella decodifica della lista dei file da scaricare", "Errore risposta", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Each line is split on ";". A line with fewer than two tokens makes nextToken throw
		// NoSuchElementException, which this method does not catch; it reaches StartAppletThread's
		// handler.
		Scanner scanner = new Scanner(recivedis);
		StringTokenizer tok;
		File checkedFile;

		ArrayList<String> missingFilesList = new ArrayList<String>();
		try {
			while (scanner.hasNextLine()) {
				// Conuenzione tokens separati da ';'
				tok = new StringTokenizer(scanner.nextLine(), ";");
				// Only the last part of the listed name is kept, so every file lands directly
				// inside appPath. For example an entry "lib/x.so" is checked as appPath/x.so.
				checkedFile = new File(new StringBuilder(configurationParams.appPath).append("/").append(new File(tok.nextToken()).getName()).toString());
				// The second token is the expected digest in base64. It is compared byte by byte
				// with the local digest using Arrays.equals.
				byte[] remoteFilehash = Base64Coder.decode(tok.nextToken());

				// A missing file is queued by its bare name, which is also the name sent in the
				// getfile request.
				if (!checkedFile.exists()) {
					missingFilesList.add(checkedFile.getName());
					System.out.println(new StringBuilder(checkedFile.getName()).append(" non trovato, lo scarico").toString());
				} else { // Verifica l'hash del file.
					DataInputStream datais = null;
					byte[] hash = null;
					try {
						datais = new DataInputStream(new FileInputStream(checkedFile));
						// The whole file is read into memory, with its length cast to int, and
						// hashed with the "SHA" digest. Any read or digest failure ends the whole
						// check with false.
						byte[] content = new byte[(int) checkedFile.length()];
						datais.readFully(content);

						// Calcolo l'hash del file esistente in locale
						hash = MessageDigest.getInstance("SHA").digest(content);
					} catch (Exception ex) {
						ex.printStackTrace(System.out);
						JOptionPane.showMessageDialog(null, "Errore nel calcolo dell'hash dei file da scaricare", "Errore risposta", JOptionPane.ERROR_MESSAGE);
						return false;
					} finally {
						try {
							if (datais != null) datais.close();
						} catch (IOException e) {
							System.out.println(e.getMessage());							
						}
					}
					// A digest that does not match queues the file to be downloaded again, and the
					// download overwrites the local copy.
					if (!Arrays.equals(remoteFilehash, hash)) {
						System.out.println(new StringBuilder("hash di ").append(checkedFile.getName()).append(" errata, lo riscarico").toString());
						missingFilesList.add(checkedFile.getName());
					} else {
						System.out.println(new StringBuilder(checkedFile.getName()).append(" trovato e corretto, non lo scarico").toString());

					}
				}
			}
		} finally {
			// Closing the Scanner in finally also closes the stream it reads from, even when
			// parsing throws.
			scanner.close();
		}

		try {
			recivedis.close();
			// The list connection is shut down before the per-file requests, each of which opens
			// its own HttpMultiParamRequestCreator.
			httpRequest.shutDownConnection();
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore nella decodifica della lista dei file da scaricare", "Errore risposta", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// Richiedi i file necessari al server.
		String recivedFilePath;
		// The loop stops at the first file that cannot be fetched or written, so files later in
		// the list stay as they were.
		for (int i = 0; i < missingFilesList.size(); i++) {

			System.out.println("Collegamento al server...");
			recivedFilePath = new StringBuilder(configurationParams.appPath).append("/").append(missingFilesList.get(i)).toString();

			// -----------------------------
			// PARTE PER LO SCARICAMENTO
			// ----------------------------
			System.out.println(new StringBuilder("Richiedo al server il file: ").append(missingFilesList.get(i)).toString());

			// A fresh request object is made for each file, with the same service address and
			// proxy settings as the list request.
			httpRequest = new HttpMultiParamRequestCreator(downloadFilesServiceURL, 20000);
			httpRequest.enableAutomaticProxyConnection(configurationParams.proxySettingsFile);
			try {
				httpRequest.addStringParam("action", "getfile");
				httpRequest.addStringParam("filename", missingFilesList.get(i));
			} catch (UnsupportedEncodingException ex) {
				JOptionPane.showMessageDialog(null, new StringBuilder("Errore nella costruzione della richesta per il file : ").append(downloadFilesServiceURL).toString(), "Errore connessione",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}

			// Esegui la richiesta http al server.
			try {
				// Unlike the list request, exceptions from executeRequest are caught here, and the
				// result is not checked for null before use.
				response = httpRequest.executeRequest();
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, new StringBuilder("Impossibile connettersi al server all'indirizzo: \"").append(downloadFilesServiceURL).append("\"").toString(), "Errore richiesta",
						JOptionPane.ERROR_MESSAGE);
				return false;
			}
			resEntity = response.getEntity();
			System.out.println(response.getStatusLine());

			if (response.getStatusLine().getStatusCode() != 200) { // Codice di
																   // risposta
																   // diverso
																   // da 200.
				JOptionPane.showMessageDialog(null, new StringBuilder("Il server ha all'indirizzo: \"").append(downloadFilesServiceURL)
						.append("\" ha restituito il seguente errore: \"").append(response.getStatusLine()).append("\"").toString(), "Errore connessione", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			recivedis = null;
			try {
				recivedis = resEntity.getContent();
			} catch (IllegalStateException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, new StringBuilder("Errore nella decodifica del file \"").append(missingFilesList.get(i)).append("\"").toString(), "Errore risposta", JOptionPane.ERROR_MESSAGE);
				return false;
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, new StringBuilder("Errore nella decodifica del file \"").append(missingFilesList.get(i)).append("\"").toString(), "Errore risposta", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			FileOutputStream recivedFileStream;
			
			//--------------------------------------------------
			//  Scrivi il file ricevuto dal server nel percorso temp + nome file ricevuto dal server.
			//--------------------------------------------------
			try {
				// The body is copied into appPath/name in 1024-byte chunks, replacing any existing
				// file. Streams are closed and the connection is shut down only on the success
				// path.
				recivedFileStream = new FileOutputStream(recivedFilePath);
				
				byte[] readData = new byte[1024];
				int readOp = recivedis.read(readData);
				while (readOp != -1) {
					recivedFileStream.write(readData, 0, readOp);
					readOp = recivedis.read(readData);
				}
				
				// Chiudi tutti gli stream una volta finito
				recivedFileStream.close();
				recivedis.close();
				httpRequest.shutDownConnection();
			} catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, new StringBuilder("Errore nella decodifica del file \"").append(missingFilesList.get(i)).append("\"").toString(), "Errore risposta", JOptionPane.ERROR_MESSAGE);
				return false;
			}
		}

		// Reached only when every queued file was written.
		return true;
	}

	// Percorso di lavoro, cartella dei file ricevuti e file del proxy: gli stessi per l'applet e per la linea di comando.
	private static void setPaths() {
		// Both the applet and the command-line start call this, so both use the same folder under
		// user.home. Everything else, such as config.properties, libs_mapper.properties and the
		// downloaded files, is looked up there.
		configurationParams.appPath = new StringBuilder(System.getProperty("user.home")).append("/.3diSignatureWeb").toString();
		// The temp folder sits inside appPath, so appPath has to exist before tempPath can be
		// created with mkdir.
		configurationParams.tempPath = new StringBuilder(configurationParams.appPath).append("/temp_received").toString();
		configurationParams.proxySettingsFile = configurationParams.appPath + "/proxy_settings.properties";
	}

	/**
	 * Entry main.
	 * 
	 * @param args
	 */
	// TODO Rivedere il main
	public static void main(String[] args) {

		// main runs these steps in order: set up the configuration, map the OS to its libraries,
		// load config.properties, remove the known flags from args, work out the input, fill unset
		// flags from config, build the Signer, pick the card and sign, offer a P7M retry, upload
		// and redirect, then clean up. In applet mode each error returns; on the command line it
		// calls terminateApplication.
		File inputFile = null;
		URL[] inputUrls = null;
		String[] inputUrlsFilenames = null;
		String[] sendToServerURLs = null;
		String cookies = "";
		// Cleared before every sign call and handed to the Signer, which receives the per-file
		// messages.
		List<AbstractMap.SimpleEntry<File, String>> errorMessages = new ArrayList<AbstractMap.SimpleEntry<File, String>>();			
		String inputString = null;
		Signer.SignedOutputFormat outputFileType = null;
		boolean localInputFile = true;
		boolean testFirma = false;
		String _sendToServerURL = null;
		String _timeStampServer = null;
		// Fixed values passed to initializeSmartCard. No parameter or config key changes them.
		boolean blockOnUntrustedCertificate = true;
		boolean suppressUntrustedCertificateMessage = false;

		// A null configuration means init did not run, so this is a command-line start. That start
		// gets its own configuration, the same paths, and a visible progress bar with no applet.
		if (configurationParams == null) {
			// Avvio da linea di comando: gli stessi percorsi dell'applet e una progress bar con una finestra propria.
			configurationParams = new ConfigurationParams(false, null, null, null, new ArrayList<String>(), null, null, false, null, null, null, -1, null, null, null, null, null, null, null, false, false);
			setPaths();
			progressBar = new MyProgressBar(null, true);
			progressBar.setVisible(true);
		}
		
		// Reset on each run because the static value may still be set from an earlier run in the
		// same JVM.
		delegateSignerForTemination = false;

		// controllo ed eventualmente creo il percorso per i file temporanei del processo in corso
		File temp_dir = new File(configurationParams.tempPath);
		// Created only if it is missing. Unlike init, nothing here empties an existing temp
		// folder.
		if (!temp_dir.exists()) {
			temp_dir.mkdir();
		}

		// getOSEnviroment fills the list of PKCS#11 wrapper libraries. Signing cannot go ahead
		// without it, so a failure stops main.
		if (!getOSEnviroment()) {
			JOptionPane.showMessageDialog(null, "Errore nell'acqusizione dei dati relativi al sistema operativo per l'interfacciamendo con il bit4id", "Errore", JOptionPane.ERROR_MESSAGE);
			// In applet mode, returning ends only this run and leaves the browser JVM alone. The
			// command line calls terminateApplication instead.
			if (configurationParams.isAnApplet) return;
			UtilityFunctions.terminateApplication(1);
		}

		try {//tbd, trovare un modo per non fare il set in main e magari rilasciare solo una istanza del lookandfeel
			// Uses the system look and feel; if that fails, Swing's default stays and the user is
			// told.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Impossibile impostare lo stile di Sistema, sarà usato quello classico di Java.", "Errore", JOptionPane.INFORMATION_MESSAGE);
		}

		//contiene i file di configurazione dell'applicazione
		Properties config = new Properties();
		FileInputStream configInputStream = null;
		try {
			// config.properties must already be in appPath, for instance brought by
			// downloadRequiredFiles. If it is missing or unreadable, main stops.
			configInputStream = new FileInputStream(configurationParams.appPath + "/config.properties");
			config.load(configInputStream);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Impossibile trovare il file di configurazione: \"config.properties\"", "Errore", JOptionPane.ERROR_MESSAGE);
			if (configurationParams.isAnApplet) return;
			UtilityFunctions.terminateApplication(1);
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore di lettura del file di configurazione: \"config.properties\"", "Errore", JOptionPane.ERROR_MESSAGE);
			if (configurationParams.isAnApplet) return;
			UtilityFunctions.terminateApplication(1);
		} finally {
			try {if (configInputStream != null) configInputStream.close();} catch (IOException ex) {ex.printStackTrace(System.out);}
		}
		
		// Controllo dei parametri.
		if (!config.getProperty("pdfFailedAndP7mSign").equalsIgnoreCase("true") && !config.getProperty("pdfFailedAndP7mSign").equalsIgnoreCase("false")) {
			JOptionPane.showMessageDialog(null, "Errore nella lettura di \"pdfFailedAndP7mSign\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
			if (configurationParams.isAnApplet) return;
			UtilityFunctions.terminateApplication(1);
		}
		// This key drives two later choices: whether to offer a P7M retry when PDF signing fails,
		// and whether signed files are uploaded without asking.
		configurationParams.pdfFailedAndP7mSign = Boolean.parseBoolean(config.getProperty("pdfFailedAndP7mSign"));

		////////////////////////////////////////////////////////////////////
		///////Qui inizia la gestione dei parametri ricevuti in ingresso///////
		/////////////////////////////////////////////////////////////////////
		
		//è una stringa? se lo è lo dovrò scrivere un file e far firmare quest'ultimo
		boolean inputFileIsString = false;
		// findParameter ignores case, and removeParameter returns a shorter copy. Each later
		// search therefore works on the array as it is after the earlier removals, and positions
		// from earlier searches no longer hold.
		int paramPos = findParameter("-stringinput", args);
		if (paramPos != -1) {
			inputFileIsString = true;
			configurationParams.tempInputFile = true;
			// Marks the input as temporary so other code can treat the HTML file written below as
			// a throw-away file.
			args = removeParameter(paramPos, args);
		}

		//notopenfile? param non più previsto
		paramPos = findParameter("-notopenfile", args);
		// The flag is removed so it is not mistaken for an input name; nothing else is done with
		// it.
		if (paramPos != -1) {
			args = removeParameter(paramPos, args);
		}

		//test firma? param previsto 
		paramPos = findParameter("-testfirma", args);
		// In test mode, signing goes ahead even when no smart card was picked.
		if (paramPos != -1) {
			testFirma = true;
			args = removeParameter(paramPos, args);
		}
		
		// applicationMode? param previsto
		int paramValue = findParameter("-applicationMode", args)+1; 
		// paramValue is the index of the flag's value, so 0 means findParameter returned -1 and
		// the flag is absent. Removing at the same position twice drops the flag and then its
		// value. Example: [-applicationMode, 3, f] becomes [3, f], then [f]. The value itself is
		// not used.
		if (paramValue != 0) {
			args = removeParameter(paramValue-1, args);
			args = removeParameter(paramValue-1, args);
		}
		
		//  outputtype  P7M/PDF? param previsto
		outputFileType = Signer.SignedOutputFormat.PDF;
		// PDF is the default. A -outputtype flag replaces it with the upper-cased value.
		paramValue = findParameter("-outputtype", args)+1;
		if (paramValue != 0) {
			// Example: "p7m" becomes P7M. A name that is not in SignedOutputFormat makes valueOf
			// throw IllegalArgumentException.
			outputFileType = Signer.SignedOutputFormat.valueOf(args[paramValue].toUpperCase());
			args = removeParameter(paramValue-1, args);
			args = removeParameter(paramValue-1, args);
		}  
		
		//  cookies ? param previsto
		paramValue = findParameter("-cookies", args) + 1;
		// The cookie value is kept for the URL-based Signer and for each upload request.
		if(paramValue != 0){
			cookies = args[paramValue];
			args = removeParameter(paramValue-1, args);
			args = removeParameter(paramValue-1, args);
		}

		//  sendToServerURL ? param previsto (obsoleto perchè presente il parametro sendToServerURLs veicolato dall'applet)
		paramValue = findParameter("-sendToServerURL", args) + 1;
		// This single upload URL is used only when no per-file upload URLs are given through
		// triples.
		if(paramValue != 0){
			_sendToServerURL = args[paramValue];
			args = removeParameter(paramValue-1, args);
			args = removeParameter(paramValue-1, args);
		}
		
		//  ora ve sono rimasti solo i nomi dei file/URL/Stringa da firmare/convertire e la gestione è differenziata.  
		boolean selectedFile = false;
		// After the flags are removed, what is left is either nothing (the user picks a file), one
		// local path, one string, or groups of three: URL, file name, upload URL.
		if (args.length == 0) {
			selectedFile = false;
		} else {
			// gestione locale/remota
			selectedFile = true;
			
			if (!inputFileIsString) {
				// If args[0] exists on disk, that one path is the input and any further arguments
				// are ignored. Only when it does not exist are the arguments read as triples.
				inputFile = new File(args[0]);
				if (!inputFile.exists()) {
					// Example: 6 remaining arguments make 2 triples, while 5 arguments fail this
					// check and print the usage text.
					if (args.length % 3 != 0) { // Controllo il corretto numero di tripli file/url/url
						System.out.println("Errore parametri, il  numero di url passati non corrisponde al numero di nomi di file passati");
						usage(System.out);
						if (configurationParams.isAnApplet) return;
						UtilityFunctions.terminateApplication(1);
					}
					localInputFile = false;
					// Each array has one slot per triple, so 6 arguments give 2 entries, filled in
					// step with the triple counter n.
					inputUrls = new URL[args.length / 3];
					inputUrlsFilenames = new String[args.length / 3];
					sendToServerURLs = new String[args.length / 3];
					
					// Verifica l'integrità del parametro.
					for (int i = 0, n = 0; i < args.length; i += 3) {
						// Each triple's first element must parse as a URL. The other two are
						// stored unchecked as the download file name and the per-file upload URL.
						try {
							// verifica che l'url sia ben formato.
							inputUrls[n] = new URL(args[i]);
							inputUrlsFilenames[n] = args[i + 1];
							sendToServerURLs[n] = args[i + 2];
						} catch (MalformedURLException ex) {
							System.out.println(new StringBuilder("Errore parametri, URL \"").append(args[i]).append("\" malformato").toString());							
							usage(System.out);
							if (configurationParams.isAnApplet) return;
							UtilityFunctions.terminateApplication(1);
						}
						n++;
					}
				}	
			} else {
				// For string input the text is kept as is; it is written to a file only after the
				// input has been picked.
				inputFile = null;
				inputString = args[0];
			}
		}

		// The upload URL falls back to config.properties only when neither the single URL nor
		// per-file URLs were supplied. The config value has to parse as a URL.
		if ((_sendToServerURL == null || _sendToServerURL.equals("")) && sendToServerURLs == null) {
			try {
				_sendToServerURL  = new URL(config.getProperty("SendToServerURL")).toString();
			} catch (MalformedURLException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, "Errore nella lettura di \"SendToServerURL\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(1);
			}
		}

		///////////////////////////
		// Selezione del file.
		//////////////////////////

		/** 
		 * qui ripulisco l'input e metto le informazioni necessarie per la gestione dell'interfaccia 
		 * (non so se sono ancora usate) 
		 */
		class CustomFilenameFilter implements FilenameFilter {
			/**
			 * Maps a group name to its extensions. Here only getFileExt and getAllFileExt are
			 * called, to build the chooser filters.
			 */
			private Map<String, String[]> extMap = new HashMap<String, String[]>();
			/**
			 * The p7m group is added only for P7M output, so PDF output never offers .p7m files in
			 * "all supported".
			 */
			public CustomFilenameFilter( Signer.SignedOutputFormat outputType ) {
				// Inizializza la Map:
				extMap.put("pdf", new String[] {"pdf"});
				if (outputType == Signer.SignedOutputFormat.P7M) {
					// Solo se P7M.
					extMap.put("p7m", new String[] {"p7m"});
				}
				
				extMap.put("office", new String[] {"doc", "xls", "ppt", "docx", "xlsx", "pptx", "odt", "ods", "odp", "odg"});
				extMap.put("immagini", new String[] {"bmp", "gif", "png", "jpg", "jpeg", "tif", "tiff"});
				extMap.put("testo", new String[] {"txt"});
			}
			public void addFileExt( String name, String[] exts ) {
				extMap.put(name, exts);
			}
			public String[] getFileExt( String key ) {
				return extMap.get(key);
			}
			/**
			 * Works in two passes over the map: the first adds up the sizes to set the array
			 * length, the second copies the extensions. With PDF output that is 1 + 10 + 7 + 1 =
			 * 19 entries, or 20 with P7M. The order follows HashMap iteration, so it is not fixed.
			 */
			public String[] getAllFileExt() {
				// Crea l'intera lista.
				
				int elementNumber = 0;
				Iterator<String[]> elementCollection = extMap.values().iterator();
				while (elementCollection.hasNext()) {
					elementNumber += elementCollection.next().length;
				}
				String[] returnList = new String[elementNumber];
				
				int i = 0;
				elementCollection = extMap.values().iterator();
				while (elementCollection.hasNext()) {
					String[] element = elementCollection.next();
					for (int j=0; j<element.length; j++) {
						returnList[i] = element[j];
						i++;
					}
				}
				
				return returnList;
			}
			public void removeFileExt(String name) {
				extMap.remove(name);
			}
			/**
			 * Compares the text after the last dot, ignoring case, against every known extension;
			 * for example "a.PDF" matches "pdf". A name with no dot is compared whole, since
			 * lastIndexOf returns -1.
			 */
			public boolean accept( File dir, String name ) {
				String[] extList = getAllFileExt();
				try {
					String inputExt = name.substring(name.lastIndexOf(".")+1, name.length());
					boolean extFound = false;
					for (int i=0; i<extList.length; i++) {
						if (extList[i].equalsIgnoreCase(inputExt)) {
							extFound = true;
							break;
						}
					}
					
					return extFound;
				} catch (Exception ex) {
					ex.printStackTrace(System.out);
				}
				
				return false;
			}
		}
		
		// questo per settare gli stessi filtri delle icone
		CustomFilenameFilter acceptedFileFilter = new CustomFilenameFilter(outputFileType);

		// Reached only when no input argument remained. inputTypeResult is 0 here, so the local
		// file chooser is shown.
		if (!selectedFile) {
			// Se non ho ancora nessun file.
			int inputTypeResult = 0;
			
			//WARNING: escluso il download da rete perchè non saprei cos'altro farci: il contenuto userà dei nomi interni, mica quelli dell'url
			
			if (inputTypeResult == -1 || inputTypeResult == 2) {
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(0); // Termina l'applicazione.
			} else {
				if (inputTypeResult == 0) {
					// se ha scelto di scegliere un file locale
					JFileChooser openFileChooser = new JFileChooser();
					// Folders can be picked as well as files, matching the way a folder can be
					// passed as input in the binary modes.
					openFileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					openFileChooser.setApproveButtonText("Seleziona");

					// utilizzo le classi di java per filtrare
					// i files.
					FileNameExtensionFilter fileFilter;

					// FileFilter pdf
					fileFilter = new FileNameExtensionFilter("PDF File", acceptedFileFilter.getFileExt("pdf"));
					openFileChooser.addChoosableFileFilter(fileFilter);

					// FileFilter documenti Office
					fileFilter = new FileNameExtensionFilter("Documenti di Office", acceptedFileFilter.getFileExt("office"));
					openFileChooser.addChoosableFileFilter(fileFilter);

					// FileFilter Immagini
					fileFilter = new FileNameExtensionFilter("Immagini", acceptedFileFilter.getFileExt("immagini"));
					openFileChooser.addChoosableFileFilter(fileFilter);

					// fileFilter TXT
					fileFilter = new FileNameExtensionFilter("File di testo semplice", acceptedFileFilter.getFileExt("testo"));
					openFileChooser.addChoosableFileFilter(fileFilter);

					// Aggiungi il filtro totale
					fileFilter = new FileNameExtensionFilter("Tutti i file supportati", acceptedFileFilter.getAllFileExt());
					// setFileFilter makes the combined "all supported" filter the one selected
					// when the dialog opens, while the group filters stay available.
					openFileChooser.setFileFilter(fileFilter);

					// Se non ha ancora selezionato nulla fallo selezionare.
					if (openFileChooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
						// Cancelling ends the run; approving keeps the chosen file, which is
						// checked for existence below.
						inputFile = openFileChooser.getSelectedFile();
					} else {
						// se ha premuto annulla allora termina il programma.
						if (configurationParams.isAnApplet) return;
						UtilityFunctions.terminateApplication(0);
					}

					// Se ha selezionato qualcosa.
					// Controllo il tipo di file.
					if (!inputFile.exists()) {
					JOptionPane.showMessageDialog(null, new StringBuilder("Errore parametri, il file/URL \"").append(inputFile.getName()).append("\" non esiste").toString(), "Errore input", JOptionPane.ERROR_MESSAGE);						
					if (configurationParams.isAnApplet) return;
						UtilityFunctions.terminateApplication(1);
					} else {
						// A chosen file counts as local input, so the Signer is built with the
						// File constructor.
						localInputFile = true;
						selectedFile = true;
					}
				}
			}
		}

		if (!inputFileIsString) {
			if (localInputFile) {
				System.out.println(new StringBuilder("file selezionato: ").append(inputFile.getName()).toString());
			} else {
				System.out.println(new StringBuilder("URL selezionato: ").append(inputUrls).toString());
			}
		}
		else {
			// The string is saved as temp_string_input_file.html in the temp folder, registered
			// for deletion, and then signed like any local file.
			inputFile = new File(temp_dir + "/temp_string_input_file.html");
			localInputFile = true;
			try {
				UtilityFunctions.writeStringToFile(inputFile.getAbsolutePath(), inputString);
				UtilityFunctions.filesToDelete.add(inputFile);
			}
			catch (IOException ex) {
				ex.printStackTrace(System.out);
				JOptionPane.showMessageDialog(null, "Errore nella lettura della stringa di input", "Errore input", JOptionPane.ERROR_MESSAGE);
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(1);
			}
		}

		try {
			// A missing TimeStampServer key makes getProperty return null, and equals then throws
			// NullPointerException. That is caught below and only logged, and no timestamp server
			// is used. An empty value also means none; any other value has to parse as a URL.
			_timeStampServer = config.getProperty("TimeStampServer");
			
			if (_timeStampServer.equals("")) {
				_timeStampServer = null;
				System.out.println("Nessun TimeStampServer indicato nel file di configurazione: config.properties");
			}
			else {
				_timeStampServer = new URL(_timeStampServer).toString();
			}
		}
		catch (MalformedURLException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore nella lettura di \"TimeStampServer\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
			if (configurationParams.isAnApplet) return;
			UtilityFunctions.terminateApplication(1);
		}
		catch(NullPointerException ex){
			System.out.println("Nessun TimeStampServer indicato nel file di configurazione: config.properties");
		}

		// Raccogli il resto delle chiavi di configurazione.
		if (UseClassicSignAppearance == null) {
			// An applet parameter, when given, takes priority. Otherwise the config value must be
			// exactly true or false (any case), or main stops.
			if (!config.getProperty("UseClassicSignAppearance").equalsIgnoreCase("true") && !config.getProperty("UseClassicSignAppearance").equalsIgnoreCase("false")) {
				JOptionPane.showMessageDialog(null, "Errore nella lettura di \"UseClassicSignAppearance\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(1);
			}
			
			UseClassicSignAppearance = Boolean.parseBoolean(config.getProperty("UseClassicSignAppearance"));
		}
		
		// Same fallback rule as UseClassicSignAppearance.
		if (UseAcro6Layers == null) {
			// Controllo i parametri booleani
			if (!config.getProperty("UseAcro6Layers").equalsIgnoreCase("true") && !config.getProperty("UseAcro6Layers").equalsIgnoreCase("false")) {
				JOptionPane.showMessageDialog(null, "Errore nella lettura di \"UseAcro6Layers\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(1);
			}		
			
			UseAcro6Layers = Boolean.parseBoolean(config.getProperty("UseAcro6Layers"));
		}
		
		// Same fallback rule; the value decides whether main uploads here or leaves the rest to
		// the internal viewer.
		if (UseInternalViewer == null) {
			// Controllo i parametri booleani
			if (!config.getProperty("UseInternalViewer").equalsIgnoreCase("true") && !config.getProperty("UseInternalViewer").equalsIgnoreCase("false")) {
				JOptionPane.showMessageDialog(null, "Errore nella lettura di \"UseInternalViewer\" nel file di configurazione: config.properties", "Errore", JOptionPane.ERROR_MESSAGE);
				if (configurationParams.isAnApplet) return;
				UtilityFunctions.terminateApplication(1);
			}		
			
			UseInternalViewer = Boolean.parseBoolean(config.getProperty("UseInternalViewer"));
		}


		// An empty list gets the single config value, so index 0, which sign reads, always exists.
		if(signPositions == null || signPositions.isEmpty()){
			signPositions.add(config.getProperty("signPosition"));
		}
		if(signNames == null || signNames.isEmpty()){
			signNames.add(config.getProperty("signName"));
		}
		if(signsTypes == null || signsTypes.isEmpty()){
			signsTypes.add(config.getProperty("signType"));
		}
		System.out.println(new StringBuilder("signNames: ").append(Arrays.toString(signNames.toArray())).toString());
		System.out.println(new StringBuilder("signPositions: ").append(Arrays.toString(signPositions.toArray())).toString());
		System.out.println(new StringBuilder("signsTypes: ").append(Arrays.toString(signsTypes.toArray())).toString());

		// Se non si desidera l'output della firma in PDF il template dà problemi
		String selectedModel = null;
		// selectedModel is null on both paths, so the Signer never receives a template here.
		if (outputFileType != Signer.SignedOutputFormat.PDF) {
			selectedModel = null;
		}

		// The progress window is kept on top while the card and signing dialogs are shown.
		progressBar.setTitle("Inizializzazione...Attendi");
		progressBar.setAlwaysOnTop(true);			

 		Signer signer = null;
 		
		//costruisco, sul transito
		if (localInputFile) {
			// A local input (file, folder or the HTML made from a string) uses the File
			// constructor. URL input passes the URLs, their file names and the cookies. Per-file
			// upload URLs are not given to the Signer; they are used only in the upload step
			// below.
			signer = new Signer(_sendToServerURL, _timeStampServer, inputFile, outputFileType, UseClassicSignAppearance, UseAcro6Layers, progressBar, selectedModel, testFirma, configurationParams);
		} else {
			signer = new Signer(_sendToServerURL, _timeStampServer, inputUrls, inputUrlsFilenames, outputFileType, cookies, UseClassicSignAppearance, UseAcro6Layers, progressBar, selectedModel, testFirma, configurationParams);
		}
		
		// Stays null unless signing returns results, and null is later treated as "document not
		// signed".
		File[] signedFiles = null;
		// Set when the user aborts either card selection or signing; it stops the P7M retry
		// question from being asked.
		boolean userAborted = false;
		
		try {
      		
			// Se selectedSmartCard == null allora esegui l'inizializzazione
			// vera e propria della smart card.
			if (selectedSmartCard == null) {
				// Inizializza la smart card.
				try {
					// Done only when no card is kept from an earlier run. An abort leaves the card
					// null and marks userAborted.
					selectedSmartCard = signer.initializeSmartCard(codFisc, blockOnUntrustedCertificate, suppressUntrustedCertificateMessage);
				} catch (UserAbortException ex) {
					userAborted = true;
					selectedSmartCard = null;
				}
			}
      		

			/**
			 * Se non è stata selezionata una smart card e non si è in
			 * modalità "test firma" non si firma; altrimenti si procede
			 * con la firma.
			 */
			if (testFirma == false && selectedSmartCard == null) {
				// Imposta il risultato della firma.
				signedFiles = null;
				// With no card and no test mode there is nothing to sign. The viewer flag is
				// cleared so the result-handling block below runs and reports the document as
				// unsigned.
				UseInternalViewer = false;
			} else {
				// Se il visualizzatore è quello interno, allora NON terminare al
				// termine del metodo principale, ma allo scadere del timeout.
				if (UseInternalViewer) {
					// Mostra il file nell'applicazione interna quando
					// termnierà la firma.
					delegateSignerForTemination = true;
				}
				
				try {
					errorMessages.clear();
					// The flag passed is pdfFailedAndP7mSign; otherwise both calls are the same.
					// Only the first name, position and type are used for every file.
					if (configurationParams.pdfFailedAndP7mSign) {
						signedFiles = signer.sign(signNames.get(0), signPositions.get(0), signsTypes.get(0), true, errorMessages, UseInternalViewer, selectedSmartCard);
					}
					else {
						signedFiles = signer.sign(signNames.get(0), signPositions.get(0), signsTypes.get(0), false, errorMessages, UseInternalViewer, selectedSmartCard);
					}
					
				} catch (UserAbortException ex) {
					userAborted = true;
				}
			}
		} catch (IOException ex) {
			// An IOException is only printed, which leaves signedFiles null and leads to the "not
			// signed" path.
			ex.printStackTrace(System.out);
		}
        
		// Invio il file al server e/o fallo visualizzare all'utente.
		if (!UseInternalViewer) {    	
			// Nessuna firma (nessuna smart card scelta): un solo risultato nullo, "Documento non firmato.".
			if (signedFiles == null) signedFiles = new File[1];
			// The for-each reads the array once, so when a retry below replaces signedFiles, the
			// loop keeps going over the old array.
			for (File signedFile : signedFiles) {
			
				/////////////////////////////////////////////////
				// Prova a firmare in P7M se il PDF non riesce.
				/////////////////////////////////////////////////
				if (signedFile == null) {
					
					
					// Defaults to NO, so when the question is not asked the file is reported as
					// unsigned.
					int ris = JOptionPane.NO_OPTION;
					
					
					// Chiedi solo se l'utente non ha chiuso abortito la richiesta del certificato.
					if (!userAborted && configurationParams.pdfFailedAndP7mSign && outputFileType == Signer.SignedOutputFormat.PDF) {
						ris = JOptionPane.showConfirmDialog(null, "Impossibile produrre un PDF firmato da questo file, provare a produrre un P7M ?", "Documento non firmato.", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
					}
					      
					
					// A retry happens only when the user answered YES to the P7M question.
					if (ris == JOptionPane.YES_OPTION) {
						try {
							// The same Signer switches to P7M, the progress bar restarts, and
							// signing runs again with the fallback flag false.
							signer.setOutputFormatType(Signer.SignedOutputFormat.P7M);
			     			progressBar.reset();
			     			
			     			errorMessages.clear();
			     			signedFiles = signer.sign(signNames.get(0), signPositions.get(0), signsTypes.get(0), false, errorMessages, UseInternalViewer, selectedSmartCard);
						} catch (UserAbortException ex) {
							signedFiles = null;
						} catch (IOException ex) {
			    			ex.printStackTrace(System.out);
			    		}
					}				
				   	
		    		// This fires when the retry was not accepted or produced nothing. In applet
		    		// mode the whole method returns, skipping the upload and the cleanup below.
		    		if (signedFiles == null || ris != JOptionPane.YES_OPTION) {
		    			// Termina il programma in modalità di errore.
		    			JOptionPane.showMessageDialog(null,"Documento non firmato.", "Firma non avvenuta", JOptionPane.INFORMATION_MESSAGE);
						if (configurationParams.isAnApplet) return;
		    			UtilityFunctions.terminateApplication(1);
		    		}
				}
			}
    		
			/**
			 * * Invio al server senza richiedere l'autorizzazion dell'utente
			 * s PdfFailedAndP7mSign = true, e Lìautomazione da interfaccia è
			 * attiva * tbd: esternalizzare variabili!
			 */
			boolean saveToServer = false;
			// If pdfFailedAndP7mSign is true, files are always uploaded. Otherwise the user is
			// asked only in applet mode with a single upload URL, and a command-line run with it
			// false never uploads.
			if (!configurationParams.pdfFailedAndP7mSign) {
				
				// Se è attiva la modalità automatica (parametro pdfFailedAndP7mSign) allora non messaggi di richiesta d'invio.
				if (configurationParams.isAnApplet && _sendToServerURL != null) { // Ovvero se è attivo il parametro obsoleto di invio di un file firmato ad una precisa url.
     				// Chiedi all'utente se desidera inviare il file al server.
					if (JOptionPane.showConfirmDialog(null,"Memorizzare il file sul sever ?", "Invio al server", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION) {
						saveToServer = true;
					}
     			}
			}
			else {
				// Se è attiva la modalità automatica invia sempre.
				saveToServer = true;
			}
     		
			// The progress window is put back on top while the uploads run.
			if (saveToServer) {
				progressBar.setAlwaysOnTop(true);
				
     			// Invio al server
				String endResult = "<response>";
				// The flag name stays as is. It is set when an upload returns null or a reply
				// starting with "<error". endResult joins every reply inside <response>, for
				// example "<response><ok/><ok/></response>" for two "<ok/>" replies.
				boolean shitHappens = false;
     			// Per-file URLs exist only when triples were given. Without them every file goes
     			// to the single URL.
     			if (sendToServerURLs == null) {
     				String url = _sendToServerURL;
     				String params = "";
     				int index = _sendToServerURL.indexOf("?");
     				if(index != -1){//ci sono i parametri
     					url = _sendToServerURL.substring(0, index);
     					params = _sendToServerURL.substring(index+1);
     				}
     				
     				// Every file goes to the same address with the same parameters and cookies.
     				for (int i=0; i<signedFiles.length; i++) {
       					String result = UtilityFunctions.sendToServer(signedFiles[i], url, getParams(params, true), configurationParams.proxySettingsFile, progressBar, cookies);
		    			if (result == null) {
		    				shitHappens = true;
		    				JOptionPane.showMessageDialog(null,"Errore nell'invio del file firmato al server", "File non inviato", JOptionPane.ERROR_MESSAGE);
		    			} else {
		    				// A reply is still added to endResult even when it marks an error, so
		    				// the redirect carries every server reply.
		    				if (result.startsWith("<error")) shitHappens = true;
		    				endResult += result;
		    			}
    				}
     			} else {
     				// Upload URL i goes with signed file i, so this relies on the Signer returning
     				// files in the same order and number as the triples.
     				for (int i=0; i<signedFiles.length; i++) {
     					String url = sendToServerURLs[i];
         				String params = "";
         				int index = sendToServerURLs[i].indexOf("?");
         				if(index != -1){//ci sono i parametri
         					url = sendToServerURLs[i].substring(0, index);
         					params = sendToServerURLs[i].substring(index+1);
         				}
     					
     					String result = UtilityFunctions.sendToServer(signedFiles[i], url, getParams(params, true), configurationParams.proxySettingsFile, progressBar, cookies);
		    			if (result == null) {
		    				shitHappens = true;
		    				JOptionPane.showMessageDialog(null,new StringBuilder("Errore nell'invio del file ").append(signedFiles[i].getName()).append(" al server").toString(), "File non inviato", JOptionPane.ERROR_MESSAGE);
		    			} else {
		    				if (result.startsWith("<error")) shitHappens = true;
		    				endResult += result;
		    			}
			    	}
     			}
     			endResult += "</response>";

     			// qui ho ricevuto e gestito il risultato
     			System.out.println(new StringBuilder("Risultato upload file firmato: ").append(endResult).toString());

     			// Se tutto OK, redirectiona l'utente alla giusta pagina.
     			if (configurationParams.isAnApplet) {
     				// Success means no upload returned null or an error reply. Only then are the
     				// success JS and redirect used; otherwise the error ones are.
     				if (!shitHappens) {
     					// tutto OK
     					// Esegui una eventuale chiamata JS di successo.
     					if (successJsCode != null && successJsCode.length() > 0) UtilityFunctions.executeJS(configurationParams.appletContext, successJsCode);

     					// Esegui una eventuale redirect di successo.
     					if (successRedirectURLString != null && successRedirectURLString.length() > 0) {
     						System.out.println(new StringBuilder("Redirect a pagina di successo: ").append(successRedirectURLString).toString());
     						try {
     							try {
     								// The joined result is URL-encoded as UTF-8 and appended as
     								// signresult. The code uses "&" when the URL already has a
     								// query and "?" otherwise.
     								if (successRedirectURLString.contains("?")) {
     									successRedirectURLString += "&signresult=" + URLEncoder.encode(endResult, "UTF-8");
     								}
     								else {
     									successRedirectURLString += "?signresult=" + URLEncoder.encode(endResult, "UTF-8");	
     								}
     							} catch (UnsupportedEncodingException e) {
     								e.printStackTrace(System.out);
     							}
     							// showDocument tells the browser to open the address; a URL that
     							// does not parse is only printed.
     							configurationParams.appletContext.showDocument(new URL(successRedirectURLString));
     						} catch (MalformedURLException e) {
     							e.printStackTrace(System.out);
     						}
     					}
     				} else {
     					// errore
     					// Eseguo l'evenutale JS di errore
     					if (errorJsCode != null && errorJsCode.length() > 0) UtilityFunctions.executeJS(configurationParams.appletContext, errorJsCode);

     					// Eseguo l'eventuale redirect di errore.
     					if (errorRedirectURLString != null && errorRedirectURLString.length() > 0) {
     						System.out.println(new StringBuilder("Risultato a pagina di errore: ").append(errorRedirectURLString).toString());
     						try {
     							try {
     								if (errorRedirectURLString.contains("?")) {
     									errorRedirectURLString += "&signresult=" + URLEncoder.encode(endResult, "UTF-8");
     								}
     								else {
     									errorRedirectURLString += "?signresult=" + URLEncoder.encode(endResult, "UTF-8");	
     								}
     							} catch (UnsupportedEncodingException e) {
     								e.printStackTrace(System.out);
     							}
     							configurationParams.appletContext.showDocument(new URL(errorRedirectURLString));
     						} catch (MalformedURLException e) {
     							e.printStackTrace(System.out);
     						}
     					}
     				}
     			}		
    		}
		}

		// Hidden in every mode. Closing the progress bar is left to the steps below and to
		// StartAppletThread.
		progressBar.setVisible(false); // Disabilita visualmente la progress bar.

		// Termina il programma SE NON IMPOSTATO un visualizzatore interno
		// altrimenti lo fa il timeout.
		if (!delegateSignerForTemination) {
			// When the internal viewer is in use, temp files are kept, because something other
			// than this method ends that run.
			UtilityFunctions.deleteTempFiles();

			// Only the command line closes the progress bar here; in applet mode StartAppletThread
			// closes it after main returns.
			if (!configurationParams.isAnApplet && progressBar != null)progressBar.terminate();
		}

	}
	
	 /**
	  * Turns "a=1&b=2" into a map. The value is everything after the first "=", so "a=b=c" maps a
	  * to "b=c". A pair with no "=" throws, is logged and skipped. Empty names are dropped, a
	  * repeated name keeps the last value, and empty input gives an empty map.
	  */
	 private static HashMap<String, String> getParams(String p, boolean decodeparams){
		  HashMap<String, String> params = new HashMap<String, String>();
		  //controllo se ci sono parametri e nel caso li decodo e aggiungo nella mappa
		  if(p.length() > 0){
			   String[] arrParams = p.split("&");

			   if(arrParams.length > 0){
				  for(int i=0;i<arrParams.length;i++){
					   String currentparam = arrParams[i];
					   try{
						   String name = currentparam.substring(0, currentparam.indexOf("="));
						   String value = currentparam.substring(currentparam.indexOf("=")+1);
						   if(decodeparams){
							   value = URLDecoder.decode(value, "UTF-8"); 
						   }
						   if(name != null && name.length() > 0) params.put(name, value);
					   }
					   catch(Exception ex){
						   System.err.println("Wrong param : " + currentparam);						   
					   }
				   }
				   return params;
			   }
		  }
		  return params;
	 }
	 
	 
	 /**
	  * Reads libs_mapper.properties from appPath. The first key found inside os.name (ignoring
	  * case) wins. Properties keeps no order, so overlapping keys such as "Win" and "Windows" may
	  * match either one. Returns false when the file is missing or no key matches.
	  */
	 private static boolean getOSEnviroment() {
		//per prima cosa determina il nome del sistema operativo in uso
		String realOSName = System.getProperty("os.name");
		
		Properties libsMapper = new Properties();
		FileInputStream libsMapperInputStream = null;
		
		try {
			libsMapperInputStream = new FileInputStream(configurationParams.appPath + "/libs_mapper.properties");
			libsMapper.load(libsMapperInputStream);
		} catch (FileNotFoundException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null,  "Impossibile trovare il file di configurazione: \"libs_mapper.properties\"", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		} catch (IOException ex) {
			ex.printStackTrace(System.out);
			JOptionPane.showMessageDialog(null, "Errore di lettura del file di configurazione: \"libs_mapper.properties\"", "Errore", JOptionPane.ERROR_MESSAGE);
			return false;
		} finally {
			try {if (libsMapperInputStream != null) libsMapperInputStream.close();} catch (IOException ex) {ex.printStackTrace(System.out);}
		}
		
		//cerchiamo il nome di sistema tra le chiavi del nostro file di proprietà 
		Set<Object> osNames = libsMapper.keySet();
		Iterator<Object> osNamesIterator = osNames.iterator();
		//se lo troviamo abbiamo la libzip del bit4id che usa, ed abbiamo la stringa dove sono specificate le librerie di cui invocare il caricamento.
		String osNameReaded;
		while (osNamesIterator.hasNext()) {
			osNameReaded = (String) osNamesIterator.next();
			
			if (realOSName.toUpperCase().contains(osNameReaded.toUpperCase()))
			{
				String osFilesString = libsMapper.getProperty(osNameReaded);
				// Each value must have the form "lib1,lib2;rest", with a ";" present, since index
				// 1 is read. The part before ";" lists the wrapper libraries; the rest is stored
				// as it is in configurationParams.
				String[] osFiles = osFilesString.split(";");
				String libFiles = osFiles[0];
				
				//dai files trovo le librerie da caricare
				String[] pkcs11libs = libFiles.split(",");
				for (int i=0; i<pkcs11libs.length; i++) {
					// Each library name is turned into a full path inside appPath, where
					// downloadRequiredFiles places the downloaded files.
					configurationParams.pkcs11Wrappers.add(configurationParams.appPath + "/" + pkcs11libs[i]);
				}
				
				//controllo la libreria del bit4id associata
				configurationParams.bit4idLibsList = osFiles[1];
				
				return true;
			}
		}
		
		//se arrivo qui non sono riuscito a determinare il sistema operativo nella lista e quindi non posso determinare la libreria
		return false;
	 }
	 
	 /**
	  * Returns the index of the first element equal to value, ignoring case, or -1 when none
	  * matches; only the first occurrence is found.
	  */
	 private static int findParameter(String value, String[] paramArray) {
		 int result = -1;
		 for (int i=0; i<paramArray.length; i++) {
			 if (paramArray[i].equalsIgnoreCase(value)) {
				 result = i;
				 break;
			 }
		 }
		 
		 return result;
	 }
     
     /**
      * Returns a copy one element shorter, made from the parts before and after pos. Example:
      * removing position 1 from [a, b, c] gives [a, c]. A pos past the end returns the original
      * array.
      */
     private static String[] removeParameter(int pos, String[] args) {
    	 String [] newArgs = new String[args.length-1];
    	 if (pos > args.length-1) return args; 
    	 
    	 if (pos > 0) System.arraycopy(args, 0, newArgs, 0, pos);
    	 System.arraycopy(args, pos+1, newArgs, pos, args.length-(pos+1));
    	 
    	 return newArgs;
     }
     
     /**
      * Prints the option summary to the given stream. In command-line mode it also ends the
      * program with code 1; in applet mode the callers return themselves.
      */
     private static void usage(PrintStream out) {
    	out.println("Opzioni da linea di comando:");
 		out.println("\nfile_eseguibile [-convertiebasta]/[testfirma] [file]");
 		out.println("\n-convertiebasta: converte solo in pdf senza firmare il file");
 		out.println("\n-testfirma: esegue una simulazione della firma, inserendone solo il campo vuoto");
 		out.println("\nfile: indica il file/URL/Stringa da convertire/firmare. Se non specificato ne sarà chiesta la selezione");
 		out.println("\n-stringinput indica che l'input passato con il parametro \"file\" è una stringa");
 		out.println("\n-notopenfile indica che non dovrà essere chiesto se si desidera aprire il file dopo la firma");
 		out.println("\n-applicationMode: intero che indica la modalità di funzionamento dell'applicazione");
 		out.println("\n-outputtype pdf/p7m/all indica il tipo di output desiderato");    	 
 		
 		if (configurationParams.isAnApplet) return;
 		UtilityFunctions.terminateApplication(1);
     }
	
	/**
	 * An inner, non-static class, so run can call the instance method downloadRequiredFiles before
	 * the static main.
	 */
	private class StartAppletThread extends Thread {

		/**
		 * The argument array that init built from the page parameters, passed unchanged to main.
		 */
		private String[] paramsArray;

		public StartAppletThread(String[] paramsArray) {
			this.paramsArray = paramsArray;
		}

		@Override
		public void run() { // Esegue il main
			// main runs only after every helper file has been checked and, where needed,
			// downloaded, because it loads the config and mapper files from appPath.
			try {
				System.out.println("StartAppletThread()...");
				
				if (downloadRequiredFiles()) {
					System.out.println("Finito downloadRequiredFiles()...\nChiamo il Main()...");
					main(paramsArray);
				} else {
					JOptionPane.showMessageDialog(null, "Ci sono problemi nello scaricamento dei file da server, riprova più tardi", "Errore Server", JOptionPane.ERROR_MESSAGE);
				}
				
				// Closed after main returns or after the download error dialog, even when main has
				// already closed it on the command line.
				if (progressBar != null) progressBar.terminate();
			} catch (Exception ex) {
				System.err.println("Eccezione in StartAppletTheread()!");
				ex.printStackTrace(System.out);
				// Any exception from the download or from main lands here. The progress bar is
				// closed with its true variant, and the cleanup below still runs.
				if (progressBar != null) progressBar.terminate(true);
			}
			
			// Unless the internal viewer took over the end of the run, temp files are removed and
			// running is cleared so that a later start can run init again.
			if (!delegateSignerForTemination) {
				UtilityFunctions.deleteTempFiles();
				SignatureApplet.running = false;
			}
		}
	}
}
