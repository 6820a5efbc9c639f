package roundtrip;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Runs the Fourier transform of nFrames frames (Mark1 + k * step, windowSize samples each) on
 * background threads, one worker per progress bar, and calls params.ftDoneActions() on the
 * event thread when it has finished or has been cancelled.
 */
class FTrunner {
	private static final double DB_FLOOR = 1e-15; // -300 dB, instead of the log of 0

	private AnalysisParameters params;
	private int mark1, windowSize, nFrames, step;
	private JProgressBar[] bars;
	private FourierTransform.FTtype type;
	private AnalysisParameters.FTcombine combine;
	private int expandedSize;
	private double[] window;
	private double windowSum;
	private double sampleRate;
	private double maxAbsSample;

	private volatile boolean cancelled = false;
	private volatile SpectrumBinList[] result;
	// per frame: linear amplitudes and phases, filled by the workers
	private double[][] frameAmps;
	private double[][] framePhases;
	private double[] freqFactors;
	private int[] lastPercent; // per worker, the last value sent to its bar

	FTrunner(AnalysisParameters params, int mark1, int windowSize, int nFrames, int step,
			JProgressBar[] bars, FourierTransform.FTtype type, AnalysisParameters.FTcombine combine) {
		this.params = params;
		this.mark1 = mark1;
		this.windowSize = windowSize;
		this.nFrames = nFrames;
		this.step = step;
		this.bars = bars;
		this.type = type;
		this.combine = combine;
		result = emptyResult();

		// expanded size: window + zero padding, grown to a power of 2 for the FFT
		expandedSize = windowSize + params.getZeroPadding();
		if (type == FourierTransform.FTtype.FFT) {
			int n = 1;
			while (n < expandedSize) n <<= 1;
			expandedSize = n;
		}
		window = params.getFFTWindowFunction();
		if (window == null || window.length != windowSize) {
			window = new double[windowSize];
			java.util.Arrays.fill(window, 1.0);
		}
		windowSum = 0.0;
		for (double w : window) windowSum += w;
		sampleRate = params.getRawWave().getSampleRate();
		maxAbsSample = params.getRawWave().getMaxAbsSample();

		// bin frequencies: DFT/FFT k * sampleRate / N, CZT f0 + k * deltaF
		int nBins = (type == FourierTransform.FTtype.CZT) ? params.getCZTnF() : expandedSize / 2 + 1;
		freqFactors = new double[nBins];
		for (int k = 0; k < nBins; k++) {
			if (type == FourierTransform.FTtype.CZT)
				freqFactors[k] = (params.getCZTf0() + k * params.getCZTdeltaF()) / params.getCZTf0();
			else freqFactors[k] = k;
		}
		lastPercent = new int[bars.length];
		frameAmps = new double[nFrames][];
		framePhases = new double[nFrames][];

		new Thread(new Runnable() {
			public void run() {
				runWorkers();
			}
		}, "FTrunner").start();
	}

	SpectrumBinList[] getFTResult() { return result; }
	boolean isCancelled() { return cancelled; }
	int getFFTexpandedSize() { return expandedSize; }
	synchronized void cancel() {
		cancelled = true;
		result = emptyResult();
	}

	// starts the workers, waits for them, combines the frames and reports on the event thread
	private void runWorkers() {
		int nWorkers = Math.max(1, bars.length);
		Thread[] workers = new Thread[nWorkers];
		for (int w = 0; w < nWorkers; w++) {
			final int worker = w;
			// contiguous share of the frames
			final int first = (int) ((long) nFrames * w / nWorkers);
			final int last = (int) ((long) nFrames * (w + 1) / nWorkers);
			workers[w] = new Thread(new Runnable() {
				public void run() {
					try {
						for (int f = first; f < last && !cancelled; f++) {
							transformFrame(f, worker, f - first, last - first);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
						cancelled = true; // ends the run as if cancelled so the panel is released
					}
				}
			}, "FTworker " + w);
			workers[w].start();
		}
		for (Thread t : workers) {
			try {
				t.join();
			} catch (InterruptedException e) {
				cancelled = true;
			}
		}
		SpectrumBinList[] r = cancelled ? null : combineFrames();
		synchronized (this) {
			if (!cancelled) result = r;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				params.ftDoneActions();
			}
		});
	}

	private void transformFrame(final int frame, final int worker, final int done, final int share) {
		double[] audio = params.getRawWave().getAudioLin();
		int start = mark1 + frame * step;
		double[] x = new double[expandedSize];
		double mean = 0.0;
		if (params.getFilterDC()) {
			for (int i = 0; i < windowSize; i++) mean += audio[start + i];
			mean /= windowSize;
		}
		for (int i = 0; i < windowSize; i++) x[i] = (audio[start + i] - mean) * window[i];

		double[][] ft;
		switch (type) {
		case FFT:
			ft = FourierTransform.fft(x);
			break;
		case CZT:
			ft = FourierTransform.czt(x, params.getCZTf0(), params.getCZTdeltaF(), sampleRate, params.getCZTnF());
			break;
		default:
			ft = FourierTransform.dft(x, freqFactors.length, new FourierTransform.Monitor() {
				public void progress(double fraction) {
					setProgress(worker, (done + fraction) / share);
				}
				public boolean isCancelled() {
					return cancelled;
				}
			});
			break;
		}
		if (ft == null) return; // cancelled

		int nBins = freqFactors.length;
		double[] amps = new double[nBins];
		double[] phases = new double[nBins];
		for (int k = 0; k < nBins; k++) {
			double re = ft[0][k], im = ft[1][k];
			// 2 |X| / sum(window) gives A for a sine of peak A; 0 Hz and the Nyquist bin have no
			// mirror image and so no factor 2
			double freq = (type == FourierTransform.FTtype.CZT) ? params.getCZTf0() + k * params.getCZTdeltaF()
					: k * sampleRate / expandedSize;
			double factor = (freq == 0.0 || freq == sampleRate / 2.0) ? 1.0 : 2.0;
			amps[k] = factor * Math.hypot(re, im) / windowSum;
			phases[k] = Math.atan2(im, re);
		}
		frameAmps[frame] = amps;
		framePhases[frame] = phases;
		setProgress(worker, (double) (done + 1) / share);
	}

	private SpectrumBinList[] combineFrames() {
		if (combine == AnalysisParameters.FTcombine.STFT) {
			SpectrumBinList[] lists = new SpectrumBinList[nFrames];
			for (int f = 0; f < nFrames; f++) lists[f] = makeList(frameAmps[f], framePhases[f]);
			return lists;
		}
		if (combine == AnalysisParameters.FTcombine.FTaveraged) {
			double[] mean = new double[freqFactors.length];
			for (int f = 0; f < nFrames; f++)
				for (int k = 0; k < mean.length; k++) mean[k] += frameAmps[f][k] / nFrames;
			return new SpectrumBinList[] {makeList(mean, framePhases[0])};
		}
		return new SpectrumBinList[] {makeList(frameAmps[0], framePhases[0])};
	}

	private SpectrumBinList makeList(double[] amps, double[] phases) {
		double max = 0.0;
		for (double a : amps) max = Math.max(max, a);
		SpectrumBinList list = new SpectrumBinList(params);
		for (int k = 0; k < amps.length; k++) {
			double logFS = 20.0 * Math.log10(Math.max(amps[k] / maxAbsSample, DB_FLOOR));
			double logRel = 20.0 * Math.log10(Math.max(max > 0.0 ? amps[k] / max : 0.0, DB_FLOOR));
			list.addSpectrumBin(new SpectrumBin(freqFactors[k], amps[k], logFS, logRel, phases[k]));
		}
		return list;
	}

	// empty lists, one per result list, for before the end and after a cancel
	private SpectrumBinList[] emptyResult() {
		int n = (combine == AnalysisParameters.FTcombine.STFT) ? Math.max(1, nFrames) : 1;
		SpectrumBinList[] lists = new SpectrumBinList[n];
		for (int i = 0; i < n; i++) lists[i] = new SpectrumBinList(params);
		return lists;
	}

	// shows 0..100 % of a worker's share on its bar, on the event thread, when the percentage changes
	private void setProgress(int worker, double fraction) {
		if (worker >= bars.length) return;
		final JProgressBar bar = bars[worker];
		final int percent = (int) Math.round(100.0 * Math.min(1.0, fraction));
		if (percent == lastPercent[worker]) return;
		lastPercent[worker] = percent;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				bar.setValue(percent);
			}
		});
	}
}
