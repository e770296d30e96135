/*
 * Checks that Exit during a mission writes a SaveData record and that the next start, through
 * Resume, brings back the same map, units, score, kills and player position, after which the save
 * is gone. snapshot renders all of these as one string, so the state before and after can be
 * compared in a single assertion.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 6 and 12: Exit saves a mission in progress, and the next start continues it as it was. */
public class SaveTest extends PhoneTest {
	@Test
	public void exitEndsTheMidletAndSavesTheMissionInProgress() throws Exception {
		phone = new Phone().start();
		phone.startMission("Protection");
		// No save exists before exit; in the record written on exit, byte 1 holds the level
		// number.
		assertNull(Phone.record("SaveData"));
		phone.exit();
		byte[] save = Phone.record("SaveData");
		assertEquals("the level", 1, save[1]);
	}

	/** Burnt tiles, the units' kinds and the player's place: what a save must bring back. */
	String snapshot() throws Exception {
		// Tiles whose low 6 bits equal 31 count as burnt; stats byte 5 is read for each unit; the
		// player position stays raw.
		Object game = phone.game();
		int[][] map = (int[][]) Phone.get(game, "tileMap");
		ArrayList burnt = new ArrayList();
		for (int row = 0; row < 64; row++)
			for (int column = 0; column < 64; column++)
				if ((map[row][column] & 63) == 31)
					burnt.add(row + "," + column);
		Object[] units = (Object[]) Phone.get(game, "units");
		StringBuffer kinds = new StringBuffer();
		for (int i = 0; i < Phone.getInt(game, "unitCount"); i++)
			kinds.append(((byte[]) Phone.get(units[i], "stats"))[5]).append(' ');
		Object player = phone.player();
		return "level " + Phone.getInt(game, "levelNumber") + " score " + Phone.getInt(game, "score") + " kills "
				+ Phone.getInt(game, "explosivesDestroyed") + " burnt " + burnt + " units " + kinds + " player at "
				+ Phone.getInt(player, "x") + "," + Phone.getInt(player, "y");
	}

	@Test
	public void theNextStartOffersResumeAndContinuesWithMapUnitsScoreAndKills() throws Exception {
		phone = new Phone().startWithProgress(new byte[] { 3, 3, 3, 1, 0, 0, 0 });
		phone.startMissionPastItsMessage("Warehouse");
		final Object game = phone.game();
		phone.fireUntil("two barrels blown up", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "explosivesDestroyed") == 2;
			}
		});
		// Gives the blasts time to finish before checking that play state 1 holds.
		Thread.sleep(500);
		assertEquals("two of three targets is no win yet", 1, phone.state());
		// Opening the menu pauses the game, so the snapshot is taken of a world that stands still.
		phone.menu();
		String before = snapshot();
		// At least one tile must be burnt, or the comparison would not test the map.
		assertTrue(before, before.indexOf("burnt []") < 0);
		phone.pick("Exit");
		phone.waitForEnd();

		// The same Phone is started again, keeping the record stores written before exit.
		phone.start();
		List menu = phone.menu();
		assertEquals("Resume", menu.getString(0));
		phone.pick("Resume");
		phone.waitForState(1);
		phone.waitForCurrent(phone.game());
		// The menu key pauses again, matching the paused state the first snapshot was taken in.
		phone.press(Phone.KEY_MENU);
		assertEquals(before, snapshot());
		assertNull("the save is used up", Phone.record("SaveData"));
	}
}
