/*
 * Launches the real MIDlet under MicroEmulator and gives tests direct control of it. start waits
 * for the Game canvas. startStopped also ends the game's own thread, so that only the test calls
 * tick. hold and ticks stand in for key presses over a set number of ticks.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless launcher, as the README runs it, and
 * drives the started game one tick at a time.
 */
public final class Emulator {

	/**
	 * Starts the MIDlet and returns the Game canvas it shows.
	 */
	public static Game start() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMidlet" });
		// Polls every 100 ms up to 100 times, about 10 s, for the canvas to be shown.
		for (int i = 0; i < 100; i++) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof Game)
				return (Game) Display.getDisplay(midlet).getCurrent();
			Thread.sleep(100);
		}
		throw new AssertionError("no Game canvas shown");
	}

	/**
	 * Starts the game and stops its loop, so the test ticks it itself.
	 */
	public static Game startStopped() throws Exception {
		Game game = start();
		// The loop checks runState only between ticks. The wait lets a tick already under way
		// finish before a test ticks by itself, and it gives up after about 2.5 s.
		Game.runState = -1;
		for (int i = 0; i < 50 && loopRunning(); i++)
			Thread.sleep(50);
		return game;
	}

	/**
	 * Whether some thread is in Game.run, the game loop.
	 */
	public static boolean loopRunning() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			for (StackTraceElement frame : thread.getStackTrace()) {
				if (frame.getClassName().equals("Game") && frame.getMethodName().equals("run"))
					return true;
			}
		}
		return false;
	}

	public static void ticks(Game game, int n) {
		for (int i = 0; i < n; i++)
			game.tick();
	}

	/**
	 * Presses a key for n ticks, then lets it go and ticks once more.
	 */
	public static void hold(Game game, int keyCode, int n) {
		game.keyPressed(keyCode);
		ticks(game, n);
		game.keyReleased(keyCode);
		game.tick();
	}

	/**
	 * Puts the hero at x,y with the view as loadScene leaves it there.
	 */
	public static void place(int x, int y) {
		MapScreen.hero.offsetX = x;
		MapScreen.hero.offsetY = y;
	}
}
