/*
 * Shows the window function chosen in the analysis parameters in a frame of its own. The top label
 * gives its name, its first parameter when that has a name, the second parameter only for
 * Rife-Vincent II, and its sample count. Below the label, a white panel plots the samples. The
 * constructor reads the samples from the parameters once, or calculates 1000 of them when no
 * analysis window exists yet. The panel's paintComponent then redraws those same samples through
 * drawPlot on every repaint, so the plot does not follow later parameter changes.
 */
package roundtrip;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Pop-up with the chosen window function: its name, its parameters and a plot of it.
 */
class WindowFunctionWindow extends JFrame {
	private static final long serialVersionUID = 1L;

	/**
	 * Plotted on a 0..1 vertical scale, so any value outside that range is drawn outside the
	 * frame.
	 */
	private double[] windowFunction;

	WindowFunctionWindow(GraphicsConfiguration gc, FRTmain mainGUI) {
		super(gc);
		AnalysisParameters params = mainGUI.getAnalysisParams();
		String name = params.getFFTWindowFunctionName();
		setTitle("Window Function: " + name);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		// before a file is open the panel still holds its initial window, so calculate the chosen one
		windowFunction = params.getFFTWindowFunction();
		if (windowFunction == null || params.getAnalysisWindow() == null) {
			// This path always makes 1000 samples, so in this case the label reads "1000 samples"
			// whatever the analysis length would be.
			windowFunction = new WindowFunction().calculateWindowFunction(name, 1000,
					params.getFFTparameter1Value(), params.getFFTparameter2Value());
		}

		String text = name;
		if (!params.getFFTParameter1Name().isEmpty())
			text = text + ",  " + params.getFFTParameter1Name() + ": " + params.getRawFFTWindowParameter1();
		if ("Rife-Vincent II".equals(name))
			text = text + ",  " + params.getFFTParameter2Name() + ": " + params.getRawFFTWindowParameter2();
		text = text + ",  " + windowFunction.length + " samples";
		JLabel nameLabel = new JLabel(text);
		nameLabel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));

		JPanel plotPanel = new JPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				drawPlot((Graphics2D) g, getWidth(), getHeight());
			}
		};
		plotPanel.setBackground(Color.WHITE);

		getContentPane().add(nameLabel, BorderLayout.NORTH);
		getContentPane().add(plotPanel, BorderLayout.CENTER);
		setSize(500, 400);
		setVisible(true);
	}

	// the window from sample 0 to N-1 across, 0 to 1 up, with axis labels
	private void drawPlot(Graphics2D g, int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
		int left = 40, right = 15, top = 15, bottom = 30;
		int plotW = width - left - right, plotH = height - top - bottom;
		// The margins take 55 px across and 45 px down, so a panel narrower than 57 px or shorter
		// than 47 px draws nothing at all, not even the frame.
		if (plotW < 2 || plotH < 2) return;

		g.setColor(Color.LIGHT_GRAY);
		for (int i = 0; i <= 4; i++) {
			// Integer division places the five grid lines; for example, plotH 355 gives offsets 0,
			// 88, 177, 266 and 355.
			int y = top + plotH * i / 4;
			g.drawLine(left, y, left + plotW, y);
		}
		g.setColor(Color.BLACK);
		g.drawRect(left, top, plotW, plotH);
		g.drawString("1", left - 15, top + 5);
		g.drawString("0.5", left - 30, top + plotH / 2 + 5);
		g.drawString("0", left - 15, top + plotH + 5);
		g.drawString("0", left, top + plotH + 18);
		String end = String.valueOf(windowFunction.length - 1);
		// Right-aligned so the last sample index ends flush with the frame's right edge.
		g.drawString(end, left + plotW - g.getFontMetrics().stringWidth(end), top + plotH + 18);
		g.drawString("samples", left + plotW / 2 - 20, top + plotH + 18);

		// one point per pixel column (every sample when there are fewer samples than columns)
		int n = windowFunction.length;
		int points = Math.min(n, plotW + 1);
		Path2D.Double path = new Path2D.Double();
		for (int p = 0; p < points; p++) {
			// Rounds evenly spread positions to sample indices, so the first and last samples are
			// always drawn; for example, n 1000 and points 411 give index round(999/410) = 2 for p
			// = 1. The points == 1 test avoids dividing by zero.
			int i = (points == 1) ? 0 : (int) Math.round((double) p * (n - 1) / (points - 1));
			// x comes from the chosen sample index rather than from p, so each point sits at its
			// sample's true position. The n == 1 test puts a single sample at the left edge.
			double x = left + ((n == 1) ? 0.0 : (double) i * plotW / (n - 1));
			// A value of 1 lands on the top edge and 0 on the bottom edge.
			double y = top + plotH * (1.0 - windowFunction[i]);
			if (p == 0) path.moveTo(x, y);
			else path.lineTo(x, y);
		}
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(1.5f));
		g.draw(path);
	}
}
