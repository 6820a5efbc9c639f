package roundtrip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The Synthesis tab: lists the spectrum components sent from the analysis, makes the wave that
 * is their sum of cosines, shows it in the synthesis window and can send it back to the analysis.
 */
class SynthesisParameters extends JPanel {
	private static final long serialVersionUID = 1L;

	private FRTmain mainGUI;

	private SynthesisWindow synthesisWindow;

	// list of the components: index, frequency, amplitude, phase
	private JTextArea componentsArea = new JTextArea(20, 60);
	private String componentsTip = "The components sent from the analysis: frequency, linear amplitude and phase";

	// button that sends the synthesised wave to the analysis
	private JButton buttonToAnalysis = new JButton("Send to Analysis");
	private String toAnalysisTip = "Send the synthesised wave to the analysis as a new input wave";

	// what the tab holds now
	private JLabel statusLabel = new JLabel("No wave synthesised yet");
	private String statusTip = "The synthesised wave";

	// the wave as mono signed little-endian PCM, with its format
	private byte[] sound;
	private int sampleRate;
	private int sampleSize;

	SynthesisParameters(FRTmain mainGUI) {
		this.mainGUI = mainGUI;
		setLayout(new BorderLayout());

		componentsArea.setEditable(false);
		componentsArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		componentsArea.setToolTipText(componentsTip);
		add(new JScrollPane(componentsArea), BorderLayout.CENTER);

		buttonToAnalysis.setToolTipText(toAnalysisTip);
		buttonToAnalysis.setEnabled(false); // until there is a wave
		buttonToAnalysis.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SynthesisParameters.this.mainGUI.getAnalysisParams().waveFromSynthesis(sound, sampleRate, sampleSize);
			}
		});
		statusLabel.setToolTipText(statusTip);

		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonsPanel.add(buttonToAnalysis);
		buttonsPanel.add(statusLabel);
		add(buttonsPanel, BorderLayout.SOUTH);
	}

	void createSynthesisWindow() {
		synthesisWindow = new SynthesisWindow();
		synthesisWindow.setLocationRelativeTo(mainGUI);
	}

	SynthesisWindow getSynthesisWindow() {
		return synthesisWindow;
	}

	void spectrumToSynthesis(SpectrumBinList bins, double baseFreq, int nBins) {
		if (nBins <= 0 || nBins > bins.getSize()) nBins = bins.getSize();
		double[] freq = new double[nBins];
		double[] amp = new double[nBins];
		double[] phase = new double[nBins];
		StringBuilder list = new StringBuilder(String.format("%5s %16s %16s %12s%n", "Index", "Frequency (Hz)", "Amplitude", "Phase (deg)"));
		for (int k = 0; k < nBins; k++) {
			SpectrumBin bin = bins.getBinByIndex(k);
			freq[k] = baseFreq * bin.getFreqFactor();
			amp[k] = bin.getAmplitudeLin();
			phase[k] = bin.getPhase();
			list.append(String.format("%5d %16.3f %16.3f %12.2f%n", k, freq[k], amp[k], Math.toDegrees(phase[k])));
		}
		componentsArea.setText(list.toString());
		componentsArea.setCaretPosition(0);

		// the wave takes the format and length of the analysed wave
		RawWavFile rawWave = mainGUI.getAnalysisParams().getRawWave();
		sampleRate = rawWave.getSampleRate();
		sampleSize = rawWave.getConvertedSampleSize();
		int frames = rawWave.getFrameLength();

		// sum of A*cos(2*pi*f*t + phi), t = i / sampleRate
		double[] wave = new double[frames];
		for (int k = 0; k < nBins; k++) {
			double w = 2 * Math.PI * freq[k] / sampleRate;
			for (int i = 0; i < frames; i++) {
				wave[i] += amp[k] * Math.cos(w * i + phase[k]);
			}
		}

		// rounded and clipped to the sample size, then little-endian bytes
		int bytesPerSample = sampleSize / 8;
		long maxValue = (1L << (sampleSize - 1)) - 1;
		long minValue = -(1L << (sampleSize - 1));
		sound = new byte[frames * bytesPerSample];
		int clipped = 0;
		for (int i = 0; i < frames; i++) {
			long v = Math.round(wave[i]);
			if (v > maxValue) { v = maxValue; clipped++; }
			if (v < minValue) { v = minValue; clipped++; }
			wave[i] = v; // what the window draws is what is sent
			for (int b = 0; b < bytesPerSample; b++) {
				sound[i * bytesPerSample + b] = (byte)(v >> (8 * b));
			}
		}

		String status = nBins + " components, " + frames + " frames, " + sampleRate + " Hz, " + sampleSize + " bit";
		if (clipped > 0) status = status + ", " + clipped + " samples clipped";
		statusLabel.setText(status);
		buttonToAnalysis.setEnabled(true);

		synthesisWindow.setWave(wave, 1L << (sampleSize - 1));
		synthesisWindow.setVisible(true);
	}
}
