/*
 * Draws the pseudo-3D road view, the menus and their widgets, and holds the static race and menu
 * state they share. renderFrame is the per-frame entry point. It refreshes road segments and
 * paints the scrolling backdrop above horizon slot 10. It then draws the road and buckets active
 * racers into per-segment lists ordered by progress before drawing the track. resetState must run
 * before a race: it clears lap, bonus and effect state, places the grid, rebuilds the roadside
 * table and measures HUD widths. Menu navigation keeps a back stack in itemLevels, indexed by
 * itemWidth, with one cursor per list in menuCursor.
 */
import javax.microedition.lcdui.Image;

/**
 * 游戏渲染与交互核心类，整合图形绘制、游戏逻辑与玩家交互
 * 负责游戏画面渲染、赛车数据管理、菜单导航等功能
 */
public final class GameRenderer extends GameCanvas {
    static boolean isCareerMode;
    static byte[] dataBytes;
    static int lastIndex = -1;
    static boolean paused;
    static int[] position = {0, 0};
    /**
     * Computed once at class load from fixedToInt(200).
     */
    public static final int viewDistance = fixedToInt(200);
    static int nextState;
    static int state2;
    static int currentChoice = -1;
    static int[] menuCursor;
    static boolean isReady;
    static boolean showHelp;
    static boolean[] enabled;
    static int[] itemLevels;
    static int itemWidth;
    static int itemIndex;
    static byte[] carSettings;
    static int bestLap2;
    static boolean onStartLine;
    static int[] heroStats;
    static int lineOffset;
    static int baseY;
    static int cornerCount;
    static int distance;
    static int itemCountE;
    static int itemCountF;
    static boolean paused3;
    static int[][][] frameData;
    static boolean fastMode;
    static int mapHeight;
    static int carFrame1;
    static int carFrame2;
    static int cursorRow;
    static int lastSoundId;
    static int elapsed;
    static Sprite[] layers;
    static int centerY;
    static Sprite[] actionWidgets;
    static Sprite hudLayer;
    static boolean compactMode;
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
    static int baseY2;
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
    static boolean flagY;
    static boolean flagZ;
    static boolean flagA;
    /**
     * Element 0 is the first visible segment; insertSorted measures each racer's distance ahead
     * from it, wrapping by segmentCount.
     */
    static int[] savedSegmentIndex;
    /**
     * Per-slot projection rows: x, depth and vertical origin that drawFlatTriangle interpolates
     * between a slot and the next one.
     */
    static int[] baseXs;
    static int[] depths;
    static int[] originXs;
    static int[] itemPosX;
    static int[] itemSizes;
    /**
     * Fill count of each visible segment's list in segmentObjects; insertSorted never lets it pass
     * the list length.
     */
    static short[] segmentCounts;
    static Racer[][] segmentObjects;
    static int[] screenY;
    static int currentSlot;
    static int chatLength;
    static int rotation;
    static int lateralPos;
    static int driftFactor;
    static int chatAlpha;
    static Image backgroundImage2;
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
    static int targetY;
    static int smoothX;
    static int targetX;
    static int[][] spriteTable;
    /**
     * Five radial lines: entry 0 is the angle fed to cosFixed/sinFixed, entry 1 is added to 60 and
     * divided by 10 to give the outer length.
     */
    static int[][] mapPoints = new int[5][2];
    static int mapOffset = 0;
    static int frameCounter;
    /**
     * Ten slots, all zeroed by resetState.
     */
    static int[] lapTimes = new int[10];
    static int debugView;
    static int screenWidth = 240;
    static int screenHeight = 320;
    static int viewX = 0;
    static int viewY = 0;
    /**
     * The null cast only reaches the static field, so no instance is needed. The value 240 is
     * copied at class load and does not follow later changes to screenWidth.
     */
    static int baseOffset = ((GameRenderer) null).screenWidth;
    /**
     * Starts as 320 minus viewY, which is 0, giving 320.
     */
    static int itemHeight = ((GameRenderer) null).screenHeight - ((GameRenderer) null).viewY;
    static int cameraY2;
    static int clipMin = ((GameRenderer) null).viewY;
    static int clipEnd = ((GameRenderer) null).viewX;
    /**
     * Copied into baseY2 by resetState, so each race starts from the configured value.
     */
    static int baseSpeed = Config.topY;
    static int countdown2;
    static int achievementFlags;
    static int collectedMask;
    static int bonusSpeed;
    static int kills;
    static int lastGroundSection;
    static int lastSection;
    static int defaultY = 204;
    static boolean started = false;
    static short[][] effects;
    static int cameraX2;
    static int cameraY;

    /**
     * Projects a raised shape onto road slot slot at three depths: pos, pos+span and
     * pos+span-inset. Each depth is the slot depth plus a scaled offset. Horizontal edges are
     * linearly interpolated between this slot's baseXs entry and the next one's. Each point maps
     * to the screen as topOffset + x*k and baseY2 - originX*k, where k is cameraX divided by the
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

        int k0 = GameCanvas.toFixed(cameraX) / s0;
        int k1 = GameCanvas.toFixed(cameraX) / s1;
        int k2 = GameCanvas.toFixed(cameraX) / s2;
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

        // All three rows share the slot's origin height and differ only in scale, so farther rows
        // sit closer to baseY2.
        int originA = originX, originB = originX;
        int py0 = Config.topOffset + GameCanvas.fromFixed(xl0 * k0);
        int py1 = Config.topOffset + GameCanvas.fromFixed(xr0 * k0);
        int py2 = Config.topOffset + GameCanvas.fromFixed(xl1 * k1);
        int py3 = Config.topOffset + GameCanvas.fromFixed(xr1 * k1);
        int py4 = Config.topOffset + GameCanvas.fromFixed(xi0 * k0);
        int py5 = Config.topOffset + GameCanvas.fromFixed(xi1 * k0);
        int py6 = Config.topOffset + GameCanvas.fromFixed(xl2 * k2);
        int py7 = Config.topOffset + GameCanvas.fromFixed(xr2 * k2);

        int ty0 = baseY2 - GameCanvas.fromFixed(originA * k0);
        int ty1 = baseY2 - GameCanvas.fromFixed(originB * k1);
        int ty2 = baseY2 - GameCanvas.fromFixed(originA * k2);

        graphics.setColor(color);
        // The first two triangles are the outer sloped faces from the near row to row 1; the next
        // two fill the inner faces toward the inset row 2.
        graphics.fillTriangle(py0, ty0, py4, ty0, py2, ty1);
        graphics.fillTriangle(py5, ty0, py1, ty0, py3, ty1);
        graphics.fillTriangle(py4, ty0, py2, ty1, py6, ty2);
        graphics.fillTriangle(py5, ty0, py7, ty2, py3, ty1);
        graphics.drawLine(py2, ty1, py3, ty1);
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
            int edgeA;
            int min = Math.min((edgeA = Math.max(x1, x2) + 4), clipRight);
            if (clipLeft < min) {
                graphics.setColor(color);
                fillClippedRect(clipLeft, y2, min - clipLeft, y1 - y2);
            }
        }
        if (!skipRight) {
            int edgeB;
            int max = Math.max((edgeB = Math.min(x1 + w1, x2 + w2) - 4), clipLeft);
            if (clipRight > max) {
                graphics.setColor(color);
                fillClippedRect(max, y2, clipRight - max, y1 - y2);
            }
        }
    }

    private static void renderFrame() throws Exception {
        updateRoadSegments();
        // Set on the first frame and left true afterwards.
        if (!started) started = true;
        // The backdrop is painted only when horizon slot 10 has a positive width.
        if (itemSizes[10] > 0) {
            if (cameraY > 0) {
                graphics.setColor(frameStep);
                fillClippedRect(clipEnd - cameraX2, clipMin - cameraY, baseOffset, cameraY);
            }
            // Drawing is confined to slot 10's horizontal span for the backdrop passes below.
            addCameraClip(itemPosX[10], clipMin, itemSizes[10], itemHeight);
            int imgH = imageHeight;
            int bottomA = cameraTarget + imgH;
            int bottomB = lateralPos + driftFactor;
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
                fillClippedRect(viewX - cameraX2, clipMin, baseOffset, Math.min(cameraTarget, screenY[10]) - clipMin);
            }
            if (bottomA < screenY[10]) {
                graphics.setColor(frameStep);
                fillClippedRect(viewX - cameraX2, bottomA, baseOffset, screenY[10] - bottomA);
            }
            // Tiles the backdrop from scrollStart across the screen width and trims the last tile.
            // Anchor 20 is TOP|LEFT in MIDP Graphics.
            for (int px = scrollStart; px < screenWidth; px += imageWidth) {
                int drawW;
                if (px + imageWidth > screenWidth) drawW = screenWidth - px;
                else drawW = imageWidth;
                graphics.drawRegion(backgroundImage2, 0, 0, drawW, imgH, 0, px, cameraTarget, 20);
            }
            layers[currentSlot].animation.drawFrame(graphics, chatLength, rotation, lateralPos, 0);

            // A second copy one chatAlpha away covers the gap left by the scroll: to the left when
            // rotation is positive, otherwise to the right if the screen is not yet covered.
            if (rotation > 0) layers[currentSlot].animation.drawFrame(graphics, chatLength, rotation - chatAlpha, lateralPos, 0);
            else if (rotation + chatAlpha < screenWidth) layers[currentSlot].animation.drawFrame(graphics, chatLength, rotation + chatAlpha, lateralPos, 0);
            // Fills from the lower of the two bottoms down to the horizon row inclusive with the
            // border color.
            if (bottomB < screenY[10]) {
                graphics.setColor(borderColor);
                fillClippedRect(viewX - cameraX2, bottomB, baseOffset, screenY[10] - bottomB + 1);
            }
        }

        drawRoadSegments();
        if (debugView == 1) updateSprites();
        // Every car is offered; insertSorted drops inactive or out-of-range ones before the track
        // is drawn.
        for (int i = 0; i < cars.length; i++) insertSorted(cars[i]);

        drawTrack();

        // The radial lines appear only at or above fixedToDegrees(210) player speed while paused3
        // is off.
        if (player.speed >= fixedToDegrees(210) && !paused3) {
            addCameraClip(viewX + 1, viewY + 1, baseOffset - 2, itemHeight - 2);
            for (int i = 0; i < 5; i++) {
                int px = GameCanvas.cosFixed(mapPoints[i][0]) << 4;
                int py = GameCanvas.sinFixed(mapPoints[i][0]) << 4;
                int dot = (60 + mapPoints[i][1]) / 10;
                // Lines whose angle lies from 624 to 1416 inclusive use activeColor.
                if (mapPoints[i][0] >= 624 && mapPoints[i][0] <= 1416) graphics.setColor(activeColor);
                else graphics.setColor(inactiveColor);

                // Each line runs from radius 20 to radius dot, and its outer end is shifted by
                // mapOffset. For example, entry 1 equal to 40 gives dot = 10.
                graphics.drawLine(Config.lineCenterX + GameCanvas.fromFixed(px * 20), Config.lineCenterY + GameCanvas.fromFixed(py * 20), Config.lineCenterX + mapOffset + GameCanvas.fromFixed(px * dot), Config.lineCenterY + GameCanvas.fromFixed(py * dot));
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
        // is below roll.
        if (seg < 9 || (seg == 9 && racer.progress < roll)) {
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

    /**
     * Prepares every shared field for a new race and must run before the first renderFrame of that
     * race.
     */
    private static void resetState() {
        cameraY2 = screenHeight;
        if (replayMode) endGame();

        for (int i = 0; i < 10; i++) lapTimes[i] = 0;
        bestLap2 = 0;
        cameraX = 200;
        paused3 = false;
        achievementFlags = 0; countdown2 = 0; flagY = false; flagZ = false; flagA = false;
        // The model comes from bonusTable rows of 13 entries, entry 1 of row carSettings[0].
        player.carModel = Config.bonusTable[carSettings[0] * 13 + 1];
        Racer.setupRace();
        player.throttle = 0; player.active = true;
        Racer.speedLevel = 0; Racer.boostTimer = 0; compactMode = false;
        steerAngle = 0;
        bonusTimer = trackSegment; heading = 0; headingTotal = 0;
        raceClock = 0; raceStage = 0; raceStarted = false;
        smoothY = 0;
        targetY = GameCanvas.divFixed(GameCanvas.toFixed(75), Config.shortDelay);
        countdownY = -35; cameraDistance = defaultY; carSpeed = 0; bonusCount = player.lateral;
        baseY2 = baseSpeed; driftOffset = 0; cameraAngle = 0;
        // Uses smoothX before it is overwritten below, splitting it into 1024 units per segment.
        // For example, 2100 gives roll 52 and segment 2. Java's remainder and division truncate
        // toward zero, so negative results are wrapped up.
        roll = smoothX % 1024; trackSegment = smoothX / 1024;
        if (roll < 0) roll += 1024; if (trackSegment < 0) trackSegment += segmentCount;
        int index = 0;
        int startOffset;
        // Grid offset is half the car count, one more for odd counts: 6 cars give 3 and 7 cars
        // give 4.
        if ((cars.length & 1) == 0) {
            startOffset = GameCanvas.mulFixed(GameCanvas.toFixed(cars.length >> 1), 1024);
        } else {
            startOffset = GameCanvas.mulFixed(GameCanvas.toFixed(cars.length >> 1) + GameCanvas.fixedOne, 1024);
        }
        targetX = GameCanvas.divFixed(startOffset, -Config.longDelay);

        smoothX = -1024; scrollStart = 0; rotation = 0;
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

        initRandomPool(); Racer.clearSound(); elapsed = 0; Racer.resetSmoke(); resetShake();
        frameCounter = 0; Racer.effectTimer = 0; onStartLine = false;
        // HUD widths derived from text and frame sizes are cached here so drawing code need not
        // measure them each frame.
        lineOffset = measureText(GameCanvas.getText(15), 0);
        baseY = measureText(GameCanvas.getText(16), 0);
        cornerCount = screenHeight - 31 - 10;
        hudLayer.animation.getFrameBounds(heroStats, 1, 0, 0, 0);
        distance = heroStats[2] - heroStats[0];
        itemCountE = screenWidth - 15 - 69 - 2 - 1;
        itemCountF = screenWidth - 20 - 75 - 2 - 1;
        // The first checkpoint step goes from segment 0 to 1; the modulo keeps the index valid on
        // a one-segment track.
        checkpointIndex = 0; checkpointDx = computeStepX(checkpointIndex, (checkpointIndex + 1) % segmentCount);
        accumDx = 0; checkpointDy = computeStepY(checkpointIndex, (checkpointIndex + 1) % segmentCount); accumDy = 0;
        buildSlopeTable();
        countdown2 = 0; collectedMask = 0; achievementFlags = 0;
        bonusSpeed = Config.longTimer;
        lastSection = 0; lastGroundSection = 0; kills = 0;
        // Zeroing entry 0 marks every effect slot unused.
        for (int i = 0; i < effects.length; i++) effects[i][0] = 0;
        mapHeight = 0;
    }

    /**
     * 进入菜单
     * @param menuIndex 菜单id
     */
    private static void enterMenu(int menuIndex) {
        // Clears ten cursors and changed flags; resetting itemWidth empties the back stack, so
        // goBack does nothing until navigate pushes with backTracked.
        for (int i = 0; i < 10; i++) {
            menuCursor[i] = 0;
            enabled[i] = false;
        }

        itemWidth = 0;
        itemIndex = menuIndex;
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
        // Column widgetIndex+3 of the current menu's spriteDefs row holds the target menu, with -1
        // meaning back; column 0 of the target is its state type.
        if ((nextIndex = spriteDefs[itemIndex][widgetIndex + 3]) == -1) {
            goBack(); return;
        }

        int stateType = spriteDefs[nextIndex][0];
        // Both branches record the current menu, but only this one advances itemWidth. Otherwise
        // the entry is overwritten by the next push and goBack skips it.
        if (backTracked) {
            itemLevels[itemWidth] = itemIndex;
            setState(stateType);
            itemIndex = nextIndex;
            itemWidth++;
        } else {
            itemLevels[itemWidth] = itemIndex;
            setMode(stateType);
            itemIndex = nextIndex;
        }
    }

    /**
     * 返回上一级菜单
     */
    private static void goBack() {
        // At the root level the call does nothing.
        if (itemWidth > 0) {
            itemWidth--; itemIndex = itemLevels[itemWidth]; isReady = true;
            setState(spriteDefs[itemIndex][0]);
        }
    }

    /**
     * Returns true only when a confirm key is pressed while isReady. Otherwise it moves
     * menuCursor[idx] up or down and sets enabled[idx]. Keys 1/2 are used when upDown is set, 3/4
     * otherwise. With loop the cursor wraps: count 4 at cursor 0 goes to 3 on up; without loop it
     * stays.
     */
    private static boolean handleMenuInput(int idx, int selectedCount, boolean upDown, boolean loop) {
        if (isReady && (GameCanvas.isKeyPressed(5) || GameCanvas.isKeyPressed(ScreenLayout.lineGap))) {
            // 确认
            if (showHelp && fastMode) {
                try {
                    if (fastMode) {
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
     * @param paletteIndex 图形索引
     * @param x 屏幕x坐标
     * @param z 屏幕y坐标
     * @param angle 颜色
     * @param brightness 是否按深度调整亮度
     */
    private static void drawSprite(int paletteIndex, int x, int z, int angle, boolean brightness) {
        // Uses the standard perspective: depth offset from ScreenLayout.labelY and both scales
        // from ScreenLayout.valueY.
        final int depthOffset = ScreenLayout.labelY;
        final int scale = ScreenLayout.valueY;
        drawWireframe(paletteIndex, x, z, depthOffset, scale, scale, angle, brightness);
    }

    /**
     * 绘制36点闭合线框轮廓
     * @param spriteId 图形索引
     * @param centerX x坐标
     * @param centerY y坐标
     * @param scale 透视深度偏移
     * @param d 水平缩放
     * @param e 垂直缩放
     * @param color 颜色
     * @param shade 是否按深度调整亮度
     */
    private static void drawWireframe(int spriteId, int centerX, int centerY, int scale, int d, int e, int color, boolean shade) {
        // Draws a closed ring of 36 vertices. Each vertex is spun about the vertical by its angle
        // plus frameTime>>4, tilted by ScreenLayout.iconY and divided by scale plus its depth. The
        // loop runs 37 times and idx wraps to 0, which closes the outline.
        int prevX = 0, prevY = 0, pad = 0;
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
            int angle = (GameCanvas.frameTime >> 4) + vertexGroup[0][idx];
            int v1 = vertexGroup[1][idx];
            int v2 = vertexGroup[2][idx];

            int rx = GameCanvas.mulFixed(v1, GameCanvas.cosFixed(angle));
            int height = v2;
            int rz = GameCanvas.mulFixed(v1, GameCanvas.sinFixed(angle));
            int tilted;
            int ry = GameCanvas.addFixed(
                GameCanvas.mulFixed(tilted = GameCanvas.subFixed(GameCanvas.mulFixed(height, GameCanvas.sinFixed(ScreenLayout.iconY)), GameCanvas.mulFixed(rz, GameCanvas.cosFixed(ScreenLayout.iconY))), GameCanvas.cosFixed(ScreenLayout.iconY)),
                GameCanvas.mulFixed(rz, GameCanvas.sinFixed(ScreenLayout.iconY))
            );
            int depthSum = GameCanvas.addFixed(scale, rz);
            if (rz == 0) rz = GameCanvas.fixedOne;

            int sx = GameCanvas.divFixed(GameCanvas.mulFixed(rx, d), depthSum);
            int sy = GameCanvas.divFixed(GameCanvas.mulFixed(ry, e), depthSum);
            int px = centerX + GameCanvas.fromFixed(sx);
            int py = centerY - GameCanvas.fromFixed(sy);

            if (k > 0) {
                if (shade) {
                    // Intensity is depth over ScreenLayout.valueY, kept within fixedOne and
                    // fixedLimit by clampBetween.
                    int intensity = clampBetween(GameCanvas.fixedOne, GameCanvas.fixedLimit, GameCanvas.divFixed(rz, ScreenLayout.valueY));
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
     * Draws nine cells 25 pixels apart with a label from every ninth unitStats entry, offset 2.
     * Cells before row use palette 2 and frame 25, and cells after it use palette 1 and frame 26.
     * The selected cell is then redrawn with palette 3.
     */
    private static void drawRowGrid(int x, int y, int row) {
        actionWidgets[0].animation.setPalette(2);
        for (int i = 0; i < 9; i++) {
            int frame = 25;
            if (i < row) {
                actionWidgets[0].animation.setPalette(2); frame = 25;
            } else if (i > row) {
                actionWidgets[0].animation.setPalette(1); frame = 26;
            }

            layers[35].render(graphics, frame, x + i * 25, y);
            int unit = Config.unitStats[i * 9 + 2];
            int unitA = unit;
            int textY = y + 3;  // 文字Y
            int textX = x + 12 + i * 25;
            int unitB = unit;
            drawText(GameCanvas.getText(unit), 0, textX, textY, 17);
        }

        // Frame 27 is drawn twice at fixed x 60, once through render and once through the
        // animation with final argument 1.
        layers[35].render(graphics, 27, 60, y + 13);
        layers[35].animation.drawFrame(graphics, 27, 60, y + 13, 1);
        actionWidgets[0].animation.setPalette(3);
        // Overdraws the selected cell so its highlight sits above the loop's version.
        layers[35].render(graphics, 25, x + row * 25, y);
        int unitSel = Config.unitStats[row * 9 + 2];
        int unitSelA = unitSel;
        int selTextY = y + 3;
        int selTextX = x + 12 + row * 25;
        int unitSelB = unitSel;
        drawText(GameCanvas.getText(unitSel), 0, selTextX, selTextY, 17);
    }

    private static void toggleItem(int index, boolean on) {
        // Shorthand for toggleItemState with force off.
        toggleItemState(index, on, false);
    }

    private static void toggleItemState(int index, boolean on, boolean force) {
        // Passes true as the last drawMenuFrame argument.
        drawMenuFrame(index, on, force, true);
    }
}
