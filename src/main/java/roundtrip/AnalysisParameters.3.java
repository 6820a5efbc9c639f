package roundtrip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import roundtrip.AnalysisProperties.Name;

/**
 * The left-hand control panel for one wave file. It handles reading a channel, playback between
 * marks, decay averaging, window-function and Fourier-transform settings, spectrum export,
 * properties import and export, and the results area. The listeners below share its fields,
 * including freqResults.
 */
class AnalysisParameters extends JPanel {

	private LineBorder panelsBorder;
	private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
	private NumberFormat decimalFormat;

	private JPanel analysisParamsFrame;
	private AnalysisParameters analysisParamsObject;
	private FRTmain mainGUI;
	private AnalysisWindow analysis;
	private FileInfo fileInfoWindow;

	private String myFilePath = "";
	private String actualFilePath = "";
	private String currentFileDir = "";
	private String currentImportDir = "";
	private String currentExportDir = "";
	private String currentPropertiesPath = "";
	private long fileSize;
	private File fileIn;
	private BufferedWriter outBuffer = null;

	private RawWavFile rawWave;									// all things to do with file header are in RawWavFile
	private AnalysisProperties analysisProperties;

	// the next group of stuff is the top of the left panel, for selecting channel and (re)opening the file.
	private JLabel channelLabel = new JLabel("Channel");
	private JRadioButton channelLeftButton = new JRadioButton("Left");
	private JRadioButton channelRightButton = new JRadioButton("Right");
	private String channelTip = "Select the stereo channel to read.";
	private JButton buttonOpenFile = new JButton("Open");
	private String openFileTip = "Open a new wave file and read the selected channel.";
	private JButton buttonReread = new JButton("Reread");
	private String rereadTip = "Reread the file with the selected channel";
	private JButton buttonShowInfo = new JButton("Info"); // brings up a window with file info
	private String showInfoTip = "Bring up a window with information about the file.";
	
	// Checkboxes in the next group determine which panels to display.
	private AnalyViewPanel viewPanel;

	// From/To play limits
	private JLabel playFromLabel = new JLabel("From");
	private JRadioButton fromStartButton = new JRadioButton("Start");
	private String fromStartButtonTip = "Play from start of file";
	private JRadioButton fromMark1Button = new JRadioButton("Mark1");
	private String fromMark1ButtonTip = "Play from Mark1";
	private JRadioButton fromMark2Button = new JRadioButton("Mark2");
	private String fromMark2ButtonTip = "Play from Mark2";
	private JLabel playToLabel = new JLabel("To");
	private JRadioButton toEndButton = new JRadioButton("End");
	private String toEndButtonTip = "Play to end of file";
	private JRadioButton toMark1Button = new JRadioButton("Mark1");
	private String toMark1ButtonTip = "Play to Mark1";
	private JRadioButton toMark2Button = new JRadioButton("Mark2");
	private String toMark2ButtonTip = "Play to Mark2";
	private JCheckBox playLoopBox = new JCheckBox("Loop");
	private JLabel playLoopTimes = new JLabel("times");
	private String playLoopTip = "Play selected range continually the given number of times.";
	private String playDurationTip = "Set the number of times to play the loop";
	private JSpinner playDurationSpinner = new JSpinner(playDurationModel);
	private JLabel volumeLabel = new JLabel("Volume:");
	private JSlider volumeSlider = new JSlider(0, 100, 10);
	private String volumeSliderTip = "Use the slider to change the sound volume.";
	private String pause = "\u23f8";   // pause symbol
	private String play = "\u25ba";    // right pointing arrow
	private JButton buttonPlayPause = new JButton(play); 
	private String buttonPlayPauseTip = "Play or pause the sound";
	private JButton buttonStop = new JButton("\u23f9"); // stop symbol
	private String buttonStopTip = "Stop the sound";

	// Decay averaging
	private JLabel decaySpanLabel = new JLabel("Span");
	private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
	private String avgSpanTip = "Set the number of samples over which to average the input wave. Must be odd.";
	private JRadioButton decayAvgButton = new JRadioButton("Avg.");
	private String avgAvgButtonTip = "Take the average of the samples in the span";
	private JRadioButton decayRmsButton = new JRadioButton("RMS");
	private String avgRmsButtonTip = "Take the Root Mean Square of the samples in the span";
	private JRadioButton decayLinButton = new JRadioButton("Lin");
	private JRadioButton decayLogRelButton = new JRadioButton("Log Rel.");
	private String inLinTip = "Linear scaling for the input file.";
	private String inLogRelTip = "Logarithmic scaling relative to the maximum amplitude for the input file.";
	private JButton decayAnalyseButton = new JButton("Do Decay");
	private String decayAnalyseTip = "Click to calculate decay rate of the input wave between the marks.";
	private ProgressMonitor decayProgress;
	private DecayWorker decayWorker;
	private int soFar;

	// Choose the window function and edit parameters if required
	private JLabel functionLabel = new JLabel("Window:");
	/**
	 * The list comes from WindowFunction.windowNames. Index 0 is the default selection and the
	 * fallback for unknown names on import.
	 */
	private JComboBox<String> ftWindowBox = new JComboBox<String>(WindowFunction.windowNames);
	private String ftWindowBoxTip = "Select the window function for smoothing";
	private JLabel ftParameter1Label = new JLabel("none");
	private String ftParameter1LabelTip = "Parameter for window function";
	private JLabel ftParameter2Label = new JLabel("none");
	private JTextField ftParameter1Field = new JTextField();
	private String ftParameter1FieldTip = "Parameter 1 for window function";
	private JTextField ftParameter2Field = new JTextField();
	private JButton ftWindowDetailButton = new JButton("Details");
	private String ftWindowDetailButtonTip = "Show details of the window function in a separate pop-up";
	private JTextField f0Field = new JTextField(5); // CZT starting frequency

	// Put everything together
	public AnalysisParameters(FRTmain parentGUI) {
		mainGUI = parentGUI;

		analysisParamsFrame = this; // to get "this" object in dialog listeners
		// Inside the anonymous listeners below, this names the listener, so these fields give them
		// the panel itself.
		analysisParamsObject = this;
		// Converts the dB limit to a linear amplitude ratio as 10^(dB/20). For example, a limit of
		// -60 dB would give 0.001, and -20 dB would give 0.1.
		expLimit = Math.pow(10.0, dBLimit/20.0);

		panelsBorder = new LineBorder(Color.lightGray, 3);

		decimalFormat = new DecimalFormat("#.###");		
		// use the default locale for formatting
		decimalFormat = NumberFormat.getInstance(Locale.getDefault());
		decimalFormat.setMaximumFractionDigits(5);
		decimalFormat.setMinimumFractionDigits(1);
		decimalFormat.setMinimumFractionDigits(0);

		intPanel = new AnalyInterpolationPanel(this);

		viewPanel = new AnalyViewPanel(this);

		// The array length is fixed here from whatever ftNframes holds at this point. Each list
		// starts with one placeholder bin rather than being empty or null, so code that reads the
		// first bin of a frame finds something before any transform has run.
		freqResults = new SpectrumBinList[ftNframes]; 
		for (int i=0; i<ftNframes; i++) {
			freqResults[i] = new SpectrumBinList();  // starts off as a list of size 1, not null
			freqResults[i].addSpectrumBin(new SpectrumBin(1d, 1d, 0d, 0d, 0d));
		}

		// Leave two processors free for the GUI and the rest of the system, but never go below one
		// worker. For example, 8 cores gives 6 workers, while 2 cores gives max(0, 1) = 1.
		nAvailProcessors = Math.max(Runtime.getRuntime().availableProcessors() - 2, 1);

		ftWindowBox.setSelectedIndex(0);
		functionName = (String)ftWindowBox.getSelectedItem();
		ftParameter1Field.setText(decimalFormat.format(ftWindowParameter1));
		ftParameter2Field.setText(decimalFormat.format(ftWindowParameter2));
		ourWindowFunction = new WindowFunction();

		functionName = (String)ftWindowBox.getSelectedItem();
		// A window function is built before any file is open, so windowFunction is non-null from
		// the start. Width 5000 and parameters 1 and 60 are only initial values until a real
		// window is calculated.
		int windowWidth = 5000;						// initial window width
		double param1 = 1d;
		double param2 = 60d;
		windowFunction = ourWindowFunction.calculateWindowFunction(functionName, windowWidth, param1, param2);


		// add the tool tips
		channelLabel.setToolTipText(channelTip);
		channelLeftButton.setToolTipText(channelTip);
		channelRightButton.setToolTipText(channelTip);
		fromStartButton.setToolTipText(fromStartButtonTip);
		fromMark1Button.setToolTipText(fromMark1ButtonTip);
		fromMark2Button.setToolTipText(fromMark2ButtonTip);
		toEndButton.setToolTipText(toEndButtonTip);
		toMark1Button.setToolTipText(toMark1ButtonTip);
		toMark2Button.setToolTipText(toMark2ButtonTip);
		playLoopBox.setToolTipText(playLoopTip);
		playLoopTimes.setToolTipText(playLoopTip);
		playDurationSpinner.setToolTipText(playDurationTip);
		volumeLabel.setToolTipText(volumeSliderTip);
		volumeSlider.setToolTipText(volumeSliderTip);
		buttonPlayPause.setToolTipText(buttonPlayPauseTip);
		buttonStop.setToolTipText(buttonStopTip);
		decaySpanLabel.setToolTipText(avgSpanTip);
		decaySpanSpinner.setToolTipText(avgSpanTip);
		decayAvgButton.setToolTipText(avgAvgButtonTip);
		decayRmsButton.setToolTipText(avgRmsButtonTip);
		decayLinButton.setToolTipText(inLinTip);
		decayLogRelButton.setToolTipText(inLogRelTip);		
		buttonOpenFile.setToolTipText(openFileTip);
		buttonReread.setToolTipText(rereadTip);
		buttonShowInfo.setToolTipText(showInfoTip);
		decayAnalyseButton.setToolTipText(decayAnalyseTip);
		ftWindowBox.setToolTipText(ftWindowBoxTip);
		ftParameter1Label.setToolTipText(ftParameter1LabelTip);
		ftParameter1Field.setToolTipText(ftParameter1FieldTip);
		ftWindowDetailButton.setToolTipText(ftWindowDetailButtonTip);		
		ftSingleButton.setToolTipText(ftSingleTip);
		ftAveragedButton.setToolTipText(ftAveragedtip);
		ftStftButton.setToolTipText(ftSftTip);			
		dftButton.setToolTipText(dftButtonTip);
		fftButton.setToolTipText(fftButtonTip);
		cztButton.setToolTipText(cztButtonTip);
		zeroPadLabel.setToolTipText(zeroPadTip);
		zeroPadSpinner.setToolTipText(zeroPadTip);
		f0Label.setToolTipText(f0Tip);
		f0Field.setToolTipText(f0Tip);
		fMaxField.setToolTipText(fMaxtip);
		deltaField.setToolTipText(deltaFtip);
		cztStepsLabel.setToolTipText(cztStepsTip);
		ftFilterDCbox.setToolTipText(ftFilterDCTip);
		ftLinButton.setToolTipText(ftLinButtonTip);
		ftLogFSButton.setToolTipText(ftLogAbsButtonTip);
		ftLogRelButton.setToolTipText(ftLogRelButtonTip);

		buttonAnalyse.setToolTipText(analyseTip);
		buttonSpectrumExport.setToolTipText(spectrumExportTip);
		buttonToSynth.setToolTipText(toSynthTip);
		expToSynthNum.setToolTipText(expToSynthNumTip);
		buttonParamImport.setToolTipText(paramImportTip);
		buttonParamExport.setToolTipText(paramExportTip);
		nFramesLabel.setToolTipText(nFramesTip);
		nFramesField.setToolTipText(nFramesTip);
		stepLabel.setToolTipText(stepTip);
		stepSamplesField.setToolTipText(stepTip);
		durationLabel.setToolTipText(durationLabelTip);
		resultArea.setToolTipText(resultTip);
		cancelButton.setToolTipText(cancelTip);

		// now set some default enable/disable states
		enDisAbleButtonsForData(false);  // stays false until we read a file		
		buttonReread.setEnabled(false);
		// Nothing is playing or computing when the panel is first built.
		currentAudioState = AudioState.STOPPED;
		intPanel.enDisableFields(false);
		ftRunning = false;
		decayRunning = false;

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		// the next group of stuff is the top of the left panel, for selecting channel and (re)opening the file.
		JPanel filePanel = new JPanel(flowLayoutLeft); // top-level panel
		TitledBorder filePanelTitle = new TitledBorder(panelsBorder, "Read File", TitledBorder.LEFT, TitledBorder.TOP);
		filePanel.setBorder(filePanelTitle);
		filePanel.add(channelLabel);
		filePanel.add(channelLeftButton);
		filePanel.add(channelRightButton);
		ButtonGroup channelGroup = new ButtonGroup(); // to make them mutually exclusive
		channelGroup.add(channelLeftButton);
		channelGroup.add(channelRightButton);
		channelLeftButton.setSelected(true);

		filePanel.add(buttonOpenFile);
		filePanel.add(buttonReread);
		filePanel.add(buttonShowInfo);

		// Respond to the button
		buttonOpenFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {

				// Playback of the old file is halted before a new one is chosen, so the sound and
				// the cursor thread do not keep running against replaced data.
				if(outClip != null && soundThread != null) {
					outClip.stop();
					soundThread.interrupt();
					audioCursorUpdateThread.interrupt();
				}
				currentAudioState = AudioState.STOPPED;
				buttonStop.setEnabled(false);
				buttonReread.setEnabled(false);
				intPanel.enDisableFields(false);

				freqResults[0] = new SpectrumBinList(); // results should look empty when a new file is selected
				windowFunction = null;
				ftWindowBox.setSelectedIndex(0);
				functionName = (String)ftWindowBox.getSelectedItem();
				ftParameter1Label.setVisible(false);
				ftParameter1Field.setVisible(false);
				decayAnalyseButton.setSelected(false);

				if (currentFileDir == "") {
					// default to the user's home folder
					currentFileDir = System.getProperty("user.home");
				}
				JFileChooser openChooser = new JFileChooser(currentFileDir);

				openChooser.setDialogTitle("Open an Existing File");
				// get the users's choice
				int openChoice = openChooser.showOpenDialog( mainGUI );

				// On cancel, the playback and result state above has already been reset, so
				// cancelling still leaves the panel cleared with Reread disabled.
				if (openChoice != JFileChooser.APPROVE_OPTION) {
					buttonReread.setEnabled(false);
					return; // they didn't choose anything
				}
				File chosenOpenFile = openChooser.getSelectedFile();
				myFilePath = chosenOpenFile.getAbsolutePath();
				currentFileDir = chosenOpenFile.getParent(); // move on dir for the next dialog
				fileSize = chosenOpenFile.length();

				fileIn = new File(myFilePath);
				// create the object and read in the header and data
				rawWave = new RawWavFile(mainGUI, fileIn);

				// close the analysis window if it is open
				if (analysis != null) analysis.dispose();
				ourFTrunner = null;
				avgWave = null;
				rawWave.readFile(RawWavFile.PostProcessing.Logic1);
			}
		});


		buttonReread.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(outClip != null) {
					outClip.stop();
					soundThread.interrupt();
					audioCursorUpdateThread.interrupt();
				}
				currentAudioState = AudioState.STOPPED;
				buttonStop.setEnabled(false);
				intPanel.enDisableFields(false);

				// With no recorded file path there is nothing to reread. Playback has already been
				// reset above, even in that case.
				if(actualFilePath.equals("")) {
					return;
				}

				myFilePath = actualFilePath;
				fileIn = new File(actualFilePath);
				rawWave = new RawWavFile(mainGUI, fileIn);

				// close the analysis window if it is open
				if (analysis != null) analysis.dispose();
				rawWave.readFile(RawWavFile.PostProcessing.Logic1);
				buttonPlayPause.setEnabled(true);
				// The FT input is marked stale so the next analysis recomputes from the reread
				// data.
				analysis.getFtInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}
		});

		// Show a pop-up window with file info
		buttonShowInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(rawWave!=null) {
					fileInfoWindow = rawWave.getInfoWindow();
					fileInfoWindow.showWindow();
				}
			}
		});

		// the next group of stuff is for playing the current wave.
		Box playPanel = Box.createHorizontalBox(); // whole group laid out in X
		TitledBorder playPanelTitle = new TitledBorder(panelsBorder, "Play Sound", TitledBorder.LEFT, TitledBorder.TOP);
		playPanel.setBorder(playPanelTitle);
		// Each group makes its own choice exclusive, so exactly one start and one end point is
		// selected at a time.
		ButtonGroup playFromGroup = new ButtonGroup();
		playFromGroup.add(fromStartButton);
		playFromGroup.add(fromMark1Button);
		playFromGroup.add(fromMark2Button);
		ButtonGroup playToGroup = new ButtonGroup();
		playToGroup.add(toEndButton);
		playToGroup.add(toMark1Button);
		playToGroup.add(toMark2Button);
		fromStartButton.setSelected(true);  // default from start to end
		toEndButton.setSelected(true);
		// now that the buttons are instantiated they can be referenced in the logic
		fromStartButton.addActionListener(playButtonListener);
		fromMark1Button.addActionListener(playButtonListener);
		fromMark2Button.addActionListener(playButtonListener); // they all use the same listener
		toEndButton.addActionListener(playButtonListener);
		toMark1Button.addActionListener(playButtonListener);
		toMark2Button.addActionListener(playButtonListener);
		// Run once so that the state that depends on the From/To choice matches the default
		// Start/End selection before any click.
		playButtonLogic();
		// layout the from/to column for the LHS
		JPanel playFromToPanel = new JPanel(new GridLayout(4, 2));
		playFromToPanel.add(playFromLabel);
		playFromToPanel.add(playToLabel);
		playFromToPanel.add(fromStartButton);
		playFromToPanel.add(toMark1Button);
		playFromToPanel.add(fromMark1Button);
		playFromToPanel.add(toMark2Button);
		playFromToPanel.add(fromMark2Button);
		playFromToPanel.add(toEndButton);

		// and add things to the RHS of play panel
		JPanel loopPanel = new JPanel(flowLayoutLeft);
		// The checkbox itself is always usable, but the loop count stays disabled until Loop is
		// ticked.
		playLoopBox.setEnabled(true);
		enDisableLoop(false);
		loopPanel.add(playLoopBox);
		loopPanel.add(playDurationSpinner);
		loopPanel.add(playLoopTimes);
		JPanel volumePanel = new JPanel(flowLayoutLeft);
		volumeSlider.setPaintTicks(false);
		volumeSlider.setPaintLabels(false);
		volumePanel.add(volumeLabel);
		volumePanel.add(volumeSlider);
		JPanel playStopPanel = new JPanel(flowLayoutLeft);
		playStopPanel.add(buttonPlayPause);
		playStopPanel.add(buttonStop);

		// organise the RHS three rows of the play panel
		Box rhsPanel = Box.createVerticalBox();
		rhsPanel.add(loopPanel);
		rhsPanel.add(volumePanel);
		rhsPanel.add(playStopPanel);
		
		//Now pack it all into the play panel!
		playPanel.add(playFromToPanel);
		playPanel.add(Box.createHorizontalGlue());
		playPanel.add(rhsPanel);

		// add the behaviour to these constructs
		playLoopBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				enDisableLoop(playLoopBox.isSelected());
			}
		});
		buttonPlayPause.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Three-state play button. PLAYING moves to PAUSED and saves the clip frame.
				// PAUSED moves to PLAYING and resumes the same clip at the saved frame without
				// starting a new thread. STOPPED moves to PLAYING and starts fresh sound and
				// cursor threads.
				if(currentAudioState.equals(AudioState.PLAYING)) { // trying to pause
					buttonPlayPause.setText(play); // looks like it could resume play
					currentAudioState = AudioState.PAUSED;
					audioPauseSample = outClip.getFramePosition(); // remember where we are
					outClip.stop();
				}
				else if (currentAudioState.equals(AudioState.PAUSED)) {
					buttonPlayPause.setText(pause);
					currentAudioState = AudioState.PLAYING;
					outClip.setFramePosition(audioPauseSample);
					outClip.start();
					return;
				}
				else if(currentAudioState.equals(AudioState.STOPPED)) {
					buttonPlayPause.setText(pause);
					// play the current sound on its own thread
					Runnable soundRunnable = () -> play();
	
					soundThread = new Thread(soundRunnable);
					// The state becomes PLAYING before the thread starts, so it is already PLAYING
					// when play() begins running.
					currentAudioState = AudioState.PLAYING;
					soundThread.start();
	
					audioCursorUpdateThread = new Thread(new UpdateAudioCursor());
					audioCursorUpdateThread.start();
					buttonStop.setEnabled(true);
				}
			}
		});
		buttonStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The clip is closed here rather than only stopped, so the next Play goes through
				// the STOPPED branch and starts a new thread.
				if(outClip != null) {
					outClip.stop();
					outClip.flush();
					outClip.drain();
					outClip.close();
					soundThread.interrupt();
				}
				currentAudioState = AudioState.STOPPED;
				audioCursorUpdateThread.interrupt();
				// The cursor and the pause point are both reset to -1, so neither a stale cursor
				// nor a stale resume position survives a stop.
				audioCursor = -1;
				analysis.getFtInputPanel().setAudioCursor(audioCursor);
				audioPauseSample = -1;
				buttonPlayPause.setText(play);
				buttonStop.setEnabled(false);
				buttonPlayPause.setEnabled(true);
			}
		});
		volumeSlider.addChangeListener(new ChangeListener() {				
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
				// The slider runs from 0 to 100 and starts at 10. The converted value is kept in
				// gainDB even when no gain control exists yet, and it is applied at once only if
				// one does.
				float gain = source.getValue();

				gainDB = Utils.convertGainToDB(gain);
				if (gainControl != null) {       // will set DB if it exists
					gainControl.setValue(gainDB);
				}
			}
		});


		//second horizontal strip:  Decay rate

		JPanel decayPanel = new JPanel(flowLayoutLeft);	
		TitledBorder decayPanelTitle = new TitledBorder(panelsBorder, "Decay Rate", TitledBorder.LEFT, TitledBorder.TOP);
		decayPanel.setBorder(decayPanelTitle);
		// change the width of the spinner editor
		JComponent decayEd = decaySpanSpinner.getEditor();
		Dimension prefSize = decayEd.getPreferredSize();
		prefSize = new Dimension(50, prefSize.height);
		decayEd.setPreferredSize(prefSize);			
		ButtonGroup decayGroup = new ButtonGroup();
		decayGroup.add(decayAvgButton);
		decayGroup.add(decayRmsButton);
		decayAvgButton.setSelected(true);
		ButtonGroup decayLogLinGroup = new ButtonGroup();
		decayLogLinGroup.add(decayLinButton);
		decayLogLinGroup.add(decayLogRelButton);
		decayLinButton.setSelected(true);
		// now that the buttons are instantiated they can be referenced in the logic
		decayLinButton.addActionListener(decayLogLinButtonListener);
		decayLogRelButton.addActionListener(decayLogLinButtonListener); // they all use the same listener

		decayPanel.add(decaySpanLabel);
		decayPanel.add(decaySpanSpinner);
		decayPanel.add(decayAvgButton);
		decayPanel.add(decayRmsButton);
		decayPanel.add(decayLinButton);
		decayPanel.add(decayLogRelButton);
		decayPanel.add(decayAnalyseButton);

		// Add actions.  
		decaySpanSpinner.addChangeListener(decaySpinnerListener);
		decayAvgButton.addActionListener(decayAvgRMSListener);
		decayRmsButton.addActionListener(decayAvgRMSListener);

		decayAnalyseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The button stays disabled while the worker runs, so a second decay calculation
				// cannot start on top of the first.
				decayAnalyseButton.setEnabled(false); // no running twice!
				decayRunning = true;
				// Progress runs from 0 to 100. The monitor decides after 100 ms whether to show
				// itself, and it pops up only if the task looks likely to take longer than 500 ms.
				decayProgress = new ProgressMonitor(mainGUI, "Averaging", "", 0, 100);
				soFar = 0;
				decayProgress.setProgress(soFar);
				// %% prints a literal percent sign after the number.
				decayProgress.setNote(String.format("%d Completed %d%%.\n", 0, soFar));
				decayProgress.setMillisToDecideToPopup(100);
				decayProgress.setMillisToPopup(500);
				decayWorker = new DecayWorker();
				decayWorker.addPropertyChangeListener(new workPropertyChange());
				decayWorker.execute();
			}
		});

		JPanel wfParameterPanel1 = new JPanel(flowLayoutLeft); 
		wfParameterPanel1.add(ftParameter1Label);
		wfParameterPanel1.add(ftParameter1Field);
		ftParameter1Label.setVisible(false);
		ftParameter1Field.setVisible(false);
		ftParameter1Field.setColumns(5);
		ftParameter1Field.setText("1");
		JPanel wfParameterPanel2 = new JPanel(flowLayoutLeft);
		wfParameterPanel2.add(ftParameter2Label);
		wfParameterPanel2.add(ftParameter2Field);
		ftParameter2Label.setVisible(false);
		ftParameter2Field.setVisible(false);
		ftParameter2Field.setColumns(5);
		ftParameter2Field.setText("1");
		Box parameterBox = Box.createVerticalBox();
		parameterBox.add(wfParameterPanel1);
		parameterBox.add(wfParameterPanel2);

		// third horizontal strip:  Window function choice and parameters

		JPanel windowFunctionPanel = new JPanel(flowLayoutLeft);

		ftWindowBox.addActionListener(ftWindowBoxListener);
		// This must follow addActionListener. Setting the selection fires the listener, even for
		// the same index, and it is the listener that sets the parameter visibility.
		ftWindowBox.setSelectedIndex(0);  // changes parameter label and field visibility		

		windowFunctionPanel.add(functionLabel);
		windowFunctionPanel.add(ftWindowBox);
		windowFunctionPanel.add(parameterBox);
		windowFunctionPanel.add(ftWindowDetailButton);


		ftParameter1Field.addFocusListener(ftParameterFieldListener); // this is the best way to detect "after entered"		
		ftParameter2Field.addFocusListener(ftParameterFieldListener); // this is the best way to detect "after entered"		

		ftWindowDetailButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// this opens the WindowFunctionWindow

				GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
				// The bounds of every configuration on every screen are merged, so the size check
				// below covers the whole multi-monitor desktop and not just the default screen.
				GraphicsDevice[] devices = g.getScreenDevices(); // get all the screen devices as an array
				Rectangle virtualBounds = new Rectangle(); // make a bound to hold the result
				for (int i = 0; i < devices.length; i++) { // check each screen device
					GraphicsDevice gd = devices[i];
					GraphicsConfiguration[] gc = gd.getConfigurations();
					for (int j = 0; j < gc.length; j++) {
						virtualBounds = virtualBounds.union(gc[j].getBounds()); // get union of existing and new bounds
					}
				}

				int newX = 20;
				int newY = 20;
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				GraphicsConfiguration gc = gd.getDefaultConfiguration();
				// Each new details window is offset by 20 pixels from the previous one and uses
				// that window's screen configuration, so it opens on the same monitor.
				if (infoWindow != null) { // start next one +20, +20 from any previous one
					newX = infoWindow.getX() + 20;
					newY = infoWindow.getY() + 20;
					gc = infoWindow.getGraphicsConfiguration();
				}
				infoWindow = new WindowFunctionWindow(gc, mainGUI);

				// correct for screen insets
				Insets insets = getToolkit().getScreenInsets(gc);

				// A window that would run past the bottom or right of the usable desktop, after
				// insets, restarts at 40 on that axis. The Y position is made relative to the top
				// of the chosen screen.
				if (infoWindow.getSize().getHeight() + newY > virtualBounds.height - insets.bottom - insets.top) {
					newY = 40;
				}				
				if (infoWindow.getSize().getWidth() + newX > virtualBounds.width - insets.left - insets.right) {
					newX = 40; 
				}				
				infoWindow.setLocation(newX , gc.getBounds().y + newY);
			}
		});

		// fourth  horizontal strip:  FT and spectrum panel
		Box transformPanel = Box.createVerticalBox();
		TitledBorder ftPanelTitle = new TitledBorder(panelsBorder, "Fourier Transform", TitledBorder.LEFT, TitledBorder.TOP);
		transformPanel.setBorder(ftPanelTitle);

		JPanel dftFftPanel = new JPanel(flowLayoutLeft);
		ButtonGroup ftGroup = new ButtonGroup();
		ftGroup.add(dftButton);
		ftGroup.add(fftButton);
		ftGroup.add(cztButton);

		dftButton.setSelected(true);
		// The FT type is set directly along with the default button, because the type listener
		// runs only on a click.
		dFTfFTcZT = FourierTransform.FTtype.DFT;
		enDisableCZT(false);  // the CZT fields
		ftFilterDCbox.setSelected(false);
		// now that the buttons are instantiated they can be referenced in the logic
		dftButton.addActionListener(ftTypeButtonListener);
		fftButton.addActionListener(ftTypeButtonListener);
		cztButton.addActionListener(ftTypeButtonListener);

		dftFftPanel.add(dftButton);
		dftFftPanel.add(fftButton);
		dftFftPanel.add(cztButton);
		dftFftPanel.add(zeroPadLabel);
		dftFftPanel.add(zeroPadSpinner);
		zeroPadSpinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (analysis != null) 
				{
					analysis.getFtInputPanel().setAnalysisIsStale(true);    
					analysis.repaint();
				}
			}
		});

		// Initial CZT range: 100 to 110 with a step of 1. The provisional 100 steps are replaced
		// at once by calculateCZTsteps from these field values.
		cztF0 = 100d;
		f0Field.setText(decimalFormat.format(cztF0));
		f0Field.addFocusListener(cztFieldListener);
		cztDeltaF = 1d;
		deltaField.setText(decimalFormat.format(cztDeltaF));
		deltaField.addFocusListener(cztFieldListener);
		cztFmax = 110d;
		fMaxField.setText(decimalFormat.format(cztFmax));
		fMaxField.addFocusListener(cztFieldListener);

		cztSteps = 100;
		cztSteps = calculateCZTsteps();
		cztStepsLabel.setText("=" + String.valueOf(cztSteps) + " steps");
		cztPanel.add(f0Label);
		cztPanel.add(f0Field);
		cztPanel.add(fNLabel);
		cztPanel.add(fMaxField);
		cztPanel.add(deltaFLabel);
		cztPanel.add(deltaField);
		cztPanel.add(cztStepsLabel);

		// further sets of 3 in a row for FT operating parameters

		JPanel ftScalingPanel = new JPanel(flowLayoutLeft);

		ButtonGroup linLogGroup = new ButtonGroup();
		linLogGroup.add(ftLinButton);
		linLogGroup.add(ftLogFSButton);
		linLogGroup.add(ftLogRelButton);
		ftLinButton.addActionListener(ftLogLinButtonListener);
		ftLogFSButton.addActionListener(ftLogLinButtonListener);
		ftLogRelButton.addActionListener(ftLogLinButtonListener); // they all use the same listener

		ftLinButton.setSelected(true);
		setFtLinLog(); // normally this is set only on change

		ftScalingPanel.add(ftFilterDCbox);		
		ftScalingPanel.add(ftLinButton);
		ftScalingPanel.add(ftLogFSButton);
		ftScalingPanel.add(ftLogRelButton);

		JPanel ftCombinePanel = new JPanel(flowLayoutLeft);
		ButtonGroup ftCombineGroup = new ButtonGroup();
		ftCombineGroup.add(ftSingleButton);
		ftCombineGroup.add(ftAveragedButton);
		ftCombineGroup.add(ftStftButton);
		ftSingleButton.setSelected(true);
		// Single mode is the default, so the frame count and step fields start disabled.
		currentFTcombine = FTcombine.FTsingle;
		enDisableFrames(false);

		ftSingleButton.addActionListener(ftCombineButtonListener);
		ftAveragedButton.addActionListener(ftCombineButtonListener);
		ftStftButton.addActionListener(ftCombineButtonListener);

		ftCombinePanel.add(ftSingleButton);
		ftCombinePanel.add(ftAveragedButton);
		ftCombinePanel.add(ftStftButton);

		// The next horizontal strip is for specifying the frames in the multi-frame modes
		ftFramesPanel.add(nFramesLabel);
		ftFramesPanel.add(nFramesField);
		ftFramesPanel.add(stepLabel);
		ftFramesPanel.add(stepSamplesField);
		ftFramesPanel.add(durationLabel);

		// Setting ftNframes here does not resize freqResults, which was sized earlier in this
		// constructor from the value ftNframes held then.
		ftNframes = 2;
		nFramesField.setText(String.valueOf(ftNframes));        // initial contents
		nFramesField.setHorizontalAlignment(JTextField.LEFT);
		nFramesField.setCaretPosition(0); // looks better at start
		nFramesField.addFocusListener(stftFieldListener); 

		ftStepSamples = 50;
		stepSamplesField.setText(String.valueOf(ftStepSamples));        // initial contents
		stepSamplesField.setHorizontalAlignment(JTextField.LEFT);
		stepSamplesField.setCaretPosition(0); // looks better at start
		stepSamplesField.addFocusListener(stftFieldListener);

		// Now the actual action buttons
		JPanel buttonsPanel1 = new JPanel(flowLayoutLeft);
		JPanel buttonsPanel2 = new JPanel(flowLayoutLeft);

		buttonAnalyse.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				doTransformActions();

			}
		});

		buttonSpectrumExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { // brings up a file save dialog box

				// Spectrum export always starts in the home folder. Unlike the properties dialogs,
				// the last folder used is not remembered.
				String outfolderPath = System.getProperty("user.home");
				JFileChooser outFileChooser = new JFileChooser(outfolderPath); // let it have an initial directory to show
				outFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
				outFileChooser.setDialogTitle("Save spectrum to File");
				outFileChooser.setApproveButtonText("Save");
				outFileChooser.setMultiSelectionEnabled(false);
				FileNameExtensionFilter filter = new FileNameExtensionFilter("csv files", "csv");
				outFileChooser.setFileFilter(filter);
				outFileChooser.setFileHidingEnabled(true);

				outFileChooser.setSelectedFile(new File("newSpectrum.csv"));

				int outfolderChoice = outFileChooser.showSaveDialog(mainGUI);				        	   
				if (outfolderChoice != JFileChooser.APPROVE_OPTION) {
					return; // they didn't choose anything
				}

				File chosenFolder = outFileChooser.getSelectedFile();
				outfolderPath = chosenFolder.getAbsolutePath();
				File saveFile = outFileChooser.getSelectedFile();
				// Only an explicit No answer cancels the overwrite. Any other answer continues and
				// replaces the file.
				if (saveFile.exists()) {
					int newOverwriteSelection = JOptionPane.showConfirmDialog( mainGUI, newOverwriteDialog,
							"That File Already Exists - overwrite it?",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (newOverwriteSelection == JOptionPane.NO_OPTION) {
						return;
					}
				}

				try {
					// createNewFile does nothing for a file that already exists. Opening a
					// FileOutputStream on the path then truncates it, which is why the overwrite
					// question comes first.
					saveFile.createNewFile();
					String path = saveFile.getAbsolutePath();
					Writer outWriter = new BufferedWriter( new OutputStreamWriter( 
							new FileOutputStream(path), StandardCharsets.UTF_8));
					outBuffer = new BufferedWriter(outWriter);
				} catch (IOException ex) {
					JOptionPane.showMessageDialog(mainGUI, "Spectrum Output CSV File: IO Exception opening file for write");
					return;
				}

				try {
					// use ';' as the csv separator where the locale's decimal separator is ','
					Locale here = Locale.getDefault();
					// Where the locale's decimal separator is a comma, the field separator becomes
					// ';' so that numbers and fields do not collide. The first line, of the form
					// sep=;, tells spreadsheet readers which separator follows.
					char decSep = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT)).getDecimalSeparator();
					String sep = ",";
					if (",".equals(new String(new char[] {decSep}))) sep = ";";
					outBuffer.write("sep="+sep+"\n"); // tell the reader the separator

					LocalDateTime now = LocalDateTime.now();
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
					String formattedNow = now.format(formatter);
					String title = analysis.getTitle()+" "+formattedNow;
					outBuffer.write("Description"+sep+title+"\n");
					// The row count is capped at the number of bins actually held. For example, a
					// request for 50 bins with 30 held writes 30 rows, and an empty result list
					// writes only the header lines.
					int nBins = Math.min(expToSynthBins, freqResults[0].getSize());
					String freq = "";
					if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
						freq = String.format(here, "%f", cztF0);
					} else {
						// The cast keeps the division in floating point. For example, 48000 /
						// 96000 gives 0.5 Hz here, where integer division would give 0. In CZT
						// mode the start frequency is written instead.
						freq = String.format(here, "%f", (double)rawWave.getSampleRate()/ expandedWindowWidth ); // cast as doubles
					}
					
					// Header layout: the frequency line holds the base frequency and then the
					// sample rate, followed by a fixed noise line and then the column titles.
					outBuffer.write("Frequency"+sep+freq+sep+String.valueOf(analysis.getFtInputPanel().getSampleRate())+"\n");
					outBuffer.write("Noise"+sep+"false"+sep+"0\n");
					outBuffer.write("Frequency"+sep+"Amplitude"+sep+"Phase\n");

					// Numbers are formatted with the default locale so their decimal separator
					// matches the field separator chosen above.
					for (int i = 0; i < nBins; i++) { 
						String buffer="";
						// If a value cannot be formatted, whatever part of the row was already
						// built is written, possibly an empty string, and the loop moves on to the
						// next bin.
						try {
							buffer = buffer + String.format(here, "%f", freqResults[0].getBinByIndex(i).getFreqFactor()) + sep; 
							buffer = buffer + String.format(here, "%f", freqResults[0].getBinByIndex(i).getAmplitudeLin()) + sep;
							// Phase is held in radians and written in degrees. For example, π/2 is
							// written as 90.
							buffer = buffer + String.format(here, "%f", Math.toDegrees(freqResults[0].getBinByIndex(i).getPhase())) + "\n";
						} catch (IllegalFormatException f) {
							System.out.println("Illegal format exception in DFT: "+f.getMessage());
						} catch (FormatterClosedException c) {
							System.out.println("Formatter closed exception in DFT:"+c.getMessage()); 
						}
						outBuffer.write(buffer);
					}

					outBuffer.flush();
					outBuffer.close();
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
			}
		});

		// Button which gets the properties file to read from

        buttonParamImport.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                // The import dialog starts in the last import folder, otherwise in the last export
                // folder, and otherwise in the user's home folder.
                if (currentImportDir == "") {
                   if (currentExportDir == "") {
                	   currentImportDir = System.getProperty("user.home");
                   }
                	else {
                    currentImportDir = currentExportDir;  // start where we saved it last time
                }
                }
                JFileChooser openChooser = new JFileChooser(currentImportDir);
                openChooser.setDialogTitle("Read transformm properties from File");
                openChooser.setMultiSelectionEnabled(false);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Properties files", "properties");
                openChooser.setFileFilter(filter);

                // get the users's choice
                int openChoice = openChooser.showOpenDialog(mainGUI);

                if (openChoice != JFileChooser.APPROVE_OPTION)
                    return; // they didn't choose anything
                File chosenOpenFile = openChooser.getSelectedFile();
                currentImportDir = chosenOpenFile.getParent(); // move on dir for the next dialog
                currentPropertiesPath = chosenOpenFile.getAbsolutePath();
                analysisProperties = new AnalysisProperties(mainGUI);
                analysisProperties.readFromFile(chosenOpenFile);

                setChannel(analysisProperties.getIntProperty(Name.CHANNEL));
                viewPanel.setShowDecay(analysisProperties.getBooleanProperty(Name.SHOW_DECAY));  
                viewPanel.setShowSpectrum(analysisProperties.getBooleanProperty(Name.SHOW_SPECTRUM));  
                viewPanel.setShowPhase(analysisProperties.getBooleanProperty(Name.SHOW_PHASE));  
                viewPanel.setShowNotes(analysisProperties.getBooleanProperty(Name.SHOW_NOTES));
                viewPanel.setShowHarmonics(analysisProperties.getBooleanProperty(Name.SHOW_HARMONICS));
                viewPanel.setFundamental(analysisProperties.getDoubleProperty(Name.HARMONICS_FROM));
                String temprament = analysisProperties.getStringProperty(Name.TEMPERAMENT);
                viewPanel.setSelectedTemperament(temprament); 
                double freqOfA = analysisProperties.getDoubleProperty(Name.FREQ_OF_A);
                viewPanel.setFreqA(freqOfA);
                viewPanel.setShowInput(analysisProperties.getBooleanProperty(Name.SHOW_INPUT));
                viewPanel.setShowWindow(analysisProperties.getBooleanProperty(Name.SHOW_WINDOW));
                viewPanel.setShowFrames(analysisProperties.getBooleanProperty(Name.SHOW_FRAMES));
                viewPanel.setShowOriginal(analysisProperties.getBooleanProperty(Name.SHOW_ORIGINAL));
                viewPanel.setShowFinal(analysisProperties.getBooleanProperty(Name.SHOW_FINAL));

                fromStartButton.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_START));
                fromMark1Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_MARK1));
                fromMark2Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_MARK2));
                toMark1Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_MARK1));
                toMark2Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_MARK2));
                toEndButton.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_END));
                playLoopBox.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_LOOP));
                playDurationSpinner.setValue(analysisProperties.getIntProperty(Name.PLAY_LOOP_TIMES));
                volumeSlider.setValue(analysisProperties.getIntProperty(Name.PLAY_VOLUME));
                enDisableLoop(playLoopBox.isSelected());
 
                decaySpanSpinner.setValue(analysisProperties.getIntProperty(Name.DECAY_SPAN));  

                String decayAvg = analysisProperties.getStringProperty( Name.DECAY_AVG);
                // An unrecognised stored value only shows a message. The current button selection
                // is left unchanged.
                switch (decayAvg) {
                    case "DECAY_AVG": decayAvgButton.setSelected(true); break;
                    case "DECAY_RMS": decayRmsButton.setSelected(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Avg/RMS in properties  " + analysisProperties.getStringProperty(Name.DECAY_AVG));
                }
                String decayLogLin = analysisProperties.getStringProperty( Name.DECAY_LIN);
                switch (decayLogLin) {
                    case "DECAY_LIN": decayLinButton.setSelected(true); break;
                    case "DECAY_LOG": decayLogRelButton.setSelected(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Lin/Log.Rel. in properties  " + analysisProperties.getStringProperty(Name.DECAY_LIN));
                }
                
                String wFunction = analysisProperties.getStringProperty( Name.FT_WINDOW_FUNCTION);
                // A window-function name that is not in the combo box gives a negative index.
                // After the warning, index 0 is used instead.
                int idx = getIndexOfWindowFuntion( wFunction);
                if (idx < 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function in properties " + analysisProperties.getIntProperty(Name.FT_WINDOW_FUNCTION));
                    idx = 0;
                }
                ftWindowBox.setSelectedIndex( idx );
                // The window parameters must be loaded before ftWindowParameter and
                // calculateWindowFunction run, so that the rebuilt window uses the imported values
                // and not the previous ones.
                functionName = (String)ftWindowBox.getSelectedItem();
                gaussianSigma = analysisProperties.getDoubleProperty( Name.GAUSSIAN_SIGMA);
                dolphDB = analysisProperties.getDoubleProperty( Name.DOLPH_DB);
                kaiserAlpha = analysisProperties.getDoubleProperty( Name.KAISER_ALPHA);
                tukeyAlpha = analysisProperties.getDoubleProperty( Name.TUKEY_ALPHA);
                exponentialTau = analysisProperties.getDoubleProperty( Name.EXPONENTIAL_TAU);
                rv1Rank = analysisProperties.getIntProperty( Name.RV1RANK);
                rv2Rank = analysisProperties.getIntProperty( Name.RV2RANK);
                rv2SideLobe = analysisProperties.getDoubleProperty( Name.RV2SIDELOBE);
                rv3Rank = analysisProperties.getIntProperty( Name.RV3RANK);
                ftWindowParameter(functionName);
                calculateWindowFunction();

                String ftType = analysisProperties.getStringProperty( Name.FT_DFT_FFT_CZT);
                switch (ftType) {
                    case "DFT": dftButton.setSelected(true); enDisableCZT(false); break;
                    case "FFT": fftButton.setSelected(true); enDisableCZT(false); break;
                    case "CZT": cztButton.setSelected(true); enDisableCZT(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid FT type in properties  " + analysisProperties.getIntProperty(Name.FT_DFT_FFT_CZT));
                }
                
                zeroPadSpinner.setValue(analysisProperties.getIntProperty(Name.FT_ZERO_PAD));
                f0Field.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_FO)));                            
                fMaxField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_FN)));
                deltaField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_DF)));
                ftFilterDCbox.setSelected(analysisProperties.getBooleanProperty(Name.FT_FILTER_DC));
                
                String linLog = analysisProperties.getStringProperty( Name.FT_LIN_LOGFS_LOGREL);
                if (linLog.equals(SpectrumScale.SpectrumLinear.name())) ftLinButton.setSelected(true);
                else if (linLog.equals(SpectrumScale.SpectrumLogFS.name())) ftLogFSButton.setSelected(true);
                else if (linLog.equals(SpectrumScale.SpectrumLogRel.name())) ftLogRelButton.setSelected(true);
                else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Lin / Log FS / Log Rel in properties  " + analysisProperties.getIntProperty(Name.FT_LIN_LOGFS_LOGREL));
                } 
                
                String singleAvg = analysisProperties.getStringProperty( Name.FT_SINGLE_AVG_STFT);
                // setSelected on a radio button does not fire its ActionListener, so
                // currentFTcombine and the frame fields are set here alongside the button. The
                // listener that would normally do this is not run.
                if (singleAvg.equals(FTcombine.FTsingle.toString())) {ftSingleButton.setSelected(true); currentFTcombine = FTcombine.FTsingle; enDisableFrames(false);}
                else if (singleAvg.equals(FTcombine.FTaveraged.toString())) {ftAveragedButton.setSelected(true); currentFTcombine = FTcombine.FTaveraged; enDisableFrames(true);}
                else if (singleAvg.equals(FTcombine.STFT.toString())) {ftStftButton.setSelected(true); currentFTcombine = FTcombine.STFT; enDisableFrames(true);}
                else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Single / Averaged / STFT in properties  " + analysisProperties.getIntProperty(Name.FT_SINGLE_AVG_STFT));
                } 
                
                // Both the text field and the backing variable are set, because the field's focus
                // listener does not run when the text is set programmatically. The duration label
                // is then recomputed from the new pair.
                int tmp = analysisProperties.getIntProperty( Name.FT_FRAMES);
                nFramesField.setText(String.valueOf(tmp));
                ftNframes = tmp;
                tmp = analysisProperties.getIntProperty( Name.FT_STEP);
                ftStepSamples = tmp;
                stepSamplesField.setText(String.valueOf(tmp));
                updateDuration();
                
                // settings held in the analysis window, marks limited to the file length
                if (analysis != null) {
                        analysis.getFtInputPanel().setMark1Samples(Math.min(analysisProperties.getIntProperty(Name.MARK1_INPUT_SAMPLE), getRawWave().getFrameLength() - 1));
                        analysis.getFtInputPanel().setMark2Samples(Math.min(analysisProperties.getIntProperty(Name.MARK2_INPUT_SAMPLE), getRawWave().getFrameLength() - 1));
                        
                        
                        analysis.getFtInputPanel().getWavePanel().setInputYMag(analysisProperties.getIntProperty(Name.INPUT_YMAG));
                        analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().setSliderValue(analysisProperties.getIntProperty(Name.INPUT_XMAG));
                        analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().setScrollValue(analysisProperties.getIntProperty(Name.INPUT_PAN));
                        
                        analysis.getSpectrumPanel().getSpectrumYMagPanel().setSliderValue(analysisProperties.getIntProperty(Name.SPECTRUM_YMAG));
                        analysis.getSpectrumZoomPanel().setInvSliderValue(analysisProperties.getIntProperty(Name.SPECTRUM_XMAG));
                        analysis.getSpectrumZoomPanel().setScrollValue(analysisProperties.getIntProperty(Name.SPECTRUM_PAN));
                        
                        analysis.getDecayInputPanel().setMark1Samples(Math.min(analysisProperties.getIntProperty(Name.MARK1_DECAY_SAMPLE), getRawWave().getFrameLength() - 1));
                        analysis.getDecayInputPanel().setMark2Samples(Math.min(analysisProperties.getIntProperty(Name.MARK2_DECAY_SAMPLE), getRawWave().getFrameLength() - 1));
                        analysis.getDecayInputPanel().getWavePanel().setInputYMag(analysisProperties.getIntProperty(Name.DECAY_YMAG));
                        analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setSliderValue(analysisProperties.getIntProperty(Name.DECAY_XMAG));
                        analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().setScrollValue(analysisProperties.getIntProperty(Name.DECAY_PAN));
                        
                        // These run only after both marks of each panel have been set, so the
                        // recalculation sees the final pair of marks and not a half-updated one.
                        analysis.getFtInputPanel().markMovedActions();
                        analysis.getDecayInputPanel().markMovedActions();
                        
                        // zoom and marks sync
                        analysis.getFtInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(Name.ZOOM_SYNC));
                        analysis.getFtInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(Name.MARK_SYNC));
                        analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(Name.ZOOM_SYNC));
                        analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(Name.MARK_SYNC));
                        
                        analysis.getVideoPanel().setSpeed(analysisProperties.getDoubleProperty(Name.STFT_SPEED));

                        // Both inputs are marked stale so the next analysis recomputes with the
                        // imported settings. The pan limits are recomputed after the zoom sliders
                        // have been set, because they depend on the zoom.
                        analysis.getFtInputPanel().setAnalysisIsStale(true);
                        analysis.getDecayInputPanel().setAnalysisIsStale(true);
                        analysis.configurePanels(true);
                        analysis.getFtInputPanel().getWavePanel().inputPanLimits();
                        analysis.getDecayInputPanel().getWavePanel().inputPanLimits();
                        analysis.getSpectrumPanel().spectrumPanLimits();
                        analysis.repaint();
                }
            } // end of entire import properties action
        });

        // Handle the button which chooses the file to save to
        buttonParamExport.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) { // brings up a file save dialog box
            	// This mirrors the import fallback: the last export folder, then the last import
            	// folder, then the home folder.
            	if (currentExportDir == "") {
                    if (currentImportDir == "") {
                		currentExportDir = System.getProperty("user.home");
                    }
                    else {
                    	currentExportDir = currentImportDir;
                    }
                }
                JFileChooser outFileChooser = new JFileChooser(currentExportDir); // let it have an initial directory to show
                outFileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
                outFileChooser.setDialogTitle("Save transform properties to File");
                outFileChooser.setApproveButtonText("Save");
                outFileChooser.setMultiSelectionEnabled(false);
                FileNameExtensionFilter filter = new FileNameExtensionFilter("Properties files", "properties");
                outFileChooser.setFileFilter(filter);
                outFileChooser.setFileHidingEnabled(true);

                outFileChooser.setSelectedFile(new File("newTransform.properties"));

                int outfolderChoice = outFileChooser.showSaveDialog(mainGUI);
                if (outfolderChoice != JFileChooser.APPROVE_OPTION) {
                    return; // they didn't choose anything
                }

                File chosenFolder = outFileChooser.getSelectedFile();
                // The chosen file's path is kept, and it becomes the starting point for the next
                // export and import dialogs.
                currentExportDir = chosenFolder.getAbsolutePath();

                File saveFile = outFileChooser.getSelectedFile();
                if (saveFile.exists()) {
                    int newOverwriteSelection = JOptionPane.showConfirmDialog( mainGUI, newOverwriteDialog,
                            "That File Already Exists - overwrite it?",
                            JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                    if (newOverwriteSelection == JOptionPane.NO_OPTION) {
                        return;
                    }
                }

                try {
                    saveFile.createNewFile();
                    String path = saveFile.getAbsolutePath();
                    Writer outWriter = new BufferedWriter( new OutputStreamWriter( 
                            new FileOutputStream(path), StandardCharsets.UTF_8));
                    outBuffer = new BufferedWriter(outWriter);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(mainGUI, "Properties File: IO Exception opening or writing roperties file.");
                    return;
                }

                // A fresh properties object is used for each export. The values set below go out
                // only when writeFile is called at the end.
                analysisProperties = new AnalysisProperties(mainGUI);
                analysisProperties.openWriteFile(outBuffer);
                
                analysisProperties.setStringProperty(Name.INPUT_FILE, actualFilePath);

                LocalDateTime now = LocalDateTime.now();
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
                String formattedNow = now.format(formatter);
                
                analysisProperties.setStringProperty(Name.TIMESTAMP, formattedNow);
                analysisProperties.setIntProperty(Name.CHANNEL, getChannel());
                
                analysisProperties.setBooleanProperty(Name.SHOW_DECAY, viewPanel.getShowDecay());
                analysisProperties.setBooleanProperty(Name.SHOW_SPECTRUM, viewPanel.getShowSpectrum());
                analysisProperties.setBooleanProperty(Name.SHOW_PHASE, viewPanel.getShowPhase());
                analysisProperties.setBooleanProperty(Name.SHOW_NOTES, viewPanel.getShowNotes()); 
                analysisProperties.setStringProperty(Name.TEMPERAMENT, viewPanel.getSelectedTemperament());
                analysisProperties.setDoubleProperty(Name.FREQ_OF_A, viewPanel.getFreqA());
                analysisProperties.setBooleanProperty(Name.SHOW_HARMONICS, viewPanel.getShowHarmonics());
                analysisProperties.setDoubleProperty(Name.HARMONICS_FROM, viewPanel.getFundamental());
                analysisProperties.setBooleanProperty(Name.SHOW_INPUT, viewPanel.getShowInput()); // FT input
                analysisProperties.setBooleanProperty(Name.SHOW_WINDOW, viewPanel.getShowWindow());
                analysisProperties.setBooleanProperty(Name.SHOW_FRAMES, viewPanel.getShowFrames());
                analysisProperties.setBooleanProperty(Name.SHOW_ORIGINAL, viewPanel.getShowOriginal());
                analysisProperties.setBooleanProperty(Name.SHOW_FINAL, viewPanel.getShowFinal());
                
                analysisProperties.setBooleanProperty(Name.PLAY_FROM_START, fromStartButton.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_FROM_MARK1, fromMark1Button.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_FROM_MARK2, fromMark2Button.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_TO_MARK1, toMark1Button.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_TO_MARK2, toMark2Button.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_TO_END, toEndButton.isSelected());
                analysisProperties.setBooleanProperty(Name.PLAY_LOOP, playLoopBox.isSelected());
                // The spinner value is cast straight to int, so its model must hold Integer
                // values. Any other Number type would throw ClassCastException here.
                analysisProperties.setIntProperty(Name.PLAY_LOOP_TIMES, (int)playDurationSpinner.getValue());
                analysisProperties.setIntProperty(Name.PLAY_VOLUME, volumeSlider.getValue());
    
                analysisProperties.setIntProperty(Name.DECAY_SPAN, (int)decaySpanSpinner.getValue());  
                analysisProperties.setStringProperty( Name.DECAY_AVG, getDecayAvgRMS().toString());
                analysisProperties.setStringProperty( Name.DECAY_LIN, getAvgLinLog().toString());                

                analysisProperties.setStringProperty( Name.FT_WINDOW_FUNCTION, (String)ftWindowBox.getSelectedItem());
                analysisProperties.setDoubleProperty( Name.GAUSSIAN_SIGMA, gaussianSigma);
                analysisProperties.setDoubleProperty( Name.DOLPH_DB, dolphDB);
                analysisProperties.setDoubleProperty( Name.KAISER_ALPHA, kaiserAlpha);
                analysisProperties.setDoubleProperty( Name.TUKEY_ALPHA, tukeyAlpha);
                analysisProperties.setDoubleProperty( Name.EXPONENTIAL_TAU, exponentialTau);
                analysisProperties.setIntProperty( Name.RV1RANK, rv1Rank);
                analysisProperties.setIntProperty( Name.RV2RANK, rv2Rank);
                analysisProperties.setDoubleProperty( Name.RV2SIDELOBE, rv2SideLobe);
                analysisProperties.setIntProperty( Name.RV3RANK, rv3Rank);
                
                analysisProperties.setStringProperty( Name.FT_DFT_FFT_CZT, dFTfFTcZT.toString()); // the enum, not the long name
                analysisProperties.setIntProperty( Name.FT_ZERO_PAD, (int)zeroPadSpinner.getValue());
                analysisProperties.setDoubleProperty( Name.FT_CZT_FO, cztF0);
                                            
                analysisProperties.setDoubleProperty( Name.FT_CZT_FN, cztFmax);
                analysisProperties.setDoubleProperty( Name.FT_CZT_DF, cztDeltaF);
                analysisProperties.setBooleanProperty( Name.FT_FILTER_DC, ftFilterDCbox.isSelected());
                analysisProperties.setStringProperty( Name.FT_LIN_LOGFS_LOGREL, currentSpectrumScale.toString());
                analysisProperties.setStringProperty( Name.FT_SINGLE_AVG_STFT, currentFTcombine.toString());
                analysisProperties.setIntProperty( Name.FT_FRAMES, ftNframes);
                analysisProperties.setIntProperty( Name.FT_STEP, ftStepSamples);
 
                // interpolator parameters
                analysisProperties.setIntProperty(Name.INTERP_START_BIN, getInterpolationPanel().getStartBin());
                analysisProperties.setIntProperty(Name.INTERP_N_PEAKS, getInterpolationPanel().getNpeaks());
                analysisProperties.setIntProperty(Name.INTERP_N_SKIP, getInterpolationPanel().getBinStep());
                analysisProperties.setDoubleProperty(Name.INTERP_THRESHOLD, getInterpolationPanel().getThreshold());
                analysisProperties.setStringProperty(Name.INTERP_BIN_LIST, getInterpolationPanel().getPeakFrequenciesString());
                analysisProperties.setStringProperty(Name.INTERP_METHOD, getInterpolationPanel().getInterpolationMethod());
                
                // settings held in the analysis window
                if (analysis != null) {
                        analysisProperties.setIntProperty( Name.MARK1_INPUT_SAMPLE, analysis.getFtInputPanel().getMark1Samples());
                        analysisProperties.setIntProperty( Name.MARK2_INPUT_SAMPLE, analysis.getFtInputPanel().getMark2Samples());
                        analysisProperties.setIntProperty( Name.INPUT_YMAG, analysis.getFtInputPanel().getWavePanel().getInputYMag());
                        analysisProperties.setIntProperty( Name.INPUT_XMAG, analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().getSliderValue());
                        analysisProperties.setIntProperty( Name.INPUT_PAN, analysis.getFtInputPanel().getWavePanel().getZoomPanPanel().getScrollValue());

                        analysisProperties.setIntProperty( Name.SPECTRUM_YMAG, analysis.getSpectrumPanel().getSpectrumYMagPanel().getSliderValue());
                        analysisProperties.setIntProperty( Name.SPECTRUM_XMAG, analysis.getSpectrumZoomPanel().getSliderValue());
                        analysisProperties.setIntProperty( Name.SPECTRUM_PAN, analysis.getSpectrumZoomPanel().getScrollValue());

                        analysisProperties.setIntProperty( Name.MARK1_DECAY_SAMPLE, analysis.getDecayInputPanel().getMark1Samples());
                        analysisProperties.setIntProperty( Name.MARK2_DECAY_SAMPLE, analysis.getDecayInputPanel().getMark2Samples());
                        analysisProperties.setIntProperty( Name.DECAY_YMAG, analysis.getDecayInputPanel().getWavePanel().getInputYMag());
                        analysisProperties.setIntProperty( Name.DECAY_XMAG, analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().getSliderValue());
                        analysisProperties.setIntProperty( Name.DECAY_PAN, analysis.getDecayInputPanel().getWavePanel().getZoomPanPanel().getScrollValue());

                        // zoom and marks sync
                        analysisProperties.setBooleanProperty(Name.ZOOM_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isZoomSynced());
                        analysisProperties.setBooleanProperty(Name.MARK_SYNC, analysis.getFtInputPanel().getWavePanel().getQuickPanel().isMarkSynced());
                        
                        analysisProperties.setDoubleProperty( Name.STFT_SPEED, analysis.getVideoPanel().getSpeed());
                }

                analysisProperties.writeFile();
            }
        });

        // Button to send the current spectrum to the synthesiser and switch to its tab
        buttonToSynth.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The synthesis window is created only on first use.
                if (mainGUI.getSynthParams().getSynthesisWindow() == null) mainGUI.getSynthParams().createSynthesisWindow();
                double freq = 0;
                int nBins = 0;
                // CZT sends its own start frequency and step count. The other transforms send the
                // input panel's fundamental and the user-chosen bin count. Only the first frame's
                // results are sent.
                if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
                	freq = cztF0;
                	nBins = cztSteps;
                } else {
                	freq = analysis.getFtInputPanel().getFundamental();
                	nBins = expToSynthBins;
                }
                mainGUI.getSynthParams().spectrumToSynthesis(freqResults[0], freq, nBins);
                mainGUI.showSynthesisTab();
                // Deferred so the window is brought to the front after the tab switch has been
                // processed.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                    	mainGUI.getSynthParams().getSynthesisWindow().toFront();
                    	mainGUI.getSynthParams().getSynthesisWindow().repaint();
                    }
                });

            }
        });
       
        expToSynthBins = 50;
        expToSynthNum.setColumns(4);
        expToSynthNum.setText(String.valueOf(expToSynthBins)); // initial contents
        expToSynthNum.setHorizontalAlignment(JTextField.LEFT);
        expToSynthNum.setCaretPosition(0); // looks better at start
        expToSynthNum.addFocusListener(new FocusListener() {
        	
            // The select-all is deferred so that it runs after the text field's own focus
            // handling, which would otherwise collapse the selection.
            public void focusGained(final FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll(); 
                    }         
                });
            }

            public void focusLost(final FocusEvent f) {
                // ignore temporary focus loss
            	if (f.isTemporary()) return;
            	
                JTextField field = (JTextField) f.getSource();
                // On a non-number or an out-of-range value, the message is shown and
                // expToSynthBins keeps its previous value. The field text is left as typed.
                int tmp=0;
                try {
                    tmp=Integer.parseInt(field.getText());
                }
                catch(NumberFormatException n) {
                    JOptionPane.showMessageDialog(analysisParamsFrame, "Invalid number in First n bins to synthesis field");
                    return; 
                }
                // The upper limit is half the sample rate, using integer division. For example,
                // 44100 gives 22050, and 44101 also gives 22050.
                if (tmp < 0 || tmp > analysis.getFtInputPanel().getSampleRate()/2) {
                    JOptionPane.showMessageDialog(analysisParamsFrame, 
                            "First n bins to synthesis must be between 0 and sample rate / 2 = " + analysis.getFtInputPanel().getSampleRate()/2);
                    return; 
                }  
                if (tmp != expToSynthBins) {
                    expToSynthBins = tmp;
                }
            }
        });        
        
        // Add the new buttons
        buttonsPanel1.add(buttonAnalyse);
        buttonsPanel1.add(buttonSpectrumExport);
        buttonsPanel1.add(buttonToSynth);
        buttonsPanel1.add(expToSynthNumLabel);
        buttonsPanel1.add(expToSynthNum);
        buttonsPanel2.add(buttonParamImport);
        buttonsPanel2.add(buttonParamExport);

        // Pack them all into the transform panel
        transformPanel.add(windowFunctionPanel);
        transformPanel.add(dftFftPanel);
        transformPanel.add(cztPanel);
        transformPanel.add(ftScalingPanel);
        transformPanel.add(ftCombinePanel);
        transformPanel.add(ftFramesPanel);
        transformPanel.add(buttonsPanel1);
        transformPanel.add(buttonsPanel2);

        // The result texts are seeded before updateResults so the first display shows the initial
        // messages.
        ftResultText = ftInitialResult;
        decayResultText = decayInitialResult;
        avgBtwMarksText = "";
        resultArea.setEditable(false);
        resultArea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
        TitledBorder resultPanelTitle = new TitledBorder(panelsBorder, "Results", TitledBorder.LEFT, TitledBorder.TOP);
        resultPanel.setBorder(resultPanelTitle);
        updateResults();

        Box top = Box.createVerticalBox();

        top.add(filePanel);
        top.add(viewPanel);
        top.add(playPanel);
        top.add(decayPanel);
        top.add(transformPanel);
        top.add(intPanel);

        resultScrollPane = new JScrollPane(resultPanel);
        resultScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        resultScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel overallPanel = new JPanel(new BorderLayout());
        overallPanel.add(top, BorderLayout.NORTH);
        overallPanel.setAlignmentX( 0.5f);
        overallPanel.add(resultPanel, BorderLayout.CENTER);
        
        JScrollPane overallScrollPane = new JScrollPane(overallPanel);
        overallScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        overallScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        add(overallScrollPane);

        // it should start at top
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                overallScrollPane.getVerticalScrollBar().setValue(0);
            }
        });

    } // constructor

}
