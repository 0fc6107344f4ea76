/*
 * Edits the settings file for a batch job that processes time-lapse bead and cell images, through
 * an ImageJ dialog. run finds the settings file in the ImageJ plugins folder, readData pulls one
 * value per line from it, and setData parses those values into fields or falls back to defaults.
 * showDialog builds the dialog, lays it out, waits for the user and writes every value back in the
 * same line order. While the dialog is open, dialogItemChanged, mouseWheelMoved and focusLost keep
 * sliders consistent, show or hide step sub-options and check the three path fields, and
 * mouseClicked opens help pages from the question-mark icons. The component arrays filled in
 * showDialog are looked up by position, so every listener depends on the exact order in which
 * dialog items are added.
 */
import ij.IJ;
import ij.ImagePlus;
import ij.gui.DialogListener;
import ij.gui.GenericDialog;
import ij.gui.ImagePanel;
import ij.gui.NonBlockingGenericDialog;
import ij.plugin.PlugIn;
import ij.util.Tools;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Arrays;
import java.util.Vector;

/**
 * One instance serves as the plugin, the dialog listener and the focus, mouse and wheel listener
 * for its own components, so all handlers share the fields below.
 */
public class create_job implements PlugIn, DialogListener, FocusListener, MouseListener, MouseWheelListener{
	/**
	 * Full path of the settings file, set in run and used both as the read source and as the write
	 * target in showDialog.
	 */
	String config_file;
	
	//GUI 
	NonBlockingGenericDialog					gd;        	
	URL 									url = null;
	Image 									icon = null;
	Image 									image = null;
	ImagePlus 								imp;
	java.awt.Component 						comp;
	GridBagLayout 							grid; GridBagConstraints cst;
	Vector									TextFields;
	/**
	 * Validity flags for the folder, sequence and reference fields; dialogItemChanged returns true
	 * only when all three are true.
	 */
	boolean									boFolder, boFile1, boFile2;
	String									folder, file1, file2, str;
	/**
	 * Base address for every help page and manual that mouseClicked and showAbout open.
	 */
	String 									linkRoot = "http://plugins.example/";
	String									helpURL, helpMacro;
	TextField								tfFolder, tfFile1, tfFile2;
	boolean									underscrore = true;
	/**
	 * Because underscrore is true this is "_-_", the joiner placed between the data folder name
	 * and "Reference" when locating the reference folder.
	 */
	String									link = (underscrore)? "_-_" : " - ";

	//global variables
	boolean 									debug;
	/**
	 * Not shown in the dialog; the value loaded by setData, or its default, is written back
	 * unchanged.
	 */
	double									camera_pixel_size;
	int 										objective_magnification;
	int 										slices;
	int 										frames;
	int 										frames_begin;
	int 										cells_number;
	/**
	 * Bit mask built just before writing: 1 for Beads1, 2 for Beads2, so both checked gives 3.
	 */
	int 										beads;
	/**
	 * Bit mask: 1, 2 and 4 mark Ch1 to Ch3, and 16, 32 and 64 mark Kurto1 to Kurto3. For example
	 * Ch1, Ch3 and Kurto2 give 1+4+32 = 37.
	 */
	int 										ch;
	int										image_chosen;
	boolean									beads1, beads2;
	boolean									ch1, ch2, ch3;
	boolean									mod1=false, mod2=false, mod3=false;

	//steps variables
	boolean									cells_images;
	boolean									beads_reference_images, beads_sequence_images;
	boolean									traction_force;
	boolean									traction_high_force;
	boolean									cells_analysis;
	boolean									FA_segmentation;
	boolean									traction_force_applied_on_FA;
	boolean									beads_reference_images_find_focused_slices, beads_sequence_images_find_focused_slices;
	boolean									traction_high_enhance_constrast;
	/**
	 * Start and end folder numbers for each step; the dialog sliders run from 1 to cells_number,
	 * and the listener keeps each start no larger than its end.
	 */
	int								cells_starting_folder, cells_ending_folder;
	int								beads_reference_starting_folder, beads_reference_ending_folder, beads_sequence_starting_folder, beads_sequence_ending_folder;
	int								traction_starting_folder, traction_ending_folder;
	int								traction_high_starting_folder, traction_high_ending_folder;
	int								cells_analysis_starting_folder, cells_analysis_ending_folder;
	int								FA_segmentation_starting_folder, FA_segmentation_ending_folder;
	int								traction_applied_on_FA_starting_folder, traction_applied_on_FA_ending_folder;

	Button									okButton;
	/**
	 * Eleven question-mark icons, one per help topic, all showing the same image.
	 */
	ImagePanel[]							imagePanels;
	/**
	 * All dialog components in the order they were added; the numeric ranges used to hide or show
	 * step sub-options are positions in this array, so adding or removing any dialog item shifts
	 * them.
	 */
	Component[] dlgItems;
	/**
	 * Checkboxes in the order added, from Debug at 0 to Traction_force_applied_on_FA at 32;
	 * listeners refer to them by these positions.
	 */
	Checkbox[] checkboxes;
	Choice[] choices;
	/**
	 * Sliders in the order added: 0 cells, 1 slices, 2 frames, 3 frames begin, 4 image chosen,
	 * then start and end pairs at 5 and 6 up to 19 and 20.
	 */
	Scrollbar[] scrollbars;
	/**
	 * Numeric text fields paired with the sliders at the same index.
	 */
	TextField[] scrollTFds;
	
	//forces calculations
	static private int 						numberCh;
	/**
	 * Labels for the channel-count choice; the selected index plus one is numberCh.
	 */
	static private String[]					numberChText = {"1","2","3"};
	static private  String 					E;
	static private int						EIndex;
	/**
	 * The selected string, leading spaces included, is saved as E, and on reload it must match an
	 * entry exactly or index 1 is used.
	 */
	static private String[] 				EArray = {"  1500", "  4000", "  7000", "10000", "17000"};
	static private double							precisionForLambda;
	static private String							precisionForLambdaAsText;
	static private int								precisionForLambdaIndex;
	/**
	 * Labels for the precision choice; each index matches the value at the same index in
	 * precisionForLambdaValues.
	 */
	static private String[]							precisionForLambdaArray = {"0.5", "0.1", "0.05", "0.01", "0.005", "0.001", "0.0005", "0.0001"};
	static private double[]							precisionForLambdaValues = {0.5, 0.1, 0.05, 0.01, 0.005, 0.001, 0.0005, 0.0001};
	boolean									traction_force_alignment, traction_force_alignment_make, traction_force_alignment_crop, traction_force_calculation, piv_calculation, lambda_calculation, force_calculation, force_superposition;
	boolean 								high_piv_calculation, particle_tracker;
	boolean									cells_segmentation, cells_selection, force_integration;
	
	/**
	 * Scratch value for the mouse wheel handler.
	 */
	int										val;
	/**
	 * Shared loop counter used by setData, showDialog and the folder scan in dialogItemChanged;
	 * the scan reads its final value to tell whether a match was found.
	 */
	int 									i;
	File									file;
	String[] 								list;
	/**
	 * One column shift per checkbox, 33 in all, applied in showDialog. For example entry 2
	 * (Beads2) moves one column right and, with yOffset entry 2 of -1, one row up, so it sits
	 * beside Beads1.
	 */
	int[] 									xOffset 		= {0, 0, 1, 0, 1, 2, 0, 1, 2,                   0, 0, 2,                            0, 2,                            0, 2,                      3, 3, 2, 3, 3, 3,     3,                  0, 2, 2, 2,                     0, 2, 2, 2,                     0, 0}; 
	/**
	 * Row shifts for the same 33 checkboxes, read at the same index as xOffset.
	 */
	int[] 									yOffset 		= {-6, 0, -1, 0, -1, -2, 0, -1, -2,                   0, 0, -1,                           0, -1,                           0, -2,                  -3,-3,-3,-4,-4,-4,                 -4,                  0, -1, -3, -2,                      0, -1, -2, -2,                      0, 0}; 

	
	/**
	 * Entry point: "about" shows only the about box; otherwise the settings are loaded, edited and
	 * saved.
	 */
	public void run(String arg) {

		try {
			// A missing resource makes getResource return null, and the dialog is then shown
			// without a custom icon unless the call throws.
			url = this.getClass().getResource("/image/JEasyTFM.ico");
			icon = Toolkit.getDefaultToolkit().getImage(url);
		} catch (Exception e) {IJ.showMessage("Loading the icon image", "The icon image \"/image/JEasyTFM.ico\" could not be found!");}

		if (arg.equals("about")) {showAbout(); return;}
		// Stops when the running ImageJ is older than the version this dialog requires.
		if (IJ.versionLessThan("1.53d")) return;
		config_file = IJ.getDirectory("plugins") + "JEasyTFM.txt";
		// setData's result tells showDialog whether a complete settings file was loaded, which
		// decides whether OK starts enabled.
		if (!showDialog(setData(readData(config_file)))) return;
	}

	/**
	 * Returns the value column of the settings file, one entry per line; when the file does not
	 * exist it returns the one-element array {"false"}, whose length makes setData use defaults.
	 */
	private String[] readData(String path) {
		String[] Ar = {"false"};
		file = new File(path);
		if (file.exists()){
			try{
				String[] lines = Tools.split(IJ.openAsString(path),"\n");
				Ar = new String[lines.length];
				// Each line is "name<TAB>value" and only the part after the first tab is kept; a
				// line without a tab throws here and the exception is swallowed.
				for (int i=0; i!=lines.length; i++) Ar[i] = Tools.split(lines[i],"\t")[1];
			}catch(Exception e){}
		}
		return Ar;
	}

	/**
	 * Fills every field from the 56 loaded values and returns true, or sets defaults and returns
	 * false.
	 */
	private boolean setData(String[] Ar) {
		// Any count other than 56 counts as missing; the read order below must match the write
		// order in showDialog line for line.
		if(Ar.length==56){ 
		i = 0;
		// The index advances once per read, so the statement order is the file order.
		camera_pixel_size         = Double.parseDouble(Ar[i++]);
		objective_magnification   = Integer.parseInt  (Ar[i++]);
		debug                     = Boolean.parseBoolean(Ar[i++]);
		folder                    = Ar[i++];
		file1                     = Ar[i++];
		file2                     = Ar[i++];
		cells_number              = Integer.parseInt  (Ar[i++]);
		slices                    = Integer.parseInt  (Ar[i++]);
		frames                    = Integer.parseInt  (Ar[i++]);
		frames_begin              = Integer.parseInt  (Ar[i++]);
		beads                     = Integer.parseInt  (Ar[i++]);
		ch                        = Integer.parseInt  (Ar[i++]);
		numberCh                  = Integer.parseInt  (Ar[i++]);
		E                         =                    Ar[i++] ;
		precisionForLambdaAsText  =                    Ar[i++] ;

		cells_images              = Boolean.parseBoolean  (Ar[i++]);
		image_chosen 			  = Integer.parseInt  (Ar[i++]);
		cells_starting_folder     = Integer.parseInt  (Ar[i++]);
		cells_ending_folder       = Integer.parseInt  (Ar[i++]);
		beads_reference_images                     = Boolean.parseBoolean  (Ar[i++]);
		beads_reference_images_find_focused_slices = Boolean.parseBoolean  (Ar[i++]);
		beads_reference_starting_folder            = Integer.parseInt  (Ar[i++]);
		beads_reference_ending_folder              = Integer.parseInt  (Ar[i++]);
		beads_sequence_images                      = Boolean.parseBoolean  (Ar[i++]);
		beads_sequence_images_find_focused_slices  = Boolean.parseBoolean  (Ar[i++]);
		beads_sequence_starting_folder             = Integer.parseInt  (Ar[i++]);
		beads_sequence_ending_folder               = Integer.parseInt  (Ar[i++]);
		traction_force            = Boolean.parseBoolean  (Ar[i++]);
		traction_starting_folder  = Integer.parseInt  (Ar[i++]);
		traction_ending_folder    = Integer.parseInt  (Ar[i++]);
		traction_force_alignment  = Boolean.parseBoolean  (Ar[i++]);	
		traction_force_alignment_make  = Boolean.parseBoolean  (Ar[i++]);	
		traction_force_alignment_crop  = Boolean.parseBoolean  (Ar[i++]);	
		traction_force_calculation = Boolean.parseBoolean  (Ar[i++]);	
		piv_calculation            = Boolean.parseBoolean  (Ar[i++]);	
		lambda_calculation         = Boolean.parseBoolean  (Ar[i++]);	
		force_calculation          = Boolean.parseBoolean  (Ar[i++]);	
		force_superposition        = Boolean.parseBoolean  (Ar[i++]);	

		cells_analysis                                  = Boolean.parseBoolean  (Ar[i++]);
		cells_analysis_starting_folder                  = Integer.parseInt  (Ar[i++]);
		cells_analysis_ending_folder                    = Integer.parseInt  (Ar[i++]);
		cells_segmentation                              = Boolean.parseBoolean  (Ar[i++]);	
		cells_selection                                 = Boolean.parseBoolean  (Ar[i++]);	
		force_integration                               = Boolean.parseBoolean  (Ar[i++]);	
		
		traction_high_force                             = Boolean.parseBoolean  (Ar[i++]);
		traction_high_enhance_constrast                 = Boolean.parseBoolean  (Ar[i++]);
		traction_high_starting_folder             		= Integer.parseInt  (Ar[i++]);
		traction_high_ending_folder               		= Integer.parseInt  (Ar[i++]);
		high_piv_calculation            				= Boolean.parseBoolean  (Ar[i++]);
		particle_tracker            					= Boolean.parseBoolean  (Ar[i++]);

		FA_segmentation             					= Boolean.parseBoolean  (Ar[i++]);
		FA_segmentation_starting_folder             	= Integer.parseInt  (Ar[i++]);
		FA_segmentation_ending_folder               	= Integer.parseInt  (Ar[i++]);
		traction_force_applied_on_FA             		= Boolean.parseBoolean  (Ar[i++]);
		traction_applied_on_FA_starting_folder          = Integer.parseInt  (Ar[i++]);
		traction_applied_on_FA_ending_folder            = Integer.parseInt  (Ar[i++]);
		
		// Splits the saved masks back into checkbox states; channel 37, for example, gives ch1,
		// ch3 and mod2 true.
		beads1 = (beads&1)!=0;
		beads2 = (beads&2)!=0;
		ch1 = (ch&1)!=0;
		ch2 = (ch&2)!=0;
		ch3 = (ch&4)!=0;
		mod1 = (ch&16)!=0;
		mod2 = (ch&32)!=0;
		mod3 = (ch&64)!=0;
		

		// An unknown Young's modulus string falls back to index 1.
		EIndex = (Arrays.asList(EArray).indexOf(E))>=0 ? Arrays.asList(EArray).indexOf(E) : 1;
		// Exact double comparison against the value table; a value not in the table gives -1.
		precisionForLambdaIndex = getIndex(precisionForLambdaValues, Double.parseDouble(precisionForLambdaAsText));
		
		// Both replacements together make separators match the current system, so "C:/data\run1"
		// on a backslash system becomes "C:\data\run1".
		folder        = folder.replace("/", File.separator);  //normalize all "/" to the system file separator
		folder        = folder.replace("\\", File.separator); //normalize all "\" to the system file separator
		}
		else{
			// Placeholder texts fill the path fields until a folder is dropped or typed in; the
			// folder check in dialogItemChanged then replaces the two file fields.
			folder = "**** Please Drag&Drop here the folder where you saved your temporal images ****";
			file1  = "This field will be automatically filled out upon selection of the \"Data folder\" field ";
			file2  = "This field will be automatically filled out upon selection of the \"Data folder\" field ";
			camera_pixel_size       = 6.50;
			objective_magnification = 60;
			EIndex					= 4;
			precisionForLambdaIndex = 1;
			precisionForLambda		= 0.001;
			cells_number            = 30;
			slices                  = 14;
			frames                  = 48;
			numberCh 				= 1;
			frames_begin     		= 1;
			cells_starting_folder   = 19;
			cells_ending_folder     = 19;
			beads_reference_starting_folder = 19;
			beads_reference_ending_folder   = 19;
			beads_sequence_starting_folder  = 19;
			beads_sequence_ending_folder    = 19;
			traction_starting_folder = 19;
			traction_ending_folder  = 19;
			traction_high_starting_folder = 1;
			traction_high_ending_folder  = 10;

			cells_analysis_starting_folder = 1;
			cells_analysis_ending_folder  = 10;
			FA_segmentation_starting_folder = 1;
			FA_segmentation_ending_folder  = 10;
			traction_applied_on_FA_starting_folder  = 1;
			traction_applied_on_FA_ending_folder  = 10;
			
			debug 			   		= false;
			cells_images   			= true;
			beads_reference_images	= true;
			beads_sequence_images 	= true;
			traction_force			= true;
			traction_force_alignment         = true;	
			traction_force_alignment_make    = true;
			traction_force_alignment_crop    = true;
			traction_force_calculation       = true;	
			piv_calculation                  = true;	
			lambda_calculation               = true;	
			force_calculation                = true;	
			force_superposition              = true;	
			cells_analysis         = false;
			cells_segmentation     = false;
			cells_selection        = false;
			force_integration      = false;
			traction_high_force    = false;
			traction_high_enhance_constrast    = false;
			high_piv_calculation   = false;
			particle_tracker       = false;
			FA_segmentation        = false;
			traction_force_applied_on_FA    = false;

			// False makes showDialog start with the folder field highlighted and OK disabled.
			return false;
		}
		return true;
		}

	/**
	 * Linear search with exact equality; returns the first matching index or -1.
	 */
	private int getIndex(double[] Ar, double x) {
		for (int i=0; i!=Ar.length; i++)
			if (x==Ar[i]) return i;
		return -1;
	}


	/**
	 * Builds the dialog, reads the user's choices after it closes and writes them to config_file;
	 * returns false on cancel or on a write error.
	 */
	private boolean showDialog(boolean defaultCheck) {
		gd = new NonBlockingGenericDialog("JEasyTFM - Create job");
		gd.setIconImage(icon);
		
		try {//create an ImagePlus instance of the question mark image
			url = this.getClass().getResource("/image/question-button-icon.png");
			image = Toolkit.getDefaultToolkit().getImage(url);
			// The same ImagePlus backs all eleven help panels.
			imp = new ImagePlus("Error message", image);
		} catch (Exception e) {IJ.showMessage("Loading the insert image", "The image \"/image/question-button-icon.png\" could not be found!");}

		//create the 11 icon image Panels
		imagePanels = new ImagePanel[11];
		i = 0;
		while(i!=imagePanels.length){
			imagePanels[i] = new ImagePanel(imp);
			// Each panel reports clicks to this object so mouseClicked can map it to a help
			// anchor.
			imagePanels[i].addMouseListener(this);
			i++;
		}

		//show dialogBox
		gd.addDirectoryField("Data_folder", folder, 82); 
		gd.addPanel(imagePanels[0]);
		gd.addFileField("Sequence images", file1, 82); 
		gd.addPanel(imagePanels[1]);
		gd.addFileField("Reference images", file2, 82); 
		gd.addPanel(imagePanels[2]);
		gd.addCheckbox("Debug", debug);
		gd.addSlider("Number_of_acquired_cells", 1, 30, cells_number);
		gd.addSlider("Slices", 1, 60, slices);
		// The Frames_begin maximum uses the loaded frames count here; dialogItemChanged updates it
		// when Frames changes.
		gd.addSlider("Frames", 1, 200, frames); gd.addToSameRow(); gd.addSlider("Frames_begin", 1, frames, frames_begin);
		
		gd.addCheckbox("Beads1", beads1);
		gd.addCheckbox("Beads2", beads2);
		gd.addCheckbox("Ch1", ch1);
		gd.addCheckbox("Ch2", ch2);
		gd.addCheckbox("Ch3", ch3);
		// numberCh runs from 1 to 3, so subtracting one gives the matching label.
		gd.addChoice("______________________Number of Ch", numberChText, numberChText[numberCh-1]);
		
		gd.addCheckbox("Kurto1", mod1);
		gd.addCheckbox("Kurto2", mod2);
		gd.addCheckbox("Kurto3", mod3);


		gd.addChoice("Young's_modulus_(Pa)", EArray, EArray[EIndex]); 
		gd.addToSameRow(); gd.addChoice("Precision_for_the_regularization_factor_calculation_(Pa)", precisionForLambdaArray, precisionForLambdaArray[precisionForLambdaIndex]);

		//steps
		gd.addCheckbox("Cells_images", cells_images); gd.addToSameRow();gd.addPanel(imagePanels[3]); 
		// The range starts at 0 and ends at the current slice count; later changes to Slices raise
		// or lower this maximum.
		gd.addSlider("Image_chosen_from_slices", 0, slices, image_chosen);
		// Every start and end slider is capped by the number of cells, and the cells slider later
		// resets these caps.
		gd.addSlider("                Cells_starting_folder", 1, cells_number, cells_starting_folder);    gd.addSlider("                Cells_ending_folder",      1, cells_number, cells_ending_folder);

		gd.addCheckbox("Beads_reference_images", beads_reference_images); gd.addToSameRow();gd.addPanel(imagePanels[4]); 
		gd.addCheckbox("Beads_reference_images_find_focused_slices", beads_reference_images_find_focused_slices);
		gd.addSlider("                Beads_reference_starting_folder", 1, cells_number, beads_reference_starting_folder); gd.addSlider("                Beads_reference_ending_folder", 1, cells_number, beads_reference_ending_folder);

		gd.addCheckbox("Beads_sequence_images", beads_sequence_images); gd.addToSameRow();gd.addPanel(imagePanels[5]); 
		gd.addCheckbox("Beads_sequence_images_find_focused_slices", beads_sequence_images_find_focused_slices);
		gd.addSlider("                Beads_sequence_starting_folder", 1, cells_number, beads_sequence_starting_folder);   gd.addSlider("                Beads_sequence_ending_folder", 1, cells_number, beads_sequence_ending_folder);
			
		gd.addCheckbox("Traction_force", traction_force);  gd.addToSameRow();gd.addPanel(imagePanels[6]); 
		gd.addSlider("                Traction_starting_folder", 1, cells_number, traction_starting_folder);              gd.addSlider("                Traction_ending_folder", 1, cells_number, traction_ending_folder);

		gd.addCheckbox("Traction_force_alignment", traction_force_alignment);
		gd.addCheckbox("Alignment_make", traction_force_alignment_make);
		gd.addCheckbox("Alignment_crop", traction_force_alignment_crop); 
		gd.addCheckbox("Traction_force_calculation", traction_force_calculation);
		gd.addCheckbox("PIV__________calculation", piv_calculation);
		gd.addCheckbox("Lambda_calculation", lambda_calculation);
		gd.addCheckbox("Force______calculation", force_calculation);
		gd.addCheckbox("Force_superposition", force_superposition);

		gd.addCheckbox("Cells_analysis", cells_analysis); gd.addToSameRow();gd.addPanel(imagePanels[7]); 
		gd.addSlider("                Cells_analysis_starting_folder", 1, cells_number, cells_analysis_starting_folder);    gd.addSlider("                Cells_analysis_ending_folder", 1, cells_number, cells_analysis_ending_folder);
		gd.addCheckbox("cells_segmentation", cells_segmentation);
		gd.addCheckbox("Cells_selection_(manual_user_step)", cells_selection);
		gd.addCheckbox("Force_integration", force_integration);
		
		gd.addCheckbox("Traction_high_force", traction_high_force); gd.addToSameRow();gd.addPanel(imagePanels[8]); 
		gd.addCheckbox("Traction_high_enhance_constrast", traction_high_enhance_constrast);
		gd.addSlider("                Traction_high_starting_folder", 1, cells_number, traction_high_starting_folder);    gd.addSlider("                Traction_high_ending_folder", 1, cells_number, traction_high_ending_folder);
		gd.addCheckbox("High_PIV_calculation", high_piv_calculation);
		gd.addCheckbox("Particle_tracker", particle_tracker);

		gd.addCheckbox("FA_segmentation_(manual_user_step)", FA_segmentation); gd.addToSameRow();gd.addPanel(imagePanels[9]); 
		gd.addSlider("                FA_segmentation_starting_folder", 1, cells_number, FA_segmentation_starting_folder);    gd.addSlider("                FA_segmentation_ending_folder", 1, cells_number, FA_segmentation_ending_folder);
		gd.addCheckbox("Traction_force_applied_on_FA", traction_force_applied_on_FA); gd.addToSameRow(); gd.addPanel(imagePanels[10]); 
		gd.addSlider("                Traction_applied_on_FA_starting_folder", 1, cells_number, traction_applied_on_FA_starting_folder); gd.addSlider("                Traction_applied_on_FA_ending_folder", 1, cells_number, traction_applied_on_FA_ending_folder);
		
		// OK both saves the file and closes the dialog.
		gd.setOKLabel("Generate file and Exit");

		// These arrays are taken once, after all items exist, so positions match the add order
		// above.
		checkboxes = (Checkbox[]) gd.getCheckboxes().toArray(new Checkbox[gd.getCheckboxes().size()]);
		choices = (Choice[]) gd.getChoices().toArray(new Choice[gd.getChoices().size()]);
		scrollbars = (Scrollbar[]) gd.getSliders().toArray(new Scrollbar[gd.getSliders().size()]);
		scrollTFds = (TextField[]) gd.getNumericFields().toArray(new TextField[gd.getNumericFields().size()]);
		
		grid = (GridBagLayout)gd.getLayout();
		// Moves each checkbox by its xOffset and yOffset entry to pack related options into shared
		// rows.
		i =0;  while(i!=xOffset.length)	{cst = grid.getConstraints(checkboxes[i]); cst.gridx = cst.gridx+xOffset[i]; cst.gridy = cst.gridy+yOffset[i]; grid.setConstraints(checkboxes[i], cst); i++;}

		// The three string fields are the data folder, sequence images and reference images
		// fields, in that order.
		TextFields = gd.getStringFields();
		tfFolder = (TextField)TextFields.elementAt(0);
		tfFile1 = (TextField)TextFields.elementAt(1);
		tfFile2 = (TextField)TextFields.elementAt(2);

		
		// Assumes sliders and numeric fields come back in the same order, so index i pairs a
		// slider with its own text field.
		for(int i = 0;  i < scrollbars.length;i++){
			scrollbars[i].addMouseWheelListener(this);
			scrollTFds[i].addMouseWheelListener(this);
			scrollbars[i].addFocusListener(this);
			scrollTFds[i].addFocusListener(this);
		}
		
		//all the components of the dialog
		dlgItems = gd.getComponents();
		
		// The first button returned is taken as OK, which is enabled or disabled below.
		okButton = gd.getButtons()[0];		
		// A complete settings file means the saved paths are assumed valid and OK starts enabled.
		if(defaultCheck){		                  							  
			boFolder = true;
			boFile1  = true;
			boFile2  = true;
		}
		else{
			// Without saved settings the folder field is marked and OK stays disabled until
			// dialogItemChanged validates a folder.
			tfFolder.setBackground(java.awt.Color.GREEN);
			boFolder = false;
			boFile1  = false;
			boFile2  = false;
			okButton.setEnabled(false);
		}
		
		//reposition the help icons and some components
	    cst = grid.getConstraints(dlgItems[2]); cst.gridx = cst.gridx+4; cst.gridy=cst.gridy-1; grid.setConstraints(dlgItems[2], cst);
	    cst = grid.getConstraints(dlgItems[5]); cst.gridx = cst.gridx+4; cst.gridy=cst.gridy-1; grid.setConstraints(dlgItems[5], cst);
	    cst = grid.getConstraints(dlgItems[8]); cst.gridx = cst.gridx+4; cst.gridy=cst.gridy-1; grid.setConstraints(dlgItems[8], cst);
	    
	    // The same kind of shift for positions 23 and 24, this time three rows up.
	    cst = grid.getConstraints(dlgItems[23]); cst.gridx = cst.gridx+2; cst.gridy=cst.gridy-3; grid.setConstraints(dlgItems[23], cst); 
	    cst = grid.getConstraints(dlgItems[24]); cst.gridx = cst.gridx+4; cst.gridy=cst.gridy-3; grid.setConstraints(dlgItems[24], cst);

	    // The same kind of shift for positions 34 and 35, one row up.
	    cst = grid.getConstraints(dlgItems[34]); cst.gridx = cst.gridx+2; cst.gridy=cst.gridy-1; grid.setConstraints(dlgItems[34], cst); 
	    cst = grid.getConstraints(dlgItems[35]); cst.gridx = cst.gridx+4; cst.gridy=cst.gridy-1; grid.setConstraints(dlgItems[35], cst);

		//1 channel
		if(choices[0].getSelectedIndex()==0){
			if(!checkboxes[4].getState() && !checkboxes[5].getState()){
				checkboxes[4].setVisible(false); 
			}
			if(!checkboxes[5].getState()){
				checkboxes[5].setVisible(false); 
			}
		}

		//2 channels
		if(choices[0].getSelectedIndex()==1){
			if(!checkboxes[5].getState()){
				checkboxes[5].setVisible(false); 
			}
		}
		
		//steps
		checkboxes[6].setVisible(checkboxes[3].getState());
		checkboxes[7].setVisible(checkboxes[4].getState());
		checkboxes[8].setVisible(checkboxes[5].getState());
		// Each unchecked step hides its sub-items; the start and end bounds are positions in
		// dlgItems, matching the ranges used in dialogItemChanged.
		if(!checkboxes[9].getState()) for(int i=34; i<40; i++) dlgItems[i].setVisible(false); 
		if(!checkboxes[10].getState())for(int i=42; i<47; i++) dlgItems[i].setVisible(false);  
		if(!checkboxes[12].getState())for(int i=49; i<54; i++) dlgItems[i].setVisible(false); 
		if(!checkboxes[14].getState())for(int i=56; i<68; i++) dlgItems[i].setVisible(false); 
		// When alignment is off, its two sub-items are hidden and checkboxes 16 to 22 move up a
		// row to close the gap; dialogItemChanged undoes this when alignment is turned on.
		if(!checkboxes[15].getState()){
			for(int i=61; i<63; i++) dlgItems[i].setVisible(false);                      
			for(int i=16; i!=23; i++){cst = grid.getConstraints(checkboxes[i]); cst.gridy=cst.gridy-1; grid.setConstraints(checkboxes[i], cst);}
		}  
		if(!checkboxes[18].getState())for(int i=64; i<68; i++) dlgItems[i].setVisible(false); 
		if(!checkboxes[23].getState())for(int i=70; i<77; i++) dlgItems[i].setVisible(false);	
		if(!checkboxes[27].getState())for(int i=79; i<86; i++) dlgItems[i].setVisible(false);
		if(!checkboxes[31].getState())for(int i=88; i<92; i++) dlgItems[i].setVisible(false);
		if(!checkboxes[32].getState())for(int i=94; i<98; i++) dlgItems[i].setVisible(false);

		// The initial hiding and layout changes are done before the listener is registered and the
		// dialog is shown.
		gd.pack();
		gd.addDialogListener(this);
		// Returns once the dialog is closed, by OK or cancel.
		gd.showDialog();

		//if cancel
		if (gd.wasCanceled()) return false;
		
		//create the return dialog parameters
		debug                   = gd.getNextBoolean();
		folder            		= gd.getNextString();
		file1             		= gd.getNextString();
		file2             		= gd.getNextString();
		cells_number            = (int)   gd.getNextNumber();
		slices                  = (int)   gd.getNextNumber();
		frames                  = (int)   gd.getNextNumber();
		frames_begin            = (int)   gd.getNextNumber();
		beads1                  = gd.getNextBoolean();
		beads2                  = gd.getNextBoolean();
		ch1                  	= gd.getNextBoolean();
		ch2                  	= gd.getNextBoolean();
		ch3                  	= gd.getNextBoolean();
		mod1                  	= gd.getNextBoolean();
		mod2                  	= gd.getNextBoolean();
		mod3                  	= gd.getNextBoolean();
		// The chosen index is zero-based, so one is added to get the channel count.
		numberCh        		= gd.getNextChoiceIndex()+1;
		EIndex                  = gd.getNextChoiceIndex(); E = EArray[EIndex];
		// The stored precision is parsed from the label, not looked up in
		// precisionForLambdaValues.
		precisionForLambdaIndex = gd.getNextChoiceIndex(); precisionForLambda = Double.parseDouble(precisionForLambdaArray[precisionForLambdaIndex]);
		cells_images 			= gd.getNextBoolean();
		image_chosen            = (int)   gd.getNextNumber();
		cells_starting_folder   = (int)   gd.getNextNumber();
		cells_ending_folder     = (int)   gd.getNextNumber();
		beads_reference_images 						= gd.getNextBoolean();
		beads_reference_images_find_focused_slices  = gd.getNextBoolean();
		beads_reference_starting_folder = (int)   gd.getNextNumber();
		beads_reference_ending_folder   = (int)   gd.getNextNumber();
		beads_sequence_images 						= gd.getNextBoolean();
		beads_sequence_images_find_focused_slices   = gd.getNextBoolean();
		beads_sequence_starting_folder	= (int)   gd.getNextNumber();
		beads_sequence_ending_folder    = (int)   gd.getNextNumber();
		traction_force          = gd.getNextBoolean();
		traction_starting_folder= (int)   gd.getNextNumber();
		traction_ending_folder  = (int)   gd.getNextNumber();
		traction_force_alignment= gd.getNextBoolean();
		traction_force_alignment_make= gd.getNextBoolean();
		traction_force_alignment_crop= gd.getNextBoolean();
		traction_force_calculation= gd.getNextBoolean();
		piv_calculation          = gd.getNextBoolean();
		lambda_calculation       = gd.getNextBoolean();
		force_calculation        = gd.getNextBoolean();
		force_superposition      = gd.getNextBoolean();
		cells_analysis          = gd.getNextBoolean();
		cells_analysis_starting_folder 				= (int)   gd.getNextNumber();
		cells_analysis_ending_folder  				= (int)   gd.getNextNumber();
		cells_segmentation      = gd.getNextBoolean();
		cells_selection         = gd.getNextBoolean();
		force_integration       = gd.getNextBoolean();
		traction_high_force     = gd.getNextBoolean();
		traction_high_enhance_constrast     = gd.getNextBoolean();
		traction_high_starting_folder 				= (int)   gd.getNextNumber();
		traction_high_ending_folder  				= (int)   gd.getNextNumber();
		high_piv_calculation    = gd.getNextBoolean();
		particle_tracker        = gd.getNextBoolean();
		FA_segmentation         = gd.getNextBoolean();
		FA_segmentation_starting_folder 			 = (int)   gd.getNextNumber();
		FA_segmentation_ending_folder  				 = (int)   gd.getNextNumber();
		traction_force_applied_on_FA = gd.getNextBoolean();
		traction_applied_on_FA_starting_folder 	     = (int)   gd.getNextNumber();
		traction_applied_on_FA_ending_folder  	     = (int)   gd.getNextNumber();
		

		//checkFolder
		folder = (folder.endsWith(File.separator))? folder : folder + File.separator;
		
		// Rebuilds the masks decoded in setData; Beads2 alone gives 2, and Ch2 with Kurto1 gives
		// 2+16 = 18.
		beads = (beads1)? 1 : 0; beads = (beads2)? beads+2 : beads;
		ch    = (ch1)? 1 : 0;    ch    = (ch2)?   ch+2   : ch;    ch = (ch3)? ch+4 : ch;
		ch    = (mod1)? ch+16    : ch;    ch = (mod2)?   ch+32    : ch;    ch = (mod3)? ch+64 : ch;
		
		try{
			// Opening the stream replaces any existing file, so a failure later leaves it
			// incomplete.
			PrintWriter out = new PrintWriter(new BufferedOutputStream(new FileOutputStream(config_file)));

			// Each line is "name<TAB>value"; readData keeps only the value, so setData depends on
			// this order, not on the names.
			out.println("camera_pixel_size"                             +"\t"+ camera_pixel_size);
			out.println("objective_magnification"                       +"\t"+ objective_magnification);
			out.println("debug"                                         +"\t"+ debug);
			out.println("folder"                                        +"\t"+ folder);
			out.println("file1"                                         +"\t"+ file1);
			out.println("file2"                                         +"\t"+ file2);
			out.println("cells_number"                                  +"\t"+ cells_number);
			out.println("slices"                                        +"\t"+ slices);
			out.println("frames"                                        +"\t"+ frames);
			out.println("frames_begin"                                    +"\t"+ frames_begin);
			out.println("beads"                                         +"\t"+ beads);
			out.println("channel"                                         +"\t"+ ch);
			out.println("number of acquired channels"                 	+"\t"+ numberCh);
			// E is written as the choice label, leading spaces included, so setData can match it
			// back to an EArray entry.
			out.println("Young's_modulus_(in_Pascal)"                      +"\t"+ E);
			out.println("precision for regularization_factor"             +"\t"+ precisionForLambda);
			
			out.println("cells_images"                                  +"\t"+ cells_images);
			out.println("image_chosen"                                   +"\t"+ image_chosen);
			out.println("cells_starting_folder"                         +"\t"+ cells_starting_folder);
			out.println("cells_ending_folder"                           +"\t"+ cells_ending_folder);
			out.println("beads_reference_images"                        +"\t"+ beads_reference_images);
			out.println("beads_reference_images_find_focused_slices"    +"\t"+ beads_reference_images_find_focused_slices);
			out.println("beads_reference_starting_folder"               +"\t"+ beads_reference_starting_folder);
			out.println("beads_reference_ending_folder"                 +"\t"+ beads_reference_ending_folder);
			out.println("beads_sequence_images"                         +"\t"+ beads_sequence_images);
			out.println("beads_sequence_images_find_focused_slices" 	+"\t"+ beads_sequence_images_find_focused_slices);
			out.println("beads_sequence_starting_folder"                +"\t"+ beads_sequence_starting_folder);
			out.println("beads_sequence_ending_folder"                  +"\t"+ beads_sequence_ending_folder);
			out.println("traction_force"                                +"\t"+ traction_force);
			out.println("traction_starting_folder"                      +"\t"+ traction_starting_folder);
			out.println("traction_ending_folder"                        +"\t"+ traction_ending_folder);
			out.println("traction_force_alignment"                      +"\t"+ traction_force_alignment);
			out.println("traction_force_alignment_make"                 +"\t"+ traction_force_alignment_make);
			out.println("traction_force_alignment_crop"                 +"\t"+ traction_force_alignment_crop);
			out.println("traction_force_calculation"                    +"\t"+ traction_force_calculation);
			out.println("piv_calculation"                               +"\t"+ piv_calculation);
			out.println("lambda_calculation"                            +"\t"+ lambda_calculation);
			out.println("force_calculation"                             +"\t"+ force_calculation);
			out.println("force_superposition"                           +"\t"+ force_superposition);








			out.println("cells_analysis"                                  +"\t"+ cells_analysis);
			out.println("cells_analysis_starting_folder"                  +"\t"+ cells_analysis_starting_folder);
			out.println("cells_analysis_ending_folder"                    +"\t"+ cells_analysis_ending_folder);
			out.println("cells_segmentation"                              +"\t"+ cells_segmentation);
			out.println("cells_selection"                                 +"\t"+ cells_selection);
			out.println("force_integration"                               +"\t"+ force_integration);
			
			out.println("traction_high_force"                             +"\t"+ traction_high_force);
			out.println("traction_high_enhance_constrast"                 +"\t"+ traction_high_enhance_constrast);
			out.println("traction_high_starting_folder"             	  +"\t"+ traction_high_starting_folder);
			out.println("traction_high_ending_folder"               	  +"\t"+ traction_high_ending_folder);
			out.println("high_piv_calculation"                            +"\t"+ high_piv_calculation);
			out.println("particle_tracker"                                +"\t"+ particle_tracker);

			out.println("FA_segmentation"                             		 +"\t"+ FA_segmentation);
			out.println("FA_segmentation_starting_folder"             	 +"\t"+ FA_segmentation_starting_folder);
			out.println("FA_segmentation_ending_folder"               	 +"\t"+ FA_segmentation_ending_folder);
			out.println("traction_force_applied_on_FA"                       +"\t"+ traction_force_applied_on_FA);
			out.println("traction_applied_on_FA_starting_folder"             +"\t"+ traction_applied_on_FA_starting_folder);
			out.println("traction_applied_on_FA_ending_folder"               +"\t"+ traction_applied_on_FA_ending_folder);
			
			// Closing flushes the buffered writer; without it the file could stay empty.
			out.close();
			return true;
		}catch (IOException e){
			// An I/O error is only logged, and the dialog returns false.
			IJ.log("File open error \n\"" + e.getMessage() + "\"\n");
			return false;
		}
	}

	/**
	 * Called on every dialog change; the result controls whether OK is enabled, and here it is
	 * true only when all three path fields are valid. Each branch checks e for null first because
	 * the call can come without an event.
	 */
	public boolean dialogItemChanged(GenericDialog gd, AWTEvent e){

		//JEasyTFM
		if (e != null && e.getSource() == checkboxes[3]) {checkboxes[6].setVisible(checkboxes[3].getState()); gd.pack();}
		if (e != null && e.getSource() == checkboxes[4]) {
			checkboxes[7].setVisible(checkboxes[4].getState());
			// Checking Ch2 raises the channel count to at least two so the choice agrees with the
			// checkboxes.
			if(checkboxes[4].getState() && (choices[0].getSelectedIndex()<1))choices[0].select(1);
			gd.pack();
		}
		if (e != null && e.getSource() == checkboxes[5]) {
			checkboxes[8].setVisible(checkboxes[5].getState());
			// Checking Ch3 raises the channel count to three.
			if(checkboxes[5].getState() && (choices[0].getSelectedIndex()<2))choices[0].select(2);
			gd.pack();
		}
		
		if (e != null && e.getSource() == choices[0]) {
			// Going down to one channel clears and hides Ch2, Ch3 and their Kurto checkboxes, so
			// hidden options are never saved as checked.
			if(choices[0].getSelectedIndex()==0) {
				checkboxes[4].setState(false); checkboxes[5].setState(false); checkboxes[7].setState(false); checkboxes[8].setState(false);
				checkboxes[4].setVisible(false); checkboxes[5].setVisible(false); checkboxes[7].setVisible(false); checkboxes[8].setVisible(false);
			}
			else if(choices[0].getSelectedIndex()==1) {
				// Two channels keeps Ch2 available but clears and hides Ch3 and Kurto3.
				checkboxes[5].setState(false); checkboxes[8].setState(false);
				checkboxes[4].setVisible(true); checkboxes[5].setVisible(false); checkboxes[8].setVisible(false);
			}
			else if(choices[0].getSelectedIndex()==2) {
				// Three channels only reveals Ch2 and Ch3 and leaves their states unchanged.
				checkboxes[4].setVisible(true); checkboxes[5].setVisible(true);
			}
			gd.pack();
		}
		
		//Steps
		if (e != null && e.getSource() == checkboxes[9]){for(int i=34; i<40; i++) dlgItems[i].setVisible(checkboxes[9].getState()); gd.pack();}    //cells_images
		if (e != null && e.getSource() == checkboxes[10]){for(int i=42; i<47; i++) dlgItems[i].setVisible(checkboxes[10].getState()); gd.pack();} //beads_reference_images
		if (e != null && e.getSource() == checkboxes[12]){for(int i=49; i<54; i++) dlgItems[i].setVisible(checkboxes[12].getState()); gd.pack();} //beads_sequence_images
		// Turning traction force on shows items 56 to 67, then hides the alignment and calculation
		// sub-items again if their own checkboxes are off.
		if (e != null && e.getSource() == checkboxes[14]){				        //traction_force
			for(int i=56; i<68; i++) dlgItems[i].setVisible(checkboxes[14].getState());
			if(checkboxes[14].getState()){			
				if(!checkboxes[15].getState())for(int i=61; i<63; i++) dlgItems[i].setVisible(false);            //traction_force_alignment
				if(!checkboxes[18].getState())for(int i=64; i<68; i++) dlgItems[i].setVisible(false);            //traction_force_calculation
			}
			gd.pack();
		} 
		if (e != null && e.getSource() == checkboxes[15]){
			// Alignment off hides its two sub-items and moves checkboxes 16 to 22 up a row;
			// alignment on reverses both, so the rows shift back and forth in step.
			if(!checkboxes[15].getState()){
				for(int i=61; i<63; i++) dlgItems[i].setVisible(false);                      
				for(int i=16; i!=23; i++){cst = grid.getConstraints(checkboxes[i]); cst.gridy=cst.gridy-1; grid.setConstraints(checkboxes[i], cst);}
			}else{
				for(int i=61; i<63; i++) dlgItems[i].setVisible(true);  
				for(int i=16; i!=23; i++){cst = grid.getConstraints(checkboxes[i]); cst.gridy=cst.gridy+1; grid.setConstraints(checkboxes[i], cst);}
			}
			gd.pack();
		}    //traction_force_alignment
		
		if (e != null && e.getSource() == checkboxes[18]){for(int i=64; i<68; i++) dlgItems[i].setVisible(checkboxes[18].getState()); gd.pack();} //traction_force_calculation
		if (e != null && e.getSource() == checkboxes[23]){for(int i=70; i<77; i++) dlgItems[i].setVisible(checkboxes[23].getState()); gd.pack();} //cells_analysis
		if (e != null && e.getSource() == checkboxes[27]){for(int i=79; i<86; i++) dlgItems[i].setVisible(checkboxes[27].getState()); gd.pack();} //traction_high_force
		if (e != null && e.getSource() == checkboxes[31]){for(int i=88; i<92; i++) dlgItems[i].setVisible(checkboxes[31].getState()); gd.pack();}  //FA_segmentation
		if (e != null && e.getSource() == checkboxes[32]){for(int i=94; i<98; i++) dlgItems[i].setVisible(checkboxes[32].getState()); gd.pack();}  //traction_force_applied_on_FA
		
		//JEasyTFM
		if (e != null && (e.getSource() == scrollbars[0]||e.getSource() == scrollTFds[0])){  //set the folder sliders maximum depending on the number of cells
			// The slider maximum is one more than the largest value that can be chosen, which is
			// why getMaximum()-1 is the upper clamp.
			for(int i=5;i <=20; i++){scrollbars[i].setMaximum(scrollbars[0].getValue()+1);
				if(Integer.parseInt(scrollTFds[i].getText())>scrollbars[i].getMaximum()-1)
						{setSliderValue(i,scrollbars[i].getMaximum()-1);}
			}
		}

        // Slices caps the image-chosen slider, and a larger image-chosen text is set to the slice
        // count.
        if (e != null && (e.getSource() == scrollbars[1]||e.getSource() == scrollTFds[1])){  		
        	scrollbars[4].setMaximum(scrollbars[1].getValue()+1);
			if(Integer.parseInt(scrollTFds[4].getText())>Integer.parseInt(scrollTFds[1].getText())) 
				{scrollTFds[4].setText(scrollTFds[1].getText());}
		}
        
		// Frames caps Frames_begin in the same way.
		if (e != null && (e.getSource() == scrollbars[2]||e.getSource() == scrollTFds[2])){  		
			scrollbars[3].setMaximum(scrollbars[2].getValue()+1); 
			if(Integer.parseInt(scrollTFds[3].getText())>Integer.parseInt(scrollTFds[2].getText())) 
			{scrollTFds[3].setText(scrollTFds[2].getText());}
		}
		
		// Odd sliders 5 to 19 are starts and the next slider is the matching end; raising a start
		// above its end moves the end up, so start 8 with end 5 sets the end to 8.
		for(int i=5;i <=20;  i+=2){  //avoids (starta>endb) when change start events
		if (e != null && (e.getSource() == scrollbars[i]||e.getSource() == scrollTFds[i])){  
		if((scrollbars[i].getValue()>scrollbars[i+1].getValue()) || (Integer.parseInt(scrollTFds[i].getText())>Integer.parseInt(scrollTFds[i+1].getText())))
		{setSliderValue(i+1, scrollbars[i].getValue());}
		}}
		
		// Lowering an end below its start moves the start down to the end's value.
		for(int i=5;i <=20;  i+=2){  //avoids (starta>endb) when change end events
		if (e != null && (e.getSource() == scrollbars[i+1]||e.getSource() == scrollTFds[i+1])){  
		if((scrollbars[i+1].getValue() < scrollbars[i].getValue()) || (Integer.parseInt(scrollTFds[i+1].getText()) < Integer.parseInt(scrollTFds[i].getText()))) 
		{setSliderValue(i, scrollbars[i+1].getValue());}  
		}}

		// JEasyTFM
		if (e != null && tfFolder == e.getSource()){   
			folder = tfFolder.getText();  
			folder = folder.replace("/", File.separator);  //normalize all "/" to the system file separator
			folder = folder.replace("\\", File.separator); //normalize all "\" to the system file separator
			if(!folder.endsWith(File.separator))
			{
				folder = folder+File.separator; 
				tfFolder.setText(folder );
			}

			file = new File(folder);
			// Only an existing directory is accepted; otherwise the folder is marked red and OK
			// stays disabled.
			if (file.isDirectory()){
				boFolder = true;
				tfFolder.setBackground(java.awt.Color.WHITE);
				list =  file.list();
				//test for valid Sequence images file
				for (i=0; i!=list.length; i++){
					file = new File(folder+list[i]);
					if (file.isFile() && list[i].endsWith(".tif") && list[i].indexOf("_Cell")>0 && list[i].indexOf("_Cell")+13<=list[i].length()) break;
				}
				if (i==list.length) {
					boFile1 = false;
					tfFile1.setBackground(java.awt.Color.RED);
					tfFile1.setText("No valid sequence images file could be found");
				}
				else{
					boFile1 = true;
					tfFile1.setBackground(java.awt.Color.WHITE);
					// Keeps the name up to one character past "_Cell"; "exp_Cell_01_seq.tif" gives
					// "exp_Cell_".
					tfFile1.setText(list[i].substring(0, list[i].indexOf("_Cell")+6));
				}

				//test for existing Reference folder
				file = new File(folder.substring(0, folder.lastIndexOf(File.separator))+link+"Reference"+File.separator);
				if (!file.exists()){
					boFile2 = false;
					tfFile2.setBackground(java.awt.Color.RED);
					tfFile2.setText("The folder \""+folder.substring(0, folder.lastIndexOf(File.separator))+link+"Reference"+"\" cannot be found!");
				}else{
					list =  file.list();
					//test for valid Reference images file
					for (i=0; i!=list.length; i++){
						file = new File(folder.substring(0, folder.lastIndexOf(File.separator))+link+"Reference"+File.separator+list[i]);
						if (file.isFile() && list[i].endsWith(".tif") && list[i].indexOf("_Cell")>0  && list[i].indexOf("_Cell")+13<=list[i].length()) break;
					}
					if (i==list.length) {
						boFile2 = false;
						tfFile2.setBackground(java.awt.Color.RED);
						// The message is built from the folder text minus its last character, with
						// the "_-_Reference" joiner written out.
						tfFile2.setText("No valid reference images could be found in the \""+tfFolder.getText().substring(0, tfFolder.getText().length()-1)+"_-_Reference"+"\" folder");
					}
					else{
						boFile2 = true;
						tfFile2.setBackground(java.awt.Color.WHITE);
						tfFile2.setText(list[i].substring(0, list[i].indexOf("_Cell")+6));
					}
				}
			}
			else {
				boFolder = false;
				tfFolder.setBackground(java.awt.Color.RED);
			}
		}
		// A manual edit is accepted only as a prefix ending in "Cell_"; a full .tif path
		// containing a separator is cut down to that prefix, and other text is replaced by the
		// error message.
		if (e != null && tfFile1 == e.getSource()) {
			file1 = tfFile1.getText();
			if (file1.endsWith("Cell_")){
				boFile1 = true;
				tfFile1.setBackground(java.awt.Color.WHITE);
			}
			else if (file1.endsWith(".tif") && file1.lastIndexOf(File.separator)!=-1 && file1.indexOf("_Cell")>0) tfFile1.setText(file1.substring(file1.lastIndexOf(File.separator)+1, file1.indexOf("_Cell")+6));
			else if (!file1.endsWith("could be found")) tfFile1.setText("No valid sequence images file could be found");
			else {
				boFile1 = false;
				tfFile1.setBackground(java.awt.Color.RED);
			}
		}
		if (e != null && tfFile2 == e.getSource()) {
			file2 = tfFile2.getText();
			if (file2.endsWith("Cell_")){
				boFile2 = true;
				tfFile2.setBackground(java.awt.Color.WHITE);
			}
			else if (file2.endsWith(".tif") && file2.lastIndexOf(File.separator)!=-1 && file2.indexOf("_Cell")>0 && file2.indexOf("Reference")>0) tfFile2.setText(file2.substring(file2.lastIndexOf(File.separator)+1, file2.indexOf("_Cell")+6));
			else if (!file2.startsWith("No valid reference images could be found")) tfFile2.setText("No valid reference images could be found in the \""+tfFolder.getText().substring(0, tfFolder.getText().length()-1)+"_-_Reference"+"\" folder");
			else {
				boFile2 = false;
				tfFile2.setBackground(java.awt.Color.RED);
			}
		}
		// OK is enabled only when folder, sequence and reference fields are all valid.
		if (!boFolder || !boFile1 || !boFile2) return false;
		else return true;
	}


	//uses mouseListener to open the help page linked to the clicked imagePanel
	public void mouseClicked(MouseEvent e) {
		//create a link to the HTML user manual
		if(e.getSource() instanceof ImagePanel ) {

			// The first three panels have named anchors; any other panel i uses "#UM" plus i+21,
			// so panel 3 gives "#UM24".
			for (int i=0; i!=imagePanels.length; i++){
				if (e.getSource() == imagePanels[0]) helpURL = "#hid_data_folder"; 
				else if (e.getSource() == imagePanels[1]) helpURL = "#hid_sequence_images"; 
				else if (e.getSource() == imagePanels[2]) helpURL = "#hid_reference_images"; 
				else if (e.getSource() == imagePanels[i]) helpURL = "#UM"+(i+21);
			}

			// Runs an ImageJ macro that opens the manual page at the chosen anchor in the browser.
			helpMacro = "call('ij.plugin.BrowserLauncher.open', '"+linkRoot+"JEasyTFM_manual.html"+helpURL+"');";
			new ij.macro.MacroRunner(helpMacro);

		}
	}

	/**
	 * MouseListener requires these methods; only clicks are handled.
	 */
	@Override//for mouseListener. MUST be implemented
	public void mousePressed(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}

	//uses a mouseWheelListener to update textFields and scrollBars
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Finds the slider or text field under the wheel and moves its value by the wheel
		// rotation, one per notch.
		for(int i = 0;  i < scrollbars.length;i++){
			if (e != null && e.getSource()==scrollbars[i]){
				val = (scrollbars[i].getValue() + e.getWheelRotation());
				// Values outside [minimum, maximum) are ignored; with 30 cells the cells slider
				// maximum is 31, so a value of 30 plus 1 is dropped.
				if (val>=scrollbars[i].getMinimum() && val<scrollbars[i].getMaximum())setSliderValue(i, val);
				return;
			} else if (e != null && e.getSource()==scrollTFds[i]){ 
				// For a text field the step starts from the typed text, and the pair is then
				// updated together.
				val = Integer.parseInt(scrollTFds[i].getText())+ e.getWheelRotation();
				if (val>=scrollbars[i].getMinimum() && val<scrollbars[i].getMaximum())setSliderValue(i, val);
				return;
			}
		}
	}

	public void focusGained(FocusEvent e) {} // used for focusListener
	/**
	 * Clamps a typed value to its slider's range when the field loses focus; 40 typed in a field
	 * whose slider maximum is 31 becomes 30.
	 */
	public void focusLost(FocusEvent e) {

		// Every slider field, 0 to 20, is clamped on focus loss.
		for(int i = 0; i <=20 ; i++)
		{
			if(scrollTFds[i] == e.getSource())
			{
				if(Integer.parseInt(scrollTFds[i].getText())>scrollbars[i].getMaximum()-1)setSliderValue(i,scrollbars[i].getMaximum()-1);
				if(Integer.parseInt(scrollTFds[i].getText())<scrollbars[i].getMinimum())setSliderValue(i,scrollbars[i].getMinimum());
			}
		}
	};	

	//sets both the slider and its text field; used by the mouseWheelListener, the focusListener and dialogItemChanged
	void setSliderValue(int index, int val)
	{
		// Setting both keeps slider and text field in sync, since the listeners read either one.
		scrollbars[index].setValue(val);
		scrollTFds[index].setText(String.valueOf(val));
	}


	


	/**
	 * Shows a non-blocking information box with a logo and text; its buttons download one of two
	 * manuals or open the website.
	 */
	public void showAbout() {
		String aboutText = "\nThis package able the automatic analysis of TFM data in time lapse with:"+
				"\n\t- 1 to 2 beads channels (i.e. with two different beads colors)"+
				"\n\t- 1 to 3 cells channels (for example with Bright Field, GFP and Hoechst channels)"+
				"\n\t- multi-positions (i.e. several sample positions within a given experiment)"+ 
				"\n\t- calculation of the traction forces"+
				"\n\t- automatic cells segmentation carried out from their BF images"+
				"\n\t- integration of the forces over the cells"+
				"\n\t- tracking of the beads"+
				"\n\t- focal adhesion segmentations" +
				"\n\t- calculation of the traction forces applied on the focal adhesions"+
				"\n\t- batch-processing using jobs creation, launching and tracking"+
				"\n\nReleased version:"+"\t"+ "2.2"+"\t\t"+"18-06-2023"+
				"\nRequired version:"+"\t"+ "ImageJ 1.54f11 or higher"+
				"\nRuning version:"+"\t"+ "ImageJ "+IJ.getFullVersion()+"\n\n"+
				"Author :"+"\t\t"+ "Jane Doe"+"\t"+"(jane.doe@mail.example)"; 


		gd = new NonBlockingGenericDialog("JEasyTFM - About...");
		gd.setIconImage(icon);

		try { //create an ImagePlus instance of the JEasyTFM image 
			url = this.getClass().getResource("/image/JEasyTFM_logo.jpg"); 
			image = Toolkit.getDefaultToolkit().getImage(url);
			imp = new ImagePlus("Error message", image);
			// The logo is added only when the image loads without an exception.
			gd.addImage(imp);
		} catch (Exception e) {IJ.showMessage("Loading the insert image", "The image \"/image/JEasyTFM_logo.jpg\" could not be found!");}

		// The about text fills a text area of 18 rows by 69 columns.
		gd.addTextAreas(aboutText, null, 18, 69);
		// The Yes and No buttons are relabelled to download the two manuals.
		gd.enableYesNoCancel("Get user manual", "Get I/O formats manual");
		gd.setCancelLabel("Close");
		gd.addHelp(linkRoot+"JEasyTFM.html");
		gd.setHelpLabel("Go to Website");

		gd.showDialog();
		// Close is the cancel button and opens nothing.
		if (gd.wasCanceled()) return;//if cancel button

		// OK means the user manual was chosen; any other close that is not a cancel means the
		// input and output formats manual.
		if (gd.wasOKed())	new ij.macro.MacroRunner("run('URL...', 'url="+linkRoot+"download/JEasyTFM_-_User_manual.pdf"+"');");
		else	new ij.macro.MacroRunner("run('URL...', 'url="+linkRoot+"download/JEasyTFM_-_Input_and_output_files_and_folders_names_and_format.pdf"+"');");
	}
	
}
