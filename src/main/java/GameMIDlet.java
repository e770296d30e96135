/*
 * MIDlet entry point that loads the localized string table and help text, builds the title and
 * play screens, and runs one game thread that ticks whichever screen the state selects. Menu
 * commands arrive on the UI thread and only set pendingAction or exitRequested. The game thread
 * acts on them after its tick, so screen switches happen on that thread. State 0 is the title
 * screen and 1 the game; pendingAction 1 shows the game and 0 returns to the title. pauseApp and
 * destroyApp end the loop through volatile flags and join the thread.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
	private Display display;
	private GameScreen playScreen;
	private TitleScreen titleScreen;
	private boolean firstRun = true;
	private int state = -1;
	private volatile boolean exitRequested = false;
	private volatile boolean stopped = false;
	private boolean newGame;
	private Thread gameThread;
	private HighScoreTable hallOfFame;
	private static String[] strings;
	private volatile int pendingAction = -1;
	private volatile boolean destroying = false;
	private volatile boolean paused = false;

	public static String getString(int id) {
		return strings[id];
	}

	/**
	 * Example: id 3 reads strings[23].
	 */
	public static String getSecondaryString(int id) {
		return strings[20 + id];
	}

	public GameMIDlet() {
		String s = null;
		try {
			try {
				s = System.getProperty("microedition.locale");

				// Only the two-letter language part is kept. A locale of de-DE selects the
				// resource /de and the help /de.hlp, and a missing resource falls back to /en.
				if ((s != null) && (s.length() > 2))
					s = s.substring(0, 2);

			} catch (Exception excl) {
			}
			String langFile;
			if (s != null)
				langFile = "/" + s.toLowerCase();
			else
				langFile = "/en";
			InputStream in = getClass().getResourceAsStream(langFile);
			if (in == null)
				in = getClass().getResourceAsStream("/en");
			DataInputStream datain = new DataInputStream(in);
			// Resource format: a one-byte count followed by that many UTF strings.
			strings = new String[datain.readByte()];
			for (int i = 0; i < strings.length; i++)
				strings[i] = datain.readUTF();
			in.close();
			in = null;

			InputStream helpIn = getClass().getResourceAsStream(langFile + ".hlp");
			if (helpIn == null)
				helpIn = getClass().getResourceAsStream("/en.hlp");
			String help = new DataInputStream(helpIn).readUTF();
			helpIn.close();
			helpIn = null;

			// A table that fails to build leaves hallOfFame null, and every later use checks for
			// that.
			try {
				hallOfFame = new HighScoreTable("HallOfFame", "aaa", 100, 1,
						4, true);
			} catch (Throwable t) {
				hallOfFame = null;
			}

			display = Display.getDisplay(this);
			titleScreen = new TitleScreen();
			titleScreen.setMidlet(this);
			titleScreen.setHelpText(help);
			titleScreen.setHallOfFame(hallOfFame);
			titleScreen.initialize(null);
			titleScreen.setCommandListener(titleScreen);

			MidletHost host = new MidletHost();
			playScreen = new GameScreen();
			playScreen.setMidlet(this);
			playScreen.initialize(host);
			// Both screens send their menu commands to the title screen's commandAction.
			playScreen.setCommandListener(titleScreen);
			SoundManager.init(this);

			titleScreen.setGameScreen(playScreen);

			BaseScreen.setShowResume(playScreen.isCanContinue());
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void startApp() {
		try {
			destroying = false;
			paused = false;
			stopped = false;
			// firstRun stays true until a game is first shown, so until then startApp restarts the
			// title screen.
			if (firstRun) {
				titleScreen.start();
				BacklightController.turnOn();
				display.setCurrent(titleScreen);
				pendingAction = -1;
				state = 0;
			} else {
				if (state == 0)
					titleScreen.resume();
				else
					playScreen.resume();
			}
			// pauseApp ends and clears the thread, so a later startApp starts a new one.
			if (gameThread == null) {
				gameThread = new Thread(this);
				gameThread.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
		}
	}

	public void pauseApp() {
		// The flag ends the run loop; joining waits for the loop to pause the current screen.
		paused = true;
		try {
			if (gameThread != null)
				gameThread.join();
		} catch (Exception e) {
		}
		gameThread = null;
	}

	public void destroyApp(boolean force) {
		destroying = true;
		exitRequested = true;
		try {
			// With a live thread, the run loop stops and releases the screens; otherwise they are
			// released here.
			if (gameThread != null) {
				gameThread.join();
			} else {
				playScreen.release();
				titleScreen.release();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Called from the UI thread; the game thread then runs showGame.
	 */
	public void setNewGame(boolean newGame) {
		this.newGame = newGame;
		pendingAction = 1;
	}

	private void finishGame() {
		if (state == 0)
			return;

		state = 0;
		boolean allowHighScore = false;
		// A finished game is stopped and checked against the mode 0 table for a name entry. An
		// unfinished one is only paused, so the resume command can continue it.
		if (playScreen.isGameOver() && !playScreen.isCanContinue()) {
			playScreen.stop();
			BaseScreen.setShowResume(playScreen.isCanContinue());
			if (hallOfFame != null) {
				if (hallOfFame.qualifies(0, playScreen.getScore())) {
					allowHighScore = true;
				}
			}
		} else if (!playScreen.isPaused()) {
			playScreen.pause();
			BaseScreen.setShowResume(playScreen.isCanContinue());
		} else
			BaseScreen.setShowResume(playScreen.isCanContinue());

		titleScreen.start();
		titleScreen.resetIdle();
		if (allowHighScore)
			titleScreen.showNameEntry(0, playScreen.getScore());
		else
			display.setCurrent(titleScreen);
	}

	private void dispatchPending() {
		switch (pendingAction) {
		case 0:
			finishGame();
			break;
		case 1:
			showGame();
			break;
		}
		pendingAction = -1;
	}

	public void requestExit() {
		exitRequested = true;
	}

	private void showGame() {
		BaseScreen.setShowResume(true);
		titleScreen.stop();
		state = 1;
		// A new game stops an unfinished one, except on the first run. It takes its level from the
		// top mode 0 score, or 0 when there is no table.
		if (newGame) {
			if (!playScreen.isGameOver() && !firstRun) {
				playScreen.stop();
			}
			playScreen.repaint();
			if (hallOfFame != null)
				playScreen.setLevel(hallOfFame.getScore(0, 0));
			else
				playScreen.setLevel(0);
			playScreen.start();
			display.setCurrent(playScreen);
		} else {
			if (playScreen.isGameOver())
				playScreen.start();
			else
				playScreen.resume();
			display.setCurrent(playScreen);
		}
		firstRun = false;
	}

	public void run() {
		boolean showResume;
		showResume = playScreen.isCanContinue();
		// Each pass ticks the current screen. A start request or a game over queues an action
		// unless one is already pending, and any queued action is dispatched after the tick.
		// Otherwise the resume flag is synced whenever isCanContinue changes.
		while ((!stopped) && (!paused)) {
			boolean actionTaken = false;
			if (state == 0) {
				titleScreen.tick();
				actionTaken = titleScreen.isStartRequested();
				if (actionTaken && pendingAction == -1)
					pendingAction = 1;
			} else if (state == 1) {
				playScreen.tick();
				actionTaken = playScreen.isGameOver();
				if (actionTaken && pendingAction == -1)
					pendingAction = 0;
			}
			if (!actionTaken && pendingAction == -1) {
				if (showResume != playScreen.isCanContinue()) {
					showResume = playScreen.isCanContinue();
					BaseScreen.setShowResume(showResume);
				}
			} else {
				dispatchPending();
			}
			// Stops the current screen; the loop ends after this pass.
			if (exitRequested) {
				if (state == 0)
					titleScreen.stop();
				else
					playScreen.stop();
				stopped = true;
			}
		}
		if (stopped) {
			playScreen.release();
			titleScreen.release();
			// Skipped when destroyApp started the exit.
			if (!destroying)
				notifyDestroyed();
		}
		// A pause leaves the current screen paused so startApp can resume it.
		if (paused) {
			if (state == 0)
				titleScreen.pause();
			else
				playScreen.pause();
		}
	}
}
