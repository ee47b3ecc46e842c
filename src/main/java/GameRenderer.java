/*
 * Holds the game's shared state in static fields and supplies frame bookkeeping, state switching,
 * textured-span drawing, text helpers and progress saving on top of GameCanvas. A state change
 * goes through setState, which keeps the previous state in counter, resets level and raises
 * needsInit and driverCount. step later copies driverCount into dirty and clears it, so dirty
 * reports the change for exactly one step. startup must run before the drawing, text and save
 * code, because it allocates lineBuffer, actionWidgets and most of the progress arrays those
 * methods read. drawSpan and the translucent strip built in startup both use lineBuffer as
 * scratch.
 */
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameCanvas {
    static int[] pixelBuffer = null;
    /**
     * Rows have different lengths, from a single entry up to eleven, so a reader must check a
     * row's length before indexing into it.
     */
    static final int[][] spriteDefs = {{12, 0, 1, 11, 5, 10, 14, 3, 7, 8, 0}, {27, 2, 1, 9}, {0}, {13, 2, 1}, {0},
            {25, 2, 1, 13}, {26, 2, 1, 1}, {14, 2, 0}, {15, 2, 0}, {30}, {28, 2, 0}, {31, 2, 1, 1}, {32, 2, 1},
            {27, 2, 1, 12}, {4, 2, 1, 15}, {5, 2, 1, 0}, {12, 2, 1, 11, 5, 10, 3, 7, 8, 0}};
    static final int[] cheatKeys = {7, 9, 13, 15, 16};
    static boolean isCareerMode;
    static int lapCount;
    static byte[] accentColor;
    static byte[] flags;
    static byte[] dataBytes;
    static int mode;
    static int selectedIndex;
    static int[][] levelStats;
    static MusicPlayer display;
    static long timerMillis;
    static int lastIndex = -1;
    static long delayMillis;
    static boolean recordsLoaded;
    static boolean paused;
    /**
     * Starts true and is saved as byte 819 of the progress record.
     */
    static boolean enabled2 = true;
    static int animStartTick;
    static boolean inSubmenu = false;
    static int[] cursorBounds = {0, 0};
    public static final int[] SPEED_STEPS = {1, 1, 1};
    /**
     * Before scaling, each row falls in the proportion 4:3:2, for example 400, 300, 200 or 800,
     * 600, 400. Rows 1 and 2 hold the same values.
     */
    public static final int[][] colorPalettes = {{scaled(400), scaled(300), scaled(200)},
            {scaled(600), scaled(450), scaled(300)}, {scaled(600), scaled(450), scaled(300)},
            {scaled(800), scaled(600), scaled(400)}, {scaled(200), scaled(150), scaled(100)}};
    /**
     * render caps frameDelta at this value whenever the value is positive.
     */
    public static final int viewDistance = scaled(200);
    private static int radius;
    static int nextState;
    static boolean blinking;
    static boolean paused2;
    static byte[] codes;
    static String[] driverNames;
    static String currentDriverName;
    static int state2;
    /**
     * Previous state, written by setState and used by restoreState.
     */
    static int counter;
    /**
     * Return state set by setStateAt and used by restartState.
     */
    static int stage;
    static int counter2;
    /**
     * Reset to 0 on every setState and setMode call.
     */
    static int level;
    static boolean needsInit;
    static boolean dirty;
    /**
     * Raised on a state change and cleared by step after it is copied into dirty.
     */
    static boolean driverCount;
    static int coinCount;
    static int frame;
    static int frameCounter3;
    static int cursorRow2;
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
    static String infoValueA;
    static String carName;
    static int bestLapIndex = -1;
    static int currentChoice = -1;
    static int[] menuCursor;
    static boolean isReady;
    static boolean showHelp;
    static boolean[] enabled;
    static int[] itemLevels;
    static int itemWidth;
    static int itemIndex;
    static byte[] carSettings;
    static int boostLevel;
    static int bestLap2;
    static int[] heroStats;
    static StringBuffer textBuffer = new StringBuffer();
    static short[] textLayout;
    static int[][] itemTable;
    static int menuScroll;
    static int checkpointCount;
    static int[][] checkpoints;
    static boolean onStartLine;
    static boolean blink;
    static int lineOffset;
    static int baseY;
    static int cornerCount;
    static int distance;
    static int itemCountE;
    static int itemCountF;
    static boolean paused3;
    static int animFrame;
    static int flagOffset;
    static int coins;
    static int cursorX;
    static int cursorY;
    static int[][][] frameData;
    static boolean altScale;
    static boolean fastMode;
    static int[] angles;
    static int[] jumpTable;
    static int[] kinkTable;
    static int[] bestTimes;
    static int[] bestLap;
    static int[] bestDriver;
    static int[] bonusA;
    static int[] bonusB;
    static int[] bonusC;
    static int[] bonusD;
    static int bossHp;
    static int bossMaxHp;
    static int gridRow;
    static int combo;
    static int[] levelScores;
    static int[] rankOrder;
    static String[] carIdNames;
    static int[] driverOrder;
    static int[] driverBest;
    static int mapHeight;
    static int gridSlot;
    static int slotCount;
    static int chosenLevel;
    static int chosenSlot;
    static int cheatStep;
    static int currentLevelIndex;
    static boolean blinkOn;
    static boolean championshipDone;
    static int[] factors;
    static int[] multipliers;
    static int[] activeOptions;
    static boolean speedChanged;
    static boolean gearChanged;
    static boolean tyreChanged;
    static int carFrame0;
    static int carFrame1;
    static int carFrame2;
    static int cursorRow;
    static int lastSoundId;
    static int elapsed;
    static Sprite[] sprites;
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
    static int[] enemyY;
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
    static boolean compactMode;
    static int itemSpacing;
    static int cameraX;
    static int cameraDistance;
    static int cameraAngle;
    static int driftOffset;
    static int carSpeed;
    static int steerAngle;
    static int trackSegment;
    static int roll;
    static int bonusCount;
    static int bonusTimer;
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
    static byte scale;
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
    static boolean flagY;
    static boolean flagZ;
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
    static int[] objectFlags;
    static int[][] enemyTable;
    static short[][] glyphTable;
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
    static int currentSlot;
    static int chatLength;
    static int drift;
    static int rotation;
    static int lateralPos;
    static int driftFactor;
    static int chatAlpha;
    static int rotationScale;
    static Image backgroundImage2;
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
    static int targetY;
    static int smoothX;
    static int targetX;
    static int[][] spriteTable;
    static int[][] mapPoints = new int[5][2];
    static int mapOffset = 0;
    static int cheatIndex;
    static boolean cheatActive;
    static int frameCounter;
    static int[] lapTimes = new int[10];
    static int debugView;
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
    static int cameraY2;
    static int clipMin = viewY;
    static int clipEnd = viewX;
    /**
     * Copied from Layout.topY when this class initializes, not read again afterwards.
     */
    static int baseSpeed = Layout.topY;
    static int[] progressBoundsB = new int[4];
    static int clipX;
    static int clipY;
    static int countdown2;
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
     * Reset to 0 by startup and advanced once per step.
     */
    static int frameCounter2;
    static boolean[] unlockedFlags = null;
    static boolean[] loadedFlags = null;
    static int shakeAmp;
    static int shakeTime;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;
    static int defaultY = 204;
    static int cameraDistance2 = 512;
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
    static byte[] effectFrame;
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

    GameRenderer(Object paramMIDlet, Object paramObject) {
        // Both constructor arguments are passed on to GameCanvas unchanged.
        super(paramMIDlet, paramObject);
        setState(1);
        // setState(1) has just stored the old state (0) in counter; these lines overwrite counter
        // with -1, clear stage and counter2, and reset level.
        counter = -1;
        stage = -1;
        counter2 = -1;
        level = 0;
    }

    /**
     * Returns at once while GameCanvas is suspended. Otherwise it services a pending loader queue,
     * resets the clip to the full screen and then advances the timing counters.
     */
    private void render() {
        if (GameCanvas.suspended) {
            return;
        }
        if (Loader.loading && Loader.queue != null) {
            GameCanvas.serviceLoader();
        }
        setCameraClip(0, 0, screenWidth, screenHeight);
        GameCanvas.lastFrameTime = System.currentTimeMillis();
        // Caps the frame time before it is added, so a long stall advances elapsedTime by at most
        // viewDistance in one frame.
        if (viewDistance > 0 && GameCanvas.frameDelta > viewDistance) {
            GameCanvas.frameDelta = viewDistance;
        }
        GameCanvas.elapsedTime += GameCanvas.frameDelta;
        GameCanvas.frameCount++;
    }

    /**
     * Does nothing while suspended. Otherwise it moves the one-step change flag, ticks Ticker and
     * counts the step.
     */
    private static void step() {
        if (GameCanvas.suspended) {
            return;
        }
        // dirty is true only on the first step after a state change, because driverCount is
        // cleared right after being read.
        dirty = driverCount;
        driverCount = false;
        Ticker.tick();
        frameCounter2++;
    }

    /**
     * Saves the current state in counter before switching, clears level and raises needsInit and
     * driverCount. It then notifies GameCanvas through onStateChange.
     */
    private static void setState(int newState) {
        counter = state2;
        state2 = newState;
        level = 0;
        needsInit = true;
        driverCount = true;
        GameCanvas.onStateChange();
    }

    /**
     * Changes state like setState, but counter keeps its old value and GameCanvas.onStateChange is
     * not called.
     */
    private static void setMode(int newState) {
        state2 = newState;
        level = 0;
        needsInit = true;
        driverCount = true;
    }

    private static void setStateAt(int newState, int returnState) {
        setState(newState);
        // stage is written after setState, so a later restartState returns to returnState and not
        // to the state that was left.
        stage = returnState;
    }

    private static void restartState() {
        setState(stage);
    }

    /**
     * setState overwrites counter each time, so repeated calls alternate between two states. From
     * state 3, setState(5) gives counter 3; restoreState then gives state 3 with counter 5, and a
     * second restoreState returns to 5.
     */
    private static void restoreState() {
        setState(counter);
    }

    private static void startup() throws Exception {
        new StringBuffer().append("Game_startup: Running on ").append(System.getProperty("microedition.platform"));
        // Arrays of fixed size; drawText and drawTextStyled index actionWidgets by font, so valid
        // fonts are 0 to 2.
        sprites = new Sprite[43];
        otherLayers = new Sprite[29];
        actionWidgets = new Sprite[3];
        lineBuffer = new int[40000];
        // TextMetrics receives the same array, so text work and drawSpan share one block of
        // memory.
        TextMetrics.buffer = lineBuffer;
        carSettings = new byte[3];
        selectedIndex = -1;
        menuCursor = new int[10];
        enabled = new boolean[10];
        itemLevels = new int[10];
        isReady = true;
        GameCanvas.loadPackage("/0");
        Ticker.init(18);
        showHelp = false;
        fastMode = false;
        // All three car settings and the cheat progress start at zero on every startup.
        carSettings[1] = 0;
        carSettings[0] = 0;
        carSettings[2] = 0;
        altScale = false;
        cheatIndex = 0;
        cheatActive = false;
        // 27 entries are 9 rows of 3, matching saveState's index of row * 3 + col.
        angles = new int[27];
        jumpTable = new int[27];
        kinkTable = new int[27];
        bestTimes = new int[27];
        bestLap = new int[9];
        bestDriver = new int[9];
        bonusA = new int[3];
        bonusB = new int[3];
        bonusC = new int[3];
        bonusD = new int[3];
        accentColor = new byte[3];
        flags = new byte[9];
        dataBytes = new byte[3];
        // levelScores, driverOrder and rankOrder hold 22 entries each and are saved that way;
        // driverBest has 23 and is not part of the record.
        levelScores = new int[22];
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
        frameCounter2 = 0;
    }

    /**
     * startup must have allocated the three arrays first. true turns every entry on. false leaves
     * only the first two entries of accentColor and dataBytes on and only flags 0 and 1 on; every
     * other entry is set to 0.
     */
    private static void resetFlags(boolean reset) {
        if (reset) {
            for (int i = 0; i < accentColor.length; i++) {
                accentColor[i] = 1;
            }
            for (int i = 0; i < flags.length; i++) {
                flags[i] = 1;
            }
            for (int i = 0; i < dataBytes.length; i++) {
                dataBytes[i] = 1;
            }
        } else {
            accentColor[1] = 1;
            accentColor[0] = 1;
            accentColor[2] = 0;
            flags[0] = 1;
            flags[1] = 1;
            flags[8] = 0;
            flags[3] = 0;
            flags[5] = 0;
            flags[2] = 0;
            flags[6] = 0;
            flags[4] = 0;
            flags[7] = 0;
            dataBytes[0] = 1;
            dataBytes[1] = 1;
            dataBytes[2] = 0;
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
        int bottom;
        int height;
        if ((height = (bottom = GameCanvas.max(bottomRight, bottomLeft) > screenHeight ? screenHeight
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
                    texY = GameCanvas.fixedMul(texYStep, -topEdge);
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
                    if (row > 0) {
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
        actionWidgets[font].sheet.drawLine(GameCanvas.graphics, text, x, y, anchor);
    }

    /**
     * Returns the measured height, which TextMetrics holds after measure. measureTextWidth reads
     * the width from the same stored result.
     */
    private static int measureText(String text, int font) {
        actionWidgets[font].sheet.measure(text);
        return TextMetrics.lastHeight();
    }

    private static int measureTextWidth(String text, int font) {
        actionWidgets[font].sheet.measure(text);
        return TextMetrics.lastWidth();
    }

    // Packs progress into a 900-byte record stored as "F1".
    private static void saveState() throws Exception {
        byte[] data;
        (data = new byte[900])[0] = 6;
        // The byte casts keep only the low 8 bits, so a value of 300 would be saved as 44; this
        // also applies to boostLevel and mode.
        data[1] = (byte) cursorRow2;
        data[2] = (byte) (blinking ? 1 : 0);
        data[3] = (byte) (paused2 ? 1 : 0);
        data[818] = (byte) (altScale ? 1 : 0);
        data[817] = (byte) boostLevel;
        data[819] = (byte) (enabled2 ? 1 : 0);
        // One 4-byte scratch array is reused: writeInt fills it and copyBytes places those 4 bytes
        // at each offset.
        byte[] buffer = new byte[4];
        // Each row writes bestLap at 436 to 471, bestDriver at 472 to 507 and flags at 874 to 882.
        for (int row = 0; row < 9; row++) {
            writeInt(buffer, bestLap[row]);
            GameCanvas.copyBytes(buffer, 0, data, 436 + row * 4, 4);
            writeInt(buffer, bestDriver[row]);
            GameCanvas.copyBytes(buffer, 0, data, 472 + row * 4, 4);
            data[874 + row] = flags[row];
            for (int col = 0; col < 3; col++) {
                // The 27-entry tables go to angles at 4, jumpTable at 112, kinkTable at 220 and
                // bestTimes at 328, each 108 bytes long. Row 2, column 1 gives index 7, which is
                // stored at bytes 32 to 35 of the angles area.
                int index = row * 3 + col;
                writeInt(buffer, angles[index]);
                GameCanvas.copyBytes(buffer, 0, data, 4 + index * 4, 4);
                writeInt(buffer, jumpTable[index]);
                GameCanvas.copyBytes(buffer, 0, data, 112 + index * 4, 4);
                writeInt(buffer, kinkTable[index]);
                GameCanvas.copyBytes(buffer, 0, data, 220 + index * 4, 4);
                writeInt(buffer, bestTimes[index]);
                GameCanvas.copyBytes(buffer, 0, data, 328 + index * 4, 4);
            }
        }
        // mode fills the single byte between the flags (874 to 882) and bossHp (884).
        data[883] = (byte) mode;
        // bonusB takes 820 to 831, bonusC 832 to 843, bonusD 844 to 855 and bonusA 856 to 867;
        // accentColor and dataBytes follow at 868 and 871.
        for (int row = 0; row < 3; row++) {
            writeInt(buffer, bonusA[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 856, 4);
            writeInt(buffer, bonusB[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 820, 4);
            writeInt(buffer, bonusC[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 832, 4);
            writeInt(buffer, bonusD[row]);
            GameCanvas.copyBytes(buffer, 0, data, row * 4 + 844, 4);
        }
        // chosenLevel and chosenSlot fill 508 to 515, and bytes 516 to 519 stay zero. bossHp,
        // bossMaxHp, gridRow and combo fill 884 to 899, which ends exactly at the record's 900
        // bytes.
        writeInt(buffer, chosenLevel);
        GameCanvas.copyBytes(buffer, 0, data, 508, 4);
        writeInt(buffer, chosenSlot);
        GameCanvas.copyBytes(buffer, 0, data, 512, 4);
        writeInt(buffer, bossHp);
        GameCanvas.copyBytes(buffer, 0, data, 884, 4);
        writeInt(buffer, bossMaxHp);
        GameCanvas.copyBytes(buffer, 0, data, 888, 4);
        writeInt(buffer, gridRow);
        GameCanvas.copyBytes(buffer, 0, data, 892, 4);
        writeInt(buffer, combo);
        GameCanvas.copyBytes(buffer, 0, data, 896, 4);
        // levelScores takes 520 to 607, driverOrder 608 to 695 and rankOrder 696 to 783.
        for (int row = 0; row < 22; row++) {
            writeInt(buffer, levelScores[row]);
            GameCanvas.copyBytes(buffer, 0, data, 520 + row * 4, 4);
            writeInt(buffer, driverOrder[row]);
            GameCanvas.copyBytes(buffer, 0, data, 608 + row * 4, 4);
            writeInt(buffer, rankOrder[row]);
            GameCanvas.copyBytes(buffer, 0, data, 696 + row * 4, 4);
        }
        // 784 to 815 hold cheatStep, currentLevelIndex, the three factors and the three
        // multipliers. factors and multipliers are not allocated in startup, so they must exist
        // before saving. Byte 816 stays zero.
        writeInt(buffer, cheatStep);
        GameCanvas.copyBytes(buffer, 0, data, 784, 4);
        writeInt(buffer, currentLevelIndex);
        GameCanvas.copyBytes(buffer, 0, data, 788, 4);
        writeInt(buffer, factors[0]);
        GameCanvas.copyBytes(buffer, 0, data, 792, 4);
        writeInt(buffer, factors[1]);
        GameCanvas.copyBytes(buffer, 0, data, 796, 4);
        writeInt(buffer, factors[2]);
        GameCanvas.copyBytes(buffer, 0, data, 800, 4);
        GameCanvas.copyBytes(accentColor, 0, data, 868, 3);
        GameCanvas.copyBytes(dataBytes, 0, data, 871, 3);
        writeInt(buffer, multipliers[0]);
        GameCanvas.copyBytes(buffer, 0, data, 804, 4);
        writeInt(buffer, multipliers[1]);
        GameCanvas.copyBytes(buffer, 0, data, 808, 4);
        writeInt(buffer, multipliers[2]);
        GameCanvas.copyBytes(buffer, 0, data, 812, 4);
        // The whole record is written in one call, after every field has been placed.
        GameCanvas.writeRecord("F1", data);
    }
}
