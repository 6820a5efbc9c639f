package roundtrip;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Window functions, transforms, frames, scales and spectrum export on a 2 s WAV of a 1000 Hz sine of peak 10000, and the rules of the transform run. */
class TransformTest {
	static final int RATE = 44100;
	static final double[] SINE = UserDriver.sine(10000, 1000, RATE, 2 * RATE);
	@TempDir
	File dir;
	UserDriver d;

	@AfterEach
	void close() throws Exception {
		if (d != null) d.close();
	}

	/** Window function choice: a refused Gaussian sigma keeps the window; Kaiser alpha and Rife-Vincent rank redraw it. */
	@Test
	void windowChoiceAndParameters() throws Exception {
		open(SINE, 441);
		choose("Gaussian");
		double[] gauss = d.params.getFFTWindowFunction();
		d.type(field("The sigma value"), "0", d.ok());
		assertTrue(d.messages.get(0).contains("Gaussian"));
		assertArrayEquals(gauss, d.params.getFFTWindowFunction());
		choose("Kaiser-Bessel");
		int[] before = snap(d.params.getAnalysisWindow().getftWavePanel());
		d.type(field("The alpha value controls shape"), "1");
		assertFalse(Arrays.equals(before, snap(d.params.getAnalysisWindow().getftWavePanel())));
		choose("Rife-Vincent I");
		double[] rank1 = d.params.getFFTWindowFunction();
		d.type(field("The rank of Rife-Vincent class I"), "2");
		assertFalse(Arrays.equals(rank1, d.params.getFFTWindowFunction()));
	}

	/** Details shows the chosen function, its parameter and its plot, before a file is open too. */
	@Test
	void details() throws Exception {
		d = new UserDriver();
		choose("Hann");
		JLabel label = details("Hann");
		assertTrue(d.params.getFFTWindowDetail());
		assertTrue(label.getText().endsWith("1000 samples"), label.getText());
		// the plot's blue line starts at 0, the bottom of the plot
		BufferedImage im = UserDriver.paint(label.getParent());
		int x = 42, y = im.getHeight() - 1;
		while (y > 0 && (im.getRGB(x, y) & 0xff) - (im.getRGB(x, y) >> 16 & 0xff) < 100) y--;
		assertTrue(y > im.getHeight() * 0.8, "line at " + y);
		d.close();
		open(SINE, 441);
		choose("Kaiser-Bessel");
		d.type(field("The alpha value controls shape"), "2");
		label = details("Kaiser-Bessel");
		assertTrue(label.getText().contains("Alpha: 2") && label.getText().endsWith("441 samples"), label.getText());
		assertTrue(Arrays.stream(snap(label.getParent())).filter(p -> (p & 0xffffff) == 0xff).count() > 100);
	}

	// presses Details and gives the name line of the window it opens
	private JLabel details(String name) throws Exception {
		d.click(d.button("Details"));
		WindowFunctionWindow w = UserDriver.onEdt(() -> (WindowFunctionWindow) Arrays.stream(Window.getWindows())
				.filter(x -> x instanceof WindowFunctionWindow && x.isShowing()).findFirst().orElse(null));
		return UserDriver.find(w.getContentPane(), JLabel.class, l -> String.valueOf(l.getText()).startsWith(name));
	}

	/** DFT, FFT and CZT find 1000 Hz and report; a long DFT shows progress and Cancel ends it. */
	@Test
	void transforms() throws Exception {
		open(SINE, 441);
		AnalySpectrumPlotPanel plot = d.params.getAnalysisWindow().getSpectrumPanel().getSpectrumPlotPanel();
		int[] empty = snap(plot);
		// 441 samples hold 10 whole periods: bin 10 is 1000 Hz with the full peak
		SpectrumBinList s = transform()[0];
		assertEquals(10, peak(s));
		assertEquals(10000, s.getBinByIndex(10).getAmplitudeLin(), 1);
		assertFalse(Arrays.equals(empty, snap(plot)));
		results("DISCRETE FOURIER TRANSFORM", "Window: 441 samples", "Window Function: Rectangular",
				"Frequency resolution: 100.000 Hz", "Processing Time:");
		d.click(d.button("FFT"));
		assertEquals(12, peak(transform()[0])); // 1000 Hz is bin 11.6 of 86.1 Hz
		results("FAST FOURIER TRANSFORM", "Expanded Window: 512 samples");
		// over 441 samples the image at -1000 Hz moves the true peak to 998.5 Hz; 1000 samples keep it
		marks(1000);
		d.click(d.button("CZT"));
		d.type(field("Enter the end"), "1100");
		d.type(field("Enter the starting"), "900");
		d.type(field("Enter the frequency step"), "1");
		s = transform()[0];
		assertEquals(201, s.getSize());
		assertEquals(100, peak(s));
		results("CHIRP Z-TRANSFORM", "Starting Frequency: 900 Hz");

		d.click(d.button("DFT"));
		marks(40000);
		d.click(d.button("Do Transform"));
		JProgressBar bar = UserDriver.find(d.params, JProgressBar.class, b -> b.isShowing());
		UserDriver.waitFor(() -> bar.getValue() > 0, 10000);
		d.click(d.button("Cancel"));
		d.waitForTransform();
		results("Transform Cancelled");
		assertTrue(d.button("Open").isEnabled() && d.button("Export Spectrum").isEnabled());
		assertEquals(0, d.params.getFTresult()[0].getSize());
	}

	/** Averaged gives one spectrum, STFT one a frame played in the video panel; frames past the end are refused. */
	@Test
	void averagedAndStft() throws Exception {
		open(SINE, 441);
		d.click(d.button("Averaged"));
		d.type(field("Set the number of analysis frames"), "4");
		d.type(field("Set the step size"), "500");
		SpectrumBinList[] r = transform();
		assertEquals(1, r.length);
		assertEquals(10000, r[0].getBinByIndex(10).getAmplitudeLin(), 1);
		results("AVERAGED", "4 frames at step size 500");

		d.click(d.button("STFT"));
		d.type(field("Set the number of analysis frames"), "10");
		assertEquals(10, transform().length);
		AnalysisWindow w = d.params.getAnalysisWindow();
		AnalyVideoPanel video = w.getVideoPanel();
		assertTrue(video.isShowing());
		int[] frame0 = snap(w.getftWavePanel());
		UserDriver.run(() -> video.setSpeed(50));
		d.click(UserDriver.button(video, "Play", 0));
		UserDriver.waitFor(() -> w.getCurrentVideoFrame() == 9 && UserDriver.button(video, "Play", 0).isEnabled(), 5000);
		UserDriver.idle();
		assertEquals(9, w.getSpectrumPanel().getSpectrumPlotPanel().getShownFrame());
		assertFalse(Arrays.equals(frame0, snap(w.getftWavePanel())));

		// the Frames field cuts a count that runs past the end back to one that fits
		d.type(field("Set the number of analysis frames"), "200", d.ok());
		// 175 steps of 500 and a window of 441 end at 87941, inside the 88200 samples; one more does not
		assertEquals(176, d.params.getFtNframes());
		// 10 frames of 83701 samples would end one sample past the file: refused, nothing runs
		d.type(field("Set the number of analysis frames"), "10");
		marks(83701);
		FTrunner last = d.params.getFTrunner();
		d.click(d.button("Do Transform"), d.ok());
		assertTrue(d.messages.get(1).contains("beyond the end"));
		assertSame(last, d.params.getFTrunner());
		assertFalse(d.params.isFTrunning());
		// two samples shorter the last frame ends inside the file
		marks(83699);
		d.click(d.button("FFT"));
		assertEquals(10, transform().length);
	}

	/** Lin, Log FS and Log Rel redraw the same transform result. */
	@Test
	void scale() throws Exception {
		open(SINE, 441);
		SpectrumBinList s = transform()[0];
		FTrunner runner = d.params.getFTrunner();
		AnalySpectrumPlotPanel plot = d.params.getAnalysisWindow().getSpectrumPanel().getSpectrumPlotPanel();
		int[] lin = snap(plot);
		d.click(d.button("Log FS"));
		assertEquals(20 * Math.log10(10000 / 32768.0), max(s.getAmplitudesAsArray()), 0.01); // -10.31
		int[] logFS = snap(plot);
		assertFalse(Arrays.equals(lin, logFS));
		d.click(UserDriver.button(d.params, "Log Rel.", 1));
		assertEquals(0, max(s.getAmplitudesAsArray()), 1e-9);
		assertFalse(Arrays.equals(logFS, snap(plot)));
		assertSame(runner, d.params.getFTrunner());
		assertSame(s, d.params.getFTresult()[0]);
	}

	/** Export Spectrum writes the header lines and the first No. of Bins bins, all for 0. */
	@Test
	void exportCsv() throws Exception {
		open(SINE, 441);
		transform();
		d.type(field("Set the number of bins"), "12");
		File csv = new File(dir, "spectrum.csv");
		d.click(d.button("Export Spectrum"), UserDriver.choose(csv));
		List<String> lines = Files.readAllLines(csv.toPath());
		String sep = lines.get(0).substring(4);
		assertEquals(5 + 12, lines.size());
		assertTrue(lines.get(1).startsWith("Description" + sep));
		assertEquals(String.join(sep, "Frequency", String.format("%f", 100.0), "44100"), lines.get(2));
		assertEquals(String.join(sep, "Noise", "false", "0"), lines.get(3));
		assertEquals(String.join(sep, "Frequency", "Amplitude", "Phase"), lines.get(4));
		NumberFormat f = NumberFormat.getInstance();
		for (int i = 0; i < 12; i++) {
			String[] row = lines.get(5 + i).split(sep);
			assertEquals(i, f.parse(row[0]).doubleValue(), 1e-9);
			assertEquals(i == 10 ? 10000 : 0, f.parse(row[1]).doubleValue(), 1);
		}
		// a sine starting at 0 has phase -90 degrees
		assertEquals(-90, f.parse(lines.get(15).split(sep)[2]).doubleValue(), 0.1);
		// 0 bins writes all of them
		d.type(field("Set the number of bins"), "0");
		d.click(d.button("Export Spectrum"), UserDriver.choose(csv = new File(dir, "all.csv")));
		assertEquals(5 + d.params.getFTresult()[0].getSize(), Files.readAllLines(csv.toPath()).size());
	}

	/** Frames start at Mark1 + k Step, Averaged is their mean, 0 Hz has no factor 2, a window keeps the peak, FFT size. */
	@Test
	void frameAndBinRules() throws Exception {
		// first second 1000 Hz on 3000 DC, second second 2000 Hz
		double[] x = new double[2 * RATE];
		for (int i = 0; i < x.length; i++)
			x[i] = i < RATE ? 3000 + SINE[i] : 10000 * Math.sin(2 * Math.PI * 2000 * i / RATE);
		open(x, 441);
		d.click(d.button("STFT"));
		d.type(field("Set the step size"), String.valueOf(RATE));
		SpectrumBinList[] r = transform();
		assertEquals(2, r.length);
		assertEquals(10, peak(r[0]));
		assertEquals(20, peak(r[1]));
		assertEquals(10000, r[1].getBinByIndex(20).getAmplitudeLin(), 1);
		assertEquals(3000, r[0].getBinByIndex(0).getAmplitudeLin(), 1);
		d.click(d.button("Filter DC"));
		assertEquals(0, transform()[0].getBinByIndex(0).getAmplitudeLin(), 1);
		d.click(d.button("Averaged"));
		r = transform();
		assertEquals(1, r.length);
		assertEquals(5000, r[0].getBinByIndex(10).getAmplitudeLin(), 1);
		assertEquals(5000, r[0].getBinByIndex(20).getAmplitudeLin(), 1);
		// Hann: the full peak in its bin, half in the bins beside it
		d.click(d.button("Single"));
		choose("Hann");
		SpectrumBinList s = transform()[0];
		assertEquals(10000, s.getBinByIndex(10).getAmplitudeLin(), 1);
		assertEquals(5000, s.getBinByIndex(11).getAmplitudeLin(), 1);

		JSpinner pad = UserDriver.tip(d.params, JSpinner.class, "Set the number of zero");
		UserDriver.run(() -> pad.setValue(100));
		assertEquals(541 / 2 + 1, transform()[0].getSize());
		assertEquals(541, d.params.getFTrunner().getFFTexpandedSize());
		d.click(d.button("FFT"));
		assertEquals(513, transform()[0].getSize());
		assertEquals(1024, d.params.getFTrunner().getFFTexpandedSize());
		UserDriver.run(() -> pad.setValue(0));
		marks(512);
		transform();
		assertEquals(512, d.params.getFTrunner().getFFTexpandedSize());
	}

	// opens a WAV of the samples and sets the FT marks to 0 and mark2
	private void open(double[] samples, int mark2) throws Exception {
		d = new UserDriver();
		d.open(UserDriver.wav(new File(dir, "in.wav"), RATE, 16, new double[][] {samples}));
		marks(mark2);
	}

	// sets the FT marks as the end of a mouse drag does
	private void marks(int mark2) throws Exception {
		UserDriver.run(() -> UserDriver.marks(d.params.getAnalysisWindow().getFtInputPanel(), 0, mark2));
	}

	private void choose(String window) throws Exception {
		JComboBox<?> box = UserDriver.tip(d.params, JComboBox.class, "Select the window");
		UserDriver.run(() -> box.setSelectedItem(window));
		UserDriver.idle();
	}

	private JTextField field(String tip) {
		return UserDriver.field(d.params, tip);
	}

	private SpectrumBinList[] transform() throws Exception {
		d.click(d.button("Do Transform"));
		d.waitForTransform();
		return d.params.getFTresult();
	}

	private void results(String... parts) throws Exception {
		String text = d.results();
		for (String p : parts) assertTrue(text.contains(p), text);
	}

	private static int peak(SpectrumBinList s) {
		int p = 0;
		for (int i = 1; i < s.getSize(); i++)
			if (s.getBinByIndex(i).getAmplitudeLin() > s.getBinByIndex(p).getAmplitudeLin()) p = i;
		return p;
	}

	private static double max(double[] a) {
		return Arrays.stream(a).max().getAsDouble();
	}

	// the pixels the component paints now
	private static int[] snap(Component c) throws Exception {
		BufferedImage im = UserDriver.paint(c);
		return im.getRGB(0, 0, im.getWidth(), im.getHeight(), null, 0, im.getWidth());
	}
}
