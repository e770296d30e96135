// Stand-in for the Siemens phone API (com.siemens.mp), which no registry serves.
// The Siemens colour game canvas is MIDP 2.0's GameCanvas; this hands its argument on.
package com.siemens.mp.color_game;

public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas {
	protected GameCanvas(boolean suppressKeyEvents) {
		super(suppressKeyEvents);
	}
}
