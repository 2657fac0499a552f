/*
 * Starts the game with its loop running and checks the opening: play state on scene 0, a 16-tile
 * map with three markers, and the hero at 64,64.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsWudangWithNpcsAndHero() throws Exception {
		Game game = Emulator.start();
		assertNotNull(game);
		Thread.sleep(300);
		assertEquals(2, Game.gameState);
		assertEquals(0, Game.currentScene);
		assertEquals(0, MapScreen.mapKind);
		assertEquals(16, MapScreen.tiles.length);
		assertEquals(3, MapScreen.markerIds.length);
		assertEquals(64, MapScreen.hero.offsetX);
		assertEquals(64, MapScreen.hero.offsetY);
		// init.txt places NPC 0 at tile (6,2): facing up into it finds its id.
		MapScreen.hero.offsetX = 124;
		// With 20 px tiles, x 124 lies in column 6 and y 64 in row 3, so facing up points at row
		// 2.
		MapScreen.hero.offsetY = 64;
		Sprite.heroDirection = 1;
		assertEquals(0, Game.mapScreen.findNpcContact());
		assertTrue(Game.mapScreen.mapImage != null && Hero.actorImage != null);
	}
}
