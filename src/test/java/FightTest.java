/*
 * Checks combat on the outskirts map, scene 1, with the loop stopped: monster attacks, the hero's
 * FIRE and skill attacks, damage after defence, experience and level-ups, and defeat. Before each
 * test the scene is reloaded and the hero is set idle at 200,200 facing right. Actor 0 is
 * respawned near him where a test needs a monster.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {
	private static Game game;
	private Hero hero;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.startStopped();
	}

	@Before
	public void outskirts() {
		Game.mapScreen.loadScene(1, false);
		hero = MapScreen.hero;
		Emulator.place(200, 200);
		Sprite.heroDirection = 4;
		hero.state = 0;
	}

	private static Enemy spawnAt(int x, int y) {
		Enemy enemy = MapScreen.actors[0];
		enemy.spawn(0, x, y);
		return enemy;
	}

	@Test
	public void monsterNextToTheHeroHitsHim() {
		hero.hp = 100;
		spawnAt(205, 210);
		// Fifteen ticks give the monster, 5 px right of the hero and 10 px below him, time to
		// reach attack state 2.
		Emulator.ticks(game, 15);
		assertEquals(2, MapScreen.actors[0].state);
		// The monster's attack of 10 less the hero's defence.
		assertEquals(10 - hero.defense, hero.damageShown);
		assertTrue(hero.hp <= 100 - hero.damageShown);
	}

	@Test
	public void monsterOnTheLastRowOrColumnIsStoppedByTheMapEdge() {
		// Passes when no spawn or translate at the map's far corner throws.
		int edge = MapScreen.tiles.length * 20;
		Enemy enemy = MapScreen.actors[0];
		// The facing is random: forty spawns face down and right too.
		for (int i = 0; i < 40; i++) {
			enemy.spawn(0, edge, edge);
			enemy.translate(0, 0);
		}
	}

	@Test
	public void fireHitsAnEnemyInReachAndAKillGivesExperience() {
		Enemy enemy = spawnAt(215, 210);
		game.keyPressed(game.getKeyCode(Canvas.FIRE));
		game.tick();
		assertEquals(2, hero.state);
		// The hero's attack less the monster's defence of 5.
		assertEquals(100 - (hero.attack - 5), enemy.hp);
		game.keyReleased(game.getKeyCode(Canvas.FIRE));
		game.tick();
		assertEquals(1, hero.state);

		int exp = hero.exp;
		enemy.hp = 1;
		Emulator.hold(game, game.getKeyCode(Canvas.FIRE), 1);
		assertEquals(5, enemy.state);
		assertEquals(exp + 20, hero.exp);
		Emulator.ticks(game, 7);
		assertFalse(enemy.alive);
	}

	@Test
	public void skillSpendsEnergyAndHitsItsBoxButNotWithoutEnergy() {
		Enemy enemy = spawnAt(220, 235);
		// Not learned before level 5; level 5 teaches it at level 1.
		hero.energy = 100;
		Emulator.hold(game, Canvas.KEY_NUM1, 1);
		assertEquals(100, hero.energy);
		assertEquals(100, enemy.hp);
		// Level 4 plus exactly the experience needed reaches level 5, which teaches skill 0.
		hero.level = 4;
		hero.addExp(hero.expNeeded);
		assertEquals(1, hero.skillLevels[0]);

		enemy = spawnAt(220, 235);
		hero.state = 0;
		hero.energy = 100;
		Emulator.hold(game, Canvas.KEY_NUM1, 1);
		assertEquals(80, hero.energy);
		// Skill 0 costs 20 energy and adds 20 plus a tenth of maxEnergy to the attack, before the
		// monster's defence of 5.
		assertEquals(100 - (hero.attack + 20 + hero.maxEnergy / 10 - 5), enemy.hp);

		hero.state = 0;
		hero.energy = 10;
		int hp = enemy.hp;
		Emulator.hold(game, Canvas.KEY_NUM1, 1);
		assertEquals(10, hero.energy);
		assertEquals(hp, enemy.hp);

		hero.state = 0;
		hero.energy = 100;
		// 29 skill experience is one use short of level 2.
		hero.skillExp[0] = 29;
		hero.attackWithSkill(0);
		assertEquals(2, hero.skillLevels[0]);
	}

	@Test
	public void defeatReturnsToWudangWithAThirdOfTheMoneyLost() {
		hero.money = 100;
		hero.takeDamage(100000);
		Emulator.ticks(game, 8);
		assertEquals(0, Game.currentScene);
		assertEquals(170, hero.offsetX);
		// A third of 100 is 33 in integer division, which leaves 67.
		assertEquals(67, hero.money);
		assertEquals(hero.maxHp, hero.hp);
		assertTrue(Game.messages.contains("损失金钱33"));
	}

	@Test
	public void damageAfterDefenceAndLevelUpAtTheThreshold() {
		Enemy enemy = spawnAt(100, 100);
		enemy.takeDamage(30);
		// Damage 30 less defence 5 takes 25, and damage 2, below the defence, still takes 1.
		assertEquals(100 - 25, enemy.hp);
		enemy.takeDamage(2);
		assertEquals(100 - 26, enemy.hp);

		hero.hp = 100;
		// For the hero, 2 below his defence still costs 1, exactly his defence costs nothing, and
		// 10 over costs 10.
		hero.takeDamage(hero.defense - 2);
		assertEquals(99, hero.hp);
		hero.takeDamage(hero.defense);
		assertEquals(99, hero.hp);
		hero.takeDamage(hero.defense + 10);
		assertEquals(89, hero.hp);

		int level = hero.level;
		hero.addExp(hero.expNeeded - hero.exp - 1);
		assertEquals(level, hero.level);
		hero.addExp(1);
		assertEquals(level + 1, hero.level);
		// Reaching expNeeded levels him up and resets exp to 0.
		assertEquals(0, hero.exp);
	}
}
