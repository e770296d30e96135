/**
 * Base screen variant whose hideNotify also opens the menu when a running screen gets hidden.
 */
public class CounterScreen extends BaseScreen {
	public void setLevel(int level) {
	}

	public String formatScore(int score) {
		return "" + score;
	}

	public void hideNotify() {
		boolean paused = active && !isPaused();
		super.hideNotify();
		if (paused)
			showMenu();
	}
}
