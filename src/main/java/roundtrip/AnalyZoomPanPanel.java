package roundtrip;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A zoom slider and a pan scroll bar under a plot. The zoom is 2^(slider/10), so the slider's 0..150
 * covers 1x to 32768x. The owner's onChange runs after either control moves.
 */
class AnalyZoomPanPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private Runnable onChange;

	private JLabel zoomLabel = new JLabel("Zoom");
	// zoom slider
	private JSlider zoomSlider = new JSlider(JSlider.HORIZONTAL, 0, 150, 0);
	private String zoomTip = "Zoom in on the horizontal axis (each step of 10 doubles the zoom)";

	// pan bar
	private JScrollBar panBar = new JScrollBar(JScrollBar.HORIZONTAL, 0, 1, 0, 1);
	private String panTip = "Pan along the horizontal axis";

	AnalyZoomPanPanel(Runnable onChange) {
		this.onChange = onChange;
		setLayout(new BorderLayout());

		zoomSlider.setPreferredSize(new Dimension(150, zoomSlider.getPreferredSize().height));
		zoomSlider.setToolTipText(zoomTip);
		zoomLabel.setToolTipText(zoomTip);
		panBar.setToolTipText(panTip);

		JPanel zoomPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		zoomPanel.add(zoomLabel);
		zoomPanel.add(zoomSlider);
		add(zoomPanel, BorderLayout.WEST);
		add(panBar, BorderLayout.CENTER);

		zoomSlider.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				AnalyZoomPanPanel.this.onChange.run();
			}
		});
		panBar.addAdjustmentListener(new AdjustmentListener() {
			public void adjustmentValueChanged(AdjustmentEvent e) {
				AnalyZoomPanPanel.this.onChange.run();
			}
		});
	}

	int getSliderValue() { return zoomSlider.getValue(); }
	void setSliderValue(int v) { zoomSlider.setValue(v); }
	// restores a zoom from a value that getSliderValue gave
	void setInvSliderValue(int v) { zoomSlider.setValue(v); }

	int getScrollValue() { return panBar.getValue(); }
	void setScrollValue(int v) { panBar.setValue(v); }

	double getZoom() { return Math.pow(2, zoomSlider.getValue() / 10.0); }

	/**
	 * The bar pans over [0, total) showing `visible` units; the value is kept so that the shown
	 * part stays inside the total.
	 */
	void setPanLimits(int total, int visible) {
		int max = Math.max(1, total);
		int vis = Math.max(1, Math.min(visible, max));
		int value = Math.max(0, Math.min(panBar.getValue(), max - vis));
		panBar.setValues(value, vis, 0, max);
		panBar.setBlockIncrement(vis);
		panBar.setUnitIncrement(Math.max(1, vis / 20));
	}
}
