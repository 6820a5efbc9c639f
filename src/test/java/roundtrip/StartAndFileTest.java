/*
 * Drives the program through UserDriver in the same way a user would, then checks the state behind
 * the screen. The tests cover starting it, opening a WAV, rereading another channel, the file info
 * dialog, the sample sizes it reads and refuses, and the marks, zoom and close box of the analysis
 * window. Each test but the start test makes its own driver in d, and closeAll tears down whatever
 * the test left open. The helpers write test WAVs into the per-test temp directory, compare waves
 * by spot samples, and list the showing windows on the event thread.
 */
package roundtrip;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, open, reread, file info and the analysis window's own controls. */
class StartAndFileTest {
	/**
	 * N frames at RATE give 0.5 s, which the Info test expects as 500.000 ms.
	 */
	static final int RATE = 44100, N = 22050;

	@TempDir
	File dir;
	UserDriver d;

	@AfterEach
	void closeAll() throws Exception {
		// startShowsBothTabs calls main without a driver, so d stays null and every window is
		// disposed on the event thread instead.
		if (d != null) d.close();
		else UserDriver.run(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** 16-bit stereo: 440 Hz on the left, 1 kHz on the right. */
	File stereo() throws Exception {
		return UserDriver.wav(new File(dir, "stereo.wav"), RATE, 16,
				new double[][] { UserDriver.sine(10000, 440, RATE, N), UserDriver.sine(10000, 1000, RATE, N) });
	}

	static void assertWave(double[] expected, double[] read) {
		assertEquals(expected.length, read.length);
		// Checks every 97th sample (0, 97, 194, …); expected values are rounded because the file
		// stores whole numbers, so the read value must match the rounded one exactly.
		for (int i = 0; i < read.length; i += 97) assertEquals(Math.round(expected[i]), read[i], 1e-9, "sample " + i);
	}

	static List<Window> showing(Class<?> type) throws Exception {
		return UserDriver.onEdt(() -> {
			List<Window> out = new ArrayList<>();
			// Window.getWindows also lists hidden and disposed windows, so isShowing keeps only
			// the visible ones.
			for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) out.add(w);
			return out;
		});
	}

	void assertDataButtons(boolean enabled) {
		// These buttons need loaded data; they are on after a good open and off after a refused
		// file or a closed window.
		for (String b : new String[] { "Info", "\u25ba", "Do Transform" })
			assertEquals(enabled, d.button(b).isEnabled(), b);
	}

	@Test
	void startShowsBothTabs() throws Exception {
		FRTmain.main(new String[0]);
		// main may show its frame later, so this polls for up to 10 s; the lambda cannot throw
		// checked exceptions, hence the AssertionError wrapper.
		UserDriver.waitFor(() -> {
			try {
				return !showing(FRTmain.class).isEmpty();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
		FRTmain m = (FRTmain) showing(FRTmain.class).get(0);
		JTabbedPane tabs = UserDriver.find(m.getContentPane(), JTabbedPane.class, t -> true);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Analysis", tabs.getTitleAt(0));
		// assertSame requires the tab to hold the very panel object the frame returns, not an
		// equal copy.
		assertSame(m.getAnalysisParams(), tabs.getComponentAt(0));
		assertEquals("Synthesis", tabs.getTitleAt(1));
		assertSame(m.getSynthParams(), tabs.getComponentAt(1));
	}

	@Test
	void openReadsLeftAndBadFileLeavesNoWindow() throws Exception {
		d = new UserDriver();
		File f = stereo();
		d.open(f);
		AnalysisWindow win = d.params.getAnalysisWindow();
		assertTrue(win.isShowing());
		// The window's FT input panel must share the same RawWavFile object as the parameters.
		assertSame(d.params.getRawWave(), win.getFtInputPanel().getRawWave());
		// Without Right pressed, the left channel (440 Hz) is read.
		assertWave(UserDriver.sine(10000, 440, RATE, N), d.params.getRawWave().getAudioLin());
		assertTrue(d.results().contains("Input file: " + f.getAbsolutePath()), d.results());
		assertTrue(d.results().contains("Channel: 0"), d.results());
		assertDataButtons(true);

		// a text file named .wav: a message, the old window gone, no new one, data buttons off
		File bad = new File(dir, "x.wav");
		Files.writeString(bad.toPath(), "this is not a wave\n");
		d.click(d.button("Open"), UserDriver.choose(bad), d.ok());
		// Exactly one message is expected for the refused file, and it names that file.
		assertEquals(1, d.messages.size());
		assertTrue(d.messages.get(0).contains("x.wav"), d.messages.get(0));
		assertTrue(showing(AnalysisWindow.class).isEmpty());
		assertDataButtons(false);
		assertFalse(d.button("Reread").isEnabled());
	}

	@Test
	void rereadWithRightReadsChannel1() throws Exception {
		d = new UserDriver();
		d.open(stereo());
		AnalysisWindow old = d.params.getAnalysisWindow();
		// Right only takes effect once Reread reads the file again, which replaces the window.
		d.click(d.button("Right"));
		d.click(d.button("Reread"));
		assertTrue(d.results().contains("Channel: 1"), d.results());
		assertWave(UserDriver.sine(10000, 1000, RATE, N), d.params.getRawWave().getAudioLin());
		// one window, the new one, showing the new wave
		assertEquals(List.of(d.params.getAnalysisWindow()), showing(AnalysisWindow.class));
		assertNotSame(old, d.params.getAnalysisWindow());
		assertSame(d.params.getRawWave(), d.params.getAnalysisWindow().getFtInputPanel().getRawWave());
	}

	@Test
	void infoShowsTheFile() throws Exception {
		d = new UserDriver();
		File f = stereo();
		d.open(f);
		d.click(d.button("Info"));
		List<Window> infos = showing(FileInfo.class);
		assertEquals(1, infos.size());
		List<String> labels = new ArrayList<>();
		for (JLabel l : UserDriver.findAll(((FileInfo) infos.get(0)).getContentPane(), JLabel.class, l -> true))
			labels.add(l.getText());
		assertEquals(f.getAbsolutePath(), row(labels, "File:"));
		assertEquals("44100 Hz", row(labels, "Sample rate:"));
		assertEquals("16", row(labels, "Bits per sample:"));
		assertEquals("2", row(labels, "Channels:"));
		assertEquals("22050", row(labels, "Frames:"));
		// 22050 / 44100 = 0.5 s = 500.000 ms; String.format uses the default locale, so the
		// decimal sign matches the label's.
		assertEquals(String.format("%.3f ms", 500.0), row(labels, "Duration:"));
	}

	/** The value label after the name label. */
	static String row(List<String> labels, String name) {
		// Labels come in component order with each value right after its name; indexOf takes the
		// first match.
		int i = labels.indexOf(name);
		assertTrue(i >= 0, name + " missing in " + labels);
		return labels.get(i + 1);
	}

	/** 8/24/32-bit channels come out signed; mono reads channel 0 with Right; float WAV is refused. */
	@Test
	void readsSampleSizesMonoAndRefusesFloat() throws Exception {
		d = new UserDriver();
		// Pressed once before the loop, so Right holds for every open below, the mono file
		// included.
		d.click(d.button("Right"));
		for (int bits : new int[] { 8, 24, 32 }) {
			// 80 % of full scale, e.g. 2^7 × 0.8 = 102.4 for 8 bits, so no sample clips.
			double peak = Math.pow(2, bits - 1) * 0.8;
			double[] right = UserDriver.sine(-peak, 1000, RATE, 4000);
			d.open(UserDriver.wav(new File(dir, bits + ".wav"), RATE, bits,
					new double[][] { UserDriver.sine(peak, 440, RATE, 4000), right }));
			RawWavFile raw = d.params.getRawWave();
			assertEquals(1, raw.getChannelActuallyRead(), bits + " bits");
			assertWave(right, raw.getAudioLin());
			// Full scale is 2^(bits-1), e.g. 128 for 8 bits and 8388608 for 24 bits.
			assertEquals(Math.pow(2, bits - 1), raw.getMaxAbsSample(), bits + " bits");
			double max = 0;
			// The expected amplitude is the largest rounded absolute sample of the right channel.
			for (double s : right) max = Math.max(max, Math.abs(Math.round(s)));
			assertEquals(max, raw.getAbsMaxAmplitude(), bits + " bits");
		}

		double[] mono = UserDriver.sine(10000, 440, RATE, 4000);
		d.open(UserDriver.wav(new File(dir, "mono.wav"), RATE, 16, new double[][] { mono }));
		// A mono file has no channel 1, so even with Right on, channel 0 is read.
		assertTrue(d.results().contains("Channel: 0"), d.results());
		assertWave(mono, d.params.getRawWave().getAudioLin());

		// One 32-bit float channel, 4-byte frames, little-endian; the 4000 zero bytes make the
		// 1000 frames given below.
		AudioFormat fmt = new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, RATE, 32, 1, 4, RATE, false);
		File flt = new File(dir, "float.wav");
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[4000]), fmt, 1000),
				AudioFileFormat.Type.WAVE, flt);
		d.click(d.button("Open"), UserDriver.choose(flt), d.ok());
		assertEquals(1, d.messages.size());
		assertTrue(showing(AnalysisWindow.class).isEmpty());
		assertDataButtons(false);
	}

	static void mouse(Component c, int id, int x) throws Exception {
		// Events land at half the component's height with button 1 held and a click count of 1.
		UserDriver.run(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
				InputEvent.BUTTON1_DOWN_MASK, x, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1)));
	}

	static void drag(Component c, int from, int to) throws Exception {
		mouse(c, MouseEvent.MOUSE_PRESSED, from);
		// A midway drag event comes before the final one, so the handler sees a real movement.
		mouse(c, MouseEvent.MOUSE_DRAGGED, (from + to) / 2);
		mouse(c, MouseEvent.MOUSE_DRAGGED, to);
		mouse(c, MouseEvent.MOUSE_RELEASED, to);
	}

	@Test
	void marksZoomPanSyncAndClose() throws Exception {
		d = new UserDriver();
		d.open(stereo());
		AnalysisWindow win = d.params.getAnalysisWindow();
		AnalyInputPanel ft = win.getFtInputPanel(), decay = win.getDecayInputPanel();
		AnalyWavePanel wave = win.getftWavePanel();
		JPanel canvas = UserDriver.tip(wave, JPanel.class, "Click or drag");
		UserDriver.waitFor(() -> canvas.getWidth() > 0, 5000);
		int w = canvas.getWidth();
		// Samples per pixel at full view, e.g. 44.1 for a 500-pixel canvas.
		double perPixel = (double) N / w;

		// dragging from Mark2 (sample 1000) to the middle moves Mark2 only; no sync yet
		drag(canvas, (int) (1000 / perPixel) + 1, w / 2);
		assertEquals(0, ft.getMark1Samples());
		assertEquals(N / 2, ft.getMark2Samples(), perPixel + 1);
		// With sync off, the decay input keeps its default Mark2 of N - 1.
		assertEquals(N - 1, decay.getMark2Samples());

		// with sync marks on, moving Mark1 moves both marks of the decay input too
		d.click(UserDriver.button(wave, "sync marks", 0));
		drag(canvas, 1, w / 4);
		assertEquals(N / 4, ft.getMark1Samples(), perPixel + 1);
		assertEquals(ft.getMark1Samples(), decay.getMark1Samples());
		assertEquals(ft.getMark2Samples(), decay.getMark2Samples());

		// zoom 8x, pan to the middle: the middle of the panel is now sample N/2 + N/16
		AnalyZoomPanPanel zp = wave.getZoomPanPanel();
		UserDriver.run(() -> {
			// The scroll value is the first visible sample; at 8x zoom N/8 samples are visible, so
			// the middle pixel lies N/16 (1378) past N/2.
			zp.setSliderValue(30);
			zp.setScrollValue(N / 2);
		});
		assertEquals(N / 2, zp.getScrollValue());
		mouse(canvas, MouseEvent.MOUSE_PRESSED, w / 2);
		mouse(canvas, MouseEvent.MOUSE_RELEASED, w / 2);
		// The zoom divides samples per pixel by 8, so the tolerance shrinks with it.
		assertEquals(N / 2 + N / 16, ft.getMark2Samples(), perPixel / 8 + 2);

		// the close box disables the data buttons
		UserDriver.run(() -> win.dispatchEvent(new WindowEvent(win, WindowEvent.WINDOW_CLOSING)));
		UserDriver.idle();
		assertFalse(win.isShowing());
		assertDataButtons(false);
	}
}
