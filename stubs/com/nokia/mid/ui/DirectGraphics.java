/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * fillPolygon, and fills the polygon with the MIDP Graphics it wraps as a fan of triangles.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
	private Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/**
	 * Fills the polygon of n points read from xs and ys starting at the offsets, in the colour
	 * argb (the alpha byte is dropped: MIDP Graphics draws opaque).
	 */
	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		int color = g.getColor();
		// Unlike Nokia's DirectGraphics, which honours the alpha byte, this stub always fills
		// opaque.
		g.setColor(argb & 0xFFFFFF);
		for (int i = 1; i < n - 1; i++) {
			g.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i],
					xs[xOffset + i + 1], ys[yOffset + i + 1]);
		}
		g.setColor(color);
	}
}
