/*
 * Title screen that shows an optional splash image, then the title image, plays title music, and
 * opens the command menu after five idle seconds. It is also the command listener for both
 * screens. It opens help, credits and high score forms, toggles sound, and records high score
 * names. It turns start or resume into a request that the MIDlet's game thread picks up through
 * setNewGame and isStartRequested. idleTime drives the splash timing and the automatic menu.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class TitleScreen extends BaseScreen {
	private HighScoreTable hallOfFame;
	private boolean needsRedraw = true;
	private Image titleImage;
	private Form dialog;
	private TextField nameField;
	private Form nameForm;
	private int score;
	private int mode;
	private CounterScreen gameScreen;
	private boolean autoMenuShown = false;
	private String helpText;
	private boolean firstFrame = true;
	private boolean startRequested;
	private Displayable returnScreen;
	private int pendingMode;
	private int idleTime = 0;
	private Image splashImage;
	private int animCounter;
	private int frameCount;

	public void setHelpText(String helpText) {
		this.helpText = helpText;
	}

	public void setGameScreen(CounterScreen gameScreen) {
		this.gameScreen = gameScreen;
	}

	/**
	 * pendingMode 1 means a new game and 2 means resume; start clears startRequested again.
	 */
	private void startMode() {
		midlet.setNewGame(pendingMode == 1);
		startRequested = true;
		pendingMode = 0;
	}

	public void onMenuBack() {
		idleTime = 0;
	}

	public synchronized void commandAction(Command c, Displayable d) {
		// For a menu selection, the base class forwards the chosen command back into this method,
		// since this screen is its own listener. The selection itself then matches no branch
		// below.
		super.commandAction(c, d);
		if (c == exitCommand) {
			midlet.requestExit();
		} else if (d == dialog && c == backCommand) {
			Display display = Display.getDisplay(midlet);
			if (returnScreen == this)
				idleTime = 0;
			display.setCurrent(returnScreen);
			returnScreen = null;
			dialog = null;
		} else if (c == startCommand) {
			pendingMode = 1;
			startMode();
		} else if (c == resumeCommand) {
			pendingMode = 2;
			startMode();
		} else if (c == helpCommand) {
			dialog = new Form("");
			dialog.addCommand(backCommand);
			dialog.setCommandListener(this);
			dialog.setTitle(midlet.getString(1));
			dialog.append(helpText);
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(dialog);
		} else if (c == highScoresCommand) {
			showHighScores(Display.getDisplay(midlet).getCurrent());
		} else if (c == creditsCommand) {
			dialog = new Form("");
			dialog.addCommand(backCommand);
			dialog.setCommandListener(this);
			dialog.setTitle(midlet.getString(11));
			dialog
					.append("MafiaWars v1.2.6\nCopyright 2004 Example Studio\nwww.studio.example");
			Display display = Display.getDisplay(midlet);
			returnScreen = display.getCurrent();
			display.setCurrent(dialog);
		} else if (c == soundOnCommand || c == soundOffCommand) {
			// Flips the flag, so 1 becomes 0 and 0 becomes 1. Both screens refresh their sound
			// command, playback follows the new value, and the byte is saved.
			settings[1]++;
			settings[1] %= 2;
			refreshCommands();
			gameScreen.refreshCommands();
			SoundManager.setEnabled(settings[1] == 1);
			saveSettings();
		} else if (c == submitCommand) {
			// The name goes into the table under the mode passed to showNameEntry. Save errors are
			// ignored, and the table is then shown with this screen as its return target.
			if (hallOfFame != null) {
				hallOfFame.addEntry(mode, nameField.getString(), score);
				try {
					hallOfFame.save();
				} catch (Exception e) {
				}
			}
			showHighScores(this);
		}
	}

	/**
	 * Lists every mode 0 entry as rank, name and formatted score, for example "1. NAME - 1200";
	 * without a table the form stays empty.
	 */
	private void showHighScores(Displayable currentDisplay) {
		dialog = new Form("");
		dialog.addCommand(backCommand);
		dialog.setCommandListener(this);
		dialog.setTitle(midlet.getString(2));
		String s = "";
		if (hallOfFame != null) {
			int gameMode = 0;
			for (int i = 0; i < hallOfFame.getCount(); i++) {
				s += "" + (i + 1) + ". ";
				s += hallOfFame.getName(gameMode, i);
				s += " - ";
				s += gameScreen.formatScore(hallOfFame.getScore(gameMode, i));
				s += "\n";
			}
		}
		dialog.append(s);
		returnScreen = currentDisplay;
		Display.getDisplay(midlet).setCurrent(dialog);
	}

	public void initialize(Object bundle) throws Exception {
		  super.initialize(bundle);
		  try {
		      splashImage = Image.createImage("/splash.png");
		    } catch (Exception e) {
		      splashImage = null;
		    }
		  
		// Name entry allows at most 8 characters.
		nameField = new TextField(midlet.getString(8), "", 8, TextField.ANY);
		nameField.setMaxSize(8);
		nameForm = new Form(midlet.getString(7));
		nameForm.addCommand(submitCommand);
		nameForm.setCommandListener(this);
		nameForm.append(nameField);
	}

	public void setHallOfFame(HighScoreTable hallOfFame) {
		this.hallOfFame = hallOfFame;
	}

	public void start() {
		try {
			// The title image is reloaded here because stop drops it. The splash image is loaded
			// only in initialize, so it shows once.
			titleImage = Image.createImage("/titlescreen.png");
		} catch (Exception exception) {
		}
		pendingMode = 0;
		startRequested = false;
		needsRedraw = true;
		super.start();
	}

	public void resetIdle() {
		idleTime = 0;
	}

	public void update(int tick, int curTime) {
		try {
			// frameCount and idleTime count milliseconds from the smoothed tick.
			frameCount+=tick;
			
			if (frameCount>20) {
			  frameCount = 0;
			  animCounter++;
			}
			  idleTime += tick;
			 
			  // The splash image is shown for the first four seconds.
			  if (splashImage != null) {
			        // Redraw is forced every frame while the splash lasts, and the idle timer
			        // restarts from 0 once the splash is dropped.
			        needsRedraw = true;
			        if (idleTime < 4000)
			          return;
			        splashImage = null;
			        idleTime = 0;
			      }
			      // Fires in the one frame where idleTime reaches 5000: with tick 30, a value of
			      // 4980 passes and 5010 does not. stop and showNameEntry set idleTime to 100000
			      // to keep it from firing, and resetIdle or onMenuBack rearm it.
			      if (idleTime + tick >= 5000 && idleTime <= 5000
			          && !autoMenuShown) {
			        showMenu();
			      }
			      
			// Title music starts on the first update after the splash.
			if (firstFrame) {
				firstFrame = false;
				SoundManager.playTitle();
			}

			switch (pendingMode) {
			case 1:
			case 2:
				break;
			default:
				// Sleeps 10 ms to slow the loop unless a start or resume is pending.
				Thread.sleep(10L);
				break;
			}
		} catch (Exception exception) {
		}
	}

	public void render(Graphics g) {
		// The screen is cleared and drawn only when needsRedraw is set.
		if (needsRedraw) {
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		if (needsRedraw) {
			needsRedraw = false;
			drawTitle(g);
		}
	}

	private void drawTitle(Graphics g) {
		  if (titleImage == null)
		    return;
		  // Centres a 132 by 176 area on the screen; on a 176 by 208 screen that gives x 22 and y
		  // 16.
		  int x = (getWidth() - 132) / 2;
		  int y = (getHeight() - 176) / 2;
		  // The splash is drawn from 1000 to 3000 ms of idleTime and cleared to the background
		  // after that. Nothing is drawn at all while the title image is missing.
		  if (splashImage != null) {
		    if (idleTime >= 3000) {
		      if (Display.getDisplay(midlet).isColor())
		        g.setColor(0, 0, 0);
		      else
		        g.setColor(255, 255, 255);
		      g.fillRect(0, 0, getWidth(), getHeight());
		    } else if (idleTime >= 1000) {
		      int cx = x + ((132 - splashImage.getWidth()) / 2);
		      int cy = y + ((176 - splashImage.getHeight()) / 2);
		      g.drawImage(splashImage, cx, cy, Graphics.TOP | Graphics.LEFT);
		    }
		    return;
		  }

		    int tx = x + ((132 - titleImage.getWidth()) / 2);
		    int ty = y + ((176 - titleImage.getHeight()) / 2);
		    g.drawImage(titleImage, tx, ty, Graphics.TOP | Graphics.LEFT);
	}

	public void onKeyPressed(int keyCode, int gameAction) {
		// Any key that reaches this hook opens the menu.
		showMenu();
	}

	public void showNotify() {
		super.showNotify();
		// Forces a full redraw when returning from a form or the menu.
		needsRedraw = true;
	}

	public void stop() {
		super.stop();
		SoundManager.stopAll();
		// Keeps the automatic menu from firing while stopped, and drops both images.
		idleTime = 100000;
		  titleImage = null;
		  splashImage = null;
	}

	public void showNameEntry(int mode, int score) {
		this.score = score;
		this.mode = mode;
		Display.getDisplay(midlet).setCurrent(nameForm);
		// Blocks the automatic menu while the name form is up.
		idleTime = 100000;
	}

	public boolean isStartRequested() {
		return startRequested;
	}
}
