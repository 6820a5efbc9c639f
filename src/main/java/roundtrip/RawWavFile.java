package roundtrip;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;

/**
 * The wave under analysis: one channel of a PCM WAV file (8, 16, 24 or 32 bits, mono or
 * stereo), or a mono wave made by the synthesis tab. Samples are kept as doubles in integer
 * sample units, signed (8-bit unsigned data has 128 taken off).
 */
class RawWavFile {

	enum PostProcessing { Logic1 }

	private FRTmain mainGUI;
	private File file;
	private String name;				// full path, or "Synthesis"
	private long sizeBytes;
	private int channels;
	private int channelActuallyRead;
	private int sampleRate;
	private int bits;
	private int frameLength;
	private double[] audioLin = new double[0];
	private double absMaxAmplitude;		// largest |sample| read
	private double maxAbsSample;		// full scale, 2^(bits-1)
	private FileInfo infoWindow;

	RawWavFile(FRTmain mainGUI, File file) {
		this.mainGUI = mainGUI;
		this.file = file;
		name = file.getAbsolutePath();
	}

	/** A mono signed little-endian PCM wave from synthesis, decoded at once. */
	RawWavFile(FRTmain mainGUI, byte[] sound, int sampleRate, int sampleSize) {
		this.mainGUI = mainGUI;
		name = "Synthesis";
		sizeBytes = sound.length;
		channels = 1;
		channelActuallyRead = 0;
		this.sampleRate = sampleRate;
		bits = sampleSize;
		decode(sound, 1, 0, bits / 8, true, false);
	}

	/**
	 * Reads the header and the channel the panel asks for, then hands over to postNewLogic.
	 * A file that is not a PCM WAV, or cannot be read, gives a message and errors > 0.
	 */
	void readFile(PostProcessing p) {
		int errors = 0;
		String problem = null;
		try {
			AudioFileFormat fileFormat = AudioSystem.getAudioFileFormat(file);
			AudioFormat format = fileFormat.getFormat();
			AudioFormat.Encoding encoding = format.getEncoding();
			int sampleBits = format.getSampleSizeInBits();
			if (fileFormat.getType() != AudioFileFormat.Type.WAVE) {
				problem = "not a WAV file (" + fileFormat.getType() + ")";
			} else if (!encoding.equals(AudioFormat.Encoding.PCM_SIGNED)
					&& !encoding.equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
				problem = "not PCM (" + encoding + ")";
			} else if (sampleBits != 8 && sampleBits != 16 && sampleBits != 24 && sampleBits != 32) {
				problem = sampleBits + " bits per sample not supported";
			} else {
				byte[] data;
				try (AudioInputStream in = AudioSystem.getAudioInputStream(file)) {
					data = in.readAllBytes();
				}
				sizeBytes = file.length();
				channels = format.getChannels();
				sampleRate = Math.round(format.getSampleRate());
				bits = sampleBits;
				// mono has only channel 0
				int wanted = mainGUI.getAnalysisParams().getChannel();
				channelActuallyRead = wanted < channels ? wanted : 0;
				decode(data, channels, channelActuallyRead, bits / 8,
						encoding.equals(AudioFormat.Encoding.PCM_SIGNED), format.isBigEndian());
			}
		} catch (UnsupportedAudioFileException e) {
			problem = "not a WAV file we can read (" + Utils.displayError(e) + ")";
		} catch (IOException e) {
			problem = Utils.displayError(e);
		}
		if (problem != null) {
			errors++;
			JOptionPane.showMessageDialog(mainGUI, "Cannot read file: " + name + "\n" + problem);
		}
		mainGUI.getAnalysisParams().postNewLogic(errors);
	}

	/** Takes one channel out of interleaved PCM data into audioLin, signed, and finds the peak. */
	private void decode(byte[] data, int nChannels, int channel, int bytesPerSample,
			boolean signed, boolean bigEndian) {
		int frameSize = nChannels * bytesPerSample;
		frameLength = data.length / frameSize;
		audioLin = new double[frameLength];
		maxAbsSample = Math.pow(2, bits - 1);
		absMaxAmplitude = 0;
		for (int i = 0; i < frameLength; i++) {
			int start = i * frameSize + channel * bytesPerSample;
			long value = 0;
			for (int k = 0; k < bytesPerSample; k++) {
				int b = data[start + (bigEndian ? k : bytesPerSample - 1 - k)] & 0xff;
				value = (value << 8) | b;	// most significant byte first
			}
			if (signed) {
				// sign-extend from the top bit of the sample
				int shift = 64 - bits;
				value = (value << shift) >> shift;
			} else {
				value -= (long) maxAbsSample;
			}
			audioLin[i] = value;
			absMaxAmplitude = Math.max(absMaxAmplitude, Math.abs(audioLin[i]));
		}
	}

	int getFrameLength() { return frameLength; }

	int getSampleRate() { return sampleRate; }

	double[] getAudioLin() { return audioLin; }

	/** Bits of a sample as played: signed little-endian mono of this size. */
	int getConvertedSampleSize() { return bits; }

	int getConvertedBytesPerChannel() { return bits / 8; }

	double getAbsMaxAmplitude() { return absMaxAmplitude; }

	double getMaxAbsSample() { return maxAbsSample; }

	int getChannelActuallyRead() { return channelActuallyRead; }

	/** The file information pop-up for this wave, made once. */
	FileInfo getInfoWindow() {
		if (infoWindow == null) {
			infoWindow = new FileInfo(name, sizeBytes, channels, channelActuallyRead, sampleRate,
					bits, frameLength, absMaxAmplitude);
		}
		return infoWindow;
	}
}
