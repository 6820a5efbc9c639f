package roundtrip;

import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The analysis window of one wave: from top to bottom the decay input, the FT input, the spectrum
 * and the STFT video controls. The view boxes of the analysis panel choose which are shown.
 */
class AnalysisWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	private AnalysisParameters params;

	private AnalyInputPanel decayInputPanel;
	private AnalyInputPanel ftInputPanel;
	private AnalySpectrumPanel spectrumPanel;
	private AnalyVideoPanel videoPanel;

	AnalysisWindow(FRTmain mainGUI) {
		super("Analysis");
		// params.getAnalysisWindow() is still the old window here, so the panels get `this`
		params = mainGUI.getAnalysisParams();

		decayInputPanel = new AnalyInputPanel(this, params, false);
		ftInputPanel = new AnalyInputPanel(this, params, true);
		spectrumPanel = new AnalySpectrumPanel(this, params);
		videoPanel = new AnalyVideoPanel(this, params);

		// the wave panels share the height with the spectrum, which gets twice as much
		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.BOTH;
		c.gridy = 0;
		c.weighty = 1.0;
		content.add(decayInputPanel, c);
		c.gridy = 1;
		content.add(ftInputPanel, c);
		c.gridy = 2;
		c.weighty = 2.0;
		content.add(spectrumPanel, c);
		c.gridy = 3;
		c.weighty = 0.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		content.add(videoPanel, c);
		setContentPane(content);

		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			// only the close box: dispose() from code must not disable the data controls
			public void windowClosing(WindowEvent e) {
				params.analWinCloseActions();
			}
			// also after dispose() from code, so no video timer outlives the window
			public void windowClosed(WindowEvent e) {
				videoPanel.stop();
			}
		});

		// beside the main window, kept on the screen
		setSize(1000, 800);
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		int x = Math.max(screen.x, Math.min(mainGUI.getX() + mainGUI.getWidth(), screen.x + screen.width - getWidth()));
		int y = Math.max(screen.y, Math.min(mainGUI.getY(), screen.y + screen.height - getHeight()));
		setLocation(x, y);

		configurePanels(true);
	}

	AnalyInputPanel getFtInputPanel() { return ftInputPanel; }
	AnalyInputPanel getDecayInputPanel() { return decayInputPanel; }
	AnalyWavePanel getftWavePanel() { return ftInputPanel.getWavePanel(); }
	AnalySpectrumPanel getSpectrumPanel() { return spectrumPanel; }
	AnalyZoomPanPanel getSpectrumZoomPanel() { return spectrumPanel.getZoomPanPanel(); }
	AnalyVideoPanel getVideoPanel() { return videoPanel; }

	/**
	 * Shows the panels that the view boxes ask for; show = false hides them all.
	 */
	void configurePanels(boolean show) {
		AnalyViewPanel view = params.getViewPanel();
		decayInputPanel.setVisible(show && view.getShowDecay());
		ftInputPanel.setVisible(show && view.getShowInput()
				&& (view.getShowWindow() || view.getShowOriginal() || view.getShowFinal()));
		spectrumPanel.setVisible(show && view.getShowSpectrum());
		spectrumPanel.setPhaseVisible(view.getShowPhase());
		videoPanel.setVisible(show && params.getFTcombine() == AnalysisParameters.FTcombine.STFT);
		getContentPane().revalidate();
		repaint();
	}

	void setAnalysisTitle(String t) { setTitle("Analysis - " + t); }

	void setCurrentVideoFrame(int f) { videoPanel.setCurrentFrame(f); }
	int getCurrentVideoFrame() { return videoPanel.getCurrentFrame(); }
	void stopVideo() { videoPanel.stop(); }
}
