/*
 * Holds the settings of one signing session in public, mutable fields that other code reads
 * directly. The constructor copies each argument into its field, so the field initializers only
 * matter for inputOutputFilesSeparator, which the constructor leaves untouched. The fields fall
 * into the groups the constructor marks: general runtime settings, CMIS parameters and proxy
 * settings.
 */
package it.syvebex.applet.signature.utils;

import java.applet.AppletContext;
import java.util.ArrayList;

public class ConfigurationParams {
	public boolean isAnApplet = false;
	public AppletContext appletContext = null;
	public String osName = "";
	public String bit4idLibsList = "";
	/**
	 * The constructor replaces this empty list with the caller's own list object, so later changes
	 * the caller makes to that list are seen here, and a null argument leaves the field null.
	 */
	public ArrayList<String> pkcs11Wrappers = new ArrayList<String>();
	public String appPath = null;
	public String tempPath = null;
	public boolean tempInputFile = true;
	/**
	 * Not a constructor parameter, so it stays null until some other code assigns it.
	 */
	public String inputOutputFilesSeparator;
	public String inputIDToStoreResult = "";
	public String formIDToSubmit = "";
	public String submitActionToPerform = "";	
	public int applicationMode = 0;
	public String cmisUrl = "";
	public String cmisDirectoryIdToUpload = "";
	public String cmisFileName = ""; //Nome con il quale verrà caricata la firma sul CMIS
	public String cmisUser = "";
	public String cmisPassword = "";
	public String cmisToken = "";
	public String proxySettingsFile = "";
	public boolean silentMultipleSignAdd = false;
	public boolean pdfFailedAndP7mSign = false;
	
	public ConfigurationParams(boolean IsAnApplet, AppletContext appletContext, String osName, String bit4idLibsList, ArrayList<String> pkcs11Wrappers, String appPath, 
						   String tempPath, boolean tempInputFile, String inputIDToStoreResult, String formIDToSubmit, String submitActionToPerform,
						   int applicationMode, String cmisUrl, String cmisDirectoryIdToUpload, String cmisFileName, String cmisUser, String cmisPassword, String cmisToken, String proxySettingsFile, boolean silentMultipleSignAdd, boolean pdfFailedAndP7mSign)
	{
		// Each assignment overwrites its initializer, even with null; passing null as cmisUrl, for
		// example, leaves the field null rather than the empty string.
		this.isAnApplet = IsAnApplet;
		this.appletContext = appletContext;
		this.osName = osName;
		this.bit4idLibsList = bit4idLibsList;
		this.pkcs11Wrappers = pkcs11Wrappers;
		this.appPath = appPath;
		this.tempPath = tempPath;
		this.tempInputFile = tempInputFile;
		this.inputIDToStoreResult = inputIDToStoreResult;
		this.formIDToSubmit = formIDToSubmit;
		this.submitActionToPerform  = submitActionToPerform;
		this.applicationMode = applicationMode;
		//cmis parameters
		this.cmisUrl = cmisUrl;
		this.cmisDirectoryIdToUpload = cmisDirectoryIdToUpload;
		this.cmisFileName = cmisFileName;
		this.cmisUser = cmisUser;
		this.cmisPassword = cmisPassword;
		this.cmisToken = cmisToken;
		//proxy Settings
		this.proxySettingsFile = proxySettingsFile;
		this.silentMultipleSignAdd = silentMultipleSignAdd;
		this.pdfFailedAndP7mSign = pdfFailedAndP7mSign;
	}
}
