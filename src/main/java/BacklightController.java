/*
 * Switches the device backlight on through the platform Light API.
 */
import com.siemens.mp.game.Light;

public class BacklightController {
	public static void turnOn() {
		Light.setLightOn();
	}

}
