package roundtrip;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Random;

import org.junit.jupiter.api.Test;

/** Window shapes and side lobes; the DFT, FFT and chirp-z against the direct sums. */
class TransformRulesTest {
	WindowFunction wf = new WindowFunction();

	/** Every window peaks at 1; Rife-Vincent I rank 1 and Tukey 1 are Hann, Tukey 0 is flat; the others are symmetric. */
	@Test
	void windowShapes() {
		for (String name : WindowFunction.windowNames) {
			double p = name.equals("Dolph-Chebyshev") ? 60 : name.startsWith("Rife") ? 2 : 0.5;
			for (int n : new int[] {1000, 1001}) {
				double[] w = wf.calculateWindowFunction(name, n, p, 60);
				assertEquals(n, w.length);
				assertEquals(1, java.util.Arrays.stream(w).max().getAsDouble(), 1e-12, name);
			}
		}
		double[] hann = wf.calculateWindowFunction("Hann", 1000, 0, 0);
		assertEquals(0, hann[0], 1e-12);
		assertEquals(1, hann[500], 1e-12);
		assertArrayEquals(hann, wf.calculateWindowFunction("Rife-Vincent I", 1000, 1, 0), 1e-12);
		assertArrayEquals(hann, wf.calculateWindowFunction("Tukey", 1000, 1, 0), 1e-12);
		for (double v : wf.calculateWindowFunction("Tukey", 1000, 0, 0)) assertEquals(1, v);
		for (String name : new String[] {"Gaussian", "Dolph-Chebyshev", "Kaiser-Bessel", "Exponential"}) {
			double[] w = wf.calculateWindowFunction(name, 1001, name.equals("Dolph-Chebyshev") ? 60 : 0.5, 0);
			for (int i = 0; i < 500; i++) assertEquals(w[i], w[1000 - i], 1e-9, name + " " + i);
		}
	}

	/** Dolph-Chebyshev side lobes lie at the asked level; Rife-Vincent III 2 below -70 dB. */
	@Test
	void windowSideLobes() {
		for (double db : new double[] {40, 80})
			assertEquals(-db, sideLobe(wf.calculateWindowFunction("Dolph-Chebyshev", 1001, db, 0)), 0.5);
		assertTrue(sideLobe(wf.calculateWindowFunction("Rife-Vincent III", 1000, 2, 0)) < -70);
	}

	/** The FFT gives the DFT's bins, the chirp-z gives X(f) = sum x(n) exp(-j 2 pi f n / fs) at any f. */
	@Test
	void transformsMatchTheSums() {
		Random rnd = new Random(1);
		double[] x = new double[64];
		for (int i = 0; i < x.length; i++) x[i] = rnd.nextGaussian();
		double[][] dft = FourierTransform.dft(x, 33, null);
		double[][] fft = FourierTransform.fft(x);
		for (int k = 0; k < 33; k++) {
			assertEquals(sum(x, k / 64.0)[0], dft[0][k], 1e-9);
			assertEquals(sum(x, k / 64.0)[1], dft[1][k], 1e-9);
			assertEquals(dft[0][k], fft[0][k], 1e-9);
			assertEquals(dft[1][k], fft[1][k], 1e-9);
		}
		double[] y = new double[441];
		for (int i = 0; i < y.length; i++) y[i] = rnd.nextGaussian();
		double[][] czt = FourierTransform.czt(y, 900.5, 0.7, 44100, 20);
		for (int k = 0; k < 20; k++) {
			double[] s = sum(y, (900.5 + 0.7 * k) / 44100);
			assertEquals(s[0], czt[0][k], 1e-8);
			assertEquals(s[1], czt[1][k], 1e-8);
		}
	}

	// X at f (cycles a sample) by the direct sum: {re, im}
	private static double[] sum(double[] x, double f) {
		double re = 0, im = 0;
		for (int n = 0; n < x.length; n++) {
			re += x[n] * Math.cos(2 * Math.PI * f * n);
			im -= x[n] * Math.sin(2 * Math.PI * f * n);
		}
		return new double[] {re, im};
	}

	// highest side lobe in dB below the main lobe, past the first null
	private static double sideLobe(double[] w) {
		double[] x = new double[16384];
		System.arraycopy(w, 0, x, 0, w.length);
		double[][] f = FourierTransform.fft(x);
		double[] m = new double[x.length / 2];
		for (int k = 0; k < m.length; k++) m[k] = Math.hypot(f[0][k], f[1][k]);
		int k = 1;
		while (k < m.length - 1 && m[k + 1] < m[k]) k++;
		double side = 0;
		for (; k < m.length; k++) side = Math.max(side, m[k]);
		return 20 * Math.log10(side / m[0]);
	}
}
