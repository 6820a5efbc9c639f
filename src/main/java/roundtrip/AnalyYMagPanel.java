/*
 * Holds a vertical 0..100 slider under a centred "Y" label. Each slider change runs the Runnable
 * given to the constructor, and the owner then reads getMagnification or saves and restores the
 * raw position.
 */
package roundtrip;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A vertical Y magnification slider beside a plot; the magnification is 2^(slider/10).
 */
class AnalyYMagPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Runnable onChange;

	private JLabel magLabel = new JLabel("Y");
	// Y magnification slider
	private JSlider magSlider = new JSlider(JSlider.VERTICAL, 0, 100, 0);
	private String magTip = "Magnify the vertical axis (each step of 10 doubles it)";

	AnalyYMagPanel(Runnable onChange) {
		this.onChange = onChange;
		setLayout(new BorderLayout());
		magSlider.setToolTipText(magTip);
		magLabel.setToolTipText(magTip);
		magLabel.setHorizontalAlignment(JLabel.CENTER);
		add(magLabel, BorderLayout.NORTH);
		add(magSlider, BorderLayout.CENTER);

		magSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AnalyYMagPanel.this.onChange.run();
			}
		});
	}

	int getSliderValue() { return magSlider.getValue(); }
	void setSliderValue(int v) { magSlider.setValue(v); }
	/**
	 * For example, slider 25 gives 2^2.5, about 5.66, and the full 0..100 range spans 1x to 1024x.
	 */
	double getMagnification() { return Math.pow(2, magSlider.getValue() / 10.0); }
}
