/**
 * Renders a pseudo-3D road scene and advances the race state each tick, with all data shared
 * through static fields. updateRace ticks the player and the other cars and re-sorts the cars
 * array by position. It then places the view behind the player by cameraDistance2 plus
 * cameraOffset, eases the camera values toward targets picked from the player's change in speed,
 * and sets bits in achievementFlags that are reported one at a time. drawTrack reads per-slot
 * projection arrays that must already hold slots 0 to 9, and paints from slot 9 down to 0 so
 * nearer road, scenery, items and racers cover farther ones. The checkpoint helpers turn a pair of
 * checkpoints into per-segment increments, using wrapIndex so that spans crossing index zero stay
 * short.
 */
public final class GameRenderer extends GameCanvas {
    static boolean raceOver;
    static int lapCount;
    static SoundPlayer display;
    static int selectedCar = -1;
    static int[] pointerPosition = {0, 0};
    static int raceTime;
    static int bestTime;
    static int selectedTrack = -1;
    static boolean soundOn;
    static int boostLevel;
    static boolean onStartLine;
    static boolean paused3;
    static int animFrame;
    static int lapStep;
    static boolean fastMode;
    static int raceState;
    static int elapsedTicks;
    static boolean compactMode;
    static int cameraX;
    static int cameraDistance;
    static int defaultY;
    static int roadCurve;
    static int roll;
    static int bonusCount;
    static int baseY2;
    static int fogColor;
    static int fogDistance;
    static int roadHalfWidth;
    static int segmentCount;
    static int laneCount;
    /**
     * Indexed by track segment; a non-zero entry marks a sloped segment, and updateRace uses those
     * transitions to detect entering and leaving such sections.
     */
    static int[] sinTable;
    /**
     * Indexed by track segment; roadCurve is eased toward the entry of the segment under the view.
     */
    static int[] cosTable;
    static int[][] sectionPoints;
    /**
     * Each row holds a segment index in [0] and a position value in [1]; rows are visited in order
     * and wrap with modulo.
     */
    static int[][] checkpoints2;
    /**
     * Row of checkpoints2 most recently passed; the next row is always (checkpointIndex + 1)
     * modulo the row count.
     */
    static int checkpointIndex;
    static int finishLine;
    /**
     * Per-segment increment between the current and next checkpoint, added to accumDx once per
     * tick in which the view segment changed.
     */
    static int checkpointDx;

    /**
     * Running total of checkpointDx since the last checkpoint; it is reset to zero whenever a
     * checkpoint is passed.
     */
    static int accumDx;

    static int checkpointDy;

    static int accumDy;

    static boolean replayMode;

    static boolean flagA;

    /**
     * Holds only the lowest bit of achievementFlags picked when countdown2 had run out, or zero
     * when no bit was pending.
     */
    static int currentAchievement;

    static int[] damageA;

    /**
     * Indexed by the low 11 bits of an item command; the value picks both the tile (95 plus type)
     * and the height offset in damageA.
     */
    static byte[] itemTypes;

    /**
     * Indexed like itemTypes; the lateral offset of the item from the segment's baseXs value.
     */
    static short[] itemOffsets;

    /**
     * laneCount slots per sprite id, at spriteId * laneCount + slot. Zero is an empty slot; the
     * top four bits pick the kind (0x3000 object group, 0x1000 item) and bit 0x800 mirrors it.
     */
    static short[] segmentCommands;

    /**
     * baseXs, depths, originXs and savedScale are indexed by view slot 0 to 9, slot 0 being
     * nearest; drawTrack reads them but never writes them.
     */
    static int[] baseXs;

    static int[] depths;

    static int[] originXs;

    static int[] depthSteps;

    /**
     * Per-slot projection scale; a value of zero makes drawTrack skip any triangle, line or
     * wireframe that touches that slot.
     */
    static int[] savedScale;

    /**
     * Rows of five: a sprite id to match, then the values handed to drawFlatTriangle; drawTrack
     * always scans exactly 22 rows.
     */
    static int[][] spriteTable;

    static int baseSpeed = Config.baseSpeed;

    static int countdown2;

    /**
     * Bitmask of pending events, set by updateRace with 64, 512, 2048, 4096, 8192 and 16384, and
     * cleared once countdown2 has run out.
     */
    static int achievementFlags;

    static int lastGroundSection;

    /**
     * Counts segments inside a sloped section where the player's lateral position stayed within 50
     * of that segment's sectionPoints value.
     */
    static int nearStartCount;

    /**
     * Latch so the 5% pass check can set bit 8192 at most once until a compared pair is no longer
     * passing.
     */
    static boolean nitroCharged;

    /**
     * Latch so bit 16384 is raised once per close approach behind the car ahead; cleared when the
     * approach condition fails.
     */
    static boolean overtakeCharged;

    static int defaultCameraDistance = 204;

    static int lastSection;

    /**
     * Compared per slot with savedScale; when they differ, drawTrack re-derives a depth from the
     * scale and interpolates x between this slot and the next.
     */
    static int prevScaleX[];

    static int screenX[];

    static int screenScale[];

    public static final int viewDistance = scaleValue(200);

    static int screenY[];

    /**
     * segmentObjects and segmentCounts list, per view slot, the racers to draw there and how many
     * entries of the row are valid.
     */
    static Racer[][] segmentObjects;

    static short[] segmentCounts;

    static int carSpeed;
    static int steerAngle;
    /**
     * View segment under the camera; it can be one segment behind player.segment when the camera
     * offset reaches back past the segment start.
     */
    static int trackSegment;

    /**
     * Sprite id per view slot; zero marks a plain road slot, which also gets the road surface and
     * the final-lap marker.
     */
    static int savedSegmentIndex[];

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
        Racer racer1 = null;
        Racer racer2 = null;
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
                final int horizonY = screenY[segIndex];
                final int p0x = baseXs[segIndex] - roadHalfWidth;
                final int p1x = baseXs[segIndex] + roadHalfWidth;
                int depth = GameCanvas.fromFixed(depthSteps[segIndex] * 30) + depths[segIndex];
                // Guards the division below; a summed depth of zero would otherwise throw
                // ArithmeticException.
                if (depth == 0)
                    depth = 1;
                final int z = GameCanvas.toFixed(cameraX) / depth;
                final int roadLeftX = Config.centerX + GameCanvas.fromFixed(p0x * z);
                final int roadRightX = Config.centerX + GameCanvas.fromFixed(p1x * z);
                final int bottomY = baseY2 - GameCanvas.fromFixed(originXs[segIndex] * z);
                graphics.setColor(color);
                // Two triangles form a quad from the far edge at horizonY (leftX to rightX) down
                // to the projected road edges at bottomY.
                graphics.fillTriangle(leftX, horizonY, roadLeftX, bottomY, roadRightX, bottomY);
                graphics.fillTriangle(leftX, horizonY, roadRightX, bottomY, rightX, horizonY);
            }

            for (int spriteIndex = 0; spriteIndex < 22; spriteIndex++) {
                if (spriteTable[spriteIndex][0] == spriteId) {
                    // Every matching row is drawn, so one sprite id can own several flat shapes;
                    // the fourth table column is passed in two argument positions.
                    drawFlatTriangle(segIndex, spriteTable[spriteIndex][1], spriteTable[spriteIndex][2], spriteTable[spriteIndex][3], spriteTable[spriteIndex][3], spriteTable[spriteIndex][4], color);
                }
            }

            for (int commandSlot = 0; commandSlot < laneCount; commandSlot++) {
                short command;
                // A zero command ends nothing; the loop simply moves to the next slot, so commands
                // may sit in any slot.
                if ((command = segmentCommands[spriteId * laneCount + commandSlot]) == 0)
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
                            // Screen y grows downward, so heights are subtracted from baseY2;
                            // objTopZ ends up above objBottomZ for a positive height.
                            objBottomZ = baseY2 - GameCanvas.fromFixed(objBottomZ * scaledW);
                            objTopZ = baseY2 - GameCanvas.fromFixed(objTopZ * scaledW);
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
                                    int depthA = GameCanvas.fromFixed(scaleA / cameraX);
                                    xA = (baseXs[segA + 1] - baseXs[segA]) * (depthA - depths[segA]) / (depths[segA + 1] - depths[segA]) + baseXs[segA];
                                }
                                if (scaleB != prevScaleX[segB]) {
                                    int depthB = GameCanvas.fromFixed(scaleB / cameraX);
                                    xB = (baseXs[segB + 1] - baseXs[segB]) * (depthB - depths[segB]) / (depths[segB + 1] - depths[segB]) + baseXs[segB];
                                }
                                if (scaleC != prevScaleX[segC]) {
                                    int depthC = GameCanvas.fromFixed(scaleC / cameraX);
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
                                pointAY = baseY2 - GameCanvas.fromFixed(topA * scaleA);
                                final int pointBY = baseY2 - GameCanvas.fromFixed(topB * scaleB);
                                final int pointCY = baseY2 - GameCanvas.fromFixed(topC * scaleC);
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
                                int aX = baseXs[segA];
                                int bX = baseXs[segB];
                                int aZ = originXs[segA];
                                int bZ = originXs[segB];
                                if (scaleA != prevScaleX[segA] && segA < 9) {
                                    int depthA = GameCanvas.fromFixed(scaleA / cameraX);
                                    aX = (baseXs[segA + 1] - baseXs[segA]) * (depthA - depths[segA]) / (depths[segA + 1] - depths[segA]) + baseXs[segA];
                                }
                                if (scaleB != prevScaleX[segB] && segB < 9) {
                                    int depthB = GameCanvas.fromFixed(scaleB / cameraX);
                                    bX = (baseXs[segB + 1] - baseXs[segB]) * (depthB - depths[segB]) / (depths[segB + 1] - depths[segB]) + baseXs[segB];
                                }
                                if (scaleA == 0 || scaleB == 0) {
                                    continue;
                                }
                                final int aZ2 = (objectPart[2] & 8191) + aZ;
                                final int bZ2 = (objectPart[4] & 8191) + bZ;
                                int aX2;
                                int bX2;
                                if (isFlipped) {
                                    aX2 = -objectPart[1] + aX;
                                    bX2 = -objectPart[3] + bX;
                                } else {
                                    aX2 = objectPart[1] + aX;
                                    bX2 = objectPart[3] + bX;
                                }
                                aX2 = Config.centerX + GameCanvas.fromFixed(aX2 * scaleA);
                                bX2 = Config.centerX + GameCanvas.fromFixed(bX2 * scaleB);
                                final int aZ3 = baseY2 - GameCanvas.fromFixed(aZ2 * scaleA);
                                final int bZ3 = baseY2 - GameCanvas.fromFixed(bZ2 * scaleB);
                                graphics.setColor(objColor);
                                graphics.drawLine(aX2, aZ3, bX2, bZ3);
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
                                int shiftX2 = objectPart[2] & 16383;
                                // A masked value above 8191 is taken as negative; for example,
                                // 16000 becomes 16000 - 16384 = -384.
                                if (shiftX2 > 8191)
                                    shiftX2 -= 16384;
                                int shiftY2 = objectPart[4] & 16383;
                                if (shiftY2 > 8191)
                                    shiftY2 -= 16384;
                                int shiftX3 = objectPart[6] & 16383;
                                if (shiftX3 > 8191)
                                    shiftX3 -= 16384;
                                int shiftY3 = objectPart[8] & 16383;
                                if (shiftY3 > 8191)
                                    shiftY3 -= 16384;
                                int conX1 = objectPart[1];
                                int conX2 = objectPart[3];
                                if (objectPart[0] == 6 && (isMirrored || spriteDirection == 1)) {
                                    // mirror: swap the two sides and negate the x offsets
                                    int aux = conX1 ^ conX2;
                                    conX2 ^= aux;
                                    conX1 = -(aux ^ conX2);
                                    conX2 = -conX2;
                                    aux = shiftX2 ^ shiftY2;
                                    shiftY2 ^= aux;
                                    shiftX2 = aux ^ shiftY2;
                                    aux = shiftX3 ^ shiftY3;
                                    shiftY3 ^= aux;
                                    shiftX3 = aux ^ shiftY3;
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
                                final int leftX = conX1 + baseXs[segA];
                                final int rightX = conX2 + baseXs[segB];
                                final int yA = shiftX2 + originXs[segA];
                                final int yB = shiftY2 + originXs[segB];
                                final int yC = shiftX3 + originXs[segC];
                                final int yD = shiftY3 + originXs[segD];
                                final int screenLeftX = Config.centerX + GameCanvas.fromFixed(leftX * scaleA);
                                final int screenRightX = Config.centerX + GameCanvas.fromFixed(rightX * scaleB);
                                final int screenYA = baseY2 - GameCanvas.fromFixed(yA * scaleA);
                                final int screenYB = baseY2 - GameCanvas.fromFixed(yB * scaleB);
                                final int screenYC = baseY2 - GameCanvas.fromFixed(yC * scaleC);
                                final int screenYD = baseY2 - GameCanvas.fromFixed(yD * scaleD);
                                if (objectPart[0] == 6) {
                                    // The last argument repeats the direction so the tile itself
                                    // is drawn mirrored when spriteDirection is 1.
                                    drawWireframe(66 + spriteRangeStart, screenLeftX, screenYA, screenRightX, screenYB, screenYC, screenYD, spriteDirection == 1 ? 1 : 0);
                                }
                            }
                        }
                    }
                }
                // Items are scaled by cameraDistance2 over the slot depth, doubled; the non-zero
                // depth test keeps that division defined.
                if ((command & 0xf000) == 4096 && scaledZ != 0) {
                    final boolean isFlipped = (command & 0x800) != 0;
                    final int itemIndex = command & 0x7ff;
                    final short itemX = itemOffsets[itemIndex];
                    final int itemType = itemTypes[itemIndex] & 0xff;
                    final int itemX2 = itemX + scaledX;
                    final int itemZ = damageA[itemType] + scaledY;
                    drawTile(95 + itemType, GameCanvas.toFixed(cameraDistance2) / scaledZ << 1, Config.centerX + GameCanvas.fromFixed(itemX2 * scaledW), baseY2 - GameCanvas.fromFixed(itemZ * scaledW), isFlipped ? 1 : 0);
                }
            }

            // On the final lap (lap equals lapCount - 1) every plain slot also shows an animated
            // marker at lapStep from the road centre.
            if (spriteId == 0 && player.lap == lapCount - 1 && scaledZ != 0) {
                final int tileX = lapStep + scaledX;
                final int tileZ = scaledY;
                final int tileSize = GameCanvas.toFixed(cameraDistance2) / scaledZ << 1;
                final int screenTileX = Config.centerX + GameCanvas.fromFixed(tileX * scaledW);
                final int screenTileY = baseY2 - GameCanvas.fromFixed(tileZ * scaledW);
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
                    racers[index].draw();
                    // Since slots run far to near, racer1 ends as the nearest racer of entity type
                    // 1 and racer2 as the one drawn just before it.
                    if (racers[index].entityType == 1) {
                        racer2 = racer1;
                        racer1 = racers[index];
                    }
                }
            }
        }
        // Rank badges are drawn after all slots so no nearer geometry covers them; replay mode
        // shows the board instead.
        if (!replayMode) {
            if (racer2 != null) {
                racer2.drawRankBadge();
            }
            if (racer1 != null) {
                racer1.drawRankBadge();
            }
        }
        if (replayMode) {
            drawBoard();
        }
    }

    static Racer player;

    static Racer[] cars;

    /**
     * Parts per object group, indexed by the low byte of an object command; drawTrack reads that
     * many entries of collisionMap for the group.
     */
    static byte[] groupSizes;

    /**
     * Per group, a list of parts whose element [0] is the part type (0 colour, 1 rectangle, 2
     * triangle, 3 line, 5 wireframe setup, 6 wireframe quad).
     */
    static short[][][] collisionMap;

    static int mapOffset = 0;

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
        if (countdown2 <= 0) {
            // lowest pending achievement bit
            currentAchievement = (achievementFlags & (achievementFlags - 1)) ^ achievementFlags;
            refreshCheckpoints();
            achievementFlags = 0;
        }
        if (!paused3) {
            // One back-to-front pass swaps adjacent cars when the rear one ranks lower yet is
            // ahead; a car that moves up keeps being compared with the next car forward, so it can
            // climb several places in one pass.
            for (int i = cars.length - 1; i > 0; i--) {
                Racer racer1 = cars[i - 1];
                if (cars[i].active && racer1.active && cars[i].rank > racer1.rank) {
                    if (cars[i].distanceTo(racer1) > 0) {
                        // Ranks are rewritten to match the new array positions, keeping rank equal
                        // to index for every pair that swapped.
                        cars[i].rank = i - 1;
                        cars[i - 1].rank = i;
                        Racer racer2 = cars[i];
                        cars[i] = cars[i - 1];
                        cars[i - 1] = racer2;
                        if (cars[i].entityType == 0 || cars[i - 1].entityType == 0) {
                            if (fastMode) {
                                display.playChannel1();
                            }
                            // Only when an entityType 0 car moved forward, on the same lap as the
                            // car it passed, with a 5% roll.
                            if (!nitroCharged && cars[i - 1].entityType == 0 && cars[i - 1].lap == cars[i].lap && GameCanvas.randomInt(0, 100) < 5) {
                                nitroCharged = true;
                                achievementFlags |= 8192;
                            }
                        }
                    } else {
                        nitroCharged = false;
                    }
                }
            }
        }
        // Resets baseY2 to baseSpeed before the easing below moves it toward its target for this
        // tick.
        baseY2 = baseSpeed;
        // Saves the previous view segment so the checkpoint code can tell whether the view segment
        // changed this tick.
        bonusCount = trackSegment;
        trackSegment = player.segment;
        // Places the view behind the player within a 1024-unit segment. For example, progress 300
        // with cameraDistance2 512 and no offset gives -212, which wraps below to 812 in the
        // previous segment.
        roll = player.progress - (compactMode ? 0 : (cameraDistance2 + cameraOffset));
        if (roll < 0) {
            roll += 1024;
            --trackSegment;
            if (trackSegment < 0) {
                // Wraps past index zero to the last segment so the view segment stays in range.
                trackSegment += segmentCount;
            }
            // The progress term enters with the opposite sign from the branch below, since the
            // view point lies in the previous segment.
            carSpeed = (-(sinTable[player.segment] * player.progress) >> 10) + defaultY;
            steerAngle = player.lateral;
            steerAngle -= GameCanvas.fromFixed(GameCanvas.slopeFactor(carSpeed) << 10);

            steerAngle -= GameCanvas.fromFixed(GameCanvas.slopeFactor(carSpeed + sinTable[player.segment]) * player.progress);
        } else {
            carSpeed = ((sinTable[player.segment] * (1024 - player.progress)) >> 10) + defaultY;
            steerAngle = player.lateral;
            steerAngle -= GameCanvas.fromFixed(GameCanvas.slopeFactor(carSpeed) * player.progress);

        }
        if (!compactMode) {
            final int velocity = player.speed - player.prevSpeed;

            // Speed changes smaller than the threshold return the camera to its steady values;
            // braking and speeding up use their own Config targets.
            if (GameCanvas.absolute(velocity) < Config.highScoreY) {
                cameraDistance2 = clampBetween(cameraDistance2, 512, 306);
                cameraX = clampBetween(cameraX, 200, 306);
                baseY2 = clampBetween(baseY2, baseSpeed, 306);
                cameraDistance = clampBetween(cameraDistance, defaultCameraDistance, 306);
            } else if (velocity < 0) {
                // The braking target multiplies baseY2 by 4352, which is more than the 3840 used
                // when speeding up.
                final int baseSpeedScale = GameCanvas.fromFixed(baseY2 * 4352);
                final int viewScale = GameCanvas.fromFixed(defaultCameraDistance * Config.brakeZoom);
                cameraDistance2 = clampBetween(cameraDistance2, Config.brakeCameraDistance, 612);
                cameraX = clampBetween(cameraX, Config.brakeCameraX, 612);
                baseY2 = clampBetween(baseY2, baseSpeedScale, 306);
                cameraDistance = clampBetween(cameraDistance, viewScale, GameCanvas.cameraEaseRate);
            } else {
                final int baseSpeedScale = GameCanvas.fromFixed(baseY2 * 3840);
                cameraDistance2 = clampBetween(cameraDistance2, Config.accelCameraDistance, 306);
                cameraX = clampBetween(cameraX, Config.accelCameraX, 306);
                baseY2 = clampBetween(baseY2, baseSpeedScale, 306);
                cameraDistance = clampBetween(cameraDistance, defaultCameraDistance, GameCanvas.cameraEaseRate);
            }
        }

        // The third argument grows with dt, so a longer tick uses a bigger step toward the
        // segment's cos value.
        roadCurve = clampBetween(roadCurve, cosTable[trackSegment], dt * 3);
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
        } else if (trackSegment != bonusCount) {
            accumDx += checkpointDx;
            accumDy += checkpointDy;
        }
        // Entering a sloped run records where it began; bit 512 needs a non-zero boostLevel, a 15%
        // roll and speed of at least Config.bannerDelay.
        if (sinTable[player.segment] != 0 && sinTable[player.prevSegment] == 0) {
            lastGroundSection = player.segment;
            lastSection = lastGroundSection;
            if (boostLevel != 0 && GameCanvas.randomInt(0, 100) < 15 && player.speed >= Config.bannerDelay) {
                achievementFlags |= 512;
            }
        } else if (sinTable[player.segment] == 0 && sinTable[player.prevSegment] != 0) {
            // Length of the sloped run just left. For example, 20 segments with nearStartCount 12
            // exceeds 10 and sets 2048; otherwise 4096 is set.
            final int sectionLength = player.segment - lastGroundSection;
            if (GameCanvas.randomInt(0, 100) < 10) {
                if (nearStartCount > (sectionLength >> 1)) {
                    achievementFlags |= 2048;
                } else {
                    achievementFlags |= 4096;
                }
                // The count resets only when the 10% roll passes, so a failed roll leaves it to
                // carry into the next run.
                nearStartCount = 0;
            }
        } else if (player.segment != lastSection && sinTable[player.segment] != 0 && sinTable[player.prevSegment] != 0) {
            // Counted once per new segment inside the run, since lastSection records the last
            // segment checked.
            lastSection = player.segment;
            if (Math.abs(player.lateral - sectionPoints[player.segment][0]) <= 50) {
                ++nearStartCount;
            }
        }
        // Applies only at ranks 1, 3 and 21, within 4096 behind the car one place ahead, which is
        // also the car whose speed is compared next.
        if ((player.rank == 1 && player.distanceTo(cars[0]) >= -4096) || (player.rank == 3 && player.distanceTo(cars[2]) >= -4096) || (player.rank == 21 && player.distanceTo(cars[20]) >= -4096)) {
            if (!overtakeCharged && GameCanvas.randomInt(0, 100) < 5 && player.speed > cars[player.rank - 1].speed) {
                overtakeCharged = true;
                achievementFlags |= 16384;
            }
        } else {
            overtakeCharged = false;
        }
        updateShake(dt);
        // The window ends before finishLine and is open at both ends: with finishLine 500,
        // segments 471 to 499.
        onStartLine = (player.segment > finishLine - 30) && (player.segment < finishLine);
        // flagA latches so bit 64 is raised once per approach, outside replay, with countdown2 at
        // zero and not on the final lap; it clears once the player leaves the window.
        if (!flagA) {
            if (!replayMode) {
                if (onStartLine) {
                    if (countdown2 == 0) {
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
     */
    static int cameraDistance2 = 512;

    static int cameraOffset;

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
     * Signed segment distance from b to a after folding. With segmentCount 400, wrappedDelta(10,
     * 350) = 10 - (-50) = 60, which counts across index zero.
     */
    private static int wrappedDelta(int a, int b) {
        return wrapIndex(a) - wrapIndex(b);
    }

    /**
     * Indices in the upper half fold to negative values: with segmentCount 400, index 350 gives
     * -(200 - 150) = -50 and index 100 stays 100.
     */
    private static int wrapIndex(int index) {
        int half = segmentCount >> 1;
        if (index >= half) {
            return -(half - index % half);
        }
        return index;
    }

}
