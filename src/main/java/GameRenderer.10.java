/**
 * Runs a timed key-press sequence during a race, draws the results screen, and renders single
 * animation frames into ARGB pixel arrays, all through shared static state. startSequence must run
 * first: it loads layer 37, resets the player and camera, picks the first target marker and starts
 * eight animation tracks from the first pattern of sequence set 1. Each frame, updateSequence
 * reads keys, raises the player's charge, flashes hit and miss markers and advances the tracks,
 * while drawSequence draws them; applyAction and nextPattern switch effects and patterns, and
 * endSequence relaunches the player and finds its checkpoint segment. drawResults uses formatTime
 * and drawRankingTable, which share textBuffer, and buildFrameImage fills framePixels and
 * frameInfo by slot.
 */
public final class GameRenderer
        extends GameCore {
    static byte[] dataBytes;
    static int currentId = -1;
    /**
     * Counted down by the frame time in updateSound; the sound on channel 0 starts once this
     * reaches zero.
     */
    static long soundDelay;
    static boolean soundStarted;
    static boolean soundFinished;
    static boolean optionEnabled = true;
    private static int stageVariant;
    static int screen;
    static boolean menuReset;
    static int levelCount;
    static int[] menuCursor;
    static int areaLeft;
    static int areaTop;
    static byte[] saveData;
    static int areaWidth;
    static int areaHeight;
    /**
     * Scratch buffer shared by formatTime and drawRankingTable, cleared before each use, so its
     * text is valid only until the next call.
     */
    static StringBuffer textBuffer = new StringBuffer();
    static int[] recordTimes;
    static int[] recordHolders;
    static int recordTotal;
    static int[] rankScores;
    static int[] rankOrder;
    static String[] rankNames;
    static int course;
    static int playerRank;
    static int holdCount;
    static GameSprite[] layers;
    static GameSprite[] extraLayers;
    static int[] pixelBuffer;
    /**
     * Written by buildFrameImage per slot as a single row of width, height, left and top, matching
     * the pixels in framePixels for that slot.
     */
    static int[][][] frameInfo;
    static int[][] framePixels;
    static GameSprite[] fonts;
    static GameSprite markerSprite;
    static boolean cameraFollow;
    static int viewDistance;
    static int viewHeight;
    static int viewSpeed;
    static int cursorX;
    static int cursorY;
    static int cursorWidth;
    static int cursorHeight;
    static int markerX;
    static int markerY;
    static int markerWidth;
    static int markerHeight;
    /**
     * Column 0 of each row is an x position; endSequence treats consecutive rows as ranges from
     * one x up to the next.
     */
    static int[][] checkpoints;
    static int checkpointIndex;
    static int segmentLength;
    static int segmentProgress;
    static int segmentHeading;
    static int headingProgress;
    static int startX;
    static int startZ;
    static int exitX;
    static int exitZ;
    static int baseSpeed;
    static boolean sequenceActive;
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
    static int stepRemainder;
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
     * Index into GameData.patterns, taken from GameData.sequences[sequenceSet][sequenceStep].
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
    static int characterLayer;
    private static String playerName;
    static Actor player;
    static Actor[] actors;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewTop;
    static int viewAngle = GameData.viewAngleStart;
    static int sequenceTicks;
    static int viewScale = 512;
    static int viewOffset;

    private static void updateSound() throws Exception {
        // Once started, the sound counts as finished as soon as channel 0 stops; the return skips
        // the countdown for that frame.
        if (soundStarted && !soundFinished && !Audio.isPlaying(0)) {
            soundFinished = true;
            return;
        }
        if (!soundStarted && !soundFinished && soundDelay > 0L) {
            soundDelay -= (long) GameCore.frameTime;
            if (soundDelay <= 0L) {
                Audio.prepare(0);
                Audio.play(0, 9, 1, Audio.volume, 7);
                soundStarted = true;
                // Zeroing the delay stops the countdown branch from running again.
                soundDelay = 0L;
            }
        }
    }

    /**
     * Maps a language index to an archive path: 11 gives "/PL", 12 gives "/TR", and any other
     * index gives "/" followed by GameCore.languageCode.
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
                path = new StringBuffer().append("/").append(GameCore.languageCode(language)).toString();
                break;
        }
        return path;
    }

    private static void drawSequence() {
        // Each track draws its current move from layer 37 at 77 pixels left of the player;
        // character 11 takes the animation 12 places further on.
        for (int track = 0; track < 8; track++) {
            int position = trackPositions[track];
            int move = GameData.patterns[pattern][track][position];
            // column 4 of a move plays its frames backwards
            int frame = GameData.moves[move][4] == 0 ? trackFrames[track] : trackEnds[track] - trackFrames[track];
            int offset = 0;
            if (player.characterId == 11) {
                offset = 12;
            }
            layers[37].animation.drawAnimation(GameCore.graphics, GameData.moves[move][0] + offset, frame, player.screenX - 77, player.screenY, 0);
            // The character and overlay are drawn right after track 3, so tracks 0 to 3 end up
            // beneath them and tracks 4 to 7 above.
            if (track == 3) {
                if (overlayFrame > 0) {
                    Actor.effectSprite.draw(GameCore.graphics, overlayFrame, player.screenX, player.screenY);
                }
                layers[characterLayer].draw(GameCore.graphics, effectFrame, player.screenX, player.screenY);
            }
        }
        // Markers are packed four ints each: x, y, state and frame; updateSequence writes state 1
        // for the target, 2 for a hit and 3 for a miss.
        for (int index = 0; index < GameData.markers.length; index += 4) {
            int x = GameData.markers[index + 0];
            int y = GameData.markers[index + 1];
            int state = GameData.markers[index + 2];
            int frame = GameData.markers[index + 3];
            markerSprite.animation.setPalette(3);
            if (state == 1) {
                markerSprite.animation.setPalette(5);
            } else if (state == 2) {
                // hitTimer counts down from 10, so the hit colour and frame show only on even
                // ticks, which makes the marker flash; misses flash the same way.
                if (hitTimer % 2 == 0) {
                    markerSprite.animation.setPalette(1);
                    frame = 77;
                }
            } else if (state == 3) {
                if (missTimer % 2 == 0) {
                    markerSprite.animation.setPalette(2);
                    frame = 78;
                }
            } else if (frame == 67) {
                markerSprite.animation.setPalette(4);
            }
            markerSprite.animation.drawFrame(GameCore.graphics, frame, x, y, 0);
        }
        // Restores palette 0 so later users of markerSprite don't inherit the last marker's
        // palette.
        markerSprite.animation.setPalette(0);
    }

    private void updateSequence() {
        if (stepsLeft > 0) {
            // Key 6 ends the sequence at once, before any target check.
            if (GameCore.isKeyPressed(6)) {
                endSequence();
                return;
            }
            if (GameCore.isKeyPressed(targetKey)) {
                player.charge += stepGain;
                // After eight presses charge equals start + 8 * stepGain, which is fixedOne minus
                // stepRemainder, so this snaps it to full; for a gap of 100, gain is 12, remainder
                // 4, and 96 + 4 reaches the limit.
                if (player.charge + stepRemainder >= GameCore.fixedOne) {
                    player.charge = GameCore.fixedOne;
                    player.displayedCharge = GameCore.fixedOne;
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
                        GameData.markers[hitIndex * 4 + 2] = 0;
                        hitIndex = -1;
                        hitTimer = 0;
                    }
                    hitIndex = targetIndex;
                    GameData.markers[targetIndex * 4 + 2] = 2;
                    hitTimer = 10;
                    // pick a new target whose key differs from the previous one
                    for (; previousKey == nextKey; nextKey = GameData.markerKeys[nextIndex]) {
                        nextIndex = GameCore.random(0, GameData.markerKeys.length);
                    }
                    targetIndex = nextIndex;
                    targetKey = nextKey;
                    GameData.markers[targetIndex * 4 + 2] = 1;
                }
            } else if (GameCore.pressedKeys() != 0) {
                for (int index = 0; index < GameData.markerKeys.length; index++) {
                    if (GameCore.isKeyPressed(GameData.markerKeys[index])) {
                        if (missIndex != -1) {
                            GameData.markers[missIndex * 4 + 2] = 0;
                            missIndex = -1;
                            missTimer = 0;
                        }
                        missIndex = index;
                        GameData.markers[index * 4 + 2] = 3;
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
            GameData.markers[missIndex * 4 + 2] = 0;
            missIndex = -1;
        }
        if (hitTimer > 0) {
            hitTimer--;
        } else if (hitIndex >= 0) {
            GameData.markers[hitIndex * 4 + 2] = 0;
            hitIndex = -1;
        }
        // Reasserting the target each frame keeps it marked even if an expiring hit or miss just
        // zeroed the same index.
        GameData.markers[targetIndex * 4 + 2] = 1;
        for (int track = 0; track < 8; track++) {
            int position = trackPositions[track];
            int move = GameData.patterns[pattern][track][position];
            // Finished tracks stay frozen on their last frame until startTrack resets them.
            if (trackDone[track] == 0) {
                if (trackFrames[track] >= trackEnds[track]) {
                    // Column 3 equal to 1 makes the move loop back to its start frame in column 1.
                    if (GameData.moves[move][3] == 1) {
                        trackFrames[track] = GameData.moves[move][1];
                    } else {
                        trackFrames[track] = trackEnds[track];
                        trackDone[track] = 1;
                        // Moves to the next move in the track if there is one; startTrack clears
                        // the done flag again.
                        if (trackPositions[track] < GameData.patterns[pattern][track].length - 1) {
                            trackPositions[track]++;
                            startTrack(track);
                        }
                    }
                    // actions flagged 0x10000 run when the move starts, the others when it ends
                    if ((GameData.moves[move][5] & 0x10000) == 0) {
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
     * startTrack.
     */
    private static void applyAction(int move) {
        int action;
        if ((action = GameData.moves[move][5]) == 1) {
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
        if (sequenceStep >= GameData.sequences[sequenceSet].length) {
            endSequence();
            return;
        }
        pattern = GameData.sequences[sequenceSet][sequenceStep];
        // End actions of moves still running in the previous pattern fire before the tracks
        // restart, so an interrupted move still takes effect.
        for (int track = 0; track < 8; track++) {
            if (trackDone[track] == 0) {
                int position = trackPositions[track];
                int move = GameData.patterns[previousPattern][track][position];
                if ((GameData.moves[move][5] & 0x10000) == 0) {
                    applyAction(move);
                }
            }
            trackPositions[track] = 0;
            startTrack(track);
        }
    }

    /**
     * Loading runs between beginLoading and endLoading: layer 37 comes from archive "/6", then the
     * character and effect frames that applyAction picks are loaded, and endSequence unloads the
     * same frames.
     */
    public static void startSequence() throws Exception {
        sequenceActive = true;
        GameCore.beginLoading();
        sequenceTicks = 0;
        introShown = false;
        outroShown = false;
        skipRequested = false;
        Actor.bumpCount = 0;
        Actor.resetAll();
        // The player is placed at startX, startZ on its current segment, while the camera speed
        // comes from baseSpeed times enterSpeed.
        player.placeAt(player.segment, startX, 0, startZ, 0);
        viewSpeed = baseSpeed * GameData.enterSpeed;
        GameCore.openArchive("/6");
        loadLayer(37, false);
        layers[37].animation.prepareCache(0, 0, -1, -1);
        layers[37].animation.setPalette(0);
        GameCore.endLoading();
        viewOffset = 0;
        viewDistance = 200;
        viewAngle = GameData.viewAngleStart;
        viewScale = 512;
        layers[characterLayer].loadFrame(0, 0);
        layers[characterLayer].loadFrame(0, 11);
        layers[characterLayer].loadFrame(0, 12);
        Actor.effectSprite.loadFrame(0, 1);
        Actor.effectSprite.loadFrame(0, 12);
        if (cameraFollow) {
            viewAngle = GameData.viewAngleStart;
            viewDistance = 200;
            viewHeight = 204;
            viewScale = 512;
            viewTop = screenHeight;
            viewSpeed = baseSpeed * GameData.enterSpeed;
        }
        stepsLeft = 9;
        // The missing charge is split over stepsLeft - 1 = 8 presses, with the leftover kept for
        // the clamp in updateSequence.
        stepGain = (GameCore.fixedOne - player.charge) / (stepsLeft - 1);
        stepRemainder = (GameCore.fixedOne - player.charge) % (stepsLeft - 1);
        // Clears the previous run's target marker before picking a random new one.
        GameData.markers[targetIndex * 4 + 2] = 0;
        targetIndex = GameCore.random(0, GameData.markerKeys.length);
        GameData.markers[targetIndex * 4 + 2] = 1;
        targetKey = GameData.markerKeys[targetIndex];
        sequenceSet = 1;
        holdSteps = 1;
        sequenceStep = 0;
        pattern = GameData.sequences[sequenceSet][sequenceStep];
        for (int track = 0; track < 8; track++) {
            trackPositions[track] = 0;
            startTrack(track);
        }
        // The starting frames match those of action 2.
        effectFrame = 0;
        overlayFrame = 1;
    }

    /**
     * Column 1 gives the first frame and column 2 the last; a negative last frame means the final
     * frame of the move's animation in layer 37.
     */
    private static void startTrack(int track) {
        int position = trackPositions[track];
        int move = GameData.patterns[pattern][track][position];
        trackFrames[track] = GameData.moves[move][1];
        int lastFrame;
        if ((lastFrame = GameData.moves[move][2]) < 0) {
            lastFrame = layers[37].animation.frameCount(GameData.moves[move][0]) - 1;
        }
        trackEnds[track] = lastFrame;
        trackDone[track] = 0;
        // Actions flagged 0x10000 fire here, when the move starts.
        if ((GameData.moves[move][5] & 0x10000) > 0) {
            applyAction(move);
        }
    }

    public static void endSequence() {
        sequenceActive = false;
        player.controllable = true;
        viewSpeed = 0;
        player.speedX = 0;
        player.speedZ = 0;
        // The player is launched onto the next segment at the exit position, at -baseSpeed times
        // exitSpeed, and control is handed back.
        player.launchFrom(player.segment + 1, exitX, 0, exitZ, 0, -baseSpeed * GameData.exitSpeed);
        player.refresh();
        if (cameraFollow) {
            viewAngle = GameData.viewAngleEnd;
            viewDistance = 200;
            viewHeight = 102;
            viewScale = 512;
        }
        GameCore.beginLoading();
        unloadLayer(37);
        layers[characterLayer].unloadFrame(0, 0);
        layers[characterLayer].unloadFrame(0, 11);
        layers[characterLayer].unloadFrame(0, 12);
        Actor.effectSprite.unloadFrame(0, 1);
        Actor.effectSprite.unloadFrame(0, 12);
        // find the checkpoint segment that contains the exit position; the last one is the fallback
        int index = 0;
        // Index i matches when exitX lies in [checkpoints[i][0], checkpoints[i+1][0]); the last
        // index matches whatever exitX is. With x values 0, 100 and 200 and exitX 150, index 1
        // matches.
        while (index < checkpoints.length) {
            if (index != checkpoints.length - 1 && (exitX < checkpoints[index][0] || exitX >= checkpoints[index + 1][0])) {
                index++;
                continue;
            }
            checkpointIndex = index;
            // The modulo wraps the last checkpoint to the first; if isPassed reports the next
            // checkpoint for exitX, the segment starts one checkpoint further on.
            int next = (checkpointIndex + 1) % checkpoints.length;
            if (isPassed(checkpoints[next][0], exitX)) {
                checkpointIndex = next;
                next = (checkpointIndex + 1) % checkpoints.length;
            }
            segmentLength = distanceBetween(checkpointIndex, next);
            segmentProgress = 0;
            segmentHeading = headingBetween(checkpointIndex, next);
            headingProgress = 0;
            break;
        }
        GameCore.collectGarbage();
    }

    /**
     * Swaps the player upward through actors until its order is 21, keeping each actor's order
     * equal to its array index; this needs player.order to start at 21 or below.
     */
    private static void bringPlayerToTop() {
        while (player.order != 21) {
            Actor next = actors[player.order + 1];
            Actor current = player;
            actors[player.order] = next;
            actors[player.order + 1] = current;
            int order = player.order;
            player.order = next.order;
            next.order = order;
        }
    }

    private void drawResults() throws Exception {
        if (menuReset) {
            menuCursor[0] = 0;
            menuReset = false;
        }
        // handleMenu returning true means an item was chosen: item 1 goes to screen 33, item 2 to
        // screen 29, and any other item stores the course in saveData[1], loads a stage from
        // archive "/8" and starts a transition.
        if (handleMenu(0, Menus.resultItems.length, true, true)) {
            if (menuCursor[0] == 1) {
                changeScreen(33);
            } else if (menuCursor[0] == 2) {
                changeScreen(29);
            } else {
                saveData[1] = (byte) course;
                stageVariant = GameCore.random(0, 1);
                GameCore.openArchive("/8");
                loadStage(stageVariant, true);
                GameCore.endLoading();
                startTransition(7, 17);
            }
        } else if (GameCore.isKeyPressed(19)) {
            changeScreen(12);
        }
        fillBackground(231, false, true);
        drawBackground(3);
        drawTitle(7, 39, course);
        // The course map is drawn three times at slightly shifted positions in different colours,
        // with the last call on top.
        drawCourseMap(course, 181, 108, GameCore.scale(220), GameCore.scale(96), GameCore.scale(96), 13421772, false);
        drawCourseMap(course, 180, 102, GameCore.scale(220), GameCore.scale(96), GameCore.scale(96), 5329233, true);
        drawCourseMap(course, 180, 100, GameCore.scale(220), GameCore.scale(96), GameCore.scale(96), 13520977, true);
        // The cursor y uses the plain line spacing, while the loop below adds 5 extra pixels after
        // the selected item.
        drawCursor(screenWidth >> 1, 246 + menuCursor[0] * (1 + fonts[0].animation.lineHeight), false);
        int y = 247;
        for (int item = 0; item < Menus.resultItems.length; item++) {
            drawMenuItem(Menus.resultItems[item], -1, y, 160, item == menuCursor[0], false);
            y += (item == menuCursor[0] ? 6 : 1) + fonts[0].animation.lineHeight;
        }
        // courseInfo holds 9 ints per course, and entry 1 is the text id of the course name.
        int courseName = GameData.courseInfo[course * 9 + 1];
        fonts[0].animation.setPalette(4);
        drawText(GameCore.getText(183), 0, 10, 61, 20);
        fonts[0].animation.setPalette(3);
        drawText(GameCore.getText(courseName), 0, 10, 72, 20);
        fonts[0].animation.setPalette(4);
        drawText(GameCore.getText(165), 0, 10, 88, 20);
        int holder = recordHolders[course];
        int time = recordTimes[course];
        String name;
        // A holder of -1 means the course record belongs to the player.
        if (holder == -1) {
            name = playerName;
        } else {
            name = rankNames[holder];
        }
        fonts[0].animation.setPalette(2);
        drawText(name, 0, 10, 99, 20);
        formatTime(time);
        // The time is drawn after the name plus a gap of eight character widths.
        drawText(textBuffer.toString(), 0, 10 + textWidth(name, 0) + 8 * fonts[0].animation.charWidth, 99, 20);
        fonts[0].animation.setPalette(4);
        drawText(GameCore.getText(187), 0, 10, 115, 20);
        layers[35].draw(GameCore.graphics, 27, 10, 126);
        drawRankingTable(22, 132);
        drawSoftKeys(false);
    }

    // time is fixed point with 12 fractional bits, written as mm:ss.mmm
    private static void formatTime(int time) {
        // Since - binds tighter than &, this masks with fixedOne - 1. Time 268288 gives 65
        // seconds, which is "01:05.", and a fraction of 2048, which at 12 bits is 500 ms:
        // "01:05.500". Minutes are not capped.
        int fraction = time & GameCore.fixedOne - 1;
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
        if ((millis = fraction * 1000 / GameCore.fixedOne) < 10) {
            textBuffer.append('0');
            textBuffer.append('0');
        } else if (millis < 100) {
            textBuffer.append('0');
        }
        textBuffer.append(millis);
    }

    /**
     * Eight rows 12 pixels high; rank r reads rankOrder[22 - r], so the best entry sits at index
     * 21. The row matching playerRank shows playerName in another palette.
     */
    private static void drawRankingTable(int left, int top) {
        GameCore.graphics.setColor(14737632);
        GameCore.graphics.drawLine(left, top, left + 186, top);
        for (int rank = 1; rank <= 8; rank++) {
            int y = top + 12 * rank - 6 + 1;
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(rank);
            if (rank == playerRank) {
                fonts[0].animation.setPalette(3);
                drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
                drawText(playerName, 0, left + 33, y, 6);
            } else {
                fonts[0].animation.setPalette(4);
                drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
                fonts[0].animation.setPalette(2);
                drawText(rankNames[rankOrder[22 - rank]], 0, 55, y, 6);
            }
            textBuffer.delete(0, textBuffer.length());
            int entry = rankOrder[22 - rank];
            textBuffer.append(rankScores[entry]);
            drawText(textBuffer.toString(), 0, left + 163, y, 3);
            GameCore.graphics.setColor(14737632);
            GameCore.graphics.drawLine(left, top + 12 * rank, left + 186, top + 12 * rank);
            GameCore.graphics.drawLine(left, top + 12 * rank - 12, left, top + 12 * rank);
            GameCore.graphics.drawLine(left + 15, top + 12 * rank - 12, left + 15, top + 12 * rank);
        }
        // the player's own row is added below the top eight
        if (playerRank > 8) {
            // The extra row spans top+96 to top+108, directly under row 8, and it needs playerRank
            // to be at most 22 for its rankOrder lookup.
            GameCore.graphics.setColor(14737632);
            GameCore.graphics.drawLine(left, top + 108, left + 186, top + 108);
            GameCore.graphics.drawLine(left + 15, top + 96, left + 15, top + 96 + 12);
            GameCore.graphics.drawLine(left, top + 96, left, top + 96 + 12);
            int y = top + 108 - 6 + 1;
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(playerRank);
            fonts[0].animation.setPalette(3);
            drawText(textBuffer.toString(), 0, left + 7 + 1, y, 3);
            drawText(playerName, 0, left + 33, y, 6);
            textBuffer.delete(0, textBuffer.length());
            textBuffer.append(rankScores[rankOrder[22 - playerRank]]);
            drawText(textBuffer.toString(), 0, left + 163, y, 3);
        }
    }

    private static void finishRace() throws Exception {
        // Records are saved before resetRace clears the race state.
        saveRecords();
        resetRace();
        changeScreen(35);
    }

    private static void releaseEffectLayer() {
        // Layer 34 is released only when it is loaded, so calling this twice is harmless.
        if (layers[34] != null) {
            layers[34].animation.release();
            unloadLayer(34);
        }
    }

    private static void cacheFrame(int slot, int layer, int frame) {
        buildFrameImage(slot, layer, frame, false);
    }

    // renders one animation frame into an ARGB pixel array stored in framePixels[slot]
    private static void buildFrameImage(int slot, int layer, int frame, boolean extra) {
        GameSprite sprite;
        if (extra) {
            sprite = extraLayers[layer];
        } else {
            sprite = layers[layer];
        }
        // Bounds come back as left, top, right, bottom; module positions are shifted by left and
        // top so the image starts at 0, 0.
        int[] bounds = new int[4];
        sprite.animation.getFrameBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        // Garbage is collected before allocating a possibly large array of width * height pixels.
        GameCore.collectGarbage();
        int[] pixels = new int[width * height];
        byte moduleCount = sprite.animation.frameModuleCounts[frame];
        int part = sprite.animation.frameModuleStart[frame];
        for (int count = 0; count < moduleCount; count++) {
            byte module = sprite.animation.moduleIds[part];
            int x = sprite.animation.moduleX[part] - left;
            int y = sprite.animation.moduleY[part] - top;
            byte flags = sprite.animation.moduleFlags[part];
            short moduleWidth = sprite.animation.moduleWidths[module];
            short moduleHeight = sprite.animation.moduleHeights[module];
            int flipX = (flags & 1) != 0 ? 1 : 0;
            int flipY = (flags & 2) != 0 ? 1 : 0;
            // Modules with images go through decodeModule; otherwise unpackPixels expands the
            // current palette's data into pixelBuffer with a row stride of moduleWidth. A module
            // with neither leaves pixelBuffer as it was.
            if (sprite.animation.images != null) {
                sprite.decodeModule(module);
            } else if (sprite.animation.palettedData != null && sprite.animation.palettedData[sprite.animation.paletteIndex] != null && sprite.animation.palettedData[sprite.animation.paletteIndex][module] != null) {
                unpackPixels(sprite.animation.palettedData[sprite.animation.paletteIndex][module], pixelBuffer, 0, moduleWidth, 0, 0, moduleWidth, moduleHeight);
            }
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
                        if ((pixelBuffer[source] & ~0xffffff) != 0) {
                            pixels[target] = pixelBuffer[source];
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
                        if ((pixelBuffer[source - column] & ~0xffffff) != 0) {
                            pixels[target] = pixelBuffer[source - column];
                        }
                        target++;
                    }
                    source++;
                }
            }
            part++;
        }
        framePixels[slot] = pixels;
        // frameInfo holds one row per slot: width, height, left offset and top offset.
        frameInfo[slot] = new int[1][4];
        frameInfo[slot][0][0] = width;
        frameInfo[slot][0][1] = height;
        frameInfo[slot][0][2] = left;
        frameInfo[slot][0][3] = top;
    }
}
