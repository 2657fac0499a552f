/*
 * Holds per-actor stats and animation state. setAnimation picks an animation from an ActorData
 * sheet, and render draws the current frame at the actor's offset minus the MapScreen scroll, then
 * advances the frame timing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public int level = 1;
	public int exp = 0;
	public int expNeeded = 100;
	public int hp = 100;
	public int maxHp = 100;
	public int energy = 100;
	public int maxEnergy = 100;
	public boolean effectActive;
	public int defense;
	public int attack;
	public int animId;
	public int frameId;
	public int offsetX;
	public int offsetY;
	public int frameIndex;
	public byte tickCounter;
	public boolean finished;
	public static byte heroDirection;
	public String name;

	public void translate(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
	}

	public final void reset() {
		finished = true;
		animId = -1;
	}

	public final void setAnimation(int id, ActorData sheet) {
		// Selecting the animation that is already running returns early, so its frame and tick
		// count do not restart.
		if (id == animId)
			return;
		finished = false;
		animId = id;
		frameIndex = 0;
		tickCounter = 0;
		frameId = sheet.frameAt(animId, frameIndex);

	}

	public void render(Graphics g, ActorData sheet, Image image, int x, int y) {
		drawFrame(g, sheet, image);
		advance(sheet);
	}

	public final void drawFrame(Graphics g, ActorData sheet, Image image) {
		try {
			sheet.draw(g, image, offsetX - MapScreen.scrollX, offsetY
					- MapScreen.scrollY, false, false, frameId);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void advance(ActorData sheet) {
		tickCounter++;
		// frames holds two values per frame, with the hold time at the odd index. With a hold of
		// 3, ticks 1 and 2 return here and the third call moves to the next frame.
		if (tickCounter < sheet.frames[animId][frameIndex * 2 + 1]) {
			return;
		}
		frameIndex++;

		// Past the last frame it wraps to 0 and sets finished, so the loop keeps playing while
		// callers can see that one pass ended.
		if (frameIndex > sheet.frameCounts[animId] - 1) {
			frameIndex = 0;
			finished = true;
		}
		frameId = sheet.frameAt(animId, frameIndex);
		tickCounter = 0;
	}
}
