/*
 * Drives a staged loading sequence for a game screen. Each runStep call performs one step chosen
 * by the shared state counter, opening and closing resource packs around the images, sprite
 * models, texts and sounds it stores in static fields. Later steps rely on earlier ones: steps 27
 * and 28 set frames on models loaded in steps 9 and 11, so the counter must advance in order from
 * 1. Text setup combines two packs: buildTexts copies chosen messages into cachedTexts, then
 * fillMissingTexts fills every empty slot from the pack opened by loadResource. unloadAll drops
 * most of what the sequence loaded and resets the flags.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameRenderer extends GameCanvas {
    static int[] bufferIndex = null;
    static byte[] flags;
    static byte[] dataBytes;
    static int selectedIndex;
    static int[][] levelStats;
    static int lastIndex = -1;
    static long countdown;
    static boolean loaded;
    static boolean paused;
    private static int inputValue;
    static byte[] codes;
    static String currentDriverName;
    static int counter;
    static int stage;
    static boolean driverCount;
    static int frame;
    static int frameCounter3;
    static int cursorRow2;
    static Image logoImage;
    static Image iconImage;
    static Image tempImage;
    static Image bannerTile;
    static Image gradientImage;
    static int[] gradientPixels;
    static Image backdrop;
    static String infoTextA;
    static String infoTextB;
    static String infoValueA;
    /**
     * -1 means nothing has been picked yet. Step 1 stores a random sheet index here, and each new
     * pick must differ from this value and from currentChoice.
     */
    static int bestLapIndex = -1;
    static int currentChoice = -1;
    static int boostLevel;
    static int[] heroStats;
    static StringBuffer textBuffer = new StringBuffer();
    static int itemCountE;
    static int itemCountF;
    static int animFrame;
    static int flagOffset;
    static int coins;
    static int cursorX;
    static int cursorY;
    static int[][][] frameData;
    static String[] carIdNames;
    /**
     * Indexed by the model id passed to loadCarModel, so layers[41] and layers[36] only hold
     * models after steps 9 and 11 have run.
     */
    static Sprite[] layers;
    static Sprite[] otherLayers;
    static Image tempBanner;
    /**
     * Three slots used by steps 17 to 19. In the release methods a slot is nulled and memory is
     * freed before its replacement sprite loads.
     */
    static Sprite[] actionWidgets;
    /**
     * Current runStep step. Values with no case, such as 10 and 15, only advance the counter, and
     * 29 is the final step.
     */
    static int state;
    /**
     * Row counter for step 4. Step 3 resets it, and it counts the 12 rows of levelStats loaded one
     * per call.
     */
    static int subIndex;
    /**
     * Holds 93 text slots. buildTexts fills some of them and fillMissingTexts fills every slot
     * left null.
     */
    static String[] cachedTexts;
    static String version;
    static int fogColor;

    // Runs one loading step per call; returns true once all steps are done.
    private static boolean runStep() throws Exception {
        GameCanvas.freeMemory();
        switch (state) {
            case 1: {
                cachedTexts = new String[93];
                buildTexts();
                loadResource();
                fillMissingTexts();
                int choice;
                // Keeps drawing until the index differs from both bestLapIndex and currentChoice.
                // At least one other sheet index must exist, or the loop never ends.
                for (choice = GameCanvas.randomInt(0, ScreenLayout.sheetIds.length); choice == bestLapIndex || choice == currentChoice; choice = GameCanvas.randomInt(0, ScreenLayout.sheetIds.length)) {}
                bestLapIndex = choice;
                infoValueA = GameCanvas.getText(ScreenLayout.sheetIds[bestLapIndex]);
                infoTextA = GameCanvas.getText(237);
                infoTextB = GameCanvas.getText(147);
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
                iconImage = loadImage(19);
                backdrop = loadImage(24);
                break;
            case 7:
                for (int i = 0; i < 9; i++) {
                    loadFrames(i);
                }
                break;
            case 8:
                GameCanvas.openPack("/6");
                break;
            case 9:
                loadCarModel(41, true);
                break;
            case 11:
                loadCarModel(36, false);
                break;
            case 12:
                loadCarModel(20, true);
                break;
            case 13:
                loadCarModel(19, true);
                // Only at stage 34 is model 5 built from a "/7" image. For that, "/6" is closed
                // and "/7" opened, so step 14 then closes "/7" rather than "/6". The backdrop is
                // reloaded only if it is missing.
                if (stage == 34) {
                    layers[5] = loadModel(5, false, 0, -1);
                    GameCanvas.closePack();
                    GameCanvas.openPack("/7");
                    tempBanner = loadImage(15);
                    layers[5].buildImages(tempBanner);
                    // Clears the field once the layer is built, so it holds no image reference
                    // between steps.
                    tempBanner = null;
                    if (backdrop == null) {
                        backdrop = loadImage(24);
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
                updateWidget(0, 2);
                updateWidget(0, 4);
                updateWidget(0, 3);
                updateWidget(0, 5);
                updateWidget(0, 1);
                updateWidget(0, 0);
                break;
            case 18:
                // Drops and reloads slot 1's sprite before its modules are prepared below.
                releaseWidget1();
                updateWidget(1, 1);
                updateWidget(1, 0);
                updateWidget(1, 2);
                updateWidget(1, 3);
                updateWidget(1, 4);
                break;
            case 19:
                releaseWidget2();
                updateWidget(2, 0);
                break;
            case 20:
                GameCanvas.closePack();
                break;
            case 21:
                GameCanvas.openPack("/6");
                loadCarModel(42, false);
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
                GameCanvas.freeMemory();
                break;
            case 23:
                SoundEngine.loadTrack("/5", 9);
                SoundEngine.loadTrack("/5", 13);
                SoundEngine.loadTrack("/5", 14);
                // Java evaluates arguments left to right, so entrySize is read after readEntry(14)
                // has run.
                SoundEngine.queueLoad(GameCanvas.readEntry(14), GameCanvas.entrySize, 17);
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
                infoTextB = GameCanvas.getText(147);
                break;
            case 26:
                heroStats = new int[4];
                break;
            case 27:
                for (int index = 0; index < 3; index++) {
                    // bonusTable rows are 13 ints long, and column 2 of each of the first three
                    // rows becomes a frame for frame set 0 of layers[41].
                    int bonus = Config.bonusTable[index * 13 + 2];
                    layers[41].setFrames(0, bonus);
                }
                break;
            case 28:
                for (int index = 0; index < 9; index++) {
                    int value = Config.unitStats[index * 9 + 4];
                    int flag = 0;
                    // Units whose flags byte is 0 use frame set 1, the others set 0. The frame
                    // value is column 4 of each 9-int unitStats row.
                    if (flags[index] == 0) {
                        flag = 1;
                    }
                    layers[36].setFrames(flag, value);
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
        GameCanvas.loadTextPack(currentDriverName, 0);
        GameCanvas.closePack();
    }

    private static void buildLabels(boolean stripPrefix) {
        carIdNames = new String[23];
        // Each enemyTable row is 9 ints long, and column 0 is a message id. Slot 22 takes
        // bonusTable[26], which is column 0 of row 2 of the 13-int rows.
        for (int index = 0; index < 22; index++) {
            carIdNames[index] = GameCanvas.getText(Config.enemyTable[index * 9 + 0]);
            int dot;
            // 46 is '.'. With stripPrefix, "X.Y" becomes "Y", and names without a dot stay whole.
            if (stripPrefix && (dot = carIdNames[index].indexOf(46)) >= 0) {
                carIdNames[index] = carIdNames[index].substring(dot + 1);
            }
        }
        for (int index = 0; index < 1; index++) {
            carIdNames[22] = GameCanvas.getText(Config.bonusTable[26]);
            int dot;
            if (stripPrefix && (dot = carIdNames[22].indexOf(46)) >= 0) {
                carIdNames[22] = carIdNames[22].substring(dot + 1);
            }
        }
    }

    private static void buildTexts() {
        byte code;
        // Uses the selected row's code only when it equals 2; otherwise it falls back to codes[0].
        if ((code = codes[cursorRow2]) != 2) {
            code = codes[0];
        }
        GameCanvas.loadTextPack(new StringBuffer().append("/").append(GameCanvas.packName(code)).toString(), 0);
        // Slot n always gets message n+25, so slot 8 gets 33. Skipped slots stay null for
        // fillMissingTexts.
        cachedTexts[8] = GameCanvas.getText(33);
        cachedTexts[9] = GameCanvas.getText(34);
        cachedTexts[11] = GameCanvas.getText(36);
        cachedTexts[13] = GameCanvas.getText(38);
        cachedTexts[15] = GameCanvas.getText(40);
        for (int index = 0; index < 5; index++) {
            cachedTexts[17 + index] = GameCanvas.getText(42 + index);
        }
        for (int index = 0; index < 3; index++) {
            cachedTexts[23 + index] = GameCanvas.getText(48 + index);
        }
        cachedTexts[27] = GameCanvas.getText(52);
        cachedTexts[28] = GameCanvas.getText(53);
        cachedTexts[30] = GameCanvas.getText(55);
        cachedTexts[32] = GameCanvas.getText(57);
        cachedTexts[34] = GameCanvas.getText(59);
        cachedTexts[32] = GameCanvas.getText(57);
        cachedTexts[34] = GameCanvas.getText(59);
        cachedTexts[36] = GameCanvas.getText(61);
        cachedTexts[38] = GameCanvas.getText(63);
        cachedTexts[40] = GameCanvas.getText(65);
        for (int index = 0; index < 20; index++) {
            cachedTexts[42 + index] = GameCanvas.getText(67 + index);
        }
        cachedTexts[63] = GameCanvas.getText(88);
        for (int index = 0; index < 28; index++) {
            cachedTexts[65 + index] = GameCanvas.getText(90 + index);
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
                        textBuffer.append(GameCanvas.getText(msgId));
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
                        cachedTexts[index] = GameCanvas.getText(msgId);
                        break;
                }
            }
            msgId++;
        }
    }

    private static void releaseWidget0() throws Exception {
        actionWidgets[0] = null;
        GameCanvas.freeMemory();
        loadSprite(3, 0);
    }

    private static void releaseWidget1() throws Exception {
        actionWidgets[1] = null;
        GameCanvas.freeMemory();
        loadSprite(4, 1);
    }

    private static void releaseWidget2() throws Exception {
        actionWidgets[2] = null;
        GameCanvas.freeMemory();
        loadSprite(5, 2);
    }

    /**
     * The slot must already hold a sprite. The module is loaded first and then its cache is built
     * for that same module.
     */
    private static void updateWidget(int widget, int frame) {
        actionWidgets[widget].sheet.loadModule(frame);
        actionWidgets[widget].sheet.buildCache(frame, 0, -1, -1);
    }

    private static void unloadAll() throws Exception {
        // Models 35 and 36 stay loaded; every other id from 0 to 42 is cleared.
        for (int index = 0; index < 43; index++) {
            if (index != 36 && index != 35) {
                clearCarModel(index);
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
        frameData = (int[][][]) null;
        GameCanvas.releaseTexts();
        version = null;
        backdrop = null;
        logoImage = null;
        iconImage = null;
        levelStats = (int[][]) null;
        heroStats = null;
        gradientImage = null;
        carIdNames = null;
        cachedTexts = null;
        // Resets the flags and timer so a later load starts from a clean status.
        loaded = false;
        paused = false;
        countdown = 0L;
        GameCanvas.freeMemory();
    }
}
