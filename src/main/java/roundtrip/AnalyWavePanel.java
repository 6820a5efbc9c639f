package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.function.DoubleUnaryOperator;
import java.util.function.IntToDoubleFunction;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Draws the wave of an input panel in its zoomed and panned view, with the marks and the audio
 * cursor. The FT input adds the window function, the windowed (final) wave and the frames of an
 * averaged or STFT transform; the decay input adds the averaged wave and its fitted line. Around
 * the drawing sit the zoom/pan bar, the Y magnification slider and the sync boxes.
 */
class AnalyWavePanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisWindow win;
	private AnalysisParameters params;
	private AnalyInputPanel input;

	// the drawing area
	private WaveCanvas canvas = new WaveCanvas();
	private String canvasTip = "Click or drag to move the nearer mark";

	private AnalyZoomPanPanel zoomPanPanel;
	private AnalyYMagPanel yMagPanel;
	private AnalyQuickPanel quickPanel;

	// true while this panel copies the zoom of the other one, so it does not copy it back
	private boolean followingZoom = false;
	// the mark (1 or 2) that the mouse moves since the last press
	private int draggedMark = 1;

	private static final Color originalColor = Color.BLUE;
	private static final Color windowColor = new Color(0, 150, 0);
	private static final Color finalColor = new Color(200, 0, 200);
	private static final Color framesColor = new Color(220, 120, 0);
	private static final Color currentFrameFill = new Color(255, 200, 0, 70);
	private static final Color avgColor = new Color(0, 150, 0);
	private static final Color fitColor = Color.MAGENTA;
	private static final Color cursorColor = Color.RED;
	private static final Color gridColor = Color.LIGHT_GRAY;

	AnalyWavePanel(AnalysisWindow win, AnalysisParameters params, AnalyInputPanel input) {
		this.win = win;
		this.params = params;
		this.input = input;

		quickPanel = new AnalyQuickPanel(win);
		yMagPanel = new AnalyYMagPanel(new Runnable() {
			public void run() {
				canvas.repaint();
			}
		});
		zoomPanPanel = new AnalyZoomPanPanel(new Runnable() {
			public void run() {
				zoomPanChanged();
			}
		});

		canvas.setToolTipText(canvasTip);
		canvas.setBackground(Color.WHITE);
		canvas.setPreferredSize(new Dimension(600, 120));
		canvas.setMinimumSize(new Dimension(100, 40));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				int s = canvas.sampleAt(e.getX());
				if (Math.abs(s - AnalyWavePanel.this.input.getMark1Samples())
						<= Math.abs(s - AnalyWavePanel.this.input.getMark2Samples()))
					draggedMark = 1;
				else
					draggedMark = 2;
				moveMark(s);
			}
			public void mouseDragged(MouseEvent e) {
				moveMark(canvas.sampleAt(e.getX()));
			}
		};
		canvas.addMouseListener(mouse);
		canvas.addMouseMotionListener(mouse);

		setLayout(new BorderLayout());
		add(canvas, BorderLayout.CENTER);
		add(yMagPanel, BorderLayout.WEST);
		JPanel bottom = new JPanel(new BorderLayout());
		bottom.add(zoomPanPanel, BorderLayout.CENTER);
		bottom.add(quickPanel, BorderLayout.EAST);
		add(bottom, BorderLayout.SOUTH);

		inputPanLimits();
	}

	int getInputYMag() { return yMagPanel.getSliderValue(); }
	void setInputYMag(int m) { yMagPanel.setSliderValue(m); }
	AnalyZoomPanPanel getZoomPanPanel() { return zoomPanPanel; }
	AnalyQuickPanel getQuickPanel() { return quickPanel; }

	void inputPanLimits() {
		zoomPanPanel.setPanLimits(input.getRawWave().getFrameLength(), visibleLength());
	}

	/**
	 * Pans so that the sample is the first one shown, unless it is in view already. The audio
	 * cursor thread calls this, so the Swing work is passed to the event thread.
	 */
	void goToSample(final int sample) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				int start = visibleStart();
				int vis = visibleLength();
				if (sample < start || sample >= start + vis) {
					int n = input.getRawWave().getFrameLength();
					zoomPanPanel.setScrollValue(Math.max(0, Math.min(sample, n - vis)));
				}
			}
		});
	}

	// number of samples in view at the current zoom
	private int visibleLength() {
		int n = input.getRawWave().getFrameLength();
		int vis = (int) Math.round(n / zoomPanPanel.getZoom());
		return Math.max(1, Math.min(n, vis));
	}

	// first sample in view
	private int visibleStart() {
		int n = input.getRawWave().getFrameLength();
		return Math.max(0, Math.min(zoomPanPanel.getScrollValue(), n - visibleLength()));
	}

	private void zoomPanChanged() {
		inputPanLimits();
		canvas.repaint();
		if (!followingZoom && quickPanel.isZoomSynced()) {
			AnalyInputPanel other = input.getOtherInputPanel();
			if (other != null) other.getWavePanel().followZoom(zoomPanPanel.getSliderValue(), zoomPanPanel.getScrollValue());
		}
	}

	// takes over the zoom and pan of the other wave panel
	private void followZoom(int slider, int scroll) {
		followingZoom = true;
		zoomPanPanel.setSliderValue(slider);
		zoomPanPanel.setScrollValue(scroll);
		followingZoom = false;
	}

	/**
	 * Moves the mark chosen on the press to the sample, keeping Mark1 below Mark2 and both inside
	 * the wave.
	 */
	private void moveMark(int sample) {
		int n = input.getRawWave().getFrameLength();
		int s = Math.max(0, Math.min(sample, n - 1));
		if (draggedMark == 1) {
			int m = Math.max(0, Math.min(s, input.getMark2Samples() - 1));
			if (m == input.getMark1Samples()) return;
			input.setMark1Samples(m);
		} else {
			int m = Math.min(n - 1, Math.max(s, input.getMark1Samples() + 1));
			if (m == input.getMark2Samples()) return;
			input.setMark2Samples(m);
		}
		input.markMovedActions();
	}

	private class WaveCanvas extends JPanel {
		private static final long serialVersionUID = 1L;

		// view of the current paint
		private int start, vis, w, h;

		private double xOf(double sample) { return (sample - start) * (double) w / vis; }

		int sampleAt(int x) {
			int width = Math.max(1, getWidth());
			return visibleStart() + (int) Math.floor((double) x * visibleLength() / width);
		}

		protected void paintComponent(Graphics g0) {
			super.paintComponent(g0);
			Graphics2D g = (Graphics2D) g0.create();
			RawWavFile raw = input.getRawWave();
			final double[] wave = raw.getAudioLin();
			AnalyViewPanel view = params.getViewPanel();
			w = Math.max(1, getWidth());
			h = Math.max(1, getHeight());
			start = visibleStart();
			vis = visibleLength();
			int mark1 = input.getMark1Samples();
			int mark2 = input.getMark2Samples();

			double fullScale = raw.getMaxAbsSample();
			if (fullScale <= 0) fullScale = 1;
			final double scale = yMagPanel.getMagnification() * (h / 2.0) / fullScale;
			DoubleUnaryOperator yWave = v -> h / 2.0 - v * scale;

			g.setColor(gridColor);
			g.drawLine(0, h / 2, w, h / 2);

			if (input.isFtInput()) {
				final double[] window = params.getFFTWindowFunction();
				int winLen = window == null ? 0 : Math.min(window.length, input.getWindowSize());
				boolean stft = params.getFTcombine() == AnalysisParameters.FTcombine.STFT;
				boolean framed = stft || params.getFTcombine() == AnalysisParameters.FTcombine.FTaveraged;
				int nFrames = params.getFtNframes();
				int step = params.getFtStepSamples();
				int size = input.getWindowSize();
				int current = win.getCurrentVideoFrame();

				// the STFT frame on show, behind everything else
				if (stft && view.getShowFrames() && current >= 0 && current < nFrames) {
					double s0 = mark1 + (double) current * step;
					g.setColor(currentFrameFill);
					g.fill(new Rectangle2D.Double(xOf(s0), 0, xOf(s0 + size) - xOf(s0), h));
				}
				if (view.getShowOriginal()) {
					g.setColor(originalColor);
					drawCurve(g, 0, wave.length - 1, i -> wave[i], yWave);
				}
				if (view.getShowWindow() && winLen > 0) {
					double max = params.getFFTWindowFunctionMax();
					if (max <= 0) max = 1;
					final double winScale = (h - 1) / max;
					g.setColor(windowColor);
					drawCurve(g, mark1, mark1 + winLen - 1, i -> window[i - mark1], v -> (h - 1) - v * winScale);
				}
				if (view.getShowFinal() && winLen > 0) {
					g.setColor(finalColor);
					drawCurve(g, mark1, mark1 + winLen - 1, i -> wave[i] * window[i - mark1], yWave);
				}
				if (framed && view.getShowFrames()) {
					// brackets over each frame, staggered so that overlapping frames can be told apart
					for (int k = 0; k < nFrames; k++) {
						double x0 = xOf(mark1 + (double) k * step);
						double x1 = xOf(mark1 + (double) k * step + size);
						if (x1 < 0 || x0 > w) continue;
						double y = 3 + (k % 10) * 4;
						g.setColor(stft && k == current ? Color.RED : framesColor);
						g.draw(new Line2D.Double(x0, y, x1, y));
						g.draw(new Line2D.Double(x0, y, x0, y + 6));
						g.draw(new Line2D.Double(x1, y, x1, y + 6));
					}
				}
			} else {
				final double[] avg = params.getAvgWave();
				boolean showAvg = !input.getAnalysisIsStale() && avg != null && avg.length > 0;
				boolean log = params.getAvgLinLog() == AnalysisParameters.DecayLinLog.DECAY_LOG;
				// dB axis of the log average: 0 dB at the top, -100 dB at the bottom
				DoubleUnaryOperator yDb = db -> -db / 100.0 * (h - 1);
				if (showAvg && log) {
					g.setColor(gridColor);
					for (int db = 0; db >= -100; db -= 20) {
						int yy = (int) Math.round(yDb.applyAsDouble(db));
						g.drawLine(0, yy, w, yy);
					}
				}
				g.setColor(originalColor);
				drawCurve(g, 0, wave.length - 1, i -> wave[i], yWave);
				if (showAvg) {
					double gradient = params.getDecayGradient();
					double intersect = params.getDecayIntersect();
					int last = mark1 + avg.length - 1;
					DoubleUnaryOperator y = log ? yDb : yWave;
					g.setColor(avgColor);
					drawCurve(g, mark1, last, i -> avg[i - mark1], y);
					g.setColor(fitColor);
					g.draw(new Line2D.Double(xOf(mark1), y.applyAsDouble(intersect),
							xOf(last), y.applyAsDouble(gradient * (last - mark1) + intersect)));
					if (log) {
						g.setColor(Color.DARK_GRAY);
						for (int db = 0; db >= -100; db -= 20) {
							int yy = (int) Math.round(yDb.applyAsDouble(db));
							g.drawString(db + " dB", 2, db == 0 ? yy + 12 : yy - 2);
						}
					}
				}
			}

			// the labels at different heights, so that close marks stay readable
			drawMark(g, mark1, "Mark1", h - 16);
			drawMark(g, mark2, "Mark2", h - 4);
			int cursor = input.getAudioCursor();
			if (cursor >= start && cursor <= start + vis) {
				g.setColor(cursorColor);
				g.draw(new Line2D.Double(xOf(cursor), 0, xOf(cursor), h));
			}
			g.dispose();
		}

		private void drawMark(Graphics2D g, int mark, String label, int labelY) {
			if (mark < start || mark > start + vis) return;
			// the last sample sits on the right border: keep its line inside
			double x = Math.min(xOf(mark), w - 1);
			g.setColor(Color.BLACK);
			g.draw(new Line2D.Double(x, 0, x, h));
			int labelWidth = g.getFontMetrics().stringWidth(label);
			if (x + 3 + labelWidth > w) g.drawString(label, (int) x - 3 - labelWidth, labelY);
			else g.drawString(label, (int) x + 3, labelY);
		}

		/**
		 * Draws value(i) for the samples from..to that are in view. With more than two samples a
		 * pixel it draws each pixel column from the lowest to the highest value in it; otherwise a
		 * line through the samples.
		 */
		private void drawCurve(Graphics2D g, int from, int to, IntToDoubleFunction value, DoubleUnaryOperator y) {
			// one sample beyond each edge joins the line to the border
			int a = Math.max(from, start - 1);
			int b = Math.min(to, start + vis);
			if (a > b) return;
			if (b - a + 1 > 2 * w) {
				int col = 0;
				boolean have = false;
				double lo = 0, hi = 0;
				for (int s = a; s <= b; s++) {
					int c = (int) Math.floor(xOf(s));
					double v = value.applyAsDouble(s);
					if (!have || c != col) {
						if (have) g.drawLine(col, (int) y.applyAsDouble(lo), col, (int) y.applyAsDouble(hi));
						col = c;
						lo = v;
						hi = v;
						have = true;
					} else {
						lo = Math.min(lo, v);
						hi = Math.max(hi, v);
					}
				}
				g.drawLine(col, (int) y.applyAsDouble(lo), col, (int) y.applyAsDouble(hi));
			} else {
				int n = b - a + 1;
				int[] xs = new int[n];
				int[] ys = new int[n];
				for (int s = a; s <= b; s++) {
					xs[s - a] = (int) Math.round(xOf(s));
					ys[s - a] = (int) Math.round(y.applyAsDouble(value.applyAsDouble(s)));
				}
				if (n == 1) g.fillRect(xs[0] - 1, ys[0] - 1, 3, 3);
				else g.drawPolyline(xs, ys, n);
			}
		}
	}
}
