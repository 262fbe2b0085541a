import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text screens of the main menu (GameCanvas states 22 to 25): a 128x128 viewer that wraps one
 * message into lines and scrolls it with the keys GameCanvas passes in. Everything is static, like
 * GameCanvas: there is one viewer. Key codes: 21 up, 32 down, 23 page up, 24 page down, 25 select
 * (next page, and done on the last page), 26 back (done); 0 means no key this frame.
 */
final class Input
{
	/**
	 * Lines of the message shown, wrapped to the screen width.
	 */
	private static Vector lines = new Vector();
	/**
	 * Index of the first line on screen.
	 */
	private static int topLine;
	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * The text entries are offered only while the game holds the text they show: the bytes states 22
	 * and 24 decode, text entry 68 that GameCanvas.loadResources keeps in infoText.
	 */
	static boolean hasText()
	{
		return GameCanvas.infoText != null && GameCanvas.infoText.length > 0;
	}

	static boolean hasAltText()
	{
		return hasText();
	}

	/**
	 * Opens the viewer on text, from line firstLine. A null text shows an empty screen.
	 */
	static void showText(String text, int firstLine)
	{
		lines = new Vector();
		if(text != null)
			wrap(text);
		topLine = 0;
		scroll(firstLine);
	}

	/**
	 * The alternate entry (state 24): states 22 and 24 pass the same message, and nothing asks for
	 * another look.
	 */
	static void showTextAlt(String text, int firstLine)
	{
		showText(text, firstLine);
	}

	// Splits at newlines, then at the last space that still fits 120 pixels; a word wider than
	// that is cut where it overflows.
	private static void wrap(String text)
	{
		int start = 0;
		while(start <= text.length())
		{
			int end = text.indexOf('\n', start);
			if(end < 0)
				end = text.length();
			String paragraph = text.substring(start, end);
			do
			{
				int cut = paragraph.length();
				while(font.stringWidth(paragraph.substring(0, cut)) > 120)
				{
					int space = paragraph.lastIndexOf(' ', cut - 1);
					cut = space > 0 ? space : cut - 1;
				}
				if(cut == 0)
					cut = 1;
				if(cut > paragraph.length())
					cut = paragraph.length();
				lines.addElement(paragraph.substring(0, cut));
				paragraph = paragraph.substring(cut).trim();
			} while(paragraph.length() > 0);
			start = end + 1;
		}
	}

	private static int pageLines()
	{
		return 112 / font.getHeight();
	}

	// Keeps topLine between 0 and the last full page.
	private static void scroll(int delta)
	{
		int last = lines.size() - pageLines();
		topLine += delta;
		if(topLine > last)
			topLine = last;
		if(topLine < 0)
			topLine = 0;
	}

	/**
	 * Returns true when the player leaves the text: back at any time, or select on the last page.
	 */
	static boolean handleKey(int key)
	{
		switch(key)
		{
		case 21:
			scroll(-1);
			break;
		case 32:
			scroll(1);
			break;
		case 23:
			scroll(-pageLines());
			break;
		case 24:
			scroll(pageLines());
			break;
		case 25:
			if(topLine + pageLines() >= lines.size())
				return true;
			scroll(pageLines());
			break;
		case 26:
			return true;
		default:
			break;
		}
		return false;
	}

	/**
	 * Draws the visible lines on a black 128x128 screen, with arrows on the right edge while more
	 * text lies above or below.
	 */
	static void draw(Graphics g)
	{
		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		g.setFont(font);
		g.setColor(16777215);
		int y = 8;
		for(int i = topLine; i < lines.size() && i < topLine + pageLines(); i++)
		{
			g.drawString((String)lines.elementAt(i), 4, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
		}
		if(topLine > 0)
			g.fillTriangle(124, 1, 120, 6, 127, 6);
		if(topLine + pageLines() < lines.size())
			g.fillTriangle(124, 126, 120, 121, 127, 121);
	}
}
