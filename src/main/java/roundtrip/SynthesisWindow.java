package roundtrip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Shows the wave made on the Synthesis tab, the whole wave across the width: for each pixel
 * column the smallest and largest sample that falls in it, scaled so full scale fills the height.
 */
class SynthesisWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	// the samples in integer sample units, and the full scale they are drawn against
	private double[] samples;
	private double fullScale = 1;

	private JPanel plotPanel = new JPanel() {
		private static final long serialVersionUID = 1L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			int mid = h / 2;
			g.setColor(Color.LIGHT_GRAY);
			g.drawLine(0, mid, w, mid);
			if (samples == null || samples.length == 0 || w <= 0) return;
			g.setColor(Color.BLUE);
			int n = samples.length;
			for (int x = 0; x < w; x++) {
				int from = (int)((long)x * n / w);
				int to = (int)((long)(x + 1) * n / w);
				if (to <= from) to = from + 1;
				double min = samples[from];
				double max = samples[from];
				for (int i = from + 1; i < to && i < n; i++) {
					if (samples[i] < min) min = samples[i];
					if (samples[i] > max) max = samples[i];
				}
				int yMax = mid - (int)Math.round(max / fullScale * mid);
				int yMin = mid - (int)Math.round(min / fullScale * mid);
				g.drawLine(x, yMax, x, yMin);
			}
		}
	};

	SynthesisWindow() {
		super("Synthesis");
		plotPanel.setBackground(Color.WHITE);
		plotPanel.setPreferredSize(new Dimension(900, 300));
		plotPanel.setToolTipText("The synthesised wave, whole length, scaled to full scale");
		add(plotPanel);
		pack();
	}

	// samples in integer sample units; fullScale is 2^(bits-1)
	void setWave(double[] samples, double fullScale) {
		this.samples = samples;
		this.fullScale = fullScale;
		plotPanel.repaint();
	}
}
