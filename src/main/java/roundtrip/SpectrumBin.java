package roundtrip;

/**
 * One bin of a spectrum. The frequency is the base frequency times freqFactor (sample rate /
 * expanded size for DFT and FFT, f0 for CZT); the phase is in radians.
 */
class SpectrumBin {
	private final double freqFactor;
	private final double amplitudeLin;
	private final double amplitudeLogFS;
	private final double amplitudeLogRel;
	private final double phase;

	SpectrumBin(double freqFactor, double amplitudeLin, double amplitudeLogFS, double amplitudeLogRel, double phase) {
		this.freqFactor = freqFactor;
		this.amplitudeLin = amplitudeLin;
		this.amplitudeLogFS = amplitudeLogFS;
		this.amplitudeLogRel = amplitudeLogRel;
		this.phase = phase;
	}

	double getFreqFactor() { return freqFactor; }
	double getAmplitudeLin() { return amplitudeLin; }
	double getAmplitudeLogFS() { return amplitudeLogFS; }
	double getAmplitudeLogRel() { return amplitudeLogRel; }
	double getPhase() { return phase; }
}
