/*
 * Checks walking with the loop stopped: steps, scrolling and walls, markers that change the scene,
 * blocking tiles, map file reading, and walks to the edges of every scene.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class WalkTest {
	private static Game game;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.startStopped();
	}

	@Test
	public void arrowKeysWalkScrollAndStopAtAWall() {
		Game.mapScreen.loadScene(0, false);
		Emulator.place(64, 64);
		MapScreen.scrollX = 0;
		MapScreen.scrollY = 0;

		game.keyPressed(game.getKeyCode(Canvas.RIGHT));
		// One tick of a held RIGHT moves him 4 px and scrolls the view by the same 4.
		game.tick();
		assertEquals(4, Sprite.heroDirection);
		assertEquals(9, MapScreen.hero.animId);
		assertEquals(68, MapScreen.hero.offsetX);
		assertEquals(4, MapScreen.scrollX);
		game.keyReleased(game.getKeyCode(Canvas.RIGHT));
		// Eight ticks after the release, the idle animation 10 is shown.
		Emulator.ticks(game, 8);
		assertEquals(10, MapScreen.hero.animId);

		// The wall at tile (1,3) stops him at x 44; the view scrolls back to the map edge.
		Emulator.hold(game, game.getKeyCode(Canvas.LEFT), 12);
		assertEquals(44, MapScreen.hero.offsetX);
		assertEquals(64, MapScreen.hero.offsetY);
		assertEquals(0, MapScreen.scrollX);
	}

	@Test
	public void markerTakesHimToTheOutskirtsAndBack() {
		Game.mapScreen.loadScene(0, false);
		Emulator.place(200, 180);
		// Three 4 px steps from x 200 reach the marker to scene 1, where he arrives at tile 34,2.
		Emulator.hold(game, game.getKeyCode(Canvas.RIGHT), 3);
		assertEquals(1, Game.currentScene);
		assertEquals(1, MapScreen.mapKind);
		assertEquals(40, MapScreen.tiles.length);
		assertEquals(34 * 20, MapScreen.hero.offsetX);
		assertEquals(2 * 20, MapScreen.hero.offsetY);

		Emulator.hold(game, game.getKeyCode(Canvas.UP), 6);
		assertEquals(0, Game.currentScene);
		assertEquals(10 * 20, MapScreen.hero.offsetX);
		assertEquals(9 * 20, MapScreen.hero.offsetY);
	}

	@Test
	public void mapEdgeAndEventTilesBlock() {
		Game.mapScreen.loadScene(0, false);
		Sprite.heroDirection = 2;
		Emulator.place(4, 100);
		// Facing left at x 4, the map edge blocks him; at x 24 the way is open.
		assertEquals(1, Game.mapScreen.checkBlocked());
		Emulator.place(24, 100);
		assertEquals(0, Game.mapScreen.checkBlocked());
		Emulator.place(44, 64);
		assertEquals(1, Game.mapScreen.checkBlocked());
		Sprite.heroDirection = 1;
		Emulator.place(124, 64);
		assertEquals(1, Game.mapScreen.checkBlocked());
		Emulator.place(84, 64);
		assertEquals(0, Game.mapScreen.checkBlocked());
	}

	@Test
	public void mapOfTwoRowsOfFiveKeepsEveryTile() {
		byte[][][] map = Game.mapLoader.loadMap("/map2x5.txt");
		assertEquals(5, map[0][0][4]);
		assertEquals(10, map[0][1][4]);
		assertEquals(9, map[1][1][4]);
	}

	@Test
	public void everySceneLoadsAndHisWalksToItsEdgesThrowNothing() {
		int[] keys = { Canvas.UP, Canvas.LEFT, Canvas.DOWN, Canvas.RIGHT };
		for (int scene = 0; scene <= 6; scene++) {
			for (int k = 0; k < 4; k++) {
				Game.mapScreen.loadScene(scene, false);
				// The high hp keeps monsters from ending a walk in defeat. 250 steps of 4 px make
				// 1000 px, more than a 40-tile map of 800 px.
				MapScreen.hero.hp = 100000;
				// He starts at the map's centre, 2 px lower.
				Emulator.place(MapScreen.tiles.length * 10, MapScreen.tiles.length * 10 + 2);
				Emulator.hold(game, game.getKeyCode(keys[k]), 250);
			}
		}
	}
}
