/*
 * Plays one animation from a TextFont sheet: update advances frames by elapsed time and counts
 * repeats, and draw paints the current frame onto GameCanvas.graphics at posX/posY. Callers pick
 * an animation with setAnimation, then call update and draw each tick. The remaining methods pass
 * sheet loading, module image building and frame-cache work straight through to the TextFont.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite
{
	TextFont sheet;
	int posX;
	int posY;
	int flags;
	/**
	 * Loops left after the current pass. A negative value never counts down, so the animation
	 * loops forever and isFinished reports false.
	 */
	int repeatCount;
	/**
	 * -1 means no animation is set; draw and update then do nothing.
	 */
	int animIndex;
	int frameIndex;
	int frameTime;
	boolean finished;

	static final int screenWidth = 240;
	static final int screenHeight = 320;

	Sprite ( )
	{
		init ( );
		sheet = new TextFont ( );
	}

	private void init ( )
	{
		posX = 0;
		posY = 0;
		animIndex = -1;
		frameIndex = 0;
		flags = 0;
		frameTime = 0;
		repeatCount = 1;
		finished = true;
	}

	/**
	 * Restarts only when the sprite has finished or a different animation is asked for, so calling
	 * this every tick with the same animation keeps the current frame. repeats is the total number
	 * of passes: 1 stores 0 and stops after one pass, while 0 stores -1 and loops forever.
	 */
	final void setAnimation ( int anim, int repeats )
	{
		if ( finished || anim != animIndex )
		{
			animIndex = anim;
			clampFrame ( 0 );
			repeatCount = repeats - 1;
			finished = false;
		}
	}

	/**
	 * Also zeroes frameTime so the chosen frame gets its full duration. Returns -1 with no change
	 * when no animation is set.
	 */
	private int clampFrame ( int frame )
	{
		if ( animIndex < 0 )
			return -1;

		int count = getFrameCount ( );
		while ( frame > count )
			frame -= count;

		frameIndex = frame;
		frameTime = 0;
		return frameIndex;
	}

	final void setPosition ( int x, int y )
	{
		posX = x;
		posY = y;
	}

	private int getFrameDuration ( )
	{
		if ( animIndex >= 0 )
			return sheet.getAnimationFrameDuration ( animIndex, frameIndex );
		return 0;
	}

	private int getFrameCount ( )
	{
		if ( animIndex >= 0 )
			return sheet.getAnimationFrameCount ( animIndex );
		return -1;
	}

	final boolean isFinished ( )
	{
		if ( animIndex < 0 )
			return true;
		if ( repeatCount < 0 )
			return false;
		return finished;
	}

	final void draw ( )
	{
		if ( animIndex < 0 )
			return;
		sheet.paintAnimationFrame ( GameCanvas.graphics, animIndex, frameIndex, posX, posY, flags );
	}

	/**
	 * Adds t to the time spent in the current frame and steps through as many frames as that time
	 * covers, carrying the remainder. For example, with 100-unit frames and frameTime 0,
	 * update(250) moves two frames and leaves 50.
	 */
	final void update ( int t )
	{
		if ( finished || animIndex < 0 )
			return;

		frameTime += t;
		int duration = getFrameDuration ( );
		new StringBuffer ( ).append ( "F1ASprite.Update.frame " ).append ( frameIndex ).append ( " of animation " ).append ( animIndex ).append ( " has a duration of 0" );
		while ( frameTime >= duration )
		{
			frameTime -= duration;

			if ( frameIndex < sheet.getAnimationFrameCount ( animIndex ) - 1 )
				++frameIndex;
			else
			{
				// The last frame has ended: stop here when no repeats remain, otherwise use up one
				// repeat and wrap to frame 0.
				if ( repeatCount == 0 )
				{
					finished = true;
					return;
				}
				else if ( repeatCount > 0 )
					--repeatCount;

				frameIndex = 0;
			}

			duration = getFrameDuration ( );
			new StringBuffer ( ).append ( "F1ASprite.Update.frame " ).append ( frameIndex ).append ( " of animation " ).append ( animIndex ).append ( " has a duration of 0" );
		}
	}

	final void cacheAllModules ( )
	{
		sheet.buildCache ( 0, 0, -1, -1 );
	}

	final void render ( Graphics g, int frame, int x, int y )
	{
		sheet.drawFrame ( g, frame, x, y, flags );
	}

	final void loadData ( byte[] data, int offset )
	{
		sheet.load ( data, offset );
	}

	final int[] getFrameCoords ( int frame )
	{
		return ( int[] ) sheet.boundsOfFrame ( frame );
	}

	/**
	 * Builds the palette image of every module that frame uses. freeFrameModules frees the same images.
	 */
	final void cacheFrameModules ( int palette, int frame )
	{
		int partCount = sheet.getFramePartCount ( frame );
		for ( int i = 0; i < partCount; ++i )
		{
			int module = sheet.getFramePartModule ( frame, i );
			sheet.buildCache ( palette, module, module, -1 );
		}
	}

	final void freeFrameModules ( int palette, int frame )
	{
		int partCount = sheet.getFramePartCount ( frame );
		for ( int i = 0; i < partCount; ++i )
		{
			int module = sheet.getFramePartModule ( frame, i );
			sheet.freeCache ( palette, module );
		}
	}

	/**
	 * Copies each module rectangle out of the atlas into the shared TextFont.pixelBuffer. It then
	 * builds one alpha-enabled image per module in a single cache row and sets bit 24 of the sheet
	 * flags.
	 */
	final void buildImages ( Image atlas )
	{
		sheet.cachedImages = new Image[ 1 ][ sheet.moduleCount ];
		for ( int i = 0; i < sheet.moduleCount; ++i )
		{
			GameRenderer.readImageRegion ( atlas, TextFont.pixelBuffer, 0, sheet.moduleWidth[ i ], sheet.moduleX[ i ], sheet.moduleY[ i ], sheet.moduleWidth[ i ], sheet.moduleHeight[ i ] );
			sheet.cachedImages[ 0 ][ i ] = Image.createRGBImage ( TextFont.pixelBuffer, sheet.moduleWidth[ i ], sheet.moduleHeight[ i ] & 0xFFFF, true );
		}
		sheet.flags |= 1 << 24;
	}

	final void loadSheet ( String name, int tileWidth, int tileHeight )
	{
		// These tile sizes are static TextFont fields, so the values set here are shared by every
		// TextFont.
		TextFont.tileWidth = tileWidth;
		TextFont.tileHeight = tileHeight;
		sheet.loadResource ( name );
	}
}
