/*
 * Starts the app once in MicroEmulator's headless host, then drives it only from outside, as the
 * host does when a user acts. The app runs on its own thread and polls the last command and the
 * held keys, so every helper that acts is followed by waitFor on a condition over the app's static
 * fields. Commands are found by reading each Displayable's command list through reflection. The
 * tests share one running app and one record store, so each test expects the state the one before
 * it left, mostly the passage view, and exit comes last.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the app once in MicroEmulator's headless host and drives it as the host does when a user
 * acts: soft keys through commandAction, keys through keyPressed and keyReleased. The tests run in
 * name order and share the app; exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DivanHafezTest
{
	/**
	 * Row indices of the main menu List, in the order menu() selects them with setSelectedIndex.
	 */
	static final int FAL = 0, NUMBER = 1, FONT = 2, HELP = 3, ABOUT = 4;

	@BeforeClass
	public static void startHost() {
		// Headless.main keeps running the host, so it gets its own thread; the system class loader
		// makes the app's classes the ones whose static fields the test reads, and "--rms memory"
		// keeps record stores in memory.
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "AppState" })).start();
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Checks the condition, fails once 60 s have passed, else sleeps 20 ms; a condition that
		// asserts or throws ends the wait at once.
		for(long end = System.currentTimeMillis() + 60000; !condition.call(); Thread.sleep(20))
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
	}

	static boolean has(Displayable d, Command c) throws Exception {
		return commands(d).contains(c);
	}

	static Vector<?> commands(Displayable d) throws Exception {
		// getCommands is not public, so it is opened by reflection; it returns the Vector of
		// commands added to the Displayable.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector<?>) m.invoke(d);
	}

	/** The command with this label on the shown Displayable, once it is there. */
	static Command shown(String label) throws Exception {
		// A one-element array, because the lambda cannot assign a local; with two matching labels
		// the last one wins.
		Command[] found = new Command[1];
		waitFor("command " + label, () -> {
			// CD is read on every poll because the app switches what is shown on its own thread.
			Displayable d = AppState.CD;
			if(d != null)
				for(Object c : commands(d))
					if(((Command) c).getLabel().equals(label))
						found[0] = (Command) c;
			return found[0] != null;
		});
		return found[0];
	}

	static void command(Command c) {
		// Only sets the command the app thread polls, so its effect comes later and callers wait
		// for it.
		AppState.fw.commandAction(c, AppState.CD);
	}

	static void onPassage() throws Exception {
		// The passage view is told apart by its commands: menu and exit present and ok absent,
		// unlike the help, notice and intention views, which carry ok.
		waitFor("the passage", () -> AppState.CD == MainCanvas.T && has(MainCanvas.T, MainCanvas.menucmd) && has(MainCanvas.T, MainCanvas.exitcmd) && !has(MainCanvas.T, MainCanvas.okcmd));
	}

	static void menu(int row) throws Exception {
		command(MainCanvas.menucmd);
		// Waiting for "select" also waits for the menu List to be shown, so the title check and
		// the selection act on it.
		Command select = shown("select");
		assertEquals("Divan Hafez", AppState.L.getTitle());
		AppState.L.setSelectedIndex(row, true);
		command(select);
	}

	static String record(int id) throws Exception {
		// Record 1 holds the passage number and record 2 the font, as job09 reads them back.
		return RecordStoreUtil.getRecord(RecordStoreUtil.openStore("Count"), id);
	}

	/** Holds a key until the condition holds (the app polls keys), checking each position seen on the way. */
	static void hold(int keyCode, Callable<Boolean> done, Callable<Boolean> everyStep) throws Exception {
		MainCanvas.T.keyPressed(keyCode);
		try {
			// everyStep is checked only on the positions sampled at each poll, not on every move
			// the app makes.
			waitFor("key " + keyCode, () -> { assertTrue("x " + MainCanvas.x + " y " + MainCanvas.y, everyStep.call()); return done.call(); });
		} finally {
			// Released in finally, so a failed check does not leave the key held for later tests.
			MainCanvas.T.keyReleased(keyCode);
		}
	}

	static void cutGlyphs(int w, int h) throws Exception {
		// 227 - 129 = 98 is the slot of byte 227; the wait holds until that glyph is w - 2 by h -
		// 2, so glyphs from a font with w by h cells have been cut.
		waitFor("glyphs of " + w + "x" + h, () -> MainCanvas.fb1[227 - 129] == -1 && MainCanvas.fnt1[227 - 129].getWidth() == w - 2 && MainCanvas.fnt1[227 - 129].getHeight() == h - 2);
	}

	@Test
	public void job01StartShowsAboutThenPassageOneInFontFive() throws Exception {
		// Start shows the About form with an OK command before the passage.
		Command ok = shown("OK");
		Form about = (Form) AppState.CD;
		assertEquals("Divan Hafez\r\n\r\n", ((StringItem) about.get(0)).getText());
		assertEquals("Divan Hafez", about.getTicker().getString());
		command(ok);
		onPassage();
		// Font five has 22x28 cells.
		cutGlyphs(22, 28);
		assertEquals(1, MainCanvas.number);
		assertEquals(5, MainCanvas.ffont);
		assertEquals(6, MainCanvas.maxmap);
		assertEquals(5, MainCanvas.fontmax);
		assertEquals("Sans28", MainCanvas.fpath[4]);
		// Five lines, the last of them empty.
		assertEquals(5, MainCanvas.n);
		assertEquals("\u00e3\u00ca\u00e4 \u00e4\u00e3\u00e6\u00e4\u00e5", MainCanvas.s[0]);
		assertEquals("", MainCanvas.s[4]);
		// read keeps every byte above 128; one past the glyph range (240) draws nothing
		MainCanvas.odraw("\u00e3\u00f0\u00e4", 0, 0);
	}

	@Test
	public void job02KeysPanByOneCellWithinTheClamps() throws Exception {
		// Font 5 has 22x28 cells and 20 px wide glyphs, so on the 176x176 canvas the widest line (8
		// glyphs, 160 px) stops x at 88 - 160 and the text (maxh 5 * 28 + 28) stops y at 176 - 168 - 56.
		int w = 22, h = 28, left = -72, low = -48;
		assertEquals(168, MainCanvas.maxh);
		// Key 6 moves x up by one cell at a time to 2 * w, the right clamp the later holds reach
		// again, with y fixed at 0.
		hold(Canvas.KEY_NUM6, () -> MainCanvas.x == 2 * w, () -> MainCanvas.x % w == 0 && MainCanvas.y == 0);
		hold(Canvas.KEY_NUM2, () -> MainCanvas.y == 2 * h, () -> MainCanvas.y % h == 0 && MainCanvas.x == 2 * w);
		// -72 is not a multiple of 22, so the last step lands on the clamp itself rather than on a
		// cell boundary.
		hold(Canvas.KEY_NUM4, () -> MainCanvas.x == left, () -> MainCanvas.x % w == 0 || MainCanvas.x == left);
		hold(Canvas.KEY_NUM8, () -> MainCanvas.y == low, () -> MainCanvas.y % h == 0 || MainCanvas.y == low);
		hold(Canvas.KEY_NUM3, () -> MainCanvas.x == 2 * w && MainCanvas.y == 2 * h, () -> true);
		hold(Canvas.KEY_NUM7, () -> MainCanvas.x == left && MainCanvas.y == low, () -> true);
		hold(Canvas.KEY_NUM1, () -> MainCanvas.x == left && MainCanvas.y == 2 * h, () -> true);
		hold(Canvas.KEY_NUM9, () -> MainCanvas.x == 2 * w && MainCanvas.y == low, () -> true);
		// The arrow keys, taken from game actions, move the same ways as 2, 4, 8 and 6.
		hold(MainCanvas.T.getKeyCode(Canvas.UP), () -> MainCanvas.y == 2 * h, () -> true);
		hold(MainCanvas.T.getKeyCode(Canvas.LEFT), () -> MainCanvas.x == left, () -> true);
		hold(MainCanvas.T.getKeyCode(Canvas.DOWN), () -> MainCanvas.y == low, () -> true);
		hold(MainCanvas.T.getKeyCode(Canvas.RIGHT), () -> MainCanvas.x == 2 * w, () -> true);
		// Key 5 resets only x; key 0 resets both x and y.
		hold(Canvas.KEY_NUM5, () -> MainCanvas.x == 0 && MainCanvas.y == low, () -> true);
		hold(Canvas.KEY_NUM0, () -> MainCanvas.x == 0 && MainCanvas.y == 0, () -> true);
	}

	@Test
	public void job03StarAndPoundStepOnePassageAPressAndWrap() throws Exception {
		assertEquals(1, MainCanvas.number);
		MainCanvas.T.keyPressed(Canvas.KEY_POUND);
		// The wait comes before the 500 ms of holding, and number is still 2 on release, so a held
		// # steps once per press.
		waitFor("#", () -> MainCanvas.number != 1);
		Thread.sleep(500);
		MainCanvas.T.keyReleased(Canvas.KEY_POUND);
		assertEquals(2, MainCanvas.number);
		waitFor("saved 2", () -> record(1).equals("2"));
		hold(Canvas.KEY_STAR, () -> MainCanvas.number == 1, () -> true);
		// A press of * at passage 1 wraps to 495.
		hold(Canvas.KEY_STAR, () -> MainCanvas.number == 495, () -> true);
		waitFor("495 saved", () -> record(1).equals("495"));
		// And # at 495 wraps back to 1.
		hold(Canvas.KEY_POUND, () -> MainCanvas.number == 1, () -> true);
		waitFor("1 saved", () -> record(1).equals("1"));
	}

	@Test
	public void job04FalShowsASavedPassage() throws Exception {
		menu(FAL);
		// Fal first shows the intention image with ok, then a passage that must lie in 1..495 and
		// be saved.
		waitFor("the intention image", () -> AppState.CD == MainCanvas.T && has(MainCanvas.T, MainCanvas.okcmd));
		command(MainCanvas.okcmd);
		onPassage();
		waitFor("the fal saved", () -> record(1).equals(String.valueOf(MainCanvas.number)));
		assertTrue(MainCanvas.number >= 1 && MainCanvas.number <= 495);
	}

	@Test
	public void job05EnterNumberShowsItAndAsksAgainWhenInvalid() throws Exception {
		menu(NUMBER);
		waitFor("the number form", () -> AppState.CD instanceof Form);
		Command select = shown("select");
		Field focus = Form.class.getDeclaredField("focusItemIndex");
		focus.setAccessible(true);
		// focusItemIndex is MicroEmulator's private focus field on Form; the test waits until item
		// 1, the Number field, has focus before setting its text.
		waitFor("the Number field to take the keys", () -> focus.getInt(AppState.CD) == 1);
		FormItems.setTextFieldString(1, "42");
		command(select);
		onPassage();
		waitFor("42 saved", () -> MainCanvas.number == 42 && record(1).equals("42"));

		menu(NUMBER);
		waitFor("the number form", () -> AppState.CD instanceof Form);
		select = shown("select");
		// Empty input sets number to 0 and shows a notice with ok and no menu; ok leads back to
		// the form, holding "0".
		FormItems.setTextFieldString(1, "");
		command(select);
		waitFor("the notice", () -> AppState.CD == MainCanvas.T && has(MainCanvas.T, MainCanvas.okcmd) && !has(MainCanvas.T, MainCanvas.menucmd));
		assertEquals(0, MainCanvas.number);
		command(MainCanvas.okcmd);
		select = shown("select");
		assertEquals("0", FormItems.getTextFieldString(1));
		FormItems.setTextFieldString(1, "7");
		command(select);
		onPassage();
		waitFor("7 saved", () -> MainCanvas.number == 7 && record(1).equals("7"));
	}

	@Test
	public void job06FontLoadsAndSavesTheChosenFont() throws Exception {
		menu(FONT);
		Command change = shown("change");
		List fonts = AppState.L;
		assertEquals("Select a font", fonts.getTitle());
		// Row 1, "Sans 16", is font 2, with 13 x 16 cells.
		assertEquals(5, fonts.size());
		assertEquals("Sans 16", fonts.getString(1));
		fonts.setSelectedIndex(1, true);
		command(change);
		onPassage();
		waitFor("font 2 saved", () -> MainCanvas.ffont == 2 && record(2).equals("2"));
		assertEquals(16, MainCanvas.h);
		assertEquals(13, MainCanvas.w);
		cutGlyphs(13, 16);
		// The passage chosen in job05 stays across the font change.
		assertEquals(7, MainCanvas.number);
	}

	@Test
	public void job07HelpShowsAPannedImageUntilOk() throws Exception {
		menu(HELP);
		waitFor("help", () -> AppState.CD == MainCanvas.T && has(MainCanvas.T, MainCanvas.okcmd) && !has(MainCanvas.T, MainCanvas.menucmd));
		// In help the view pans in steps of 7, and key 4 raises x, where in the passage it lowered
		// it.
		hold(Canvas.KEY_NUM2, () -> MainCanvas.y >= 14, () -> MainCanvas.y % 7 == 0 && MainCanvas.x == 0);
		hold(Canvas.KEY_NUM4, () -> MainCanvas.x >= 14, () -> MainCanvas.x % 7 == 0);
		hold(Canvas.KEY_NUM5, () -> MainCanvas.x == 0 && MainCanvas.y == 0, () -> true);
		command(MainCanvas.okcmd);
		onPassage();
	}

	@Test
	public void job08AboutShowsTheFormUntilOk() throws Exception {
		menu(ABOUT);
		Command ok = shown("OK");
		// Item 3 of the About form.
		assertEquals("1386\r\n", ((StringItem) ((Form) AppState.CD).get(3)).getText());
		command(ok);
		onPassage();
	}

	@Test
	public void job09SavedPassageAndFontReadBack() throws Exception {
		int font = MainCanvas.ffont;
		MainCanvas.number = 300;
		MainCanvas.savestore();
		MainCanvas.number = 0;
		MainCanvas.ffont = 0;
		MainCanvas.readstore();
		assertEquals(300, MainCanvas.number);
		assertEquals(font, MainCanvas.ffont);
		// Still two records after another save, so savestore overwrites records 1 and 2 instead of
		// appending.
		assertEquals(2, RecordStoreUtil.recordCount(RecordStoreUtil.openStore("Count")));
	}

	@Test
	public void job10FormItemsAddressItemsByIndex() throws Exception {
		// FormItems works on whatever AppState.form holds, addressing items by the index create...
		// returns.
		AppState.form = new Form("Items");
		assertEquals("Items", FormItems.getFormTitle());
		int choice = FormItems.createChoiceGroup("c", Choice.EXCLUSIVE);
		assertEquals(0, FormItems.appendChoice(choice, "a"));
		assertEquals(1, FormItems.appendChoice(choice, "b", null));
		assertEquals(0, FormItems.getChoiceSelection(choice));
		// isChoiceSelected gives -1 for a selected entry and 0 for an unselected one.
		assertEquals(-1, FormItems.isChoiceSelected(choice, 0));
		assertEquals(0, FormItems.isChoiceSelected(choice, 1));
		int gauge = FormItems.createGauge("g", 1, 10, 3);
		assertEquals(3, FormItems.getGaugeValue(gauge));
		FormItems.setGaugeValue(gauge, 7);
		assertEquals(7, FormItems.getGaugeValue(gauge));
		int text = FormItems.createTextField("t", "ab", 10, 0);
		FormItems.setTextFieldString(text, "xyz");
		assertEquals("xyz", FormItems.getTextFieldString(text));
		int date = FormItems.createDateField("d", DateField.DATE_TIME);
		// A DateField with no date set reads as -1.
		assertEquals(-1, FormItems.getDateFieldTime(date));
		FormItems.setDateFieldTime(date, 3000000);
		assertEquals(3000000, FormItems.getDateFieldTime(date));
		// a bad index or the wrong item type
		assertEquals(-1, FormItems.getGaugeValue(99));
		assertEquals(-1, FormItems.appendChoice(gauge, "x"));
		assertEquals(-1, FormItems.isChoiceSelected(text, 0));
		assertEquals("", FormItems.getTextFieldString(choice));
		FormItems.setGaugeValue(text, 5);
		assertEquals("xyz", FormItems.getTextFieldString(text));
		AppState.form = new Form(null);
		// A null title reads back as "".
		assertEquals("", FormItems.getFormTitle());
	}

	@Test
	public void job11ExitEndsTheLoopAndTheMidlet() throws Exception {
		command(MainCanvas.exitcmd);
		// Exit sets MainCanvas.item to exitcmd, and the host's context for the MIDlet becomes null
		// once it is destroyed.
		waitFor("the midlet destroyed", () -> MainCanvas.item == MainCanvas.exitcmd && MIDletBridge.getMIDletContext(AppState.fw) == null);
	}
}
