import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * A phone for the tests: MicroEmulator's headless emulator (as org.microemu.app.Headless sets it up)
 * on the 132x176 device of device/, with new record stores in memory, running GameMIDlet from the
 * game's own classes and files.
 */
public class Phone {
	/**
	 * 48 and 53 are the 0 and 5 keys (Canvas.KEY_NUM0 and KEY_NUM5).
	 */
	static final int KEY_MENU = -1, KEY_0 = 48, KEY_5 = 53;
	final Common common;
	MIDlet midlet;

	Phone() throws Exception {
		// Headless keeps its Common in a private field, read here by reflection.
		common = (Common) get(new Headless(), "emulator");
		ArrayList params = new ArrayList();
		// Stores kept in memory begin empty for each new Phone but last across its starts, which
		// the save and sound tests rely on.
		params.add("--rms");
		params.add("memory");
		params.add("GameMIDlet");
		common.initParams(params, new DeviceEntry("Siemens 132x176", null, "org/microemu/device/default/siemens.xml", true, false),
				J2SEDevice.class);
	}

	/** Switches the phone on: a new class loader, the MIDlet constructed and started, its title screen shown. */
	Phone start() throws Exception {
		// Comparing with the MIDlet from before catches an initMIDlet call that started nothing
		// new.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		common.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet == before || !midlet.getClass().getName().equals("GameMIDlet"))
			throw new IllegalStateException("GameMIDlet did not start");
		// startApp's setCurrent is only queued on MicroEmulator's event thread
		waitForCurrent(titleScreen());
		return this;
	}

	/** Starts with missions already played: the stars of each mission in LevelsInfo, as the game keeps them. */
	Phone startWithProgress(byte[] stars) throws Exception {
		// Must be written before start() so the game finds the progress as it starts; the record
		// is the store's first.
		RecordStore rs = RecordStore.openRecordStore("LevelsInfo", true);
		rs.addRecord(stars, 0, stars.length);
		rs.closeRecordStore();
		return start();
	}

	void stop() throws Exception {
		// Exit may already have destroyed the MIDlet; destroyApp is called only if it has not.
		if (!destroyed())
			MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
	}

	boolean destroyed() throws Exception {
		Field f = MIDlet.class.getDeclaredField("destroyed");
		f.setAccessible(true);
		return f.getBoolean(midlet);
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return display().getCurrent();
	}

	Object titleScreen() throws Exception {
		return get(midlet, "titleScreen");
	}

	Object game() throws Exception {
		return get(midlet, "playScreen");
	}

	int state() throws Exception {
		return getInt(game(), "gameState");
	}

	Object player() throws Exception {
		return get(game(), "player");
	}

	/** A static field of one of the game's classes, as the running MIDlet sees it. */
	Object gameStatic(String className, String name) throws Exception {
		// Loaded through the MIDlet's class loader: the test's own copy of the class would have
		// separate statics.
		Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** Presses a key, holds it for a moment, and lets it go. */
	void press(int code) throws Exception {
		display().keyPressed(code);
		// Each press takes 350 ms in all. Loops of presses end on elapsed time, not on a count of
		// presses.
		Thread.sleep(250);
		display().keyReleased(code);
		Thread.sleep(100);
	}

	/** Picks an entry of the List shown, or fires a command of the Displayable shown. */
	void pick(String label) throws Exception {
		Displayable d = current();
		if (d instanceof List) {
			List list = (List) d;
			for (int i = 0; i < list.size(); i++)
				if (list.getString(i).equals(label)) {
					// Selecting and then sending SELECT_COMMAND does what a user's select does on
					// an implicit List.
					list.setSelectedIndex(i, true);
					display().commandAction(List.SELECT_COMMAND, list);
					return;
				}
		}
		// Reached also for a List with no matching entry, so a List's own commands can be picked
		// by label.
		Command c = command(d, label);
		if (c == null)
			throw new AssertionError("no " + label + " on " + describe(d));
		display().commandAction(c, d);
	}

	static Command command(Displayable d, String label) throws Exception {
		// getCommands is not public, so it is reached by reflection. A null vector means no
		// commands.
		Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d, new Object[0]);
		for (int i = 0; commands != null && i < commands.size(); i++)
			if (((Command) commands.elementAt(i)).getLabel().equals(label))
				return (Command) commands.elementAt(i);
		return null;
	}

	/** The game's own menu (key -1 on the title and game screens). */
	List menu() throws Exception {
		press(KEY_MENU);
		waitForTitled("MafiaWars");
		return (List) current();
	}

	/** Opens the menu and picks an entry. */
	void menu(String label) throws Exception {
		menu();
		pick(label);
	}

	/** Exit from the game's menu: the MIDlet ends. */
	void exit() throws Exception {
		menu("Exit");
		waitForEnd();
	}

	void waitForEnd() throws Exception {
		waitFor("the MIDlet to end", new Check() {
			public boolean ok() throws Exception {
				return destroyed();
			}
		}, 15000);
	}

	static String[] entries(List list) {
		String[] s = new String[list.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = list.getString(i);
		return s;
	}

	/** From the title: Start, Missions, a mission by name, through its briefing into play (keys pressed all along). */
	void startMission(String name) throws Exception {
		pickMission(name);
		pressUntilState(KEY_5, 1);
	}

	/** From the title: a mission picked, its briefing and its opening message read, play begun. */
	void startMissionPastItsMessage(String name) throws Exception {
		pickMission(name);
		pressUntilState(KEY_5, 2);
		pressUntilState(KEY_5, 1);
	}

	/** From the title: Start, Missions, and a mission picked by name. */
	void pickMission(String name) throws Exception {
		menu("Start");
		waitForTitled("Game mode");
		pick("Missions");
		waitForTitled("Select mission");
		pick(name);
	}

	/** Presses a key again and again until the game reaches a state. */
	void pressUntilState(final int key, final int state) throws Exception {
		// The state is checked before each press, so no extra press is made once it is reached.
		waitFor("game state " + state, new Check() {
			public boolean ok() throws Exception {
				if (state() == state)
					return true;
				press(key);
				return false;
			}
		}, 30000);
	}

	/** Draws the weapon and fires until the check holds. */
	void fireUntil(String what, Check check) throws Exception {
		pressUntil(KEY_5, what, check);
	}

	/** Presses a key again and again (a step at a time, for a walking key) until the check holds. */
	void pressUntil(final int key, String what, final Check check) throws Exception {
		waitFor(what, new Check() {
			public boolean ok() throws Exception {
				if (check.ok())
					return true;
				press(key);
				return false;
			}
		}, 30000);
	}

	String describe(Displayable d) {
		return d == null ? "nothing" : d.getClass().getName() + " '" + d.getTitle() + "'";
	}

	interface Check {
		boolean ok() throws Exception;
	}

	void waitFor(String what, Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!check.ok()) {
			// The deadline is looked at only after a failed check, so the check always runs at
			// least once.
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what + "; showing " + describe(current())
						+ ", game state " + state());
			Thread.sleep(50);
		}
	}

	void waitForState(final int state) throws Exception {
		waitFor("game state " + state, new Check() {
			public boolean ok() throws Exception {
				return state() == state;
			}
		}, 30000);
	}

	void waitForTitled(final String title) throws Exception {
		waitFor("'" + title + "'", new Check() {
			public boolean ok() throws Exception {
				return current() != null && title.equals(current().getTitle());
			}
		}, 15000);
	}

	void waitForCurrent(final Object displayable) throws Exception {
		waitFor("the screen " + displayable, new Check() {
			public boolean ok() throws Exception {
				return current() == displayable;
			}
		}, 15000);
	}

	/** The newest record of a record store, or null when it has none. */
	static byte[] record(String store) throws Exception {
		// openRecordStore without create throws for a missing store, so the list is searched
		// first.
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++)
			if (names[i].equals(store)) {
				RecordStore rs = RecordStore.openRecordStore(store, false);
				try {
					return rs.getNumRecords() == 0 ? null : rs.getRecord(rs.getNextRecordID() - 1);
				} finally {
					rs.closeRecordStore();
				}
			}
		return null;
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField sees only one class, so superclasses are walked. The lowest match wins
		// over a shadowed field.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	static int getInt(Object o, String name) throws Exception {
		// Takes any numeric field, so byte and short fields read as int too.
		return ((Number) get(o, name)).intValue();
	}
}
