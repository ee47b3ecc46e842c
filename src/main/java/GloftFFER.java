/*
 * MIDlet entry point that builds one shared GameRenderer on first start and starts it as a
 * GameCanvas. Later starts resume that renderer, and destroy shuts the canvas down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFFER extends MIDlet
{

	static GloftFFER instance;
	static GameRenderer game = null;
	public GloftFFER ()
	{
		instance = this;
	}

	public final void startApp ( )
	{
		int[] keyCodes = { -6, -7, -5, -1, -2, -3, -4 };

		// game is static, so a start after a pause reaches onResume instead of building a second
		// renderer.
		if ( game == null )
		{
			try
			{
				game = new GameRenderer ( this, Display.getDisplay ( this ) );
				game.start ( );
			}
			catch ( Exception e )
			{
				// If the constructor throws, game stays null and the next startApp tries again.
				System.out.println ( e.getMessage ( ) );
				e.printStackTrace ( );
			}
		}
		else
		{
			game.onResume ( );
		}
	}

	public final void pauseApp ( )
	{

	}

	public final void destroyApp ( boolean unconditional )
	{
		if ( game != null )
		{
			GameCanvas.shutdown ( );
		}
	}
}
