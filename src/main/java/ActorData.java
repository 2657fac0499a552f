/*
 * Reads an actor's frame rectangles and timed animations from a stream and draws single frames
 * from a sheet image. load must run before frameAt or draw, which index the arrays it fills.
 * frameAt turns an animation step into a frame id, and draw cuts that frame out through
 * Game.drawRegion.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation sheet read from a .dat file: the frame rectangles in the image, then for each
 * animation its frames as {frameId, ticks} pairs.
 */
public final class ActorData {
	/**
	 * rects[frameId] is {x, y, width, height} in the sheet image.
	 */
	public short[][] rects;
	public byte[][] frames;
	public int[] frameCounts;

	/**
	 * Layout: frame count (byte), then x, y, width and height of each frame (shorts); animation
	 * count (byte), then for each animation its frame count (byte) and {frameId, ticks} byte
	 * pairs. The caller, which opened the stream, closes it.
	 */
	public void load(DataInputStream in) throws IOException {
		int count = in.readUnsignedByte();
		rects = new short[count][4];
		for (int i = 0; i < count; i++) {
			for (int j = 0; j < 4; j++) {
				rects[i][j] = in.readShort();
			}
		}
		count = in.readUnsignedByte();
		frames = new byte[count][];
		frameCounts = new int[count];
		for (int i = 0; i < count; i++) {
			frameCounts[i] = in.readUnsignedByte();
			frames[i] = new byte[frameCounts[i] * 2];
			in.readFully(frames[i]);
		}
	}

	public int frameAt(int anim, int index) {
		// Frame ids sit at even offsets and ticks at odd ones. For frames[a] = {4, 3, 5, 3},
		// frameAt(a, 1) reads offset 2 and returns 5. The bytes are signed, so an id above 127
		// comes back negative.
		return frames[anim][index * 2];
	}

	/**
	 * Draws frame frameId with its top-left corner at x,y; flipX mirrors it horizontally and
	 * flipY vertically.
	 */
	public void draw(Graphics g, Image image, int x, int y, boolean flipX, boolean flipY, int frameId) {
		short[] r = rects[frameId];
		// When both flags are set, only flipX counts.
		int mirror = 0;
		if (flipX)
			mirror = 1;
		else if (flipY)
			mirror = 2;
		Game.drawRegion(g, image, x, y, r[0], r[1], r[2], r[3], mirror, 0);
	}
}
