/*
 * Builds a Swing panel that finds peaks in the spectra held by AnalysisParameters and attaches an
 * interpolated bin and amplitude to each peak. The Find button scans each spectrum from the start
 * bin and stores the peak bin indices in each SpectrumBinList. The peaks for the frame shown in
 * the spectrum plot are copied into an editable text field, and edits to that field replace that
 * frame's peaks. Interpolate reads the stored peaks, applies the selected formula and stores the
 * results through addInterpolation. Changing the spinners clears both peaks and interpolations,
 * while changing the threshold, the peak field or the method clears only interpolations, so Find
 * must be run again before Interpolate after any spinner change.
 */
package roundtrip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

// Panel that finds peaks in a spectrum and computes a more accurate position of each
// using the quadratic, Jain or Grandke interpolation method.
class AnalyInterpolationPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds this panel so the anonymous listeners can use it as a dialog parent, because inside
	 * them "this" is the listener object.
	 */
	private JPanel ourPanel;
	private AnalysisParameters analysisParams;
	
	private LineBorder panelsBorder;

	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
	/**
	 * Parses and prints the threshold in the default locale, so decimal and grouping separators
	 * follow the user's locale settings.
	 */
	private NumberFormat decimalFormat;
	private NumberFormat genFormat  = 
    		NumberFormat.getInstance(Locale.getDefault());

    private JLabel startBinLabel = new JLabel("Start Bin");
    private SpinnerNumberModel startBinModel = new SpinnerNumberModel(0, 0, 1000, 1);
    private JSpinner startBinSpinner = new JSpinner(startBinModel);
    private String startBinTip = "Set the bin from which to start finding peaks."; 
    
    private JLabel nPeaksLabel = new JLabel("No. Peaks");
    private SpinnerNumberModel nPeaksModel = new SpinnerNumberModel(5, 1, 1000, 1);
    private JSpinner nPeaksSpinner = new JSpinner(nPeaksModel);
    private String nPeaksTip = "<html>Select the number of peaks to find and interpolate in the "
    		+ " spectrum.<br>This will be set to the number of peaks actually found.</html>";
    
    private JLabel nPeaksFoundLabel = new JLabel("0");
    private String nPeaksFoundTip = "<html>This shows the number of peaks actually found,"
    		+ "<br>or the number resulting from editing the Peak Bins field.</html>";
    
    private JLabel binSkipLabel = new JLabel("Skip");
    private SpinnerNumberModel binStepModel = new SpinnerNumberModel(0, 0, 1000, 1);
    private JSpinner binStepSpinner = new JSpinner(binStepModel);
    private String binStepTip = "<html>Select the number bins to step over before finding the next "
    		+ "peak.<br>Use this to ensure that the adjacent amplitude(s) are skipped if they are larger"
    		+ " than that of the next frequency.</html>";

    private JLabel thresholdLabel = new JLabel("Threshold");
    private JTextField thresholdField = new JTextField(5);
    private String thresholdTip = "<html>The minimum amplitude for recognising a peak.<br>"
    		+ "Set this in the appropriate linear or log (dB) units.</html>";

    private JButton findButton = new JButton("Find");
    private String findButtonTip = "Click to find the peaks";

    private JLabel peakFreqsLabel = new JLabel("Peak Bins frame");
    
    private JLabel peakFrameLabel = new JLabel("0");
    private String peakFrameLabelTip = "This shows the current STFT frame for which the Peak Bins are displayed.";
    
    private JTextField freqsField = new JTextField(25);
    private String peakFreqsTip = "The peak frequencies from find appear here and can be edited.";
    
    private JLabel methodLabel = new JLabel("Method");
    private JComboBox<String> interpolationMethod = new JComboBox<String>();
    private String interpolationMethodTip = "Select the interpolation method.";
    
    private JButton interpolateButton = new JButton("Interpolate");
    private String interpolateButtonTip = "Click this to start the interpolation. The result will"
    		+ " be shown in the spectrum.";
    
    /**
     * The order here sets the combo box indices used by setInterpolationMethod, and the strings
     * must match the case labels in interpolateListener.
     */
    private String[] methodNames = {"Quadratic", "Jain", "Grandke"};
    
    /**
     * Compared with raw spectrum values during Find, so it is in whatever linear or dB scale the
     * spectrum currently uses.
     */
    private double threshold = 0.0;


	AnalyInterpolationPanel(AnalysisParameters ap) {
		super();
		// The listener fields declared below are already set here, because Java runs all field
		// initializers before the constructor body, whatever their position in the source.
		ourPanel = this;

		analysisParams = ap;
    
		startBinLabel.setToolTipText(startBinTip);
	    startBinSpinner.setToolTipText(startBinTip);
		nPeaksLabel.setToolTipText(nPeaksTip);
	    nPeaksSpinner.setToolTipText(nPeaksTip);
	    nPeaksFoundLabel.setToolTipText(nPeaksFoundTip);
	    
	    binSkipLabel.setToolTipText(binStepTip);
	    binStepSpinner.setToolTipText(binStepTip);
	    
	    thresholdLabel.setToolTipText(thresholdTip);
	    thresholdField.setToolTipText(thresholdTip);
	    findButton.setToolTipText(findButtonTip);
	    peakFreqsLabel.setToolTipText(peakFreqsTip);
	    peakFrameLabel.setToolTipText(peakFrameLabelTip);
	    freqsField.setToolTipText(peakFreqsTip);
	    methodLabel.setToolTipText(interpolationMethodTip);
	    interpolateButton.setToolTipText(interpolateButtonTip);

	    // Each spinner editor keeps its height but is narrowed to 35 pixels, so the first row
	    // stays compact under FlowLayout.
	    int spinnerWidth = 35;
	    JComponent editor = startBinSpinner.getEditor();
	    Dimension prefSize = editor.getPreferredSize();
	    prefSize = new Dimension(spinnerWidth, prefSize.height);
	    editor.setPreferredSize(prefSize);
	    
	    editor = nPeaksSpinner.getEditor();
	    prefSize = editor.getPreferredSize();
	    prefSize = new Dimension(spinnerWidth, prefSize.height);
	    editor.setPreferredSize(prefSize);
	    
	    editor = binStepSpinner.getEditor();
	    prefSize = editor.getPreferredSize();
	    prefSize = new Dimension(spinnerWidth, prefSize.height);
	    editor.setPreferredSize(prefSize);
	    
	    panelsBorder = new LineBorder(Color.lightGray, 3);

		// The filled combo box replaces the empty one from the field initializer, and the listener
		// is added afterwards so it is attached to the visible box.
		interpolationMethod = new JComboBox<String>(methodNames);
	    interpolationMethod.setToolTipText(interpolationMethodTip);
	    
		// add listeners
    	startBinSpinner.addChangeListener(spinnerListener);
    	nPeaksSpinner.addChangeListener(spinnerListener);
		binStepSpinner.addChangeListener(spinnerListener);
		thresholdField.addFocusListener(thresholdListener);
		findButton.addActionListener(findListener);
		freqsField.addFocusListener(freqsListener);
		interpolationMethod.addActionListener(methodListener);
		interpolateButton.addActionListener(interpolateListener);

		// the threshold is written back with enough digits to read back the same value
		genFormat.setMaximumFractionDigits(10);
		// The field is filled from the stored threshold, so it starts at 0 in the locale's number
		// format.
		setThresholdField(threshold);
		
		JPanel panel1 = new JPanel(flowLayoutLeft);
		panel1.add(startBinLabel);
		panel1.add(startBinSpinner);
		panel1.add(nPeaksLabel);
		panel1.add(nPeaksSpinner);
		panel1.add(nPeaksFoundLabel);
		panel1.add(binSkipLabel);
		panel1.add(binStepSpinner);
		panel1.add(thresholdLabel);
		panel1.add(thresholdField);
		
		JPanel panel2 = new JPanel(flowLayoutLeft);
		panel2.add(findButton);
		panel2.add(peakFreqsLabel);
		panel2.add(peakFrameLabel);
		panel2.add(freqsField);
		
		JPanel panel3 = new JPanel(flowLayoutLeft);
		panel3.add(methodLabel);
		panel3.add(interpolationMethod);
		panel3.add(interpolateButton);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		TitledBorder interpolationPanelTitle = new TitledBorder(panelsBorder, "Interpolation", TitledBorder.LEFT, TitledBorder.TOP);
		setBorder(interpolationPanelTitle);
		add(panel1);
		add(panel2);
		add(panel3);
	}
	
	/**
	 * Only the controls that act on peaks and interpolations are switched, while the spinners and
	 * threshold field stay editable.
	 */
	public void enDisableFields(boolean e) {
		findButton.setEnabled(e);
		freqsField.setEnabled(e);
		interpolationMethod.setEnabled(e);
		interpolateButton.setEnabled(e);
	}
	
	/**
	 * Any spinner change makes existing peaks stale, so both peaks and interpolations are cleared
	 * in every spectrum.
	 */
	private ChangeListener spinnerListener = new ChangeListener() {
		public void stateChanged(ChangeEvent event) {
			clearAllPeaks();
			clearAllInterpolations();
		}
	}; 

	private FocusListener thresholdListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent f) {}

		@Override
		public void focusLost(FocusEvent f) {
			// If parsing fails, the old threshold is kept and written back, so the field always
			// shows the value actually in use.
			Number tmp = 0;
			boolean tmpOK = true;
			try {
				tmp = genFormat.parse(thresholdField.getText());
			} catch (Exception n) {
				JOptionPane.showMessageDialog(ourPanel, "Invalid number in Threshold");
				tmpOK = false;
			}
			if (tmpOK) {
				// NumberFormat.parse reads the longest valid leading number, so text such as
				// "2.5abc" is taken as 2.5 without a message.
				threshold  = tmp.doubleValue();
			}
			thresholdField.setText(genFormat.format(threshold));
			clearAllInterpolations();
		}
	};
	
	private ActionListener findListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			double peakStart = 0;
			boolean goingUp = true;
			int peakIdx = 0;
			
			// in log units start at -1000 else start at 0
			if (!analysisParams.getFtLinLog().equals(AnalysisParameters.SpectrumScale.SpectrumLinear)) {
				// Starting far below zero lets the first dB value, which may be negative, count as
				// rising.
				peakStart = -1000;
			}			
			
			// scan the spectrum and find peaks
			// and add to the spectrumBinList peak list by bin index
			SpectrumBinList[] spectra = analysisParams.getFTresult();
			
			// Only an STFT result scans every spectrum, and any other combine mode uses only
			// spectrum index 0.
			int nSpectra = 1;
			if (analysisParams.getFTcombine().equals(AnalysisParameters.FTcombine.STFT)) {
				nSpectra = spectra.length;
			}
			
			for (int i=0; i<nSpectra; i++) {
				// extract the spectrum values
				double[] spectrum = spectra[i].getAmplitudesAsArray();
				
				// remove any pre-existing peaks
				spectra[i].clearPeaks();
				
				// scan the spectrum to find peaks
				peakIdx = 0;
				goingUp = true;
				double currentPeakAmplitude = peakStart;
				// Rising values, including equal ones, move the running maximum up, and the first
				// fall after a rise marks bin j-1 as a peak. For example, with spectrum 1,3,2,5,4,
				// threshold 0, start bin 0 and skip 0, bins 1 and 3 are found.
				for (int j=getStartBin(); j<spectrum.length; j++) {
					if (spectrum[j] >= currentPeakAmplitude) {
						// not finished this peak
						goingUp = true;
						currentPeakAmplitude = spectrum[j];
					} else {
						// we have passed the maximum of the peak
						if (goingUp) {
							goingUp = false;
							// A peak below the threshold is not recorded, but the skip is still
							// applied and the scan moves on to look for the next rise.
							if (spectrum[j-1] > threshold) {
								// this is a new peak
								spectra[i].addPeak(j-1);
								peakIdx += 1;
								// This break ends the scan of the current spectrum only, and later
								// spectra are still scanned up to the same count.
								if (peakIdx > getNpeaks()-1) {
									break; // no more than requested Npeaks
								}
							}
							// advance past step bins
							j += getBinStep();
						}
						// After the skip, j may be past the end, and the guard avoids reading
						// beyond the array, since the loop condition then ends the scan.
						if (j < spectrum.length) {
							currentPeakAmplitude = spectrum[j]; // reset for next peak
						}
					}
				}
			}

			// display results in the interpolation panel peak frequencies
			int frame = analysisParams.getAnalysisWindow().getSpectrumPanel().getSpectrumPlotPanel().getShownFrame();
			// Only the frame shown in the plot is copied into the field, although every scanned
			// spectrum now holds its own peaks.
			nPeaksFoundLabel.setText(String.valueOf(spectra[frame].getNpeaks()));
			int[] peaks = new int[spectra[frame].getNpeaks()];
			for (int i=0; i<peaks.length; i++) {
				peaks[i] = spectra[frame].getPeakByIndex(i);				
			}
			setPeakFrequencies(peaks);
			
			clearAllInterpolations();
		}
	};
	
	private FocusListener freqsListener = new FocusListener() {
		@Override
		public void focusGained(FocusEvent f) {}

		@Override
		public void focusLost(FocusEvent f) {
			// Edited bins are applied only to the frame shown in the plot, and other STFT frames
			// keep the peaks from their last Find.
			SpectrumBinList[] spectra = analysisParams.getFTresult();
			// get the current frame
			int frame = analysisParams.getAnalysisWindow().getSpectrumPanel().getSpectrumPlotPanel().getShownFrame();
			
			// get the peaks as an array of integers
			int[] peaks = getPeakFrequenciesArray();
			// Sorting keeps the stored peaks in ascending bin order, as Find produces them, and
			// duplicates entered by the user are kept as separate peaks.
			Arrays.sort(peaks);
			spectra[frame].clearPeaks();
			for (int j=0; j<peaks.length; j++) {
				spectra[frame].addPeak(peaks[j]);
			}
			setPeakFrequencies(peaks);
			nPeaksFoundLabel.setText(String.valueOf(peaks.length));
			
			clearAllInterpolations();
		}
	};

	private ActionListener methodListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			clearAllInterpolations();
		}
	};
	
	private ActionListener interpolateListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			SpectrumBinList[] spectra = analysisParams.getFTresult();
			
			// Uses the same spectrum count as Find, so with STFT every frame is interpolated, and
			// otherwise only index 0.
			int nSpectra = 1;
			if (analysisParams.getFTcombine().equals(AnalysisParameters.FTcombine.STFT)) {
				nSpectra = spectra.length;
			}
			
			double interpolatedBin = 0;
			double interpolatedAmpLin = 0;
			double interpolatedAmpLogFS = 0;
			double interpolatedAmpLogRel = 0;
			
			switch (getInterpolationMethod()) {
			case "Quadratic":
				for (int i=0; i<nSpectra; i++) {
					spectra[i].clearInterpolations();
					for (int j=0; j<spectra[i].getPeaksAsArray().length; j++) {
						int midBin  = spectra[i].getPeaksAsArray()[j];
						// At the spectrum edges the missing neighbour is replaced by the peak bin
						// itself, so the three-point fit still has three values.
						int leftBin = midBin;
						if (midBin != 0) {
							leftBin = midBin - 1;
						}
						int rightBin = midBin;
						if (rightBin < spectra[i].getSize() - 1) {
							rightBin = midBin + 1;
						}
						double leftAmp  = spectra[i].getBinByIndex(leftBin).getAmplitudeLin();
						double midAmp   = spectra[i].getBinByIndex(midBin).getAmplitudeLin();
						double rightAmp = spectra[i].getBinByIndex(rightBin).getAmplitudeLin();
						
						// Vertex of the parabola through the three linear amplitudes. For left 1,
						// mid 3 and right 2, the offset is (-1)/(-3)/2 ≈ 0.167, the bin is
						// mid+0.167 and the amplitude is 3+0.167/4 ≈ 3.042. Equal neighbours give
						// an offset of 0.
						double offset = (leftAmp-rightAmp)/(leftAmp-2*midAmp+rightAmp)/2;
						interpolatedBin =  midBin + offset;
						interpolatedAmpLin = midAmp - offset*(leftAmp-rightAmp) / 4.0;
						
						// get the dB values and add the interpolation to the spectrum
						interpolatedAmpLogFS  = 20 * Math.log10(interpolatedAmpLin / analysisParams.getRawWave().getMaxAbsSample());
						// Full scale is the largest absolute raw sample, while the relative value
						// uses the largest linear amplitude of this spectrum, so a peak equal to
						// that maximum gives 0 dB.
						interpolatedAmpLogRel = 20 * Math.log10(interpolatedAmpLin / spectra[i].getMaxAmpLin());
						// The interpolation is stored under the peak index j, in the same order as
						// getPeaksAsArray.
						spectra[i].addInterpolation(j, interpolatedBin, interpolatedAmpLin, interpolatedAmpLogFS, interpolatedAmpLogRel);
					}
				}
				break;
				
			case "Jain":
				for (int i=0; i<nSpectra; i++) {
					spectra[i].clearInterpolations();
					for (int j=0; j<spectra[i].getPeaksAsArray().length; j++) {
						int midBin  = spectra[i].getPeaksAsArray()[j];
						int rightBin = midBin;
						if (rightBin < spectra[i].getSize() - 1) {
							rightBin = midBin + 1;
						}
						double midAmp   = spectra[i].getBinByIndex(midBin).getAmplitudeLin();
						double rightAmp = spectra[i].getBinByIndex(rightBin).getAmplitudeLin();
						// Uses only the right neighbour, so delta lies between 0 and 1 and the
						// estimate is always at or above the peak bin. For mid 4 and right 2,
						// alpha 0.5 gives delta 1/3.
						double alpha    = Math.abs(rightAmp) / Math.abs(midAmp);
						double delta    = alpha / (1 + (alpha));
						interpolatedBin = midBin + delta;
						
						// The larger of the two bins is scaled by the sinc correction. For mid 4
						// and right 2, the amplitude is π/3·4/sin(π/3) ≈ 4.84.
						if (rightAmp > midAmp) {
							interpolatedAmpLin = Math.PI*(1-delta) * Math.abs(rightAmp)
									/ Math.abs(Math.sin(Math.PI*(1-delta)));										
						} else {
							interpolatedAmpLin = Math.PI* delta * Math.abs(midAmp)
									/ Math.abs(Math.sin(Math.PI* delta));										
						}
						// get the dB values and add the interpolation to the spectrum
						interpolatedAmpLogFS = 20 * Math.log10(interpolatedAmpLin / analysisParams.getRawWave().getMaxAbsSample());
						interpolatedAmpLogRel = 20 * Math.log10(interpolatedAmpLin / spectra[i].getMaxAmpLin());
						spectra[i].addInterpolation(j, interpolatedBin, interpolatedAmpLin, interpolatedAmpLogFS, interpolatedAmpLogRel);
					}
				}
				break;
				
			case "Grandke":
				
				// check if the samples were Hann-windowed, if not warn that the interpolation may be incorrect
				if (   !analysisParams.getFFTWindowFunctionName().equals("Hann") 
						&& !(analysisParams.getFFTWindowFunctionName().equals("Rife-Vincent I") 
							&& (analysisParams.getFFTparameter1Value() == 1))) {
					// Only an explicit No stops the interpolation, and closing the dialog lets it
					// go ahead.
					int result = JOptionPane.showConfirmDialog(ourPanel, "Grandke Interpolation is only correct if the Fourier transform was performed with a Hann window.."
							+ " Continue anyway?", "Warning", JOptionPane.YES_NO_OPTION);				
				
					if (result == JOptionPane.NO_OPTION) {
						// abort the interpolation
						return;
					}
				}
				
				// Grandke interpolation if the input samples were Hann windowed
				for (int i=0; i<nSpectra; i++) {
					spectra[i].clearInterpolations();
					for (int j=0; j<spectra[i].getPeaksAsArray().length; j++) {
						int midBin  = spectra[i].getPeaksAsArray()[j];
						int rightBin = midBin;
						if (rightBin < spectra[i].getSize() - 1) {
							rightBin = midBin + 1;
						}
						double midAmp   = spectra[i].getBinByIndex(midBin).getAmplitudeLin();
						double rightAmp = spectra[i].getBinByIndex(rightBin).getAmplitudeLin();
						double alpha    = Math.abs(rightAmp/midAmp);
						// Hann-window ratio formula. For mid 4 and right 2, alpha 0.5 gives delta
						// 0, and for equal amplitudes delta is 0.5.
						double delta    = (2*alpha-1) / (alpha+1);
						interpolatedBin = midBin + delta;
						// A near-zero delta would make the sinc term 0/0, so the peak amplitude is
						// used unchanged.
						if (Math.abs(delta) < 0.000000001) {
							interpolatedAmpLin = midAmp;
						} else {
							// Scales whichever of the two bins is larger. For equal amplitudes of
							// 4, delta 0.5 gives π·0.25/1·1.5·4 ≈ 4.71.
							if (midAmp > rightAmp) {
								interpolatedAmpLin = (Math.PI*delta*(1-delta)/Math.sin(Math.PI*delta))
										*(1+delta) * (midAmp);
							} else {
								interpolatedAmpLin = (Math.PI*delta*(1-delta)/Math.sin(Math.PI*delta))
										*(2-delta) * (rightAmp);
							}				
						}

						// get the dB values and add the interpolation to the spectrum
						interpolatedAmpLogFS = 20 * Math.log10(interpolatedAmpLin / analysisParams.getRawWave().getMaxAbsSample());
						interpolatedAmpLogRel = 20 * Math.log10(interpolatedAmpLin / spectra[i].getMaxAmpLin());
						spectra[i].addInterpolation(j, interpolatedBin, interpolatedAmpLin, interpolatedAmpLogFS, interpolatedAmpLogRel);
					}
				}
				break;
			
			default:
				JOptionPane.showMessageDialog(ourPanel, "Interpolation method \"" + getInterpolationMethod() + "\" not implemented.");
				break;
			}
			
			// update the spectrum so this displays the interpolation
			analysisParams.updateResults();
			analysisParams.getAnalysisWindow().getSpectrumPanel().repaint();
		}
	};
	
	/**
	 * Clears peaks in every spectrum whatever the combine mode and empties the text field, but
	 * leaves interpolations and the found-count label as they are.
	 */
	private void clearAllPeaks() {
		// remove all existing peaks from every spectrum
		SpectrumBinList[] spectra = analysisParams.getFTresult();
		int nSpectra = spectra.length;
		for (int i=0; i<nSpectra; i++) {
			spectra[i].clearPeaks();
		}
		freqsField.setText("");
		analysisParams.updateResults();
		// The analysis window may not exist yet when spinner events fire during setup, so the
		// repaint is guarded.
		if (analysisParams.getAnalysisWindow() != null) analysisParams.getAnalysisWindow().getSpectrumPanel().repaint();
	}
	
	private void clearAllInterpolations() {
		// remove all existing interpolations but keep any found peaks
		SpectrumBinList[] spectra = analysisParams.getFTresult();
		// Clears only the spectra that Find and Interpolate work on, following the same STFT rule.
		int nSpectra = 1;
		if (analysisParams.getFTcombine().equals(AnalysisParameters.FTcombine.STFT)) {
			nSpectra = spectra.length;
		}
		for (int i=0; i<nSpectra; i++) {
			spectra[i].clearInterpolations();
		}
		analysisParams.updateResults();
		if (analysisParams.getAnalysisWindow() != null) analysisParams.getAnalysisWindow().getSpectrumPanel().repaint();
	}
	
	/**
	 * The spinner models hold Integer values, so the cast unboxes them directly.
	 */
	public int getStartBin() {
		return (int) startBinSpinner.getValue();
	}
	
	public int getNpeaks() {
		return (int) nPeaksSpinner.getValue();
	}
	
	/**
	 * Setting a value that differs from the current one fires spinnerListener, which clears all
	 * peaks and interpolations.
	 */
	public void setNpeaks(int n) {
		nPeaksSpinner.setValue(n);
	}
	
	public void setNpeaksFound(int f) {
		nPeaksFoundLabel.setText(String.valueOf(f));
	}

	// return the field contents as an integer array
	public int[] getPeakFrequenciesArray() {
		String clean = freqsField.getText().trim();
		// An empty field holds no peaks.
		if (clean.isEmpty()) return new int[0];
		// Runs of spaces or tabs are collapsed to one space, so "3   7" splits into two tokens.
		clean = clean.replaceAll("\\s+", " ");
		String[] parts = clean.split(" ", -1);
		int[] result = new int[parts.length];
		int n = 0;
		// On the first token that is not an integer a message is shown, and that entry and all
		// later ones are dropped.
		try {
			for (int i=0; i<parts.length; i++) {
				// For "12 x 30", 12 is kept, "x" shows the message, and the result is {12}.
				int x = Integer.parseInt(parts[i]);
				result[n++] = x;
			}
	    } catch(NumberFormatException|NullPointerException e) {
			JOptionPane.showMessageDialog(null, "invalid number in getPeakFrequencies: " + freqsField.getText());
	    }
		// Trims the array to the entries parsed before any error.
		return Arrays.copyOf(result, n);
	}
	
	// return string of the field contents
	public String getPeakFrequenciesString() {
		String clean = freqsField.getText().trim();
		clean = clean.replaceAll("\\s+", " ");
		return clean;
	}
	
	// Set the field contents
	public void setPeakFrequencies(int[] p) {
		// Joins the bins with single spaces and trims the last one, so {3, 7, 12} becomes "3 7
		// 12". An empty array gives an empty field and a count of 0.
		String result = "";
		for (int i=0; i<p.length; i++) {
			result = result + String.valueOf(p[i]) + " ";
		}
		freqsField.setText(result.trim());
		nPeaksFoundLabel.setText(String.valueOf(p.length));
		// The frame label takes its value from the analysis window's current video frame, which
		// needs that window to exist when this is called.
		peakFrameLabel.setText(String.valueOf(analysisParams.getAnalysisWindow().getCurrentVideoFrame()));
	}
	
	
	public String getInterpolationMethod() {
		return (String) interpolationMethod.getSelectedItem();
	}
	
	/**
	 * Names must match a methodNames entry exactly, including case, otherwise a message is shown
	 * and nothing changes.
	 */
	public boolean setInterpolationMethod(String m) {
		for (int i=0; i<methodNames.length; i++) {
			if ((methodNames[i]).equals(m)) {
				interpolationMethod.setSelectedIndex(i);
				return true;
			}
		}
		JOptionPane.showMessageDialog(null, "invalid method in setInterpolationMethod(): " + m);
		return false;
	}
	
	public int getBinStep() {
		return (int) binStepSpinner.getValue();
	}
	
	/**
	 * As with setNpeaks, a changed value fires spinnerListener and clears peaks and
	 * interpolations.
	 */
	public void setBinStep(int n) {
		binStepSpinner.setValue(n);
	}
	
	public double getThreshold() {
		return threshold;
	}
	
	/**
	 * Only the text is updated, and the stored threshold changes when the field next loses focus
	 * and is parsed.
	 */
	public void setThresholdField(double t) {
		thresholdField.setText(genFormat.format(t));
	}

}
