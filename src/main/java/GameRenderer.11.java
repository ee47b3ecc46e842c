/*
 * Draws a pseudo-3D road scene and its overlays, and swaps sound tracks in and out as the game is
 * hidden and resumed. drawTile scales and mirrors one animation frame into lineBuffer and blits it
 * with drawRGB. updateSprites projects roadside sprites through the saved per-type slopes and
 * camera values. drawParticles runs speed-driven particles and looping background animations. All
 * of these read parallel static arrays indexed by sprite slot, which initSprites fills, so it must
 * run after player and layers are set. onHide and onResume pick matching release and reload
 * helpers from the same state2 groups, so each track set unloaded on hide is loaded again on
 * resume.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameCanvas {
    static int[] pixelBuffer = null;
    static boolean dirty;
    static byte[] dataBytes;
    static MusicPlayer display;
    static int lastIndex = -1;
    static long countdown;
    static boolean loaded;
    static int[] cursorBounds = {0, 0};
    public static final int[] SPEED_STEPS = {1, 1, 1};
    public static final int BASE_STEP = fixedToInt(200);
    static int state2;
    static int subState;
    static int selectedIndex;
    static int scrollOffset;
    static boolean bigFont;
    static Image backBuffer;
    static int posY;
    static boolean altScale;
    static boolean fastMode;
    static int[] jumpTable;
    static int[] kinkTable;
    static Sprite[] layers;
    /**
     * Scratch pixels for drawTile, written with a row stride equal to the visible width of the
     * frame being drawn.
     */
    static int[] lineBuffer;
    static int[][][] frameBounds;
    static int[][] animFrames;
    static int cameraX;
    static int baseY2;
    static int fogDistance;
    static int viewHeight;
    static int lookAhead;
    static int roadWidth;
    static int roadOffset;
    static int trackLength;
    static int trackPosition;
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
    static int frameCounter2;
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
     * Config.mapPoints2 each time the animation ends.
     */
    static int[] spriteAnim;
    /**
     * Frame age per background slot; negative values are a start delay that counts up by one each
     * frame before anything is drawn.
     */
    static int[] spriteAge;
    static int[] animLengths;
    static int segmentSize;
    /**
     * One slot per effect holding lifetime, x, y and frame index; a lifetime of zero marks the
     * slot as free for spawnEffect.
     */
    static short[][] effects;
    /**
     * Total translation already applied to graphics; moveCamera and the clip helpers depend on it
     * to convert world positions to screen positions.
     */
    static int cameraX2;
    static int cameraY;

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
        int rwidth2 = round(rwidth * scale);
        int rheight2 = round(rheight * scale);
        if (rwidth2 == 0) {
            return;
        }
        if (rheight2 == 0) {
            return;
        }
        int ox2 = round(ox * scale);
        int oy2 = round(oy * scale);
        int x1;
        int incX;
        int x2;
        // For an unmirrored frame, xc counts columns cut off on the left and xe columns cut off on
        // the right. For a mirrored frame the roles swap, and x1 starts each row at its right end.
        if ((flags & 1) == 0) {
            if (x + rwidth2 + ox2 > screenWidth) {
                xe = x + rwidth2 + ox2 - screenWidth;
            }
            if (x + ox2 < 0) {
                xc = -(x + ox2);
                x = -ox2;
            }
            x1 = 0;
            incX = 1;
            x2 = x + ox2;
        } else {
            if (x - ox2 > screenWidth) {
                xc = x - ox2 - screenWidth;
            }
            if (x - rwidth2 - ox2 < 0) {
                xe = -(x - rwidth2 - ox2);
                x += xe;
            }
            x1 = rwidth2 - 1 - xc - xe;
            incX = -1;
            x2 = x - (ox2 + rwidth2);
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
            if (y - rheight2 < 0) {
                yc = -(y - rheight2);
                y = rheight2;
            }
            y1 = 0;
            incY = 1;
            y2 = y + oy2;
        } else {
            y1 = rheight2 - 1;
            incY = -1;
            y2 = y - (oy2 + rheight2);
        }
        int visibleWidth = rwidth2 - xc - xe;
        int visibleHeight = rheight2 - yc - ye;
        // Frames whose visible area is 40000 pixels or more are not drawn at all.
        if (visibleWidth * visibleHeight >= 40000) {
            return;
        }
        if (visibleWidth > 0 && visibleHeight > 0) {
            // The source step per output pixel is scaleOf of the source size divided by the scaled
            // size, and clipped pixels are skipped by pre-advancing xi and yi. Source columns are
            // clamped to 0..rwidth-1, so rounding at the edges repeats the border pixel.
            int scaleX = scaleOf(rwidth) / rwidth2;
            int xi = xc * scaleX;
            int scaleY = scaleOf(rheight) / rheight2;
            int yi = yc * scaleY;
            int dest = x1 + y1 * visibleWidth;
            int rowStep = incY * visibleWidth;
            int skipped = 0;
            for (int row = yc; row < rheight2 - ye; row++) {
                int sy = round(yi);
                int sx = xi;
                int rowBase = sy * rwidth;
                int rowStart = dest;
                if (sy >= 0 && sy < rheight) {
                    for (int col = xc; col < rwidth2 - xe; col++) {
                        int px;
                        if ((px = round(sx)) < 0) {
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
        SoundEngine.setMasterVolume(fastMode ? 100 : 0);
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
            for (int x = 0; x < width; x++) {
                buffer[sourceIndex + destIndex + x] = buffer[sourceIndex + x];
                buffer[sourceIndex + x] = 0;
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        // Example: speed 150 with topSpeed 300 gives speedPercent 50 and speedAmount 2, so each
        // live particle loses 3 timer steps per frame. aniIndex buckets speed by segmentSize and
        // is capped through clampIndex.
        int speedPercent = (player.speed * 100) / player.topSpeed;
        int speedAmount = speedPercent / 20;
        int aniIndex = clampIndex(player.speed / segmentSize, 6);
        for (int i2 = 0; i2 < spriteCount; i2++) {
            int col = i2 % 14;
            // Only slots below maxActive are particles; a timer below zero marks a free slot, and
            // activeCount drops by one when a timer first goes negative.
            if (i2 < maxActive && spriteTimers[i2] >= 0) {
                // Kind 1 always draws frame 0; other kinds advance as 17 minus the remaining
                // timer.
                int aniAge = spriteKinds[i2] == 1 ? 0 : 17 - spriteTimers[i2];
                layers[5].sheet.drawFrame(graphics, spriteKinds[i2], aniAge, spriteXPos[i2], spriteYPos[i2], spriteFlags[i2]);
                byte[] bArr = spriteTimers;
                bArr[i2] = (byte) (bArr[i2] - (speedAmount + 1));
                if (spriteTimers[i2] < 0) {
                    activeCount--;
                }
            }
            int j = spriteAge[i2];
            // Background animations start drawing once the age reaches zero. When the age equals
            // the animation length, the slot restarts with a new animation chosen by speed bucket
            // and column. The increment that follows makes the next frame age 1.
            if (j >= 0 && j < animLengths[spriteAnim[i2]]) {
                int screenPos = 0;
                // Columns 0 to 6 pass 1 as the last drawFrame argument; columns 7 to 13 pass 0.
                if (col < 7) {
                    screenPos = 1;
                }
                layers[6].sheet.drawFrame(graphics, spriteAnim[i2], spriteAge[i2], spriteHomeX[i2], 0, screenPos);
            } else if (j == animLengths[spriteAnim[i2]]) {
                spriteAge[i2] = 0;
                spriteAnim[i2] = Config.mapPoints2[(aniIndex * 14) + col];
            }
            int[] iArr = spriteAge;
            iArr[i2] = iArr[i2] + 1;
        }
        // Each attempt picks a random slot and only fills it when the slot is free and the active
        // count is below maxActive; otherwise the attempt is wasted.
        for (int i3 = minOf(speedAmount * 5, 1); i3 > 0; i3--) {
            int r = randomRange(0, maxActive);
            if (spriteTimers[r] < 0 && activeCount < maxActive) {
                spriteTimers[r] = 17;
                spriteXPos[r] = (short) randomRange(0, 0 + Config.areaWidth);
                spriteYPos[r] = (short) randomRange(0, 0 + Config.areaHeight);
                // At 15 percent of top speed or more, kind depends on the spawn point. Points
                // within marginY of the top or bottom edge get kind 2, points within marginX of
                // the sides get kind 3, and the rest get kind 1. Flags follow the quadrant around
                // (120, 142). Slower spawns use a random kind and no flags.
                if (speedPercent >= 15) {
                    if (spriteYPos[r] < Config.marginY || spriteYPos[r] > 320 - Config.marginY) {
                        spriteKinds[r] = 2;
                    } else if (spriteXPos[r] < Config.marginX || spriteXPos[r] > 240 - Config.marginX) {
                        spriteKinds[r] = 3;
                    } else {
                        spriteKinds[r] = 1;
                    }
                    spriteFlags[r] = 0;
                    if (spriteXPos[r] < 120 && spriteYPos[r] < 142) {
                        spriteFlags[r] = 3;
                    } else if (spriteXPos[r] > 120 && spriteYPos[r] < 142) {
                        spriteFlags[r] = 2;
                    } else if (spriteXPos[r] < 120 && spriteYPos[r] > 142) {
                        spriteFlags[r] = 1;
                    }
                } else {
                    spriteKinds[r] = (byte) randomRange(0, 2);
                    spriteFlags[r] = 0;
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
                // per-type base. Example: x 100, cameraX 200 and depth 400 place the sprite 50
                // pixels right of centerX.
                int depth = round(savedHeightSlope[type] * spriteScale[i]) + depths[type];
                if (depth <= 0) {
                    continue;
                }
                int x = round(savedSlope[type] * spriteScale[i]) + spriteJitter[i] + baseXs[type];
                int screenX = Config.centerX + ((x * cameraX) / depth);
                int height = round(savedCurve[type] * spriteScale[i]) + originXs[type];
                int screenY = baseY2 - ((height * cameraX) / depth);
                layers[5].sheet.drawFrame(graphics, 4, spriteFrames[i], screenX, screenY, 0);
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
        // segmentSize splits top speed into seven bands; drawParticles divides speed by it to pick
        // a row of Config.mapPoints2.
        segmentSize = player.topSpeed / 7;
        for (int i = 0; i < 10; i++) {
            // Caches the frame count of each of the ten layers[6] animations for the
            // end-of-animation check in drawParticles.
            animLengths[i] = layers[6].sheet.clampFrame(i);
        }
        currentStage = 0;
        maxActive = Config.stageMaxActive[currentStage];
        spriteCount = Config.stageSpriteCounts[currentStage];
        // Slots are laid out 14 per row. Each row's start age is pushed further negative by the
        // stage row spacing, so later rows begin animating later, and odd slots get a small extra
        // random delay.
        for (int i2 = 0; i2 < spriteCount; i2++) {
            int row = i2 / 14;
            int col = i2 % 14;
            int cx = Config.rowOffsets[row % Config.rowOffsets.length] + (Config.columnSpacing * col);
            int cy = 0 - (row * Config.stageRowSpacing[currentStage]);
            if (i2 % 2 != 0) {
                cy -= randomRange(0, 3);
            }
            spriteAge[i2] = cy;
            spriteHomeX[i2] = cx;
            // Type is chosen from the draw: below 2 gives type 5, 2 to 3 type 4, 4 to 7 type 3, 8
            // to 11 type 2, 12 to 29 type 1, and all others type 0.
            int rnd = randomRange(0, 100);
            spriteTypes[i2] = 0;
            if (rnd < 2) {
                spriteTypes[i2] = 5;
            } else if (rnd < 4) {
                spriteTypes[i2] = 4;
            } else if (rnd < 8) {
                spriteTypes[i2] = 3;
            } else if (rnd < 12) {
                spriteTypes[i2] = 2;
            } else if (rnd < 30) {
                spriteTypes[i2] = 1;
            }
            spriteJitter[i2] = randomRange(-(lookAhead + 300), lookAhead + 300);
            spriteScale[i2] = randomRange(0, 1024);
            spriteFrames[i2] = (short) randomRange(0, 3);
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
                effects[j][3] = (short) (sprIdx + (absValue(nextRandom()) % 2));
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
                short[] sArr = effects[i];
                sArr[0] = (short) (sArr[0] - 1);
            }
        }
    }

    private static void moveCamera(int x, int y) {
        // Only the difference from the previous camera position is translated, so graphics stays
        // offset by exactly (cameraX2, cameraY).
        translate(x - cameraX2, y - cameraY);
        cameraX2 = x;
        cameraY = y;
    }

    /**
     * setClip replaces the clip, while addCameraClip intersects with the existing one; both take
     * world coordinates.
     */
    private static void setCameraClip(int x, int y, int w, int h) {
        graphics.setClip(x - cameraX2, y - cameraY, w, h);
    }

    private static void addCameraClip(int x, int y, int w, int h) {
        graphics.clipRect(x - cameraX2, y - cameraY, w, h);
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
                        clipTo(x, y, w, h);
                    }
                }
            }
        }
    }

    private static void initRandomPool() {
        // Fills five pairs, the first value below randomLimit and the second below 50.
        for (int i = 0; i < 5; i++) {
            mapPoints[i][0] = randomRange(0, randomLimit);
            mapPoints[i][1] = randomRange(0, 50);
        }
    }

    private static int scaleTime(int time) {
        // Example: time 10 gives round(36) with altScale and round(22) otherwise, since the
        // integer division happens before round.
        if (time == 0) {
            return 0;
        }
        if (altScale) {
            return round((time * 36) / 10);
        }
        return round((time * 2237) / 1000);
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
        byte[] arr = loadBytes(id);
        Image img = Image.createImage(arr, 0, arr.length);
        // releaseBuffers runs only after createImage has consumed the bytes from loadBytes.
        releaseBuffers();
        return img;
    }

    static int fixedToInt(int fixed) {
        return scaleOf(fixed) / 1000;
    }

    static int fixedToDegrees(int fixed) {
        return (scaleOf(fixed) * 10) / 36;
    }

    static int clampBetween(int min, int max, int value) {
        // Clamps value to 0..scaleLimit and multiplies by the range with mulFixed, so 0 yields
        // min.
        return min + mulFixed(Math.min(Math.max(value, 0), scaleLimit), max - min);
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

    private static void releaseResources2() {
        // Queued stops and releases of channels 0 and 1 are issued only in fastMode; tick then
        // runs whatever is queued.
        if (fastMode) {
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
        if (fastMode) {
            // In fastMode a 1500 countdown is left set on hide.
            countdown = 1500L;
        }
    }

    private static void releaseScreen() {
        display.close();
        display = null;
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
        // lastIndex is unloaded in its own try, so it is attempted even when an earlier unload
        // failed; loadScreen loads the same set.
        try {
            SoundEngine.unloadTrack(lastIndex);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    protected final synchronized void onHide() {
        super.onHide();
        frameCounter2 = 0;
        // These two state groups choose which track set to drop. onResume lists the same groups so
        // the matching set is loaded back.
        switch (state2) {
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
                releaseResources2();
                break;
            case 17:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 35:
            case 36:
                releaseScreen();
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
            SoundEngine.setTrackData(loadBytes(14), soundBufferLength, 17);
            SoundEngine.loadTrack("/5", 11);
            SoundEngine.loadTrack("/5", 12);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // loaded is cleared, and the master volume is reapplied as 100 in fastMode and 0
        // otherwise.
        loaded = false;
        try {
            applySoundVolume();
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    private static void loadScreen() {
        // A new MusicPlayer is created and started on every resume in these states; releaseScreen
        // closes it and clears display on hide.
        display = new MusicPlayer();
        display.play();
        try {
            SoundEngine.loadTrack("/5", 10);
            SoundEngine.loadTrack("/5", 15);
            SoundEngine.loadTrack("/5", 16);
            SoundEngine.loadTrack("/5", 13);
            SoundEngine.loadTrack("/5", 14);
            SoundEngine.setTrackData(loadBytes(14), soundBufferLength, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SoundEngine.loadTrack("/5", lastIndex);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }

    protected final synchronized void onResume() {
        // Channels 0 and 1 are queued for release before the superclass resumes and before either
        // reload helper runs.
        SoundEngine.queueRelease(0);
        SoundEngine.queueRelease(1);
        super.onResume();
        switch (state2) {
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
                loadScreen();
                break;
            default:
                break;
        }
        SoundEngine.tick();
    }
}
