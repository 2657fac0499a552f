/*
 * Checks potions and the elixir, wearing and removing equipment through the menu, the shop and
 * item rolls. All tests share one game with the loop stopped, and each test leaves the menu
 * closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ItemsTest {
	private static Game game;
	private static Hero hero;

	@BeforeClass
	public static void startGame() throws Exception {
		game = Emulator.startStopped();
		hero = MapScreen.hero;
	}

	/**
	 * Each press holds the key for one tick, then releases it and ticks again, so a press takes
	 * two ticks.
	 */
	private static void press(int gameAction, int times) {
		for (int i = 0; i < times; i++)
			Emulator.hold(game, game.getKeyCode(gameAction), 1);
	}

	@Test
	public void potionRefillsHpAndNoneLeftDoesNothing() throws Exception {
		hero.hp = 50;
		hero.potionCount = 0;
		Emulator.hold(game, Canvas.KEY_STAR, 1);
		// The sleeps give the effect's timer thread time to act, since the game loop is stopped.
		Thread.sleep(300);
		assertEquals(50, hero.hp);

		hero.potionCount = 3;
		Emulator.hold(game, Canvas.KEY_STAR, 1);
		Thread.sleep(300);
		assertEquals(2, hero.potionCount);
		assertEquals(50 + hero.maxHp / 10, hero.hp);

		// An elixir taken meanwhile refills energy beside the potion, and its timer's thread ends
		// with it.
		int timers = timerThreads();
		// Energy starts two refill steps below the cap, so reaching maxEnergy shows that both
		// steps ran.
		hero.energy = hero.maxEnergy - 2 * (hero.maxEnergy / 10);
		hero.elixirCount = 1;
		Emulator.hold(game, Canvas.KEY_POUND, 1);
		Thread.sleep(1300);
		assertEquals(50 + 2 * (hero.maxHp / 10), hero.hp);
		assertEquals(hero.maxEnergy, hero.energy);
		assertEquals(timers, timerThreads());
	}

	private static int timerThreads() {
		int n = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().startsWith("Timer-"))
				n++;
		return n;
	}

	@Test
	public void wearingAnItemAddsItsBonusesAndTakingItOffRemovesThem() {
		Hero.Equipment item = Hero.inventory[0];
		item.pickUp(0);
		int[] before = { hero.maxHp, hero.maxEnergy, hero.attack, hero.defense };
		int[] bonus = { item.hpBonus, item.energyBonus, item.attackBonus, item.defenseBonus };
		String name = item.name;

		Emulator.hold(game, Canvas.KEY_NUM0, 1);
		assertEquals(4, Game.gameState);
		// FIRE on menu row 0 opens the items page. Five DOWNs move past the worn slots to row 5,
		// inventory[0], and FIRE wears it into worn[0], since pickUp(0) made a sword.
		press(Canvas.FIRE, 1);
		press(Canvas.DOWN, 5);
		press(Canvas.FIRE, 1);
		assertEquals(name, Game.worn[0].name);
		assertEquals(-1, Hero.inventory[0].kind);
		assertEquals(before[0] + bonus[0], hero.maxHp);
		assertEquals(before[1] + bonus[1], hero.maxEnergy);
		assertEquals(before[2] + bonus[2], hero.attack);
		assertEquals(before[3] + bonus[3], hero.defense);

		// Five UPs return to row 0, the sword slot. FIRE takes the sword off into the first empty
		// bag slot, which is inventory[0] again.
		press(Canvas.UP, 5);
		press(Canvas.FIRE, 1);
		assertEquals(-1, Game.worn[0].kind);
		assertEquals(name, Hero.inventory[0].name);
		assertEquals(before[0], hero.maxHp);
		assertEquals(before[2], hero.attack);

		// The first 0 leaves the items page, the second leaves the menu.
		Emulator.hold(game, Canvas.KEY_NUM0, 1);
		Emulator.hold(game, Canvas.KEY_NUM0, 1);
		assertEquals(2, Game.gameState);
	}

	@Test
	public void shopSellsPotionsAndRefusesPast99() {
		hero.money = 1000;
		hero.potionCount = 10;
		Emulator.hold(game, Canvas.KEY_NUM0, 1);
		// DOWN moves to the shop row. The first FIRE opens the shop and the second buys a potion
		// for 100.
		press(Canvas.DOWN, 1);
		press(Canvas.FIRE, 2);
		assertEquals(11, hero.potionCount);
		assertEquals(900, hero.money);
		assertTrue(Game.messages.contains("谢谢光临"));

		hero.potionCount = 99;
		press(Canvas.FIRE, 1);
		assertEquals(99, hero.potionCount);
		assertEquals(900, hero.money);
		Emulator.hold(game, Canvas.KEY_NUM0, 1);
		Emulator.hold(game, Canvas.KEY_NUM0, 1);
	}

	@Test
	public void pickUpGivesAnItemOfThatKindNamedToMatch() {
		Hero.Equipment item = new Hero.Equipment();
		item.pickUp(2);
		assertEquals(2, item.kind);
		assertTrue(item.name.endsWith("项链"));
		assertTrue(Game.messages.contains("获得" + item.name));
	}

	@Test
	public void rollFollowsTheLevelBandsAndPicksTwoDifferentBonuses() {
		Hero.Equipment item = new Hero.Equipment();
		// Fifty rolls at each level cover the random choices.
		for (int i = 0; i < 50; i++) {
			item.roll(5);
			assertEquals(1, item.quality);
			assertTrue(item.level <= 1);
			assertNotEquals(item.slots[0], item.slots[1]);
			item.roll(45);
			assertTrue(item.quality >= 1 && item.quality <= 5);
			assertTrue(item.level <= 4);
			assertNotEquals(item.slots[0], item.slots[1]);
		}
	}

	@Test
	public void removeEquipmentClampsCurrentHpAndEnergy() {
		Hero.Equipment item = new Hero.Equipment();
		item.hpBonus = 10;
		item.energyBonus = 10;
		hero.applyEquipment(item);
		// Current values at the raised caps must drop back to the lowered caps.
		hero.hp = hero.maxHp;
		hero.energy = hero.maxEnergy;
		hero.removeEquipment(item);
		assertEquals(hero.maxHp, hero.hp);
		assertEquals(hero.maxEnergy, hero.energy);
	}
}
