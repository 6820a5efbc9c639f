package roundtrip;

import java.util.ArrayList;

/**
 * A spectrum: its bins, the peak bins found in it and the interpolated peaks.
 */
class SpectrumBinList {
	private AnalysisParameters params; // gives the scale of getAmplitudesAsArray; may be null
	private ArrayList<SpectrumBin> bins = new ArrayList<SpectrumBin>();
	private double maxAmpLin = 0.0;
	private ArrayList<Integer> peaks = new ArrayList<Integer>();
	// interpolated peaks, index j: bin (fractional), linear, dB FS and dB Rel amplitudes
	private ArrayList<double[]> interpolations = new ArrayList<double[]>();

	SpectrumBinList() {
	}

	SpectrumBinList(AnalysisParameters params) {
		this.params = params;
	}

	void addSpectrumBin(SpectrumBin b) {
		bins.add(b);
		if (b.getAmplitudeLin() > maxAmpLin) maxAmpLin = b.getAmplitudeLin();
	}

	int getSize() { return bins.size(); }
	SpectrumBin getBinByIndex(int i) { return bins.get(i); }
	double getMaxAmpLin() { return maxAmpLin; }

	/**
	 * The amplitudes in the scale the panel shows now: linear, dB FS or dB Rel (linear without params).
	 */
	double[] getAmplitudesAsArray() {
		AnalysisParameters.SpectrumScale scale = AnalysisParameters.SpectrumScale.SpectrumLinear;
		if (params != null) scale = params.getFtLinLog();
		double[] a = new double[bins.size()];
		for (int i = 0; i < a.length; i++) {
			SpectrumBin b = bins.get(i);
			switch (scale) {
			case SpectrumLogFS:
				a[i] = b.getAmplitudeLogFS();
				break;
			case SpectrumLogRel:
				a[i] = b.getAmplitudeLogRel();
				break;
			default:
				a[i] = b.getAmplitudeLin();
				break;
			}
		}
		return a;
	}

	void clearPeaks() { peaks.clear(); }
	void addPeak(int bin) { peaks.add(bin); }
	int getNpeaks() { return peaks.size(); }
	int getPeakByIndex(int i) { return peaks.get(i); }

	int[] getPeaksAsArray() {
		int[] p = new int[peaks.size()];
		for (int i = 0; i < p.length; i++) p[i] = peaks.get(i);
		return p;
	}

	void clearInterpolations() { interpolations.clear(); }

	void addInterpolation(int j, double bin, double ampLin, double ampLogFS, double ampLogRel) {
		double[] entry = {bin, ampLin, ampLogFS, ampLogRel};
		while (interpolations.size() <= j) interpolations.add(new double[] {Double.NaN, Double.NaN, Double.NaN, Double.NaN});
		interpolations.set(j, entry);
	}

	int getNumberOfInterpolations() { return interpolations.size(); }
	double getInterpolatedBinByIndex(int i) { return interpolations.get(i)[0]; }
	double getInterpolatedAmpLinByIndex(int i) { return interpolations.get(i)[1]; }
	double getInterpolatedAmpLogFSByIndex(int i) { return interpolations.get(i)[2]; }
	double getInterpolatedAmpLogRelByIndex(int i) { return interpolations.get(i)[3]; }
}
