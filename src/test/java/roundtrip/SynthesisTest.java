package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The spectrum sent to synthesis, and the synthesised wave sent back to analysis. */
class SynthesisTest {
	private UserDriver d;
	private SynthesisParameters synth;
	private double[] wave;

	@BeforeEach
	void openAndTransform(@TempDir File dir) throws Exception {
		// 1 s at 44.1 kHz: 441 Hz of peak 8000 and 882 Hz of peak 4000
		int rate = 44100;
		double[] a = UserDriver.sine(8000, 441, rate, rate);
		double[] b = UserDriver.sine(4000, 882, rate, rate);
		for (int i = 0; i < rate; i++) a[i] += b[i];
		wave = a;
		d = new UserDriver();
		synth = d.main.getSynthParams();
		d.open(UserDriver.wav(new File(dir, "two.wav"), rate, 16, new double[][] {a}));
		// defaults: Rectangular, DFT over marks 0 to 1000, Lin, No. of Bins 50
		d.click(d.button("Do Transform"));
		d.waitForTransform();
	}

	@AfterEach
	void close() throws Exception {
		d.close();
	}

	@Test
	void spectrumToSynthesisAndBack() throws Exception {
		d.click(d.button("Send to Synthesis"));
		assertSame(synth, UserDriver.find(d.main, JTabbedPane.class, t -> true).getSelectedComponent());
		String list = components();
		assertEquals(50, count(list));
		assertEquals(8000, amplitude(list, 441), 80);
		assertEquals(4000, amplitude(list, 882), 40);
		assertTrue(drawsWave(synth.getSynthesisWindow()), "synthesis window shows no wave");

		d.click(UserDriver.button(synth, "Send to Analysis", 0));
		AnalysisWindow w = d.params.getAnalysisWindow();
		assertEquals("Analysis: from Synthesis", w.getTitle());
		// the wave made from 50 bins is the wave analysed, phases included
		double[] back = d.params.getRawWave().getAudioLin();
		assertEquals(wave.length, back.length);
		for (int i = 0; i < wave.length; i++) assertEquals(wave[i], back[i], 10, "sample " + i);
		d.click(d.button("Do Transform"));
		d.waitForTransform();
		// bin k is at k times the fundamental (44.1 Hz)
		SpectrumBinList bins = d.params.getFTresult()[0];
		assertEquals(441, bins.getBinByIndex(10).getFreqFactor() * w.getFtInputPanel().getFundamental(), 0.01);
		assertEquals(8000, bins.getBinByIndex(10).getAmplitudeLin(), 80);
		assertEquals(4000, bins.getBinByIndex(20).getAmplitudeLin(), 40);
	}

	@Test
	void binCountAndCztChooseWhatIsSent() throws Exception {
		// 0 sends every bin of the 1000-sample DFT
		d.type(UserDriver.field(d.params, "Set the number of bins"), "0");
		d.click(d.button("Send to Synthesis"));
		assertEquals(501, count(components()));
		// above half the sample rate: the panel's message, and the count stays
		d.type(UserDriver.field(d.params, "Set the number of bins"), "3");
		d.type(UserDriver.field(d.params, "Set the number of bins"), "22051", d.ok());
		assertTrue(d.messages.get(0).contains("sample rate / 2 = 22050"), d.messages.get(0));
		d.click(d.button("Send to Synthesis"));
		assertEquals(3, count(components()));

		// CZT sends its own steps, each at f0 times its freqFactor
		d.click(d.button("CZT"));
		d.type(UserDriver.field(d.params, "Enter the end frequency"), "500");
		d.type(UserDriver.field(d.params, "Enter the starting frequency"), "400");
		d.click(d.button("Do Transform"));
		d.waitForTransform();
		d.click(d.button("Send to Synthesis"));
		String list = components();
		assertEquals(101, count(list));
		assertEquals(8000, amplitude(list, 441), 80);
		assertEquals(d.messages.size(), 1, "unexpected message: " + d.messages);
	}

	private String components() throws Exception {
		return UserDriver.onEdt(() -> UserDriver.tip(synth, JTextArea.class, "The components").getText());
	}

	// lines after the heading
	private static int count(String list) {
		return list.trim().split("\n").length - 1;
	}

	// the amplitude listed for the frequency (index, frequency, amplitude, phase)
	private static double amplitude(String list, double freq) {
		for (String line : list.split("\n")) {
			String[] f = line.trim().split("\\s+");
			double lineFreq = Utils.parseLocalDouble(f[1]);
			if (Math.abs(lineFreq - freq) < 0.01) return Utils.parseLocalDouble(f[2]);
		}
		throw new AssertionError("no component at " + freq + " Hz");
	}

	// paints the window and looks for blue wave columns well above and below the middle
	private static boolean drawsWave(SynthesisWindow w) throws Exception {
		BufferedImage img = UserDriver.paint(w.getContentPane());
		int mid = img.getHeight() / 2, above = 0, below = 0;
		int blue = Color.BLUE.getRGB() & 0xffffff;
		for (int x = 0; x < img.getWidth(); x++) {
			if ((img.getRGB(x, mid - mid / 10) & 0xffffff) == blue) above++;
			if ((img.getRGB(x, mid + mid / 10) & 0xffffff) == blue) below++;
		}
		return w.isShowing() && above > img.getWidth() / 2 && below > img.getWidth() / 2;
	}
}
