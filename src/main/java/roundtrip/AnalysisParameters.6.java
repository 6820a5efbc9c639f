package roundtrip;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.NumberFormat;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 *	User interface elements for analysis parameters.
 */
class AnalysisParameters extends JPanel {

	private FRTmain mainGUI;
	
	//subwindows
		//the AnalysisWindow
		private AnalysisWindow analysis;
		private FileInfo fileInfoWindow;
	
	//input file
		private String myFilePath = "";
		private String actualFilePath = "";
		private String currentPropertiesPath = "";
		private RawWavFile rawWave;

	//file source	
		private JButton buttonOpenFile = new JButton("Open");
	
		private JButton buttonReread = new JButton("Reread");

    //play source
		private JRadioButton fromStartButton = new JRadioButton("Start");
		private JRadioButton fromMark1Button = new JRadioButton("Mark1");
		private JRadioButton fromMark2Button = new JRadioButton("Mark2");
		private JRadioButton toEndButton = new JRadioButton("End");
		private JRadioButton toMark1Button = new JRadioButton("Mark1");
		private JRadioButton toMark2Button = new JRadioButton("Mark2");
	
		private JCheckBox playLoopBox = new JCheckBox("Loop");
		private JLabel playLoopTimes = new JLabel("times");
		private JSpinner playDurationSpinner = new JSpinner(playDurationModel);
		
		private JSlider volumeSlider = new JSlider(0, 100, 10);		
		private String play = "\u25BA";
		private JButton buttonPlayPause = new JButton(play);
		private JButton buttonStop = new JButton("\u23F9");

	//FT parameters
		//CZT parameters
		private JLabel f0Label = new JLabel("f\u2080");
		private JTextField f0Field = new JTextField(5);		
		private JLabel fNLabel = new JLabel("f\u2099");
		private JTextField fMaxField = new JTextField(5);	
		private JLabel deltaFLabel = new JLabel("\u0394f");
		private JTextField deltaField = new JTextField(5);			
		private JLabel cztStepsLabel = new JLabel("= x steps");
		
		//STFT parameters
		private JLabel nFramesLabel = new JLabel("Frames:");
		private JTextField nFramesField = new JTextField(5);				
		private JLabel stepLabel = new JLabel("Step:");
		private JTextField stepSamplesField = new JTextField(5);				
		private JLabel durationLabel = new JLabel("");				
		
	//Result elements
	private JButton buttonSpectrumExport = new JButton("Export Spectrum");
	private JButton buttonToSynth = new JButton("Send to Synthesis");
	private JTextField expToSynthNum = new JTextField(3);
	private JLabel expToSynthNumLabel = new JLabel("No. of Bins");

	//interpolation parameters
	private AnalyInterpolationPanel intPanel;

	//the panel holding formatted text message
	private JPanel resultPanel = new JPanel();
	private JTextArea resultArea = new JTextArea();

	//results
	private String ftInitialResult = "No Transform done.";
	private String ftResultText;
	private String decayResultText;
	private String avgBtwMarksText;

	// AudioState
	private AudioState currentAudioState;
	private int actualChannel = 0;
	private Clip outClip = null;
	private float gainDB;
	private FloatControl gainControl;
	private int startFrame;
	private int endFrame;
	private Thread audioCursorUpdateThread;
	private int audioCursor = -1;
	private int audioPauseSample = -1;
	
	// FT Results
	private SpectrumBinList[] freqResults;
	
	// FT parameters etc. 
	private FTrunner ourFTrunner;

	private FourierTransform.FTtype dFTfFTcZT;
	
	private double cztF0 = 100;
	private double cztFmax = 110;
	private double cztDeltaF = 1;
	
	// FT Methods
	private FTcombine currentFTcombine;

	// Enums for switches
    enum FTcombine {
    	FTsingle,
    	FTaveraged,
    	STFT
    }

	/**
	 * Builds a mono clip from the converted samples between the chosen start and end frames and
	 * starts it, looping if requested. A pending pause position takes priority over the start
	 * buttons, so playback resumes where it stopped.
	 */
	private void play() {

	    if (audioPauseSample >= 0) {
			startFrame = audioPauseSample;	    		
		} else {
		//start 
			if (fromStartButton.isSelected()){
				startFrame = 0;			
			}
			if (fromMark1Button.isSelected()){
				startFrame = analysis.getFtInputPanel().getMark1Samples();			
			}
			if (fromMark2Button.isSelected()){
				startFrame =  analysis.getFtInputPanel().getMark2Samples();			
			}
		}

		//end anywhere
		endFrame = rawWave.getFrameLength();	
		// These checks run in order, so the last selected button wins; without any selection the
		// end stays at the frame length set above.
		if (toMark1Button.isSelected()){
			endFrame =  analysis.getFtInputPanel().getMark1Samples();
		}
		if (toMark2Button.isSelected()){
			endFrame =  analysis.getFtInputPanel().getMark2Samples();
		}
		if (toEndButton.isSelected()){
			endFrame =  rawWave.getFrameLength();
		}

		outClip = null;
	
		float sampleRate = rawWave.getSampleRate();
		int sampleSize = rawWave.getConvertedSampleSize();

	    //Encode the object
		AudioFormat soundInFormat = new AudioFormat(sampleRate,	sampleSize, 1, true, false);
		double[] soundIn = rawWave.getAudioLin();
				
		//get the playable soundToPlay as byte[]
		int lengthToPlay = (endFrame - startFrame + 1) * rawWave.getConvertedBytesPerChannel();

		// An end at or before the start (for example marks set in reverse order) plays nothing;
		// outClip is already null at this point.
		if (lengthToPlay <= 0) return;  //prevent zero array

		byte[] soundToPlay = new byte[lengthToPlay];
		int outIdx = 0;
		
		// Each case writes the low byte first to match the little-endian format. For example, a
		// 16-bit sample of -300 (0xFED4) becomes 0xD4, 0xFE.
		for (int i = startFrame; i < endFrame; i++) {
			Integer soundSample = (int) Math.round(soundIn[i]);
	    	switch (sampleSize) {
	        case 8:
	    		soundToPlay[outIdx] = (byte)(soundSample & 0xff);			    					
	    		break;
	        case 12:

        		soundToPlay[outIdx * 2] = (byte)(soundSample & 0xff);
        		soundToPlay[outIdx * 2 + 1] = (byte)((soundSample>>8) & 0xff);
        		break;
	        case 16:
	        	
	    		soundToPlay[outIdx * 2] = (byte)(soundSample & 0xff);			    					
	    		soundToPlay[outIdx * 2 + 1] = (byte)((soundSample>>8) & 0xff);			    					
	    		break;
	        case 24:
	    		soundToPlay[outIdx * 3] = (byte)(soundSample & 0xff);			    					
	    		soundToPlay[outIdx * 3 + 1] = (byte)((soundSample>>8) & 0xff);			    					
	    		soundToPlay[outIdx * 3 + 2] = (byte)((soundSample>>16) & 0xff);			    					
	    		break;
	        case 32:
	    		soundToPlay[outIdx * 4] = (byte)(soundSample & 0xff);			    					
	    		soundToPlay[outIdx * 4 + 1] = (byte)((soundSample>>8) & 0xff);			    					
	    		soundToPlay[outIdx * 4 + 2] = (byte)((soundSample>>16) & 0xff);			    					
	    		soundToPlay[outIdx * 4 + 3] = (byte)((soundSample>>24) & 0xff);			    					
	    		break;
			case 64:
	    		soundToPlay[outIdx * 8] = (byte)(soundSample & 0xff);			    					
	    		soundToPlay[outIdx * 8 + 1] = (byte)((soundSample>>8) & 0xff);			    					
	    		soundToPlay[outIdx * 8 + 2] = (byte)((soundSample>>16) & 0xff);			    					
	    		soundToPlay[outIdx * 8 + 3] = (byte)((soundSample>>24) & 0xff);			    					
	    		soundToPlay[outIdx * 8 + 4] = (byte)((soundSample>>32) & 0xff);	
	    		soundToPlay[outIdx * 8 + 5] = (byte)((soundSample>>40) & 0xff);	
	    		soundToPlay[outIdx * 8 + 6] = (byte)((soundSample>>48) & 0xff);	
	    		soundToPlay[outIdx * 8 + 7] = (byte)((soundSample>>56) & 0xff);	    					

	    		break;
	        default:
	            String error = String.valueOf(sampleSize) + 
	            	" bits per sample not supported!";
	    	    JOptionPane.showMessageDialog(mainGUI, "Analysis Parameters: " +
	            	error);
	    		break;
	    	}
	    	outIdx++;
		}

	    //add encoded sound into audioInputStream
		try {
			outClip = AudioSystem.getClip();
	        ByteArrayInputStream byteStream = 
	        	new ByteArrayInputStream(soundToPlay);
		    AudioInputStream soundStream =
		    	 new AudioInputStream(	byteStream, soundInFormat, soundToPlay.length);

			outClip.open(soundStream);
			
			// Gain is applied only when the line offers MASTER_GAIN; otherwise the volume slider
			// is disabled for this clip.
			if(outClip.isControlSupported(FloatControl.Type.MASTER_GAIN)){
				volumeSlider.setEnabled(true);
				float gain = volumeSlider.getValue();
				gainDB = Utils.convertGainToDB(gain);
				gainControl = (FloatControl)outClip.getControl(FloatControl.Type.MASTER_GAIN);
				gainControl.setValue(gainDB);
			}  else {
				volumeSlider.setEnabled(false);
			}

		    // Acts on STOP only while PLAYING. It closes the clip, ends the cursor thread and
		    // clears the pause position, so the next play starts from the radio selection. A STOP
		    // in any other state leaves the clip and pause position untouched.
		    outClip.addLineListener(new LineListener() {
				@Override
				public void update(LineEvent evt) {
					if (evt.getType() == LineEvent.Type.STOP){
						if (currentAudioState == AudioState.PLAYING) {
							buttonPlayPause.setText(play);
							outClip.stop();
							outClip.flush();
							outClip.drain();
							outClip.close();
							audioCursorUpdateThread.interrupt();
							audioPauseSample = -1;
							currentAudioState = AudioState.STOPPED;	}          
				    }
				}			
		    	});
	        

		    if (playLoopBox.isSelected()) {
				// Clip.loop counts repeats after the first pass, so a spinner value of 3 plays the
				// section three times in all.
				outClip.loop(((Integer) playDurationSpinner.getValue()).intValue()-1);
				
			} else {
				outClip.start();
			}
		 
		} 
		catch (LineUnavailableException l) {    
			JOptionPane.showMessageDialog(mainGUI, "Audio Line Unavailable Error!\n" +
 				Utils.displayError(l));
		}
		catch (IOException io) {    
			    JOptionPane.showMessageDialog(mainGUI, "Audio I/O Error!\n" +
		 				Utils.displayError(io));  
		}
		catch (IllegalArgumentException ia) {    
		    JOptionPane.showMessageDialog(mainGUI, "Audio I/O Error!\n" +
	 				Utils.displayError(ia));  
		}		

				
	}

	/**
	 * Releases the clip and returns to the no-data state, in which only Open stays enabled.
	 */
	public void analWinCloseActions() {	
		if(outClip != null) {
			outClip.stop();
			outClip.flush();
			outClip.drain();
			outClip.close();
		}
		currentAudioState = AudioState.STOPPED;	
		
		enDisAbleButtonsForData(false);
		intPanel.enDisableFields(false);
		
		buttonOpenFile.setEnabled(true);
		}

	/**
	 * Called after a file read. Zero errors builds a fresh AnalysisWindow and enables the data
	 * controls; any error disposes the window and drops the FT runner. Both paths clear the audio
	 * cursor and pause position so nothing carries over to the new data.
	 */
	public void postNewLogic(int errors) {

		if (errors == 0)  {
		//we're good, the data should represent what's on the DFTinputPanels.
			analysis = new AnalysisWindow(mainGUI);
			
			calculateWindowFunction();
						
			actualFilePath = myFilePath;
			actualFilePath = rawWave.getInfoWindow().getFilename();
			actualChannel = rawWave.getChannelActuallyRead();		
		
			ftResultText = ftInitialResult;

			updateResults();
			if (fileInfoWindow != null) fileInfoWindow.dispose();
			
		//en-disable stuff
			enDisAbleButtonsForData(true);
			buttonReread.setEnabled(true);
			// Export and synthesis stay disabled until a transform has produced results.
			buttonSpectrumExport.setEnabled(false);
			buttonToSynth.setEnabled(false);
			expToSynthNum.setEnabled(false);
			expToSynthNumLabel.setEnabled(false);
			buttonStop.setEnabled(false);
			
			intPanel.enDisableFields(false);

			analysis.setVisible(true);
			
			analysis.setAnalysisTitle(myFilePath + " Channel " + actualChannel);
			
			analysis.getFtInputPanel().getWavePanel().inputPanLimits();
			analysis.getDecayInputPanel().getWavePanel().inputPanLimits();

			analysis.stopVideo();
			analysis.setCurrentVideoFrame(0);
			
			//recalculate STFT parameter display
			updateSTFTParameters();
		} else {
		//kill everything
			if (analysis != null) analysis.dispose();	
			ourFTrunner = null;
			
		//prepare thin result text
			ftResultText = ftInitialResult;
			updateResults();
			if (fileInfoWindow != null) fileInfoWindow.dispose();

		//en-disable stuff
			enDisAbleButtonsForData(false);
			buttonReread.setEnabled(false);
		}

		audioCursor = -1;
		audioPauseSample = -1;
	}

	/**
	 * Rebuilds the whole result text from the stored parts. freqResults must hold an element at
	 * index 0 before this is called.
	 */
	public void updateResults() {
		
	//number formatting
		NumberFormat ampFormat = NumberFormat.getInstance();
		ampFormat.setMinimumFractionDigits(0);
		ampFormat.setMaximumFractionDigits(2);
		ampFormat.setGroupingUsed(false);
		
	//FT Title
		String transformTitle = "";
		if (dFTfFTcZT == FourierTransform.FTtype.FFT)
			transformTitle = "FAST FOURIER TRANSFORM";
		if (dFTfFTcZT == FourierTransform.FTtype.DFT)
			transformTitle = "DISCRETE FOURIER TRANSFORM";
		if (dFTfFTcZT == FourierTransform.FTtype.CZT)
			transformTitle = "CHIRP Z-TRANSFORM";
		if (currentFTcombine == FTcombine.FTaveraged) 
			transformTitle = transformTitle + " - AVERAGED";
		if (currentFTcombine == FTcombine.STFT) 
			transformTitle = transformTitle + " - SHORT TERM FT ANIMATION";
			
	//actually assemble result text
		String resultText = "DATA SOURCE\n";
			resultText = resultText + "Input file: " + actualFilePath+"\n";
			resultText = resultText + "Channel: " + actualChannel+"\n";			
			resultText = resultText + "Parameters from: " + currentPropertiesPath+"\n";
		
	//Spectrum data
		resultText = resultText + transformTitle + "\n";		
		resultText = resultText + ftResultText+"\n";
		
	//interpolation
		String interpolations = "";
		if (freqResults[0].getNumberOfInterpolations() > 0) {
			interpolations = "Interpolated peaks (" + getInterpolationPanel().getInterpolationMethod() + "):\n";
			for (int i = 0; i < freqResults[0].getNumberOfInterpolations(); i++) {
				interpolations = interpolations + Utils.niceK(binToFreq(freqResults[0].getInterpolatedBinByIndex(i)), 3) + " Hz "; 

				switch (getFtLinLog()) {
				case SPECTRUM_LIN:
					interpolations = interpolations + ampFormat.format(freqResults[0].getInterpolatedAmpLinByIndex(i)) + "\n";					
					break;
				case SPECTRUM_DB_FS:
					interpolations = interpolations + ampFormat.format(freqResults[0].getInterpolatedAmpLogFSByIndex(i)) + " dB FS\n";				
					break;
				case SPECTRUM_DB_REL:
					interpolations = interpolations + ampFormat.format(freqResults[0].getInterpolatedAmpLogRelByIndex(i)) + " dB Rel\n";
					break;
				default: 
					JOptionPane.showMessageDialog(mainGUI, "Analysis Parameters results: " +
							"Invalid value for spectrum scaling:" + getFtLinLog());
					break;
				}
			}
		}
		resultText = resultText + interpolations;

	//Decay
		resultText = resultText + "DECAY\n";
		resultText = resultText + decayResultText + "\n";
		// The average between marks is reported only for the logarithmic decay view.
		if (getAvgLinLog() == DecayLinLog.DECAY_LOG) resultText = resultText + avgBtwMarksText;
		
	//set data
		resultArea.setText(resultText);
		// The text area is removed and re-added, then the layout is revalidated and repainted so
		// the new text is laid out.
		resultPanel.removeAll();
		resultPanel.add(resultArea);
		resultPanel.revalidate();
		resultPanel.repaint();
	}
	
	public void updateSTFTParameters() {
		updateDuration();
		
	}

	/**
	 * Step count including f0, e.g. f0 = 100, fmax = 110, delta = 1 gives ceil(10) + 1 = 11. With
	 * delta = 3, ceil(3.33) + 1 = 5 steps, so the last step lies at or above fmax.
	 */
	private int calculateCZTsteps() {
		//+1 because counting f0
		int s = (int) Math.ceil((cztFmax-cztF0) / cztDeltaF) +1;
		return s;
	}

	private void enDisableLoop (boolean e) {
		playLoopTimes.setEnabled(e);
		playDurationSpinner.setEnabled(e);
		playLoopTimes.setEnabled(e);
	}

	private void enDisableCZT (boolean e) {
		f0Label.setEnabled(e);
		f0Field.setEnabled(e);		
		fNLabel.setEnabled(e);
		fMaxField.setEnabled(e);	
		deltaFLabel.setEnabled(e);
		deltaField.setEnabled(e);			
		cztStepsLabel.setEnabled(e);
	}

	private void enDisableFrames(boolean e) {
		nFramesLabel.setEnabled(e);
		nFramesField.setEnabled(e);
		
		stepLabel.setEnabled(e);
		stepSamplesField.setEnabled(e);
		
		durationLabel.setEnabled(e);
	}
	
	/**
	 * Keeps the end choice after the chosen start. Starting at Mark1 disables "to Mark1"; starting
	 * at Mark2 allows only End and selects it.
	 */
	private void playButtonLogic() {
		//start 
		
			if (fromStartButton.isSelected()){
				toMark1Button.setEnabled(true);
				toMark2Button.setEnabled(true);			
				toEndButton.setEnabled(true);			
			} 
			if (fromMark1Button.isSelected()){
				toMark1Button.setEnabled(false);
				toMark2Button.setEnabled(true);			
				toEndButton.setEnabled(true);
				if (toMark1Button.isSelected())	toEndButton.setSelected(true);		
			}
			if (fromMark2Button.isSelected()){
				toMark1Button.setEnabled(false);
				toMark2Button.setEnabled(false);			
				toEndButton.setEnabled(true);	
				toEndButton.setSelected(true);
				if (toMark1Button.isSelected()||toMark2Button.isSelected())	toEndButton.setSelected(true);		
					
			}		
	}

	/**
	 * PLAYING is the only state in which the clip's STOP event tears the clip down.
	 */
	enum AudioState {
		STOPPED, PLAYING, PAUSED
	}
	
	enum DecayLinLog {DECAY_LIN, DECAY_LOG}

}
