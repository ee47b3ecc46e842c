/*
 * Job: start-up to the main menu, and quitting the game. The MIDlet starts as GloftFFER joins it,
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
		assertEquals ( 1, GameRenderer.cursorRow2 );
		assertEquals ( 1, GameCanvas.readRecord ( "F1" )[ 1 ] );
		Harness.press ( Harness.FIRE );
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( "main menu", Harness.waitState ( 12, 5000 ) );

		// Up from the first item reaches the last, the quit question; yes ends the MIDlet.
		Harness.press ( Harness.UP );
		Harness.press ( Harness.FIRE );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "quit runs state -1", Harness.waitState ( -1, 5000 ) );
	}
}
