/*
 * Loads a race in steps and tears it down again. advanceState is called repeatedly and runs one
 * step per call, chosen by the static state counter, and returns true once the final step has run.
 * Steps share static fields and often open a resource pack in one step and close it in a later
 * one, so they must run in order. Some steps decrement state so that the same step repeats while
 * subIndex walks a list. releaseResources nulls the same fields and unloads the sounds, while
 * shake and updateShake drive a decaying, alternating camera offset with optional vibration and
 * sound.
 */
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameCanvas {
    static int[] pixelBuffer = null;
    static boolean isCareerMode;
    static byte[] dataBytes;
    static MusicPlayer display;
    /**
     * Music track picked on the previous load; -1 matches no track, so the first pick is always
     * accepted, and releaseResources keeps it so the next load avoids the same track.
     */
    static int lastIndex = -1;
    /**
     * When false, shake still moves the camera but skips GameCanvas.vibrate.
     */
    static boolean enabled2 = true;
    static int nextState;
    static String currentDriverName;
    static int stage;
    static int counter2;
    static boolean dirty;
    static int coinCount;
    static int frame;
    static int frameCounter3;
    static int cursorRow2;
    static int countdown3;
    /**
     * Index 0 selects the player's bonusTable row (step 11) and index 1 selects the career car
     * index (step 3).
     */
    static byte[] carSettings;
    static int boostLevel;
    static int bestLap2;
    static int[] heroStats;
    static int[][] itemTable;
    static int menuScroll;
    static int cornerCount;
    static int itemCountE;
    static int flagOffset;
    static int coins;
    /**
     * When true, shake also plays a sound through display.playChannel2.
     */
    static boolean fastMode;
    static int bossHp;
    static int bossMaxHp;
    static int gridRow;
    static int combo;
    static String[] carIdNames;
    static int mapHeight;
    static int chosenLevel;
    static int chosenSlot;
    static int cheatStep;
    static int currentLevelIndex;
    static Sprite[] layers;
    static Image tempBanner;
    static Image modeImage;
    static Image footerImage;
    static int[][][] frameBounds;
    static Image[][][] tileImages;
    static int[][] animFrames;
    static int[] enemyX;
    static int[] enemyY;
    static Sprite hudLayer;
    /**
     * Current loading step for advanceState; steps that repeat decrement it before the shared
     * increment at the end.
     */
    static int state;
    /**
     * Cursor shared by the repeating steps (6, 7, 14, 27); each step that starts a walk resets it
     * to 0 first.
     */
    static int subIndex;
    static int carType;
    /**
     * Race settings read by index: 8 is a percent threshold for debugView, and pairs 0/1, 9/10,
     * 11/12, 13/14 and 15/16 give the variant-0 and variant-1 values chosen in step 5.
     */
    static int[] config;
    static int[] gradientBuffer;
    static Image[] frames;
    static int borderColor;
    static int fogColor;
    static Image[][] frameSets;
    static int fadeColor;
    /**
     * Divisor applied to glyph image widths in step 8, so it must be nonzero before that step
     * runs.
     */
    static byte scale;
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
    static int[][] enemyTable;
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
    static int currentSlot;
    static Image backgroundImage2;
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
    /**
     * Loading variant, 0 or 1, rolled in step 3; it picks config entries in step 5 and gates the
     * mode image (steps 9 and 17) and initSprites (step 30).
     */
    static int debugView;
    static String errorText;
    /**
     * Sized 43 and 29 in step 1; step 14 loads one car model for each true entry of unlockedFlags
     * and steps 27–28 handle each true entry of loadedFlags, after which steps 31 and 29 null
     * them.
     */
    static boolean[] unlockedFlags = null;
    static boolean[] loadedFlags = null;
    /**
     * shakeTime counts down from shakeAmp, so the ratio shakeTime/shakeAmp gives the fraction of
     * the shake left, and shakeSign flips on every update.
     */
    static int shakeAmp;
    static int shakeTime;
    static int shakeDx;
    static int shakeDy;
    static int shakeSign;
    static int shakeDuration;

    // Runs one loading step; returns true once the last step has been done
    private static boolean advanceState() throws Exception {
        // Reclaims memory dropped by the previous step before this step allocates.
        GameCanvas.collectGarbage();
        // Any state outside 1–32 only advances; state 32 returns without incrementing, so a
        // further call would run unloadStage again.
        switch (state) {
        case 1:
            saveState();

            unlockedFlags = new boolean[43];

            loadedFlags = new boolean[29];

            loadResource();

            buildLabels(true);

            GameCanvas.openPack(currentDriverName, 1);
            GameCanvas.closePack();
            break;
        case 2: {
            display = new MusicPlayer();

            SoundBank.load("/5", 10);
            SoundBank.load("/5", 15);
            SoundBank.load("/5", 16);
            SoundBank.load("/5", 13);
            SoundBank.load("/5", 14);

            SoundBank.prepare(GameCanvas.readData(14), GameCanvas.dataLength, 17);

            SoundBank.prepare(1, 15, 7);
            SoundBank.prepare(1, 16, 7);
            SoundBank.prepare(1, 13, 7);
            SoundBank.prepare(1, 14, 7);
            SoundBank.prepare(1, 17, 0);

            // Pick a music track other than the one picked last time
            int pick = GameData.musicTracks[GameCanvas.random(0, GameData.musicTrackCount)];

            while (pick == lastIndex) {
                pick = GameData.musicTracks[GameCanvas.random(0, GameData.musicTrackCount)];
            }

            lastIndex = pick;

            // Called after the five effect sounds have been loaded from "/5"; the pack is closed
            // only after this track loads too.
            SoundBank.load("/5", lastIndex);
            SoundBank.prepare(0, lastIndex, 7);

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

            heroStats = new int[4];
            itemTable = new int[25][3];

            markVisited(20);

            break;
        }
        case 3: {
            int carIndex;
            if (isCareerMode) {
                carIndex = carSettings[1];
            } else {
                // Non-career races read column 3 of the 9-wide raceTable row cheatStep; for
                // example, cheatStep 2 reads entry 21.
                carIndex = GameData.raceTable[cheatStep * 9 + 3];
            }

            loadTrack2(carIndex);
            // A roll below config[8] selects variant 1; with config[8] = 30, a roll of 29 gives 1
            // and a roll of 30 gives 0.
            debugView = GameCanvas.random(0, 100) < config[8] ? 1
                    : 0;
            break;
        }
        case 4:
            GameCanvas.openPack("/4");

            releaseWidget0();

            updateWidget(0, 0);
            updateWidget(0, 1);
            updateWidget(0, 3);

            releaseWidget1();
            updateWidget(1, 3);
            updateWidget(1, 2);

            GameCanvas.closePack();
            break;
        case 5:
            // Pack "/7" stays open through steps 6 to 8 and is closed in step 9, because loadImage
            // and loadFrames2 read from it.
            GameCanvas.openPack("/7");
            if (debugView == 0) {
                backgroundImage2 = loadImage(config[0]);

                frameStep = config[9];

                borderColor = config[11];
                fogColor = config[13];

                menuScroll = config[15];

            } else {
                backgroundImage2 = loadImage(config[1]);
                frameStep = config[10];

                borderColor = config[12];
                fogColor = config[14];

                menuScroll = config[16];
            }

            layers[currentSlot].sheet.setPalette(debugView);
            layers[currentSlot].sheet.mapColors(debugView, 0, -1, -1);

            imageHeight = backgroundImage2.getHeight();
            imageWidth = backgroundImage2.getWidth();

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
            frames[subIndex] = loadImage(config[2 + subIndex]);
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
            loadFrames2(subIndex++);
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

            if (debugView == 1) {
                // Only variant 1 loads modeImage; step 17 checks the same flag before it uses the
                // image.
                modeImage = loadImage(17);
            }

            footerImage = loadImage(16);

            GameCanvas.closePack();
            break;

        case 10:
            updateItems(false);
            break;
        case 11: {
            player = new Racer(0);

            int indexOf;
            // Keeps the text after the first '.', so "3.Max" becomes "Max", and a name without a
            // dot is used whole.
            if ((indexOf = currentCarName.indexOf('.')) >= 0) {
                player.name = currentCarName.substring(indexOf + 1);
            } else {
                player.name = currentCarName;
            }

            GameCanvas.openPack("/2");

            // bonusTable rows are 13 wide and tileOffsets rows are 6 wide; car model 11 selects
            // the alternate layer set throughout the later steps.
            player.carModel = GameData.bonusTable[carSettings[0] * 13 + 1];
            loadCarData(GameData.tileOffsets[player.carModel * 6 + 0], player);

            if (player.carModel == 11) {
                labelLayer = 9;
            } else {
                labelLayer = 8;
            }

            startMode = 0;

            initActors();

            initEffects();

            GameCanvas.collectGarbage();
            break;
        }
        case 12:
            markVisited(0);

            if (player.carModel == 11) {
                markVisited(9);
                markVisited(15);
                markVisited(2);
                markVisited(11);
                markVisited(4);
                break;
            }
            markVisited(8);
            markVisited(14);
            markVisited(1);
            markVisited(10);
            markVisited(3);
            markVisited(12);
            markVisited(13);
            break;

        case 13:
            markVisited(34);
            markVisited(17);
            markVisited(18);
            markVisited(40);

            subIndex = 0;
            // Pack "/6" is closed by step 14 only after its scan passes the last flag.
            GameCanvas.openPack("/6");
            break;

        case 14:
            // Skips the false flags so that each call loads exactly one car model and then repeats
            // the step; the pack is closed when the scan reaches 43.
            while (subIndex < 43 && !unlockedFlags[subIndex]) {
                ++subIndex;
            }

            if (subIndex < 43) {
                loadCarModel(subIndex, false);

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
            int[] pixelsA = (int[]) layers[slotA].sheet.getPixels(0);
            for (int px = 0; px < pixelsA.length; ++px) {
                // A nonzero alpha byte marks a visible pixel. Because & binds tighter than |, the
                // result keeps fadeColor's RGB under alpha 0x66; for example, fadeColor 0x123456
                // gives 0x66123456.
                if ((pixelsA[px] & ~0xffffff) != 0) {
                    pixelsA[px] = 0x66000000 | fadeColor & 0xffffff;
                }
            }

            // The pixels were changed in place, so commit is needed to apply them to the sheet.
            layers[slotA].sheet.mapColors(0, 0, -1, -1);
            layers[slotA].sheet.commit();

            int[] pixelsB = (int[]) layers[slotB].sheet.getPixels(0);
            for (int px = 0; px < pixelsB.length; ++px) {
                if ((pixelsB[px] & ~0xffffff) != 0) {
                    pixelsB[px] = 0x66000000 | fadeColor & 0xffffff;
                }
            }

            layers[slotB].sheet.mapColors(0, 0, -1, -1);
            layers[slotB].sheet.commit();

            break;
        }
        case 16:
            layers[17].sheet.mapColors(0, 0, -1, -1);

            // Frames 0–5 remap entries 48–50, and frames 3–5 also remap 37–46.
            for (int i = 0; i < 6; ++i) {
                layers[17].sheet.mapColors(i, 48, 50, -1);

                if (i >= 3) {
                    layers[17].sheet.mapColors(i, 37, 46, -1);
                }
            }

            layers[17].sheet.commit();

            layers[40].sheet.mapColors(0, 0, -1, -1);
            layers[40].sheet.commit();

            break;

        case 17:
            // Sprites are built from the images loaded in step 9, and each image reference is then
            // nulled so the garbage collection below can reclaim it.
            layers[5] = createSprite(5, false, 0, -1);
            layers[5].buildImages(tempBanner);
            tempBanner = null;

            if (debugView == 1) {
                layers[6] = createSprite(6, false, 0, -1);
                layers[6].buildImages(modeImage);
                modeImage = null;
            }

            layers[7] = createSprite(7, false, 0, -1);
            layers[7].buildImages(footerImage);
            footerImage = null;

            // Racer reads these shared statics for its skid and effect drawing; releaseResources
            // clears them again.
            Racer.skidImages = layers[7];

            GameCanvas.collectGarbage();

            hudLayer = layers[17];
            Racer.effectImages = layers[0];

            break;

        case 18: {
            int index = 0;

            // animFrames and frameBounds need room for 95 leading entries, one per glyphTable row
            // and 45 more; for example, 20 rows gives 160.
            nextState = 95 + glyphTable.length;

            animFrames = new int[95 + glyphTable.length + 45][];

            frameBounds = new int[95 + glyphTable.length + 45][][];

            break;
        }
        case 19:
            layers[18].sheet.mapColors(2, 0, -1, -1);
            layers[18].sheet.mapColors(0, 0, 3, -1);
            layers[18].sheet.mapColors(1, 0, 3, -1);

            break;

        case 20:
            drawLayer(54, 5, 0);
            drawLayer(55, 5, 1);
            drawLayer(56, 5, 2);
            drawLayer(57, 5, 3);
            drawLayer(58, 5, 4);
            drawLayer(59, 5, 67);

            break;

        case 21:
            loadTrack3();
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
                // Each tileOffsets row holds a palette id in column 1 and four tile ids in columns
                // 2–5; columns 2 and 3 draw into the front layer and columns 4 and 5 into the mid
                // layer.
                int tileId = GameData.tileOffsets[idx * 6 + 1];

                layers[frontLayer].sheet.setPalette(tileId);

                int cornerX;
                drawLayer(cornerX = GameData.tileOffsets[idx * 6 + 2], frontLayer, 5);

                int cornerY;
                drawLayer(cornerY = GameData.tileOffsets[idx * 6 + 3], frontLayer, 0);

                layers[midLayer].sheet.setPalette(tileId);

                int tileX;
                drawLayer(tileX = GameData.tileOffsets[idx * 6 + 4], midLayer, 1);

                int tileY;
                drawLayer(tileY = GameData.tileOffsets[idx * 6 + 5], midLayer, 2);
            }

            drawLayer(44, backLayer, 11);
            drawLayer(45, backLayer, 1);

            drawLayer(46, sideLayer, 5);
            drawLayer(47, sideLayer, 0);

            if (player.carModel != 11) {
                drawLayer(50, 12, 5);
                drawLayer(51, 12, 0);
            }

            if (player.carModel == 11) {
                drawLayer(48, 4, 1);
                drawLayer(49, 4, 2);
            } else {
                drawLayer(52, 13, 1);
                drawLayer(53, 13, 2);

                drawLayer(48, 3, 1);
                drawLayer(49, 3, 2);
            }

            // The car model's source layers are cleared after their tiles have been drawn.
            if (player.carModel == 11) {
                clearCarModel(9);
                clearCarModel(11);
            } else {
                clearCarModel(8);
                clearCarModel(10);
                clearCarModel(13);
            }

            for (int idx = 0; idx < 6; ++idx) {
                drawLayer(60 + idx, 16, 12 + idx);
            }

            GameCanvas.collectGarbage();
            subIndex = 0;

            break;
        }
        case 24:
            updateItems(true);
            break;
        case 25:
            layers[0].sheet.mapColors(0, 0, -1, -1);
            layers[0].sheet.commit();

            if (player.carModel == 11) {
                clearCarModel(1);
            }

            break;
        case 26:
            subIndex = 0;
            GameCanvas.openPack("/8");
            break;

        case 27:
            // Works the same way as step 14 over the 29 loadedFlags, using pack "/8" opened in
            // step 26.
            while (subIndex < 29 && !loadedFlags[subIndex]) {
                ++subIndex;
            }

            if (subIndex < 29) {
                loadSpriteModel(subIndex, false);

                ++subIndex;
                --state;
            } else {
                subIndex = 0;
                GameCanvas.closePack();
            }
            break;

        case 28:
            // Must run before step 29 frees the sprite models and drops loadedFlags.
            for (int i = 0; i < 29; ++i) {
                if (loadedFlags[i]) {
                    renderLayer(66 + i, i, 0, true);
                }
            }

            break;
        case 29:
            for (int i = 0; i < 29; ++i) {
                clearSpriteModel(i);
            }

            loadedFlags = null;
            GameCanvas.collectGarbage();
            break;

        case 30: {
            int roll = GameCanvas.random(0, 100);

            // The roll is always made, but it is used only in variant 1.
            if (debugView == 1) {
                initSprites(roll);
            }

            break;
        }
        case 31:
            unlockedFlags = null;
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

    private static void initEffects() {
        // Fixed pool of 22 empty Racers, released in releaseResources.
        cars = new Racer[22];

        for (int i = 0; i < 22; ++i) {
            cars[i] = new Racer();
        }
    }

    private static void initActors() {
        // opponentTable rows are 9 wide, so each row yields one actor, and that actor's carType is
        // its row index.
        actors = new Racer[GameData.opponentTable.length / 9];
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = new Racer();
            actors[i].initCar(i);
            actors[i].carType = i;
        }
    }

    private static void restartGame() throws Exception {
        // Reloads car model 34 and the race layers from pack "/6" without rerunning the full step
        // sequence.
        GameCanvas.openPack("/6");
        loadCarModel(34, true);
        loadRaceLayers();
        GameCanvas.closePack();
    }

    private static void releaseResources() throws Exception {
        config = null;

        // Playback is stopped before each group of sounds is unloaded.
        SoundBank.stop();
        SoundBank.unload(10);
        SoundBank.unload(15);
        SoundBank.unload(16);
        SoundBank.unload(13);
        SoundBank.unload(14);
        SoundBank.unload(17);
        SoundBank.stop();
        SoundBank.unload(lastIndex);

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
            segmentObjects = (Racer[][]) null;
        }

        screenX = null;
        screenY = null;
        screenScale = null;
        enemyX = null;
        enemyY = null;
        heroStats = null;
        itemTable = (int[][]) null;
        backgroundImage2 = null;

        sinTable = null;
        cosTable = null;
        mapLayerA = null;
        mapLayerB = null;
        statG = null;
        shortA = null;
        shortB = null;

        clearCarModel(currentSlot);

        damageA = null;
        damageB = null;
        tileFlags = null;
        charWidths = null;

        if (glyphTable != null) {
            for (int i = 0; i < glyphTable.length; ++i) {
                glyphTable[i] = null;
            }
            glyphTable = (short[][]) null;
        }

        if (glyphCache != null) {
            for (int i = 0; i < glyphCache.length; ++i) {
                glyphCache[i] = null;
            }
            glyphCache = (short[][]) null;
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
            frameSets = (Image[][]) null;
        }

        groupSizes = null;
        if (collisionMap != null) {
            for (int i = 0; i < collisionMap.length; ++i) {
                if (collisionMap[i] != null) {
                    for (int sub = 0; sub < collisionMap[i].length; sub++) {
                        collisionMap[i][sub] = null;
                    }
                    collisionMap[i] = (short[][]) null;
                }
            }
            collisionMap = (short[][][]) null;
        }

        enemyTable = (int[][]) null;

        unloadRaceLayers();

        Racer.effectImages = null;
        Racer.skidImages = null;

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

                    frameBounds[i] = (int[][]) null;
                }
            }
            frameBounds = (int[][][]) null;
        }

        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; ++i) {
                if (tileImages[i] != null) {
                    for (int sub = 0; sub < tileImages[i].length; sub++) {
                        tileImages[i][sub] = null;
                    }

                    tileImages[i] = (Image[][]) null;
                }
            }
            tileImages = (Image[][][]) null;
        }

        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; ++i) {
                animFrames[i] = null;
            }

            animFrames = (int[][]) null;
        }

        GameCanvas.clearCache();

        // Clears every car model slot except 35.
        for (int i = 0; i < 43; ++i) {
            if (i != 35) {
                clearCarModel(i);
            }
        }

        objectScale = null;
        flagBytes = null;
        objectColors = (int[][]) null;
        Racer.exhaustPattern = (byte[][]) null;
        errorText = null;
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

        if (enabled2) {
            GameCanvas.vibrate(shakeAmp);
        }

        if (fastMode) {
            display.playChannel2();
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
}
