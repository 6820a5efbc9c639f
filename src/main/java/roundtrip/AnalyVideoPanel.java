package roundtrip;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The STFT player: steps the spectrum plot through the frames of an STFT and has the FT input
 * wave mark the frame shown.
 */
class AnalyVideoPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisWindow analysisWin;
	private AnalysisParameters analysisParams;

	private static final double defaultSpeed = 5.0; // frames a second
	private static final double minSpeed = 0.1;
	private static final double maxSpeed = 50.0;

	// play button
	private JButton playButton = new JButton("Play");
	private String playTip = "Play the STFT frames one after the other in the spectrum";

	// stop button
	private JButton stopButton = new JButton("Stop");
	private String stopTip = "Stop playing at the frame shown";

	// frame slider
	private JSlider frameSlider = new JSlider(0, 0, 0);
	private String frameSliderTip = "Choose the STFT frame shown in the spectrum";

	// "Frame k of n" label
	private JLabel frameLabel = new JLabel("Frame 1 of 1");
	private String frameLabelTip = "The STFT frame shown, counted from 1";

	// speed spinner
	private JLabel speedLabel = new JLabel("Speed:");
	private JSpinner speedSpinner = new JSpinner(new SpinnerNumberModel(defaultSpeed, minSpeed, maxSpeed, 1.0));
	private String speedTip = "Frames shown a second while playing";
	private JLabel speedUnitLabel = new JLabel("frames/s");

	private Timer timer;
	private int currentFrame = 0;
	// true while the slider is set from code, so its listener leaves the frame alone
	private boolean settingSlider = false;

	AnalyVideoPanel(AnalysisWindow win, AnalysisParameters params) {
		analysisWin = win;
		analysisParams = params;

		playButton.setToolTipText(playTip);
		stopButton.setToolTipText(stopTip);
		frameSlider.setToolTipText(frameSliderTip);
		frameLabel.setToolTipText(frameLabelTip);
		speedSpinner.setToolTipText(speedTip);

		setLayout(new FlowLayout(FlowLayout.LEFT));
		setBorder(new TitledBorder(new LineBorder(Color.lightGray, 3), "STFT Video",
				TitledBorder.LEFT, TitledBorder.TOP));
		add(playButton);
		add(stopButton);
		add(frameSlider);
		add(frameLabel);
		add(speedLabel);
		add(speedSpinner);
		add(speedUnitLabel);
		stopButton.setEnabled(false);

		timer = new Timer(delayFor(defaultSpeed), new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// next frame; the last one ends the play
				if (currentFrame + 1 >= getNumberOfFrames()) {
					stop();
					return;
				}
				setCurrentFrame(currentFrame + 1);
				updateFrame();
			}
		});

		playButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// from the last frame start again at the first
				if (currentFrame + 1 >= getNumberOfFrames()) setCurrentFrame(0);
				updateFrame();
				timer.start();
				playButton.setEnabled(false);
				stopButton.setEnabled(true);
			}
		});

		stopButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				stop();
			}
		});

		frameSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (settingSlider || frameSlider.getValue() == currentFrame) return;
				setCurrentFrame(frameSlider.getValue());
				updateFrame();
			}
		});

		speedSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				timer.setDelay(delayFor(getSpeed()));
			}
		});
	}

	private static int delayFor(double framesPerSecond) {
		return (int) Math.round(1000.0 / framesPerSecond);
	}

	// frames of the result, at least 1
	private int getNumberOfFrames() {
		SpectrumBinList[] results = analysisParams.getFTresult();
		if (results == null || results.length < 1) return 1;
		return results.length;
	}

	double getSpeed() { return ((Number) speedSpinner.getValue()).doubleValue(); }

	/**
	 * Sets the frames a second, kept within the spinner's range; the spinner shows it.
	 */
	void setSpeed(double framesPerSecond) {
		double speed = Math.max(minSpeed, Math.min(maxSpeed, framesPerSecond));
		speedSpinner.setValue(speed); // its listener sets the timer
	}

	int getCurrentFrame() { return currentFrame; }

	/**
	 * Sets the current frame, clamped to the frames of the result, and the slider and label; the
	 * plot follows with updateFrame().
	 */
	void setCurrentFrame(int f) {
		int n = getNumberOfFrames();
		currentFrame = Math.max(0, Math.min(n - 1, f));
		settingSlider = true;
		frameSlider.setMaximum(n - 1);
		frameSlider.setValue(currentFrame);
		settingSlider = false;
		frameLabel.setText("Frame " + (currentFrame + 1) + " of " + n);
	}

	/**
	 * Shows the current frame in the spectrum and marks it on the FT input wave.
	 */
	void updateFrame() {
		setCurrentFrame(currentFrame); // the number of frames may have changed
		analysisWin.getSpectrumPanel().getSpectrumPlotPanel().setFrame(currentFrame);
		analysisWin.getSpectrumPanel().repaint();
		analysisWin.getFtInputPanel().repaint();
	}

	void stop() {
		timer.stop();
		playButton.setEnabled(true);
		stopButton.setEnabled(false);
	}
}
