package roundtrip;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Locale;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *
 * The panel in the analysis window that contains parameter inputs.
 *
 */
class AnalysisParameters extends JPanel {

  private NumberFormat decimalFormat;
  private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());

  private JPanel analysisParamsFrame;

  private FRTmain mainGUI;

  private AnalysisWindow analysis;

  private RawWavFile rawWave;

  // Fourier transform parameter panel
  private JComboBox<String> ftWindowBox = new JComboBox<>(WindowFunction.windowNames);
  private JTextField ftParameter1Field = new JTextField();
  private JRadioButton dftButton = new JRadioButton("DFT"), fftButton = new JRadioButton("FFT"),
      cztButton = new JRadioButton("CZT");
  private JTextField f0Field = new JTextField(5), fMaxField = new JTextField(5), deltaField = new JTextField(5);
  private JLabel cztStepsLabel = new JLabel("= x steps");
  private JRadioButton ftSingleButton = new JRadioButton("Single"), ftAveragedButton = new JRadioButton("Averaged");
  private JTextField nFramesField = new JTextField(5), stepSamplesField = new JTextField(5);

  /**
   * This starts true so that the first result is shown with zoom and pan reset.
   */
  private boolean resetZoomPan = true;

  private SpectrumBinList[] freqResults;

  private String functionName;
  private FourierTransform.FTtype dFTfFTcZT;
  private double cztF0 = 100.0, cztFmax = 110.0, cztDeltaF = 1.0;
  private int cztSteps = 100;

  static enum FTcombine {
    FTsingle, FTaveraged, STFT
  };

  private FTcombine currentFTcombine;
  private int ftStepSamples;
  /**
   * This starts at 1, below the minimum of 2 that the frames field accepts.
   */
  private int ftNframes = 1;

  /**
   * Listens to the step samples and number of frames fields
   *
   */
  private FocusListener stftFieldListener = new FocusListener() {

    @Override
    public void focusGained(FocusEvent f) {
      // Selecting the text later, after the focus change has finished, keeps the selection from
      // being cleared by that focus handling.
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
      // dispose of the temporary lost focus
      if (f.isTemporary())
        return;

      JTextField field = (JTextField) f.getSource();
      if (field == stepSamplesField) {
        // make sure the step size is at least 1 sample
        int tmp = 50;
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
        // On bad input the old value is kept, but the field text is left as typed.
        if (stepOK)
          ftStepSamples = tmp;
      }
      else if (field == nFramesField) {
        // make sure the number of frames is at least 2
        int tmp = 2;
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
          // Below 2 frames, the previous frame count stays in force.
          if (framesOK)
            ftNframes = tmp;
        }
      }
      else
        JOptionPane.showMessageDialog(mainGUI, "Focus listener on non-existent field");

      if (analysis != null) {
        // Checks that the last frame ends before the file does. For example, mark 1000, step 500,
        // window 2048, 5 frames and 5000 samples gives 1000 + 4*500 + 2048 = 5048, which is more
        // than 4999, so the frames are cut back.
        if (analysis.getFtInputPanel().getMark1Samples() + (ftNframes - 1) * ftStepSamples + analysis.getFtInputPanel().getWindowSize() > rawWave
            .getFrameLength() - 1) {
          // The double division is truncated toward zero by the int cast. With the numbers above,
          // (5000 - 1000 - 2048) / 500 = 3.9, which gives 3 frames. The reduced count is written
          // back to the field so the user sees it.
          ftNframes = (int) (((double) rawWave.getFrameLength() - analysis.getFtInputPanel().getMark1Samples() - analysis
              .getFtInputPanel().getWindowSize()) / ftStepSamples);
          nFramesField.setText(String.valueOf(ftNframes));
          JOptionPane
              .showMessageDialog(analysisParamsFrame,
                  "The selected frames go beyond the end of the file.\n The number of frames has been reduced to make it fit");
        }
      }
      // The duration is refreshed on every non-temporary focus loss, including when the input was
      // rejected.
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
    @Override
    public void actionPerformed(ActionEvent e) {
      // Without an analysis window there is nothing to mark stale or repaint.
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
        // Zoom and pan are reset only when the transform type actually changes, so clicking the
        // selected button again keeps the view.
        if (dFTfFTcZT != FourierTransform.FTtype.DFT)
          resetZoomPan = true;
        // Switching between CZT and DFT/FFT in either direction replaces the results with a fresh
        // array. Only the first element is filled, and the rest stay null. Switching between DFT
        // and FFT keeps the existing results.
        if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
          freqResults = new SpectrumBinList[ftNframes];
          freqResults[0] = new SpectrumBinList();
        }
        dFTfFTcZT = FourierTransform.FTtype.DFT;
        enDisableCZT(false);
      }
      else if (e.getSource() == fftButton) {
        if (dFTfFTcZT != FourierTransform.FTtype.FFT)
          resetZoomPan = true;
        if (dFTfFTcZT == FourierTransform.FTtype.CZT) {
          freqResults = new SpectrumBinList[ftNframes];
          freqResults[0] = new SpectrumBinList();
        }
        dFTfFTcZT = FourierTransform.FTtype.FFT;
        enDisableCZT(false);
      }
      else if (e.getSource() == cztButton) {
        if (dFTfFTcZT != FourierTransform.FTtype.CZT)
          resetZoomPan = true;
        if (dFTfFTcZT == FourierTransform.FTtype.DFT || dFTfFTcZT == FourierTransform.FTtype.FFT) {
          freqResults = new SpectrumBinList[ftNframes];
          freqResults[0] = new SpectrumBinList();
        }
        dFTfFTcZT = FourierTransform.FTtype.CZT;
        enDisableCZT(true);
      }
      else {
        // An unknown source returns before the analysis is marked stale.
        JOptionPane.showMessageDialog(mainGUI, "DDFT/FFT/CZT Type action listener on non-existent field");
        return;
      }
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

    @Override
    public void focusLost(FocusEvent f) {
      // dispose of the temporary lost focus
      if (f.isTemporary())
        return;

      JTextField field = (JTextField) f.getSource();
      if (field == f0Field) {

        boolean f0OK = true;
        Number tmp = 0;
        double tmp2 = 100.0;
        try {
          // This uses the default locale, so the decimal separator follows the user's settings.
          // NumberFormat.parse reads a leading number and ignores trailing text, so "12abc" is
          // taken as 12.
          tmp = genFormat.parse(field.getText());
        } catch (Exception n) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in CZT f0");
          f0OK = false;
        }
        if (f0OK) {
          tmp2 = tmp.doubleValue();
          // Zero is accepted as a start frequency. Only negative values are rejected.
          if (tmp2 < 0.0) {
            JOptionPane.showMessageDialog(mainGUI, "CZT f0 cannot be less than 0");
            f0OK = false;
          }
        }
        if (f0OK)
          cztF0 = tmp2;
      }
      else if (field == deltaField) {
        boolean f0OK = true;
        Number tmp = 0;
        double tmp2 = 1.0;
        try {
          tmp = genFormat.parse(field.getText());
        } catch (Exception n) {
          JOptionPane.showMessageDialog(mainGUI, "Invalid number in CZT delta F");
          f0OK = false;
        }
        if (f0OK) {
          tmp2 = tmp.doubleValue();
          // A step of zero passes this check. Only negative steps are refused.
          if (tmp2 < 0.0) {
            JOptionPane.showMessageDialog(mainGUI, "CZT delta F cannot be less than 0.0");
            f0OK = false;
          }
        }
        if (f0OK)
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
            // This is a warning only: a value above half the sample rate, for example above 22050
            // at 44100 Hz, is still stored.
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
      // This also only warns. The frequencies are kept and the step count is recalculated from
      // them anyway.
      if (cztFmax <= cztF0) {
        JOptionPane.showMessageDialog(mainGUI, "CZT end frequency must be greater than starting frequency.");
      }
      cztSteps = calculateCZTsteps();
      cztStepsLabel.setText("=" + String.valueOf(cztSteps) + " steps");

    }

  };

  /**
   * Listens to Single/Averaged/STFT radio buttons
   *
   */
  private ActionListener ftCombineButtonListener = new ActionListener() {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Any state other than Single or Averaged is treated as STFT.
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

    @Override
    public void actionPerformed(ActionEvent e) {
      playButtonLogic();
    }

  };

  private ActionListener decayAvgRMSListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {

      if (analysis == null)
        return;
      analysis.getDecayInputPanel().setAnalysisIsStale(true);
      analysis.repaint();
    }

  };

  private ChangeListener decaySpinnerListener = new ChangeListener() {

    @Override
    public void stateChanged(ChangeEvent e) {
      if (analysis == null)
        return;
      analysis.getDecayInputPanel().setAnalysisIsStale(true);
      analysis.repaint();

    }

  };

  private ActionListener ftLogLinButtonListener = new ActionListener() {

    @Override
    public void actionPerformed(ActionEvent e) {
      // The lin/log setting is applied even when no analysis window exists yet. Only the
      // recalculation and repaint need one.
      setFtLinLog();
      if (analysis == null){
        return;
      }

      updateResults();

      analysis.repaint();
      enDisableSendToSynth();
    }

  };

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
      if (validateParameter((String) ftWindowBox.getSelectedItem(), false)) {
        ftParameter1Field.setText(decimalFormat.format(parameter));
      }
      calculateWindowFunction();
    }

  };

}
