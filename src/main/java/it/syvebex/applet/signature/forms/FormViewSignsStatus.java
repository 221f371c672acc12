/*
 * Shows a modal dialog with a read-only table of signature check results, one row per SignStatus,
 * tinting each row green, yellow or red by its general status. The constructor stores the file,
 * the file-type filters and the default name, then builds and shows the dialog in one pass. When
 * asked to, it adds a save button whose click passes the stored values to
 * UtilityFunctions.saveFileAs. Pressing Escape disposes of the dialog.
 */
package it.syvebex.applet.signature.forms;

import it.syvebex.applet.signature.utils.MyTable;
import it.syvebex.applet.signature.utils.SignStatus;
import it.syvebex.applet.signature.utils.UtilityFunctions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;

/**
 * 
 * Form utilizzato per la visualizzazione dell'esito di verifica di una o più firme digitali apposte ad un documento
 *
 */
public class FormViewSignsStatus extends JDialog implements KeyListener, ActionListener {
	
	private static final long serialVersionUID = -7938285039993327072L;
	
	/**
	 * These three fields are used only by the save action, which passes them unchanged to
	 * UtilityFunctions.saveFileAs.
	 */
	private ArrayList<AbstractMap.SimpleEntry<String,String>> filesType;
	private File signedFile;
	private String defaultFileName;
	
	public FormViewSignsStatus(ArrayList<SignStatus> signsStatus, boolean showSaveButton, File signedFile, ArrayList<AbstractMap.SimpleEntry<String,String>> filesType, String defaultFileName) {
		// The fields are set before fillForm because fillForm makes the modal dialog visible and
		// does not return until the dialog closes.
		this.filesType = filesType;
		this.signedFile = signedFile;
		this.defaultFileName = defaultFileName;
		
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setTitle("Visualizzazione Stato Firme");
		this.setModalityType(JDialog.DEFAULT_MODALITY_TYPE);
		
		fillForm(signsStatus, showSaveButton);
	}
	
	private void fillForm(ArrayList<SignStatus> signsStatus, boolean showSaveButton) {
		//Tabella dei contenuti
		String[] header = {"Campo Firma / Firmatario","Stato Firma","Stato Certificato","Tipo di Errore"};
		// There is one row per signature and one column per header entry, so an empty list gives a
		// table with no rows.
		String[][] rows = new String[signsStatus.size()][header.length];
		// Each entry pairs a row index with its colour; a general status outside the three handled
		// cases leaves that entry null.
		Object[][] rowsStatus = new Object[signsStatus.size()][2];
		
        for (int i=0; i<signsStatus.size(); i++) {
        	rows[i][0] = signsStatus.get(i).getSignatureName();
        	rows[i][1] = signsStatus.get(i).getSignatureValidityStatus();
        	rows[i][2] = signsStatus.get(i).getCertificateStatus().toString();
        	rows[i][3] = signsStatus.get(i).getErrorMessage();
        	
        	if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.VALID) {
        		rowsStatus[i][0] = i;
        		rowsStatus[i][1] = Color.getHSBColor(0.29722222f, 0.62f, 0.81f); //VERDE
        	} else if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.UNKNOWN) {
        		rowsStatus[i][0] = i;
        		rowsStatus[i][1] = Color.getHSBColor(0.16666667f, 0.30f, 0.99f); //YELLOW
        	} else if (signsStatus.get(i).getGeneralStatus() == SignStatus.SignGeneralStatus.NOTVALID) {
        		rowsStatus[i][0] = i;
        		rowsStatus[i][1] = Color.getHSBColor(0.0f, 0.98f, 0.87f); //RED
        	}
        }
        
        MyTable table = new MyTable(rows, header);
        table.setLinesColor(rowsStatus);
        // Disabling the table stops its cells from being edited or selected.
        table.setEnabled(false);
		
        getContentPane().setLayout(new BorderLayout());
        
        if (showSaveButton) {
	        JButton saveButton = new JButton("Salva una copia...");
	        saveButton.addActionListener(this);
	        getContentPane().add(saveButton, BorderLayout.NORTH);
        }
        
        // The table is not wrapped in a scroll pane, so its header has to be added on its own to
        // be shown.
        getContentPane().add(table.getTableHeader(), BorderLayout.CENTER);
        getContentPane().add(table, BorderLayout.SOUTH);
        
        this.pack();
        
     	// The width grows to two and a half times the packed width, so 400 pixels becomes 1000,
     	// while the height stays as packed.
     	this.setSize(this.getWidth() + (int)(this.getWidth()*1.5), this.getHeight());
    	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    	// Centres the dialog using the final size, so this must come after the resize.
    	this.setLocation((screenSize.width- this.getWidth())/2,(screenSize.height - this.getHeight())/2);
    	
		this.setAlwaysOnTop(true);
    	// Keep this as the last step: with the modal type set, this call blocks until the dialog
    	// is closed.
    	this.setVisible(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		UtilityFunctions.saveFileAs(signedFile, filesType, defaultFileName);
	}

	@Override
	public void keyPressed(KeyEvent keyEvent) {
        // Every key except Enter is consumed, Escape included, before the Escape check below
        // closes the dialog.
        if (keyEvent.getKeyCode() != KeyEvent.VK_ENTER) {
            keyEvent.consume();
        }
        if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE){
            this.dispose();
        }
	}

	@Override
	public void keyTyped(KeyEvent e) {}

	@Override
	public void keyReleased(KeyEvent e) {}
}
