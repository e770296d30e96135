/*
 * Plays Survival until the score beats the Hall of Fame's default of 100, lets the player die,
 * enters a name and checks that it heads the High Scores screen and that a HallOfFame record
 * exists.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Job 10: survival to a score that enters the Hall of Fame. */
public class SurvivalTest extends PhoneTest {
	@Test
	public void aQualifyingScoreIsEnteredByNameInTheHallOfFame() throws Exception {
		phone = new Phone().start();
		phone.menu("Start");
		phone.waitForTitled("Game mode");
		phone.pick("Survival");
		phone.waitForState(7);
		// Survival plays level 8, which follows the seven missions.
		assertEquals(8, Phone.getInt(phone.game(), "levelNumber"));
		phone.pressUntilState(Phone.KEY_5, 1);
		final Object game = phone.game();
		// The table's entries start at 100, and a tie does not enter, so the score must go past
		// 100.
		phone.fireUntil("a score past the table's 100", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "score") > 100;
			}
		});
		final int score = Phone.getInt(game, "score");
		// The test waits for respawnDelay to drop below 40 before letting play go on.
		phone.waitFor("a dead gangster to come back", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "respawnDelay") < 40;
			}
		}, 10000);
		phone.press(Phone.KEY_0);
		phone.waitFor("the player to be shot dead", new Phone.Check() {
			public boolean ok() throws Exception {
				return phone.state() == 10;
			}
		}, 60000);
		// A death in Survival still ends with endType 11.
		assertEquals("survival never ends in a failure", 11, Phone.getInt(game, "endType"));
		// Key 5 is pressed past the result until the name form titled Hall of Fame is shown.
		phone.waitFor("the name entry", new Phone.Check() {
			public boolean ok() throws Exception {
				if ("Hall of Fame".equals(phone.current().getTitle()))
					return true;
				phone.press(Phone.KEY_5);
				return false;
			}
		}, 15000);
		Form form = (Form) phone.current();
		TextField name = (TextField) form.get(0);
		// The name field accepts at most 8 characters.
		assertEquals(8, name.getMaxSize());
		name.setString("TONY");
		phone.pick("Submit");
		phone.waitForTitled("High Scores");
		String table = ((StringItem) ((Form) phone.current()).get(0)).getText();
		assertTrue(table, table.startsWith("1. TONY - " + Phone.getInt(game, "savedScore") + "\n2. aaa - 100"));
		// savedScore is read at the end, so it can be above the score seen earlier if more points
		// came before death.
		assertTrue(Phone.getInt(game, "savedScore") >= score);
		assertNotNull(Phone.record("HallOfFame"));
		phone.pick("Back");
		phone.waitForCurrent(phone.titleScreen());
	}
}
