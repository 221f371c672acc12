/*
 * Shows the progress of a signing run as a title and a value from 0 to 100, kept in a Swing label
 * and bar. Every change through setTitle() or setValue() goes through changed(). In applet mode
 * this repaints the applet, and the frame itself never becomes visible. terminate() disposes the
 * window at the end of a run.
 */
package it.syvebex.applet.signature.utils;

import java.awt.BorderLayout;

import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Finestra con un titolo e una barra di avanzamento. Senza finestra propria (ownWindow = false) la finestra resta
 * nascosta e ogni cambiamento ridisegna l'applet, che mostra titolo e percentuale.
 */
public class MyProgressBar extends JFrame {

	private static final long serialVersionUID = -1538166254316394786L;

	private JApplet applet;
	private boolean ownWindow;
	private JLabel titleLabel = new JLabel(" ", JLabel.CENTER);
	private JProgressBar progressBar = new JProgressBar(0, 100);

	public MyProgressBar(JApplet applet, boolean ownWindow) {
		this.applet = applet;
		this.ownWindow = ownWindow;
		progressBar.setStringPainted(true);
		getContentPane().add(titleLabel, BorderLayout.NORTH);
		getContentPane().add(progressBar, BorderLayout.CENTER);
		// Closing the window from the title bar does nothing; only terminate() disposes it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setSize(400, 90);
		setLocationRelativeTo(null);
	}

	public void reset() {
		setValue(0);
	}

	public void setValue(int value) {
		progressBar.setValue(value);
		changed();
	}

	public int getCurrentValue() {
		return progressBar.getValue();
	}

	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		titleLabel.setText(title);
		changed();
	}

	@Override
	public void setVisible(boolean visible) {
		// Without its own window showing is refused, so callers can call setVisible(true) in both
		// modes.
		super.setVisible(visible && ownWindow);
	}

	public void terminate() {
		terminate(false);
	}

	public void terminate(boolean error) {
		System.out.println(new StringBuilder("Chiusura della barra di avanzamento").append(error ? " per errore" : "").toString());
		// The error flag only changes the log line; both forms dispose the window.
		dispose();
	}

	private void changed() {
		if (!ownWindow && applet != null) applet.repaint();
	}
}
