/*
 * Drives the create_job plug-in through ImageJ's own plug-in loader on a background thread, while
 * the test thread finds the GenericDialog it shows and fires AWT events at that dialog's fields,
 * sliders, checkboxes, choices and buttons. Every helper that acts goes through onEdt, which runs
 * on the event dispatch thread and then drains the queue, so the dialog's listeners have finished
 * before an assertion reads widget state. The tests share three pieces of static state: a
 * temporary ImageJ root, the settings file the plug-in writes in its plugins folder, and a log
 * file named by the BROWSER_LOG environment variable that records each address handed to the
 * browser. Before each test both files are deleted, and after each test any dialog still showing
 * is cancelled so that its run ends.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImageJ;
import ij.gui.GenericDialog;
import ij.gui.ImagePanel;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the plug-in as ImageJ does, with ImageJ's plugins folder in a temporary folder, and acts on
 * its real dialog from the test thread. Indexes follow the order in which create_job adds fields.
 */
public class CreateJobTest {
	/**
	 * browserLog is built when the class loads, so if BROWSER_LOG is unset, new File(null) throws
	 * NullPointerException and no test can run; root and config are only set in startImageJ.
	 */
	static File root, config, browserLog = new File(System.getenv("BROWSER_LOG"));
	/**
	 * runner is the thread executing the plug-in and is joined by press; gd is the dialog most
	 * recently found, and every widget accessor reads from it.
	 */
	Thread runner;
	GenericDialog gd;

	@BeforeClass
	public static void startImageJ() throws Exception {
		// The folder holds the plugins folder and every data folder the tests create, and is not
		// removed afterwards, so folder names must differ between tests.
		root = Files.createTempDirectory("plugin-test").toFile();
		File plugins = new File(root, "plugins");
		plugins.mkdir();
		// The property is set before the ImageJ instance is created so that ImageJ's plug-in
		// folder lookup sees the temporary folder.
		System.setProperty("plugins.dir", plugins.getPath());
		new ImageJ(ImageJ.NO_SHOW);
		// config is where the plug-in is expected to save its settings; the tests check whether it
		// exists and what it contains.
		config = new File(plugins, "JEasyTFM.txt");
	}

	@Before
	public void clean() {
		// Deleting both files makes each test start from the defaults and an empty log; deleting a
		// file that is absent just returns false.
		config.delete();
		browserLog.delete();
	}

	/** Cancels whatever dialog a test left open, so that the next test finds its own. */
	@After
	public void cancelOpenDialogs() throws Exception {
		// Cancel is button 1, and press joins runner, which only ends the run if runner is the
		// thread that opened this dialog.
		for (Window w : Window.getWindows())
			if (w instanceof GenericDialog && w.isShowing()) {gd = (GenericDialog) w; press(1);}
	}

	// ---- helpers: the plug-in's run, its dialog and the user's actions ----

	GenericDialog open(String arg) throws Exception {
		// IJ.runPlugIn does not return while the dialog is open, so it runs on its own thread and
		// the test thread stays free to act on the dialog.
		runner = new Thread(() -> IJ.runPlugIn("create_job", arg));
		runner.start();
		// Polls up to 200 times with 50 ms between rounds, about 10 seconds; because the sleep
		// sits in the update clause, the first check is made immediately.
		for (int t = 0; t < 200; t++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof GenericDialog && w.isShowing()) return gd = (GenericDialog) w;
		throw new AssertionError("the dialog did not open");
	}

	/**
	 * invokeAndWait runs r on the event dispatch thread; six further rounds of a 20 ms sleep and
	 * an empty invokeAndWait, about 120 ms, let events that r's listeners post in turn run before
	 * the caller asserts.
	 */
	void onEdt(Runnable r) throws Exception {
		EventQueue.invokeAndWait(r);
		for (int k = 0; k < 6; k++) {Thread.sleep(20); EventQueue.invokeAndWait(() -> {});}
	}

	/**
	 * These helpers index the dialog's own lists in the order create_job adds the fields; a slot
	 * holding another component type throws ClassCastException.
	 */
	TextField text(int i) {return (TextField) gd.getStringFields().get(i);}
	TextField num(int i) {return (TextField) gd.getNumericFields().get(i);}
	Scrollbar slider(int i) {return (Scrollbar) gd.getSliders().get(i);}
	Checkbox box(int i) {return (Checkbox) gd.getCheckboxes().get(i);}
	Choice choice(int i) {return (Choice) gd.getChoices().get(i);}
	/**
	 * Button 0 is OK, so this reports whether the plug-in currently accepts the input.
	 */
	boolean okEnabled() {return gd.getButtons()[0].isEnabled();}

	/** Sets a field's text as a drop or a paste does: the field itself reports the change. */
	void type(TextField tf, String s) throws Exception {onEdt(() -> tf.setText(s));}

	/**
	 * setState alone does not notify ItemListeners, so an ITEM_STATE_CHANGED event carrying the
	 * new state is dispatched by hand.
	 */
	void check(Checkbox cb, boolean on) throws Exception {
		onEdt(() -> {cb.setState(on); cb.dispatchEvent(new ItemEvent(cb, ItemEvent.ITEM_STATE_CHANGED, cb, on ? ItemEvent.SELECTED : ItemEvent.DESELECTED));});
	}

	/**
	 * The event's item is the label at index, which matches what a user's selection would report.
	 */
	void pick(Choice c, int index) throws Exception {
		onEdt(() -> {c.select(index); c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getItem(index), ItemEvent.SELECTED));});
	}

	/** Moves a slider as a drag does: ImageJ copies its value into the field, which reports the change. */
	void move(Scrollbar sb, int value) throws Exception {
		// setValue does not notify AdjustmentListeners, so a TRACK adjustment carrying the new
		// value is dispatched explicitly.
		onEdt(() -> {sb.setValue(value); sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, value));});
	}

	/**
	 * Each focus listener's focusLost is called directly, so the field's check runs without
	 * keyboard focus actually moving.
	 */
	void leave(TextField tf) throws Exception {
		onEdt(() -> {for (FocusListener l : tf.getFocusListeners()) l.focusLost(new FocusEvent(tf, FocusEvent.FOCUS_LOST));});
	}

	void wheel(Component c, int notches) throws Exception {
		// The event uses unit scrolling with a scroll amount of 1, and notches as the wheel
		// rotation.
		onEdt(() -> {for (MouseWheelListener l : c.getMouseWheelListeners()) l.mouseWheelMoved(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, 1, 1, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, notches));});
	}

	/** Clicks one of getButtons(): 0 OK or Yes, 1 Cancel, 2 No, 3 Help; the plug-in's run ends unless it stays open. */
	void press(int button) throws Exception {
		// The button is fetched before dispatch; join waits at most 10 seconds and returns quietly
		// on timeout, and it is skipped for Help, which leaves the dialog open.
		Button b = gd.getButtons()[button];
		onEdt(() -> b.dispatchEvent(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel())));
		if (button != 3) runner.join(10000);
	}

	/** The address the stand-in xdg-open was handed, waiting for ImageJ's BrowserLauncher thread. */
	String opened() throws Exception {
		// Waits up to 100 rounds of 100 ms while the log is missing or empty (a missing file has
		// length 0), and returns an empty string if the log never appears.
		for (int t = 0; t < 100 && browserLog.length() == 0; t++) Thread.sleep(100);
		return browserLog.exists() ? new String(Files.readAllBytes(browserLog.toPath())).trim() : "";
	}

	static File dir(String name, String... files) throws Exception {
		File d = new File(root, name);
		// Existing folders and files are left as they are, so calling dir again on the same name
		// only adds files.
		d.mkdirs();
		for (String f : files) new File(d, f).createNewFile();
		return d;
	}

	/** A data folder holding a sequence .tif, with its sibling reference folder. */
	static File dataFolder(String name) throws Exception {
		// The reference folder is a sibling named after the data folder plus "_-_Reference", and
		// each folder holds one .tif.
		dir(name + "_-_Reference", "Ref_Cell_01_t001.tif");
		return dir(name, "Exp_Cell_01_t001.tif");
	}

	static Map<String, String> saved() throws Exception {
		Map<String, String> m = new LinkedHashMap<>();
		// Each line is split on tabs: the key is the first field, and with limit -1 the value
		// keeps an empty trailing field. A line such as "slices\t60" maps slices to "60", and a
		// line with no tab throws ArrayIndexOutOfBoundsException.
		for (String line : Files.readAllLines(config.toPath())) m.put(line.split("\t")[0], line.split("\t", -1)[1]);
		return m;
	}

	// ---- one test for each job ----

	@Test
	public void createJobWritesTheSettingsFileAndCancelWritesNothing() throws Exception {
		File data = dataFolder("Create");
		open("");
		type(text(0), data.getPath());
		// Cancel must leave no settings file behind.
		press(1);
		assertFalse(config.exists());

		open("");
		type(text(0), data.getPath());
		assertTrue(okEnabled());
		press(0);
		List<String> lines = Files.readAllLines(config.toPath());
		// The file must hold 56 lines, each with exactly one tab; splitting with -1 counts an
		// empty value as a second field.
		assertEquals(56, lines.size());
		for (String line : lines) assertEquals(line, 2, line.split("\t", -1).length);
		Map<String, String> m = saved();
		// The folder is saved with a trailing separator, and each prefix is the file name cut
		// before its "01_t001.tif" part, so Exp_Cell_01_t001.tif gives Exp_Cell_.
		assertEquals(data.getPath() + File.separator, m.get("folder"));
		assertEquals("Exp_Cell_", m.get("file1"));
		assertEquals("Ref_Cell_", m.get("file2"));
		assertEquals("30", m.get("cells_number"));
		// Index 55 is the 56th and last key, since saved keeps the file's line order.
		assertEquals("traction_applied_on_FA_ending_folder", new ArrayList<>(m.keySet()).get(55));
	}

	@Test
	public void theNextRunShowsTheSavedValuesWithOkEnabled() throws Exception {
		File data = dataFolder("Reload");
		open("");
		type(text(0), data.getPath());
		type(num(0), "12");
		check(box(0), true);
		check(box(23), true);
		pick(choice(1), 2);
		pick(choice(2), 5);
		press(0);

		open("");
		assertTrue(okEnabled());
		assertEquals(data.getPath() + File.separator, text(0).getText());
		assertEquals("Exp_Cell_", text(1).getText());
		assertEquals("12", num(0).getText());
		assertTrue(box(0).getState());
		assertTrue(box(23).getState() && slider(13).isShowing());
		assertEquals(2, choice(1).getSelectedIndex());
		assertEquals(5, choice(2).getSelectedIndex());
		press(0);
		// The saved text keeps the padding of the chosen choice item, which the default check at
		// 209 has to trim away.
		assertEquals("  7000", saved().get("Young's_modulus_(in_Pascal)"));
		assertEquals("0.001", saved().get("precision for regularization_factor"));
	}

	@Test
	public void aMissingOrIncompleteFileGivesTheDefaults() throws Exception {
		// The first pass runs with no settings file; the second runs with a file holding only two
		// keys. Both passes must show the defaults, with the empty folder field green and OK
		// disabled.
		for (boolean incomplete : new boolean[] {false, true}) {
			if (incomplete) Files.write(config.toPath(), "camera_pixel_size\t9.0\nobjective_magnification\t20\n".getBytes());
			open("");
			assertEquals(Color.GREEN, text(0).getBackground());
			assertFalse(okEnabled());
			assertEquals("30", num(0).getText());
			assertEquals("17000", choice(1).getSelectedItem().trim());
			press(1);
		}
	}

	@Test
	public void aDataFolderFillsBothPrefixesFromItsFirstValidTif() throws Exception {
		File data = dataFolder("Fill");
		// The added files do not match the sequence pattern, so both prefixes still come from the
		// .tif files made by dataFolder.
		dir("Fill", "A_Cell.tif", "notes.txt", "B_Cell_01_t001.txt");
		open("");
		type(text(0), data.getPath());
		assertEquals(data.getPath() + File.separator, text(0).getText());
		assertEquals("Exp_Cell_", text(1).getText());
		assertEquals("Ref_Cell_", text(2).getText());
		assertTrue(okEnabled());
	}

	@Test
	public void aDataFolderThatFailsACheckTurnsRedAndDisablesOk() throws Exception {
		File good = dataFolder("Good");
		// NoTif holds a .tif that lacks the cell and time part; Alone has no reference folder, and
		// Empty has an empty one.
		File noTif = dir("NoTif", "A_Cell.tif");
		dir("NoTif_-_Reference", "Ref_Cell_01_t001.tif");
		File noReference = dir("Alone", "Exp_Cell_01_t001.tif");
		File emptyReference = dir("Empty", "Exp_Cell_01_t001.tif");
		dir("Empty_-_Reference");
		open("");

		type(text(0), new File(root, "missing").getPath());
		assertEquals(Color.RED, text(0).getBackground());
		assertFalse(okEnabled());

		type(text(0), noTif.getPath());
		assertEquals("No valid sequence images file could be found", text(1).getText());
		assertEquals(Color.RED, text(1).getBackground());
		assertFalse(okEnabled());

		for (File data : new File[] {noReference, emptyReference}) {
			// Switching back to the good folder restores a valid state first, so each failure that
			// follows comes from the bad folder alone.
			type(text(0), good.getPath());
			assertTrue(okEnabled());
			type(text(0), data.getPath());
			assertEquals(Color.WHITE, text(1).getBackground());
			assertTrue(text(2).getText(), text(2).getText().startsWith("No valid reference images could be found"));
			assertEquals(Color.RED, text(2).getBackground());
			assertFalse(okEnabled());
		}
	}

	@Test
	public void aBrowsedSequenceFileIsCutToItsPrefixAndOtherTextIsAnError() throws Exception {
		File data = dataFolder("Sequence");
		open("");
		type(text(0), data.getPath());
		// The browsed file need not exist; only its name is cut down to a prefix.
		type(text(1), new File(data, "Other_Cell_02_t005.tif").getPath());
		assertEquals("Other_Cell_", text(1).getText());
		assertTrue(okEnabled());
		type(text(1), "abc");
		assertEquals("No valid sequence images file could be found", text(1).getText());
		assertEquals(Color.RED, text(1).getBackground());
		assertFalse(okEnabled());
	}

	@Test
	public void aReferenceFileMustLieInAReferenceFolder() throws Exception {
		File data = dataFolder("Ref");
		open("");
		type(text(0), data.getPath());
		type(text(2), new File(root, "Ref_-_Reference" + File.separator + "New_Cell_01_t001.tif").getPath());
		assertEquals("New_Cell_", text(2).getText());
		assertTrue(okEnabled());
		// Rejects both a file lying in the data folder rather than the reference folder and text
		// that is not a path.
		for (String wrong : new String[] {new File(data, "Exp_Cell_01_t001.tif").getPath(), "abc"}) {
			type(text(2), wrong);
			assertTrue(text(2).getText().startsWith("No valid reference images could be found"));
			assertEquals(Color.RED, text(2).getBackground());
			assertFalse(okEnabled());
		}
	}

	@Test
	public void channelsRaiseAndLowerTheChannelCountAndSaveAsMasks() throws Exception {
		File data = dataFolder("Channels");
		open("");
		type(text(0), data.getPath());
		assertFalse(box(4).isVisible() || box(5).isVisible());
		check(box(4), true);
		// Checking box 4 raises choice(0) to index 1 and reveals box 7; box 5 then raises it to 2
		// and reveals box 8.
		assertEquals(1, choice(0).getSelectedIndex());
		assertTrue(box(7).isVisible());
		check(box(5), true);
		assertEquals(2, choice(0).getSelectedIndex());
		assertTrue(box(8).isVisible());
		check(box(8), true);
		check(box(7), true);
		check(box(3), true);
		check(box(2), true);

		// Lowering choice(0) back to 1 unchecks and hides the options for the second extra channel
		// but keeps those for the first.
		pick(choice(0), 1);
		assertFalse(box(5).getState() || box(5).isVisible() || box(8).getState() || box(8).isVisible());
		assertTrue(box(4).getState() && box(7).getState());
		press(0);
		assertEquals("2", saved().get("beads"));
		// The channel setting is expected as the sum 1 + 2 + 32, that is 35.
		assertEquals(String.valueOf(1 + 2 + 32), saved().get("channel"));
		assertEquals("2", saved().get("number of acquired channels"));

		open("");
		// The reload must restore the checkbox states and visibility saved above.
		assertTrue(box(2).getState() && !box(1).getState() && box(7).isVisible() && !box(5).isVisible());
		pick(choice(0), 0);
		assertFalse(box(4).getState() || box(4).isVisible() || box(7).isVisible());
	}

	@Test
	public void eachStepShowsOrHidesItsSlidersAndOptions() throws Exception {
		open("");
		assertTrue(slider(11).isShowing() && box(16).isVisible() && box(19).isVisible());
		assertFalse(slider(13).isShowing() || box(24).isVisible());
		check(box(23), true);
		assertTrue(slider(13).isShowing() && slider(14).isShowing() && box(24).isVisible() && box(26).isVisible());
		check(box(15), false);
		assertFalse(box(16).isVisible() || box(17).isVisible());
		assertTrue(box(19).isVisible());
		check(box(18), false);
		assertFalse(box(19).isVisible() || box(22).isVisible());
		check(box(14), false);
		assertFalse(slider(11).isShowing() || slider(12).isShowing() || box(15).isVisible() || box(18).isVisible());
		check(box(14), true);
		assertTrue(slider(11).isShowing() && box(15).isVisible());
		assertFalse(box(16).isVisible() || box(19).isVisible());
		// Each pair is a checkbox and the slider it governs: toggling the box must show the slider
		// exactly when the box ends up checked.
		int[][] stepAndSlider = {{9, 5}, {10, 7}, {12, 9}, {27, 15}, {31, 17}, {32, 19}};
		for (int[] p : stepAndSlider) {
			boolean shown = !box(p[0]).getState();
			check(box(p[0]), shown);
			assertEquals(shown, slider(p[1]).isShowing());
		}
	}

	@Test
	public void slidersFollowTheCellsSlicesAndFramesCounts() throws Exception {
		open("");
		// Moving the cells slider to 10 gives sliders 5 to 20 a Scrollbar maximum of 11 and pulls
		// fields 5 and 12 down to 10, while field 17 keeps its value of 1.
		move(slider(0), 10);
		for (int i = 5; i <= 20; i++) assertEquals(11, slider(i).getMaximum());
		assertEquals("10", num(5).getText());
		assertEquals("10", num(12).getText());
		assertEquals("1", num(17).getText());

		// Slider 4 is first raised to 9, then lowering slider 1 to 5 shrinks its range and clamps
		// its field to 5; sliders 2 and 3 are then checked the same way with 20 and 30.
		move(slider(4), 9);
		move(slider(1), 5);
		assertEquals(6, slider(4).getMaximum());
		assertEquals("5", num(4).getText());
		move(slider(3), 30);
		move(slider(2), 20);
		assertEquals(21, slider(3).getMaximum());
		assertEquals("20", num(3).getText());
	}

	@Test
	public void startsAndEndsDragEachOther() throws Exception {
		open("");
		// Moving a start past its end pushes the end along to 25, and moving an end below its
		// start pulls the start down to 3.
		move(slider(5), 25);
		assertEquals("25", num(6).getText());
		move(slider(8), 3);
		assertEquals("3", num(7).getText());
		move(slider(19), 2);
		assertEquals("10", num(20).getText());
	}

	@Test
	public void theWheelStepsASliderOrItsFieldWithinItsRange() throws Exception {
		open("");
		// One notch on field 1 sets its slider to 15; two notches the other way on the slider
		// lower it, and the field follows.
		wheel(num(1), 1);
		assertEquals(15, slider(1).getValue());
		wheel(slider(1), -2);
		assertTrue(slider(1).getValue() < 15);
		assertEquals(String.valueOf(slider(1).getValue()), num(1).getText());
		// Field 0 at 30 does not rise past its top, and field 4 does not drop below 0.
		wheel(num(0), 1);
		assertEquals("30", num(0).getText());
		wheel(slider(4), -1);
		assertEquals("0", num(4).getText());
	}

	@Test
	public void aTypedValueOutOfRangeIsClampedWhenItsFieldLosesFocus() throws Exception {
		File data = dataFolder("Clamp");
		open("");
		type(text(0), data.getPath());
		check(box(31), true);
		// Each row gives the field index, the typed text and the text expected after focus loss:
		// for example, 61 in field 1 becomes 60, saved as slices, and 99 in field 18 becomes 30.
		String[][] typed = {{"0", "31", "30"}, {"1", "61", "60"}, {"18", "99", "30"}, {"4", "-3", "0"}};
		for (String[] t : typed) {
			int i = Integer.parseInt(t[0]);
			type(num(i), t[1]);
			leave(num(i));
			assertEquals(t[2], num(i).getText());
		}
		press(0);
		assertEquals("60", saved().get("slices"));
		assertEquals("30", saved().get("FA_segmentation_ending_folder"));
	}

	@Test
	public void aHelpIconOpensTheManualAtItsAnchor() throws Exception {
		open("");
		List<ImagePanel> icons = new ArrayList<>();
		// The help icons are the dialog's ImagePanel components in the order they were added, and
		// 11 are expected.
		for (Component c : gd.getComponents()) if (c instanceof ImagePanel) icons.add((ImagePanel) c);
		assertEquals(11, icons.size());
		String[][] anchors = {{"0", "#hid_data_folder"}, {"2", "#hid_reference_images"}, {"3", "#UM24"}, {"10", "#UM31"}};
		for (String[] a : anchors) {
			browserLog.delete();
			ImagePanel icon = icons.get(Integer.parseInt(a[0]));
			// A single click at (5, 5) is passed straight to each mouse listener, and each icon
			// must open the manual at its own anchor.
			onEdt(() -> {for (MouseListener l : icon.getMouseListeners()) l.mouseClicked(new MouseEvent(icon, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false));});
			assertEquals("http://plugins.example/JEasyTFM_manual.html" + a[1], opened());
		}
	}

	@Test
	public void aboutShowsTheVersionAndItsButtonsOpenTheManualsAndTheSite() throws Exception {
		// The "about" argument shows a text area naming the running ImageJ version.
		open("about");
		assertTrue(gd.getTextArea1().getText().contains("ImageJ " + IJ.getFullVersion()));
		press(3);
		assertEquals("http://plugins.example/JEasyTFM.html", opened());
		browserLog.delete();
		// Cancel must end the run; the one-second wait gives a late browser thread time to write,
		// so that the log's absence shows nothing was opened.
		press(1);
		assertFalse(runner.isAlive());
		Thread.sleep(1000);
		assertFalse(browserLog.exists());

		// Buttons 0 and 2 each open a document download, and each of these clicks ends the run, so
		// the dialog is opened afresh for every row.
		String[][] manuals = {{"0", "JEasyTFM_-_User_manual.pdf"}, {"2", "JEasyTFM_-_Input_and_output_files_and_folders_names_and_format.pdf"}};
		for (String[] m : manuals) {
			browserLog.delete();
			open("about");
			press(Integer.parseInt(m[0]));
			assertEquals("http://plugins.example/download/" + m[1], opened());
		}
	}
}
