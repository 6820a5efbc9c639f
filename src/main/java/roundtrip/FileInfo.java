/*
 * Builds a hidden window that lists a wave's file facts as name and value labels in a two-column
 * grid. showWindow sizes it with pack, shows it and raises it, and getFilename returns the name
 * passed in.
 */
package roundtrip;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Pop-up with the facts about the wave that was read. Built hidden; showWindow() shows it.
 */
class FileInfo extends JFrame {
	private static final long serialVersionUID = 1L;

	private String filename;

	FileInfo(String filename, long sizeBytes, int channels, int channelRead, int sampleRate,
			int bits, int frames, double peak) {
		super("File Information");
		this.filename = filename;
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// Zero rows lets the grid grow by one row for each pair of labels that addRow adds.
		JPanel panel = new JPanel(new GridLayout(0, 2, 12, 4));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		addRow(panel, "File:", filename);
		addRow(panel, "Size:", sizeBytes + " bytes");
		addRow(panel, "Channels:", String.valueOf(channels));
		// A mono file always shows channel 0; otherwise 0 is labelled Left and any other index
		// Right, so 1 gives "1 (Right)".
		addRow(panel, "Channel read:", channels == 1 ? "0 (mono)" : channelRead == 0 ? "0 (Left)" : channelRead + " (Right)");
		addRow(panel, "Sample rate:", sampleRate + " Hz");
		addRow(panel, "Bits per sample:", String.valueOf(bits));
		addRow(panel, "Frames:", String.valueOf(frames));
		addRow(panel, "Duration:", Utils.formatShortTime(Utils.convertSamplesToSecs(frames, sampleRate)));
		// The peak is rounded to a whole number, so 1234.6 shows as 1235.
		addRow(panel, "Peak amplitude:", String.format("%.0f", peak));
		add(panel, BorderLayout.CENTER);
	}

	private void addRow(JPanel panel, String name, String value) {
		panel.add(new JLabel(name));
		panel.add(new JLabel(value));
	}

	void showWindow() {
		pack();
		setVisible(true);
		toFront();
	}

	/** Full path of the file, or "Synthesis" for a synthesised wave. */
	String getFilename() {
		return filename;
	}
}
