package roundtrip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.Stroke;

import javax.swing.JPanel;

/**
 * Draws one spectrum of the transform result against frequency: the amplitude in the chosen scale
 * with peaks, interpolated peaks, note and harmonic lines, and the phase in a strip below.
 */
class AnalySpectrumPlotPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisWindow analysisWin;
	private AnalysisParameters analysisParams;
	// the panel holding the zoom/pan and Y magnification of this plot
	private AnalySpectrumPanel spectrumPanel;

	private String plotTip = "Spectrum of the shown frame: zoom and pan below, Y magnification at the side";

	private int frame = 0; // STFT frame asked for
	private boolean phaseVisible = false;

	// margins around the plot strips in pixels
	private static final int LEFT = 64;
	private static final int RIGHT = 20;
	private static final int TOP = 24;
	private static final int BOTTOM = 34;
	private static final int GAP = 20; // between amplitude and phase strips
	private static final int AMP_HEIGHT = 300;
	private static final int PHASE_HEIGHT = 140;
	private static final double DB_RANGE = 120.0; // dB below 0 dB shown at Y magnification 1

	private static final Color spectrumColor = new Color(0, 60, 200);
	private static final Color peakColor = Color.red;
	private static final Color interpColor = new Color(0, 140, 0);
	private static final Color noteColor = new Color(230, 130, 0);
	private static final Color harmonicColor = new Color(190, 0, 190);
	private static final Color gridColor = new Color(225, 225, 225);

	// the view of the current paint: first bin and bins across, bin -> Hz, value range
	private double startBin, visibleBins, f0, deltaF, topValue, bottomValue;
	// the same view as whole bins in reach and as frequencies
	private int firstBin, lastBin;
	private double fLow, fHigh;
	private int plotWidth, ampHeight, phaseTop, phaseHeight;

	AnalySpectrumPlotPanel(AnalysisWindow win, AnalysisParameters params, AnalySpectrumPanel panel) {
		analysisWin = win;
		analysisParams = params;
		spectrumPanel = panel;
		setToolTipText(plotTip);
		setBackground(Color.lightGray);
		setPreferredSize(new Dimension(900, TOP + AMP_HEIGHT + BOTTOM));
	}

	void setFrame(int f) {
		frame = f;
		repaint();
	}

	/**
	 * The frame drawn: the one set if the result holds it, 0 otherwise.
	 */
	int getShownFrame() {
		SpectrumBinList[] results = analysisParams.getFTresult();
		if (results != null && frame >= 0 && frame < results.length && results[frame] != null) return frame;
		return 0;
	}

	void setPhaseVisible(boolean visible) {
		phaseVisible = visible;
		int h = TOP + AMP_HEIGHT + BOTTOM;
		if (visible) h += GAP + PHASE_HEIGHT;
		setPreferredSize(new Dimension(900, h));
		revalidate();
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

		plotWidth = getWidth() - LEFT - RIGHT;
		int strips = getHeight() - TOP - BOTTOM;
		ampHeight = phaseVisible ? (strips - GAP) * 2 / 3 : strips;
		phaseTop = TOP + ampHeight + GAP;
		phaseHeight = strips - ampHeight - GAP;
		if (plotWidth < 20 || ampHeight < 20) return;

		g2.setColor(Color.white);
		g2.fillRect(LEFT, TOP, plotWidth, ampHeight);
		if (phaseVisible && phaseHeight > 10) g2.fillRect(LEFT, phaseTop, plotWidth, phaseHeight);

		SpectrumBinList[] results = analysisParams.getFTresult();
		SpectrumBinList list = null;
		if (results != null && results.length > 0) list = results[getShownFrame()];
		// before a transform the list is empty or a placeholder of one bin: draw nothing
		if (list != null && list.getSize() > 1) {
			setView(list);
			drawAxes(g2);
			AnalyViewPanel view = analysisParams.getViewPanel();
			if (view.getShowNotes()) drawNotes(g2, view);
			if (view.getShowHarmonics()) drawHarmonics(g2, view);
			drawSpectrum(g2, list);
			if (view.getShowInterp()) drawInterpolations(g2, list);
			if (phaseVisible && phaseHeight > 10) drawPhase(g2, list);
		}

		g2.setColor(Color.black);
		g2.drawRect(LEFT, TOP, plotWidth, ampHeight);
		if (phaseVisible && phaseHeight > 10) g2.drawRect(LEFT, phaseTop, plotWidth, phaseHeight);
	}

	// works out the bins in view, the bin frequencies and the value range of the scale
	private void setView(SpectrumBinList list) {
		int nBins = list.getSize();
		visibleBins = Math.min(nBins, Math.max(1.0, nBins / spectrumPanel.getZoomPanPanel().getZoom()));
		startBin = spectrumPanel.getZoomPanPanel().getScrollValue();
		if (startBin > nBins - visibleBins) startBin = nBins - visibleBins;
		if (startBin < 0) startBin = 0;
		firstBin = (int) Math.max(0, Math.floor(startBin));
		lastBin = (int) Math.min(nBins - 1, Math.ceil(startBin + visibleBins));

		if (analysisParams.getFTtype() == FourierTransform.FTtype.CZT) {
			f0 = analysisParams.getCZTf0();
			deltaF = analysisParams.getCZTdeltaF();
		} else {
			f0 = 0.0;
			deltaF = (double) analysisWin.getFtInputPanel().getSampleRate()
					/ analysisParams.getFTrunner().getFFTexpandedSize();
		}
		fLow = f0 + startBin * deltaF;
		fHigh = f0 + (startBin + visibleBins) * deltaF;

		double yMag = spectrumPanel.getSpectrumYMagPanel().getMagnification();
		if (analysisParams.getFtLinLog() == AnalysisParameters.SpectrumScale.SpectrumLinear) {
			topValue = list.getMaxAmpLin() / yMag;
			if (!(topValue > 0)) topValue = 1.0;
			bottomValue = 0.0;
		} else {
			topValue = 0.0;
			bottomValue = -DB_RANGE / yMag;
		}
	}

	private double binToX(double bin) {
		return LEFT + (bin - startBin) * plotWidth / visibleBins;
	}

	private double freqToX(double f) {
		return binToX((f - f0) / deltaF);
	}

	// y of an amplitude in the current scale, kept inside the amplitude strip
	private int valueToY(double v) {
		double y = TOP + (topValue - v) / (topValue - bottomValue) * ampHeight;
		if (Double.isNaN(y) || y > TOP + ampHeight) y = TOP + ampHeight;
		if (y < TOP) y = TOP;
		return (int) Math.round(y);
	}

	private int phaseToY(double phase) {
		return (int) Math.round(phaseTop + (Math.PI - phase) / (2.0 * Math.PI) * phaseHeight);
	}

	private double interpolatedAmplitude(SpectrumBinList list, int i) {
		switch (analysisParams.getFtLinLog()) {
		case SpectrumLinear:
			return list.getInterpolatedAmpLinByIndex(i);
		case SpectrumLogFS:
			return list.getInterpolatedAmpLogFSByIndex(i);
		default:
			return list.getInterpolatedAmpLogRelByIndex(i);
		}
	}

	// 1, 2 or 5 times a power of ten, at least raw
	private static double niceStep(double raw) {
		if (!(raw > 0)) return 1.0;
		double p = Math.pow(10.0, Math.floor(Math.log10(raw)));
		double m = raw / p;
		if (m <= 1.0) return p;
		if (m <= 2.0) return 2.0 * p;
		if (m <= 5.0) return 5.0 * p;
		return 10.0 * p;
	}

	// fraction digits a label needs for ticks of this step
	private static int digitsFor(double step) {
		return (int) Math.max(0, Math.ceil(-Math.log10(step)));
	}

	private void drawAxes(Graphics2D g2) {
		FontMetrics fm = g2.getFontMetrics();
		int ampBottom = TOP + ampHeight;
		int lastBottom = (phaseVisible && phaseHeight > 10) ? phaseTop + phaseHeight : ampBottom;

		// frequency ticks and grid on both strips, labels under the lowest
		double step = niceStep((fHigh - fLow) / Math.max(1, plotWidth / 90));
		int digits = digitsFor(step);
		for (long k = (long) Math.ceil(fLow / step); k <= (long) Math.floor(fHigh / step); k++) {
			int x = (int) Math.round(freqToX(k * step));
			g2.setColor(gridColor);
			g2.drawLine(x, TOP, x, ampBottom);
			if (lastBottom != ampBottom) g2.drawLine(x, phaseTop, x, lastBottom);
			g2.setColor(Color.black);
			g2.drawLine(x, ampBottom, x, ampBottom + 4);
			if (lastBottom != ampBottom) g2.drawLine(x, lastBottom, x, lastBottom + 4);
			// from 10000 niceK writes thousands, which need 3 digits fewer
			String label = Utils.niceK(k * step, Math.abs(k * step) >= 10000 ? digitsFor(step / 1000) : digits);
			g2.drawString(label, x - fm.stringWidth(label) / 2, lastBottom + 6 + fm.getAscent());
		}
		g2.drawString("Hz", LEFT + plotWidth - fm.stringWidth("Hz"), lastBottom + 8 + fm.getAscent() + fm.getHeight() - 4);

		// amplitude ticks in the unit of the scale
		String unit;
		switch (analysisParams.getFtLinLog()) {
		case SpectrumLinear:
			unit = "Amplitude";
			break;
		case SpectrumLogFS:
			unit = "dB FS";
			break;
		default:
			unit = "dB Rel";
			break;
		}
		g2.drawString(unit, 4, TOP - 6);
		double vStep = niceStep((topValue - bottomValue) / Math.max(1, ampHeight / 40));
		int vDigits = digitsFor(vStep);
		for (long k = (long) Math.ceil(bottomValue / vStep); k <= (long) Math.floor(topValue / vStep); k++) {
			int y = valueToY(k * vStep);
			g2.setColor(gridColor);
			g2.drawLine(LEFT, y, LEFT + plotWidth, y);
			g2.setColor(Color.black);
			g2.drawLine(LEFT - 4, y, LEFT, y);
			String label = Utils.niceK(k * vStep, vDigits);
			g2.drawString(label, LEFT - 6 - fm.stringWidth(label), y + fm.getAscent() / 2 - 1);
		}

		// phase ticks
		if (lastBottom != ampBottom) {
			g2.drawString("Phase (rad)", 4, phaseTop - 6);
			String[] labels = {"-\u03c0", "-\u03c0/2", "0", "\u03c0/2", "\u03c0"};
			for (int k = -2; k <= 2; k++) {
				int y = phaseToY(k * Math.PI / 2.0);
				g2.setColor(k == 0 ? Color.gray : gridColor);
				g2.drawLine(LEFT, y, LEFT + plotWidth, y);
				g2.setColor(Color.black);
				g2.drawLine(LEFT - 4, y, LEFT, y);
				g2.drawString(labels[k + 2], LEFT - 6 - fm.stringWidth(labels[k + 2]), y + fm.getAscent() / 2 - 1);
			}
		}
	}

	private void drawSpectrum(Graphics2D g2, SpectrumBinList list) {
		// in the scale on show
		double[] amps = list.getAmplitudesAsArray();
		double pxPerBin = plotWidth / visibleBins;
		int base = valueToY(bottomValue);

		Graphics2D gc = (Graphics2D) g2.create();
		gc.clipRect(LEFT, TOP, plotWidth + 1, ampHeight + 1);
		gc.setColor(spectrumColor);
		if (pxPerBin >= 3.0) {
			// few bins: a bar for each
			for (int b = firstBin; b <= lastBin; b++) {
				int x = (int) Math.round(binToX(b));
				int y = valueToY(amps[b]);
				gc.drawLine(x, base, x, y);
				gc.fillRect(x - 1, y - 1, 3, 3);
			}
		} else {
			int n = lastBin - firstBin + 1;
			int[] xs = new int[n];
			int[] ys = new int[n];
			for (int b = firstBin; b <= lastBin; b++) {
				xs[b - firstBin] = (int) Math.round(binToX(b));
				ys[b - firstBin] = valueToY(amps[b]);
			}
			gc.drawPolyline(xs, ys, n);
		}

		// peaks: small triangles pointing at the bin
		int[] peaks = list.getPeaksAsArray();
		gc.setColor(peakColor);
		for (int i = 0; i < peaks.length; i++) {
			if (peaks[i] < firstBin || peaks[i] > lastBin) continue;
			int x = (int) Math.round(binToX(peaks[i]));
			int y = valueToY(amps[peaks[i]]);
			if (y - 12 < TOP) {
				// no room above: point up from under the bin
				gc.fillPolygon(new Polygon(new int[] {x - 5, x + 5, x}, new int[] {y + 12, y + 12, y + 3}, 3));
			} else {
				gc.fillPolygon(new Polygon(new int[] {x - 5, x + 5, x}, new int[] {y - 12, y - 12, y - 3}, 3));
			}
		}
		gc.dispose();
	}

	// interpolated peaks: diamonds with their frequency
	private void drawInterpolations(Graphics2D g2, SpectrumBinList list) {
		FontMetrics fm = g2.getFontMetrics();
		Graphics2D gc = (Graphics2D) g2.create();
		gc.clipRect(LEFT, TOP, plotWidth + 1, ampHeight + 1);
		gc.setColor(interpColor);
		for (int i = 0; i < list.getNumberOfInterpolations(); i++) {
			double bin = list.getInterpolatedBinByIndex(i);
			if (bin < startBin || bin > startBin + visibleBins) continue;
			int x = (int) Math.round(binToX(bin));
			int y = valueToY(interpolatedAmplitude(list, i));
			gc.fillPolygon(new Polygon(new int[] {x, x + 5, x, x - 5}, new int[] {y - 5, y, y + 5, y}, 4));
			String label = Utils.niceK(f0 + bin * deltaF, 3) + " Hz";
			int lx = Math.min(x + 7, LEFT + plotWidth - fm.stringWidth(label) - 2);
			int ly = Math.max(y - 8, TOP + fm.getAscent() + 2);
			gc.drawString(label, lx, ly);
		}
		gc.dispose();
	}

	// vertical lines at the notes of the chosen temperament, named in the top margin
	private void drawNotes(Graphics2D g2, AnalyViewPanel view) {
		Temperaments temperaments = view.getTemperaments();
		// the view panel passes a new choice on only while a window is open: follow the box
		temperaments.setTemperament(view.getSelectedTemperament());
		double a = view.getFreqA();
		int mLow = (int) Math.floor(69 + 12 * Math.log(Math.max(fLow, 1.0) / a) / Math.log(2.0)) - 1;
		int mHigh = (int) Math.ceil(69 + 12 * Math.log(Math.max(fHigh, 1.0) / a) / Math.log(2.0)) + 1;
		mLow = Math.max(mLow, 0);
		mHigh = Math.min(mHigh, 143);
		FontMetrics fm = g2.getFontMetrics();
		int lastLabelEnd = Integer.MIN_VALUE;
		for (int m = mLow; m <= mHigh; m++) {
			double f = temperaments.getNoteFrequency(m);
			if (f < fLow || f > fHigh) continue;
			int x = (int) Math.round(freqToX(f));
			// notes closer than 3 pixels to the next would only fill the plot
			if (freqToX(temperaments.getNoteFrequency(m + 1)) - x < 3) continue;
			g2.setColor(noteColor);
			g2.drawLine(x, TOP, x, TOP + ampHeight);
			String name = temperaments.getNoteName(m);
			int lx = x - fm.stringWidth(name) / 2;
			// names that would overlap the previous one are left out
			if (lx > lastLabelEnd + 3) {
				g2.drawString(name, lx, TOP - 6);
				lastLabelEnd = lx + fm.stringWidth(name);
			}
		}
	}

	// dashed lines at the multiples of the fundamental, numbered at the bottom of the strip
	private void drawHarmonics(Graphics2D g2, AnalyViewPanel view) {
		double fund = view.getFundamental();
		long nFirst = Math.max(1, (long) Math.ceil(fLow / fund));
		long nLast = (long) Math.floor(fHigh / fund);
		// more lines than half the pixels would only fill the plot
		if (nLast - nFirst + 1 > plotWidth / 2) return;
		FontMetrics fm = g2.getFontMetrics();
		Stroke oldStroke = g2.getStroke();
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[] {4f, 3f}, 0f));
		g2.setColor(harmonicColor);
		int lastLabelEnd = Integer.MIN_VALUE;
		for (long n = nFirst; n <= nLast; n++) {
			int x = (int) Math.round(freqToX(n * fund));
			g2.drawLine(x, TOP, x, TOP + ampHeight);
			String label = String.valueOf(n);
			int lx = x + 2;
			if (lx > lastLabelEnd + 3) {
				g2.drawString(label, lx, TOP + ampHeight - 4);
				lastLabelEnd = lx + fm.stringWidth(label);
			}
		}
		g2.setStroke(oldStroke);
	}

	private void drawPhase(Graphics2D g2, SpectrumBinList list) {
		double pxPerBin = plotWidth / visibleBins;
		int zero = phaseToY(0.0);
		Graphics2D gc = (Graphics2D) g2.create();
		gc.clipRect(LEFT, phaseTop, plotWidth + 1, phaseHeight + 1);
		gc.setColor(spectrumColor);
		for (int b = firstBin; b <= lastBin; b++) {
			int x = (int) Math.round(binToX(b));
			int y = phaseToY(list.getBinByIndex(b).getPhase());
			if (pxPerBin >= 3.0) gc.drawLine(x, zero, x, y);
			gc.fillRect(x - 1, y - 1, 2, 2);
		}
		gc.dispose();
	}
}
