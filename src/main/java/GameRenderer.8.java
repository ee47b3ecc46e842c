/**
 * Holds the shared static state of a racing game and drives three per-frame screens: a
 * race-results screen that also steps a seeded track simulation, a car setup screen and an options
 * screen. Each draw method checks needsInit to reset its own state on first entry, draws panels
 * and text through inherited helpers, then reads key presses and moves on with setState. Race
 * results are folded into per-track tallies and best times. In championship mode they are also
 * added to cumulative scores that updateStandings ranks. Menu sounds go through playMenuSound,
 * which plays nothing unless fastMode is true.
 */
public final class GameRenderer extends GameCanvas {
   static boolean isCareerMode;
   static int lapCount;
   static byte[] accentColor;
   static byte[] flags;
   static byte[] dataBytes;
   static int mode;
   static int selectedIndex;
   static GameDisplay display;
   static int nextAnimTrack = -1;
   static boolean loaded;
   static boolean paused;
   static boolean enabled2 = true;
   static int nextState;
   static int counter;
   static int level;
   static boolean needsInit;
   static boolean driverCount;
   static int frameCounter2;
   static int frameCounter3;
   static int[] menuCursor;
   static int itemWidth;
   static int boostLevel;
   static int boostAmount;
   /**
    * Shared scratch buffer, cleared before each use; formatTime writes into it, as its result is
    * read back with toString right after the call.
    */
   static StringBuffer textBuffer = new StringBuffer();
   static int checkpointCount;
   static int coins;
   static boolean altScale;
   static boolean fastMode;
   /**
    * Counts of first-place finishes, indexed trackIndex * 3 + cupIndex; jumpTable and kinkTable
    * count second and third places with the same index.
    */
   static int[] angles;
   static int[] jumpTable;
   static int[] kinkTable;
   /**
    * Best lap time per trackIndex * 3 + cupIndex slot; 0 means nothing recorded yet.
    */
   static int[] bestTimes;
   /**
    * Best lap per track; bestDriver holds the carType of the player car that set it.
    */
   static int[] bestLap;
   static int[] bestDriver;
   /**
    * Championships finished per chosenSlot; bonusB, bonusC and bonusD count final places 1, 2 and
    * 3 for the same slot.
    */
   static int[] bonusA;
   static int[] bonusB;
   static int[] bonusC;
   static int[] bonusD;
   static int bossHp;
   static int bossMaxHp;
   static int gridRow;
   /**
    * Cumulative championship points per carType, 22 entries.
    */
   static int[] levelScores;
   static int[] rankOrder;
   static int[] driverOrder;
   static int[] driverBest;
   /**
    * Number of result rows revealed so far on the results screen, from 0 to 9; at 9 the screen
    * accepts the continue keys.
    */
   static int mapHeight;
   /**
    * Reveal progress for the next result row; it climbs from scale(15 - screenWidth) to scale(15)
    * and then restarts.
    */
   static int gridSlot;
   static int scrollRate;
   static int chosenLevel;
   static int chosenSlot;
   static int cheatStep;
   /**
    * Player's championship place, where 1 is the best.
    */
   static int currentLevelIndex;
   static boolean blinkOn;
   static boolean championshipDone;
   /**
    * Setup option indices per row (speed, tyre, gear) for championship mode; multipliers plays the
    * same role in career mode.
    */
   static int[] factors;
   static int[] multipliers;
   /**
    * Aliases factors or multipliers, so menu edits write straight into that array.
    */
   static int[] activeOptions;
   static boolean speedChanged;
   static boolean gearChanged;
   static boolean tyreChanged;
   /**
    * Current preview frames for the three car-part layers; each one advances only while its
    * matching changed flag is set.
    */
   static int carFrame0;
   static int carFrame1;
   static int carFrame2;
   static int cursorRow;
   static int lastSoundId;
   static Sprite[] layers;
   static int scrollTop;
   static Sprite[] actionWidgets;
   static int carType;
   static int itemY;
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
   static int rotation;
   static int lateralPos;
   static int driftFactor;
   static int rotationScale;
   static int scrollStart;
   static int cameraTarget;
   static int cameraBias;
   static int imageWidth;
   static int imageChunk;
   static Racer player;
   static Racer[] cars;
   static int randomSeed;
   /**
    * Lap times of the current race, up to 10 laps; 0 means no time for that lap.
    */
   static int[] lapTimes = new int[10];
   static int debugView;
   static int screenWidth = 240;
   static int screenHeight = 320;
   static int cameraY2;
   static int baseSpeed = Config.topY;
   static int cameraDistance2 = 512;

   /**
    * On the first frame after entry, resets the simulation and music. After that, each frame picks
    * a pseudo-random track segment from randomSeed and derives heading, speed, rotation, lateral
    * position and checkpoint steps from it, then renders. It then draws the results table,
    * revealing one row at a time. Once all nine rows are shown, a confirm key records podium
    * counts and best times and leaves the screen.
    */
   private void updateRace() {
      if (needsInit && mapHeight == 0) {
         // Runs only when the player has no fuel left and has completed fewer than lapCount laps.
         if (player.fuel == 0 && player.lap < lapCount) {
            this.reorderScreens();
         }

         carSpeed = 0;
         heading = 0;
         bonusCount = 0;
         driftOffset = 0;
         baseSpeed = Config.topY;
         cameraX = 200;
         cameraDistance = 204;
         cameraDistance2 = 512;
         cameraY2 = screenHeight;
         mapHeight = 0;
         // The distance from here up to scale(15) is covered at scrollRate * scrollSpeed per
         // frame, and scrollRate is scale(screenWidth) / 300, which sets how many frames each row
         // reveal takes.
         gridSlot = GameCanvas.scale(15 - screenWidth);
         scrollRate = GameCanvas.scale(screenWidth) / 300;
         if (fastMode) {
            display.pause();
         }

         SoundEngine.queueStop(0);
         if (fastMode) {
            SoundEngine.queueStart(0, 10, 1, SoundEngine.volume, 7);
         }

         // Cleared last, so the reset block runs once per entry.
         needsInit = false;
      }

      // Keeps the previous segment so the checkpoint code can tell whether the segment changed
      // this frame.
      bonusTimer = trackSegment;
      randomSeed = GameCanvas.advanceSeed(randomSeed, GameCanvas.mulFixed(6144, frameCounter3));
      // For a non-negative seed, roll is the low 10 bits (0..1023), used as a weight out of 1024,
      // and the segment comes from the bits above; for example, seed 5000 gives roll 904 and
      // segment 4 % segmentCount.
      roll = randomSeed % 1024;
      trackSegment = randomSeed / 1024 % segmentCount;
      if (trackSegment >= segmentCount) {
         trackSegment -= segmentCount;
      }

      heading += sinTable[trackSegment];
      headingTotal += cosTable[trackSegment];
      // Blends the segment's sine by (1024 - roll) / 1024 and adds driftOffset; for example, sine
      // 512 with roll 256 gives 512 * 768 >> 10 = 384.
      carSpeed = (sinTable[trackSegment] * (1024 - roll) >> 10) + driftOffset;
      bonusCount = 0 - GameCanvas.toFixed(GameCanvas.magnitude(carSpeed) * roll);
      steerAngle = clampBetween(steerAngle, cosTable[trackSegment], frameCounter3 * 3);
      int curveSum = heading + (sinTable[trackSegment] * roll >> 10) - (driftOffset << 1);
      // The % 360 keeps the magnitude below 360 before rotationScale is applied.
      rotation = GameCanvas.normalize(curveSum) % 360 * rotationScale;
      int weightedSum = 0;
      int weightTotal = 0;
      int scaledDrift = GameCanvas.scale(driftFactor);

      // weighted average of the curvature of the last ten segments
      for(int step = 0; step < 10; ++step) {
         // Step 0 reads segment trackSegment + 10 with weight 1, and step 9 reads trackSegment + 1
         // with weight 10; the modulo wraps past the last segment, so segmentCount must be
         // positive.
         weightedSum += GameCanvas.mulFixed(GameCanvas.magnitude(cosTable[(trackSegment + 10 - step) % segmentCount]), scaledDrift) * (step + 1);
         weightTotal += step + 1;
      }

      // weightTotal always ends at 55 (1 + 2 + ... + 10), so the division never divides by zero.
      int averageCurve = GameCanvas.toFixed(weightedSum / weightTotal);
      // The old value is kept so that cameraTarget can average the old and new positions.
      int previousLateral = lateralPos;
      lateralPos = clampBetween(lateralPos, screenY[10] - driftFactor - averageCurve, GameCanvas.steerLimit) + drift;
      scrollStart = GameCanvas.toFixed(GameCanvas.mulFixed(curveSum << 1, imageChunk));
      if (scrollStart > 0) {
         // Subtracts imageWidth until scrollStart is at or left of 0, so the background tiling
         // starts off the left edge; imageWidth must be positive or this loop never ends.
         for(; scrollStart > 0; scrollStart -= imageWidth) {
         }
      }

      // The midpoint of the previous and new lateral position smooths sudden jumps before
      // cameraBias is added.
      cameraTarget = (lateralPos + previousLateral >> 1) + cameraBias;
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
      } else if (trackSegment != bonusTimer) {
         accumDx += checkpointDx;
         accumDy += checkpointDy;
      }

      // A rendering exception is caught so that the results table below is still drawn this frame.
      try {
         this.renderFrame();
         if (debugView == 1) {
            drawParticles(GameCanvas.graphics);
         }
      } catch (Exception error) {
         String message = "[!!] cGame.Menu_drawRaceResultsScreen: " + error;
      }

      drawTiledBackground();
      // Toggles every 6 ticks; the player's time is drawn only while blinkOn is true, which makes
      // it blink.
      if (GameCanvas.frameTick % 6 == 0) {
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
      // The right edge starts at 225; outside career mode, 32 px are kept for the points column at
      // 209, and the time column sits 72 px further left: at 153 in career mode and at 121
      // otherwise.
      int columnX = 225;
      if (!isCareerMode) {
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
      if (mapHeight < 9) {
         gridSlot += scrollRate * GameCanvas.scrollSpeed;
         if (gridSlot >= GameCanvas.scale(15)) {
            ++mapHeight;
            gridSlot = GameCanvas.scale(15 - screenWidth);
         }
      }

      // Draws rows 0 to mapHeight and breaks after that, so mapHeight 0 shows one row and
      // mapHeight 9 shows all nine.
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
         if (!isCareerMode) {
            timeColumnX -= 32;
            graphics.setColor(13158600);
            graphics.drawLine(193, textY, 193, textY + 8);
            int points;
            // Only ranks 0 to 7 earn points from Config.speedSteps; any lower rank shows 00.
            if (racer.rank < 8) {
               points = Config.speedSteps[racer.rank];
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
            if (driverBest[racer.carType] == 0 && racer != player || driverBest[racer.carType] == 0 && racer == player && player.fuel == 0) {
               drawText(GameCanvas.getString(22), 0, timeTextX, textY, 20);
            } else {
               formatTime(driverBest[racer.carType]);
               drawText(textBuffer.toString(), 0, timeTextX, textY, 20);
            }
         }

         rowY += 18;
         if (mapHeight == row) {
            break;
         }
      }

      if (mapHeight == 9) {
         drawIcons(2);
      }

      // Confirm is accepted only after all nine rows have been revealed.
      if (mapHeight == 9 && (GameCanvas.isPressed(18) || GameCanvas.isPressed(5))) {
         SoundEngine.queueStop(0);
         int trackIndex;
         int cupIndex;
         // Career mode takes track and cup from gridRow and bossMaxHp; championship mode takes
         // them from cheatStep and chosenSlot.
         if (isCareerMode) {
            trackIndex = gridRow;
            cupIndex = bossMaxHp;
         } else {
            trackIndex = cheatStep;
            cupIndex = chosenSlot;
         }

         int finishRank = player.rank;
         // Three cups per track; for example, track 2, cup 1 gives slot 7.
         int podiumSlot = trackIndex * 3 + cupIndex;
         if (finishRank == 0) {
            ++angles[podiumSlot];
         } else if (finishRank == 1) {
            ++jumpTable[podiumSlot];
         } else if (finishRank == 2) {
            ++kinkTable[podiumSlot];
         }

         // If no lap has a nonzero time, this stays Integer.MAX_VALUE, and the checks below store
         // it into any slot that is still 0.
         int bestLapTime = Integer.MAX_VALUE;

         for(int lap = 0; lap < player.lap; ++lap) {
            if (lapTimes[lap] != 0 && lapTimes[lap] < bestLapTime) {
               bestLapTime = lapTimes[lap];
            }
         }

         int timeSlot = trackIndex * 3 + cupIndex;
         if (bestTimes[timeSlot] == 0 || bestLapTime < bestTimes[timeSlot]) {
            bestTimes[timeSlot] = bestLapTime;
         }

         if (bestLap[trackIndex] == 0 || bestLapTime < bestLap[trackIndex]) {
            bestLap[trackIndex] = bestLapTime;
            bestDriver[trackIndex] = player.carType;
         }

         if (isCareerMode) {
            // A top-three career finish on a track below 8 unlocks the next track when its flag is
            // still clear, and sets mode 3.
            if (player.rank < 3 && trackIndex < 8 && flags[trackIndex + 1] == 0) {
               selectedIndex = trackIndex + 1;
               flags[selectedIndex] = 1;
               mode = 3;
            }

            this.setState(23);
         } else {
            // Championship races go on to scoring and standings.
            updateStandings();
         }
      }

   }

   /**
    * Adds points for the first eight entries of cars to levelScores by carType and records the
    * running order. It then sorts the scores and finds the player's place, sharing the place on
    * ties, and counts the race. After the ninth race it marks the championship done and bumps the
    * finish and podium counters, unlocking an item on a podium finish. It always ends by moving to
    * state 19.
    */
   private static void updateStandings() {
      for(int index = 0; index < 22; ++index) {
         Racer racer;
         int driver = (racer = cars[index]).carType;
         if (index < 8) {
            levelScores[driver] += Config.speedSteps[racer.rank];
         }

         driverOrder[index] = driver;
      }

      // The loop below treats the last index as first place: index 21 gives place 1, so the order
      // runs from low score to high score.
      rankOrder = GameCanvas.sortedIndices(levelScores);
      int playerIndex = 0;

      for(int index = 0; index < rankOrder.length; ++index) {
         if (rankOrder[index] == player.carType) {
            // For example, the player at index 19 gets place 3.
            currentLevelIndex = 22 - index;
            playerIndex = index;
         }
      }

      int next = playerIndex + 1;

      // drivers behind the player with an equal score share the player's place
      for(int playerScore = levelScores[rankOrder[playerIndex]]; next < rankOrder.length && levelScores[rankOrder[next]] <= playerScore; --currentLevelIndex) {
         ++next;
      }

      // Counts the races run; the ninth race closes the championship.
      ++cheatStep;
      if (cheatStep == 9) {
         championshipDone = true;
         ++bonusA[chosenSlot];
         boolean onPodium = true;
         if (currentLevelIndex == 1) {
            ++bonusB[chosenSlot];
         } else if (currentLevelIndex == 2) {
            ++bonusC[chosenSlot];
         } else if (currentLevelIndex == 3) {
            ++bonusD[chosenSlot];
         } else {
            onPodium = false;
         }

         if (onPodium) {
            // A podium finish unlocks dataBytes[2] at boostLevel 1 (mode 2) or accentColor[2] at
            // boostLevel 2 (mode 1), and only when that entry is still 0.
            if (boostLevel == 1 && dataBytes[2] == 0) {
               dataBytes[2] = 1;
               mode = 2;
            } else if (boostLevel == 2 && accentColor[2] == 0) {
               accentColor[2] = 1;
               mode = 1;
            }
         }
      }

      setState(19);
   }

   /**
    * Resets the championship: the race counter goes to 0, the selections to -1, and all setup
    * factors to 1. driverOrder becomes the identity, rankOrder is reversed so index 0 holds driver
    * 21, and all scores are zeroed before the state is saved.
    */
   private static void initChampionship() {
      cheatStep = 0;
      chosenLevel = -1;
      chosenSlot = -1;
      currentLevelIndex = 0;
      factors = new int[3];
      factors[2] = 1;
      factors[0] = 1;
      factors[1] = 1;

      for(int i = 0; i < 22; ++i) {
         driverOrder[i] = i;
         rankOrder[i] = 21 - i;
         levelScores[i] = 0;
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
         if (isCareerMode) {
            activeOptions = multipliers;
         } else {
            activeOptions = factors;
         }
      }

      Sprite background = layers[35];
      toggleItemState(236, false, true);
      drawIcons(1);
      background.render(GameCanvas.graphics, 24, 0, 223);
      drawTitleBar(screenWidth >> 1, 236 + cursorRow * (1 + actionWidgets[0].sheet.spacing), false);
      drawAnimation(false);
      layers[19].sheet.drawAt(GameCanvas.graphics, 18, 0, 0, 0);
      layers[19].sheet.drawAt(GameCanvas.graphics, 1, carFrame1, 0, 0, 0);
      if (isCareerMode) {
         // Entry 1 of the 13-wide bonusTable row for bossHp picks which tyre layer and label set
         // is used.
         if (11 == Config.bonusTable[bossHp * 13 + 1]) {
            layers[19].sheet.drawAt(GameCanvas.graphics, 3, carFrame2, 0, 0, 0);
         } else {
            layers[19].sheet.drawAt(GameCanvas.graphics, 2, carFrame2, 0, 0, 0);
         }

         background.render(GameCanvas.graphics, Config.bonusTable[bossHp * 13 + 3], 0, 0);
      } else {
         layers[19].sheet.drawAt(GameCanvas.graphics, 2, carFrame2, 0, 0, 0);
         background.render(GameCanvas.graphics, Config.bonusTable[chosenLevel * 13 + 3], 0, 0);
      }

      layers[19].sheet.drawAt(GameCanvas.graphics, 0, carFrame0, 0, 0, 0);
      int rowStart = 0;
      boolean firstSelected = cursorRow == 0;
      drawMenuItem(198, ScreenLayout.frameGroups[0][activeOptions[0]], 237, 160, firstSelected, false);
      rowStart = 237;
      // The selected row takes 6 px plus spacing and other rows take 1 px plus spacing, matching
      // drawLabeledItem's offset.
      int rowY = rowStart + ((firstSelected ? 6 : 1) + actionWidgets[0].sheet.spacing);
      boolean selected = cursorRow == 1;
      if (isCareerMode && 11 == Config.bonusTable[bossHp * 13 + 1]) {
         drawMenuItem(199, ScreenLayout.frameGroups[3][activeOptions[1]], rowY, 160, selected, false);
      } else {
         drawMenuItem(200, ScreenLayout.frameGroups[1][activeOptions[1]], rowY, 160, selected, false);
      }

      rowY += (selected ? 6 : 1) + actionWidgets[0].sheet.spacing;
      selected = cursorRow == 2;
      drawMenuItem(197, ScreenLayout.frameGroups[2][activeOptions[2]], rowY, 160, selected, false);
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
      if (GameCanvas.wasPressed(19)) {
         if (isCareerMode) {
            this.setState(30);
         } else {
            this.setState(32);
         }
      } else if (GameCanvas.wasPressed(1)) {
         playMenuSound();
         --cursorRow;
         if (cursorRow < 0) {
            // The number of rows comes from ScreenLayout.iconRow.length; moving up from the first
            // row wraps to the last.
            cursorRow += ScreenLayout.iconRow.length;
         }
      } else if (GameCanvas.wasPressed(2)) {
         playMenuSound();
         ++cursorRow;
         if (cursorRow == ScreenLayout.iconRow.length) {
            cursorRow = 0;
         }
      } else if (GameCanvas.wasPressed(3)) {
         playMenuSound();
         --activeOptions[cursorRow];
         if (activeOptions[cursorRow] < 0) {
            // Wraps below 0 to the last value of that row's frame group.
            activeOptions[cursorRow] += ScreenLayout.frameGroups[cursorRow].length;
         }

         switch(cursorRow) {
         case 0:
            // Marks which preview layer to animate: speed uses carFrame0, tyre uses carFrame2 and
            // gear uses carFrame1.
            speedChanged = true;
            return;
         case 1:
            tyreChanged = true;
            break;
         case 2:
            gearChanged = true;
         }

      } else if (GameCanvas.wasPressed(4)) {
         playMenuSound();
         ++activeOptions[cursorRow];
         if (activeOptions[cursorRow] == ScreenLayout.frameGroups[cursorRow].length) {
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
         if (speedChanged && GameCanvas.frameTick % 6 == 0) {
            int frameTotal = layers[19].sheet.frameCount(0);
            ++carFrame0;
            if (carFrame0 == frameTotal) {
               carFrame0 = 0;
               speedChanged = false;
            }
         }

         if (gearChanged && GameCanvas.frameTick % 6 == 0) {
            int frameTotal = layers[19].sheet.frameCount(1);
            ++carFrame1;
            if (carFrame1 == frameTotal) {
               carFrame1 = 0;
               gearChanged = false;
            }
         }

         if (tyreChanged && GameCanvas.frameTick % 6 == 0) {
            int frameTotal = layers[19].sheet.frameCount(2);
            ++carFrame2;
            if (carFrame2 == frameTotal) {
               carFrame2 = 0;
               tyreChanged = false;
            }
         }

      }
   }

   /**
    * Plays nothing unless fastMode is true. When loaded is true and paused is false, it always
    * queues sound 14 with first argument 1. Otherwise it alternates between sound 14 (first
    * argument 1) and sound 17 (first argument 0), with lastSoundId tracking which one played last.
    */
   private static void playMenuSound() {
      try {
         if (!fastMode) {
            return;
         }

         if (loaded && !paused) {
            SoundEngine.queueStart(1, 14, 1, SoundEngine.volume, 0);
         } else if (lastSoundId != 14) {
            SoundEngine.queueStart(1, 14, 1, SoundEngine.volume, 0);
            lastSoundId = 14;
         } else {
            SoundEngine.queueStart(0, 17, 1, SoundEngine.volume, 0);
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
            if (!blinkValue || GameCanvas.timeMs % 2000 <= 1000) {
               drawText(value, 1, valueX, y, 17);
            }

            drawSpinner(valueX, y, measureText(value, 1));
         }
      } else {
         actionWidgets[0].sheet.setPalette(5);
         drawText(label, 0, 30, y, 20);
         if (value != null && (!blinkValue || GameCanvas.timeMs % 2000 <= 1000)) {
            actionWidgets[0].sheet.setPalette(2);
            drawText(value, 0, valueX, y, 17);
         }
      }

   }

   /**
    * Options screen with five rows: fastMode on/off, enabled2 on/off, an altScale choice, row 3
    * with fixed value string 9, and row 4 with no value, which opens a confirmation dialog. level
    * 1000 means that dialog is open. The back key saves and moves to state 12, and left and right
    * pass the direction to handleMenuAction.
    */
   private void drawOptionsMenu() {
      if (needsInit && level == 0) {
         menuCursor[0] = 0;
         needsInit = false;
      }

      toggleItem(233, true);
      drawIcons(1);
      layers[35].sheet.setPalette(1);
      layers[35].sheet.drawAt(GameCanvas.graphics, 33, 0, 0, 0);
      layers[35].sheet.setPalette(0);
      layers[35].sheet.drawAt(GameCanvas.graphics, 5, 0, 0, 0);
      layers[35].sheet.drawAt(GameCanvas.graphics, 4, 0, 0, 0);
      int previousY = 0;
      int rowY = 158;
      int rowStep = actionWidgets[0].sheet.spacing + 1;
      drawTitleBar(screenWidth >> 1, rowY + menuCursor[0] * rowStep - 1, false);
      boolean selected = menuCursor[0] == 0;
      int labelId = ScreenLayout.itemIcons[0];
      int valueId;
      if (fastMode) {
         valueId = 10;
      } else {
         valueId = 11;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      // A selected row takes font 1's spacing plus 6 px, so later rows move down.
      rowY += selected ? actionWidgets[1].sheet.spacing + 6 : rowStep;
      selected = menuCursor[0] == 1;
      labelId = ScreenLayout.itemIcons[1];
      if (enabled2) {
         valueId = 10;
      } else {
         valueId = 11;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.spacing + 6 : rowStep;
      selected = menuCursor[0] == 2;
      labelId = ScreenLayout.itemIcons[2];
      if (altScale) {
         valueId = 12;
      } else {
         valueId = 13;
      }

      drawMenuItem(labelId, valueId, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.spacing + 6 : rowStep;
      selected = menuCursor[0] == 3;
      drawMenuItem(ScreenLayout.itemIcons[3], 9, rowY, 160, selected, false);
      rowY += selected ? actionWidgets[1].sheet.spacing + 6 : rowStep;
      selected = menuCursor[0] == 4;
      valueId = 19;
      drawMenuItem(valueId, -1, rowY, 160, selected, false);
      // 1000 marks the open confirmation dialog
      if (level == 1000) {
         // Touch input resets the dialog choice to 0 on every touched frame.
         if (GameCanvas.touched) {
            menuCursor[1] = 0;
         }

         // When the dialog finishes, choice 1 clears and saves the state; any other choice returns
         // the cursor to the first row. In both cases the dialog closes.
         if (showOptions(1, 171, 172, 173, true)) {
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

            level = 0;
         }
      } else {
         // selected refers to row 4 here, the last row assigned above.
         if (selected) {
            drawIcons(2);
         }

         drawAnimation(true);
         if (GameCanvas.isPressed(19)) {
            try {
               saveState();
            } catch (Exception error) {
               String message = "[!!] cGame.Menu_drawOptionsScreen: " + error;
            }

            this.setState(12);
         } else if ((GameCanvas.isPressed(5) || GameCanvas.isPressed(ScreenLayout.lineGap)) && selected) {
            level = 1000;
            menuCursor[1] = 0;
         } else if (GameCanvas.isPressed(3)) {
            playMenuSound();
            this.handleMenuAction(menuCursor[0], false);
         } else if (GameCanvas.isPressed(4)) {
            playMenuSound();
            this.handleMenuAction(menuCursor[0], true);
         } else {
            this.handleMenuInput(0, ScreenLayout.itemIcons.length, true, true);
         }
      }
   }

}
