/*
 * Holds the game's shared state in static fields and supplies frame bookkeeping, state switching,
 * textured-span drawing, text helpers and progress saving on top of GameCanvas. A state change
 * goes through setState, which keeps the previous state in previousState, resets stateStep and raises
 * needsInit and stateChanged. endFrame later copies stateChanged into dirty and clears it, so dirty
 * reports the change for exactly one step. startup must run before the drawing, text and save
 * code, because it allocates lineBuffer, actionWidgets and most of the progress arrays those
 * methods read. drawSpan and the translucent strip built in startup both use lineBuffer as
 * scratch.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.lcdui.Graphics;

public final class GameRenderer extends GameCanvas {

    static int[] pixelBuffer = null;
    /**
     * Rows have different lengths, from a single entry up to eleven, so a reader must check a
     * row's length before indexing into it.
     */
    static final int[][] menuTable = {{12, 0, 1, 11, 5, 10, 14, 3, 7, 8, 0}, {27, 2, 1, 9}, {0}, {13, 2, 1}, {0},
            {25, 2, 1, 13}, {26, 2, 1, 1}, {14, 2, 0}, {15, 2, 0}, {30}, {28, 2, 0}, {31, 2, 1, 1}, {32, 2, 1},
            {27, 2, 1, 12}, {4, 2, 1, 15}, {5, 2, 1, 0}, {12, 2, 1, 11, 5, 10, 3, 7, 8, 0}};
    static final int[] cheatKeys = {7, 9, 13, 15, 16};
    static boolean isSingleRace;
    static int lapCount;
    static byte[] carUnlocked;
    static byte[] trackUnlocked;
    static byte[] modeUnlocked;
    static int unlockNotice;
    /* Declared again in GameRenderer.java; the one declaration is kept elsewhere in this class:
    static int unlockedTrack;
    */
    static int[][] levelStats;
    static MusicPlayer musicPlayer;
    static long timerMillis;
    static int raceMusic = -1;
    static long delayMillis;
    static boolean recordsLoaded;
    static boolean menuMusicEnded;
    /**
     * Starts true and is saved as byte 819 of the progress record.
     */
    static boolean vibrationEnabled = true;
    static int animStartTick;
    static boolean inSubmenu = false;
    static int[] noticeArgs = {0, 0};
    public static final int[] SPEED_STEPS = {1, 1, 1};
    /**
     * Before scaling, each row falls in the proportion 4:3:2, for example 400, 300, 200 or 800,
     * 600, 400. Rows 1 and 2 hold the same values.
     */
    public static final int[][] colorPalettes = {{msToFixed(400), msToFixed(300), msToFixed(200)},
            {msToFixed(600), msToFixed(450), msToFixed(300)}, {msToFixed(600), msToFixed(450), msToFixed(300)},
            {msToFixed(800), msToFixed(600), msToFixed(400)}, {msToFixed(200), msToFixed(150), msToFixed(100)}};
    /**
     * beginFrame caps frameDelta at this value whenever the value is positive.
    public static final int maxFrameDelta = msToFixed(200);
     */
    private static int radius;
    static int nextState;
    // animFrames slot of the first of the 45 player-car tiles (race step 18).
    static int carTileBase;
    static boolean blinking;
    static boolean languageChosen;
    static byte[] languageCodes;
    static String[] languageNames;
    static String textPackPath;
    static int gameState;
    /**
     * Previous state, written by setState and used by restoreState.
     */
    static int previousState;
    /**
     * Return state set by setStateAt and used by restartState.
     */
    static int resumeState;
    static int counter2;
    /**
     * Reset to 0 on every setState and setMode call.
     */
    static int stateStep;
    static boolean needsInit;
    static boolean dirty;
    /**
     * Raised on a state change and cleared by endFrame after it is copied into dirty.
     */
    static boolean stateChanged;
    static int coinCount;
    static int frame;
    static int frameTimeStep;
    static int languageIndex;
    static int countdown3;
    static Image logoImage;
    static Image highlightImage;
    static Image hpImage;
    static Image iconImage;
    static Image tempImage;
    static Image backgroundImage;
    static Image bannerTile;
    static int[] gradientPixels;
    static int bannerOffset;
    static Image backdrop;
    static Image background;
    static String infoTextA;
    static String infoTextB;
    static String tipTextA;
    static String tipTextB;
    static int tipIndexA = -1;
    static int tipIndexB = -1;
    static int[] menuCursor;
    static boolean isReady;
    static boolean showHelp;
    static boolean[] enabled;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static byte[] carSettings;
    static int drivingMode;
    static int bestLap2;
    static int[] hudBounds;
    static StringBuffer textBuffer = new StringBuffer();
    static short[] textLayout;
    static int[][] mapMarkers;
    static int menuScroll;
    static int checkpointCount;
    static int[][] checkpoints;
    static boolean onStartLine;
    static boolean blink;
    static int timeLabelWidth;
    static int baseY;
    static int bottomPanelY;
    static int tireGaugeWidth;
    static int rankRowX;
    static int playerRankRowX;
    static boolean raceFinished;
    static int animFrame;
    static int flagOffset;
    static int finishTimer;
    static int cursorX;
    static int cursorY;
    static int[][][] frameData;
    static boolean metricUnits;
    static boolean audioOn;
    static int[] raceWins;
    static int[] raceSeconds;
    static int[] raceThirds;
    static int[] bestTimes;
    static int[] bestLap;
    static int[] bestDriver;
    static int[] championshipsFinished;
    static int[] championshipWins;
    static int[] championshipSeconds;
    static int[] championshipThirds;
    static int singleRaceCar;
    static int singleRaceMode;
    static int singleRaceTrack;
    static int singleRaceLaps;
    static int[] championshipPoints;
    static int[] rankOrder;
    static String[] carIdNames;
    static int[] driverOrder;
    static int[] driverBest;
    static int revealedRows;
    static int revealProgress;
    static int slotCount;
    static int championshipCar;
    static int championshipMode;
    static int championshipRace;
    static int championshipPlace;
    static boolean blinkOn;
    static boolean championshipDone;
    static int[] championshipSetup;
    static int[] singleRaceSetup;
    static int[] activeOptions;
    static boolean speedChanged;
    static boolean gearChanged;
    static boolean tyreChanged;
    static int speedPreviewFrame;
    static int gearPreviewFrame;
    static int tyrePreviewFrame;
    static int cursorRow;
    static int lastSoundId;
    static int elapsed;
    static Sprite[] layers;
    static Sprite[] otherLayers;
    /**
     * Shared scratch pixels, 40000 ints, allocated in startup and also handed to TextMetrics;
     * drawSpan refuses any span whose area reaches this size.
     */
    static int[] lineBuffer;
    static int[] progressBoundsA = new int[4];
    static Image tempBanner;
    static Image modeImage;
    static Image footerImage;
    static int[][][] frameBounds;
    static Image[][][] tileImages;
    static int[][] animFrames;
    static Sprite currentLayer;
    static Sprite nextLayer;
    static int centerY;
    static int scrollTop;
    static int[] enemyX;
    static int[] rotatedWheel;
    static int bufferWidth;
    static int bufferHeight;
    static int pivotX;
    static int pivotY;
    static Sprite[] actionWidgets;
    static Sprite hudLayer;
    static short[][] fonts;
    static int state;
    static int subIndex;
    static String[] cachedTexts;
    static int carType;
    static int itemY;
    static String message;
    static boolean cockpitView;
    static int itemSpacing;
    static int focalLength;
    static int cameraHeight;
    static int cameraAngle;
    static int driftOffset;
    static int viewYaw;
    static int viewPitch;
    static int trackSegment;
    static int viewProgress;
    static int viewLateral;
    static int prevViewSegment;
    static int heading;
    static int headingTotal;
    static int[] config;
    static int[] gradientBuffer;
    static Image[] frames;
    static int levelTimer;
    static int borderColor;
    static int fogColor;
    static int fogDistance;
    static Image[][] frameSets;
    static int lookAhead;
    static int lastTick;
    static int activeColor;
    static int inactiveColor;
    static int peakHeight;
    static int fadeColor;
    static byte scale = 1;
    static short[] charWidths;
    static int unitsPerStep;
    static int segmentCount;
    static int laneCount;
    static int[] sinTable;
    static int[] cosTable;
    static byte[] mapLayerA;
    static byte[] mapLayerB;
    static int[][] sectionPoints;
    static int[][] checkpoints2;
    static int checkpointIndex;
    static int checkpointDx;
    static int accumDx;
    static int checkpointDy;
    static int accumDy;
    static int finishLine;
    static int fogEnd;
    static int startX;
    static int startY;
    static int pathX;
    static int pathY;
    static int pathScale;
    // Lateral position past which a car on the pit side of the entry segments enters the pits.
    static int startSide;
    static boolean replayMode;
    static int rounds;
    static int targetValue;
    static int targetCell;
    static int stepAmount;
    static int stepRemainder;
    static int hoverCell;
    static int hoverTimer;
    static int selectTimer;
    static int selectedCell;
    static boolean lowFuelWarned;
    static boolean lowWearWarned;
    static boolean flagA;
    static int pendingFlags;
    static int phase;
    static int phaseStep;
    static int phaseIndex;
    static int delayTicks;
    static boolean skipFlag;
    static int[] cursorSlots = new int[8];
    static int[] slotValue = new int[8];
    static int[] slotLimit = new int[8];
    static int[] slotDone = new int[8];
    static int labelA;
    static int labelB;
    static int groupCount;
    static byte[] groupSizes;
    static short[][][] collisionMap;
    static int pointCount;
    static int[] objectScale;
    static int[][] objectColors;
    static byte[] flagBytes;
    static int markerGroupCount;
    static int[] markerData;
    static byte[] objectFlags;
    static int[][] wallLaterals;
    static short[][] glyphCache;
    static int[] damageA;
    static int[] damageB;
    static byte[] tileFlags;
    static int itemCount;
    static byte[] itemTypes;
    static short[] itemValues;
    static short[] segmentCommands;
    static byte[] decodeBuf;
    static int[] hpBars;
    static byte[] segmentType;
    static byte[] paletteB;
    static byte[] levelBytes;
    static byte[] paletteD;
    static int[] savedSegmentIndex;
    static int[] baseXs;
    static int[] depths;
    static int[] originXs;
    static int[] savedSlope;
    static int[] savedHeightSlope;
    static int[] savedCurve;
    static int[] savedScale;
    static int[] savedClipRight;
    static int[] itemPosX;
    static int[] itemSizes;
    static short[] segmentCounts;
    static Racer[][] segmentObjects;
    static int clipBottom;
    static int[] prevScaleX;
    static int[] savedSection;
    static int[] savedNextSection;
    static int[] screenX;
    static int[] screenY;
    static int[] screenScale;
    static int bulletTotal;
    static int[] statG;
    static short[] shortA;
    static short[] shortB;
    static int skylineModel;
    static int skylineFrame;
    static int drift;
    static int skylineX;
    static int skylineY;
    static int skylineHeight;
    static int skylineWidth;
    static int skylineStep;
    static Image trackBackdrop;
    static int scrollStart;
    static int cameraTarget;
    static int cameraBias;
    static int imageHeight;
    static int imageWidth;
    static int imageChunk;
    static int frameStep;
    static int labelLayer;
    static int startMode;
    private static String currentCarName;
    static Racer player;
    static Racer[] actors;
    static Racer[] cars;
    static int raceClock;
    static int raceStage;
    static boolean raceStarted;
    static int countdownX;
    static int countdownY;
    static int smoothY;
    static int lightsSpeed;
    static int sweepPosition;
    static int sweepSpeed;
    static int[][] spriteTable;
    static int[][] mapPoints = new int[5][2];
    static int mapOffset = 0;
    static int cheatIndex;
    static boolean cheatActive;
    static int frameCounter;
    static int[] lapTimes = new int[10];
    static int weather;
    /**
     * Default screen size of 240 by 320; startup's strip and drawSpan's clipping both read these
     * fields.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewX = 0;
    static int viewY = 0;
    /**
     * baseOffset, itemHeight, clipMin and clipEnd are copied once when the class initializes, so
     * later changes to screenWidth, screenHeight, viewX or viewY do not reach them.
     */
    static int baseOffset = screenWidth;
    static int itemHeight = screenHeight - viewY;
    static int viewBottom;
    static int clipMin = viewY;
    static int clipEnd = viewX;
    /**
     * Copied from Config.topY when this class initializes, not read again afterwards.
    static int baseHorizonY = Config.topY;
     */
    static int[] progressBoundsB = new int[4];
    static int clipX;
    static int clipY;
    static int popupTimer;
    static String statusText;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int scrollOffset;
    static int scrollTarget;
    static int scrollSpeed;
    static int scrollLimit;
    static boolean panelOpen;
    static boolean panelClosing;
    /**
     * Reset to 0 by startup and advanced once per frame by endFrame.
     */
    static int stepsSinceShow;
    static boolean[] neededModels = null;
    static boolean[] neededExtraModels = null;
    static int shakeAmp;
    static int shakeTime;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;
    static int defaultY = 204;
    static int followDistance = 512;
    static int cameraOffset;
    static boolean started = false;
    private static int shakeSeed;
    static int effectTimer;
    static int effectStep;
    static byte effectType;
    static int effectCount;
    static short[] effectX;
    static short[] effectY;
    static byte[] effectKind;
    /* Declared again in GameRenderer.java; the one declaration is kept elsewhere in this class:
    static byte[] effectFrame;
    */
    static byte[] effectLife;
    static int[] effectDx;
    static int[] effectDy;
    static short[] trailX;
    static short[] trailY;
    static int[] trailAge;
    static int[] trailColor;
    static int[] trailWidth;
    static int[] trailLength;
    static int trailCount;
    static short[][] effects;
    static int effectIndex;
    static int effectPhase;

    static {
        int[] offsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20,
                5, 14, -20, 15};
        int[][] groups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        // Effect slots start as a 4 by 4 table of shorts, with both the index and the phase at
        // zero.
        effects = new short[4][4];
        effectIndex = 0;
        effectPhase = 0;
    }

    GameRenderer(Object midlet, Object midletDisplay) {
        // Both constructor arguments are passed on to GameCanvas unchanged.
        super(midlet, midletDisplay);
        setState(1);
        // setState(1) has just stored the old state (0) in previousState; these lines overwrite previousState
        // with -1, clear resumeState and counter2, and reset stateStep.
        previousState = -1;
        resumeState = -1;
        counter2 = -1;
        stateStep = 0;
    }

    /**
     * Returns at once while GameCanvas is suspended. Otherwise it services a pending loader queue,
     * resets the clip to the full screen and then advances the timing counters.
     */
    private void beginFrame() {
        if (GameCanvas.suspended) {
            return;
        }
        if (GameCanvas.loading && GameCanvas.queue != null) {
            GameCanvas.serviceLoader();
        }
        setCameraClip(0, 0, screenWidth, screenHeight);
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        // Caps the frame time before it is added, so a long stall advances elapsedTime by at most
        // maxFrameDelta in one frame.
        if (maxFrameDelta > 0 && GameCanvas.frameDelta > maxFrameDelta) {
            GameCanvas.frameDelta = maxFrameDelta;
        }
        GameCanvas.elapsedTime += GameCanvas.frameDelta;
        GameCanvas.frameCount++;
    }

    /**
     * Does nothing while suspended. Otherwise it moves the one-step change flag, ticks Ticker and
     * counts the step.
     */
    private static void endFrame() {
        if (GameCanvas.suspended) {
            return;
        }
        // dirty is true only on the first step after a state change, because stateChanged is
        // cleared right after being read.
        dirty = stateChanged;
        stateChanged = false;
        SoundEngine.tick();
        stepsSinceShow++;
    }

    /**
     * Saves the current state in previousState before switching, clears stateStep and raises needsInit and
     * stateChanged. It then notifies GameCanvas through onStateChange.
     */
    private static void setState(int newState) {
        previousState = gameState;
        gameState = newState;
        stateStep = 0;
        needsInit = true;
        stateChanged = true;
        GameCanvas.onStateChange();
    }

    /**
     * Changes state like setState, but previousState keeps its old value and GameCanvas.onStateChange is
     * not called.
     */
    private static void setMode(int newState) {
        gameState = newState;
        stateStep = 0;
        needsInit = true;
        stateChanged = true;
    }

    private static void setStateAt(int newState, int returnState) {
        setState(newState);
        // resumeState is written after setState, so a later restartState returns to returnState and not
        // to the state that was left.
        resumeState = returnState;
    }

    private static void restartState() {
        setState(resumeState);
    }

    /**
     * setState overwrites previousState each time, so repeated calls alternate between two states. From
     * state 3, setState(5) gives previousState 3; restoreState then gives state 3 with previousState 5, and a
     * second restoreState returns to 5.
     */
    private static void restoreState() {
        setState(previousState);
    }

    private static void startup() throws Exception {
        new StringBuffer().append("Game_startup: Running on ").append(System.getProperty("microedition.platform"));
        // Arrays of fixed size; drawText and drawTextStyled index actionWidgets by font, so valid
        // fonts are 0 to 2.
        layers = new Sprite[43];
        otherLayers = new Sprite[29];
        actionWidgets = new Sprite[3];
        lineBuffer = new int[40000];
        // TextMetrics receives the same array, so text work and drawSpan share one block of
        // memory.
        TextFont.pixelBuffer = lineBuffer;
        carSettings = new byte[3];
        unlockedTrack = -1;
        menuCursor = new int[10];
        enabled = new boolean[10];
        menuStack = new int[10];
        isReady = true;
        GameCanvas.openPack("/0");
        SoundEngine.init(18);
        showHelp = false;
        audioOn = false;
        // All three car settings and the cheat progress start at zero on every startup.
        carSettings[1] = 0;
        carSettings[0] = 0;
        carSettings[2] = 0;
        metricUnits = false;
        cheatIndex = 0;
        cheatActive = false;
        // 27 entries are 9 rows of 3, matching saveState's index of row * 3 + col.
        raceWins = new int[27];
        raceSeconds = new int[27];
        raceThirds = new int[27];
        bestTimes = new int[27];
        bestLap = new int[9];
        bestDriver = new int[9];
        championshipsFinished = new int[3];
        championshipWins = new int[3];
        championshipSeconds = new int[3];
        championshipThirds = new int[3];
        carUnlocked = new byte[3];
        trackUnlocked = new byte[9];
        modeUnlocked = new byte[3];
        // championshipPoints, driverOrder and rankOrder hold 22 entries each and are saved that way;
        // driverBest has 23 and is not part of the record.
        championshipPoints = new int[22];
        driverOrder = new int[22];
        rankOrder = new int[22];
        driverBest = new int[23];
        // translucent black strip, 14 pixels high
        for (int i = 0; i < 14 * screenWidth; i++) {
            lineBuffer[i] = -1728053248;
        }
        // Passing true keeps each pixel's alpha, so the strip stays translucent. Once the image is
        // created, lineBuffer is free for other uses.
        background = Image.createRGBImage(lineBuffer, screenWidth, 14, true);
        stepsSinceShow = 0;
    }

    /**
     * startup must have allocated the three arrays first. true turns every entry on. false leaves
     * only the first two entries of carUnlocked and modeUnlocked on and only trackUnlocked 0 and 1 on; every
     * other entry is set to 0.
     */
    private static void resetFlags(boolean unlockAll) {
        if (unlockAll) {
            for (int i = 0; i < carUnlocked.length; i++) {
                carUnlocked[i] = 1;
            }
            for (int i = 0; i < trackUnlocked.length; i++) {
                trackUnlocked[i] = 1;
            }
            for (int i = 0; i < modeUnlocked.length; i++) {
                modeUnlocked[i] = 1;
            }
        } else {
            carUnlocked[1] = 1;
            carUnlocked[0] = 1;
            carUnlocked[2] = 0;
            trackUnlocked[0] = 1;
            trackUnlocked[1] = 1;
            trackUnlocked[8] = 0;
            trackUnlocked[3] = 0;
            trackUnlocked[5] = 0;
            trackUnlocked[2] = 0;
            trackUnlocked[6] = 0;
            trackUnlocked[4] = 0;
            trackUnlocked[7] = 0;
            modeUnlocked[0] = 1;
            modeUnlocked[1] = 1;
            modeUnlocked[2] = 0;
        }
    }

    // Draws a texture stretched column by column between a slanted top and bottom edge into the
    // line buffer and blits it; edges and texture steps use 12-bit fixed point.
    private static void drawSpan(int texture, int left, int topLeft, int right, int topRight, int bottomRight,
            int bottomLeft, int drawFlags) {
        // Texture pixels are row-major with texWidth columns and are read as pixels[texX + row *
        // texWidth]. The height is kept in fixed point for the per-row stepping below.
        int[] pixels = animFrames[texture];
        int texWidth = frameBounds[texture][0][0] & 0xff;
        int texHeight = GameCanvas.toFixed(frameBounds[texture][0][1] & 0xff);
        // A zero-width span ends here, which also keeps the later divisions by stride from
        // dividing by zero.
        if (right - left == 0) {
            return;
        }
        // Counts the columns that lie off screen. For example, left -10 and right 250 on a
        // 240-wide screen give clipped = 10 + 11 = 21, so 239 of the 260 columns remain.
        int clipped = 0;
        if (left < 0) {
            clipped = -left;
        }
        if (right >= screenWidth) {
            clipped += right - screenWidth + 1;
        }
        int stride = right - left;
        // top is clamped to 0 and bottom to screenHeight. The visible area must stay under the
        // 40000 ints of lineBuffer, so 200 columns by 200 rows is rejected and nothing is drawn.
        int top = GameCanvas.min(topLeft, topRight) < 0 ? 0 : GameCanvas.min(topLeft, topRight);
        int height;
        if ((height = (GameCanvas.max(bottomRight, bottomLeft) > screenHeight ? screenHeight
                : GameCanvas.max(bottomRight, bottomLeft)) - top) * (stride - clipped) < 40000 && height > 0) {
            // Clears the scratch area to 0, a fully transparent pixel, so any area the texture
            // does not cover shows through when drawn.
            for (int i = height * (stride - clipped) - 1; i >= 0; i--) {
                lineBuffer[i] = 0;
            }
            int topEdge = GameCanvas.toFixed(topLeft);
            int bottomEdge = GameCanvas.toFixed(bottomLeft);
            // Edge and texture steps per column. For example, texWidth 32 over a stride of 64
            // gives 32 * 4096 / 64 = 2048, which is half a texel per column.
            int topStep = GameCanvas.toFixed(topRight - topLeft) / stride;
            int bottomStep = GameCanvas.toFixed(bottomRight - bottomLeft) / stride;
            int texStep = GameCanvas.toFixed(texWidth) / stride;
            int texX = 0;
            int texXFixed = 0;
            // bit 0 mirrors the texture horizontally
            if ((drawFlags & 1) != 0) {
                texX = texWidth - 1;
                texXFixed = GameCanvas.toFixed(texWidth - 1);
                texStep = -texStep;
            }
            // left is negative here, so subtracting step * left moves the edges and the texture
            // forward past the hidden columns. After this, stride is the visible width, which is
            // also the row pitch inside lineBuffer.
            if (left < 0) {
                topEdge -= topStep * left;
                bottomEdge -= bottomStep * left;
                texX = GameCanvas.fromFixed(texXFixed -= texStep * left);
                stride += left;
                left = 0;
            }
            if (right >= screenWidth) {
                stride -= right - screenWidth + 1;
                right = screenWidth - 1;
            }
            // Stops once the edges meet in whole pixels, which also keeps the next line from
            // dividing by zero.
            for (int column = left; column < right && GameCanvas.fromFixed(bottomEdge - topEdge) != 0; column++) {
                // Texture rows per screen row, in fixed point. For example, a 16-texel height over
                // a 32-pixel column gives 65536 / 32 = 2048, or half a texel per row.
                int texYStep = texHeight / GameCanvas.fromFixed(bottomEdge - topEdge);
                // Rounding in the accumulator can push texX one step outside the texture, so it is
                // clamped back to the edge.
                if (texX >= texWidth) {
                    texX = texWidth - 1;
                }
                if (texX < 0) {
                    texX = 0;
                }
                int firstRow;
                int dst;
                int fromEdge;
                int texY;
                // If the top edge is on screen, drawing starts at that row, offset from top, and
                // texY starts at 0. Otherwise drawing starts at row 0 and texY skips the part of
                // the texture above the screen.
                if ((firstRow = GameCanvas.fromFixed(topEdge)) > 0) {
                    if (top > 0) {
                        dst = column - left + (firstRow - top) * stride;
                    } else {
                        dst = column - left + firstRow * stride;
                    }
                    fromEdge = topEdge;
                    texY = 0;
                } else {
                    dst = column - left;
                    fromEdge = 0;
                    texY = GameCanvas.mulFixed(texYStep, -topEdge);
                }
                int lastRow = GameCanvas.fromFixed(bottomEdge);
                for (int row = GameCanvas.fromFixed(fromEdge); row < lastRow; row++) {
                    // Keeps texY on the last texture row when rounding overshoots.
                    if (texY >= texHeight) {
                        texY = texHeight - GameCanvas.fixedOne;
                    }
                    if (row >= screenHeight) {
                        break;
                    }
                    if (row >= 0) {
                        lineBuffer[dst] = pixels[texX + (texY >> 12) * texWidth];
                        dst += stride;
                    }
                    texY += texYStep;
                }
                // texX is rebuilt from the fixed-point accumulator each column, so rounding errors
                // do not build up across the span.
                topEdge += topStep;
                bottomEdge += bottomStep;
                texX = GameCanvas.fromFixed(texXFixed += texStep);
            }
            // Returns when clipping has left no visible columns.
            if (right - left <= 0) {
                return;
            }
            // The scan length equals the clipped stride used when filling the buffer. Alpha
            // processing leaves the cleared zeros transparent.
            GameCanvas.graphics.drawRGB(lineBuffer, 0, right - left, left, top, right - left, height, true);
        }
    }

    /**
     * font selects one of the three actionWidgets set up in startup.
     */
    private static void drawText(String text, int font, int x, int y, int anchor) {
        actionWidgets[font].sheet.drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    private static void drawTextStyled(String text, int font, int x, int y, int maxWidth, int lineSpacing, int anchor,
            boolean wrap) {
        // When wrap is true, the computed line breaks are stored in the shared textLayout, which
        // the next wrapped call overwrites. When it is false, maxWidth and lineSpacing are
        // ignored.
        if (wrap) {
            textLayout = actionWidgets[font].sheet.breakLines(text, maxWidth);
            actionWidgets[font].sheet.drawLines(GameCanvas.graphics, text, textLayout, x, y, 0, lineSpacing, anchor);
            return;
        }
        actionWidgets[font].sheet.drawString(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Returns the measured height, which TextMetrics holds after measure. measureTextWidth reads
     * the width from the same stored result.
     */
    private static int measureText(String text, int font) {
        actionWidgets[font].sheet.measure(text);
        return TextFont.getHeight();
    }

    private static int measureTextWidth(String text, int font) {
        actionWidgets[font].sheet.measure(text);
        return TextFont.lastWidth;
    }

    // Packs progress into a 900-byte record stored as "F1".
    private static void saveState() throws Exception {
        byte[] data;
        (data = new byte[900])[0] = 6;
        // The byte casts keep only the low 8 bits, so a value of 300 would be saved as 44; this
        // also applies to drivingMode and unlockNotice.
        data[1] = (byte) languageIndex;
        data[2] = (byte) (blinking ? 1 : 0);
        data[3] = (byte) (languageChosen ? 1 : 0);
        data[818] = (byte) (metricUnits ? 1 : 0);
        data[817] = (byte) drivingMode;
        data[819] = (byte) (vibrationEnabled ? 1 : 0);
        // One 4-byte scratch array is reused: writeInt fills it and copyBytes places those 4 bytes
        // at each offset.
        byte[] buffer = new byte[4];
        // Each row writes bestLap at 436 to 471, bestDriver at 472 to 507 and trackUnlocked at 874 to 882.
        for (int row = 0; row < 9; row++) {
            writeInt(buffer, bestLap[row]);
            GameCanvas.copyBytes(buffer, 0, data, 436 + row * 4, 4);
            writeInt(buffer, bestDriver[row]);
            GameCanvas.copyBytes(buffer, 0, data, 472 + row * 4, 4);
            data[874 + row] = trackUnlocked[row];
            for (int col = 0; col < 3; col++) {
                // The 27-entry tables go to raceWins at 4, raceSeconds at 112, raceThirds at 220 and
                // bestTimes at 328, each 108 bytes long. Row 2, column 1 gives index 7, which is
                // stored at bytes 32 to 35 of the raceWins area.
                int index = row * 3 + col;
                writeInt(buffer, raceWins[index]);
                GameCanvas.copyBytes(buffer, 0, data, 4 + index * 4, 4);
                writeInt(buffer, raceSeconds[index]);
                GameCanvas.copyBytes(buffer, 0, data, 112 + index * 4, 4);
                writeInt(buffer, raceThirds[index]);
                GameCanvas.copyBytes(buffer, 0, data, 220 + index * 4, 4);
                writeInt(buffer, bestTimes[index]);
                GameCanvas.copyBytes(buffer, 0, data, 328 + index * 4, 4);
            }
        }
        // unlockNotice fills the single byte between the trackUnlocked (874 to 882) and singleRaceCar (884).
        data[883] = (byte) unlockNotice;
        // championshipWins takes 820 to 831, championshipSeconds 832 to 843, championshipThirds 844 to 855 and championshipsFinished 856 to 867;
        // carUnlocked and modeUnlocked follow at 868 and 871.
        for (int row = 0; row < 3; row++) {
            writeInt(buffer, championshipsFinished[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 856, 4);
            writeInt(buffer, championshipWins[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 820, 4);
            writeInt(buffer, championshipSeconds[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 832, 4);
            writeInt(buffer, championshipThirds[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 844, 4);
        }
        // championshipCar and championshipMode fill 508 to 515, and bytes 516 to 519 stay zero. singleRaceCar,
        // singleRaceMode, singleRaceTrack and singleRaceLaps fill 884 to 899, which ends exactly at the record's 900
        // bytes.
        writeInt(buffer, championshipCar);
        GameCanvas.copyBytes(buffer, 0, data, 508, 4);
        writeInt(buffer, championshipMode);
        GameCanvas.copyBytes(buffer, 0, data, 512, 4);
        writeInt(buffer, singleRaceCar);
        GameCanvas.copyBytes(buffer, 0, data, 884, 4);
        writeInt(buffer, singleRaceMode);
        GameCanvas.copyBytes(buffer, 0, data, 888, 4);
        writeInt(buffer, singleRaceTrack);
        GameCanvas.copyBytes(buffer, 0, data, 892, 4);
        writeInt(buffer, singleRaceLaps);
        GameCanvas.copyBytes(buffer, 0, data, 896, 4);
        // championshipPoints takes 520 to 607, driverOrder 608 to 695 and rankOrder 696 to 783.
        for (int row = 0; row < 22; row++) {
            writeInt(buffer, championshipPoints[row]);
            GameCanvas.copyBytes(buffer, 0, data, 520 + row * 4, 4);
            writeInt(buffer, driverOrder[row]);
            GameCanvas.copyBytes(buffer, 0, data, 608 + row * 4, 4);
            writeInt(buffer, rankOrder[row]);
            GameCanvas.copyBytes(buffer, 0, data, 696 + row * 4, 4);
        }
        // 784 to 815 hold championshipRace, championshipPlace, the three championshipSetup and the three
        // singleRaceSetup. championshipSetup and singleRaceSetup are not allocated in startup, so they must exist
        // before saving. Byte 816 stays zero.
        writeInt(buffer, championshipRace);
        GameCanvas.copyBytes(buffer, 0, data, 784, 4);
        writeInt(buffer, championshipPlace);
        GameCanvas.copyBytes(buffer, 0, data, 788, 4);
        writeInt(buffer, championshipSetup[0]);
        GameCanvas.copyBytes(buffer, 0, data, 792, 4);
        writeInt(buffer, championshipSetup[1]);
        GameCanvas.copyBytes(buffer, 0, data, 796, 4);
        writeInt(buffer, championshipSetup[2]);
        GameCanvas.copyBytes(buffer, 0, data, 800, 4);
        GameCanvas.copyBytes(carUnlocked, 0, data, 868, 3);
        GameCanvas.copyBytes(modeUnlocked, 0, data, 871, 3);
        writeInt(buffer, singleRaceSetup[0]);
        GameCanvas.copyBytes(buffer, 0, data, 804, 4);
        writeInt(buffer, singleRaceSetup[1]);
        GameCanvas.copyBytes(buffer, 0, data, 808, 4);
        writeInt(buffer, singleRaceSetup[2]);
        GameCanvas.copyBytes(buffer, 0, data, 812, 4);
        // The whole record is written in one call, after every field has been placed.
        GameCanvas.writeRecord("F1", data);
    }

    // ---- from GameRenderer.2.java ----
/*
 * Holds saved progress and settings in static fields, restores them from the "F1" record and loads
 * car, level, font, sprite and frame data from resource streams. loadSettings decodes big-endian
 * ints at fixed byte offsets with readInt; if the record is missing or its first byte is not 6, it
 * calls resetDefaults, which seeds defaults and saves them. The resource loaders share one
 * GameCanvas stream position, so each one seeks or opens and then reads fields in an order that
 * must match the data layout. Arrays such as raceWins, bestLap, championshipsFinished and championshipPoints must already
 * be allocated, because these methods only write into them.
 */
    /**
     * One row per level index; loadRatios fills entries 0 to 2 of the row with interpolated
     * ratios.
    static int[][] levelStats;
     */
    /* Declared again in GameRenderer.2.java; the one declaration is kept elsewhere in this class:
    static Image background;
    static int[] raceWins;
    static int[] raceSeconds;
    static int[] raceThirds;
    static int[] bestTimes;
    static int[] bestLap;
    static int[] bestDriver;
    static byte[] trackUnlocked;
    static int singleRaceCar;
    static int singleRaceMode;
    static int singleRaceTrack;
    static int singleRaceLaps;
    static int[] driverOrder;
    static int championshipCar;
    static int championshipMode;
    static int championshipRace;
    static int championshipPlace;
    static int[] championshipSetup;
    static int[] singleRaceSetup;
    static Sprite[] actionWidgets;
    static short[][] fonts;
    static byte[] carUnlocked;
    static byte[] modeUnlocked;
    static int unlockNotice;
    */
    static int unlockedTrack = -1;
    /* Declared again in GameRenderer.2.java; the one declaration is kept elsewhere in this class:
    static boolean vibrationEnabled = true;
    static boolean blinking;
    static boolean languageChosen;
    */
    /**
     * resetDefaults compares its first three entries with GameCanvas.handsetLanguage(), and loadSettings uses
     * its length to bound device.
    static byte[] languageCodes;
     */
    static int timerValue;
    static int counterValue;
    static boolean toggleFlag;
    /* Declared again in GameRenderer.2.java; the one declaration is kept elsewhere in this class:
    static int languageIndex;
    static int drivingMode;
    */
    static int posX;
    static int posY;
    static int posZ;
    static int angleValue;
    /**
     * Indexed as [level][channel][frame]: 9 levels, and channels 0 to 2 each holding 36 frames,
     * filled by loadTrackMap.
    static int[][][] frameData;
     */
    /* Declared again in GameRenderer.2.java; the one declaration is kept elsewhere in this class:
    static boolean metricUnits;
    static int[] championshipsFinished;
    static int[] championshipWins;
    static int[] championshipSeconds;
    static int[] championshipThirds;
    static int[] championshipPoints;
    static int[] rankOrder;
    */

    /**
     * Restores the saved state from the "F1" record, falling back to defaults
     * when the record is missing or has another format version.
     */
    private static void loadSettings() throws Exception {
        byte[] record;
        if ((record = GameCanvas.readRecord("F1")) == null) {
            resetDefaults();
            return;
        }
        // Byte 0 is the format version and only 6 is accepted; any other value resets everything
        // to defaults, and that reset also saves.
        if (record[0] != 6) {
            resetDefaults();
            return;
        }
        languageIndex = record[1];
        // A device byte above the last label index falls back to 0.
        if (languageIndex > languageCodes.length - 1) {
            languageIndex = 0;
        }
        blinking = record[2] == 1;
        languageChosen = record[3] == 1;
        // inverted-Y is set by any nonzero byte, while loaded, blinking and languageChosen need exactly 1.
        metricUnits = record[818] != 0;
        drivingMode = record[817];
        vibrationEnabled = record[819] == 1;
        // One 4-byte scratch buffer is reused for every int field; each copy overwrites it before
        // readInt decodes it.
        byte[] word = new byte[4];
        for (int row = 0; row < 9; ++row) {
            GameCanvas.copyBytes(record, 436 + row * 4, word, 0, 4);
            bestLap[row] = readInt(word);
            GameCanvas.copyBytes(record, 472 + row * 4, word, 0, 4);
            bestDriver[row] = readInt(word);
            trackUnlocked[row] = record[874 + row];
            // The 27 slots (9 rows by 3 columns) give four tables of 108 bytes each, at 4, 112,
            // 220 and 328; for example row 2, column 1 is slot 7, so raceWins[7] comes from bytes 32
            // to 35.
            for (int col = 0; col < 3; ++col) {
                int slot = row * 3 + col;
                GameCanvas.copyBytes(record, 4 + slot * 4, word, 0, 4);
                raceWins[slot] = readInt(word);
                GameCanvas.copyBytes(record, 112 + slot * 4, word, 0, 4);
                raceSeconds[slot] = readInt(word);
                GameCanvas.copyBytes(record, 220 + slot * 4, word, 0, 4);
                raceThirds[slot] = readInt(word);
                GameCanvas.copyBytes(record, 328 + slot * 4, word, 0, 4);
                bestTimes[slot] = readInt(word);
            }
        }
        unlockNotice = record[883];
        // Four blocks of three ints, 12 bytes each, at 820, 832, 844 and 856; championshipsFinished is read from
        // the last block even though it is assigned first.
        for (int row = 0; row < 3; ++row) {
            GameCanvas.copyBytes(record, 856 + row * 4, word, 0, 4);
            championshipsFinished[row] = readInt(word);
            GameCanvas.copyBytes(record, 820 + row * 4, word, 0, 4);
            championshipWins[row] = readInt(word);
            GameCanvas.copyBytes(record, 832 + row * 4, word, 0, 4);
            championshipSeconds[row] = readInt(word);
            GameCanvas.copyBytes(record, 844 + row * 4, word, 0, 4);
            championshipThirds[row] = readInt(word);
        }
        GameCanvas.copyBytes(record, 508, word, 0, 4);
        championshipCar = readInt(word);
        GameCanvas.copyBytes(record, 512, word, 0, 4);
        championshipMode = readInt(word);
        GameCanvas.copyBytes(record, 884, word, 0, 4);
        singleRaceCar = readInt(word);
        GameCanvas.copyBytes(record, 888, word, 0, 4);
        singleRaceMode = readInt(word);
        GameCanvas.copyBytes(record, 892, word, 0, 4);
        singleRaceTrack = readInt(word);
        GameCanvas.copyBytes(record, 896, word, 0, 4);
        singleRaceLaps = readInt(word);
        // Three blocks of 22 ints, 88 bytes each, start at 520, 608 and 696, and the last block
        // ends just before championshipRace at 784.
        for (int i = 0; i < 22; ++i) {
            GameCanvas.copyBytes(record, 520 + i * 4, word, 0, 4);
            championshipPoints[i] = readInt(word);
            GameCanvas.copyBytes(record, 608 + i * 4, word, 0, 4);
            driverOrder[i] = readInt(word);
            GameCanvas.copyBytes(record, 696 + i * 4, word, 0, 4);
            rankOrder[i] = readInt(word);
        }
        GameCanvas.copyBytes(record, 784, word, 0, 4);
        championshipRace = readInt(word);
        GameCanvas.copyBytes(record, 788, word, 0, 4);
        championshipPlace = readInt(word);
        // championshipSetup and singleRaceSetup are allocated again on every load, unlike the other arrays,
        // which are filled in place.
        championshipSetup = new int[3];
        GameCanvas.copyBytes(record, 792, word, 0, 4);
        championshipSetup[0] = readInt(word);
        GameCanvas.copyBytes(record, 796, word, 0, 4);
        championshipSetup[1] = readInt(word);
        GameCanvas.copyBytes(record, 800, word, 0, 4);
        championshipSetup[2] = readInt(word);
        // These two fields are three raw bytes each, not ints, so carUnlocked and modeUnlocked must
        // hold at least 3 bytes; the highest offset read is 899, so the record needs at least 900
        // bytes.
        GameCanvas.copyBytes(record, 868, carUnlocked, 0, 3);
        GameCanvas.copyBytes(record, 871, modeUnlocked, 0, 3);
        singleRaceSetup = new int[3];
        GameCanvas.copyBytes(record, 804, word, 0, 4);
        singleRaceSetup[0] = readInt(word);
        GameCanvas.copyBytes(record, 808, word, 0, 4);
        singleRaceSetup[1] = readInt(word);
        GameCanvas.copyBytes(record, 812, word, 0, 4);
        singleRaceSetup[2] = readInt(word);
    }

    /** Reads a big-endian int from the first four bytes. */
    private static int readInt(byte b[]) {
        // Masking each byte with 0xFF stops sign extension; for example bytes 0x00 0x00 0x01 0x02
        // give 258, and 0xFF 0xFF 0xFF 0xFF gives -1.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    /** Writes a big-endian int into the first four bytes. */
    private static void writeInt(byte b[], int value) {
        // A null buffer is ignored; otherwise the bytes are written in the order readInt reads
        // them back.
        if (b == null) return;
        b[0] = (byte) (0xFF & value >> 24);
        b[1] = (byte) (0xFF & value >> 16);
        b[2] = (byte) (0xFF & value >> 8);
        b[3] = (byte) (0xFF & value);
    }

    /**
     * Rebuilds default settings and best-lap values, then persists them with saveState; the
     * per-slot tables (raceWins, raceSeconds and so on) are left as they were.
     */
    private static void resetDefaults() throws Exception {
        resetFlags(false);
        languageIndex = 0;
        int handsetLanguage = GameCanvas.handsetLanguage();
        // device becomes the index of the first of three DEVICE_LABELS entries equal to handsetLanguage(), or
        // stays 0 if none match.
        for (int idx = 0; idx < 3; ++idx) {
            if (handsetLanguage != languageCodes[idx]) continue;
            languageIndex = idx;
            break;
        }
        metricUnits = false;
        drivingMode = 0;
        vibrationEnabled = true;
        singleRaceCar = 0;
        singleRaceMode = 0;
        singleRaceTrack = 0;
        singleRaceLaps = 0;
        // singleRaceSetup and championshipSetup restart as new arrays with every entry set to 1.
        singleRaceSetup = new int[3];
        singleRaceSetup[2] = 1;
        singleRaceSetup[0] = 1;
        singleRaceSetup[1] = 1;
        championshipRace = 0;
        championshipCar = -1;
        championshipMode = -1;
        championshipSetup = new int[3];
        championshipSetup[2] = 1;
        championshipSetup[0] = 1;
        championshipSetup[1] = 1;
        // driverOrder becomes 0 to 21 in order, and rankOrder becomes the same values reversed,
        // from 21 down to 0.
        for (int idx = 0; idx < 22; ++idx) {
            driverOrder[idx] = idx;
            rankOrder[idx] = 21 - idx;
        }
        for (int idx = 0; idx < 9; ++idx) {
            // Addition binds tighter than the shift, so entries 6 and 7 of the nine-wide trackTable
            // row are combined and then shifted left by 12; for example 1 and 5 give (60 + 5) <<
            // 12 = 266240.
            bestLap[idx] = Config.trackTable[idx * 9 + 6] * 60 + Config.trackTable[idx * 9 + 7] << 12;
            // Entry 8 is scaled by tickMs/1000 and 1 is added; with entry 8 = 500 and tickMs = 50,
            // that adds 25 + 1 = 26.
            bestLap[idx] += Config.trackTable[idx * 9 + 8] * GameCanvas.fixedOne / 1000 + 1;
            bestDriver[idx] = Config.trackTable[idx * 9 + 5];
        }
        blinking = true;
        languageChosen = false;
        saveState();
    }

    /**
     * Clears progress tables and counters but keeps device, volume, invertedY, languageChosen, championshipSetup and
     * singleRaceSetup; it ends with GameCanvas.collectGarbage instead of a save.
     */
    private static void clearState() {
        // Counting down from 26 covers all 27 slots of the four per-slot tables.
        for (int idx = 26; idx >= 0; --idx) {
            raceWins[idx] = 0;
            raceSeconds[idx] = 0;
            raceThirds[idx] = 0;
            bestTimes[idx] = 0;
        }
        for (int idx = 0; idx < 3; ++idx) {
            championshipWins[idx] = 0;
            championshipSeconds[idx] = 0;
            championshipThirds[idx] = 0;
            championshipsFinished[idx] = 0;
        }
        resetFlags(false);
        for (int idx = 0; idx < 22; ++idx) {
            driverOrder[idx] = idx;
            championshipPoints[idx] = 0;
        }
        singleRaceCar = 0;
        singleRaceMode = 0;
        singleRaceTrack = 0;
        singleRaceLaps = 0;
        championshipCar = -1;
        championshipMode = -1;
        championshipRace = 0;
        // rankOrder is ranked afresh from the championshipPoints just zeroed, which gives the 21-to-0
        // order that resetDefaults writes.
        rankOrder = GameCanvas.sortedIndices(championshipPoints);
        for (int idx = 0; idx < 9; ++idx) {
            bestLap[idx] = Config.trackTable[idx * 9 + 6] * 60 + Config.trackTable[idx * 9 + 7] << 12;
            bestLap[idx] += Config.trackTable[idx * 9 + 8] * GameCanvas.fixedOne / 1000 + 1;
            bestDriver[idx] = Config.trackTable[idx * 9 + 5];
        }
        GameCanvas.collectGarbage();
    }

    /**
     * Seeks to carIndex, skips a 3-byte header and reads the racer's fields in fixed stream order;
     * any exception ends the load quietly and can leave the racer only partly filled.
     */
    static final void loadCarData(int carIndex, Racer racer) {
        try {
            GameCanvas.seekTo(carIndex);
            GameCanvas.skipBytes(3);
            racer.baseDecel = GameCanvas.toFixed(GameCanvas.readShort());
            racer.baseAccel = toFixedPoint(GameCanvas.readShort(), 8);
            racer.steerRate = GameCanvas.toFixed(GameCanvas.readByte() & 0xFF);
            racer.topSpeed = kmhToFixed(GameCanvas.readShort());
            // An unsigned count byte, so from 0 to 255 speed limits follow.
            int count = GameCanvas.readByte() & 0xFF;
            racer.speedLimits = new int[count];
            for (int idx = 0; idx < count; ++idx) {
                racer.speedLimits[idx] = kmhToFixed(GameCanvas.readShort());
            }
            racer.bounds = new int[12];
            racer.bounds[0] = GameCanvas.readByte() & 0xFF;
            racer.bounds[1] = GameCanvas.readByte() & 0xFF;
            racer.bounds[2] = GameCanvas.readByte() & 0xFF;
            racer.bounds[3] = GameCanvas.readByte() & 0xFF;
            racer.bounds[4] = GameCanvas.readByte() & 0xFF;
            racer.bounds[5] = GameCanvas.readByte() & 0xFF;
            racer.bounds[6] = GameCanvas.readByte() & 0xFF;
            racer.bounds[7] = GameCanvas.readByte() & 0xFF;
            racer.bounds[8] = GameCanvas.readByte() & 0xFF;
            racer.bounds[9] = GameCanvas.readByte() & 0xFF;
            racer.bounds[10] = GameCanvas.readByte() & 0xFF;
            // Only the last bound is multiplied by ten, giving a range of 0 to 2550.
            racer.bounds[11] = (GameCanvas.readByte() & 0xFF) * 10;
            // Only entity type 0 rebuilds the static exhaustPattern table: 11 entries, each with a
            // length byte followed by length*3 bytes.
            if (racer.entityType == 0) {
                Racer.exhaustPattern = new byte[11][];
                for (int idx = 0; idx < 11; ++idx) {
                    int len = GameCanvas.readByte() & 0xFF;
                    Racer.exhaustPattern[idx] = new byte[len * 3];
                    if (len > 0) {
                        GameCanvas.readInto(Racer.exhaustPattern[idx], 0, len * 3);
                    }
                }
            } else {
                // Other entity types share the pattern table, so their copy is skipped.
                for (int idx = 0; idx < 11; ++idx) {
                    GameCanvas.skipBytes((GameCanvas.readByte() & 0xFF) * 3);
                }
            }
            // Called with all-zero arguments once every field has been read.
            racer.placeAt(0, 0, 0, 0, 0);
            return;
        } catch (Exception ex) {
            new StringBuffer().append(ex).append(": Load_carData(").append(carIndex).append(")");
            return;
        }
    }

    /**
     * Seeks to the first of this level's six carModelTable entries and reads three unsigned bytes.
     * Each byte is scaled and passed to interpolate together with scaled 100, and a fourth byte is
     * read and discarded; levelStats[index] must hold at least three entries.
     */
    private static final void loadRatios(int index) throws Exception {
        GameCanvas.seekTo(Config.carModelTable[index * 6 + 0]);
        levelStats[index][0] = GameCanvas.divFixed(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        levelStats[index][1] = GameCanvas.divFixed(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        levelStats[index][2] = GameCanvas.divFixed(GameCanvas.toFixed(GameCanvas.readByte() & 0xFF), GameCanvas.toFixed(100));
        GameCanvas.readByte();
    }

    /**
     * Reads resources 0 to 2 from "/4" into fonts; if one fails, the later fonts stay null. The
     * finally block closes the stream whether or not an error occurs.
     */
    private static void loadFonts() {
        fonts = new short[3][];
        GameCanvas.openPack("/4");
        int font = 0;
        try {
            for (; font < 3; ++font) {
                fonts[font] = (short[]) GameCanvas.readResource(0 + font);
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error LoadFonts: ").append(ex);
            return;
        } finally {
            GameCanvas.closePack();
        }
    }

    /**
     * slot indexes both actionWidgets and fonts, so only slots 0 to 2 work, and loadFonts must
     * have run first.
     */
    private static void loadSprite(int resource, int slot) throws Exception {
        actionWidgets[slot] = new Sprite();
        actionWidgets[slot].loadData(GameCanvas.readPackEntry(resource), 0);
        actionWidgets[slot].sheet.setFontData(fonts[slot]);
    }

    private static final void loadTrackMap(int index) {
        // The scale is computed before the resource is opened and is applied to both offset
        // channels.
        int scale = GameCanvas.divFixed(ScreenLayout.halfHeight, ScreenLayout.labelX);
        GameCanvas.openPack("/3");
        // Entry 3 of the level's nine-wide trackTable row holds the stream position of its frame
        // table.
        GameCanvas.seekTo(Config.trackTable[index * 9 + 3]);
        // The 9-by-3 table is created once; later calls replace only the arrays for this index.
        if (frameData == null) {
            frameData = new int[9][3][];
        }
        frameData[index][0] = new int[36];
        frameData[index][1] = new int[36];
        frameData[index][2] = new int[36];
        // Each frame is stored interleaved: a word for channel 0, then two signed bytes that are
        // scaled into channels 1 and 2.
        for (int frame = 0; frame < 36; ++frame) {
            frameData[index][0][frame] = GameCanvas.readShort();
            frameData[index][1][frame] = GameCanvas.mulFixed(GameCanvas.toFixed(readSignedByte()), scale);
            frameData[index][2][frame] = GameCanvas.mulFixed(GameCanvas.toFixed(readSignedByte()), scale);
        }
        GameCanvas.closePack();
    }

    // ---- from GameRenderer.3.java ----
/*
 * Loads one track's description from a resource stream into shared static fields, then derives
 * per-segment data and road images from it. loadTrack reads every field in one fixed order from
 * the stream opened by GameCanvas.openPack and selectTrack, so each read must match the file
 * layout exactly. buildIdealLine then turns laneChanges, segmentCurves, roadHalfWidth and
 * laneCount into idealLine, and buildRoadStrips, createStripImages, fillStripRow and blendColor
 * turn a 64x16 gradient into one tinted image per strip width. The model helpers load, mark or
 * drop entries in the shared sprite arrays, and each load must sit between an openResource and an
 * endLoad.
 */

    static int[] colorTable = null;
    static byte[] byteTable;
    static int selection = -1;
    private static int selectedCarModel;
    static int timer;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static int unlockNotice;
    */
    static int count;
    static int offset;
    static int progress;
    static Image raceImage;
    static int result;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static int pointCount;
    */
    static int[][] trackCheckpoints;
    static int baseX;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static int baseY;
    */
    static int depth;
    static int headerValue;
    static int jumpValue;
    static int[] primaryTable;
    static int[] secondaryTable;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static Sprite[] layers;
    static Sprite[] otherLayers;
    static int[] lineBuffer;
    static Sprite[] actionWidgets;
    */
    /**
     * Seventeen slots filled by loadTrack; the slots are not filled in index order, so a value's
     * slot says nothing about where it sits in the stream.
     */
    static int[] trackParams;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static int[] gradientPixels;
    */
    static Image[] gradientSources;
    static int nearBlendColor;
    static int farBlendColor;
    static Image[][] roadStrips;
    static int roadHalfWidth;
    static int trackExtent;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static byte laneCount;
    */
    static int laneWidth;
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static int segmentCount;
    */
    static int valuesPerSegment;
    /**
     * Per-segment curvature after toTrackUnits; buildIdealLine treats any nonzero entry as part of
     * a curve.
     */
    static int[] segmentCurves;
    static int[] segmentHills;
    static byte[] segmentTextures;
    static byte[] segmentFlags;
    /**
     * One [x, marker] pair per segment: x is a lateral position measured from the road centre, and
     * marker is Integer.MAX_VALUE except on the segments flagged before a curve.
     */
    static int[][] idealLine;
    /**
     * Each entry holds a segment index, a lane number and one more unsigned byte; buildIdealLine
     * uses the first two.
     */
    static int[][] laneChanges;
    static int trackViewDistance;
    static int viewHeight;
    static int horizonY;
    static int pitStopSegment;
    static int pitLaneLateral;
    static int pitEntrySegment;
    static int pitSide;
    static int sequenceCount;
    static byte[] sequenceLengths;
    /**
     * Indexed [sequence][step][value], where value 0 is the step type and the array length depends
     * on that type.
     */
    static short[][][] sequences;
    static int triggerCount;
    static int[] triggerPositions;
    static int[][] triggerValues;
    static byte[] triggerTypes;
    static int zoneCount;
    /**
     * Four ints per zone, flattened, so zone i starts at index i * 4.
     */
    static int[] zones;
    static int[] segmentValues;
    static int[][] segmentOffsets;
    /**
     * Each entry is either null or {model, frame, shift, spacing, repeat}; prepareObjectModels
     * skips null entries.
     */
    static short[][] objectModels;
    static short[][] objectShadows;
    static int[] objectX;
    static int[] objectY;
    static byte[] trackObjectFlags;
    static int eventCount;
    static byte[] eventTypes;
    static short[] eventValues;
    static short[] segmentTable;
    static byte[] segmentMarks;
    static byte[] segmentLeftOuter;
    static byte[] segmentLeftInner;
    static byte[] segmentRightInner;
    static byte[] segmentRightOuter;
    /**
     * Set by applyTrackData for Racer: the road limit in tenths of lookAhead, and the terrain inside
     * (A) and outside (B) that limit.
     */
    static int[] segmentLimit;
    static byte[] segmentColorA;
    static byte[] segmentColorB;
    static int decorationCount;
    static int[] decorationColors;
    static short[] decorationX;
    static short[] decorationY;
    static int baseTimeLimit;
    static int timeLimit;
    /**
     * Stays null until assigned outside these methods, so markModel and markExtraModel throw
     * NullPointerException if called first.
    static boolean[] neededModels = null;
     */
    /* Declared again in GameRenderer.3.java; the one declaration is kept elsewhere in this class:
    static boolean[] neededExtraModels = null;
    */

    /**
     * Reads the whole track record for the given index; the catch at the end means a failing read
     * stops the load silently and leaves every later field with its previous value.
     */
    private static void loadTrack(int track) {
        try {
            // selectTrack positions the stream on this track, and every read after it follows the
            // file's order, so adding or dropping one read shifts all the fields after it.
            GameCanvas.openPack("/3");
            GameCanvas.seekTo(track);
            trackParams = new int[17];
            GameCanvas.skipBytes(144);
            // Masking with 0xff turns the signed byte into 0..255; the same pattern recurs for
            // every unsigned byte below.
            trackParams[8] = GameCanvas.readByte() & 0xff;
            trackParams[9] = readColor();
            trackParams[10] = readColor();
            // nearBlendColor lies between trackParams[10] and trackParams[11] in the stream;
            // farBlendColor is not read here.
            nearBlendColor = readColor();
            trackParams[11] = readColor();
            trackParams[12] = readColor();
            trackParams[13] = readColor();
            trackParams[14] = readColor();
            fogDistance = GameCanvas.readShort();
            trackParams[2] = GameCanvas.readByte() & 0xff;
            trackParams[3] = GameCanvas.readByte() & 0xff;
            trackParams[4] = GameCanvas.readByte() & 0xff;
            trackParams[5] = GameCanvas.readShort();
            trackParams[6] = GameCanvas.readShort();
            trackParams[7] = GameCanvas.readShort();
            roadHalfWidth = GameCanvas.readShort();
            trackExtent = GameCanvas.readShort();
            activeColor = readColor();
            inactiveColor = readColor();
            byte trackFlags = (byte) (GameCanvas.readByte() & 0xff);
            // bits 4..6 of the flags byte hold the number of lanes
            laneCount = (byte) ((trackFlags & 0x70) >> 4);
            // Full road width divided by lanes, for example roadHalfWidth 300 and 3 lanes give 600
            // / 3 = 200; a laneCount of zero throws ArithmeticException, which the catch turns
            // into an early return.
            laneWidth = (roadHalfWidth << 1) / laneCount;
            peakHeight = readColor();
            fadeColor = readColor();
            trackParams[15] = readColor();
            trackParams[16] = readColor();
            // A count of zero leaves trackCheckpoints holding the previous track's array, unlike
            // decorations, which are reset to null below.
            pointCount = GameCanvas.readByte() & 0xff;
            if (pointCount != 0) {
                trackCheckpoints = new int[pointCount][2];
                for (int i = 0; i < pointCount; i++) {
                    trackCheckpoints[i][0] = GameCanvas.readShort();
                    trackCheckpoints[i][1] = GameCanvas.readShort();
                }
            }
            headerValue = GameCanvas.readShort();
            // These five values are read only to keep the stream in step and are discarded.
            GameCanvas.readShort();
            GameCanvas.readByte();
            GameCanvas.readByte();
            GameCanvas.readByte();
            decorationCount = GameCanvas.readByte() & 0xff;
            if (decorationCount != 0) {
                decorationColors = new int[decorationCount];
                decorationX = new short[decorationCount];
                decorationY = new short[decorationCount];
                for (int i = 0; i < decorationCount; i++) {
                    decorationColors[i] = readColor();
                    decorationX[i] = (short) GameCanvas.readShort();
                    decorationY[i] = (short) GameCanvas.readShort();
                }
            } else {
                // Cleared so an earlier track's decorations are not drawn for this one.
                decorationColors = null;
                decorationX = null;
                decorationY = null;
            }
            int objectCount;
            // A count of zero or less leaves the object arrays from any earlier track in place.
            if ((objectCount = GameCanvas.readShort()) > 0) {
                objectX = new int[objectCount];
                objectY = new int[objectCount];
                trackObjectFlags = new byte[objectCount];
                objectModels = new short[objectCount][];
                objectShadows = new short[objectCount][];
                for (int i = 0; i < objectCount; i++) {
                    // 255 marks a missing model or frame
                    int model = GameCanvas.readByte() & 0xff;
                    if (model == 255) {
                        model = -1;
                    }
                    int frame = GameCanvas.readByte() & 0xff;
                    if (frame == 255) {
                        frame = -1;
                    }
                    // The shift is kept signed, unlike the other bytes of the record.
                    byte shift = (byte) GameCanvas.readByte();
                    int spacing = GameCanvas.readByte() & 0xff;
                    int repeat = GameCanvas.readByte() & 0xff;
                    int shadowModel = GameCanvas.readByte() & 0xff;
                    if (shadowModel == 255) {
                        shadowModel = -1;
                    }
                    int shadowFrame = GameCanvas.readByte() & 0xff;
                    if (shadowFrame == 255) {
                        shadowFrame = -1;
                    }
                    // Only a complete model and frame pair creates an entry; otherwise the slot
                    // stays null.
                    if (model >= 0 && frame >= 0) {
                        objectModels[i] = new short[5];
                        objectModels[i][0] = (short) model;
                        objectModels[i][1] = (short) frame;
                        objectModels[i][2] = shift;
                        objectModels[i][3] = (short) spacing;
                        objectModels[i][4] = (short) repeat;
                    }
                    if (shadowModel >= 0 && shadowFrame >= 0) {
                        objectShadows[i] = new short[2];
                        objectShadows[i][0] = (short) shadowModel;
                        objectShadows[i][1] = (short) shadowFrame;
                    }
                    objectX[i] = GameCanvas.readShort();
                    objectY[i] = GameCanvas.readShort();
                    // One byte of the object record is skipped.
                    GameCanvas.readByte();
                    trackObjectFlags[i] = (byte) (GameCanvas.readByte() & 0xff);
                }
            }
            int extraCount;
            // Each index is flagged in extraModelNeeded, which must already be allocated.
            if ((extraCount = GameCanvas.readByte() & 0xff) > 0) {
                for (int i = 0; i < extraCount; i++) {
                    markExtraModel(GameCanvas.readByte() & 0xff);
                }
            }
            sequenceCount = GameCanvas.readShort();
            if (sequenceCount > 0) {
                sequenceLengths = new byte[sequenceCount];
                sequences = new short[sequenceCount][][];
                for (int seq = 0; seq < sequenceCount; seq++) {
                    sequenceLengths[seq] = (byte) (GameCanvas.readByte() & 0xff);
                    sequences[seq] = new short[sequenceLengths[seq]][];
                    for (int step = 0; step < sequenceLengths[seq]; step++) {
                        // the first value of each step is its type, which decides how many values follow
                        byte type;
                        // Types 0, 1, 2, 3, 6 and 5 carry 3, 4, 6, 4, 9 and 1 further values; any
                        // other type stores nothing and reads nothing more for that step.
                        if ((type = (byte) (GameCanvas.readByte() & 0xff)) == 0) {
                            // Type 0 is the only step whose values are unsigned bytes; the others
                            // read shorts.
                            sequences[seq][step] = new short[4];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) (GameCanvas.readByte() & 0xff);
                            sequences[seq][step][2] = (short) (GameCanvas.readByte() & 0xff);
                            sequences[seq][step][3] = (short) (GameCanvas.readByte() & 0xff);
                        } else if (type == 1) {
                            sequences[seq][step] = new short[5];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                        } else if (type == 2) {
                            sequences[seq][step] = new short[7];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                            sequences[seq][step][5] = (short) GameCanvas.readShort();
                            sequences[seq][step][6] = (short) GameCanvas.readShort();
                        } else if (type == 3) {
                            sequences[seq][step] = new short[5];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                        } else if (type == 6) {
                            sequences[seq][step] = new short[10];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                            sequences[seq][step][5] = (short) GameCanvas.readShort();
                            sequences[seq][step][6] = (short) GameCanvas.readShort();
                            sequences[seq][step][7] = (short) GameCanvas.readShort();
                            sequences[seq][step][8] = (short) GameCanvas.readShort();
                            sequences[seq][step][9] = (short) GameCanvas.readShort();
                        } else if (type == 5) {
                            sequences[seq][step] = new short[2];
                            sequences[seq][step][0] = type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                        }
                    }
                }
            }
            triggerCount = GameCanvas.readShort();
            if (triggerCount > 0) {
                triggerPositions = new int[triggerCount];
                triggerTypes = new byte[triggerCount];
                // Each trigger holds two values, both read with readColor.
                triggerValues = new int[triggerCount][2];
                for (int i = 0; i < triggerCount; i++) {
                    triggerPositions[i] = GameCanvas.readShort();
                    triggerTypes[i] = (byte) (GameCanvas.readByte() & 0xff);
                    for (int j = 0; j < 2; j++) {
                        triggerValues[i][j] = readColor();
                    }
                }
            }
            zoneCount = GameCanvas.readByte() & 0xff;
            if (zoneCount > 0) {
                zones = new int[zoneCount * 4];
                for (int i = 0; i < zoneCount; i++) {
                    // A zone is two colours followed by two unsigned bytes.
                    zones[i * 4 + 0] = readColor();
                    zones[i * 4 + 1] = readColor();
                    zones[i * 4 + 2] = GameCanvas.readByte() & 0xff;
                    zones[i * 4 + 3] = GameCanvas.readByte() & 0xff;
                }
            }
            eventCount = GameCanvas.readShort();
            if (eventCount > 0) {
                eventTypes = new byte[eventCount];
                eventValues = new short[eventCount];
                for (int i = 0; i < eventCount; i++) {
                    eventTypes[i] = (byte) (GameCanvas.readByte() & 0xff);
                    eventValues[i] = (short) GameCanvas.readShort();
                }
            }
            // segmentCount sizes every per-segment array that follows, and valuesPerSegment sets
            // how many shorts segmentTable holds per segment.
            segmentCount = GameCanvas.readShort();
            valuesPerSegment = GameCanvas.readByte() & 0xff;
            trackParams[0] = GameCanvas.readByte() & 0xff;
            trackParams[1] = GameCanvas.readByte() & 0xff;
            cameraBias = readInt();
            // The backdrop's camera target starts from the track's own bias on every load.
            cameraTarget = cameraBias;
            segmentCurves = new int[segmentCount];
            segmentHills = new int[segmentCount];
            segmentTextures = new byte[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // packed: bit 15 flag, bits 10..14 signed curve, bits 5..9 signed hill, bits 0..4 texture
                int packed = GameCanvas.readShort();
                // Worked example: packed 0xF843 gives curve bits 30, which is above 15 and so
                // becomes -2, then -6 after the times-three scaling; hill bits 2; texture 3; flag
                // 1.
                int curve = packed >> 10 & 0x1f;
                if (curve > 15) {
                    curve -= 32;
                }
                // Only the curve is scaled by 3 before toTrackUnits; the hill is converted
                // unscaled.
                segmentCurves[i] = GameCanvas.toTrackUnits(curve * 3);
                int hill = packed >> 5 & 0x1f;
                if (hill > 15) {
                    hill -= 32;
                }
                segmentHills[i] = GameCanvas.toTrackUnits(hill);
                segmentTextures[i] = (byte) (packed & 0x1f);
                segmentFlags[i] = (byte) (packed >> 15 & 1);
            }
            segmentValues = new int[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentValues[i] = GameCanvas.readByte() & 0xff;
            }
            segmentLeftOuter = new byte[segmentCount];
            segmentLeftInner = new byte[segmentCount];
            segmentRightInner = new byte[segmentCount];
            segmentRightOuter = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                // Four 4-bit fields, high nibble first: 0x1234 gives left outer 1, left inner 2,
                // right inner 3, right outer 4.
                int packed = GameCanvas.readShort();
                segmentLeftOuter[i] = (byte) (packed >> 12 & 0xf);
                segmentLeftInner[i] = (byte) (packed >> 8 & 0xf);
                segmentRightInner[i] = (byte) (packed >> 4 & 0xf);
                segmentRightOuter[i] = (byte) (packed & 0xf);
            }
            int tableSize = segmentCount * valuesPerSegment;
            // Read as one flat run of segmentCount * valuesPerSegment shorts.
            segmentTable = new short[tableSize];
            for (int i = 0; i < tableSize; i++) {
                segmentTable[i] = (short) GameCanvas.readShort();
            }
            segmentOffsets = new int[segmentCount][2];
            for (int i = 0; i < segmentCount; i++) {
                // The first offset of each pair is negated as it is stored; the second is kept as
                // read.
                segmentOffsets[i][0] = GameCanvas.readShort() * -1;
                segmentOffsets[i][1] = GameCanvas.readShort();
            }
            segmentMarks = new byte[segmentCount];
            for (int i = 0; i < segmentCount; i++) {
                segmentMarks[i] = (byte) (GameCanvas.readByte() & 0xff);
            }
            int changeCount = GameCanvas.readShort();
            // The array length comes straight from the stream, so a count of zero leaves
            // laneChanges empty.
            laneChanges = new int[changeCount][];
            for (int i = 0; i < changeCount; i++) {
                laneChanges[i] = new int[3];
                laneChanges[i][0] = GameCanvas.readShort();
                laneChanges[i][1] = GameCanvas.readByte() & 0xff;
                laneChanges[i][2] = GameCanvas.readByte() & 0xff;
            }
            trackViewDistance = GameCanvas.readShort();
            viewHeight = GameCanvas.readShort();
            horizonY = GameCanvas.readShort();
            pitStopSegment = GameCanvas.readShort();
            pitLaneLateral = GameCanvas.readShort();
            pitEntrySegment = GameCanvas.readShort();
            // A stored 1 gives direction -1; any other byte gives 1.
            pitSide = (GameCanvas.readByte() & 0xff) == 1 ? -1 : 1;
            skylineModel = GameCanvas.readByte() & 0xff;
            skylineFrame = GameCanvas.readByte() & 0xff;
            baseTimeLimit = readInt();
            // The time limit is reset to the base value on each load.
            timeLimit = baseTimeLimit;
            // The track stream is closed before the scene-model resource is opened for the
            // background model.
            GameCanvas.closePack();
            GameCanvas.openPack("/6");
            loadSceneModel(skylineModel, false);
            GameCanvas.closePack();
            int[] bounds = new int[4];
            // getBounds fills bounds so that entries 2 and 0 give the width and entries 3 and 1
            // the height.
            layers[skylineModel].sheet.getFrameBounds(bounds, skylineFrame, 0, 0, 0);
            skylineWidth = bounds[2] - bounds[0];
            skylineHeight = bounds[3] - bounds[1];
            // Integer division: a width of 1080 gives a step of 3, and any width under 360 gives
            // 0.
            skylineStep = skylineWidth / 360;
            return;
        } catch (Exception e) {
            new StringBuffer().append(e).append(": loadTrack(").append(track).append(")");
            return;
        }
    }

    // Builds the lane position for every segment, easing between the lane changes
    private static void buildIdealLine() {
        int change = 0;
        int length = laneChanges.length;
        int laneSize = (roadHalfWidth << 1) / laneCount;
        int segment = 0;
        idealLine = new int[segmentCount][];
        while (change < length) {
            // Lane centre from the road's left edge: with roadHalfWidth 300 and laneSize 200, lane
            // 0 gives -200, lane 1 gives 0 and lane 2 gives 200.
            int x = -roadHalfWidth + (laneSize >> 1) + laneSize * laneChanges[change][1];
            int next = change + 1;
            // Consecutive changes to the same lane are merged; the segments up to each one get the
            // same constant x, and change advances through the run.
            for (; next < length && laneChanges[change][1] == laneChanges[next][1]; change = next, next++) {
                for (; segment <= laneChanges[next][0]; segment++) {
                    idealLine[segment] = new int[2];
                    idealLine[segment][0] = x;
                    idealLine[segment][1] = Integer.MAX_VALUE;
                }
            }
            if (next < length) {
                int nextX = -roadHalfWidth + (laneSize >> 1) + laneSize * laneChanges[next][1];
                // Per-segment step, with toFixed and fromFixed around the division: x -200 to
                // nextX 0 over changes at segments 10 and 20 gives 200 / 10 = 20.
                int step = GameCanvas.fromFixed(GameCanvas.toFixed(nextX - x) / (laneChanges[next][0] - laneChanges[change][0]));
                int lineX = x + step;
                // Each filled segment moves one more step, so in the example the segments after 10
                // get -180, -160 and so on, reaching 0 at segment 20.
                while (segment <= laneChanges[next][0]) {
                    idealLine[segment] = new int[2];
                    idealLine[segment][0] = lineX;
                    // MAX_VALUE is the no-marker value; the curve pass below overwrites it where
                    // needed.
                    idealLine[segment][1] = Integer.MAX_VALUE;
                    segment++;
                    lineX += step;
                }
                change = next;
                continue;
            }
            int step;
            int lineX;
            // the last change wraps around to the first one
            if (laneChanges[change][1] != laneChanges[0][1]) {
                int firstX = -roadHalfWidth + (laneSize >> 1) + laneSize * laneChanges[0][1];
                step = GameCanvas.fromFixed(GameCanvas.toFixed(firstX - x) / (laneChanges[0][0] + segmentCount - laneChanges[change][0]));
                lineX = x + step;
            } else {
                lineX = x;
                step = 0;
            }
            while (segment < segmentCount) {
                idealLine[segment] = new int[2];
                idealLine[segment][0] = lineX;
                idealLine[segment][1] = Integer.MAX_VALUE;
                segment++;
                lineX += step;
            }
            // next equals length here, so this ends the outer loop.
            change = next;
        }
        // mark the two segments placed five and six before the start of each curve
        for (int i = 0; i < segmentCount; i++) {
            if (segmentCurves[i] != 0) {
                int back = 2;
                while (back > 0) {
                    back--;
                    // The marker is the current value of Config.curveSign at the time this runs.
                    idealLine[(i - 5 - back + segmentCount) % segmentCount][1] = Config.curveSign;
                }
                // Skips to the end of the curve so only the curve's first segment triggers marks;
                // i-- undoes the overshoot and the for loop's increment then moves past the first
                // straight segment.
                while (i < segmentCount && segmentCurves[i++] != 0) {}
                i--;
            }
        }
    }

    /**
     * With load false, this flags every object model and shadow model in modelNeeded; with load
     * true, it attaches each object's frame and processes the shadow sheets, so every referenced
     * entry of sceneModels must already be loaded.
     */
    private static void prepareObjectModels(boolean load) {
        if (objectModels == null) {
            return;
        }
        for (int i = 0; i < objectModels.length; i++) {
            if (objectModels[i] != null) {
                short model = objectModels[i][0];
                short frame = objectModels[i][1];
                if (load) {
                    // Objects are attached under ids counting up from 95 in object order, so the
                    // same object index always gets the same id.
                    cacheFrame(95 + i, model, layers[model].sheet.getAnimationFrame(frame, 0));
                } else {
                    markModel(model);
                }
                short shadowModel;
                // Shadow models are marked only on the non-loading pass.
                if (objectShadows[i] != null && (shadowModel = objectShadows[i][0]) >= 0 && !load) {
                    markModel(shadowModel);
                }
            }
        }
        if (load) {
            for (int i = 0; i < objectModels.length; i++) {
                Sprite sprite;
                // Only shadow sheets whose buffer is still non-null are run and committed.
                if (objectShadows[i] != null && (sprite = layers[objectShadows[i][0]]).sheet.buffer != null) {
                    sprite.sheet.buildCache(0, 0, -1, -1);
                    sprite.sheet.commit();
                }
            }
        }
        // GameCanvas.collectGarbage runs after either pass.
        GameCanvas.collectGarbage();
    }

    /**
     * Copies the 64x16 gradient into gradientPixels, drops the source image, then builds the strip
     * images with trackParams[6] as the far limit, trackParams[7] as the near limit and
     * trackParams[5] as the divisor.
     */
    private static void buildRoadStrips(int index) throws Exception {
        readImageRegion(frames[index], gradientBuffer, 0, 64, 0, 0, 64, 16);
        frames[index] = null;
        GameCanvas.collectGarbage();
        createStripImages(gradientBuffer, frameSets[index], 50, 1800, nearBlendColor, farBlendColor, trackParams[6], trackParams[7], trackParams[5]);
    }

    // One image per strip width, tinted towards the near or far colour outside the given limits
    private static void createStripImages(int[] source, Image[] images, int minWidth, int maxWidth, int nearColor, int farColor, int farLimit, int nearLimit, int divisor) {
        int index = 0;
        // Widths run 50, 58, ... 1794 for the arguments buildRoadStrips passes, which is 219
        // images, so images needs at least 219 slots and lineBuffer at least 1794 ints.
        for (int width = minWidth; width <= maxWidth; width += 8) {
            int amount = 0;
            int color = 0;
            if (width >= nearLimit) {
                // Near tint grows with width on a 0..256 scale: nearLimit 1000, maxWidth 1800 and
                // width 1400 give (400 << 8) / 800 = 128, an even mix.
                amount = (width - nearLimit << 8) / (maxWidth - nearLimit);
                color = nearColor;
            } else if (width <= farLimit) {
                // Both sides of the division are negative, so the weight is positive: farLimit 200
                // and minWidth 50 give 256 at width 50 and 128 at width 125; widths between the
                // limits keep weight 0 and stay untinted.
                amount = (width - farLimit << 8) / (minWidth - farLimit);
                color = farColor;
            }
            int scale = 256000 / width;
            // Selects the source row: with divisor 100, width 1000 gives scale 256 and 256 * 15 /
            // 100 = 38, which is row 6.
            int row = scale * 15 / divisor % 16;
            fillStripRow(source, lineBuffer, width, row, 1, color, amount);
            // lineBuffer is refilled for every width, holding one row of the current width.
            images[index++] = Image.createRGBImage(lineBuffer, width, 1, false);
        }
    }

    // Stretches rows of the 64x16 source to the given width, mirrored around the centre
    private static void fillStripRow(int[] source, int[] target, int width, int startRow, int rows, int color, int amount) {
        // An 8.8 fixed-point step chosen so that half the width walks 64 source pixels: width 64
        // gives 512, two source pixels per target pixel.
        int step = 32768 / width;
        for (int row = 0; row < rows; row++) {
            int sourceRow;
            // Wraps the row into 0..15 by repeated subtraction.
            for (sourceRow = startRow + row; sourceRow >= 16; sourceRow -= 16) {}
            int position = 64 * sourceRow << 8;
            int targetOffset = row * width;
            for (int x = 0; x < width >> 1; x++) {
                int pixel = source[position >> 8];
                // Interpolates towards the next pixel using the fractional byte, except at the
                // last pixel of a source row, so colours never blend across rows.
                if (((position >> 8) + 1) % 64 != 0) {
                    int nextPixel = source[(position >> 8) + 1];
                    pixel = blendColor(nextPixel, pixel, position & 0xff);
                }
                // The tint weight is applied after interpolation; weight 0 leaves the pixel
                // unchanged.
                int blended = blendColor(color, pixel, amount);
                target[targetOffset + x] = blended;
                // Each result is written at x and at its mirror, so only half the row is computed.
                target[targetOffset + (width - x - 1)] = blended;
                position += step;
            }
        }
    }

    // Mixes two colours channel by channel into an opaque colour; weight 256 gives the first one
    private static int blendColor(int first, int second, int weight) {
        int redMask = 16711680;
        int alphaMask = -16777216;
        // Weights are clamped: 0 or less returns second, 256 or more returns first.
        if (weight <= 0) {
            return second;
        }
        if (weight >= 256) {
            return first;
        }
        // The products can overflow int, but only bits 16..23 of the shifted sum are kept, so the
        // channel still comes out right; for example 0xFF0000 and 0x0000FF at weight 128 give
        // 0xFF7F007F.
        int red = alphaMask | (first & redMask) * weight + (second & redMask) * (256 - weight) >> 8 & redMask;
        int greenMask = redMask >> 8;
        int redGreen = red | (first & greenMask) * weight + (second & greenMask) * (256 - weight) >> 8 & greenMask;
        return redGreen | (first & 0xff) * weight + (second & 0xff) * (256 - weight) >> 8 & 0xff;
    }

    private static void markModel(int index) {
        neededModels[index] = true;
    }

    /**
     * Reads model index from the currently open resource; when remap is set, runs runEncoded on
     * each of the sheet's hudSlots slots with first and second, then commits once.
     */
    private static Sprite loadModel(int index, boolean remap, int first, int second) throws Exception {
        Sprite sprite = new Sprite();
        sprite.loadData(GameCanvas.readPackEntry(index), 0);
        if (remap) {
            for (int slot = 0; slot < sprite.sheet.paletteCount; slot++) {
                sprite.sheet.buildCache(slot, first, second, -1);
            }
            sprite.sheet.commit();
        }
        return sprite;
    }

    private static void loadSceneModel(int index, boolean remap) throws Exception {
        // The caller must have opened the resource holding scene models, as loadTrack does before
        // loading the background model.
        layers[index] = loadModel(index, remap, 0, -1);
    }

    private static void unloadSceneModel(int index) {
        layers[index] = null;
    }

    /**
     * Drops the race references, including the car at selectedCar, so selectedCar must still match
     * the car that was loaded; then calls GameCanvas.collectGarbage.
     */
    private static void releaseRaceAssets() {
        actionWidgets[2] = null;
        layers[35] = null;
        layers[36] = null;
        otherLayers[selectedCarModel] = null;
        raceImage = null;
        GameCanvas.collectGarbage();
    }

    private static void markExtraModel(int index) {
        neededExtraModels[index] = true;
    }

    private static void loadCar(int index, boolean remap) throws Exception {
        // Car models are read from whichever resource is open; loadRaceAssets opens its car
        // resource first.
        otherLayers[index] = loadModel(index, remap, 0, -1);
    }

    private static void unloadCar(int index) {
        otherLayers[index] = null;
    }

    // Drops the "/8" model that track selection loaded with loadCar(trackVariant, true).
    private static void unloadStage() {
        unloadCar(trackVariant);
        GameCanvas.collectGarbage();
    }

    /**
     * Loads race assets from four resources in turn, in this fixed order, ending the car load with
     * selectedCar remapped.
     */
    private static void loadRaceAssets() throws Exception {
        GameCanvas.openPack("/4");
        // The old sprite reference is dropped and flush called before the replacement is loaded
        // into the same slot.
        actionWidgets[1] = null;
        GameCanvas.collectGarbage();
        loadSprite(4, 1);
        // The animation and encoded run are applied right after loading, before loadHudData reads
        // the next data from the same stream.
        actionWidgets[1].sheet.setPalette(1);
        actionWidgets[1].sheet.buildCache(1, 0, -1, -1);
        loadSprite(5, 2);
        GameCanvas.closePack();
        GameCanvas.openPack("/6");
        loadSceneModel(35, false);
        // The shared sheet runs once, then the frame settings are applied on top of it.
        layers[35].sheet.buildCache(0, 0, -1, -1);
        layers[35].cacheFrameModules(1, 30);
        layers[35].cacheFrameModules(1, 32);
        layers[35].cacheFrameModules(1, 33);
        GameCanvas.closePack();
        GameCanvas.openPack("/7");
        buttonImage = loadImage(22);
        GameCanvas.openPack("/8");
        loadCar(selectedCarModel, true);
        GameCanvas.closePack();
    }

    // ---- from GameRenderer.4.java ----
/*
 * Drives a staged loading sequence for a game screen. Each runStep call performs one step chosen
 * by the shared state counter, opening and closing resource packs around the images, sprite
 * models, texts and sounds it stores in static fields. Later steps rely on earlier ones: steps 27
 * and 28 set frames on models loaded in steps 9 and 11, so the counter must advance in order from
 * 1. Text setup combines two packs: buildTexts copies chosen messages into cachedTexts, then
 * fillMissingTexts fills every empty slot from the pack opened by loadResource. unloadAll drops
 * most of what the sequence loaded and resets the flags.
 */

    static int[] bufferIndex = null;
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static byte[] trackUnlocked;
    static byte[] modeUnlocked;
    static int unlockedTrack;
    static int[][] levelStats;
    static int raceMusic = -1;
    */
    static long menuMusicDelay;
    static boolean menuMusicStarted;
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static boolean menuMusicEnded;
    */
    private static int inputValue;
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static byte[] languageCodes;
    static String textPackPath;
    static int previousState;
    static int resumeState;
    static boolean stateChanged;
    static int frame;
    static int frameTimeStep;
    static int languageIndex;
    static Image logoImage;
    static Image iconImage;
    static Image tempImage;
    static Image bannerTile;
    */
    static Image gradientImage;
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static int[] gradientPixels;
    static Image backdrop;
    static String infoTextA;
    static String infoTextB;
    static String tipTextA;
    */
    /**
     * -1 means nothing has been picked yet. Step 1 stores a random sheet index here, and each new
     * pick must differ from this value and from tipIndexB.
    static int tipIndexA = -1;
     */
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static int tipIndexB = -1;
    static int drivingMode;
    static int[] hudBounds;
    static StringBuffer textBuffer = new StringBuffer();
    static int rankRowX;
    static int playerRankRowX;
    static int animFrame;
    static int flagOffset;
    static int finishTimer;
    static int cursorX;
    static int cursorY;
    static int[][][] frameData;
    static String[] carIdNames;
    */
    /**
     * Indexed by the model id passed to loadCarModel, so layers[41] and layers[36] only hold
     * models after steps 9 and 11 have run.
    static Sprite[] layers;
     */
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static Sprite[] otherLayers;
    static Image tempBanner;
    */
    /**
     * Three slots used by steps 17 to 19. In the release methods a slot is nulled and memory is
     * freed before its replacement sprite loads.
    static Sprite[] actionWidgets;
     */
    /**
     * Current runStep step. Values with no case, such as 10 and 15, only advance the counter, and
     * 29 is the final step.
    static int state;
     */
    /**
     * Row counter for step 4. Step 3 resets it, and it counts the 12 rows of levelStats loaded one
     * per call.
    static int subIndex;
     */
    /**
     * Holds 93 text slots. buildTexts fills some of them and fillMissingTexts fills every slot
     * left null.
    static String[] cachedTexts;
     */
    static String version;
    /* Declared again in GameRenderer.4.java; the one declaration is kept elsewhere in this class:
    static int fogColor;
    */

    // Runs one loading step per call; returns true once all steps are done.
    private static boolean runStep() throws Exception {
        GameCanvas.collectGarbage();
        switch (state) {
            case 1: {
                cachedTexts = new String[93];
                buildTexts();
                loadResource();
                fillMissingTexts();
                int choice;
                // Keeps drawing until the index differs from both tipIndexA and tipIndexB.
                // At least one other sheet index must exist, or the loop never ends.
                for (choice = GameCanvas.randomRange(0, ScreenLayout.tipTextIds.length); choice == tipIndexA || choice == tipIndexB; choice = GameCanvas.randomRange(0, ScreenLayout.tipTextIds.length)) {}
                tipIndexA = choice;
                tipTextA = GameCanvas.getString(ScreenLayout.tipTextIds[tipIndexA]);
                infoTextA = GameCanvas.getString(237);
                infoTextB = GameCanvas.getString(147);
                // Passing false keeps the full names, including any text before a dot.
                buildLabels(false);
                break;
            }
            case 2:
                saveState();
                break;
            case 3:
                GameCanvas.openPack("/2");
                subIndex = 0;
                levelStats = new int[12][3];
                break;
            case 4:
                if (subIndex < 12) {
                    loadRatios(subIndex);
                    // Decrementing here cancels the state++ below, so step 4 repeats. Calls with
                    // subIndex 0 to 11 load one row each, and the 13th call closes the pack and
                    // moves on.
                    state--;
                    subIndex++;
                    break;
                }
                GameCanvas.closePack();
                break;
            case 5:
                GameCanvas.openPack("/7");
                break;
            case 6:
                logoImage = loadImage(18);
                buttonImage = loadImage(19);
                splashImage = loadImage(24);
                break;
            case 7:
                for (int i = 0; i < 9; i++) {
                    loadTrackMap(i);
                }
                break;
            case 8:
                GameCanvas.openPack("/6");
                break;
            case 9:
                loadSceneModel(41, true);
                break;
            case 11:
                loadSceneModel(36, false);
                break;
            case 12:
                loadSceneModel(20, true);
                break;
            case 13:
                loadSceneModel(19, true);
                // Only at resumeState 34 is model 5 built from a "/7" image. For that, "/6" is closed
                // and "/7" opened, so step 14 then closes "/7" rather than "/6". The backdrop is
                // reloaded only if it is missing.
                if (resumeState == 34) {
                    layers[5] = loadModel(5, false, 0, -1);
                    GameCanvas.closePack();
                    GameCanvas.openPack("/7");
                    tempBanner = loadImage(15);
                    layers[5].buildImages(tempBanner);
                    // Clears the field once the layer is built, so it holds no image reference
                    // between steps.
                    tempBanner = null;
                    if (backdrop == null) {
                        splashImage = loadImage(24);
                    }
                    bannerTile = loadImage(23);
                }
                break;
            case 14:
                GameCanvas.closePack();
                break;
            case 16:
                GameCanvas.openPack("/4");
                break;
            case 17:
                reloadFont0();
                cacheFontPalette(0, 2);
                cacheFontPalette(0, 4);
                cacheFontPalette(0, 3);
                cacheFontPalette(0, 5);
                cacheFontPalette(0, 1);
                cacheFontPalette(0, 0);
                break;
            case 18:
                // Drops and reloads slot 1's sprite before its modules are prepared below.
                reloadFont1();
                cacheFontPalette(1, 1);
                cacheFontPalette(1, 0);
                cacheFontPalette(1, 2);
                cacheFontPalette(1, 3);
                cacheFontPalette(1, 4);
                break;
            case 19:
                reloadFont2();
                cacheFontPalette(2, 0);
                break;
            case 20:
                GameCanvas.closePack();
                break;
            case 21:
                GameCanvas.openPack("/6");
                loadSceneModel(42, false);
                // Model 42 comes from "/6" but its images come from "/7". That pack is left open
                // here, and no closePack follows until step 24.
                GameCanvas.closePack();
                GameCanvas.openPack("/7");
                tempImage = loadImage(21);
                layers[42].buildImages(tempImage);
                layers[42].sheet.buildCache(0, 0, -1, -1);
                tempImage = null;
                break;
            case 22:
                gradientPixels = new int[112];
                for (int index = 111; index >= 0; index--) {
                    // Alpha ramps from transparent at the top row to near opaque at the bottom.
                    // For index 111: 28416/112 = 253, and 255*253 >> 8 = 252. Index 0 gives 0.
                    int alpha = 255 * ((index << 8) / 112) >> 8 << 24;
                    gradientPixels[index] = 0x798597 | alpha;
                }
                // Every pixel has the same RGB and differs only in alpha. The strip is 1 pixel
                // wide and 112 tall, with alpha processing on.
                gradientImage = Image.createRGBImage(gradientPixels, 1, 112, true);
                gradientPixels = null;
                GameCanvas.collectGarbage();
                break;
            case 23:
                SoundEngine.loadTrack("/5", 9);
                SoundEngine.loadTrack("/5", 13);
                SoundEngine.loadTrack("/5", 14);
                // Java evaluates arguments left to right, so entrySize is read after readEntry(14)
                // has run.
                SoundEngine.setTrackData(GameCanvas.readPackEntry(14), GameCanvas.lastEntryType, 17);
                SoundEngine.loadTrack("/5", 11);
                SoundEngine.loadTrack("/5", 12);
                break;
            case 24:
                SoundEngine.queueLoad(1, 13, 7);
                SoundEngine.queueLoad(1, 14, 0);
                SoundEngine.queueLoad(1, 17, 0);
                GameCanvas.closePack();
                // Runs after all tracks from step 23 and the queued loads above are in place.
                applySoundVolume();
                break;
            case 25:
                infoTextB = GameCanvas.getString(147);
                break;
            case 26:
                hudBounds = new int[4];
                break;
            case 27:
                for (int index = 0; index < 3; index++) {
                    // playerCarTable rows are 13 ints long, and column 2 of each of the first three
                    // rows becomes a frame for frame set 0 of layers[41].
                    layers[41].cacheFrameModules(0, Config.playerCarTable[index * 13 + 2]);
                }
                break;
            case 28:
                for (int index = 0; index < 9; index++) {
                    int value = Config.trackTable[index * 9 + 4];
                    int frameSet = 0;
                    // Units whose trackUnlocked byte is 0 use frame set 1, the others set 0. The frame
                    // value is column 4 of each 9-int trackTable row.
                    if (trackUnlocked[index] == 0) {
                        frameSet = 1;
                    }
                    layers[36].cacheFrameModules(frameSet, value);
                }
                break;
            case 29:
                otherLayers[inputValue] = null;
                // Returns without reaching state++, so later calls stay at step 29 and keep
                // returning true.
                return true;
            default:
                break;
        }
        state++;
        return false;
    }

    private static void loadResource() throws Exception {
        // The texts read later in step 1, after buildTexts, come from this driver pack.
        GameCanvas.loadTextPack(textPackPath, 0);
        GameCanvas.closePack();
    }

    private static void buildLabels(boolean stripPrefix) {
        carIdNames = new String[23];
        // Each driverTable row is 9 ints long, and column 0 is a message id. Slot 22 takes
        // playerCarTable[26], which is column 0 of row 2 of the 13-int rows.
        for (int index = 0; index < 22; index++) {
            carIdNames[index] = GameCanvas.getString(Config.driverTable[index * 9 + 0]);
            int dot;
            // 46 is '.'. With stripPrefix, "X.Y" becomes "Y", and names without a dot stay whole.
            if (stripPrefix && (dot = carIdNames[index].indexOf(46)) >= 0) {
                carIdNames[index] = carIdNames[index].substring(dot + 1);
            }
        }
        for (int index = 0; index < 1; index++) {
            carIdNames[22] = GameCanvas.getString(Config.playerCarTable[26]);
            int dot;
            if (stripPrefix && (dot = carIdNames[22].indexOf(46)) >= 0) {
                carIdNames[22] = carIdNames[22].substring(dot + 1);
            }
        }
    }

    private static void buildTexts() {
        byte code;
        // Uses the selected row's code only when it equals 2; otherwise it falls back to languageCodes[0].
        if ((code = languageCodes[languageIndex]) != 2) {
            code = languageCodes[0];
        }
        GameCanvas.loadTextPack(new StringBuffer().append("/").append(GameCanvas.languageCode(code)).toString(), 0);
        // Slot n always gets message n+25, so slot 8 gets 33. Skipped slots stay null for
        // fillMissingTexts.
        cachedTexts[8] = GameCanvas.getString(33);
        cachedTexts[9] = GameCanvas.getString(34);
        cachedTexts[11] = GameCanvas.getString(36);
        cachedTexts[13] = GameCanvas.getString(38);
        cachedTexts[15] = GameCanvas.getString(40);
        for (int index = 0; index < 5; index++) {
            cachedTexts[17 + index] = GameCanvas.getString(42 + index);
        }
        for (int index = 0; index < 3; index++) {
            cachedTexts[23 + index] = GameCanvas.getString(48 + index);
        }
        cachedTexts[27] = GameCanvas.getString(52);
        cachedTexts[28] = GameCanvas.getString(53);
        cachedTexts[30] = GameCanvas.getString(55);
        cachedTexts[32] = GameCanvas.getString(57);
        cachedTexts[34] = GameCanvas.getString(59);
        cachedTexts[32] = GameCanvas.getString(57);
        cachedTexts[34] = GameCanvas.getString(59);
        cachedTexts[36] = GameCanvas.getString(61);
        cachedTexts[38] = GameCanvas.getString(63);
        cachedTexts[40] = GameCanvas.getString(65);
        for (int index = 0; index < 20; index++) {
            cachedTexts[42 + index] = GameCanvas.getString(67 + index);
        }
        cachedTexts[63] = GameCanvas.getString(88);
        for (int index = 0; index < 28; index++) {
            cachedTexts[65 + index] = GameCanvas.getString(90 + index);
        }
        GameCanvas.closePack();
        // The strings already copied into cachedTexts remain usable after the texts are released.
        GameCanvas.releaseTexts();
    }

    private static void fillMissingTexts() {
        // msgId equals index+29 until slot 3. It is not advanced for the fixed slots 3 to 6, so
        // from slot 7 on it equals index+25, the same numbering as buildTexts. For example, slot 7
        // reads 32 and slot 8 would read 33.
        int msgId = 29;
        for (int index = 0; index < 93; index++) {
            if (cachedTexts[index] == null) {
                switch (index) {
                    case 1: {
                        version = ((MIDlet) GloftFFER.instance).getAppProperty("MIDlet-Version");
                        // Falls back to "0.0.0" when the property is missing or empty.
                        if (version == null || version.length() == 0) {
                            version = "0.0.0";
                        }
                        // The shared buffer is cleared first because it may still hold earlier
                        // text.
                        textBuffer.delete(0, textBuffer.length());
                        textBuffer.append(GameCanvas.getString(msgId));
                        textBuffer.append(' ');
                        textBuffer.append(version);
                        // The result is message 30, a space, then the version string.
                        cachedTexts[index] = textBuffer.toString();
                        break;
                    }
                    // Fixed texts skip the message id counter.
                    case 3:
                        cachedTexts[index] = "WWW.ACMEPLAY.EXAMPLE";
                        continue;
                    case 4:
                        cachedTexts[index] = "SUPPORT@ACMEPLAY.EXAMPLE";
                        continue;
                    case 5:
                        cachedTexts[index] = "\u00a9 2008 ACMEPLAY. ALL RIGHTS RESERVED. ACMEPLAY AND THE ACMEPLAY LOGO ARE TRADEMARKS OF ACMEPLAY IN THE US AND/OR OTHER COUNTRIES.";
                        continue;
                    case 6:
                        cachedTexts[index] = "PRODUCED UNDER LICENSE OF FERRARI SPA. FERRARI, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF FERRARI SPA. THE BODY DESIGNS OF THE FERRARI CARS ARE PROTECTED AS FERRARI PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.";
                        continue;
                    default:
                        cachedTexts[index] = GameCanvas.getString(msgId);
                        break;
                }
            }
            msgId++;
        }
    }

    private static void reloadFont0() throws Exception {
        actionWidgets[0] = null;
        GameCanvas.collectGarbage();
        loadSprite(3, 0);
    }

    private static void reloadFont1() throws Exception {
        actionWidgets[1] = null;
        GameCanvas.collectGarbage();
        loadSprite(4, 1);
    }

    private static void reloadFont2() throws Exception {
        actionWidgets[2] = null;
        GameCanvas.collectGarbage();
        loadSprite(5, 2);
    }

    /**
     * The slot must already hold a sprite. The module is loaded first and then its cache is built
     * for that same module.
     */
    private static void cacheFontPalette(int widget, int palette) {
        actionWidgets[widget].sheet.setPalette(palette);
        actionWidgets[widget].sheet.buildCache(palette, 0, -1, -1);
    }

    private static void unloadAll() throws Exception {
        // Models 35 and 36 stay loaded; every other id from 0 to 42 is cleared.
        for (int index = 0; index < 43; index++) {
            if (index != 36 && index != 35) {
                unloadSceneModel(index);
            }
        }
        // Playback is stopped before any track is unloaded.
        SoundEngine.stopAll();
        SoundEngine.unloadTrack(9);
        SoundEngine.unloadTrack(13);
        SoundEngine.unloadTrack(14);
        SoundEngine.unloadTrack(11);
        SoundEngine.unloadTrack(12);
        SoundEngine.unloadTrack(17);
        bufferIndex = null;
        frameData = null;
        GameCanvas.releaseTexts();
        version = null;
        splashImage = null;
        logoImage = null;
        buttonImage = null;
        levelStats = null;
        hudBounds = null;
        gradientImage = null;
        carIdNames = null;
        cachedTexts = null;
        // Resets the flags and timer so a later load starts from a clean status.
        menuMusicStarted = false;
        menuMusicEnded = false;
        menuMusicDelay = 0L;
        GameCanvas.collectGarbage();
    }

    // ---- from GameRenderer.5.java ----
/*
 * Loads a race in steps and tears it down again. advanceState is called repeatedly and runs one
 * step per call, chosen by the static state counter, and returns true once the final step has run.
 * Steps share static fields and often open a resource pack in one step and close it in a later
 * one, so they must run in order. Some steps decrement state so that the same step repeats while
 * subIndex walks a list. releaseResources nulls the same fields and unloads the sounds, while
 * shake and updateShake drive a decaying, alternating camera offset with optional vibration and
 * sound.
 */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int[] pixelBuffer = null;
    static boolean isSingleRace;
    static byte[] modeUnlocked;
    static MusicPlayer musicPlayer;
    */
    /**
     * Music track picked on the previous load; -1 matches no track, so the first pick is always
     * accepted, and releaseResources keeps it so the next load avoids the same track.
    static int raceMusic = -1;
     */
    /**
     * When false, shake still moves the camera but skips GameCanvas.vibrate.
    static boolean vibrationEnabled = true;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int nextState;
    static String textPackPath;
    static int resumeState;
    static int counter2;
    static boolean dirty;
    static int coinCount;
    static int frame;
    static int frameTimeStep;
    static int languageIndex;
    static int countdown3;
    */
    /**
     * Index 0 selects the player's playerCarTable row (step 11) and index 1 is the track that step 3
     * loads for a single race.
    static byte[] carSettings;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int drivingMode;
    static int bestLap2;
    static int[] hudBounds;
    static int[][] mapMarkers;
    static int menuScroll;
    static int bottomPanelY;
    static int rankRowX;
    static int flagOffset;
    static int finishTimer;
    */
    /**
     * When true, shake also plays a sound through musicPlayer.playShakeSound.
    static boolean audioOn;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int singleRaceCar;
    static int singleRaceMode;
    static int singleRaceTrack;
    static int singleRaceLaps;
    static String[] carIdNames;
    static int revealedRows;
    static int championshipCar;
    static int championshipMode;
    static int championshipRace;
    static int championshipPlace;
    static Sprite[] layers;
    static Image tempBanner;
    static Image modeImage;
    static Image footerImage;
    static int[][][] frameBounds;
    static Image[][][] tileImages;
    static int[][] animFrames;
    static int[] enemyX;
    static int[] rotatedWheel;
    static Sprite hudLayer;
    */
    /**
     * Current loading step for advanceState; steps that repeat decrement it before the shared
     * increment at the end.
    static int state;
     */
    /**
     * Cursor shared by the repeating steps (6, 7, 14, 27); each step that starts a walk resets it
     * to 0 first.
    static int subIndex;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int carType;
    */
    /**
     * Race settings read by index: 8 is a percent threshold for weather, and pairs 0/1, 9/10,
     * 11/12, 13/14 and 15/16 give the variant-0 and variant-1 values chosen in step 5.
    static int[] trackParams;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int[] gradientBuffer;
    static Image[] frames;
    static int borderColor;
    static int fogColor;
    static Image[][] frameSets;
    static int fadeColor;
    */
    /**
     * Divisor applied to glyph image widths in step 8, so it must be nonzero before that step
     * runs.
    static byte scale;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static short[] charWidths;
    static int[] sinTable;
    static int[] cosTable;
    static byte[] mapLayerA;
    static byte[] mapLayerB;
    static byte[] groupSizes;
    static short[][][] collisionMap;
    static int[] objectScale;
    static int[][] objectColors;
    static byte[] flagBytes;
    static int[][] wallLaterals;
    static short[][] glyphTable;
    static short[][] glyphCache;
    static int[] damageA;
    static int[] damageB;
    static byte[] tileFlags;
    static byte[] itemTypes;
    static short[] itemValues;
    static short[] segmentCommands;
    static byte[] decodeBuf;
    static int[] hpBars;
    static int[] savedSegmentIndex;
    static int[] baseXs;
    static int[] depths;
    static int[] originXs;
    static int[] savedSlope;
    static int[] savedHeightSlope;
    static int[] savedCurve;
    static int[] savedScale;
    static int[] savedClipRight;
    static int[] itemPosX;
    static int[] itemSizes;
    static short[] segmentCounts;
    static Racer[][] segmentObjects;
    static int[] prevScaleX;
    static int[] savedSection;
    static int[] savedNextSection;
    static int[] screenX;
    static int[] screenY;
    static int[] screenScale;
    static int[] statG;
    static short[] shortA;
    static short[] shortB;
    static int skylineModel;
    static Image trackBackdrop;
    static int imageHeight;
    static int imageWidth;
    static int imageChunk;
    static int frameStep;
    static int labelLayer;
    static int startMode;
    private static String currentCarName;
    static Racer player;
    static Racer[] actors;
    static Racer[] cars;
    */
    /**
     * Loading variant, 0 or 1, rolled in step 3; it picks config entries in step 5 and gates the
     * mode image (steps 9 and 17) and initSprites (step 30).
    static int weather;
     */
    static String popupText;
    /**
     * Sized 43 and 29 in step 1; step 14 loads one car model for each true entry of neededModels
     * and steps 27–28 handle each true entry of neededExtraModels, after which steps 31 and 29 null
     * them.
    static boolean[] neededModels = null;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static boolean[] neededExtraModels = null;
    */
    /**
     * shakeTime counts down from shakeAmp, so the ratio shakeTime/shakeAmp gives the fraction of
     * the shake left, and shakeSign flips on every update.
    static int shakeAmp;
     */
    /* Declared again in GameRenderer.5.java; the one declaration is kept elsewhere in this class:
    static int shakeTime;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;
    */

    // Runs one loading step; returns true once the last step has been done
    private static boolean advanceState() throws Exception {
        // Reclaims memory dropped by the previous step before this step allocates.
        GameCanvas.collectGarbage();
        // Any state outside 1–32 only advances; state 32 returns without incrementing, so a
        // further call would run unloadStage again.
        switch (state) {
        case 1:
            saveState();

            neededModels = new boolean[43];

            neededExtraModels = new boolean[29];

            loadResource();

            buildLabels(true);

            GameCanvas.loadTextPack(textPackPath, 1);
            GameCanvas.closePack();
            break;
        case 2: {
            musicPlayer = new MusicPlayer();

            SoundEngine.loadTrack("/5", 10);
            SoundEngine.loadTrack("/5", 15);
            SoundEngine.loadTrack("/5", 16);
            SoundEngine.loadTrack("/5", 13);
            SoundEngine.loadTrack("/5", 14);

            SoundEngine.setTrackData(GameCanvas.readPackEntry(14), GameCanvas.lastEntryType, 17);

            SoundEngine.queueLoad(1, 15, 7);
            SoundEngine.queueLoad(1, 16, 7);
            SoundEngine.queueLoad(1, 13, 7);
            SoundEngine.queueLoad(1, 14, 7);
            SoundEngine.queueLoad(1, 17, 0);

            // Pick a music track other than the one picked last time
            int pick = Config.musicTracks[GameCanvas.randomRange(0, Config.musicTrackCount)];

            while (pick == raceMusic) {
                pick = Config.musicTracks[GameCanvas.randomRange(0, Config.musicTrackCount)];
            }

            raceMusic = pick;

            // Called after the five effect sounds have been loaded from "/5"; the pack is closed
            // only after this track loads too.
            SoundEngine.loadTrack("/5", raceMusic);
            SoundEngine.queueLoad(0, raceMusic, 7);

            GameCanvas.closePack();

            // Per-segment scratch arrays: most hold 10 entries and some hold 11, and
            // releaseResources nulls every one of them.
            savedSegmentIndex = new int[10];
            baseXs = new int[11];
            depths = new int[11];
            originXs = new int[11];
            savedSlope = new int[10];
            hpBars = new int[10];
            savedHeightSlope = new int[10];
            savedCurve = new int[10];
            savedScale = new int[11];
            savedClipRight = new int[10];
            itemPosX = new int[11];
            itemSizes = new int[11];
            segmentCounts = new short[10];
            segmentObjects = new Racer[10][10];
            screenX = new int[11];
            screenY = new int[11];
            screenScale = new int[11];
            savedSection = new int[11];
            savedNextSection = new int[11];
            prevScaleX = new int[11];

            hudBounds = new int[4];
            mapMarkers = new int[25][3];

            markModel(20);

            break;
        }
        case 3: {
            int track;
            if (isSingleRace) {
                track = carSettings[1];
            } else {
                // Championship races read column 3 of the 9-wide raceTable row championshipRace; for
                // example, championshipRace 2 reads entry 21.
                track = Config.trackTable[championshipRace * 9 + 3];
            }

            loadTrack(track);
            // A roll below config[8] selects variant 1; with config[8] = 30, a roll of 29 gives 1
            // and a roll of 30 gives 0.
            weather = GameCanvas.randomRange(0, 100) < trackParams[8] ? 1
                    : 0;
            break;
        }
        case 4:
            GameCanvas.openPack("/4");

            reloadFont0();

            cacheFontPalette(0, 0);
            cacheFontPalette(0, 1);
            cacheFontPalette(0, 3);

            reloadFont1();
            cacheFontPalette(1, 3);
            cacheFontPalette(1, 2);

            GameCanvas.closePack();
            break;
        case 5:
            // Pack "/7" stays open through steps 6 to 8 and is closed in step 9, because loadImage
            // and buildRoadStrips read from it.
            GameCanvas.openPack("/7");
            if (weather == 0) {
                trackBackdrop = loadImage(trackParams[0]);

                frameStep = trackParams[9];

                borderColor = trackParams[11];
                fogColor = trackParams[13];

                menuScroll = trackParams[15];

            } else {
                trackBackdrop = loadImage(trackParams[1]);
                frameStep = trackParams[10];

                borderColor = trackParams[12];
                fogColor = trackParams[14];

                menuScroll = trackParams[16];
            }

            layers[skylineModel].sheet.setPalette(weather);
            layers[skylineModel].sheet.buildCache(weather, 0, -1, -1);

            imageHeight = trackBackdrop.getHeight();
            imageWidth = trackBackdrop.getWidth();

            imageChunk = GameCanvas.toFixed(imageWidth);

            // Temporary 1024-entry buffer used while steps 6 and 7 build the frames; step 8 drops
            // it.
            gradientBuffer = new int[1024];

            frames = new Image[2];
            frameSets = new Image[2][219];

            subIndex = 0;
            break;

        case 6:
            // Loads config[2] and then config[3]; decrementing state repeats this step once, and
            // subIndex is reset to 0 for step 7.
            frames[subIndex] = loadImage(trackParams[2 + subIndex]);
            ++subIndex;

            if (subIndex < 2) {
                --state;
            } else {
                subIndex = 0;
            }

            break;

        case 7:
            // Builds frameSets for index 0 and then index 1; subIndex ends at 2 and is not reset,
            // because step 8 does not read it.
            buildRoadStrips(subIndex++);
            if (subIndex < 2) {
                --state;
            }

            break;
        case 8:
            charWidths = new short[219];

            for (int i = 0; i < 219; ++i) {
                if (frameSets[0][i] != null) {
                    // Missing glyphs keep width 0; for example, a 24-pixel-wide image with scale 2
                    // stores 12.
                    charWidths[i] = (short) (frameSets[0][i].getWidth() / scale);
                }
            }

            gradientBuffer = null;
            GameCanvas.collectGarbage();
            break;

        case 9:
            tempBanner = loadImage(15);

            if (weather == 1) {
                // Only variant 1 loads modeImage; step 17 checks the same flag before it uses the
                // image.
                modeImage = loadImage(17);
            }

            footerImage = loadImage(16);
            buttonImage = loadImage(19);

            GameCanvas.closePack();
            break;

        case 10:
            prepareObjectModels(false);
            break;
        case 11: {
            player = new Racer(0);

            int dot;
            // Keeps the text after the first '.', so "3.Max" becomes "Max", and a name without a
            // dot is used whole.
            if ((dot = currentCarName.indexOf('.')) >= 0) {
                player.name = currentCarName.substring(dot + 1);
            } else {
                player.name = currentCarName;
            }

            GameCanvas.openPack("/2");

            // playerCarTable rows are 13 wide and carModelTable rows are 6 wide; car model 11 selects
            // the alternate layer set throughout the later steps.
            player.carModel = Config.playerCarTable[carSettings[0] * 13 + 1];
            loadCarData(Config.carModelTable[player.carModel * 6 + 0], player);

            if (player.carModel == 11) {
                labelLayer = 9;
            } else {
                labelLayer = 8;
            }

            startMode = 0;

            initActors();

            initCars();

            GameCanvas.collectGarbage();
            break;
        }
        case 12:
            markModel(0);

            if (player.carModel == 11) {
                markModel(9);
                markModel(15);
                markModel(2);
                markModel(11);
                markModel(4);
                break;
            }
            markModel(8);
            markModel(14);
            markModel(1);
            markModel(10);
            markModel(3);
            markModel(12);
            markModel(13);
            break;

        case 13:
            markModel(34);
            markModel(16);
            markModel(17);
            markModel(18);
            markModel(40);
            markModel(38);
            markModel(39);

            subIndex = 0;
            // Pack "/6" is closed by step 14 only after its scan passes the last flag.
            GameCanvas.openPack("/6");
            break;

        case 14:
            // Skips the false flags so that each call loads exactly one car model and then repeats
            // the step; the pack is closed when the scan reaches 43.
            while (subIndex < 43 && !neededModels[subIndex]) {
                ++subIndex;
            }

            if (subIndex < 43) {
                loadSceneModel(subIndex, false);

                ++subIndex;
                --state;
            } else {
                subIndex = 0;
                GameCanvas.closePack();
            }
            break;

        case 15: {
            // Car model 11 fades layers 2 and 4 and other cars fade layers 1 and 3.
            int slotA, slotB;
            if (player.carModel == 11) {
                slotA = 2;
                slotB = 4;
            } else {
                slotA = 1;
                slotB = 3;
            }

            // Every non-transparent pixel becomes the translucent fade colour
            int[] pixelsA = layers[slotA].sheet.getPaletteColours(0);
            for (int px = 0; px < pixelsA.length; ++px) {
                // A nonzero alpha byte marks a visible pixel. Because & binds tighter than |, the
                // result keeps fadeColor's RGB under alpha 0x66; for example, fadeColor 0x123456
                // gives 0x66123456.
                if ((pixelsA[px] & ~0xffffff) != 0) {
                    pixelsA[px] = 0x66000000 | fadeColor & 0xffffff;
                }
            }

            // The pixels were changed in place, so commit is needed to apply them to the sheet.
            layers[slotA].sheet.buildCache(0, 0, -1, -1);
            layers[slotA].sheet.commit();

            int[] pixelsB = layers[slotB].sheet.getPaletteColours(0);
            for (int px = 0; px < pixelsB.length; ++px) {
                if ((pixelsB[px] & ~0xffffff) != 0) {
                    pixelsB[px] = 0x66000000 | fadeColor & 0xffffff;
                }
            }

            layers[slotB].sheet.buildCache(0, 0, -1, -1);
            layers[slotB].sheet.commit();

            break;
        }
        case 16:
            layers[17].sheet.buildCache(0, 0, -1, -1);

            // Frames 0–5 remap entries 48–50, and frames 3–5 also remap 37–46.
            for (int i = 0; i < 6; ++i) {
                layers[17].sheet.buildCache(i, 48, 50, -1);

                if (i >= 3) {
                    layers[17].sheet.buildCache(i, 37, 46, -1);
                }
            }

            layers[17].sheet.commit();

            layers[40].sheet.buildCache(0, 0, -1, -1);
            layers[40].sheet.commit();

            break;

        case 17:
            // Sprites are built from the images loaded in step 9, and each image reference is then
            // nulled so the garbage collection below can reclaim it.
            GameCanvas.openPack("/6");
            layers[5] = loadModel(5, false, 0, -1);
            layers[5].buildImages(tempBanner);
            tempBanner = null;

            if (weather == 1) {
                layers[6] = loadModel(6, false, 0, -1);
                layers[6].buildImages(modeImage);
                modeImage = null;
            }

            layers[7] = loadModel(7, false, 0, -1);
            layers[7].buildImages(footerImage);
            footerImage = null;
            GameCanvas.closePack();

            // Racer reads these shared statics for its skid and effect drawing; releaseResources
            // clears them again.
            Racer.slipstreamImages = layers[7];

            GameCanvas.collectGarbage();

            hudLayer = layers[17];
            Racer.effectImages = layers[0];

            break;

        case 18: {
            int index = 0;

            // animFrames and frameBounds need room for 95 leading entries, one per objectModels row
            // and 45 more; for example, 20 rows gives 160.
            carTileBase = 95 + objectModels.length;

            animFrames = new int[95 + objectModels.length + 45][];

            frameBounds = new int[95 + objectModels.length + 45][][];

            // Cockpit view: layer 38 is the dashboard, layer 39 the front tyres (one anim pair per
            // steering step, so steer / steerFrameStep must stay below 16) and its frame 10 the steering
            // wheel, baked once through slot 0 (refilled in step 23) into wheelPixels.
            currentLayer = layers[38];
            nextLayer = layers[39];
            currentLayer.sheet.buildCache(0, 0, -1, -1);
            nextLayer.sheet.buildCache(0, 0, -1, -1);
            steerFrameStep = Config.maxSteer / 15 + 1;
            buildFrameImage(0, 39, 10, false);
            wheelPixels = animFrames[0];
            bufferWidth = frameBounds[0][0][0];
            bufferHeight = frameBounds[0][0][1];

            break;
        }
        case 19:
            layers[18].sheet.buildCache(2, 0, -1, -1);
            layers[18].sheet.buildCache(0, 0, 3, -1);
            layers[18].sheet.buildCache(1, 0, 3, -1);

            break;

        case 20:
            cacheFrame(54, 5, 0);
            cacheFrame(55, 5, 1);
            cacheFrame(56, 5, 2);
            cacheFrame(57, 5, 3);
            cacheFrame(58, 5, 4);
            cacheFrame(59, 5, 67);

            break;

        case 21:
            applyTrackData();
            break;

        case 22:
            loadRaceLayers();
            break;

        case 23: {
            int frontLayer, midLayer, backLayer, sideLayer;
            if (player.carModel == 11) {
                frontLayer = 9;
                midLayer = 11;
                backLayer = 15;
                sideLayer = 2;
            } else {
                frontLayer = 8;
                midLayer = 10;
                backLayer = 14;
                sideLayer = 1;
            }

            for (int idx = 0; idx < 11; ++idx) {
                // Each carModelTable row holds a palette id in column 1 and four tile ids in columns
                // 2–5; columns 2 and 3 draw into the front layer and columns 4 and 5 into the mid
                // layer.
                int paletteId = Config.carModelTable[idx * 6 + 1];

                layers[frontLayer].sheet.setPalette(paletteId);

                cacheFrame(Config.carModelTable[idx * 6 + 2], frontLayer, 5);

                cacheFrame(Config.carModelTable[idx * 6 + 3], frontLayer, 0);

                layers[midLayer].sheet.setPalette(paletteId);

                cacheFrame(Config.carModelTable[idx * 6 + 4], midLayer, 1);

                cacheFrame(Config.carModelTable[idx * 6 + 5], midLayer, 2);
            }

            cacheFrame(44, backLayer, 11);
            cacheFrame(45, backLayer, 1);

            cacheFrame(46, sideLayer, 5);
            cacheFrame(47, sideLayer, 0);

            if (player.carModel != 11) {
                cacheFrame(50, 12, 5);
                cacheFrame(51, 12, 0);
            }

            if (player.carModel == 11) {
                cacheFrame(48, 4, 1);
                cacheFrame(49, 4, 2);
            } else {
                cacheFrame(52, 13, 1);
                cacheFrame(53, 13, 2);

                cacheFrame(48, 3, 1);
                cacheFrame(49, 3, 2);
            }

            // The car model's source layers are cleared after their tiles have been drawn.
            if (player.carModel == 11) {
                unloadSceneModel(9);
                unloadSceneModel(11);
            } else {
                unloadSceneModel(8);
                unloadSceneModel(10);
                unloadSceneModel(13);
            }

            for (int idx = 0; idx < 6; ++idx) {
                cacheFrame(60 + idx, 16, 12 + idx);
            }

            GameCanvas.collectGarbage();
            subIndex = 0;

            break;
        }
        case 24:
            prepareObjectModels(true);
            break;
        case 25:
            layers[0].sheet.buildCache(0, 0, -1, -1);
            layers[0].sheet.commit();

            if (player.carModel == 11) {
                unloadSceneModel(1);
            }

            break;
        case 26:
            subIndex = 0;
            GameCanvas.openPack("/8");
            break;

        case 27:
            // Works the same way as step 14 over the 29 neededExtraModels, using pack "/8" opened in
            // step 26.
            while (subIndex < 29 && !neededExtraModels[subIndex]) {
                ++subIndex;
            }

            if (subIndex < 29) {
                loadCar(subIndex, false);

                ++subIndex;
                --state;
            } else {
                subIndex = 0;
                GameCanvas.closePack();
            }
            break;

        case 28:
            // Must run before step 29 frees the sprite models and drops neededExtraModels.
            for (int i = 0; i < 29; ++i) {
                if (neededExtraModels[i]) {
                    buildFrameImage(66 + i, i, 0, true);
                }
            }

            break;
        case 29:
            for (int i = 0; i < 29; ++i) {
                unloadCar(i);
            }

            neededExtraModels = null;
            GameCanvas.collectGarbage();
            break;

        case 30: {
            int roll = GameCanvas.randomRange(0, 100);

            // The roll is always made, but it is used only in variant 1.
            if (weather == 1) {
                initSprites(roll);
            }

            break;
        }
        case 31:
            neededModels = null;
            break;
        case 32:
            // Last step; returning here skips the increment, so state stays at 32.
            unloadStage();
            return true;

        default:
            break;
        }

        // A repeating step already decremented state, so this increment brings it back to the same
        // step.
        ++state;
        return false;
    }

    /**
     * Step 21: hands the record loadTrack read in step 3 to the fields the race code reads. The
     * pit lane enters at segment pitEntrySegment (finishLine), on the pitSide side past lateral
     * pitLaneLateral, and leaves at segment pitStopSegment on the road at that lateral.
     */
    private static void applyTrackData() {
        sinTable = segmentCurves;
        cosTable = segmentHills;
        lookAhead = roadHalfWidth;
        checkpointCount = pointCount;
        checkpoints = trackCheckpoints;
        checkpoints2 = trackCheckpoints;
        segmentLimit = segmentValues;
        segmentColorA = segmentLeftInner;
        segmentColorB = segmentLeftOuter;
        finishLine = pitEntrySegment;
        startX = pitStopSegment;
        pathX = pitStopSegment;
        startSide = pitLaneLateral;
        pathScale = pitSide;
        pathY = pitLaneLateral;
        lastTick = trackExtent;
        mapLayerA = segmentTextures;
        objectFlags = segmentMarks;
        markerData = zones;
        segmentCommands = segmentTable;
    }

    /**
     * Step 22: bakes the 45 player-car tiles from carTileBase on (11 body frames, 12 wheel frames,
     * 11 lower body frames, then 11 overlay frames for cars other than model 11) and hands their
     * sheets to Racer. Runs before step 23 unloads the body layers.
     */
    private static void loadRaceLayers() {
        int body = player.carModel == 11 ? 9 : 8;
        int wheels = player.carModel == 11 ? 15 : 14;
        for (int i = 0; i < 11; ++i) {
            cacheFrame(carTileBase + i, body, i);
            cacheFrame(carTileBase + 11 + 12 + i, body + 2, i);
            if (player.carModel != 11) {
                cacheFrame(carTileBase + 11 + 12 + 11 + i, 12, i);
            }
        }
        for (int i = 0; i < 12; ++i) {
            cacheFrame(carTileBase + 11 + i, wheels, i);
        }
        Racer.carImages = layers[body];
        Racer.wheelImages = layers[wheels];
    }

    private static void unloadRaceLayers() {
        Racer.carImages = null;
        Racer.wheelImages = null;
    }

    // Drops the per-segment arrays of the track record and the race fields that share them.
    private static void unloadTrack() {
        segmentCurves = null;
        segmentHills = null;
        segmentTextures = null;
        segmentFlags = null;
        segmentValues = null;
        segmentLeftOuter = null;
        segmentLeftInner = null;
        segmentRightInner = null;
        segmentRightOuter = null;
        segmentTable = null;
        segmentOffsets = null;
        segmentMarks = null;
        segmentLimit = null;
        segmentColorA = null;
        segmentColorB = null;
        checkpoints = null;
        checkpoints2 = null;
    }

    private static void initCars() {
        // Fixed pool of 22 empty Racers, released in releaseResources.
        cars = new Racer[22];

        for (int i = 0; i < 22; ++i) {
            cars[i] = new Racer();
        }
    }

    private static void initActors() {
        // opponentTable rows are 9 wide, so each row yields one actor, and that actor's driverId is
        // its row index.
        actors = new Racer[Config.driverTable.length / 9];
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Racer();
            actors[i].initCar(i);
            actors[i].driverId = i;
        }
    }

    private static void reloadStartLights() throws Exception {
        // Reloads model 34 (the start lights, released when the race starts) from pack "/6"
        // without rerunning the full step sequence.
        GameCanvas.openPack("/6");
        loadSceneModel(34, true);
        GameCanvas.closePack();
    }

    private static void releaseResources() throws Exception {
        trackParams = null;

        // Playback is stopped before each group of sounds is unloaded.
        SoundEngine.stopAll();
        SoundEngine.unloadTrack(10);
        SoundEngine.unloadTrack(15);
        SoundEngine.unloadTrack(16);
        SoundEngine.unloadTrack(13);
        SoundEngine.unloadTrack(14);
        SoundEngine.unloadTrack(17);
        SoundEngine.stopAll();
        SoundEngine.unloadTrack(raceMusic);

        // Each array is nulled, and nested arrays have their rows nulled first, so no reference
        // remains to keep memory alive.
        savedSegmentIndex = null;
        baseXs = null;
        depths = null;
        originXs = null;
        savedSlope = null;
        hpBars = null;
        savedHeightSlope = null;
        savedCurve = null;
        savedScale = null;
        savedClipRight = null;
        itemPosX = null;
        itemSizes = null;
        segmentCounts = null;

        savedSection = null;
        savedNextSection = null;
        prevScaleX = null;
        if (segmentObjects != null) {
            for (int i = 0; i < segmentObjects.length; ++i) {
                segmentObjects[i] = null;
            }
            segmentObjects = null;
        }

        screenX = null;
        screenY = null;
        screenScale = null;
        enemyX = null;
        rotatedWheel = null;
        hudBounds = null;
        mapMarkers = null;
        trackBackdrop = null;

        sinTable = null;
        cosTable = null;
        mapLayerA = null;
        mapLayerB = null;
        statG = null;
        shortA = null;
        shortB = null;

        unloadSceneModel(skylineModel);

        damageA = null;
        damageB = null;
        tileFlags = null;
        charWidths = null;

        if (objectModels != null) {
            for (int i = 0; i < objectModels.length; ++i) {
                objectModels[i] = null;
            }
            objectModels = null;
        }

        if (glyphCache != null) {
            for (int i = 0; i < glyphCache.length; ++i) {
                glyphCache[i] = null;
            }
            glyphCache = null;
        }

        itemTypes = null;
        itemValues = null;
        segmentCommands = null;
        decodeBuf = null;

        if (frameSets != null) {
            for (int i = 0; i < frameSets.length; ++i) {
                if (frameSets[i] != null) {
                    for (int sub = 0; sub < frameSets[i].length; sub++) {
                        frameSets[i][sub] = null;
                    }
                }

                frameSets[i] = null;
            }
            frameSets = null;
        }

        groupSizes = null;
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; ++i) {
                if (collisionMap[i] != null) {
                    for (int sub = 0; sub < collisionMap[i].length; sub++) {
                        collisionMap[i][sub] = null;
                    }
                    collisionMap[i] = null;
                }
            }
            collisionMap = null;
        }

        wallLaterals = null;

        unloadRaceLayers();

        Racer.effectImages = null;
        Racer.slipstreamImages = null;

        hudLayer = null;

        unloadTrack();

        if (cars != null) {
            for (int i = 0; i < cars.length; ++i) {
                if (cars[i] != null) {
                    cars[i].release();
                    cars[i] = null;
                }
            }
        }

        if (player != null) {
            player.release();
            player = null;
        }

        if (frameBounds != null) {
            for (int i = 0; i < frameBounds.length; ++i) {
                if (frameBounds[i] != null) {
                    for (int sub = 0; sub < frameBounds[i].length; sub++) {
                        frameBounds[i][sub] = null;
                    }

                    frameBounds[i] = null;
                }
            }
            frameBounds = null;
        }

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                if (tileImages[i] != null) {
                    for (int sub = 0; sub < tileImages[i].length; sub++) {
                        tileImages[i][sub] = null;
                    }

                    tileImages[i] = null;
                }
            }
            tileImages = null;
        }

        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; ++i) {
                animFrames[i] = null;
            }

            animFrames = null;
        }

        GameCanvas.collectGarbage();

        // Clears every car model slot except 35.
        for (int i = 0; i < 43; ++i) {
            if (i != 35) {
                unloadSceneModel(i);
            }
        }

        objectScale = null;
        flagBytes = null;
        objectColors = null;
        Racer.exhaustPattern = null;
        popupText = null;
        carIdNames = null;
        GameCanvas.collectGarbage();
    }

    /**
     * A new shake replaces the current one when none is running or when the new duration is at
     * least the current one; otherwise only the vibration and sound fire, and vibration uses the
     * amplitude still in effect.
     */
    static void shake(int amp, int dx, int dy, int duration) {
        if (shakeTime <= 0 || shakeDuration <= duration) {
            shakeAmp = amp;
            shakeDx = dx;
            shakeDy = dy;
            shakeDuration = duration;
            shakeSign = 1;
            // The countdown starts at the amplitude, so a positive shakeTime set here implies a
            // positive shakeAmp as the divisor in updateShake.
            shakeTime = amp;
        }

        if (vibrationEnabled) {
            GameCanvas.vibrate(shakeAmp);
        }

        if (audioOn) {
            musicPlayer.playShakeSound();
        }
    }

    private static void resetShake() {
        shakeTime = 0;
        moveCamera(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        if (shakeTime > 0) {
            // The offset is toFixed(shakeTime * shakeDuration) / shakeAmp, so it shrinks in step
            // with shakeTime. For example, with amp 200 and duration 4, shakeTime 200 gives
            // toFixed(800)/200 and shakeTime 100 gives half of that.
            int offset = GameCanvas.toFixed(shakeTime * shakeDuration) / shakeAmp;
            moveCamera(GameCanvas.fromFixed(shakeDx * offset) * shakeSign, GameCanvas.fromFixed(shakeDy * offset) * shakeSign);
            // Flipping the sign makes consecutive frames move the camera to opposite sides.
            shakeSign = -shakeSign;
            shakeTime -= elapsed;

            if (shakeTime <= 0) {
                // Recentres the camera once the countdown passes zero, so no offset remains
                // afterwards.
                moveCamera(0, 0);
            }
        }
    }

    // ---- from GameRenderer.6.java ----
/**
 * Renders a pseudo-3D road scene and advances the race state each tick, with all data shared
 * through static fields. updateRace ticks the player and the other cars and re-sorts the cars
 * array by position. It then places the view behind the player by followDistance plus
 * cameraOffset, eases the camera values toward targets picked from the player's change in speed,
 * and sets bits in achievementFlags that are reported one at a time. drawTrack reads per-slot
 * projection arrays that must already hold slots 0 to 9, and paints from slot 9 down to 0 so
 * nearer road, scenery, items and racers cover farther ones. The checkpoint helpers turn a pair of
 * checkpoints into per-segment increments, counting forward so that spans crossing index zero stay
 * short.
 */

    static boolean raceOver;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int lapCount;
    static MusicPlayer musicPlayer;
    */
    static int[] pointerPosition = {0, 0};
    static int raceTime;
    static int bestTime;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int drivingMode;
    static boolean onStartLine;
    static boolean raceFinished;
    static int animFrame;
    */
    static int offRoadSegments;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static boolean audioOn;
    */
    static int raceState;
    static int elapsedTicks;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static boolean cockpitView;
    static int focalLength;
    static int cameraHeight;
    static int driftOffset;
    static int viewPitch;
    static int viewProgress;
    static int prevViewSegment;
    */
    static int horizonScreenY;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int fogColor;
    static int fogDistance;
    static int roadHalfWidth;
    static int segmentCount;
    static int valuesPerSegment;
    */
    /**
     * Indexed by track segment; a non-zero entry marks a sloped segment, and updateRace uses those
     * transitions to detect entering and leaving such sections.
    static int[] sinTable;
     */
    /**
     * Indexed by track segment; roadCurve is eased toward the entry of the segment under the view.
    static int[] cosTable;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int[][] sectionPoints;
    */
    /**
     * Each row holds a segment index in [0] and a position value in [1]; rows are visited in order
     * and wrap with modulo.
    static int[][] checkpoints2;
     */
    /**
     * Row of checkpoints2 most recently passed; the next row is always (checkpointIndex + 1)
     * modulo the row count.
    static int checkpointIndex;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int finishLine;
    */
    /**
     * Per-segment increment between the current and next checkpoint, added to accumDx once per
     * tick in which the view segment changed.
    static int checkpointDx;
     */
    /**
     * Running total of checkpointDx since the last checkpoint; it is reset to zero whenever a
     * checkpoint is passed.
    static int accumDx;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int checkpointDy;
    static int accumDy;
    static boolean replayMode;
    static boolean flagA;
    */

    /**
     * Holds only the lowest bit of achievementFlags picked when popupTimer had run out, or zero
     * when no bit was pending.
     */
    static int currentAchievement;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int[] damageA;
    */
    /**
     * Indexed by the low 11 bits of an item command; the value picks both the tile (95 plus type)
     * and the height offset in damageA.
    static byte[] itemTypes;
     */

    /**
     * Indexed like itemTypes; the lateral offset of the item from the segment's baseXs value.
     */
    static short[] itemOffsets;
    /**
     * laneCount slots per sprite id, at spriteId * laneCount + slot. Zero is an empty slot; the
     * top four bits pick the kind (0x3000 object group, 0x1000 item) and bit 0x800 mirrors it.
    static short[] segmentCommands;
     */
    /**
     * baseXs, depths, originXs and savedScale are indexed by view slot 0 to 9, slot 0 being
     * nearest; drawTrack reads them but never writes them.
    static int[] baseXs;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int[] depths;
    static int[] originXs;
    */

    static int[] depthSteps;
    /**
     * Per-slot projection scale; a value of zero makes drawTrack skip any triangle, line or
     * wireframe that touches that slot.
    static int[] savedScale;
     */
    /**
     * Rows of five: a sprite id to match, then the values handed to drawFlatTriangle; drawTrack
     * always scans exactly 22 rows.
    static int[][] spriteTable;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int baseHorizonY = Config.topY;
    static int popupTimer;
    */

    /**
     * Bitmask of pending events, set by updateRace with 64, 512, 2048, 4096, 8192 and 16384, and
     * cleared once popupTimer has run out.
     */
    static int achievementFlags;

    static int curveStartSegment;

    /**
     * Counts segments inside a sloped section where the player's lateral position stayed within 50
     * of that segment's sectionPoints value.
     */
    static int onLineSegments;

    /**
     * Latch so the 5% pass check can set bit 8192 at most once until a compared pair is no longer
     * passing.
     */
    static boolean overtakeReported;

    /**
     * Latch so bit 16384 is raised once per close approach behind the car ahead; cleared when the
     * approach condition fails.
     */
    static boolean closingInReported;
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int defaultY = 204;
    */

    static int lastCurveSegment;
    /**
     * Compared per slot with savedScale; when they differ, drawTrack re-derives a depth from the
     * scale and interpolates x between this slot and the next.
    static int prevScaleX[];
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int screenX[];
    static int screenScale[];
    public static final int maxFrameDelta = msToFixed(200);
    static int screenY[];
    */
    /**
     * segmentObjects and segmentCounts list, per view slot, the racers to draw there and how many
     * entries of the row are valid.
    static Racer[][] segmentObjects;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static short[] segmentCounts;
    static int viewYaw;
    static int viewLateral;
    */
    /**
     * View segment under the camera; it can be one segment behind player.segment when the camera
     * offset reaches back past the segment start.
    static int trackSegment;
     */
    /**
     * Sprite id per view slot; zero marks a plain road slot, which also gets the road surface and
     * the final-lap marker.
    static int savedSegmentIndex[];
     */

    /**
     * Draws slots from 9 down to 0 so nearer geometry overdraws farther geometry. spriteRangeStart
     * and spriteDirection are declared outside the loop, so a type 5 part keeps affecting later
     * type 6 parts, even in nearer slots, until another type 5 part replaces it.
     */
    private static void drawTrack() throws Exception {
        int spriteDirection;
        int spriteRangeStart = spriteDirection = 0;
        // Shared with other drawing code as one tenth of the x change across the first three
        // slots.
        mapOffset = (baseXs[3] - baseXs[0]) / 10;
        Racer nearestRacer = null;
        Racer secondRacer = null;
        for (int segIndex = 9; segIndex >= 0; segIndex--) {
            final int spriteId = savedSegmentIndex[segIndex];
            final int scaledX = baseXs[segIndex];
            final int scaledZ = depths[segIndex];
            final int scaledY = originXs[segIndex];
            final int scaledW = savedScale[segIndex];
            // fog strength grows with distance beyond fogDistance
            final int fogT = scaledZ <= fogDistance ? 0 : (scaledZ - fogDistance << 8) / (10240 - fogDistance);
            // Base colour before fog. At fogT 0 it is kept as is; the blend leans toward fogColor
            // as fogT rises. For example, fogDistance 5120 and depth 7680 give (2560 << 8) / 5120
            // = 128.
            int color = 12303813;
            if (fogT > 0) {
                color = blendColor(fogColor, color, fogT);
            }
            // The road surface is drawn only for plain slots that are not nearly at the camera,
            // which keeps the depth used below away from tiny values.
            if (spriteId == 0 && scaledZ > 10) {
                final int leftX = screenX[segIndex];
                final int rightX = leftX + screenScale[segIndex];
                final int farY = screenY[segIndex];
                final int worldLeftX = baseXs[segIndex] - roadHalfWidth;
                final int worldRightX = baseXs[segIndex] + roadHalfWidth;
                int depth = GameCanvas.fromFixed(depthSteps[segIndex] * 30) + depths[segIndex];
                // Guards the division below; a summed depth of zero would otherwise throw
                // ArithmeticException.
                if (depth == 0)
                    depth = 1;
                final int z = GameCanvas.toFixed(focalLength) / depth;
                final int roadLeftX = Config.centerX + GameCanvas.fromFixed(worldLeftX * z);
                final int roadRightX = Config.centerX + GameCanvas.fromFixed(worldRightX * z);
                final int bottomY = horizonScreenY - GameCanvas.fromFixed(originXs[segIndex] * z);
                graphics.setColor(color);
                // Two triangles form a quad from the far edge at farY (leftX to rightX) down
                // to the projected road edges at bottomY.
                graphics.fillTriangle(leftX, farY, roadLeftX, bottomY, roadRightX, bottomY);
                graphics.fillTriangle(leftX, farY, roadRightX, bottomY, rightX, farY);
            }

            for (int spriteIndex = 0; spriteIndex < 22; spriteIndex++) {
                if (spriteTable[spriteIndex][0] == spriteId) {
                    // Every matching row is drawn, so one sprite id can own several flat shapes;
                    // the fourth table column is passed in two argument positions.
                    drawFlatTriangle(segIndex, spriteTable[spriteIndex][1], spriteTable[spriteIndex][2], spriteTable[spriteIndex][3], spriteTable[spriteIndex][3], spriteTable[spriteIndex][4], color);
                }
            }

            for (int commandSlot = 0; commandSlot < valuesPerSegment; commandSlot++) {
                short command;
                // A zero command ends nothing; the loop simply moves to the next slot, so commands
                // may sit in any slot.
                if ((command = segmentCommands[spriteId * valuesPerSegment + commandSlot]) == 0)
                    continue;
                if ((command & 0xf000) == 12288 && segIndex <= 10) {
                    final boolean isFlipped = (command & 0x800) != 0;
                    final int objIndex = command & 0xff;
                    int objColor = 0;
                    // Parts run in order, and a colour part (type 0) sets objColor for every shape
                    // part after it within this group.
                    for (int part = 0; part < groupSizes[objIndex]; part++) {
                        final short[] objectPart = collisionMap[objIndex][part];
                        if (objectPart[0] == 0) {
                            // Packs parts [1], [2] and [3] into one 0xRRGGBB value, then fogs it
                            // like the road.
                            objColor = objectPart[3] + (objectPart[2] << 8) + (objectPart[1] << 16);
                            if (fogT != 0) {
                                objColor = blendColor(fogColor, objColor, fogT);
                            }
                        } else if (objectPart[0] == 1) {
                            int objLeftX;
                            int objBottomZ;
                            int objRightX;
                            int objTopZ;
                            // Mirroring negates the part's x offset and grows the rectangle
                            // leftward from it, so the width stays positive.
                            if (isFlipped) {
                                objRightX = -objectPart[1] + scaledX;
                                objLeftX = objRightX - objectPart[3];
                            } else {
                                objLeftX = objectPart[1] + scaledX;
                                objRightX = objLeftX + objectPart[3];
                            }
                            objBottomZ = objectPart[2] + scaledY;
                            objTopZ = objBottomZ + objectPart[4];
                            objLeftX = Config.centerX + GameCanvas.fromFixed(objLeftX * scaledW);
                            objRightX = Config.centerX + GameCanvas.fromFixed(objRightX * scaledW);
                            // Screen y grows downward, so heights are subtracted from horizonScreenY;
                            // objTopZ ends up above objBottomZ for a positive height.
                            objBottomZ = horizonScreenY - GameCanvas.fromFixed(objBottomZ * scaledW);
                            objTopZ = horizonScreenY - GameCanvas.fromFixed(objTopZ * scaledW);
                            graphics.setColor(objColor);
                            fillClippedRect(objLeftX, objTopZ, objRightX - objLeftX, objBottomZ - objTopZ);
                        } else if (objectPart[0] == 2) {
                            // In each vertex's y word the bits from 14 upward give a slot offset
                            // from the current slot, and the low 13 bits give a height. All three
                            // slots must be below 10 to have projection data.
                            final int segA = segIndex + (objectPart[2] >> 14);
                            final int segB = segIndex + (objectPart[4] >> 14);
                            final int segC = segIndex + (objectPart[6] >> 14);
                            if (segA < 10 && segB < 10 && segC < 10) {
                                int scaleA = savedScale[segA];
                                int scaleB = savedScale[segB];
                                int scaleC = savedScale[segC];
                                int xA = baseXs[segA];
                                int xB = baseXs[segB];
                                int xC = baseXs[segC];
                                int yA = originXs[segA];
                                int yB = originXs[segB];
                                int yC = originXs[segC];
                                // When the stored scale differs from prevScaleX, the depth is
                                // recovered from the scale, and x is linearly interpolated between
                                // this slot and the next at that depth.
                                if (scaleA != prevScaleX[segA]) {
                                    int depthA = GameCanvas.fromFixed(scaleA / focalLength);
                                    xA = (baseXs[segA + 1] - baseXs[segA]) * (depthA - depths[segA]) / (depths[segA + 1] - depths[segA]) + baseXs[segA];
                                }
                                if (scaleB != prevScaleX[segB]) {
                                    int depthB = GameCanvas.fromFixed(scaleB / focalLength);
                                    xB = (baseXs[segB + 1] - baseXs[segB]) * (depthB - depths[segB]) / (depths[segB + 1] - depths[segB]) + baseXs[segB];
                                }
                                if (scaleC != prevScaleX[segC]) {
                                    int depthC = GameCanvas.fromFixed(scaleC / focalLength);
                                    xC = (baseXs[segC + 1] - baseXs[segC]) * (depthC - depths[segC]) / (depths[segC + 1] - depths[segC]) + baseXs[segC];
                                }
                                // A zero scale would put the vertex on the centre line at the
                                // horizon, so the triangle is skipped instead.
                                if (scaleA == 0 || scaleB == 0 || scaleC == 0) {
                                    continue;
                                }
                                final int topA = (objectPart[2] & 8191) + yA;
                                final int topB = (objectPart[4] & 8191) + yB;
                                final int topC = (objectPart[6] & 8191) + yC;
                                int pointAX;
                                int pointBX;
                                int pointCX;
                                int pointAY;
                                if (isFlipped) {
                                    pointAX = -objectPart[1] + xA;
                                    pointBX = -objectPart[3] + xB;
                                    pointCX = -objectPart[5] + xC;
                                } else {
                                    pointAX = objectPart[1] + xA;
                                    pointBX = objectPart[3] + xB;
                                    pointCX = objectPart[5] + xC;
                                }
                                pointAX = Config.centerX + GameCanvas.fromFixed(pointAX * scaleA);
                                pointBX = Config.centerX + GameCanvas.fromFixed(pointBX * scaleB);
                                pointCX = Config.centerX + GameCanvas.fromFixed(pointCX * scaleC);
                                pointAY = horizonScreenY - GameCanvas.fromFixed(topA * scaleA);
                                final int pointBY = horizonScreenY - GameCanvas.fromFixed(topB * scaleB);
                                final int pointCY = horizonScreenY - GameCanvas.fromFixed(topC * scaleC);
                                graphics.setColor(objColor);
                                graphics.fillTriangle(pointAX, pointAY, pointBX, pointBY, pointCX, pointCY);
                            }

                        } else if (objectPart[0] == 3) {
                            final int segA = segIndex + (objectPart[2] >> 14);
                            final int segB = segIndex + (objectPart[4] >> 14);
                            // Slots up to 10 pass this test, but interpolation below reads slot +
                            // 1 and is done only for slots under 9.
                            if (segA <= 10 && segB <= 10) {
                                int scaleA = savedScale[segA];
                                int scaleB = savedScale[segB];
                                int xA = baseXs[segA];
                                int xB = baseXs[segB];
                                int yA = originXs[segA];
                                int yB = originXs[segB];
                                if (scaleA != prevScaleX[segA] && segA < 9) {
                                    int depthA = GameCanvas.fromFixed(scaleA / focalLength);
                                    xA = (baseXs[segA + 1] - baseXs[segA]) * (depthA - depths[segA]) / (depths[segA + 1] - depths[segA]) + baseXs[segA];
                                }
                                if (scaleB != prevScaleX[segB] && segB < 9) {
                                    int depthB = GameCanvas.fromFixed(scaleB / focalLength);
                                    xB = (baseXs[segB + 1] - baseXs[segB]) * (depthB - depths[segB]) / (depths[segB + 1] - depths[segB]) + baseXs[segB];
                                }
                                if (scaleA == 0 || scaleB == 0) {
                                    continue;
                                }
                                final int topA = (objectPart[2] & 8191) + yA;
                                final int topB = (objectPart[4] & 8191) + yB;
                                int pointAX;
                                int pointBX;
                                if (isFlipped) {
                                    pointAX = -objectPart[1] + xA;
                                    pointBX = -objectPart[3] + xB;
                                } else {
                                    pointAX = objectPart[1] + xA;
                                    pointBX = objectPart[3] + xB;
                                }
                                pointAX = Config.centerX + GameCanvas.fromFixed(pointAX * scaleA);
                                pointBX = Config.centerX + GameCanvas.fromFixed(pointBX * scaleB);
                                final int pointAY = horizonScreenY - GameCanvas.fromFixed(topA * scaleA);
                                final int pointBY = horizonScreenY - GameCanvas.fromFixed(topB * scaleB);
                                graphics.setColor(objColor);
                                graphics.drawLine(pointAX, pointAY, pointBX, pointBY);
                            }

                        } else {
                            if (objectPart[0] == 5) {
                                // Type 5 parts draw nothing: the low byte offsets the wireframe
                                // tile id (66 plus this), and bits 12 to 15 set the direction,
                                // where 1 means mirrored.
                                spriteRangeStart = objectPart[1] & 0xff;
                                spriteDirection = objectPart[1] >> 12 & 0xf;
                                continue;
                            }
                            // parts[9] is a percentage of the ten slots, so 50 draws the quad only
                            // in slots 0 to 4 and 100 draws it in all slots.
                            if (objectPart[0] == 6 && segIndex < 10 * objectPart[9] / 100) {
                                final boolean isMirrored = (command & 0x800) != 0;
                                // Unlike types 2 and 3, only two bits of slot offset are used
                                // here, so each corner is at most three slots farther than the
                                // current slot.
                                int segA = segIndex + (objectPart[2] >> 14 & 3);
                                int segB = segIndex + (objectPart[4] >> 14 & 3);
                                int segC = segIndex + (objectPart[6] >> 14 & 3);
                                int segD = segIndex + (objectPart[8] >> 14 & 3);
                                if (segA >= 10 || segB >= 10 || segC >= 10 || segD >= 10) {
                                    continue;
                                }
                                int scaleA = savedScale[segA];
                                int scaleB = savedScale[segB];
                                int scaleC = savedScale[segC];
                                int scaleD = savedScale[segD];
                                if (scaleA == 0 || scaleB == 0 || scaleC == 0 || scaleD == 0) {
                                    continue;
                                }
                                // 14-bit signed offsets
                                int heightA = objectPart[2] & 16383;
                                // A masked value above 8191 is taken as negative; for example,
                                // 16000 becomes 16000 - 16384 = -384.
                                if (heightA > 8191)
                                    heightA -= 16384;
                                int heightB = objectPart[4] & 16383;
                                if (heightB > 8191)
                                    heightB -= 16384;
                                int heightC = objectPart[6] & 16383;
                                if (heightC > 8191)
                                    heightC -= 16384;
                                int heightD = objectPart[8] & 16383;
                                if (heightD > 8191)
                                    heightD -= 16384;
                                int leftOffset = objectPart[1];
                                int rightOffset = objectPart[3];
                                if (objectPart[0] == 6 && (isMirrored || spriteDirection == 1)) {
                                    // mirror: swap the two sides and negate the x offsets
                                    int aux = leftOffset ^ rightOffset;
                                    rightOffset ^= aux;
                                    leftOffset = -(aux ^ rightOffset);
                                    rightOffset = -rightOffset;
                                    aux = heightA ^ heightB;
                                    heightB ^= aux;
                                    heightA = aux ^ heightB;
                                    aux = heightC ^ heightD;
                                    heightD ^= aux;
                                    heightC = aux ^ heightD;
                                    aux = scaleA ^ scaleB;
                                    scaleB ^= aux;
                                    scaleA = aux ^ scaleB;
                                    aux = scaleC ^ scaleD;
                                    scaleD ^= aux;
                                    scaleC = aux ^ scaleD;
                                    aux = segA ^ segB;
                                    segB ^= aux;
                                    segA = aux ^ segB;
                                    aux = segC ^ segD;
                                    segD ^= aux;
                                    segC = aux ^ segD;
                                }
                                final int leftX = leftOffset + baseXs[segA];
                                final int rightX = rightOffset + baseXs[segB];
                                final int yA = heightA + originXs[segA];
                                final int yB = heightB + originXs[segB];
                                final int yC = heightC + originXs[segC];
                                final int yD = heightD + originXs[segD];
                                final int screenLeftX = Config.centerX + GameCanvas.fromFixed(leftX * scaleA);
                                final int screenRightX = Config.centerX + GameCanvas.fromFixed(rightX * scaleB);
                                final int screenYA = horizonScreenY - GameCanvas.fromFixed(yA * scaleA);
                                final int screenYB = horizonScreenY - GameCanvas.fromFixed(yB * scaleB);
                                final int screenYC = horizonScreenY - GameCanvas.fromFixed(yC * scaleC);
                                final int screenYD = horizonScreenY - GameCanvas.fromFixed(yD * scaleD);
                                if (objectPart[0] == 6) {
                                    // The last argument repeats the direction so the tile itself
                                    // is drawn mirrored when spriteDirection is 1.
                                    drawSpan(66 + spriteRangeStart, screenLeftX, screenYA, screenRightX, screenYB, screenYC, screenYD, spriteDirection == 1 ? 1 : 0);
                                }
                            }
                        }
                    }
                }
                // Items are scaled by followDistance over the slot depth, doubled; the non-zero
                // depth test keeps that division defined.
                if ((command & 0xf000) == 4096 && scaledZ != 0) {
                    final boolean isFlipped = (command & 0x800) != 0;
                    final int itemIndex = command & 0x7ff;
                    final short itemOffset = itemOffsets[itemIndex];
                    final int itemType = itemTypes[itemIndex] & 0xff;
                    final int itemX = itemOffset + scaledX;
                    final int itemZ = damageA[itemType] + scaledY;
                    drawTile(95 + itemType, GameCanvas.toFixed(followDistance) / scaledZ << 1, Config.centerX + GameCanvas.fromFixed(itemX * scaledW), horizonScreenY - GameCanvas.fromFixed(itemZ * scaledW), isFlipped ? 1 : 0);
                }
            }

            // On the final lap (lap equals lapCount - 1) every plain slot also shows an animated
            // marker at offRoadSegments from the road centre.
            if (spriteId == 0 && player.lap == lapCount - 1 && scaledZ != 0) {
                final int tileX = offRoadSegments + scaledX;
                final int tileSize = GameCanvas.toFixed(followDistance) / scaledZ << 1;
                final int screenTileX = Config.centerX + GameCanvas.fromFixed(tileX * scaledW);
                final int screenTileY = horizonScreenY - GameCanvas.fromFixed(scaledY * scaledW);
                // animFrame steps once per qualifying slot drawn on an even frame, cycling through
                // tiles 60 to 65.
                if (GameCanvas.frameCount % 2 == 0) {
                    animFrame = (animFrame + 1) % 6;
                }
                drawTile(60 + animFrame, tileSize, screenTileX, screenTileY, 0);
            }

            if (segIndex <= 10) {
                final Racer[] racers = segmentObjects[segIndex];
                final int count = segmentCounts[segIndex];
                for (int index = 0; index < count; ++index) {
                    // In the pit the player's car is drawn with its crew and the key markers.
                    if (sequenceActive && racers[index] == player) drawSequence(); else racers[index].draw();
                    // Since slots run far to near, nearestRacer ends as the nearest racer of entity
                    // type 1 and secondRacer as the one drawn just before it.
                    if (racers[index].entityType == 1) {
                        secondRacer = nearestRacer;
                        nearestRacer = racers[index];
                    }
                }
            }
        }
        // Rank badges are drawn after all slots so no nearer geometry covers them; replay mode
        // shows the board instead.
        if (!replayMode) {
            if (secondRacer != null) {
                secondRacer.drawRankBadge();
            }
            if (nearestRacer != null) {
                nearestRacer.drawRankBadge();
            }
        }
        if (replayMode) {
            player.drawRankBadge();
        }
    }
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static Racer player;
    static Racer[] cars;
    */
    /**
     * Parts per object group, indexed by the low byte of an object command; drawTrack reads that
     * many entries of collisionMap for the group.
    static byte[] groupSizes;
     */
    /**
     * Per group, a list of parts whose element [0] is the part type (0 colour, 1 rectangle, 2
     * triangle, 3 line, 5 wireframe setup, 6 wireframe quad).
    static short[][][] collisionMap;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int mapOffset = 0;
    */

    /**
     * Advances one step of dt: movement and ordering first, then the camera, then checkpoint,
     * section and event checks that all read the updated player state.
     */
    private static void updateRace(int dt) throws Exception {
        player.tick(dt);
        for (int i = 0; i < cars.length; i++) {
            // Entries with entityType 0 are skipped here; the player is ticked on its own just
            // above.
            if (cars[i].entityType != 0) {
                cars[i].tick(dt);
            }
        }
        Racer.flagSpeedChange();
        if (popupTimer <= 0) {
            // lowest pending achievement bit
            currentAchievement = (achievementFlags & (achievementFlags - 1)) ^ achievementFlags;
            pendingFlags = currentAchievement; startEvent();
            achievementFlags = 0;
        }
        if (!raceFinished) {
            // One back-to-front pass swaps adjacent cars when the rear one ranks lower yet is
            // ahead; a car that moves up keeps being compared with the next car forward, so it can
            // climb several places in one pass.
            for (int i = cars.length - 1; i > 0; i--) {
                Racer carAhead = cars[i - 1];
                if (cars[i].active && carAhead.active && cars[i].rank > carAhead.rank) {
                    if (cars[i].distanceTo(carAhead) > 0) {
                        // Ranks are rewritten to match the new array positions, keeping rank equal
                        // to index for every pair that swapped.
                        cars[i].rank = i - 1;
                        cars[i - 1].rank = i;
                        Racer swap = cars[i];
                        cars[i] = cars[i - 1];
                        cars[i - 1] = swap;
                        if (cars[i].entityType == 0 || cars[i - 1].entityType == 0) {
                            if (audioOn) {
                                musicPlayer.playPassSound();
                            }
                            // Only when an entityType 0 car moved forward, on the same lap as the
                            // car it passed, with a 5% roll.
                            if (!overtakeReported && cars[i - 1].entityType == 0 && cars[i - 1].lap == cars[i].lap && GameCanvas.randomRange(0, 100) < 5) {
                                overtakeReported = true;
                                achievementFlags |= 8192;
                            }
                        }
                    } else {
                        overtakeReported = false;
                    }
                }
            }
        }
        // Resets horizonScreenY to baseHorizonY before the easing below moves it toward its target for this
        // tick.
        horizonScreenY = baseHorizonY;
        // Saves the previous view segment so the checkpoint code can tell whether the view segment
        // changed this tick.
        prevViewSegment = trackSegment;
        trackSegment = player.segment;
        // Places the view behind the player within a 1024-unit segment. For example, progress 300
        // with followDistance 512 and no offset gives -212, which wraps below to 812 in the
        // previous segment.
        viewProgress = player.progress - (cockpitView ? 0 : (followDistance + cameraOffset));
        if (viewProgress < 0) {
            viewProgress += 1024;
            --trackSegment;
            if (trackSegment < 0) {
                // Wraps past index zero to the last segment so the view segment stays in range.
                trackSegment += segmentCount;
            }
            // The progress term enters with the opposite sign from the branch below, since the
            // view point lies in the previous segment.
            viewYaw = (-(sinTable[player.segment] * player.progress) >> 10) + driftOffset;
            viewLateral = player.lateral;
            viewLateral -= GameCanvas.fromFixed(GameCanvas.slopeFactor(viewYaw) << 10);

            viewLateral -= GameCanvas.fromFixed(GameCanvas.slopeFactor(viewYaw + sinTable[player.segment]) * player.progress);
        } else {
            viewYaw = ((sinTable[player.segment] * (1024 - player.progress)) >> 10) + driftOffset;
            viewLateral = player.lateral;
            viewLateral -= GameCanvas.fromFixed(GameCanvas.slopeFactor(viewYaw) * player.progress);

        }
        if (!cockpitView) {
            final int speedChange = player.speed - player.prevSpeed;

            // Speed changes smaller than the threshold return the camera to its steady values;
            // braking and speeding up use their own Config targets.
            if (GameCanvas.abs(speedChange) < Config.steadyCameraDelta) {
                followDistance = clampBetween(followDistance, 512, GameCanvas.cameraEaseRate);
                focalLength = clampBetween(focalLength, 200, GameCanvas.cameraEaseRate);
                horizonScreenY = clampBetween(horizonScreenY, baseHorizonY, GameCanvas.cameraEaseRate);
                cameraHeight = clampBetween(cameraHeight, defaultY, GameCanvas.cameraEaseRate);
            } else if (speedChange < 0) {
                // The braking target multiplies horizonScreenY by 4352, which is more than the 3840 used
                // when speeding up.
                final int baseSpeedScale = GameCanvas.fromFixed(horizonScreenY * 4352);
                final int viewScale = GameCanvas.fromFixed(defaultY * Config.brakeZoom);
                followDistance = clampBetween(followDistance, Config.brakeCameraDistance, 612);
                focalLength = clampBetween(focalLength, Config.brakeCameraX, 612);
                horizonScreenY = clampBetween(horizonScreenY, baseSpeedScale, GameCanvas.cameraEaseRate);
                cameraHeight = clampBetween(cameraHeight, viewScale, GameCanvas.cameraEaseRate);
            } else {
                final int baseSpeedScale = GameCanvas.fromFixed(horizonScreenY * 3840);
                followDistance = clampBetween(followDistance, Config.accelCameraDistance, GameCanvas.cameraEaseRate);
                focalLength = clampBetween(focalLength, Config.accelCameraX, GameCanvas.cameraEaseRate);
                horizonScreenY = clampBetween(horizonScreenY, baseSpeedScale, GameCanvas.cameraEaseRate);
                cameraHeight = clampBetween(cameraHeight, defaultY, GameCanvas.cameraEaseRate);
            }
        }

        // The third argument grows with dt, so a longer tick uses a bigger step toward the
        // segment's cos value.
        viewPitch = clampBetween(viewPitch, cosTable[trackSegment], dt * 3);
        int nextCheckpoint = (checkpointIndex + 1) % checkpoints2.length;
        // Passing a checkpoint recomputes both per-segment increments toward the following
        // checkpoint and restarts both totals from zero.
        if (isSegmentInRange(checkpoints2[nextCheckpoint][0], trackSegment)) {
            checkpointIndex = nextCheckpoint;
            nextCheckpoint = (checkpointIndex + 1) % checkpoints2.length;
            checkpointDx = computeStepX(checkpointIndex, nextCheckpoint);
            accumDx = 0;
            checkpointDy = computeStepY(checkpointIndex, nextCheckpoint);
            accumDy = 0;
        } else if (trackSegment != prevViewSegment) {
            accumDx += checkpointDx;
            accumDy += checkpointDy;
        }
        // Entering a sloped run records where it began; bit 512 needs a non-zero drivingMode, a 15%
        // roll and speed of at least Config.slopeAwardSpeed.
        if (sinTable[player.segment] != 0 && sinTable[player.prevSegment] == 0) {
            curveStartSegment = player.segment;
            lastCurveSegment = curveStartSegment;
            if (drivingMode != 0 && GameCanvas.randomRange(0, 100) < 15 && player.speed >= Config.slopeAwardSpeed) {
                achievementFlags |= 512;
            }
        } else if (sinTable[player.segment] == 0 && sinTable[player.prevSegment] != 0) {
            // Length of the sloped run just left. For example, 20 segments with onLineSegments 12
            // exceeds 10 and sets 2048; otherwise 4096 is set.
            final int sectionLength = player.segment - curveStartSegment;
            if (GameCanvas.randomRange(0, 100) < 10) {
                if (onLineSegments > (sectionLength >> 1)) {
                    achievementFlags |= 2048;
                } else {
                    achievementFlags |= 4096;
                }
                // The count resets only when the 10% roll passes, so a failed roll leaves it to
                // carry into the next run.
                onLineSegments = 0;
            }
        } else if (player.segment != lastCurveSegment && sinTable[player.segment] != 0 && sinTable[player.prevSegment] != 0) {
            // Counted once per new segment inside the run, since lastCurveSegment records the last
            // segment checked.
            lastCurveSegment = player.segment;
            if (Math.abs(player.lateral - sectionPoints[player.segment][0]) <= 50) {
                ++onLineSegments;
            }
        }
        // Applies only at ranks 1, 3 and 21, within 4096 behind the car one place ahead, which is
        // also the car whose speed is compared next.
        if ((player.rank == 1 && player.distanceTo(cars[0]) >= -4096) || (player.rank == 3 && player.distanceTo(cars[2]) >= -4096) || (player.rank == 21 && player.distanceTo(cars[20]) >= -4096)) {
            if (!closingInReported && GameCanvas.randomRange(0, 100) < 5 && player.speed > cars[player.rank - 1].speed) {
                closingInReported = true;
                achievementFlags |= 16384;
            }
        } else {
            closingInReported = false;
        }
        updateShake(dt);
        // The window ends before finishLine and is open at both ends: with finishLine 500,
        // segments 471 to 499.
        onStartLine = (player.segment > finishLine - 30) && (player.segment < finishLine);
        // flagA latches so bit 64 is raised once per approach, outside replay, with popupTimer at
        // zero and not on the final lap; it clears once the player leaves the window.
        if (!flagA) {
            if (!replayMode) {
                if (onStartLine) {
                    if (popupTimer == 0) {
                        if (player.lap < lapCount - 1) {
                            achievementFlags |= 64;
                            flagA = true;
                        }
                    }
                }
            }
        } else {
            if (!onStartLine) {
                flagA = false;
            }
        }
    }
    /**
     * Eased camera distance, also used for item and marker tile sizes; it returns to 512 when
     * speed is steady.
    static int followDistance = 512;
     */
    /* Declared again in GameRenderer.6.java; the one declaration is kept elsewhere in this class:
    static int cameraOffset;
    */

    /**
     * Spreads the change in position value between two checkpoints over the segments between them.
     * The two checkpoints must differ in wrapped index, or the division throws
     * ArithmeticException.
     */
    private static int computeStepX(int from, int to) {
        int fromPos = checkpoints2[from][1];
        int fromIndex = checkpoints2[from][0];
        int toPos = checkpoints2[to][1];
        int toIndex = checkpoints2[to][0];
        return shiftFixed(toPos - fromPos, 0, 10) / wrappedDelta(toIndex, fromIndex);
    }

    /**
     * Spreads a fixed total of 255 over the segments between the two checkpoints, so accumDy grows
     * toward that total by the next checkpoint.
     */
    private static int computeStepY(int from, int to) {
        int fromIndex = checkpoints2[from][0];
        int toIndex = checkpoints2[to][0];
        return GameCanvas.toFixed(255) / wrappedDelta(toIndex, fromIndex);
    }

    /**
     * Segment distance from b forward to a. With segmentCount 400, wrappedDelta(10, 350) =
     * (10 - 350 + 400) % 400 = 60, which counts across index zero.
     */
    /**
     * True when current is segment or the segment just after it (wrapping at segmentCount), so a
     * checkpoint is not missed when a frame moves two segments.
     */
    private static boolean isSegmentInRange(int segment, int current) {
        return (current - segment + segmentCount) % segmentCount < 2;
    }

    private static int wrappedDelta(int a, int b) {
        return (a - b + segmentCount) % segmentCount;
    }

    // ---- from GameRenderer.7.java ----
/*
 * Draws the pseudo-3D road view, the menus and their widgets, and holds the static race and menu
 * state they share. renderFrame is the per-frame entry point. It refreshes road segments and
 * paints the scrolling backdrop above horizon slot 10. It then draws the road and buckets active
 * racers into per-segment lists ordered by progress before drawing the track. resetState must run
 * before a race: it clears lap, bonus and effect state, places the grid, rebuilds the roadside
 * table and measures HUD widths. Menu navigation keeps a back stack in menuStack, indexed by
 * menuDepth, with one cursor per list in menuCursor.
 */

/**
 * 游戏渲染与交互核心类，整合图形绘制、游戏逻辑与玩家交互
 * 负责游戏画面渲染、赛车数据管理、菜单导航等功能
 */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static boolean isSingleRace;
    static byte[] modeUnlocked;
    static int raceMusic = -1;
    static boolean menuMusicEnded;
    */
    static int[] position = {0, 0};
    /**
     * Computed once at class load from msToFixed(200).
     */
    public static final int maxFrameDelta = msToFixed(200);
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int nextState;
    static int gameState;
    static int tipIndexB = -1;
    static int[] menuCursor;
    static boolean isReady;
    static boolean showHelp;
    static boolean[] enabled;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    static byte[] carSettings;
    static int bestLap2;
    static boolean onStartLine;
    static int[] hudBounds;
    static int timeLabelWidth;
    static int baseY;
    static int bottomPanelY;
    static int tireGaugeWidth;
    static int rankRowX;
    static int playerRankRowX;
    static boolean raceFinished;
    static int[][][] frameData;
    static boolean audioOn;
    static int revealedRows;
    static int gearPreviewFrame;
    static int tyrePreviewFrame;
    static int cursorRow;
    static int lastSoundId;
    static int elapsed;
    static Sprite[] layers;
    static int centerY;
    static Sprite[] actionWidgets;
    static Sprite hudLayer;
    static boolean cockpitView;
    static int focalLength;
    static int cameraHeight;
    static int cameraAngle;
    static int driftOffset;
    static int viewYaw;
    static int viewPitch;
    static int trackSegment;
    static int viewProgress;
    static int viewLateral;
    static int prevViewSegment;
    static int heading;
    static int headingTotal;
    static int horizonScreenY;
    static int borderColor;
    static int fogDistance;
    static int lookAhead;
    static int activeColor;
    static int inactiveColor;
    static int segmentCount;
    static int checkpointIndex;
    static int checkpointDx;
    static int accumDx;
    static int checkpointDy;
    static int accumDy;
    static boolean replayMode;
    static boolean lowFuelWarned;
    static boolean lowWearWarned;
    static boolean flagA;
    */
    /**
     * Element 0 is the first visible segment; insertSorted measures each racer's distance ahead
     * from it, wrapping by segmentCount.
    static int[] savedSegmentIndex;
     */
    /**
     * Per-slot projection rows: x, depth and vertical origin that drawFlatTriangle interpolates
     * between a slot and the next one.
    static int[] baseXs;
     */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int[] depths;
    static int[] originXs;
    static int[] itemPosX;
    static int[] itemSizes;
    */
    /**
     * Fill count of each visible segment's list in segmentObjects; insertSorted never lets it pass
     * the list length.
    static short[] segmentCounts;
     */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static Racer[][] segmentObjects;
    static int[] screenY;
    static int skylineModel;
    static int skylineFrame;
    static int skylineX;
    static int skylineY;
    static int skylineHeight;
    static int skylineWidth;
    static Image trackBackdrop;
    static int scrollStart;
    static int cameraTarget;
    static int imageHeight;
    static int imageWidth;
    static int frameStep;
    static Racer player;
    static Racer[] cars;
    static int raceClock;
    static int raceStage;
    static boolean raceStarted;
    static int countdownY;
    static int smoothY;
    static int lightsSpeed;
    static int sweepPosition;
    static int sweepSpeed;
    static int[][] spriteTable;
    */
    /**
     * Five radial lines: entry 0 is the angle fed to cosFixed/sinFixed, entry 1 is added to 60 and
     * divided by 10 to give the outer length.
    static int[][] mapPoints = new int[5][2];
     */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int mapOffset = 0;
    static int frameCounter;
    */
    /**
     * Ten slots, all zeroed by resetState.
    static int[] lapTimes = new int[10];
     */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int weather;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewX = 0;
    static int viewY = 0;
    */
    /**
     * The null cast only reaches the static field, so no instance is needed. The value 240 is
     * copied at class load and does not follow later changes to screenWidth.
    static int baseOffset = ((GameRenderer) null).screenWidth;
     */
    /**
     * Starts as 320 minus viewY, which is 0, giving 320.
    static int itemHeight = ((GameRenderer) null).screenHeight - ((GameRenderer) null).viewY;
     */
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int viewBottom;
    static int clipMin = ((GameRenderer) null).viewY;
    static int clipEnd = ((GameRenderer) null).viewX;
    */
    /**
     * Copied into horizonScreenY by resetState, so each race starts from the configured value.
     */
    static int baseHorizonY = Config.topY;
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int popupTimer;
    static int achievementFlags;
    */
    static int shownEventMask;
    static int popupCooldown;
    static int kills;
    /* Declared again in GameRenderer.7.java; the one declaration is kept elsewhere in this class:
    static int curveStartSegment;
    static int lastCurveSegment;
    static int defaultY = 204;
    static boolean started = false;
    static short[][] effects;
    */
    static int translateX;
    static int translateY;

    /**
     * Projects a raised shape onto road slot slot at three depths: pos, pos+span and
     * pos+span-inset. Each depth is the slot depth plus a scaled offset. Horizontal edges are
     * linearly interpolated between this slot's baseXs entry and the next one's. Each point maps
     * to the screen as topOffset + x*k and horizonScreenY - originX*k, where k is focalLength divided by the
     * depth. Four triangles form two sloped sides and two inner faces, and a line closes the far
     * edge.
     */
    private static void drawFlatTriangle(int slot, int baseX, int pos, int width, int span, int inset, int color) {
        int x0 = baseXs[slot];
        int depth = depths[slot];
        int originX = originXs[slot];
        int next;
        // Interpolation needs the following slot, so the last of the ten slots draws nothing.
        if ((next = slot + 1) >= 10) return;
        int s0 = depth + shiftFixed(GameCanvas.toFixed(pos) / 1024, 12, 10);
        int s1 = depth + shiftFixed(GameCanvas.toFixed(pos + span) / 1024, 12, 10);
        int s2 = depth + shiftFixed(GameCanvas.toFixed(pos + span - inset) / 1024, 12, 10);
        // A zero depth would divide by zero in the scale factors below.
        if (s0 == 0 || s1 == 0 || s2 == 0) return;

        int k0 = GameCanvas.toFixed(focalLength) / s0;
        int k1 = GameCanvas.toFixed(focalLength) / s1;
        int k2 = GameCanvas.toFixed(focalLength) / s2;
        // A non-positive scale means the point is not in front of the camera, so the whole shape
        // is skipped rather than drawn inverted.
        if (k0 <= 0 || k1 <= 0 || k2 <= 0) return;

        // The fraction (s - depth)/(depths[next] - depth) places an edge between the two slots.
        // For example, a depth halfway to the next slot puts the left edge halfway from x0 toward
        // baseXs[next], plus baseX; the right edge is width further.
        int xl0, xr0 = (xl0 = (baseX + (baseXs[next] - x0) * (s0 - depth) / (depths[next] - depth)) + x0) + width;
        int xl1, xr1 = (xl1 = (baseX + (baseXs[next] - x0) * (s1 - depth) / (depths[next] - depth)) + x0) + width;
        int xi0 = xl0 + inset;
        int xi1 = xr0 - inset;
        // The far cap is inset on both sides: its left edge moves right by inset and its width
        // shrinks by twice inset.
        int xl2, xr2 = (xl2 = (baseX + inset + (baseXs[next] - x0) * (s2 - depth) / (depths[next] - depth)) + x0) + width - (inset << 1);

        int px0 = Config.centerX + GameCanvas.fromFixed(xl0 * k0);
        int px1 = Config.centerX + GameCanvas.fromFixed(xr0 * k0);
        int px2 = Config.centerX + GameCanvas.fromFixed(xl1 * k1);
        int px3 = Config.centerX + GameCanvas.fromFixed(xr1 * k1);
        int px4 = Config.centerX + GameCanvas.fromFixed(xi0 * k0);
        int px5 = Config.centerX + GameCanvas.fromFixed(xi1 * k0);
        int px6 = Config.centerX + GameCanvas.fromFixed(xl2 * k2);
        int px7 = Config.centerX + GameCanvas.fromFixed(xr2 * k2);

        // All three rows share the slot's origin height and differ only in scale, so farther rows
        // sit closer to horizonScreenY.
        int ty0 = horizonScreenY - GameCanvas.fromFixed(originX * k0);
        int ty1 = horizonScreenY - GameCanvas.fromFixed(originX * k1);
        int ty2 = horizonScreenY - GameCanvas.fromFixed(originX * k2);

        graphics.setColor(color);
        // The first two triangles are the outer sloped faces from the near row to row 1; the next
        // two fill the inner faces toward the inset row 2.
        graphics.fillTriangle(px0, ty0, px4, ty0, px2, ty1);
        graphics.fillTriangle(px5, ty0, px1, ty0, px3, ty1);
        graphics.fillTriangle(px4, ty0, px2, ty1, px6, ty2);
        graphics.fillTriangle(px5, ty0, px7, ty2, px3, ty1);
        graphics.drawLine(px2, ty1, px3, ty1);
    }

    /**
     * Fills a horizontal band from y2 (top) to y1 (bottom) whose left boundary is a sloped edge
     * between left and right, and nothing is drawn left of clip. Optionally an edge-colored band
     * is laid down first, then the fill triangle, then rectangles out to the wider of leftEdge and
     * rightEdge.
     */
    private static void drawTriangleSpan(int left, int right, int leftEdge, int rightEdge, int y1, int y2, int clip, int fillColor, int edgeColor) {
        int yA = y1;
        int x0, y0, x1;

        if (right > left) {
            if (left < clip) {
                // Finds the row where the slope crosses clip. With y1=100, y2=80, left=0, right=40
                // and clip=10, this gives 80 + 20*(-30)/(-40) + 1 = 96, which becomes 95 after the
                // decrement below.
                yA = y2 + (y1 - y2) * (clip - right) / (left - right) + 1;
                left = clip;
            }
            // Paired with the +1 above, so an unclipped slope starts one row above y1.
            yA--;
            x0 = left; y0 = yA; x1 = right;
        } else {
            if (right < clip) right = clip;
            x0 = right; y0 = y2; x1 = left;
        }

        int maxX;
        // If even the wider edge does not pass clip, the band is fully hidden.
        if ((maxX = Math.max(leftEdge, rightEdge)) <= clip) return;

        // An edge color whose RGB is 0xFF00FF means no edge band is drawn.
        if ((edgeColor & 0xFFFFFF) != 0xFF00FF) {
            graphics.setColor(edgeColor);
            if (x1 > clip) {
                // The edge band covers clip to x1 over the full height; the fill drawn next paints
                // over it.
                fillClippedRect(clip, y2, x1 - clip, y1 - y2);
            }
        }

        graphics.setColor(fillColor);
        if (x1 > clip) {
            graphics.fillTriangle(x1, yA, right, y2, left, y0);
            if (yA != y1) {
                // When clipping raised the slope start, the rows below it would be left empty, so
                // a rectangle fills them.
                fillClippedRect(x0, yA, x1 - x0, y1 - yA);
            }
        }
        // The part beyond the slope, out to the wider edge, is a plain rectangle.
        if (maxX > x1) {
            fillClippedRect(x1, y2, maxX - x1, y1 - y2);
        }
    }

    /**
     * Mirror of drawTriangleSpan for a right boundary clipRight. The slope runs from right to
     * left, and nothing is drawn at or past clipRight. The final rectangle is also clamped to
     * clipLeft.
     */
    private static void drawClippedSpan(int left, int right, int leftEdge, int rightEdge, int y1, int y2, int clipLeft, int clipRight, int fillColor, int edgeColor) {
        int yA = y1;
        int x0, x1, y0;

        if (right < left) {
            if (left > clipRight) {
                // Same crossing-row interpolation as the left-clipped version, measured against
                // clipRight.
                yA = y2 + (y1 - y2) * (clipRight - right) / (left - right) + 1;
                left = clipRight;
            }
            yA--;
            x0 = left; x1 = right; y0 = yA;
        } else {
            if (right > clipRight) right = clipRight;
            x0 = right; x1 = left; y0 = y2;
        }

        int minX;
        // If even the nearer edge starts at or past clipRight, nothing is visible.
        if ((minX = Math.min(leftEdge, rightEdge)) >= clipRight) return;

        if ((edgeColor & 0xFFFFFF) != 0xFF00FF) {
            graphics.setColor(edgeColor);
            if (x1 < clipRight) {
                fillClippedRect(x1, y2, clipRight - x1, y1 - y2);
            }
        }

        graphics.setColor(fillColor);
        if (x1 < clipRight) {
            graphics.fillTriangle(x1, yA, right, y2, left, y0);
            if (yA != y1) {
                fillClippedRect(right, yA, x0 - x1, y1 - yA);
            }
        }

        if (minX < x1) {
            // Only this rectangle can reach left of the view, so only it is clamped to clipLeft.
            if (minX < clipLeft) minX = clipLeft;
            fillClippedRect(minX, y2, x1 - minX, y1 - y2);
        }
    }

    /**
     * Fills the shoulder strips outside two road rows. The left strip runs from clipLeft to the
     * larger of x1 and x2 plus 4, capped at clipRight. The right strip runs from the smaller of
     * x1+w1 and x2+w2 minus 4, at least clipLeft, to clipRight. With x1=50, x2=60, w1=100 and
     * w2=80, the strips cover 0–64 and 136–240 on a 240-wide view.
     */
    private static void drawSpanEdges(boolean skipLeft, boolean skipRight, int x1, int x2, int w1, int w2, int y1, int y2, int clipLeft, int clipRight, int color) {
        if (!skipLeft) {
            int min = Math.min(Math.max(x1, x2) + 4, clipRight);
            if (clipLeft < min) {
                graphics.setColor(color);
                fillClippedRect(clipLeft, y2, min - clipLeft, y1 - y2);
            }
        }
        if (!skipRight) {
            int max = Math.max(Math.min(x1 + w1, x2 + w2) - 4, clipLeft);
            if (clipRight > max) {
                graphics.setColor(color);
                fillClippedRect(max, y2, clipRight - max, y1 - y2);
            }
        }
    }

    /**
     * Projects the ten segments ahead of the view (slot 0 holds trackSegment, which starts viewProgress
     * behind the camera) into the per-slot arrays that drawRoadSegments, drawTrack, insertSorted and
     * Racer.projectToScreen read. Slot k + 1 starts where slot k ends; each segment turns by its
     * sinTable value and climbs by its cosTable value (times 4, as in Racer) against the camera
     * pitch viewPitch. Slot 10 is the far end used as the horizon.
     */
    private static void updateRoadSegments() {
        int angle = viewYaw;
        int x = -viewLateral;
        int y = -cameraHeight;
        int z = -viewProgress;
        for (int k = 0; k < 11; k++) {
            int seg = (trackSegment + k) % segmentCount;
            if (k > 0) angle += sinTable[seg];
            int slopeX = -GameCanvas.sinFixed(angle);
            int slopeZ = GameCanvas.cosFixed(angle);
            int slopeY = GameCanvas.slopeFactor((cosTable[seg] - viewPitch) << 2);
            // The camera stands viewProgress into slot 0, so that slot starts behind and below it.
            if (k == 0) y -= GameCanvas.fromFixed(slopeY * viewProgress);
            baseXs[k] = x;
            depths[k] = z;
            originXs[k] = y;
            savedScale[k] = z > 0 ? GameCanvas.toFixed(focalLength) / z : 0;
            prevScaleX[k] = savedScale[k];
            // Rows closer than 16 are projected as if at 16, so slot 0 still reaches the bottom.
            int depth = z < 16 ? 16 : z;
            screenX[k] = Config.centerX + (x - roadHalfWidth) * focalLength / depth;
            screenScale[k] = (roadHalfWidth << 1) * focalLength / depth;
            screenY[k] = horizonScreenY - y * focalLength / depth;
            itemPosX[k] = 0;
            itemSizes[k] = screenWidth;
            if (k < 10) {
                savedSegmentIndex[k] = seg;
                savedSlope[k] = slopeX;
                savedHeightSlope[k] = slopeZ;
                savedCurve[k] = slopeY;
                segmentCounts[k] = 0;
                x += slopeX >> 2;
                z += slopeZ >> 2;
                y += slopeY >> 2;
            }
        }
        depthSteps = savedHeightSlope;
    }

    /**
     * Paints the ground and the road between each pair of slots, from slot 9 down to slot 0, with
     * one road strip image per screen row (strip set 0 or 1 by segment parity). Road width and
     * left edge are linear in y between two slot ends.
     */
    private static void drawRoadSegments() {
        for (int k = 9; k >= 0; k--) {
            int rows = screenY[k] - screenY[k + 1];
            if (rows <= 0) continue;
            int seg = savedSegmentIndex[k];
            int top = screenY[k + 1] < 0 ? 0 : screenY[k + 1];
            int bottom = screenY[k] > screenHeight ? screenHeight : screenY[k];
            graphics.setColor(zones[segmentMarks[seg] * 4]);
            fillClippedRect(0, top, screenWidth, bottom - top);
            for (int row = top; row < bottom; row++) {
                int t = row - screenY[k + 1];
                int width = screenScale[k + 1] + (screenScale[k] - screenScale[k + 1]) * t / rows;
                int left = screenX[k + 1] + (screenX[k] - screenX[k + 1]) * t / rows;
                // Strip i is 50 + 8 * i pixels wide (createStripImages).
                int index = (width - 50) >> 3;
                if (index < 0) index = 0;
                if (index > 218) index = 218;
                // Anchor 17 is TOP|HCENTER.
                graphics.drawImage(frameSets[seg & 1][index], left + (width >> 1), row, 17);
            }
        }
    }

    private static void renderFrame() throws Exception {
        updateRoadSegments();
        // Set on the first frame and left true afterwards.
        if (!started) started = true;
        // The backdrop is painted only when horizon slot 10 has a positive width.
        if (itemSizes[10] > 0) {
            if (translateY > 0) {
                graphics.setColor(frameStep);
                fillClippedRect(clipEnd - translateX, clipMin - translateY, baseOffset, translateY);
            }
            // Drawing is confined to slot 10's horizontal span for the backdrop passes below.
            addCameraClip(itemPosX[10], clipMin, itemSizes[10], itemHeight);
            int imgH = imageHeight;
            int bottomA = cameraTarget + imgH;
            int bottomB = skylineY + skylineHeight;
            // Crops the image at the horizon. With cameraTarget 100, imageHeight 80 and
            // screenY[10] 150, imgH becomes 50 and bottomA 150.
            if (bottomA > screenY[10]) {
                imgH = screenY[10] - cameraTarget;
                bottomA = screenY[10];
            }
            if (bottomB > screenY[10]) bottomB = screenY[10];
            // Fills the sky above the image down to the image top, or down to the horizon if that
            // is higher.
            if (cameraTarget > clipMin) {
                graphics.setColor(frameStep);
                fillClippedRect(viewX - translateX, clipMin, baseOffset, Math.min(cameraTarget, screenY[10]) - clipMin);
            }
            if (bottomA < screenY[10]) {
                graphics.setColor(frameStep);
                fillClippedRect(viewX - translateX, bottomA, baseOffset, screenY[10] - bottomA);
            }
            // Tiles the backdrop from scrollStart across the screen width and trims the last tile.
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            for (int px = scrollStart; imgH > 0 && px < screenWidth; px += imageWidth) {
                int drawW;
                if (px + imageWidth > screenWidth) drawW = screenWidth - px;
                else drawW = imageWidth;
                graphics.drawRegion(trackBackdrop, 0, 0, drawW, imgH, 0, px, cameraTarget, 20);
            }
            layers[skylineModel].sheet.drawFrame(graphics, skylineFrame, skylineX, skylineY, 0);

            // A second copy one skylineWidth away covers the gap left by the scroll: to the left when
            // skylineX is positive, otherwise to the right if the screen is not yet covered.
            if (skylineX > 0) layers[skylineModel].sheet.drawFrame(graphics, skylineFrame, skylineX - skylineWidth, skylineY, 0);
            else if (skylineX + skylineWidth < screenWidth) layers[skylineModel].sheet.drawFrame(graphics, skylineFrame, skylineX + skylineWidth, skylineY, 0);
            // Fills from the lower of the two bottoms down to the horizon row inclusive with the
            // border color.
            if (bottomB < screenY[10]) {
                graphics.setColor(borderColor);
                fillClippedRect(viewX - translateX, bottomB, baseOffset, screenY[10] - bottomB + 1);
            }
        }

        drawRoadSegments();
        if (weather == 1) updateSprites();
        // Every car is offered; insertSorted drops inactive or out-of-range ones before the track
        // is drawn.
        for (int i = 0; i < cars.length; i++) insertSorted(cars[i]);

        drawTrack();

        // The radial lines appear only at or above kmhToFixed(210) player speed while raceFinished
        // is off.
        if (player.speed >= kmhToFixed(210) && !raceFinished) {
            addCameraClip(viewX + 1, viewY + 1, baseOffset - 2, itemHeight - 2);
            for (int i = 0; i < 5; i++) {
                int px = GameCanvas.cosFixed(mapPoints[i][0]) << 4;
                int py = GameCanvas.sinFixed(mapPoints[i][0]) << 4;
                int outerRadius = (60 + mapPoints[i][1]) / 10;
                // Lines whose angle lies from 624 to 1416 inclusive use activeColor.
                if (mapPoints[i][0] >= 624 && mapPoints[i][0] <= 1416) graphics.setColor(activeColor);
                else graphics.setColor(inactiveColor);

                // Each line runs from radius 20 to radius outerRadius, and its outer end is shifted
                // by mapOffset. For example, entry 1 equal to 40 gives outerRadius = 10.
                graphics.drawLine(Config.centerX + GameCanvas.fromFixed(px * 20), Config.lineCenterY + GameCanvas.fromFixed(py * 20), Config.centerX + mapOffset + GameCanvas.fromFixed(px * outerRadius), Config.lineCenterY + GameCanvas.fromFixed(py * outerRadius));
            }

            // Restores the full-screen clip so later drawing is not confined to the inset area.
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Buckets a racer into the list of the visible segment it occupies, ordered by descending
     * progress. It uses projectToScreen to reject racers that do not project.
     */
    private static void insertSorted(Racer racer) {
        if (!racer.active) return;
        int seg;
        // Wraps around the loop: with segmentCount 100, first visible segment 98 and racer segment
        // 2, the result is -96 + 100 = 4.
        if ((seg = racer.segment - savedSegmentIndex[0]) < 0) seg += segmentCount;
        // Only segments 0–8 are taken fully; in segment 9 a racer counts only while its progress
        // is below viewProgress.
        if (seg < 9 || (seg == 9 && racer.progress < viewProgress)) {
            if (racer.projectToScreen(seg)) {
                short count = segmentCounts[seg];
                Racer[] list = segmentObjects[seg];
                int pos = 0;

                if (count < list.length) {
                    // Stops at the first entry with smaller progress, so a tie goes after existing
                    // entries. When the list is full the racer is silently not added.
                    for (; pos < count && list[pos].progress >= racer.progress; pos++);
                    for (int k = count; k > pos; k--) list[k] = list[k - 1];
                    list[pos] = racer;
                    segmentCounts[seg]++;
                }
            }
        }
    }

    // Leaves the finish mode that state 36 turns on once the player has run the last lap.
    static void endGame() {
        replayMode = false;
    }

    // Switches between the chase camera and the cockpit view (Racer, key 6).
    static void setRotating(boolean rotating) {
        cockpitView = rotating;
    }

    /**
     * Prepares every shared field for a new race and must run before the first renderFrame of that
     * race.
     */
    private static void resetState() {
        viewBottom = screenHeight;
        if (replayMode) endGame();

        for (int i = 0; i < 10; i++) lapTimes[i] = 0;
        raceTime = 0;
        focalLength = 200;
        raceFinished = false;
        sequenceActive = false;
        achievementFlags = 0; popupTimer = 0; lowFuelWarned = false; lowWearWarned = false; flagA = false;
        // The model comes from playerCarTable rows of 13 entries, entry 1 of row carSettings[0].
        player.carModel = Config.playerCarTable[carSettings[0] * 13 + 1];
        Racer.setupRace();
        player.throttle = 0; player.active = true;
        Racer.speedLevel = 0; Racer.boostTimer = 0; cockpitView = false;
        viewPitch = 0;
        prevViewSegment = trackSegment; heading = 0; headingTotal = 0;
        raceClock = 0; raceStage = 0; raceStarted = false;
        smoothY = 0;
        lightsSpeed = GameCanvas.divFixed(GameCanvas.toFixed(75), Config.lightsSlideTime);
        countdownY = -35; cameraHeight = defaultY; viewYaw = 0; viewLateral = player.lateral;
        horizonScreenY = baseHorizonY; driftOffset = 0; cameraAngle = 0;
        // Uses sweepPosition before it is overwritten below, splitting it into 1024 units per segment.
        // For example, 2100 gives viewProgress 52 and segment 2. Java's remainder and division truncate
        // toward zero, so negative results are wrapped up.
        viewProgress = sweepPosition % 1024; trackSegment = sweepPosition / 1024;
        if (viewProgress < 0) viewProgress += 1024; if (trackSegment < 0) trackSegment += segmentCount;
        int startOffset;
        // Grid offset is half the car count, one more for odd counts: 6 cars give 3 and 7 cars
        // give 4.
        if ((cars.length & 1) == 0) {
            startOffset = GameCanvas.mulFixed(GameCanvas.toFixed(cars.length >> 1), 1024);
        } else {
            startOffset = GameCanvas.mulFixed(GameCanvas.toFixed(cars.length >> 1) + GameCanvas.fixedOne, 1024);
        }
        sweepSpeed = GameCanvas.divFixed(startOffset, -Config.introSweepTime);

        sweepPosition = -1024; scrollStart = 0; skylineX = 0;
        // Builds 22 roadside entries, two per segment, counting back from the last segment. Even
        // entries go left and odd ones right of centre by lookAhead/4, minus half of width 250.
        // For example, lookAhead 400 gives -225 and -25.
        spriteTable = new int[22][5];
        int seg = segmentCount - 1;
        for (int i = 0; i < 22; i++) {
            spriteTable[i][0] = seg; spriteTable[i][3] = 250; spriteTable[i][4] = 100; spriteTable[i][4] = 15;
            if ((i & 1) == 0) { spriteTable[i][1] = -(lookAhead >> 2) - (spriteTable[i][3] >> 1); spriteTable[i][2] = 0; }
            else { spriteTable[i][1] = (lookAhead >> 2) - (spriteTable[i][3] >> 1); spriteTable[i][2] = 512; }
            if ((i & 1) == 1) seg--;
        }

        initRandomPool(); Racer.clearAnim(); elapsed = 0; Racer.resetSmoke(); resetShake();
        frameCounter = 0; Racer.effectTimer = 0; onStartLine = false;
        // HUD widths derived from text and frame sizes are cached here so drawing code need not
        // measure them each frame.
        timeLabelWidth = measureText(GameCanvas.getString(15), 0);
        baseY = measureText(GameCanvas.getString(16), 0);
        bottomPanelY = screenHeight - 31 - 10;
        hudLayer.sheet.getFrameBounds(hudBounds, 1, 0, 0, 0);
        tireGaugeWidth = hudBounds[2] - hudBounds[0];
        rankRowX = screenWidth - 15 - 69 - 2 - 1;
        playerRankRowX = screenWidth - 20 - 75 - 2 - 1;
        // The first checkpoint step goes from segment 0 to 1; the modulo keeps the index valid on
        // a one-segment track.
        checkpointIndex = 0; checkpointDx = computeStepX(checkpointIndex, (checkpointIndex + 1) % segmentCount);
        accumDx = 0; checkpointDy = computeStepY(checkpointIndex, (checkpointIndex + 1) % segmentCount); accumDy = 0;
        buildIdealLine(); sectionPoints = idealLine;
        popupTimer = 0; shownEventMask = 0; achievementFlags = 0;
        popupCooldown = Config.longTimer;
        lastCurveSegment = 0; curveStartSegment = 0; kills = 0;
        // Zeroing entry 0 marks every effect slot unused.
        for (int i = 0; i < effects.length; i++) effects[i][0] = 0;
        revealedRows = 0;
    }

    /**
     * 进入菜单
     * @param menuIndex 菜单id
     */
    private static void enterMenu(int menuIndex) {
        // Clears ten cursors and changed flags; resetting menuDepth empties the back stack, so
        // goBack does nothing until navigate pushes with backTracked.
        for (int i = 0; i < 10; i++) {
            menuCursor[i] = 0;
            enabled[i] = false;
        }

        menuDepth = 0;
        currentMenu = menuIndex;
        isReady = true;
        // Clears keys so the press that opened the menu is not read as a confirm on the next
        // update.
        GameCanvas.clearKeys();
    }

    /**
     * 导航
     * @param widgetIndex 选项索引
     * @param backTracked 是否压入返回栈
     */
    private static void navigate(int widgetIndex, boolean backTracked) {
        int nextIndex;
        // Column widgetIndex+3 of the current menu's menuTable row holds the target menu, with -1
        // meaning back; column 0 of the target is its state type.
        if ((nextIndex = menuTable[currentMenu][widgetIndex + 3]) == -1) {
            goBack(); return;
        }

        int stateType = menuTable[nextIndex][0];
        // Both branches record the current menu, but only this one advances menuDepth. Otherwise
        // the entry is overwritten by the next push and goBack skips it.
        if (backTracked) {
            menuStack[menuDepth] = currentMenu;
            setState(stateType);
            currentMenu = nextIndex;
            menuDepth++;
        } else {
            menuStack[menuDepth] = currentMenu;
            setMode(stateType);
            currentMenu = nextIndex;
        }
    }

    /**
     * 返回上一级菜单
     */
    private static void goBack() {
        // At the root level the call does nothing.
        if (menuDepth > 0) {
            menuDepth--; currentMenu = menuStack[menuDepth]; isReady = true;
            setState(menuTable[currentMenu][0]);
        }
    }

    /**
     * Returns true only when a confirm key is pressed while isReady. Otherwise it moves
     * menuCursor[idx] up or down and sets enabled[idx]. Keys 1/2 are used when upDown is set, 3/4
     * otherwise. With loop the cursor wraps: count 4 at cursor 0 goes to 3 on up; without loop it
     * stays.
     */
    private static boolean handleMenuInput(int idx, int selectedCount, boolean upDown, boolean loop) {
        if (isReady && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(ScreenLayout.leftSoftKey))) {
            // 确认
            if (showHelp && audioOn) {
                try {
                    if (audioOn) {
                        SoundEngine.queueStop(1);
                        SoundEngine.queueStart(1, 13, 1, SoundEngine.volume, 7);
                    }
                } catch (Exception ex) {
                    new StringBuffer().append("Menu_update: ").append(ex);
                }
            }
            return true;
        }
        
        if (GameCanvas.isKeyPressed(upDown ? 1 : 3)) {
            // 上
            try {
                playMenuSound();
            } catch (Exception ex) {
                new StringBuffer().append("Menu_update: ").append(ex);
            }
            // Up and down are checked independently, so both may apply in one call and cancel out.
            if (menuCursor[idx] == 0) {
                if (loop) {
                    menuCursor[idx] = selectedCount - 1;
                }
            } else {
                menuCursor[idx] = menuCursor[idx] - 1;
            }

            enabled[idx] = true;
        }
        
        if (GameCanvas.isKeyPressed(upDown ? 2 : 4)) {
            // 下
            try {
                playMenuSound();
            } catch (Exception ex) {
                new StringBuffer().append("Menu_update: ").append(ex);
            }
            if (menuCursor[idx] == selectedCount - 1) {
                if (loop) {
                    menuCursor[idx] = 0;
                }
            } else {
                menuCursor[idx] = menuCursor[idx] + 1;
            }

            enabled[idx] = true;
        }
        return false;
    }

    /**
     * 以默认透视参数绘制线框轮廓
     * @param spriteId 图形索引
     * @param x 屏幕x坐标
     * @param y 屏幕y坐标
     * @param color 颜色
     * @param shade 是否按深度调整亮度
     */
    private static void drawTrackMap(int spriteId, int x, int y, int color, boolean shade) {
        // Uses the standard perspective: depth offset from ScreenLayout.mapDepthOffset and both scales
        // from ScreenLayout.mapScale.
        final int depthOffset = ScreenLayout.mapDepthOffset;
        final int scale = ScreenLayout.mapScale;
        drawWireframe(spriteId, x, y, depthOffset, scale, scale, color, shade);
    }

    /**
     * 绘制36点闭合线框轮廓
     * @param spriteId 图形索引
     * @param centerX x坐标
     * @param centerY y坐标
     * @param depthOffset 透视深度偏移
     * @param scaleX 水平缩放
     * @param scaleY 垂直缩放
     * @param color 颜色
     * @param shade 是否按深度调整亮度
     */
    private static void drawWireframe(int spriteId, int centerX, int centerY, int depthOffset, int scaleX, int scaleY, int color, boolean shade) {
        // Draws a closed ring of 36 vertices. Each vertex is spun about the vertical by its angle
        // plus frameTime>>4, tilted by ScreenLayout.mapTilt and divided by depthOffset plus its
        // depth. The loop runs 37 times and idx wraps to 0, which closes the outline.
        int prevX = 0, prevY = 0;
        int red = 0, green = 0, blue = 0;
        int[][] vertexGroup = frameData[spriteId];

        if (shade) {
            // Channels are split out only for shading, where each one is scaled by the depth
            // intensity.
            red = (color & 0xFF0000) >> 16;
            green = (color & 0xFF00) >> 8;
            blue = color & 0xFF;
        }

        for (int k = 0; k <= 36; k++) {
            int idx = k % 36;
            int angle = (GameCanvas.elapsedTime >> 4) + vertexGroup[0][idx];
            int vertexRadius = vertexGroup[1][idx];
            int height = vertexGroup[2][idx];

            int rx = GameCanvas.mulFixed(vertexRadius, GameCanvas.cosFixed(angle));
            int rz = GameCanvas.mulFixed(vertexRadius, GameCanvas.sinFixed(angle));
            int ry = GameCanvas.addFixed(
                GameCanvas.mulFixed(GameCanvas.subFixed(GameCanvas.mulFixed(height, GameCanvas.sinFixed(ScreenLayout.mapTilt)), GameCanvas.mulFixed(rz, GameCanvas.cosFixed(ScreenLayout.mapTilt))), GameCanvas.cosFixed(ScreenLayout.mapTilt)),
                GameCanvas.mulFixed(rz, GameCanvas.sinFixed(ScreenLayout.mapTilt))
            );
            int depthSum = GameCanvas.addFixed(depthOffset, rz);
            if (rz == 0) rz = GameCanvas.fixedOne;

            int sx = GameCanvas.divFixed(GameCanvas.mulFixed(rx, scaleX), depthSum);
            int sy = GameCanvas.divFixed(GameCanvas.mulFixed(ry, scaleY), depthSum);
            int px = centerX + GameCanvas.fromFixed(sx);
            int py = centerY - GameCanvas.fromFixed(sy);

            if (k > 0) {
                if (shade) {
                    // Intensity is depth over ScreenLayout.mapScale, kept within fixedOne and
                    // farShadeLevel by clampBetween.
                    int intensity = clampBetween(GameCanvas.fixedOne, GameCanvas.farShadeLevel, GameCanvas.divFixed(rz, ScreenLayout.mapScale));
                    GameCanvas.setColorRgb(GameCanvas.fromFixed(red * intensity), GameCanvas.fromFixed(green * intensity), GameCanvas.fromFixed(blue * intensity));
                } else {
                    graphics.setColor(color);
                }

                // Four one-pixel-offset lines thicken the stroke.
                graphics.drawLine(prevX, prevY - 1, px, py - 1);
                graphics.drawLine(prevX, prevY, px, py);
                graphics.drawLine(prevX, prevY + 1, px, py + 1);
                graphics.drawLine(prevX + 1, prevY, px + 1, py);
            }

            // The first pass only records a point; lines start on the second.
            prevX = px;
            prevY = py;
        }
    }

    /**
     * Draws nine cells 25 pixels apart with a label from every ninth trackTable entry, offset 2.
     * Cells before row use palette 2 and frame 25, and cells after it use palette 1 and frame 26.
     * The selected cell is then redrawn with palette 3.
     */
    private static void drawRowGrid(int x, int y, int row) {
        actionWidgets[0].sheet.setPalette(2);
        for (int i = 0; i < 9; i++) {
            int frame = 25;
            if (i < row) {
                actionWidgets[0].sheet.setPalette(2); frame = 25;
            } else if (i > row) {
                actionWidgets[0].sheet.setPalette(1); frame = 26;
            }

            layers[35].render(graphics, frame, x + i * 25, y);
            int unit = Config.trackTable[i * 9 + 2];
            int textY = y + 3;  // 文字Y
            int textX = x + 12 + i * 25;
            drawText(GameCanvas.getString(unit), 0, textX, textY, 17);
        }

        // Frame 27 is drawn twice at fixed x 60, once through render and once through the
        // animation with final argument 1.
        layers[35].render(graphics, 27, 60, y + 13);
        layers[35].sheet.drawFrame(graphics, 27, 60, y + 13, 1);
        actionWidgets[0].sheet.setPalette(3);
        // Overdraws the selected cell so its highlight sits above the loop's version.
        layers[35].render(graphics, 25, x + row * 25, y);
        int unitSel = Config.trackTable[row * 9 + 2];
        int selTextY = y + 3;
        int selTextX = x + 12 + row * 25;
        drawText(GameCanvas.getString(unitSel), 0, selTextX, selTextY, 17);
    }

    private static void toggleItem(int index, boolean on) {
        // Shorthand for toggleItemState with force off.
        toggleItemState(index, on, false);
    }

    private static void toggleItemState(int index, boolean on, boolean force) {
        // Passes true as the last drawMenuFrame argument.
        drawMenuFrame(index, on, force, true);
    }

    // ---- from GameRenderer.8.java ----
/**
 * Holds the shared static state of a racing game and drives three per-frame screens: a
 * race-results screen that also steps a seeded track simulation, a car setup screen and an options
 * screen. Each draw method checks needsInit to reset its own state on first entry, draws panels
 * and text through inherited helpers, then reads key presses and moves on with setState. Race
 * results are folded into per-track tallies and best times. In championship mode they are also
 * added to cumulative scores that updateStandings ranks. Menu sounds go through playMenuSound,
 * which plays nothing unless audioOn is true.
 */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static boolean isSingleRace;
   static int lapCount;
   static byte[] carUnlocked;
   static byte[] trackUnlocked;
   static byte[] modeUnlocked;
   static int unlockNotice;
   static int unlockedTrack;
   static MusicPlayer musicPlayer;
    */
   static int nextAnimTrack = -1;
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static boolean menuMusicStarted;
   static boolean menuMusicEnded;
   static boolean vibrationEnabled = true;
   static int nextState;
   static int previousState;
   static int stateStep;
   static boolean needsInit;
   static boolean stateChanged;
   static int stepsSinceShow;
   static int frameTimeStep;
   static int[] menuCursor;
   static int menuDepth;
   static int drivingMode;
    */
   static int boostAmount;
   /**
    * Shared scratch buffer, cleared before each use; formatTime writes into it, as its result is
    * read back with toString right after the call.
   static StringBuffer textBuffer = new StringBuffer();
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int checkpointCount;
   static int finishTimer;
   static boolean metricUnits;
   static boolean audioOn;
    */
   /**
    * Counts of first-place finishes, indexed trackIndex * 3 + cupIndex; raceSeconds and raceThirds
    * count second and third places with the same index.
   static int[] raceWins;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int[] raceSeconds;
   static int[] raceThirds;
    */
   /**
    * Best lap time per trackIndex * 3 + cupIndex slot; 0 means nothing recorded yet.
   static int[] bestTimes;
    */
   /**
    * Best lap per track; bestDriver holds the driverId of the player car that set it.
   static int[] bestLap;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int[] bestDriver;
    */
   /**
    * Championships finished per championshipMode; championshipWins, championshipSeconds and championshipThirds count final places 1, 2 and
    * 3 for the same slot.
   static int[] championshipsFinished;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int[] championshipWins;
   static int[] championshipSeconds;
   static int[] championshipThirds;
   static int singleRaceCar;
   static int singleRaceMode;
   static int singleRaceTrack;
    */
   /**
    * Cumulative championship points per driverId, 22 entries.
   static int[] championshipPoints;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int[] rankOrder;
   static int[] driverOrder;
   static int[] driverBest;
    */
   /**
    * Number of result rows revealed so far on the results screen, from 0 to 9; at 9 the screen
    * accepts the continue keys.
   static int revealedRows;
    */
   /**
    * Reveal progress for the next result row; it climbs from scale(15 - screenWidth) to scale(15)
    * and then restarts.
   static int revealProgress;
    */
   static int scrollRate;
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int championshipCar;
   static int championshipMode;
   static int championshipRace;
    */
   /**
    * Player's championship place, where 1 is the best.
   static int championshipPlace;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static boolean blinkOn;
   static boolean championshipDone;
    */
   /**
    * Setup option indices per row (speed, tyre, gear) for championship mode; singleRaceSetup plays the
    * same role in a single race.
   static int[] championshipSetup;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int[] singleRaceSetup;
    */
   /**
    * Aliases championshipSetup or singleRaceSetup, so menu edits write straight into that array.
   static int[] activeOptions;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static boolean speedChanged;
   static boolean gearChanged;
   static boolean tyreChanged;
    */
   /**
    * Current preview frames for the three car-part layers; each one advances only while its
    * matching changed flag is set.
   static int speedPreviewFrame;
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int gearPreviewFrame;
   static int tyrePreviewFrame;
   static int cursorRow;
   static int lastSoundId;
   static Sprite[] layers;
   static int scrollTop;
   static Sprite[] actionWidgets;
   static int carType;
   static int itemY;
   static int focalLength;
   static int cameraHeight;
   static int cameraAngle;
   static int driftOffset;
   static int viewYaw;
   static int viewPitch;
   static int trackSegment;
   static int viewProgress;
   static int viewLateral;
   static int prevViewSegment;
   static int heading;
   static int headingTotal;
   static int segmentCount;
   static int[] sinTable;
   static int[] cosTable;
   static int[][] checkpoints2;
   static int checkpointIndex;
   static int checkpointDx;
   static int accumDx;
   static int checkpointDy;
   static int accumDy;
   static int[] screenY;
   static int drift;
   static int skylineX;
   static int skylineY;
   static int skylineHeight;
   static int skylineStep;
   static int scrollStart;
   static int cameraTarget;
   static int cameraBias;
   static int imageWidth;
   static int imageChunk;
   static Racer player;
   static Racer[] cars;
    */
   static int flybyDistance;
   /**
    * Lap times of the current race, up to 10 laps; 0 means no time for that lap.
   static int[] lapTimes = new int[10];
    */
    /* Declared again in GameRenderer.8.java; the one declaration is kept elsewhere in this class:
   static int weather;
   static int screenWidth = 240;
   static int screenHeight = 320;
   static int viewBottom;
   static int baseHorizonY = Config.topY;
   static int followDistance = 512;
    */

   /**
    * On the first frame after entry, resets the simulation and music. After that, each frame picks
    * a pseudo-random track segment from flybyDistance and derives heading, speed, skylineX, lateral
    * position and checkpoint steps from it, then renders. It then draws the results table,
    * revealing one row at a time. Once all nine rows are shown, a confirm key records podium
    * counts and best times and leaves the screen.
    */
   private void drawRaceResults() {
      if (needsInit && revealedRows == 0) {
         // Runs only when the player has no fuel left and has completed fewer than lapCount laps.
         if (player.fuel == 0 && player.lap < lapCount) {
            bringPlayerToTop();
         }

         viewYaw = 0;
         heading = 0;
         viewLateral = 0;
         driftOffset = 0;
         baseHorizonY = Config.topY;
         focalLength = 200;
         cameraHeight = 204;
         followDistance = 512;
         viewBottom = screenHeight;
         revealedRows = 0;
         // The distance from here up to scale(15) is covered at scrollRate * scrollSpeed per
         // frame, and scrollRate is scale(screenWidth) / 300, which sets how many frames each row
         // reveal takes.
         revealProgress = GameCanvas.toFixed(15 - screenWidth);
         scrollRate = GameCanvas.toFixed(screenWidth) / 300;
         if (audioOn) {
            musicPlayer.pause();
         }

         SoundEngine.queueStop(0);
         if (audioOn) {
            SoundEngine.queueStart(0, 10, 1, SoundEngine.volume, 7);
         }

         // Cleared last, so the reset block runs once per entry.
         needsInit = false;
      }

      // Keeps the previous segment so the checkpoint code can tell whether the segment changed
      // this frame.
      prevViewSegment = trackSegment;
      flybyDistance = GameCanvas.addFixed(flybyDistance, GameCanvas.mulFixed(6144, frameTimeStep));
      // For a non-negative seed, viewProgress is the low 10 bits (0..1023), used as a weight out of 1024,
      // and the segment comes from the bits above; for example, seed 5000 gives viewProgress 904 and
      // segment 4 % segmentCount.
      viewProgress = flybyDistance % 1024;
      trackSegment = flybyDistance / 1024 % segmentCount;
      if (trackSegment >= segmentCount) {
         trackSegment -= segmentCount;
      }

      heading += sinTable[trackSegment];
      headingTotal += cosTable[trackSegment];
      // Blends the segment's sine by (1024 - viewProgress) / 1024 and adds driftOffset; for example, sine
      // 512 with viewProgress 256 gives 512 * 768 >> 10 = 384.
      viewYaw = (sinTable[trackSegment] * (1024 - viewProgress) >> 10) + driftOffset;
      viewLateral = 0 - GameCanvas.fromFixed(GameCanvas.slopeFactor(viewYaw) * viewProgress);
      viewPitch = clampBetween(viewPitch, cosTable[trackSegment], frameTimeStep * 3);
      int curveSum = heading + (sinTable[trackSegment] * viewProgress >> 10) - (driftOffset << 1);
      // The % 360 keeps the magnitude below 360 before skylineStep is applied.
      skylineX = GameCanvas.angleToDegrees(curveSum) % 360 * skylineStep;
      int weightedSum = 0;
      int weightTotal = 0;
      int scaledDrift = GameCanvas.toFixed(skylineHeight);

      // weighted average of the curvature of the last ten segments
      for(int step = 0; step < 10; ++step) {
         // Step 0 reads segment trackSegment + 10 with weight 1, and step 9 reads trackSegment + 1
         // with weight 10; the modulo wraps past the last segment, so segmentCount must be
         // positive.
         weightedSum += GameCanvas.mulFixed(GameCanvas.slopeFactor(cosTable[(trackSegment + 10 - step) % segmentCount]), scaledDrift) * (step + 1);
         weightTotal += step + 1;
      }

      // weightTotal always ends at 55 (1 + 2 + ... + 10), so the division never divides by zero.
      int averageCurve = GameCanvas.fromFixed(weightedSum / weightTotal);
      // The old value is kept so that cameraTarget can average the old and new positions.
      int previousLateral = skylineY;
      skylineY = clampBetween(skylineY, screenY[10] - skylineHeight - averageCurve, GameCanvas.steerEaseRate) + drift;
      scrollStart = GameCanvas.fromFixed(GameCanvas.mulFixed(curveSum << 1, imageChunk));
      if (scrollStart > 0) {
         // Subtracts imageWidth until scrollStart is at or left of 0, so the background tiling
         // starts off the left edge; imageWidth must be positive or this loop never ends.
         for(; scrollStart > 0; scrollStart -= imageWidth) {
         }
      }

      // The midpoint of the previous and new lateral position smooths sudden jumps before
      // cameraBias is added.
      cameraTarget = (skylineY + previousLateral >> 1) + cameraBias;
      int nextCheckpoint = (checkpointIndex + 1) % checkpoints2.length;
      // Entering the next checkpoint's segment range advances to it, recomputes the per-segment
      // steps toward the checkpoint after it, and zeroes the accumulators.
      if (isSegmentInRange(checkpoints2[nextCheckpoint][0], trackSegment)) {
         checkpointIndex = nextCheckpoint;
         int followingCheckpoint = (checkpointIndex + 1) % checkpoints2.length;
         checkpointDx = computeStepX(checkpointIndex, followingCheckpoint);
         accumDx = 0;
         checkpointDy = computeStepY(checkpointIndex, followingCheckpoint);
         accumDy = 0;
      } else if (trackSegment != prevViewSegment) {
         accumDx += checkpointDx;
         accumDy += checkpointDy;
      }

      // A rendering exception is caught so that the results table below is still drawn this frame.
      try {
         this.renderFrame();
         if (weather == 1) {
            drawParticles(GameCanvas.graphics);
         }
      } catch (Exception error) {
         String message = "[!!] cGame.Menu_drawRaceResultsScreen: " + error;
      }

      drawTiledBackground();
      // Toggles every 6 ticks; the player's time is drawn only while blinkOn is true, which makes
      // it blink.
      if (GameCanvas.frameCount % 6 == 0) {
         blinkOn = !blinkOn;
      }

      int rowY = 26;
      int titleWidth = measureText(GameCanvas.getString(20), 1);
      drawPanel(15, rowY, titleWidth + 10, 19, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      int titleCenter = 15 + (titleWidth + 10 >> 1);
      actionWidgets[1].sheet.setPalette(5);
      drawText(GameCanvas.getString(20), 1, titleCenter, 35, 3);
      rowY += 19;
      drawPanel(15, 45, 210, 14, 3355443, 6316128, 1842204, 0, 0, 16777215, 10920352, 10920352);
      actionWidgets[0].sheet.setPalette(1);
      drawText(GameCanvas.getString(24), 0, 20, 48, 20);
      graphics.setColor(2434341);
      graphics.drawLine(41, 48, 41, 56);
      actionWidgets[0].sheet.setPalette(1);
      drawText(GameCanvas.getString(25), 0, 48, 48, 20);
      // The right edge starts at 225; in a championship, 32 px are kept for the points column at
      // 209, and the time column sits 72 px further left: at 153 in a single race and at 121
      // otherwise.
      int columnX = 225;
      if (!isSingleRace) {
         columnX -= 32;
         graphics.setColor(2434341);
         graphics.drawLine(193, 48, 193, 56);
         actionWidgets[0].sheet.setPalette(1);
         drawText(GameCanvas.getString(23), 0, 209, 48, 17);
      }

      columnX -= 72;
      int columnTextX = columnX + 16;
      graphics.setColor(2434341);
      graphics.drawLine(columnX, 48, columnX, 56);
      actionWidgets[0].sheet.setPalette(1);
      drawText(GameCanvas.getString(15), 0, columnTextX, 48, 20);
      rowY += 14;
      graphics.setColor(1842204);
      graphics.drawLine(16, 59, 223, 59);
      rowY += 4;
      boolean playerShown = false;
      // Reveals one more row each time the progress counter passes scale(15), until all nine rows
      // are shown.
      if (revealedRows < 9) {
         revealProgress += scrollRate * GameCanvas.frameDelta;
         if (revealProgress >= GameCanvas.toFixed(15)) {
            ++revealedRows;
            revealProgress = GameCanvas.toFixed(15 - screenWidth);
         }
      }

      // Draws rows 0 to revealedRows and breaks after that, so revealedRows 0 shows one row and
      // revealedRows 9 shows all nine.
      for(int row = 0; row < 9 && row < 22; ++row) {
         drawBar(15, rowY, 26, 3355443, 6316128, 1842204, 183, 14, 16777215, 10920352, 10920352);
         Racer racer;
         int position;
         // the last row shows the player if the player was not among the first eight
         if (row == 8 && !playerShown) {
            racer = player;
            // rank is zero-based, so 1 is added for display.
            position = player.rank + 1;
         } else {
            racer = cars[row];
            position = row + 1;
         }

         int textY = rowY + 3;
         textBuffer.delete(0, textBuffer.length());
         // Two digits with a leading zero, for example 7 becomes "07".
         textBuffer.append(position / 10);
         textBuffer.append(position % 10);
         actionWidgets[0].sheet.setPalette(1);
         drawText(textBuffer.toString(), 0, 23, textY, 20);
         if (racer == player) {
            actionWidgets[0].sheet.setPalette(3);
            playerShown = true;
         } else {
            actionWidgets[0].sheet.setPalette(0);
         }

         drawText(racer.name, 0, 48, textY, 20);
         int timeColumnX = 225;
         if (!isSingleRace) {
            timeColumnX -= 32;
            graphics.setColor(13158600);
            graphics.drawLine(193, textY, 193, textY + 8);
            int points;
            // Only ranks 0 to 7 earn points from Config.rankPoints; any lower rank shows 00.
            if (racer.rank < 8) {
               points = Config.rankPoints[racer.rank];
            } else {
               points = 0;
            }

            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(points / 10);
            textBuffer.append(points % 10);
            drawText(textBuffer.toString(), 0, 209, textY, 17);
         }

         timeColumnX -= 72;
         int timeTextX = timeColumnX + 16;
         graphics.setColor(13158600);
         graphics.drawLine(timeColumnX, textY, timeColumnX, textY + 8);
         if (racer == player && blinkOn || racer != player) {
            // An empty best time shows string 22 for other cars; for the player it shows string 22
            // only when fuel is also 0.
            if (driverBest[racer.driverId] == 0 && racer != player || driverBest[racer.driverId] == 0 && racer == player && player.fuel == 0) {
               drawText(GameCanvas.getString(22), 0, timeTextX, textY, 20);
            } else {
               formatTime(driverBest[racer.driverId]);
               drawText(textBuffer.toString(), 0, timeTextX, textY, 20);
            }
         }

         rowY += 18;
         if (revealedRows == row) {
            break;
         }
      }

      if (revealedRows == 9) {
         drawIcons(2);
      }

      // Confirm is accepted only after all nine rows have been revealed.
      if (revealedRows == 9 && (GameCanvas.isKeyPressed(18) || GameCanvas.isKeyPressed(5))) {
         SoundEngine.queueStop(0);
         int trackIndex;
         int cupIndex;
         // A single race takes track and cup from singleRaceTrack and singleRaceMode; championship mode takes
         // them from championshipRace and championshipMode.
         if (isSingleRace) {
            trackIndex = singleRaceTrack;
            cupIndex = singleRaceMode;
         } else {
            trackIndex = championshipRace;
            cupIndex = championshipMode;
         }

         int finishRank = player.rank;
         // Three cups per track; for example, track 2, cup 1 gives slot 7.
         int podiumSlot = trackIndex * 3 + cupIndex;
         if (finishRank == 0) {
            ++raceWins[podiumSlot];
         } else if (finishRank == 1) {
            ++raceSeconds[podiumSlot];
         } else if (finishRank == 2) {
            ++raceThirds[podiumSlot];
         }

         // If no lap has a nonzero time, this stays Integer.MAX_VALUE and no best time is stored.
         int bestLapTime = Integer.MAX_VALUE;

         for(int lap = 0; lap < player.lap; ++lap) {
            if (lapTimes[lap] != 0 && lapTimes[lap] < bestLapTime) {
               bestLapTime = lapTimes[lap];
            }
         }

         int timeSlot = trackIndex * 3 + cupIndex;
         if (bestLapTime != Integer.MAX_VALUE && (bestTimes[timeSlot] == 0 || bestLapTime < bestTimes[timeSlot])) {
            bestTimes[timeSlot] = bestLapTime;
         }

         if (bestLapTime != Integer.MAX_VALUE && (bestLap[trackIndex] == 0 || bestLapTime < bestLap[trackIndex])) {
            bestLap[trackIndex] = bestLapTime;
            bestDriver[trackIndex] = player.driverId;
         }

         if (isSingleRace) {
            // A top-three single-race finish on a track below 8 unlocks the next track when its flag is
            // still clear, and sets unlockNotice 3.
            if (player.rank < 3 && trackIndex < 8 && trackUnlocked[trackIndex + 1] == 0) {
               unlockedTrack = trackIndex + 1;
               trackUnlocked[unlockedTrack] = 1;
               unlockNotice = 3;
            }

            this.setState(23);
         } else {
            // Championship races go on to scoring and standings.
            updateStandings();
         }
      }

   }

   /**
    * Adds points for the first eight entries of cars to championshipPoints by driverId and records the
    * running order. It then sorts the scores and finds the player's place, sharing the place on
    * ties, and counts the race. After the ninth race it marks the championship done and bumps the
    * finish and podium counters, unlocking an item on a podium finish. It always ends by moving to
    * state 19.
    */
   private static void updateStandings() {
      for(int index = 0; index < 22; ++index) {
         Racer racer;
         int driver = (racer = cars[index]).driverId;
         if (index < 8) {
            championshipPoints[driver] += Config.rankPoints[racer.rank];
         }

         driverOrder[index] = driver;
      }

      // The loop below treats the last index as first place: index 21 gives place 1, so the order
      // runs from low score to high score.
      rankOrder = GameCanvas.sortedIndices(championshipPoints);
      int playerIndex = 0;

      for(int index = 0; index < rankOrder.length; ++index) {
         if (rankOrder[index] == player.driverId) {
            // For example, the player at index 19 gets place 3.
            championshipPlace = 22 - index;
            playerIndex = index;
         }
      }

      int next = playerIndex + 1;

      // drivers behind the player with an equal score share the player's place
      for(int playerScore = championshipPoints[rankOrder[playerIndex]]; next < rankOrder.length && championshipPoints[rankOrder[next]] <= playerScore; --championshipPlace) {
         ++next;
      }

      // Counts the races run; the ninth race closes the championship.
      ++championshipRace;
      if (championshipRace == 9) {
         championshipDone = true;
         ++championshipsFinished[championshipMode];
         boolean onPodium = true;
         if (championshipPlace == 1) {
            ++championshipWins[championshipMode];
         } else if (championshipPlace == 2) {
            ++championshipSeconds[championshipMode];
         } else if (championshipPlace == 3) {
            ++championshipThirds[championshipMode];
         } else {
            onPodium = false;
         }

         if (onPodium) {
            // A podium finish unlocks modeUnlocked[2] at championshipMode 1 (unlockNotice 2) or carUnlocked[2] at
            // championshipMode 2 (unlockNotice 1), and only when that entry is still 0.
            if (championshipMode == 1 && modeUnlocked[2] == 0) {
               modeUnlocked[2] = 1;
               unlockNotice = 2;
            } else if (championshipMode == 2 && carUnlocked[2] == 0) {
               carUnlocked[2] = 1;
               unlockNotice = 1;
            }
         }
      }

      setState(19);
   }

   /**
    * Resets the championship: the race counter goes to 0, the selections to -1, and all setup
    * championshipSetup to 1. driverOrder becomes the identity, rankOrder is reversed so index 0 holds driver
    * 21, and all scores are zeroed before the state is saved.
    */
   private static void initChampionship() {
      championshipRace = 0;
      championshipCar = -1;
      championshipMode = -1;
      championshipPlace = 0;
      championshipSetup = new int[3];
      championshipSetup[2] = 1;
      championshipSetup[0] = 1;
      championshipSetup[1] = 1;

      for(int i = 0; i < 22; ++i) {
         driverOrder[i] = i;
         rankOrder[i] = 21 - i;
         championshipPoints[i] = 0;
      }

      try {
         saveState();
      } catch (Exception error) {
         String message = "[!!] cGame.Championship_InitData(): " + error;
      }

   }

   /**
    * Car setup screen with three rows, each choosing an option index in activeOptions. It draws a
    * layered car preview and three balance bars from those options. Up and down move between rows,
    * left and right cycle a row's value with wraparound, and the back key leaves. While no key is
    * pressed, the preview layer of a changed part plays through its frames once.
    */
   private void drawChampionship() {
      if (needsInit) {
         menuCursor[0] = 0;
         cursorRow = 0;
         needsInit = false;
         if (isSingleRace) {
            activeOptions = singleRaceSetup;
         } else {
            activeOptions = championshipSetup;
         }
      }

      Sprite background = layers[35];
      toggleItemState(236, false, true);
      drawIcons(1);
      background.render(GameCanvas.graphics, 24, 0, 223);
      drawSelectionBar(screenWidth >> 1, 236 + cursorRow * (1 + actionWidgets[0].sheet.fontHeight), false);
      drawAnimation(false);
      layers[19].sheet.drawFrame(GameCanvas.graphics, 18, 0, 0, 0);
      layers[19].sheet.paintAnimationFrame(GameCanvas.graphics, 1, gearPreviewFrame, 0, 0, 0);
      if (isSingleRace) {
         // Entry 1 of the 13-wide playerCarTable row for singleRaceCar picks which tyre layer and label set
         // is used.
         if (11 == Config.playerCarTable[singleRaceCar * 13 + 1]) {
            layers[19].sheet.paintAnimationFrame(GameCanvas.graphics, 3, tyrePreviewFrame, 0, 0, 0);
         } else {
            layers[19].sheet.paintAnimationFrame(GameCanvas.graphics, 2, tyrePreviewFrame, 0, 0, 0);
         }

         background.render(GameCanvas.graphics, Config.playerCarTable[singleRaceCar * 13 + 3], 0, 0);
      } else {
         layers[19].sheet.paintAnimationFrame(GameCanvas.graphics, 2, tyrePreviewFrame, 0, 0, 0);
         background.render(GameCanvas.graphics, Config.playerCarTable[championshipCar * 13 + 3], 0, 0);
      }

      layers[19].sheet.paintAnimationFrame(GameCanvas.graphics, 0, speedPreviewFrame, 0, 0, 0);
      boolean firstSelected = cursorRow == 0;
      drawMenuItem(198, ScreenLayout.setupChoiceIds[0][activeOptions[0]], 237, 160, firstSelected, false);
      // The selected row takes 6 px plus spacing and other rows take 1 px plus spacing, matching
      // drawLabeledItem's offset.
      int rowY = 237 + ((firstSelected ? 6 : 1) + actionWidgets[0].sheet.fontHeight);
      boolean selected = cursorRow == 1;
      if (isSingleRace && 11 == Config.playerCarTable[singleRaceCar * 13 + 1]) {
         drawMenuItem(199, ScreenLayout.setupChoiceIds[3][activeOptions[1]], rowY, 160, selected, false);
      } else {
         drawMenuItem(200, ScreenLayout.setupChoiceIds[1][activeOptions[1]], rowY, 160, selected, false);
      }

      rowY += (selected ? 6 : 1) + actionWidgets[0].sheet.fontHeight;
      selected = cursorRow == 2;
      drawMenuItem(197, ScreenLayout.setupChoiceIds[2][activeOptions[2]], rowY, 160, selected, false);
      actionWidgets[1].sheet.setPalette(1);
      drawText(GameCanvas.getString(137), 1, 133, 165, 24);
      drawText(GameCanvas.getString(135), 1, 133, 182, 24);
      drawText(GameCanvas.getString(136), 1, 133, 199, 24);
      // the three bars show how the chosen setup balances against each other
      int barValue = 2 * (activeOptions[0] - 1 + (activeOptions[2] - 1));
      setCameraClip(144, 166, (barValue + 8) * 4, 10);
      background.render(GameCanvas.graphics, 10, 144, 166);
      barValue = 2 * (-1 * (activeOptions[1] - 1) + -1 * (activeOptions[2] - 1));
      setCameraClip(144, 183, (barValue + 8) * 4, 10);
      background.render(GameCanvas.graphics, 10, 144, 183);
      barValue = 2 * (activeOptions[1] - 1 + -1 * (activeOptions[0] - 1));
      setCameraClip(144, 200, (barValue + 8) * 4, 10);
      background.render(GameCanvas.graphics, 10, 144, 200);
      // Restores the full-screen clip so the bar clips do not cut off later drawing.
      setCameraClip(0, 0, screenWidth, screenHeight);
      if (GameCanvas.isKeyPressed(19)) {
         if (isSingleRace) {
            this.setState(30);
         } else {
            this.setState(32);
         }
      } else if (GameCanvas.isKeyPressed(1)) {
         playMenuSound();
         --cursorRow;
         if (cursorRow < 0) {
            // The number of rows comes from ScreenLayout.setupRowIds.length; moving up from the first
            // row wraps to the last.
            cursorRow += ScreenLayout.setupRowIds.length;
         }
      } else if (GameCanvas.isKeyPressed(2)) {
         playMenuSound();
         ++cursorRow;
         if (cursorRow == ScreenLayout.setupRowIds.length) {
            cursorRow = 0;
         }
      } else if (GameCanvas.isKeyPressed(3)) {
         playMenuSound();
         --activeOptions[cursorRow];
         if (activeOptions[cursorRow] < 0) {
            // Wraps below 0 to the last value of that row's frame group.
            activeOptions[cursorRow] += ScreenLayout.setupChoiceIds[cursorRow].length;
         }

         switch(cursorRow) {
         case 0:
            // Marks which preview layer to animate: speed uses speedPreviewFrame, tyre uses tyrePreviewFrame and
            // gear uses gearPreviewFrame.
            speedChanged = true;
            return;
         case 1:
            tyreChanged = true;
            break;
         case 2:
            gearChanged = true;
         }

      } else if (GameCanvas.isKeyPressed(4)) {
         playMenuSound();
         ++activeOptions[cursorRow];
         if (activeOptions[cursorRow] == ScreenLayout.setupChoiceIds[cursorRow].length) {
            activeOptions[cursorRow] = 0;
         }

         switch(cursorRow) {
         case 0:
            speedChanged = true;
            break;
         case 1:
            tyreChanged = true;
            break;
         case 2:
            gearChanged = true;
         }

      } else {
         // Every 6 ticks the layer advances one frame; when it wraps back to 0, its flag clears
         // and the animation stops.
         if (speedChanged && GameCanvas.frameCount % 6 == 0) {
            int frameTotal = layers[19].sheet.getAnimationFrameCount(0);
            ++speedPreviewFrame;
            if (speedPreviewFrame == frameTotal) {
               speedPreviewFrame = 0;
               speedChanged = false;
            }
         }

         if (gearChanged && GameCanvas.frameCount % 6 == 0) {
            int frameTotal = layers[19].sheet.getAnimationFrameCount(1);
            ++gearPreviewFrame;
            if (gearPreviewFrame == frameTotal) {
               gearPreviewFrame = 0;
               gearChanged = false;
            }
         }

         if (tyreChanged && GameCanvas.frameCount % 6 == 0) {
            int frameTotal = layers[19].sheet.getAnimationFrameCount(2);
            ++tyrePreviewFrame;
            if (tyrePreviewFrame == frameTotal) {
               tyrePreviewFrame = 0;
               tyreChanged = false;
            }
         }

      }
   }

   /**
    * Plays nothing unless audioOn is true. When menuMusicStarted is true and menuMusicEnded is false, it always
    * queues sound 14 with first argument 1. Otherwise it alternates between sound 14 (first
    * argument 1) and sound 17 (also channel 1), with lastSoundId tracking which one played last.
    */
   private static void playMenuSound() {
      try {
         if (!audioOn) {
            return;
         }

         if (menuMusicStarted && !menuMusicEnded) {
            SoundEngine.queueStart(1, 14, 1, SoundEngine.volume, 0);
         } else if (lastSoundId != 14) {
            SoundEngine.queueStart(1, 14, 1, SoundEngine.volume, 0);
            lastSoundId = 14;
         } else {
            SoundEngine.queueStart(1, 17, 1, SoundEngine.volume, 0);
            lastSoundId = 17;
         }
      } catch (Exception error) {
         error.printStackTrace();
      }

   }

   /**
    * A negative valueId means the row has no value text.
    */
   private void drawMenuItem(int labelId, int valueId, int y, int valueX, boolean selected, boolean blinkValue) {
      String value = null;
      if (valueId >= 0) {
         value = GameCanvas.getString(valueId);
      }

      drawLabeledItem(GameCanvas.getString(labelId), value, y, valueX, selected, blinkValue);
   }

   /**
    * The selected row is moved down 1 px, uses font 1, and gets a spinner around its value. With
    * blinkValue set, the value is drawn only while timeMs % 2000 is at most 1000, so it is hidden
    * during roughly the second half of each 2-second period.
    */
   private static void drawLabeledItem(String label, String value, int y, int valueX, boolean selected, boolean blinkValue) {
      if (selected) {
         ++y;
         actionWidgets[1].sheet.setPalette(2);
         drawText(label, 1, 30, y, 20);
         if (value != null) {
            if (!blinkValue || GameCanvas.elapsedTime % 2000 <= 1000) {
               drawText(value, 1, valueX, y, 17);
            }

            drawSideArrows(valueX, y, measureText(value, 1));
         }
      } else {
         actionWidgets[0].sheet.setPalette(5);
         drawText(label, 0, 30, y, 20);
         if (value != null && (!blinkValue || GameCanvas.elapsedTime % 2000 <= 1000)) {
            actionWidgets[0].sheet.setPalette(2);
            drawText(value, 0, valueX, y, 17);
         }
      }

   }

   /**
    * Options screen with five rows: audioOn on/off, vibrationEnabled on/off, an metricUnits choice, row 3
    * with fixed value string 9, and row 4 with no value, which opens a confirmation dialog. stateStep
    * 1000 means that dialog is open. The back key saves and moves to state 12, and left and right
    * pass the direction to handleMenuAction.
    */
   private void drawOptionsMenu() {
      if (needsInit && stateStep == 0) {
         menuCursor[0] = 0;
         needsInit = false;
      }

      toggleItem(233, true);
      drawIcons(1);
      layers[35].sheet.setPalette(1);
      layers[35].sheet.drawFrame(GameCanvas.graphics, 33, 0, 0, 0);
      layers[35].sheet.setPalette(0);
      layers[35].sheet.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
      layers[35].sheet.drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
      int rowY = 158;
      int rowStep = actionWidgets[0].sheet.fontHeight + 1;
      drawSelectionBar(screenWidth >> 1, rowY + menuCursor[0] * rowStep - 1, false);
      boolean selected = menuCursor[0] == 0;
      int labelId = ScreenLayout.optionsMenuIds[0];
      int valueId;
      if (audioOn) {
         valueId = 10;
      } else {
         valueId = 11;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      // A selected row takes font 1's spacing plus 6 px, so later rows move down.
      rowY += selected ? actionWidgets[1].sheet.fontHeight + 6 : rowStep;
      selected = menuCursor[0] == 1;
      labelId = ScreenLayout.optionsMenuIds[1];
      if (vibrationEnabled) {
         valueId = 10;
      } else {
         valueId = 11;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.fontHeight + 6 : rowStep;
      selected = menuCursor[0] == 2;
      labelId = ScreenLayout.optionsMenuIds[2];
      if (metricUnits) {
         valueId = 12;
      } else {
         valueId = 13;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.fontHeight + 6 : rowStep;
      selected = menuCursor[0] == 3;
      drawMenuItem(ScreenLayout.optionsMenuIds[3], 9, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.fontHeight + 6 : rowStep;
      selected = menuCursor[0] == 4;
      drawMenuItem(19, -1, rowY, 160, selected, false);
      // 1000 marks the open confirmation dialog
      if (stateStep == 1000) {
         // Touch input resets the dialog choice to 0 on every touched frame.
         if (GameCanvas.justResumed) {
            menuCursor[1] = 0;
         }

         // When the dialog finishes, choice 1 clears and saves the state; any other choice returns
         // the cursor to the first row. In both cases the dialog closes.
         if (showChoiceDialog(1, 171, 172, 173, true)) {
            if (menuCursor[1] == 1) {
               clearState();

               try {
                  saveState();
               } catch (Exception error) {
                  String message = "[!!] cGame.Menu_drawOptionsScreen: " + error;
               }
            } else {
               menuCursor[0] = 0;
            }

            stateStep = 0;
         }
      } else {
         // selected refers to row 4 here, the last row assigned above.
         if (selected) {
            drawIcons(2);
         }

         drawAnimation(true);
         if (GameCanvas.isKeyPressed(19)) {
            try {
               saveState();
            } catch (Exception error) {
               String message = "[!!] cGame.Menu_drawOptionsScreen: " + error;
            }

            this.setState(12);
         } else if ((GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(ScreenLayout.leftSoftKey)) && selected) {
            stateStep = 1000;
            menuCursor[1] = 0;
         } else if (GameCanvas.isKeyPressed(3)) {
            playMenuSound();
            this.handleMenuAction(menuCursor[0], false);
         } else if (GameCanvas.isKeyPressed(4)) {
            playMenuSound();
            this.handleMenuAction(menuCursor[0], true);
         } else {
            this.handleMenuInput(0, ScreenLayout.optionsMenuIds.length, true, true);
         }
      }
   }

    // ---- from GameRenderer.9.java ----
/*
 * Runs one frame of the game as a state machine keyed on gameState: it draws, derives the frame's
 * time step, handles the global pause keys, then runs the branch for the current screen, and
 * finally counts the frame and ends it. The screens are boot and saving, incremental resource
 * loading, splash and quote screens, slot and sound choice, the main and pause menus, confirmation
 * dialogs, the race start sequence and the live race. All state lives in shared static fields that
 * persist between frames. stateStep is a sub-step counter inside a state, needsInit marks frames that
 * must redo a screen's setup, and menuCursor holds list and yes/no selections. Screens move on
 * through setState, setStateAt and navigate.
 */

/**
 * Every field is static, so each state branch, helper and later frame reads and writes the same
 * values without passing objects around.
 */
    /**
     * Stays null until state 4 runs with Flags.ready. It then holds 20 entries indexed by key
     * number, and state 5 reads them to choose the value tested with Flags.isSet.
    static int[] bufferIndex = null;
     */
    /**
     * Key numbers that must be pressed in exactly this order on the main menu. cheatIndex indexes
     * the next expected key, and matching all five toggles cheatActive.
    static final int[] cheatKeys = {7, 9, 13, 15, 16};
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean isSingleRace;
    static int lapCount;
    */
    static byte[] packedData;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int unlockNotice;
    static int unlockedTrack;
    */
    /**
     * Used only when soundEnabled is true. States -1 and 19 close it and set it to null, so later
     * code must check for null before using it again.
    static MusicPlayer musicPlayer;
     */
    /**
     * Millisecond delay that is set to 1500 on resume and at the race start. State 36 subtracts
     * frameDelta each frame, and when the value reaches zero or below it restarts channel 0 with
     * raceMusic and clamps the value to 0.
    static long timerMillis;
     */
    /**
     * Starts at -1 and is passed as the track argument to SoundEngine.queueStart when timerMillis
     * expires in state 36.
    static int raceMusic = -1;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean menuMusicStarted;
    static boolean vibrationEnabled = true;
    */
    /**
     * Two values passed to showMessageBox at stateStep 1002 of state 12. Element 0 is always set to 3,
     * and element 1 is picked from unlockNotice.
    static int[] noticeArgs = {0, 0};
     */
    /**
     * Evaluated once when the class initializes, through msToFixed(200).
    public static final int maxFrameDelta = msToFixed(200);
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    private static int inputValue;
    */
    static int stateCode;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean blinking;
    static boolean languageChosen;
    */
    /**
     * Three byte codes assigned in state 1. languageIndex indexes them, and pathSuffix turns the
     * chosen code into the current driver name.
    static byte[] languageCodes;
     */
    /**
     * Filled at load step 8 with one string per entry of languageCodes, so its length is always 3 after
     * loading.
    static String[] languageNames;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static String textPackPath;
    static int gameState;
    */
    /**
     * State 6 compares this with 2 to choose the background: the splash artwork when loading
     * follows the splash, drawFirstInfo otherwise. State 19 compares it with 22.
    static int previousState;
     */
    /**
     * State 6 reads this after loading finishes. Music restarts unless it is 9 or 13, and showHelp
     * is set unless it is 9.
    static int resumeState;
     */
    /**
     * The state to return to from the pause menu. It is stored before setState(21), and state 20
     * restores it.
     */
    static int pauseReturnState;
    /**
     * Sub-step counter for the current state. State 12 also uses the values 1001 for the quit
     * confirmation and 1002 for the message box.
    static int stateStep;
     */
    /**
     * Set on every frame where input is pressed, and by screens that need setup. Each state tests
     * it to redraw or reset its layout, then usually clears it.
    static boolean needsInit;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean dirty;
    */
    static int markerIndex;
    static int markerCount;
    /**
     * Time step for this frame: msToFixed(frameDelta), or msToFixed(100) on frames where input
     * was pressed. All race timing and easing uses it.
    static int frameTimeStep;
     */
    /**
     * Index chosen in state 8 into languageCodes and languageNames.
    static int languageIndex;
     */
    /**
     * Millisecond timer for timed screens. It counts up by frameTimeStep in state 2 and down by
     * frameDelta from 3000 in state 3 and from 6000 in state 10.
     */
    static int screenTimer;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static Image highlightImage;
    static Image backgroundImage;
    static Image backdrop;
    */
    /**
     * Offset of the main menu slide-in. Each setup frame multiplies it by 2/3 with integer
     * division, so for example 90 becomes 60, then 40, 26, 17 and so on, until it reaches 0.
     */
    static int slideOffset;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static Image logoImage;
    static String infoTextA;
    static String infoTextB;
    static String tipTextA;
    static String tipTextB;
    */
    /**
     * A tip index that is read in state 8 and that state 7 must avoid picking. It starts at -1.
    static int tipIndexA = -1;
     */
    /**
     * The tip index picked most recently by state 7. It starts at -1, so any index is allowed on
     * the first pick.
    static int tipIndexB = -1;
     */
    /**
     * Element 0 is the row selected in a list. Element 1 is the answer in yes/no dialogs, where 1
     * means yes.
    static int[] menuCursor;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean showHelp;
    */
    /**
     * Only element 0 is used here. It asks the menu screens to move their highlight or redo the
     * slide, and drawMenuItem sets it in the pause menu.
    static boolean[] enabled;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int currentMenu;
    static int drivingMode;
    static byte[] carSettings;
    */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int raceTime;
    */
    /**
     * State 10 reads element 0 as the number of wrapped lines and the element at twice that count
     * as the x extent of the last line.
    static short[] textLayout;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int timeLabelWidth;
    static boolean raceStarted;
    static int baseY;
    static int bottomPanelY;
    static int tireGaugeWidth;
    */
    static int itemCountD;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int rankRowX;
    static int playerRankRowX;
    */
    /**
     * Latches true once player.lap reaches lapCount. After that lap and race timing stop and the
     * finish handling in state 36 runs. State 22 clears it.
    static boolean replayMode;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int revealProgress;
    static int singleRaceLaps;
    */
    /**
     * Finish countdown in state 36. A value of 0 means the finish has not been handled yet. It is
     * then set to Config.finishDelay and decreased by frameTimeStep until it reaches 0 or below.
    static int finishTimer;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int cursorX;
    static int cursorY;
    static boolean audioOn;
    */
    static int orderIndex;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static String[] carIdNames;
    */
    /**
     * Result per car type: the finishing raceTime, or 0 when the race did not end normally.
    static int[] driverBest;
     */
    static int pickCount;
    static int roundCount;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static boolean championshipDone;
    */
    static int careerScore;
    static int careerRound;
    static int careerBonus;
    static int sceneIndex;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int elapsed;
    static Sprite[] layers;
    */
    static int cursorIndex;
    static int scrollIndex;
    static int infoIndex;
    static int soundIndex;
    static int optionIndex;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static Sprite[] actionWidgets;
    static int state;
    static int subIndex;
    static String[] cachedTexts;
    */
    static int raceIndex;
    static boolean carSettingsFlag;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int focalLength;
    static int cameraHeight;
    static int driftOffset;
    static int driftOffset;
    static int cameraAngle;
    static int viewPitch;
    static int trackSegment;
    static int viewProgress;
    static int viewLateral;
    */
    static int replayIndex;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int heading;
    */
    static int boardIndex;
    static int startIndex;
    static int resetCount;
    static int saveCount;
    static int roadIndex;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int segmentCount;
    */
    /**
     * Indexed by segment. The start sequence multiplies the entry for the player's segment by
     * player.progress and shifts right by 10 to add it to the heading.
    static int[] sinTable;
     */
    /**
     * Indexed by segment and wrapped by segmentTotal. Entries feed the weighted curvature average
     * and the viewPitch target.
    static int[] cosTable;
     */
    static boolean sequenceActive;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int[] screenY;
    static int drift;
    static int skylineX;
    static int skylineY;
    static int skylineHeight;
    static int skylineStep;
    static int scrollStart;
    static int cameraTarget;
    static int cameraBias;
    static int imageWidth;
    static int imageChunk;
    private static String currentCarName;
    static Racer player;
    static Racer[] cars;
    */
    /**
     * Milliseconds spent in the current start stage. It is reset to 0 at each stage change, which
     * is how the per-stage sounds detect the first frame of a stage.
    static int raceClock;
     */
    /**
     * Start sequence stage: 0 sets up, 1 runs the camera sweep, 2 drops the lights, 3 to 8 show
     * the light frames, and 9 starts the race.
    static int raceStage;
     */
    /**
     * Becomes true when key 5 has a positive count during the start sequence. It ends the camera
     * sweep before Config.introSweepTime has passed.
     */
    static boolean skipIntro;
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int smoothY;
    static int countdownY;
    static int lightsSpeed;
    static int sweepPosition;
    static int sweepSpeed;
    static int cheatIndex;
    static boolean cheatActive;
    */
    static int frameCount;
    /**
     * Lap time per lap, indexed by player.lap. With 10 entries, lap values must stay below 10.
    static int[] lapTimes = new int[10];
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int weather;
    */
    /**
     * Default screen width in pixels, used for centering and full-screen fills.
    static int screenWidth = 240;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int screenHeight = 320;
    static int viewBottom;
    static int baseHorizonY = Config.topY;
    */
    /**
     * Bit set filled during the race: 2 at the start when weather is 1, 4 for a finish and 8 for
     * running out of fuel.
    static int achievementFlags;
     */
    /* Declared again in GameRenderer.9.java; the one declaration is kept elsewhere in this class:
    static int popupCooldown;
    static int stepsSinceShow;
    */
    /**
     * Lower limit that the camera sweep keeps cameraHeight at or above. Stage 7 also resets
     * cameraHeight to it.
    static int defaultY = 204;
     */
    /**
     * Distance, in 1/1024 of a segment, that the camera is placed behind the player when the sweep
     * ends.
    static int followDistance = 512;
     */
    private static int infoFrame;

    /**
     * Marked synchronized, so a frame never overlaps another synchronized method on the same
     * instance. State 8 returns early after a slot is chosen, which skips the frameCount increment
     * and endFrame for that one frame.
     */
    final synchronized void updateFrame() throws Exception {
        beginFrame();
        // On a frame with input pressed, the step is fixed at msToFixed(100) instead of the real
        // delta, and needsInit makes the current screen redo its setup. During the live race it
        // also opens the pause menu with 36 stored as the state to resume.
        if (GameCanvas.justResumed) {
            frameTimeStep = msToFixed(100);
            needsInit = true;
            if (gameState == 36) {
                pauseReturnState = 36;
                setState(21);
            }
        } else {
            frameTimeStep = msToFixed(GameCanvas.frameDelta);
        }
        // Only states 35 and 36 are 35 or above. There, input or key 18 mutes the music, stops
        // channel 0, remembers the state, opens the pause menu and calls exit. Every other state
        // runs updateTimer instead.
        if (gameState >= 35) {
            if (GameCanvas.justResumed || GameCanvas.isKeyPressed(18)) {
                if (audioOn) {
                    musicPlayer.setMuted(true);
                }
                if (audioOn) {
                    SoundEngine.queueStop(0);
                }
                pauseReturnState = gameState;
                setState(21);
                GameCanvas.clearKeys();
            }
        } else {
            updateSound();
        }
        switch (gameState) {
            // Closes the music player once and sets it to null, so later frames in this state skip
            // the close and only stop the channel and clear input.
            case -1:
                if (audioOn && musicPlayer != null) {
                    musicPlayer.closeAll();
                    musicPlayer = null;
                }
                if (audioOn) {
                    SoundEngine.queueStop(0);
                }
                GameCanvas.requestQuit();
                break;
            // Takes three frames: stateStep 0 blanks the screen, stateStep 1 saves, and the third frame
            // switches to -1.
            case 0:
                if (stateStep == 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    stateStep++;
                } else if (stateStep == 1) {
                    saveState();
                    stateStep++;
                } else {
                    setState(-1);
                }
                break;
            // Level 0 initializes Flags. At stateStep 1 the startup work runs, state 2 is requested,
            // and stateStep becomes 3 and then 4 through the shared increment below.
            case 1:
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                if (stateStep == 0) {
                    Flags.init(GameCanvas.instance);
                } else if (stateStep == 1) {
                    GameCanvas.setEncoding("UTF-8");
                    languageCodes = new byte[3];
                    languageCodes[0] = (byte) 10;
                    languageCodes[1] = (byte) 11;
                    languageCodes[2] = (byte) 12;
                    startup();
                    GameCanvas.openPack("/6");
                    // Loads the artwork that the splash, the loading screens and the menus draw
                    // through sprites[35], so every later state depends on this entry.
                    loadSceneModel(35, false);
                    layers[35].sheet.buildCache(0, 0, -1, -1);
                    layers[35].cacheFrameModules(1, 30);
                    layers[35].cacheFrameModules(1, 32);
                    layers[35].cacheFrameModules(1, 33);
                    GameCanvas.closePack();
                    GameCanvas.collectGarbage();
                    setState(2);
                    stateStep = 3;
                }
                stateStep++;
                break;
            // Splash with incremental loading. screenTimer grows by frameTimeStep every frame, and
            // after the last load step the code waits for it to become positive before moving on.
            case 2:
                if (GameCanvas.justResumed) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                }
                if (stateStep == 0) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    screenTimer = 0;
                    stateStep++;
                }
                screenTimer += frameTimeStep;
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
                layers[35].render(GameCanvas.graphics, 8, 0, 0);
                // resources are loaded one step per frame
                switch (state) {
                    case 1:
                        // A failed loadSettings is caught. Defaults are restored and saved, and
                        // loading continues with the next step instead of stopping.
                        try {
                            loadSettings();
                            break;
                        } catch (Exception e) {
                            resetDefaults();
                            saveState();
                            break;
                        }
                    case 2:
                        GameCanvas.openPack("/1");
                        break;
                    case 4:
                        loadFonts();
                        break;
                    case 6:
                        GameCanvas.openPack("/7");
                        break;
                    case 7:
                        backgroundImage = loadImage(20);
                        selectionCap = selectionBar = loadImage(22);
                        break;
                    case 8:
                        languageNames = new String[3];
                        // For each of the three codes, a message is shown with its path suffix and
                        // string 9 is read back as that driver's name.
                        for (int i = 0; i < 3; i++) {
                            GameCanvas.loadTextPack(languagePath(languageCodes[i]), 0);
                            languageNames[i] = GameCanvas.getString(9);
                            GameCanvas.closePack();
                            GameCanvas.collectGarbage();
                        }
                        break;
                    case 9:
                        GameCanvas.closePack();
                        break;
                }
                // loadStep counts from 0 to 14, and steps without a case just advance. Only when
                // it has passed 13 can the branch below start the chosen driver's bundle and hand
                // over to setStateAt(6, 3).
                if (state <= 13) {
                    state++;
                } else if (screenTimer > 0) {
                    textPackPath = languagePath(languageCodes[languageIndex]);
                    GameCanvas.loadTextPack(textPackPath, 2);
                    GameCanvas.openPack("/4");
                    reloadFont0();
                    cacheFontPalette(0, 4);
                    GameCanvas.closePack();
                    setStateAt(6, 3);
                }
                break;
            // Shows the legal notices. Input or needsInit restarts the timer at 3000 ms. When the
            // timer runs out, the game goes to slot choice 8 the first time and to sound choice 9
            // once languageChosen is set.
            case 3:
                if (GameCanvas.justResumed || needsInit) {
                    needsInit = false;
                    screenTimer = 3000;
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                layers[35].render(GameCanvas.graphics, 0, 0, 0);
                actionWidgets[0].sheet.setPalette(4);
                drawTextStyled("\u00a9 2008 BRIGHTLINE GAMES. ALL RIGHTS RESERVED. BRIGHTLINE GAMES AND THE BRIGHTLINE GAMES LOGO ARE TRADEMARKS OF BRIGHTLINE GAMES IN THE US AND/OR OTHER COUNTRIES.", 0, 25, 80, 190, -1, 20, true);
                layers[35].render(GameCanvas.graphics, 34, 0, 150);
                drawTextStyled("PRODUCED UNDER LICENSE OF FERRARI SPA. FERRARI, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF FERRARI SPA. THE BODY DESIGNS OF THE FERRARI CARS ARE PROTECTED AS FERRARI PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.", 0, 25, 182, 190, -1, 20, true);
                if (screenTimer <= 0) {
                    if (!languageChosen) {
                        setState(8);
                    } else {
                        setState(9);
                    }
                }
                // The timer is decremented after the check, so the screen changes on the frame
                // after the timer reaches zero or below.
                screenTimer -= GameCanvas.frameDelta;
                break;
            // Once Flags.ready is true, this saves, builds the key table, labels the flags with
            // string 127 for the chosen slot, and navigates to the first entry.
            case 4:
                if (Flags.ready) {
                    blinking = false;
                    saveState();
                    bufferIndex = new int[20];
                    bufferIndex[0] = 0;
                    bufferIndex[1] = 21;
                    bufferIndex[2] = 32;
                    bufferIndex[3] = 23;
                    bufferIndex[4] = 24;
                    bufferIndex[5] = 25;
                    bufferIndex[6] = 1;
                    bufferIndex[7] = 2;
                    bufferIndex[8] = 3;
                    bufferIndex[9] = 4;
                    bufferIndex[10] = 5;
                    bufferIndex[11] = 6;
                    bufferIndex[12] = 7;
                    bufferIndex[13] = 8;
                    bufferIndex[14] = 9;
                    bufferIndex[15] = 10;
                    bufferIndex[16] = 0;
                    bufferIndex[17] = 11;
                    bufferIndex[18] = 25;
                    bufferIndex[19] = 26;
                    Flags.setLabel(GameCanvas.getString(127), languageIndex);
                    navigate(0, false);
                }
                break;
            // Each key from 0 to 19 that is held sets mappedKey from bufferIndex and is consumed,
            // so the highest-numbered held key wins. Keys 18 and 19 then force 25 and 26. If
            // Flags.isSet accepts the value, goBack is called.
            case 5:
                if (Flags.ready) {
                    int mappedKey = 0;
                    for (int key = 0; key != bufferIndex.length; key++) {
                        if (GameCanvas.isKeyDown(key)) {
                            mappedKey = bufferIndex[key];
                            GameCanvas.consumeKey(key);
                        }
                    }
                    if (GameCanvas.isKeyDown(18)) {
                        mappedKey = 25;
                        GameCanvas.consumeKey(5);
                        GameCanvas.consumeKey(18);
                    } else if (GameCanvas.isKeyDown(19)) {
                        mappedKey = 26;
                        GameCanvas.consumeKey(19);
                    }
                    Flags.draw(GameCanvas.graphics);
                    if (Flags.isSet(mappedKey)) {
                        goBack();
                    }
                }
                break;
            // Loading screen used by setStateAt. Frames where loadPhase is below 3 or equal to 3
            // only prepare: they clear the counters, draw, set the mode and unload. Later frames
            // call runStep until it returns true, then optionally start music and call
            // restartState.
            case 6:
                if (stepsSinceShow < 3) {
                    state = 0;
                    subIndex = 0;
                    if (previousState == 2) {
                        GameCanvas.graphics.setColor(0xFFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        layers[35].sheet.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
                        layers[35].render(GameCanvas.graphics, 8, 0, 0);
                        drawProgressBar(ScreenLayout.centerX, 292, state, 29, false);
                        break;
                    }
                    drawFirstInfo();
                    // The progress bar uses loadStep out of 29. The last argument differs only by
                    // which background was drawn: false after the splash, true otherwise.
                    drawProgressBar(ScreenLayout.centerX, 292, state, 29, true);
                    break;
                }
                if (stepsSinceShow == 3) {
                    setMode(6);
                    GameCanvas.closePack();
                    unloadAll();
                    if (previousState != 2) {
                        unloadStage();
                    }
                    break;
                }
                // When dirty is set, loading restarts from the first step.
                if (dirty) {
                    state = 0;
                    subIndex = 0;
                }
                if (needsInit) {
                    if (previousState == 2) {
                        GameCanvas.graphics.setColor(0xFFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        layers[35].sheet.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
                        layers[35].render(GameCanvas.graphics, 8, 0, 0);
                    } else {
                        drawFirstInfo();
                    }
                }
                if (previousState == 2) {
                    drawProgressBar(ScreenLayout.centerX, 292, state, 29, false);
                } else {
                    drawProgressBar(ScreenLayout.centerX, 292, state, 29, true);
                }
                if (runStep()) {
                    if (resumeState != 9 && resumeState != 13 && audioOn) {
                        SoundEngine.queueStop(0);
                        SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                        menuMusicStarted = true;
                    }
                    if (resumeState != 9) {
                        showHelp = true;
                    }
                    restartState();
                }
                break;
            // The tip is chosen at stateStep 0, and stateStep 1 unloads and restarts. The screen therefore
            // always lasts exactly two frames.
            case 7:
                drawSecondInfo();
                if (stateStep == 0) {
                    // pick a tip that differs from the current and the previous one
                    int pick = GameCanvas.randomRange(0, ScreenLayout.tipTextIds.length);
                    // Redraws until the pick differs from both stored indices. For example, with
                    // tipIndexA 2 and tipIndexB 5, a draw of 2 or 5 is repeated.
                    while (pick == tipIndexA || pick == tipIndexB) {
                        pick = GameCanvas.randomRange(0, ScreenLayout.tipTextIds.length);
                    }
                    tipIndexB = pick;
                    tipTextB = GameCanvas.getString(ScreenLayout.tipTextIds[tipIndexB]);
                }
                if (stateStep == 1) {
                    unloadAll();
                    restartState();
                    break;
                }
                stateStep++;
                break;
            // Profile slot choice. On confirmation the text cache is cleared from the end, texts
            // and labels are rebuilt for the new slot, languageChosen is set and saved, and the return
            // skips the rest of the frame.
            case 8: {
                if (needsInit) {
                    needsInit = false;
                    menuCursor[0] = 0;
                }
                if (handleMenuInput(0, languageNames.length, true, true)) {
                    languageIndex = menuCursor[0];
                    textPackPath = languagePath(languageCodes[languageIndex]);
                    for (int i = cachedTexts.length - 1; i >= 0; i--) {
                        cachedTexts[i] = null;
                    }
                    buildTexts();
                    loadResource();
                    fillMissingTexts();
                    tipTextA = GameCanvas.getString(ScreenLayout.tipTextIds[tipIndexA]);
                    infoTextA = GameCanvas.getString(237);
                    infoTextB = GameCanvas.getString(147);
                    buildLabels(false);
                    languageChosen = true;
                    saveState();
                    setState(9);
                    return;
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 7, 0, 0, 0);
                drawIcons(2);
                actionWidgets[1].sheet.setPalette(1);
                drawText(GameCanvas.getString(7), 1, 30, 174, 20);
                // Selector y is 200 plus half the highlight height plus the cursor times the line
                // height plus 1. With a highlight 20 high, scoreFactor 14 and cursor 2, this gives
                // 200 + 10 + 30 = 240.
                drawSelectionBar(ScreenLayout.selectorX, 200 + (selectionCap.getHeight() >> 1) + (menuCursor[0] * (1 + actionWidgets[0].sheet.fontHeight)), true);
                int rowY = 201;
                for (int row = 0; row < languageNames.length; row++) {
                    drawLabeledItem(languageNames[row], null, rowY, 160, row == menuCursor[0], false);
                    // Rows advance by scoreFactor + 1, but by scoreFactor + 6 after the selected
                    // row, which leaves extra room under the highlighted entry.
                    rowY += row == menuCursor[0] ? 6 : 1;
                    rowY += actionWidgets[0].sheet.fontHeight;
                }
                break;
            }
            // Sound choice. Confirming row 1 turns sound on and row 0 turns it off. The choice is
            // saved and the quote screen follows.
            case 9:
                if (needsInit) {
                    needsInit = false;
                    menuCursor[0] = 0;
                    setScrollPosition(ScreenLayout.choiceX, 229);
                    actionWidgets[1].sheet.setPalette(0);
                }
                setScrollPosition(cursorX, 229 + (menuCursor[0] * ScreenLayout.choiceSpacing));
                enabled[0] = false;
                if (handleMenuInput(0, 2, true, true)) {
                    audioOn = menuCursor[0] == 1;
                    applySoundVolume();
                    showHelp = true;
                    setState(10);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 1, 0, 0, 0);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 7, 0, 0, 0);
                actionWidgets[1].sheet.setPalette(0);
                drawText(GameCanvas.getString(2), 1, 30, 202, 20);
                drawMenuList(ScreenLayout.soundChoiceIds, menuCursor[0], 229);
                drawIcons(2);
                break;
            // Quote screen, shown for up to 6000 ms. Entering the screen or pressing input
            // restarts the timer and sets the master volume to 0.
            case 10: {
                if (GameCanvas.justResumed || needsInit) {
                    needsInit = false;
                    screenTimer = 6000;
                    SoundEngine.setMasterVolume(0);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                layers[35].render(GameCanvas.graphics, 1, 0, 0);
                drawIcons(2);
                TextFont lineFont = actionWidgets[1].sheet;
                lineFont.setPalette(0);
                // Anchor 24 is the MIDP TOP|RIGHT combination, so the opening quote ends
                // healthRatio pixels left of the text column at x 31.
                drawText("\"", 1, 31 - lineFont.spaceWidth, 177, 24);
                String quote = GameCanvas.getString(268);
                drawTextStyled(quote, 1, 31, 177, 184, -1, 20, true);
                lineFont.measure(quote);
                // closing quote goes after the last wrapped line
                int closeQuoteX = 31 + textLayout[textLayout[0] * 2];
                int lineY = 177 + ((textLayout[0] - 1) * (lineFont.fontHeight + lineFont.lineSpacing));
                drawText("\"", 1, closeQuoteX, lineY, 20);
                lineY += lineFont.fontHeight + (lineFont.lineSpacing << 1);
                actionWidgets[0].sheet.setPalette(5);
                drawText("- ENZO FERRARI", 0, 215, lineY, 24);
                // Ends on timeout or confirmation. The screen saves, stops channel 0, starts track
                // 9 on it, sets menuMusicStarted and opens the title screen.
                if (screenTimer <= 0 || handleMenuInput(0, 1, true, true)) {
                    applySoundVolume();
                    SoundEngine.queueStop(0);
                    SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                    menuMusicStarted = true;
                    setState(11);
                }
                screenTimer -= GameCanvas.frameDelta;
                break;
            }
            // Title screen. Any pollKey result other than -1 or 0 opens the main menu.
            case 11: {
                int key = GameCanvas.pollKey();
                if (!(key == -1 || key == 0)) {
                    setState(12);
                }
                GameCanvas.graphics.drawImage(logoImage, 0, 0, 20);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 6, 0, 0, 0);
                // The prompt is drawn only in the second half of each 2000 ms cycle, so it blinks
                // once a second. Anchor 33 is BOTTOM|HCENTER.
                if (GameCanvas.elapsedTime % 2000 > 1000) {
                    actionWidgets[0].sheet.setPalette(1);
                    drawText(GameCanvas.getString(0), 0, screenWidth >> 1, ScreenLayout.bottomY, 33);
                }
                break;
            }
            // Main menu. The item list is the longer one when Flags.ready is true. When dirty is
            // set during setup, the menu is re-entered, the cursor is reset and the slide-in
            // restarts. enabled[0] skips the slide by zeroing it.
            case 12: {
                int[] itemIds;
                if (Flags.ready) {
                    itemIds = ScreenLayout.extendedMainMenuIds;
                } else {
                    itemIds = ScreenLayout.mainMenuIds;
                }
                if (needsInit || enabled[0]) {
                    needsInit = false;
                    if (dirty) {
                        if (Flags.ready) {
                            enterMenu(0);
                        } else {
                            enterMenu(16);
                        }
                        menuCursor[0] = 0;
                        slideOffset = ScreenLayout.slideStart;
                        setScrollPosition(screenWidth >> 1, 153);
                    }
                    if (enabled[0]) {
                        slideOffset = 0;
                    }
                    slideOffset = (slideOffset * 2) / 3;
                    if (slideOffset <= 0) {
                        needsInit = false;
                        enabled[0] = false;
                    }
                    actionWidgets[1].sheet.setPalette(0);
                }
                toggleItem(118, true);
                layers[35].sheet.setPalette(1);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 33, 0, 0, 0);
                drawMenuList(itemIds, menuCursor[0], 158);
                layers[35].sheet.setPalette(0);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
                layers[35].sheet.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
                // Quit confirmation. A yes answer goes to state 0, which blanks, saves and closes.
                // A no answer returns to the menu with the cursor on the first item.
                if (stateStep == 1001) {
                    if (GameCanvas.justResumed) {
                        menuCursor[1] = 0;
                    }
                    SoundEngine.queueStop(0);
                    if (showChoiceDialog(1, 1, 4, 3, true)) {
                        if (menuCursor[1] == 1) {
                            setState(0);
                            break;
                        }
                        stateStep = 0;
                        menuCursor[0] = 0;
                    }
                    break;
                }
                // Shows the message chosen from noticeArgs until it is dismissed, then clears
                // unlockedTrack and returns to the normal menu.
                if (stateStep == 1002) {
                    if (showMessageDialog(noticeArgs[0], noticeArgs[1], true)) {
                        unlockedTrack = -1;
                        stateStep = 0;
                    }
                    break;
                }
                drawIcons(2);
                drawAnimation(true);
                // A nonzero unlockNotice, set outside this method, selects message string 216, 215 or 217
                // for modes 1, 2 and 3. It is consumed at once, and the box opens from the next
                // frame on.
                if (unlockNotice != 0) {
                    noticeArgs[0] = 3;
                    switch (unlockNotice) {
                        case 1:
                            noticeArgs[1] = 216;
                            break;
                        case 2:
                            noticeArgs[1] = 215;
                            break;
                        case 3:
                            noticeArgs[1] = 217;
                            break;
                    }
                    unlockNotice = 0;
                    stateStep = 1002;
                }
                // entering the cheatKeys sequence toggles cheat mode
                if (GameCanvas.isKeyPressed(cheatKeys[cheatIndex])) {
                    new StringBuffer().append("CHEAT: cheat state #").append(cheatIndex);
                    cheatIndex++;
                } else if (GameCanvas.pollKey() != -1) {
                    cheatIndex = 0;
                }
                // After the fifth key the step wraps to 0 and resetFlags receives the new cheat
                // state. The break keeps the menu from also acting on input in that frame.
                if (cheatIndex == cheatKeys.length) {
                    cheatIndex = 0;
                    cheatActive = !cheatActive;
                    resetFlags(cheatActive);
                    new StringBuffer().append("CHEAT: cheat mode is ").append(cheatActive ? "activated" : "deactivated");
                    break;
                }
                // The last entry always opens the quit confirmation. Every other entry is passed
                // to navigate with its index.
                if (handleMenuInput(0, itemIds.length, true, true)) {
                    if (menuCursor[0] == itemIds.length - 1) {
                        stateStep = 1001;
                        break;
                    }
                    navigate(menuCursor[0], true);
                }
                break;
            }
            case 13:
                drawOptionsMenu();
                break;
            case 14:
                drawHelp();
                break;
            case 15:
                drawCredits();
                break;
            case 16:
                drawRaceResults();
                break;
            // Clears the car settings flag and the load counters, then goes straight to the race
            // loader in the same frame.
            case 17:
                carSettingsFlag = false;
                carSettings[2] = (byte) 0;
                drawSecondInfo();
                subIndex = 0;
                state = 0;
                setState(18);
                break;
            // Race loader. It follows the same loadPhase pattern as state 6, but its bar runs out
            // of 32 steps.
            case 18:
                if (stepsSinceShow < 3) {
                    state = 0;
                    subIndex = 0;
                    drawSecondInfo();
                    drawProgressBar(ScreenLayout.centerX, 292, state, 32, true);
                    break;
                }
                if (stepsSinceShow == 3) {
                    setMode(18);
                    subIndex = 0;
                    state = 0;
                    GameCanvas.closePack();
                    releaseResources();
                    GameCanvas.collectGarbage();
                    unloadStage();
                    break;
                }
                // Level 0 spends four frames: the first loads bundle "/7", the next two only
                // advance, and the fourth moves to stateStep 1 and clears the sub-step.
                if (stateStep == 0) {
                    if (subIndex == 0) {
                        GameCanvas.openPack("/7");
                        subIndex++;
                    } else if (subIndex == 1) {
                        subIndex++;
                    } else if (subIndex == 2) {
                        subIndex++;
                    } else if (subIndex == 3) {
                        stateStep++;
                        subIndex = 0;
                    }
                    drawSecondInfo();
                    break;
                }
                if (needsInit) {
                    subIndex = 0;
                    state = 0;
                    needsInit = false;
                }
                drawProgressBar(ScreenLayout.centerX, 292, state, 32, true);
                // advanceState is called once per frame and returns true when the race data is
                // ready, and then startLevel runs.
                if (advanceState()) {
                    finishRace();
                }
                break;
            // Leaves a race. Music stops, the stage is unloaded on the first frame, and on the
            // second frame the game releases resources and picks the next screen.
            case 19:
                if (audioOn && musicPlayer != null) {
                    musicPlayer.closeAll();
                    musicPlayer = null;
                }
                SoundEngine.queueStop(0);
                if (stateStep == 0) {
                    unloadStage();
                }
                drawFirstInfo();
                if (stateStep == 1) {
                    drawProgressBar(ScreenLayout.centerX, 292, 0, 28, true);
                    releaseResources();
                    // Single races and quits from the pause dialog reload the main menu. A
                    // finished championship goes to 34. Other championship races go to 25 with menu 5.
                    if (isSingleRace) {
                        setStateAt(6, 12);
                        break;
                    }
                    if (previousState == 22) {
                        setStateAt(6, 12);
                        break;
                    }
                    if (championshipDone) {
                        championshipDone = false;
                        setStateAt(6, 34);
                        break;
                    }
                    setStateAt(6, 25);
                    enterMenu(5);
                    break;
                }
                stateStep++;
                break;
            // Resumes the saved state. setState has already run, so gameState here is the resumed
            // state, and music restarts only when that state is a race state.
            case 20:
                setState(pauseReturnState);
                if (audioOn && gameState >= 35) {
                    musicPlayer.play();
                    musicPlayer.setMuted(false);
                }
                if (audioOn) {
                    timerMillis = 1500L;
                }
                break;
            // Pause menu. During setup frames the scene is redrawn behind the panel, and the menu
            // is laid out and its cursor reset.
            case 21: {
                if (needsInit || stepsSinceShow < 3) {
                    renderFrame();
                    drawTiledBackground();
                    drawIconMask(3, false);
                    int length = Config.menuLineHeight * ScreenLayout.pauseMenuIds.length;
                    // The menu block is centered vertically. With menuLineHeight 20 and 6 items it
                    // is 120 high, so (320 - 120) / 2 + 18 places the highlight at 118, one pixel
                    // above the first row at 119.
                    setScrollPosition(screenWidth >> 1, ((screenHeight - length) >> 1) + 18 + 1 - 1);
                    menuCursor[0] = 0;
                    enabled[0] = false;
                    needsInit = false;
                }
                // The panel is 146 wide and centered, which puts its x at 120 - 73 = 47 on the
                // default 240-wide screen.
                drawPanel((screenWidth >> 1) - 73, (screenHeight >> 1) - 65, 146, 112, 18, 0, 0, 1, 2);
                int length = Config.menuLineHeight * ScreenLayout.pauseMenuIds.length;
                int menuX = screenWidth >> 1;
                int firstRowY = ((screenHeight - length) >> 1) + 18 + 1;
                if (enabled[0]) {
                    setScrollPosition(menuX, (firstRowY + (menuCursor[0] * Config.menuLineHeight)) - 1);
                    enabled[0] = false;
                }
                drawButtonAnchored(cursorX, cursorY, true);
                for (int row = 0; row < ScreenLayout.pauseMenuIds.length; row++) {
                    actionWidgets[0].sheet.setPalette(0);
                    if (row == menuCursor[0]) {
                        actionWidgets[0].sheet.setPalette(1);
                    }
                    // sound and the second toggle show an on/off suffix
                    int suffixId = -1;
                    if (row == 2) {
                        suffixId = audioOn ? 10 : 9;
                    } else if (row == 3) {
                        suffixId = vibrationEnabled ? 10 : 9;
                    }
                    if (suffixId == -1) {
                        int labelId = ScreenLayout.pauseMenuIds[row];
                        int itemY = firstRowY + (Config.menuLineHeight * row);
                        drawText(GameCanvas.getString(labelId), 0, menuX, itemY, 3);
                    } else {
                        drawText(new StringBuffer().append(GameCanvas.getString(ScreenLayout.pauseMenuIds[row])).append(GameCanvas.getString(suffixId)).toString(), 0, menuX, firstRowY + (Config.menuLineHeight * row), 3);
                    }
                }
                // Help stays hidden only while the cursor is on the first row.
                showHelp = menuCursor[0] != 0;
                // Rows 2 and 3 let drawMenuItem change their toggle. Its result goes to
                // enabled[0], so the highlight is repositioned on the next frame.
                if (menuCursor[0] == 2) {
                    enabled[0] = handleKeyAction(0);
                } else if (menuCursor[0] == 3) {
                    enabled[0] = handleKeyAction(1);
                }
                // Key 19 resumes at once, without using the list.
                if (GameCanvas.isKeyPressed(19)) {
                    setState(20);
                    break;
                }
                // Rows 1, 5 and 6 open the confirmation in state 22, which reads menuCursor[0] to
                // know which action was chosen. Rows 2 and 3 do nothing here because they toggle
                // in place.
                if (handleMenuInput(0, ScreenLayout.pauseMenuIds.length, true, true)) {
                    switch (menuCursor[0]) {
                        case 0:
                            showHelp = true;
                            setState(20);
                            break;
                        case 1:
                        case 5:
                        case 6:
                            setState(22);
                            break;
                        case 4:
                            setState(24);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Confirmation for restart, leave or quit. A yes answer on row 5 stores a random
            // inputValue and leaves the race. Row 6 goes to state 0. Row 1 pauses playing music
            // and restarts the level. A no answer returns to the pause menu.
            case 22:
                if (needsInit || GameCanvas.justResumed || stepsSinceShow < 3) {
                    menuCursor[1] = 0;
                    renderFrame();
                    drawTiledBackground();
                }
                if (showChoiceDialog(1, 11, 13, 12, false)) {
                    if (menuCursor[1] == 1) {
                        showHelp = true;
                        replayMode = false;
                        if (menuCursor[0] == 5) {
                            inputValue = GameCanvas.randomRange(0, 1);
                            setState(19);
                            break;
                        }
                        if (menuCursor[0] == 6) {
                            setState(0);
                            break;
                        }
                        if (menuCursor[0] == 1) {
                            if (musicPlayer != null && musicPlayer.playing) {
                                musicPlayer.pause();
                            }
                            SoundEngine.queueStop(0);
                            finishRace();
                        }
                        break;
                    }
                    setState(21);
                }
                break;
            // A yes answer restarts the level, and any other answer leaves the race through state
            // 19.
            case 23:
                if (needsInit || stepsSinceShow < 3) {
                    renderFrame();
                }
                if (showChoiceDialog(1, 17, 13, 12, true)) {
                    if (menuCursor[1] == 1) {
                        showHelp = true;
                        finishRace();
                        break;
                    }
                    setState(19);
                }
                break;
            // The info panel is drawn once, during the setup frame. Key 19 hands control to
            // drawInfoScreen.
            case 24:
                if (needsInit || stepsSinceShow < 3) {
                    renderFrame();
                    drawTiledBackground();
                    drawIcons(1);
                    int panelX = (screenWidth >> 1) - 73;
                    int y = (screenHeight >> 1) - 65;
                    drawPanel(panelX, y, 146, 112, 18, 2, 0, 1, 2);
                    y += 74;
                    actionWidgets[0].sheet.setPalette(0);
                    drawTextStyled(GameCanvas.getString(14), 0, screenWidth >> 1, y, 146, -1, 3, true);
                    menuCursor[0] = 0;
                    needsInit = false;
                }
                if (GameCanvas.isKeyPressed(19)) {
                    restoreState();
                }
                break;
            // Championship: clears all career counters before navigating.
            case 25:
                isSingleRace = false;
                careerScore = 0;
                careerRound = 0;
                careerBonus = 0;
                navigate(0, false);
                break;
            // Uses the options screen for a single race, when no car is selected, or from the ninth
            // race on. Otherwise it applies the chosen car and track and navigates.
            case 27:
                if (isSingleRace || championshipCar == -1 || championshipRace >= 9) {
                    updateCarSelect();
                    break;
                }
                carSettings[0] = (byte) championshipCar;
                currentCarName = carIdNames[championshipCar];
                drivingMode = championshipMode;
                // The lap count is parsed from a localized string. Integer.parseInt throws
                // NumberFormatException if that string is not a plain decimal integer.
                lapCount = Integer.parseInt(GameCanvas.getString(ScreenLayout.lapCountIds[championshipMode]));
                navigate(0, false);
                break;
            case 28:
                updateStatsScreen();
                break;
            case 29:
                if (needsInit) {
                    layers[35].sheet.paintAnimationFrame(GameCanvas.graphics, 1, infoFrame, 0, 0, 0);
                }
                if (GameCanvas.justResumed) {
                    menuCursor[1] = 0;
                }
                // A yes answer saves the settings and returns to the main menu with the menu that
                // matches Flags.ready. A no answer shows the info screen.
                if (showChoiceDialog(1, 171, 172, 173, true)) {
                    if (menuCursor[1] == 1) {
                        initChampionship();
                        if (Flags.ready) {
                            enterMenu(0);
                        } else {
                            enterMenu(16);
                        }
                        setState(12);
                        break;
                    }
                    restoreState();
                }
                break;
            case 30:
                updateTrackSelect();
                break;
            // Single race: sets the flag and keeps the career counters as they are.
            case 31:
                isSingleRace = true;
                navigate(0, false);
                break;
            case 32:
                drawChampionshipHub();
                break;
            case 33:
                drawChampionship();
                break;
            case 34:
                drawEndingScreen();
                break;
            case 35: {
                // start sequence: camera sweep, then the countdown lights
                if (raceStage >= 1) {
                    raceClock += frameTimeStep;
                }
                int lightIndex = -1;
                switch (raceStage) {
                    case 0:
                        raceClock = 0;
                        player.speed = 0;
                        if (audioOn) {
                            musicPlayer.play();
                            musicPlayer.setMuted(false);
                        }
                        skipIntro = false;
                        raceStage++;
                        break;
                    case 1: {
                        // The sweep target is in 1/1024 units of a segment. Java's % and / keep
                        // the sign of the dividend, which is why both parts are corrected. For
                        // example, 5000 gives segment 4 with drift 904.
                        sweepPosition = GameCanvas.addFixed(sweepPosition, GameCanvas.mulFixed(sweepSpeed, frameTimeStep));
                        viewProgress = sweepPosition % 1024;
                        trackSegment = sweepPosition / 1024;
                        if (viewProgress < 0) {
                            viewProgress += 1024;
                        }
                        if (trackSegment < 0) {
                            trackSegment += segmentCount;
                        }
                        updateScrollOffset();
                        // Eases viewPitch toward the current segment's cosine value at a rate of
                        // three times the frame step.
                        viewPitch = clampBetween(viewPitch, cosTable[trackSegment], frameTimeStep * 3);
                        int offset = player.targetOffset - driftOffset;
                        // The previous lean is kept before the new one is computed from the
                        // camera's offset to the player's target lane. The new value is clamped to
                        // between -5 and 5.
                        Racer.prevLean = Racer.lean;
                        Racer.lean = offset / Racer.leanStep;
                        if (Racer.lean > 5) {
                            Racer.lean = 5;
                        }
                        if (Racer.lean < -5) {
                            Racer.lean = -5;
                        }
                        if (cameraHeight < defaultY) {
                            cameraHeight = defaultY;
                        }
                        player.throttle = 0;
                        // The sweep continues until raceClock passes Config.introSweepTime, unless
                        // key 5 has set skipIntro.
                        if (raceClock <= Config.introSweepTime && !skipIntro) {
                            break;
                        }
                        // In a championship, the entry at the player's rank is named from
                        // carIdNames and then replaced by the player's Racer.
                        if (!isSingleRace) {
                            cars[player.rank].name = carIdNames[cars[player.rank].driverId];
                            cars[player.rank] = player;
                        }
                        trackSegment = player.segment;
                        // Places the camera progressOffset units behind the player, borrowing a
                        // segment if the result is negative. For example, segment 7 with progress
                        // 300 gives drift -212, which becomes segment 6 with drift 812.
                        viewProgress = player.progress - followDistance;
                        if (viewProgress < 0) {
                            viewProgress += 1024;
                            trackSegment--;
                            if (trackSegment < 0) {
                                trackSegment += segmentCount;
                            }
                        }
                        // The camera snaps back to its race defaults so that the countdown starts
                        // from the same view every time.
                        cameraAngle = 0;
                        viewLateral = player.lateral;
                        Racer.lean = 0;
                        baseHorizonY = Config.topY;
                        focalLength = 200;
                        cameraHeight = 204;
                        followDistance = 512;
                        viewBottom = screenHeight;
                        raceClock = 0;
                        raceStage++;
                        break;
                    }
                    // Eases the lights toward lightsSpeed and converts the position to pixels for
                    // drawing. The stage ends after Config.lightsSlideTime.
                    case 2:
                        lightIndex = 0;
                        countdownY = GameCanvas.addFixed(countdownY, GameCanvas.mulFixed(lightsSpeed, frameTimeStep));
                        smoothY = GameCanvas.fromFixed(countdownY);
                        if (raceClock > Config.lightsSlideTime) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 3:
                        // raceClock equals frameTimeStep only on the first frame of a stage, because
                        // it was reset to 0 and then increased once. That is when the light sound
                        // is reloaded and replayed.
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        lightIndex = 1;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 4:
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        lightIndex = 2;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 5:
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        lightIndex = 3;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 6:
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        lightIndex = 4;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 7:
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        // On the last red stage the camera distance returns to defaultY.
                        cameraHeight = defaultY;
                        lightIndex = 5;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    // Plays track 16 instead of reloading the light sound, and sets throttle to 1
                    // so the player can start moving.
                    case 8:
                        if (audioOn && raceClock == frameTimeStep) {
                            SoundEngine.queueStart(1, 16, 1, SoundEngine.volume, 7);
                        }
                        player.throttle = 1;
                        lightIndex = 6;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    // Hands over to the live race and stores 1500 ms before the race music starts.
                    case 9:
                        lightIndex = -1;
                        setState(36);
                        elapsed |= 0x80;
                        if (weather == 1) {
                            achievementFlags |= 2;
                            popupCooldown = Config.bonusDuration;
                        }
                        timerMillis = 1500L;
                        break;
                }
                renderFrame();
                if (weather == 1) {
                    drawParticles(GameCanvas.graphics);
                }
                if (lightIndex != -1) {
                    layers[34].sheet.drawFrame(GameCanvas.graphics, lightIndex, screenWidth >> 1, smoothY, 0);
                }
                drawRaceHud();
                // tireLimit eases toward Config.revsTarget every start frame, whatever the stage.
                player.tireLimit = clampBetween(player.tireLimit, Config.revsTarget, frameTimeStep * 3);
                if (GameCanvas.keyCounts[5] > 0) {
                    skipIntro = true;
                }
                // Before stage 8, reaching the tire threshold sets bit 0x40. Every other frame
                // sets 0x80.
                if (raceStage < 8 && player.tireLimit >= Config.revsThreshold) {
                    elapsed |= 0x40;
                    break;
                }
                elapsed |= 0x80;
                break;
            }
            // Live race. Level 0 runs resetAll once and puts the player's Racer into cars at its
            // rank in a championship.
            case 36: {
                if (stateStep == 0) {
                    releaseStartLights();
                    stateStep++;
                    if (!isSingleRace) {
                        cars[player.rank].name = carIdNames[cars[player.rank].driverId];
                        cars[player.rank] = player;
                    }
                }
                // Starts the race music once the delay has run out, then clamps the delay to 0 so
                // this happens only once.
                if (timerMillis > 0L) {
                    timerMillis -= GameCanvas.frameDelta;
                    if (timerMillis <= 0L) {
                        if (audioOn) {
                            SoundEngine.queueStop(0);
                            SoundEngine.queueStart(0, raceMusic, 0, SoundEngine.volume, 7);
                        }
                        timerMillis = 0L;
                    }
                }
                // Lap times and the total time stop once the final lap is reached. Speed,
                // scrolling and road updates continue during the finish.
                raceFinished = replayMode = replayMode || raceFinished || player.lap == lapCount;
                if (!replayMode) {
                    lapTimes[player.lap] += frameTimeStep;
                    raceTime += frameTimeStep;
                }
                updateRace(frameTimeStep);
                if (sequenceActive) {
                    updateSequence();
                }
                updateScrollOffset();
                updateRoadSegments();
                if (replayMode) {
                    // On the first finish frame the delay is armed and the result is recorded.
                    // Later frames only count the delay down.
                    if (finishTimer == 0) {
                        finishTimer = Config.finishDelay;
                        if (player.lap == lapCount) {
                            driverBest[player.driverId] = raceTime;
                            achievementFlags |= 4;
                            // move the finished player up the standings by time
                            while (player.rank > 0 && driverBest[player.driverId] <= driverBest[cars[player.rank - 1].driverId]) {
                                int aboveRank = player.rank - 1;
                                cars[aboveRank].rank++;
                                player.rank--;
                                cars[aboveRank + 1] = cars[aboveRank];
                                cars[aboveRank] = player;
                            }
                            // Then, from the player's rank upward, only the stored times are
                            // swapped while the lower slot's time is smaller. For example, times
                            // 90, 100 and 80 by rank become 90, 80, 100 and then 80, 90, 100.
                            for (int rank = player.rank; rank > 0 && driverBest[cars[rank].driverId] < driverBest[cars[rank - 1].driverId]; rank--) {
                                int time = driverBest[cars[rank].driverId];
                                driverBest[cars[rank].driverId] = driverBest[cars[rank - 1].driverId];
                                driverBest[cars[rank - 1].driverId] = time;
                            }
                        } else if (player.fuel <= 0) {
                            driverBest[player.driverId] = 0;
                            achievementFlags |= 8;
                        } else {
                            driverBest[player.driverId] = 0;
                            achievementFlags |= 4;
                        }
                    } else {
                        // When the delay runs out, smoke is reset, the player is deactivated and
                        // state 16 takes over.
                        finishTimer -= frameTimeStep;
                        if (finishTimer <= 0) {
                            Racer.resetSmoke();
                            player.active = false;
                            finishTimer = 0;
                            carSettingsFlag = false;
                            setState(16);
                        }
                    }
                }
                renderFrame();
                if (weather == 1) {
                    drawParticles(GameCanvas.graphics);
                }
                drawRaceHud();
                break;
            }
            default:
                break;
        }
        // Runs for every state except the state 8 frame that returns early.
        frameCount++;
        endFrame();
    }

    // Live-race horizon: the same skylineX, sky scroll and camera target as the state 35 sweep.
    private static void updateScrollOffset() {
        // Adds the current segment's sine scaled by progress / 1024 to heading and
        // subtracts twice centerOffset. The skylineX is that angle normalized,
        // taken mod 360, then scaled.
        int angle = heading + ((sinTable[player.segment] * player.progress) >> 10) - (driftOffset << 1);
        skylineX = GameCanvas.angleToDegrees(angle) % 360 * skylineStep;
        // weighted average of the curvature over the next ten segments
        int weightedSum = 0;
        int weightTotal = 0;
        int scaledDrift = GameCanvas.toFixed(skylineHeight);
        for (int step = 0; step < 10; step++) {
            // Indices run from segmentCount + 10 down to segmentCount + 1, wrapped
            // by segmentTotal. The nearest segment weighs 10 and the farthest
            // weighs 1, and the weights add up to 55.
            weightedSum += GameCanvas.mulFixed(GameCanvas.slopeFactor(cosTable[(trackSegment + 10 - step) % segmentCount]), scaledDrift) * (step + 1);
            weightTotal += step + 1;
        }
        int average = GameCanvas.fromFixed(weightedSum / weightTotal);
        skylineY = screenY[10] - skylineHeight - average + drift;
        scrollStart = GameCanvas.fromFixed(GameCanvas.mulFixed(angle << 1, imageChunk));
        // Subtracts whole image widths until the start is at or left of 0, so the
        // tiled sky covers the left edge. With a width of 240, a start of 500
        // becomes 260, then 20, then -220.
        if (scrollStart > 0) {
            while (scrollStart > 0) {
                scrollStart -= imageWidth;
            }
        }
        cameraTarget = skylineY + cameraBias;
    }

    // ---- from GameRenderer.10.java ----
/**
 * Runs a timed key-press sequence during a race, draws the results screen, and renders single
 * animation frames into ARGB pixel arrays, all through shared static state. startSequence must run
 * first: it loads layer 37, resets the player and camera, picks the first target marker and starts
 * eight animation tracks from the first pattern of sequence set 1. Each frame, updateSequence
 * reads keys, raises the player's charge, flashes hit and miss markers and advances the tracks,
 * while drawSequence draws them; applyAction and nextPattern switch effects and patterns, and
 * endSequence relaunches the player and finds its checkpoint segment. drawChampionshipHub uses formatTime
 * and drawRankingTable, which share textBuffer, and buildFrameImage fills framePixels and
 * frameInfo by slot.
 */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static byte[] modeUnlocked;
    */
    static int currentId = -1;
    static boolean optionEnabled = true;
    private static int trackVariant;
    static int screen;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static boolean needsInit;
    */
    static int levelCount;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int[] menuCursor;
    */
    static int areaLeft;
    static int areaTop;
    static int areaWidth;
    static int areaHeight;
    /**
     * Scratch buffer shared by formatTime and drawRankingTable, cleared before each use, so its
     * text is valid only until the next call.
    static StringBuffer textBuffer = new StringBuffer();
     */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int[] bestLap;
    static int[] bestDriver;
    */
    static int recordTotal;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int[] championshipPoints;
    static int[] rankOrder;
    static String[] carIdNames;
    */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int championshipPlace;
    */
    static int holdCount;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static Sprite[] layers;
    static Sprite[] otherLayers;
    static int[] pixelBuffer;
    */
    /**
     * Written by buildFrameImage per slot as a single row of width, height, left and top, matching
     * the pixels in framePixels for that slot.
    static int[][][] frameBounds;
     */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int[][] animFrames;
    static Sprite[] actionWidgets;
    */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static boolean !cockpitView;
    static int focalLength;
    static int cameraHeight;
    static int driftOffset;
    static int cursorX;
    static int cursorY;
    */
    static int cursorWidth;
    static int cursorHeight;
    static int markerX;
    static int markerY;
    static int markerWidth;
    static int markerHeight;
    /**
     * Column 0 of each row is an x position; endSequence treats consecutive rows as ranges from
     * one x up to the next.
    static int[][] checkpoints2;
     */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int checkpointIndex;
    static int checkpointDx;
    static int accumDx;
    static int checkpointDy;
    static int accumDy;
    static int startX;
    static int Config.pitLateral;
    static int pathX;
    static int pathY;
    static int pathScale;
    static boolean sequenceActive;
    */
    /**
     * Correct presses still expected in the sequence; startSequence sets it to 9.
     */
    static int stepsLeft;
    static int targetKey;
    static int targetIndex;
    /**
     * Charge added per correct press, with stepRemainder keeping what the integer division
     * dropped.
     */
    static int stepGain;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int stepRemainder;
    */
    /**
     * Marker indices flashing as a miss or a hit, or -1, each with a countdown of 10 frames in
     * missTimer and hitTimer.
     */
    static int missIndex;
    static int missTimer;
    static int hitTimer;
    static int hitIndex;
    static boolean introShown;
    static boolean outroShown;
    static boolean skipRequested;
    static int sequenceSet;
    static int sequenceStep;
    /**
     * Index into Config.movePatterns, taken from Config.patternSequences[sequenceSet][sequenceStep].
     */
    static int pattern;
    static int holdSteps;
    static boolean holdRequested;
    /**
     * Per-track state for the eight tracks: position in the pattern's move list, current frame,
     * last frame and a done flag (1 when a non-looping move has ended).
     */
    static int[] trackPositions = new int[8];
    static int[] trackFrames = new int[8];
    static int[] trackEnds = new int[8];
    static int[] trackDone = new int[8];
    /**
     * Set by applyAction; drawSequence skips the overlay when overlayFrame is zero or negative.
     */
    static int effectFrame;
    static int overlayFrame;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int labelLayer;
    */
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static Racer player;
    static Racer[] actors;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewBottom;
    static int cameraAngle = Config.viewAngleStart;
    */
    static int sequenceTicks;
    /* Declared again in GameRenderer.10.java; the one declaration is kept elsewhere in this class:
    static int followDistance = 512;
    */
    static int viewOffset;

    private static void updateSound() throws Exception {
        // Once started, the sound counts as finished as soon as channel 0 stops; the return skips
        // the countdown for that frame.
        if (menuMusicStarted && !menuMusicEnded && !SoundEngine.isPlaying(0)) {
            menuMusicEnded = true;
            return;
        }
        if (!menuMusicStarted && !menuMusicEnded && menuMusicDelay > 0L) {
            menuMusicDelay -= GameCanvas.frameDelta;
            if (menuMusicDelay <= 0L) {
                SoundEngine.queueStop(0);
                SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                menuMusicStarted = true;
                // Zeroing the delay stops the countdown branch from running again.
                menuMusicDelay = 0L;
            }
        }
    }

    /**
     * Maps a language index to an archive path: 11 gives "/PL", 12 gives "/TR", and any other
     * index gives "/" followed by GameCanvas.languageCode.
     */
    private static String languagePath(int language) {
        String path;
        switch (language) {
            case 11:
                path = "/PL";
                break;
            case 12:
                path = "/TR";
                break;
            default:
                path = new StringBuffer().append("/").append(GameCanvas.languageCode(language)).toString();
                break;
        }
        return path;
    }

    private static void drawSequence() {
        // Each track draws its current move from layer 37 at 77 pixels left of the player;
        // character 11 takes the animation 12 places further on.
        for (int track = 0; track < 8; track++) {
            int position = trackPositions[track];
            int move = Config.movePatterns[pattern][track][position];
            // column 4 of a move plays its frames backwards
            int frame = Config.moveTable[move][4] == 0 ? trackFrames[track] : trackEnds[track] - trackFrames[track];
            int offset = 0;
            if (player.carModel == 11) {
                offset = 12;
            }
            layers[37].sheet.paintAnimationFrame(GameCanvas.graphics, Config.moveTable[move][0] + offset, frame, player.screenX - 77, player.screenY, 0);
            // The character and overlay are drawn right after track 3, so tracks 0 to 3 end up
            // beneath them and tracks 4 to 7 above.
            if (track == 3) {
                if (overlayFrame > 0) {
                    Racer.effectImages.render(GameCanvas.graphics, overlayFrame, player.screenX, player.screenY);
                }
                layers[labelLayer].render(GameCanvas.graphics, effectFrame, player.screenX, player.screenY);
            }
        }
        // Markers are packed four ints each: x, y, state and frame; updateSequence writes state 1
        // for the target, 2 for a hit and 3 for a miss.
        for (int index = 0; index < Config.keyMarkers.length; index += 4) {
            int x = Config.keyMarkers[index + 0];
            int y = Config.keyMarkers[index + 1];
            int state = Config.keyMarkers[index + 2];
            int frame = Config.keyMarkers[index + 3];
            hudLayer.sheet.setPalette(3);
            if (state == 1) {
                hudLayer.sheet.setPalette(5);
            } else if (state == 2) {
                // hitTimer counts down from 10, so the hit colour and frame show only on even
                // ticks, which makes the marker flash; misses flash the same way.
                if (hitTimer % 2 == 0) {
                    hudLayer.sheet.setPalette(1);
                    frame = 77;
                }
            } else if (state == 3) {
                if (missTimer % 2 == 0) {
                    hudLayer.sheet.setPalette(2);
                    frame = 78;
                }
            } else if (frame == 67) {
                hudLayer.sheet.setPalette(4);
            }
            hudLayer.sheet.drawFrame(GameCanvas.graphics, frame, x, y, 0);
        }
        // Restores palette 0 so later users of hudLayer don't inherit the last marker's
        // palette.
        hudLayer.sheet.setPalette(0);
    }

    private void updateSequence() {
        if (stepsLeft > 0) {
            // Key 6 ends the sequence at once, before any target check.
            if (GameCanvas.isKeyPressed(6)) {
                endSequence();
                return;
            }
            if (GameCanvas.isKeyPressed(targetKey)) {
                player.fuel += stepGain;
                // After eight presses charge equals start + 8 * stepGain, which is fixedOne minus
                // stepRemainder, so this snaps it to full; for a gap of 100, gain is 12, remainder
                // 4, and 96 + 4 reaches the limit.
                if (player.fuel + stepRemainder >= GameCanvas.fixedOne) {
                    player.fuel = GameCanvas.fixedOne;
                }
                // When action 5 has set holdRequested, a press uses up a hold step instead of
                // advancing the pattern; startSequence grants one such step.
                if (holdRequested && holdSteps > 0) {
                    holdSteps--;
                } else {
                    nextPattern();
                    holdRequested = false;
                }
                stepsLeft--;
                // After the last correct press no new target is chosen.
                if (stepsLeft > 0) {
                    int previousKey = targetKey;
                    int nextKey = targetKey;
                    int nextIndex = 0;
                    // Clears the earlier hit marker at once so the new hit restarts a full flash.
                    if (hitIndex != -1) {
                        Config.keyMarkers[hitIndex * 4 + 2] = 0;
                        hitIndex = -1;
                        hitTimer = 0;
                    }
                    hitIndex = targetIndex;
                    Config.keyMarkers[targetIndex * 4 + 2] = 2;
                    hitTimer = 10;
                    // pick a new target whose key differs from the previous one
                    for (; previousKey == nextKey; nextKey = Config.sequenceKeys[nextIndex]) {
                        nextIndex = GameCanvas.randomRange(0, Config.sequenceKeys.length);
                    }
                    targetIndex = nextIndex;
                    targetKey = nextKey;
                    Config.keyMarkers[targetIndex * 4 + 2] = 1;
                }
            } else if (GameCanvas.pressedKeys() != 0) {
                for (int index = 0; index < Config.sequenceKeys.length; index++) {
                    if (GameCanvas.isKeyPressed(Config.sequenceKeys[index])) {
                        if (missIndex != -1) {
                            Config.keyMarkers[missIndex * 4 + 2] = 0;
                            missIndex = -1;
                            missTimer = 0;
                        }
                        missIndex = index;
                        Config.keyMarkers[index * 4 + 2] = 3;
                        missTimer = 10;
                        break;
                    }
                }
            }
        }
        // When a timer runs out, the marker's state returns to 0.
        if (missTimer > 0) {
            missTimer--;
        } else if (missIndex >= 0) {
            Config.keyMarkers[missIndex * 4 + 2] = 0;
            missIndex = -1;
        }
        if (hitTimer > 0) {
            hitTimer--;
        } else if (hitIndex >= 0) {
            Config.keyMarkers[hitIndex * 4 + 2] = 0;
            hitIndex = -1;
        }
        // Reasserting the target each frame keeps it marked even if an expiring hit or miss just
        // zeroed the same index.
        Config.keyMarkers[targetIndex * 4 + 2] = 1;
        for (int track = 0; track < 8; track++) {
            int position = trackPositions[track];
            int move = Config.movePatterns[pattern][track][position];
            // Finished tracks stay frozen on their last frame until startAnimationTrack resets them.
            if (trackDone[track] == 0) {
                if (trackFrames[track] >= trackEnds[track]) {
                    // Column 3 equal to 1 makes the move loop back to its start frame in column 1.
                    if (Config.moveTable[move][3] == 1) {
                        trackFrames[track] = Config.moveTable[move][1];
                    } else {
                        trackFrames[track] = trackEnds[track];
                        trackDone[track] = 1;
                        // Moves to the next move in the track if there is one; startAnimationTrack clears
                        // the done flag again.
                        if (trackPositions[track] < Config.movePatterns[pattern][track].length - 1) {
                            trackPositions[track]++;
                            startAnimationTrack(track);
                        }
                    }
                    // actions flagged 0x10000 run when the move starts, the others when it ends
                    if ((Config.moveTable[move][5] & 0x10000) == 0) {
                        applyAction(move);
                    }
                } else {
                    // Advances one frame per tick, never past the track's last frame.
                    trackFrames[track]++;
                    if (trackFrames[track] > trackEnds[track]) {
                        trackFrames[track]--;
                    }
                }
            }
        }
    }

    /**
     * Applies column 5 of a move: actions 1, 2, 3 and 65542 choose character and overlay frames, 4
     * ends the sequence and 5 requests a hold; 65542 carries the 0x10000 bit, so it fires from
     * startAnimationTrack.
     */
    private static void applyAction(int move) {
        int action;
        if ((action = Config.moveTable[move][5]) == 1) {
            effectFrame = 11;
            overlayFrame = 12;
            return;
        }
        if (action == 2) {
            effectFrame = 0;
            overlayFrame = 1;
            return;
        }
        if (action == 65542) {
            effectFrame = 12;
            overlayFrame = -1;
            return;
        }
        if (action == 3) {
            effectFrame = 11;
            overlayFrame = 12;
            return;
        }
        if (action == 4) {
            endSequence();
            return;
        }
        if (action == 5) {
            holdRequested = true;
        }
    }

    private static void nextPattern() {
        int previousPattern = pattern;
        sequenceStep++;
        // Stepping past the last pattern of the set ends the sequence instead.
        if (sequenceStep >= Config.patternSequences[sequenceSet].length) {
            endSequence();
            return;
        }
        pattern = Config.patternSequences[sequenceSet][sequenceStep];
        // End actions of moves still running in the previous pattern fire before the tracks
        // restart, so an interrupted move still takes effect.
        for (int track = 0; track < 8; track++) {
            if (trackDone[track] == 0) {
                int position = trackPositions[track];
                int move = Config.movePatterns[previousPattern][track][position];
                if ((Config.moveTable[move][5] & 0x10000) == 0) {
                    applyAction(move);
                }
            }
            trackPositions[track] = 0;
            startAnimationTrack(track);
        }
    }

    /**
     * Loading runs between beginLoading and endLoading: layer 37 comes from archive "/6", then the
     * character and effect frames that applyAction picks are loaded, and endSequence unloads the
     * same frames.
     */
    public static void startSequence() throws Exception {
        sequenceActive = true;
        GameCanvas.collectGarbage();
        sequenceTicks = 0;
        introShown = false;
        outroShown = false;
        skipRequested = false;
        Racer.boostTimer = 0;
        Racer.resetSmoke();
        // The player is placed at startX, startZ on its current segment, while the camera speed
        // comes from pathScale times pitEntryAngle.
        player.placeAt(player.lap, startX, 0, Config.pitLateral, 0);
        driftOffset = pathScale * Config.pitEntryAngle;
        GameCanvas.openPack("/6");
        loadSceneModel(37, false);
        loadSceneModel(labelLayer, false);
        layers[37].sheet.buildCache(0, 0, -1, -1);
        layers[37].sheet.setPalette(0);
        GameCanvas.closePack();
        viewOffset = 0;
        focalLength = 200;
        cameraAngle = Config.viewAngleStart;
        followDistance = 512;
        layers[labelLayer].cacheFrameModules(0, 0);
        layers[labelLayer].cacheFrameModules(0, 11);
        layers[labelLayer].cacheFrameModules(0, 12);
        Racer.effectImages.cacheFrameModules(0, 1);
        Racer.effectImages.cacheFrameModules(0, 12);
        if (!cockpitView) {
            cameraAngle = Config.viewAngleStart;
            focalLength = 200;
            cameraHeight = 204;
            followDistance = 512;
            viewBottom = screenHeight;
            driftOffset = pathScale * Config.pitEntryAngle;
        }
        stepsLeft = 9;
        // The missing charge is split over stepsLeft - 1 = 8 presses, with the leftover kept for
        // the clamp in updateSequence.
        stepGain = (GameCanvas.fixedOne - player.fuel) / (stepsLeft - 1);
        stepRemainder = (GameCanvas.fixedOne - player.fuel) % (stepsLeft - 1);
        // Clears the previous run's target marker before picking a random new one.
        Config.keyMarkers[targetIndex * 4 + 2] = 0;
        targetIndex = GameCanvas.randomRange(0, Config.sequenceKeys.length);
        Config.keyMarkers[targetIndex * 4 + 2] = 1;
        targetKey = Config.sequenceKeys[targetIndex];
        sequenceSet = 1;
        holdSteps = 1;
        sequenceStep = 0;
        pattern = Config.patternSequences[sequenceSet][sequenceStep];
        for (int track = 0; track < 8; track++) {
            trackPositions[track] = 0;
            startAnimationTrack(track);
        }
        // The starting frames match those of action 2.
        effectFrame = 0;
        overlayFrame = 1;
    }

    /**
     * Column 1 gives the first frame and column 2 the last; a negative last frame means the final
     * frame of the move's animation in layer 37.
     */
    private static void startAnimationTrack(int track) {
        int position = trackPositions[track];
        int move = Config.movePatterns[pattern][track][position];
        trackFrames[track] = Config.moveTable[move][1];
        int lastFrame;
        if ((lastFrame = Config.moveTable[move][2]) < 0) {
            lastFrame = layers[37].sheet.getAnimationFrameCount(Config.moveTable[move][0]) - 1;
        }
        trackEnds[track] = lastFrame;
        trackDone[track] = 0;
        // Actions flagged 0x10000 fire here, when the move starts.
        if ((Config.moveTable[move][5] & 0x10000) > 0) {
            applyAction(move);
        }
    }

    public static void endSequence() {
        sequenceActive = false;
        player.active = true;
        driftOffset = 0;
        player.speed = 0;
        player.throttle = 0;
        // The player is launched onto the next segment at the exit position, at -pathScale times
        // pitExitAngle, and control is handed back.
        player.setPosition(player.lap + 1, pathX, 0, pathY, 0, -pathScale * Config.pitExitAngle);
        player.refresh();
        if (!cockpitView) {
            cameraAngle = Config.viewAngleEnd;
            focalLength = 200;
            cameraHeight = 102;
            followDistance = 512;
        }
        GameCanvas.collectGarbage();
        unloadSceneModel(37);
        layers[labelLayer].freeFrameModules(0, 0);
        layers[labelLayer].freeFrameModules(0, 11);
        layers[labelLayer].freeFrameModules(0, 12);
        unloadSceneModel(labelLayer);
        Racer.effectImages.freeFrameModules(0, 1);
        Racer.effectImages.freeFrameModules(0, 12);
        // find the checkpoint segment that contains the exit position; the last one is the fallback
        int index = 0;
        // Index i matches when exitX lies in [checkpoints[i][0], checkpoints[i+1][0]); the last
        // index matches whatever exitX is. With x values 0, 100 and 200 and exitX 150, index 1
        // matches.
        while (index < checkpoints2.length) {
            if (index != checkpoints2.length - 1 && (pathX < checkpoints2[index][0] || pathX >= checkpoints2[index + 1][0])) {
                index++;
                continue;
            }
            checkpointIndex = index;
            // The modulo wraps the last checkpoint to the first; if isPassed reports the next
            // checkpoint for exitX, the segment starts one checkpoint further on.
            int next = (checkpointIndex + 1) % checkpoints2.length;
            if (isSegmentInRange(checkpoints2[next][0], pathX)) {
                checkpointIndex = next;
                next = (checkpointIndex + 1) % checkpoints2.length;
            }
            checkpointDx = computeStepX(checkpointIndex, next);
            accumDx = 0;
            checkpointDy = computeStepY(checkpointIndex, next);
            accumDy = 0;
            break;
        }
        GameCanvas.collectGarbage();
    }

    /**
     * Swaps the player upward through cars until its rank is 21, keeping each car's rank equal to
     * its array index; this needs player.rank to start at 21 or below.
     */
    private static void bringPlayerToTop() {
        while (player.rank != 21) {
            Racer next = cars[player.rank + 1];
            cars[player.rank] = next;
            cars[player.rank + 1] = player;
            int order = player.rank;
            player.rank = next.rank;
            next.rank = order;
        }
    }

    private void drawChampionshipHub() throws Exception {
        if (needsInit) {
            menuCursor[0] = 0;
            needsInit = false;
        }
        // handleMenu returning true means an item was chosen: item 1 goes to screen 33, item 2 to
        // screen 29, and any other item stores the course in saveData[1], loads a stage from
        // archive "/8" and starts a transition.
        if (handleMenuInput(0, ScreenLayout.courseMenuIds.length, true, true)) {
            if (menuCursor[0] == 1) {
                setState(33);
            } else if (menuCursor[0] == 2) {
                setState(29);
            } else {
                carSettings[1] = (byte) championshipRace;
                trackVariant = GameCanvas.randomRange(0, 1);
                GameCanvas.openPack("/8");
                loadCar(trackVariant, true);
                GameCanvas.closePack();
                setStateAt(7, 17);
            }
        } else if (GameCanvas.isKeyPressed(19)) {
            setState(12);
        }
        toggleItemState(231, false, true);
        drawIcons(3);
        drawRowGrid(7, 39, championshipRace);
        // The course map is drawn three times at slightly shifted positions in different colours,
        // with the last call on top.
        drawWireframe(championshipRace, 181, 108, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 13421772, false);
        drawWireframe(championshipRace, 180, 102, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 5329233, true);
        drawWireframe(championshipRace, 180, 100, GameCanvas.toFixed(220), GameCanvas.toFixed(96), GameCanvas.toFixed(96), 13520977, true);
        // The cursor y uses the plain line spacing, while the loop below adds 5 extra pixels after
        // the selected item.
        drawSelectionBar(screenWidth >> 1, 246 + menuCursor[0] * (1 + actionWidgets[0].sheet.fontHeight), false);
        int y = 247;
        for (int item = 0; item < ScreenLayout.courseMenuIds.length; item++) {
            drawMenuItem(ScreenLayout.courseMenuIds[item], -1, y, 160, item == menuCursor[0], false);
            y += (item == menuCursor[0] ? 6 : 1) + actionWidgets[0].sheet.fontHeight;
        }
        // courseInfo holds 9 ints per course, and entry 1 is the text id of the course name.
        int courseName = Config.trackTable[championshipRace * 9 + 1];
        actionWidgets[0].sheet.setPalette(4);
        drawText(GameCanvas.getString(183), 0, 10, 61, 20);
        actionWidgets[0].sheet.setPalette(3);
        drawText(GameCanvas.getString(courseName), 0, 10, 72, 20);
        actionWidgets[0].sheet.setPalette(4);
        drawText(GameCanvas.getString(165), 0, 10, 88, 20);
        int holder = bestDriver[championshipRace];
        int time = bestLap[championshipRace];
        String name;
        // A holder of -1 means the course record belongs to the player.
        if (holder == -1) {
            name = currentCarName;
        } else {
            name = carIdNames[holder];
        }
        actionWidgets[0].sheet.setPalette(2);
        drawText(name, 0, 10, 99, 20);
        formatTime(time);
        // The time is drawn after the name plus a gap of eight character widths.
        drawText(textBuffer.toString(), 0, 10 + measureTextWidth(name, 0) + 8 * actionWidgets[0].sheet.digitWidth, 99, 20);
        actionWidgets[0].sheet.setPalette(4);
        drawText(GameCanvas.getString(187), 0, 10, 115, 20);
        layers[35].render(GameCanvas.graphics, 27, 10, 126);
        drawRankingTable(22, 132);
        drawAnimation(false);
    }

    // time is fixed point with 12 fractional bits, written as mm:ss.mmm
    private static void formatTime(int time) {
        // Since - binds tighter than &, this masks with fixedOne - 1. Time 268288 gives 65
        // seconds, which is "01:05.", and a fraction of 2048, which at 12 bits is 500 ms:
        // "01:05.500". Minutes are not capped.
        int fraction = time & GameCanvas.fixedOne - 1;
        int seconds = time >> 12;
        textBuffer.delete(0, textBuffer.length());
        int minutes;
        if ((minutes = seconds / 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(minutes);
        textBuffer.append(':');
        int restSeconds;
        if ((restSeconds = seconds % 60) < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(restSeconds);
        textBuffer.append('.');
        int millis;
        if ((millis = fraction * 1000 / GameCanvas.fixedOne) < 10) {
            textBuffer.append('0');
            textBuffer.append('0');
        } else if (millis < 100) {
            textBuffer.append('0');
        }
        textBuffer.append(millis);
    }

    /**
     * Eight rows 12 pixels high; rank r reads rankOrder[22 - r], so the best entry sits at index
     * 21. The row matching championshipPlace shows currentCarName in another palette.
     */
    private static void drawRankingTable(int left, int top) {
        GameCanvas.graphics.setColor(14737632);
        GameCanvas.graphics.drawLine(left, top, left + 186, top);
        for (int rank = 1; rank <= 8; rank++) {
            int y = top + 12 * rank - 6 + 1;
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(rank);
            if (rank == championshipPlace) {
                actionWidgets[0].sheet.setPalette(3);
                drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
                drawText(currentCarName, 0, left + 33, y, 6);
            } else {
                actionWidgets[0].sheet.setPalette(4);
                drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
                actionWidgets[0].sheet.setPalette(2);
                drawText(carIdNames[rankOrder[22 - rank]], 0, 55, y, 6);
            }
            textBuffer.delete(0, textBuffer.length());
            int entry = rankOrder[22 - rank];
            textBuffer.append(championshipPoints[entry]);
            drawText(textBuffer.toString(), 0, left + 163, y, 3);
            GameCanvas.graphics.setColor(14737632);
            GameCanvas.graphics.drawLine(left, top + 12 * rank, left + 186, top + 12 * rank);
            GameCanvas.graphics.drawLine(left, top + 12 * rank - 12, left, top + 12 * rank);
            GameCanvas.graphics.drawLine(left + 15, top + 12 * rank - 12, left + 15, top + 12 * rank);
        }
        // the player's own row is added below the top eight
        if (championshipPlace > 8) {
            // The extra row spans top+96 to top+108, directly under row 8, and it needs playerRank
            // to be at most 22 for its rankOrder lookup.
            GameCanvas.graphics.setColor(14737632);
            GameCanvas.graphics.drawLine(left, top + 108, left + 186, top + 108);
            GameCanvas.graphics.drawLine(left + 15, top + 96, left + 15, top + 96 + 12);
            GameCanvas.graphics.drawLine(left, top + 96, left, top + 96 + 12);
            int y = top + 108 - 6 + 1;
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(championshipPlace);
            actionWidgets[0].sheet.setPalette(3);
            drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
            drawText(currentCarName, 0, left + 33, y, 6);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(championshipPoints[rankOrder[22 - championshipPlace]]);
            drawText(textBuffer.toString(), 0, left + 163, y, 3);
        }
    }

    private static void finishRace() throws Exception {
        // Records are saved before resetRace clears the race state.
        saveState();
        resetState();
        reloadStartLights();
        setState(35);
    }

    private static void releaseStartLights() {
        // Layer 34 is released only when it is loaded, so calling this twice is harmless.
        if (layers[34] != null) {
            layers[34].sheet.release();
            unloadSceneModel(34);
        }
    }

    private static void cacheFrame(int slot, int layer, int frame) {
        buildFrameImage(slot, layer, frame, false);
    }

    // renders one animation frame into an ARGB pixel array stored in framePixels[slot]
    private static void buildFrameImage(int slot, int layer, int frame, boolean extra) {
        Sprite sprite;
        if (extra) {
            sprite = otherLayers[layer];
        } else {
            sprite = layers[layer];
        }
        // Bounds come back as left, top, right, bottom; module positions are shifted by left and
        // top so the image starts at 0, 0.
        int[] bounds = new int[4];
        sprite.sheet.getFrameBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Garbage is collected before allocating a possibly large array of width * height pixels.
        GameCanvas.collectGarbage();
        int[] pixels = new int[width * height];
        byte moduleCount = sprite.sheet.frameModuleCounts[frame];
        int part = sprite.sheet.frameModuleStart[frame];
        for (int count = 0; count < moduleCount; count++) {
            byte module = sprite.sheet.moduleIds[part];
            int x = sprite.sheet.moduleOffsetX[part] - left;
            int y = sprite.sheet.moduleOffsetY[part] - top;
            byte flags = sprite.sheet.moduleFlags[part];
            short moduleWidth = sprite.sheet.moduleWidth[module];
            short moduleHeight = sprite.sheet.moduleHeight[module];
            int flipX = (flags & 1) != 0 ? 1 : 0;
            int flipY = (flags & 2) != 0 ? 1 : 0;
            // decodeModule writes the module in the current palette to TextFont.pixelBuffer with a
            // row stride of moduleWidth.
            sprite.sheet.decodeModule(module);
            // source always walks pixelBuffer forward, row by row; only the destination order
            // changes when flipping.
            int source = 0;
            int row;
            short rowEnd;
            int rowStep;
            // A vertical flip writes destination rows from bottom to top while reading source rows
            // from top to bottom.
            if (flipY != 0) {
                row = moduleHeight - 1;
                rowEnd = -1;
                rowStep = -1;
            } else {
                row = 0;
                rowEnd = moduleHeight;
                rowStep = 1;
            }
            for (; row != rowEnd; row += rowStep) {
                int target = (y + row) * width + x;
                if (flipX == 0) {
                    int remaining = moduleWidth;
                    while (remaining-- > 0) {
                        // copy only pixels that are not fully transparent
                        if ((TextFont.pixelBuffer[source] & ~0xffffff) != 0) {
                            pixels[target] = TextFont.pixelBuffer[source];
                        }
                        source++;
                        target++;
                    }
                } else {
                    // A horizontal flip jumps to the last pixel of the source row and reads
                    // leftward; the ++ below then moves on to the next row. With width 4, source 0
                    // reads 3, 2, 1, 0 and ends at 4.
                    source += moduleWidth - 1;
                    for (int column = 0; column < moduleWidth; column++) {
                        if ((TextFont.pixelBuffer[source - column] & ~0xffffff) != 0) {
                            pixels[target] = TextFont.pixelBuffer[source - column];
                        }
                        target++;
                    }
                    source++;
                }
            }
            part++;
        }
        animFrames[slot] = pixels;
        // frameInfo holds one row per slot: width, height, left offset and top offset.
        frameBounds[slot] = new int[1][4];
        frameBounds[slot][0][0] = width;
        frameBounds[slot][0][1] = height;
        frameBounds[slot][0][2] = left;
        frameBounds[slot][0][3] = top;
    }

    // ---- from GameRenderer.11.java ----
/*
 * Draws a pseudo-3D road scene and its overlays, and swaps sound tracks in and out as the game is
 * hidden and resumed. drawTile scales and mirrors one animation frame into lineBuffer and blits it
 * with drawRGB. updateSprites projects roadside sprites through the saved per-type slopes and
 * camera values. drawParticles runs speed-driven particles and looping background animations. All
 * of these read parallel static arrays indexed by sprite slot, which initSprites fills, so it must
 * run after player and layers are set. onHide and onResume pick matching release and reload
 * helpers from the same gameState groups, so each track set unloaded on hide is loaded again on
 * resume.
 */
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int[] pixelBuffer = null;
    static boolean dirty;
    static byte[] modeUnlocked;
    static MusicPlayer musicPlayer;
    static int raceMusic = -1;
    static long menuMusicDelay;
    static boolean menuMusicStarted;
    static int[] noticeArgs = {0, 0};
    public static final int[] SPEED_STEPS = {1, 1, 1};
    */
    public static final int BASE_STEP = msToFixed(200);
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int gameState;
    */
    static int subState;
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int unlockedTrack;
    static int scrollOffset;
    */
    static boolean bigFont;
    static Image backBuffer;
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int posY;
    static boolean metricUnits;
    static boolean audioOn;
    static int[] raceSeconds;
    static int[] raceThirds;
    static Sprite[] layers;
    */
    /**
     * Scratch pixels for drawTile, written with a row stride equal to the visible width of the
     * frame being drawn.
    static int[] lineBuffer;
     */
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int[][][] frameBounds;
    static int[][] animFrames;
    static int focalLength;
    static int horizonScreenY;
    static int fogDistance;
    static int viewHeight;
    static int lookAhead;
    */
    static int roadWidth;
    static int roadOffset;
    static int trackLength;
    static int trackPosition;
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int[] baseXs;
    static int[] depths;
    static int[] originXs;
    static int[] savedSlope;
    static int[] savedHeightSlope;
    static int[] savedCurve;
    static Racer player;
    static int[][] mapPoints = new int[5][2];
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int stepsSinceShow;
    */
    static int currentStage;
    static int spriteCount;
    static byte activeCount;
    static int maxActive;
    static short[] spriteXPos;
    static short[] spriteYPos;
    static byte[] spriteTimers;
    static byte[] spriteKinds;
    static byte[] spriteFlags;
    static int[] spriteJitter;
    static int[] spriteScale;
    static short[] spriteTypes;
    static short[] spriteFrames;
    static int[] spriteHomeX;
    /**
     * Index of the layers[6] animation each background slot is playing; it is replaced from
     * Config.patternTable each time the animation ends.
     */
    static int[] spriteAnim;
    /**
     * Frame age per background slot; negative values are a start delay that counts up by one each
     * frame before anything is drawn.
     */
    static int[] spriteAge;
    static int[] animLengths;
    static int speedBandSize;
    /**
     * One slot per effect holding lifetime, x, y and frame index; a lifetime of zero marks the
     * slot as free for spawnEffect.
    static short[][] effects;
     */
    /**
     * Total translation already applied to graphics; moveCamera and the clip helpers depend on it
     * to convert world positions to screen positions.
    static int translateX;
     */
    /* Declared again in GameRenderer.11.java; the one declaration is kept elsewhere in this class:
    static int translateY;
    */

    // Draws a frame scaled by a fixed-point factor, mirrored by flag bits 1 and 2, clipped to the screen.
    static void drawTile(int index, int scale, int x, int y, int flags) {
        int[] pixels = animFrames[index];
        int rwidth = frameBounds[index][0][0] & 0xFF;
        int rheight = frameBounds[index][0][1] & 0xFF;
        int ox = frameBounds[index][0][2];
        int oy = frameBounds[index][0][3];
        int xc = 0;
        int yc = 0;
        int xe = 0;
        int ye = 0;
        // Scaled size and origin offsets go through round; a frame that scales to zero width or
        // height is skipped entirely.
        int scaledWidth = fromFixed(rwidth * scale);
        int scaledHeight = fromFixed(rheight * scale);
        if (scaledWidth == 0) {
            return;
        }
        if (scaledHeight == 0) {
            return;
        }
        int scaledOx = fromFixed(ox * scale);
        int scaledOy = fromFixed(oy * scale);
        int x1;
        int incX;
        int x2;
        // For an unmirrored frame, xc counts columns cut off on the left and xe columns cut off on
        // the right. For a mirrored frame the roles swap, and x1 starts each row at its right end.
        if ((flags & 1) == 0) {
            if (x + scaledWidth + scaledOx > screenWidth) {
                xe = x + scaledWidth + scaledOx - screenWidth;
            }
            if (x + scaledOx < 0) {
                xc = -(x + scaledOx);
                x = -scaledOx;
            }
            x1 = 0;
            incX = 1;
            x2 = x + scaledOx;
        } else {
            if (x - scaledOx > screenWidth) {
                xc = x - scaledOx - screenWidth;
            }
            if (x - scaledWidth - scaledOx < 0) {
                xe = -(x - scaledWidth - scaledOx);
                x += xe;
            }
            x1 = scaledWidth - 1 - xc - xe;
            incX = -1;
            x2 = x - (scaledOx + scaledWidth);
        }
        int y1;
        int incY;
        int y2;
        // Only the unflipped path computes vertical clipping; with flag bit 2 set, rows start at
        // the bottom of the buffer and step upward.
        if ((flags & 2) == 0) {
            if (y > screenHeight) {
                ye = y - screenHeight;
            }
            if (y - scaledHeight < 0) {
                yc = -(y - scaledHeight);
                y = scaledHeight;
            }
            y1 = 0;
            incY = 1;
            y2 = y + scaledOy;
        } else {
            y1 = scaledHeight - 1;
            incY = -1;
            y2 = y - (scaledOy + scaledHeight);
        }
        int visibleWidth = scaledWidth - xc - xe;
        int visibleHeight = scaledHeight - yc - ye;
        // Frames whose visible area is 40000 pixels or more are not drawn at all.
        if (visibleWidth * visibleHeight >= 40000) {
            return;
        }
        if (visibleWidth > 0 && visibleHeight > 0) {
            // The source step per output pixel is scaleOf of the source size divided by the scaled
            // size, and clipped pixels are skipped by pre-advancing xi and yi. Source columns are
            // clamped to 0..rwidth-1, so rounding at the edges repeats the border pixel.
            int scaleX = toFixed(rwidth) / scaledWidth;
            int xi = xc * scaleX;
            int scaleY = toFixed(rheight) / scaledHeight;
            int yi = yc * scaleY;
            int dest = x1 + y1 * visibleWidth;
            int rowStep = incY * visibleWidth;
            int skipped = 0;
            for (int row = yc; row < scaledHeight - ye; row++) {
                int sy = fromFixed(yi);
                int sx = xi;
                int rowBase = sy * rwidth;
                int rowStart = dest;
                if (sy >= 0 && sy < rheight) {
                    for (int col = xc; col < scaledWidth - xe; col++) {
                        int px;
                        if ((px = fromFixed(sx)) < 0) {
                            px = 0;
                        }
                        if (px >= rwidth) {
                            px = rwidth - 1;
                        }
                        lineBuffer[dest] = pixels[px + rowBase];
                        dest += incX;
                        sx += scaleX;
                    }
                } else if (sy >= 0) {
                    skipped++;
                }
                dest = rowStart + rowStep;
                yi += scaleY;
            }
            // processAlpha is true, so transparent source pixels leave the background visible.
            graphics.drawRGB(lineBuffer, 0, visibleWidth, x2, y2, visibleWidth, visibleHeight - skipped, true);
        }
    }

    /**
     * Example: toFixedPoint(3, 8) shifts left by 4 and gives 48; a source with more than 12
     * fraction bits is shifted right instead, dropping the low bits.
     */
    private static int toFixedPoint(int value, int from) {
        return shiftFixed(value, from, 12);
    }

    private static int shiftFixed(int value, int from, int to) {
        if (to > from) {
            return value << (to - from);
        }
        if (to < from) {
            return value >> (from - to);
        }
        return value;
    }

    private static void applySoundVolume() throws Exception {
        SoundEngine.setMasterVolume(audioOn ? 100 : 0);
    }

    // Reads a region packed at the start of the buffer, then spreads its rows out to the given stride and offset.
    static void readImageRegion(Image image, int[] buffer, int offset, int stride, int srcX, int srcY, int width, int height) {
        // getRGB packs the rows tightly from index 0 with scanlength width. The loop then moves
        // row y to start at offset + y*stride and clears its old cells, working from the last row
        // up. A call with offset 0 and stride equal to width needs no move and returns early.
        image.getRGB(buffer, 0, width, srcX, srcY, width, height);
        int gap = stride - width;
        int destIndex = gap * height + offset;
        if (destIndex == 0) {
            return;
        }
        for (int y = height - 1; y >= 0; y--) {
            destIndex -= gap;
            int sourceIndex = y * width;
            for (int x = width - 1; x >= 0; x--) {
                int pixel = buffer[sourceIndex + x];
                buffer[sourceIndex + x] = 0;
                buffer[sourceIndex + destIndex + x] = pixel;
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        // Example: speed 150 with topSpeed 300 gives speedPercent 50 and speedAmount 2, so each
        // live particle loses 3 timer steps per frame. aniIndex buckets speed by speedBandSize and
        // is capped through clampIndex.
        int speedPercent = (player.speed * 100) / player.topSpeed;
        int speedAmount = speedPercent / 20;
        int aniIndex = clampIndex(player.speed / speedBandSize, 6);
        for (int slot = 0; slot < spriteCount; slot++) {
            int col = slot % 14;
            // Only slots below maxActive are particles; a timer below zero marks a free slot, and
            // activeCount drops by one when a timer first goes negative.
            if (slot < maxActive && spriteTimers[slot] >= 0) {
                // Kind 1 always draws frame 0; other kinds advance as 17 minus the remaining
                // timer.
                int aniAge = spriteKinds[slot] == 1 ? 0 : 17 - spriteTimers[slot];
                layers[5].sheet.paintAnimationFrame(graphics, spriteKinds[slot], aniAge, spriteXPos[slot], spriteYPos[slot], spriteFlags[slot]);
                spriteTimers[slot] = (byte) (spriteTimers[slot] - (speedAmount + 1));
                if (spriteTimers[slot] < 0) {
                    activeCount--;
                }
            }
            int age = spriteAge[slot];
            // Background animations start drawing once the age reaches zero. When the age equals
            // the animation length, the slot restarts with a new animation chosen by speed bucket
            // and column. The increment that follows makes the next frame age 1.
            if (age >= 0 && age < animLengths[spriteAnim[slot]]) {
                int frameFlags = 0;
                // Columns 0 to 6 pass 1 as the last drawFrame argument; columns 7 to 13 pass 0.
                if (col < 7) {
                    frameFlags = 1;
                }
                layers[6].sheet.paintAnimationFrame(graphics, spriteAnim[slot], spriteAge[slot], spriteHomeX[slot], 0, frameFlags);
            } else if (age == animLengths[spriteAnim[slot]]) {
                spriteAge[slot] = 0;
                spriteAnim[slot] = Config.patternTable[(aniIndex * 14) + col];
            }
            spriteAge[slot] = spriteAge[slot] + 1;
        }
        // Each attempt picks a random slot and only fills it when the slot is free and the active
        // count is below maxActive; otherwise the attempt is wasted.
        for (int attempt = max(speedAmount * 5, 1); attempt > 0; attempt--) {
            int slot = randomRange(0, maxActive);
            if (spriteTimers[slot] < 0 && activeCount < maxActive) {
                spriteTimers[slot] = 17;
                spriteXPos[slot] = (short) randomRange(0, 0 + Config.rightX);
                spriteYPos[slot] = (short) randomRange(0, 0 + Config.bottomY);
                // At 15 percent of top speed or more, kind depends on the spawn point. Points
                // within marginY of the top or bottom edge get kind 2, points within marginX of
                // the sides get kind 3, and the rest get kind 1. Flags follow the quadrant around
                // (120, 142). Slower spawns use a random kind and no flags.
                if (speedPercent >= 15) {
                    if (spriteYPos[slot] < Config.marginY || spriteYPos[slot] > screenHeight - Config.marginY) {
                        spriteKinds[slot] = 2;
                    } else if (spriteXPos[slot] < Config.marginX || spriteXPos[slot] > screenWidth - Config.marginX) {
                        spriteKinds[slot] = 3;
                    } else {
                        spriteKinds[slot] = 1;
                    }
                    spriteFlags[slot] = 0;
                    if (spriteXPos[slot] < Config.centerX && spriteYPos[slot] < 142) {
                        spriteFlags[slot] = 3;
                    } else if (spriteXPos[slot] > Config.centerX && spriteYPos[slot] < 142) {
                        spriteFlags[slot] = 2;
                    } else if (spriteXPos[slot] < Config.centerX && spriteYPos[slot] > 142) {
                        spriteFlags[slot] = 1;
                    }
                } else {
                    spriteKinds[slot] = (byte) randomRange(0, 2);
                    spriteFlags[slot] = 0;
                }
                activeCount = (byte) (activeCount + 1);
            }
        }
    }

    // Projects the roadside sprites onto the screen; sprites behind the camera keep their frame.
    private static void updateSprites() {
        for (int i = 0; i < spriteCount; i++) {
            // Frames cycle 0, 1, 2; a sprite is drawn only on frames 0 and 1, and its frame still
            // advances while it is hidden.
            if (spriteFrames[i] < 2) {
                short type = spriteTypes[i];
                // Each coordinate is the per-type saved slope times the sprite's scale plus the
                // per-type base. Example: x 100, focalLength 200 and depth 400 place the sprite 50
                // pixels right of centerX.
                int depth = fromFixed(savedHeightSlope[type] * spriteScale[i]) + depths[type];
                if (depth <= 0) {
                    continue;
                }
                int x = fromFixed(savedSlope[type] * spriteScale[i]) + spriteJitter[i] + baseXs[type];
                int screenX = Config.centerX + ((x * focalLength) / depth);
                int height = fromFixed(savedCurve[type] * spriteScale[i]) + originXs[type];
                int screenY = horizonScreenY - ((height * focalLength) / depth);
                layers[5].sheet.paintAnimationFrame(graphics, 4, spriteFrames[i], screenX, screenY, 0);
            }
            spriteFrames[i] = (short) ((spriteFrames[i] + 1) % 3);
        }
    }

    private static void initSprites(int size) {
        // Every per-sprite array has 100 slots, so the stage sprite count and maxActive must not
        // exceed 100.
        spriteXPos = new short[100];
        spriteYPos = new short[100];
        spriteTimers = new byte[100];
        // A negative timer marks a free particle slot, so a new race starts with none live.
        for (int i = 0; i < 100; i++) spriteTimers[i] = -1;
        activeCount = 0;
        spriteKinds = new byte[100];
        spriteFlags = new byte[100];
        spriteJitter = new int[100];
        spriteScale = new int[100];
        spriteTypes = new short[100];
        spriteFrames = new short[100];
        spriteHomeX = new int[100];
        spriteAnim = new int[100];
        spriteAge = new int[100];
        animLengths = new int[10];
        // speedBandSize splits top speed into seven bands; drawParticles divides speed by it to pick
        // a row of Config.patternTable.
        speedBandSize = player.topSpeed / 7;
        for (int i = 0; i < 10; i++) {
            // Caches the frame count of each of the ten layers[6] animations for the
            // end-of-animation check in drawParticles.
            animLengths[i] = layers[6].sheet.getAnimationFrameCount(i);
        }
        currentStage = 0;
        maxActive = Config.stageParticleLimits[currentStage];
        spriteCount = Config.stageSlotCounts[currentStage];
        // Slots are laid out 14 per row. Each row's start age is pushed further negative by the
        // stage row spacing, so later rows begin animating later, and odd slots get a small extra
        // random delay.
        for (int slot = 0; slot < spriteCount; slot++) {
            int row = slot / 14;
            int col = slot % 14;
            int homeX = Config.rowOffsets[row % Config.rowOffsets.length] + (Config.slotPitch * col);
            int startAge = 0 - (row * Config.stageRowSpacing[currentStage]);
            if (slot % 2 != 0) {
                startAge -= randomRange(0, 3);
            }
            spriteAge[slot] = startAge;
            spriteHomeX[slot] = homeX;
            // Type is chosen from the draw: below 2 gives type 5, 2 to 3 type 4, 4 to 7 type 3, 8
            // to 11 type 2, 12 to 29 type 1, and all others type 0.
            int rnd = randomRange(0, 100);
            spriteTypes[slot] = 0;
            if (rnd < 2) {
                spriteTypes[slot] = 5;
            } else if (rnd < 4) {
                spriteTypes[slot] = 4;
            } else if (rnd < 8) {
                spriteTypes[slot] = 3;
            } else if (rnd < 12) {
                spriteTypes[slot] = 2;
            } else if (rnd < 30) {
                spriteTypes[slot] = 1;
            }
            spriteJitter[slot] = randomRange(-(lookAhead + 300), lookAhead + 300);
            spriteScale[slot] = randomRange(0, 1024);
            spriteFrames[slot] = (short) randomRange(0, 3);
        }
    }

    static void spawnEffect(int sprIdx) {
        // Takes the first slot with zero lifetime. The x position is offset from the screen centre
        // and the y position from the three-quarter line, and the frame is sprIdx or sprIdx + 1.
        // When every slot is busy, nothing is spawned.
        for (int j = 0; j < effects.length; j++) {
            if (effects[j][0] == 0) {
                effects[j][0] = (short) randomRange(8, 17);
                effects[j][1] = (short) ((screenWidth >> 1) + (nextRandom() % (screenWidth >> 1)));
                effects[j][2] = (short) ((screenHeight >> 1) + (screenHeight >> 2) + (nextRandom() % (screenHeight >> 2)));
                effects[j][3] = (short) (sprIdx + (abs(nextRandom()) % 2));
                return;
            }
        }
    }

    static void drawEffects() {
        for (int i = 0; i < effects.length; i++) {
            // Lifetime counts down once per drawn frame; reaching zero frees the slot for
            // spawnEffect.
            if (effects[i][0] > 0) {
                layers[5].sheet.drawFrame(graphics, effects[i][3], effects[i][1], effects[i][2], 0);
                effects[i][0] = (short) (effects[i][0] - 1);
            }
        }
    }

    private static void moveCamera(int x, int y) {
        // Only the difference from the previous camera position is translated, so graphics stays
        // offset by exactly (translateX, translateY).
        translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    /**
     * setClip replaces the clip, while addCameraClip intersects with the existing one; both take
     * world coordinates.
     */
    private static void setCameraClip(int x, int y, int w, int h) {
        graphics.setClip(x - translateX, y - translateY, w, h);
    }

    private static void addCameraClip(int x, int y, int w, int h) {
        graphics.clipRect(x - translateX, y - translateY, w, h);
    }

    private static void fillClippedRect(int x, int y, int w, int h) {
        int ax = graphics.getClipX();
        int bx = ax + graphics.getClipWidth();
        int ay = graphics.getClipY();
        int by = ay + graphics.getClipHeight();
        // Rectangles entirely outside the current clip are ignored. Overlapping ones are trimmed
        // to it first. Example: clip x 0 to 240, x = -10 and w = 50 become x = 0 and w = 40.
        if (x < bx) {
            if (x + w >= ax) {
                if (y < by) {
                    if (y + h >= ay) {
                        if (x < ax) {
                            w -= ax - x;
                            x += ax - x;
                        }
                        if (x + w >= bx) {
                            w -= (x + w) - bx;
                        }
                        if (y < ay) {
                            h -= ay - y;
                            y += ay - y;
                        }
                        if (y + h >= by) {
                            h -= (y + h) - by;
                        }
                        fillArea(x, y, w, h);
                    }
                }
            }
        }
    }

    private static void initRandomPool() {
        // Fills five pairs, the first value below fullAngle and the second below 50.
        for (int i = 0; i < 5; i++) {
            mapPoints[i][0] = randomRange(0, fullAngle);
            mapPoints[i][1] = randomRange(0, 50);
        }
    }

    private static int scaleTime(int time) {
        // Example: time 10 gives fromFixed(36) with metricUnits and fromFixed(22) otherwise, since the
        // integer division happens before round.
        if (time == 0) {
            return 0;
        }
        if (metricUnits) {
            return fromFixed((time * 36) / 10);
        }
        return fromFixed((time * 2237) / 1000);
    }

    // Reads one byte as a two's complement value.
    private static int readSignedByte() {
        int raw = readByte();
        int value;
        // Example: raw 0xFF gives ((0 + 1) * -1) = -1, and raw 0x80 gives -(127 + 1) = -128.
        if ((raw & 0x80) >> 7 == 1) {
            value = ((~raw & 0x7f) + 1) * -1;
        } else {
            value = raw & 0x7f;
        }
        return value;
    }

    // Reads one short as a two's complement value.
    private static int readSignedShort() {
        int raw = readShort();
        int value;
        // Same sign handling as readSignedByte over 16 bits; 0xFFFF gives -1 and 0x8000 gives
        // -32768.
        if ((raw & 0x8000) >> 15 == 1) {
            value = ((~raw & 0x7fff) + 1) * -1;
        } else {
            value = raw & 0x7fff;
        }
        return value;
    }

    private static Image loadImage(int id) throws Exception {
        byte[] arr = readPackEntry(id);
        Image img = Image.createImage(arr, 0, arr.length);
        // releaseBuffers runs only after createImage has consumed the bytes from loadBytes.
        collectGarbage();
        return img;
    }

    static int msToFixed(int fixed) {
        return toFixed(fixed) / 1000;
    }

    static int kmhToFixed(int fixed) {
        return (toFixed(fixed) * 10) / 36;
    }

    static int clampBetween(int min, int max, int value) {
        // Clamps value to 0..scaleLimit and multiplies by the range with mulFixed, so 0 yields
        // min.
        return min + mulFixed(Math.min(Math.max(value, 0), fixedOne), max - min);
    }

    private static int readColor() throws Exception {
        // Java evaluates the operands left to right, so the three bytes are read as red, green,
        // blue; 0x12, 0x34, 0x56 gives 0xFF123456 with full alpha.
        return 0xff000000 | ((readByte() & 0xff) << 16) | ((readByte() & 0xff) << 8) | (readByte() & 0xff);
    }

    protected final void onDestroy() {
        // Sound is stopped and ticked before the superclass teardown, and the cached image is
        // released afterwards.
        SoundEngine.stopAll();
        SoundEngine.tick();
        super.onDestroy();
        if (Flags.cachedImage != null) {
            releaseImage(Flags.cachedImage);
            Flags.cachedImage = null;
        }
    }

    private static void releaseMenuSounds() {
        // Queued stops and releases of channels 0 and 1 are issued only in audioOn; tick then
        // runs whatever is queued.
        if (audioOn) {
            SoundEngine.queueStop(0);
            SoundEngine.queueStop(1);
            SoundEngine.queueRelease(0);
            SoundEngine.queueRelease(1);
        }
        SoundEngine.tick();
        // One try covers all six unloads, so an exception from any of them skips the rest. This is
        // the same track set that restoreResources loads.
        try {
            SoundEngine.unloadTrack(9);
            SoundEngine.unloadTrack(13);
            SoundEngine.unloadTrack(14);
            SoundEngine.unloadTrack(11);
            SoundEngine.unloadTrack(12);
            SoundEngine.unloadTrack(17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audioOn) {
            // In audioOn a 1500 countdown is left set on hide.
            menuMusicDelay = 1500L;
        }
    }

    private static void releaseRaceSounds() {
        // State 17 runs a few loader steps before the race's MusicPlayer is made.
        if (musicPlayer != null) musicPlayer.closeAll();
        musicPlayer = null;
        SoundEngine.stopAll();
        SoundEngine.queueRelease(0);
        SoundEngine.queueRelease(1);
        try {
            SoundEngine.unloadTrack(10);
            SoundEngine.unloadTrack(15);
            SoundEngine.unloadTrack(16);
            SoundEngine.unloadTrack(13);
            SoundEngine.unloadTrack(14);
            SoundEngine.unloadTrack(17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // raceMusic is unloaded in its own try, so it is attempted even when an earlier unload
        // failed; loadRaceSounds loads the same set.
        try {
            SoundEngine.unloadTrack(raceMusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final synchronized void onHide() {
        super.onHide();
        stepsSinceShow = 0;
        // These two state groups choose which track set to drop. onResume lists the same groups so
        // the matching set is loaded back.
        switch (gameState) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
                releaseMenuSounds();
                break;
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 35:
            case 36:
                releaseRaceSounds();
                break;
            default:
                break;
        }
        SoundEngine.tick();
    }

    private static void restoreResources() {
        try {
            SoundEngine.loadTrack("/5", 9);
            SoundEngine.loadTrack("/5", 13);
            SoundEngine.loadTrack("/5", 14);
            // Track 17 is set from raw bytes rather than loaded by index.
            SoundEngine.setTrackData(readPackEntry(14), lastEntryType, 17);
            SoundEngine.loadTrack("/5", 11);
            SoundEngine.loadTrack("/5", 12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // menuMusicStarted is cleared, and the master volume is reapplied as 100 in audioOn and 0
        // otherwise.
        menuMusicStarted = false;
        try {
            applySoundVolume();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadRaceSounds() {
        // A new MusicPlayer is created on every resume in these states (state 20 starts it when the
        // race goes on with sound); releaseRaceSounds closes it and clears musicPlayer on hide.
        musicPlayer = new MusicPlayer();
        try {
            SoundEngine.loadTrack("/5", 10);
            SoundEngine.loadTrack("/5", 15);
            SoundEngine.loadTrack("/5", 16);
            SoundEngine.loadTrack("/5", 13);
            SoundEngine.loadTrack("/5", 14);
            SoundEngine.setTrackData(readPackEntry(14), lastEntryType, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SoundEngine.loadTrack("/5", raceMusic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected final synchronized void onResume() {
        // Channels 0 and 1 are queued for release before the superclass resumes and before either
        // reload helper runs.
        SoundEngine.queueRelease(0);
        SoundEngine.queueRelease(1);
        super.onResume();
        switch (gameState) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 25:
            case 26:
            case 27:
            case 28:
            case 30:
            case 31:
            case 32:
            case 33:
                restoreResources();
                break;
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 35:
            case 36:
                loadRaceSounds();
                break;
            default:
                break;
        }
        SoundEngine.tick();
    }

    // ---- from Game.java ----
/*
 * Draws and runs the front-end menus: an animated title frame, the options toggles, two info
 * screens, car and mode selection, track and lap selection, and a statistics page. Each update
 * method runs once per frame, reads keys through handleMenuInput and wasKeyPressed, changes the
 * static menu state, then draws the whole screen. Shared state lives in static fields: menuCursor
 * holds the focused row and the current choices, needsInit asks the next call to reset them, and
 * subState 1003 puts a popup in front of the screen until showPopup reports it closed. Choices
 * made here are kept in the saved and championship fields and in carSettings for later states.
 */

    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static int lapCount;
    */
  static int menuResult;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static int[][] levelStats;
    */
  /**
   * Starts at -1, the same marker used for infoIndexA, infoIndexB and bestDriver.
  static int raceMusic = -1;
   */
  /**
   * Zero means the title animation has not started yet; drawAnimation stores frameCounter here on
   * its first call and times the loop from it.
  static int animStartTick;
   */
  /**
   * Index 0 is the first argument passed to showPopup and index 1 is the text id of the message,
   * stored before subState is set to 1003.
   */
  static int[] popupArgs = { 0, 0 };
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  public static final int SCALED_LIMIT = msToFixed( 200 );
  private static int trackVariant;
    */
  static int pendingState;
  static boolean menuFlag;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static byte[] languageCodes;
    */
  static String languagePath;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static int subState;
  static boolean needsInit;
  static int animFrame;
  static int languageIndex;
    */
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static Image backgroundImage;
    */
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static Image background;
  static String infoTextA;
  static String infoTextB;
  static String tipTextA;
  static String tipTextB;
  static int tipIndexA = -1;
  static int tipIndexB = -1;
    */
  /**
   * Index 0 is the focused row; indexes 1 and 2 hold the value of the second and third rows (car
   * and mode, or track and laps).
  static int[] menuCursor;
   */
  static boolean overlayShown;
  static int menuCounter;
  static int menuTimer;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static byte[] raceSelection;
    */
  static int selectedMode;
  static int menuOffset;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static StringBuffer textBuffer = new StringBuffer();
    */
  static int frameDelay;
  static int fadeLevel;
  static int fadeTarget;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static int bufferWidth;
  static int bufferHeight;
    */
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static Sprite[] layers;
    */
  /**
   * Filled by getFrameBounds, and read as left, top, right and bottom, so width is [2] - [0] and
   * height is [3] - [1].
  static int[] progressBoundsA = new int[ 4 ];
   */
  static int layoutX;
  static int layoutY;
  static int layoutWidth;
  static int layoutHeight;
  static int layoutRow;
  static int layoutColumn;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static Sprite[] actionWidgets;
    */
  static int selectionStart;
  static int selectionEnd;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static String[] cachedTexts;
    */
  static int menuStep;
  static int menuSteps;
    /* Declared again in Game.java; the one declaration is kept elsewhere in this class:
  static boolean cheatActive;
  static int screenWidth = 240;
  static int screenHeight = 320;
  static int[] progressBoundsB = new int[ 4 ];
    */
  /**
   * Grows by one on each sliding frame and stops one below the frame height, moving the border
   * strips into place.
   */
  private static int frameSlideOffset;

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
    int frameH = sprite.sheet.getAnimationFrameCount( 0 );
    int iW = backgroundImage.getWidth();
    int iH = backgroundImage.getHeight();

    // slideOffset moves the top and bottom borders in while the frame slides open
    for( int x = screenWidth - iW; x >= 0; x -= iW ) {
      // The upper strip is drawn unrotated with MIDP anchor 20 (top-left); the lower strip uses
      // transform 1, the MIDP mirror-and-rotate-180 transform, which flips it vertically.
      graphics.drawRegion( backgroundImage, 0, 0, iW, iH, 0, x, -7 - ( frameH - frameSlideOffset ), 20 );
      graphics.drawRegion( backgroundImage, 0, 0, iW, iH, 1, x, screenHeight - iH + 7 + ( frameH - frameSlideOffset ), 20 );
    }

    if( sliding ) {
      frameSlideOffset++;
      // The step back keeps slideOffset at most frameH - 1, so once the slide is done later calls
      // keep drawing the same frame.
      if( frameSlideOffset >= frameH ) frameSlideOffset--;
      sprite.sheet.paintAnimationFrame( graphics, 0, frameSlideOffset, 0, 0, 0 );
      sprite.sheet.paintAnimationFrame( graphics, 1, frameSlideOffset, 0, 0, 0 );

      if( full ) {
        actionWidgets[2].sheet.setPalette( 0 );
        // The title y follows the slide as well, so it enters from above in step with the borders.
        drawText( getString( titleId ), 2, Config.centerX, 6 - frameH + frameSlideOffset, 17 );
      }
    } else {
      sprite.render( graphics, 2, 0, 0 );
      sprite.render( graphics, 3, 0, 0 );

      if( full ) {
        actionWidgets[2].sheet.setPalette( 0 );
        drawText( getString( titleId ), 2, Config.centerX, 6, 17 );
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
        layers[ 20 ].sheet.paintAnimationFrame( graphics, 0, animFrame, 0, 0, 0 );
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

    int frameTotal = sprite.sheet.getAnimationFrameCount( 1 );

    // The loop is counted in steps of 4 ticks; the sprite shows only during the first frameTotal
    // steps of a period of frameTotal * 8 steps. With frameTotal 5 it plays frames 0 to 4 over 20
    // ticks and then stays hidden for 140 ticks.
    if( ( ( frameCounter - animStartTick ) >> 2 ) % ( frameTotal << 3 ) < frameTotal - 0 ) {
      int t = ( ( frameCounter - animStartTick ) >> 2 ) % ( frameTotal - 0 );

      sprite.sheet.paintAnimationFrame( graphics, 1, t, 0, 0, 0 );
      if( drawCenter )
        sprite.sheet.paintAnimationFrame( graphics, 0, t, 0, 0, 0 );
      sprite.sheet.paintAnimationFrame( graphics, 2, t, 0, 0, 0 );
    }
  }

  private static void drawTiledBackground() {
    // One extra row covers the remainder: 320 / 14 gives 22, so 23 rows of 14 pixels reach 322.
    int rows = screenHeight / 14 + 1;
    for( int i = 0; i < rows; i++ )
      graphics.drawImage( background, 0, i * 14, 20 );
  }

  private static void setScrollPosition( int x, int y ) {
    cursorX = x;
    cursorY = y;
  }

  // Changes an options entry when one of the select keys is pressed
  private static boolean handleKeyAction( int option ) {

    if( isKeyPressed( 5 )
        || isKeyPressed( 18 ) ) {
      // Each press of these keys steps the entry forward once; the result is false on every other
      // frame.
      return handleMenuAction( option, true );
    }
    return false;
  }

  /**
   * Always returns true once it runs, whatever option is given; an option above 3 changes nothing.
   */
  private static boolean handleMenuAction( int option, boolean forward ) {
    switch( option ) {
      case 0:
        audioOn = !audioOn;
        try {
          // Options are saved before the music is started or stopped; any exception from saving or
          // from Sound is caught here and the flag stays toggled.
          applySoundVolume();
          if( audioOn ) {
            SoundEngine.queueStop( 1 );
            SoundEngine.queueStart( 1, 13, 1, SoundEngine.volume, 7 );
            // In the options the menu music comes back on the next frame through updateSound.
            if( gameState == 13 ) { menuMusicStarted = false; menuMusicEnded = false; menuMusicDelay = 1L; }
          } else {
            SoundEngine.stopAll();
            if( musicPlayer != null ) musicPlayer.pause();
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
        metricUnits = !metricUnits;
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
          textPackPath = languagePath( languageCodes[ languageIndex ] );
          // Cached strings are dropped before the reload so that later lookups fetch text in the
          // new language and not the old one.
          for( int i = cachedTexts.length - 1; i >= 0; i-- ) {
            cachedTexts[ i ] = null;
          }
          releaseTexts();
          buildTexts();
          loadResource(); fillMissingTexts();
          // Needs infoIndexA and infoIndexB already set from their initial -1; an out-of-range
          // index throws here, is caught below, and the remaining labels then keep their old text.
          tipTextA = getString( ScreenLayout.tipTextIds[ tipIndexA ] );
          tipTextB = getString( ScreenLayout.tipTextIds[ tipIndexB ] );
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

    actionWidgets[1].sheet.setPalette( 0 );
    // Shows the string read from ScreenLayout.tipTextIds[infoIndexB] during the language reload, under
    // the shared header drawn just above.
    drawTextStyled( tipTextB, 1, 25, 177, 190, -1, 20, true );
  }

  private static void drawSecondInfo() {
    graphics.setColor( 0xFFFFFF );
    fillClippedRect( 0, 0, screenWidth, screenHeight );

    drawMainMenuBackground();

    actionWidgets[1].sheet.setPalette( 0 );
    // Same layout as drawFirstInfo, but with the string read from ScreenLayout.tipTextIds[infoIndexA].
    drawTextStyled( tipTextA, 1, 25, 177, 190, -1, 20, true );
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

    actionWidgets[2].sheet.setPalette( 0 );
    drawText( infoTextA, 2, Config.centerX, 6, 17 );

    actionWidgets[1].sheet.setPalette( 1 );
    drawText( infoTextB, 1, Config.centerX, 197, 17 );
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
        sprite.sheet.drawFrame( graphics, 20, 0, 0, 0 );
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
      if( isSingleRace ) {
        menuCursor[ 1 ] = singleRaceCar;
        menuCursor[ 2 ] = singleRaceMode;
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
          carSettings[ 0 ] = (byte) menuCursor[ 1 ];
          // carData holds 13 ints per car: 0 name text, 1 stats row, 2 picture frame, 3 badge
          // frame and 4 and 5 description texts. Car 2 starts at 26.
          currentCarName = getString( Config.playerCarTable[ menuCursor[ 1 ] * 13 + 0 ] );
          if( isSingleRace ) {
            singleRaceCar = menuCursor[ 1 ];
            singleRaceMode = menuCursor[ 2 ];
          } else {
            // initChampionship runs first, then the chosen car and mode, the lap count and place 1
            // (the player's driver at the top of the standings) are stored.
            initChampionship();
            championshipCar = menuCursor[ 1 ];
            championshipMode = menuCursor[ 2 ];
            // The lap count is parsed from a localised string; text that is not a number throws
            // NumberFormatException, which is not caught here.
            lapCount = Integer.parseInt( getString( ScreenLayout.lapCountIds[ championshipMode ] ) );
            championshipPlace = 1;
            if( championshipCar == 1 ) {
              rankOrder[ 21 ] = 1;
              rankOrder[ 20 ] = 0;
            }
          }
          drivingMode = menuCursor[ 2 ];
          navigate( 0, true );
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
          // needsInit makes the popup set up its button on its first frame.
          needsInit = true;
        }
      }
      if( menuCursor[ 0 ] == 0 ) {
        carRowActive = true;
        // Single races offer three cars and championships only the first two.
        handleMenuInput( 1, isSingleRace ? 3 : 2, false, true );
      } else if( menuCursor[ 0 ] == 1 ) {
        modeRowActive = true;
        handleMenuInput( 2, Config.modeTextIds.length, false, true );
      }
      if( isKeyPressed( 19 ) ) {
        goBack();
      }
    }
    toggleItemState( 128, false, true );
    // The same one-pixel-wide panel column is stretched to 112 pixels at x 26 and x 112 to build
    // the background.
    drawImageRegion( gradientImage, 0, 0, 1, 112, 0, 26, 52, 20 );
    drawImageRegion( gradientImage, 0, 0, 1, 112, 0, 112, 52, 20 );
    setLineColor( 0xFF798597 );
    drawLine( 27, 163, 111, 163 );
    int carFrame = Config.playerCarTable[ menuCursor[ 1 ] * 13 + 2 ];
    layers[ 41 ].sheet.getFrameBounds( progressBoundsB, carFrame, 0, 0, 0 );
    // Aligns the car picture's right and bottom bounds with the point (112, 163), so pictures of
    // any size sit on the line drawn above.
    layers[ 41 ].render( graphics, carFrame, 112 - progressBoundsB[ 2 ], 163 - progressBoundsB[ 3 ] );
    layers[ 35 ].sheet.setPalette( 1 );
    layers[ 35 ].render( graphics, Config.playerCarTable[ menuCursor[ 1 ] * 13 + 3 ], 24, 110 );
    layers[ 35 ].sheet.setPalette( 0 );
    int carText;
    if( carUnlocked[ menuCursor[ 1 ] ] == 0 ) {
      actionWidgets[1].sheet.setPalette( 1 );
      drawText( getString( 266 ), 1, 69, 171, 17 );
      actionWidgets[0].sheet.setPalette( 4 );
      drawTextStyled( getString( 131 ), 0, 119, 54, Config.textWidth, -1, 20, true );
      carText = 157;
    } else {
      actionWidgets[0].sheet.setPalette( 3 );
      drawTextStyled( getString( Config.playerCarTable[ menuCursor[ 1 ] * 13 + 4 ] ), 0, 119, 54, Config.textWidth, -1, 20, true );
      actionWidgets[0].sheet.setPalette( 4 );
      drawTextStyled( getString( Config.playerCarTable[ menuCursor[ 1 ] * 13 + 5 ] ), 0, 119, 86, Config.textWidth, -1, 20, true );
      drawText( getString( 238 ), 0, 27, 166, 20 );
      drawText( getString( 239 ), 0, 27, 182, 20 );
      drawText( getString( 240 ), 0, 27, 198, 20 );
      // Each stat bar is clipped to its value scaled from 0..60 to 0..5 segments
      setCameraClip( 27, 176, msToFixed( divFixed( mulFixed( toFixed( 60 ), levelStats[ Config.playerCarTable[ menuCursor[ 1 ] * 13 + 1 ] ][ 0 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 176 );
      setCameraClip( 27, 192, msToFixed( divFixed( mulFixed( toFixed( 60 ), levelStats[ Config.playerCarTable[ menuCursor[ 1 ] * 13 + 1 ] ][ 1 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 192 );
      setCameraClip( 27, 208, msToFixed( divFixed( mulFixed( toFixed( 60 ), levelStats[ Config.playerCarTable[ menuCursor[ 1 ] * 13 + 1 ] ][ 2 ] ), toFixed( 5 ) ) ) * 5, 10 );
      layers[ 35 ].render( graphics, 11, 27, 208 );
      setCameraClip( 0, 0, screenWidth, screenHeight );
      carText = Config.playerCarTable[ menuCursor[ 1 ] * 13 + 0 ];
    }
    int modeText;
    if( modeUnlocked[ menuCursor[ 2 ] ] == 0 ) {
      modeText = 157;
    } else {
      modeText = Config.modeTextIds[ menuCursor[ 2 ] ];
    }
    // Rows sit lineHeight + 1 pixels apart, so the cursor moves by that much per row.
    drawSelectionBar( Config.carCursorX, 246 + ( selectionCap.getHeight() >> 1 ) + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.fontHeight ), true );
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
    drawMenuItem( 15, modeText, 247 + ( ( carRowActive ? 6 : 1 ) + actionWidgets[0].sheet.fontHeight ), 160, modeRowActive, !modeAvailable );
    if( subState == 1003 ) {
      if( showMessageDialog( popupArgs[ 0 ], popupArgs[ 1 ], true ) ) {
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
      menuCursor[ 1 ] = singleRaceTrack;
      menuCursor[ 2 ] = singleRaceLaps;
    }
    if( subState == 0 ) {
      if( handleMenuInput( 0, 4, true, true ) ) {
        // Row 3 saves the choices and moves to state 33 without looking at the lock; the other
        // rows start the race only when the track is unlocked.
        if( menuCursor[ 0 ] == 3 ) {
          singleRaceTrack = menuCursor[ 1 ];
          singleRaceLaps = menuCursor[ 2 ];
          setState( 33 );
        } else {
          if( trackUnlocked[ menuCursor[ 1 ] ] == 1 ) {
            // trackData holds 9 ints per track: 0 name text, 3 the value stored for the race and 4
            // the map frame.
            carSettings[ 1 ] = (byte) Config.trackTable[ menuCursor[ 1 ] * 9 + 3 ];
            trackVariant = randomRange( 0, 1 );
            openPack( "/8" );
            // Track data is loaded between openResource and closeResource, and its variant is
            // taken from randomRange(0, 1).
            loadCar( trackVariant, true );
            closePack();
            lapCount = Integer.parseInt( getString( ScreenLayout.lapCountIds[ menuCursor[ 2 ] ] ) );
            singleRaceTrack = menuCursor[ 1 ];
            singleRaceLaps = menuCursor[ 2 ];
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
      if( isKeyPressed( 19 ) ) {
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
      handleMenuInput( 2, ScreenLayout.lapCountIds.length, false, true );
    } else if( menuCursor[ 0 ] == 3 ) {
      startRowActive = true;
    }
    toggleItemState( 138, false, true );
    drawSelectionBar( Config.trackCursorX, 234 + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.fontHeight ), false );
    int trackText = Config.trackTable[ menuCursor[ 1 ] * 9 + 0 ];
    drawMenuItem( 139, -1, 235, 160, !trackRowActive && !lapsRowActive && !startRowActive, false );
    // The header row counts as active when no other row is, so the track row moves down by 6
    // rather than 1 pixels on the first row.
    int trackY = 235 + ( ( !trackRowActive && !lapsRowActive && !startRowActive ? 6 : 1 ) + actionWidgets[0].sheet.fontHeight );
    drawMenuItem( 140, trackText, trackY, 160, trackRowActive, false );
    int lapsY = trackY + ( ( trackRowActive ? 6 : 1 ) + actionWidgets[0].sheet.fontHeight );
    drawMenuItem( 141, ScreenLayout.lapCountIds[ menuCursor[ 2 ] ], lapsY, 160, lapsRowActive, false );
    drawMenuItem( 142, -1, lapsY + ( ( lapsRowActive ? 6 : 1 ) + actionWidgets[0].sheet.fontHeight ), 160, startRowActive, false );
    layers[ 35 ].render( graphics, 9, 0, -12 );
    boolean locked = trackUnlocked[ menuCursor[ 1 ] ] == 0;
    int mapColor;
    if( locked ) {
      mapColor = 0x959595;
      layers[ 36 ].sheet.setPalette( 1 );
    } else {
      mapColor = 0xCE5051;
      layers[ 36 ].sheet.setPalette( 0 );
    }
    layers[ 36 ].render( graphics, Config.trackTable[ menuCursor[ 1 ] * 9 + 4 ], 0, -15 );
    // The map is drawn three times, a light offset copy first and then two copies in smaller sizes
    // on top, with the last colour grey when the track is locked and red otherwise.
    drawTrackMap( menuCursor[ 1 ], Config.mapCenterX + 1, 98, 0xCCCCCC, false );
    drawTrackMap( menuCursor[ 1 ], Config.mapCenterX, 92, 0x515151, true );
    drawTrackMap( menuCursor[ 1 ], Config.mapCenterX, 90, mapColor, true );
    if( locked ) {
      actionWidgets[1].sheet.setPalette( 0 );
      drawText( getString( 157 ), 1, screenWidth >> 1, 122, 17 );
      layers[ 36 ].sheet.setPalette( 1 );
    }
    actionWidgets[0].sheet.setPalette( 4 );
    drawText( getString( 165 ), 0, 48, 135, 20 );
    int holderIndex = bestDriver[ menuCursor[ 1 ] ];
    String recordHolder;
    // A holderIndex of -1 falls back to the name of the car last confirmed in car selection.
    if( holderIndex == -1 ) {
      recordHolder = currentCarName;
    } else {
      recordHolder = carIdNames[ holderIndex ];
    }
    actionWidgets[0].sheet.setPalette( 2 );
    drawText( recordHolder, 0, 48, 147, 20 );
    formatTime( bestLap[ menuCursor[ 1 ] ] );
    // The time starts after the holder's name plus eight character widths and three pixels.
    drawText( textBuffer.toString(), 0, 48 + measureTextWidth( recordHolder, 0 ) + 8 * actionWidgets[0].sheet.digitWidth + 3, 147, 20 );
    if( subState == 1003 ) {
      if( showMessageDialog( popupArgs[ 0 ], popupArgs[ 1 ], true ) ) {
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
    if( isKeyPressed( 19 ) ) {
      goBack();
    }
    toggleItemState( 232, false, true );
    drawIcons( 1 );
    drawSelectionBar( 135, 60 + ( selectionCap.getHeight() >> 1 ) + menuCursor[ 0 ] * ( 1 + actionWidgets[0].sheet.fontHeight ), true );
    drawMenuItem( 158, Config.trackTable[ menuCursor[ 1 ] * 9 + 0 ], 61, 170, trackRowActive, false );
    int modeY = 61 + ( ( trackRowActive ? 6 : 1 ) + actionWidgets[0].sheet.fontHeight );
    // Exactly one of the two rows is highlighted, because the mode row is active whenever the
    // track row is not.
    drawMenuItem( 15, Config.modeTextIds[ menuCursor[ 2 ] ], modeY, 170, !trackRowActive, false );
    layers[ 35 ].render( graphics, 27, 0, 91 );
    actionWidgets[0].sheet.setPalette( 4 );
    drawText( getString( 159 ), 0, 29, 95, 20 );
    drawText( getString( 160 ), 0, 170, 95, 17 );
    actionWidgets[0].sheet.setPalette( 2 );
    drawText( getString( 161 ), 0, 37, 108, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    // Placement counts are read at mode + track * 3, so the track and mode rows above decide which
    // slot is shown.
    textBuffer.append( raceWins[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, 108, 17 );
    // Each following row is placed two pixels below the measured height of the label above it, so
    // taller fonts push the rows down.
    int rowY = 108 + ( measureText( getString( 161 ), 0 ) + 2 );
    drawText( getString( 162 ), 0, 37, rowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( raceSeconds[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, rowY, 17 );
    rowY = rowY + ( measureText( getString( 162 ), 0 ) + 2 );
    drawText( getString( 163 ), 0, 37, rowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( raceThirds[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, rowY, 17 );
    measureText( getString( 163 ), 0 );
    layers[ 35 ].render( graphics, 28, 28, 151 );
    actionWidgets[0].sheet.setPalette( 4 );
    drawText( getString( 165 ), 0, 29, 155, 20 );
    actionWidgets[0].sheet.setPalette( 2 );
    formatTime( bestTimes[ menuCursor[ 2 ] + menuCursor[ 1 ] * 3 ] );
    drawText( textBuffer.toString(), 0, 170, 155, 17 );
    actionWidgets[1].sheet.setPalette( 4 );
    drawText( getString( 166 ), 1, 20, 177, 20 );
    layers[ 35 ].render( graphics, 27, 0, 191 );
    actionWidgets[0].sheet.setPalette( 4 );
    drawText( getString( 167 ), 0, 29, 195, 20 );
    drawText( getString( 160 ), 0, 170, 195, 17 );
    actionWidgets[0].sheet.setPalette( 2 );
    drawText( getString( 168 ), 0, 37, 208, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    // The lower block depends only on the mode row, not on the selected track.
    textBuffer.append( championshipsFinished[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, 208, 17 );
    layers[ 35 ].render( graphics, 28, 28, 225 );
    actionWidgets[0].sheet.setPalette( 4 );
    drawText( getString( 170 ), 0, 29, 229, 20 );
    actionWidgets[0].sheet.setPalette( 2 );
    drawText( getString( 161 ), 0, 37, 242, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( championshipWins[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, 242, 17 );
    int modeRowY = 242 + ( measureText( getString( 161 ), 0 ) + 2 );
    drawText( getString( 162 ), 0, 37, modeRowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( championshipSeconds[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, modeRowY, 17 );
    modeRowY = modeRowY + ( measureText( getString( 162 ), 0 ) + 2 );
    drawText( getString( 163 ), 0, 37, modeRowY, 20 );
    textBuffer.delete( 0, textBuffer.length() );
    textBuffer.append( championshipThirds[ menuCursor[ 2 ] ] );
    drawText( textBuffer.toString(), 0, 170, modeRowY, 17 );
    drawAnimation( false );
  }

    // ---- from MenuScreen.java ----
/*
 * Front-end screens and dialogs of the game: an ending screen, scrolling credits, a help browser,
 * message and two-choice dialogs, and the widgets they share. Each screen method draws one whole
 * frame and polls keys in the same call, so it is meant to run once per frame. The first call
 * after a screen change does its setup while needsInit is true and then clears it. All state
 * is static and shared: cursors live in menuCursor, keys are read through GameCanvas, and leaving
 * a screen goes through setState, usually to state 12.
 */

    static int[] scratchArray = null;
    static byte[] dataBuffer;
    static int selectedItem;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int nextState = -1;
    */
    static boolean helpTopicOpen = false;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    public static final int SCALED_SIZE = scale(200);
    static int state;
    */
    static boolean redrawNeeded;
    /**
     * True only for the first frame of a screen; each screen method runs its one-time setup under
     * it and then clears it.
     */
    static int arrowFrame;
    static Image selectionCap;
    static Image buttonImage;
    static Image selectionBar;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static Image bannerTile;
    */
    static Image splashImage;
    /**
     * Cursor position per menu, indexed by the menuIndex the dialogs and input handling receive;
     * the help list uses slot 0.
    static int[] menuCursor;
     */
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int scrollOffset;
    */
    static int[] arrowBounds = new int[4];
    /**
     * Shared buffer that showMessageDialog empties and rebuilds every frame, so its contents only
     * last until the next dialog frame.
    static StringBuffer textBuffer = new StringBuffer();
     */
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int cursorX;
    static int cursorY;
    static boolean soundOn;
    */
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static Sprite[] layers;
    */
    static int overlayCount;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static Sprite[] actionWidgets;
    static String[] cachedTexts;
    */
    static int creditTopLine;
    /**
     * Screen y of the credits' top drawn line, moving up as the text scrolls; creditTopLine is the
     * index of that line.
     */
    static int creditScrollY;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int menuTimer;
    */
    static int menuPhase;
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int menuStep;
    */
    /**
     * Layout below is worked out from these two sizes, so 240 by 320 sets every centre and dialog
     * position.
    static int screenWidth = 240;
     */
    /* Declared again in MenuScreen.java; the one declaration is kept elsewhere in this class:
    static int screenHeight = 320;
    */

    private void drawEndingScreen() {
        // Setup picks the music by final place: place 3 or better plays track 11, anything lower
        // plays track 12.
        if (needsInit) {
            if (championshipPlace <= 3) {
                if (audioOn) {
                    SoundEngine.queueStart(0, 11, 1, SoundEngine.volume, 7);
                }
            } else if (audioOn) {
                SoundEngine.queueStart(0, 12, 1, SoundEngine.volume, 7);
            }
            menuCursor[0] = 0;
            needsInit = false;
        }
        // the splash picture is loaded lazily from its resource pack
        if (splashImage == null) {
            // A failed load is swallowed and splashImage stays null, so the load is tried again on
            // the next frame.
            try {
                GameCanvas.openPack("/7");
                splashImage = loadImage(24);
                GameCanvas.closePack();
            } catch (Exception e) {
                e.getMessage();
            }
        }
        GameCanvas.graphics.setColor(16777215);
        fillClippedRect(0, 0, screenWidth, screenHeight);
        GameCanvas.graphics.drawImage(splashImage, 0, -150, 20);
        int width = bannerTile.getWidth();
        int height = bannerTile.getHeight();
        // The banner is tiled from the right edge leftwards, so any leftover partial tile falls at
        // the left edge.
        for (int x = screenWidth - width; x >= 0; x -= width) {
            GameCanvas.graphics.drawRegion(bannerTile, 0, 0, width, height, 0, x, 77, 20);
        }
        GameCanvas.graphics.setColor(16777215);
        fillClippedRect(0, 119, screenWidth, 200);
        drawMenuFrame(219, false, true, false);
        drawIcons(1);
        drawAnimation(false);
        actionWidgets[1].sheet.setPalette(4);
        drawText(GameCanvas.getString(213), 1, screenWidth >> 1, 120, 17);
        // The same final-place split as the music picks the closing text, string 214 for place 3
        // or better and 218 otherwise.
        if (championshipPlace <= 3) {
            actionWidgets[0].sheet.setPalette(2);
            drawTextStyled(GameCanvas.getString(214), 0, screenWidth >> 1, 135, Config.wrapWidth, -1, 17, true);
        } else {
            actionWidgets[0].sheet.setPalette(2);
            drawTextStyled(GameCanvas.getString(218), 0, screenWidth >> 1, 135, Config.wrapWidth, -1, 17, true);
        }
        actionWidgets[0].sheet.setPalette(4);
        drawText(GameCanvas.getString(220), 0, 9, 156, 20);
        layers[35].render(GameCanvas.graphics, 27, 9, 167);
        drawRankingTable(22, 175);
        // Key 19 leaves for state 12. With sound on, music slot 0 is switched to track 9 and
        // menuMusicStarted is set.
        if (GameCanvas.isKeyPressed(19)) {
            if (audioOn) {
                SoundEngine.queueStop(0);
                SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                menuMusicStarted = true;
            }
            setState(12);
        }
    }

    private static void drawCredits() {
        if (needsInit) {
            creditScrollY = 289;
            creditTopLine = 0;
            needsInit = false;
        }
        if (GameCanvas.isKeyPressed(19)) {
            setState(12);
        }
        toggleItem(235, false);
        drawIcons(1);
        layers[35].sheet.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
        layers[35].sheet.drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
        int y = creditScrollY;
        int line = creditTopLine;
        int topLineHeight = 0;
        // The text is clipped to the band from y 167 to 289, and lines are drawn from
        // creditScrollY down until one starts below 289 or all 93 lines are out.
        setCameraClip(0, 167, screenWidth, 122);
        for (; y <= 289 && line < 93; line++) {
            String text = cachedTexts[line];
            int palette = 5;
            int fontIndex = 0;
            actionWidgets[0].sheet.measure(text);
            int gap = actionWidgets[0].sheet.fontHeight;
            if (line == 0) {
                palette = 4;
                fontIndex = 1;
                actionWidgets[1].sheet.measure(text);
                gap = actionWidgets[1].sheet.fontHeight;
            }
            if (line == 2 || line == 3) {
                gap = 0;
            }
            // section headers get their own colour and no gap before them
            for (int k = Config.creditSectionStarts.length - 1; k >= 0; k--) {
                if (line == Config.creditSectionStarts[k]) {
                    palette = 2;
                }
                if (line + 1 == Config.creditSectionStarts[k]) {
                    gap = 0;
                }
            }
            if (line == 6) {
                layers[35].render(GameCanvas.graphics, 34, 0, y);
                y += 32;
            }
            actionWidgets[fontIndex].sheet.setPalette(palette);
            drawTextStyled(text, fontIndex, screenWidth >> 1, y, 218, -1, 17, true);
            actionWidgets[fontIndex].sheet.measure(text);
            int rows = 1;
            // When the line is wider than 218 the wrapped text is searched for newline characters,
            // one extra row per newline; a line wrapped with two newlines counts 3 rows.
            if (TextFont.lastWidth > 218) {
                String wrapped;
                int newline = (wrapped = actionWidgets[fontIndex].sheet.wrap(text, 218)).indexOf(10);
                while (newline != -1) {
                    newline = wrapped.indexOf(10, newline + 1);
                    rows++;
                }
            }
            y += rows * TextFont.lineHeight + gap + actionWidgets[fontIndex].sheet.lineSpacing;
            if (line == creditTopLine) {
                topLineHeight = rows * TextFont.lineHeight + gap + actionWidgets[fontIndex].sheet.lineSpacing;
                if (creditTopLine == 6) {
                    topLineHeight += 32;
                }
            }
        }
        setCameraClip(0, 0, screenWidth, screenHeight);
        // Holding key 2 scrolls 3 pixels a frame, holding key 5 pauses, and otherwise the text
        // moves 1 pixel a frame.
        if (GameCanvas.isKeyDown(2)) {
            creditScrollY -= 3;
        } else if (!GameCanvas.isKeyDown(5)) {
            creditScrollY--;
        }
        // once the top line has scrolled out, start drawing from the next one
        if (creditScrollY + topLineHeight < 167) {
            creditScrollY += topLineHeight;
            creditTopLine++;
            if (creditTopLine >= 93) {
                creditScrollY = 289;
                creditTopLine = 0;
            }
        }
        drawAnimation(true);
    }

    private void drawHelp() {
        if (needsInit) {
            // An open topic keeps its cursor, so coming back to this screen with a topic open
            // still shows that topic.
            if (!helpTopicOpen) {
                menuCursor[0] = 0;
            }
            enabled[0] = false;
            needsInit = false;
        }
        // Key 19 steps back one level: it closes an open topic, or from the list it leaves for
        // state 12.
        if (GameCanvas.isKeyPressed(19)) {
            if (helpTopicOpen) {
                helpTopicOpen = false;
            } else {
                setState(12);
            }
        }
        // List input runs only while no topic is open. A true result from handleMenuInput opens
        // the topic under menuCursor[0].
        if (!helpTopicOpen && handleMenuInput(0, Config.helpTitles.length, true, true)) {
            helpTopicOpen = true;
        }
        toggleItemState(234, false, helpTopicOpen);
        if (helpTopicOpen) {
            drawIcons(1);
            actionWidgets[1].sheet.setPalette(0);
            int titleId = Config.helpTitles[menuCursor[0]];
            drawText(GameCanvas.getString(titleId), 1, screenWidth >> 1, 74, 3);
            layers[35].render(GameCanvas.graphics, 24, 0, 83);
            actionWidgets[0].sheet.setPalette(4);
            int textId = Config.helpTexts[menuCursor[0]];
            drawTextStyled(GameCanvas.getString(textId), 0, screenWidth >> 1, 101, 218, -1, 17, true);
        } else {
            drawIcons(3);
            layers[35].sheet.setPalette(1);
            layers[35].sheet.drawFrame(GameCanvas.graphics, 33, 0, 0, 0);
            layers[35].sheet.setPalette(0);
            layers[35].sheet.drawFrame(GameCanvas.graphics, 5, 0, 0, 0);
            layers[35].sheet.drawFrame(GameCanvas.graphics, 4, 0, 0, 0);
            // The bar's y uses the plain step 1 + lineGap per index. That matches the item loop,
            // because every item above the selected one advances by that step and only the
            // selected item takes the extra 5 pixels after it.
            drawSelectionBar(screenWidth >> 1, 157 + menuCursor[0] * (1 + actionWidgets[0].sheet.fontHeight), false);
            int itemY = 158;
            for (int index = 0; index < Config.helpTitles.length; index++) {
                boolean selected = menuCursor[0] == index;
                drawMenuItem(Config.helpTitles[index], -1, itemY, 160, selected, false);
                itemY += (selected ? 6 : 1) + actionWidgets[0].sheet.fontHeight;
            }
        }
        drawAnimation(!helpTopicOpen);
    }

    /**
     * Draws a framed box: a header strip, a one-pixel divider, a body, and a drop shadow shadow
     * pixels thick below and to the right. Example x 10, y 20, width 100, header 15, body 50,
     * shadow 2: header rows 20 to 34, divider at 35, body 36 to 85, bottom shadow rows 86 and 87
     * from x 12 to 111, side shadow columns 110 and 111 from y 22.
     */
    private static void drawPanel(int x, int y, int width, int bodyHeight, int headerHeight, int titleId, int fontIndex, int palette, int shadow) {
        int left = x;
        int top = y;
        GameCanvas.graphics.setColor(3355443);
        fillClippedRect(left, top, width, headerHeight);
        int lineY = top + headerHeight;
        GameCanvas.graphics.setColor(10920352);
        GameCanvas.graphics.drawLine(left, lineY, left + width, lineY);
        lineY++;
        GameCanvas.graphics.setColor(16777215);
        fillClippedRect(left, lineY, width, bodyHeight);
        int shadowX = left + shadow;
        int shadowY = lineY + bodyHeight;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < shadow; row++) {
            GameCanvas.graphics.drawLine(shadowX, shadowY + row, shadowX + width - 1, shadowY + row);
        }
        int sideX = shadowX + (width - shadow);
        int sideY = shadow + y;
        GameCanvas.graphics.setColor(2498848);
        for (int column = 0; column < shadow; column++) {
            // The side shadow beside the header uses a different colour from the one beside the
            // body; the header part covers headerHeight + 2 pixels from sideY.
            GameCanvas.graphics.drawLine(sideX + column, sideY, sideX + column, sideY + headerHeight + 1);
        }
        int bodySideY = sideY + (headerHeight + 1);
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < shadow; column++) {
            GameCanvas.graphics.drawLine(sideX + column, bodySideY, sideX + column, bodySideY + bodyHeight - 1);
        }
        // A titleId of -1 or less skips the title. Otherwise the title is centred on the screen
        // and on the header and divider.
        if (titleId > -1) {
            int titleX = screenWidth >> 1;
            int titleY = y + (headerHeight + 1 >> 1);
            actionWidgets[fontIndex].sheet.setPalette(palette);
            drawText(GameCanvas.getString(titleId), fontIndex, titleX, titleY, 3);
        }
    }

    /**
     * On 240 by 320 the box spans x 47 to 192 and y 95 to 206, with a 2-pixel shadow at rows 207
     * and 208 and columns 193 and 194. The text is centred at y 137 and wrapped to 138, and the
     * single button label sits at y 183.
     */
    private static boolean showMessageDialog(int menuIndex, int textId, boolean dimBackground) {
        if (needsInit) {
            needsInit = false;
            setScrollPosition(screenWidth >> 1, (screenHeight >> 1) + 65 - 42 - 2);
        }
        if (dimBackground) {
            drawTiledBackground();
        }
        int x = (screenWidth >> 1) - 73;
        int y = (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(16777215);
        fillClippedRect(x, y, 146, 112);
        x += 2;
        y += 112;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < 2; row++) {
            GameCanvas.graphics.drawLine(x, y + row, x + 146 - 1, y + row);
        }
        int shadowX = x + 144;
        int shadowY = 2 + (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < 2; column++) {
            GameCanvas.graphics.drawLine(shadowX + column, shadowY, shadowX + column, shadowY + 112 - 1);
        }
        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 65 + 42;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(GameCanvas.getString(textId));
        // append the name of the selected item, if any
        if (unlockedTrack != -1) {
            textBuffer.append('\n');
            textBuffer.append('\n');
            textBuffer.append(GameCanvas.getString(Config.trackTable[unlockedTrack * 9 + 0]));
        }
        actionWidgets[0].sheet.setPalette(0);
        drawTextStyled(textBuffer.toString(), 0, centerX, textY, 138, -1, 3, true);
        int buttonY = (screenHeight >> 1) + 65 - 42;
        drawButton(centerX, buttonY - 2);
        actionWidgets[0].sheet.setPalette(1);
        drawText(GameCanvas.getString(5), 0, centerX, buttonY, 17);
        drawIconMask(2, false);
        // The dialog has one entry, so the cursor cannot move; the caller gets handleMenuInput's
        // result unchanged.
        return handleMenuInput(menuIndex, 1, true, true);
    }

    private static boolean showChoiceDialog(int menuIndex, int textId, int secondOptionId, int firstOptionId, boolean dimBackground) {
        if (needsInit) {
            // The cursor is reset to the first option each time the dialog opens. initCursor is
            // aimed at that option's button position.
            menuCursor[menuIndex] = 0;
            needsInit = false;
            setScrollPosition(screenWidth >> 1, (screenHeight >> 1) + 65 - 51 - 2);
        }
        if (dimBackground) {
            drawTiledBackground();
        }
        drawIconMask(2, false);
        int x = (screenWidth >> 1) - 73;
        int y = (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(16777215);
        fillClippedRect(x, y, 146, 112);
        x += 2;
        y += 112;
        GameCanvas.graphics.setColor(10920352);
        for (int row = 0; row < 2; row++) {
            GameCanvas.graphics.drawLine(x, y + row, x + 146 - 1, y + row);
        }
        int shadowX = x + 144;
        int shadowY = 2 + (screenHeight >> 1) - 65;
        GameCanvas.graphics.setColor(10920352);
        for (int column = 0; column < 2; column++) {
            GameCanvas.graphics.drawLine(shadowX + column, shadowY, shadowX + column, shadowY + 112 - 1);
        }
        int centerX = screenWidth >> 1;
        int textY = (screenHeight >> 1) - 65 + 42;
        actionWidgets[0].sheet.setPalette(0);
        drawTextStyled(GameCanvas.getString(textId), 0, centerX, textY, 138, -1, 3, true);
        // On 320 height the options sit at y 174 and 191, 17 apart, and the button target is 2
        // pixels above the selected one, 172 or 189. It is drawn wherever moveCursor leaves
        // cursorX and cursorY.
        int optionY = (screenHeight >> 1) + 65 - 51;
        setScrollPosition(centerX, optionY + menuCursor[menuIndex] * 17 - 2);
        drawButton(cursorX, cursorY);
        // the selected option uses the highlight palette
        if (menuCursor[menuIndex] == 0) {
            actionWidgets[0].sheet.setPalette(1);
        } else {
            actionWidgets[0].sheet.setPalette(0);
        }
        // firstOptionId is the option shown first, at cursor 0, even though it comes after
        // secondOptionId in the parameter list.
        drawText(GameCanvas.getString(firstOptionId), 0, centerX, optionY, 17);
        if (menuCursor[menuIndex] == 1) {
            actionWidgets[0].sheet.setPalette(1);
        } else {
            actionWidgets[0].sheet.setPalette(0);
        }
        int secondY = optionY + 17;
        drawText(GameCanvas.getString(secondOptionId), 0, centerX, secondY, 17);
        return handleMenuInput(menuIndex, 2, true, true);
    }

    private static void drawMenuList(int[] items, int selected, int y) {
        // A selection at index 8 or above scrolls the list so the selection stays in view;
        // selecting 10 gives an offset of 3.
        int offset = selected >= 8 ? selected - 8 + 1 : 0;
        for (int index = 0; index < items.length; index++) {
            int fontIndex;
            if (selected == index) {
                // The selected entry is pushed down 1 pixel and drawn in font 1 over the selection
                // bar, and 4 more pixels follow it so the next entries clear the bar.
                y++;
                drawSelectionBar(cursorX, y - 2, false);
                fontIndex = 1;
                actionWidgets[1].sheet.setPalette(2);
            } else {
                fontIndex = 0;
                actionWidgets[0].sheet.setPalette(5);
            }
            // blinking marker next to the entry for new content
            if (GameRenderer.blinking && items[index] == 126) {
                int markerOffset;
                if (selected != index) {
                    actionWidgets[fontIndex].sheet.setPalette(3);
                    markerOffset = 0;
                } else {
                    markerOffset = 1;
                }
                int markerX = 30 + measureTextWidth(GameCanvas.getString(items[offset + index]), fontIndex) + 7;
                // The marker is visible in the second half of every 2000-millisecond cycle, giving
                // a one-second on, one-second off blink.
                if (GameCanvas.elapsedTime % 2000 > 1000) {
                    layers[35].sheet.setPalette(0);
                    layers[35].sheet.drawFrame(GameCanvas.graphics, 29, markerX, y + markerOffset, 0);
                }
            }
            int textId = items[offset + index];
            drawText(GameCanvas.getString(textId), fontIndex, 30, y, 20);
            // The palette is reset to 0 after each entry so later text drawn with this font does
            // not inherit the list colours.
            actionWidgets[fontIndex].sheet.setPalette(0);
            y += actionWidgets[fontIndex].sheet.fontHeight + 1;
            if (selected == index) {
                y += 4;
            }
        }
    }

    private static void drawButton(int x, int y) {
        drawButtonAnchored(x, y, false);
    }

    private static void drawButtonAnchored(int x, int y, boolean centered) {
        // Anchor values are the MIDP Graphics constants: VCENTER when centered, else TOP, combined
        // with RIGHT or LEFT below.
        int anchor = centered ? 2 : 16;
        int width = buttonImage.getWidth();
        int height = buttonImage.getHeight();
        // left half as is, right half mirrored
        GameCanvas.graphics.drawRegion(buttonImage, 0, 0, width, height, 0, x, y, anchor | 8);
        GameCanvas.graphics.drawRegion(buttonImage, 0, 0, width, height, 2, x, y, anchor | 4);
    }

    private static void drawSelectionBar(int x, int y, boolean centered) {
        int anchor = centered ? 2 : 16;
        int width = selectionCap.getWidth();
        int height = selectionCap.getHeight();
        // The mirrored cap starts at x and extends right. Bar tiles are then right-anchored at x
        // and at steps of barWidth to the left until barX reaches 0 or less, filling to the left
        // edge.
        GameCanvas.graphics.drawRegion(selectionCap, 0, 0, width, height, 2, x, y, anchor | 4);
        int barWidth = selectionBar.getWidth();
        int barHeight = selectionBar.getHeight();
        for (int barX = x; barX > 0; barX -= barWidth) {
            GameCanvas.graphics.drawRegion(selectionBar, 0, 0, barWidth, barHeight, 0, barX, y, anchor | 8);
        }
    }

    private static void drawSideArrows(int centerX, int y, int width) {
        // The arrow animation moves forward one frame every fourth game frame and wraps at
        // animation 2's frame count.
        if (GameCanvas.frameCount % 4 == 0) {
            int frameTotal = layers[35].sheet.getAnimationFrameCount(2);
            arrowFrame = (arrowFrame + 1) % frameTotal;
        }
        layers[35].sheet.getFrameBounds(arrowBounds, 12, 0, 0, 0);
        // The bounds of module 12 give the arrow size: the arrow is centred on a text line of
        // TextFont height starting at y, raised 1 pixel.
        int arrowY = y - (arrowBounds[3] - arrowBounds[1] >> 1) + (TextFont.getHeight() >> 1) - 1;
        int leftX = centerX - 1 - (width >> 1) - arrowBounds[2];
        layers[35].sheet.paintAnimationFrame(GameCanvas.graphics, 2, arrowFrame, leftX, arrowY, 0);
        int rightX = centerX + 1 + (width >> 1) + arrowBounds[2];
        // An odd width adds 1 pixel to the right arrow so both arrows keep the same gap from the
        // text; width 101 gives half 50 and a right offset of +1.
        int oddWidth = width % 2 == 0 ? 0 : 1;
        layers[35].sheet.paintAnimationFrame(GameCanvas.graphics, 2, arrowFrame, rightX + oddWidth, arrowY, 1);
    }

    // ---- from RaceScreen.java ----
/**
 * Draws the race HUD each frame and runs its message popup. drawRaceHud optionally draws a cockpit
 * view, then the lap-time and lap panels, a minimap traced by drawPath, a short ranking list, and
 * the speed, tire, fuel and condition gauges. Finally it animates the popup that startEvent opens.
 * The methods share only static fields: drawPath fills mapMarkers and drawRaceHud consumes and clears
 * it, while startEvent sets popupText, popupIcon, popupTimer and the clip size that
 * drawRaceHud then counts down and grows. drawPanel and drawBar are bevelled-box helpers used by the
 * HUD.
 */
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int lapCount;
    */
    static byte[] resourceData;
    static int loadStep;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int unlockedTrack = -1;
    public static final int FIXED_200 = toFixed(200);
    static int gameState;
    */
    static int tempIndex;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static boolean needsInit;
    */
    static boolean inputLocked;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int frame;
    static int frameTimeStep;
    */
    static int stateTimer;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int nextState;
    static int menuCursor;
    static int scrollOffset;
    static int[] hudBounds;
    */
    /**
     * Shared scratch text: drawRaceHud clears and refills it for each label, and reads it straight
     * after formatTime, so it relies on formatTime leaving its result here.
    static StringBuffer textBuffer = new StringBuffer();
     */
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static short[] textLayout;
    */
    /**
     * Rows of {kind, x, y}, where kind 1 is the finish line, 2 an AI car and 3 the player; a row
     * with kind 0 ends the list, so at least one zero row must follow the filled ones.
    static int[][] mapMarkers;
     */
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int stateStep;
    static int checkpointCount;
    static int[][] checkpoints;
    static boolean blink;
    static int timeLabelWidth;
    static int baseY;
    static int bottomPanelY;
    static int tireGaugeWidth;
    static int rankRowX;
    static int playerRankRowX;
    static boolean raceFinished;
    */
    static int delayCounter;
    static boolean redrawAll;
    static int areaX;
    static int areaY;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int areaWidth;
    static int areaHeight;
    */
    static int markX;
    static int markY;
    static int markWidth;
    static int markHeight;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int elapsed;
    static Sprite[] layers;
    static Sprite currentLayer;
    static Sprite nextLayer;
    */
    static int steerFrameStep;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int scrollTop;
    static int[] rotatedWheel;
    static int bufferWidth;
    static int bufferHeight;
    */
    static int holdTime;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static Sprite[] actionWidgets;
    static Sprite hudLayer;
    */
    static int lastKeyCode;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static boolean cockpitView;
    */
    static int menuTop;
    static int menuBottom;
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int peakHeight;
    static int segmentCount;
    static int[] sinTable;
    static boolean replayMode;
    static int pendingFlags;
    static int frameStep;
    static Racer player;
    static Racer[] cars;
    */
    /**
     * Indexed by lap number, so the lap reached must stay below 10.
    static int[] lapTimes = new int[10];
     */
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewY = 0;
    */
    /** Cockpit wheel picture, bufferWidth x bufferHeight ARGB pixels, before it is turned. */
    static int[] wheelPixels;

    /**
     * Turns wheelPixels by angle (4096 to a circle) around its centre into rotatedWheel, which drawRaceHud
     * then paints.
     */
    private static void rotateBuffer(int angle) {
        int size = bufferWidth * bufferHeight;
        if (rotatedWheel == null || rotatedWheel.length < size) {
            rotatedWheel = new int[size];
        }
        if (wheelPixels == null || wheelPixels.length < size) {
            wheelPixels = new int[size];
        }
        int cos = GameCanvas.cosFixed(angle);
        int sin = GameCanvas.sinFixed(angle);
        int cx = bufferWidth >> 1;
        int cy = bufferHeight >> 1;
        for (int y = 0; y < bufferHeight; y++) {
            for (int x = 0; x < bufferWidth; x++) {
                int sx = cx + GameCanvas.fromFixed((x - cx) * cos + (y - cy) * sin);
                int sy = cy + GameCanvas.fromFixed((y - cy) * cos - (x - cx) * sin);
                rotatedWheel[y * bufferWidth + x] = sx >= 0 && sx < bufferWidth && sy >= 0 && sy < bufferHeight ? wheelPixels[sy * bufferWidth + sx] : 0;
            }
        }
    }

    /**
     * A static field read through a null-typed expression does not dereference it, so this just
     * copies screenWidth, already 240 because it is initialised earlier.
    static int baseOffset = ((RaceScreen) null).screenWidth;
     */
    /* Declared again in RaceScreen.java; the one declaration is kept elsewhere in this class:
    static int viewBottom;
    static int clipX;
    static int clipY;
    static int popupTimer;
    static String popupText;
    static int shownEventMask;
    static int popupCooldown;
    */
    static int popupIcon;

    private static void drawRaceHud() throws Exception
    {
        moveCamera(0, 0);

		// The cockpit layers are drawn only in the cockpit view, outside state 35 and outside replays.
		if (cockpitView && gameState != 35 && !replayMode)
		{
			player.updateShake(frameTimeStep);
			// mx is twice the absolute steering step, so steer -30 with steerFrameStep 10 gives 3 and
			// mx 6; rows mx and mx+1 are drawn as a pair.
			int steerStep = player.steer / steerFrameStep;
			int steerMagnitude = steerStep < 0 ? -steerStep : steerStep;
			int mx = steerMagnitude << 1;

            int mirror = player.steer > 0 ? 1 : 0;

            // Truncating the millisecond clock to int can give a negative value, so these
            // remainders range from -1 to 1 or from -3 to 3 and change every frame as jitter. ox3
            // always equals ox1.
            int time = (int)System.currentTimeMillis();

			// Shake offsets taken from the clock
			int ox1 = time % 2;
			int ox3 = ox1 % 2;
			int ox5 = time % 3 % 2;
			int ox6 = (time % 4) % 2;

			int ox2 = (time % 5) % 4;
			int ox7 = (time % 6) % 4;

			// The speed share drives both the scroll animation and whether jitter is applied: at
			// or below 408 every offset is zeroed so the view stays still.
			int speedShare = GameCanvas.toFixed(player.speed) / player.topSpeed;
			scrollTop += speedShare;

            if (speedShare <= 408)
            {
                ox2 = ox7 = ox5 = ox6 = ox1 = ox3 = 0;
            }

			// frame2 cycles 0 to 2 and frame4 wraps over the layer's frame count, both from the
			// integer part of scrollTop.
			int frame2 = (GameCanvas.fromFixed(scrollTop) % 3);
			int frame4 = GameCanvas.fromFixed(scrollTop) % currentLayer.sheet.getAnimationFrameCount(0);

            // Off the road at speed, the extra Car shake offsets are added on top of the clock
            // jitter.
            if (player.offRoadState != 0 && speedShare > 408)
            {
				nextLayer.sheet.paintAnimationFrame(GameCanvas.graphics, mx, frame2, Config.halfScreenWidth + ox3 + Racer.shakeX, 251 + ox3 + Racer.shakeY, mirror);
				nextLayer.sheet.paintAnimationFrame(GameCanvas.graphics, mx + 1, frame2, Config.halfScreenWidth + ox5 + Racer.shakeY, 251 + ox6 + Racer.shakeY, mirror);
				currentLayer.sheet.paintAnimationFrame(GameCanvas.graphics, 0, frame4, Config.halfScreenWidth + ox7 + Racer.shakeX, 251 + ox2 + Racer.shakeY, 0);
            }
            else
            {
				nextLayer.sheet.paintAnimationFrame(GameCanvas.graphics, mx, frame2, Config.halfScreenWidth + ox1, 251 + ox3, mirror);
				nextLayer.sheet.paintAnimationFrame(GameCanvas.graphics, mx + 1, frame2, Config.halfScreenWidth + ox5, 251 + ox6, mirror);
				currentLayer.sheet.paintAnimationFrame(GameCanvas.graphics, 0, frame4, Config.halfScreenWidth, 251, 0);

            }

            // Centres the rotated buffer horizontally and puts its middle on Config.bottomY.
            int x1 = bufferWidth >> 1;
            int y1 = Config.bottomY - (bufferHeight >> 1);

            rotateBuffer(player.steer << 1);
            // rotatedWheel is drawn as raw ARGB pixels with scan length bufferWidth, so it must hold at
            // least bufferWidth*bufferHeight values after rotateBuffer. Only the rows above the
            // bottom edge are drawn: drawRGB is not clipped by the emulator.
            GameCanvas.graphics.drawRGB(rotatedWheel, 0, bufferWidth, Config.centerX - x1 + ox3, y1 + ox1, bufferWidth, Config.bottomY - y1 - ox1, true);
		}

		drawIcons(4);

        // Bits 0x20 and 8 of gridIndex are forced on each frame, so the speed gauge below is
        // redrawn every frame; 0x20 is cleared again once it is drawn.
        int flg = 63;
        elapsed |= 0x20;
        elapsed |= 8;

        // On the first frame the bands above viewY and below viewBottom are painted, and every bit
        // of gridIndex is set.
        if (needsInit)
        {
            flg = 127;
            GameCanvas.graphics.setColor(frameStep);
            fillClippedRect(0, 0, baseOffset, viewY);
            GameCanvas.graphics.setColor(peakHeight);
            fillClippedRect(0, viewBottom, baseOffset, screenHeight - viewBottom);

            elapsed |= 0xffffffff;
        }

		// On the final lap while raceFinished is set, the previous slot is shown. For example, with
		// lapCount 3 and lap 3, lapTimes[2] is shown instead of the empty lapTimes[3].
		int lapTime = player.lap == lapCount && raceFinished ? lapTimes[player.lap - 1] : lapTimes[player.lap];
        drawPanel(2, 4, timeLabelWidth + 8, 12, 0x333333, 0x797979, 0x1C1C1C, 0x40, 0xF, 0xFFFFFF, 0xA6A1A0, 0x606060);

        actionWidgets[0].sheet.setPalette(1);
        drawText(GameCanvas.getString(15), 0, 6 + (timeLabelWidth >> 1), 6, 0x11);

        formatTime(lapTime);

        actionWidgets[1].sheet.setPalette(3);
        drawText(textBuffer.toString(), 1, 6, 17, 0x14);

        // Caps the shown lap at lapCount, so lap 3 of 3 reads "3/3" rather than "4/3".
        int shownLap = player.lap + 1 == lapCount + 1 ? lapCount : player.lap + 1;
        drawPanel(2, 39, baseY + 8, 12, 0x333333, 0x797979, 0x1C1C1C, 0x40, 0xF, 0xFFFFFF, 0xA6A1A0, 0x606060);

        actionWidgets[0].sheet.setPalette(1);
        drawText(GameCanvas.getString(16), 0, 6 + (baseY >> 1), 41, 0x11);

        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(shownLap);
        textBuffer.append('/');
        textBuffer.append(lapCount);

        actionWidgets[1].sheet.setPalette(3);
        drawText(textBuffer.toString(), 1, 6, 52, 0x14);

        // Shift binds looser than minus, so with width 240 this is 62 + (92 >> 1) - 27 = 81. The
        // 55-pixel map box then runs from x 81 to 135.
        int x0 = 62 + (screenWidth - 60 - 88 >> 1) - 27;
        int y0 = 10;
        int w = 55;
        int h = 55;
        // Drawing is clipped to the map box, and its four border lines leave the corner pixels out
        // for a rounded look.
        setCameraClip(x0, y0, w, h);
        GameCanvas.graphics.setColor(stateStep);
        fillClippedRect(x0 + 1, y0 + 1, w - 2, h - 2);
        GameCanvas.graphics.drawLine(x0 + 1, y0, x0 + w - 2, y0);
        GameCanvas.graphics.drawLine(x0 + 1, y0 + h - 1, x0 + w - 2, y0 + h - 1);
        GameCanvas.graphics.drawLine(x0, y0 + 1, x0, y0 + h - 2);
        GameCanvas.graphics.drawLine(x0 + w - 1, y0 + 1, x0 + w - 1, y0 + h - 2);
        int cx = x0 + 27;
        // Both walks start at the box centre (x0+27, 37 = y0+27). One goes forward from the
        // player's segment and the other backward from the one before it, each with its own side
        // offset.
        drawPath(cx, 37, GameCanvas.quarterTurn, player.segment, x0, y0, cx + w, y0 + h, true, true);
        drawPath(cx, 37, GameCanvas.threeQuarterTurn, player.segment - 1, x0, y0, cx + w, y0 + h, true, false);

        // Counts the markers that drawPath left in mapMarkers.
        int markCount = 0;
        while (mapMarkers[markCount][0] != 0) { ++markCount;}

        // The player's position is only remembered here and drawn after the loop, so its arrow
        // lies above the other marks; it defaults to (0,0) if no player row was stored.
        int playerX = 0, playerY = 0;
        for (int t = 0; t < markCount; ++t)
        {
            switch (mapMarkers[t][0])
            {
                case 1: // finish line
                    int x = mapMarkers[t][1], y = mapMarkers[t][2];
                    GameCanvas.graphics.setColor(0x1818B0);
                    GameCanvas.graphics.drawLine(x-4, y - 1, x + 5, y - 1);
                    GameCanvas.graphics.drawLine(x-4, y, x + 5, y);
                    break;
                case 2: // AI driver
                    x = mapMarkers[t][1]; y = mapMarkers[t][2];
                    GameCanvas.graphics.setColor(0x303030);
                    GameCanvas.graphics.fillArc(x - 2, y - 2, 5, 5, 0, 360);
                    GameCanvas.graphics.setColor(0x181818);
                    GameCanvas.graphics.drawArc(x - 2, y - 2, 5, 5, 0, 360);
                    break;
                case 3: //jugador
                    playerX = mapMarkers[t][1]; playerY = mapMarkers[t][2];
                    break;
            }

            // Clearing each row makes the next frame's drawPath start from an empty table.
            mapMarkers[t][0] = mapMarkers[t][1] = mapMarkers[t][2] = 0;
        }

        // to draw the player
        GameCanvas.graphics.setColor(0xB01818);
        // Two triangles that share an edge form the player's arrow marker.
        GameCanvas.graphics.fillTriangle(playerX + 1, playerY - 1, playerX - 3, playerY + 3, playerX + 1, playerY + 3);
        GameCanvas.graphics.fillTriangle(playerX + 1, playerY - 1, playerX + 1, playerY + 3, playerX + 5, playerY + 3);

        GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);

        // The ranking is shown only while no popup runs. Rows run from rank-3 up to at least index
        // 3, capped at the car count: rank 5 shows indices 2 to 5, and rank 0 shows 0 to 3. The
        // code compares k with player.rank, so cars is expected in rank order.
        if (popupTimer == 0)
        {
            int rowY = 4; int k = Math.max(0, player.rank - 3); int endRank = Math.min(Math.max(player.rank + 1, 4), cars.length);
            for (; k < endRank; ++k)
            {
                int place = cars[k].rank + 1; int slotPitch = 0;
                int textX;
                // The player's row is taller (18 versus 15) and red. One-digit places are drawn at
                // offset 10 and two-digit places at offset 2, so both look centred.
                if (k == player.rank)
                {
                    int textY = rowY + 3; slotPitch = 18;
                    drawBar(playerRankRowX, rowY, 20, 0xB61D1D, 0xC75C41, 0x760C0C, 75, 17, 0xFFFFFF, 0xA6A1A0, 0x606060);
                    if (place < 10)
                    {
                        textX = playerRankRowX + 10;
                        drawDigit(hudLayer, 32, place, textX, textY + 1);
                    }
                    else
                    {
                        textX = playerRankRowX + 2;
                        drawNumber(hudLayer, 32, place, textX, textY + 1, 1);
                    }

                    textX = playerRankRowX + 20 + 2;
                    actionWidgets[1].sheet.setPalette(3);
                    drawText(cars[k].name, 1, textX, textY, 0x14);
                }
                else
                {
                    slotPitch += 15; textX = rankRowX + 12;
                    drawBar(rankRowX, rowY, 15, 0x333333, 0x797979, 0x1C1C1C, 69, 14, 0xFFFFFF, 0xA6A1A0, 0x606060);

					/* standings rankings */
					textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(place);

                    actionWidgets[0].sheet.setPalette(1);
                    drawText(textBuffer.toString(), 0, textX, rowY + 3, 24);
                    textX += 5;

                    // Cars that have finished show text 21 instead of their name.
                    if (cars[k].waiting)
                    {
                        actionWidgets[0].sheet.setPalette(3);
                        drawText(GameCanvas.getString(21), 0, textX, rowY + 3, 0x14);
                    }
                    else
                    {
                        actionWidgets[0].sheet.setPalette(0);
                        drawText(cars[k].name, 0, textX, rowY + 3, 0x14);
                    }
                }

                rowY += slotPitch;
            }
        }

        /******************** car speed *****************/
		if ((elapsed & 0x20) != 0 && (flg & 0x60) != 0)
		{
            // Three digits are drawn from right to left at x 50, 36 and 22, with leading zeros.
            // Speed 87 shows as 087, and anything above 999 loses its higher digits.
            int shownSpeed = scaleTime(player.speed);
            int digitX = 50;
            int speedY = bottomPanelY + 2;
            drawPanel(2, bottomPanelY, 0x40, 12, 0x333333, 0x797979, 0x1C1C1C, (64), 19, 0xFFFFFF, 0xA6A1A0, 0x606060);

            actionWidgets[0].sheet.setPalette(1);
			int labelId = metricUnits ? 18 : 19;
            drawText(GameCanvas.getString(labelId), 0, 4, speedY, 0x14);
			
            speedY += 11;
            for (int u = 0; u < 3; ++u)
            {
                int digit = shownSpeed % 10;
                drawDigit(hudLayer, 42, digit, digitX, speedY);
                digitX -= 14;
                shownSpeed /= 10;
            }

            elapsed &= ~0x20;
        }

        // With width 240 this is x 174, the right-hand gauge slot.
        int gaugeX = screenWidth - 64 - 2,
            gaugeY = bottomPanelY;

        hudLayer.render(GameCanvas.graphics, 0, gaugeX, gaugeY);
		// Part 0 is the empty gauge. Part 1 is then drawn only inside a clip whose width is the
		// tireLimit/revsScale share times gaugeHeight, so the filled part grows with tireLimit.
		setCameraClip(gaugeX, gaugeY, GameCanvas.fromFixed(GameCanvas.divFixed(player.tireLimit, Config.revsScale) * (tireGaugeWidth)), tireGaugeWidth);
        hudLayer.render(GameCanvas.graphics, 1, gaugeX, gaugeY);
        setCameraClip(0, 0, screenWidth, screenHeight);

        hudLayer.sheet.paintAnimationFrame(GameCanvas.graphics, 0, Racer.speedLevel, gaugeX, gaugeY, 0);

		/**************** fuel gauge ***************/
		layers[18].sheet.setPalette(2);

		/* draws the fuel bar */
		layers[18].sheet.drawFrame(GameCanvas.graphics, 11, 1, 220, 0);
		// Module 12's bounds land in hudBounds[0..3], used below as left, top, right and bottom.
		layers[18].sheet.getFrameBounds(hudBounds, 12, 0, 0, 0);

		// emptyHeight is the missing fuel share of the bar's height. Moving the clip top down by
		// emptyHeight makes the bar empty from the top.
		int emptyHeight = GameCanvas.fromFixed((GameCanvas.fixedOne - player.fuel) * (hudBounds[3] - hudBounds[1]));
		setCameraClip(1 + hudBounds[0], 220 + emptyHeight + hudBounds[1], hudBounds[2] - hudBounds[0], hudBounds[3] - hudBounds[1] - emptyHeight);
        layers[18].sheet.drawFrame(GameCanvas.graphics, 12, 1, 220, 0);

        setCameraClip(0, 0, screenWidth, screenHeight);
		
        // Module 10 is drawn after the clip is restored, so it is never cut.
        layers[18].sheet.drawFrame(GameCanvas.graphics, 10, 1, 253, 0);

        // Status icon, coloured by the level left
        if (player.wear <= 3 * (GameCanvas.fixedOne >> 2))
        {
            int stateColor = Config.wearColors[0];
            if (player.wear == 0)
                stateColor = Config.wearColors[4];
            else if (player.wear <= GameCanvas.fixedOne >> 2)
                stateColor = Config.wearColors[3];
            else if (player.wear <= GameCanvas.fixedOne >> 1)
                stateColor = Config.wearColors[2];
            else if (player.wear <= 3 * (GameCanvas.fixedOne >> 2))
                stateColor = Config.wearColors[1];

            GameCanvas.graphics.setColor(stateColor);
            // Car type 11 uses its own icon rectangles and module 79 instead of 66.
            int[][] rects = player.driverId == 11 ? Config.wearRectsCar11 : Config.wearRects;
            for (int r = 0; r < 4; r++)
            {
                fillClippedRect(rects[r][0] + 204, rects[r][1] + 221, rects[r][2], rects[r][3]);
            }
            hudLayer.sheet.drawFrame(GameCanvas.graphics, player.driverId == 11 ? 79 : 66, 204, 221, 0);
        }

        if (popupTimer > 0)
        {
            // The popup is revealed through a clip anchored at y 129. It grows upward by clipY and
            // rightward by clipX, and both grow further down this block.
            GameCanvas.graphics.setClip(0, 129 - clipY, clipX, clipY);
            GameCanvas.graphics.setColor(0xFFFFFF);
            GameCanvas.graphics.fillRect(0, 69, Config.screenRight, 58);

            GameCanvas.graphics.setColor(0x929292);
            GameCanvas.graphics.drawLine(0, 68, 0 + Config.screenRight, 68);

            GameCanvas.graphics.setColor(0xACACAC);
            GameCanvas.graphics.drawLine(0, 72, 0 + Config.screenRight, 72);

            GameCanvas.graphics.setColor(0x5F5F5F);
            GameCanvas.graphics.fillRect(0, 69, Config.screenRight, 3);
            GameCanvas.graphics.fillRect(0, 124, Config.rightX, 5);

            // Four grey lines, 212, 222, 232 and 242 per channel, are mirrored at the top and
            // bottom edges of the panel.
            for (int k = 0, shade = 0xd4; k < 4; shade += 10, ++k)
            {
                GameCanvas.graphics.setColor(shade, shade, shade);
                GameCanvas.graphics.drawLine(0, 73 + k, 0 + Config.screenRight,  73 + k);
                GameCanvas.graphics.drawLine(0, 123 - k, 0 + Config.screenRight,  123 - k);
            }

            layers[40].draw();

            // -1 means no icon; any other value selects the part to draw, which blinks every 6
            // ticks.
            if (popupIcon != -1)
            {
				if (GameCanvas.frameCount % 6 == 0)
                    blink = !blink;

                layers[18].sheet.setPalette(blink ? 1 : 0);
                layers[18].render(GameCanvas.graphics, popupIcon, 191, 93);
            }

            // State 0 also plays an animation that advances every other tick and wraps at its
            // frame count.
            if (popupIcon == 0)
            {
                int frameTotal = layers[18].sheet.getAnimationFrameCount(0);

				if (GameCanvas.frameCount % 2 == 0)
                    frame = (frame + 1) % frameTotal;

				layers[18].sheet.paintAnimationFrame(GameCanvas.graphics, 0, frame, 219, 100, 0);
            }

            // Only events 128 and 256 follow their message with the last lap time.
            if (pendingFlags != 128 && pendingFlags != 256)
            {
                actionWidgets[0].sheet.setPalette(0);
                drawTextStyled(popupText, 0, 21, 98, 0xA3, -1, 6, true);
            }
            else
            {
                formatTime(lapTimes[player.lap - 1]);
                // The leading space separates the time from the message.
                textBuffer.insert(0, ' ');

                String timeText = textBuffer.toString();
                int lapTimeWidth = measureText(timeText, 0);

                int lineStep = TextFont.lineHeight + 1;
                // textLayout[0] serves as the line count. The time is placed after the stored x
                // for that line and centred vertically across the lines.
                int timeX = 21 + textLayout[textLayout[0] << 1];
                int timeY = 99 + (((textLayout[0] - 1) * lineStep) >> 1);

                int yOffset = 0;
                // If the time would run past x 184, it moves to the left margin half a line lower.
                // The message is drawn half a line higher to keep the block centred.
                if (timeX + lapTimeWidth > 184)
                {
                    timeX = 21 - actionWidgets[0].sheet.spaceWidth;
                    timeY += lineStep >> 1;
                    yOffset = lineStep >> 1;
                }

                actionWidgets[0].sheet.setPalette(0);
                drawTextStyled(popupText, 0, 21, 98 - yOffset, 0xA3, -1, 6, true);

                actionWidgets[0].sheet.setPalette(3);
                drawText(timeText, 0, timeX, timeY, 6);

                // A period is drawn right after the time in the message colour.
                timeX += lapTimeWidth + actionWidgets[0].sheet.charSpacing;

                textBuffer.delete(0, textBuffer.length());
                textBuffer.append('.');
                actionWidgets[0].sheet.setPalette(0);
                drawText(textBuffer.toString(), 0, timeX, timeY, 6);
            }

            // popupTimer falls by the frame step. Once it is no longer positive, the else branch
            // resets it to 0 and the ranking list returns.
            popupTimer -= frameTimeStep;

            layers[40].update(1);

            // The popup first widens by 30 per frame up to Config.rightX, then deepens by 20 up to
            // 112.
            if (clipX < Config.rightX)
                clipX += 30;
            else if (clipY < 112)
                clipY += 20;

			/* resets the clip to the whole screen */
			GameCanvas.graphics.setClip(0, 0, screenWidth, screenHeight);
        }
        else
            popupTimer = 0;

        // This cooldown gates startEvent's one-shot events and never drops below 0.
        popupCooldown -= frameTimeStep;
        if (popupCooldown < 0)
            popupCooldown = 0;
	}

	private static void startEvent()
	{
		// Replays never show popups.
		if (replayMode)
			return;

		// Flags of 512 and above fire at most once per race through shownEventMask, and not while
		// the cooldown runs. For example, a second 1024 returns early because its bit is already
		// set.
		if (pendingFlags >= 512)
		{
			if ((shownEventMask & pendingFlags) != 0 || popupCooldown > 0)
				return;

			shownEventMask |= pendingFlags;
			popupCooldown = Config.eventCooldown;
		}

		// Chooses animation 1 instead of 0 for the popup layer.
		boolean altAnimation = false;
		// Only events 16, 32 and 64 set an icon; every other event leaves -1, which hides it.
		popupIcon = -1;

		switch (pendingFlags)
		{
			case 2: popupText = GameCanvas.getString(64); break;

			// Finishing position picks the text: first, second or third, 4th to 8th, or lower.
			// Only the last two use animation 1.
			case 4:
				if (player.rank == 0)
					popupText = GameCanvas.getString(60);
				else if (player.rank == 1 || player.rank == 2)
					popupText = GameCanvas.getString(61);
				else if (player.rank > 2 && player.rank < 8)
				{
					popupText = GameCanvas.getString(62);
					altAnimation = true;
				}
				else
				{
					popupText = GameCanvas.getString(63);
					altAnimation = true;
				}
				break;

			case 8: popupText = GameCanvas.getString(59); altAnimation = true; break;
			case 16: popupText = GameCanvas.getString(52); popupIcon = 10; altAnimation = true; break;
			case 32: popupText = GameCanvas.getString(51); popupIcon = 9; altAnimation = true; break;
			case 64: popupText = GameCanvas.getString(50); popupIcon = 0; break;
			case 128: popupText = GameCanvas.getString(48); break;
			case 256: popupText = GameCanvas.getString(49); altAnimation = true; break;
			case 512: popupText = GameCanvas.getString(53); altAnimation = true; break;
			case 1024: popupText = GameCanvas.getString(58); altAnimation = true; break;
			case 2048: popupText = GameCanvas.getString(55); break;
			case 4096: popupText = GameCanvas.getString(56); altAnimation = true; break;
			case 8192: popupText = GameCanvas.getString(57); break;
			case 16384: popupText = GameCanvas.getString(54); break;
			// Unknown flags return before the countdown starts, so no popup opens.
			default: return;
		}

		// drawRaceHud counts this down and keeps the popup visible until it runs out.
		popupTimer = Config.introTime;

		// The popup unfolds bit by bit from a minimal clip
		clipX = 0;
		clipY = 3;
		layers[40].setPosition(160, 15);
		layers[40].setAnimation(altAnimation ? 1 : 0, -1);
	}

	/**
	 * Draws a panel with a border and, optionally, a tab below it.
	 */
	private static void drawPanel(int x, int y, int width, int height, int fillColor, int lightColor, int darkColor, int tabWidth, int tabHeight, int tabFill, int tabLight, int tabDark)
	{
		GameCanvas.graphics.setColor(fillColor);
		// The body has a light left and top edge and a dark right edge, with no bottom line, so
		// the tab below can join it.
		fillClippedRect(x + 1, y + 1, width - 2, height - 1);
		GameCanvas.graphics.setColor(lightColor);
		GameCanvas.graphics.drawLine(x, y + 1, x, y + height - 1);
		GameCanvas.graphics.drawLine(x + 1, y, x + width - 2, y);
		GameCanvas.graphics.setColor(darkColor);
		GameCanvas.graphics.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);

		// The tab is drawn only when both of its sizes are positive. If it is wider than the body,
		// a light line covers the exposed top edge.
		if (tabWidth > 0 && tabHeight > 0)
		{
			int ty = y + height;
			GameCanvas.graphics.setColor(tabFill);
			fillClippedRect(x + 1, ty, tabWidth - 2, tabHeight - 1);
			GameCanvas.graphics.setColor(tabLight);
			if (width < tabWidth)
				GameCanvas.graphics.drawLine(x + width, ty - 1, x + tabWidth - 1, ty - 1);

			GameCanvas.graphics.drawLine(x, ty, x, ty + tabHeight - 2);
			GameCanvas.graphics.setColor(tabDark);
			GameCanvas.graphics.drawLine(x + tabWidth - 1, ty, x + tabWidth - 1, ty + tabHeight - 2);
			GameCanvas.graphics.drawLine(x, ty + tabHeight - 1, x + tabWidth - 1, ty + tabHeight - 1);
			return;
		}
	}

	/**
	 * Draws a bar of two segments: the label on the left and the value on the right.
	 */
	private static void drawBar(int x, int y, int labelWidth, int fillColor, int lightColor, int darkColor, int valueWidth, int height, int valueFill, int valueLight, int valueDark)
	{
		GameCanvas.graphics.setColor(fillColor);
		fillClippedRect(x + 1, y + 1, labelWidth - 1, height - 2);
		GameCanvas.graphics.setColor(lightColor);
		GameCanvas.graphics.drawLine(x + 1, y, x + labelWidth, y);
		GameCanvas.graphics.setColor(darkColor);
		GameCanvas.graphics.drawLine(x, y + 1, x, y + height - 2);
		GameCanvas.graphics.drawLine(x + 1, y + height - 1, x + labelWidth - 1, y + height - 1);

		// The value segment starts right where the label segment ends, so the two form one bar.
		int valueX = x + labelWidth;

		GameCanvas.graphics.setColor(valueFill);
		fillClippedRect(valueX, y + 1, valueWidth, height - 2);
		GameCanvas.graphics.setColor(valueLight);
		GameCanvas.graphics.drawLine(valueX, y, valueX + valueWidth - 1, y);
		GameCanvas.graphics.setColor(valueDark);
		GameCanvas.graphics.drawLine(valueX + valueWidth, y, valueX + valueWidth, y + height - 1);
		GameCanvas.graphics.drawLine(valueX, y + height - 1, valueX + valueWidth - 1, y + height - 1);
	}

	/**
	 * Draws the digit with frame firstFrame + digit; returns the width drawn.
	 */
	static int drawDigit(Sprite sprite, int firstFrame, int digit, int x, int y)
	{
		sprite.render(GameCanvas.graphics, firstFrame + digit, x, y);
		int[] bounds = sprite.getFrameCoords(firstFrame + digit);
		return bounds[2] - bounds[0];
	}

	/**
	 * Draws value digit by digit with gap pixels between digits; returns the width drawn.
	 */
	static int drawNumber(Sprite sprite, int firstFrame, int value, int x, int y, int gap)
	{
		int width = 0;
		if (value >= 10)
			width = drawNumber(sprite, firstFrame, value / 10, x, y, gap) + gap;
		return width + drawDigit(sprite, firstFrame, value % 10, x + width, y);
	}

	/**
	 * Draws the track's outline on the minimap, segment by segment, until it leaves
	 * the given rectangle, and records the finish-line and car marks.
	 */
	private static void drawPath(int x0, int y0, int angle, int seg, int x1, int y1, int x2, int y2, boolean withCheckpoints, boolean forward)
	{
		// step moves two segments per drawn line, up for forward walks and down for backward ones.
		// pendingMarkers counts markers whose coordinates are not yet known.
		int step = 0;
		int j = 0;
		int pendingMarkers = 0;
		boolean running = true;
		while (mapMarkers[j][0] != 0) j++;

		GameCanvas.graphics.setColor(0xE9E9E9);
		while (running)
		{
			boolean carMarked = false;
			int segOffset = 0;
			// The inner loop visits the segments covered by this drawn line, as far as
			// GameCanvas.abs allows.
			while (GameCanvas.abs(segOffset) < 2)
			{
				// Java's % keeps the sign, so negative indices wrap back. For example, with 50
				// segments, -1 % 50 = -1, which becomes 49.
				int index = (seg + step + segOffset) % segmentCount;
				if (index < 0) index += segmentCount;

				if (index == player.segment)
				{
					mapMarkers[j + pendingMarkers][0] = 3;
					pendingMarkers++;
				}
				if (index == 0)
				{
					mapMarkers[j + pendingMarkers][0] = 1;
					pendingMarkers++;
				}

				for (int c = 0; c < cars.length; c++)
				{
					// carMarked limits AI markers to one per drawn line. Only active, unfinished cars
					// in lane 1 are marked.
					if (cars[c].segment == index && cars[c].entityType == 1 && cars[c].active && !cars[c].waiting && !carMarked)
					{
						carMarked = true;
						mapMarkers[j + pendingMarkers][0] = 2;
						pendingMarkers++;
					}
				}

				// The heading builds up from each segment's sinTable value: added when walking
				// forward and subtracted when walking backward.
				if (forward)
				{
					angle += sinTable[index];
					segOffset++;
				}
				else
				{
					angle -= sinTable[index];
					segOffset--;
				}

				// Draws the boundary lines
				for (int s = 0; s < checkpointCount; s++)
				{
					// Each checkpoint on this segment draws a side branch both ways from its
					// stored segment, turned by quarterTurn. Even and odd checkpoints turn opposite
					// ways. The branches pass false for checkpoints, so the recursion stops at one
					// level.
					if (checkpoints[s][0] == index && withCheckpoints)
					{
						int branchTurn = forward ? -GameCanvas.quarterTurn : GameCanvas.quarterTurn;
						if (s % 2 == 0)
						{
							drawPath(x0, y0, angle + branchTurn, checkpoints[s][1],  x1, y1, x2, y2, false, true);
							drawPath(x0, y0, angle - branchTurn, checkpoints[s][1] - 1,  x1, y1, x2, y2, false, false);
						}
						else
						{
							drawPath(x0, y0, angle - branchTurn, checkpoints[s][1],  x1, y1, x2, y2, false, true);
							drawPath(x0, y0, angle + branchTurn, checkpoints[s][1] - 1,  x1, y1, x2, y2, false, false);
						}
					}
				}
			}

			// Each step is 4 pixels long. y is subtracted because screen y grows downward.
			int xi = x0 + GameCanvas.fromFixed(4 * GameCanvas.cosFixed(angle));
			int yi = y0 - GameCanvas.fromFixed(4 * GameCanvas.sinFixed(angle));
			// Four shifted lines make the track about 3 pixels wide.
			GameCanvas.graphics.drawLine(x0, y0 - 1, xi, yi - 1);
			GameCanvas.graphics.drawLine(x0, y0, xi, yi);
			GameCanvas.graphics.drawLine(x0, y0 + 1, xi, yi + 1);
			GameCanvas.graphics.drawLine(x0 + 1, y0, xi + 1, yi);

			// Markers get this line's endpoint as their position, only after it has been computed.
			while (pendingMarkers > 0)
			{
				mapMarkers[j][1] = xi;
				mapMarkers[j][2] = yi;
				j++;
				pendingMarkers--;
			}

			// The walk ends only when an endpoint leaves the given rectangle, so the track must
			// eventually run outside it.
			if (xi < x1 || xi > x2 || yi < y1 || yi > y2)
				running = false;

			x0 = xi;
			y0 = yi;

			if (forward)
				step += 2;
			else
				step -= 2;
		}
	}
}
