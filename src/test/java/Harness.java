/*
 * Test helper: starts GloftFFER once per test JVM in MicroEmulator's headless host (record store in
 * memory, MIDlet classes on the system class loader so the tests see the game's statics), then
 * presses keys through the canvas and waits for the game loop to reach a state.
 */
import org.microemu.app.Headless;

final class Harness
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	static void start ( ) throws Exception
	{
		if ( GloftFFER.game == null )
			Headless.main ( new String[] { "--usesystemclassloader", "GloftFFER" } );
		for ( int i = 0; i < 200 && GameCanvas.instance == null; ++i )
			Thread.sleep ( 50 );
	}

	/** Presses and releases a raw key code, leaving the loop a few frames to see it. */
	static void press ( int keyCode ) throws Exception
	{
		GameCanvas.instance.keyPressed ( keyCode );
		Thread.sleep ( 120 );
		GameCanvas.instance.keyReleased ( keyCode );
		Thread.sleep ( 120 );
	}

	/** Waits up to ms for the game state; returns whether it was reached. */
	static boolean waitState ( int state, long ms ) throws Exception
	{
		long end = System.currentTimeMillis ( ) + ms;
		while ( GameRenderer.gameState != state && System.currentTimeMillis ( ) < end )
			Thread.sleep ( 20 );
		return GameRenderer.gameState == state;
	}

	/** Presses a key until the game leaves the state, up to tries times. */
	static void pressUntilLeft ( int state, int keyCode, int tries ) throws Exception
	{
		for ( int i = 0; i < tries && GameRenderer.gameState == state; ++i )
			press ( keyCode );
	}
}
