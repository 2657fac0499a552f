/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It holds only
 * the member the game calls and hands back a DirectGraphics that draws through the MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
