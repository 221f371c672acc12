/*
 * JTable built from string arrays whose rows can get a background color by row index.
 */
package it.syvebex.applet.signature.utils;

import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Tabella che colora le righe indicate.
 */
public class MyTable extends JTable {

	private static final long serialVersionUID = 2916408734361559627L;

	private Map<Integer, Color> linesColor = new HashMap<Integer, Color>();

	public MyTable(String[][] rows, String[] header) {
		super(rows, header);
	}

	/**
	 * Ogni elemento è {indice della riga, Color}.
	 */
	public void setLinesColor(Object[][] lines) {
		// Earlier colors are dropped, and a later entry for the same row wins; line[0] must be an
		// Integer and line[1] a Color.
		linesColor.clear();
		for (Object[] line : lines) {
			linesColor.put((Integer) line[0], (Color) line[1]);
		}
		repaint();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		// Renderers are reused across cells, so rows without an entry must be reset to the table
		// background or they would keep the last color painted.
		component.setBackground(linesColor.containsKey(row) ? linesColor.get(row) : getBackground());
		return component;
	}
}
