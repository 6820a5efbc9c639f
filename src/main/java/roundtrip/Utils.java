package roundtrip;

import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Small static helpers for parsing and formatting numbers and times.
 */
class Utils {

	private Utils() {}

	/**
	 * Parses a number written in the default locale (e.g. "1,5" in German). The whole text must
	 * be a number, otherwise NaN is returned.
	 */
	static double parseLocalDouble(String s) {
		if (s == null) return Double.NaN;
		String text = s.trim();
		if (text.isEmpty()) return Double.NaN;
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(text, pos);
		if (n == null || pos.getIndex() != text.length()) return Double.NaN;
		return n.doubleValue();
	}

	/**
	 * Volume slider 0..100 to a gain in dB: 100 gives 0 dB, 50 about -6 dB. Floored at -80 dB,
	 * the bottom of a clip's gain control, so 0 stays within its range.
	 */
	static float convertGainToDB(float gain) {
		float minDB = -80.0f;
		if (gain <= 0) return minDB;
		float dB = (float) (20.0 * Math.log10(gain / 100.0));
		return Math.max(dB, minDB);
	}

	/** Seconds as "22.676 ms" below one second, otherwise "1.500 s". */
	static String formatShortTime(double seconds) {
		return formatTime(seconds * 1000.0);
	}

	/** Milliseconds as "12.345 ms" below one second, otherwise "2.345 s". */
	static String formatTime(double ms) {
		if (Math.abs(ms) < 1000.0) return String.format("%.3f ms", ms);
		return String.format("%.3f s", ms / 1000.0);
	}

	static double convertSamplesToSecs(int samples, int rate) {
		return (double) samples / rate;
	}

	/** Time covered by frames of `window` samples, each starting `step` samples after the last. */
	static double convertFramesToSecs(int frames, int rate, int window, int step) {
		return ((double) (frames - 1) * step + window) / rate;
	}

	/**
	 * Up to `digits` fraction digits, no grouping, default locale. 10000 and over is written in
	 * thousands with a "k": 22050 gives "22.05k".
	 */
	static String niceK(double value, int digits) {
		NumberFormat format = NumberFormat.getInstance(Locale.getDefault());
		format.setGroupingUsed(false);
		format.setMinimumFractionDigits(0);
		format.setMaximumFractionDigits(digits);
		if (Math.abs(value) >= 10000.0) return format.format(value / 1000.0) + "k";
		return format.format(value);
	}

	/** Class name and message of an exception, for message dialogs. */
	static String displayError(Exception e) {
		String message = e.getMessage();
		if (message == null) return e.getClass().getSimpleName();
		return e.getClass().getSimpleName() + ": " + message;
	}
}
