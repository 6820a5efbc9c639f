package roundtrip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The analysis parameters as a properties file: one key per Name constant, the key being the
 * constant's name. Export fills it with the set methods and writes it; import reads a file and
 * the panel takes the values back with the get methods.
 */
class AnalysisProperties {

	// every key the analysis panel exports and imports
	enum Name { CHANNEL, DECAY_AVG, DECAY_LIN, DECAY_PAN, DECAY_SPAN, DECAY_XMAG, DECAY_YMAG, DOLPH_DB, EXPONENTIAL_TAU, FREQ_OF_A, FT_CZT_DF, FT_CZT_FN, FT_CZT_FO, FT_DFT_FFT_CZT, FT_FILTER_DC, FT_FRAMES, FT_LIN_LOGFS_LOGREL, FT_SINGLE_AVG_STFT, FT_STEP, FT_WINDOW_FUNCTION, FT_ZERO_PAD, GAUSSIAN_SIGMA, HARMONICS_FROM, INPUT_FILE, INPUT_PAN, INPUT_XMAG, INPUT_YMAG, INTERP_BIN_LIST, INTERP_METHOD, INTERP_N_PEAKS, INTERP_N_SKIP, INTERP_START_BIN, INTERP_THRESHOLD, KAISER_ALPHA, MARK1_DECAY_SAMPLE, MARK1_INPUT_SAMPLE, MARK2_DECAY_SAMPLE, MARK2_INPUT_SAMPLE, MARK_SYNC, PLAY_FROM_MARK1, PLAY_FROM_MARK2, PLAY_FROM_START, PLAY_LOOP, PLAY_LOOP_TIMES, PLAY_TO_END, PLAY_TO_MARK1, PLAY_TO_MARK2, PLAY_VOLUME, RV1RANK, RV2RANK, RV2SIDELOBE, RV3RANK, SHOW_DECAY, SHOW_FINAL, SHOW_FRAMES, SHOW_HARMONICS, SHOW_INPUT, SHOW_NOTES, SHOW_ORIGINAL, SHOW_PHASE, SHOW_SPECTRUM, SHOW_WINDOW, SPECTRUM_PAN, SPECTRUM_XMAG, SPECTRUM_YMAG, STFT_SPEED, TEMPERAMENT, TIMESTAMP, TUKEY_ALPHA, ZOOM_SYNC }

	private FRTmain mainGUI;

	private Properties properties = new Properties();

	// the export file, kept from openWriteFile until writeFile
	private BufferedWriter writer;

	AnalysisProperties(FRTmain mainGUI) {
		this.mainGUI = mainGUI;
	}

	void readFromFile(File f) {
		// the export writes UTF-8, so read it back the same way
		try (Reader reader = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException | IllegalArgumentException e) {
			JOptionPane.showMessageDialog(mainGUI, "Properties File: error reading " + f.getAbsolutePath() + "\n" + e.getMessage());
		}
	}

	void openWriteFile(BufferedWriter w) {
		writer = w;
	}

	void writeFile() {
		try {
			properties.store(writer, "Analysis parameters");
			writer.close();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(mainGUI, "Properties File: IO Exception writing properties file.\n" + e.getMessage());
		}
	}

	// a missing key or a value that does not parse
	private void badValue(Name n, String value) {
		JOptionPane.showMessageDialog(mainGUI, "Invalid or missing " + n.name() + " in properties: " + (value == null ? "" : value));
	}

	int getIntProperty(Name n) {
		String value = properties.getProperty(n.name());
		if (value != null) {
			try {
				return Integer.parseInt(value.trim());
			} catch (NumberFormatException e) {
				// falls through to the message
			}
		}
		badValue(n, value);
		return 0;
	}

	void setIntProperty(Name n, int v) {
		properties.setProperty(n.name(), String.valueOf(v));
	}

	boolean getBooleanProperty(Name n) {
		String value = properties.getProperty(n.name());
		if (value != null && value.trim().equals("true")) return true;
		if (value != null && value.trim().equals("false")) return false;
		badValue(n, value);
		return false;
	}

	void setBooleanProperty(Name n, boolean v) {
		properties.setProperty(n.name(), String.valueOf(v));
	}

	double getDoubleProperty(Name n) {
		String value = properties.getProperty(n.name());
		if (value != null) {
			try {
				return Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				// falls through to the message
			}
		}
		badValue(n, value);
		return 0;
	}

	void setDoubleProperty(Name n, double v) {
		// Double.toString reads back to exactly the same double
		properties.setProperty(n.name(), Double.toString(v));
	}

	String getStringProperty(Name n) {
		String value = properties.getProperty(n.name());
		if (value == null) {
			badValue(n, value);
			return "";
		}
		return value;
	}

	void setStringProperty(Name n, String v) {
		properties.setProperty(n.name(), String.valueOf(v));
	}
}
