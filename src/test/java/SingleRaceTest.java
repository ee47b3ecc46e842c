/*
 * A single race from the main menu's first item. The player picks a car and mode (a locked
 * car only shows its popup), visits the car setup, starts from track select, waits through the
 * loading, the start sweep and the lights, drives a one-lap race to the results, retries, pauses
 * and resumes, makes a pit stop and drives on to the line, retries afresh, runs dry to a DNF, and
 * declines the last retry.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SingleRaceTest
{
	@Test
	public void drivesASingleRaceFromCarChoiceToResults ( ) throws Exception
	{
		Harness.start ( );
		assertTrue ( Harness.waitState ( 8, 30000 ) );
		Harness.press ( Harness.FIRE );
		Harness.pressUntilLeft ( 9, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( "main menu", Harness.waitState ( 12, 5000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( "car select", Harness.waitState ( 27, 5000 ) );

		// The third car is locked at first: confirming it only opens the popup.
		Thread.sleep ( 1000 );
		Harness.press ( Harness.RIGHT );
		Harness.press ( Harness.RIGHT );
		Harness.press ( Harness.FIRE );
		Thread.sleep ( 300 );
		assertEquals ( 27, GameRenderer.gameState );
		Harness.press ( Harness.FIRE );
		Harness.press ( Harness.LEFT );
		Harness.press ( Harness.LEFT );
		Harness.press ( Harness.FIRE );
		assertTrue ( "track select", Harness.waitState ( 30, 5000 ) );
		assertEquals ( 0, GameRenderer.carSettings[ 0 ] );

		// Row 3 opens the car setup; back returns to track select.
		for ( int i = 0; i < 3; ++i )
			Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "car setup", Harness.waitState ( 33, 5000 ) );
		Harness.press ( Harness.SOFT_RIGHT );
		assertTrue ( "back to track select", Harness.waitState ( 30, 5000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( "start lights", Harness.waitState ( 35, 30000 ) );
		assertEquals ( 3, GameRenderer.lapCount );
		// On the first lap, of two cars either side of the start line the one past it is ahead.
		Racer past = new Racer ( ), behind = new Racer ( );
		past.firstLapPending = behind.firstLapPending = true;
		past.segment = 1;
		behind.segment = GameRenderer.segmentCount - 1;
		assertTrue ( past.distanceTo ( behind ) > 0 && behind.distanceTo ( past ) < 0 );

		// Holding fire skips the camera sweep; one lap keeps the test short.
		GameRenderer.lapCount = 1;
		skipToRace ( "race" );
		// Key 0 switches to the cockpit view, drawn while steering, and back, with no exception.
		java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream ( );
		java.io.PrintStream stderr = System.err;
		System.setErr ( new java.io.PrintStream ( err, true ) );
		Harness.press ( keyCode ( 6 ) );
		assertTrue ( "cockpit", GameRenderer.cockpitView );
		GameCanvas.instance.keyPressed ( Harness.LEFT );
		Thread.sleep ( 500 );
		GameCanvas.instance.keyReleased ( Harness.LEFT );
		Harness.press ( keyCode ( 6 ) );
		System.setErr ( stderr );
		assertFalse ( "chase view", GameRenderer.cockpitView );
		assertEquals ( "", err.toString ( ) );
		// Once over the line, the car is put 50 segments before it, so the lap is a short one.
		drive ( 15000, true );
		GameRenderer.player.placeAt ( 0, GameRenderer.segmentCount - 50, 0, 0, 0 );
		GameRenderer.player.firstLapPending = false;
		drive ( 30000, false );
		assertEquals ( "results", 16, GameRenderer.gameState );
		assertEquals ( 1, GameRenderer.player.lap );
		int record = GameRenderer.bestLap[ GameRenderer.carSettings[ 1 ] ];
		assertTrue ( "lap record " + record, record > 0 && record < Integer.MAX_VALUE );
		Harness.pressUntilLeft ( 16, Harness.FIRE, 60 );
		assertTrue ( "retry question", Harness.waitState ( 23, 5000 ) );

		// Yes restarts the race; pause and resume return to the lights.
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "restarted", Harness.waitState ( 35, 5000 ) );
		assertEquals ( 0, GameRenderer.player.lap );
		Thread.sleep ( 500 );
		assertFalse ( "the sweep plays again", GameRenderer.skipIntro );
		Harness.press ( Harness.SOFT_LEFT );
		assertTrue ( "pause", Harness.waitState ( 21, 5000 ) );
		// Fire held on the vibration row flips it once.
		boolean vibration = GameRenderer.vibrationEnabled;
		for ( int i = 0; i < 3; ++i )
			Harness.press ( Harness.DOWN );
		GameCanvas.instance.keyPressed ( Harness.FIRE );
		Thread.sleep ( 600 );
		GameCanvas.instance.keyReleased ( Harness.FIRE );
		Thread.sleep ( 120 );
		assertEquals ( !vibration, GameRenderer.vibrationEnabled );
		for ( int i = 0; i < 3; ++i )
			Harness.press ( Harness.UP );
		Harness.press ( Harness.FIRE );
		assertTrue ( "resumed", Harness.waitState ( 35, 5000 ) );
		skipToRace ( "race again" );
		// Hiding the game in the race and showing it again opens the pause menu.
		GameCanvas.instance.hideNotify ( );
		GameCanvas.instance.showNotify ( );
		assertTrue ( "pause on hide", Harness.waitState ( 21, 5000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( "race goes on", Harness.waitState ( 36, 20000 ) );

		// Steering into the pit lane at its entry starts the key sequence: a wrong key only
		// flashes, each highlighted one refuels, and the last sends the car out over the line to
		// drive on through the timed second lap.
		GameRenderer.lapCount = 2;
		drive ( 15000, true );
		enterPit ( );
		assertTrue ( "pit stop", GameRenderer.sequenceActive );
		Thread.sleep ( 300 );
		int wrong = ( GameRenderer.targetIndex + 1 ) % Config.sequenceKeys.length;
		Harness.press ( keyCode ( Config.sequenceKeys[ wrong ] ) );
		assertEquals ( 9, GameRenderer.stepsLeft );
		int fuel = GameRenderer.player.fuel;
		Harness.press ( keyCode ( GameRenderer.targetKey ) );
		assertEquals ( 8, GameRenderer.stepsLeft );
		assertTrue ( "refuelled", GameRenderer.player.fuel > fuel );
		for ( int i = 0; i < 12 && GameRenderer.sequenceActive; ++i )
			Harness.press ( keyCode ( GameRenderer.targetKey ) );
		assertFalse ( GameRenderer.sequenceActive );
		assertTrue ( "full tank", GameRenderer.player.fuel > GameCanvas.fixedOne - 50 );
		assertEquals ( "rejoins on the road", 0, GameRenderer.player.offRoadState );
		Thread.sleep ( 2000 );
		assertEquals ( 1, GameRenderer.player.lap );
		assertTrue ( "on past the pit exit", GameRenderer.player.segment > GameRenderer.pathX && GameRenderer.player.speed > 0 );
		GameRenderer.player.placeAt ( 1, GameRenderer.segmentCount - 50, 0, 0, 0 );
		drive ( 30000, false );
		assertEquals ( "results after the pit lap", 16, GameRenderer.gameState );
		assertTrue ( "second lap timed", GameRenderer.lapTimes[ 1 ] > 0 );
		Harness.pressUntilLeft ( 16, Harness.FIRE, 60 );
		assertTrue ( "retry question again", Harness.waitState ( 23, 5000 ) );

		// The retry starts the clock afresh; a car that runs dry is out of the race.
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "restarted again", Harness.waitState ( 35, 5000 ) );
		assertEquals ( 0, GameRenderer.raceTime );
		skipToRace ( "third race" );
		// A restart from the pause menu during a pit stop starts without the stop.
		enterPit ( );
		Harness.press ( Harness.SOFT_LEFT );
		assertTrue ( "pause in the pit", Harness.waitState ( 21, 5000 ) );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "restarted from the pit", Harness.waitState ( 35, 5000 ) );
		assertFalse ( GameRenderer.sequenceActive );
		skipToRace ( "race from the restart" );
		// Put ahead of the field, the car runs dry and drops to the last place.
		GameRenderer.player.placeAt ( 1, 100, 0, 0, 0 );
		Thread.sleep ( 1000 );
		assertTrue ( "leads", GameRenderer.player.rank < 21 );
		GameRenderer.player.fuel = 0;
		assertTrue ( "results after running dry", Harness.waitState ( 16, 30000 ) );
		assertEquals ( "DNF", 0, GameRenderer.driverBest[ GameRenderer.player.driverId ] );
		Thread.sleep ( 500 );
		assertSame ( GameRenderer.player, GameRenderer.cars[ 21 ] );
		Harness.pressUntilLeft ( 16, Harness.FIRE, 60 );
		assertTrue ( "retry question after the DNF", Harness.waitState ( 23, 5000 ) );
		Harness.press ( Harness.FIRE );
		Harness.waitState ( 12, 20000 );
		assertEquals ( "main menu again", 12, GameRenderer.gameState );
	}

	/** Holds fire through the start sweep and lights until the race runs. */
	static void skipToRace ( String what ) throws Exception
	{
		GameCanvas.instance.keyPressed ( Harness.FIRE );
		assertTrue ( what, Harness.waitState ( 36, 20000 ) );
		GameCanvas.instance.keyReleased ( Harness.FIRE );
	}

	/** Puts the car at the pit entry on the pit side, which starts the stop's key sequence. */
	static void enterPit ( ) throws Exception
	{
		GameRenderer.player.placeAt ( 0, GameRenderer.finishLine, 0, GameRenderer.startSide + 50, 0 );
		for ( int i = 0; i < 50 && !GameRenderer.sequenceActive; ++i )
			Thread.sleep ( 20 );
	}

	/** The phone key code of a game key number (digits are keys 6 to 15). */
	static int keyCode ( int key )
	{
		return key == 3 ? Harness.LEFT : key == 4 ? Harness.RIGHT : '0' + key - 6;
	}

	/** Steers back toward the middle of the road until the race ends (or the car is over the line). */
	static void drive ( long ms, boolean toLine ) throws Exception
	{
		long end = System.currentTimeMillis ( ) + ms;
		int held = 0;
		while ( GameRenderer.gameState == 36 && System.currentTimeMillis ( ) < end && ( !toLine || GameRenderer.player.segment > 20 ) ) {
			int lateral = GameRenderer.player.lateral;
			int want = lateral > 60 ? Harness.LEFT : lateral < -60 ? Harness.RIGHT : 0;
			if ( want != held ) {
				if ( held != 0 )
					GameCanvas.instance.keyReleased ( held );
				if ( want != 0 )
					GameCanvas.instance.keyPressed ( want );
				held = want;
			}
			Thread.sleep ( 50 );
		}
		if ( held != 0 )
			GameCanvas.instance.keyReleased ( held );
	}
}
