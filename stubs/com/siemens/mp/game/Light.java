// Stand-in for the Siemens phone API (com.siemens.mp), which no registry serves.
// The phone's backlight is a device: on the emulator there is nothing to switch.
package com.siemens.mp.game;

public class Light {
	public static void setLightOn() {
	}
}
