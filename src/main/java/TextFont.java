/*
 * A sprite sheet: modules (rectangles), frames made of modules, animations made of frames and
 * palettes. A module image is built per palette on demand (buildCache) or cut out of an atlas image
 * (Sprite.buildImages); drawing uses the images of the current palette. A sheet given a character
 * map (setFontData) is also a font: each mapped character is one glyph module, drawn left to right.
 *
 * Sheet layout (big-endian), read by load:
 *   u16 moduleCount; per module: s16 x, s16 y, s16 w, s16 h
 *   u16 frameCount;  per frame:  u8 partCount; per part: u8 module, s16 dx, s16 dy, u8 flags
 *   u16 animCount;   per anim:   u8 stepCount; per step: u8 frame, u8 duration, s8 dx, s8 dy, u8 flags
 *   u8 paletteCount; per palette: u8 colourCount; colourCount x s32 ARGB
 * Flags bit 0 flips x and bit 1 flips y. No pixel data is stored: a module image built for palette
 * p is a plain rectangle of colour 0 of palette p.
 *
 * Character map (short[], pack "/4" entries 0 to 2):
 *   [0] font height, [1] line spacing, [2] character spacing, [3] space width, [4] digit width,
 *   [5] first character code c0, [6] range length n, [7 .. 7+n-1] glyph module of c0 + i (-1 none),
 *   [7+n] pair count k, then k pairs (character code, glyph module) for characters outside the range.
 * A character without a glyph advances by the space width.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class TextFont
{
	/**
	 * Shared scratch pixels for module images; GameRenderer hands over its line buffer at startup.
	 * It must hold the largest module.
	 */
	static int[] pixelBuffer;
	/**
	 * Width of the widest line of the text last measured, drawn or broken into lines.
	 */
	static int lastWidth;
	/**
	 * Font height of the font that last measured, drew or broke text into lines.
	 */
	static int lineHeight;
	private static int lastHeight;
	/**
	 * Grid cell size used by loadResource.
	 */
	static int tileWidth;
	static int tileHeight;

	/**
	 * Bit 24 is set when the module images come from an atlas: there is then a single image row,
	 * used for every palette.
	 */
	int flags;
	/**
	 * The sheet data as loaded, kept until commit.
	 */
	byte[] buffer;

	int moduleCount;
	short[] moduleX;
	short[] moduleY;
	short[] moduleWidth;
	short[] moduleHeight;

	byte[] frameModuleCounts;
	short[] frameModuleStart;
	byte[] moduleIds;
	short[] moduleOffsetX;
	short[] moduleOffsetY;
	byte[] moduleFlags;

	private short[] animStart;
	private short[] animStepCount;
	private short[] stepFrame;
	private short[] stepDuration;
	private byte[] stepX;
	private byte[] stepY;
	private byte[] stepFlags;

	int paletteCount;
	private int[][] palettes;
	int paletteIndex;

	/**
	 * Module images by palette and module; null where not built.
	 */
	Image[][] cachedImages;

	private short[] fontData;
	int fontHeight;
	int lineSpacing;
	int charSpacing;
	int spaceWidth;
	int digitWidth;

	private int readPos;

	private int readU8 ( byte[] data )
	{
		return data[ readPos++ ] & 0xFF;
	}

	private int readS16 ( byte[] data )
	{
		int value = ( short ) ( ( data[ readPos ] << 8 ) | ( data[ readPos + 1 ] & 0xFF ) );
		readPos += 2;
		return value;
	}

	void load ( byte[] data, int offset )
	{
		readPos = offset;
		buffer = data;
		flags = 0;
		paletteIndex = 0;
		cachedImages = null;

		moduleCount = readS16 ( data ) & 0xFFFF;
		moduleX = new short[ moduleCount ];
		moduleY = new short[ moduleCount ];
		moduleWidth = new short[ moduleCount ];
		moduleHeight = new short[ moduleCount ];
		for ( int i = 0; i < moduleCount; ++i )
		{
			moduleX[ i ] = ( short ) readS16 ( data );
			moduleY[ i ] = ( short ) readS16 ( data );
			moduleWidth[ i ] = ( short ) readS16 ( data );
			moduleHeight[ i ] = ( short ) readS16 ( data );
		}

		// Frames: the parts of all frames sit in one run of arrays, frame f starting at
		// frameModuleStart[f]. The first pass only counts the parts.
		int frameCount = readS16 ( data ) & 0xFFFF;
		int framePos = readPos;
		int partCount = 0;
		for ( int f = 0; f < frameCount; ++f )
		{
			int parts = readU8 ( data );
			partCount += parts;
			readPos += parts * 6;
		}
		readPos = framePos;
		frameModuleCounts = new byte[ frameCount ];
		frameModuleStart = new short[ frameCount ];
		moduleIds = new byte[ partCount ];
		moduleOffsetX = new short[ partCount ];
		moduleOffsetY = new short[ partCount ];
		moduleFlags = new byte[ partCount ];
		int part = 0;
		for ( int f = 0; f < frameCount; ++f )
		{
			int parts = readU8 ( data );
			frameModuleCounts[ f ] = ( byte ) parts;
			frameModuleStart[ f ] = ( short ) part;
			for ( int i = 0; i < parts; ++i, ++part )
			{
				moduleIds[ part ] = ( byte ) readU8 ( data );
				moduleOffsetX[ part ] = ( short ) readS16 ( data );
				moduleOffsetY[ part ] = ( short ) readS16 ( data );
				moduleFlags[ part ] = ( byte ) readU8 ( data );
			}
		}

		// Animations, laid out the same way.
		int animCount = readS16 ( data ) & 0xFFFF;
		int animPos = readPos;
		int stepCount = 0;
		for ( int a = 0; a < animCount; ++a )
		{
			int steps = readU8 ( data );
			stepCount += steps;
			readPos += steps * 5;
		}
		readPos = animPos;
		animStart = new short[ animCount ];
		animStepCount = new short[ animCount ];
		stepFrame = new short[ stepCount ];
		stepDuration = new short[ stepCount ];
		stepX = new byte[ stepCount ];
		stepY = new byte[ stepCount ];
		stepFlags = new byte[ stepCount ];
		int step = 0;
		for ( int a = 0; a < animCount; ++a )
		{
			int steps = readU8 ( data );
			animStart[ a ] = ( short ) step;
			animStepCount[ a ] = ( short ) steps;
			for ( int i = 0; i < steps; ++i, ++step )
			{
				stepFrame[ step ] = ( short ) readU8 ( data );
				stepDuration[ step ] = ( short ) readU8 ( data );
				stepX[ step ] = data[ readPos++ ];
				stepY[ step ] = data[ readPos++ ];
				stepFlags[ step ] = ( byte ) readU8 ( data );
			}
		}

		paletteCount = readU8 ( data );
		palettes = new int[ paletteCount ][];
		for ( int p = 0; p < paletteCount; ++p )
		{
			int colours = readU8 ( data );
			palettes[ p ] = new int[ colours ];
			for ( int i = 0; i < colours; ++i )
			{
				palettes[ p ][ i ] = ( readS16 ( data ) << 16 ) | ( readS16 ( data ) & 0xFFFF );
			}
		}
	}

	/**
	 * Loads the image called name and cuts it into a grid of tileWidth x tileHeight modules, row by
	 * row, with one frame per module. The modules keep the image pixels, as with an atlas.
	 */
	void loadResource ( String name )
	{
		Image image;
		try
		{
			image = Image.createImage ( name );
		}
		catch ( java.io.IOException e )
		{
			return;
		}
		int columns = image.getWidth ( ) / tileWidth;
		moduleCount = columns * ( image.getHeight ( ) / tileHeight );
		moduleX = new short[ moduleCount ];
		moduleY = new short[ moduleCount ];
		moduleWidth = new short[ moduleCount ];
		moduleHeight = new short[ moduleCount ];
		frameModuleCounts = new byte[ moduleCount ];
		frameModuleStart = new short[ moduleCount ];
		moduleIds = new byte[ moduleCount ];
		moduleOffsetX = new short[ moduleCount ];
		moduleOffsetY = new short[ moduleCount ];
		moduleFlags = new byte[ moduleCount ];
		cachedImages = new Image[ 1 ][ moduleCount ];
		for ( int i = 0; i < moduleCount; ++i )
		{
			moduleX[ i ] = ( short ) ( i % columns * tileWidth );
			moduleY[ i ] = ( short ) ( i / columns * tileHeight );
			moduleWidth[ i ] = ( short ) tileWidth;
			moduleHeight[ i ] = ( short ) tileHeight;
			frameModuleCounts[ i ] = 1;
			frameModuleStart[ i ] = ( short ) i;
			moduleIds[ i ] = ( byte ) i;
			cachedImages[ 0 ][ i ] = Image.createImage ( image, moduleX[ i ], moduleY[ i ], tileWidth, tileHeight, 0 );
		}
		animStart = new short[ 0 ];
		animStepCount = new short[ 0 ];
		paletteCount = 0;
		palettes = new int[ 0 ][];
		flags |= 1 << 24;
	}

	/**
	 * Drops the loaded sheet data once the images are final; the module, frame, animation and
	 * palette tables stay, so images can still be built.
	 */
	void commit ( )
	{
		buffer = null;
	}

	void setPalette ( int palette )
	{
		paletteIndex = palette;
	}

	/**
	 * The colours of a palette, editable in place before buildCache.
	 */
	int[] getPaletteColours ( int palette )
	{
		return palettes[ palette ];
	}

	/**
	 * Builds the images of modules first to last (-1 = the last module) for palette. copyFrom is
	 * always -1 here. Sheets with atlas images keep those.
	 */
	void buildCache ( int palette, int first, int last, int copyFrom )
	{
		if ( ( flags & 1 << 24 ) != 0 )
			return;
		if ( last < 0 )
			last = moduleCount - 1;
		if ( cachedImages == null )
			cachedImages = new Image[ paletteCount ][];
		if ( cachedImages[ palette ] == null )
			cachedImages[ palette ] = new Image[ moduleCount ];

		int colour = palettes[ palette ][ 0 ];
		for ( int m = first; m <= last; ++m )
		{
			int size = moduleWidth[ m ] * moduleHeight[ m ];
			if ( size <= 0 )
				continue;
			for ( int i = 0; i < size; ++i )
				pixelBuffer[ i ] = colour;
			cachedImages[ palette ][ m ] = Image.createRGBImage ( pixelBuffer, moduleWidth[ m ], moduleHeight[ m ], true );
		}
	}

	void freeCache ( int palette, int module )
	{
		if ( cachedImages != null && cachedImages[ palette ] != null )
			cachedImages[ palette ][ module ] = null;
	}

	/**
	 * Drops every module image.
	 */
	void release ( )
	{
		cachedImages = null;
	}

	/**
	 * Writes the pixels of module in the current palette to pixelBuffer, row by row with a stride of
	 * the module width.
	 */
	void decodeModule ( int module )
	{
		int width = moduleWidth[ module ];
		int height = moduleHeight[ module ];
		if ( ( flags & 1 << 24 ) != 0 )
		{
			cachedImages[ 0 ][ module ].getRGB ( pixelBuffer, 0, width, 0, 0, width, height );
			return;
		}
		int colour = palettes[ paletteIndex ][ 0 ];
		for ( int i = width * height - 1; i >= 0; --i )
			pixelBuffer[ i ] = colour;
	}

	private void drawModule ( Graphics g, int module, int x, int y, int flags )
	{
		Image[] row = cachedImages == null ? null : cachedImages[ ( this.flags & 1 << 24 ) != 0 ? 0 : paletteIndex ];
		if ( row == null || row[ module ] == null )
			return;
		// MIDP transforms: 2 mirrors x, 1 mirrors y, 3 turns by 180 degrees (both).
		int transform = ( flags & 1 ) != 0 ? ( ( flags & 2 ) != 0 ? 3 : 2 ) : ( ( flags & 2 ) != 0 ? 1 : 0 );
		g.drawRegion ( row[ module ], 0, 0, moduleWidth[ module ], moduleHeight[ module ], transform, x, y, Graphics.TOP | Graphics.LEFT );
	}

	/**
	 * Draws frame with its origin at x, y; flags (bit 0 flip x, bit 1 flip y) mirror the whole
	 * frame about its origin.
	 */
	void drawFrame ( Graphics g, int frame, int x, int y, int flags )
	{
		int part = frameModuleStart[ frame ];
		for ( int i = frameModuleCounts[ frame ]; i > 0; --i, ++part )
		{
			int module = moduleIds[ part ] & 0xFF;
			int px = ( flags & 1 ) != 0 ? x - moduleOffsetX[ part ] - moduleWidth[ module ] : x + moduleOffsetX[ part ];
			int py = ( flags & 2 ) != 0 ? y - moduleOffsetY[ part ] - moduleHeight[ module ] : y + moduleOffsetY[ part ];
			drawModule ( g, module, px, py, flags ^ moduleFlags[ part ] );
		}
	}

	/**
	 * Draws step of anim: its frame, moved by the step offset and flipped by the step flags on top
	 * of flags.
	 */
	void paintAnimationFrame ( Graphics g, int anim, int step, int x, int y, int flags )
	{
		int s = animStart[ anim ] + step;
		int dx = ( flags & 1 ) != 0 ? -stepX[ s ] : stepX[ s ];
		int dy = ( flags & 2 ) != 0 ? -stepY[ s ] : stepY[ s ];
		drawFrame ( g, stepFrame[ s ], x + dx, y + dy, flags ^ stepFlags[ s ] );
	}

	/**
	 * Stores the left, top, right and bottom of frame drawn at x, y with flags in out[0..3].
	 */
	void getFrameBounds ( int[] out, int frame, int x, int y, int flags )
	{
		out[ 0 ] = out[ 2 ] = x;
		out[ 1 ] = out[ 3 ] = y;
		int part = frameModuleStart[ frame ];
		for ( int i = 0; i < frameModuleCounts[ frame ]; ++i, ++part )
		{
			int module = moduleIds[ part ] & 0xFF;
			int px = ( flags & 1 ) != 0 ? x - moduleOffsetX[ part ] - moduleWidth[ module ] : x + moduleOffsetX[ part ];
			int py = ( flags & 2 ) != 0 ? y - moduleOffsetY[ part ] - moduleHeight[ module ] : y + moduleOffsetY[ part ];
			if ( i == 0 || px < out[ 0 ] )
				out[ 0 ] = px;
			if ( i == 0 || py < out[ 1 ] )
				out[ 1 ] = py;
			if ( i == 0 || px + moduleWidth[ module ] > out[ 2 ] )
				out[ 2 ] = px + moduleWidth[ module ];
			if ( i == 0 || py + moduleHeight[ module ] > out[ 3 ] )
				out[ 3 ] = py + moduleHeight[ module ];
		}
	}

	/**
	 * The bounds of frame at 0, 0 as a new int[4] (left, top, right, bottom).
	 */
	Object boundsOfFrame ( int frame )
	{
		int[] bounds = new int[ 4 ];
		getFrameBounds ( bounds, frame, 0, 0, 0 );
		return bounds;
	}

	/**
	 * The number of modules in frame; getFramePartModule gives the module of each part.
	 */
	int getFramePartCount ( int frame )
	{
		return frameModuleCounts[ frame ];
	}

	int getFramePartModule ( int frame, int index )
	{
		return moduleIds[ frameModuleStart[ frame ] + index ] & 0xFF;
	}

	int getAnimationFrameCount ( int anim )
	{
		return animStepCount[ anim ];
	}

	int getAnimationFrame ( int anim, int step )
	{
		return stepFrame[ animStart[ anim ] + step ];
	}

	int getAnimationFrameFlags ( int anim, int step )
	{
		return stepFlags[ animStart[ anim ] + step ];
	}

	int getAnimationFrameDuration ( int anim, int step )
	{
		return stepDuration[ animStart[ anim ] + step ];
	}

	void setFontData ( short[] data )
	{
		fontData = data;
		fontHeight = data[ 0 ];
		lineSpacing = data[ 1 ];
		charSpacing = data[ 2 ];
		spaceWidth = data[ 3 ];
		digitWidth = data[ 4 ];
	}

	private int glyph ( char c )
	{
		int index = c - fontData[ 5 ];
		if ( index >= 0 && index < fontData[ 6 ] )
			return fontData[ 7 + index ];
		int pairStart = 8 + fontData[ 6 ];
		for ( int i = fontData[ 7 + fontData[ 6 ] ] - 1; i >= 0; --i )
		{
			if ( fontData[ pairStart + 2 * i ] == c )
				return fontData[ pairStart + 2 * i + 1 ];
		}
		return -1;
	}

	private int advance ( char c )
	{
		int module = glyph ( c );
		return ( module < 0 ? spaceWidth : moduleWidth[ module ] ) + charSpacing;
	}

	/**
	 * Width of text from start to end (exclusive), without the spacing after the last character.
	 */
	private int lineWidth ( String text, int start, int end )
	{
		int width = 0;
		for ( int i = start; i < end; ++i )
			width += advance ( text.charAt ( i ) );
		return end > start ? width - charSpacing : 0;
	}

	private void setMeasure ( int width, int lines )
	{
		lastWidth = width;
		lineHeight = fontHeight;
		lastHeight = lines * fontHeight + ( lines - 1 ) * lineSpacing;
	}

	/**
	 * Height of the text last measured, drawn or broken into lines: all its lines with the line
	 * spacing between them.
	 */
	static int getHeight ( )
	{
		return lastHeight;
	}

	/**
	 * Sets lastWidth, lineHeight and getHeight for text, whose lines end at '\n'.
	 */
	void measure ( String text )
	{
		int width = 0;
		int lines = 1;
		int start = 0;
		for ( int i = 0; i <= text.length ( ); ++i )
		{
			if ( i == text.length ( ) || text.charAt ( i ) == '\n' )
			{
				int w = lineWidth ( text, start, i );
				if ( w > width )
					width = w;
				if ( i < text.length ( ) )
					++lines;
				start = i + 1;
			}
		}
		setMeasure ( width, lines );
	}

	private void drawChars ( Graphics g, String text, int start, int end, int x, int y )
	{
		for ( int i = start; i < end; ++i )
		{
			char c = text.charAt ( i );
			if ( c == '\n' )
				continue;
			int module = glyph ( c );
			if ( module >= 0 )
				drawModule ( g, module, x, y, 0 );
			x += advance ( c );
		}
	}

	private static int alignX ( int x, int width, int anchor )
	{
		if ( ( anchor & Graphics.HCENTER ) != 0 )
			return x - ( width >> 1 );
		if ( ( anchor & Graphics.RIGHT ) != 0 )
			return x - width;
		return x;
	}

	private static int alignY ( int y, int height, int anchor )
	{
		if ( ( anchor & Graphics.VCENTER ) != 0 )
			return y - ( height >> 1 );
		if ( ( anchor & ( Graphics.BOTTOM | Graphics.BASELINE ) ) != 0 )
			return y - height;
		return y;
	}

	/**
	 * Draws text at x, y with a MIDP anchor; lines end at '\n' and each is aligned on its own.
	 */
	void drawString ( Graphics g, String text, int x, int y, int anchor )
	{
		measure ( text );
		y = alignY ( y, lastHeight, anchor );
		int start = 0;
		for ( int i = 0; i <= text.length ( ); ++i )
		{
			if ( i == text.length ( ) || text.charAt ( i ) == '\n' )
			{
				drawChars ( g, text, start, i, alignX ( x, lineWidth ( text, start, i ), anchor ), y );
				y += fontHeight + lineSpacing;
				start = i + 1;
			}
		}
	}

	/**
	 * Breaks text into lines no wider than maxWidth, at spaces where possible and always at '\n'.
	 * Returns [0] = line count n and, for line k = 1..n, [2k-1] = index of its first character and
	 * [2k] = its width. A line ends where the next starts (the last at the end of the text).
	 */
	short[] breakLines ( String text, int maxWidth )
	{
		int length = text.length ( );
		short[] layout = new short[ 2 * length + 3 ];
		int lines = 0;
		int widest = 0;
		int start = 0;
		while ( true )
		{
			int width = 0;
			int breakAt = -1;
			int breakWidth = 0;
			int end = start;
			int next = length;
			int lineW = -1;
			boolean last = true;
			for ( ; end < length; ++end )
			{
				char c = text.charAt ( end );
				if ( c == '\n' )
				{
					next = end + 1;
					last = false;
					break;
				}
				if ( c == ' ' )
				{
					breakAt = end;
					breakWidth = width > 0 ? width - charSpacing : 0;
				}
				width += advance ( c );
				if ( width - charSpacing > maxWidth && end > start )
				{
					// Break after the last space of the line, or before this character when the
					// line has no space.
					last = false;
					if ( breakAt > start )
					{
						next = breakAt + 1;
						lineW = breakWidth;
					}
					else
					{
						next = end;
						lineW = width - advance ( c ) - charSpacing;
					}
					break;
				}
			}
			if ( lineW < 0 )
				lineW = lineWidth ( text, start, end );
			++lines;
			layout[ 2 * lines - 1 ] = ( short ) start;
			layout[ 2 * lines ] = ( short ) lineW;
			if ( lineW > widest )
				widest = lineW;
			if ( last )
				break;
			start = next;
		}
		layout[ 0 ] = ( short ) lines;
		setMeasure ( widest, lines );
		short[] result = new short[ 2 * lines + 1 ];
		System.arraycopy ( layout, 0, result, 0, result.length );
		return result;
	}

	/**
	 * Draws lines firstLine to lastLine (-1 = the last line) of a breakLines layout as one block at
	 * x, y with a MIDP anchor; each line is aligned on its own width.
	 */
	void drawLines ( Graphics g, String text, short[] layout, int x, int y, int firstLine, int lastLine, int anchor )
	{
		int lines = layout[ 0 ];
		if ( lastLine < 0 )
			lastLine = lines - 1;
		int count = lastLine - firstLine + 1;
		y = alignY ( y, count * fontHeight + ( count - 1 ) * lineSpacing, anchor );
		for ( int k = firstLine; k <= lastLine; ++k )
		{
			int start = layout[ 2 * k + 1 ];
			int end = k + 1 < lines ? layout[ 2 * k + 3 ] : text.length ( );
			drawChars ( g, text, start, end, alignX ( x, layout[ 2 * k + 2 ], anchor ), y );
			y += fontHeight + lineSpacing;
		}
	}

	/**
	 * text with a '\n' at each place breakLines breaks it for maxWidth.
	 */
	String wrap ( String text, int maxWidth )
	{
		short[] layout = breakLines ( text, maxWidth );
		StringBuffer wrapped = new StringBuffer ( );
		for ( int k = 0; k < layout[ 0 ]; ++k )
		{
			int start = layout[ 2 * k + 1 ];
			int end = k + 1 < layout[ 0 ] ? layout[ 2 * k + 3 ] : text.length ( );
			while ( end > start && ( text.charAt ( end - 1 ) == ' ' || text.charAt ( end - 1 ) == '\n' ) )
				--end;
			if ( k > 0 )
				wrapped.append ( '\n' );
			wrapped.append ( text.substring ( start, end ) );
		}
		return wrapped.toString ( );
	}
}
