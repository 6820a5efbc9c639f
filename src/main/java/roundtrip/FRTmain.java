package roundtrip;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

/**
 * The start: a main window with the Analysis tab (the analysis control panel) and the Synthesis
 * tab.
 */
public class FRTmain extends JFrame {
	private static final long serialVersionUID = 1L;

	private JTabbedPane tabbedPane = new JTabbedPane();
	private AnalysisParameters analysisParams;
	private SynthesisParameters synthParams;

	public static void main(String[] args) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new FRTmain().setVisible(true);
			}
		});
	}

	FRTmain() {
		super("Fourier Analysis and Synthesis");
		// the analysis panel first: synthesis reaches it through getAnalysisParams()
		analysisParams = new AnalysisParameters(this);
		tabbedPane.addTab("Analysis", analysisParams);
		synthParams = new SynthesisParameters(this);
		tabbedPane.addTab("Synthesis", synthParams);
		add(tabbedPane);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();

		// the analysis panel is tall and scrolls itself: keep the window on the screen
		Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension size = getSize();
		setSize(Math.min(size.width, screen.width), Math.min(size.height, screen.height));
		setLocation(screen.x, screen.y);
	}

	AnalysisParameters getAnalysisParams() { return analysisParams; }

	SynthesisParameters getSynthParams() { return synthParams; }

	void showAnalysisTab() { tabbedPane.setSelectedComponent(analysisParams); }

	void showSynthesisTab() { tabbedPane.setSelectedComponent(synthParams); }
}
