package roundtrip;

/**
 * Window functions for the Fourier transform. Every window is scaled to a peak value of 1.
 * The cosine-sum windows (Hann, Tukey, Rife-Vincent I, II, III) are DFT-even (periodic, period
 * width), so that their spectra are exact at the bins; Gaussian, Dolph-Chebyshev, Kaiser-Bessel
 * and Exponential are symmetric about (width-1)/2.
 */
class WindowFunction {
	static String[] windowNames = {"Rectangular", "Hann", "Gaussian", "Dolph-Chebyshev", "Kaiser-Bessel",
			"Tukey", "Exponential", "Rife-Vincent I", "Rife-Vincent II", "Rife-Vincent III"};

	// Rife-Vincent III of rank 2, 3 and 4: the minimum side-lobe cosine sums of 3, 4 and 5 terms
	// (about -71, -98 and -125 dB side lobes).
	private static final double[][] rv3Coefficients = {
			{4.243800934609435e-01, 4.973406350967378e-01, 7.827927144231873e-02},
			{3.635819267707608e-01, 4.891774371450171e-01, 1.365995139786921e-01, 1.064112210553003e-02},
			{3.232153788877343e-01, 4.714921439576260e-01, 1.755341299601972e-01, 2.849699010614994e-02,
					1.261357088292677e-03}};

	WindowFunction() {
	}

	/**
	 * Returns the window of the given name and width. An unknown name gives Rectangular.
	 * param1 and param2 are the values of the panel's parameter fields for that window.
	 */
	double[] calculateWindowFunction(String name, int width, double param1, double param2) {
		double[] w = new double[width];
		if (width == 1) {
			w[0] = 1.0;
			return w;
		}
		double half = (width - 1) / 2.0; // centre of the symmetric windows
		switch (name) {
		case "Hann":
			w = cosineSum(new double[] {0.5, 0.5}, width);
			break;
		case "Gaussian":
			// sigma is the standard deviation as a fraction of the half width
			for (int n = 0; n < width; n++) {
				double x = (n - half) / (param1 * half);
				w[n] = Math.exp(-0.5 * x * x);
			}
			break;
		case "Dolph-Chebyshev":
			w = dolphChebyshev(width, Math.abs(param1));
			break;
		case "Kaiser-Bessel":
			// beta = pi * alpha; w = I0(beta * sqrt(1 - x^2)) / I0(beta), x from -1 to 1
			double beta = Math.PI * param1;
			for (int n = 0; n < width; n++) {
				double x = (n - half) / half;
				w[n] = besselI0(beta * Math.sqrt(Math.max(0.0, 1.0 - x * x))) / besselI0(beta);
			}
			break;
		case "Tukey":
			// flat top with cosine tapers over alpha/2 of the width at each end
			for (int n = 0; n < width; n++) {
				double x = (double) n / width;
				double edge = Math.min(x, 1.0 - x);
				if (edge < param1 / 2.0) w[n] = 0.5 * (1.0 - Math.cos(2.0 * Math.PI * edge / param1));
				else w[n] = 1.0;
			}
			break;
		case "Exponential":
			// two-sided: exp(-|n - centre| / (tau * half width)), so tau is the time constant as a
			// fraction of half the window; tau 0.5 falls to exp(-2) at the ends. d is measured
			// from the middle sample(s), so tau 0 leaves just those
			for (int n = 0; n < width; n++) {
				double d = Math.abs(n - half) - ((width % 2 == 0) ? 0.5 : 0.0);
				w[n] = (d == 0.0) ? 1.0 : Math.exp(-d / (param1 * half));
			}
			break;
		case "Rife-Vincent I":
			w = cosineSum(rv1Coefficients((int) param1), width);
			break;
		case "Rife-Vincent II":
			w = cosineSum(rv2Coefficients((int) param1, param2), width);
			break;
		case "Rife-Vincent III":
			int rank = Math.max(2, Math.min(4, (int) param1));
			w = cosineSum(rv3Coefficients[rank - 2], width);
			break;
		default:
			for (int n = 0; n < width; n++) w[n] = 1.0; // Rectangular
			break;
		}
		// scale to a peak of 1
		double max = 0.0;
		for (int n = 0; n < width; n++) max = Math.max(max, w[n]);
		if (max > 0.0) for (int n = 0; n < width; n++) w[n] /= max;
		return w;
	}

	/**
	 * w(n) = a0 - a1 cos(2 pi n / N) + a2 cos(4 pi n / N) - ..., periodic, peak at n = N/2.
	 */
	private double[] cosineSum(double[] a, int width) {
		double[] w = new double[width];
		for (int n = 0; n < width; n++) {
			double sum = 0.0;
			for (int m = 0; m < a.length; m++) {
				double sign = (m % 2 == 0) ? 1.0 : -1.0;
				sum += sign * a[m] * Math.cos(2.0 * Math.PI * m * n / width);
			}
			w[n] = sum;
		}
		return w;
	}

	/**
	 * Rife-Vincent class I (fastest side-lobe fall-off): the binomial coefficients of
	 * sin^(2P)(pi n / N), a0 = C(2P, P) / 4^P, am = 2 C(2P, P - m) / 4^P. Rank 1 is Hann.
	 */
	private double[] rv1Coefficients(int rank) {
		double[] a = new double[rank + 1];
		double scale = Math.pow(4.0, rank);
		a[0] = binomial(2 * rank, rank) / scale;
		for (int m = 1; m <= rank; m++) a[m] = 2.0 * binomial(2 * rank, rank - m) / scale;
		return a;
	}

	/**
	 * Rife-Vincent class II (narrow main lobe for a side-lobe level): a cosine sum of rank P terms
	 * whose first P nulls are moved, Taylor fashion, so that the near side lobes lie at about
	 * -sidelobeDB; the far side lobes fall off like those of the rectangle.
	 */
	private double[] rv2Coefficients(int rank, double sidelobeDB) {
		int nbar = rank + 1;
		double a = acosh(Math.pow(10.0, Math.abs(sidelobeDB) / 20.0)) / Math.PI;
		double sigma2 = nbar * nbar / (a * a + (nbar - 0.5) * (nbar - 0.5));
		double[] c = new double[nbar];
		c[0] = 1.0;
		for (int m = 1; m < nbar; m++) {
			double num = 1.0, den = 1.0;
			for (int i = 1; i < nbar; i++) {
				num *= 1.0 - m * m / (sigma2 * (a * a + (i - 0.5) * (i - 0.5)));
				if (i != m) den *= 1.0 - (double) (m * m) / (i * i);
			}
			// Taylor's 2 F_m = (-1)^(m+1) num / den about the centre; cosineSum's own alternating
			// sign moves the centre to n = N/2, leaving (-1)^(m+1) here
			c[m] = ((m % 2 == 1) ? 1.0 : -1.0) * num / den;
		}
		return c;
	}

	/**
	 * Dolph-Chebyshev: the spectrum is the Chebyshev polynomial T_(N-1)(x0 cos(pi k / N)) with
	 * equal side lobes at -atten dB; the window is its inverse DFT, done with the chirp-z
	 * transform so that long windows stay quick.
	 */
	private double[] dolphChebyshev(int width, double atten) {
		int order = width - 1;
		double r = Math.pow(10.0, atten / 20.0);
		double x0 = Math.cosh(acosh(r) / order);
		double centre = order / 2.0;
		double[] re = new double[width];
		double[] im = new double[width];
		for (int k = 0; k < width; k++) {
			double x = x0 * Math.cos(Math.PI * k / width);
			double t;
			if (Math.abs(x) <= 1.0) t = Math.cos(order * Math.acos(x));
			else if (x > 1.0) t = Math.cosh(order * acosh(x));
			else t = ((order % 2 == 0) ? 1.0 : -1.0) * Math.cosh(order * acosh(-x));
			// shift the zero-phase spectrum so the window is centred on (N-1)/2
			double ph = -2.0 * Math.PI * k * centre / width;
			re[k] = t * Math.cos(ph);
			im[k] = t * Math.sin(ph);
		}
		// inverse DFT: w(n) = Re sum_k W(k) exp(+j 2 pi k n / N), a chirp-z with -df
		double[][] x = FourierTransform.chirpZ(re, im, 0.0, -1.0, width, width);
		double[] w = new double[width];
		for (int n = 0; n < width; n++) w[n] = x[0][n];
		return w;
	}

	private static double acosh(double x) {
		return Math.log(x + Math.sqrt(x * x - 1.0));
	}

	private static double binomial(int n, int k) {
		double b = 1.0;
		for (int i = 1; i <= k; i++) b = b * (n - k + i) / i;
		return b;
	}

	// modified Bessel function of the first kind, order 0, from its power series
	private static double besselI0(double x) {
		double sum = 1.0, term = 1.0, q = x * x / 4.0;
		for (int k = 1; term > 1e-16 * sum; k++) {
			term *= q / ((double) k * k);
			sum += term;
		}
		return sum;
	}
}
