/*
 * The championship. The player starts one from the main menu (car and mode), reaches the hub,
 * and the last of the nine races is scored through the game's own scoring code: points to the top
 * eight, a tie shares the place, the ending screen follows with the counts for the mode and the
 * unlock the championship's mode earns. A running championship resumes at the hub, and abandoning
 * it from the hub ends it.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.Test;

public class ChampionshipTest
{
	private static void toMainMenu ( ) throws Exception
	{
		Harness.start ( );
		assertTrue ( "language choice", Harness.waitState ( 8, 30000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( "sound question", Harness.waitState ( 9, 5000 ) );
		Harness.press ( Harness.FIRE );
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( "main menu", Harness.waitState ( 12, 5000 ) );
	}

	/** Main menu item 2 (championship); the cursor is on item 1 when the menu opens. */
	private static void openChampionship ( ) throws Exception
	{
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
	}

	@Test
	public void playsTheLastRaceToTheEndingAndResumesAndAbandons ( ) throws Exception
	{
		toMainMenu ( );
		openChampionship ( );
		assertTrue ( "car and mode choice", Harness.waitState ( 27, 5000 ) );
		// second car, second mode
		Harness.press ( Harness.RIGHT );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.RIGHT );
		Harness.press ( Harness.FIRE );
		assertTrue ( "hub", Harness.waitState ( 32, 5000 ) );
		assertEquals ( 1, GameRenderer.championshipCar );
		assertEquals ( 1, GameRenderer.championshipMode );
		assertEquals ( 0, GameRenderer.championshipRace );
		assertEquals ( "the player's driver heads the empty standings", 1, GameRenderer.rankOrder[ 21 ] );
		assertEquals ( 1, GameRenderer.championshipPlace );

		// Before race 9: driver 0 has 84 points, the player (driver 1) 80. The player wins and
		// driver 0 is third: both have 90 and share first place.
		GameRenderer.championshipRace = 8;
		GameRenderer.drivingMode = 0;
		for ( int d = 0; d < 22; ++d )
			GameRenderer.championshipPoints[ d ] = d == 0 ? 84 : d == 1 ? 80 : 20;
		int[] finish = { 1, 7, 0, 3, 4, 5, 6, 2, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 };
		GameRenderer.cars = new Racer[ 22 ];
		for ( int i = 0; i < 22; ++i )
		{
			GameRenderer.cars[ i ] = new Racer ( );
			GameRenderer.cars[ i ].driverId = finish[ i ];
			GameRenderer.cars[ i ].rank = i;
		}
		GameRenderer.player = GameRenderer.cars[ 0 ];
		GameRenderer.tipTextB = "";	// the loading tip the race's loader would have picked
		Method score = GameRenderer.class.getDeclaredMethod ( "updateStandings", new Class[ 0 ] );
		score.setAccessible ( true );
		score.invoke ( null, new Object[ 0 ] );

		assertEquals ( 90, GameRenderer.championshipPoints[ 1 ] );
		assertEquals ( 90, GameRenderer.championshipPoints[ 0 ] );
		assertEquals ( "8 points for second", 28, GameRenderer.championshipPoints[ 7 ] );
		assertEquals ( "no points below eighth", 20, GameRenderer.championshipPoints[ 8 ] );
		assertEquals ( "tie shares first place", 1, GameRenderer.championshipPlace );
		assertEquals ( 9, GameRenderer.championshipRace );
		assertEquals ( "championships in mode 2", 1, GameRenderer.championshipsFinished[ 1 ] );
		assertEquals ( "wins in mode 2", 1, GameRenderer.championshipWins[ 1 ] );
		assertEquals ( "a podium in mode 2 unlocks mode 3", 1, GameRenderer.modeUnlocked[ 2 ] );
		assertEquals ( 0, GameRenderer.carUnlocked[ 2 ] );
		assertTrue ( "ending screen", Harness.waitState ( 34, 20000 ) );
		byte[] saved = GameCanvas.readRecord ( "F1" );
		assertEquals ( "race counter saved on the way out", 9, saved[ 787 ] );
		assertEquals ( "mode-2 championship count saved", 1, saved[ 863 ] );
		Thread.sleep ( 500 );
		Harness.press ( Harness.SOFT_RIGHT );
		assertTrue ( "back to the main menu", Harness.waitState ( 12, 5000 ) );
		Thread.sleep ( 300 );
		assertEquals ( "the unlock notice (mode 3)", 215, GameRenderer.noticeArgs[ 1 ] );
		for ( int i = 0; i < 20 && GameRenderer.stateStep == 1002; ++i )
			Harness.press ( Harness.FIRE );

		// After race 9 the championship menu starts a new one.
		openChampionship ( );
		assertTrue ( "new championship", Harness.waitState ( 27, 5000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( Harness.waitState ( 32, 5000 ) );

		// A championship part-way through (as loaded after a restart) resumes at the hub.
		GameRenderer.championshipCar = 1;
		GameRenderer.championshipMode = 2;
		GameRenderer.championshipRace = 4;
		Harness.press ( Harness.SOFT_RIGHT );
		assertTrue ( Harness.waitState ( 12, 5000 ) );
		openChampionship ( );
		assertTrue ( "resumed at the hub", Harness.waitState ( 32, 5000 ) );
		assertEquals ( 1, GameRenderer.carSettings[ 0 ] );
		assertEquals ( 2, GameRenderer.drivingMode );
		assertEquals ( 4, GameRenderer.championshipRace );

		// Abandon: the third item asks; yes ends the championship and saves it.
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( "abandon question", Harness.waitState ( 29, 5000 ) );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );
		assertTrue ( Harness.waitState ( 12, 5000 ) );
		assertEquals ( -1, GameRenderer.championshipCar );
		assertEquals ( 0, GameRenderer.championshipRace );
		assertEquals ( -1, GameCanvas.readRecord ( "F1" )[ 511 ] );
	}
}
