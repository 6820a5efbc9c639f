/*
 * Round-trips the program's settings through Export Parameters and Import Parameters by driving
 * the user interface with UserDriver. setAll puts the controls into one of two configurations that
 * differ in every checked setting. values() reads the stored settings and widgets() reads what the
 * controls show, both on the event thread. The main test exports configuration 0, applies
 * configuration 1, checks that every value changed, then imports and expects both snapshots back
 * with no messages. The other tests edit an exported file to trigger two error messages, and check
 * that comma decimals read back unchanged under a German locale.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Export Parameters writes the settings, Import Parameters brings them back. */
class PropertiesTest {
	/**
	 * A fresh driver is made before each test; commaLocaleReadsBackWhatItShows replaces it, so
	 * close() acts on whichever driver was made last.
	 */
	private UserDriver d;

	@BeforeEach
	void start() throws Exception {
		d = new UserDriver();
	}

	@AfterEach
	void close() throws Exception {
		d.close();
	}

	@Test
	void importBringsBackEveryExportedSetting(@TempDir File dir) throws Exception {
		// One second of stereo at 8000 Hz: 441 Hz at peak 8000 and 1000 Hz at peak 4000. A file
		// must be open for the marks, zoom and transform that setAll uses.
		double[][] stereo = {UserDriver.sine(8000, 441, 8000, 8000), UserDriver.sine(4000, 1000, 8000, 8000)};
		d.open(UserDriver.wav(new File(dir, "s.wav"), 8000, 16, stereo));

		File props = new File(dir, "p.properties");
		setAll(0);
		// Both snapshots are taken before exporting, so the import is checked against what was set
		// rather than against what was written.
		Map<String, Object> exported = values();
		List<String> exportedWidgets = widgets();
		d.click(d.button("Export Parameters"), UserDriver.choose(props));
		setAll(1);
		Map<String, Object> changed = values();
		// Each setting must differ between the two sets; otherwise the import check could pass
		// without that setting ever being restored.
		for (String k : exported.keySet()) assertNotEquals(exported.get(k), changed.get(k), k);

		d.click(d.button("Import Parameters"), UserDriver.choose(props));
		// Map equality ignores entry order, but the widgets list below is compared element by
		// element in order.
		assertEquals(exported, values());
		assertEquals(exportedWidgets, widgets());
		// No message dialog may appear during a clean import.
		assertEquals(List.of(), d.messages);
	}

	@Test
	void badValuesGiveMessages(@TempDir File dir) throws Exception {
		File props = new File(dir, "p.properties");
		d.click(d.button("Export Parameters"), UserDriver.choose(props));
		String text = new String(Files.readAllBytes(props.toPath()), StandardCharsets.UTF_8);
		// (?m) makes ^ and $ match at each line, so only the FT_FRAMES and FT_WINDOW_FUNCTION
		// lines are rewritten.
		text = text.replaceAll("(?m)^FT_FRAMES=.*$", "FT_FRAMES=abc")
				.replaceAll("(?m)^FT_WINDOW_FUNCTION=.*$", "FT_WINDOW_FUNCTION=Nonsense");
		Files.write(props.toPath(), text.getBytes(StandardCharsets.UTF_8));

		// The two ok answers dismiss the two expected messages; the window-function message is
		// expected first.
		d.click(d.button("Import Parameters"), UserDriver.choose(props), d.ok(), d.ok());
		assertEquals("Invalid window function in properties Nonsense", d.messages.get(0));
		assertTrue(d.messages.get(1).contains("FT_FRAMES") && d.messages.get(1).contains("abc"), d.messages.get(1));
		assertEquals(2, d.messages.size());
		// Checked on the event thread: no dialog may still be showing, which would mean a third
		// message is waiting.
		assertTrue(UserDriver.onEdt(() -> Arrays.stream(Window.getWindows())
				.noneMatch(w -> w instanceof JDialog && w.isShowing())), "a further message is open");
	}

	/** In a comma locale what a field shows reads back the same: threshold, harmonics From after import, side lobe. */
	@Test
	void commaLocaleReadsBackWhatItShows(@TempDir File dir) throws Exception {
		// Kept so the finally block can restore it and later tests in the same JVM see the usual
		// locale.
		Locale locale = Locale.getDefault();
		// The driver made in start is closed so that a new one can be built after switching to the
		// German locale.
		d.close();
		Locale.setDefault(Locale.GERMANY);
		try {
			d = new UserDriver();
			AnalysisParameters p = d.params;
			JTextField threshold = UserDriver.field(p, "<html>The minimum amplitude");
			d.type(threshold, "0,5");
			// Typing the field's own shown text back in proves that what it displays parses to the
			// same value.
			d.type(threshold, threshold.getText());
			assertEquals(0.5, p.getInterpolationPanel().getThreshold());

			JTextField from = UserDriver.field(p, "Set the frequency of the first");
			d.click(d.button("Harmonics"));
			d.type(from, "433,89");
			File props = new File(dir, "p.properties");
			d.click(d.button("Export Parameters"), UserDriver.choose(props));
			d.type(from, "100");
			d.click(d.button("Import Parameters"), UserDriver.choose(props));
			// The shown text after import is typed back, so the test covers both the import and
			// how the field displays the value.
			d.type(from, from.getText());
			assertEquals(433.89, p.getViewPanel().getFundamental());

			d.run(() -> combo(p, "Select the window function").setSelectedItem("Rife-Vincent II"));
			// Choosing Rife-Vincent II under this locale must give its second parameter the value
			// 60.
			assertEquals(60, p.getFFTparameter2Value());
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Sets every exported setting as a user does; sets 0 and 1 differ in each. */
	private void setAll(int k) throws Exception {
		// True for set 0 and false for set 1; every choice below branches on it.
		boolean a = k == 0;
		AnalysisParameters p = d.params;
		Container view = p.getViewPanel();
		AnalysisWindow w = p.getAnalysisWindow();
		Container win = w.getContentPane();
		// notes and harmonics while Spectrum is ticked, then the boxes
		d.run(() -> {
			d.button(a ? "Right" : "Left").doClick(0);
			tick(UserDriver.button(view, "Spectrum", 0), true);
			combo(view, "Select the temperament").setSelectedItem(a ? "Werckmeister III" : "Just");
		});
		d.type(UserDriver.field(view, "Set the frequency of A"), a ? "432" : "445");
		d.type(UserDriver.field(view, "Set the frequency of the first"), a ? "100" : "200");
		d.run(() -> {
			String[] boxes = {"Notes -", "Harmonics", "Decay", "Phase", "Input", "Window", "Frames", "Original", "Final", "Spectrum"};
			// Set 0 ticks the even-indexed boxes (Notes -, Decay, Input, Frames, Final) and clears
			// the others; set 1 does the reverse, so every box differs between the sets.
			for (int i = 0; i < boxes.length; i++) tick(UserDriver.button(view, boxes[i], 0), (i % 2 == 0) == a);
			UserDriver.tip(p, AbstractButton.class, a ? "Play from Mark1" : "Play from Mark2").doClick(0);
			UserDriver.tip(p, AbstractButton.class, a ? "Play to Mark2" : "Play to end of file").doClick(0);
			// Loop is ticked while the count is set, then left ticked only for set 0.
			tick(d.button("Loop"), true);
			spinner(p, "Set the number of times").setValue(a ? 3 : 7);
			tick(d.button("Loop"), a);
			UserDriver.tip(p, JSlider.class, "Use the slider").setValue(a ? 60 : 25);
			spinner(p, "Set the number of samples over").setValue(a ? 7 : 3);
			d.button(a ? "RMS" : "Avg.").doClick(0);
			UserDriver.button(p, a ? "Log Rel." : "Lin", 0).doClick(0);
			// Both sets pick Kaiser-Bessel so the alpha field typed next is present; set 1 then
			// moves on to Exponential.
			combo(p, "Select the window function").setSelectedItem("Kaiser-Bessel");
		});
		// Kaiser-Bessel alpha 5; the other set leaves alpha 2 behind and takes Exponential
		d.type(UserDriver.field(p, "The alpha value controls shape"), a ? "5" : "2");
		if (!a) {
			d.run(() -> combo(p, "Select the window function").setSelectedItem("Exponential"));
			d.type(UserDriver.field(p, "The tau value"), "3");
		}
		// CZT is selected so that its frequency fields take the typed values before FFT or DFT is
		// chosen at the end.
		d.run(() -> d.button("CZT").doClick(0));
		d.type(UserDriver.field(p, "Enter the end frequency"), a ? "300" : "250");
		d.type(UserDriver.field(p, "Enter the starting frequency"), a ? "200" : "150");
		d.type(UserDriver.field(p, "Enter the frequency step"), a ? "2" : "4");
		d.run(() -> {
			d.button(a ? "FFT" : "DFT").doClick(0);
			spinner(p, "Set the number of zero").setValue(a ? 100 : 20);
			tick(d.button("Filter DC"), a);
			(a ? d.button("Log FS") : UserDriver.button(p, "Log Rel.", 1)).doClick(0);
			// sync first: set 0 zooms both wave panels together, set 1 moves both panels' marks
			tick(UserDriver.button(win, "sync zoom", 0), a);
			tick(UserDriver.button(win, "sync marks", 0), !a);
			UserDriver.marks(w.getFtInputPanel(), a ? 1000 : 1500, a ? 2000 : 2600);
			if (a) UserDriver.marks(w.getDecayInputPanel(), 500, 6000);
			d.button(a ? "STFT" : "Averaged").doClick(0);
		});
		// Frames and step are typed after the marks and the STFT or Averaged choice are set.
		d.type(UserDriver.field(p, "Set the number of analysis frames"), a ? "5" : "3");
		d.type(UserDriver.field(p, "Set the step size"), a ? "300" : "200");
		// a spectrum to zoom and pan
		d.click(d.button("Do Transform"));
		// Waits for the transform so the zoom and pan below act on a finished spectrum.
		d.waitForTransform();
		d.run(() -> {
			AnalyWavePanel ft = w.getFtInputPanel().getWavePanel(), decay = w.getDecayInputPanel().getWavePanel();
			ft.setInputYMag(a ? 20 : 40);
			ft.getZoomPanPanel().setSliderValue(a ? 30 : 20);
			ft.getZoomPanPanel().setScrollValue(a ? 2000 : 1000);
			decay.setInputYMag(a ? 30 : 10);
			// Set 0 leaves the decay panel's zoom and pan to follow the FT panel through sync
			// zoom; set 1, unsynced, sets them directly.
			if (!a) decay.getZoomPanPanel().setSliderValue(10);
			if (!a) decay.getZoomPanPanel().setScrollValue(500);
			w.getSpectrumPanel().getSpectrumYMagPanel().setSliderValue(a ? 30 : 10);
			w.getSpectrumZoomPanel().setSliderValue(a ? 20 : 10);
			w.getSpectrumZoomPanel().setScrollValue(a ? 300 : 100);
			spinner(win, "Frames shown a second").setValue(a ? 12.0 : 3.0);
		});
	}

	/** The settings held behind the controls, each set differently by setAll(0) and setAll(1). */
	private Map<String, Object> values() throws Exception {
		return UserDriver.onEdt(() -> {
			AnalysisParameters p = d.params;
			AnalyViewPanel v = p.getViewPanel();
			AnalysisWindow w = p.getAnalysisWindow();
			AnalyInputPanel ft = w.getFtInputPanel(), decay = w.getDecayInputPanel();
			Map<String, Object> s = new LinkedHashMap<>();
			s.put("A", v.getFreqA());
			s.put("harmonics from", v.getFundamental());
			// C#4 of the temperament and A that the note lines use
			s.put("note", v.getTemperaments().getNoteFrequency(61));
			s.put("window parameter", p.getFFTparameter1Value());
			// A hash stands in for the whole sample array, so Kaiser-Bessel with alpha 5 and
			// Exponential with tau 3 give different entries.
			s.put("window values", Arrays.hashCode(p.getFFTWindowFunction()));
			s.put("FT type", p.getFTtype());
			// Start, end, step and bin count together, so a restored step is checked along with
			// the frequencies.
			s.put("CZT", List.of(p.getCZTf0(), p.getCZTfN(), p.getCZTdeltaF(), p.getCZTnF()));
			s.put("scale", p.getFtLinLog());
			s.put("combine", p.getFTcombine());
			s.put("frames", p.getFtNframes());
			s.put("step", p.getFtStepSamples());
			s.put("FT marks", List.of(ft.getMark1Samples(), ft.getMark2Samples()));
			s.put("decay marks", List.of(decay.getMark1Samples(), decay.getMark2Samples()));
			for (AnalyInputPanel in : List.of(ft, decay)) {
				AnalyWavePanel wp = in.getWavePanel();
				String name = in == ft ? "FT " : "decay ";
				s.put(name + "Y", wp.getInputYMag());
				s.put(name + "zoom", wp.getZoomPanPanel().getSliderValue());
				s.put(name + "pan", wp.getZoomPanPanel().getScrollValue());
				// Both sync boxes of each panel, for set 0's zoom sync and set 1's mark sync.
				s.put(name + "sync", List.of(wp.getQuickPanel().isZoomSynced(), wp.getQuickPanel().isMarkSynced()));
			}
			s.put("spectrum Y", w.getSpectrumPanel().getSpectrumYMagPanel().getSliderValue());
			s.put("spectrum zoom", w.getSpectrumZoomPanel().getSliderValue());
			s.put("spectrum pan", w.getSpectrumZoomPanel().getScrollValue());
			// Set in setAll through the Frames shown a second spinner.
			s.put("video speed", w.getVideoPanel().getSpeed());
			return s;
		});
	}

	/** What the panel shows: buttons, fields and spinners (numbers as numbers), boxes, sliders, labels. */
	private List<String> widgets() throws Exception {
		return UserDriver.onEdt(() -> {
			List<String> out = new ArrayList<>();
			AnalysisParameters p = d.params;
			// the view panel's enabled states follow the order of the clicks
			for (JToggleButton b : UserDriver.findAll(p, JToggleButton.class, b -> true))
				out.add(b.getText() + " " + b.isSelected() + enabled(b));
			for (JTextField f : UserDriver.findAll(p, JTextField.class, f -> true)) {
				// Fields whose text parses are compared as numbers, so differently formatted
				// displays of the same value still match; text that does not parse (NaN) is
				// compared as it is.
				double x = Utils.parseLocalDouble(f.getText());
				out.add((Double.isNaN(x) ? f.getText() : x) + " " + f.isVisible() + enabled(f));
			}
			for (JComboBox<?> c : UserDriver.findAll(p, JComboBox.class, c -> true)) out.add("" + c.getSelectedItem());
			for (JSlider s : UserDriver.findAll(p, JSlider.class, s -> true)) out.add("" + s.getValue());
			for (JLabel l : UserDriver.findAll(p, JLabel.class, l -> true)) out.add(l.getText());
			return out;
		});
	}

	private String enabled(JComponent c) {
		// Controls inside the view panel add no enabled state, because theirs depends on the order
		// of the clicks; all other controls append their enabled flag.
		return SwingUtilities.isDescendingFrom(c, d.params.getViewPanel()) ? "" : " " + c.isEnabled();
	}

	// on the event thread: clicks the box if it is not as wanted
	private static void tick(AbstractButton b, boolean on) {
		// doClick runs the action listeners as a user's click would, and clicking only when the
		// state differs makes repeated calls harmless.
		if (b.isSelected() != on) b.doClick(0);
	}

	private static JSpinner spinner(Container root, String tipStart) {
		return UserDriver.tip(root, JSpinner.class, tipStart);
	}

	private static JComboBox<?> combo(Container root, String tipStart) {
		return UserDriver.tip(root, JComboBox.class, tipStart);
	}
}
