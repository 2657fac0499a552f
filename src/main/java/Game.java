/*
 * Runs the game on a canvas whose own thread ticks it every 80 ms. Each tick turns key events into
 * hero moves, attacks, dialogue paging and menu actions, then repaints. The key callbacks only
 * record heldDirection, pressedKey and released, and tick consumes them, so input acts on the next
 * tick with one pending key at a time. State is shared through statics: the MapScreen with its
 * hero and actors, the MapLoader's script lines, the worn items and the message queue. paint lays
 * the map, sprites, status, dialogue and messages in that order, so each later layer sits on top.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas and its loop. A thread of its own calls tick() until runState is -1; tick
 * updates by gameState (2 play, 6 loading, 7 leaving a map) and repaints the 128x128 view.
 */
public final class Game extends Canvas implements Runnable {
	public static Random random = new Random();
	public static MapLoader mapLoader;
	/**
	 * The same MapLoader as mapLoader, so the quest a script starts is the one kills count.
	 */
	public static MapLoader loader;
	public static MapScreen mapScreen;
	public static Image offscreenImage;
	public static Graphics offscreenGraphics;
	public static int savedDirection;
	public static int gameState;
	public static int currentScene;
	public static int nextState;
	public static int runState;
	public static String[] scenes = { "武当山", "城郊", "山洞", "荒野", "密林", "古道", "山洞深处" };
	/**
	 * Three skill names, in the order keys 1, 3 and 7 use skills 0, 1 and 2.
	 */
	public static String[] skillNames = { "太极剑", "两仪剑", "无极剑" };
	/**
	 * The items worn, one per kind: 0 sword, 1 headwear, 2 necklace, 3 clothes, 4 shoes. An
	 * empty slot holds an item of kind -1.
	 */
	public static Hero.Equipment[] worn;
	/**
	 * Labels of the five worn slots on the items page, indexed like worn.
	 */
	private static final String[] KIND_NAMES = { "剑", "冠", "链", "衣", "鞋" };
	private static final String[] MENU_NAMES = { "物品", "商店", "退出" };
	private static final Font SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	private static final Font NUMBER_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	/**
	 * Messages wait here and are shown one at a time for MESSAGE_TICKS ticks each.
	 */
	static Vector messages = new Vector();
	/**
	 * Counts the ticks the first message has been shown, and goes back to 0 each time one is
	 * removed.
	 */
	private static int messageTicks;
	/**
	 * A message is removed on the tick its count passes 15, so it stays 16 ticks, about 1.3 s at
	 * the 80 ms loop.
	 */
	private static final int MESSAGE_TICKS = 15;

	/**
	 * loadScene ticks the game itself from inside an update; those nested ticks only draw.
	 */
	private boolean updating;

	/**
	 * The direction key held down, in Sprite.heroDirection codes (1 up, 2 left, 3 down, 4
	 * right), or 0.
	 */
	private int heldDirection;
	/**
	 * Set by a key release; the next tick returns the hero to his idle pose.
	 */
	private boolean released;
	/**
	 * A key other than a direction pressed since the last tick; the next tick handles it.
	 */
	private int pressedKey;
	/**
	 * The first line of the dialogue page shown in gameState 3.
	 */
	private int dialogueLine;
	private static final int DIALOGUE_LINES = 3;
	/**
	 * In gameState 4: 0 the menu, 1 items, 2 shop; cursor is the chosen row of that page.
	 */
	private int menuPage;
	private int cursor;

	private GameMidlet midlet;

	/**
	 * Builds the shared state before the loop starts: five worn slots, one MapLoader under both
	 * static names, the 128x128 offscreen image, then the MapScreen and scene 0, so the first tick
	 * finds a loaded map. runState is set to 0 before the thread starts, because a runState left
	 * at -1 would end the new loop at once.
	 */
	public Game(GameMidlet midlet) {
		this.midlet = midlet;
		worn = new Hero.Equipment[5];
		for (int i = 0; i < 5; i++) {
			worn[i] = new Hero.Equipment();
		}
		setFullScreenMode(true);
		mapLoader = new MapLoader();
		loader = mapLoader;
		offscreenImage = Image.createImage(128, 128);
		offscreenGraphics = offscreenImage.getGraphics();
		mapScreen = new MapScreen(this, 0, 0, 128, 128);
		runState = 0;
		mapScreen.loadScene(0, true);
		new Thread(this).start();
	}

	/**
	 * The 80 ms sleep follows each tick, so a slow tick lengthens the period. Setting runState to
	 * -1 ends the loop after the current tick and sleep.
	 */
	public void run() {
		while (runState != -1) {
			tick();
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void tick() {
		switch (gameState) {
		case 2:
			// While play or update is running, a nested tick from loadScene skips both and only
			// advances messages and repaints.
			if (!updating) {
				updating = true;
				try {
					play();
					mapScreen.update();
				} finally {
					updating = false;
				}
			}
			break;
		case 3:
			// FIRE pages on through the dialogue, and after its last page play goes on.
			if (pressedKey != 0 && getGameAction(pressedKey) == FIRE) {
				dialogueLine += DIALOGUE_LINES;
				if (dialogueLine >= mapLoader.lines.size())
					gameState = 2;
			}
			// Every other key pressed during the dialogue is dropped.
			pressedKey = 0;
			break;
		case 4:
			if (pressedKey != 0)
				menu(pressedKey);
			pressedKey = 0;
			break;
		case 7:
			// The old map is left; loadScene waits for this step before it loads the next one.
			gameState = 6;
			break;
		default:
			break;
		}

		if (messages.size() > 0) {
			messageTicks++;
			if (messageTicks > MESSAGE_TICKS) {
				messages.removeElementAt(0);
				messageTicks = 0;
			}
		}

		// Once the MIDlet is closed its display services no repaint, and serviceRepaints would
		// wait for ever.
		if (midlet != null) {
			repaint();
			serviceRepaints();
		}
	}

	/**
	 * One tick of play's keys: a released key returns the hero to his idle pose, a pressed key
	 * uses a skill, a potion or an elixir, opens the menu or fires, and a held direction walks
	 * the hero 4 px with that direction's walk animation unless checkBlocked says blocked.
	 */
	private void play() {
		Hero hero = MapScreen.hero;
		if (released) {
			released = false;
			// State 1 is the idle pose. The release is handled before new keys, so a key pressed
			// in the same tick still acts.
			hero.state = 1;
		}
		if (pressedKey != 0) {
			// The key is taken and cleared first, so each press acts once however long it is held.
			int key = pressedKey;
			pressedKey = 0;
			switch (key) {
			case KEY_NUM1:
				hero.attackWithSkill(0);
				break;
			case KEY_NUM3:
				hero.attackWithSkill(1);
				break;
			case KEY_NUM7:
				hero.attackWithSkill(2);
				break;
			case KEY_STAR:
				hero.startEffect(0);
				break;
			case KEY_POUND:
				hero.startEffect(1);
				break;
			case KEY_NUM0:
				gameState = 4;
				menuPage = 0;
				cursor = 0;
				break;
			default:
				if (getGameAction(key) == FIRE)
					fire();
				break;
			}
		}
		if (heldDirection == 0)
			return;

		// The facing is set before checkBlocked, which reads Sprite.heroDirection, so the tile
		// ahead is tested in the new direction.
		Sprite.heroDirection = (byte) heldDirection;
		// Only the idle state 1 becomes walking state 0; an attack under way keeps state 2.
		if (hero.state == 1)
			hero.state = 0;
		int dx = 0;
		int dy = 0;
		// Each direction has its own walk animation (up 3, left 6, down 0, right 9), and every
		// step is 4 px.
		switch (heldDirection) {
		case 1:
			hero.setAnimation(3, Hero.actorData);
			dy = -4;
			break;
		case 2:
			hero.setAnimation(6, Hero.actorData);
			dx = -4;
			break;
		case 3:
			hero.setAnimation(0, Hero.actorData);
			dy = 4;
			break;
		case 4:
			hero.setAnimation(9, Hero.actorData);
			dx = 4;
			break;
		default:
			break;
		}
		if (mapScreen.checkBlocked() == 0)
			mapScreen.moveBy(dx, dy);
	}

	/**
	 * On map kind 0, FIRE while facing up into an NPC opens its script's current block; on the
	 * monsters' maps it attacks.
	 */
	private void fire() {
		if (MapScreen.mapKind == 0) {
			// A negative id means no NPC is in contact, and then FIRE does nothing.
			int id = mapScreen.findNpcContact();
			if (id >= 0) {
				mapLoader.loadScript(id);
				dialogueLine = 0;
				gameState = 3;
			}
		} else {
			// State 2 is the attack pose. checkEnemyHits lands the blow on the tick of the press.
			MapScreen.hero.state = 2;
			MapScreen.hero.checkEnemyHits();
		}
	}

	/**
	 * A key in the menu: up and down move the cursor, FIRE picks the row, 0 goes back.
	 */
	private void menu(int key) {
		// Row counts: 3 menu entries, 22 item rows (5 worn slots, then bag slots 0 to 16), and 2
		// shop goods.
		int rows = menuPage == 0 ? 3 : menuPage == 1 ? 22 : 2;
		// 0 on a subpage goes back to the menu, and on the menu it returns to play; either way the
		// cursor resets.
		if (key == KEY_NUM0) {
			if (menuPage == 0)
				gameState = 2;
			menuPage = 0;
			cursor = 0;
			return;
		}
		switch (getGameAction(key)) {
		case UP:
			// Adding rows - 1 instead of subtracting 1 keeps the result non-negative. On the menu,
			// cursor 0 gives (0 + 2) % 3 = 2, the exit row.
			cursor = (cursor + rows - 1) % rows;
			break;
		case DOWN:
			cursor = (cursor + 1) % rows;
			break;
		case FIRE:
			switch (menuPage) {
			case 0:
				// Row 2 exits: closeMidlet ends the MIDlet, and midlet is nulled so tick stops
				// repainting. Rows 0 and 1 open pages 1 and 2.
				if (cursor == 2) {
					midlet.closeMidlet();
					midlet = null;
				} else {
					menuPage = cursor + 1;
					cursor = 0;
				}
				break;
			case 1:
				// Rows 0 to 4 are worn slots. A row r from 5 on wears Hero.inventory[r - 5], so
				// the bag must hold at least 17 items.
				if (cursor < 5)
					takeOff(cursor);
				else
					wear(Hero.inventory[cursor - 5]);
				break;
			case 2:
				// Cursor 0 buys one potion and cursor 1 one elixir, the goods paintMenu lists.
				MapScreen.hero.buyItem(cursor, 1);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The worn item of the same kind comes off, the chosen one goes on, and the two trade
	 * places.
	 */
	private void wear(Hero.Equipment item) {
		// An empty bag slot has nothing to wear.
		if (item.kind < 0)
			return;
		Hero.Equipment on = worn[item.kind];
		// Bonuses are moved before swapWith, while on still holds the worn item and item the
		// chosen one. The bag slot then gets the old item, or an empty one.
		MapScreen.hero.removeEquipment(on);
		MapScreen.hero.applyEquipment(item);
		item.swapWith(on);
	}

	/**
	 * A worn item comes off into the first empty bag slot; with the bag full it stays on.
	 */
	private void takeOff(int kind) {
		if (worn[kind].kind < 0)
			return;
		for (int i = 0; i < Hero.inventory.length; i++) {
			// The bonuses come off only once a free slot is found, so a full bag changes nothing.
			if (Hero.inventory[i].kind == -1) {
				MapScreen.hero.removeEquipment(worn[kind]);
				worn[kind].swapWith(Hero.inventory[i]);
				return;
			}
		}
	}

	/**
	 * HP (体) and energy (内) against their caps, as the status line and the items page show them.
	 */
	private static String hpText(Hero hero) {
		// For example "体80/120 内30/50".
		return "体" + hero.hp + "/" + hero.maxHp + " 内" + hero.energy + "/"
				+ hero.maxEnergy;
	}

	/**
	 * An empty slot shows "--". Otherwise the text is the name, then each of the two bonuses as
	 * its type name from slots[0] or slots[1] with "+" and its value.
	 */
	private static String itemText(Hero.Equipment item) {
		if (item.kind < 0)
			return "--";
		return item.name + " " + Hero.Equipment.typeName(item.slots[0]) + "+"
				+ item.getAttr(item.slots[0]) + " " + Hero.Equipment.typeName(item.slots[1]) + "+"
				+ item.getAttr(item.slots[1]);
	}

	/**
	 * The direction a key walks in, or 0 for a key that does not walk.
	 */
	private int directionOf(int keyCode) {
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case LEFT:
			return 2;
		case DOWN:
			return 3;
		case RIGHT:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * In the menu every key, arrows included, goes to pressedKey, so arrows move the cursor.
	 * Elsewhere a direction becomes the held one, replacing any other. Any other key waits in
	 * pressedKey, where a second press before the next tick replaces it.
	 */
	protected void keyPressed(int keyCode) {
		if (gameState == 4) {
			pressedKey = keyCode;
			return;
		}
		int direction = directionOf(keyCode);
		if (direction != 0)
			heldDirection = direction;
		else
			pressedKey = keyCode;
	}

	protected void keyReleased(int keyCode) {
		int direction = directionOf(keyCode);
		// Letting go of a direction other than the held one does nothing: after pressing right and
		// then left, releasing right keeps him walking left. Releasing FIRE also sets released, so
		// the attack pose ends.
		if (direction != 0 && direction == heldDirection) {
			heldDirection = 0;
			released = true;
		} else if (direction == 0 && getGameAction(keyCode) == FIRE) {
			released = true;
		}
	}

	protected void paint(Graphics g) {
		// The whole screen is cleared, then drawing is clipped to the 128x128 view.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setClip(0, 0, 128, 128);

		// States 6 and 7 mean a scene is being changed, so the map is not drawn while it is
		// replaced.
		if (gameState == 6 || gameState == 7) {
			g.setColor(0xFFFFFF);
			g.drawString("载入中", 64, 58, Graphics.HCENTER | Graphics.TOP);
		} else {
			// drawMap may replace offscreenImage, so it is read only afterwards.
			mapScreen.drawMap();
			g.drawImage(offscreenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			mapScreen.drawNpcs(g);
			mapScreen.drawMarkers(g);
			// Monsters exist only off map kind 0. Of the first three actors, only the alive ones
			// are drawn, with a health bar once active.
			if (MapScreen.mapKind != 0) {
				for (int i = 0; i < 3; i++) {
					Enemy enemy = MapScreen.actors[i];
					if (enemy.alive) {
						enemy.render(g, Enemy.spriteSheet, Enemy.spriteImage, 0, 0);
						if (enemy.active)
							enemy.paintHealthBar(g);
					}
				}
			}
			// The hero is drawn last, so he appears over the map, NPCs and monsters.
			MapScreen.hero.render(g, Hero.actorData, Hero.actorImage, 0, 0);
		}

		if (gameState == 4)
			paintMenu(g);

		// The status lines at y 130 and 144 lie below the view, so the clip widens to the whole
		// screen for them and then narrows back.
		g.setClip(0, 0, getWidth(), getHeight());
		Hero hero = MapScreen.hero;
		g.setFont(SMALL_FONT);
		g.setColor(0xFFFFFF);
		g.drawString(hpText(hero), 2, 130, Graphics.LEFT | Graphics.TOP);
		g.drawString("药" + hero.potionCount + " 丹" + hero.elixirCount + " 金" + hero.money, 2,
				144, Graphics.LEFT | Graphics.TOP);
		g.setClip(0, 0, 128, 128);

		if (gameState == 3) {
			g.setFont(SMALL_FONT);
			g.setColor(0x202040);
			g.fillRect(2, 78, 124, 48);
			g.setColor(0xFFFFFF);
			g.drawRect(2, 78, 123, 47);
			// Up to three lines from dialogueLine, 15 px apart; the last page may hold fewer.
			for (int i = 0; i < DIALOGUE_LINES && dialogueLine + i < mapLoader.lines.size(); i++) {
				g.drawString((String) mapLoader.lines.elementAt(dialogueLine + i), 6, 81 + i * 15,
						Graphics.LEFT | Graphics.TOP);
			}
		}

		if (messages.size() > 0) {
			g.setFont(SMALL_FONT);
			g.setColor(0x202040);
			g.fillRect(4, 4, 120, 18);
			g.setColor(0xFFFFFF);
			g.drawRect(4, 4, 119, 17);
			// Only the oldest message shows; tick removes it when its time is up.
			g.drawString((String) messages.elementAt(0), 64, 7, Graphics.HCENTER | Graphics.TOP);
		}
	}

	/**
	 * The menu page over the view: the three entries, the hero's figures with the worn items
	 * and the bag, or the shop.
	 */
	private void paintMenu(Graphics g) {
		Hero hero = MapScreen.hero;
		g.setFont(SMALL_FONT);
		g.setColor(0x202040);
		g.fillRect(0, 0, 128, 128);
		g.setColor(0xFFFFFF);
		switch (menuPage) {
		case 0:
			for (int i = 0; i < 3; i++) {
				g.drawString((i == cursor ? "> " : "  ") + MENU_NAMES[i], 40, 30 + i * 20,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 1:
			g.drawString("等级" + hero.level + " 经验" + hero.exp + "/" + hero.expNeeded, 2, 1,
					Graphics.LEFT | Graphics.TOP);
			g.drawString(hpText(hero), 2, 14, Graphics.LEFT | Graphics.TOP);
			g.drawString("攻" + hero.attack + " 防" + hero.defense + " 金" + hero.money, 2, 27,
					Graphics.LEFT | Graphics.TOP);
			g.drawString("药" + hero.potionCount + " 丹" + hero.elixirCount + " 武功"
					+ hero.skillLevels[0] + "/" + hero.skillLevels[1] + "/" + hero.skillLevels[2], 2,
					40, Graphics.LEFT | Graphics.TOP);
			// A window of four rows scrolls so that past row 3 the cursor sits in its last row.
			// Cursor 10 shows rows 7 to 10.
			int first = cursor < 3 ? 0 : cursor - 3;
			for (int row = first; row < first + 4 && row < 22; row++) {
				String text;
				if (row < 5)
					text = KIND_NAMES[row] + ":" + itemText(worn[row]);
				else
					text = (row - 4) + ":" + itemText(Hero.inventory[row - 5]);
				g.drawString((row == cursor ? ">" : " ") + text, 0, 60 + (row - first) * 16,
						Graphics.LEFT | Graphics.TOP);
			}
			break;
		case 2:
			g.drawString("金" + hero.money, 40, 10, Graphics.LEFT | Graphics.TOP);
			g.drawString((cursor == 0 ? "> " : "  ") + "药 100 (" + hero.potionCount + ")", 20, 40,
					Graphics.LEFT | Graphics.TOP);
			g.drawString((cursor == 1 ? "> " : "  ") + "丹 500 (" + hero.elixirCount + ")", 20, 60,
					Graphics.LEFT | Graphics.TOP);
			break;
		default:
			break;
		}
	}

	/**
	 * Announces the scene just entered.
	 */
	public static void startScene(String name) {
		showMessage(name);
	}

	/**
	 * Appends text; it shows after every message queued before it.
	 */
	public static void showMessage(String text) {
		messages.addElement(text);
	}

	/**
	 * Leaves the bold font and yellow colour set on g.
	 */
	public static void drawNumber(Graphics g, int n, int x, int y) {
		g.setFont(NUMBER_FONT);
		g.setColor(0xFFFF00);
		g.drawString(String.valueOf(n), x, y, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draws the w x h region at srcX,srcY of img with its top-left corner at x,y. mirror 0 draws
	 * it as it is, 1 mirrored left to right, 2 upside down; degrees (0, 90 or 270) turns it
	 * after the mirroring. A region reaching outside the image draws nothing.
	 */
	public static void drawRegion(Graphics g, Image img, int x, int y, int srcX, int srcY, int w,
			int h, int mirror, int degrees) {
		// Checked first because Graphics.drawRegion throws for a source region outside the image.
		if (srcX < 0 || srcY < 0 || srcX + w > img.getWidth() || srcY + h > img.getHeight())
			return;

		int turn = degrees;
		// Upside down is a left-right mirror turned 180 degrees. So mirror 2 adds 180 and then
		// takes the mirrored transforms, as mirror 1 does. With degrees 90 the turn becomes 270,
		// which gives TRANS_MIRROR_ROT270.
		if (mirror == 2)
			turn += 180;

		int transform = 0;
		switch (turn % 360) {
		case 0:
			transform = mirror == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_NONE
					: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			break;
		case 90:
			transform = mirror == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT90
					: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90;
			break;
		case 180:
			transform = mirror == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT180
					: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
			break;
		case 270:
			transform = mirror == 0 ? javax.microedition.lcdui.game.Sprite.TRANS_ROT270
					: javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270;
			break;
		// A turn that is not a multiple of 90 leaves transform at 0, TRANS_NONE.
		default:
			break;
		}
		g.drawRegion(img, srcX, srcY, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
