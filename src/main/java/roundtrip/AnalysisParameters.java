package roundtrip;
import java.awt.FlowLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.BufferedWriter;
import java.io.File;
import java.text.NumberFormat;
import java.util.Locale;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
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

/**
 * Control panel for one analysis view: file and channel choice, playback, decay averaging, Fourier
 * transform settings, parameter import and export, and a results area. Long-running work is handed
 * to background workers so the Swing event thread stays responsive.
 */
class AnalysisParameters extends JPanel {

	/**
	 * Fixed serial version for this Serializable Swing component.
	 */
	private static final long serialVersionUID = 1L;
	
    private LineBorder panelsBorder;

    /**
     * This one FlowLayout instance is used by both cztPanel and ftFramesPanel. Changing its
     * alignment or gaps changes both panels.
     */
    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);

    private NumberFormat decimalFormat ;
    /**
     * Uses the default locale, so decimal and grouping separators follow the user's system
     * settings.
     */
    private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());

    private JPanel analysisParamsFrame;
    private AnalysisParameters analysisParamsObject;
    private FRTmain mainGUI;
    private AnalysisWindow analysis;
    private FileInfo fileInfoWindow; // Pop up window with File Info.
    private String myFilePath = "";
    private String actualFilePath = "";
    private String currentFileDir = "";
    private String currentImportDir = "";
    private String currentExportDir = "";
    private String currentPropertiesPath = "";
    private long fileSize;
    private File fileIn;
    private BufferedWriter outBuffer = null;
    private RawWavFile rawWave;
    private AnalysisProperties analysisProperties;
    private JLabel channelLabel = new JLabel("Channel");
    private JRadioButton channelLeftButton = new JRadioButton("Left");
    private JRadioButton channelRightButton = new JRadioButton("Right");

    private String channelTip = "Select the stereo channel to read.";

    private JButton buttonOpenFile = new JButton("Open");
    private String openFileTip = "Open a new wave file and read the selected channel.";

    private JButton buttonReread = new JButton("Reread");

    private String rereadTip = "Reread the file with the selected channel";

    private JButton buttonShowInfo = new JButton("Info");
    private String showInfoTip = "Bring up a window with information about the file.";

    private AnalyViewPanel viewPanel;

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
    private String playLoopTip = 
            "Play selected range continually the given number of times.";
    private String playDurationTip = "Set the number of times to play the loop";
    /**
     * Loop count defaults to 10 plays, with 1 to 1,000,000 allowed.
     */
    private SpinnerNumberModel playDurationModel =
            new SpinnerNumberModel(10, 1, 1000000, 1);
    private JSpinner playDurationSpinner = new JSpinner(playDurationModel);

    private JLabel volumeLabel = new JLabel("Volume:");
    /**
     * Volume range is 0 to 100, starting at 10.
     */
    private JSlider volumeSlider = new JSlider(0, 100, 10);
    private String volumeSliderTip = "Use the slider to change the sound volume.";
    /**
     * The play/pause button starts with the play glyph. The pause glyph is kept here so the same
     * button can switch label.
     */
    private String pause = "\u23f8";
    private String play = "\u25ba";
    private JButton buttonPlayPause = new JButton(play);
    private String buttonPlayPauseTip = "Play or pause the sound";
    private JButton buttonStop = new JButton("\u23f9");
    private String buttonStopTip = "Stop the sound";

    private JLabel decaySpanLabel = new JLabel("Span");
    /**
     * Starting at 1 with a step of 2 keeps arrow-button values odd (1, 3, 5 ...). The maximum
     * 100001 is also odd, so it can be reached by stepping. The oddness matters because the
     * average is taken over a span of samples.
     */
    private SpinnerNumberModel avgSpanModel =
            new SpinnerNumberModel(1, 1, 100001, 2);
    private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);
    private String avgSpanTip =
            "Set the number of samples over which to average the input wave. Must be odd.";
    private JRadioButton decayAvgButton = new JRadioButton("Avg.");
    private String avgAvgButtonTip = "Take the average of the samples in the span";
    private JRadioButton decayRmsButton = new JRadioButton("RMS");
    private String avgRmsButtonTip = "Take the Root Mean Square of the samples in the span";
    private JRadioButton decayLinButton = new JRadioButton("Lin");
    private JRadioButton decayLogRelButton = new JRadioButton("Log Rel.");

    private String inLinTip = "Linear scaling for the input file.";
    private String inLogRelTip = 
            "Logarithmic scaling relative to the maximum amplitude for the input file.";

    private JButton decayAnalyseButton = new JButton("Do Decay");
    private String decayAnalyseTip = 
            "Click to calculate decay rate of the input wave between the marks.";

    private ProgressMonitor decayProgress;
    private DecayWorker decayWorker;
    private int soFar;

    // Things for the FFT and DFT panel
    private JLabel functionLabel = new JLabel("Window:");
    private JComboBox<String> ftWindowBox = new JComboBox<String>(WindowFunction.windowNames);
    private String ftWindowBoxTip = "Select the window function for smoothing";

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

    private JRadioButton dftButton = new JRadioButton("DFT");
    private String dftButtonTip = "Analyse with Discrete Fourier Transform";
    private JRadioButton fftButton = new JRadioButton("FFT");
    private String fftButtonTip = "Analyse with Fast Fourier Transform - Window size will be"
            + " increased to a power of 2";
    private JRadioButton cztButton = new JRadioButton("CZT");
    private String cztButtonTip = "Analyse with Chirp-Z Transform - set parameters below";
    private JLabel zeroPadLabel = new JLabel("Zero pad");
    /**
     * Zero padding runs from 0, meaning no padding, up to 100000 added samples, in steps of 1.
     */
    private SpinnerNumberModel zeroPadModel = new SpinnerNumberModel(0, 0, 100000, 1);
    private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
    private String zeroPadTip = "Set the number of zero amplitude samples to add to the end of the window.";
    private JPanel cztPanel = new JPanel(flowLayoutLeft);
    private JLabel f0Label = new JLabel("f\u2080");
    private JTextField f0Field = new JTextField(5);
    private String f0Tip = "Enter the starting frequency for the Chirp-Z transform in Hz";
    private JLabel fNLabel = new JLabel("f\u2099");
    private JTextField fMaxField = new JTextField(5);
    private String fMaxtip = "Enter the end frequency for the Chirp-Z transform in Hz";
    private JLabel deltaFLabel = new JLabel("\u0394f");
    private JTextField deltaField = new JTextField(5);
    private String deltaFtip = "Enter the frequency step for the Chirp-Z transform in Hz";
    private JLabel cztStepsLabel = new JLabel("= x steps");
    private String cztStepsTip = "This shows the resulting number of frequency steps";
    private JCheckBox ftFilterDCbox = new JCheckBox("Filter DC");
    private String ftFilterDCTip = "Check to filter out DC before doing Fourier Transform";
    private JRadioButton ftLinButton = new JRadioButton("Lin");
    private String ftLinButtonTip = "Show spectrum on linear amplitude scale";
    private JRadioButton ftLogFSButton = new JRadioButton("Log FS");
    private String ftLogAbsButtonTip = "Show spectrum on a decibels full scale, i.e. "
    		+ "relative to the maximum possible amplitude for the sample size";
    private JRadioButton ftLogRelButton = new JRadioButton("Log Rel.");
    private String ftLogRelButtonTip = "Show the spectrum on a logarithmic dB scale "
    		+ "relative to the maximum amplitude of the file";

    private JRadioButton ftSingleButton = new JRadioButton("Single");
    private String ftSingleTip = "Selects a single Fourier Transform (DFT or FFT)";
    private JRadioButton ftAveragedButton = new JRadioButton("Averaged");
    private String ftAveragedtip = "Selects an average of multiple overlapping DFTs or FFTs. "
    		+ "Set the number of Frames and the Step between frames";
    private JRadioButton ftStftButton = new JRadioButton("STFT");
    private String ftSftTip = "Selects a Short Time Fourier Transform. "
    		+ "Set the number of Frames and the Step between frames";
    private JPanel ftFramesPanel = new JPanel(flowLayoutLeft);
    private JLabel nFramesLabel = new JLabel("Frames:");
    private JTextField nFramesField = new JTextField(5);
    private String nFramesTip = "Set the number of analysis frames for averaging or STFT";
    private JLabel stepLabel = new JLabel("Step:");
    private JTextField stepSamplesField = new JTextField(5);
    private String stepTip = "Set the step size, the number of samples between one frame and the next";
    private JLabel durationLabel = new JLabel("");
    private String durationLabelTip = "This shows the overall duration analysed by the averaged or STFT "
    		+ "transforms.";


    private JButton buttonAnalyse = new JButton("Do Transform");
    private String analyseTip = "Start the analysis";

    // Things for the exporting panel
    private JButton buttonSpectrumExport = new JButton("Export Spectrum");
    private String spectrumExportTip = "Export the first n bins as CSV";
    
    private String newOverwriteDialog = "New output file already exists. Do you want to overwrite it?";

    private JButton buttonToSynth = new JButton("Send to Synthesis");
    private String toSynthTip = "Send the first n bins to the synthesis function";
    private JTextField expToSynthNum = new JTextField(3);
    private JLabel expToSynthNumLabel = new JLabel("No. of Bins");
    private String expToSynthNumTip = "Set the number of bins to export or send to synthesis "
    		+ "- 0 includes all.";

    // Exports - Import panel
    private JButton buttonParamImport = new JButton("Import Parameters");
    private String paramImportTip = "Import analysis parameters from a file";
    private JButton buttonParamExport = new JButton("Export Parameters");
    private String paramExportTip = "Export the analysis parameters to a file.";

    private AnalyInterpolationPanel intPanel;

    // The results panel
    private JScrollPane resultScrollPane;
    private JPanel resultPanel = new JPanel();
    private JButton cancelButton = new JButton("Cancel");
    private String cancelTip = "Cancel the currently running transform.";
    private JTextArea resultArea = new JTextArea();
    private String resultTip = "The result of the Fourier and Decay analyses will be summarised here.";
    private String ftInitialResult = "No Transform done.";
    private String ftCalculatingResult = "Calculating";
    private String ftCancelled = "Transform Cancelled";
    private String ftResultText;
    private String decayInitialResult = "No Average done.";
    private String decayResultText;
    private String avgBtwMarksText;

    /**
     * The three amplitude scales for showing a spectrum: linear, decibels full scale, and decibels
     * relative to the file maximum.
     */
    enum SpectrumScale {
        SpectrumLinear,
        SpectrumLogFS,
        SpectrumLogRel
    }

    /**
     * How transforms are combined: one transform, an average of overlapping frames, or a
     * short-time transform over successive frames.
     */
    enum FTcombine {
        FTsingle,
        FTaveraged,
        STFT
    }
    /**
     * doInBackground runs doDecay off the event thread. SwingWorker runs done on the event thread
     * once doInBackground ends, whether it returned, threw or was cancelled.
     */
    private class DecayWorker extends SwingWorker<Void, Void> {
        @Override
        public Void doInBackground() {
            doDecay();
            return null;
        }

        @Override
        public void done() {
            // Called when the Decay calculations have finished.
            decayProgress.setProgress(0);
            // Re-enabling the button and clearing decayRunning here, not at the end of doDecay,
            // means both are reset even if the calculation fails part way.
            decayAnalyseButton.setEnabled(true);
            decayRunning = false;
        }
    }
    // Things needed for Decay Analysis
    private boolean decayRunning;
    private double[] avgWave;
    private double avgWaveAbsMax;
    private double avgBtwMarks;
    /**
     * Lower bound in decibels for the decay analysis.
     */
    private double dBLimit = -100;
    private double expLimit;
    private double gradient;
    private double gradientPerSec;
    private double intersect;

    // Bits for zooming and panning
    private boolean resetZoomPan = true;

    // These are things for the player
    enum AudioState {
        STOPPED,
        PLAYING,
        PAUSED
    }
    private AudioState currentAudioState;
    private int actualChannel = 0;
    private Clip outClip = null;
    private Thread soundThread = null;
    private float gainDB;
    private FloatControl gainControl;
    private int startFrame;
    private int endFrame;
    private Thread audioCursorUpdateThread;
    /**
     * Both start at -1, below any valid sample index. This marks that no playback cursor or pause
     * position has been set yet.
     */
    private int audioCursor = -1;
    private int audioPauseSample = -1;

    // All the components for the FFT Analysis
    private boolean ftRunning;
    private SpectrumBinList[] freqResults;
    /**
     * Starts equal to defaultExpBins (50).
     */
    private int expToSynthBins = 50;
    private FTrunner ourFTrunner; // Does the actual transform calculation

    // Window function calculation
    private double[] windowFunction;
    private String functionName;
    private double windowFunctionMax; // For normalised window function
    private WindowFunction ourWindowFunction;

    // These are the window function parameters.
    private double ftWindowParameter1 = 0.5;
    private double ftWindowParameter2 = 60;
    private double gaussianSigma = 0.5;
    private double dolphDB = 60;
    private double kaiserAlpha = 3;
    private double tukeyAlpha = 0.5;
    private double exponentialTau = 0.5;
    /**
     * The Rife-Vincent ranks are kept as integers, unlike the other window parameters, which are
     * doubles.
     */
    private int rv1Rank = 1;
    private int rv2Rank = 1;
    private int rv3Rank = 2;
    private double rv2SideLobe = 60;

    private WindowFunctionWindow infoWindow;
    private int expandedWindowWidth;

    private long mainStart;

    private JProgressBar[] ftProgressBars; // For display of calculating progress
    private int nUsedProcessors;
    private FourierTransform.FTtype dFTfFTcZT;
    /**
     * These start equal to defaultCZTf0, defaultCZTfMax, defaultCZTdeltaF and defaultCZTnSteps.
     * Keep the two sets in step if either changes.
     */
    private double cztF0 = 100;
    private double cztFmax = 110;
    private double cztDeltaF = 1;
    private int cztSteps = 100;
    private FTcombine currentFTcombine;
    private SpectrumScale currentSpectrumScale;
    private int nAvailProcessors;

    // Stuff for the STFT and averaged transform
    private int ftStepSamples;
    /**
     * Starts at 1 frame, which matches a single transform. defaultnFrames (2) is a separate value.
     */
    private int ftNframes = 1;

    // These are defaults
    private static final int defaultSampleRate = 44000;
    private static final int defaultStepSamples = 50;
    private static final int defaultnFrames = 2;
    private static final int defaultWinSize = 1000;
    private static final double defaultCZTf0 = 100;
    private static final double defaultCZTdeltaF = 1;
    private static final int defaultCZTnSteps = 100;
    private static final double defaultCZTfMax = 110;
    private static final int defaultExpBins = 50;
    
	// Listeners for Fourier Transform Parameter fields
	private FocusListener ftParameterFieldListener = new FocusListener () {

		@Override
		public void focusGained(FocusEvent f) {
			// Selecting at once would be undone by the rest of the focus change, such as the mouse
			// press that moved the caret. Deferring to the end of the event queue lets the
			// select-all happen last, so typing replaces the whole value.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JTextField field = (JTextField) f.getSource();
					field.selectAll();
				}
			});
		}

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
    
}
