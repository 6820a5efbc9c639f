package roundtrip;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.sound.sampled.Clip;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingWorker;

@SuppressWarnings("serial")
class AnalysisParameters extends JPanel {
	private FRTmain mainGUI;
	private AnalysisWindow analysis;

	private long fileSize;	// the input file
	private RawWavFile rawWave;

	private JRadioButton channelLeftButton = new JRadioButton("Left");
	private JButton buttonReread = new JButton("Reread");
	private JButton buttonShowInfo = new JButton("Info");
	
	private AnalyViewPanel viewPanel;

	private JButton buttonPlayPause = new JButton(play);
	private JButton buttonStop = new JButton("\u23f9");

	private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
	private JRadioButton decayAvgButton = new JRadioButton("Avg.");
	private JRadioButton decayLinButton = new JRadioButton("Lin");
	private JButton decayAnalyseButton = new JButton("Do Decay");
	private ProgressMonitor decayProgress;
	private DecayWorker decayWorker;
	private int soFar;

	private JComboBox<String> ftWindowBox = new JComboBox<>(WindowFunction.windowNames);
	private JLabel ftParameter1Label = new JLabel("none");
	private JLabel ftParameter2Label = new JLabel("none");
	private JTextField ftParameter1Field = new JTextField();
	private JTextField ftParameter2Field = new JTextField();
	private JButton ftWindowDetailButton = new JButton("Details");

	private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
	private JCheckBox ftFilterDCbox = new JCheckBox("Filter DC");
	
	private JRadioButton ftLinButton = new JRadioButton("Lin");
	private JRadioButton ftLogFSButton = new JRadioButton("Log FS");

	private JTextField stepSamplesField = new JTextField(5);
	private JLabel durationLabel = new JLabel("");
	private JButton buttonAnalyse = new JButton("Do Transform");
	private JButton buttonSpectrumExport = new JButton("Export Spectrum");
	private JButton buttonToSynth = new JButton("Send to Synthesis");
	private JTextField expToSynthNum = new JTextField(3);
	private JLabel expToSynthNumLabel = new JLabel("No. of Bins");
	private AnalyInterpolationPanel intPanel;

	private boolean decayRunning = false;
	private double[] avgWave;
	private double avgWaveAbsMax;
	private double gradient;
	private double intersect;

	private Clip outClip = null;
	private AudioState currentAudioState;
	private int startFrame, endFrame;   // frame indices of start and end of waveform in audio panel
	private int audioCursor = -1;
	private int audioPauseSample = -1;

	private boolean ftRunning = false;
	private SpectrumBinList[] freqResults;
	private FTrunner ourFTrunner;
	private double windowFunction[];
	private String functionName;
	private double windowFunctionMax;
	private double ftWindowParameter1 = 0.5;
	private double ftWindowParameter2 = 60.0;
	private FourierTransform.FTtype dFTfFTcZT;
	private double cztF0 = 100.0, cztFmax = 110.0, cztDeltaF = 1.0;
	private int cztSteps = 100;
	private FTcombine currentFTcombine;
	private SpectrumScale currentSpectrumScale;
	private int ftStepSamples;
	private int ftNframes = 1;

	private WindowFunction ourWindowFunction;

	private void enDisAbleButtonsForData(boolean x) {
		buttonPlayPause.setEnabled(x);
		buttonStop.setEnabled(x);
		buttonShowInfo.setEnabled(x);
		buttonAnalyse.setEnabled(x);
		decayAnalyseButton.setEnabled(x);
		// Enabling does not switch the synthesis controls on directly; they still depend on the
		// scale and on the analysis not being stale.
		if(x) enDisableSendToSynth();
		else {
			buttonToSynth.setEnabled(false);
			expToSynthNum.setEnabled(false);
			expToSynthNumLabel.setEnabled(false);
		}
		buttonSpectrumExport.setEnabled(x);
	}

	private void enDisableSendToSynth() {
		// Sending to synthesis is only offered for a linear spectrum from an analysis that is up
		// to date.
		if(ftLinButton.isSelected() && !analysis.getFtInputPanel().getAnalysisIsStale()) {
			buttonToSynth.setEnabled(true);
			expToSynthNum.setEnabled(true);
			expToSynthNumLabel.setEnabled(true);
		}
		else {
			buttonToSynth.setEnabled(false);
			expToSynthNum.setEnabled(false);
			expToSynthNumLabel.setEnabled(false);
		}
	}

	/**
	 * Without an analysis window this falls back to 44000 Hz and a 1000-sample window. Otherwise
	 * the new span marks the analysis stale.
	 */
	private double updateDuration() {
		int sRate = 44000;
		int winSize = 1000;
		if(analysis != null) {
			sRate = analysis.getFtInputPanel().getSampleRate();
			winSize = analysis.getFtInputPanel().getWindowSize();
			getAnalysisWindow().getFtInputPanel().setAnalysisIsStale(true);
			getAnalysisWindow().repaint();
		}
		double secs = Utils.convertFramesToSecs(ftNframes, sRate, winSize, ftStepSamples);
		durationLabel.setText("covering " + Utils.formatShortTime(secs));
		return secs;
	}

	public boolean isDecayRunning() { return decayRunning; }
	public boolean isFTrunning() { return ftRunning; }
	/**
	 * Channel 0 is left; any other selection reads as 1.
	 */
	public int getChannel() { if(channelLeftButton.isSelected()) return 0; return 1; }
	/**
	 * Any value other than 0 clears the Left button.
	 */
	public void setChannel(int c) { if(c == 0) channelLeftButton.setSelected(true); else channelLeftButton.setSelected(false); }
	/**
	 * outClip must already exist, or this throws a NullPointerException.
	 */
	public void setSoundFrame(int frame) { audioPauseSample = frame; outClip.setFramePosition(frame); }
	public SpectrumBinList[] getFTresult() { return freqResults; }
	public AudioState getAudioState() { return currentAudioState; }
	public AnalysisWindow getAnalysisWindow() { return analysis; }
	public RawWavFile getRawWave() { return rawWave; }
	public long getFileSize() { return fileSize; }
	public double[] getFFTWindowFunction() { return windowFunction; }
	public String getFFTWindowFunctionName() { return (String) ftWindowBox.getSelectedItem(); }
	/**
	 * Returns -1 when the name is not in the list. The name must not be null.
	 */
	private int getIndexOfWindowFuntion(String name) {
		for(int i = 0; i < WindowFunction.windowNames.length; i++) 
			if(name.equals(WindowFunction.windowNames[i])) return i; 
		return -1;
	}
	public double getFFTWindowFunctionMax() { return windowFunctionMax; }
	public String getFFTParameter1Name() { return ftParameter1Label.getText(); }
	public String getFFTParameter2Name() { return ftParameter2Label.getText(); }
	public String getRawFFTWindowParameter1() { return ftParameter1Field.getText(); }
	public String getRawFFTWindowParameter2() { return ftParameter2Field.getText(); }
	public double getFFTparameter1Value() { return ftWindowParameter1; }
	public double getFFTparameter2Value() { return ftWindowParameter2; }
	public FourierTransform.FTtype getFTdORf() { return dFTfFTcZT; }
	public FTcombine getFTcombine() { return currentFTcombine; }
	public int getFtStepSamples() { return ftStepSamples; }
	public void setStftStepSamples(int samplesIn) { ftStepSamples = samplesIn; stepSamplesField.setText(String.valueOf(samplesIn));}
	public int getFtNframes() { return ftNframes; }
	public int getZeroPadding() { return (Integer) zeroPadSpinner.getValue(); }
	public double getCZTf0() { return cztF0; }
	public double getCZTfN() { return cztFmax; }
	public double getCZTdeltaF() { return cztDeltaF; }
	public int getCZTnF() { return cztSteps; }
	public boolean getFFTWindowDetail() { return ftWindowDetailButton.isSelected(); }
	public int getDecaySpan() { return (Integer) decaySpanSpinner.getValue(); }
	public AnalyInterpolationPanel getInterpolationPanel() { return intPanel; }
	public AnalyViewPanel getViewPanel() { return viewPanel; }
	public WindowFunction getWindowFunction() { return ourWindowFunction; }

	/**
	 * Does nothing while there is no analysis window or its window size is 0.
	 */
	public void calculateWindowFunction() {
		if(analysis == null) return;
		int newWindowSize = analysis.getFtInputPanel().getWindowSize();
		if(newWindowSize == 0) return;
		windowFunction = ourWindowFunction.calculateWindowFunction(functionName, newWindowSize, ftWindowParameter1, ftWindowParameter2);
		// The maximum starts at 0, so a window with no positive value reports 0.
		windowFunctionMax = 0.0;
		for(int i = 0; i < newWindowSize; i++)
			if(windowFunction[i] > windowFunctionMax) windowFunctionMax = windowFunction[i];
		analysis.getFtInputPanel().setAnalysisIsStale(true);
		analysis.repaint();
	}

	public FTrunner getFTrunner() { return ourFTrunner; } 
	public boolean getFilterDC() { return ftFilterDCbox.isSelected(); }

	private void setFtLinLog() {
		// Log relative is the fallback when neither Lin nor Log FS is selected.
		if(ftLinButton.isSelected()) currentSpectrumScale = SpectrumScale.SpectrumLinear;
		else if(ftLogFSButton.isSelected()) currentSpectrumScale = SpectrumScale.SpectrumLogFS;
		else currentSpectrumScale = SpectrumScale.SpectrumLogRel;
	}
	public SpectrumScale getFtLinLog() { return currentSpectrumScale; }

	public double[] getAvgWave() { return avgWave; }
	public double getAvgWaveAbsMax() { return avgWaveAbsMax; }
	public double getDecayGradient() { return gradient; }
	public double getDecayIntersect() { return intersect; }
	/**
	 * RMS is returned whenever Avg. is not selected.
	 */
	public DecayAvgRMS getDecayAvgRMS() { if(decayAvgButton.isSelected()) return DecayAvgRMS.DECAY_AVG; return DecayAvgRMS.DECAY_RMS; }
	/**
	 * Log is returned whenever Lin is not selected.
	 */
	public DecayLinLog getAvgLinLog() { if(decayLinButton.isSelected()) return DecayLinLog.DECAY_LIN; return DecayLinLog.DECAY_LOG; }

	private double binToFreq(double bin) {
		double startFreq = 0.0, freqDelta = 0.0;
		// CZT bins start at f0 and step by deltaF. With the defaults, bin 3 is 100 + 3 * 1.0 = 103
		// Hz.
		if(getFTdORf() == FourierTransform.FTtype.CZT) { 
			startFreq = getCZTf0(); 
			freqDelta = getCZTdeltaF();
		}
		else {
			startFreq = 0.0;
			// For the DFT and FFT the bins run from 0 Hz in steps of sample rate over the expanded
			// size, so 44100 / 4096 gives about 10.77 Hz per bin.
			freqDelta = (double)getAnalysisWindow().getFtInputPanel().getSampleRate() / getFTrunner().getFFTexpandedSize();
		}
		double freq = startFreq + (bin * freqDelta);
		return freq;
	}

	public void waveFromSynthesis(byte[] sound, int sampleRate, int sampleSize) {
		channelLeftButton.setSelected(true);

		// Only slot 0 is filled. Any other frames stay null.
		freqResults = new SpectrumBinList[ftNframes];
		freqResults[0] = new SpectrumBinList();
		windowFunction = null;
		ftWindowBox.setSelectedIndex(0);
		ftParameter1Label.setVisible(false);
		ftParameter1Field.setVisible(false);
		decayAnalyseButton.setEnabled(false);
		// The previous analysis window is disposed before the new wave replaces rawWave.
		if(analysis != null) analysis.dispose();
		rawWave = new RawWavFile(mainGUI, sound, sampleRate, sampleSize);
		postNewLogic(0);
		// This does nothing while analysis is null, and the setTitle call below also needs
		// analysis to be set.
		calculateWindowFunction();
		mainGUI.showAnalysisTab();
		analysis.setTitle("Analysis: from Synthesis");
		buttonReread.setEnabled(false);
	}

	private class workPropertyChange implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			decayProgress.setProgress(soFar);
			decayProgress.setNote(String.format("Completed %d%%.\n", soFar));
			// Cancelling stops the worker and ends the run the same way a finished worker does,
			// re-enabling the button and closing the monitor.
			if(decayProgress.isCanceled()) decayWorker.cancel(true);
			if(decayProgress.isCanceled() || decayWorker.isDone()) {
				decayAnalyseButton.setEnabled(true);
				decayRunning = false;
				decayProgress.close();
			}
		}
	}

	private class UpdateAudioCursor implements Runnable {
		public void run() {
			try {
				long updateTime = 42L;  // about 24 fps
				AnalysisParameters.this.audioCursor = 0;
				int pos = 0;
				// Polling ends only once the state is STOPPED. While PAUSED the loop keeps
				// sleeping without moving the cursor.
				while(AnalysisParameters.this.currentAudioState != AudioState.STOPPED) {
					if(AnalysisParameters.this.currentAudioState == AudioState.PLAYING) {
						if(outClip != null) pos = outClip.getFramePosition();
						// The cursor stays where it is until playback has moved past frame 0.
						if(pos > 0) {
							// Wraps the clip's frame position into the shown span, so endFrame
							// must exceed startFrame. With start 1000, end 3000 and pos 4500, the
							// cursor is 4500 % 2000 + 1000 = 1500.
							audioCursor = pos % (endFrame - startFrame) + startFrame;
							analysis.getFtInputPanel().setAudioCursor(audioCursor);
							analysis.getftWavePanel().goToSample(audioCursor);
						}
					}
					Thread.sleep(updateTime);
				}
			}
			catch(InterruptedException i) {
				audioCursor = -1;
				analysis.getFtInputPanel().setAudioCursor(audioCursor);
			}
		}
	}

	enum SpectrumScale { SpectrumLinear, SpectrumLogFS, SpectrumLogRel; }
	private class DecayWorker extends SwingWorker<Void,Void> {
		public Void doInBackground() { doDecay(); return null; }
		/**
		 * Runs after doInBackground returns or is cancelled. It clears the running flag so another
		 * decay run can start.
		 */
		public void done() {
			decayProgress.setProgress(0);
			decayAnalyseButton.setEnabled(true);
			decayRunning = false;
		}
	}

	enum FTcombine { FTsingle, FTaveraged, STFT }
	private enum DecayAvgRMS { DECAY_AVG, DECAY_RMS }
	enum DecayLinLog { DECAY_LIN, DECAY_LOG }
	enum AudioState { STOPPED, PLAYING, PAUSED }
	
}
