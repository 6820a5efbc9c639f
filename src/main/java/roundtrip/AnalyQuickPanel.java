package roundtrip;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * The "sync zoom" and "sync marks" boxes of an input wave panel. Ticking a box here ticks the same
 * box on the other input panel too, so both panels always agree.
 */
class AnalyQuickPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private AnalysisWindow win;

	// sync zoom check box
	private JCheckBox zoomSyncBox = new JCheckBox("sync zoom");
	private String zoomSyncTip = "Zoom and pan the FT input and the decay input together";

	// sync marks check box
	private JCheckBox markSyncBox = new JCheckBox("sync marks");
	private String markSyncTip = "Moving a mark on the FT input or the decay input moves it on the other as well";

	AnalyQuickPanel(AnalysisWindow win) {
		this.win = win;
		setLayout(new FlowLayout(FlowLayout.LEFT, 2, 0));
		zoomSyncBox.setToolTipText(zoomSyncTip);
		markSyncBox.setToolTipText(markSyncTip);
		add(zoomSyncBox);
		add(markSyncBox);

		// setSelected fires no action event, so setting the other panel's box does not come back
		zoomSyncBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean sync = zoomSyncBox.isSelected();
				AnalyQuickPanel.this.win.getFtInputPanel().getWavePanel().getQuickPanel().setZoomSync(sync);
				AnalyQuickPanel.this.win.getDecayInputPanel().getWavePanel().getQuickPanel().setZoomSync(sync);
			}
		});
		markSyncBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				boolean sync = markSyncBox.isSelected();
				AnalyQuickPanel.this.win.getFtInputPanel().getWavePanel().getQuickPanel().setMarksSync(sync);
				AnalyQuickPanel.this.win.getDecayInputPanel().getWavePanel().getQuickPanel().setMarksSync(sync);
			}
		});
	}

	boolean isZoomSynced() { return zoomSyncBox.isSelected(); }
	boolean isMarkSynced() { return markSyncBox.isSelected(); }
	void setZoomSync(boolean s) { zoomSyncBox.setSelected(s); }
	void setMarksSync(boolean s) { markSyncBox.setSelected(s); }
}
