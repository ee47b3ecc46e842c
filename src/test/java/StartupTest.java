/*
 * Start-up to the main menu, and quitting the game. The MIDlet starts as GloftFFER joins it,
 * the player answers the first-run screens with keys, and quitting from the main menu ends it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartupTest
{
	@Test
	public void startsToMainMenuSavesTheLanguageAndQuits ( ) throws Exception
	{
		Harness.start ( );
		assertTrue ( "language choice on the first run", Harness.waitState ( 8, 30000 ) );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "sound question", Harness.waitState ( 9, 5000 ) );
		assertEquals ( 1, GameRenderer.languageIndex );
		assertEquals ( 1, GameCanvas.readRecord ( "F1" )[ 1 ] );
		Harness.press ( Harness.FIRE );
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( "main menu", Harness.waitState ( 12, 5000 ) );
		// Spreading a region's rows to a wider stride keeps every row, the first one too.
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createRGBImage ( new int[] { 1, 2, 3, 4 }, 2, 2, false );
		int[] pixels = new int[ 4 ], buffer = new int[ 6 ];
		image.getRGB ( pixels, 0, 2, 0, 0, 2, 2 );
		GameRenderer.readImageRegion ( image, buffer, 0, 3, 0, 0, 2, 2 );
		assertArrayEquals ( new int[] { pixels[ 0 ], pixels[ 1 ], 0, pixels[ 2 ], pixels[ 3 ], 0 }, buffer );

		// Up from the first item reaches the last, the quit question; yes ends the MIDlet.
		Harness.press ( Harness.UP );
		Harness.press ( Harness.FIRE );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "quit runs state -1", Harness.waitState ( -1, 5000 ) );

		// With the loop ended, the phone keys still map to the game's key numbers.
		int[][] map = { { -1, 1 }, { -4, 4 }, { -5, 5 }, { '0', 6 }, { '9', 15 }, { '*', 16 }, { '#', 17 }, { -6, 18 }, { -7, 19 } };
		for ( int i = 0; i < map.length; ++i )
		{
			GameCanvas.instance.keyPressed ( map[ i ][ 0 ] );
			assertTrue ( "key " + map[ i ][ 0 ], GameCanvas.isKeyDown ( map[ i ][ 1 ] ) );
			GameCanvas.instance.keyReleased ( map[ i ][ 0 ] );
			assertFalse ( GameCanvas.isKeyDown ( map[ i ][ 1 ] ) );
		}
	}
}
