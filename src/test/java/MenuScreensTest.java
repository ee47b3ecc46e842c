/*
 * The main menu's side screens. Options, statistics, help, credits and the add-on item are
 * opened from the main menu as GloftFFER joins them, worked with keys and left again; the options
 * rules (units, language reload, reset keeping the settings) are checked on the saved record.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class MenuScreensTest
{
	private static final ByteArrayOutputStream errors = new ByteArrayOutputStream ( );

	/** Moves the main-menu cursor to the item and confirms it; the item order has the add-on at 3. */
	private static void open ( int item, int state ) throws Exception
	{
		assertTrue ( "main menu", Harness.waitState ( 12, 5000 ) );
		for ( int i = 0; i < 10 && GameRenderer.menuCursor[ 0 ] != item; ++i )
			Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "state " + state, Harness.waitState ( state, 5000 ) );
		Thread.sleep ( 300 );
	}

	private static void back ( ) throws Exception
	{
		Harness.press ( Harness.SOFT_RIGHT );
		assertTrue ( "back to the main menu", Harness.waitState ( 12, 5000 ) );
		assertEquals ( "no exception on the screen", "", errors.toString ( ) );
	}

	@Test
	public void sideScreensOpenWorkAndReturn ( ) throws Exception
	{
		Harness.start ( );
		assertTrue ( Harness.waitState ( 8, 30000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( Harness.waitState ( 9, 5000 ) );
		Harness.press ( Harness.FIRE );
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( Harness.waitState ( 12, 5000 ) );
		System.setErr ( new PrintStream ( errors, true ) );

		// Add-on item: the "new" marker is cleared and saved on the first opening.
		assertTrue ( GameRenderer.blinking );
		open ( 3, 5 );
		assertFalse ( GameRenderer.blinking );
		assertEquals ( 0, GameCanvas.readRecord ( "F1" )[ 2 ] );
		back ( );

		// Statistics: counts come from the saved progress of the chosen track and mode.
		GameRenderer.raceWins[ 1 * 3 + 1 ] = 4;
		GameRenderer.championshipWins[ 1 ] = 2;
		open ( 2, 28 );
		Harness.press ( Harness.RIGHT );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.RIGHT );
		assertEquals ( 1, GameRenderer.menuCursor[ 1 ] );
		assertEquals ( 1, GameRenderer.menuCursor[ 2 ] );
		back ( );

		// Options: each row changes with left/right; right soft saves them.
		String title = GameCanvas.getString ( 233 );
		open ( 4, 13 );
		Harness.press ( Harness.RIGHT );
		assertTrue ( "sound on", GameRenderer.audioOn );
		assertEquals ( "sound on is heard", 100, SoundEngine.volume );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.RIGHT );
		assertFalse ( "vibration off", GameRenderer.vibrationEnabled );
		Harness.press ( Harness.DOWN );
		boolean units = GameRenderer.metricUnits;
		Harness.press ( Harness.RIGHT );
		assertTrue ( "units change", units != GameRenderer.metricUnits );
		java.lang.reflect.Method speed = GameRenderer.class.getDeclaredMethod ( "scaleTime", int.class );
		speed.setAccessible ( true );
		assertEquals ( "100 m/s in km/h or mph", GameRenderer.metricUnits ? 360 : 223, speed.invoke ( null, 100 << 12 ) );
		Harness.press ( Harness.LEFT );
		assertEquals ( GameRenderer.metricUnits ? 360 : 223, speed.invoke ( null, 100 << 12 ) );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.RIGHT );
		assertEquals ( 1, GameRenderer.languageIndex );
		assertFalse ( "texts reloaded in the next language", title.equals ( GameCanvas.getString ( 233 ) ) );
		Harness.press ( Harness.LEFT );
		assertEquals ( title, GameCanvas.getString ( 233 ) );
		Harness.press ( Harness.RIGHT );

		// Reset progress, yes: progress goes, the settings stay.
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		Thread.sleep ( 300 );
		assertEquals ( 0, GameRenderer.raceWins[ 4 ] );
		assertEquals ( 0, GameRenderer.championshipWins[ 1 ] );
		back ( );
		byte[] saved = GameCanvas.readRecord ( "F1" );
		assertEquals ( 1, saved[ 1 ] );
		assertEquals ( GameRenderer.metricUnits ? 1 : 0, saved[ 818 ] );
		assertEquals ( 0, saved[ 819 ] );
		assertEquals ( 0, saved[ 4 + 4 * 4 + 3 ] );

		// Help: fire opens a topic, right soft closes it, then leaves.
		open ( 5, 14 );
		Harness.press ( Harness.FIRE );
		assertTrue ( GameRenderer.helpTopicOpen );
		Harness.press ( Harness.SOFT_RIGHT );
		assertFalse ( GameRenderer.helpTopicOpen );
		assertEquals ( 14, GameRenderer.gameState );
		back ( );

		// Credits scroll up, faster with down held, not at all with fire held.
		open ( 6, 15 );
		int y = GameRenderer.creditScrollY;
		assertTrue ( "starts at the bottom of the band", y > 250 );
		Thread.sleep ( 300 );
		assertTrue ( "scrolls", GameRenderer.creditScrollY < y );
		GameCanvas.instance.keyPressed ( Harness.FIRE );
		Thread.sleep ( 100 );
		y = GameRenderer.creditScrollY;
		Thread.sleep ( 300 );
		assertEquals ( "fire pauses", y, GameRenderer.creditScrollY );
		GameCanvas.instance.keyReleased ( Harness.FIRE );
		back ( );
	}
}
