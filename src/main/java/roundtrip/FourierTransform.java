package roundtrip;

/**
 * The transforms. Each returns {real, imaginary} arrays of X(k) = sum_n x(n) exp(-j 2 pi f_k n / fs).
 */
class FourierTransform {
	enum FTtype { DFT, FFT, CZT }

	/**
	 * Lets a long transform report its progress and be stopped.
	 */
	interface Monitor {
		void progress(double fraction); // 0 to 1
		boolean isCancelled();
	}

	/**
	 * Direct DFT of x for bins 0 .. nBins-1 (bin k at k * fs / N). Reports progress to the monitor
	 * (may be null) and returns null if it is cancelled.
	 */
	static double[][] dft(double[] x, int nBins, Monitor monitor) {
		int n = x.length;
		double[] cos = new double[n];
		double[] sin = new double[n];
		for (int i = 0; i < n; i++) {
			cos[i] = Math.cos(2.0 * Math.PI * i / n);
			sin[i] = Math.sin(2.0 * Math.PI * i / n);
		}
		double[] re = new double[nBins];
		double[] im = new double[nBins];
		for (int k = 0; k < nBins; k++) {
			double sumRe = 0.0, sumIm = 0.0;
			int idx = 0; // (k * i) mod n
			for (int i = 0; i < n; i++) {
				sumRe += x[i] * cos[idx];
				sumIm -= x[i] * sin[idx];
				idx += k;
				if (idx >= n) idx %= n;
			}
			re[k] = sumRe;
			im[k] = sumIm;
			if (monitor != null && (k & 63) == 0) {
				if (monitor.isCancelled()) return null;
				monitor.progress((double) k / nBins);
			}
		}
		return new double[][] {re, im};
	}

	/**
	 * FFT of the real x, whose length must be a power of 2; all N bins.
	 */
	static double[][] fft(double[] x) {
		double[] re = x.clone();
		double[] im = new double[x.length];
		fft(re, im);
		return new double[][] {re, im};
	}

	/**
	 * In-place iterative radix-2 FFT; the length must be a power of 2.
	 */
	static void fft(double[] re, double[] im) {
		int n = re.length;
		// bit-reversal permutation
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1) j ^= bit;
			j ^= bit;
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int len = 2; len <= n; len <<= 1) {
			double ang = -2.0 * Math.PI / len;
			int halfLen = len >> 1;
			for (int m = 0; m < halfLen; m++) {
				double wRe = Math.cos(ang * m), wIm = Math.sin(ang * m);
				for (int s = m; s < n; s += len) {
					int t = s + halfLen;
					double xr = re[t] * wRe - im[t] * wIm;
					double xi = re[t] * wIm + im[t] * wRe;
					re[t] = re[s] - xr;
					im[t] = im[s] - xi;
					re[s] += xr;
					im[s] += xi;
				}
			}
		}
	}

	/**
	 * Chirp-z transform of the real x: X at f = f0 + k * df, k = 0 .. nF-1, sample rate fs.
	 */
	static double[][] czt(double[] x, double f0, double df, double fs, int nF) {
		return chirpZ(x, new double[x.length], f0, df, fs, nF);
	}

	/**
	 * Chirp-z transform of the complex (re, im) by Bluestein's method: with kn = (k^2 + n^2 - (k-n)^2) / 2
	 * the sum becomes a convolution with a chirp, done with FFTs.
	 */
	static double[][] chirpZ(double[] re, double[] im, double f0, double df, double fs, int nF) {
		int n = re.length;
		int size = 1;
		while (size < n + nF - 1) size <<= 1;
		double[] aRe = new double[size], aIm = new double[size];
		double[] bRe = new double[size], bIm = new double[size];
		// a(n) = x(n) exp(-j 2 pi f0 n / fs) exp(-j pi df n^2 / fs)
		for (int i = 0; i < n; i++) {
			double ph = -2.0 * Math.PI * f0 * i / fs - chirpPhase(i, df, fs);
			double c = Math.cos(ph), s = Math.sin(ph);
			aRe[i] = re[i] * c - im[i] * s;
			aIm[i] = re[i] * s + im[i] * c;
		}
		// b(m) = exp(+j pi df m^2 / fs) for m = -(n-1) .. nF-1, negative m at the end
		for (int m = 0; m < Math.max(n, nF); m++) {
			double ph = chirpPhase(m, df, fs);
			double c = Math.cos(ph), s = Math.sin(ph);
			if (m < nF) {
				bRe[m] = c;
				bIm[m] = s;
			}
			if (m > 0 && m < n) {
				bRe[size - m] = c;
				bIm[size - m] = s;
			}
		}
		fft(aRe, aIm);
		fft(bRe, bIm);
		for (int i = 0; i < size; i++) {
			double r = aRe[i] * bRe[i] - aIm[i] * bIm[i];
			double q = aRe[i] * bIm[i] + aIm[i] * bRe[i];
			// conjugated, so that the forward FFT below is the inverse one
			aRe[i] = r;
			aIm[i] = -q;
		}
		fft(aRe, aIm);
		double[] xRe = new double[nF], xIm = new double[nF];
		for (int k = 0; k < nF; k++) {
			double cRe = aRe[k] / size, cIm = -aIm[k] / size;
			double ph = -chirpPhase(k, df, fs);
			double c = Math.cos(ph), s = Math.sin(ph);
			xRe[k] = cRe * c - cIm * s;
			xIm[k] = cRe * s + cIm * c;
		}
		return new double[][] {xRe, xIm};
	}

	// pi df m^2 / fs
	private static double chirpPhase(long m, double df, double fs) {
		return Math.PI * df * (m * m) / fs;
	}
}
