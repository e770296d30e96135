/*
 * Canvas base for the game's screens: it keeps its own priority-ordered command list, shown
 * through an implicit List menu, loads and saves the settings bytes in the "AppData" record store,
 * and drives a timed loop. An outside thread calls tick repeatedly. tick measures elapsed time,
 * smooths it in recordFrame, passes it to the update hook, and repaints only while this canvas is
 * current. Subclasses override render, update and the onKey hooks. start, pause, resume and stop
 * set the active and paused flags that tick and paint read. The Command objects and settings are
 * static, so every screen shares them.
 */
import com.siemens.mp.color_game.GameCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class BaseScreen extends GameCanvas implements CommandListener {
	/**
	 * Starts true so tick idles until start or resume is called.
	 */
	private boolean paused = true;
	protected GameMIDlet midlet;
	public boolean active = false;
	/**
	 * Five staggered running sums of frame time in milliseconds; recordFrame reads them.
	 */
	private int[] frameTimes = new int[5];
	private int averageFrame = 20;
	private int frameIndex;
	private int frameStep = 20;
	/**
	 * Upper bound in milliseconds for one frame's measured time.
	 */
	private int maxStep = 500;
	private int totalElapsed;
	public static Command startCommand;
	public static Command resumeCommand;
	public static Command helpCommand;
	public static Command exitCommand;
	public static Command backCommand;
	public static Command creditsCommand;
	public static Command soundOnCommand;
	public static Command soundOffCommand;
	public static Command highScoresCommand;
	public static Command submitCommand;
	/**
	 * Persisted settings bytes, stored as record 1; index 1 is the sound flag, with 1 meaning on.
	 */
	public static byte[] settings = { 1, 1, 1 };
	/**
	 * Records which sound command this screen's list holds, so refreshCommands can tell when
	 * settings[1] was changed elsewhere.
	 */
	public byte soundState;
	/**
	 * Shared by all screens; says whether the resume command is offered.
	 */
	public static boolean showResume = false;
	protected List menuList;
	protected Vector commandList;
	protected Command listBackCommand;
	protected CommandListener commandListener;
	private Image softkeyImage;
	private long lastTime;

	public BaseScreen() {
		super(false);
	}

	public void setMidlet(GameMIDlet midlet) {
		this.midlet = midlet;
	}

	public void initialize(Object bundle) throws Exception {

		// Each instance builds its own menu List and command list, but the static Commands below
		// are created only by the first instance to initialize.
		listBackCommand = new Command(midlet.getString(5), Command.BACK, 2);
		menuList = new List("MafiaWars", List.IMPLICIT);
		menuList.addCommand(listBackCommand);
		menuList.setCommandListener(this);
		commandList = new Vector();
		if (startCommand == null) {
			try {
				// Opening with create set makes the store on first run. An empty store gets the
				// default settings; otherwise record 1 replaces them. Errors are printed and the
				// defaults stay in use.
				RecordStore recordStore = RecordStore
						.openRecordStore("AppData", true);
				try {
					if (recordStore.getNumRecords() == 0)
						recordStore.addRecord(settings, 0, settings.length);
					else
						settings = recordStore.getRecord(1);
				} finally {
					recordStore.closeRecordStore();
				}
				recordStore = null;
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			SoundManager.setEnabled(settings[1] == 1);
			soundState = settings[1];
			submitCommand = new Command(midlet.getString(4), Command.OK, 1);
			backCommand = new Command(midlet.getString(5), Command.BACK, 2);
			resumeCommand = new Command(midlet.getString(0), Command.SCREEN, 1);
			startCommand = new Command(midlet.getString(10), Command.SCREEN, 2);
			highScoresCommand = new Command(midlet.getString(2), Command.SCREEN,
					5);
			helpCommand = new Command(midlet.getString(1), Command.SCREEN, 6);
			soundOnCommand = new Command(midlet.getString(14)
					+ midlet.getString(12), Command.SCREEN, 3);
			soundOffCommand = new Command(midlet.getString(14)
					+ midlet.getString(13), Command.SCREEN, 3);
			creditsCommand = new Command(midlet.getString(11), Command.SCREEN, 7);
			exitCommand = new Command(midlet.getString(3), Command.EXIT, 8);
		}
		// These calls go to the overriding addCommand, which files commands in commandList rather
		// than on the canvas.
		addCommand(startCommand);
		addCommand(helpCommand);
		addCommand(highScoresCommand);
		if (settings[1] == 1)
			addCommand(soundOnCommand);
		else
			addCommand(soundOffCommand);
		soundState = settings[1];
		if (creditsCommand != null)
			addCommand(creditsCommand);
		addCommand(exitCommand);
		if (softkeyImage == null)
			softkeyImage = Image.createImage("/softkey.png");
	}

	public void render(Graphics g) {

	}

	/**
	 * Example: with soundState 1 and settings[1] now 0, soundOnCommand is swapped for
	 * soundOffCommand at the same list position. The resume command is removed and re-added, so it
	 * appears at most once and only while showResume is set.
	 */
	public void refreshCommands() {
		if (soundState != settings[1]) {
			if (soundState == 1)
				replaceCommand(soundOnCommand, soundOffCommand);
			else
				replaceCommand(soundOffCommand, soundOnCommand);
			soundState = settings[1];
		}
		removeCommand(resumeCommand);
		if (showResume)
			addCommand(resumeCommand);
	}

	public void onKeyPressed(int keyCode, int gameAction) {

	}

	public void onKeyReleased(int keyCode, int gameAction) {

	}

	public void onKeyRepeated(int keyCode, int gameAction) {

	}

	public void start() {
		refreshCommands();
		active = true;
		paused = false;
		resetFrameTimes();
		// Resetting lastTime keeps the time spent stopped or paused out of the first measured
		// frame.
		lastTime = System.currentTimeMillis();
	}

	private void resetFrameTimes() {
		totalElapsed = 0;
		frameIndex = 0;
		// Adds (5 - j) * frameStep to slot j, so the slots start at staggered stages and the first
		// readings come out near frameStep.
		for (int i = frameTimes.length - 1; i >= 0; i--)
			for (int j = i; j >= 0; j--)
				frameTimes[j] += frameStep;

		averageFrame = frameStep;
	}

	// Averages the elapsed time over the last few frames.
	private void recordFrame(int time) {
		// Clamps long gaps, so a 2000 ms stall counts as 500 ms.
		if (time > maxStep)
			time = maxStep;
		totalElapsed += time;
		for (int i = 0; i < frameTimes.length; i++)
			frameTimes[i] += time;

		// The slot at frameIndex is read as the frame average and keeps only its remainder mod 5.
		// The index then moves on, so each slot sums about five frames between readings. Example:
		// five 40 ms frames sum to 200, giving an average of 40 and a leftover of 0.
		int ave = frameTimes[frameIndex] / frameTimes.length;
		frameTimes[frameIndex] %= frameTimes.length;
		frameIndex = ++frameIndex % frameTimes.length;
		averageFrame = ave;
	}

	public void pause() {
		if (!paused)
			paused = true;
	}

	public void resume() {
		paused = false;
		active = true;
		refreshCommands();
		lastTime = System.currentTimeMillis();
	}

	public void stop() {
		active = false;
		paused = false;
	}

	public void release() {
	}

	public void saveSettings() {
		try {
			// Opens without create, so it depends on initialize having made the store; failures
			// are only printed.
			RecordStore recordStore = RecordStore.openRecordStore("AppData",
					false);
			try {
				recordStore.setRecord(1, settings, 0, settings.length);
			} finally {
				recordStore.closeRecordStore();
			}
			recordStore = null;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Hook for subclasses: tick is the smoothed frame time in ms, and curTime is the clamped total
	 * since start.
	 */
	public void update(int tick, int curTime) {

	}

	public boolean isPaused() {
		return paused;
	}

	/**
	 * An inactive screen is filled black on colour displays and white on monochrome ones. The clip
	 * is reset afterwards, so the softkey image at the bottom left is drawn over whatever render
	 * left.
	 */
	public void paint(Graphics g) {
		if (active) {
			render(g);
		} else {
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);
			g.fillRect(0, 0, getWidth(), getHeight());
		}
		g.setClip(0, 0, getWidth(), getHeight());
		g.drawImage(softkeyImage, 2, getHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Key code -1 opens the command menu and never reaches the onKey hooks; its release and repeat
	 * are ignored.
	 */
	protected void keyPressed(int code) {
		if (code == -1)
			showMenu();
		else
			onKeyPressed(code, getGameAction(code));
	}

	protected void keyReleased(int code) {
		if (code != -1)
			onKeyReleased(code, getGameAction(code));
	}

	protected void keyRepeated(int code) {
		if (code != -1)
			onKeyRepeated(code, getGameAction(code));
	}

	/**
	 * Hiding pauses a running screen and showing resumes it; both do nothing while the screen is
	 * inactive.
	 */
	public void hideNotify() {
		if (active && !isPaused())
			pause();
	}

	public void showNotify() {
		if (active && isPaused())
			resume();
	}

	/**
	 * While paused, or while another displayable is current, the loop sleeps 100 ms instead of
	 * repainting. serviceRepaints makes the paint finish before tick returns. Exceptions are
	 * printed so the calling loop keeps running.
	 */
	public void tick() {
		try {
			if (!isPaused()) {
				long t = System.currentTimeMillis();
				recordFrame((int)(t - lastTime));
				lastTime = t;
				update(averageFrame, totalElapsed);
				if (Display.getDisplay(midlet).getCurrent() == this) {
					repaint();
					serviceRepaints();
				} else
					Thread.sleep(100L);
			} else {
				Thread.sleep(100L);
			}
			Thread.yield();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void setShowResume(boolean showResume) {
		BaseScreen.showResume = showResume;
	}

	/**
	 * Keeps commandList sorted by priority. The command goes before the first entry with a
	 * strictly higher value, so equal priorities keep call order. Example: priorities 1, 2, 5 plus
	 * a new 3 give 1, 2, 3, 5. A command already in the list is not added again.
	 */
	public void addCommand(Command cmd) {
		if (!commandList.contains(cmd)) {
			int j = -1;
			for (int i = 0; i < commandList.size(); i++)
				if (((Command) commandList.elementAt(i)).getPriority() > cmd
						.getPriority()) {
					j = i;
					break;
				}

			if (j == -1)
				commandList.addElement(cmd);
			else
				commandList.insertElementAt(cmd, j);
		}
	}

	/**
	 * Swaps in place so list positions stay aligned with the menu rows; when the menu is filled,
	 * its row label is updated too. Does nothing if cmd is absent.
	 */
	public void replaceCommand(Command cmd, Command newCmd) {
		int j = -1;
		for (int i = 0; i < commandList.size(); i++)
			if (commandList.elementAt(i) == cmd) {
				j = i;
				break;
			}

		if (j != -1) {
			commandList.setElementAt(newCmd, j);
			if (menuList.size() > 0)
				menuList.set(j, newCmd.getLabel(), null);
		}
	}

	public void removeCommand(Command cmd) {
		commandList.removeElement(cmd);
	}

	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	/**
	 * Rebuilds the menu rows from commandList in order, so row i is commandList element i, which
	 * commandAction relies on.
	 */
	public void showMenu() {
		Display display = Display.getDisplay(midlet);
		if (display.getCurrent() == menuList)
			return;
		else {
			refreshCommands();
			if (menuList.size() > 0)
				while (menuList.size() > 0)
					menuList.delete(0);
			for (int i = 0; i < commandList.size(); i++)
				menuList.append(((Command) commandList.elementAt(i)).getLabel(),
						null);
			display.setCurrent(menuList);
			return;
		}
	}

	public void onMenuBack() {
	}

	/**
	 * Choosing a row forwards that row's Command to the registered listener, with this canvas as
	 * source. The list's back command calls the onMenuBack hook and redisplays the canvas. Other
	 * commands are ignored here.
	 */
	public void commandAction(Command c, Displayable d) {
		if ((d == menuList && c == List.SELECT_COMMAND) || c == listBackCommand)
			if (c != listBackCommand) {
				Command cmd = (Command) commandList.elementAt(menuList
						.getSelectedIndex());
				commandListener.commandAction(cmd, this);
			} else {
				onMenuBack();
				Display.getDisplay(midlet).setCurrent(this);
			}
	}
}
