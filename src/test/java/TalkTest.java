/*
 * Checks NPC scripts on the Wudang map with the loop stopped. Talking opens dialogue and pages
 * through it, a quest from NPC 0 counts kills on the outskirts, and one script's block moves
 * another NPC's script on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class TalkTest {
	private static Game game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.startStopped();
	}

	/**
	 * Puts the hero in front of NPC 0, facing up, so a single FIRE press opens its script.
	 */
	private static void talkToNpcZero() {
		Game.mapScreen.loadScene(0, false);
		Emulator.place(124, 64);
		Sprite.heroDirection = 1;
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);
	}

	private static String line(int i) {
		return (String) Game.mapLoader.lines.elementAt(i);
	}

	@Test
	public void questFromNpcZeroIsCountedAndMovesHisScriptOn() {
		talkToNpcZero();
		assertEquals(3, Game.gameState);
		assertEquals("掌门：城郊妖物作乱", line(0));
		assertEquals("小妖。", line(3));
		assertEquals(1, Game.loader.quest);
		assertEquals(0, Game.loader.kills);
		// Four lines: FIRE shows the second page, then play goes on.
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);
		assertEquals(3, Game.gameState);
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);
		assertEquals(2, Game.gameState);

		talkToNpcZero();
		assertTrue(line(0).startsWith("掌门：妖物未除"));
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);

		Game.mapScreen.loadScene(1, false);
		Enemy enemy = MapScreen.actors[0];
		// Thirty kills of actor 0 are enough to finish the quest and post its message.
		for (int i = 0; i < 30; i++) {
			enemy.spawn(0, 100, 100);
			enemy.takeDamage(100000);
		}
		assertTrue(Game.messages.contains("任务完成"));
		talkToNpcZero();
		assertTrue(line(0).startsWith("掌门：做得好"));
		assertEquals(2, Game.loader.quest);
	}

	@Test
	public void loadScriptReadsTheCurrentBlockAndRunsItsCommands() {
		// Block 1 of NPC 2's script is set directly before it is loaded.
		Game.mapLoader.scriptStates[2] = 1;
		Game.mapLoader.loadScript(2);
		assertEquals("守卫：郊外很危险。", line(0));
		assertEquals(1, Game.mapLoader.lines.size());

		// NPC 1's block 1 moves NPC 2's script to block 2, which skips block 1.
		Game.mapLoader.loadScript(1);
		assertEquals(2, Game.mapLoader.scriptStates[2]);
		Game.mapLoader.loadScript(2);
		assertEquals("守卫：药师说你要出", line(0));
		assertEquals("保重！", line(2));
	}

	@Test
	public void facingAnotherWayGivesNoTalk() {
		Game.mapScreen.loadScene(0, false);
		Emulator.place(124, 64);
		// Facing left, he is in contact with no NPC, so the play state stays.
		Sprite.heroDirection = 2;
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);
		assertEquals(2, Game.gameState);
	}
}
