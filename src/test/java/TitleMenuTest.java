/*
 * Tests the title screen and its menu: the splash giving way to the menu, the Help and Credits
 * forms with their Back command, High Scores read from a table the test builds and saves with the
 * game's own class, and the sound switch, which is shown on the game screen's menu too and kept in
 * AppData across a restart. The text helper reads the first StringItem of a form.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Jobs 1 to 5: the title screen and its menu. */
public class TitleMenuTest extends PhoneTest {
	static String text(Form form) {
		return ((StringItem) form.get(0)).getText();
	}

	@Test
	public void startShowsSplashThenTitleMenuWhenIdle() throws Exception {
		phone = new Phone().start();
		Object title = phone.titleScreen();
		assertSame(title, phone.current());
		// The splash image is set at first and becomes null once the menu is shown.
		assertNotNull("splash shown first", Phone.get(title, "splashImage"));
		phone.waitForTitled("MafiaWars");
		assertNull(Phone.get(title, "splashImage"));
		assertArrayEquals(new String[] { "Start", "Sound: on", "High Scores", "Help", "Credits", "Exit" },
				Phone.entries((List) phone.current()));
	}

	@Test
	public void helpShowsHelpTextAndBackReturns() throws Exception {
		phone = new Phone().start();
		phone.menu("Help");
		phone.waitForTitled("Help");
		assertTrue(text((Form) phone.current()).startsWith("Keys: 2 4 6 8"));
		phone.pick("Back");
		// Back leads to the title screen's menu list, not to the title canvas.
		phone.waitForCurrent(Phone.get(phone.titleScreen(), "menuList"));
	}

	@Test
	public void creditsShowCreditsAndBackReturns() throws Exception {
		phone = new Phone().start();
		phone.menu("Credits");
		phone.waitForTitled("Credits");
		assertTrue(text((Form) phone.current()).startsWith("MafiaWars v1.2.6"));
		phone.pick("Back");
		phone.waitForCurrent(Phone.get(phone.titleScreen(), "menuList"));
	}

	@Test
	public void highScoresShowTheHallOfFameKeptInItsRecordStore() throws Exception {
		phone = new Phone().start();
		// the game's own table, as GameMIDlet makes it: best first, a score must beat the last to enter
		Class table = phone.midlet.getClass().getClassLoader().loadClass("HighScoreTable");
		// One mode, four places, default name aaa with 100, higher first, in the HallOfFame store
		// that the game reads.
		Object hof = table.getConstructor(new Class[] { String.class, String.class, int.class, int.class, int.class,
				boolean.class }).newInstance(new Object[] { "HallOfFame", "aaa", new Integer(100), new Integer(1),
				new Integer(4), Boolean.TRUE });
		Method qualifies = table.getMethod("qualifies", new Class[] { int.class, int.class });
		Method add = table.getMethod("addEntry", new Class[] { int.class, String.class, int.class });
		// 100 ties the last place and does not qualify; 101 does.
		assertEquals(Boolean.FALSE, qualifies.invoke(hof, new Object[] { new Integer(0), new Integer(100) }));
		assertEquals(Boolean.TRUE, qualifies.invoke(hof, new Object[] { new Integer(0), new Integer(101) }));
		add.invoke(hof, new Object[] { new Integer(0), "MIKE", new Integer(150) });
		add.invoke(hof, new Object[] { new Integer(0), "TONY", new Integer(500) });
		// 50 does not beat the last place, so the table ends as 500, 150, 100, 100.
		add.invoke(hof, new Object[] { new Integer(0), "LOW", new Integer(50) });
		table.getMethod("save", new Class[0]).invoke(hof, new Object[0]);
		// Stopping and starting again makes the game read the saved record.
		phone.stop();

		phone.start();
		phone.menu("High Scores");
		phone.waitForTitled("High Scores");
		assertEquals("1. TONY - 500\n2. MIKE - 150\n3. aaa - 100\n4. aaa - 100\n", text((Form) phone.current()));
		phone.pick("Back");
		phone.waitForCurrent(Phone.get(phone.titleScreen(), "menuList"));
	}

	@Test
	public void soundOffIsShownEverywhereAndKeptForTheNextStart() throws Exception {
		phone = new Phone().start();
		phone.menu("Sound: on");
		phone.waitFor("the label to flip", new Phone.Check() {
			public boolean ok() throws Exception {
				return "Sound: off".equals(Phone.entries((List) phone.current())[1]);
			}
		}, 5000);
		// Read through the MIDlet's class loader, because the game's classes are loaded apart from
		// the test's.
		assertEquals(Boolean.FALSE, phone.gameStatic("SoundManager", "soundEnabled"));
		// Byte 1 of the AppData record is 0 with sound off and 1 with it on.
		assertEquals(0, Phone.record("AppData")[1]);
		phone.pick("Back");
		phone.waitForCurrent(phone.titleScreen());
		phone.startMission("Protection");
		assertTrue("game screen menu", Arrays.asList(Phone.entries(phone.menu())).contains("Sound: off"));
		phone.pick("Exit");
		phone.waitForEnd();

		phone.start();
		assertEquals(Boolean.FALSE, phone.gameStatic("SoundManager", "soundEnabled"));
		// Key 5 brings up the title menu after the restart.
		phone.press(Phone.KEY_5);
		phone.waitForTitled("MafiaWars");
		phone.pick("Sound: off");
		phone.waitFor("the label to flip back", new Phone.Check() {
			public boolean ok() throws Exception {
				return Arrays.asList(Phone.entries((List) phone.current())).contains("Sound: on");
			}
		}, 5000);
		assertEquals(Boolean.TRUE, phone.gameStatic("SoundManager", "soundEnabled"));
		assertEquals(1, Phone.record("AppData")[1]);
	}
}
