/*
 * Draws a translucent band by tiling a cached 480x10 strip down a clipped area, then outlines its
 * top and bottom rows.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class HudBar {
	
	private static int cachedFillColor = -1;
	private static Image strip = null;
	
	static final void drawBar(Graphics g, int x, int y, int width, int height, int fillColor, int lineColor) {
		// The 480x10 strip is rebuilt only when fillColor changes; pixel alpha is fixed at 0xc4.
		if (strip == null || cachedFillColor != fillColor) {
			int[] data = new int[480 * 10];
			strip = null;
			cachedFillColor = fillColor;
			int i;
			for (i = 0; i < data.length; i++) {
				data[i] = 0xc4000000 | (fillColor & 0x00ffffff);
			}
			
			strip = Image.createRGBImage(data, 480, 10, true);
		}
		
		g.setClip(x, y, width, height);
		// Height 25 gives height/10+1 = 3, so strips land at y, y+10, y+20 and y+30, and the clip
		// trims the overhang.
		for (int i = 0; i <= height / 10 + 1; i++) {
			g.drawImage(strip, 0, y + i * 10, 20);
		}
		
		g.setColor(lineColor);
		g.drawLine(0, y, 480, y);
		g.drawLine(0, y + height - 1, 480, y + height - 1);
		
		// Leaves the clip at the full 480x800 area, not the caller's earlier clip.
		g.setClip(0, 0, 480, 800);
	}
}
