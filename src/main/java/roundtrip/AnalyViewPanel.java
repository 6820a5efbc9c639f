package roundtrip;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.NumberFormat;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

 /**
  * The "View" panel: checkboxes and fields that choose what the analysis window shows, and the A
  * and fundamental frequencies used for notes and harmonics.
  */
 class AnalyViewPanel extends JPanel  {
	private static final long serialVersionUID = 1L;

	private JPanel ourPanel;
	
	private AnalysisParameters analysisParams;
	
	private LineBorder panelsBorder;
 	
    /**
     * FlowLayout holds only alignment and gaps, so this one instance lays out all four rows;
     * changing it changes them all.
     */
    private FlowLayout flowLayoutLeft = new FlowLayout(FlowLayout.LEFT);
    
    // number formatting - used for displays, not for input
    private NumberFormat decimalFormat;

    /**
     * Used to parse what the user types, in the default locale, so a comma locale reads "1,5" as
     * 1.5. parse reads only a leading number ("440abc" gives 440), and empty text throws.
     */
    private NumberFormat genFormat = NumberFormat.getInstance(Locale.getDefault());

    // Decay check box
    private JCheckBox decayShowBox = new JCheckBox("Decay");
    // tip for the Show Decay check box
    private String showDecayBoxTip = "Check to show the average and decay analysis.";
 
    // Spectrum Checkbox 
    private JCheckBox ftShowSpectrumBox = new JCheckBox("Spectrum");
    // tip for Show Spectrum
    private String ftShowSpectrumTip = "Show the spectrum diagram";
    
    // show Interpolated frequency bins checkbox
    private JCheckBox ftShowInterpBox = new JCheckBox("Interp.");
    private String ftShowInterpTip = "Show the interpolated frequency bins in the spectrum";
    
    // show Phase checkbox
    private JCheckBox ftShowPhaseBox = new JCheckBox("Phase");
    private String ftShowPhaseTip = "Show Phase diagram";

    // show musical notes check box
    private JCheckBox showNotesBox = new JCheckBox("Notes -");
    private String showNotesTip = "Show the musical notes in the spectrum";
    
    // temperament combo box - lists all our temperaments
    private JComboBox<String> temperamentBox = new JComboBox<String>();
    private String temperamentTip = "Select the temperament in which to show the frequencies of the notes";

    // label for the "A = " field
    private JLabel aLabel = new JLabel("A:");
    // the "A = " field; set frequency for scale of pitches in the spectrum 
    private JTextField aField = new JTextField();
    private String aTip = "Set the frequency of A for the notes";
    // "Hz" label for the A field 
    private JLabel aHzLabel = new JLabel("Hz");
    
 // show Harmonics checkbox
    private JCheckBox showHarmonicsBox = new JCheckBox("Harmonics");
    private String showHarmonicsTip = "Check to show the harmonics in the spectrum";
    // "from" label for the first harmonic
    private JLabel harmonicsFromLabel = new JLabel("from");
    private String harmonicsFromTip = "Set the frequency of the first harmonic (fundamental) in Hz";
   // harmonics from field
    private JTextField harmonicsFromField = new JTextField();
    // "Hz" label after the from field
    private JLabel harmonicsHzLabel = new JLabel("Hz");

    
    // show Input Panel checkbox
    private JCheckBox showInputBox = new JCheckBox("Input");
    private String showInputTip = "Show or hide the Input panel.";
    
    // separator label for the graphs
    private JLabel showInputSeparator = new JLabel("-");
    // show FFT Window check box
    private JCheckBox ftShowWindowBox = new JCheckBox("Window");
    private String ftShowWindowTip = "Show the window function - if none of window, frames, original and final are "
    		+ "selected, the input wave panel will not be shown";
    
    // show FFT Frames check box
    private JCheckBox ftShowFramesBox = new JCheckBox("Frames");
    private String ftShowFramesTip = "Show the frames of Averaged or STFT";
    
    // show FFT input wave Original check box
    private JCheckBox ftShowOriginalBox = new JCheckBox("Original");
    private String ftShowOriginalTip = "Show the original wave - if none of window, original and final are "
    		+ "selected, the input wave will not be shown";
    
    // show FFT input wave where final wave (after applying window)
    private JCheckBox ftShowFinalBox = new JCheckBox("Final");
  //show the final wave after applying the selected window
    private String ftShowFinalTip = "show the final wave after applying the selected window - if none of window, original"
    		+ " and final are selected, the input wave will not be shown";
    
    private static final double defaultA=440.0;
    private double freqA=defaultA;
    
    private static final double defaultFundamental = 256.0;
    private double fundamental = defaultFundamental;

    private Temperaments ourTemperaments; // set of predefined temperaments
    
    AnalyViewPanel(AnalysisParameters params) {
	analysisParams=params;
	// Kept so the anonymous listeners can parent their dialogs on this panel; inside them "this"
	// is the listener.
	ourPanel = this;
	
	// Displays use the default locale with at most 5 fraction digits and none forced; in an
	// English locale 440.0 shows as "440" and 256.125 as "256.125".
	decimalFormat = NumberFormat.getInstance(Locale.getDefault());
	decimalFormat.setMaximumFractionDigits(5);
	decimalFormat.setMinimumFractionDigits(0);
	// set up the fields
	
	// one border shared by the panels of this class
	panelsBorder = new LineBorder(Color.lightGray, 3);
	
	ourTemperaments = new Temperaments();
 	
	// Replaces the field's initial box before tool tips, adding and listeners, so all of those go
	// to the box that is shown.
	temperamentBox = new JComboBox<String>(ourTemperaments.getTemperamentNames());
	
	aField.setText(decimalFormat.format(defaultFundamental));
	harmonicsFromField.setText(decimalFormat.format(defaultFundamental));
	// set tool tips for the various elements
	showInputBox.setToolTipText(showInputTip);  
	decayShowBox.setToolTipText(showDecayBoxTip);
	ftShowWindowBox.setToolTipText(ftShowWindowTip); 
		ftShowFramesBox.setToolTipText(ftShowFramesTip); 
		ftShowOriginalBox.setToolTipText(ftShowOriginalTip);
		ftShowFinalBox.setToolTipText(ftShowFinalTip);
	ftShowSpectrumBox.setToolTipText(ftShowSpectrumTip);
		ftShowInterpBox.setToolTipText(ftShowInterpTip);
		ftShowPhaseBox.setToolTipText(ftShowPhaseTip);
		showNotesBox.setToolTipText(showNotesTip);
		temperamentBox.setToolTipText(temperamentTip);
		// only the A field gets the tool tip, not its labels
		aField.setToolTipText(aTip);
		showHarmonicsBox.setToolTipText(showHarmonicsTip);
		harmonicsFromField.setToolTipText(harmonicsFromTip);
		
		// configure the panels
		
		JPanel viewPanel1 = new JPanel(flowLayoutLeft);
		viewPanel1.add(decayShowBox);
		viewPanel1.add(ftShowSpectrumBox);
		viewPanel1.add(ftShowInterpBox);
		viewPanel1.add(ftShowPhaseBox);		

		JPanel viewPanel2 = new JPanel(flowLayoutLeft);
		viewPanel2.add(showNotesBox);
		viewPanel2.add(temperamentBox);
		viewPanel2.add(aLabel);
		viewPanel2.add(aField);
		viewPanel2.add(aHzLabel);
		
		JPanel viewPanel3 = new JPanel(flowLayoutLeft);
		viewPanel3.add(showHarmonicsBox);
		viewPanel3.add(harmonicsFromLabel);
		viewPanel3.add(harmonicsFromField);
		viewPanel3.add(harmonicsHzLabel);
		
		JPanel viewPanel4 = new JPanel(flowLayoutLeft);		
		viewPanel4.add(showInputBox);
		viewPanel4.add(showInputSeparator);
		viewPanel4.add(ftShowWindowBox);
		viewPanel4.add(ftShowFramesBox);
		viewPanel4.add(ftShowOriginalBox);
		viewPanel4.add(ftShowFinalBox);
		
		// Rows are stacked top to bottom in the order they are added below.
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		TitledBorder viewPanelTitle = new TitledBorder(panelsBorder, "View", 
				TitledBorder.LEFT, TitledBorder.TOP);
		this.setBorder(viewPanelTitle);
		this.add(viewPanel1);
		this.add(viewPanel2);
		this.add(viewPanel3);
		
		this.add(viewPanel4);
		
		// setSelected does not fire ActionListeners, and none are attached yet anyway, so the
		// enabled states are computed explicitly just below.
		decayShowBox.setSelected(false);
		ftShowSpectrumBox.setSelected(true);
		ftShowInterpBox.setSelected(true);
		ftShowPhaseBox.setSelected(false);
		showNotesBox.setSelected(false);
		showHarmonicsBox.setSelected(false);
		showInputBox.setSelected(true);	
		ftShowWindowBox.setSelected(true);
		ftShowFramesBox.setSelected(true);
		ftShowOriginalBox.setSelected(true);
		ftShowFinalBox.setSelected(true);
		
		// Order matters: the later calls settle the enabled state of the notes and harmonics
		// fields at start-up.
		enDisableNotesHarmonics();
		enDisableNotesFields(showNotesBox.isSelected());	
		enDisableHarmonicsFields(showHarmonicsBox.isSelected());
		
		decayShowBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			// A null analysis window means the panel is used on its own; only the controls'
    			// own state changes.
    			if(analysisParams.getAnalysisWindow() != null) {
    				// Panels are reconfigured first because the pan and zoom limits below depend
    				// on which panels are now shown.
    				analysisParams.getAnalysisWindow().configurePanels(true);
    				// next line need to recalc positions of the pan and zoom controls for decay wave panel
    				// if we show the decay panel.
    				analysisParams.getAnalysisWindow().getDecayInputPanel().getWavePanel().inputPanLimits();
    				// we've shown or hidden the panel.
    				analysisParams.getAnalysisWindow().repaint(); // force a refresh
    			} else {
    					// we're standing alone - nothing to do
    			}
    			
    		}
    	});
		
		ftShowSpectrumBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			if(analysisParams.getAnalysisWindow() != null) {
    				analysisParams.getAnalysisWindow().configurePanels(true);
    				// we've shown or hidden the panel.
    				analysisParams.getAnalysisWindow().repaint(); // force a refresh
    			} else {
    					// we're standing alone - nothing to do
    			}
    			// Runs with or without a window, so the Notes, Harmonics and Interp controls
    			// always follow the Spectrum box.
    			enDisableNotesHarmonics();
    		}
    	});
		
		ftShowInterpBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    				// Interpolation changes only what is drawn, so a repaint suffices without
    				// reconfiguring panels.
    				analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		ftShowPhaseBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    				analysisParams.getAnalysisWindow().configurePanels(true);
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		showNotesBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			enDisableNotesFields(showNotesBox.isSelected()); // enable or disable notes field according to show Notes box
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    				analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		temperamentBox.addActionListener(new ActionListener() {
	           @Override
	           public void actionPerformed(ActionEvent e) {
	        	   if(analysisParams.getAnalysisWindow() != null) {
	        		   // Standalone, the selection is not passed to ourTemperaments here, though
	        		   // getSelectedTemperament still reports it.
	        		   ourTemperaments.setTemperament(getSelectedTemperament());
	        		   analysisParams.getAnalysisWindow().repaint();
	        	   }
	           }
	   	});
		
		
		// This is the text shown at start-up, matching freqA's initial value of defaultA.
		aField.setText(decimalFormat.format(defaultA));
		aField.setColumns(4); // adjust the size
		
		aField.addFocusListener(new FocusListener(){
			@Override
            public  void focusGained(final FocusEvent event){
				// we handle select-all to handle automatic focus events due to loss of
				// focus, rather than user moves.
            	SwingUtilities.invokeLater(new Runnable(){
            		@Override
					public void run() {
            			JTextField field = (JTextField) event.getSource();
                		field.selectAll();
                	}
            	});
            }
            @Override
            public  void focusLost(FocusEvent   event){
            	// Temporary losses, e.g. switching windows, are ignored so no value is parsed and
            	// no dialog pops up.
            	if(event.isTemporary()) return; // temporary focus loss - noop
            	JTextField field = (JTextField) event.getSource();
            	// now extract the value
            	
            	boolean aOK = true;
            	Number tmp = 0;
            	double tmp2=defaultA;
            	try {
            		tmp = genFormat.parse(field.getText());
            	} catch(Exception ex) {
            		// we handled it. Can continue from here.
            		JOptionPane.showMessageDialog(ourPanel, "Invalid number in A");
            		// On a parse failure freqA keeps its previous value; the field keeps the
            		// rejected text.
            		aOK = false;
            	}
            	
            	
            	
            	if(aOK) {

            		tmp2=tmp.doubleValue();
            		
            		// Zero and negative values are rejected, leaving freqA unchanged.
            		if(tmp2 <= 0.0) {
            			JOptionPane.showMessageDialog(ourPanel, "A must be greater than 0");
            			aOK = false;
            		}
            	}
            	
            	if(aOK) {
            		// that's okay.  Got it.
            		freqA=tmp2;
            		// Keeps the temperaments' reference pitch in step with freqA.
            		ourTemperaments.setA(freqA);
            	}
            	
            	// Repaints even when the input was rejected.
            	if(analysisParams.getAnalysisWindow() != null) {
            		analysisParams.getAnalysisWindow().repaint();
            	}
            }
		});
		
		// show Harmonics buttons
		showHarmonicsBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			enDisableHarmonicsFields(showHarmonicsBox.isSelected());
    			if(analysisParams.getAnalysisWindow() != null) {
    				analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		harmonicsFromField.setText(decimalFormat.format(defaultFundamental));
		// Five columns fit values such as "256.5"; the A field uses four.
		harmonicsFromField.setColumns(5); // adjust the size
		
		harmonicsFromField.addFocusListener(new FocusListener(){
			@Override
            public  void focusGained(final FocusEvent event){
				// we handle select-all to handle automatic focus events due to loss of
				// focus, rather than user moves.
            	SwingUtilities.invokeLater(new Runnable(){
            		@Override
					public void run() {
            			JTextField field = (JTextField) event.getSource();
                		field.selectAll();
                	}
            	});
            }
            @Override
            public  void focusLost(FocusEvent   event){
            	if(event.isTemporary()) return; // temporary focus loss - noop
            	JTextField field = (JTextField) event.getSource();
            	// now extract the value
            	
            	boolean fundamentalOK = true;
            	Number tmp = 0;
            	double tmp2=defaultFundamental;
            	try {
            		tmp = genFormat.parse(field.getText());
            	} catch(Exception ex) {
            		
            		JOptionPane.showMessageDialog(ourPanel, "Invalid number in first Harmonic");
            		fundamentalOK = false;
            	}

            	if(fundamentalOK) {
            		tmp2=tmp.doubleValue();
            		
            		if(tmp2 <= 0.0) {
            			JOptionPane.showMessageDialog(ourPanel, "First Harmonic must be greater than 0");
            			fundamentalOK = false;
            		}
            	}
            	
            	if(fundamentalOK) {
            		// Unlike A, the fundamental is held only here; nothing else is updated.
            		fundamental = tmp2;
            	}
            	
            	if(analysisParams.getAnalysisWindow() != null) {
            		analysisParams.getAnalysisWindow().repaint();
            	}
            }
		});
		
		showInputBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    			analysisParams.getAnalysisWindow().configurePanels(true);
    			// Pan limits are recomputed after configurePanels, since showing or hiding input
    			// parts changes the wave panel's layout.
    			analysisParams.getAnalysisWindow().getFtInputPanel().getWavePanel().inputPanLimits(); // pan overlap
    			analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		ftShowWindowBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    			analysisParams.getAnalysisWindow().configurePanels(true);
    			analysisParams.getAnalysisWindow().getFtInputPanel().getWavePanel().inputPanLimits(); // pan overlap
    			analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		ftShowFramesBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    			analysisParams.getAnalysisWindow().configurePanels(true);
    			analysisParams.getAnalysisWindow().getFtInputPanel().getWavePanel().inputPanLimits(); // pan overlap
    			analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		ftShowOriginalBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    			analysisParams.getAnalysisWindow().configurePanels(true);
    			analysisParams.getAnalysisWindow().getFtInputPanel().getWavePanel().inputPanLimits(); // pan overlap
    			analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});
		
		ftShowFinalBox.addActionListener(new ActionListener() {
    		@Override
			public void actionPerformed(ActionEvent e) {
    			
    			if(analysisParams.getAnalysisWindow() != null) {
    			analysisParams.getAnalysisWindow().configurePanels(true);
    			analysisParams.getAnalysisWindow().getFtInputPanel().getWavePanel().inputPanLimits(); // pan overlap
    			analysisParams.getAnalysisWindow().repaint();
    			} else {
    					// we're standing alone - nothing to do
    			}
    		}
    	});

		
	}  // end of constructor

	private void enDisableNotesHarmonics() {
		// enable or disable the notes and harmonics controls according to the Spectrum box
		showNotesBox.setEnabled(ftShowSpectrumBox.isSelected()); // enable/disable spectrum notes checkbox
		enDisableNotesFields(showNotesBox.isSelected()); // enable/disable spectrum notes temperament box
		// The temperament and A controls are enabled only while both Spectrum and Notes are
		// checked.
		enDisableNotesFields(ftShowSpectrumBox.isSelected() && showNotesBox.isSelected());
		showHarmonicsBox.setEnabled(ftShowSpectrumBox.isSelected()); // enable/disable spectrum harmonics checkbox
		enDisableHarmonicsFields(showHarmonicsBox.isSelected()); // enable/disable spectrum harmonics text field
		// As with the notes fields, the From field needs both Spectrum and Harmonics checked.
		enDisableHarmonicsFields(ftShowSpectrumBox.isSelected() && showHarmonicsBox.isSelected());
		ftShowInterpBox.setEnabled(ftShowSpectrumBox.isSelected());

	}
	
	/**
	 * Enables or disables the temperament box, the A field and its two labels together.
	 */
	private void enDisableNotesFields(boolean enabled) {
		temperamentBox.setEnabled(enabled); // notes temperament box
		aLabel.setEnabled(enabled);
		aField.setEnabled(enabled); // A textfield
		aHzLabel.setEnabled(enabled);
		
	}
	private void enDisableHarmonicsFields(boolean enabled) {
		// enable or disable text field and labels for harmonics
		harmonicsFromLabel.setEnabled(enabled);
		harmonicsFromField.setEnabled(enabled);
		harmonicsHzLabel.setEnabled(enabled);
		
	}
	
	// return attributes
	
	public boolean getShowDecay() { return decayShowBox.isSelected(); }
	/**
	 * Setters only change the box; no listener runs, so the caller must call configurePanels and
	 * repaint on the analysis window itself.
	 */
	public void setShowDecay(boolean x) {  decayShowBox.setSelected(x); }
	
	// spectrum
	public  boolean getShowSpectrum() { return ftShowSpectrumBox.isSelected(); }
	 public  void setShowSpectrum(boolean x) {
		 ftShowSpectrumBox.setSelected(x);
		 enDisableNotesHarmonics();
	} // Fts -spectrum
	
	 public  boolean getShowInterp() { return ftShowInterpBox.isSelected(); }
	 public  void setShowInterp(boolean x) { ftShowInterpBox.setSelected(x);} // Fts - interpFreqBins
	 
	public  boolean getShowPhase() { return ftShowPhaseBox.isSelected(); }
	public  void setShowPhase(boolean x) { ftShowPhaseBox.setSelected(x);} // Fts - phase
	
	public  boolean getShowNotes() { return showNotesBox.isSelected(); }
	 /**
	  * Also re-derives the dependent enabled states from the Spectrum and Notes boxes.
	  */
	 public  void setShowNotes(boolean x) {
		 showNotesBox.setSelected(x);
		 enDisableNotesHarmonics();
	 }
	 
	/**
	 * Returns null when nothing is selected.
	 */
	public  String getSelectedTemperament() { return (String) temperamentBox.getSelectedItem();}
	public  void setSelectedTemperament(String t) {
		// Selecting an index fires the combo box's action listener, which also sets the
		// temperament when a window exists; the next line sets it in either case.
		temperamentBox.setSelectedIndex(ourTemperaments.getIndexOfTemperament(t));
		ourTemperaments.setTemperament(t);
	}
	public double getFreqA() { return freqA; }
	public void setFreqA(double a) {  
		// No range check here, unlike the A field's focus handler.
		freqA=a;
		ourTemperaments.setA(a);
		aField.setText(decimalFormat.format(a));
		} // spect A freq

	public boolean getShowHarmonics() {return showHarmonicsBox.isSelected();}
	/**
	 * Like setShowNotes, this also re-derives the enabled state of the From field and its labels.
	 */
	public void setShowHarmonics(boolean x) {showHarmonicsBox.setSelected(x); enDisableNotesHarmonics();} // show Harmonics in spectrum
	
	public double getFundamental() {return fundamental;}
	public void setFundamental(double f) {
		fundamental=f;
		// Like setFreqA, this shows the value in the default locale, as focusLost parses it.
		harmonicsFromField.setText(decimalFormat.format(f));
		}
	
	// set and get for Show Input Box
	public boolean getShowInput() { return showInputBox.isSelected(); }
	// display input panel
	public void setShowInput(boolean x) { showInputBox.setSelected(x); }
//set and get for Show FFT Input Window
	public boolean getShowWindow() {return ftShowWindowBox.isSelected();}
	public void setShowWindow(boolean x){ftShowWindowBox.setSelected(x);}
	//set and get for Show FFT Frames Box
	public boolean getShowFrames() {return ftShowFramesBox.isSelected();}
	public void setShowFrames(boolean x){ftShowFramesBox.setSelected(x);}
	
	public boolean getShowOriginal() { return ftShowOriginalBox.isSelected();}
	public void setShowOriginal(boolean x) {ftShowOriginalBox.setSelected(x); }
	
	public boolean getShowFinal(){ return ftShowFinalBox.isSelected();}
	public void setShowFinal(boolean x) {ftShowFinalBox.setSelected(x); }
	
	public Temperaments getTemperaments( ) { return ourTemperaments;}
}
