package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

/**
 * The "Spectrum" panel of the analysis window: the spectrum plot, its Y magnification at the side
 * and its zoom and pan below.
 */
class AnalySpectrumPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisParameters analysisParams;

	// the drawing of the spectrum and the phase
	private AnalySpectrumPlotPanel plotPanel;
	// Y magnification of the spectrum
	private AnalyYMagPanel yMagPanel;
	// zoom and pan over the bins
	private AnalyZoomPanPanel zoomPanPanel;

	// zoom the pan bar was last set for
	private double lastZoom = 1.0;

	AnalySpectrumPanel(AnalysisWindow win, AnalysisParameters params) {
		analysisParams = params;

		plotPanel = new AnalySpectrumPlotPanel(win, params, this);
		yMagPanel = new AnalyYMagPanel(new Runnable() {
			@Override
			public void run() {
				plotPanel.repaint();
			}
		});
		zoomPanPanel = new AnalyZoomPanPanel(new Runnable() {
			@Override
			public void run() {
				// may run while the zoom panel is still being built
				if (zoomPanPanel == null) return;
				// a new zoom changes how many bins the pan bar shows
				if (zoomPanPanel.getZoom() != lastZoom) spectrumPanLimits();
				plotPanel.repaint();
			}
		});

		setLayout(new BorderLayout());
		setBorder(new TitledBorder(new LineBorder(Color.lightGray, 3), "Spectrum",
				TitledBorder.LEFT, TitledBorder.TOP));
		add(plotPanel, BorderLayout.CENTER);
		add(yMagPanel, BorderLayout.WEST);
		add(zoomPanPanel, BorderLayout.SOUTH);
	}

	AnalySpectrumPlotPanel getSpectrumPlotPanel() { return plotPanel; }

	AnalyYMagPanel getSpectrumYMagPanel() { return yMagPanel; }

	AnalyZoomPanPanel getZoomPanPanel() { return zoomPanPanel; }

	/**
	 * Sets the pan bar over the bins of the shown frame, showing bins / zoom of them.
	 */
	void spectrumPanLimits() {
		int total = 1;
		SpectrumBinList[] results = analysisParams.getFTresult();
		int frame = plotPanel.getShownFrame();
		if (results != null && results.length > frame && results[frame] != null) {
			total = Math.max(1, results[frame].getSize());
		}
		lastZoom = zoomPanPanel.getZoom();
		int visible = (int) Math.max(1, Math.round(total / lastZoom));
		zoomPanPanel.setPanLimits(total, visible);
	}

	/**
	 * Shows or hides the phase strip under the amplitude plot.
	 */
	void setPhaseVisible(boolean visible) {
		plotPanel.setPhaseVisible(visible);
		revalidate();
		repaint();
	}
}
