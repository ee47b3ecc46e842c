/*
 * Draws and runs the front-end menus: an animated title frame, the options toggles, two info
 * screens, car and mode selection, track and lap selection, and a statistics page. Each update
 * method runs once per frame, reads keys through handleMenuInput and wasKeyPressed, changes the
 * static menu state, then draws the whole screen. Shared state lives in static fields: menuCursor
 * holds the focused row and the current choices, needsInit asks the next call to reset them, and
 * subState 1003 puts a popup in front of the screen until showPopup reports it closed. Choices
 * made here are kept in the saved and championship fields and in raceSelection for later states.
 */
import javax.microedition.lcdui.Image;

public final class Game extends GameCanvas {
  static boolean singleRaceMode;
  static int lapCount;
  /**
   * A byte of 1 marks an unlocked car and 0 a locked one; trackUnlocked and modeUnlocked follow
   * the same rule.
   */
  static byte[] carUnlocked;
  static byte[] trackUnlocked;
  static byte[] modeUnlocked;
  static int menuResult;
  static int[][] carStats;
  /**
   * Starts at -1, the same marker used for infoIndexA, infoIndexB and trackRecordNames.
   */
  static int lastIndex = -1;
  static boolean vibrationEnabled = true;
  /**
   * Zero means the title animation has not started yet; drawAnimation stores frameCounter here on
   * its first call and times the loop from it.
   */
  static int animStartTick;
  /**
   * Index 0 is the first argument passed to showPopup and index 1 is the text id of the message,
   * stored before subState is set to 1003.
   */
  static int[] popupArgs = { 0, 0 };
  public static final int SCALED_LIMIT = scaleValue( 200 );
  private static int trackVariant;
  static int pendingState;
  static boolean menuFlag;
  static byte[] languageIds;
  static String languagePath;
  static int subState;
  static boolean needsInit;
  static int animFrame;
  static int languageIndex;
  static Image cursorImage;
  static Image backgroundImage;
  static Image panelImage;
  static Image background;
  static String infoTextA;
  static String infoTextB;
  static String infoValueA;
  static String carName;
  static int infoIndexA = -1;
  static int infoIndexB = -1;
  /**
   * Index 0 is the focused row; indexes 1 and 2 hold the value of the second and third rows (car
   * and mode, or track and laps).
   */
  static int[] menuCursor;
  static boolean overlayShown;
  static int menuCounter;
  static int menuTimer;
  static byte[] raceSelection;
  static int selectedMode;
  static int menuOffset;
  static StringBuffer textBuffer = new StringBuffer();
  static int frameDelay;
  static int fadeLevel;
  static int fadeTarget;
  static int bufferWidth;
  static int bufferHeight;
  static boolean effectsEnabled;
  static boolean musicEnabled;
  static int[] statFirst;
  static int[] statSecond;
  static int[] statThird;
  static int[] statBestTime;
  static int[] trackRecordTimes;
  static int[] trackRecordNames;
  /**
   * The per-mode arrays are indexed by mode alone, while statFirst, statSecond, statThird and
   * statBestTime use mode + track * 3; for example track 2, mode 1 reads slot 7.
   */
  static int[] modeStat;
  static int[] modeStatFirst;
  static int[] modeStatSecond;
  static int[] modeStatThird;
  static int savedCar;
  static int savedMode;
  static int savedTrack;
  static int savedLaps;
  static int[] progressFlags;
  static String[] playerNames;
  static int championshipCar;
  static int championshipMode;
  static int championshipRound;
  static Sprite[] layers;
  /**
   * Filled by getFrameBounds, and read as left, top, right and bottom, so width is [2] - [0] and
   * height is [3] - [1].
   */
  static int[] progressBoundsA = new int[ 4 ];
  static int layoutX;
  static int layoutY;
  static int layoutWidth;
  static int layoutHeight;
  static int layoutRow;
  static int layoutColumn;
  static Sprite[] actionWidgets;
  static int selectionStart;
  static int selectionEnd;
  static String[] textCache;
  static int menuStep;
  static int menuSteps;
  private static String selectedCarName;
  static boolean cheatActive;
  static int screenWidth = 240;
  static int screenHeight = 320;
  static int[] progressBoundsB = new int[ 4 ];
  /**
   * Grows by one on each sliding frame and stops one below the frame height, moving the border
   * strips into place.
   */
  private static int slideOffset;

  /**
   * The full flag clears the screen and draws the title; without it only the borders and frame
   * parts are drawn over what is already there.
   */
  private static void drawMenuFrame( int titleId, boolean sliding, boolean firstFrame, boolean full ) {
    if( full ) {
      graphics.setColor( 0xFFFFFF );
      fillClippedRect( 0, 0, screenWidth, screenHeight );
    }
    Sprite sprite = layers[ 35 ];
    if( full ) {
      sprite.render( graphics, firstFrame ? 0 : 1, 0, 0 );
    }

    // The value from clampFrame(0) is the distance the borders travel; with 10 and slideOffset 0
    // the top strip starts at -17 and moves down by one pixel per frame, stopping at -8.
    int frameH = sprite.sheet.clampFrame( 0 );
    int iW = backgroundImage.getWidth();
    int iH = backgroundImage.getHeight();

    // slideOffset moves the top and bottom borders in while the frame slides open
    for( int x = screenWidth - iW; x >= 0; x -= iW ) {
      // The upper strip is drawn unrotated with MIDP anchor 20 (top-left); the lower strip uses
      // transform 1, the MIDP mirror-and-rotate-180 transform, which flips it vertically.
      graphics.drawRegion( backgroundImage, 0, 0, iW, iH, 0, x, -7 - ( frameH - slideOffset ), 20 );
      graphics.drawRegion( backgroundImage, 0, 0, iW, iH, 1, x, screenHeight - iH + 7 + ( frameH - slideOffset ), 20 );
    }

    if( sliding ) {
      slideOffset++;
      // The step back keeps slideOffset at most frameH - 1, so once the slide is done later calls
      // keep drawing the same frame.
      if( slideOffset >= frameH ) slideOffset--;
      sprite.sheet.render( graphics, 0, slideOffset, 0, 0, 0 );
      sprite.sheet.render( graphics, 1, slideOffset, 0, 0, 0 );

      if( full ) {
        actionWidgets[2].sheet.setFrame( 0 );
        // The title y follows the slide as well, so it enters from above in step with the borders.
        drawText( getString( titleId ), 2, Config.titleX, 6 - frameH + slideOffset, 17 );
      }
    } else {
      sprite.render( graphics, 2, 0, 0 );
      sprite.render( graphics, 3, 0, 0 );

      if( full ) {
        actionWidgets[2].sheet.setFrame( 0 );
        drawText( getString( titleId ), 2, Config.titleX, 6, 17 );
      }
    }

    // Draws two small bars, green above yellow, each ending in a triangle tip, in the top-left
    // corner while cheatActive is set.
    if( cheatActive ) {
      graphics.setColor( 0x008800 );
      fillClippedRect( 13, 5, 16, 4 );
      graphics.fillTriangle( 29, 5, 32, 5, 29, 8 );

      graphics.setColor( 0xFFFF00 );
      fillClippedRect( 13, 9, 16, 4 );
      graphics.fillTriangle( 29, 9, 32, 12, 29, 12 );
    }
  }

  private static void drawIcons( int mask ) {
    drawIconMask( mask, true );
  }

  /**
   * Bit 0x2 draws the animated icon, bit 0x1 the static icon of part 1; a mask of exactly 4 draws
   * part 2 alone, since 4 sets neither low bit.
   */
  private static void drawIconMask( int mask, boolean animate ) {
    if( mask == 4 ) {
      layers[ 20 ].render( graphics, 2, 0, 0 );
    }
    if( ( mask & 0x2 ) == 0x2 ) {
      if( animate ) {
        // Advances the shared animFrame every fourth tick and wraps it after 4, so a full cycle
        // takes 16 ticks.
        if( frameCounter % 4 == 0 ) {
          animFrame++;
          animFrame %= 4;
        }
        layers[ 20 ].sheet.render( graphics, 0, animFrame, 0, 0, 0 );
      } else {
        layers[ 20 ].render( graphics, 0, 0, 0 );
      }
    }

    if( ( mask & 0x1 ) == 0x1 ) {
      layers[ 20 ].render( graphics, 1, 0, 0 );
    }
  }

  private static void drawAnimation( boolean drawCenter ) {
    Sprite sprite = layers[ 42 ];
    if( animStartTick == 0 ) {
      animStartTick = frameCounter;
      return;
    }

    int width = sprite.sheet.clampFrame( 1 );

    // The loop is counted in steps of 4 ticks; the sprite shows only during the first width steps
    // of a period of width * 8 steps. With width 5 it plays frames 0 to 4 over 20 ticks and then
    // stays hidden for 140 ticks.
    if( ( ( frameCounter - animStartTick ) >> 2 ) % ( width << 3 ) < width - 0 ) {
      int t = ( ( frameCounter - animStartTick ) >> 2 ) % ( width - 0 );

      sprite.sheet.render( graphics, 1, t, 0, 0, 0 );
      if( drawCenter )
        sprite.sheet.render( graphics, 0, t, 0, 0, 0 );
      sprite.sheet.render( graphics, 2, t, 0, 0, 0 );
    }
  }

  private static void drawTiledBackground() {
    // One extra row covers the remainder: 320 / 14 gives 22, so 23 rows of 14 pixels reach 322.
    int rows = screenHeight / 14 + 1;
    for( int i = 0; i < rows; i++ )
      graphics.drawImage( background, 0, i * 14, 20 );
  }

  private static void setScrollPosition( int x, int y ) {
    bufferWidth = x;
    bufferHeight = y;
  }

  private static void setScrollOrigin( int x, int y ) {
    bufferWidth = x;
    bufferHeight = y;
  }

  // Changes an options entry when one of the select keys is pressed
  private static boolean handleKeyAction( int k ) {

    if( isKeyDown( 5 )
        || isKeyDown( 18 ) ) {
      // Any press of these keys steps the entry forward; the result is false only when neither key
      // is down.
      return handleMenuAction( k, true );
    }
    return false;
  }

  /**
   * Always returns true once it runs, whatever option is given; an option above 3 changes nothing.
   */
  private static boolean handleMenuAction( int option, boolean forward ) {
    switch( option ) {
      case 0:
        musicEnabled = !musicEnabled;
        try {
          // Options are saved before the music is started or stopped; any exception from saving or
          // from Sound is caught here and the flag stays toggled.
          saveOptions();
          if( musicEnabled ) {
            Sound.prepare( 1 );
            Sound.play( 1, 13, 1, Sound.volume, 7 );
          } else {
            Sound.stop();
          }
        } catch( Exception e ) {
          new StringBuffer().append( "[!!] cGame.Menu_updateOptions: " ).append( e );
        }
        break;
      case 1:
        vibrationEnabled = !vibrationEnabled;
        if( vibrationEnabled ) {
          vibrate( 100 );
        }
        break;
      case 2:
        effectsEnabled = !effectsEnabled;
        break;
      case 3:
        if( forward ) {
          // Three languages cycle in both directions: forward from 2 goes to 0, back from 0 goes
          // to 2.
          languageIndex = ( languageIndex + 1 ) % 3;
        } else {
          languageIndex--;
          if( languageIndex < 0 ) {
            languageIndex = 2;
          }
        }
        try {
          languagePath = languageFile( languageIds[ languageIndex ] );
          // Cached strings are dropped before the reload so that later lookups fetch text in the
          // new language and not the old one.
          for( int i = textCache.length - 1; i >= 0; i-- ) {
            textCache[ i ] = null;
          }
          clearTexts();
          loadTexts();
          refreshTexts();
          // Needs infoIndexA and infoIndexB already set from their initial -1; an out-of-range
          // index throws here, is caught below, and the remaining labels then keep their old text.
          infoValueA = getString( Config.infoTextIds[ infoIndexA ] );
          carName = getString( Config.infoTextIds[ infoIndexB ] );
          infoTextA = getString( 237 );
          infoTextB = getString( 147 );
          buildLabels( false );
        } catch( Exception e ) {
          new StringBuffer().append( "[!!] cGame.Menu_updateOptions: " ).append( e );
        }
        break;
      default:
        break;
    }
    return true;
  }

  private static void drawFirstInfo() {
    graphics.setColor( 0xFFFFFF );
    fillClippedRect( 0, 0, screenWidth, screenHeight );

    drawMainMenuBackground();

    actionWidgets[1].sheet.setFrame( 0 );
    // Shows the string read from Config.infoTextIds[infoIndexB] during the language reload, under
    // the shared header drawn just above.
    drawTextStyled( carName, 1, 25, 177, 190, -1, 20, true );
  }

  private static void drawSecondInfo() {
    graphics.setColor( 0xFFFFFF );
    fillClippedRect( 0, 0, screenWidth, screenHeight );

    drawMainMenuBackground();

    actionWidgets[1].sheet.setFrame( 0 );
    // Same layout as drawFirstInfo, but with the string read from Config.infoTextIds[infoIndexA].
    drawTextStyled( infoValueA, 1, 25, 177, 190, -1, 20, true );
  }

  private static void drawMainMenuBackground() {
    Sprite sprite = layers[ 35 ];
    sprite.render( graphics, 1, 0, 0 );

    int width = backgroundImage.getWidth();
    for( int x = screenWidth - width; x >= 0; x -= width ) {
      graphics.drawRegion( backgroundImage, 0, 0, width, backgroundImage.getHeight(), 0, x, -7, 20 );
    }

    sprite.render( graphics, 2, 0, 0 );
    sprite.render( graphics, 7, 0, 0 );

    actionWidgets[2].sheet.setFrame( 0 );
    drawText( infoTextA, 2, Config.titleX, 6, 17 );

    actionWidgets[1].sheet.setFrame( 1 );
    drawText( infoTextB, 1, Config.footerX, 197, 17 );
  }

  /**
   * Boxed bars fill part 20 of layer 35 clipped to the fraction; plain bars draw a two-pixel line
   * centred on x. A positive value needs a nonzero total, or the integer division throws
   * ArithmeticException.
   */
  private static void drawProgressBar( int x, int y, int value, int total, boolean boxed ) {
    Sprite sprite = layers[ 35 ];

    if( boxed ) {
      sprite.sheet.getFrameBounds( progressBoundsA, 20, 0, 0, 0 );
      int w = progressBoundsA[ 2 ] - progressBoundsA[ 0 ];
      int h = progressBoundsA[ 3 ] - progressBoundsA[ 1 ];

      graphics.setColor( 0x000000 );
      fillClippedRect( progressBoundsA[ 0 ], progressBoundsA[ 1 ], w, h );

      sprite.render( graphics, 21, 0, 0 );
      if( value > 0 ) {
        // Converts the value to pixels, rounding down: value 3 of total 9 over a 100-pixel box
        // gives 33.
        value = value * w / total;
        setCameraClip( progressBoundsA[ 0 ], progressBoundsA[ 1 ], value, h );
        sprite.sheet.render( graphics, 20, 0, 0, 0 );
        // The clip is reset to the full screen so that later drawing is not cut to the bar.
        setCameraClip( 0, 0, screenWidth, screenHeight );
      }
    } else {
      int w = progressBoundsB[ 2 ] - progressBoundsB[ 0 ];
      x -= w / 2;
      y--;

      sprite.sheet.getFrameBounds( progressBoundsB, 8, 0, 0, 0 );
      if( value > 0 ) {
        value = value * w / total;
        graphics.setColor( 0xFF8A31 );
        fillClippedRect( x, y, value, 2 );
        graphics.setColor( 0xE6E6E6 );
        fillClippedRect( x + value, y, w - value, 2 );
      }
    }
  }

  // Car and mode selection; subState 1003 shows a message popup over the screen
  private void updateCarSelect() {
    // Initialisation waits until no popup is open; in single-race mode the last saved car and mode
    // are restored, otherwise both start at 0.
    if( needsInit && subState == 0 ) {
      needsInit = false;
      menuCursor[ 0 ] = 0;
      if( singleRaceMode ) {
        menuCursor[ 1 ] = savedCar;
        menuCursor[ 2 ] = savedMode;
      } else {
        menuCursor[ 1 ] = 0;
        menuCursor[ 2 ] = 0;
      }
    }
    // Availability is read before input is handled, so a change made this frame is checked on the
    // next frame.
    boolean carAvailable = carUnlocked[ menuCursor[ 1 ] ] == 1;
    boolean modeAvailable = modeUnlocked[ menuCursor[ 2 ] ] == 1;
    boolean carRowActive = false;
    boolean modeRowActive = false;
    if( subState == 0 ) {
      if( handleMenuInput( 0, 2, true, true ) ) {
        if( carAvailable && modeAvailable ) {
          raceSelection[ 0 ] = (byte) menuCursor[ 1 ];
          // carData holds 13 ints per car: 0 name text, 1 stats row, 2 picture frame, 3 badge
          // frame and 4 and 5 description texts. Car 2 starts at 26.
          selectedCarName = getString( GameData.carData[ menuCursor[ 1 ] * 13 + 0 ] );
          if( singleRaceMode ) {
            savedCar = menuCursor[ 1 ];
            savedMode = menuCursor[ 2 ];
          } else {
            // initChampionship runs first, then the chosen car and mode, the lap count and round 1
            // are stored.
            initChampionship();
            championshipCar = menuCursor[ 1 ];
            championshipMode = menuCursor[ 2 ];
            // The lap count is parsed from a localised string; text that is not a number throws
            // NumberFormatException, which is not caught here.
            lapCount = Integer.parseInt( getString( Config.lapTextIds[ championshipMode ] ) );
            championshipRound = 1;
            if( championshipCar == 1 ) {
              progressFlags[ 21 ] = 1;
              progressFlags[ 20 ] = 0;
            }
          }
          selectedMode = menuCursor[ 2 ];
          advanceMenu( 0, true );
        } else {
          popupArgs[ 0 ] = 3;
          // A locked car is reported before a locked mode; when both are locked only the car
          // message is shown.
          if( !carAvailable ) {
            popupArgs[ 1 ] = 131;
          } else {
            popupArgs[ 1 ] = 270;
          }
          clearKeys();
          subState = 1003;
          // Because needsInit is set, the cursor is reset on the first frame after the popup
          // closes.
          needsInit = true;
        }
      }
      if( menuCursor[ 0 ] == 0 ) {
        carRowActive = true;
        // Single races offer three cars and championships only the first two.
        handleMenuInput( 1, singleRaceMode ? 3 : 2, false, true );
      } else if( menuCursor[ 0 ] == 1 ) {
        modeRowActive = true;
        handleMenuInput( 2, Config.modeTextIds.length, false, true );
      }
      if( wasKeyPressed( 19 ) ) {
        goBack();
      }
    }
    drawMenuScreen( 128, false, true );
    // The same one-pixel-wide panel column is stretched to 112 pixels at x 26 and x 112 to build
    // the background.
    drawImageRegion( panelImage, 0, 0, 1, 112, 0, 26, 52, 20 );
    drawImageRegion( panelImage, 0, 0, 1, 112, 0, 112, 52, 20 );
    setLineColor( 0xFF798597 );
    drawLine( 27, 163, 111, 163 );
    int carFrame = GameData.carData[ menuCursor[ 1 ] * 13 + 2 ];
    layers[ 41 ].sheet.getFrameBounds( progressBoundsB, carFrame, 0, 0, 0 );
    // Aligns the car picture's right and bottom bounds with the point (112, 163), so pictures of
    // any size sit on the line drawn above.
    layers[ 41 ].render( graphics, carFrame, 112 - progressBoundsB[ 2 ], 163 - progressBoundsB[ 3 ] );
    layers[ 35 ].sheet.setFrame( 1 );
    layers[ 35 ].render( graphics, GameData.carData[ menuCursor[ 1 ] * 13 + 3 ], 24, 110 );
    layers[ 35 ].sheet.setFrame( 0 );
    int carText;
    if( carUnlocked[ menuCursor[ 1 ] ] == 0 ) {
      actionWidgets[1].sheet.setFrame( 1 );
      drawText( getString( 266 ), 1, 69, 171, 17 );
      actionWidgets[0].sheet.setFrame( 4 );
      drawTextStyled( getString( 131 ), 0, 119, 54, Config.textWidth, -1, 20, true );
      carText = 157;
    } else {
      actionWidgets[0].sheet.setFrame( 3 );
      drawTextStyled( getString( GameData.carData[ menuCursor[ 1 ] * 13 + 4 ] ), 0, 119, 54, Config.textWidth, -1, 20, true );
      actionWidgets[0].sheet.setFrame( 4 );
      drawTextStyled( getString( GameData.carData[ menuCursor[ 1 ] * 13 + 5 ] ), 0, 119, 86, Config.textWidth, -1, 20, true );
      drawText( getString( 238 ), 0, 27, 166, 20 );
      drawText( getString( 239 ), 0, 27, 182, 20 );
      drawText( getString( 240 ), 0, 27, 198, 20 );
      // Each stat bar is clipped to its value scaled from 0..60 to 0..5 segments
      setCameraClip( 27, 176, fixedToInt( fixedDiv( fixedMul( toFixed( 60 ), carStats[ GameData.carData[ menuCursor[ 1 ] * 13 + 1 ] ][ 0 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 176 );
      setCameraClip( 27, 192, fixedToInt( fixedDiv( fixedMul( toFixed( 60 ), carStats[ GameData.carData[ menuCursor[ 1 ] * 13 + 1 ] ][ 1 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 192 );
      setCameraClip( 27, 208, fixedToInt( fixedDiv( fixedMul( toFixed( 60 ), carStats[ GameData.carData[ menuCursor[ 1 ] * 13 + 1 ] ][ 2 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 208 );
      setCameraClip( 0, 0, screenWidth, screenHeight );
      carText = GameData.carData[ menuCursor[ 1 ] * 13 + 0 ];
    }
    int modeText;
    if( modeUnlocked[ menuCursor[ 2 ] ] == 0 ) {
      modeText = 157;
    } else {
      modeText = Config.modeTextIds[ menuCursor[ 2 ] ];
    }
    // Rows sit lineHeight + 1 pixels apart, so the cursor moves by that much per row.
    drawCursor( Config.carCursorX, 246 + ( cursorImage.getHeight() >> 1 ) + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.lineHeight ), true );
    // While the popup is open, input is skipped, so the focused row is marked active here to keep
    // it highlighted behind the popup.
    if( subState == 1003 ) {
      if( menuCursor[ 0 ] == 0 ) {
        carRowActive = true;
      } else if( menuCursor[ 0 ] == 1 ) {
        modeRowActive = true;
      }
    }
    drawMenuItem( 129, carText, 247, 160, carRowActive, !carAvailable );
    // An active row above adds 6 pixels of space instead of 1: with lineHeight 12 the mode row
    // sits 18 pixels lower when the car row is active, else 13.
    drawMenuItem( 15, modeText, 247 + ( ( carRowActive ? 6 : 1 ) + actionWidgets[0].sheet.lineHeight ), 160, modeRowActive, !modeAvailable );
    if( subState == 1003 ) {
      if( showPopup( popupArgs[ 0 ], popupArgs[ 1 ], true ) ) {
        // After the popup closes, menuResult is set to -1 and the method returns at once, skipping
        // the icons and animation for this frame.
        menuResult = -1;
        subState = 0;
        return;
      }
    } else {
      drawIcons( 3 );
      drawAnimation( false );
    }
  }

  // Track and lap selection; subState 1003 shows a message popup over the screen
  private void updateTrackSelect() throws Exception {
    if( needsInit && subState == 0 ) {
      needsInit = false;
      menuCursor[ 0 ] = 0;
      // Unlike car selection, the track and lap count are always restored from the saved values.
      menuCursor[ 1 ] = savedTrack;
      menuCursor[ 2 ] = savedLaps;
    }
    if( subState == 0 ) {
      if( handleMenuInput( 0, 4, true, true ) ) {
        // Row 3 saves the choices and moves to state 33 without looking at the lock; the other
        // rows start the race only when the track is unlocked.
        if( menuCursor[ 0 ] == 3 ) {
          savedTrack = menuCursor[ 1 ];
          savedLaps = menuCursor[ 2 ];
          setState( 33 );
        } else {
          if( trackUnlocked[ menuCursor[ 1 ] ] == 1 ) {
            // trackData holds 9 ints per track: 0 name text, 3 the value stored for the race and 4
            // the map frame.
            raceSelection[ 1 ] = (byte) GameData.trackData[ menuCursor[ 1 ] * 9 + 3 ];
            trackVariant = randomInt( 0, 1 );
            openResource( "/8" );
            // Track data is loaded between openResource and closeResource, and its variant is
            // taken from randomInt(0, 1).
            loadTrackData( trackVariant, true );
            closeResource();
            lapCount = Integer.parseInt( getString( Config.lapTextIds[ menuCursor[ 2 ] ] ) );
            savedTrack = menuCursor[ 1 ];
            savedLaps = menuCursor[ 2 ];
            // Returning here skips drawing the menu in the frame the state changes.
            setStateAt( 7, 17 );
            return;
          }
          popupArgs[ 0 ] = 3;
          popupArgs[ 1 ] = 269;
          clearKeys();
          subState = 1003;
          needsInit = true;
        }
      }
      if( wasKeyPressed( 19 ) ) {
        goBack();
      }
    }
    boolean trackRowActive = false;
    boolean lapsRowActive = false;
    boolean startRowActive = false;
    // Row changes in the frame below are handled even while the popup is open, because this block
    // does not check subState.
    if( menuCursor[ 0 ] == 1 ) {
      trackRowActive = true;
      handleMenuInput( 1, 9, false, true );
    } else if( menuCursor[ 0 ] == 2 ) {
      lapsRowActive = true;
      handleMenuInput( 2, Config.lapTextIds.length, false, true );
    } else if( menuCursor[ 0 ] == 3 ) {
      startRowActive = true;
    }
    drawMenuScreen( 138, false, true );
    drawCursor( Config.trackCursorX, 234 + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.lineHeight ), false );
    int trackText = GameData.trackData[ menuCursor[ 1 ] * 9 + 0 ];
    drawMenuItem( 139, -1, 235, 160, !trackRowActive && !lapsRowActive && !startRowActive, false );
    // The header row counts as active when no other row is, so the track row moves down by 6
    // rather than 1 pixels on the first row.
    int trackY = 235 + ( ( !trackRowActive && !lapsRowActive && !startRowActive ? 6 : 1 ) + actionWidgets[0].sheet.lineHeight );
    drawMenuItem( 140, trackText, trackY, 160, trackRowActive, false );
    int lapsY = trackY + ( ( trackRowActive ? 6 : 1 ) + actionWidgets[0].sheet.lineHeight );
    drawMenuItem( 141, Config.lapTextIds[ menuCursor[ 2 ] ], lapsY, 160, lapsRowActive, false );
    drawMenuItem( 142, -1, lapsY + ( ( lapsRowActive ? 6 : 1 ) + actionWidgets[0].sheet.lineHeight ), 160, startRowActive, false );
    layers[ 35 ].render( graphics, 9, 0, -12 );
    boolean locked = trackUnlocked[ menuCursor[ 1 ] ] == 0;
    int mapColor;
    if( locked ) {
      mapColor = 0x959595;
      layers[ 36 ].sheet.setFrame( 1 );
    } else {
      mapColor = 0xCE5051;
      layers[ 36 ].sheet.setFrame( 0 );
    }
    layers[ 36 ].render( graphics, GameData.trackData[ menuCursor[ 1 ] * 9 + 4 ], 0, -15 );
    // The map is drawn three times, a light offset copy first and then two copies in smaller sizes
    // on top, with the last colour grey when the track is locked and red otherwise.
    drawSprite( menuCursor[ 1 ], Config.mapY + 1, 98, 0xCCCCCC, false );
    drawSprite( menuCursor[ 1 ], Config.mapY, 92, 0x515151, true );
    drawSprite( menuCursor[ 1 ], Config.mapY, 90, mapColor, true );
    if( locked ) {
      actionWidgets[1].sheet.setFrame( 0 );
      drawText( getString( 157 ), 1, screenWidth >> 1, 122, 17 );
      layers[ 36 ].sheet.setFrame( 1 );
    }
    actionWidgets[0].sheet.setFrame( 4 );
    drawText( getString( 165 ), 0, 48, 135, 20 );
    int recordName = trackRecordNames[ menuCursor[ 1 ] ];
    String recordHolder;
    // A record name of -1 falls back to the name of the car last confirmed in car selection.
    if( recordName == -1 ) {
      recordHolder = selectedCarName;
    } else {
      recordHolder = playerNames[ recordName ];
    }
    actionWidgets[0].sheet.setFrame( 2 );
    drawText( recordHolder, 0, 48, 147, 20 );
    formatTime( trackRecordTimes[ menuCursor[ 1 ] ] );
    // The time starts after the holder's name plus eight character widths and three pixels.
    drawText( textBuffer.toString(), 0, 48 + measureTextWidth( recordHolder, 0 ) + 8 * actionWidgets[0].sheet.charWidth + 3, 147, 20 );
    if( subState == 1003 ) {
      if( showPopup( popupArgs[ 0 ], popupArgs[ 1 ], true ) ) {
        subState = 0;
        return;
      }
    } else {
      drawIcons( 3 );
      drawAnimation( false );
    }
  }

  private void updateStatsScreen() {
    if( needsInit ) {
      menuCursor[ 0 ] = 0;
      needsInit = false;
    }
    // The return value is ignored; this screen only displays, so no row can be confirmed.
    handleMenuInput( 0, 2, true, true );
    boolean trackRowActive = false;
    if( menuCursor[ 0 ] == 0 ) {
      trackRowActive = true;
      handleMenuInput( 1, 9, false, true );
    } else if( menuCursor[ 0 ] == 1 ) {
      handleMenuInput( 2, Config.modeTextIds.length, false, true );
    }
    if( wasKeyPressed( 19 ) ) {
      goBack();
    }
    drawMenuScreen( 232, false, true );
    drawIcons( 1 );
    drawCursor( 135, 60 + ( cursorImage.getHeight() >> 1 ) + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.lineHeight ), true );
    drawMenuItem( 158, GameData.trackData[ menuCursor[ 1 ] * 9 + 0 ], 61, 170, trackRowActive, false );
    int modeY = 61 + ( ( trackRowActive ? 6 : 1 ) + actionWidgets[0].sheet.lineHeight );
    // Exactly one of the two rows is highlighted, because the mode row is active whenever the
    // track row is not.
    drawMenuItem( 15, Config.modeTextIds[ menuCursor[ 2 ] ], modeY, 170, !trackRowActive, false );
    layers[ 35 ].render( graphics, 27, 0, 91 );
    actionWidgets[0].sheet.setFrame( 4 );
    drawText( getString( 159 ), 0, 29, 95, 20 );
    drawText( getString( 160 ), 0, 170, 95, 17 );
    actionWidgets[0].sheet.setFrame( 2 );
    drawText( getString( 161 ), 0, 37, 108, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    // Placement counts are read at mode + track * 3, so the track and mode rows above decide which
    // slot is shown.
    textBuffer.append( statFirst[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, 108, 17 );
    // Each following row is placed two pixels below the measured height of the label above it, so
    // taller fonts push the rows down.
    int rowY = 108 + ( measureTextHeight( getString( 161 ), 0 ) + 2 );
    drawText( getString( 162 ), 0, 37, rowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( statSecond[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, rowY, 17 );
    rowY = rowY + ( measureTextHeight( getString( 162 ), 0 ) + 2 );
    drawText( getString( 163 ), 0, 37, rowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( statThird[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, rowY, 17 );
    measureTextHeight( getString( 163 ), 0 );
    layers[ 35 ].render( graphics, 28, 28, 151 );
    actionWidgets[0].sheet.setFrame( 4 );
    drawText( getString( 165 ), 0, 29, 155, 20 );
    actionWidgets[0].sheet.setFrame( 2 );
    formatTime( statBestTime[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, 155, 17 );
    actionWidgets[1].sheet.setFrame( 4 );
    drawText( getString( 166 ), 1, 20, 177, 20 );
    layers[ 35 ].render( graphics, 27, 0, 191 );
    actionWidgets[0].sheet.setFrame( 4 );
    drawText( getString( 167 ), 0, 29, 195, 20 );
    drawText( getString( 160 ), 0, 170, 195, 17 );
    actionWidgets[0].sheet.setFrame( 2 );
    drawText( getString( 168 ), 0, 37, 208, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    // The lower block depends only on the mode row, not on the selected track.
    textBuffer.append( modeStat[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, 208, 17 );
    layers[ 35 ].render( graphics, 28, 28, 225 );
    actionWidgets[0].sheet.setFrame( 4 );
    drawText( getString( 170 ), 0, 29, 229, 20 );
    actionWidgets[0].sheet.setFrame( 2 );
    drawText( getString( 161 ), 0, 37, 242, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( modeStatFirst[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, 242, 17 );
    int modeRowY = 242 + ( measureTextHeight( getString( 161 ), 0 ) + 2 );
    drawText( getString( 162 ), 0, 37, modeRowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( modeStatSecond[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, modeRowY, 17 );
    modeRowY = modeRowY + ( measureTextHeight( getString( 162 ), 0 ) + 2 );
    drawText( getString( 163 ), 0, 37, modeRowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( modeStatThird[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, modeRowY, 17 );
    drawAnimation( false );
  }
}
