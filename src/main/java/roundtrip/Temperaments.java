package roundtrip;

/**
 * The temperaments the spectrum's note lines can be drawn in. Each temperament is held as 12
 * offsets in cents from equal temperament for the pitch classes C, C#, ... B, relative to C. The
 * notes are then shifted so that A4 has the frequency A in every temperament.
 */
class Temperaments {

	private static final String[] noteNames = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	private static final String[] temperamentNames = {"Equal", "Pythagorean", "Just",
			"Quarter-comma Meantone", "Werckmeister III"};

	// cents offsets from equal temperament, one row a temperament, in the order of the names
	private double[][] offsets = new double[temperamentNames.length][];

	private int current = 0; // index of the chosen temperament
	private double freqA = 440.0; // frequency of A4

	Temperaments() {
		offsets[0] = new double[12]; // equal: no offsets
		// Pythagorean: pure fifths from Eb to G#, the wolf between G# and Eb
		offsets[1] = fromRatios(new double[] {1.0, 2187.0/2048.0, 9.0/8.0, 32.0/27.0, 81.0/64.0, 4.0/3.0,
				729.0/512.0, 3.0/2.0, 6561.0/4096.0, 27.0/16.0, 16.0/9.0, 243.0/128.0});
		// five-limit just intonation on C
		offsets[2] = fromRatios(new double[] {1.0, 16.0/15.0, 9.0/8.0, 6.0/5.0, 5.0/4.0, 4.0/3.0,
				45.0/32.0, 3.0/2.0, 8.0/5.0, 5.0/3.0, 9.0/5.0, 15.0/8.0});
		// quarter-comma meantone: fifths of 5^(1/4), chain from Eb (-3 fifths) to G# (+8 fifths)
		offsets[3] = new double[12];
		double fifth = 1200.0 * Math.log(Math.pow(5.0, 0.25)) / Math.log(2.0);
		for (int k = -3; k <= 8; k++) {
			double cents = k * fifth;
			cents = cents - 1200.0 * Math.floor(cents / 1200.0);
			int pc = Math.floorMod(7 * k, 12);
			offsets[3][pc] = cents - 100.0 * pc;
		}
		// Werckmeister III: C G D A and B F# tempered by a quarter of the Pythagorean comma
		double[] werck = {0.0, 90.225, 192.180, 294.135, 390.225, 498.045, 588.270, 696.090, 792.180,
				888.270, 996.090, 1092.180};
		offsets[4] = new double[12];
		for (int pc = 0; pc < 12; pc++) offsets[4][pc] = werck[pc] - 100.0 * pc;
	}

	// cents offsets from equal temperament of 12 ratios to C
	private double[] fromRatios(double[] ratios) {
		double[] result = new double[12];
		for (int pc = 0; pc < 12; pc++) {
			result[pc] = 1200.0 * Math.log(ratios[pc]) / Math.log(2.0) - 100.0 * pc;
		}
		return result;
	}

	String[] getTemperamentNames() { return temperamentNames.clone(); }

	/**
	 * Index of the named temperament in getTemperamentNames(); 0 (Equal) when unknown.
	 */
	int getIndexOfTemperament(String t) {
		for (int i = 0; i < temperamentNames.length; i++) {
			if (temperamentNames[i].equals(t)) return i;
		}
		return 0;
	}

	void setTemperament(String t) { current = getIndexOfTemperament(t); }

	void setA(double a) { freqA = a; }

	/**
	 * Frequency of a MIDI note (69 = A4) in the chosen temperament with A4 at A.
	 */
	double getNoteFrequency(int midiNote) {
		int pc = Math.floorMod(midiNote, 12);
		double cents = 100.0 * (midiNote - 69) + offsets[current][pc] - offsets[current][9];
		return freqA * Math.pow(2.0, cents / 1200.0);
	}

	/**
	 * Name of a MIDI note with its octave, e.g. 69 gives "A4", 73 gives "C#5".
	 */
	String getNoteName(int midiNote) {
		return noteNames[Math.floorMod(midiNote, 12)] + (Math.floorDiv(midiNote, 12) - 1);
	}
}
