/*
 * Saved progress ("F1" record), the two SoundEngine channels and interruptions, through the game's
 * own methods while the game loop runs (its frame lock is held around direct calls).
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Checks that every saved field survives a save and load, that a record of another version is
 * rewritten with defaults, that menu sounds queue on SoundEngine's second channel while sound off
 * stops both, and that hiding and showing the game resumes the menu and its music. The call and
 * field helpers reach private statics through reflection with a null target. Tests that call game
 * methods directly hold the GameCanvas instance lock so the running loop cannot change the same
 * fields between steps. The class setup reaches the main menu once, with sound on, for all three
 * tests.
 */
public class SavedProgressTest
{
	/** Every field the record holds, in saveState's order. */
	static final String[] SAVED = { "languageIndex", "blinking", "languageChosen", "metricUnits", "drivingMode", "vibrationEnabled",
		"bestLap", "bestDriver", "trackUnlocked", "raceWins", "raceSeconds", "raceThirds", "bestTimes", "unlockNotice", "championshipsFinished",
		"championshipWins", "championshipSeconds", "championshipThirds", "championshipCar", "championshipMode", "singleRaceCar", "singleRaceMode", "singleRaceTrack", "singleRaceLaps",
		"championshipPoints", "driverOrder", "rankOrder", "championshipRace", "championshipPlace", "championshipSetup", "singleRaceSetup",
		"carUnlocked", "modeUnlocked" };

	/**
	 * The last test asserts state 12, so the other tests must leave the game on the main menu.
	 */
	@BeforeClass
	public static void toMainMenu ( ) throws Exception
	{
		Harness.start ( );
		assertTrue ( Harness.waitState ( 8, 30000 ) );
		Harness.press ( Harness.FIRE );
		assertTrue ( Harness.waitState ( 9, 5000 ) );
		Harness.press ( Harness.DOWN );
		Harness.press ( Harness.FIRE );	// sound on
		Harness.pressUntilLeft ( 10, Harness.FIRE, 20 );
		Harness.pressUntilLeft ( 11, Harness.FIRE, 20 );
		assertTrue ( Harness.waitState ( 12, 5000 ) );
	}

	static Object call ( String name, Class[] types, Object[] args ) throws Exception
	{
		Method m = GameRenderer.class.getDeclaredMethod ( name, types );
		m.setAccessible ( true );
		return m.invoke ( null, args );
	}

	static Field field ( Class c, String name ) throws Exception
	{
		Field f = c.getDeclaredField ( name );
		f.setAccessible ( true );
		return f;
	}

	/** Pass p's value for field i, or (clear) another one; over two passes no two fields agree. */
	static Object value ( Object now, int i, int p, boolean clear )
	{
		// Boolean fields sit at indices 1, 2, 3 and 5 (read as 0), so bit p gives the pairs (1,0),
		// (0,1), (1,1) and (0,0) over the two passes; clear flips the bit, so the cleared value
		// always differs from the wanted one.
		if ( now instanceof Boolean )	// blinking, languageChosen, metricUnits and vibrationEnabled: four pairs of bits
			return Boolean.valueOf ( clear != ( ( ( i == 5 ? 0 : i ) >> p & 1 ) == 1 ) );
		// Other int fields get 1000 + i + p, beyond a byte's range; index 18, for example, gives
		// 1018 and then 1019, and 0 differs from all wanted values.
		if ( now instanceof Integer )	// languageIndex, drivingMode and unlockNotice are single bytes
			return new Integer ( clear ? 0 : i == 0 ? 1 + p : i == 4 ? 2 - p : i == 13 ? 3 : 1000 + i + p );
		boolean bytes = now instanceof byte[];
		// Arrays keep their current length; element j of field i gets i * 1000 + j + p + 1, so
		// element 2 of field 9 is 9003 in pass 0, cut to its low byte for byte arrays.
		int[] a = new int[bytes ? ( (byte[]) now ).length : ( (int[]) now ).length];
		byte[] b = new byte[a.length];
		for ( int j = 0; j < a.length; ++j )
			b[j] = (byte) ( a[j] = clear ? 0 : i * 1000 + j + p + 1 );
		return bytes ? (Object) b : a;
	}

	static String show ( Object o )
	{
		// Arrays are compared through their text, because assertEquals on two arrays compares
		// identity.
		return o instanceof int[] ? Arrays.toString ( (int[]) o ) : o instanceof byte[] ? Arrays.toString ( (byte[]) o ) : "" + o;
	}

	@Test
	public void everyFieldComesBackAndOtherVersionsFallBackToDefaults ( ) throws Exception
	{
		synchronized ( GameCanvas.instance )
		{
			Object[] want = new Object[SAVED.length];
			for ( int p = 0; p < 2; ++p )
			{
				for ( int i = 0; i < SAVED.length; ++i )
					field ( GameRenderer.class, SAVED[i] ).set ( null, want[i] = value ( field ( GameRenderer.class, SAVED[i] ).get ( null ), i, p, false ) );
				call ( "saveState", new Class[0], null );
				for ( int i = 0; i < SAVED.length; ++i )
					field ( GameRenderer.class, SAVED[i] ).set ( null, value ( want[i], i, p, true ) );
				call ( "loadSettings", new Class[0], null );
				for ( int i = 0; i < SAVED.length; ++i )
					assertEquals ( SAVED[i], show ( want[i] ), show ( field ( GameRenderer.class, SAVED[i] ).get ( null ) ) );
			}

			byte[] old = GameCanvas.readRecord ( "F1" );
			assertEquals ( 900, old.length );
			// A version byte of 5 makes loadSettings rewrite the record as version 6 and fall back
			// to the defaults asserted below.
			old[0] = 5;
			GameCanvas.writeRecord ( "F1", old );
			call ( "loadSettings", new Class[0], null );
			assertEquals ( 6, GameCanvas.readRecord ( "F1" )[0] );
			assertTrue ( GameRenderer.vibrationEnabled && !GameRenderer.metricUnits && GameRenderer.drivingMode == 0 );
			assertEquals ( -1, GameRenderer.championshipCar );
			assertEquals ( "[1, 1, 0]", show ( GameRenderer.carUnlocked ) );
		}
	}

	@Test
	public void effectsQueueOnChannelOneAndSoundOffStopsBoth ( ) throws Exception
	{
		synchronized ( GameCanvas.instance )
		{
			// The live per-channel counts, read after each step; they start from zero after each
			// tick, so tick empties the queues.
			int[] queued = (int[]) field ( SoundEngine.class, "queueSize" ).get ( null );
			Class[] action = { Integer.TYPE, Boolean.TYPE };
			SoundEngine.tick ( );
			GameRenderer.menuMusicStarted = false;
			call ( "playMenuSound", new Class[0], null );
			call ( "playMenuSound", new Class[0], null );	// menu moves alternate sounds 14 and 17, both effects
			assertEquals ( "[0, 2]", Arrays.toString ( queued ) );
			SoundEngine.tick ( );
			// Action 0 with true toggles sound, so the first call switches it off and the second
			// back on.
			call ( "handleMenuAction", action, new Object[] { new Integer ( 0 ), Boolean.TRUE } );
			assertFalse ( GameRenderer.audioOn );
			assertEquals ( "[1, 1]", Arrays.toString ( queued ) );	// a stop on each channel
			assertEquals ( 0, SoundEngine.volume );
			SoundEngine.tick ( );
			call ( "handleMenuAction", action, new Object[] { new Integer ( 0 ), Boolean.TRUE } );
			assertTrue ( GameRenderer.audioOn );
			assertEquals ( 100, SoundEngine.volume );
			assertEquals ( "[0, 2]", Arrays.toString ( queued ) );	// stop, then the confirm sound
			SoundEngine.tick ( );
		}
	}

	@Test
	public void hidingAMenuAndShowingItAgainResumesTheMenuAndItsMusic ( ) throws Exception
	{
		assertEquals ( 12, GameRenderer.gameState );
		synchronized ( GameCanvas.instance )
		{
			GameRenderer.menuMusicStarted = true;	// menu music still playing when the phone rings
			GameRenderer.menuMusicEnded = false;
			GameCanvas.instance.hideNotify ( );
		}
		// An unchanged frame count over 300 ms shows the loop is stopped while hidden.
		int frames = GameCanvas.frameCount;
		Thread.sleep ( 300 );
		assertEquals ( frames, GameCanvas.frameCount );
		GameCanvas.instance.showNotify ( );
		// Polls up to five seconds for the restart of the menu music.
		for ( int i = 0; i < 100 && !GameRenderer.menuMusicStarted; ++i )
			Thread.sleep ( 50 );
		assertTrue ( "menu music started again", GameRenderer.menuMusicStarted );
		assertEquals ( 12, GameRenderer.gameState );
		assertTrue ( GameCanvas.frameCount > frames );
	}
}
