/*
 * Runs one frame of the game as a state machine keyed on state2: it draws, derives the frame's
 * time step, handles the global pause keys, then runs the branch for the current screen, and
 * finally counts the frame and ends it. The screens are boot and saving, incremental resource
 * loading, splash and quote screens, slot and sound choice, the main and pause menus, confirmation
 * dialogs, the race start sequence and the live race. All state lives in shared static fields that
 * persist between frames. level is a sub-step counter inside a state, needsInit marks frames that
 * must redo a screen's setup, and menuCursor holds list and yes/no selections. Screens move on
 * through setState, setStateAt and navigate.
 */
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so each state branch, helper and later frame reads and writes the same
 * values without passing objects around.
 */
public final class GameRenderer extends GameCanvas {
    /**
     * Stays null until state 4 runs with Flags.ready. It then holds 20 entries indexed by key
     * number, and state 5 reads them to choose the value tested with Flags.isSet.
     */
    static int[] bufferIndex = null;
    /**
     * Key numbers that must be pressed in exactly this order on the main menu. cheatStep indexes
     * the next expected key, and matching all five toggles cheatActive.
     */
    static final int[] cheatKeys = {7, 9, 13, 15, 16};
    static boolean isCareerMode;
    static int lapCount;
    static byte[] packedData;
    static int mode;
    static int selectedIndex;
    /**
     * Used only when soundEnabled is true. States -1 and 19 close it and set it to null, so later
     * code must check for null before using it again.
     */
    static MusicPlayer display;
    /**
     * Millisecond delay that is set to 1500 on resume and at the race start. State 36 subtracts
     * frameDelta each frame, and when the value reaches zero or below it restarts channel 0 with
     * frameCounter3 and clamps the value to 0.
     */
    static long timerMillis;
    /**
     * Starts at -1 and is passed as the track argument to SoundEngine.queueStart when timerMillis
     * expires in state 36.
     */
    static int frameCounter3 = -1;
    static boolean loaded;
    static boolean enabled2 = true;
    /**
     * Two values passed to showMessageBox at level 1002 of state 12. Element 0 is always set to 3,
     * and element 1 is picked from mode.
     */
    static int[] cursorBounds = {0, 0};
    /**
     * Evaluated once when the class initializes, through fixedToInt(200).
     */
    public static final int viewDistance = fixedToInt(200);
    private static int inputValue;
    static int stateCode;
    static boolean blinking;
    static boolean paused2;
    /**
     * Three byte codes assigned in state 1. chosenSlot indexes them, and pathSuffix turns the
     * chosen code into the current driver name.
     */
    static byte[] codes;
    /**
     * Filled at load step 8 with one string per entry of codes, so its length is always 3 after
     * loading.
     */
    static String[] driverNames;
    static String currentDriverName;
    static int state2;
    /**
     * State 6 compares this with 2 to choose the background: the splash artwork when loading
     * follows the splash, drawFirstInfo otherwise. State 19 compares it with 22.
     */
    static int previousState;
    /**
     * State 6 reads this after loading finishes. Music restarts unless it is 9 or 13, and showHelp
     * is set unless it is 9.
     */
    static int targetState;
    /**
     * The state to return to from the pause menu. It is stored before setState(21), and state 20
     * restores it.
     */
    static int lastIndex;
    /**
     * Sub-step counter for the current state. State 12 also uses the values 1001 for the quit
     * confirmation and 1002 for the message box.
     */
    static int level;
    /**
     * Set on every frame where input is pressed, and by screens that need setup. Each state tests
     * it to redraw or reset its layout, then usually clears it.
     */
    static boolean needsInit;
    static boolean dirty;
    static int markerIndex;
    static int markerCount;
    /**
     * Time step for this frame: fixedToInt(frameDelta), or fixedToInt(100) on frames where input
     * was pressed. All race timing and easing uses it.
     */
    static int countdown3;
    /**
     * Index chosen in state 8 into codes and driverNames.
     */
    static int chosenSlot;
    /**
     * Millisecond timer for timed screens. It counts up by countdown3 in state 2 and down by
     * frameDelta from 3000 in state 3 and from 6000 in state 10.
     */
    static int screenTimer;
    static Image highlightImage;
    static Image backgroundImage;
    static Image backdrop;
    /**
     * Offset of the main menu slide-in. Each setup frame multiplies it by 2/3 with integer
     * division, so for example 90 becomes 60, then 40, 26, 17 and so on, until it reaches 0.
     */
    static int slideOffset;
    static Image logoImage;
    static String infoTextA;
    static String infoTextB;
    static String infoValueA;
    static String carName;
    /**
     * A tip index that is read in state 8 and that state 7 must avoid picking. It starts at -1.
     */
    static int bestLapIndex = -1;
    /**
     * The tip index picked most recently by state 7. It starts at -1, so any index is allowed on
     * the first pick.
     */
    static int currentChoice = -1;
    /**
     * Element 0 is the row selected in a list. Element 1 is the answer in yes/no dialogs, where 1
     * means yes.
     */
    static int[] menuCursor;
    static boolean showHelp;
    /**
     * Only element 0 is used here. It asks the menu screens to move their highlight or redo the
     * slide, and drawMenuItem sets it in the pause menu.
     */
    static boolean[] enabled;
    static int itemIndex;
    static int boostLevel;
    static byte[] carSettings;
    static int trackIndex;
    static int raceTime;
    /**
     * State 10 reads element 0 as the number of wrapped lines and the element at twice that count
     * as the x extent of the last line.
     */
    static short[] textLayout;
    static int lineOffset;
    static boolean raceStarted;
    static int baseY;
    static int cornerCount;
    static int distance;
    static int itemCountD;
    static int itemCountE;
    static int itemCountF;
    /**
     * Latches true once player.lap reaches lapCount. After that lap and race timing stop and the
     * finish handling in state 36 runs. State 22 clears it.
     */
    static boolean replayMode;
    static int gridSlot;
    static int combo;
    /**
     * Finish countdown in state 36. A value of 0 means the finish has not been handled yet. It is
     * then set to Config.finishDelay and decreased by countdown3 until it reaches 0 or below.
     */
    static int coins;
    static int cursorX;
    static int cursorY;
    static boolean soundEnabled;
    static int orderIndex;
    static String[] carIdNames;
    /**
     * Result per car type: the finishing raceTime, or 0 when the race did not end normally.
     */
    static int[] driverBest;
    static int pickCount;
    static int roundCount;
    static int selectedCar;
    static int selectedTrack;
    static int raceCount;
    static boolean championshipDone;
    static int careerScore;
    static int careerRound;
    static int careerBonus;
    static int sceneIndex;
    static int bonusCount;
    static Sprite[] sprites;
    static int cursorIndex;
    static int scrollIndex;
    static int infoIndex;
    static int soundIndex;
    static int optionIndex;
    static Sprite[] fonts;
    static int loadStep;
    static int loadSubStep;
    static String[] textCache;
    static int raceIndex;
    static boolean carSettingsFlag;
    static int viewDepth;
    static int cameraDistance2;
    static int centerOffset;
    static int cameraDistance;
    static int curveOffset;
    static int steerAngle;
    static int segmentCount;
    static int drift;
    static int laneTarget;
    static int replayIndex;
    static int heading;
    static int boardIndex;
    static int startIndex;
    static int resetCount;
    static int saveCount;
    static int roadIndex;
    static int segmentTotal;
    /**
     * Indexed by segment. The start sequence multiplies the entry for the player's segment by
     * player.progress and shifts right by 10 to add it to the heading.
     */
    static int[] sinTable;
    /**
     * Indexed by segment and wrapped by segmentTotal. Entries feed the weighted curvature average
     * and the steerAngle target.
     */
    static int[] cosTable;
    static boolean gameUpdateEnabled;
    static int[] screenY;
    static int horizonOffset;
    static int rotation;
    static int lateralPos;
    static int driftFactor;
    static int rotationScale;
    static int scrollStart;
    static int skyY;
    static int skyOffset;
    static int imageWidth;
    static int imageChunk;
    private static String currentCarName;
    static Racer player;
    static Racer[] cars;
    /**
     * Milliseconds spent in the current start stage. It is reset to 0 at each stage change, which
     * is how the per-stage sounds detect the first frame of a stage.
     */
    static int raceClock;
    /**
     * Start sequence stage: 0 sets up, 1 runs the camera sweep, 2 drops the lights, 3 to 8 show
     * the light frames, and 9 starts the race.
     */
    static int raceStage;
    /**
     * Becomes true when key 5 has a positive count during the start sequence. It ends the camera
     * sweep before Config.introDuration has passed.
     */
    static boolean skipIntro;
    static int smoothY;
    static int countdownY;
    static int targetY;
    static int cameraTarget;
    static int targetX;
    static int cheatStep;
    static boolean cheatActive;
    static int frameCount;
    /**
     * Lap time per lap, indexed by player.lap. With 10 entries, lap values must stay below 10.
     */
    static int[] lapTimes = new int[10];
    static int debugView;
    /**
     * Default screen width in pixels, used for centering and full-screen fills.
     */
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewBottom;
    static int cameraY2 = Config.defaultCameraY;
    /**
     * Bit set filled during the race: 2 at the start when debugView is 1, 4 for a finish and 8 for
     * running out of fuel.
     */
    static int achievementFlags;
    static int bonusTimer;
    static int loadPhase;
    /**
     * Lower limit that the camera sweep keeps cameraDistance2 at or above. Stage 7 also resets
     * cameraDistance2 to it.
     */
    static int defaultY = 204;
    /**
     * Distance, in 1/1024 of a segment, that the camera is placed behind the player when the sweep
     * ends.
     */
    static int progressOffset = 512;
    private static int infoFrame;

    /**
     * Marked synchronized, so a frame never overlaps another synchronized method on the same
     * instance. State 8 returns early after a slot is chosen, which skips the frameCount increment
     * and endFrame for that one frame.
     */
    final synchronized void updateFrame() throws Exception {
        renderFrame();
        // On a frame with input pressed, the step is fixed at fixedToInt(100) instead of the real
        // delta, and needsInit makes the current screen redo its setup. During the live race it
        // also opens the pause menu with 36 stored as the state to resume.
        if (GameCanvas.inputPressed) {
            countdown3 = fixedToInt(100);
            needsInit = true;
            if (state2 == 36) {
                lastIndex = 36;
                setState(21);
            }
        } else {
            countdown3 = fixedToInt(GameCanvas.frameDelta);
        }
        // Only states 35 and 36 are 35 or above. There, input or key 18 mutes the music, stops
        // channel 0, remembers the state, opens the pause menu and calls exit. Every other state
        // runs updateTimer instead.
        if (state2 >= 35) {
            if (GameCanvas.inputPressed || GameCanvas.isKeyPressed(18)) {
                if (soundEnabled) {
                    display.setMuted(true);
                }
                if (soundEnabled) {
                    SoundEngine.queueStop(0);
                }
                lastIndex = state2;
                setState(21);
                GameCanvas.exit();
            }
        } else {
            updateTimer();
        }
        switch (state2) {
            // Closes the music player once and sets it to null, so later frames in this state skip
            // the close and only stop the channel and clear input.
            case -1:
                if (soundEnabled && display != null) {
                    display.close2();
                    display = null;
                }
                if (soundEnabled) {
                    SoundEngine.queueStop(0);
                }
                GameCanvas.clearInput();
                break;
            // Takes three frames: level 0 blanks the screen, level 1 saves, and the third frame
            // switches to -1.
            case 0:
                if (level == 0) {
                    GameCanvas.graphics.setColor(0);
                    GameCanvas.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    level++;
                } else if (level == 1) {
                    saveState();
                    level++;
                } else {
                    setState(-1);
                }
                break;
            // Level 0 initializes Flags. At level 1 the startup work runs, state 2 is requested,
            // and level becomes 3 and then 4 through the shared increment below.
            case 1:
                GameCanvas.graphics.setColor(0);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                if (level == 0) {
                    Flags.init(GameCanvas.instance);
                } else if (level == 1) {
                    GameCanvas.setEncoding("UTF-8");
                    codes = new byte[3];
                    codes[0] = (byte) 10;
                    codes[1] = (byte) 11;
                    codes[2] = (byte) 12;
                    startup();
                    GameCanvas.loadBundle("/6");
                    // Loads the artwork that the splash, the loading screens and the menus draw
                    // through sprites[35], so every later state depends on this entry.
                    loadCarModel(35, false);
                    sprites[35].sheet.setBounds(0, 0, -1, -1);
                    sprites[35].setFrames(1, 30);
                    sprites[35].setFrames(1, 32);
                    sprites[35].setFrames(1, 33);
                    GameCanvas.pushState();
                    GameCanvas.popState();
                    setState(2);
                    level = 3;
                }
                level++;
                break;
            // Splash with incremental loading. screenTimer grows by countdown3 every frame, and
            // after the last load step the code waits for it to become positive before moving on.
            case 2:
                if (GameCanvas.inputPressed) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                }
                if (level == 0) {
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    fillClippedRect(0, 0, screenWidth, screenHeight);
                    screenTimer = 0;
                    level++;
                }
                screenTimer += countdown3;
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                sprites[35].sheet.draw(GameCanvas.graphics, 1, 0, 0, 0);
                sprites[35].render(GameCanvas.graphics, 8, 0, 0);
                // resources are loaded one step per frame
                switch (loadStep) {
                    case 1:
                        // A failed loadTrack3 is caught. Defaults are restored and saved, and
                        // loading continues with the next step instead of stopping.
                        try {
                            loadTrack3();
                            break;
                        } catch (Exception e) {
                            resetDefaults();
                            saveState();
                            break;
                        }
                    case 2:
                        GameCanvas.loadBundlePart("/1", 0, -1);
                        break;
                    case 4:
                        loadFonts();
                        break;
                    case 6:
                        GameCanvas.loadBundle("/7");
                        break;
                    case 7:
                        backgroundImage = loadImage(20);
                        backdrop = loadImage(22);
                        break;
                    case 8:
                        driverNames = new String[3];
                        // For each of the three codes, a message is shown with its path suffix and
                        // string 9 is read back as that driver's name.
                        for (int i3 = 0; i3 < 3; i3++) {
                            GameCanvas.showMessage(pathSuffix(codes[i3]), 0);
                            driverNames[i3] = GameCanvas.getString(9);
                            GameCanvas.pushState();
                            GameCanvas.flush();
                        }
                        break;
                    case 9:
                        GameCanvas.pushState();
                        break;
                }
                // loadStep counts from 0 to 14, and steps without a case just advance. Only when
                // it has passed 13 can the branch below start the chosen driver's bundle and hand
                // over to setStateAt(6, 3).
                if (loadStep <= 13) {
                    loadStep++;
                } else if (screenTimer > 0) {
                    currentDriverName = pathSuffix(codes[chosenSlot]);
                    GameCanvas.showMessage(currentDriverName, 2);
                    GameCanvas.loadBundle("/4");
                    releaseWidget0();
                    updateWidget(0, 4);
                    GameCanvas.pushState();
                    setStateAt(6, 3);
                }
                break;
            // Shows the legal notices. Input or needsInit restarts the timer at 3000 ms. When the
            // timer runs out, the game goes to slot choice 8 the first time and to sound choice 9
            // once paused2 is set.
            case 3:
                if (GameCanvas.inputPressed || needsInit) {
                    needsInit = false;
                    screenTimer = 3000;
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                sprites[35].render(GameCanvas.graphics, 0, 0, 0);
                fonts[0].sheet.setFrame(4);
                drawTextStyled("\u00a9 2008 BRIGHTLINE GAMES. ALL RIGHTS RESERVED. BRIGHTLINE GAMES AND THE BRIGHTLINE GAMES LOGO ARE TRADEMARKS OF BRIGHTLINE GAMES IN THE US AND/OR OTHER COUNTRIES.", 0, 25, 80, 190, -1, 20, true);
                sprites[35].render(GameCanvas.graphics, 34, 0, 150);
                drawTextStyled("PRODUCED UNDER LICENSE OF FERRARI SPA. FERRARI, THE PRANCING HORSE DEVICE, ALL ASSOCIATED LOGOS AND DISTINCTIVE DESIGNS ARE PROPERTY OF FERRARI SPA. THE BODY DESIGNS OF THE FERRARI CARS ARE PROTECTED AS FERRARI PROPERTY UNDER DESIGN, TRADEMARK AND TRADE DRESS REGULATIONS.", 0, 25, 182, 190, -1, 20, true);
                if (screenTimer <= 0) {
                    if (!paused2) {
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
                    Flags.setLabel(GameCanvas.getString(127), chosenSlot);
                    navigate(0, false);
                }
                break;
            // Each key from 0 to 19 that is held sets tick1 from bufferIndex and is consumed, so
            // the highest-numbered held key wins. Keys 18 and 19 then force 25 and 26. If
            // Flags.isSet accepts the value, goBack is called.
            case 5:
                if (Flags.ready) {
                    int tick1 = 0;
                    for (int key = 0; key != bufferIndex.length; key++) {
                        if (GameCanvas.isKeyDown(key)) {
                            tick1 = bufferIndex[key];
                            GameCanvas.consumeKey(key);
                        }
                    }
                    if (GameCanvas.isKeyDown(18)) {
                        tick1 = 25;
                        GameCanvas.consumeKey(5);
                        GameCanvas.consumeKey(18);
                    } else if (GameCanvas.isKeyDown(19)) {
                        tick1 = 26;
                        GameCanvas.consumeKey(19);
                    }
                    Flags.draw(GameCanvas.graphics);
                    if (Flags.isSet(tick1)) {
                        goBack();
                    }
                }
                break;
            // Loading screen used by setStateAt. Frames where loadPhase is below 3 or equal to 3
            // only prepare: they clear the counters, draw, set the mode and unload. Later frames
            // call runStep until it returns true, then optionally start music and call
            // restartState.
            case 6:
                if (loadPhase < 3) {
                    loadStep = 0;
                    loadSubStep = 0;
                    if (previousState == 2) {
                        GameCanvas.graphics.setColor(0xFFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        sprites[35].sheet.draw(GameCanvas.graphics, 1, 0, 0, 0);
                        sprites[35].render(GameCanvas.graphics, 8, 0, 0);
                        drawProgressBar(ScreenLayout.progressBarX, 292, loadStep, 29, false);
                        break;
                    }
                    drawFirstInfo();
                    // The progress bar uses loadStep out of 29. The last argument differs only by
                    // which background was drawn: false after the splash, true otherwise.
                    drawProgressBar(ScreenLayout.progressBarX, 292, loadStep, 29, true);
                    break;
                }
                if (loadPhase == 3) {
                    setMode(6);
                    GameCanvas.pushState();
                    unloadAll();
                    if (previousState != 2) {
                        unloadStage();
                    }
                    break;
                }
                // When dirty is set, loading restarts from the first step.
                if (dirty) {
                    loadStep = 0;
                    loadSubStep = 0;
                }
                if (needsInit) {
                    if (previousState == 2) {
                        GameCanvas.graphics.setColor(0xFFFFFF);
                        fillClippedRect(0, 0, screenWidth, screenHeight);
                        sprites[35].sheet.draw(GameCanvas.graphics, 1, 0, 0, 0);
                        sprites[35].render(GameCanvas.graphics, 8, 0, 0);
                    } else {
                        drawFirstInfo();
                    }
                }
                if (previousState == 2) {
                    drawProgressBar(ScreenLayout.progressBarX, 292, loadStep, 29, false);
                } else {
                    drawProgressBar(ScreenLayout.progressBarX, 292, loadStep, 29, true);
                }
                if (runStep()) {
                    if (targetState != 9 && targetState != 13 && soundEnabled) {
                        SoundEngine.queueStop(0);
                        SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                        loaded = true;
                    }
                    if (targetState != 9) {
                        showHelp = true;
                    }
                    restartState();
                }
                break;
            // The tip is chosen at level 0, and level 1 unloads and restarts. The screen therefore
            // always lasts exactly two frames.
            case 7:
                advanceSound();
                if (level == 0) {
                    // pick a tip that differs from the current and the previous one
                    int pick = GameCanvas.randomInt(0, ScreenLayout.tipIds.length);
                    // Redraws until the pick differs from both stored indices. For example, with
                    // bestLapIndex 2 and currentChoice 5, a draw of 2 or 5 is repeated.
                    while (pick == bestLapIndex || pick == currentChoice) {
                        pick = GameCanvas.randomInt(0, ScreenLayout.tipIds.length);
                    }
                    currentChoice = pick;
                    carName = GameCanvas.getString(ScreenLayout.tipIds[currentChoice]);
                }
                if (level == 1) {
                    unloadAll();
                    restartState();
                    break;
                }
                level++;
                break;
            // Profile slot choice. On confirmation the text cache is cleared from the end, texts
            // and labels are rebuilt for the new slot, paused2 is set and saved, and the return
            // skips the rest of the frame.
            case 8: {
                if (needsInit) {
                    needsInit = false;
                    menuCursor[0] = 0;
                }
                if (showConfirm(0, driverNames.length, true, true)) {
                    chosenSlot = menuCursor[0];
                    currentDriverName = pathSuffix(codes[chosenSlot]);
                    for (int i = textCache.length - 1; i >= 0; i--) {
                        textCache[i] = null;
                    }
                    buildTexts();
                    loadResource();
                    fillMissingTexts();
                    infoValueA = GameCanvas.getString(ScreenLayout.tipIds[bestLapIndex]);
                    infoTextA = GameCanvas.getString(237);
                    infoTextB = GameCanvas.getString(147);
                    buildLabels(false);
                    paused2 = true;
                    saveState();
                    setState(9);
                    return;
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                sprites[35].sheet.draw(GameCanvas.graphics, 1, 0, 0, 0);
                sprites[35].sheet.draw(GameCanvas.graphics, 7, 0, 0, 0);
                drawIcons(2);
                fonts[1].sheet.setFrame(1);
                drawText(GameCanvas.getString(7), 1, 30, 174, 20);
                // Selector y is 200 plus half the highlight height plus the cursor times the line
                // height plus 1. With a highlight 20 high, scoreFactor 14 and cursor 2, this gives
                // 200 + 10 + 30 = 240.
                drawSelector(ScreenLayout.selectorX, 200 + (highlightImage.getHeight() >> 1) + (menuCursor[0] * (1 + fonts[0].sheet.scoreFactor)), true);
                int i = 201;
                for (int i2 = 0; i2 < driverNames.length; i2++) {
                    drawLabeledItem(driverNames[i2], null, i, 160, i2 == menuCursor[0], false);
                    // Rows advance by scoreFactor + 1, but by scoreFactor + 6 after the selected
                    // row, which leaves extra room under the highlighted entry.
                    i += i2 == menuCursor[0] ? 6 : 1;
                    i += fonts[0].sheet.scoreFactor;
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
                    fonts[1].sheet.setFrame(0);
                }
                setScrollOrigin(cursorX, 229 + (menuCursor[0] * ScreenLayout.choiceSpacing));
                enabled[0] = false;
                if (showConfirm(0, 2, true, true)) {
                    soundEnabled = menuCursor[0] == 1;
                    saveState2();
                    showHelp = true;
                    setState(10);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                sprites[35].sheet.draw(GameCanvas.graphics, 1, 0, 0, 0);
                sprites[35].sheet.draw(GameCanvas.graphics, 7, 0, 0, 0);
                fonts[1].sheet.setFrame(0);
                drawText(GameCanvas.getString(2), 1, 30, 202, 20);
                drawChoiceList(ScreenLayout.soundChoiceIds, menuCursor[0], 229);
                drawIcons(2);
                break;
            // Quote screen, shown for up to 6000 ms. Entering the screen or pressing input
            // restarts the timer and sets the master volume to 0.
            case 10: {
                if (GameCanvas.inputPressed || needsInit) {
                    needsInit = false;
                    screenTimer = 6000;
                    SoundEngine.setMasterVolume(0);
                }
                GameCanvas.graphics.setColor(0xFFFFFF);
                fillClippedRect(0, 0, screenWidth, screenHeight);
                sprites[35].render(GameCanvas.graphics, 1, 0, 0);
                drawIcons(2);
                TextFont lineFont = fonts[1].sheet;
                lineFont.setFrame(0);
                // Anchor 24 is the MIDP TOP|RIGHT combination, so the opening quote ends
                // healthRatio pixels left of the text column at x 31.
                drawText("\"", 1, 31 - lineFont.healthRatio, 177, 24);
                String quote = GameCanvas.getString(268);
                drawTextStyled(quote, 1, 31, 177, 184, -1, 20, true);
                lineFont.setText(quote);
                // closing quote goes after the last wrapped line
                int i = 31 + textLayout[textLayout[0] * 2];
                int i2 = 177 + ((textLayout[0] - 1) * (lineFont.scoreFactor + lineFont.smallMargin));
                drawText("\"", 1, i, i2, 20);
                i2 += lineFont.scoreFactor + (lineFont.smallMargin << 1);
                fonts[0].sheet.setFrame(5);
                drawText("- ENZO FERRARI", 0, 215, i2, 24);
                // Ends on timeout or confirmation. The screen saves, stops channel 0, starts track
                // 9 on it, sets loaded and opens the title screen.
                if (screenTimer <= 0 || showConfirm(0, 1, true, true)) {
                    saveState2();
                    SoundEngine.queueStop(0);
                    SoundEngine.queueStart(0, 9, 1, SoundEngine.volume, 7);
                    loaded = true;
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
                sprites[35].sheet.draw(GameCanvas.graphics, 6, 0, 0, 0);
                // The prompt is drawn only in the second half of each 2000 ms cycle, so it blinks
                // once a second. Anchor 33 is BOTTOM|HCENTER.
                if (GameCanvas.currentTime % 2000 > 1000) {
                    fonts[0].sheet.setFrame(1);
                    drawText(GameCanvas.getString(0), 0, screenWidth >> 1, ScreenLayout.pressKeyY, 33);
                }
                break;
            }
            // Main menu. The item list is the longer one when Flags.ready is true. When dirty is
            // set during setup, the menu is re-entered, the cursor is reset and the slide-in
            // restarts. enabled[0] skips the slide by zeroing it.
            case 12: {
                int[] itemIds;
                if (Flags.ready) {
                    itemIds = ScreenLayout.fullMenuIds;
                } else {
                    itemIds = ScreenLayout.menuIds;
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
                    fonts[1].sheet.setFrame(0);
                }
                toggleItem(118, true);
                sprites[35].sheet.setFrame(1);
                sprites[35].sheet.draw(GameCanvas.graphics, 33, 0, 0, 0);
                drawChoiceList(itemIds, menuCursor[0], 158);
                sprites[35].sheet.setFrame(0);
                sprites[35].sheet.draw(GameCanvas.graphics, 4, 0, 0, 0);
                sprites[35].sheet.draw(GameCanvas.graphics, 5, 0, 0, 0);
                // Quit confirmation. A yes answer goes to state 0, which blanks, saves and closes.
                // A no answer returns to the menu with the cursor on the first item.
                if (level == 1001) {
                    if (GameCanvas.inputPressed) {
                        menuCursor[1] = 0;
                    }
                    SoundEngine.queueStop(0);
                    if (drawHighlightImage(1, 1, 4, 3, true)) {
                        if (menuCursor[1] == 1) {
                            setState(0);
                            break;
                        }
                        level = 0;
                        menuCursor[0] = 0;
                    }
                    break;
                }
                // Shows the message chosen from cursorBounds until it is dismissed, then clears
                // selectedIndex and returns to the normal menu.
                if (level == 1002) {
                    if (showMessageBox(cursorBounds[0], cursorBounds[1], true)) {
                        selectedIndex = -1;
                        level = 0;
                    }
                    break;
                }
                drawIcons(2);
                drawAnimation(true);
                // A nonzero mode, set outside this method, selects message string 216, 215 or 217
                // for modes 1, 2 and 3. It is consumed at once, and the box opens from the next
                // frame on.
                if (mode != 0) {
                    cursorBounds[0] = 3;
                    switch (mode) {
                        case 1:
                            cursorBounds[1] = 216;
                            break;
                        case 2:
                            cursorBounds[1] = 215;
                            break;
                        case 3:
                            cursorBounds[1] = 217;
                            break;
                    }
                    mode = 0;
                    level = 1002;
                }
                // entering the cheatKeys sequence toggles cheat mode
                if (GameCanvas.isKeyPressed(cheatKeys[cheatStep])) {
                    new StringBuffer().append("CHEAT: cheat state #").append(cheatStep);
                    cheatStep++;
                } else if (GameCanvas.lastKeyCode() != -1) {
                    cheatStep = 0;
                }
                // After the fifth key the step wraps to 0 and resetFlags receives the new cheat
                // state. The break keeps the menu from also acting on input in that frame.
                if (cheatStep == cheatKeys.length) {
                    cheatStep = 0;
                    cheatActive = !cheatActive;
                    resetFlags(cheatActive);
                    new StringBuffer().append("CHEAT: cheat mode is ").append(cheatActive ? "activated" : "deactivated");
                    break;
                }
                // The last entry always opens the quit confirmation. Every other entry is passed
                // to navigate with its index.
                if (showConfirm(0, itemIds.length, true, true)) {
                    if (menuCursor[0] == itemIds.length - 1) {
                        level = 1001;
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
                drawSelectMenu();
                break;
            case 15:
                drawScrollList();
                break;
            case 16:
                updateRace();
                break;
            // Clears the car settings flag and the load counters, then goes straight to the race
            // loader in the same frame.
            case 17:
                carSettingsFlag = false;
                carSettings[2] = (byte) 0;
                advanceSound();
                loadSubStep = 0;
                loadStep = 0;
                setState(18);
                break;
            // Race loader. It follows the same loadPhase pattern as state 6, but its bar runs out
            // of 32 steps.
            case 18:
                if (loadPhase < 3) {
                    loadStep = 0;
                    loadSubStep = 0;
                    advanceSound();
                    drawProgressBar(ScreenLayout.raceProgressBarX, 292, loadStep, 32, true);
                    break;
                }
                if (loadPhase == 3) {
                    setMode(18);
                    loadSubStep = 0;
                    loadStep = 0;
                    GameCanvas.pushState();
                    releaseResources();
                    GameCanvas.popState();
                    unloadStage();
                    break;
                }
                // Level 0 spends four frames: the first loads bundle "/7", the next two only
                // advance, and the fourth moves to level 1 and clears the sub-step.
                if (level == 0) {
                    if (loadSubStep == 0) {
                        GameCanvas.loadBundle("/7");
                        loadSubStep++;
                    } else if (loadSubStep == 1) {
                        loadSubStep++;
                    } else if (loadSubStep == 2) {
                        loadSubStep++;
                    } else if (loadSubStep == 3) {
                        level++;
                        loadSubStep = 0;
                    }
                    advanceSound();
                    break;
                }
                if (needsInit) {
                    loadSubStep = 0;
                    loadStep = 0;
                    needsInit = false;
                }
                drawProgressBar(ScreenLayout.raceProgressBarX, 292, loadStep, 32, true);
                // advanceState is called once per frame and returns true when the race data is
                // ready, and then startLevel runs.
                if (advanceState()) {
                    startLevel();
                }
                break;
            // Leaves a race. Music stops, the stage is unloaded on the first frame, and on the
            // second frame the game releases resources and picks the next screen.
            case 19:
                if (soundEnabled && display != null) {
                    display.close2();
                    display = null;
                }
                SoundEngine.queueStop(0);
                if (level == 0) {
                    unloadStage();
                }
                drawFirstInfo();
                if (level == 1) {
                    drawProgressBar(ScreenLayout.raceProgressBarX, 292, 0, 28, true);
                    releaseResources();
                    // Career races and quits from the pause dialog reload the main menu. A
                    // finished championship goes to 34. Other single races go to 25 with menu 5.
                    if (isCareerMode) {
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
                level++;
                break;
            // Resumes the saved state. setState has already run, so state2 here is the resumed
            // state, and music restarts only when that state is a race state.
            case 20:
                setState(lastIndex);
                if (soundEnabled && state2 >= 35) {
                    display.start();
                    display.setMuted(false);
                }
                if (soundEnabled) {
                    timerMillis = 1500L;
                }
                break;
            // Pause menu. During setup frames the scene is redrawn behind the panel, and the menu
            // is laid out and its cursor reset.
            case 21: {
                if (needsInit || loadPhase < 3) {
                    drawScene();
                    scrollTop();
                    openMenu(3, false);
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
                int tick2 = screenWidth >> 1;
                int tick3 = ((screenHeight - length) >> 1) + 18 + 1;
                if (enabled[0]) {
                    setScrollOrigin(tick2, (tick3 + (menuCursor[0] * Config.menuLineHeight)) - 1);
                    enabled[0] = false;
                }
                drawHighlight(cursorX, cursorY, true);
                for (int tick1 = 0; tick1 < ScreenLayout.pauseMenuIds.length; tick1++) {
                    fonts[0].sheet.setFrame(0);
                    if (tick1 == menuCursor[0]) {
                        fonts[0].sheet.setFrame(1);
                    }
                    // sound and the second toggle show an on/off suffix
                    int suffixId = -1;
                    if (tick1 == 2) {
                        suffixId = soundEnabled ? 10 : 9;
                    } else if (tick1 == 3) {
                        suffixId = enabled2 ? 10 : 9;
                    }
                    if (suffixId == -1) {
                        int labelId = ScreenLayout.pauseMenuIds[tick1];
                        int itemY = tick3 + (Config.menuLineHeight * tick1);
                        int itemX = tick2;
                        drawText(GameCanvas.getString(labelId), 0, itemX, itemY, 3);
                    } else {
                        drawText(new StringBuffer().append(GameCanvas.getString(ScreenLayout.pauseMenuIds[tick1])).append(GameCanvas.getString(suffixId)).toString(), 0, tick2, tick3 + (Config.menuLineHeight * tick1), 3);
                    }
                }
                // Help stays hidden only while the cursor is on the first row.
                showHelp = menuCursor[0] != 0;
                // Rows 2 and 3 let drawMenuItem change their toggle. Its result goes to
                // enabled[0], so the highlight is repositioned on the next frame.
                if (menuCursor[0] == 2) {
                    enabled[0] = drawMenuItem(0);
                } else if (menuCursor[0] == 3) {
                    enabled[0] = drawMenuItem(1);
                }
                // Key 19 resumes at once, without using the list.
                if (GameCanvas.isKeyPressed(19)) {
                    setState(20);
                    break;
                }
                // Rows 1, 5 and 6 open the confirmation in state 22, which reads menuCursor[0] to
                // know which action was chosen. Rows 2 and 3 do nothing here because they toggle
                // in place.
                if (showConfirm(0, ScreenLayout.pauseMenuIds.length, true, true)) {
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
                if (needsInit || GameCanvas.inputPressed || loadPhase < 3) {
                    menuCursor[1] = 0;
                    drawScene();
                    scrollTop();
                }
                if (drawHighlightImage(1, 11, 13, 12, false)) {
                    if (menuCursor[1] == 1) {
                        showHelp = true;
                        replayMode = false;
                        if (menuCursor[0] == 5) {
                            inputValue = GameCanvas.randomInt(0, 1);
                            setState(19);
                            break;
                        }
                        if (menuCursor[0] == 6) {
                            setState(0);
                            break;
                        }
                        if (menuCursor[0] == 1) {
                            if (display != null && display.playing) {
                                display.pause();
                            }
                            SoundEngine.queueStop(0);
                            startLevel();
                        }
                        break;
                    }
                    setState(21);
                }
                break;
            // A yes answer restarts the level, and any other answer leaves the race through state
            // 19.
            case 23:
                if (needsInit || loadPhase < 3) {
                    drawScene();
                }
                if (drawHighlightImage(1, 17, 13, 12, true)) {
                    if (menuCursor[1] == 1) {
                        showHelp = true;
                        startLevel();
                        break;
                    }
                    setState(19);
                }
                break;
            // The info panel is drawn once, during the setup frame. Key 19 hands control to
            // drawInfoScreen.
            case 24:
                if (needsInit || loadPhase < 3) {
                    drawScene();
                    scrollTop();
                    drawIcons(1);
                    int panelX = (screenWidth >> 1) - 73;
                    int i3 = (screenHeight >> 1) - 65;
                    drawPanel(panelX, i3, 146, 112, 18, 2, 0, 1, 2);
                    i3 += 74;
                    fonts[0].sheet.setFrame(0);
                    drawTextStyled(GameCanvas.getString(14), 0, screenWidth >> 1, i3, 146, -1, 3, true);
                    menuCursor[0] = 0;
                    needsInit = false;
                }
                if (GameCanvas.isKeyPressed(19)) {
                    drawInfoScreen();
                }
                break;
            // Single race: clears all career counters before navigating.
            case 25:
                isCareerMode = false;
                careerScore = 0;
                careerRound = 0;
                careerBonus = 0;
                navigate(0, false);
                break;
            // Uses the options screen for career mode, when no car is selected, or from the ninth
            // race on. Otherwise it applies the chosen car and track and navigates.
            case 27:
                if (isCareerMode || selectedCar == -1 || raceCount >= 9) {
                    drawOptionsScreen();
                    break;
                }
                carSettings[0] = (byte) selectedCar;
                currentCarName = carIdNames[selectedCar];
                trackIndex = selectedTrack;
                // The lap count is parsed from a localized string. Integer.parseInt throws
                // NumberFormatException if that string is not a plain decimal integer.
                lapCount = Integer.parseInt(GameCanvas.getString(ScreenLayout.lapOptionIds[selectedTrack]));
                navigate(0, false);
                break;
            case 28:
                drawSettingsScreen();
                break;
            case 29:
                if (needsInit) {
                    sprites[35].sheet.drawShifted(GameCanvas.graphics, 1, infoFrame, 0, 0, 0);
                }
                if (GameCanvas.inputPressed) {
                    menuCursor[1] = 0;
                }
                // A yes answer saves the settings and returns to the main menu with the menu that
                // matches Flags.ready. A no answer shows the info screen.
                if (drawHighlightImage(1, 171, 172, 173, true)) {
                    if (menuCursor[1] == 1) {
                        saveSettings();
                        if (Flags.ready) {
                            enterMenu(0);
                        } else {
                            enterMenu(16);
                        }
                        setState(12);
                        break;
                    }
                    drawInfoScreen();
                }
                break;
            case 30:
                drawMainMenu();
                break;
            // Career mode: sets the flag and keeps the career counters as they are.
            case 31:
                isCareerMode = true;
                navigate(0, false);
                break;
            case 32:
                drawChampionship();
                break;
            case 33:
                drawBoard();
                break;
            case 34:
                initChampionship();
                break;
            case 35: {
                // start sequence: camera sweep, then the countdown lights
                if (raceStage >= 1) {
                    raceClock += countdown3;
                }
                int lightIndex = -1;
                switch (raceStage) {
                    case 0:
                        raceClock = 0;
                        player.speed = 0;
                        if (soundEnabled) {
                            display.start();
                            display.setMuted(false);
                        }
                        raceStarted = false;
                        raceStage++;
                        break;
                    case 1: {
                        // The sweep target is in 1/1024 units of a segment. Java's % and / keep
                        // the sign of the dividend, which is why both parts are corrected. For
                        // example, 5000 gives segment 4 with drift 904.
                        cameraTarget = GameCanvas.approach(cameraTarget, GameCanvas.fixedMul(targetX, countdown3));
                        drift = cameraTarget % 1024;
                        segmentCount = cameraTarget / 1024;
                        if (drift < 0) {
                            drift += 1024;
                        }
                        if (segmentCount < 0) {
                            segmentCount += segmentTotal;
                        }
                        // Adds the current segment's sine scaled by progress / 1024 to heading and
                        // subtracts twice centerOffset. The rotation is that angle normalized,
                        // taken mod 360, then scaled.
                        int angle = heading + ((sinTable[player.segment] * player.progress) >> 10) - (centerOffset << 1);
                        rotation = GameCanvas.normalize(angle) % 360 * rotationScale;
                        // weighted average of the curvature over the next ten segments
                        int sumA = 0;
                        int sumB = 0;
                        int driftIndex = GameCanvas.toIndex(driftFactor);
                        for (int tick2 = 0; tick2 < 10; tick2++) {
                            // Indices run from segmentCount + 10 down to segmentCount + 1, wrapped
                            // by segmentTotal. The nearest segment weighs 10 and the farthest
                            // weighs 1, and the weights add up to 55.
                            sumA += GameCanvas.fixedMul(GameCanvas.lookup(cosTable[(segmentCount + 10 - tick2) % segmentTotal]), driftIndex) * (tick2 + 1);
                            sumB += tick2 + 1;
                        }
                        int average = GameCanvas.toPixels(sumA / sumB);
                        lateralPos = screenY[10] - driftFactor - average + horizonOffset;
                        scrollStart = GameCanvas.toPixels(GameCanvas.fixedMul(angle << 1, imageChunk));
                        // Subtracts whole image widths until the start is at or left of 0, so the
                        // tiled sky covers the left edge. With a width of 240, a start of 500
                        // becomes 260, then 20, then -220.
                        if (scrollStart > 0) {
                            while (scrollStart > 0) {
                                scrollStart -= imageWidth;
                            }
                        }
                        skyY = lateralPos + skyOffset;
                        // Eases steerAngle toward the current segment's cosine value at a rate of
                        // three times the frame step.
                        steerAngle = approachValue(steerAngle, cosTable[segmentCount], countdown3 * 3);
                        int offset = player.targetOffset - cameraDistance;
                        // The previous lean is kept before the new one is computed from the
                        // camera's offset to the player's target lane. The new value is clamped to
                        // between -5 and 5.
                        Racer.previousLean = Racer.lean;
                        Racer.lean = offset / Racer.speedDivisor;
                        if (Racer.lean > 5) {
                            Racer.lean = 5;
                        }
                        if (Racer.lean < -5) {
                            Racer.lean = -5;
                        }
                        if (cameraDistance2 < defaultY) {
                            cameraDistance2 = defaultY;
                        }
                        player.throttle = 0;
                        // The sweep continues until raceClock passes Config.introDuration, unless
                        // key 5 has set skipIntro.
                        if (raceClock <= Config.introDuration && !skipIntro) {
                            break;
                        }
                        // Outside career mode, the entry at the player's rank is named from
                        // carIdNames and then replaced by the player's Racer.
                        if (!isCareerMode) {
                            cars[player.rank].name = carIdNames[cars[player.rank].carType];
                            cars[player.rank] = player;
                        }
                        segmentCount = player.segment;
                        // Places the camera progressOffset units behind the player, borrowing a
                        // segment if the result is negative. For example, segment 7 with progress
                        // 300 gives drift -212, which becomes segment 6 with drift 812.
                        drift = player.progress - progressOffset;
                        if (drift < 0) {
                            drift += 1024;
                            segmentCount--;
                            if (segmentCount < 0) {
                                segmentCount += segmentTotal;
                            }
                        }
                        // The camera snaps back to its race defaults so that the countdown starts
                        // from the same view every time.
                        curveOffset = 0;
                        laneTarget = player.lateral;
                        Racer.lean = 0;
                        cameraY2 = Config.defaultCameraY;
                        viewDepth = 200;
                        cameraDistance2 = 204;
                        progressOffset = 512;
                        viewBottom = screenHeight;
                        raceClock = 0;
                        raceStage++;
                        break;
                    }
                    // Eases the lights toward targetY and converts the position to pixels for
                    // drawing. The stage ends after Config.countdownDelay.
                    case 2:
                        lightIndex = 0;
                        countdownY = GameCanvas.approach(countdownY, GameCanvas.fixedMul(targetY, countdown3));
                        smoothY = GameCanvas.toPixels(countdownY);
                        if (raceClock > Config.countdownDelay) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    case 3:
                        // raceClock equals countdown3 only on the first frame of a stage, because
                        // it was reset to 0 and then increased once. That is when the light sound
                        // is reloaded and replayed.
                        if (soundEnabled && raceClock == countdown3) {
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
                        if (soundEnabled && raceClock == countdown3) {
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
                        if (soundEnabled && raceClock == countdown3) {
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
                        if (soundEnabled && raceClock == countdown3) {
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
                        if (soundEnabled && raceClock == countdown3) {
                            SoundEngine.queueStop(1);
                            SoundEngine.queueRelease(1);
                            SoundEngine.loadTrack("/5", 15);
                            SoundEngine.queueLoad(1, 15, 7);
                            SoundEngine.queueStart(1, 15, 1, SoundEngine.volume, 7);
                        }
                        // On the last red stage the camera distance returns to defaultY.
                        cameraDistance2 = defaultY;
                        lightIndex = 5;
                        if (raceClock > Config.lightDuration) {
                            raceClock = 0;
                            raceStage++;
                        }
                        break;
                    // Plays track 16 instead of reloading the light sound, and sets throttle to 1
                    // so the player can start moving.
                    case 8:
                        if (soundEnabled && raceClock == countdown3) {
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
                        bonusCount |= 0x80;
                        if (debugView == 1) {
                            achievementFlags |= 2;
                            bonusTimer = Config.bonusDuration;
                        }
                        timerMillis = 1500L;
                        break;
                }
                drawScene();
                if (debugView == 1) {
                    drawRanking(GameCanvas.graphics);
                }
                if (lightIndex != -1) {
                    sprites[34].sheet.draw(GameCanvas.graphics, lightIndex, screenWidth >> 1, smoothY, 0);
                }
                drawFrame();
                // tireLimit eases toward Config.tireTarget every start frame, whatever the stage.
                player.tireLimit = approachValue(player.tireLimit, Config.tireTarget, countdown3 * 3);
                if (GameCanvas.keyCounts[5] > 0) {
                    skipIntro = true;
                }
                // Before stage 8, reaching the tire threshold sets bit 0x40. Every other frame
                // sets 0x80.
                if (raceStage < 8 && player.tireLimit >= Config.tireThreshold) {
                    bonusCount |= 0x40;
                    break;
                }
                bonusCount |= 0x80;
                break;
            }
            // Live race. Level 0 runs resetAll once and puts the player's Racer into cars at its
            // rank outside career mode.
            case 36: {
                if (level == 0) {
                    resetAll();
                    level++;
                    if (!isCareerMode) {
                        cars[player.rank].name = carIdNames[cars[player.rank].carType];
                        cars[player.rank] = player;
                    }
                }
                // Starts the race music once the delay has run out, then clamps the delay to 0 so
                // this happens only once.
                if (timerMillis > 0L) {
                    timerMillis -= (long) GameCanvas.frameDelta;
                    if (timerMillis <= 0L) {
                        if (soundEnabled) {
                            SoundEngine.queueStop(0);
                            SoundEngine.queueStart(0, frameCounter3, 0, SoundEngine.volume, 7);
                        }
                        timerMillis = 0L;
                    }
                }
                // Lap times and the total time stop once the final lap is reached. Speed,
                // scrolling and road updates continue during the finish.
                replayMode = replayMode || player.lap == lapCount;
                if (!replayMode) {
                    lapTimes[player.lap] += countdown3;
                    raceTime += countdown3;
                }
                updateSpeed(countdown3);
                if (gameUpdateEnabled) {
                    updateGame();
                }
                updateScrollOffset();
                updateRoadSegments();
                if (replayMode) {
                    // On the first finish frame the delay is armed and the result is recorded.
                    // Later frames only count the delay down.
                    if (coins == 0) {
                        coins = Config.finishDelay;
                        if (player.lap == lapCount) {
                            driverBest[player.carType] = raceTime;
                            achievementFlags |= 4;
                            // move the finished player up the standings by time
                            while (player.rank > 0 && driverBest[player.carType] == driverBest[cars[player.rank - 1].carType]) {
                                int tick1 = player.rank - 1;
                                cars[tick1].rank++;
                                player.rank--;
                                cars[tick1 + 1] = cars[tick1];
                                cars[tick1] = player;
                            }
                            // Then, from the player's rank upward, only the stored times are
                            // swapped while the lower slot's time is smaller. For example, times
                            // 90, 100 and 80 by rank become 90, 80, 100 and then 80, 90, 100.
                            for (int tick1 = player.rank; tick1 > 0 && driverBest[cars[tick1].carType] < driverBest[cars[tick1 - 1].carType]; tick1--) {
                                int tick2 = driverBest[cars[tick1].carType];
                                driverBest[cars[tick1].carType] = driverBest[cars[tick1 - 1].carType];
                                driverBest[cars[tick1 - 1].carType] = tick2;
                            }
                        } else if (player.fuel <= 0) {
                            driverBest[player.carType] = 0;
                            achievementFlags |= 8;
                        } else {
                            driverBest[player.carType] = 0;
                            achievementFlags |= 4;
                        }
                    } else {
                        // When the delay runs out, smoke is reset, the player is deactivated and
                        // state 16 takes over.
                        coins -= countdown3;
                        if (coins <= 0) {
                            Racer.resetSmoke();
                            player.active = false;
                            coins = 0;
                            carSettingsFlag = false;
                            setState(16);
                        }
                    }
                }
                drawScene();
                if (debugView == 1) {
                    drawRanking(GameCanvas.graphics);
                }
                drawFrame();
                break;
            }
            default:
                break;
        }
        // Runs for every state except the state 8 frame that returns early.
        frameCount++;
        endFrame();
    }
}
