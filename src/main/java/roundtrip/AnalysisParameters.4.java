package roundtrip;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.FormatterClosedException;
import java.util.IllegalFormatException;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * JPanel Class containing Analyis parameters
 *
 */
class AnalysisParameters extends JPanel {
  private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
  private NumberFormat decimalFormat;
  private JPanel analysisParamsFrame; // used to tag error dialogs back to this panel
  private AnalysisParameters analysisParamsObject;  // a pointer to this object to use in button action listeners
  private FRTmain mainGUI;
  private AnalysisWindow analysis; // pointer to main analysis frame. Needed for controlling videos
  private RawWavFile rawWave; // copy of main wav file
  private JButton buttonOpenFile = new JButton("Open");
  private AnalyViewPanel viewPanel;  // pointer to other panels needed to view FT
  private JLabel ftParameter1Label = new JLabel("none");
  private JLabel ftParameter2Label = new JLabel("none");
  private JTextField ftParameter1Field = new JTextField();
  private JTextField ftParameter2Field = new JTextField();
  private JSpinner zeroPadSpinner = new JSpinner(zeroPadModel);
  private JButton buttonAnalyse = new JButton("Do Transform");
  private JButton buttonSpectrumExport = new JButton("Export Spectrum");
  private JButton buttonToSynth = new JButton("Send to Synthesis");
  private JTextField expToSynthNum = new JTextField(3);
  private JLabel expToSynthNumLabel = new JLabel("No. of Bins");
  private JButton buttonParamImport = new JButton("Import Parameters");
  private AnalyInterpolationPanel intPanel;  // pointer to Interpolation panel to enable disable actions from here
  private JPanel resultPanel = new JPanel();
  private JButton cancelButton = new JButton("Cancel");
  private JTextArea resultArea = new JTextArea(); // dynamic version of ftResultText
  private String ftCalculatingResult = "Calculating";
  private String ftCancelled = "Transform Cancelled";
  private String ftResultText;
  private boolean resetZoomPan = true;  // true until the first FT has reset zoom and pan
  private boolean ftRunning; // FT is running
  private SpectrumBinList[] freqResults; // values from FT
  private FTrunner ourFTrunner;
  private String functionName; // Selected current value of Function
  //window parameters - current and default values
  private double ftWindowParameter1 = 0.5;
  private double ftWindowParameter2 = 60.0;
  private double gaussianSigma = 0.5; // Default Gaussian window
  private double dolphDB = 60.0; //default Dolph-Chebyshev window
  private double kaiserAlpha = 3.0;//default Kaiser window
  private double tukeyAlpha = 0.5;//default Tukey window
  private double exponentialTau = 0.5;//default Exponential
  private int rv1Rank = 1;// default Rife-Vincent I window preset
  private int rv2Rank = 1;// default Rife-Vincent II window preset
  private int rv3Rank = 2;// default Rife-Vincent III window preset
  private double rv2SideLobe = 60.0;// default Rife-Vincent II side lobe
  private int expandedWindowWidth;

  private long mainStart;

  // Threading parameters so that several CPUs can be used
  private JProgressBar[] ftProgressBars;
  private int nUsedProcessors;  //number of actual processors or frames in Averaged or STFT

  // Used to share parameters to AnalysisWindow class after FFT
  private FourierTransform.FTtype dFTfFTcZT;
  //CZT parameters
  private double cztF0 = 100.0;
  private double cztFmax = 110.0;
  private double cztDeltaF = 1.0;
  private int cztSteps = 100;

  // different ways to run ask for from FT
  enum FTcombine {
    FTsingle, // single frame
    FTaveraged, // Welch method averaging
    STFT // Short time Fourier transform
  }

  private FTcombine currentFTcombine;
  private int nAvailProcessors;
  private int ftStepSamples;
  private int ftNframes = 1;

  private WindowFunction ourWindowFunction;   // Window function from chosen class

  private void doTransformActions() {

    // Set up number of frames and processors according to STFT variant and parameter settings
    int nFrames = 1; //default for FTsingle
    nUsedProcessors = 1;
    // This is set before the bounds check, so the early return below must clear it again.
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
        // One progress bar per processor used. For example, 8 processors and 3 frames give 3 bars.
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
      JOptionPane.showMessageDialog(analysisParamsFrame, "The selected frames go beyond the end of the file.\n Reduce the window size, reduce the number of frames, or shift the window backwards.");
      ftRunning = false;
      return;
    }

    // Holds one empty list per frame until ftDoneActions replaces the array with the runner's
    // result.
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
    cancelButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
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
    cancelPanel.add(resultArea);
    // A Swing component has only one parent, so this moves cancelButton out of ftProgressPanel and
    // into the row beside the result text.
    cancelPanel.add(cancelButton);
    ftProgressPanel.add(cancelPanel);
    for (int i = 0; i < nUsedProcessors; i++) {
      JProgressBar tmpPB = new JProgressBar(0, 100);
      tmpPB.setValue(0);
      tmpPB.setStringPainted(true);
      Dimension prefSize = tmpPB.getPreferredSize();
      // Only the width is fixed at 200; the preferred height is kept.
      prefSize.width = 200;
      tmpPB.setPreferredSize(prefSize);
      ftProgressBars[i] = tmpPB;
      JPanel tmpPBpanel = new JPanel(flowLayoutLeft);
      JLabel tmpPBlabel = new JLabel("Processor " + (i + 1));
      tmpPBpanel.add(tmpPBlabel);
      tmpPBpanel.add(tmpPB);
      ftProgressPanel.add(tmpPBpanel);
    }
    // The old result text or the previous progress bars are dropped. revalidate makes the panel
    // lay out the new contents.
    resultPanel.removeAll(); // remove all old results
    resultPanel.add(ftProgressPanel);
    resultPanel.revalidate();

    // This is created last, after the controls are disabled, because it is handed the progress
    // bars built above.
    ourFTrunner = new FTrunner(analysisParamsObject, analysis.getFtInputPanel().getMark1Samples(), analysis.getFtInputPanel().getWindowSize(),
            nFrames, ftStepSamples, ftProgressBars, dFTfFTcZT, currentFTcombine);
  }

  // Validate the parameters and set if told to
  private boolean validateParameter(String function, boolean set) {
    double param1 = Utils.parseLocalDouble(ftParameter1Field.getText());
    double param2 = Utils.parseLocalDouble(ftParameter2Field.getText());

    switch (function) {
      // Validate parameters in range and set if told to
      case "Gaussian":
        // Only NaN and exactly zero are rejected here, so negative values are accepted. With set
        // false, the field is rewritten from the stored value rather than from param1.
        if (!(Double.isNaN(param1)) && !(param1 == 0d)) {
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
        // The range 0 to 1 is inclusive at both ends.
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
        // A NaN also fails here, because (int) NaN is 0 and NaN != 0. Fractions such as 2.5 fail
        // the integer test.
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
            // This break leaves the switch at once. With set false, the code falls through to the
            // break after the if and still reaches the assignments after the switch.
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
    // These are set from the parsed text on every successful return, even when set is false. Names
    // not listed in the switch return true without any range check.
    ftWindowParameter1 = param1;
    ftWindowParameter2 = param2;
    return true;
  }

  public void ftDoneActions() {
    // Actions once the FT has completed.
    // Collects the combined FT result into freqResults and updates the displays

    freqResults = ourFTrunner.getFTResult();
    // These are re-enabled for every outcome, including cancel. buttonToSynth is only re-enabled
    // through enDisableSendToSynth after a successful transform.
    buttonOpenFile.setEnabled(true);
    buttonAnalyse.setEnabled(true);
    buttonSpectrumExport.setEnabled(true);
    buttonParamImport.setEnabled(true);
    intPanel.enDisableFields(true);
    // main work, only for a valid and not cancelled FT
    if (!ourFTrunner.isCancelled() && freqResults != null && freqResults[0].getSize() > 0) {
      // Update all FT dependent panels:
      analysis.setCurrentVideoFrame(0); // new FT always starts video at frame[0]

      // This block runs only when the transform was not cancelled and the first frame holds at
      // least one bin.
      analysis.getSpectrumPanel().getSpectrumPlotPanel().setFrame(0); //jump to first frame
      analysis.getVideoPanel().updateFrame();   //show spectrum under cursor
      // Zoom and pan are reset only after the first successful transform; later transforms keep
      // the user's zoom.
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


      // This must be read before the overlap, resolution and duration text below, which all use
      // it.
      expandedWindowWidth = ourFTrunner.getFFTexpandedSize();

      if ((Integer) zeroPadSpinner.getValue() > 0) {
        paddedSizeString = "Padded Window: " + paddedSize + " samples = "
                + Utils.formatShortTime(Utils.convertSamplesToSecs(paddedSize, rawWave.getSampleRate())) + ".\n";
      }

      String expandedSize = "";

      if (dFTfFTcZT == FourierTransform.FTtype.FFT)
        expandedSize = "FFT/CZT Expanded Window: " + expandedWindowWidth + " samples = "
                + Utils.formatShortTime(Utils.convertSamplesToSecs(expandedWindowWidth, rawWave.getSampleRate())) + ".\n";
      String functionString = "Window Function: " + functionName;
      if (ftParameter1Field.isVisible()) functionString = functionString + " " + ftParameter1Label.getText() + ": " + ftParameter1Field.getText();
      if (ftParameter2Field.isVisible()) functionString = functionString + " " + ftParameter2Label.getText() + ": " + ftParameter2Field.getText();

      String overlaps = "";
      if ((currentFTcombine == FTcombine.FTaveraged) || (currentFTcombine == FTcombine.STFT)) {
        int windowWidth = getAnalysisWindow().getFtInputPanel().getWindowSize();
        // Overlap = (window - step) * 100 / window. For example, window 1024 and step 256 give
        // 75.000 %.
        overlaps = ftNframes + " frames at step size " + ftStepSamples + " = " + String.format("%.3f", ((double) windowWidth - ftStepSamples) * 100.0 / windowWidth)
                + " % overlap covering " + Utils.formatShortTime(Utils.convertFramesToSecs(ftNframes, rawWave.getSampleRate(), expandedWindowWidth, ftStepSamples)) + ".\n";
      }
      double windowDuration = (double) expandedWindowWidth / (double) rawWave.getSampleRate();
      // Resolution is the sample rate divided by the expanded width. For example, 44100 / 4096
      // gives 10.767 Hz.
      String resolution = "Frequency resolution: " + String.format("%.3f", (double) rawWave.getSampleRate() / (double) expandedWindowWidth) + " Hz.\n";
      String notes = "";
      if (viewPanel.getShowNotes()) {
        notes = "Notes temperament \"" + viewPanel.getSelectedTemperament() + "\" A = " + viewPanel.getFreqA() + " Hz\n";
      }
      String harmonics = "";
      if (viewPanel.getShowHarmonics()) {
        harmonics = "Harmonics from " + viewPanel.getFundamental() + " Hz\n";
      }
      String cztParameters = "";
      if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
        cztParameters = "";
        cztParameters = "Starting Frequency: " + Utils.niceK(cztF0, 3) +
                " Hz, End Freq.: " + Utils.niceK(cztFmax, 3) + " Hz, Delta F: " + Utils.niceK(cztDeltaF, 3) + " Hz, "
                + cztSteps + " steps.\n";
      }


      // Measure time

      long mainEnd = System.nanoTime();
      long mainElapsedl = mainEnd - mainStart;
      // Nanoseconds are divided by 1e6 to give milliseconds.
      double mainElapsed = ((double) mainElapsedl) / 1e6;


      ftResultText = "";
      // If formatting throws, ftResultText stays as the empty string set above and the error is
      // only printed.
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

      // On success the flag is cleared here. After a cancel it is cleared in the cancel listener
      // instead.
      ftRunning = false;
      // Track whether spectrum updated
      analysis.getFtInputPanel().setAnalysisIsStale(false);
      enDisableSendToSynth();
    }
    // This runs for every outcome, so a cancelled or empty result still refreshes the result
    // panel.
    updateResults();

  }
}
