/*
 * Builds the left-hand control panel for wave analysis and holds the analysis settings. It covers
 * which stereo channel is read, playback of a chosen range through a javax.sound Clip, a
 * straight-line decay fit between two marks, the window function, the DFT/FFT/CZT choice with
 * single, averaged or STFT framing, and CSV or properties import and export. Listeners check typed
 * values and copy them into instance fields, which other classes read through the getters near the
 * end. postNewLogic creates the AnalysisWindow after a file is read; most actions use that window
 * and rawWave, so they need a file first. Transforms start in doTransformActions and their results
 * are taken in ftDoneActions.
 */
package roundtrip;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import java.util.Locale;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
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
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import roundtrip.AnalysisProperties.Name;

/**
 * Every control is created in its field declaration, so the constructor only sets defaults,
 * attaches listeners and stacks the titled strips vertically. Selecting a radio button with
 * setSelected fires no action event. For that reason the constructor and the import handler also
 * set the matching enum fields (currentFTtype, currentFTcombine, currentSpectrumScale) directly.
 */
class AnalysisParameters extends JPanel {

	private static final long serialVersionUID = 1L;
	
    /**
     * Grey three-pixel line shared by every titled strip border.
     */
    private LineBorder panelsBorder;

    /**
     * One left-aligned FlowLayout instance is reused by most rows, since FlowLayout lays out
     * whichever container it is asked to.
     */
    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);

    /**
     * Formats window and CZT values for display. The constructor gives it the default locale, at
     * most five fraction digits and none forced, so 0.5 shows as 0.5 and 60 as 60.
     */
    private NumberFormat decimalFormat ;
    /**
     * Parses the CZT fields in the default locale, so "12,5" reads as 12.5 where the comma is the
     * decimal separator. NumberFormat.parse reads only a leading number, so text after it is
     * ignored. An empty or non-numeric field throws and is reported by the listener.
     */
    private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());

  private JPanel analysisParamsFrame; // used to tag error dialogs back to this panel
  private AnalysisParameters analysisParamsObject;  // a pointer to this object to use in button action listeners
    /**
     * Main frame: parent of dialogs and choosers, and the route to the synthesis tab.
     */
    private FRTmain mainGUI;
  private AnalysisWindow analysis; // pointer to main analysis frame. Needed for controlling videos
    private FileInfo fileInfoWindow; // Pop up window with File Info.
	//input file
		private String myFilePath = "";
    /**
     * Path of the last file read with zero errors, taken from the file-info window in
     * postNewLogic. Reread opens this path and returns at once while it is still empty. Parameter
     * export writes it as INPUT_FILE and the results text shows it.
     */
    private String actualFilePath = "";
    /**
     * Folder the Open chooser starts in; it starts empty, becomes the user's home folder on first
     * use and then follows the parent of each chosen file.
     */
    private String currentFileDir = "";
    /**
     * The import and export handlers each fill an empty start folder from the other one, or from
     * the home folder when both are empty, so a properties file just saved is offered again on
     * import.
     */
    private String currentImportDir = "";
    private String currentExportDir = "";
    private String currentPropertiesPath = "";
	/**
	 * Byte length of the chosen file, taken from the chooser's File and returned by getFileSize.
	 */
	private long fileSize;	// the input file
    private File fileIn;
    /**
     * Writer shared by the spectrum CSV export and the parameter export; each export opens a new
     * one on the file the user picked.
     */
    private BufferedWriter outBuffer = null;
	/**
	 * Replaced on every Open, Reread and synthesis import. The decay fit, playback, export and
	 * duration code read its sample rate, frame length and linear samples.
	 */
	private RawWavFile rawWave;									// all things to do with file header are in RawWavFile
    /**
     * Created anew for each import or export, so nothing read or written earlier carries over.
     */
    private AnalysisProperties analysisProperties;
	// the next group of stuff is the top of the left panel, for selecting channel and (re)opening the file.
	private JLabel channelLabel = new JLabel("Channel");
    /**
     * Left and Right share a ButtonGroup; getChannel maps Left to 0 and the other button to 1.
     */
    private JRadioButton channelLeftButton = new JRadioButton("Left");
    private JRadioButton channelRightButton = new JRadioButton("Right");

    private String channelTip = "Select the stereo channel to read.";

	//file source	
		private JButton buttonOpenFile = new JButton("Open");
    private String openFileTip = "Open a new wave file and read the selected channel.";

    /**
     * Enabled only after a read with zero errors; it reads that file again with the channel now
     * selected.
     */
    private JButton buttonReread = new JButton("Reread");

    private String rereadTip = "Reread the file with the selected channel";

	private JButton buttonShowInfo = new JButton("Info"); // brings up a window with file info
    private String showInfoTip = "Bring up a window with information about the file.";

  private AnalyViewPanel viewPanel;  // pointer to other panels needed to view FT

	// From/To play limits
	private JLabel playFromLabel = new JLabel("From");
    //play source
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

    /**
     * When checked, play() hands the spinner count to Clip.loop instead of starting the clip once.
     */
    private JCheckBox playLoopBox = new JCheckBox("Loop");
    private JLabel playLoopTimes = new JLabel("times");
    private String playLoopTip = 
            "Play selected range continually the given number of times.";
    private String playDurationTip = "Set the number of times to play the loop";
    /**
     * Loop count starts at 10 and may run from 1 to 1,000,000. play() passes count - 1 to
     * Clip.loop, which counts repeats after the first pass, so 10 gives loop(9) and ten passes in
     * all.
     */
    private SpinnerNumberModel playDurationModel =
            new SpinnerNumberModel(10, 1, 1000000, 1);
    private JSpinner playDurationSpinner = new JSpinner(playDurationModel);

    private JLabel volumeLabel = new JLabel("Volume:");
    /**
     * Volume runs from 0 to 100 and starts at 10. Utils.convertGainToDB turns the position into
     * decibels for the clip's MASTER_GAIN control.
     */
    private JSlider volumeSlider = new JSlider(0, 100, 10);
    private String volumeSliderTip = "Use the slider to change the sound volume.";
    private String pause = "\u23f8";
	private String play = "\u25ba";    // right pointing arrow
    /**
     * Its label is swapped between the play and pause texts to show what the next click does.
     */
    private JButton buttonPlayPause = new JButton(play);
    private String buttonPlayPauseTip = "Play or pause the sound";
	private JButton buttonStop = new JButton("\u23f9"); // stop symbol
    private String buttonStopTip = "Stop the sound";

	// Decay averaging
	private JLabel decaySpanLabel = new JLabel("Span");
    /**
     * Decay span starts at 1, ranges from 1 to 100001 and steps by 2, so the arrows move through
     * odd values 1, 3, 5. A typed even value is raised by one in doDecay, so 4 becomes 5.
     */
    private SpinnerNumberModel avgSpanModel =
            new SpinnerNumberModel(1, 1, 100001, 2);
    private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
    private String avgSpanTip =
            "Set the number of samples over which to average the input wave. Must be odd.";
    /**
     * Avg. sums absolute values over the span and divides by it; RMS sums squares, divides and
     * takes the root. getDecayAvgRMS reports which one is selected.
     */
    private JRadioButton decayAvgButton = new JRadioButton("Avg.");
    private String avgAvgButtonTip = "Take the average of the samples in the span";
    private JRadioButton decayRmsButton = new JRadioButton("RMS");
    private String avgRmsButtonTip = "Take the Root Mean Square of the samples in the span";
    /**
     * Lin fits the averaged amplitudes directly. Log Rel. turns them into decibels relative to the
     * file's largest amplitude before the straight-line fit.
     */
    private JRadioButton decayLinButton = new JRadioButton("Lin");
    private JRadioButton decayLogRelButton = new JRadioButton("Log Rel.");

    private String inLinTip = "Linear scaling for the input file.";
    private String inLogRelTip = 
            "Logarithmic scaling relative to the maximum amplitude for the input file.";

    /**
     * Starts a DecayWorker. The button disables itself until the worker finishes or the progress
     * monitor is cancelled.
     */
    private JButton decayAnalyseButton = new JButton("Do Decay");
    private String decayAnalyseTip = 
            "Click to calculate decay rate of the input wave between the marks.";

    /**
     * Created fresh for each decay run; doDecay polls it for cancellation inside its loops and
     * pushes the percentage to it.
     */
    private ProgressMonitor decayProgress;
    private DecayWorker decayWorker;
    /**
     * Percentage reached by doDecay, written on the worker thread and copied into the monitor by
     * WorkPropertyChange on each property event.
     */
    private int soFar;

    // Things for the FFT and DFT panel
    private JLabel functionLabel = new JLabel("Window:");
	/**
	 * Entries come from WindowFunction.windowNames. The selected string is the key matched by the
	 * cases in validateParameter and ftWindowParameter. Index 0 is selected again after Open,
	 * after an unknown imported name and after a synthesis import.
	 */
	private JComboBox<String> ftWindowBox = new JComboBox<String>(WindowFunction.windowNames);
    private String ftWindowBoxTip = "Select the window function for smoothing";

    // Decay FT Parameters
    private JLabel ftParameter1Label = new JLabel("none");
    private String ftParameter1LabelTip = "Parameter for window function";
    private JLabel ftParameter2Label = new JLabel("none");
    private JTextField ftParameter1Field = new JTextField();
    private String ftParameter1FieldTip = "Parameter 1 for window function";
    private JTextField ftParameter2Field = new JTextField();
    private String ftGaussianParameterTip = 
    		"The sigma value controls the width of the Gaussian window function";
    private String ftDolphParameterTip = "The negative decibels of the sidelobe levels from the mainlobe peak";
    private String ftKaiserParameterTip = 
    		"The alpha value controls shape of the Kaiser-Bessel window function";
    private String ftTukeyParameterTip = "The alpha value controls the shape of the Tukey window "
    		+ "function - 0 = rectangle, 1 = Hann";
    private String ftExponentialParameterTip = "The tau value controls the time constant";
    private String ftRV1Parameter1Tip = "The rank of Rife-Vincent class I window - an integer between 0 and 6";
    private String ftRV2Parameter2Tip = "Rife-Vincent class II desired side-lobe dB";
    private String ftRV2ParameterTip = "The rank of Rife-Vincent class II window - an integer between 1 and 10.";
    private String ftRV3ParameterTip = "The rank of Rife-Vincent class III window - an integer between 2 and 4.";

    private JButton ftWindowDetailButton = new JButton("Details");
    private String ftWindowDetailButtonTip = "Show details of the window function in a separate pop-up";

    /**
     * DFT, FFT and CZT share a ButtonGroup; ftTypeButtonListener keeps currentFTtype in step with
     * the selection.
     */
    private JRadioButton dftButton = new JRadioButton("DFT");
    private String dftButtonTip = "Analyse with Discrete Fourier Transform";
    private JRadioButton fftButton = new JRadioButton("FFT");
    private String fftButtonTip = "Analyse with Fast Fourier Transform - Window size will be"
            + " increased to a power of 2";
    private JRadioButton cztButton = new JRadioButton("CZT");
    private String cztButtonTip = "Analyse with Chirp-Z Transform - set parameters below";
    private JLabel zeroPadLabel = new JLabel("Zero pad");
    /**
     * Zero padding runs from 0 to 100000 samples in steps of 1. ftDoneActions adds it to the
     * window size for the padded-window line of the results.
     */
    private SpinnerNumberModel zeroPadModel = new SpinnerNumberModel(0, 0, 100000, 1);
    private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
    private String zeroPadTip = "Set the number of zero amplitude samples to add to the end of the window.";
    /**
     * Holds the CZT row; enDisableCZT greys its controls unless CZT is chosen.
     */
    private JPanel cztPanel = new JPanel(flowLayoutLeft);
	//FT parameters
		//CZT parameters
		private JLabel f0Label = new JLabel("f\u2080");
	private JTextField f0Field = new JTextField(5); // CZT starting frequency
    private String f0Tip = "Enter the starting frequency for the Chirp-Z transform in Hz";
    private JLabel fNLabel = new JLabel("f\u2099");
    private JTextField fMaxField = new JTextField(5);
    private String fMaxtip = "Enter the end frequency for the Chirp-Z transform in Hz";
    private JLabel deltaFLabel = new JLabel("\u0394f");
    private JTextField deltaField = new JTextField(5);
    private String deltaFtip = "Enter the frequency step for the Chirp-Z transform in Hz";
    /**
     * Rewritten as "=N steps" whenever a CZT field changes or properties are imported.
     */
    private JLabel cztStepsLabel = new JLabel("= x steps");
    private String cztStepsTip = "This shows the resulting number of frequency steps";
    /**
     * Read through getFilterDC and saved as FT_FILTER_DC.
     */
    private JCheckBox ftFilterDCbox = new JCheckBox("Filter DC");
    private String ftFilterDCTip = "Check to filter out DC before doing Fourier Transform";
    /**
     * Only this linear scale lets a spectrum be sent to synthesis; enDisableSendToSynth checks
     * this button.
     */
    private JRadioButton ftLinButton = new JRadioButton("Lin");
    private String ftLinButtonTip = "Show spectrum on linear amplitude scale";
    private JRadioButton ftLogFSButton = new JRadioButton("Log FS");
    private String ftLogFSButtonTip = "Show spectrum on a decibels full scale, i.e. "
    		+ "relative to the maximum possible amplitude for the sample size";
    private JRadioButton ftLogRelButton = new JRadioButton("Log Rel.");
    private String ftLogRelButtonTip = "Show the spectrum on a logarithmic dB scale "
    		+ "relative to the maximum amplitude of the file";

    /**
     * Single, Averaged and STFT share a ButtonGroup. Averaged and STFT enable the frames and step
     * fields; Single greys them.
     */
    private JRadioButton ftSingleButton = new JRadioButton("Single");
    private String ftSingleTip = "Selects a single Fourier Transform (DFT or FFT)";
    private JRadioButton ftAveragedButton = new JRadioButton("Averaged");
    private String ftAveragedtip = "Selects an average of multiple overlapping DFTs or FFTs. "
    		+ "Set the number of Frames and the Step between frames";
    private JRadioButton ftStftButton = new JRadioButton("STFT");
    private String ftStftTip = "Selects a Short Time Fourier Transform. "
    		+ "Set the number of Frames and the Step between frames";
    /**
     * Holds the frames row; enDisableFrames greys it for single transforms.
     */
    private JPanel ftFramesPanel = new JPanel(flowLayoutLeft);
		//STFT parameters
		private JLabel nFramesLabel = new JLabel("Frames:");
    private JTextField nFramesField = new JTextField(5);
    private String nFramesTip = "Set the number of analysis frames for averaging or STFT";
    private JLabel stepLabel = new JLabel("Step:");
    private JTextField stepSamplesField = new JTextField(5);
    private String stepTip = "Set the step size, the number of samples between one frame and the next";
    /**
     * Filled by updateDuration with the time covered by all frames, e.g. "covering" followed by
     * the formatted time.
     */
    private JLabel durationLabel = new JLabel("");
    private String durationLabelTip = "This shows the overall duration analysed by the averaged or STFT "
    		+ "transforms.";


    /**
     * Runs doTransformActions. It is disabled while a transform runs and enabled again in
     * ftDoneActions.
     */
    private JButton buttonAnalyse = new JButton("Do Transform");
    private String analyseTip = "Start the analysis";

    // Things for the exporting panel
    private JButton buttonSpectrumExport = new JButton("Export Spectrum");
    private String spectrumExportTip = "Export the first n bins as CSV";
    
    /**
     * Confirmation text shared by both save dialogs.
     */
    private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";

    private JButton buttonToSynth = new JButton("Send to Synthesis");
    private String toSynthTip = "Send the first n bins to the synthesis function";
    /**
     * Bin count for export and synthesis. Its focus listener accepts whole numbers from 0 up to
     * half the sample rate.
     */
    private JTextField expToSynthNum = new JTextField(3);
    private JLabel expToSynthNumLabel = new JLabel("No. of Bins");
    private String expToSynthNumTip = "Set the number of bins to export or send to synthesis "
    		+ "- 0 includes all.";

    // Exports - Import panel
    private JButton buttonParamImport = new JButton("Import Parameters");
    private String paramImportTip = "Import analysis parameters from a file";
    private JButton buttonParamExport = new JButton("Export Parameters");
    private String paramExportTip = "Export the analysis parameters to a file.";

  private AnalyInterpolationPanel intPanel;  // pointer to Interpolation panel to enable disable actions from here

    // The results panel
    private JScrollPane resultScrollPane;
	//the panel holding formatted text message
	private JPanel resultPanel = new JPanel();
    /**
     * Its listener is replaced at the start of each transform, so one click cancels only the
     * runner started last.
     */
    private JButton cancelButton = new JButton("Cancel");
    private String cancelTip = "Cancel the currently running transform.";
  private JTextArea resultArea = new JTextArea(); // dynamic version of ftResultText
    private String resultTip = "The result of the Fourier and Decay analyses will be summarised here.";
	//results
	private String ftInitialResult = "No Transform done.";
    /**
     * The texts around it are placed in ftResultText before any transform, while one runs and
     * after Cancel; this one is put straight into the result area when a run starts.
     */
    private String ftCalculatingResult = "Calculating";
    private String ftCancelled = "Transform Cancelled";
    /**
     * Transform part of the results text. ftDoneActions rebuilds it, and it goes back to the
     * initial text whenever a file is read.
     */
    private String ftResultText;
    private String decayInitialResult = "No Average done.";
    /**
     * Decay-rate line written by doDecay; avgBtwMarksText is added below it only in Log Rel. mode.
     */
    private String decayResultText;
    private String avgBtwMarksText;

    /**
     * Import compares the stored FT_LIN_LOGFS_LOGREL text with these constant names. Export writes
     * toString, which for these constants is the same name, so renaming a constant changes the
     * properties format.
     */
    enum SpectrumScale {
        SpectrumLinear,
        SpectrumLogFS,
        SpectrumLogRel
    }

    /**
     * The constant names are written as FT_SINGLE_AVG_STFT and compared on import. Averaged and
     * STFT both use ftNframes frames whose starts lie ftStepSamples apart.
     */
    enum FTcombine {
        FTsingle,
        FTaveraged,
        STFT
    }
    /**
     * Runs doDecay off the event thread so the progress monitor can repaint and be cancelled
     * during a long span.
     */
    private class DecayWorker extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            doDecay();
            return null;
        }

        /**
         * done() runs on the event thread after doInBackground has returned, including after an
         * early return on cancel.
         */
        @Override
        public void done() {
            // Called when the Decay calculations have finished.
            decayProgress.setProgress(0);
            decayAnalyseButton.setEnabled(true);
            decayRunning = false;
        }
    }
    // Things needed for Decay Analysis
    private boolean decayRunning;
    /**
     * Holds one averaged value per sample from decay Mark1 to Mark2 inclusive, so marks 100 and
     * 199 give 100 values. In Log Rel. mode the values are overwritten with decibels.
     */
    private double[] avgWave;
    /**
     * Largest averaged linear value, set back to 0 after a Log Rel. run.
     */
    private double avgWaveAbsMax;
    /**
     * Mean of the decibel values between the marks; set only in Log Rel. mode.
     */
    private double avgBtwMarks;
    /**
     * Lowest decibel level used in Log Rel. mode. The constructor derives expLimit = 10^(-100/20)
     * = 0.00001 from it.
     */
    private double dBLimit = -100;
    /**
     * Floor on the relative amplitude before log10, so a silent stretch gives -100 dB instead of
     * negative infinity.
     */
    private double expLimit;
    /**
     * Least-squares slope of avgWave against the sample index, in units per sample;
     * getDecayGradient returns it.
     */
    private double gradient;
    /**
     * Slope multiplied by the sample rate, so -0.0005 dB per sample at 44100 Hz becomes -22.05 dB
     * per second.
     */
    private double gradientPerSec;
    /**
     * Least-squares intercept at index 0: the mean of the values minus the slope times the mean
     * index.
     */
    private double intersect;

    // Bits for zooming and panning
  private boolean resetZoomPan = true;

    // These are things for the player
	enum AudioState {
		/**
		 * Changes from STOPPED to PLAYING on Play, from PLAYING to PAUSED and back on the same
		 * button, and to STOPPED on Stop or when the clip ends.
		 */
		STOPPED, PLAYING, PAUSED
	}
	// AudioState
	private AudioState currentAudioState;
    /**
     * Channel that RawWavFile reports as actually read. It is shown in the results and in the
     * analysis window title.
     */
    private int actualChannel = 0;
    /**
     * A new Clip is opened on each play from the stopped state. It stays null before the first
     * play and is null again after an empty range.
     */
    private Clip outClip = null;
    /**
     * Runs play(), so building the byte buffer and opening the clip happen off the event thread.
     */
    private Thread soundThread = null;
    /**
     * Last slider setting in decibels.
     */
    private float gainDB;
    /**
     * MASTER_GAIN control of the latest clip that offers one, so the slider can change the volume
     * of a clip while it plays.
     */
    private FloatControl gainControl;
	private int startFrame, endFrame;   // frame indices of start and end of waveform in audio panel
    /**
     * Polls the clip position while the sound is not stopped; interrupting it hides the cursor.
     */
    private Thread audioCursorUpdateThread;
    /**
     * Sample index of the play cursor in the wave view, or -1 for none.
     */
    private int audioCursor = -1;
    /**
     * Clip frame where playback paused, or a frame set by setSoundFrame. A value of -1 means
     * play() starts from the From buttons.
     */
    private int audioPauseSample = -1;

    // All the components for the FFT Analysis
  private boolean ftRunning; // FT is running
  private SpectrumBinList[] freqResults; // values from FT
    /**
     * Number of bins to export or send; 0 means every bin held.
     */
    private int expToSynthBins = defaultExpBins;
    private FTrunner ourFTrunner; // Does the actual transform calculation

    // Window function calculation
    private double[] windowFunction;
  private String functionName; // Selected current value of Function
    private double windowFunctionMax; // For normalised window function
  private WindowFunction ourWindowFunction;   // Window function from chosen class

    // These are the window function parameters.
    private double ftWindowParameter1 = 0.5;
    /**
     * This field and ftWindowParameter1 hold the last checked contents of the two parameter
     * fields. They are passed to WindowFunction whatever function is chosen. The per-function
     * fields below keep each function's own value, so switching back to a function shows its value
     * again.
     */
    private double ftWindowParameter2 = 60;
  private double gaussianSigma = 0.5; // Default Gaussian window
  private double dolphDB = 60.0; //default Dolph-Chebyshev window
  private double kaiserAlpha = 3.0;//default Kaiser window
  private double tukeyAlpha = 0.5;//default Tukey window
  private double exponentialTau = 0.5;//default Exponential
    private int rv1Rank = 1;
  private int rv2Rank = 1;// default Rife-Vincent II window preset
  private int rv3Rank = 2;// default Rife-Vincent III window preset
  private double rv2SideLobe = 60.0;// default Rife-Vincent II side lobe

    /**
     * Most recently opened details pop-up; the next one opens 20 pixels down and right of it.
     */
    private WindowFunctionWindow infoWindow;
    /**
     * FFT size reported by the runner when a transform finishes. It stays 0 until one completes
     * and sets the frequency step in the CSV export and the resolution line.
     */
    private int expandedWindowWidth;

    /**
     * nanoTime taken before the window function is rebuilt, so the reported processing time covers
     * that step as well as the transform.
     */
    private long mainStart;

    private JProgressBar[] ftProgressBars; // For display of calculating progress
  private int nUsedProcessors;  //number of actual processors or frames in Averaged or STFT
  // Used to share parameters to AnalysisWindow class after FFT
  private FourierTransform.FTtype currentFTtype;
    /**
     * These start equal to defaultCZTf0, defaultCZTfMax, defaultCZTdeltaF and defaultCZTnSteps.
     */
    private double cztF0 = defaultCZTf0;
    private double cztFmax = defaultCZTfMax;
    private double cztDeltaF = defaultCZTdeltaF;
    private int cztSteps = defaultCZTnSteps;
	// FT Methods
	private FTcombine currentFTcombine;
    /**
     * Set only by setFtLinLog from whichever scale button is selected.
     */
    private SpectrumScale currentSpectrumScale;
    /**
     * Available cores less two, but never below 1: 8 cores give 6 and 2 cores give 1. It caps
     * nUsedProcessors and so the number of progress bars.
     */
    private int nAvailProcessors;

    // Stuff for the STFT and averaged transform
    private int ftStepSamples;
    /**
     * Starts at 1 so that the constructor allocates one result list; the constructor later sets it
     * to 2 for the Frames field.
     */
    private int ftNframes = 1;

    // These are defaults
    private static final int defaultSampleRate = 44000;
    private static final int defaultStepSamples = 50;
    private static final int defaultnFrames = 2;
    /**
     * defaultSampleRate and this window size are used by updateDuration before any analysis window
     * exists.
     */
    private static final int defaultWinSize = 1000;
    /**
     * CZT defaults of 100 Hz to 110 Hz in 1 Hz steps. calculateCZTsteps turns them into ceil(10 /
     * 1) + 1 = 11 steps, replacing the 100 in defaultCZTnSteps.
     */
    private static final double defaultCZTf0 = 100;
    private static final double defaultCZTdeltaF = 1;
    private static final int defaultCZTnSteps = 100;
    private static final double defaultCZTfMax = 110;
    /**
     * Default bin count for export and synthesis.
     */
    private static final int defaultExpBins = 50;
    
	// Listeners for Fourier Transform Parameter fields
	private FocusListener ftParameterFieldListener = new FocusListener () {

		// Shared by both window parameter fields. Gaining focus selects the text, and a lasting
		// loss of focus checks the field for the selected function and rebuilds the window.
		@Override
		public void focusGained(FocusEvent f) {
			// Deferred so the selection is made after the focus event has been handled.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JTextField field = (JTextField) f.getSource();
					field.selectAll();
				}
			});
		}

		// A temporary loss, such as focus moving briefly to another window, is ignored so no
		// dialog appears then. validateParameter with set true stores the value in the chosen
		// function's field and in ftWindowParameter1/2. When it fails it has already shown a
		// dialog, and the window function is left as it was.
		@Override
		public void focusLost(FocusEvent f) {
          // Ignore temporary focus loss
          if(f.isTemporary()) { return;}
          // Try to validate the field contents
          if (!validateParameter((String) ftWindowBox.getSelectedItem(), true)) {
              return;
          } 
          // Recalculate the Window function with changed parameter values
          calculateWindowFunction();
		}
		
	};

  /**
   * Listens to the step samples and number of frames fields
   *
   */
  private FocusListener stftFieldListener = new FocusListener() {

    @Override
    public void focusGained(FocusEvent f) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JTextField field = (JTextField) f.getSource();
          field.selectAll();
        }
      });
    }

    // Handles the Frames and Step fields. A value that fails to parse or is below its minimum (1
    // for step, 2 for frames) shows a dialog and keeps the stored value, while the field keeps the
    // typed text. Either field then goes through the end-of-file check and updateDuration.
    @Override
    public void focusLost(FocusEvent f) {
      // dispose of the temporary lost focus
      if (f.isTemporary())
        return;

      JTextField field = (JTextField) f.getSource();
      // On a parse or range failure the old ftStepSamples is kept; tmp's starting value is never
      // stored.
      if (field == stepSamplesField) {
        // make sure the step size is at least 1 sample
        int tmp = defaultStepSamples;
        boolean stepOK = true;
        try {
          tmp = Integer.parseInt(field.getText());
        } catch (NumberFormatException e) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in step Samples field");
          stepOK = false;
        }
        if (stepOK && tmp < 1) {
          JOptionPane.showMessageDialog(mainGUI, "Step Samples must be at least 1");
          stepOK = false;
        }
        if (stepOK)
          ftStepSamples = tmp;
      }
      else if (field == nFramesField) {
        // make sure the number of frames is at least 2
        int tmp = defaultnFrames;
        boolean framesOK = true;
        try {
          tmp = Integer.parseInt(field.getText());
        } catch (NumberFormatException e) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in duration Frames field");
          framesOK = false;
        }
        if (framesOK) {
          if (tmp < 2) {
            JOptionPane.showMessageDialog(mainGUI, "Frames must be at least 2");
            framesOK = false;
          }
          if (framesOK)
            ftNframes = tmp;
        }
      }
      else
        JOptionPane.showMessageDialog(mainGUI, "Focus listener on non-existent field");

      // The end-of-file check needs an analysis window for Mark1 and the window size. Without one,
      // only the duration label is refreshed.
      if (analysis != null) {
        // The last frame starts at Mark1 + (frames - 1) × step and lasts one window. With 10
        // frames this reaches 1000 + 9 × 500 + 2048 = 7548, past the last sample.
        if (analysis.getFtInputPanel().getMark1Samples() + (ftNframes - 1) * ftStepSamples + analysis.getFtInputPanel().getWindowSize() > rawWave
            .getFrameLength() - 1) {
          // The double division is truncated toward zero by the int cast. With the numbers above,
          // (4999 - 1000 - 2048) / 500 = 3.9, which gives 3 steps after the first frame, so 4
          // frames, the last ending at 4548. The reduced count is written back to the field so
          // the user sees it.
          ftNframes = (int) (((double) rawWave.getFrameLength() - 1 - analysis.getFtInputPanel().getMark1Samples() - analysis
              .getFtInputPanel().getWindowSize()) / ftStepSamples) + 1;
          nFramesField.setText(String.valueOf(ftNframes));
          JOptionPane
              .showMessageDialog(analysisParamsFrame,
                  "The selected frames go beyond the end of the file.\n The number of frames has been reduced to make it fit");
        }
      }
      // Refreshes the covered time and, when a window is open, marks the FT stale.
      updateDuration();

    }

  };

  /**
   *
   *
   * Listens to the decay Log/Lin buttons.
   *
   *
   */
  private ActionListener decayLogLinButtonListener = new ActionListener() {
    // Switching between Lin and Log Rel. only marks the decay result stale and repaints; the fit
    // is redone only by Do Decay.
    @Override
    public void actionPerformed(ActionEvent e) {
      if (analysis == null)
        return;
      analysis.getDecayInputPanel().setAnalysisIsStale(true);
      analysis.repaint();

    }

  };

  /**
   * Listens to DFT, FFT and CZT buttons
   *
   */
  private ActionListener ftTypeButtonListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {

      if (e.getSource() == dftButton) {
        // resetZoomPan is set only when the type actually changes, so clicking the selected button
        // again keeps the current spectrum zoom.
        if (currentFTtype != FourierTransform.FTtype.DFT)
          resetZoomPan = true;
        // Switching between CZT and DFT/FFT in either direction replaces the results with a fresh
        // array holding one empty list, so no frame is left null. Switching between DFT and FFT
        // keeps the existing results.
        if (currentFTtype == FourierTransform.FTtype.CZT) {
          freqResults = new SpectrumBinList[1];
          freqResults[0] = new SpectrumBinList();
        }
        currentFTtype = FourierTransform.FTtype.DFT;
        // The CZT fields are greyed for DFT and FFT and enabled for CZT.
        enDisableCZT(false);
      }
      else if (e.getSource() == fftButton) {
        if (currentFTtype != FourierTransform.FTtype.FFT)
          resetZoomPan = true;
        if (currentFTtype == FourierTransform.FTtype.CZT) {
          freqResults = new SpectrumBinList[1];
          freqResults[0] = new SpectrumBinList();
        }
        currentFTtype = FourierTransform.FTtype.FFT;
        enDisableCZT(false);
      }
      else if (e.getSource() == cztButton) {
        if (currentFTtype != FourierTransform.FTtype.CZT)
          resetZoomPan = true;
        if (currentFTtype == FourierTransform.FTtype.DFT || currentFTtype == FourierTransform.FTtype.FFT) {
          freqResults = new SpectrumBinList[1];
          freqResults[0] = new SpectrumBinList();
        }
        currentFTtype = FourierTransform.FTtype.CZT;
        enDisableCZT(true);
      }
      else {
        JOptionPane.showMessageDialog(mainGUI, "DDFT/FFT/CZT Type action listener on non-existent field");
        return;
      }
      // Any type change leaves the shown spectrum stale until the next transform.
      if (analysis != null) {
        analysis.getFtInputPanel().setAnalysisIsStale(true);
        analysis.repaint();
      }

    }

  };

  /**
   * Listens to the CZT text fields
   *
   */
  private FocusListener cztFieldListener = new FocusListener() {

    // Gaining focus selects the field's text.
    @Override
    public void focusGained(FocusEvent f) {

      // workaround to get selectAll to work correctly
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          JTextField field = (JTextField) f.getSource();
          field.selectAll();
        }
      });

    }

    // Each CZT field is parsed with genFormat. A parse failure or an out-of-range value shows a
    // dialog and keeps the previous value. An end frequency above the Nyquist frequency only warns
    // and is still kept. Whatever the outcome, the start and end frequencies are compared and the
    // step count is recalculated.
    @Override
    public void focusLost(FocusEvent f) {
      // dispose of the temporary lost focus
      if (f.isTemporary())
        return;

      JTextField field = (JTextField) f.getSource();
      if (field == f0Field) {

        // f0 must be 0 or more.
        boolean f0OK = true;
        Number tmp = 0;
        double tmp2 = 100.0;
        try {
          tmp = genFormat.parse(field.getText());
        } catch (Exception n) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in CZT f0");
          f0OK = false;
        }
        if (f0OK) {
          tmp2 = tmp.doubleValue();
          if (tmp2 < 0.0) {
            JOptionPane.showMessageDialog(mainGUI, "CZT f0 cannot be less than 0");
            f0OK = false;
          }
        }
        if (f0OK)
          cztF0 = tmp2;
      }
      else if (field == deltaField) {
        // The frequency step must not be negative.
        boolean deltaOK = true;
        Number tmp = 0;
        double tmp2 = 1.0;
        try {
          tmp = genFormat.parse(field.getText());
        } catch (Exception n) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in CZT delta F");
          deltaOK = false;
        }
        if (deltaOK) {
          tmp2 = tmp.doubleValue();
          if (tmp2 < 0.0) {
            JOptionPane.showMessageDialog(mainGUI, "CZT delta F cannot be less than 0.0");
            deltaOK = false;
          }
        }
        if (deltaOK)
          cztDeltaF = tmp2;
      }
      else if (field == fMaxField) {
        // make sure the max freq is at least 0.1
        Number tmp = 0;
        double tmp2 = 110.0;
        boolean nfOK = true;
        try {
          tmp = genFormat.parse(field.getText());
        } catch (Exception e) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in CZT fN field");
          nfOK = false;
        }
        if (nfOK) {
          tmp2 = tmp.doubleValue();
          if (tmp2 < 0.1) {
            JOptionPane.showMessageDialog(mainGUI, "CZT fN must be at least 0.1");
            nfOK = false;
          }
          // check the max freq is not greater than the Nyquist frequency.

          if (analysis != null) {
            // At 44100 Hz the Nyquist limit is 22050 Hz. A higher end frequency gets this warning
            // but is still stored below.
            if (tmp2 > (analysis.getFtInputPanel().getSampleRate() / 2)) {
              JOptionPane.showMessageDialog(mainGUI, "The maximum frequency is greater than the Nyquist frequency "
                  + analysis.getFtInputPanel().getSampleRate() / 2 + "Hz and would give aliasing.");
            }
          }

        }
        if (nfOK)
          cztFmax = tmp2;
      }
      else
        JOptionPane.showMessageDialog(mainGUI, "Focus listener on non-existent field");
      // Only a warning: both frequencies stay as entered.
      if (cztFmax <= cztF0) {
        JOptionPane.showMessageDialog(mainGUI, "CZT end frequency must be greater than starting frequency.");
      }
      // The label is rewritten on every focus loss, even when the field's value was refused.
      cztSteps = calculateCZTsteps();
      cztStepsLabel.setText("=" + cztSteps + " steps");

    }

  };

  /**
   * Listens to Single/Averaged/STFT radio buttons
   *
   */
  private ActionListener ftCombineButtonListener = new ActionListener() {
    // Reads which button is selected, not which one fired, and treats any state other than Single
    // or Averaged as STFT.
    @Override
    public void actionPerformed(ActionEvent e) {
      if (ftSingleButton.isSelected()) {
        currentFTcombine = FTcombine.FTsingle;
        enDisableFrames(false);
      }
      else if (ftAveragedButton.isSelected()) {
        currentFTcombine = FTcombine.FTaveraged;
        enDisableFrames(true);
      }
      else {
        currentFTcombine = FTcombine.STFT;
        enDisableFrames(true);
      }
      if (analysis != null) {
        analysis.getFtInputPanel().setAnalysisIsStale(true);
        analysis.repaint();
      }
    }

  };

  /**
   * Listener for Play button
   *
   */
  private ActionListener playButtonListener = new ActionListener() {

    // One listener serves all six From/To buttons; it only changes which To buttons are allowed.
    @Override
    public void actionPerformed(ActionEvent e) {
      playButtonLogic();
    }

  };

  /**
   * Switching Avg. and RMS marks the decay result stale; nothing is recalculated until Do Decay.
   */
  private ActionListener decayAvgRMSListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {

      if (analysis == null)
        return;
      analysis.getDecayInputPanel().setAnalysisIsStale(true);
      analysis.repaint();
    }

  };

  /**
   * Span changes mark the decay stale, including the even-to-odd bump made in doDecay.
   */
  private ChangeListener decaySpinnerListener = new ChangeListener() {

    @Override
    public void stateChanged(ChangeEvent e) {
      if (analysis == null)
        return;
      analysis.getDecayInputPanel().setAnalysisIsStale(true);
      analysis.repaint();

    }

  };

  /**
   * Updates currentSpectrumScale even when no analysis window exists. With a window, it redraws
   * the results so interpolated amplitudes appear in the new scale. It then enables
   * send-to-synthesis only for the linear scale of a fresh transform.
   */
  private ActionListener ftLogLinButtonListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {
      setFtLinLog();
      if (analysis == null){
        return;
      }

      updateResults();

      analysis.repaint();
      enDisableSendToSynth();
    }

  };

  /**
   * When a new window function is chosen, this shows that function's fields filled with its stored
   * values. It then moves focus away so a field being edited fires its own focus listener. Finally
   * it copies the shown values into ftWindowParameter1/2 and rebuilds the window.
   */
  private ActionListener ftWindowBoxListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent a) {
      JComboBox<?> which = (JComboBox<?>) a.getSource();

      functionName = (String) which.getSelectedItem();
      ftWindowParameter(functionName);
      // make sure we defocus the parameter field to cause the text field
      // listener to fire
      which.transferFocus();
      // recalculate the window function in case the input window size has
      // changed
      double parameter = Utils.parseLocalDouble(ftParameter1Field.getText());
      // ftWindowParameter has just written the stored value into the field, so checking with set
      // false copies that value into ftWindowParameter1/2 and writes the field again. For a name
      // with no case, the hidden field's old text is copied as it stands.
      if (validateParameter((String) ftWindowBox.getSelectedItem(), false)) {
        ftParameter1Field.setText(decimalFormat.format(parameter));
      }
      calculateWindowFunction();
    }

  };

	// Put everything together
	public AnalysisParameters(FRTmain parentGUI) {
		// The order below matters. decimalFormat is created before any value is formatted, and
		// freqResults is filled before updateResults reads freqResults[0]. Most listeners are
		// attached only after their buttons have been grouped and given defaults, so setting those
		// defaults runs no listener.
		mainGUI = parentGUI;

		analysisParamsFrame = this; // to get "this" object in dialog listeners
		analysisParamsObject = this;
		expLimit = Math.pow(10.0, dBLimit/20.0);

		panelsBorder = new LineBorder(Color.lightGray, 3);

		// use the default locale for formatting
		decimalFormat = NumberFormat.getInstance(Locale.getDefault());
		decimalFormat.setMaximumFractionDigits(5);
		decimalFormat.setMinimumFractionDigits(0);

		// Both sub-panels receive this panel when they are built.
		intPanel = new AnalyInterpolationPanel(this);

		viewPanel = new AnalyViewPanel(this);

		// ftNframes is still 1 here, so this makes one list holding one placeholder bin.
		freqResults = new SpectrumBinList[ftNframes]; 
		for (int i=0; i<ftNframes; i++) {
			freqResults[i] = new SpectrumBinList();  // starts off as a list of size 1, not null
			freqResults[i].addSpectrumBin(new SpectrumBin(1d, 1d, 0d, 0d, 0d));
		}

		nAvailProcessors = Math.max(Runtime.getRuntime().availableProcessors() - 2, 1);

		// ftWindowBoxListener is not attached yet, so this selection runs no listener.
		ftWindowBox.setSelectedIndex(0);
		functionName = (String)ftWindowBox.getSelectedItem();
		ftParameter1Field.setText(decimalFormat.format(ftWindowParameter1));
		ftParameter2Field.setText(decimalFormat.format(ftWindowParameter2));
		ourWindowFunction = new WindowFunction();

		int windowWidth = 5000;						// initial window width
		double param1 = 1d;
		double param2 = 60d;
		// Placeholder weights computed before any file exists, with the parameters 1 and 60
		// instead of the field values.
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
		ftStftButton.setToolTipText(ftStftTip);			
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
		ftLogFSButton.setToolTipText(ftLogFSButtonTip);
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
		// Playback starts stopped, so the first Play click opens a clip.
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
			// Open stops any sound, clears the spectrum and the window choice, asks for a file and
			// then reads it. Cancelling the chooser returns after the reset, leaving the old
			// window and rawWave in place.
			public void actionPerformed(ActionEvent e) {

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
				// The parameter row stays hidden until a function that has parameters is chosen.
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
				// Results from the previous file are dropped so that nothing computed on it is
				// reused with the new data.
				ourFTrunner = null;
				avgWave = null;
				// Reading happens last, after the old window is disposed and old results are
				// cleared.
				rawWave.readFile(RawWavFile.PostProcessing.Logic1);
			}
		});


		buttonReread.addActionListener(new ActionListener() {
			// Reread stops any sound, then opens the last file that was read without errors, using
			// whichever channel is now selected. It stops early when no file has been read yet.
			public void actionPerformed(ActionEvent e) {
				if(outClip != null) {
					outClip.stop();
					soundThread.interrupt();
					audioCursorUpdateThread.interrupt();
				}
				currentAudioState = AudioState.STOPPED;
				buttonStop.setEnabled(false);
				intPanel.enDisableFields(false);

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
				analysis.getFtInputPanel().setAnalysisIsStale(true);
				analysis.repaint();
			}
		});

		// Show a pop-up window with file info
		buttonShowInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Does nothing before a file has been read.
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
		// Runs once so the To buttons start with the enable states that match From Start.
		playButtonLogic();
		// layout the from/to column for the LHS
		JPanel playFromToPanel = new JPanel(new GridLayout(4, 2));
		// GridLayout(4, 2) fills row by row: the two labels, then From Start beside To Mark1, From
		// Mark1 beside To Mark2, and From Mark2 beside To End.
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
		playLoopBox.setEnabled(true);
		// The count spinner and its label stay greyed until Loop is checked.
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
			// A three-way toggle on currentAudioState: pause a playing sound, resume a paused one,
			// or start from stopped.
			public void actionPerformed(ActionEvent e) {
				if(currentAudioState.equals(AudioState.PLAYING)) { // trying to pause
					buttonPlayPause.setText(play); // looks like it could resume play
					// The state becomes PAUSED before stop(), so the clip's STOP listener, which
					// closes the clip only while PLAYING, leaves it open for resuming.
					currentAudioState = AudioState.PAUSED;
					audioPauseSample = outClip.getFramePosition(); // remember where we are
					outClip.stop();
				}
				else if (currentAudioState.equals(AudioState.PAUSED)) {
					buttonPlayPause.setText(pause);
					currentAudioState = AudioState.PLAYING;
					// Resumes the same clip at the saved frame; no new thread is started.
					outClip.setFramePosition(audioPauseSample);
					outClip.start();
					return;
				}
				else if(currentAudioState.equals(AudioState.STOPPED)) {
					buttonPlayPause.setText(pause);
					// play the current sound on its own thread
					Runnable soundRunnable = () -> play();
	
					// play() builds and opens a fresh clip on its own thread.
					soundThread = new Thread(soundRunnable);
					// Set before either thread starts, because the cursor thread keeps looping
					// only while the state is not STOPPED.
					currentAudioState = AudioState.PLAYING;
					soundThread.start();
	
					audioCursorUpdateThread = new Thread(new UpdateAudioCursor());
					audioCursorUpdateThread.start();
					buttonStop.setEnabled(true);
				}
			}
		});
		buttonStop.addActionListener(new ActionListener() {
			// Stop closes the clip and hides the cursor. It clears the pause position so the next
			// Play starts from the From selection, and it restores the Play label.
			public void actionPerformed(ActionEvent e) {
				if(outClip != null) {
					outClip.stop();
					outClip.flush();
					outClip.drain();
					outClip.close();
					soundThread.interrupt();
				}
				currentAudioState = AudioState.STOPPED;
				audioCursorUpdateThread.interrupt();
				audioCursor = -1;
				// A cursor of -1 hides the play position in the FT input view.
				analysis.getFtInputPanel().setAudioCursor(audioCursor);
				audioPauseSample = -1;
				buttonPlayPause.setText(play);
				buttonStop.setEnabled(false);
				buttonPlayPause.setEnabled(true);
			}
		});
		volumeSlider.addChangeListener(new ChangeListener() {				
			// Applies the new volume to the current clip when it has a gain control. Otherwise the
			// value waits for the next play(), which reads the slider again.
			public void stateChanged(ChangeEvent e) {
				JSlider source = (JSlider)e.getSource();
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
		// Keeps the editor's height but fixes its width at 50 pixels.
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
				decayAnalyseButton.setEnabled(false); // no running twice!
				decayRunning = true;
				// A new monitor for each run, from 0 to 100 percent. After 100 ms it decides
				// whether to pop up, and it shows only if the run looks like taking 500 ms or
				// more.
				decayProgress = new ProgressMonitor(mainGUI, "Averaging", "", 0, 100);
				soFar = 0;
				decayProgress.setProgress(soFar);
				decayProgress.setNote(String.format("%d Completed %d%%.\n", 0, soFar));
				decayProgress.setMillisToDecideToPopup(100);
				decayProgress.setMillisToPopup(500);
				decayWorker = new DecayWorker();
				// Each property event from the worker copies soFar into the monitor and checks for
				// cancellation.
				decayWorker.addPropertyChangeListener(new WorkPropertyChange());
				decayWorker.execute();
			}
		});

		JPanel wfParameterPanel1 = new JPanel(flowLayoutLeft); 
		wfParameterPanel1.add(ftParameter1Label);
		wfParameterPanel1.add(ftParameter1Field);
		ftParameter1Label.setVisible(false);
		ftParameter1Field.setVisible(false);
		ftParameter1Field.setColumns(5);
		// Placeholder text; ftWindowParameter replaces it when a function with parameters is
		// chosen.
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
		ftWindowBox.setSelectedIndex(0);  // changes parameter label and field visibility		

		windowFunctionPanel.add(functionLabel);
		windowFunctionPanel.add(ftWindowBox);
		windowFunctionPanel.add(parameterBox);
		windowFunctionPanel.add(ftWindowDetailButton);


		ftParameter1Field.addFocusListener(ftParameterFieldListener); // this is the best way to detect "after entered"		
		ftParameter2Field.addFocusListener(ftParameterFieldListener); // this is the best way to detect "after entered"		

		ftWindowDetailButton.addActionListener(new ActionListener() {
			// Opens another window-details pop-up. It is placed 20 pixels down and right of the
			// previous one, and pulled back to 40 pixels when it would run off the combined screen
			// area.
			public void actionPerformed(ActionEvent e) {
				// this opens the WindowFunctionWindow

				GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
				GraphicsDevice[] devices = g.getScreenDevices(); // get all the screen devices as an array
				Rectangle virtualBounds = new Rectangle(); // make a bound to hold the result
				// The union of every configuration's bounds gives the extent of the whole desktop
				// across all screens.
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
				if (infoWindow != null) { // start next one +20, +20 from any previous one
					newX = infoWindow.getX() + 20;
					newY = infoWindow.getY() + 20;
					gc = infoWindow.getGraphicsConfiguration();
				}
				infoWindow = new WindowFunctionWindow(gc, mainGUI);

				// correct for screen insets
				Insets insets = getToolkit().getScreenInsets(gc);

				// Example: a 600-pixel-high pop-up at newY 500 on a 1080-pixel desktop with 40
				// pixels of insets needs 1100 > 1040, so it starts again at 40.
				if (infoWindow.getSize().getHeight() + newY > virtualBounds.height - insets.bottom - insets.top) {
					newY = 40;
				}				
				if (infoWindow.getSize().getWidth() + newX > virtualBounds.width - insets.left - insets.right) {
					newX = 40; 
				}				
				// newY is measured from the top of the chosen screen; newX is used as a desktop
				// coordinate.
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

		// setSelected fires no action event, so the FT type field and the CZT greying are set
		// directly below.
		dftButton.setSelected(true);
		currentFTtype = FourierTransform.FTtype.DFT;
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

		cztF0 = defaultCZTf0;
		f0Field.setText(decimalFormat.format(cztF0));
		f0Field.addFocusListener(cztFieldListener);
		cztDeltaF = defaultCZTdeltaF;
		deltaField.setText(decimalFormat.format(cztDeltaF));
		deltaField.addFocusListener(cztFieldListener);
		cztFmax = defaultCZTfMax;
		fMaxField.setText(decimalFormat.format(cztFmax));
		fMaxField.addFocusListener(cztFieldListener);

		// The stored default of 100 steps is replaced at once by the count worked out from the
		// field values.
		cztSteps = defaultCZTnSteps;
		cztSteps = calculateCZTsteps();
		cztStepsLabel.setText("=" + cztSteps + " steps");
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

		// Selecting in code runs no listener, so the scale field is set by the call below; without
		// it currentSpectrumScale would stay null.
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
		// Set directly for the same reason as the scale: selecting the button in code fires no
		// action event.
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

		// ftNframes moves from 1 to 2 only after freqResults has been built with a single list.
		ftNframes = defaultnFrames;
		nFramesField.setText(String.valueOf(ftNframes));        // initial contents
		nFramesField.setHorizontalAlignment(JTextField.LEFT);
		nFramesField.setCaretPosition(0); // looks better at start
		nFramesField.addFocusListener(stftFieldListener); 

		ftStepSamples = defaultStepSamples;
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

		// Exports the first frame's spectrum as CSV. The file holds a separator hint, a
		// description with the window title and time, the start or step frequency with the sample
		// rate, a fixed noise line, a column header and one row per bin.
		buttonSpectrumExport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { // brings up a file save dialog box

				// The chooser always starts in the home folder.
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
				// Only an explicit No stops the export; any other answer carries on to write the
				// file.
				if (saveFile.exists()) {
					int newOverwriteSelection = JOptionPane.showConfirmDialog( mainGUI, newOverwriteDialog,
							"That File Already Exists - overwrite it?",
							JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (newOverwriteSelection == JOptionPane.NO_OPTION) {
						return;
					}
				}

				try {
					// For an existing file createNewFile does nothing, and the FileOutputStream
					// below truncates it.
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
					// The separator follows the decimal separator of the FORMAT locale. Where that
					// is a comma, the file uses ';' and values such as 12,5; elsewhere it uses ','
					// and 12.5.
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
					// writes only the header lines. A request for 0 bins writes all held bins.
					int nBins = expToSynthBins == 0 ? freqResults[0].getSize() : Math.min(expToSynthBins, freqResults[0].getSize());
					String freq = "";
					// For CZT the first bin's frequency is f0. Otherwise the value is the step
					// between bins, the sample rate over the FFT size, e.g. 44100 / 4096 written
					// as 10.766602.
					if (currentFTtype == FourierTransform.FTtype.CZT) {
						freq = String.format(here, "%f", cztF0);
					} else {
						freq = String.format(here, "%f", (double)rawWave.getSampleRate()/ expandedWindowWidth ); // cast as doubles
					}
					
					// The same line then carries the input panel's sample rate.
					outBuffer.write("Frequency"+sep+freq+sep+String.valueOf(analysis.getFtInputPanel().getSampleRate())+"\n");
					outBuffer.write("Noise"+sep+"false"+sep+"0\n");
					outBuffer.write("Frequency"+sep+"Amplitude"+sep+"Phase\n");

					for (int i = 0; i < nBins; i++) { 
						String buffer="";
						try {
							// Each row holds the bin's frequency factor, its linear amplitude and
							// its phase converted from radians to degrees, so π/2 prints as
							// 90.000000.
							buffer = buffer + String.format(here, "%f", freqResults[0].getBinByIndex(i).getFreqFactor()) + sep; 
							buffer = buffer + String.format(here, "%f", freqResults[0].getBinByIndex(i).getAmplitudeLin()) + sep;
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
					JOptionPane.showMessageDialog(mainGUI, "Spectrum Output CSV File: error writing file\n" + Utils.displayError(ex));
					try { outBuffer.close(); } catch (IOException c) { }
				}
			}
		});

		// Button which gets the properties file to read from

        buttonParamImport.addActionListener(new ActionListener() {

            // Import lets the user choose a properties file, then pushes every stored setting back
            // into the controls and fields. Per-function window values come in before the window
            // is rebuilt, and zoom and mark sync come in before the marks.
            public void actionPerformed(ActionEvent e) {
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
                // Shown in the results as the source of the parameters.
                currentPropertiesPath = chosenOpenFile.getAbsolutePath();
                // The getters below read what readFromFile loaded.
                analysisProperties = new AnalysisProperties(mainGUI);
                analysisProperties.readFromFile(chosenOpenFile);

                // setChannel only changes the button; the channel takes effect on the next Open or
                // Reread.
                setChannel(analysisProperties.getIntProperty(Name.CHANNEL));
                viewPanel.setShowDecay(analysisProperties.getBooleanProperty(Name.SHOW_DECAY));  
                viewPanel.setShowSpectrum(analysisProperties.getBooleanProperty(Name.SHOW_SPECTRUM));  
                viewPanel.setShowPhase(analysisProperties.getBooleanProperty(Name.SHOW_PHASE));  
                viewPanel.setShowNotes(analysisProperties.getBooleanProperty(Name.SHOW_NOTES));
                viewPanel.setShowHarmonics(analysisProperties.getBooleanProperty(Name.SHOW_HARMONICS));
                viewPanel.setFundamental(analysisProperties.getDoubleProperty(Name.HARMONICS_FROM));
                String temperament = analysisProperties.getStringProperty(Name.TEMPERAMENT);
                viewPanel.setSelectedTemperament(temperament); 
                double freqOfA = analysisProperties.getDoubleProperty(Name.FREQ_OF_A);
                viewPanel.setFreqA(freqOfA);
                viewPanel.setShowInput(analysisProperties.getBooleanProperty(Name.SHOW_INPUT));
                viewPanel.setShowWindow(analysisProperties.getBooleanProperty(Name.SHOW_WINDOW));
                viewPanel.setShowFrames(analysisProperties.getBooleanProperty(Name.SHOW_FRAMES));
                viewPanel.setShowOriginal(analysisProperties.getBooleanProperty(Name.SHOW_ORIGINAL));
                viewPanel.setShowFinal(analysisProperties.getBooleanProperty(Name.SHOW_FINAL));

                // ButtonGroup ignores setSelected(false), so each group ends on the last button
                // read as true. If all three are false, the current choice stays.
                fromStartButton.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_START));
                fromMark1Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_MARK1));
                fromMark2Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_FROM_MARK2));
                toMark1Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_MARK1));
                toMark2Button.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_MARK2));
                toEndButton.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_TO_END));
                // Applies the To-button limits for the imported From choice again; this may move
                // the selection back to End.
                playButtonLogic();
                playLoopBox.setSelected(analysisProperties.getBooleanProperty(Name.PLAY_LOOP));
                playDurationSpinner.setValue(analysisProperties.getIntProperty(Name.PLAY_LOOP_TIMES));
                volumeSlider.setValue(analysisProperties.getIntProperty(Name.PLAY_VOLUME));
                enDisableLoop(playLoopBox.isSelected());
 
                // Setting the spinner fires decaySpinnerListener, which marks the decay stale when
                // a window is open.
                decaySpanSpinner.setValue(analysisProperties.getIntProperty(Name.DECAY_SPAN));  

                String decayAvg = analysisProperties.getStringProperty( Name.DECAY_AVG);
                // The cases match the DecayAvgRMS constant names, which export writes through
                // toString.
                switch (decayAvg) {
                    case "DECAY_AVG": decayAvgButton.setSelected(true); break;
                    case "DECAY_RMS": decayRmsButton.setSelected(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Avg/RMS in properties  " + analysisProperties.getStringProperty(Name.DECAY_AVG));
                }
                String decayLogLin = analysisProperties.getStringProperty( Name.DECAY_LIN);
                // Matched against the DecayLinLog constant names in the same way.
                switch (decayLogLin) {
                    case "DECAY_LIN": decayLinButton.setSelected(true); break;
                    case "DECAY_LOG": decayLogRelButton.setSelected(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid Decay Lin/Log.Rel. in properties  " + analysisProperties.getStringProperty(Name.DECAY_LIN));
                }
                
                String wFunction = analysisProperties.getStringProperty( Name.FT_WINDOW_FUNCTION);
                int idx = getIndexOfWindowFunction( wFunction);
                // An unknown name falls back to the first window function after the dialog.
                if (idx < 0) {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid window function in properties " + analysisProperties.getStringProperty(Name.FT_WINDOW_FUNCTION));
                    idx = 0;
                }
                ftWindowBox.setSelectedIndex( idx );
                functionName = (String)ftWindowBox.getSelectedItem();
                // Per-function values are loaded before ftWindowParameter so the fields show the
                // imported numbers. validateParameter with set true then copies them into
                // ftWindowParameter1/2 for calculateWindowFunction.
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
                validateParameter(functionName, true);
                calculateWindowFunction();

                String ftType = analysisProperties.getStringProperty( Name.FT_DFT_FFT_CZT);
                // Selecting in code fires no listener, so the type field and CZT greying are set
                // here, and freqResults and resetZoomPan keep their values.
                switch (ftType) {
                    case "DFT": dftButton.setSelected(true); currentFTtype = FourierTransform.FTtype.DFT; enDisableCZT(false); break;
                    case "FFT": fftButton.setSelected(true); currentFTtype = FourierTransform.FTtype.FFT; enDisableCZT(false); break;
                    case "CZT": cztButton.setSelected(true); currentFTtype = FourierTransform.FTtype.CZT; enDisableCZT(true); break;
                    default:
                        JOptionPane.showMessageDialog(mainGUI, "Invalid FT type in properties  " + analysisProperties.getStringProperty(Name.FT_DFT_FFT_CZT));
                }
                
                // Fires the zero-pad change listener when the value differs, which marks the FT
                // stale when a window is open.
                zeroPadSpinner.setValue(analysisProperties.getIntProperty(Name.FT_ZERO_PAD));
                f0Field.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_FO)));                            
                fMaxField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_FN)));
                deltaField.setText(decimalFormat.format(analysisProperties.getDoubleProperty(Name.FT_CZT_DF)));
                // The CZT fields get new text and the values are set directly, because setting
                // text fires no focus listener.
                cztF0 = analysisProperties.getDoubleProperty(Name.FT_CZT_FO);
                cztFmax = analysisProperties.getDoubleProperty(Name.FT_CZT_FN);
                cztDeltaF = analysisProperties.getDoubleProperty(Name.FT_CZT_DF);
                cztSteps = calculateCZTsteps();
                cztStepsLabel.setText("=" + cztSteps + " steps");
                ftFilterDCbox.setSelected(analysisProperties.getBooleanProperty(Name.FT_FILTER_DC));
                
                String linLog = analysisProperties.getStringProperty( Name.FT_LIN_LOGFS_LOGREL);
                if (linLog.equals(SpectrumScale.SpectrumLinear.name())) ftLinButton.setSelected(true);
                else if (linLog.equals(SpectrumScale.SpectrumLogFS.name())) ftLogFSButton.setSelected(true);
                else if (linLog.equals(SpectrumScale.SpectrumLogRel.name())) ftLogRelButton.setSelected(true);
                else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Lin / Log FS / Log Rel in properties  " + analysisProperties.getStringProperty(Name.FT_LIN_LOGFS_LOGREL));
                } 
                // Refreshes currentSpectrumScale from whichever scale button is now selected.
                setFtLinLog();
                
                String singleAvg = analysisProperties.getStringProperty( Name.FT_SINGLE_AVG_STFT);
                if (singleAvg.equals(FTcombine.FTsingle.toString())) {ftSingleButton.setSelected(true); currentFTcombine = FTcombine.FTsingle; enDisableFrames(false);}
                else if (singleAvg.equals(FTcombine.FTaveraged.toString())) {ftAveragedButton.setSelected(true); currentFTcombine = FTcombine.FTaveraged; enDisableFrames(true);}
                else if (singleAvg.equals(FTcombine.STFT.toString())) {ftStftButton.setSelected(true); currentFTcombine = FTcombine.STFT; enDisableFrames(true);}
                else {
                    JOptionPane.showMessageDialog(mainGUI, "Invalid Single / Averaged / STFT in properties  " + analysisProperties.getStringProperty(Name.FT_SINGLE_AVG_STFT));
                } 
                
                // Frames and step are taken as written. The minimum and end-of-file checks in
                // stftFieldListener run only when a field loses focus.
                int tmp = analysisProperties.getIntProperty( Name.FT_FRAMES);
                nFramesField.setText(String.valueOf(tmp));
                ftNframes = tmp;
                tmp = analysisProperties.getIntProperty( Name.FT_STEP);
                ftStepSamples = tmp;
                stepSamplesField.setText(String.valueOf(tmp));
                updateDuration();
                
                // settings held in the analysis window, marks limited to the file length
                if (analysis != null) {
                        // zoom and marks sync first, so that syncing does not copy one panel's
                        // imported marks and zoom over the other's
                        analysis.getFtInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(Name.ZOOM_SYNC));
                        analysis.getFtInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(Name.MARK_SYNC));
                        analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setZoomSync(analysisProperties.getBooleanProperty(Name.ZOOM_SYNC));
                        analysis.getDecayInputPanel().getWavePanel().getQuickPanel().setMarksSync(analysisProperties.getBooleanProperty(Name.MARK_SYNC));
                        
                        // Marks are capped at the last sample index, so a stored 60000 in a
                        // 48000-frame file becomes 47999.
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
                        
                        // Called for each input panel once both marks and the zoom values are in
                        // place.
                        analysis.getFtInputPanel().markMovedActions();
                        analysis.getDecayInputPanel().markMovedActions();
                        
                        analysis.getVideoPanel().setSpeed(analysisProperties.getDoubleProperty(Name.STFT_SPEED));

                        analysis.getFtInputPanel().setAnalysisIsStale(true);
                        analysis.getDecayInputPanel().setAnalysisIsStale(true);
                        // Panning limits are recalculated after configurePanels, once the imported
                        // zoom and scroll values are set.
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
            	// Export chooses its start folder the way import does. It then writes every
            	// setting import reads, plus the input path, a timestamp and the interpolation
            	// settings.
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
                // The chosen file's full path, not its parent folder, is kept as the next start
                // location.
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

                analysisProperties = new AnalysisProperties(mainGUI);
                // openWriteFile receives the writer before any set call; writeFile is called after
                // the last one.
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
                // The spinner models hold Integer values, so these casts unbox them.
                analysisProperties.setIntProperty(Name.PLAY_LOOP_TIMES, (int)playDurationSpinner.getValue());
                analysisProperties.setIntProperty(Name.PLAY_VOLUME, volumeSlider.getValue());
    
                analysisProperties.setIntProperty(Name.DECAY_SPAN, (int)decaySpanSpinner.getValue());  
                // toString gives DECAY_AVG or DECAY_RMS, the strings the import switch matches.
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
                
                analysisProperties.setStringProperty( Name.FT_DFT_FFT_CZT, currentFTtype.toString()); // the enum, not the long name
                analysisProperties.setIntProperty( Name.FT_ZERO_PAD, (int)zeroPadSpinner.getValue());
                analysisProperties.setDoubleProperty( Name.FT_CZT_FO, cztF0);
                                            
                analysisProperties.setDoubleProperty( Name.FT_CZT_FN, cztFmax);
                analysisProperties.setDoubleProperty( Name.FT_CZT_DF, cztDeltaF);
                analysisProperties.setBooleanProperty( Name.FT_FILTER_DC, ftFilterDCbox.isSelected());
                // Enum toString gives the constant name that import compares with name().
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
                        // Marks, zoom, pan, sync and video speed are written only when an analysis
                        // window is open.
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
            // Sends freqResults[0] to synthesis with a base frequency and a bin count. For CZT
            // these are the start frequency and the full step count; otherwise they are the input
            // panel's fundamental and the bin setting.
            public void actionPerformed(ActionEvent e) {
                if (mainGUI.getSynthParams().getSynthesisWindow() == null) mainGUI.getSynthParams().createSynthesisWindow();
                double freq = 0;
                int nBins = 0;
                if (currentFTtype == FourierTransform.FTtype.CZT) {
                	freq = cztF0;
                	nBins = cztSteps;
                } else {
                	freq = analysis.getFtInputPanel().getFundamental();
                	nBins = expToSynthBins;
                }
                mainGUI.getSynthParams().spectrumToSynthesis(freqResults[0], freq, nBins);
                mainGUI.showSynthesisTab();
                // Deferred so the synthesis window is raised after the tab switch has been
                // handled.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                    	mainGUI.getSynthParams().getSynthesisWindow().toFront();
                    	mainGUI.getSynthParams().getSynthesisWindow().repaint();
                    }
                });

            }
        });
       
        expToSynthBins = defaultExpBins;
        expToSynthNum.setColumns(4);
        expToSynthNum.setText(String.valueOf(expToSynthBins)); // initial contents
        expToSynthNum.setHorizontalAlignment(JTextField.LEFT);
        expToSynthNum.setCaretPosition(0); // looks better at start
        expToSynthNum.addFocusListener(new FocusListener() {
        	
            public void focusGained(final FocusEvent f) {

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        JTextField field = (JTextField) f.getSource();
                        field.selectAll(); 
                    }         
                });
            }

            // The text must parse as a whole number from 0 to half the sample rate, 22050 at 44100
            // Hz. Otherwise a dialog appears and the previous count stays.
            public void focusLost(final FocusEvent f) {
                // ignore temporary focus loss
            	if (f.isTemporary()) return;
            	
                JTextField field = (JTextField) f.getSource();
                int tmp=0;
                try {
                    tmp=Integer.parseInt(field.getText());
                }
                catch(NumberFormatException n) {
                    JOptionPane.showMessageDialog(analysisParamsFrame, "Invalid number in First n bins to synthesis field");
                    return; 
                }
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

        ftResultText = ftInitialResult;
        decayResultText = decayInitialResult;
        avgBtwMarksText = "";
        resultArea.setEditable(false);
        resultArea.setAlignmentX(JLabel.LEFT_ALIGNMENT);
        resultPanel.setLayout(new BoxLayout(resultPanel, BoxLayout.Y_AXIS));
        TitledBorder resultPanelTitle = new TitledBorder(panelsBorder, "Results", TitledBorder.LEFT, TitledBorder.TOP);
        resultPanel.setBorder(resultPanelTitle);
        // Reads freqResults[0], filled earlier in the constructor.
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
            // Runs after pending layout work, so the scroll bar goes to the top once the content
            // sizes are known.
            public void run() {
                overallScrollPane.getVerticalScrollBar().setValue(0);
            }
        });

    } // constructor

  /**
   * Starts a transform. It works out the frame and progress-bar counts, checks that the frames fit
   * in the file, clears the results and rebuilds the window function. It then disables conflicting
   * buttons, shows the progress panel and hands everything to a new FTrunner. ftDoneActions
   * enables the buttons again.
   */
  private void doTransformActions() {

    // Set up number of frames and processors according to STFT variant and parameter settings
    int nFrames = 1; //default for FTsingle
    nUsedProcessors = 1;
    // Set first; the early return for overlong frames clears it again.
    ftRunning = true;  // flag to watch out for new files being opened etc during running
    setFtLinLog();
    //compute number of frames
    switch (currentFTcombine) {
      case FTsingle:
        nFrames = 1;
        nUsedProcessors = 1;
        break;
      case FTaveraged:
        nFrames = ftNframes;
        // Example: with 6 available processors, 10 frames use 6 bars and 3 frames use 3.
        nUsedProcessors = Math.min(nAvailProcessors, ftNframes); //number of processors or number of frames if less
        break;
      case STFT:
        nFrames = ftNframes;
        nUsedProcessors = Math.min(nAvailProcessors, ftNframes); //number of processors or number of frames if less
        break;
      default:
        JOptionPane.showMessageDialog(analysisParamsFrame, "Unknown FT Combine in doTransfrom()");
        break;
    }

    //check if will go beyond end of file
    if (!currentFTcombine.equals(FTcombine.FTsingle) &&
            analysis.getFtInputPanel().getMark1Samples() + (nFrames - 1) * ftStepSamples + analysis.getFtInputPanel().getWindowSize() > (rawWave.getFrameLength() - 1)) {
      // Single transforms skip this check. Example: Mark1 2000, a 4096-sample window and 5 frames
      // at step 1000 end at 2000 + 4000 + 4096 = 10096, so a 10000-frame file is refused.
      JOptionPane.showMessageDialog(analysisParamsFrame, "The selected frames go beyond the end of the file.\n Reduce the window size, reduce the number of frames, or shift the window backwards.");
      ftRunning = false;
      return;
    }

    // Makes one empty list per frame setting, even for a single transform; ftDoneActions replaces
    // the array with the runner's result.
    freqResults = new SpectrumBinList[ftNframes];
    for (int i = 0; i < ftNframes; i++) {
      freqResults[i] = new SpectrumBinList();
    }
    //start time
    mainStart = System.nanoTime();

    //calculate window function
    calculateWindowFunction();
    //Disable Dialogs etc
    buttonOpenFile.setEnabled(false);
    buttonAnalyse.setEnabled(false);
    buttonToSynth.setEnabled(false);
    expToSynthNum.setEnabled(false);
    expToSynthNumLabel.setEnabled(false);
    buttonSpectrumExport.setEnabled(false);
    intPanel.enDisableFields(false);

    // Create progress bar boxes and place in "Calculating" panel
    ftProgressBars = new JProgressBar[nUsedProcessors];
    Box ftProgressPanel = Box.createVerticalBox(); // enables changing layout styles
    cancelButton.setAlignmentX(Component.LEFT_ALIGNMENT);
    ftProgressPanel.add(cancelButton);
    // Old listeners are removed first so handlers from earlier runs do not pile up on the shared
    // button.
    for (ActionListener old : cancelButton.getActionListeners()) cancelButton.removeActionListener(old);
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Cancel marks the FT stale and puts the cancelled text into the results, which also
        // removes the progress bars.
        ourFTrunner.cancel();
        ftRunning = false;
        analysis.getFtInputPanel().setAnalysisIsStale(true);
        ftResultText = ftCancelled;
        updateResults(); // sets panels etc
      }
    });
    resultArea.setText(ftCalculatingResult);
    // add cancel button and text panel
    JPanel cancelPanel = new JPanel(flowLayoutLeft); //needs a panel to do left justify
    // resultArea is moved into the progress panel while calculating; updateResults puts it back on
    // its own.
    cancelPanel.add(resultArea);
    cancelPanel.add(cancelButton);
    ftProgressPanel.add(cancelPanel);
    for (int i = 0; i < nUsedProcessors; i++) {
      JProgressBar tmpPB = new JProgressBar(0, 100);
      tmpPB.setValue(0);
      tmpPB.setStringPainted(true);
      Dimension prefSize = tmpPB.getPreferredSize();
      // Fixed 200-pixel width, keeping the default height.
      prefSize.width = 200;
      tmpPB.setPreferredSize(prefSize);
      ftProgressBars[i] = tmpPB;
      JPanel tmpPBpanel = new JPanel(flowLayoutLeft);
      JLabel tmpPBlabel = new JLabel("Processor " + (i + 1));
      tmpPBpanel.add(tmpPBlabel);
      tmpPBpanel.add(tmpPB);
      ftProgressPanel.add(tmpPBpanel);
    }
    resultPanel.removeAll(); // remove all old results
    resultPanel.add(ftProgressPanel);
    resultPanel.revalidate();

    // The runner gets this panel, Mark1, the window size, the frame count, the step, the bars, the
    // type and the combine mode. ftDoneActions later reads getFTResult and getFFTexpandedSize from
    // it.
    ourFTrunner = new FTrunner(analysisParamsObject, analysis.getFtInputPanel().getMark1Samples(), analysis.getFtInputPanel().getWindowSize(),
            nFrames, ftStepSamples, ftProgressBars, currentFTtype, currentFTcombine);
  }

  // Validate the parameters and set if told to
  private boolean validateParameter(String function, boolean set) {
    double param1 = Utils.parseLocalDouble(ftParameter1Field.getText());
    double param2 = Utils.parseLocalDouble(ftParameter2Field.getText());

    switch (function) {
      // Validate parameters in range and set if told to
      case "Gaussian":
        if (!(Double.isNaN(param1)) && !(param1 == 0d)) {
          // With set true the value is stored for this function; with set false the field is
          // rewritten with the stored value instead.
          if (set) {
            gaussianSigma = param1;
          } else ftParameter1Field.setText(decimalFormat.format(gaussianSigma));
          break;
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Gaussian window function parameter");
          return false;
        }

      case "Dolph-Chebyshev":
        if (!(Double.isNaN(param1)) && !(param1 == 0d)) {
          if (set) {
            dolphDB = param1;
          } else ftParameter1Field.setText(decimalFormat.format(dolphDB));
          break;
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Dolph-Chebyshev window function parameter");
          return false;
        }


      case "Kaiser-Bessel":
        if (!(Double.isNaN(param1)) && !(param1 == 0d)) {
          if (set) {
            kaiserAlpha = param1;
          } else ftParameter1Field.setText(decimalFormat.format(kaiserAlpha));
          break;
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Kaiser-Bessel window function parameter");
          return false;
        }
      case "Tukey":
        if (!(Double.isNaN(param1))
                && !(param1 < 0d) && !(param1 > 1.0d)) {
          if (set) {
            tukeyAlpha = param1;
          } else ftParameter1Field.setText(decimalFormat.format(tukeyAlpha));
          break;
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Tukey window function parameter");
          return false;
        }
      case "Exponential":
        if (!(Double.isNaN(param1))
                && !(param1 < 0d) && !(param1 > 10000.0d)) {
          if (set) {
            exponentialTau = param1;
          } else ftParameter1Field.setText(decimalFormat.format(exponentialTau));
          break;
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Exponential window function parameter");
          return false;
        }
      case "Rife-Vincent I": {
        int minParam = 1;
        int maxParam = 10;
        // NaN fails the whole-number test because (int) NaN is 0, and 2.5 fails it because (int)
        // 2.5 is 2.
        if (((param1 < minParam) || (param1 > maxParam)) || (param1 != (int) param1)) {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Rife-Vincent I window function parameter - must be an integer between " + minParam + " and " + maxParam);
          return false;
        }
        if (set) {
          rv1Rank = (int) param1;
        } else ftParameter1Field.setText(String.valueOf((int) param1));
        break;
      }
      case "Rife-Vincent II": {
        int minParam = 1;
        int maxParam = 10;
        if (((param1 < minParam) || (param1 > maxParam)) || (param1 != (int) param1)) {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Rife-Vincent II window function parameter - must be an integer between " + minParam + " and " + maxParam);
          return false;
        }
        if (set) {
          rv2Rank = (int) param1;
        } else ftParameter1Field.setText(String.valueOf((int) param1));

        //sidelobe level
        if (!(Double.isNaN(param2))
                && !(param2 < 0d) && !(param2 > 1000.0d)) {
          if (set) {
            rv2SideLobe = param2;
            break;
          } else ftParameter2Field.setText(decimalFormat.format(rv2SideLobe));
        } else {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Rife-Vincent I window function sidelobe parameter - must be between 0 and 1000");
          return false;
        }
        break;
      }
      case "Rife-Vincent III": {
        int minParam = 2;
        int maxParam = 4;
        if (((param1 < minParam) || (param1 > maxParam)) || (param1 != (int) param1)) {
          JOptionPane.showMessageDialog(mainGUI, "Analyis: Invalid value in Rife-Vincent III window function parameter - must be an integer between " + minParam + " and " + maxParam);
          return false;
        }
        if (set) {
          rv3Rank = (int) param1;
        } else ftParameter1Field.setText(String.valueOf((int) param1));
        break;
      }
      default:
        break;
    }
    // Reached only on success, so a failed check leaves the shared parameters as they were.
    ftWindowParameter1 = param1;
    ftWindowParameter2 = param2;
    return true;
  }

  /**
   * The buttons come back in every case, cancelled or not. Everything else, including clearing
   * ftRunning, runs only for a finished, non-empty result.
   */
  public void ftDoneActions() {
    // Actions once the FT has completed.
    // Collects the combined FT result into freqResults and updates the displays

    freqResults = ourFTrunner.getFTResult();
    buttonOpenFile.setEnabled(true);
    buttonAnalyse.setEnabled(true);
    buttonSpectrumExport.setEnabled(true);
    buttonParamImport.setEnabled(true);
    intPanel.enDisableFields(true);
    // main work, only for a valid and not cancelled FT
    if (!ourFTrunner.isCancelled() && freqResults != null && freqResults[0].getSize() > 0) {
      // Update all FT dependent panels:
      analysis.setCurrentVideoFrame(0); // new FT always starts video at frame[0]

      analysis.getSpectrumPanel().getSpectrumPlotPanel().setFrame(0); //jump to first frame
      analysis.getVideoPanel().updateFrame();   //show spectrum under cursor
      // The zoom and pan reset happens once after a type change; the pan limits are set again
      // below for the new data.
      if (resetZoomPan) {
        analysis.getSpectrumPanel().spectrumPanLimits(); // reset for this scale
        analysis.getSpectrumZoomPanel().setSliderValue(0); //reset zoom panel
        analysis.getSpectrumZoomPanel().setScrollValue(0);
        resetZoomPan = false;
      }
      analysis.getSpectrumPanel().spectrumPanLimits(); // reset Panner for new FT
      analysis.configurePanels(true);
      analysis.repaint();
      // Update the results text
      int paddedSize = analysis.getFtInputPanel().getWindowSize() + (Integer) zeroPadSpinner.getValue();
      String paddedSizeString = "";


      // This must be read before the expanded window and resolution text below, which use it.
      expandedWindowWidth = ourFTrunner.getFFTexpandedSize();

      // The padded line appears only with padding, e.g. a 4096-sample window plus 904 padding
      // samples reads as 5000 samples.
      if ((Integer) zeroPadSpinner.getValue() > 0) {
        paddedSizeString = "Padded Window: " + paddedSize + " samples = "
                + Utils.formatShortTime(Utils.convertSamplesToSecs(paddedSize, rawWave.getSampleRate())) + ".\n";
      }

      String expandedSize = "";

      // The expanded-window line is shown only for FFT.
      if (currentFTtype == FourierTransform.FTtype.FFT)
        expandedSize = "FFT/CZT Expanded Window: " + expandedWindowWidth + " samples = "
                + Utils.formatShortTime(Utils.convertSamplesToSecs(expandedWindowWidth, rawWave.getSampleRate())) + ".\n";
      String functionString = "Window Function: " + functionName;
      // Parameter names and raw field text are added only for the fields that are visible.
      if (ftParameter1Field.isVisible()) functionString = functionString + " " + ftParameter1Label.getText() + ": " + ftParameter1Field.getText();
      if (ftParameter2Field.isVisible()) functionString = functionString + " " + ftParameter2Label.getText() + ": " + ftParameter2Field.getText();

      String overlaps = "";
      if ((currentFTcombine == FTcombine.FTaveraged) || (currentFTcombine == FTcombine.STFT)) {
        int windowWidth = getAnalysisWindow().getFtInputPanel().getWindowSize();
        // Overlap is (window - step) / window, so a 1000-sample window at step 250 gives 75.000 %.
        overlaps = ftNframes + " frames at step size " + ftStepSamples + " = " + String.format("%.3f", ((double) windowWidth - ftStepSamples) * 100.0 / windowWidth)
                + " % overlap covering " + Utils.formatShortTime(Utils.convertFramesToSecs(ftNframes, rawWave.getSampleRate(), windowWidth, ftStepSamples)) + ".\n";
      }
      // Window length in seconds, about 0.093 s for 4096 samples at 44100 Hz.
      double windowDuration = (double) analysis.getFtInputPanel().getWindowSize() / rawWave.getSampleRate();
      // Example: 44100 Hz over a 4096-sample expanded window gives 10.767 Hz.
      String resolution = "Frequency resolution: " + String.format("%.3f", (double) rawWave.getSampleRate() / expandedWindowWidth) + " Hz.\n";
      String notes = "";
      if (viewPanel.getShowNotes()) {
        notes = "Notes temperament \"" + viewPanel.getSelectedTemperament() + "\" A = " + viewPanel.getFreqA() + " Hz\n";
      }
      String harmonics = "";
      if (viewPanel.getShowHarmonics()) {
        harmonics = "Harmonics from " + viewPanel.getFundamental() + " Hz\n";
      }
      String cztParameters = "";
      if (currentFTtype == FourierTransform.FTtype.CZT) {
        cztParameters = "Starting Frequency: " + Utils.niceK(cztF0, 3) +
                " Hz, End Freq.: " + Utils.niceK(cztFmax, 3) + " Hz, Delta F: " + Utils.niceK(cztDeltaF, 3) + " Hz, "
                + cztSteps + " steps.\n";
      }


      // Measure time

      long mainEnd = System.nanoTime();
      long mainElapsedl = mainEnd - mainStart;
      // Converts nanoseconds to milliseconds for Utils.formatTime.
      double mainElapsed = mainElapsedl / 1e6;


      // Stays empty if one of the format exceptions below is caught.
      ftResultText = "";
      try {
        ftResultText = "Window: " + analysis.getFtInputPanel().getWindowSize() + " samples = " + Utils.formatShortTime(windowDuration)
                + " from sample " + analysis.getFtInputPanel().getMark1Samples() + " = "
                + Utils.formatShortTime(Utils.convertSamplesToSecs(analysis.getFtInputPanel().getMark1Samples(), rawWave.getSampleRate())) + ".\n"
                + paddedSizeString + expandedSize + functionString + ".\n" + overlaps + cztParameters
                + notes + harmonics + resolution
                + "Processing Time: " + Utils.formatTime(mainElapsed) + ".";
      } catch (IllegalFormatException f) {
        // check for errors in results text - may throw several
        System.out.println("Illegal format exception in AnalysisParamters ftDoneActions(): " + f.getMessage());
      } catch (FormatterClosedException c) {
        System.out.println("Formatter closed exception in AnalysisParamters ftDoneActions():" + c.getMessage());
      }

      ftRunning = false;
      // Track whether spectrum updated
      analysis.getFtInputPanel().setAnalysisIsStale(false);
      // Send-to-synthesis becomes available for a fresh result on the linear scale.
      enDisableSendToSynth();
    }
    // Called on every path, so the progress panel is replaced by the results text even after
    // Cancel or an empty result.
    updateResults();

  }

    // Decay
    enum DecayLinLog {DECAY_LIN, DECAY_LOG}

    /**
     * The constant names of both decay enums are the strings stored as DECAY_AVG and DECAY_LIN in
     * properties files.
     */
    private enum DecayAvgRMS {DECAY_AVG, DECAY_RMS}

    /**
     * Fits a straight line to the smoothed level between the decay marks and writes the decay
     * rate. It runs on the worker thread and returns early when the monitor is cancelled. It does
     * nothing without an analysis window. With the decay view hidden, it skips the fit and reports
     * from the previous avgWave and gradientPerSec.
     */
    private void doDecay() {
        if(analysis != null) {
            if (viewPanel.getShowDecay()) {
                int span = (Integer) decaySpanSpinner.getValue();
                // Even spans are made odd so each average is centred on its sample: 4 becomes 5
                // with halfSpan 2.
                if ((span & 1) != 1) {
                    span++;
                    decaySpanSpinner.setValue(span);
                }
                int halfSpan = span / 2;
                // Mark1 is moved so the first span starts inside the file: with halfSpan 2, Mark1
                // at 1 moves to 3.
                if ((analysis.getDecayInputPanel().getMark1Samples() - halfSpan) < 0) {
                    analysis.getDecayInputPanel()
                            .setMark1Samples(Math.max(analysis.getDecayInputPanel().getMark1Samples(), halfSpan + 1));
                }
                // Mark2 is pulled in so the last span ends inside the file: with 1000 frames and
                // halfSpan 2, Mark2 at 999 becomes 997.
                if ((analysis.getDecayInputPanel().getMark2Samples() + halfSpan) >= rawWave.getFrameLength()) {
                    analysis.getDecayInputPanel().setMark2Samples(
                            Math.min(analysis.getDecayInputPanel().getMark2Samples(),
                                    rawWave.getFrameLength() - halfSpan - 1));
                }
                int avgEndFrame = analysis.getDecayInputPanel().getMark2Samples() + 1;
                int avgStartFrame = analysis.getDecayInputPanel().getMark1Samples();
                double[] waveIn = rawWave.getAudioLin();
                avgWave = new double[analysis.getDecayInputPanel().getMark2Samples() -
                        analysis.getDecayInputPanel().getMark1Samples() +
                        1];
                avgWaveAbsMax = 0.0;
                int avgIdx = 0;
                double sumX = 0.0, sumY = 0.0, sumXsq = 0.0, sumYsq = 0.0, sumXY = 0.0;
                int toDo = avgWave.length;
                // Each output is the mean of absolute values (Avg.) or the root mean square (RMS)
                // of the span samples centred on i. A span of 3 over 0.2, -0.4, 0.6 gives 0.4 or
                // about 0.432.
                for (int i = avgStartFrame; i < avgEndFrame; ++i) {
                    double tmpAvg = 0.0;
                    for (int j = -halfSpan; j <= halfSpan; ++j) {
                        // Progress is updated for every sample of every span, and the percentage
                        // counts finished outputs, so 50 of 200 is 25%.
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) return;
                            soFar = avgIdx * 100 / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Averaging %d%%. Completed\n", soFar));
                        }
                        if (getDecayAvgRMS().equals(DecayAvgRMS.DECAY_AVG))
                            tmpAvg += Math.abs(waveIn[i + j]);
                        else
                            tmpAvg += (waveIn[i + j] * waveIn[i + j]);
                    }
                    if (getDecayAvgRMS().equals(DecayAvgRMS.DECAY_AVG))
                        avgWave[avgIdx] = tmpAvg / span;
                    else
                        avgWave[avgIdx] = Math.sqrt(tmpAvg / span);
                    // Running sums for the least-squares fit against the output index.
                    sumX += avgIdx;
                    sumY += avgWave[avgIdx];
                    sumXsq += ((double) avgIdx * avgIdx);
                    sumYsq += avgWave[avgIdx] * avgWave[avgIdx];
                    sumXY += (avgIdx * avgWave[avgIdx]);
                    avgWaveAbsMax = Math.max(avgWaveAbsMax, avgWave[avgIdx]);
                    avgIdx++;
                }
                // In Log Rel. mode each value becomes 20·log10 of its ratio to the file's largest
                // amplitude, floored at -100 dB, and the sums are rebuilt from the decibel values.
                // Half the maximum gives about -6.02 dB.
                if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                    sumX = 0.0;
                    sumY = 0.0;
                    sumXsq = 0.0;
                    sumYsq = 0.0;
                    sumXY = 0.0;
                    for (int i = 0; i < avgWave.length; ++i) {
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) return;
                            soFar = i * 100 / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Log %d%%. Completed\n", soFar));
                        }
                        avgWave[i] = 20.0 * Math.log10(Math.max(Math.abs(avgWave[i]) / rawWave.getAbsMaxAmplitude(), expLimit));
                        sumX += i;
                        sumY += avgWave[i];
                        sumXsq += ((double) i * i);
                        sumYsq += avgWave[i] * avgWave[i];
                        sumXY += (i * avgWave[i]);
                    }
                    avgWaveAbsMax = 0.0;
                    avgBtwMarks = sumY / avgWave.length;
                    avgBtwMarksText = ("Avg. between marks: " + String.format("%.2f", avgBtwMarks) + "dB");
                }
                // Least-squares slope (nΣxy − ΣxΣy) / (nΣx² − (Σx)²). With values 0, -1, -2 at
                // indices 0, 1, 2 it is -1 per sample, and the intercept is 0.
                gradient = ((avgWave.length * sumXY - sumX * sumY) / (avgWave.length * sumXsq - sumX * sumX));
                gradientPerSec = gradient * rawWave.getSampleRate();
                intersect = (sumY - gradient * sumX) / avgWave.length;
                analysis.getDecayInputPanel().setAnalysisIsStale(false);
            }
            // This local gradient hides the field of the same name. Log Rel. reports the fitted
            // slope per second. Lin reports 20·log10(last/first) over the time between the marks,
            // so 1.0 falling to 0.1 over 2 s gives -10 dB per second.
            double gradient;
            if (getAvgLinLog() == DecayLinLog.DECAY_LOG)
                gradient = this.gradientPerSec;
            else {
                double time = (double) (analysis.getDecayInputPanel().getMark2Samples() -
                        analysis.getDecayInputPanel().getMark1Samples()) /
                        analysis.getDecayInputPanel().getSampleRate();
                gradient = 20.0 * Math.log10(avgWave[avgWave.length - 1] / avgWave[0]) / time;
            }
            String timeTo60 = "";
            // The extra line appears only when the fitted slope per second is negative, and then
            // gives 60 / -gradient, for example 6.00 s at -10 dB per second.
            if (gradientPerSec < 0.0) {
                timeTo60 = "\n";
                timeTo60 += String.format("%.2f", 60.0 / -gradient) + " Seconds to -60dB.";
            }
            decayResultText = ("Decay Rate = " + String.format("%.2f", gradient) + " dB/Second." + timeTo60);
            updateResults();
            analysis.repaint();
        }
    }

    /**
     * Shows the parameter fields that match the chosen window function. Only "Rife-Vincent II"
     * uses the second field. Double values, the side-lobe level among them, go through
     * decimalFormat; integer ranks are shown with String.valueOf.
     */
    private void ftWindowParameter(String functionName) {
        switch (functionName) {
            case "Gaussian":
                ftParameter1Label.setText("Sigma");
                ftParameter1Label.setToolTipText(ftGaussianParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(decimalFormat.format(gaussianSigma));
                ftParameter1Field.setToolTipText(ftGaussianParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Dolph-Chebyshev":
                ftParameter1Label.setText("Sidelobe -dB");
                ftParameter1Label.setToolTipText(ftDolphParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(decimalFormat.format(dolphDB));
                ftParameter1Field.setToolTipText(ftDolphParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Kaiser-Bessel":
                ftParameter1Label.setText("Alpha");
                ftParameter1Label.setToolTipText(ftKaiserParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(decimalFormat.format(kaiserAlpha));
                ftParameter1Field.setToolTipText(ftKaiserParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Tukey":
                ftParameter1Label.setText("Alpha");
                ftParameter1Label.setToolTipText(ftTukeyParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(decimalFormat.format(tukeyAlpha));
                ftParameter1Field.setToolTipText(ftTukeyParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Exponential":
                ftParameter1Label.setText("Tau");
                ftParameter1Label.setToolTipText(ftExponentialParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(decimalFormat.format(exponentialTau));
                ftParameter1Field.setToolTipText(ftExponentialParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Rife-Vincent I":
                ftParameter1Label.setText("Rank");
                ftParameter1Label.setToolTipText(ftRV1Parameter1Tip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(String.valueOf(rv1Rank));
                ftParameter1Field.setToolTipText(ftRV1Parameter1Tip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
            case "Rife-Vincent II":
                ftParameter1Label.setText("Rank");
                ftParameter1Label.setToolTipText(ftRV2ParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(String.valueOf(rv2Rank));
                ftParameter1Field.setToolTipText(ftRV2ParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setText("Sidelobe -dB");
                ftParameter2Label.setToolTipText(ftRV2Parameter2Tip);
                ftParameter2Label.setVisible(true);
                ftParameter2Field.setText(decimalFormat.format(rv2SideLobe));
                ftParameter2Field.setToolTipText(ftRV2Parameter2Tip);
                ftParameter2Field.setVisible(true);
                return;
            case "Rife-Vincent III":
                ftParameter1Label.setText("Rank");
                ftParameter1Label.setToolTipText(ftRV3ParameterTip);
                ftParameter1Label.setVisible(true);
                ftParameter1Field.setText(String.valueOf(rv3Rank));
                ftParameter1Field.setToolTipText(ftRV3ParameterTip);
                ftParameter1Field.setVisible(true);
                ftParameter2Label.setVisible(false);
                ftParameter2Field.setVisible(false);
                return;
        }
        // Any name without a case clears both labels and hides both fields, so
        // getFFTParameter1Name then returns an empty string.
        ftParameter1Label.setText("");
        ftParameter2Label.setText("");
        ftParameter1Label.setVisible(false);
        ftParameter1Field.setVisible(false);
        ftParameter2Label.setVisible(false);
        ftParameter2Field.setVisible(false);
    }

	/**
	 * Builds a mono PCM buffer from the linear samples between the chosen start and end frames and
	 * plays it through a new Clip; it runs on soundThread. A paused or preset frame takes priority
	 * over the From buttons. The To buttons pick the end, with the whole file as the default.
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
	
		// The clip format below is signed, little-endian mono at this rate and sample size, which
		// matches the byte order written in the loop.
		float sampleRate = rawWave.getSampleRate();
		int sampleSize = rawWave.getConvertedSampleSize();

	    //Encode the object
		AudioFormat soundInFormat = new AudioFormat(sampleRate,	sampleSize, 1, true, false);
		double[] soundIn = rawWave.getAudioLin();
				
		//get the playable soundToPlay as byte[]
		int lengthToPlay = (endFrame - startFrame) * rawWave.getConvertedBytesPerChannel();

		// An end at or before the start (for example marks set in reverse order) plays nothing and
		// the button goes back to play; outClip is already null at this point.
		if (lengthToPlay <= 0) {  //prevent zero array
			buttonPlayPause.setText(play);
			currentAudioState = AudioState.STOPPED;
			return;
		}

		// Length is frames times bytes per sample, so 1000 frames at 2 bytes each need 2000 bytes.
		byte[] soundToPlay = new byte[lengthToPlay];
		int outIdx = 0;
		
		for (int i = startFrame; i < endFrame; i++) {
			// Samples are rounded to ints and written low byte first; at 16 bits, -2 becomes the
			// bytes 0xFE then 0xFF.
			int soundSample = (int) Math.round(soundIn[i]);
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
			
			// The slider is greyed when this clip has no master gain; otherwise the current slider
			// value is applied before playing.
			if(outClip.isControlSupported(FloatControl.Type.MASTER_GAIN)){
				volumeSlider.setEnabled(true);
				float gain = volumeSlider.getValue();
				gainDB = Utils.convertGainToDB(gain);
				gainControl = (FloatControl)outClip.getControl(FloatControl.Type.MASTER_GAIN);
				gainControl.setValue(gainDB);
			}  else {
				volumeSlider.setEnabled(false);
			}

		    // When playback ends while still PLAYING, the listener closes the clip and returns to
		    // stopped. A pause sets PAUSED first, so it passes through here without closing
		    // anything.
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
	 * Stops and closes any clip and disables the data buttons, leaving Open enabled so another
	 * file can be read.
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
	 * Handles the end of a file read. With zero errors it builds the AnalysisWindow, records the
	 * path and channel actually read, resets the results and enables the data controls. Otherwise
	 * it disposes the window and disables them. Both paths clear the audio cursor and the pause
	 * position.
	 */
	public void postNewLogic(int errors) {

		if (errors == 0)  {
		//we're good, the data should represent what's on the DFTinputPanels.
			analysis = new AnalysisWindow(mainGUI);
			
			// Needs the new window for its window size.
			calculateWindowFunction();
						
			// Path and channel come from what RawWavFile actually read, not from the chooser or
			// the channel buttons.
			actualFilePath = rawWave.getInfoWindow().getFilename();
			actualChannel = rawWave.getChannelActuallyRead();		
		
			ftResultText = ftInitialResult;

			updateResults();
			if (fileInfoWindow != null) fileInfoWindow.dispose();
			
		//en-disable stuff
			enDisAbleButtonsForData(true);
			buttonReread.setEnabled(true);
			// Export and synthesis stay off until a transform has run, overriding the enable just
			// above.
			buttonSpectrumExport.setEnabled(false);
			buttonToSynth.setEnabled(false);
			expToSynthNum.setEnabled(false);
			expToSynthNumLabel.setEnabled(false);
			buttonStop.setEnabled(false);
			
			intPanel.enDisableFields(false);

			analysis.setVisible(true);
			
			analysis.setAnalysisTitle(myFilePath + " Channel " + actualChannel);
			
			// Panning limits of both wave views are set up for the new data.
			analysis.getFtInputPanel().getWavePanel().inputPanLimits();
			analysis.getDecayInputPanel().getWavePanel().inputPanLimits();

			// Video stops and goes back to frame 0 for the new file.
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
	 * Rebuilds the whole results text: data source, transform title and text, interpolated peaks
	 * of freqResults[0], then the decay lines. It needs freqResults[0] to be non-null. It also
	 * replaces the panel contents with resultArea, which removes any progress bars.
	 */
	public void updateResults() {
		
	//number formatting
		NumberFormat ampFormat = NumberFormat.getInstance();
		// Up to two decimals and no grouping, so 1234.567 shows as 1234.57.
		ampFormat.setMinimumFractionDigits(0);
		ampFormat.setMaximumFractionDigits(2);
		ampFormat.setGroupingUsed(false);
		
	//FT Title
		String transformTitle = "";
		if (currentFTtype == FourierTransform.FTtype.FFT)
			transformTitle = "FAST FOURIER TRANSFORM";
		if (currentFTtype == FourierTransform.FTtype.DFT)
			transformTitle = "DISCRETE FOURIER TRANSFORM";
		if (currentFTtype == FourierTransform.FTtype.CZT)
			transformTitle = "CHIRP Z-TRANSFORM";
		// The combine suffix follows the type, e.g. FAST FOURIER TRANSFORM - AVERAGED.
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
				// Interpolated bins can be fractional; binToFreq turns bin 10.5 into 10.5 × 44100
				// / 4096 ≈ 113.05 Hz for an FFT size of 4096.
				interpolations = interpolations + Utils.niceK(binToFreq(freqResults[0].getInterpolatedBinByIndex(i)), 3) + " Hz "; 

				switch (getFtLinLog()) {
				case SpectrumLinear:
					interpolations = interpolations + ampFormat.format(freqResults[0].getInterpolatedAmpLinByIndex(i)) + "\n";					
					break;
				case SpectrumLogFS:
					interpolations = interpolations + ampFormat.format(freqResults[0].getInterpolatedAmpLogFSByIndex(i)) + " dB FS\n";				
					break;
				case SpectrumLogRel:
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
		if (getAvgLinLog() == DecayLinLog.DECAY_LOG) resultText = resultText + avgBtwMarksText;
		
	//set data
		resultArea.setText(resultText);
		resultPanel.removeAll();
		resultPanel.add(resultArea);
		resultPanel.revalidate();
		resultPanel.repaint();
	}
	
	/**
	 * Only recalculates the duration label, which also marks the FT stale when a window is open.
	 */
	public void updateSTFTParameters() {
		updateDuration();
		
	}

	/**
	 * Both ends are counted: 100 to 110.5 Hz in 1 Hz steps gives ceil(10.5) + 1 = 12.
	 */
	private int calculateCZTsteps() {
		//+1 because counting f0
		return (int) Math.ceil((cztFmax-cztF0) / cztDeltaF) +1;
	}

	private void enDisableLoop (boolean e) {
		playLoopTimes.setEnabled(e);
		playDurationSpinner.setEnabled(e);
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
	 * Keeps the end from coming before the start. From Mark1 greys To Mark1 and moves the
	 * selection to End if To Mark1 was chosen. From Mark2 greys both mark targets and selects To
	 * End. From Start enables all three.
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
	 * Passing true calls enDisableSendToSynth, which reads the analysis window, so true is passed
	 * only once the window exists.
	 */
	private void enDisAbleButtonsForData(boolean x) {
		buttonPlayPause.setEnabled(x);
		buttonStop.setEnabled(x);
		buttonShowInfo.setEnabled(x);
		buttonAnalyse.setEnabled(x);
		decayAnalyseButton.setEnabled(x);
		if(x) enDisableSendToSynth();
		else {
			buttonToSynth.setEnabled(false);
			expToSynthNum.setEnabled(false);
			expToSynthNumLabel.setEnabled(false);
		}
		buttonSpectrumExport.setEnabled(x);
	}

	/**
	 * Sending is allowed only for a linear spectrum that is not stale.
	 */
	private void enDisableSendToSynth() {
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
	 * Returns the covered time in seconds. Before a window exists it uses 44000 Hz and 1000
	 * samples.
	 */
	private double updateDuration() {
		int sRate = defaultSampleRate;
		int winSize = defaultWinSize;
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
	public int getChannel() { if(channelLeftButton.isSelected()) return 0; return 1; }
	/**
	 * Any value other than 0 selects the Right button.
	 */
	public void setChannel(int c) { if(c == 0) channelLeftButton.setSelected(true); else channelRightButton.setSelected(true); }
	/**
	 * Needs a clip. The frame is also saved so that the next play() from stopped starts there.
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
	 * Returns -1 when the name is not in the list; the import handler then falls back to index 0.
	 */
	private int getIndexOfWindowFunction(String name) {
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
	public FourierTransform.FTtype getFTtype() { return currentFTtype; }
	public FTcombine getFTcombine() { return currentFTcombine; }
	public int getFtStepSamples() { return ftStepSamples; }
	public void setStftStepSamples(int samplesIn) { ftStepSamples = samplesIn; stepSamplesField.setText(String.valueOf(samplesIn));}
	public int getFtNframes() { return ftNframes; }
	public int getZeroPadding() { return (Integer) zeroPadSpinner.getValue(); }
	public double getCZTf0() { return cztF0; }
	public double getCZTfN() { return cztFmax; }
	public double getCZTdeltaF() { return cztDeltaF; }
	public int getCZTnF() { return cztSteps; }
	public boolean getFFTWindowDetail() { return infoWindow != null && infoWindow.isVisible(); }
	public int getDecaySpan() { return (Integer) decaySpanSpinner.getValue(); }
	public AnalyInterpolationPanel getInterpolationPanel() { return intPanel; }
	public AnalyViewPanel getViewPanel() { return viewPanel; }
	public WindowFunction getWindowFunction() { return ourWindowFunction; }

	/**
	 * Rebuilds the weights for the current window size with the shared parameters and records
	 * their peak for normalising. It does nothing without a window or when the size is 0.
	 */
	public void calculateWindowFunction() {
		if(analysis == null) return;
		int newWindowSize = analysis.getFtInputPanel().getWindowSize();
		if(newWindowSize == 0) return;
		windowFunction = ourWindowFunction.calculateWindowFunction(functionName, newWindowSize, ftWindowParameter1, ftWindowParameter2);
		windowFunctionMax = 0.0;
		for(int i = 0; i < newWindowSize; i++)
			if(windowFunction[i] > windowFunctionMax) windowFunctionMax = windowFunction[i];
		analysis.getFtInputPanel().setAnalysisIsStale(true);
		analysis.repaint();
	}

	public FTrunner getFTrunner() { return ourFTrunner; } 
	public boolean getFilterDC() { return ftFilterDCbox.isSelected(); }

	private void setFtLinLog() {
		if(ftLinButton.isSelected()) currentSpectrumScale = SpectrumScale.SpectrumLinear;
		else if(ftLogFSButton.isSelected()) currentSpectrumScale = SpectrumScale.SpectrumLogFS;
		else currentSpectrumScale = SpectrumScale.SpectrumLogRel;
	}
	public SpectrumScale getFtLinLog() { return currentSpectrumScale; }

	public double[] getAvgWave() { return avgWave; }
	public double getAvgWaveAbsMax() { return avgWaveAbsMax; }
	public double getDecayGradient() { return gradient; }
	public double getDecayIntersect() { return intersect; }
	public DecayAvgRMS getDecayAvgRMS() { if(decayAvgButton.isSelected()) return DecayAvgRMS.DECAY_AVG; return DecayAvgRMS.DECAY_RMS; }
	public DecayLinLog getAvgLinLog() { if(decayLinButton.isSelected()) return DecayLinLog.DECAY_LIN; return DecayLinLog.DECAY_LOG; }

	/**
	 * CZT bins start at f0 and step by Δf, so bin 3 at 100 Hz with 1 Hz steps is 103 Hz. Other
	 * transforms start at 0 and step by the sample rate over the FFT size, which needs a runner.
	 */
	private double binToFreq(double bin) {
		double startFreq = 0.0, freqDelta = 0.0;
		if(getFTtype() == FourierTransform.FTtype.CZT) { 
			startFreq = getCZTf0(); 
			freqDelta = getCZTdeltaF();
		}
		else {
			startFreq = 0.0;
			freqDelta = (double)getAnalysisWindow().getFtInputPanel().getSampleRate() / getFTrunner().getFFTexpandedSize();
		}
		return startFreq + (bin * freqDelta);
	}

	/**
	 * Loads a wave made on the synthesis tab as if it were a file read with zero errors. It resets
	 * the spectrum and the window choice, builds a RawWavFile from the bytes and calls
	 * postNewLogic(0). Reread is disabled because there is no file to read again.
	 */
	public void waveFromSynthesis(byte[] sound, int sampleRate, int sampleSize) {
		channelLeftButton.setSelected(true);

		// One empty list, so no frame is left null.
		freqResults = new SpectrumBinList[1];
		freqResults[0] = new SpectrumBinList();
		windowFunction = null;
		ftWindowBox.setSelectedIndex(0);
		ftParameter1Label.setVisible(false);
		ftParameter1Field.setVisible(false);
		decayAnalyseButton.setEnabled(false);
		if(analysis != null) analysis.dispose();
		rawWave = new RawWavFile(mainGUI, sound, sampleRate, sampleSize);
		postNewLogic(0);
		calculateWindowFunction();
		mainGUI.showAnalysisTab();
		analysis.setTitle("Analysis: from Synthesis");
		buttonReread.setEnabled(false);
	}

	/**
	 * Runs on the event thread for each worker property change. A cancelled monitor cancels the
	 * worker with interruption. A cancel or a finished worker closes the monitor and enables the
	 * button again.
	 */
	private class WorkPropertyChange implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			decayProgress.setProgress(soFar);
			decayProgress.setNote(String.format("Completed %d%%.\n", soFar));
			if(decayProgress.isCanceled()) decayWorker.cancel(true);
			if(decayProgress.isCanceled() || decayWorker.isDone()) {
				decayAnalyseButton.setEnabled(true);
				decayRunning = false;
				decayProgress.close();
			}
		}
	}

	/**
	 * Moves the wave view's play cursor by polling the clip while the sound is not stopped; in the
	 * paused state the cursor stays still. An interrupt hides the cursor.
	 */
	private class UpdateAudioCursor implements Runnable {
		public void run() {
			try {
				long updateTime = 42L;  // about 24 fps
				audioCursor = 0;
				int pos = 0;
				while(currentAudioState != AudioState.STOPPED) {
					if(currentAudioState == AudioState.PLAYING) {
						if(outClip != null) pos = outClip.getFramePosition();
						// Position 0 is skipped. Other positions are mapped into the played range,
						// so start 1000, end 3000 and clip frame 500 give 500 % 2000 + 1000 =
						// 1500.
						if(pos > 0) {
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
    
}
