package roundtrip;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the program as a user does: builds FRTmain, clicks its buttons, types into its fields and
 * answers its file choosers and message dialogs. Also writes the WAV files the tests open.
 */
class UserDriver {
	final FRTmain main;
	final AnalysisParameters params;
	/** Texts of the message dialogs answered so far. */
	final List<String> messages = new ArrayList<>();

	UserDriver() throws Exception {
		main = onEdt(() -> {
			FRTmain m = new FRTmain();
			m.setVisible(true);
			return m;
		});
		params = main.getAnalysisParams();
	}

	static <T> T onEdt(Callable<T> c) throws Exception {
		Object[] out = new Object[1];
		Exception[] err = new Exception[1];
		SwingUtilities.invokeAndWait(() -> {
			try {
				out[0] = c.call();
			} catch (Exception e) {
				err[0] = e;
			}
		});
		if (err[0] != null) throw err[0];
		@SuppressWarnings("unchecked")
		T t = (T) out[0];
		return t;
	}

	static void run(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** Closes every window, as quitting would. */
	void close() throws Exception {
		run(() -> {
			for (Window w : Window.getWindows()) w.dispose();
		});
	}

	/** The first component of the type under root that passes the test, searched depth first. */
	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		List<T> all = findAll(root, type, test);
		if (all.isEmpty()) throw new AssertionError("no " + type.getSimpleName() + " found");
		return all.get(0);
	}

	static <T extends Component> List<T> findAll(Container root, Class<T> type, Predicate<T> test) {
		List<T> out = new ArrayList<>();
		collect(root, type, test, out);
		return out;
	}

	private static <T extends Component> void collect(Container c, Class<T> type, Predicate<T> test, List<T> out) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) out.add(type.cast(child));
			if (child instanceof Container) collect((Container) child, type, test, out);
		}
	}

	/** The index-th button (counting from 0) whose text is text, e.g. the second "Mark1". */
	static AbstractButton button(Container root, String text, int index) {
		return findAll(root, AbstractButton.class, b -> text.equals(b.getText())).get(index);
	}

	AbstractButton button(String text) {
		return button(params, text, 0);
	}

	/** The text field whose tool tip starts with tipStart. */
	static JTextField field(Container root, String tipStart) {
		return tip(root, JTextField.class, tipStart);
	}

	/** On the event thread: moves the marks as the end of a mouse drag does. */
	static void marks(AnalyInputPanel in, int m1, int m2) {
		in.setMark1Samples(m1);
		in.setMark2Samples(m2);
		in.markMovedActions();
	}

	/** The component of the type whose tool tip starts with tipStart. */
	static <T extends JComponent> T tip(Container root, Class<T> type, String tipStart) {
		return find(root, type, c -> c.getToolTipText() != null && c.getToolTipText().startsWith(tipStart));
	}

	/** The component as it paints now. */
	static BufferedImage paint(Component c) throws Exception {
		return onEdt(() -> {
			BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			c.paint(g);
			g.dispose();
			return img;
		});
	}

	/** Clicks the button; each answer then handles one dialog that the click brings up, in order. */
	void click(AbstractButton b, Answer... answers) throws Exception {
		SwingUtilities.invokeLater(b::doClick);
		for (Answer a : answers) answer(a);
		idle();
	}

	/** Types text into the field and leaves it, which fires its focus listeners; answers follow. */
	void type(JTextField f, String text, Answer... answers) throws Exception {
		SwingUtilities.invokeLater(() -> {
			f.setText(text);
			for (FocusListener l : f.getFocusListeners()) l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
		});
		for (Answer a : answers) answer(a);
		idle();
	}

	interface Answer {
		void handle(JDialog d) throws Exception;
	}

	/** Chooses the file in a file chooser and approves it. */
	static Answer choose(File f) {
		return d -> {
			JFileChooser fc = find(d.getContentPane(), JFileChooser.class, x -> true);
			fc.setSelectedFile(f);
			fc.approveSelection();
		};
	}

	/** Closes a message or confirm dialog with the given option, keeping its text. */
	Answer option(int option) {
		return d -> {
			JOptionPane p = find(d.getContentPane(), JOptionPane.class, x -> true);
			messages.add(String.valueOf(p.getMessage()));
			p.setValue(option);
		};
	}

	/** Closes a message dialog with OK, keeping its text. */
	Answer ok() {
		return option(JOptionPane.OK_OPTION);
	}

	private void answer(Answer a) throws Exception {
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			try {
				found[0] = onEdt(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
					return null;
				});
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return found[0] != null;
		}, 10000);
		run(() -> {
			try {
				a.handle(found[0]);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		waitFor(() -> !found[0].isShowing(), 10000);
	}

	/** Waits until the event queue has run what is in it now. */
	static void idle() throws Exception {
		run(() -> { });
		Thread.sleep(50);
		run(() -> { });
	}

	static void waitFor(BooleanSupplier done, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Thread.sleep(20);
		}
	}

	/** Waits for a running transform to finish. */
	void waitForTransform() throws Exception {
		waitFor(() -> !params.isFTrunning() && button("Do Transform").isEnabled(), 60000);
		idle();
	}

	/** The Results area's text. */
	String results() throws Exception {
		return onEdt(() -> find(params, javax.swing.JTextArea.class, a -> a.getToolTipText() != null
				&& a.getToolTipText().startsWith("The result")).getText());
	}

	/** Writes a PCM WAV; samples[channel][frame] in integer sample units. */
	static File wav(File f, int rate, int bits, double[][] samples) throws Exception {
		int channels = samples.length;
		int frames = samples[0].length;
		int bytes = bits / 8;
		byte[] data = new byte[frames * channels * bytes];
		int k = 0;
		for (int i = 0; i < frames; i++) {
			for (int c = 0; c < channels; c++) {
				long v = Math.round(samples[c][i]);
				if (bits == 8) v += 128;
				for (int b = 0; b < bytes; b++) data[k++] = (byte) (v >> (8 * b));
			}
		}
		AudioFormat fmt = new AudioFormat(rate, bits, channels, bits > 8, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), fmt, frames),
				AudioFileFormat.Type.WAVE, f);
		return f;
	}

	/** A sine of the given peak and frequency, frames long at the rate. */
	static double[] sine(double peak, double freq, int rate, int frames) {
		double[] s = new double[frames];
		for (int i = 0; i < frames; i++) s[i] = peak * Math.sin(2 * Math.PI * freq * i / rate);
		return s;
	}

	/** Opens the file through the Open button's chooser. */
	void open(File f) throws Exception {
		click(button("Open"), choose(f));
	}
}
