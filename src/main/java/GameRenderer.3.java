/*
 * Loads one track's description from a resource stream into shared static fields, then derives
 * per-segment data and road images from it. loadTrack reads every field in one fixed order from
 * the stream opened by GameCanvas.openResource and selectTrack, so each read must match the file
 * layout exactly. buildIdealLine then turns laneChanges, segmentCurves, roadHalfWidth and
 * laneCount into idealLine, and buildRoadStrips, createStripImages, fillStripRow and blendColor
 * turn a 64x16 gradient into one tinted image per strip width. The model helpers load, mark or
 * drop entries in the shared sprite arrays, and each load must sit between an openResource and an
 * endLoad.
 */
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameCanvas {
    static int[] colorTable = null;
    static byte[] byteTable;
    static int selection = -1;
    private static int selectedCar;
    static int timer;
    static int mode;
    static int count;
    static int offset;
    static int progress;
    static Image raceImage;
    static int result;
    static int pointCount;
    static int[][] points;
    static int baseX;
    static int baseY;
    static int depth;
    static int headerValue;
    static int jumpValue;
    static int[] primaryTable;
    static int[] secondaryTable;
    static Sprite[] sceneModels;
    static Sprite[] cars;
    static int[] lineBuffer;
    static Sprite[] uiSprites;
    /**
     * Seventeen slots filled by loadTrack; the slots are not filled in index order, so a value's
     * slot says nothing about where it sits in the stream.
     */
    static int[] trackParams;
    static int[] gradientPixels;
    static Image[] gradientSources;
    static int nearBlendColor;
    static int farBlendColor;
    static int trackSetting;
    static Image[][] roadStrips;
    static int roadHalfWidth;
    static int trackExtent;
    static int stripeColor;
    static int borderColor;
    static int accentColor;
    static int shadeColor;
    static byte laneCount;
    static int laneWidth;
    static int segmentCount;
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
    static int viewDistance;
    static int viewHeight;
    static int horizonY;
    static int startX;
    static int startY;
    static int startAngle;
    static int trackDirection;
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
    static byte[] objectFlags;
    static int eventCount;
    static byte[] eventTypes;
    static short[] eventValues;
    static short[] segmentTable;
    static byte[] segmentMarks;
    static byte[] segmentLeftOuter;
    static byte[] segmentLeftInner;
    static byte[] segmentRightInner;
    static byte[] segmentRightOuter;
    static int decorationCount;
    static int[] decorationColors;
    static short[] decorationX;
    static short[] decorationY;
    static int backgroundModel;
    static int backgroundFrame;
    static int baseTimeLimit;
    static int timeLimit;
    static int backgroundHeight;
    static int backgroundWidth;
    static int backgroundStep;
    static int distance;
    static int startDistance;
    /**
     * Stays null until assigned outside these methods, so markModel and markExtraModel throw
     * NullPointerException if called first.
     */
    static boolean[] modelNeeded = null;
    static boolean[] extraModelNeeded = null;

    /**
     * Reads the whole track record for the given index; the catch at the end means a failing read
     * stops the load silently and leaves every later field with its previous value.
     */
    private static void loadTrack(int track) {
        try {
            // selectTrack positions the stream on this track, and every read after it follows the
            // file's order, so adding or dropping one read shifts all the fields after it.
            GameCanvas.openResource("/3");
            GameCanvas.selectTrack(track);
            trackParams = new int[17];
            GameCanvas.readHeader(144);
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
            trackSetting = GameCanvas.readShort();
            trackParams[2] = GameCanvas.readByte() & 0xff;
            trackParams[3] = GameCanvas.readByte() & 0xff;
            trackParams[4] = GameCanvas.readByte() & 0xff;
            trackParams[5] = GameCanvas.readShort();
            trackParams[6] = GameCanvas.readShort();
            trackParams[7] = GameCanvas.readShort();
            roadHalfWidth = GameCanvas.readShort();
            trackExtent = GameCanvas.readShort();
            stripeColor = readColor();
            borderColor = readColor();
            byte flags = (byte) (GameCanvas.readByte() & 0xff);
            // bits 4..6 of the flags byte hold the number of lanes
            laneCount = (byte) ((flags & 0x70) >> 4);
            // Full road width divided by lanes, for example roadHalfWidth 300 and 3 lanes give 600
            // / 3 = 200; a laneCount of zero throws ArithmeticException, which the catch turns
            // into an early return.
            laneWidth = (roadHalfWidth << 1) / laneCount;
            accentColor = readColor();
            shadeColor = readColor();
            trackParams[15] = readColor();
            trackParams[16] = readColor();
            // A count of zero leaves points holding the previous track's array, unlike
            // decorations, which are reset to null below.
            pointCount = GameCanvas.readByte() & 0xff;
            if (pointCount != 0) {
                points = new int[pointCount][2];
                for (int i = 0; i < pointCount; i++) {
                    points[i][0] = GameCanvas.readShort();
                    points[i][1] = GameCanvas.readShort();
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
                objectFlags = new byte[objectCount];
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
                        objectModels[i][2] = (short) shift;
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
                    objectFlags[i] = (byte) (GameCanvas.readByte() & 0xff);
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
                            sequences[seq][step][0] = (short) type;
                            sequences[seq][step][1] = (short) (GameCanvas.readByte() & 0xff);
                            sequences[seq][step][2] = (short) (GameCanvas.readByte() & 0xff);
                            sequences[seq][step][3] = (short) (GameCanvas.readByte() & 0xff);
                        } else if (type == 1) {
                            sequences[seq][step] = new short[5];
                            sequences[seq][step][0] = (short) type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                        } else if (type == 2) {
                            sequences[seq][step] = new short[7];
                            sequences[seq][step][0] = (short) type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                            sequences[seq][step][5] = (short) GameCanvas.readShort();
                            sequences[seq][step][6] = (short) GameCanvas.readShort();
                        } else if (type == 3) {
                            sequences[seq][step] = new short[5];
                            sequences[seq][step][0] = (short) type;
                            sequences[seq][step][1] = (short) GameCanvas.readShort();
                            sequences[seq][step][2] = (short) GameCanvas.readShort();
                            sequences[seq][step][3] = (short) GameCanvas.readShort();
                            sequences[seq][step][4] = (short) GameCanvas.readShort();
                        } else if (type == 6) {
                            sequences[seq][step] = new short[10];
                            sequences[seq][step][0] = (short) type;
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
                            sequences[seq][step][0] = (short) type;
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
            startDistance = readInt();
            // The running distance starts from the track's own start value on every load.
            distance = startDistance;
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
                laneChanges[i][1] = (short) (GameCanvas.readByte() & 0xff);
                laneChanges[i][2] = (short) (GameCanvas.readByte() & 0xff);
            }
            viewDistance = GameCanvas.readShort();
            viewHeight = GameCanvas.readShort();
            horizonY = GameCanvas.readShort();
            startX = GameCanvas.readShort();
            startY = GameCanvas.readShort();
            startAngle = GameCanvas.readShort();
            // A stored 1 gives direction -1; any other byte gives 1.
            trackDirection = (GameCanvas.readByte() & 0xff) == 1 ? -1 : 1;
            backgroundModel = GameCanvas.readByte() & 0xff;
            backgroundFrame = GameCanvas.readByte() & 0xff;
            baseTimeLimit = readInt();
            // The time limit is reset to the base value on each load.
            timeLimit = baseTimeLimit;
            // The track stream is closed before the scene-model resource is opened for the
            // background model.
            GameCanvas.endLoad();
            GameCanvas.openResource("/6");
            loadSceneModel(backgroundModel, false);
            GameCanvas.endLoad();
            int[] bounds = new int[4];
            // getBounds fills bounds so that entries 2 and 0 give the width and entries 3 and 1
            // the height.
            sceneModels[backgroundModel].sheet.getBounds(bounds, backgroundFrame, 0, 0, 0);
            backgroundWidth = bounds[2] - bounds[0];
            backgroundHeight = bounds[3] - bounds[1];
            // Integer division: a width of 1080 gives a step of 3, and any width under 360 gives
            // 0.
            backgroundStep = backgroundWidth / 360;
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
                step = GameCanvas.fromFixed(GameCanvas.toFixed(firstX - x) / (laneChanges[0][0] - laneChanges[change][0]));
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
                    // The marker is the current value of Scenery.curveSign at the time this runs.
                    idealLine[i - 5 - back][1] = Scenery.curveSign;
                }
                // Skips to the end of the curve so only the curve's first segment triggers marks;
                // i-- undoes the overshoot and the for loop's increment then moves past the first
                // straight segment.
                while (segmentCurves[i++] != 0) {}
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
                    attachObject(95 + i, model, sceneModels[model].sheet.getFrame(frame, 0));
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
                if (objectShadows[i] != null && (sprite = sceneModels[objectShadows[i][0]]).sheet.buffer != null) {
                    sprite.sheet.runEncoded(0, 0, -1, -1);
                    sprite.sheet.commit();
                }
            }
        }
        // GameCanvas.flush runs after either pass.
        GameCanvas.flush();
    }

    /**
     * Copies the 64x16 gradient into gradientPixels, drops the source image, then builds the strip
     * images with trackParams[6] as the far limit, trackParams[7] as the near limit and
     * trackParams[5] as the divisor.
     */
    private static void buildRoadStrips(int index) throws Exception {
        grabPixels(gradientSources[index], gradientPixels, 0, 64, 0, 0, 64, 16);
        gradientSources[index] = null;
        GameCanvas.flush();
        createStripImages(gradientPixels, roadStrips[index], 50, 1800, nearBlendColor, farBlendColor, trackParams[6], trackParams[7], trackParams[5]);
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
        modelNeeded[index] = true;
    }

    /**
     * Reads model index from the currently open resource; when remap is set, runs runEncoded on
     * each of the sheet's hudSlots slots with first and second, then commits once.
     */
    private static Sprite loadModel(int index, boolean remap, int first, int second) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(GameCanvas.readModel(index), 0);
        if (remap) {
            for (int slot = 0; slot < sprite.sheet.hudSlots; slot++) {
                sprite.sheet.runEncoded(slot, first, second, -1);
            }
            sprite.sheet.commit();
        }
        return sprite;
    }

    private static void loadSceneModel(int index, boolean remap) throws Exception {
        // The caller must have opened the resource holding scene models, as loadTrack does before
        // loading the background model.
        sceneModels[index] = loadModel(index, remap, 0, -1);
    }

    private static void unloadSceneModel(int index) {
        sceneModels[index] = null;
    }

    /**
     * Drops the race references, including the car at selectedCar, so selectedCar must still match
     * the car that was loaded; then calls GameCanvas.flush.
     */
    private static void releaseRaceAssets() {
        uiSprites[2] = null;
        sceneModels[35] = null;
        sceneModels[36] = null;
        cars[selectedCar] = null;
        raceImage = null;
        GameCanvas.flush();
    }

    private static void markExtraModel(int index) {
        extraModelNeeded[index] = true;
    }

    private static void loadCar(int index, boolean remap) throws Exception {
        // Car models are read from whichever resource is open; loadRaceAssets opens its car
        // resource first.
        cars[index] = loadModel(index, remap, 0, -1);
    }

    private static void unloadCar(int index) {
        cars[index] = null;
    }

    /**
     * Loads race assets from four resources in turn, in this fixed order, ending the car load with
     * selectedCar remapped.
     */
    private static void loadRaceAssets() throws Exception {
        GameCanvas.openResource("/4");
        // The old sprite reference is dropped and flush called before the replacement is loaded
        // into the same slot.
        uiSprites[1] = null;
        GameCanvas.flush();
        loadUiSprite(4, 1);
        // The animation and encoded run are applied right after loading, before loadHudData reads
        // the next data from the same stream.
        uiSprites[1].sheet.setAnimation(1);
        uiSprites[1].sheet.runEncoded(1, 0, -1, -1);
        loadHudData();
        GameCanvas.endLoad();
        GameCanvas.openResource("/6");
        loadSceneModel(35, false);
        // The shared sheet runs once, then the frame settings are applied on top of it.
        sceneModels[35].sheet.runEncoded(0, 0, -1, -1);
        sceneModels[35].setFrames(1, 30);
        sceneModels[35].setFrames(1, 32);
        sceneModels[35].setFrames(1, 33);
        GameCanvas.endLoad();
        GameCanvas.openResource("/7");
        raceImage = loadImage(22);
        GameCanvas.openResource("/8");
        loadCar(selectedCar, true);
        GameCanvas.endLoad();
    }
}
