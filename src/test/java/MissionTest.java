/*
 * Plays missions on the emulated phone through Phone, pressing keys and reading the game's private
 * fields by reflection. Each test makes a new Phone and starts it, either bare or with a
 * LevelsInfo record of per-mission values written first; PhoneTest switches it off afterwards. The
 * tests cover a new game, winning, losing, the last mission, pausing through the menu and through
 * the MIDlet's own pause, an off-screen marker, and scripted messages. Helpers wait on game fields
 * between presses, because the game changes on its own thread and never in step with the test.
 */
import static org.junit.Assert.*;

import java.util.Iterator;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs 7, 8, 9 and 11: a new game, playing missions to their end, and the menu during play. */
public class MissionTest extends PhoneTest {
	/**
	 * Fires with key 5, checking between presses, until gangstersKilled reads exactly 1.
	 */
	void killOne(final Object game) throws Exception {
		phone.fireUntil("the first kill", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "gangstersKilled") == 1;
			}
		});
	}

	/**
	 * The game's per-mission values; after a win, index 1 changes from 0 to 1, the same values
	 * that exit writes to LevelsInfo.
	 */
	byte[] stars() throws Exception {
		return (byte[]) Phone.get(phone.game(), "levelStars");
	}

	@Test
	public void newGameListsModesAndMissionsRefusesLockedOnesAndPlaysAnOpenOne() throws Exception {
		phone = new Phone().start();
		phone.menu("Start");
		phone.waitForTitled("Game mode");
		assertArrayEquals(new String[] { "Missions", "Survival" }, Phone.entries((List) phone.current()));
		phone.pick("Missions");
		phone.waitForTitled("Select mission");
		List missions = (List) phone.current();
		assertArrayEquals(new String[] { "Protection", "Speakeasy", "Cops", "Warehouse", "The Drop", "Safehouse",
				"Showdown" }, Phone.entries(missions));
		assertNotNull("icons from LevelsInfo", missions.getImage(0));

		phone.pick("Speakeasy");
		// A refusal shows no new screen to wait for, so the test waits a fixed time and then
		// checks that the same list is still shown.
		Thread.sleep(500);
		assertSame("a locked mission is refused", missions, phone.current());
		assertEquals(5, phone.state());

		phone.pick("Protection");
		phone.waitForState(7);
		assertEquals(1, Phone.getInt(phone.game(), "levelNumber"));
		// 132 is the width of the emulated device that Phone sets up.
		assertEquals("laid out for the phone's screen", 132, Phone.getInt(phone.game(), "screenWidth"));
		assertEquals("the briefing", 63, Phone.getInt(phone.game(), "messageIndex"));
		// Key 5 through the briefing until state 1, when the game screen is shown and play has
		// begun.
		phone.pressUntilState(Phone.KEY_5, 1);
		assertSame(phone.game(), phone.current());
		assertEquals(8000, Phone.getInt(phone.player(), "health"));

		// Start during play shows a Game mode screen with an OK command; OK leaves the mission for
		// the title screen and sets gameOver.
		phone.menu("Start");
		phone.waitForTitled("Game mode");
		phone.pick("OK");
		phone.waitForCurrent(phone.titleScreen());
		assertTrue(((Boolean) Phone.get(phone.game(), "gameOver")).booleanValue());
	}

	@Test
	public void killingTheTargetsWinsTheMissionWithStarsAndOpensTheNext() throws Exception {
		phone = new Phone().start();
		phone.startMission("Protection");
		final Object game = phone.game();
		killOne(game);
		// With one target still left, the game stays in play state 1.
		assertEquals("one of two targets is no win", 1, phone.state());
		phone.fireUntil("the mission won", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 10;
			}
		});
		// State 10 marks a mission's end; endType tells a win (11) from a loss (12).
		assertEquals(11, Phone.getInt(game, "endType"));
		// The next mission is opened only once the result is drawn, so the test waits up to five
		// seconds for it.
		phone.waitFor("the result drawn", new Phone.Check() {
			public boolean ok() throws Exception {
				return stars()[1] == 1;
			}
		}, 5000);
		assertEquals("three stars: the score reached the level's mark", 3, stars()[0]);
		phone.pressUntilState(Phone.KEY_5, 5);
		phone.waitForTitled("Select mission");
		// Index 1 is Speakeasy, the mission just opened.
		assertEquals("the next mission is selected", 1, ((List) phone.current()).getSelectedIndex());
		phone.pick("Speakeasy");
		phone.waitForState(7);
		assertEquals(2, Phone.getInt(game, "levelNumber"));

		phone.exit();
		// Read after exit: first mission 3, second 1, third still 0.
		byte[] levels = Phone.record("LevelsInfo");
		assertEquals(3, levels[0]);
		assertEquals(1, levels[1]);
		assertEquals(0, levels[2]);
	}

	@Test
	public void thePlayersDeathLosesTheMission() throws Exception {
		phone = new Phone().start();
		phone.startMission("Protection");
		// No key is pressed here, so play runs until the enemies kill the player; the wait is long
		// for that reason.
		phone.waitFor("the player to be shot dead", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 10;
			}
		}, 60000);
		assertEquals(12, Phone.getInt(phone.game(), "endType"));
		assertEquals(0, Phone.getInt(phone.game(), "gangstersKilled"));
		phone.pressUntilState(Phone.KEY_5, 5);
		phone.waitForTitled("Select mission");
		assertEquals("nothing opened", 0, stars()[1]);
	}

	@Test
	public void winningTheLastMissionShowsTheGameCompleteTextThenTheTitle() throws Exception {
		// Seven values, one per mission in the list, with the last one open.
		phone = new Phone().startWithProgress(new byte[] { 3, 3, 3, 2, 3, 3, 1 });
		phone.startMissionPastItsMessage("Showdown");
		final Object game = phone.game();
		phone.fireUntil("Moretti dead", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 10;
			}
		});
		assertEquals(1, Phone.getInt(game, "bossesKilled"));
		// After the last win, key 5 leads to state 15, where the game complete text is wrapped
		// into lines.
		phone.pressUntilState(Phone.KEY_5, 15);
		phone.waitFor("the game complete text", new Phone.Check() {
			public boolean ok() throws Exception {
				String[] lines = (String[]) Phone.get(game, "wrappedLines");
				return lines != null && lines[0] != null && lines[0].startsWith("The Moretti");
			}
		}, 5000);
		phone.press(Phone.KEY_5);
		phone.waitForCurrent(phone.titleScreen());
		assertTrue(((Boolean) Phone.get(game, "gameOver")).booleanValue());
	}

	@Test
	public void theMenuPausesAndResumeContinuesTheSameMission() throws Exception {
		phone = new Phone().start();
		phone.startMission("Protection");
		final Object game = phone.game();
		killOne(game);
		List menu = phone.menu();
		assertEquals("Resume", menu.getString(0));
		assertTrue(((Boolean) Phone.get(game, "paused")).booleanValue());
		Object player = phone.player();
		// Taken while the menu is open: if health is unchanged a second later, nothing is updated
		// during the pause.
		int x = Phone.getInt(player, "x"), health = Phone.getInt(player, "health");
		Thread.sleep(1000);
		assertEquals("the world stands still", health, Phone.getInt(player, "health"));
		phone.pick("Resume");
		phone.waitForCurrent(game);
		assertFalse(((Boolean) Phone.get(game, "paused")).booleanValue());
		assertEquals(1, phone.state());
		assertSame(player, phone.player());
		assertEquals(x, Phone.getInt(player, "x"));
		assertEquals(1, Phone.getInt(game, "gangstersKilled"));

		// the phone pauses the MIDlet and starts it again at once
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		// pauseApp then startApp at once; gameLoops must still count one GameMIDlet.run, so the
		// restart added no second loop, and paused must be false again.
		access.pauseApp();
		access.startApp();
		Thread.sleep(500);
		assertEquals("one game loop", 1, gameLoops());
		assertFalse(((Boolean) Phone.get(game, "paused")).booleanValue());

		// Start from the menu leaves the mission; score reads 0 by the time Game mode is shown.
		phone.menu("Start");
		phone.waitForTitled("Game mode");
		assertEquals(0, Phone.getInt(game, "score"));
	}

	/**
	 * Counts stack frames, not threads: a thread holding GameMIDlet.run twice in its stack would
	 * add 2.
	 */
	static int gameLoops() {
		int loops = 0;
		for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
			StackTraceElement[] stack = (StackTraceElement[]) i.next();
			for (int j = 0; j < stack.length; j++)
				if (stack[j].getClassName().equals("GameMIDlet") && stack[j].getMethodName().equals("run"))
					loops++;
		}
		return loops;
	}

	/** Walks a step at a time until the player stands on the tile. */
	void walkTo(int key, final int column, final int row) throws Exception {
		phone.pressUntil(key, "the player on " + column + "," + row, new Phone.Check() {
			public boolean ok() throws Exception {
				Object player = phone.player();
				// Player coordinates carry 8 fraction bits: x 4096 shifts to 16, and the -1 gives
				// column 15; y takes +1 instead.
				return (Phone.getInt(player, "x") >> 8) - 1 == column && (Phone.getInt(player, "y") >> 8) + 1 == row;
			}
		});
	}

	@Test
	public void noMarkerPointsAtATargetInViewStraightBelowThePlayer() throws Exception {
		phone = new Phone().startWithProgress(new byte[] { 3, 3, 3, 1, 0, 0, 0 });
		phone.startMissionPastItsMessage("Warehouse");
		Object game = phone.game();
		// from 14,29 to 15,29: the marker's target, the last barrel on 19,25, is in view straight below
		walkTo(57, 15, 29);
		// Bit 0 of missionFlags is the marker switch.
		assertTrue("the marker is on", (Phone.getInt(game, "missionFlags") & 1) != 0);
		// Opaque red is painted over the whole screen before drawOffscreenMarker is called by
		// reflection; if every pixel is still 0xFFFF0000 afterwards, nothing was drawn.
		Image screen = Image.createImage(132, 176);
		Graphics g = screen.getGraphics();
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 132, 176);
		game.getClass().getMethod("drawOffscreenMarker", new Class[] { Graphics.class }).invoke(game, new Object[] { g });
		int[] pixels = new int[132 * 176];
		screen.getRGB(pixels, 0, 132, 0, 0, 132, 176);
		for (int i = 0; i < pixels.length; i++)
			assertEquals("nothing drawn", 0xFFFF0000, pixels[i]);
	}

	/** Holds a key down until the check holds. */
	void walk(int key, String what, Phone.Check check) throws Exception {
		// Held down rather than pressed again and again; released in finally so that a timeout
		// leaves no key stuck.
		phone.display().keyPressed(key);
		try {
			phone.waitFor(what, check, 20000);
		} finally {
			phone.display().keyReleased(key);
		}
	}

	String message() throws Exception {
		return ((String[]) Phone.get(phone.game(), "wrappedLines"))[0];
	}

	@Test
	public void scriptsShowTheMarkerAndMessagesAndMessagePickupsAreTaken() throws Exception {
		// The first mission at 3 and the second at 1 open Speakeasy.
		phone = new Phone().startWithProgress(new byte[] { 3, 1, 0, 0, 0, 0, 0 });
		phone.startMission("Speakeasy");
		final Object game = phone.game();
		phone.waitFor("the marker switched on", new Phone.Check() {
			public boolean ok() throws Exception {
				return (Phone.getInt(game, "missionFlags") & 1) != 0;
			}
		}, 5000);
		// Counted before the pickup so that taking it shows as exactly one unit fewer.
		int units = Phone.getInt(game, "unitCount");
		walk(57, "the message pickup", new Phone.Check() {
			public boolean ok() throws Exception {
				// State 2 is reached when a message is shown, both for the pickup and at the door.
				return phone.state() == 2;
			}
		});
		assertTrue(message(), message().startsWith("Medicine here."));
		assertEquals("the pickup is taken", units - 1, Phone.getInt(game, "unitCount"));
		// Back to play before walking on with key 56, the 8 key.
		phone.pressUntilState(Phone.KEY_5, 1);
		walk(56, "the message at the door", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 2;
			}
		});
		assertTrue(message(), message().startsWith("The back door is open."));
	}
}
