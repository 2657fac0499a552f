/*
 * Drives the live loop to the menu's exit row. 0 opens the menu, two DOWN presses move the cursor
 * from row 0 to row 2, and FIRE exits. The sleeps let a tick take each key, because pressedKey
 * holds only one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheLoopAndDestroysTheMidlet() throws Exception {
		Game game = Emulator.start();
		game.keyPressed(Canvas.KEY_NUM0);
		Thread.sleep(300);
		for (int i = 0; i < 2; i++) {
			game.keyPressed(game.getKeyCode(Canvas.DOWN));
			Thread.sleep(300);
		}
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		for (int i = 0; i < 50 && Emulator.loopRunning(); i++)
			Thread.sleep(100);
		assertEquals(-1, Game.runState);
		assertFalse(Emulator.loopRunning());
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
	}
}
