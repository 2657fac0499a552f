/*
 * Shows a new Game canvas each time the MIDlet starts, and on close sets Game.runState to -1 and
 * drops the canvas before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {
	private Game canvas;

	public final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
	}

	public final void pauseApp() {
	}

	public final void startApp() throws MIDletStateChangeException {
		canvas = new Game(this);
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void closeMidlet() {
		Game.runState = -1;
		canvas = null;
		notifyDestroyed();
	}

}
