package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Decay rate between the decay marks (Do Decay). */
class DecayTest {
	static final int RATE = 44100, N = 2 * RATE;
	static final Color LINE = Color.MAGENTA, AVG = new Color(0, 150, 0);

	@TempDir
	File dir;
	UserDriver d;

	@AfterEach
	void close() throws Exception {
		if (d != null) d.close();
	}

	/** Opens a 440 Hz sine of peak 20000 falling by 20 dB a second, shows the decay panel, Span 101. */
	void open() throws Exception {
		double[] s = UserDriver.sine(20000, 440, RATE, N);
		for (int i = 0; i < N; i++) s[i] *= Math.pow(10, -i / (double) RATE);
		d = new UserDriver();
		d.open(UserDriver.wav(new File(dir, "decay.wav"), RATE, 16, new double[][] { s }));
		d.click(d.button("Decay"));
		JSpinner span = UserDriver.tip(d.params, JSpinner.class, "Set the number of samples");
		UserDriver.run(() -> span.setValue(101));
	}

	AnalyInputPanel decayInput() {
		return d.params.getAnalysisWindow().getDecayInputPanel();
	}

	/** Clicks Do Decay and waits until it has run. */
	void doDecay() throws Exception {
		d.click(d.button("Do Decay"));
		UserDriver.waitFor(() -> d.button("Do Decay").isEnabled(), 60000);
		UserDriver.idle();
	}

	/** The number after the text in the Results area, e.g. "Decay Rate = ". */
	double result(String before, String after) throws Exception {
		Matcher m = Pattern.compile(Pattern.quote(before) + "(-?[0-9.,]+)" + Pattern.quote(after)).matcher(d.results());
		assertTrue(m.find(), d.results());
		return Double.parseDouble(m.group(1).replace(',', '.'));
	}

	/** The decay wave panel as it paints now. */
	BufferedImage paintDecay() throws Exception {
		return UserDriver.paint(UserDriver.tip(decayInput().getWavePanel(), JPanel.class, "Click or drag"));
	}

	/** Height, as a fraction of the panel's, of the top pixel of the colour in its leftmost column; -1 if none. */
	static double leftmost(BufferedImage img, Color c) {
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == c.getRGB()) return (double) y / img.getHeight();
		return -1;
	}

	@Test
	void decayRateLogAndLin() throws Exception {
		open();
		d.click(d.button("RMS"));
		d.click(d.button("Log Rel."));
		doDecay();
		assertEquals(-20, result("Decay Rate = ", " dB/Second"), 1);
		assertEquals(3, result("\n", " Seconds to -60dB"), 0.15);
		// dB relative to the file's peak: the RMS starts at -3 dB, so -23 dB on average
		assertEquals(-23, result("Avg. between marks: ", "dB"), 0.5);
		// the marks were moved in by half the span
		assertEquals(51, decayInput().getMark1Samples());
		assertEquals(N - 51, decayInput().getMark2Samples());
		// in dB: averaged wave and line start near -3 dB at the top of the 0..-100 dB axis
		BufferedImage img = paintDecay();
		assertTrue(leftmost(img, AVG) >= 0);
		assertTrue(leftmost(img, LINE) < 0.1);

		// Lin makes the result stale: nothing is drawn until Do Decay runs again
		d.click(d.button("Lin"));
		assertEquals(-1, leftmost(paintDecay(), LINE));
		UserDriver.run(() -> UserDriver.marks(decayInput(), RATE / 2, RATE / 2 + RATE / 10));
		doDecay();
		// rate from the first and last averaged values over the time between the marks
		double[] avg = d.params.getAvgWave();
		double rate = 20 * Math.log10(avg[avg.length - 1] / avg[0]) / 0.1;
		assertEquals(rate, result("Decay Rate = ", " dB/Second"), 0.01);
		assertEquals(-20, rate, 1);
		// linear: the line starts near the wave's envelope (about 4500 of 32768), not at the top
		img = paintDecay();
		assertTrue(leftmost(img, AVG) >= 0);
		double y = leftmost(img, LINE);
		assertTrue(y > 0.3 && y < 0.5, "line at " + y);
	}

	@Test
	void mark2NearTheEndIsCapped() throws Exception {
		open();
		// Mark2 on the last sample, and where Mark2 + half the span is just past it
		for (int mark2 : new int[] { N - 1, N - 50 }) {
			UserDriver.run(() -> UserDriver.marks(decayInput(), N - 1000, mark2));
			doDecay();
			assertFalse(decayInput().getAnalysisIsStale(), "no result for Mark2 at " + mark2);
			assertEquals(N - 51, decayInput().getMark2Samples());
			assertTrue(d.results().contains("Decay Rate = "), d.results());
		}
	}
}
