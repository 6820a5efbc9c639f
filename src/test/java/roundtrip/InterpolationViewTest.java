package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.NumberFormat;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Finding and interpolating spectrum peaks, and the view options. */
class InterpolationViewTest {
	static final int RATE = 44100, N = 4096;
	static final double BIN = (double) RATE / N;
	// 0.3 of a bin above bins 40 and 110
	static final double F1 = 433.89, F2 = 1187.56;
	// bins across the spectrum plot at zoom slider 40 (16x)
	static final double VIS = (N / 2 + 1) / 16.0;
	static final int BLACK = Color.black.getRGB(), GRAY = Color.lightGray.getRGB();

	@TempDir
	File dir;
	UserDriver d;

	@AfterEach
	void close() throws Exception {
		if (d != null) d.close();
	}

	@Test
	void findEditAndInterpolatePeaks() throws Exception {
		open(new double[] {F1, 8000}, new double[] {F2, 4000});
		transform("Hann");
		AnalyInterpolationPanel ip = d.params.getInterpolationPanel();
		assertEquals("40 110", find(0, 2, 0, "100"));
		JTextField bins = UserDriver.field(ip, "The peak frequencies");
		d.type(bins, "110 40");
		assertEquals("40 110", bins.getText());
		assertArrayEquals(new int[] {40, 110}, d.params.getFTresult()[0].getPeaksAsArray());
		assertPeaks("Quadratic", new double[] {F1, Double.NaN, F2, Double.NaN}, 1, 0);
		assertPeaks("Grandke", new double[] {F1, 8000, F2, 4000}, 1, 0.02);

		// Grandke needs a Hann window: asks first, and No leaves the list
		String before = d.results();
		UserDriver.run(() -> UserDriver.tip(d.params, JComboBox.class, "Select the window function").setSelectedItem("Gaussian"));
		d.click(UserDriver.button(ip, "Interpolate", 0), d.option(JOptionPane.NO_OPTION));
		assertTrue(d.messages.get(0).contains("Hann"));
		assertEquals(before, d.results());

		transform("Rectangular");
		d.click(UserDriver.button(ip, "Find", 0));
		assertPeaks("Jain", new double[] {F1, 8000, F2, 4000}, 1, 0.02);
	}

	@Test
	void viewBoxesChooseWhatTheWindowShows() throws Exception {
		open(new double[] {F1, 8000}, new double[] {F2, 4000});
		transform("Hann");
		find(0, 2, 0, "100");
		d.click(UserDriver.button(d.params.getInterpolationPanel(), "Interpolate", 0));
		AnalysisWindow win = d.params.getAnalysisWindow();
		AnalySpectrumPlotPanel plot = win.getSpectrumPanel().getSpectrumPlotPanel();
		UserDriver.run(() -> win.getSpectrumZoomPanel().setSliderValue(40)); // 0 to 1378 Hz

		Color interp = new Color(0, 140, 0), note = new Color(230, 130, 0), harmonic = new Color(190, 0, 190);
		assertTrue(count(UserDriver.paint(plot), interp) > 0);
		d.click(d.button("Interp."));
		assertEquals(0L, count(UserDriver.paint(plot), interp));

		// Notes: a line at A4 = A, names above the plot; A and the temperament move the lines
		d.click(d.button("Notes -"));
		BufferedImage img = UserDriver.paint(plot);
		assertTrue(line(img, 440, note));
		assertTrue(count(img.getSubimage(0, 0, img.getWidth(), frame(img)[0]), note) > 0);
		d.type(UserDriver.field(d.params, "Set the frequency of A"), "425");
		BufferedImage a425 = UserDriver.paint(plot);
		assertTrue(line(a425, 425, note));
		assertFalse(line(a425, 440, note));
		UserDriver.run(() -> UserDriver.tip(d.params, JComboBox.class, "Select the temperament").setSelectedItem("Werckmeister III"));
		assertFalse(Arrays.equals(pixels(a425), pixels(UserDriver.paint(plot))));

		// Harmonics at n times From
		d.click(d.button("Harmonics"));
		d.type(UserDriver.field(d.params, "Set the frequency of the first"), "433.89");
		img = UserDriver.paint(plot);
		for (int n = 1; n <= 3; n++) assertTrue(line(img, n * 433.89, harmonic));
		assertFalse(line(img, 1.5 * 433.89, harmonic));

		// Phase: a second strip under the spectrum
		assertEquals(0, gap(UserDriver.paint(plot)));
		d.click(d.button("Phase"));
		assertTrue(gap(UserDriver.paint(plot)) > 10);

		assertFalse(win.getDecayInputPanel().isVisible());
		d.click(d.button("Decay"));
		assertTrue(win.getDecayInputPanel().isVisible());

		// the input wave's parts follow their boxes; without Window, Original and Final it is hidden
		d.click(d.button("Averaged"));
		JPanel wave = UserDriver.tip(win.getFtInputPanel(), JPanel.class, "Click or drag to move the nearer mark");
		String[] boxes = {"Frames", "Window", "Original"};
		Color[] colours = {new Color(220, 120, 0), new Color(0, 150, 0), Color.blue};
		for (int i = 0; i < boxes.length; i++) {
			assertTrue(count(UserDriver.paint(wave), colours[i]) > 0, boxes[i]);
			d.click(d.button(boxes[i]));
			assertEquals(0L, count(UserDriver.paint(wave), colours[i]), boxes[i]);
		}
		assertTrue(win.getFtInputPanel().isVisible());
		d.click(d.button("Final"));
		assertFalse(win.getFtInputPanel().isVisible());

		assertTrue(win.getSpectrumPanel().isVisible());
		d.click(d.button("Spectrum"));
		assertFalse(win.getSpectrumPanel().isVisible());
	}

	@Test
	void findTakesPeaksAboveThresholdFromStartBinWithSkipUpToNoPeaks() throws Exception {
		// Hann peaks at bins 10, 13, 40, 60, 80: about 940, 750, 28 (-61 dB FS), 570, 380 (-39 dB FS)
		open(onBin(10.3, 1000), onBin(13.3, 800), onBin(40.3, 30), onBin(60.3, 600), onBin(80.3, 400));
		transform("Hann");
		assertEquals("10 13 60 80", find(0, 5, 0, "100"));
		assertEquals("10 13 40 60 80", find(0, 5, 0, "10"));
		assertEquals("13 60 80", find(12, 5, 0, "100"));
		// after a peak, Skip bins are stepped over: 2 reach bin 13 and miss its rise
		assertEquals("10 60 80", find(0, 5, 2, "100"));
		assertEquals("10 13", find(0, 2, 0, "100"));
		// the threshold is in the units shown
		d.click(d.button("Log FS"));
		assertEquals("10 13 60 80", find(0, 5, 0, "-50"));
		JTextField threshold = UserDriver.field(d.params, "<html>The minimum amplitude");
		d.type(threshold, "abc", d.ok());
		assertEquals("Invalid number in Threshold", d.messages.get(0));
		assertEquals(-50, Double.parseDouble(threshold.getText()));
	}

	/** The Start Bin spinner clears the peaks before a file is open and after the transform type changes. */
	@Test
	void startBinBeforeAFileAndAfterATypeChange() throws Exception {
		d = new UserDriver();
		UserDriver.run(() -> UserDriver.tip(d.params, JSpinner.class, "Set the bin from").setValue(3));
		d.close();
		open(onBin(10.3, 1000));
		transform("Hann");
		find(0, 2, 0, "100");
		d.click(d.button("CZT"));
		UserDriver.run(() -> UserDriver.tip(d.params, JSpinner.class, "Set the bin from").setValue(3));
		assertEquals("", UserDriver.field(d.params, "The peak frequencies").getText());
	}

	@Test
	void interpolationFormulas() throws Exception {
		// sines on bins, rectangular window: 1000 3000 2000 at bins 49 to 51, 1000 1500 at 120 and 121
		open(onBin(49, 1000), onBin(50, 3000), onBin(51, 2000), onBin(120, 1000), onBin(121, 1500));
		transform("Rectangular");
		assertEquals("50 121", find(0, 5, 0, "100"));
		d.type(UserDriver.field(d.params, "The peak frequencies"), "50 120"); // right neighbour larger at 120
		// Quadratic: vertex of the parabola through the three bins
		assertPeaks("Quadratic", new double[] {(50 + 1 / 6.0) * BIN, 3041.66, 121.5 * BIN, 1562.52}, 0.01, 1e-4);
		// Jain: delta = a / (1 + a), a = right / mid
		assertPeaks("Jain", new double[] {50.4 * BIN, 3963.91, 120.6 * BIN, 1981.96}, 0.01, 1e-4);
		// Grandke: delta = (2a - 1) / (a + 1); not Hann, so Yes to go on
		assertPeaks("Grandke", new double[] {50.2 * BIN, 3078.59, 120.8 * BIN, 1539.30}, 0.01, 1e-4,
				d.option(JOptionPane.YES_OPTION));
		d.close();

		// Hann on a bin: right / mid is exactly 1/2, so delta is 0
		open(onBin(256, 2000));
		transform("Hann");
		find(0, 5, 0, "100");
		assertPeaks("Grandke", new double[] {256 * BIN, 2000}, 0.01, 1e-4);
	}

	@Test
	void temperamentsPutA4OnAAndEqualIsTwelveTone() {
		Temperaments t = new Temperaments();
		String[] names = t.getTemperamentNames();
		assertEquals("Equal", names[0]);
		t.setA(432);
		for (int m = 57; m <= 81; m++) assertEquals(432 * Math.pow(2, (m - 69) / 12.0), t.getNoteFrequency(m), 1e-9);
		double equalC4 = t.getNoteFrequency(60);
		assertEquals("A4 C4 C#5", t.getNoteName(69) + " " + t.getNoteName(60) + " " + t.getNoteName(73));
		for (int i = 1; i < names.length; i++) {
			t.setTemperament(names[i]);
			assertEquals(i, t.getIndexOfTemperament(names[i]));
			assertEquals(432, t.getNoteFrequency(69), 1e-9, names[i]);
			assertEquals(2 * t.getNoteFrequency(60), t.getNoteFrequency(72), 1e-9, names[i]);
			assertNotEquals(equalC4, t.getNoteFrequency(60), 0.01, names[i]);
		}
		t.setTemperament("Just");
		assertEquals(648, t.getNoteFrequency(76), 1e-9); // E5 a pure fifth above A4
		assertEquals(0, t.getIndexOfTemperament("none"));
	}

	static double[] onBin(double bin, double peak) {
		return new double[] {bin * BIN, peak};
	}

	/** Opens a WAV of the sines {frequency, peak}, 2 x 4096 frames, FFT over marks 0 to 4096. */
	private void open(double[]... sines) throws Exception {
		double[] s = new double[2 * N];
		for (double[] sine : sines) {
			double[] one = UserDriver.sine(sine[1], sine[0], RATE, s.length);
			for (int i = 0; i < s.length; i++) s[i] += one[i];
		}
		d = new UserDriver();
		d.open(UserDriver.wav(new File(dir, "sines.wav"), RATE, 16, new double[][] {s}));
		d.click(d.button("FFT"));
		UserDriver.run(() -> UserDriver.marks(d.params.getAnalysisWindow().getFtInputPanel(), 0, N));
	}

	private void transform(String window) throws Exception {
		UserDriver.run(() -> UserDriver.tip(d.params, JComboBox.class, "Select the window function").setSelectedItem(window));
		d.click(d.button("Do Transform"));
		d.waitForTransform();
	}

	/** Sets Start Bin, No. Peaks, Skip and Threshold, clicks Find and returns the Peak Bins. */
	private String find(int start, int n, int skip, String threshold) throws Exception {
		AnalyInterpolationPanel ip = d.params.getInterpolationPanel();
		UserDriver.run(() -> {
			UserDriver.tip(ip, JSpinner.class, "Set the bin from").setValue(start);
			UserDriver.tip(ip, JSpinner.class, "<html>Select the number of peaks").setValue(n);
			UserDriver.tip(ip, JSpinner.class, "<html>Select the number bins").setValue(skip);
		});
		d.type(UserDriver.field(ip, "<html>The minimum amplitude"), threshold);
		d.click(UserDriver.button(ip, "Find", 0));
		return UserDriver.onEdt(() -> UserDriver.field(ip, "The peak frequencies").getText());
	}

	/**
	 * Interpolates with the method and checks the Results list against {Hz, amplitude, ...} (NaN:
	 * amplitude not checked), Hz within hzTol and amplitudes within the fraction ampTol.
	 */
	private void assertPeaks(String method, double[] expect, double hzTol, double ampTol, UserDriver.Answer... answers)
			throws Exception {
		AnalyInterpolationPanel ip = d.params.getInterpolationPanel();
		UserDriver.run(() -> UserDriver.tip(ip, JComboBox.class, "Select the interpolation").setSelectedItem(method));
		d.click(UserDriver.button(ip, "Interpolate", 0), answers);
		String text = d.results();
		String list = text.substring(text.indexOf("Interpolated peaks (" + method + "):\n"), text.indexOf("DECAY"));
		String[] lines = list.split("\n");
		assertEquals(expect.length / 2, lines.length - 1, text);
		NumberFormat nf = NumberFormat.getInstance();
		for (int i = 0; i < expect.length / 2; i++) {
			String[] parts = lines[i + 1].split(" Hz ");
			assertEquals(expect[2 * i], nf.parse(parts[0]).doubleValue(), hzTol, lines[i + 1]);
			double amp = expect[2 * i + 1];
			if (!Double.isNaN(amp)) assertEquals(amp, nf.parse(parts[1]).doubleValue(), ampTol * amp, lines[i + 1]);
		}
	}

	static int[] pixels(BufferedImage img) {
		return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
	}

	static long count(BufferedImage img, Color c) {
		return Arrays.stream(pixels(img)).filter(p -> p == c.getRGB()).count();
	}

	/** Top, left and right of the black frame round the spectrum: the bins in view, 0 Hz on its left. */
	static int[] frame(BufferedImage img) {
		int top = 0, left = 0, right = img.getWidth() - 1;
		while (img.getRGB(img.getWidth() / 2, top) != BLACK) top++;
		while (img.getRGB(left, top) != BLACK) left++;
		while (img.getRGB(right, top) != BLACK) right--;
		return new int[] {top, left, right};
	}

	/** Whether a vertical line of the colour crosses the upper spectrum at the frequency. */
	static boolean line(BufferedImage img, double hz, Color c) {
		int[] f = frame(img);
		int x = (int) Math.round(f[1] + hz / BIN * (f[2] - f[1]) / VIS);
		for (int y = f[0] + 20; y < f[0] + 60; y++)
			for (int dx = -1; dx <= 1; dx++)
				if (img.getRGB(x + dx, y) == c.getRGB()) return true;
		return false;
	}

	/** Background rows between the white strips near the right edge: the gap above a phase strip. */
	static int gap(BufferedImage img) {
		int x = frame(img)[2] - 5, first = -1, last = -1, n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			if (img.getRGB(x, y) == Color.white.getRGB()) {
				if (first < 0) first = y;
				last = y;
			}
		}
		for (int y = first; y <= last; y++) if (img.getRGB(x, y) == GRAY) n++;
		return n;
	}
}
