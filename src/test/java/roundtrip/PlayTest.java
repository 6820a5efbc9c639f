package roundtrip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Playing the wave through the stand-in sound device of stubs/asound.conf, which writes what is
 * played to a raw file: mono, signed 16 bit little endian, no header.
 */
class PlayTest {
	static final File RAW = new File("/tmp/roundtrip-sound.raw");
	static final String PLAY = "\u25ba", PAUSE = "\u23f8";
	static final int RATE = 44100;

	@TempDir
	File dir;
	UserDriver d;
	double[] wave = UserDriver.sine(20000, 440, RATE, RATE);
	AbstractButton play, stop;
	JSlider volume;

	@BeforeEach
	void open() throws Exception {
		d = new UserDriver();
		d.open(UserDriver.wav(new File(dir, "sine.wav"), RATE, 16, new double[][] { wave }));
		play = tipped(AbstractButton.class, "Play or pause");
		stop = tipped(AbstractButton.class, "Stop the sound");
		volume = tipped(JSlider.class, "Use the slider");
	}

	@AfterEach
	void close() throws Exception {
		d.close();
	}

	<T extends JComponent> T tipped(Class<T> type, String tipStart) {
		return UserDriver.tip(d.params, type, tipStart);
	}

	AnalyInputPanel ftInput() {
		return d.params.getAnalysisWindow().getFtInputPanel();
	}

	/** Waits until the stand-in holds n samples and playing has ended; returns them. */
	short[] played(int n) throws Exception {
		UserDriver.waitFor(() -> RAW.length() == 2L * n && PLAY.equals(play.getText()) && ftInput().getAudioCursor() == -1, 10000);
		short[] s = new short[n];
		ByteBuffer.wrap(Files.readAllBytes(RAW.toPath())).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
		return s;
	}

	/** The file's samples from..to-1. */
	short[] expected(int from, int to) {
		short[] s = new short[to - from];
		for (int i = from; i < to; i++) s[i - from] = (short) Math.round(wave[i]);
		return s;
	}

	static double rms(short[] s) {
		double sum = 0;
		for (short v : s) sum += (double) v * v;
		return Math.sqrt(sum / s.length);
	}

	/** Whether the wave panel paints any red (the audio cursor). */
	static boolean hasRed(AnalyWavePanel p) throws Exception {
		BufferedImage img = UserDriver.paint(UserDriver.tip(p, JPanel.class, "Click or drag"));
		for (int x = 0; x < img.getWidth(); x++)
			for (int y = 0; y < img.getHeight(); y++)
				if (img.getRGB(x, y) == Color.RED.getRGB()) return true;
		return false;
	}

	@Test
	void playPauseResumeStop() throws Exception {
		// zoom the FT input in and pan it away from the start
		AnalyZoomPanPanel zoom = ftInput().getWavePanel().getZoomPanPanel();
		UserDriver.run(() -> {
			zoom.setSliderValue(50);
			zoom.setScrollValue(30000);
		});
		UserDriver.run(() -> volume.setValue(100));
		RAW.delete();
		d.click(play);
		// pause as soon as the audio cursor shows (the stand-in ends the sound about 0.5 s after the start)
		UserDriver.waitFor(() -> ftInput().getAudioCursor() >= 0, 5000);
		d.click(play);
		assertEquals(PLAY, play.getText());
		// the cursor stays while paused; the view has panned to it and the wave draws it
		int cursor = ftInput().getAudioCursor();
		int first = zoom.getScrollValue();
		assertTrue(cursor >= first && cursor < first + RATE / zoom.getZoom(), cursor + " not in view from " + first);
		assertTrue(hasRed(ftInput().getWavePanel()));
		// resume, then Stop: cursor reset, clip closed with the whole file played
		d.click(play);
		assertEquals(PAUSE, play.getText());
		d.click(stop);
		assertEquals(-1, ftInput().getAudioCursor());
		assertEquals(PLAY, play.getText());
		assertFalse(stop.isEnabled());
		assertArrayEquals(expected(0, RATE), played(RATE));

		// Volume 10: played to the end by itself, about -20 dB lower
		UserDriver.run(() -> volume.setValue(10));
		RAW.delete();
		d.click(play);
		double dB = 20 * Math.log10(rms(played(RATE)) / rms(expected(0, RATE)));
		assertEquals(-20, dB, 0.5);
	}

	@Test
	void marksLoopAndVolumeZero() throws Exception {
		UserDriver.run(() -> {
			volume.setValue(100);
			UserDriver.marks(ftInput(), 10000, 12000);
		});
		d.click(tipped(AbstractButton.class, "Play from Mark1"));
		d.click(tipped(AbstractButton.class, "Play to Mark2"));
		RAW.delete();
		d.click(play);
		short[] once = expected(10000, 12000);
		assertArrayEquals(once, played(once.length));

		// Loop 3 times: the same samples three times over
		d.click(d.button("Loop"));
		UserDriver.run(() -> tipped(JSpinner.class, "Set the number of times").setValue(3));
		RAW.delete();
		d.click(play);
		short[] thrice = played(3 * once.length);
		for (int k = 0; k < 3; k++)
			assertArrayEquals(once, Arrays.copyOfRange(thrice, k * once.length, (k + 1) * once.length));

		// Volume 0 with the clip's gain control in use: no error, next to nothing played
		UserDriver.run(() -> volume.setValue(0));
		RAW.delete();
		d.click(play);
		for (short v : played(3 * once.length)) assertTrue(Math.abs(v) <= 3, "sample " + v);
	}
}
