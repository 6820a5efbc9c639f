package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * One input panel of the analysis window: the FT input or the decay input. It holds the two marks
 * (in samples), the stale flag of its analysis and the audio cursor, and shows the wave panel.
 */
class AnalyInputPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisWindow win;
	private AnalysisParameters params;
	private boolean ftInput;
	// the wave this window was built for; params may already hold a newer one while this closes
	private RawWavFile rawWave;
	private AnalyWavePanel wavePanel;

	// marks in samples; the decay worker may set them off the event thread
	private volatile int mark1, mark2;
	// true while the shown analysis no longer matches the marks and settings
	private volatile boolean analysisIsStale = true;
	// sample being played, -1 for none; set by the audio cursor thread
	private volatile int audioCursor = -1;

	AnalyInputPanel(AnalysisWindow win, AnalysisParameters params, boolean ftInput) {
		this.win = win;
		this.params = params;
		this.ftInput = ftInput;
		rawWave = params.getRawWave();

		int frames = rawWave.getFrameLength();
		mark1 = 0;
		if (ftInput) mark2 = Math.max(0, Math.min(1000, frames - 1));
		else mark2 = Math.max(0, frames - 1);

		setLayout(new BorderLayout());
		setBorder(new TitledBorder(ftInput ? "FT Input" : "Decay Input"));
		wavePanel = new AnalyWavePanel(win, params, this);
		add(wavePanel, BorderLayout.CENTER);
	}

	int getMark1Samples() { return mark1; }
	int getMark2Samples() { return mark2; }
	void setMark1Samples(int m) { mark1 = m; wavePanel.repaint(); }
	void setMark2Samples(int m) { mark2 = m; wavePanel.repaint(); }
	int getWindowSize() { return mark2 - mark1; }

	int getSampleRate() { return rawWave.getSampleRate(); }

	/**
	 * The base frequency that a bin's freqFactor multiplies: sample rate over the last transform's
	 * expanded size, or over the window size before any transform.
	 */
	double getFundamental() {
		FTrunner runner = params.getFTrunner();
		if (runner != null) return (double) getSampleRate() / runner.getFFTexpandedSize();
		return (double) getSampleRate() / getWindowSize();
	}

	void setAnalysisIsStale(boolean s) { analysisIsStale = s; wavePanel.repaint(); }
	boolean getAnalysisIsStale() { return analysisIsStale; }

	// may be called off the event thread; repaint is safe there
	void setAudioCursor(int sample) { audioCursor = sample; wavePanel.repaint(); }
	int getAudioCursor() { return audioCursor; }

	AnalyWavePanel getWavePanel() { return wavePanel; }
	boolean isFtInput() { return ftInput; }
	RawWavFile getRawWave() { return rawWave; }

	// the other input panel of the window (FT <-> decay)
	AnalyInputPanel getOtherInputPanel() {
		return ftInput ? win.getDecayInputPanel() : win.getFtInputPanel();
	}

	void markMovedActions() { markActions(true); }

	/**
	 * With sync on, the marks are copied to the other panel, which then does its own actions
	 * without syncing back.
	 */
	private void markActions(boolean sync) {
		if (ftInput) {
			params.calculateWindowFunction();
			params.updateSTFTParameters();
		}
		setAnalysisIsStale(true);
		if (sync && wavePanel.getQuickPanel().isMarkSynced()) {
			AnalyInputPanel other = getOtherInputPanel();
			if (other != null) {
				other.setMark1Samples(mark1);
				other.setMark2Samples(mark2);
				other.markActions(false);
			}
		}
		win.repaint();
	}
}
