package roundtrip;
import java.text.NumberFormat;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.ProgressMonitor;

/**
 * Panel holding the decay analysis settings and results, plus the FT window-function parameter
 * fields.
 */
class AnalysisParameters extends JPanel {
    private NumberFormat decimalFormat;
    private AnalysisWindow analysis;
    private RawWavFile rawWave;
    private AnalyViewPanel viewPanel;

    private JSpinner decaySpanSpinner = new JSpinner(avgSpanModel);

    private ProgressMonitor decayProgress;
    private int soFar;

    // Decay FT Parameters
    private JLabel ftParameter1Label = new JLabel("none");
    private JLabel ftParameter2Label = new JLabel("none");
    private JTextField ftParameter1Field = new JTextField();
    private JTextField ftParameter2Field = new JTextField();
    private String ftGaussianParameterTip =
            "The sigma value controls the width of the Gaussian window function";
    private String ftDolphParameterTip = "The negative decibels of the sidelobe levels from the mainlobe peak";
    private String ftKaiserParameterTip = "The alpha value controls shape of the Kaiser-Bessel window function";
    private String ftTukeyParameterTip =
            "The alpha value controls the shape of the Tukey window function - 0 = rectangle, 1 = Hann";
    private String ftExponentialParameterTip = "The tau value controls the time constant";
    private String ftRV1Parameter1Tip = "The rank of Rife-Vincent class I window - an integer between 0 and 6";
    private String ftRV2Parameter2Tip = "Rife-Vincent class II desired side-lobe dB";
    private String ftRV2ParameterTip = "The rank of Rife-Vincent class II window - an integer between 1 and 10.";
    private String ftRV3ParameterTip = "The rank of Rife-Vincent class III window - an integer between 2 and 4.";

    // Decay
    enum DecayLinLog {DECAY_LIN, DECAY_LOG}
    private String decayResultText;
    private String avgBtwMarksText;
    private double[] avgWave;
    private double avgWaveAbsMax;
    private double avgBtwMarks;
    private double expLimit;
    private double gradient, gradientPerSec, intersect;

    private double gaussianSigma = 0.5;
    private double dolphDB = 60.0;
    private double kaiserAlpha = 3.0;
    private double tukeyAlpha = 0.5;
    private double exponentialTau = 0.5;
    private int rv1Rank = 1;
    private int rv2Rank = 1;
    private int rv3Rank = 2;
    private double rv2SideLobe = 60;// dB

    private enum DecayAvgRMS {DECAY_AVG, DECAY_RMS}

    /**
     * Averages the rectified or RMS signal between the two decay marks over a sliding window and
     * fits a straight line to it. It then reports the decay rate in dB per second.
     */
    private void doDecay() {
        if(analysis != null) {
            // When decay display is off, no recalculation happens and the result text is built
            // from the values left by the last pass.
            if (viewPanel.getShowDecay()) {
                int span = (Integer) decaySpanSpinner.getValue();
                // The span is forced odd so each window centres on its sample with halfSpan on
                // either side. For example, 4 becomes 5, so halfSpan is 2 and the window covers
                // i-2 to i+2. The adjusted value is written back to the spinner.
                if ((span & 1) != 1) {
                    span++;
                    decaySpanSpinner.setValue(span);
                }
                int halfSpan = span / 2;
                // Mark 1 is moved to at least halfSpan + 1 so that waveIn[i - halfSpan] never goes
                // below index 0.
                if ((analysis.getDecayInputPanel().getMark1Samples() - halfSpan) < 0) {
                    analysis.getDecayInputPanel()
                            .setMark1Samples(Math.max(analysis.getDecayInputPanel().getMark1Samples(), halfSpan + 1));
                }
                // Mark 2 is capped at frameLength - halfSpan - 1 so that waveIn[i + halfSpan]
                // stays inside the frame.
                if ((analysis.getDecayInputPanel().getMark2Samples() + halfSpan) > rawWave.getFrameLength()) {
                    analysis.getDecayInputPanel().setMark2Samples(
                            Math.min(analysis.getDecayInputPanel().getMark2Samples(),
                                    rawWave.getFrameLength() - halfSpan - 1));
                }
                // The end is exclusive here, so both marks are included and avgWave has mark2 -
                // mark1 + 1 entries.
                int avgEndFrame = analysis.getDecayInputPanel().getMark2Samples() + 1;
                int avgStartFrame = analysis.getDecayInputPanel().getMark1Samples();
                double[] waveIn = rawWave.getAudioLin();
                avgWave = new double[analysis.getDecayInputPanel().getMark2Samples() -
                        analysis.getDecayInputPanel().getMark1Samples() +
                        1];
                avgWaveAbsMax = 0.0D;
                int avgIdx = 0;
                double sumX = 0.0D, sumY = sumX, sumXsq = sumX, sumYsq = sumX, sumXY = sumX;
                int toDo = avgWave.length;
                for (int i = avgStartFrame; i < avgEndFrame; ++i) {
                    double tmpAvg = 0.0D;
                    for (int j = -halfSpan; j <= halfSpan; ++j) {
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) return;
                            // Progress runs from 0 to 99 as integer percent. Cancelling returns at
                            // once, leaving avgWave partly filled and the stale flag still set.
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
                    sumX += avgIdx;
                    sumY += avgWave[avgIdx];
                    // The cast stops avgIdx * avgIdx from overflowing int on long spans.
                    sumXsq += ((double) avgIdx * avgIdx);
                    sumYsq += avgWave[avgIdx] * avgWave[avgIdx];
                    sumXY += (avgIdx * avgWave[avgIdx]);
                    avgWaveAbsMax = Math.max(avgWaveAbsMax, avgWave[avgIdx]);
                    avgIdx++;
                }
                // In log mode the linear sums are discarded and the fit is redone over the dB
                // values.
                if (getAvgLinLog() == DecayLinLog.DECAY_LOG) {
                    sumX = 0.0D;
                    sumY = 0.0D;
                    sumXsq = 0.0D;
                    sumYsq = 0.0D;
                    sumXY = 0.0D;
                    for (int i = 0; i < avgWave.length; ++i) {
                        if (decayProgress != null) {
                            if (decayProgress.isCanceled()) return;
                            soFar = i * 100 / toDo;
                            decayProgress.setProgress(soFar);
                            decayProgress.setNote(String.format(" Log %d%%. Completed\n", soFar));
                        }
                        // Each value is normalised to the file's peak amplitude, and expLimit
                        // floors it so log10 never sees zero. For example, half the peak gives
                        // about -6.02 dB.
                        avgWave[i] = 20.0 * Math.log10(Math.max(Math.abs(avgWave[i]) / rawWave.getAbsMaxAmplitude(), expLimit));
                        sumX += i;
                        sumY += avgWave[i];
                        sumXsq += ((double) i * i);
                        sumYsq += avgWave[i] * avgWave[i];
                        sumXY += (i * avgWave[i]);
                    }
                    avgWaveAbsMax = 0.0D;
                    avgBtwMarks = sumY / avgWave.length;
                    avgBtwMarksText = ("Avg. between marks: " + String.format("%.2f", avgBtwMarks) + "dB");
                }
                // This is the least-squares slope per sample index. A single point makes both
                // numerator and denominator zero, so the slope is NaN.
                gradient = ((avgWave.length * sumXY - sumX * sumY) / (avgWave.length * sumXsq - sumX * sumX));
                // This converts per-sample to per-second. For example, -0.001 per sample at 48000
                // Hz gives -48 per second.
                gradientPerSec = gradient * rawWave.getSampleRate();
                intersect = (sumY - gradient * sumX) / avgWave.length;
                // The stale flag is cleared only after a full pass; a cancelled run leaves it set.
                analysis.getDecayInputPanel().setAnalysisIsStale(false);
            }
            // This local shadows the field. In log mode it takes the fitted dB/s. In linear mode
            // it uses only the first and last averaged values over the time between the marks.
            double gradient;
            if (getAvgLinLog() == DecayLinLog.DECAY_LOG)
                gradient = this.gradientPerSec;
            else {
                double time = (double) (analysis.getDecayInputPanel().getMark2Samples() -
                        analysis.getDecayInputPanel().getMark1Samples()) /
                        (double) analysis.getDecayInputPanel().getSampleRate();
                // For example, an end/start ratio of 0.1 over 0.5 s gives -20 dB / 0.5 s = -40
                // dB/s.
                gradient = 20.0 * Math.log10(avgWave[avgWave.length - 1] / avgWave[0]) / time;
            }
            String timeTo60 = "";
            // The sign comes from the fitted gradientPerSec field, not the local rate. For
            // example, -40 dB/s gives 1.50 seconds to -60 dB.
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
     * uses the second field. Double values go through decimalFormat; integer ranks and the
     * side-lobe level are shown with String.valueOf.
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
                ftParameter2Field.setText(String.valueOf(rv2SideLobe));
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
        // Any name not matched above hides both parameter rows and clears their labels.
        ftParameter1Label.setText("");
        ftParameter2Label.setText("");
        ftParameter1Label.setVisible(false);
        ftParameter1Field.setVisible(false);
        ftParameter2Label.setVisible(false);
        ftParameter2Field.setVisible(false);
    }
}
