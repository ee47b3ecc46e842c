/*
 * Stand-in for Flags, an outside add-on module that the game starts at boot and whose extra
 * main-menu item and screen (states 4 and 5) it offers while Flags.ready. The add-on's maker's code
 * can't be had, so this plain class keeps only the members the game calls: it is ready once init
 * has run, draws a plain screen with its label, and answers isSet with true for the soft-key values
 * the game passes (25 and 26), so that the screen closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Flags
{
	static boolean ready;
	/**
	 * The add-on's image; the stand-in has none, so it stays null.
	 */
	static Image cachedImage;
	private static String label = "";

	static void init ( Object host )
	{
		ready = true;
	}

	static void setLabel ( String text, int language )
	{
		label = text;
	}

	static void draw ( Graphics g )
	{
		g.setClip ( 0, 0, 240, 320 );
		g.setColor ( 0x000000 );
		g.fillRect ( 0, 0, 240, 320 );
		g.setColor ( 0xFFFFFF );
		g.drawString ( label, 120, 160, Graphics.BASELINE | Graphics.HCENTER );
	}

	static boolean isSet ( int value )
	{
		return value == 25 || value == 26;
	}
}
